/*
 * Stores the list of cities as one JSON array string under the "cities" preference key and parses
 * it again on each read.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class CitiesHandler {

    static SharedPreferences shared_preferences;

    public static void save_cities(Context context, JSONArray json_array) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("cities", json_array.toString()).apply();
        Log.i("IQTaxi", "saved cities_list: " + json_array);
    }

    /**
     * Returns null when nothing was saved or the text is not a valid array, since the
     * JSONException is only logged.
     */
    public static JSONArray cities_jArray(Context context) {
        JSONArray result = null;

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String res = shared_preferences.getString("cities", "");
        try {

            result = new JSONArray(res);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

}
