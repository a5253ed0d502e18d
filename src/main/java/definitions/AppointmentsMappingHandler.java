/*
 * Keeps a map from server appointment ids to calendar ids as one JSON object string under the
 * "appoinments_map" preference key. get_map creates an empty map on first use. insert_new,
 * get_calendar_id and delete_server_id each read the whole map through it, and the two that change
 * it write the whole map back.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentsMappingHandler {

    static SharedPreferences shared_preferences;

    public static void create_map(Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject appoinments_map = new JSONObject();
        shared_preferences.edit().putString("appoinments_map", appoinments_map.toString()).apply();

        Log.i("IQTaxi", "appoinments_map: " + appoinments_map);
    }

    public static JSONObject get_map(Context context) {
        JSONObject result = null;
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The sentinel "empty" marks a key that was never written. In that case the map is stored
        // as "{}" and read again, and the reread sees it at once because apply() updates memory
        // before disk.
        String res = shared_preferences.getString("appoinments_map", "empty");

        Log.i("IQTaxi", "appoinments_map: " + res);

        if (res.equals("empty")) {
            create_map(context);
            res = shared_preferences.getString("appoinments_map", "empty");
        }

        try {

            // Returns null if the stored text is not valid JSON.
            result = new JSONObject(res);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void insert_new(Context context, String server_id, String calendar_id) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);

        JSONObject appoinments_map = get_map(context);
        try {
            // Putting an existing server_id overwrites its value, so each server id maps to one
            // calendar id.
            appoinments_map.put(server_id, calendar_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        shared_preferences.edit().putString("appoinments_map", appoinments_map.toString()).apply();
        Log.i("IQTaxi", "appoinments_map updated: " + appoinments_map);
    }

    public static String get_calendar_id(Context context, String server_id) {
        String result = "";
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject appoinments_map = get_map(context);
        try {
            // For an unknown server_id getString throws; the exception is logged and "" is
            // returned.
            result = appoinments_map.getString(server_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void delete_server_id(Context context, String server_id) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);

        JSONObject appoinments_map = get_map(context);
        // Removing an id that isn't there leaves the map unchanged, but it is still written back.
        appoinments_map.remove(server_id);

        shared_preferences.edit().putString("appoinments_map", appoinments_map.toString()).apply();
        Log.i("IQTaxi", "appoinments_map updated after removal: " + appoinments_map);
    }
}
