/*
 * Exercises the country chooser from every screen that opens it, registers a new passenger, and
 * saves settings, with a StandInServer started fresh for each test. pick is the shared step: it
 * finds the open ChooseCountryDialogFragment and taps the row with the given ISO code. Each test
 * then checks the field or static value that the caller set. A language change finishes the
 * activity, so restarted builds the activity the app asked to start and the test carries on with
 * that one. The static helpers are package-visible.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import data.Await;

import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.List;

import objects.Country;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppSession;
import server.StandInServer;

/** A4 the country chooser for its five callers, A5 register, A7 settings: from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class CountryTest {
    private StandInServer server;
    private MapActivity app;

    @Before
    public void launch() throws Exception {
        // Each test starts from the login screen, because nothing signs in before the launch.
        server = StandInServer.start(8088, false);
        app = Phone.launch().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void eachOfTheFiveCallersGetsTheChosenCountry() throws Exception {
        // 5: the login phone prefix
        app.findViewById(R.id.login_telephone_flag).performClick();
        // The login prefix becomes Romania's +40, and the static telephone_iso keeps its ISO code.
        pick(app, "RO");
        assertEquals("+40", text(app, R.id.login_telephone_prefix));
        assertEquals("RO", LogInFragment.telephone_iso);

        // 1: the register prefix; a new country puts the referral back to none
        app.findViewById(R.id.login_register).performClick();
        View form = form(app);
        // A referral id is set first so the test can see the country change clear it to null and
        // return the referral field to its prompt.
        RegisterDialogFragment.refID = 4;
        form.findViewById(R.id.register_number_prefix).performClick();
        pick(app, "BG");
        assertEquals("+359", text(form, R.id.register_number_prefix));
        assertNull(RegisterDialogFragment.refID);
        assertEquals(app.getString(R.string.how_did_you_find_us), text(form, R.id.register_referred));
        // The form is closed so that the next chooser to open is the login language's.
        form.findViewById(R.id.register_cancel).performClick();

        // 4: the login language is saved and the screen starts again in it
        app.findViewById(R.id.login_language_flag).performClick();
        pick(app, "RO");
        // The language is saved as language_country, ro_RO for RO, and after the restart the login
        // button is in Romanian.
        assertEquals("ro_RO", UserProfileHandler.user_language(app));
        app = restarted(app);
        assertEquals("Autentificare", text(app, R.id.login_button));

        // 2: the account's country
        Phone.signIn(app, AppSession.PASSWORD);
        open(app, R.id.side_bar_account);
        app.findViewById(R.id.account_flag).performClick();
        // The account's prefix and the static country_iso follow the chooser: DE gives +49.
        pick(app, "DE");
        assertEquals("+49", text(app, R.id.account_country_prefix));
        assertEquals("DE", AccountFragment.country_iso);

        // 3: the settings language, applied when saved
        open(app, R.id.side_bar_settings);
        app.findViewById(R.id.settings_language).performClick();
        pick(app, "GR");
        assertEquals("el_GR", SettingsFragment.language_iso);
        // Choosing a settings language only stores el_GR and raises changed_language; nothing
        // restarts at this point.
        assertTrue(SettingsFragment.changed_language);
    }

    @Test
    public void registerWithACountryAndAReferralThenLogInAsTheNewPassenger() throws Exception {
        app.findViewById(R.id.login_register).performClick();
        View form = form(app);
        form.findViewById(R.id.register_flag).performClick();
        // The register flag picks Romania, and that choice decides the referrals offered below.
        pick(app, "RO");
        type(form, R.id.register_fname, "Ioana");
        type(form, R.id.register_sname, "Popescu");
        type(form, R.id.register_email, "ioana@mail.example");
        type(form, R.id.register_phone, "721000111");

        // the referrals offered for Romania: the general ones and the Romanian one
        form.findViewById(R.id.register_referred).performClick();
        // Await polls until the referral list's alert dialog is up.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ListView referrals = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < referrals.getCount(); i++)
            names.add(referrals.getItemAtPosition(i).toString());
        assertEquals(List.of("A friend", "The internet", "A taxi", "Bucharest radio"), names);
        // Position 3 is Bucharest radio, Romania's own referral.
        shadowOf(referrals).performItemClick(3);
        assertEquals("Bucharest radio", text(form, R.id.register_referred));

        // without a password the server's refusal is shown and the form stays
        form.findViewById(R.id.register_button).performClick();
        // The server refuses a form that has no password, and the app shows that refusal text
        // unchanged.
        Phone.idle(1000);
        assertEquals("ERROR: phone and password are needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(form, R.id.register_password, "parola1");
        form.findViewById(R.id.register_button).performClick();
        // Registration is treated as done once the tag register_dialog no longer finds a fragment.
        Await.until(() -> app.getFragmentManager().findFragmentByTag("register_dialog") == null);
        assertEquals(app.getString(R.string.registration_done), ShadowToast.getTextOfLatestToast());

        // Logs in with the new number under the Romanian prefix. Login is complete when the login
        // button leaves the screen, and the saved profile then holds the new name and country.
        app.findViewById(R.id.login_telephone_prefix).performClick();
        pick(app, "RO");
        type(app.findViewById(R.id.login_button).getRootView(), R.id.login_phone, "721000111");
        type(app.findViewById(R.id.login_button).getRootView(), R.id.login_password, "parola1");
        app.findViewById(R.id.login_button).performClick();
        Await.until(() -> app.findViewById(R.id.login_button) == null);
        assertEquals("Ioana", UserProfileHandler.fname(app));
        assertEquals("RO", UserProfileHandler.get_countryCode(app));
    }

    @Test
    public void settingsAreSavedAndANewLanguageShowsTheScreensInIt() throws Exception {
        Phone.signIn(app, AppSession.PASSWORD);
        open(app, R.id.side_bar_settings);
        app.findViewById(R.id.settings_email_checked).performClick();
        app.findViewById(R.id.settings_miles).performClick();
        // Turns on email and miles, then saves. Saving returns the app to the map.
        app.findViewById(R.id.settings_save).performClick();
        Phone.idle(500);
        assertTrue(app.getFragmentManager().findFragmentByTag("map_container_fragment").isVisible());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("email_checked", false));
        // The distance unit is stored as mi.
        assertEquals("mi", UserProfileHandler.user_distance_metric(app));

        open(app, R.id.side_bar_settings);
        app.findViewById(R.id.settings_language).performClick();
        pick(app, "RO");
        // Saving a new language finishes the activity, and the screens come back in Romanian.
        app.findViewById(R.id.settings_save).performClick();
        assertEquals("ro_RO", UserProfileHandler.user_language(app));
        app = restarted(app);
        assertEquals("Setări", text(app, R.id.side_bar_settings));
    }

    /** Taps the row of this country in the open country chooser. */
    static void pick(Activity app, String iso) throws Exception {
        // Gives the chooser time to show before its list is read.
        Phone.idle(300);
        // Only ChooseCountryDialogFragment instances are searched. The first row whose getIso2
        // equals iso is tapped, and the method returns right after.
        for (Fragment fragment : app.getFragmentManager().getFragments()) {
            if (!(fragment instanceof ChooseCountryDialogFragment))
                continue;
            ListView list = ((DialogFragment) fragment).getDialog().findViewById(R.id.account_country_list);
            for (int i = 0; i < list.getCount(); i++)
                if (((Country) list.getItemAtPosition(i)).getIso2().equals(iso)) {
                    shadowOf(list).performItemClick(i);
                    Phone.idle(300);
                    return;
                }
        }
        // Reached when no open chooser has the row, which fails the test and names the code that
        // was asked for.
        fail("no chooser row " + iso);
    }

    /** Opens this entry of the side bar (the side bar opens over any screen). */
    static void open(Activity app, int entry) throws Exception {
        // Toggles the side bar before tapping the entry, so the entry's view is on screen for
        // findViewById.
        NavigationDrawerFragment.change_visibility_side_bar();
        app.findViewById(entry).performClick();
        Phone.idle(500);
    }

    static String text(Activity app, int id) {
        // Searches the window's whole decor view, not just the content view.
        return text(app.getWindow().getDecorView(), id);
    }

    static String text(View screen, int id) {
        // Throws if the id is not found or the view is not a TextView; type behaves the same way.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(View screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static View form(Activity app) throws Exception {
        // The register form lives in a dialog window, so its views are looked up in that dialog's
        // decor view and not in the activity.
        Phone.idle(300);
        return ((DialogFragment) app.getFragmentManager().findFragmentByTag("register_dialog")).getDialog().getWindow().getDecorView();
    }

    /** The activity finished to start again: the phone starts the intent it asked for. */
    private static MapActivity restarted(MapActivity app) throws Exception {
        // A restart must have finished the old activity. getNextStartedActivity returns the intent
        // it started, and that intent builds the new activity.
        assertTrue(app.isFinishing());
        MapActivity again = Robolectric.buildActivity(MapActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Phone.idle(1000);
        return again;
    }
}
