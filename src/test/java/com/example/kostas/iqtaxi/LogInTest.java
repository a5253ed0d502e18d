/*
 * Launches MapActivity against a StandInServer using the old API, and walks the login screen
 * through a correct sign-in, a wrong password and the forgot-password flow. onMap checks for the
 * map container fragment by its tag, and message reads the login screen's status text. A
 * successful login stores the token, the server URL and the language, so a fresh launch goes
 * straight to the map.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import data.Await;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppSession;
import server.StandInServer;

/** A1-A3: the launcher shows the login screen until a login; then, and on the next start, the map. */
@RunWith(RobolectricTestRunner.class)
public class LogInTest {
    private StandInServer server;
    private ActivityController<MapActivity> app;

    @Before
    public void launch() throws Exception {
        // The false flag selects the old server API, unlike the true used by InfoScreensTest.
        server = StandInServer.start(8088, false);
        app = Phone.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    private boolean onMap(MapActivity activity) {
        // Only the fragment tag is checked, so the map counts as shown once its container fragment
        // has been added.
        return activity.getFragmentManager().findFragmentByTag("map_container_fragment") != null;
    }

    private String message() {
        return ((TextView) app.get().findViewById(R.id.login_message)).getText().toString();
    }

    @Test
    public void loginStoresTheAnswerShowsTheMapAndTheNextStartSkipsIt() throws Exception {
        assertNotNull(app.get().getFragmentManager().findFragmentByTag("login_fragment"));
        assertEquals(false, onMap(app.get()));
        // the language chosen on the login screen, saved while no user is known
        UserProfileHandler.save_user_language(app.get(), "el_GR");

        // The language saved before sign-in must survive the login, so el_GR is still returned
        // afterwards.
        Phone.signIn(app.get(), AppSession.PASSWORD);
        assertEquals(true, onMap(app.get()));
        assertEquals("tok-maria-7f3a", UserProfileHandler.token(app.get()));
        assertEquals(server.url(), ServerSettingHandler.web_server_url(app.get()));
        assertEquals("el_GR", UserProfileHandler.user_language(app.get()));

        // The first activity is destroyed before a new launch, so the stored login, not in-memory
        // state, decides the start screen, and no login button exists there.
        app.pause().stop().destroy();
        MapActivity again = Phone.launch().get();
        assertEquals(true, onMap(again));
        assertNull(again.findViewById(R.id.login_button));
    }

    @Test
    public void wrongPasswordIsSaidAndNothingStored() throws Exception {
        Phone.signIn(app.get(), "secret2");
        assertEquals(app.get().getString(R.string.login_failed), message());
        assertEquals(false, onMap(app.get()));
        // A failed login leaves user_profile null, so nothing from the rejected answer is kept.
        assertNull(UserProfileHandler.user_profile(app.get()));
    }

    @Test
    public void forgotPasswordAsksThePhoneThenSendsBySmsOrMail() throws Exception {
        app.get().findViewById(R.id.login_forgot_password).performClick();
        // With the phone field empty, the tap only shows a prompt and opens no dialog.
        assertEquals(app.get().getString(R.string.login_fill_in_phone), message());

        ((TextView) app.get().findViewById(R.id.login_phone)).setText(AppSession.PHONE);
        app.get().findViewById(R.id.login_forgot_password).performClick();
        AlertDialog how = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button has the reply name the phone number, and the negative button further
        // down has it name the mail address. Await.until waits for each message before its exact
        // text is compared.
        how.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> message().startsWith("OK"));
        assertEquals("OK: a new password was sent to +306900000001", message());

        app.get().findViewById(R.id.login_forgot_password).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Await.until(() -> message().contains("@"));
        assertEquals("OK: a new password was sent to maria@example.com", message());
    }
}
