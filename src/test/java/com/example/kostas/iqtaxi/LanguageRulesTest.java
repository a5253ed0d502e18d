/*
 * Checks how the app picks, applies and lists languages and countries, using the Robolectric
 * application and the static language and profile handlers. detected clears the default
 * preferences and saves a server default of bg_BG before it changes the JVM default locale, so
 * each call starts with no chosen language. restore puts the device locale back after every test.
 * The other tests save a language, apply it through LanguageHandler, and then read the resulting
 * configuration locale, strings or country names.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import definitions.LanguageHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import misc.LangTools;

import objects.Country;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The language and country rules under A4-A7. */
@RunWith(RobolectricTestRunner.class)
public class LanguageRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes the default, so restore
     * can undo Locale.setDefault.
     */
    private final Locale device = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(device);
    }

    private String detected(Locale phone) throws Exception {
        // Clearing preferences drops any language saved by an earlier call, which would otherwise
        // win over the device locale, as the end of the first test shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        ServerSettingHandler.save_server_settings(app, new JSONObject("{\"ServerInfo\": {\"defaultLanguage\": \"bg_BG\"}}"));
        Locale.setDefault(phone);
        return UserProfileHandler.user_language(app);
    }

    @Test
    public void theDeviceLanguageIsTakenWhenTheAppHasItElseTheServersDefault() throws Exception {
        // A bare ro still gives ro_RO, and Locale.US gives en_US, while Locale.UK and Locale.JAPAN
        // fall back to the server's bg_BG.
        assertEquals("ro_RO", detected(new Locale("ro", "RO")));
        assertEquals("ro_RO", detected(new Locale("ro")));
        assertEquals("el_GR", detected(new Locale("el", "GR")));
        assertEquals("en_US", detected(Locale.US));
        assertEquals("bg_BG", detected(Locale.UK));
        assertEquals("bg_BG", detected(Locale.JAPAN));
        // a chosen language wins over the device's
        UserProfileHandler.save_user_language(app, "tr_TR");
        assertEquals("tr_TR", UserProfileHandler.user_language(app));
        // Only the language part is sent, so the saved tr_TR gives tr.
        assertEquals("tr", LangTools.getLangToSend(app));
    }

    @Test
    public void eachLanguageTheChoosersSaveIsAppliedToTheScreens() {
        // There are nine saved ISO strings, and both English entries apply as en, so en appears
        // twice in the expected list.
        int[] saved = {R.string.english_us_lang_iso, R.string.english_lang_iso, R.string.greek_lang_iso, R.string.romanian_lang_iso,
                R.string.spanish_lang_iso, R.string.bulgarian_lang_iso, R.string.german_lang_iso, R.string.arab_lang_iso, R.string.turkish_lang_iso};
        List<String> applied = new ArrayList<>();
        for (int language : saved) {
            UserProfileHandler.save_user_language(app, app.getString(language));
            // Init runs on every pass, then changeAppLanguage(null) writes the saved language into
            // the resources configuration that is read next.
            LanguageHandler.Init(app);
            LanguageHandler.sharedInstance(app).changeAppLanguage(null);
            applied.add(app.getResources().getConfiguration().locale.getLanguage());
        }
        assertEquals(List.of("en", "en", "el", "ro", "es", "bg", "de", "ar", "tr"), applied);
        // a phone before Lollipop is given the language and its country
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            UserProfileHandler.save_user_language(app, app.getString(R.string.greek_lang_iso));
            LanguageHandler.sharedInstance(app).changeAppLanguage(null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertEquals(new Locale("el", "GR"), app.getResources().getConfiguration().locale);
        // the screens read their texts in it
        UserProfileHandler.save_user_language(app, "ro_RO");
        LanguageHandler.sharedInstance(app).changeAppLanguage(null);
        // Once ro_RO is applied, getString returns the Romanian resource text.
        assertEquals("Setări", app.getString(R.string.side_bar_settings));
    }

    @Test
    public void choosersListTheLanguageOrThePhoneCountriesByTheirPrefixes() {
        List<String> languages = new ArrayList<>();
        // Argument 3 yields one country per language in the order of the saved list above, each
        // rendered as ISO2 code plus dialling prefix, so Romania is index 3 as RO+40.
        for (Country country : Country.fetchCountries(app, 3))
            languages.add(country.getIso2() + country.getPhone());
        assertEquals(List.of("US+1", "GB+44", "GR+30", "RO+40", "ES+34", "BG+359", "DE+49", "SA+966", "TR+90"), languages);
        // Argument 4 gives 9 entries and argument 5 gives 17, while arguments 1 and 2 give lists
        // of equal size.
        assertEquals(9, Country.fetchCountries(app, 4).size());
        assertEquals(17, Country.fetchCountries(app, 5).size());
        assertEquals(Country.fetchCountries(app, 1).size(), Country.fetchCountries(app, 2).size());

        // Lower- and upper-case codes both resolve, and a country with no listed prefix, such as
        // JP, gives an empty string.
        assertEquals("+40", Country.phonePrefix(app, "ro"));
        assertEquals("+359", Country.phonePrefix(app, "BG"));
        assertEquals("", Country.phonePrefix(app, "JP"));

        // names in the app's language
        UserProfileHandler.save_user_language(app, "el_GR");
        LanguageHandler.Init(app);
        LanguageHandler.sharedInstance(app).changeAppLanguage(null);
        // Index 3 is Romania from the order above, and after switching to el_GR its name comes
        // back in Greek.
        assertEquals("Ρουμανία", Country.fetchCountries(app, 3).get(3).getName());
    }
}
