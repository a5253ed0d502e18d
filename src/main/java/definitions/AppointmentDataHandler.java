/*
 * Persists one appointment JSON object and one new-date string in the default SharedPreferences,
 * each under its own fixed key, and reads them back. Each call fetches the preferences from the
 * given context again into the static field, so no setup call is needed first.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentDataHandler {

    static SharedPreferences shared_preferences;

    public static void save_appointment_data(Context context, JSONObject data) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() updates the in-memory value at once and writes it to disk in the background.
        shared_preferences.edit().putString("appointment_data", data.toString()).apply();
        Log.i("CallDataHandler", "saved: " + data);
    }

    /**
     * Returns null when nothing is saved yet: an empty string is not valid JSON, and the
     * JSONException is only logged.
     */
    public static JSONObject appointment_data(Context context) {
        JSONObject result = null;
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String res = shared_preferences.getString("appointment_data", "");
        try {

            result = new JSONObject(res);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void save_appointment_new_date(Context context, String data) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("appointment_new_date", data).apply();
        Log.i("AppointmentHandler", "saved: " + data);
    }

    /**
     * Returns "" when no date was saved.
     */
    public static String appointment_new_date(Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String data = shared_preferences.getString("appointment_new_date", "");
        Log.i("AppointmentHandler", "got: " + data);

        return data;
    }

}
