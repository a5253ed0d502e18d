/*
 * Applies the user's stored language to the app's resources. A single shared instance holds the
 * context weakly. changeAppLanguage reads the language from UserProfileHandler and picks a locale
 * string by substring match, and setLocale writes that locale into the resources' configuration.
 * The returned string is the tag that was applied, or "" when nothing matched.
 */
package definitions;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class LanguageHandler {
    /**
     * Held weakly, so the handler does not keep the context alive; changeAppLanguage uses whatever
     * the reference still points to.
     */
    private final WeakReference<Context> context;
    private static LanguageHandler mInstance;

    public LanguageHandler(Context context) {
        this.context = new WeakReference<Context>(context);
    }

    /**
     * Replaces the shared instance each time, whereas sharedInstance creates one only when none
     * exists.
     */
    public static void Init(Context context) {
        mInstance = new LanguageHandler(context);
    }

    /**
     * Only the context passed while mInstance is null is kept; contexts passed later are ignored.
     */
    public static LanguageHandler sharedInstance(Context context) {
        if (mInstance == null)
            Init(context);

        return mInstance;
    }

    public String changeAppLanguage(Bundle savedInstanceState) {


        Context context = this.context.get();

        String language_iso = UserProfileHandler.user_language(context);
        Log.i("Setting", "language_iso: " + language_iso);
        String language = "";


        // A null language leaves the configuration unchanged and returns "".
        if (language_iso != null) {
            // Before Lollipop the tag carries both language and country, such as en_US. From
            // Lollipop on it is only the language code.
            if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                Log.d("", "using before Lollipop");

                // The checks run on the lowercased value in this order, and the first match wins.
                // "el_gr" fails "us", "gb" and "de" and then matches "el", while "es_us" would
                // match "us" and get English.
                if (language_iso.toLowerCase().contains("us")) {
                    //Set English Language
                    language = setLocale(Locale.US.toString(), savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("gb")) {
                    //Set English Language
                    language = setLocale(Locale.UK.toString(), savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("de")) {
                    //Set German Language
                    language = setLocale(Locale.GERMANY.toString(), savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("el")) {
                    //Set Greek Language
                    language = setLocale("el_GR", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("ro")) {
                    //Set Romanian Language
                    language = setLocale("ro_RO", savedInstanceState, context);
                } else if (language_iso.toLowerCase().contains("es")) {
                    //Set Spanish Language
                    language = setLocale("es_ES", savedInstanceState, context);
                }
                else if (language_iso.toLowerCase().contains("tr")) {
                    //Set Turkish Language
                    language = setLocale("tr_TR", savedInstanceState, context);
                }

                else if (language_iso.toLowerCase().contains("sa")) {
                    //Set Ar Language
                    language = setLocale("ar_SA", savedInstanceState, context);
                }
                else if (language_iso.toLowerCase().contains("bg")) {
                    //Set Bg Language
                    language = setLocale("bg_BG", savedInstanceState, context);
                }
            }

            else {

                Log.d("", "using after Lollipop");

                // Both "us" and "gb" map to plain "en" here, so the country is dropped.
                if (language_iso.toLowerCase().contains("us")) {

                    language = setLocale("en", savedInstanceState, context);

                } else if (language_iso.toLowerCase().contains("gb")) {

                    language = setLocale("en", savedInstanceState, context);

                } else if (language_iso.toLowerCase().contains("de")) {

                    language = setLocale("de", savedInstanceState, context);

                } else if (language_iso.toLowerCase().contains("el")) {

                    language = setLocale("el", savedInstanceState, context);

                } else if (language_iso.toLowerCase().contains("ro")) {

                    language = setLocale("ro", savedInstanceState, context);

                } else if (language_iso.toLowerCase().contains("es")) {

                    language = setLocale("es", savedInstanceState, context);

                } else if (language_iso.toLowerCase().contains("tr")) {

                    language = setLocale("tr", savedInstanceState, context);

                } else if (language_iso.toLowerCase().contains("sa")) {

                    language = setLocale("ar", savedInstanceState, context);

                } else if (language_iso.toLowerCase().contains("bg")) {

                    language = setLocale("bg", savedInstanceState, context);

                }


            }

        }

        // Empty when no check matched.
        return language;
    }


    /**
     * savedInstanceState is not read here.
     */
    private static String setLocale(String lang, Bundle savedInstanceState, Context context) {

        Log.d("", "set location function: " + lang);
        // Splits on the first underscore only: "en_US" gives language "en" and country "US", while
        // "de" gives a single part and an empty country.
        String[] tag = lang.split("_", 2);
        Locale locale = new Locale(tag[0], tag.length > 1 ? tag[1] : "");
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // The new locale applies to resources looked up afterwards through this Resources object
        // once updateConfiguration runs.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
        return lang;
    }
}
