/*
 * Stores the current taxi call's details in the default SharedPreferences: pick-up address, city
 * and coordinates, the call request JSON, a payment string, a call number and a flag for showing
 * the call dialog. Each pair of methods writes and reads one fixed key and fetches the preferences
 * from the context again on every call. When nothing was saved, the string getters return "" and
 * the int getters return -1.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CallDataHandler {

    static SharedPreferences shared_preferences;

    /**
     * apply() makes the new value visible to the getters at once, while the disk write happens in
     * the background.
     */
    public static void save_pick_up_address(Context context, String address) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("pick_up_address", address).apply();
        Log.i("CallDataHandler", "saved: " + address);
    }

    public static String pick_up_address(Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String res = shared_preferences.getString("pick_up_address", "");
        Log.i("CallDataHandler", "got: " + res);

        return res;
    }

    public static void save_pick_up_city(Context context, String address) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("pick_up_city", address).apply();
        Log.i("CallDataHandler", "saved: " + address);
    }

    public static String pick_up_city(Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String res = shared_preferences.getString("pick_up_city", "");
        Log.i("CallDataHandler", "got: " + res);

        return res;
    }

    /**
     * The keys "pick_up_long" and "pick_up_lat" are also used by the _int methods below, so each
     * holds whichever type was saved last.
     */
    public static void save_pick_up_long(Context context, String data) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("pick_up_long", data).apply();
        Log.i("CallDataHandler", "saved: " + data);
    }

    public static String pick_up_long(Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String res = shared_preferences.getString("pick_up_long", "");
        Log.i("CallDataHandler", "got: " + res);

        return res;
    }

    public static void save_pick_up_lat(Context context, String data) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("pick_up_lat", data).apply();
        Log.i("CallDataHandler", "saved: " + data);
    }

    public static String pick_up_lat(Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String res = shared_preferences.getString("pick_up_lat", "");
        Log.i("CallDataHandler", "got: " + res);

        return res;
    }

    public static void save_pick_up_long_int(Context context, int data) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putInt("pick_up_long", data).apply();
        Log.i("CallDataHandler", "saved: " + data);
    }

    /**
     * If the string setter last stored this key, getInt throws ClassCastException. A result of -1
     * means nothing was saved.
     */
    public static int pick_up_long_int(Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int res = shared_preferences.getInt("pick_up_long", -1);
        Log.i("CallDataHandler", "got: " + res);

        return res;
    }

    public static void save_pick_up_lat_int(Context context, int data) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putInt("pick_up_lat", data).apply();
        Log.i("CallDataHandler", "saved: " + data);
    }

    /**
     * The same rule as pick_up_long_int applies: a value saved as a string can't be read here, and
     * -1 means nothing was saved.
     */
    public static int pick_up_lat_int(Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int res = shared_preferences.getInt("pick_up_lat", -1);
        Log.i("CallDataHandler", "got: " + res);

        return res;
    }

    public static void save_call_taxi_data(Context context, JSONObject data) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("call_taxi_data", data.toString()).apply();
        Log.i("CallDataHandler", "saved: " + data);

    }

    /**
     * Returns null when no data was saved, because parsing "" throws and the exception is only
     * logged.
     */
    public static JSONObject call_taxi_data(Context context) {
        JSONObject result = null;
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String res = shared_preferences.getString("call_taxi_data", "");
        try {

            result = new JSONObject(res);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Written under "payment" and read back by getEstimated from the same key.
     */
    public static void save_pay(Context context, String data) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("payment", data).apply();
    }

    /**
     * Returns the string stored by save_pay, or "" if there is none.
     */
    public static String getEstimated(Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String res = shared_preferences.getString("payment", "");
        Log.i("CallDataHandlerVAR", "got: " + res);

        return res;
    }


    public static void save_call_taxi_num(Context context, String data) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("call_taxi_num", data).apply();
        Log.i("CallDataHandler", "saved: " + data);

    }

    /**
     * Returns "" when unset.
     */
    public static String call_taxi_num(Context context) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return shared_preferences.getString("call_taxi_num", "");
    }

    public static void saveShowCallDialog(Context context, boolean data) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putBoolean("show_call_dialog", data).apply();

    }

    public static boolean getShowCallDialog(Context context) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until saveShowCallDialog stores a value.
        return shared_preferences.getBoolean("show_call_dialog", false);
    }
}
