/*
 * Runs the account flow once with each server API, as a parameterised Robolectric test. Each run
 * starts the server, launches and signs in, and opens the account screen from the side bar to
 * check the profile that is shown. It then edits the name, e-mail and country, saves, and checks
 * the toast, the locally stored profile and the server's record for the same token. The @After
 * method stops the server after each run.
 */
package com.example.kostas.iqtaxi;

import static com.example.kostas.iqtaxi.CountryTest.open;
import static com.example.kostas.iqtaxi.CountryTest.pick;
import static com.example.kostas.iqtaxi.CountryTest.text;
import static com.example.kostas.iqtaxi.CountryTest.type;
import static org.junit.Assert.assertEquals;

import android.view.View;

import definitions.UserProfileHandler;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.AppSession;
import server.State;
import server.StandInServer;

/** A6: the account from the side bar, with either server API (the profile names differ). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AccountTest {
    /**
     * The name pattern puts the flag into each run's test name, so the two runs can be told apart
     * in reports.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "newApi={0}")
    public static List<Object[]> apis() {
        return List.of(new Object[]{false}, new Object[]{true});
    }

    private final boolean newApi;
    private StandInServer server;

    public AccountTest(boolean newApi) {
        this.newApi = newApi;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void accountShowsTheProfileAndSavesNewDetailsAndCountry() throws Exception {
        server = StandInServer.start(8088, newApi);
        MapActivity app = Phone.launch().get();
        Phone.signIn(app, AppSession.PASSWORD);
        // The language is stored before the edit so that the final check can show it survived the
        // change of e-mail.
        UserProfileHandler.save_user_language(app, "el_GR");
        open(app, R.id.side_bar_account);
        assertEquals("Maria", text(app, R.id.account_fname));
        assertEquals("+30", text(app, R.id.account_country_prefix));

        View screen = app.getWindow().getDecorView();
        type(screen, R.id.account_fname, "Marina");
        type(screen, R.id.account_email, "marina@example.com");
        app.findViewById(R.id.account_flag).performClick();
        // Chooses Romania by its code in the country picker opened by the flag.
        pick(app, "RO");
        app.findViewById(R.id.account_save).performClick();
        // Gives the save request and its response time to finish before the toast and the stored
        // values are checked.
        Phone.idle(1000);
        assertEquals(app.getString(R.string.account_saved), ShadowToast.getTextOfLatestToast());

        assertEquals("Marina", UserProfileHandler.fname(app));
        assertEquals("marina@example.com", UserProfileHandler.email(app));
        assertEquals("RO", UserProfileHandler.get_countryCode(app));
        assertEquals("Romania", UserProfileHandler.country(app));
        // the language is kept under the e-mail: it goes with the new one
        assertEquals("el_GR", UserProfileHandler.user_language(app));
        // The server's record is found by the session token; its prefix +40 comes from the country
        // chosen, not from anything typed.
        State.User user = server.state.userByToken(UserProfileHandler.token(app));
        assertEquals("Marina", user.firstname);
        assertEquals("+40", user.prefix);
        assertEquals("RO", user.countryCode);
    }
}
