/*
 * Saves a call's id, a time and a driver id under three fixed preference keys and reads them back,
 * with each method fetching the default SharedPreferences from the context again. Unset values
 * read as "" for the two ids and 0 for the time.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class CallUnexpectedKilled {

    static SharedPreferences shared_preferences;

    public static void save_killed_call_id(Context context, String id) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("killed_call", id).apply();
        Log.i("CallUnexpectedKilled", "saved killed_call id: " + id);
    }

    public static String killed_call_id(Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String res = shared_preferences.getString("killed_call", "");
        Log.i("CallDataHandler", "got killed_call id: " + res);

        return res;
    }

    /**
     * The time is stored exactly as given; nothing here fixes its unit.
     */
    public static void save_killed_time(Context context, long t) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putLong("killed_time", t).apply();
        Log.i("CallUnexpectedKilled", "saved killed_call time: " + t);
    }

    /**
     * getLong's primitive result is boxed, so this never returns null, and 0 means no time was
     * saved.
     */
    public static Long killed_time(Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Long res = shared_preferences.getLong("killed_time", 0);
        Log.i("CallDataHandler", "got killed_call time: " + res);

        return res;
    }

    public static void save_killed_driver_id(Context context, String d_id) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("killed_d_id", d_id).apply();
    }

    /**
     * Returns "" when no driver id was saved.
     */
    public static String killed_driver_id(Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return shared_preferences.getString("killed_d_id", "");
    }
}
