/*
 * Saves a server-supplied configuration and reads single settings back out of it.
 * save_server_settings takes the string under the "ServerInfo" key of a JSON object and writes it
 * to the app's default SharedPreferences. server_info reads that string back and parses it into a
 * JSONObject, and the other getters reach it through server_info, each pulling out one key.
 * Nothing is cached in memory, so every getter sees the latest saved text but pays for one
 * preferences read and one full parse per call. save_server_settings must have run before any
 * getter can return a value.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import map.MapWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most getters are static, but server_active, predefinedMessagesLastUpdate, predefinedMessagesURL,
 * minMinutesForAppointment, TMCType and CanDisableAdv are instance methods. They need an object to
 * call them even though they use only the passed context.
 */
public class ServerSettingHandler {
    /**
     * Holds whichever preferences object the latest save or read fetched. Each method that uses it
     * assigns it first, so it carries nothing between calls except that reference.
     */
    static SharedPreferences shared_preferences;

    /**
     * Stores only the text under the "ServerInfo" key of the given object, not the object itself.
     * If that key is missing, getString throws, the stack trace is printed and the stored setting
     * stays as it was.
     */
    public static void save_server_settings(Context context, JSONObject json){
        // Fetched from the passed context on every call instead of reusing an earlier reference.
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a server_info call made right after this reads the new text.
            shared_preferences.edit().putString("ServerInfo", json.getString("ServerInfo")).apply();
            // The log line carries only the key name, not the saved value.
            Log.i("IQTaxi", "ServerInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new JSONObject parsed from the stored text on each call, or null when that text
     * cannot be parsed. Changes a caller makes to the returned object do not reach the stored
     * string.
     */
    public static JSONObject server_info(Context context){
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing has been saved, the default value is what gets passed to the parser.
        String str_json = shared_preferences.getString("ServerInfo", "");
        JSONObject json = null;
        try {
            json = new JSONObject(str_json);
        } catch (JSONException e) {
            // A parse failure is only printed. The caller then receives the null that json was
            // declared with.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The single-key getters below share this shape: parse the saved configuration, read one key
     * with a typed accessor, and otherwise return the value the local started with. That happens
     * when the configuration is absent, or the key is missing or of the wrong type. Here the
     * fallback is null, so unboxing the result to int without a check would throw
     * NullPointerException.
     */
    public static Integer server_id(Context context){
        JSONObject json = server_info(context);
        Integer server_id = null;
        try {
            // Skipping the read when server_info returned null avoids a NullPointerException,
            // which the JSONException catch would not stop.
            if(json != null)
            server_id = json.getInt("server_id");
        } catch (JSONException e) {
            // A failed getInt throws before the assignment, so server_id still holds null when it
            // is returned.
            e.printStackTrace();
        }
        return server_id;
    }

    /**
     * Read separately from server_id, so each call parses the stored configuration again.
     */
    public static Integer app_id(Context context){
        JSONObject json = server_info(context);
        Integer app_id = null;
        try {
            if(json != null)
            app_id = json.getInt("app_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return app_id;
    }


    /**
     * The fallback is null rather than an empty string, so a caller that concatenates the result
     * without a check gets the text "null".
     */
    public static String server_name(Context context){
        JSONObject json = server_info(context);
        String server_name = null;
        try {
            if(json != null)
            server_name = json.getString("server_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return server_name;
    }

    /**
     * Independent of server_port. If a save happens between the two calls, an address and port
     * read back to back can come from different configurations.
     */
    public static String server_ip(Context context){
        JSONObject json = server_info(context);
        String server_ip = null;
        try {
            if(json != null)
            server_ip = json.getString("server_ip");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return server_ip;
    }

    /**
     * Null when the port is absent. Passing it straight to an int parameter would throw on
     * unboxing.
     */
    public static Integer server_port(Context context){
        JSONObject json = server_info(context);
        Integer server_port = null;
        try {
            if(json != null)
            server_port = json.getInt("server_port");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return server_port;
    }

    /**
     * Returned exactly as stored; nothing here trims or changes the text.
     */
    public static String user_prefix(Context context){
        JSONObject json = server_info(context);
        String user_prefix = null;
        try {
            if(json != null)
            user_prefix = json.getString("user_prefix");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user_prefix;
    }

    public static Integer tv_id(Context context){
        JSONObject json = server_info(context);
        Integer tv_id = null;
        try {
            if(json != null)
            tv_id = json.getInt("tv_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tv_id;
    }

    /**
     * Read with getInt, so only a value that converts to an int is returned; anything else gives
     * null.
     */
    public static Integer tv_pass(Context context){
        JSONObject json = server_info(context);
        Integer tv_pass = null;
        try {
            if(json != null)
            tv_pass = json.getInt("tv_pass");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tv_pass;
    }

    public static Integer device_offset(Context context){
        JSONObject json = server_info(context);
        Integer device_offset = null;
        try {
            if(json != null)
            device_offset = json.getInt("device_offset");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return device_offset;
    }

    /**
     * Null when absent, so a caller comparing a count against it must check for null first.
     */
    public static Integer max_taxi_activate(Context context){
        JSONObject json = server_info(context);
        Integer max_taxi_activate = null;
        try {
            if(json != null)
            max_taxi_activate = json.getInt("max_taxi_activate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return max_taxi_activate;
    }

    /**
     * Returned as raw text; no date parsing or expiry check happens here.
     */
    public static String expire_date(Context context){
        JSONObject json = server_info(context);
        String expire_date = null;
        try {
            if(json != null)
            expire_date = json.getString("expire_date");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return expire_date;
    }

    /**
     * getInt narrows a stored decimal to an int, so a stored 2.9 comes back as 2.
     */
    public static Integer interval_time(Context context){
        JSONObject json = server_info(context);
        Integer interval_time = null;
        try {
            if(json != null)
            interval_time = json.getInt("interval_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return interval_time;
    }


    public static Integer log_angle(Context context){
        JSONObject json = server_info(context);
        Integer log_angle = null;
        try {
            if(json != null)
            log_angle = json.getInt("log_angle");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return log_angle;
    }


    public static Integer log_distance(Context context){
        JSONObject json = server_info(context);
        Integer log_distance = null;
        try {
            if(json != null)
            log_distance = json.getInt("log_distance");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return log_distance;
    }

    /**
     * Null when the key is absent, so a comparison against an installed version needs a null check
     * before unboxing.
     */
    public static Integer latest_ver(Context context){
        JSONObject json = server_info(context);
        Integer latest_ver = null;
        try {
            if(json != null)
            latest_ver = json.getInt("latest_ver");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return latest_ver;
    }


    public static String latest_changelog(Context context){
        JSONObject json = server_info(context);
        String latest_changelog = null;
        try {
            if(json != null)
            latest_changelog = json.getString("latest_changelog");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return latest_changelog;
    }

    public static String latest_url(Context context){
        JSONObject json = server_info(context);
        String latest_url = null;
        try {
            if(json != null)
            latest_url = json.getString("latest_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return latest_url;
    }

    /**
     * Returned as stored. No scheme or trailing separator is added, so callers building paths must
     * handle that themselves.
     */
    public static String web_server_url(Context context){
        JSONObject json = server_info(context);
        String web_server_url = null;
        try {
            if(json != null)
            web_server_url = json.getString("web_server_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return web_server_url;
    }

    public static String api_url(Context context){
        JSONObject json = server_info(context);
        String api_url = null;
        try {
            if(json != null)
            api_url = json.getString("api_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return api_url;
    }


    public static String ServerURI(Context context){
        JSONObject json = server_info(context);
        String ServerURI = null;
        try {
            if(json != null)
            ServerURI = json.getString("ServerURI");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ServerURI;
    }

    public static String promo_text(Context context){
        JSONObject json = server_info(context);
        String promo_text = null;
        try {
            if(json != null)
            promo_text = json.getString("promo_text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return promo_text;
    }

    public static String customer_adv(Context context){
        JSONObject json = server_info(context);
        String customer_adv = null;
        try {
            if(json != null)
            customer_adv = json.getString("customer_adv");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return customer_adv;
    }

    /**
     * Returned as an Integer that may be null. It is read separately from customer_adv, which
     * costs a second parse.
     */
    public static Integer customer_adv_size(Context context){
        JSONObject json = server_info(context);
        Integer customer_adv_size = null;
        try {
            if(json != null)
            customer_adv_size = json.getInt("customer_adv_size");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return customer_adv_size;
    }

    public static Integer switch_to_app_cust_dist(Context context){
        JSONObject json = server_info(context);
        Integer switch_to_app_cust_dist = null;
        try {
            if(json != null)
            switch_to_app_cust_dist = json.getInt("switch_to_app_cust_dist");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return switch_to_app_cust_dist;
    }

    public static String customer_img(Context context){
        JSONObject json = server_info(context);
        String customer_img = null;
        try {
            if(json != null)
            customer_img = json.getString("customer_img");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return customer_img;
    }

    public static Integer customer_img_size(Context context){
        JSONObject json = server_info(context);
        Integer customer_img_size = null;
        try {
            if(json != null)
            customer_img_size = json.getInt("customer_img_size");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return customer_img_size;
    }

    /**
     * Read as a plain int. Whatever color encoding the server uses passes through unchanged.
     */
    public static Integer customer_color(Context context){
        JSONObject json = server_info(context);
        Integer customer_color = null;
        try {
            if(json != null)
            customer_color = json.getInt("customer_color");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return customer_color;
    }

    public static String SIP_Server(Context context){
        JSONObject json = server_info(context);
        String SIP_Server = null;
        try {
            if(json != null)
            SIP_Server = json.getString("SIP_Server");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SIP_Server;
    }

    /**
     * Paired with SIP_Server, but read in a separate call and parse, like the other address and
     * port getters.
     */
    public static Integer SIP_Port(Context context){
        JSONObject json = server_info(context);
        Integer SIP_Port = null;
        try {
            if(json != null)
            SIP_Port = json.getInt("SIP_Port");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SIP_Port;
    }

    public static Integer SIP_CenterExt(Context context){
        JSONObject json = server_info(context);
        Integer SIP_CenterExt = null;
        try {
            if(json != null)
            SIP_CenterExt = json.getInt("SIP_CenterExt");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SIP_CenterExt;
    }

    public static Integer Maximum_TaxiNo(Context context){
        JSONObject json = server_info(context);
        Integer Maximum_TaxiNo = null;
        try {
            if(json != null)
            Maximum_TaxiNo = json.getInt("Maximum_TaxiNo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Maximum_TaxiNo;
    }
    /**
     * getBoolean throws on a missing key, so null here means the value is unknown, not false.
     * Unboxing it in an if condition would throw NullPointerException.
     */
    public static Boolean SupportsTracking(Context context){
        JSONObject json = server_info(context);
        Boolean SupportsTracking = null;
        try {
            if(json != null)
            SupportsTracking = json.getBoolean("SupportsTracking");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SupportsTracking;
    }

    public static String ActivationEmailTitle(Context context){
        JSONObject json = server_info(context);
        String ActivationEmailTitle = null;
        try {
            if(json != null)
            ActivationEmailTitle = json.getString("ActivationEmailTitle");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ActivationEmailTitle;
    }

    public static String CustomHTMLFolder(Context context){
        JSONObject json = server_info(context);
        String CustomHTMLFolder = null;
        try {
            if(json != null)
            CustomHTMLFolder = json.getString("CustomHTMLFolder");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return CustomHTMLFolder;
    }

    /**
     * Read with getInt, so a fractional coordinate stored in the JSON is truncated; for example,
     * 23.7 becomes 23.
     */
    public static Integer DefaultGeoX(Context context){
        JSONObject json = server_info(context);
        Integer DefaultGeoX = null;
        try {
            if(json != null)
            DefaultGeoX = json.getInt("DefaultGeoX");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return DefaultGeoX;
    }

    public static Integer DefaultGeoY(Context context){
        JSONObject json = server_info(context);
        Integer DefaultGeoY = null;
        try {
            if(json != null)
            DefaultGeoY = json.getInt("DefaultGeoY");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return DefaultGeoY;
    }

    /**
     * Returned as raw pattern text. Nothing here checks that it is a usable format.
     */
    public static String dateFormat(Context context){
        JSONObject json = server_info(context);
        String dateFormat = null;
        try {
            if(json != null)
            dateFormat = json.getString("dateFormat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dateFormat;
    }

    public static String distanceUnits(Context context){
        JSONObject json = server_info(context);
        String distanceUnits = null;
        try {
            if(json != null)
            distanceUnits = json.getString("distanceUnits");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return distanceUnits;
    }

    public static String currency(Context context){
        JSONObject json = server_info(context);
        String currency = null;
        try {
            if(json != null)
            currency = json.getString("currency");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return currency;
    }


    /**
     * Null rather than false when the key is missing, like the other Boolean getters that start
     * from null.
     */
    public static Boolean paymentEnabled(Context context){
        JSONObject json = server_info(context);
        Boolean paymentEnabled = null;
        try {
            if(json != null)
            paymentEnabled = json.getBoolean("paymentEnabled");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paymentEnabled;
    }


    public static String paypalVendorID(Context context){
        JSONObject json = server_info(context);
        String paypalVendorID = null;
        try {
            if(json != null)
            paypalVendorID = json.getString("paypalVendorID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paypalVendorID;
    }

    public static String defaultCountry(Context context){
        JSONObject json = server_info(context);
        String defaultCountry = null;
        try {
            if(json != null)
            defaultCountry = json.getString("defaultCountry");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultCountry;
    }

    public static String defaultLanguage(Context context){
        JSONObject json = server_info(context);
        String defaultLanguage = null;
        try {
            if(json != null)
                defaultLanguage = json.getString("defaultLanguage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultLanguage;
    }

    /**
     * The returned array comes from a fresh parse. Changes a caller makes to it are not written
     * back to preferences.
     */
    public static JSONArray phoneCentersArray(Context context){
        JSONObject json = server_info(context);
        JSONArray phoneCentersArray = null;
        try {
            if(json != null)
            phoneCentersArray = json.getJSONArray("phoneCentersArray");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return phoneCentersArray;
    }

    public static String authenticationType(Context context){
        JSONObject json = server_info(context);
        String authenticationType = null;
        try {
            if(json != null)
            authenticationType = json.getString("authenticationType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return authenticationType;
    }




    /**
     * Falls back to an empty string instead of null, so a caller can display or compare it without
     * a null check.
     */
    public static String lastUpdate(Context context){
        JSONObject json = server_info(context);
        String lastUpdate = "";
        try {
            if(json != null)
            lastUpdate = json.getString("lastUpdate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lastUpdate;
    }

    public static JSONArray tipsArray(Context context){
        JSONObject json = server_info(context);
        JSONArray tipsArray = null;
        try {
            if(json != null)
            tipsArray = json.getJSONArray("tipsArray");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tipsArray;
    }

    /**
     * A null result means the flag could not be read, which callers must tell apart from an
     * explicit false.
     */
    public static Boolean CallCenterGetCost(Context context){
        JSONObject json = server_info(context);
        Boolean CallCenterGetCost = null;
        try {
            if(json != null)
            CallCenterGetCost = json.getBoolean("CallCenterGetCost");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return CallCenterGetCost;
    }

    /**
     * Null when absent; a caller using it as a delay needs its own default.
     */
    public static Integer cancelCallTimeout(Context context){
        JSONObject json = server_info(context);
        Integer cancelCallTimeout = null;
        try {
            if(json != null)
            cancelCallTimeout = json.getInt("cancelCallTimeout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cancelCallTimeout;
    }

    public static JSONArray vehicleTypesArray(Context context){
        JSONObject json = server_info(context);
        JSONArray vehicleTypesArray = null;
        try {
            if(json != null)
                vehicleTypesArray = json.getJSONArray("vehicleTypesArray");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vehicleTypesArray;
    }
    public static Boolean ratingEnabled(Context context){
        JSONObject json = server_info(context);
        Boolean ratingEnabled = null;
        try {
            if(json != null)
            ratingEnabled = json.getBoolean("ratingEnabled");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ratingEnabled;
    }

    /**
     * Returned as one string; any splitting into separate values is left to the caller.
     */
    public static String claimDurations(Context context){
        JSONObject json = server_info(context);
        String claimDurations = null;
        try {
            if(json != null)
            claimDurations = json.getString("claimDurations");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return claimDurations;
    }


    public static String paypalVendorIDLive(Context context){
        JSONObject json = server_info(context);
        String paypalVendorIDLive = null;
        try {
            if(json != null)
            paypalVendorIDLive = json.getString("paypalVendorIDLive");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paypalVendorIDLive;
    }

    public static Boolean paypalLive(Context context){
        JSONObject json = server_info(context);
        Boolean paypalLive = null;
        try {
            if(json != null)
            paypalLive = json.getBoolean("paypalLive");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paypalLive;
    }

    /**
     * Read as an int with getInt, so a numeric string in the JSON is also accepted and converted.
     */
    public static Integer withCustomerTimeout(Context context){
        JSONObject json = server_info(context);
        Integer withCustomerTimeout = null;
        try {
            if(json != null)
            withCustomerTimeout = json.getInt("withCustomerTimeout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return withCustomerTimeout;
    }

    /**
     * Source for every publicInfo_, localized_ and share_ lookup below. Each of them calls this
     * again rather than passing the array along.
     */
    public static JSONArray publicInfoArray(Context context){
        JSONObject json = server_info(context);
        JSONArray publicInfoArray = null;
        try {
            if(json != null)
            publicInfoArray = json.getJSONArray("publicInfoArray");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return publicInfoArray;
    }

    /**
     * A null index selects the first entry. An index past the end of the array, or an entry
     * without a "website" array, makes the JSON access throw, and null is returned.
     */
    public static JSONArray publicInfo_websites(Context context, Integer ind){
        if(ind == null){ ind = 0;}
        JSONArray websites = null;
        try {
            // publicInfoArray is called twice here, once for the check and once for the read, so
            // the configuration is parsed twice for one result.
            if(publicInfoArray(context) != null)
            websites = publicInfoArray(context).getJSONObject(ind).getJSONArray("website");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return websites;
    }


    /**
     * Resolves one entry's per-locale object: the entry at ind (default 0), then its
     * "localisedData" object, then the key prefered_locale (default "en_US"). For example, with
     * ind 1 and "de_DE" where entry 1 has only "en_US", the "en_US" object is returned. If "en_US"
     * is also missing, or entry 1 or its "localisedData" does not exist, getJSONObject throws and
     * null is returned.
     */
    public static JSONObject publicInfo_localized_data(Context context, Integer ind, String prefered_locale){
        if(prefered_locale == null){ prefered_locale = "en_US";}
        if(ind == null){ ind = 0;}
        JSONObject locale_data = null;
        // The local array decides whether to try at all, but the lookups below call
        // publicInfoArray again. When every lookup succeeds, one call here parses the stored text
        // three times.
        JSONArray publicInfo = publicInfoArray(context);
        if(publicInfo != null) {
            try {
                // has() chooses the branch, so only a missing preferred locale falls back to
                // "en_US". A preferred locale whose value is not an object throws instead of
                // falling back.
                if (publicInfoArray(context).getJSONObject(ind).getJSONObject("localisedData")
                        .has(prefered_locale)) {
                    locale_data = publicInfoArray(context).getJSONObject(ind)
                            .getJSONObject("localisedData")
                            .getJSONObject(prefered_locale);
                } else {
                    locale_data = publicInfoArray(context)
                            .getJSONObject(ind).getJSONObject("localisedData")
                            .getJSONObject("en_US");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return locale_data;
    }


    /**
     * Resolves the locale object twice, once for the null check and once for the read. Each call
     * therefore walks the whole chain down to preferences twice.
     */
    public static String localized_name(Context context, Integer ind, String prefered_locale){
        // These defaults match the ones publicInfo_localized_data applies, so passing null here
        // gives the same result as passing 0 and "en_US".
        if (prefered_locale == null){prefered_locale = "en_US";}
        if (ind == null){ind = 0;}
        String ourCompanyName = null;
        try {
            if(publicInfo_localized_data(context, ind, prefered_locale) != null)
            ourCompanyName =publicInfo_localized_data(context, ind, prefered_locale)
                    .getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ourCompanyName;
    }


    /**
     * Returns the "infoHTML" text exactly as stored; no HTML processing happens here.
     */
    public static String localized_infoHTML(Context context, Integer ind, String prefered_locale){
        if (prefered_locale == null){prefered_locale = "en_US";}
        if (ind == null){ind = 0;}
        String infoHTML = null;
        try {
            if(publicInfo_localized_data(context, ind, prefered_locale) != null)
            infoHTML = publicInfo_localized_data(context, ind, prefered_locale)
                    .getString("infoHTML");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infoHTML;
    }

    /**
     * The "share" object it returns is what share_link, share_image, share_title and share_msg
     * each read one string from.
     */
    public static JSONObject localized_share(Context context, Integer ind, String prefered_locale){
        if (prefered_locale == null){prefered_locale = "en_US";}
        if (ind == null){ind = 0;}
        JSONObject jsshare = null;
        try {
            if(publicInfo_localized_data(context, ind, prefered_locale) != null)
            jsshare = publicInfo_localized_data(context, ind, prefered_locale)
                    .getJSONObject("share");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsshare;
    }


    /**
     * Call chain: this calls localized_share twice, each of those calls publicInfo_localized_data
     * twice, and each of those calls publicInfoArray three times. When every key is present, one
     * share_link call parses the stored configuration 2 × 2 × 3 = 12 times.
     */
    public static String share_link(Context context, Integer ind, String prefered_locale){
        if (prefered_locale == null){prefered_locale = "en_US";}
        if (ind == null){ind = 0;}
        String retVal = null;
        try {
            if(localized_share(context, ind, prefered_locale) != null)
            retVal = localized_share(context, ind, prefered_locale).getString("link");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    public static String share_image(Context context, Integer ind, String prefered_locale){
        if (prefered_locale == null){prefered_locale = "en_US";}
        if (ind == null){ind = 0;}
        String retVal = null;
        try {
            if(localized_share(context, ind, prefered_locale) != null)
            retVal = localized_share(context, ind, prefered_locale).getString("image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Reads the key "ttl" from the share object.
     */
    public static String share_title(Context context, Integer ind, String prefered_locale){
        if (prefered_locale == null){prefered_locale = "en_US";}
        if (ind == null){ind = 0;}
        String retVal = null;
        try {
            if(localized_share(context, ind, prefered_locale) != null)
            retVal = localized_share(context, ind, prefered_locale).getString("ttl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Reads the key "msg" from the share object, with the same index and locale defaults and
     * fallback as the other share getters.
     */
    public static String share_msg(Context context, Integer ind, String prefered_locale){
        if (prefered_locale == null){prefered_locale = "en_US";}
        if (ind == null){ind = 0;}
        String retVal = null;
        try {
            if(localized_share(context, ind, prefered_locale) != null)
            retVal = localized_share(context, ind, prefered_locale).getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }



    /**
     * Same lookup as publicInfo_websites, but for the entry's "email" array, with the same default
     * index and the same null on a missing entry.
     */
    public static JSONArray publicInfo_emails(Context context, Integer ind){
        if(ind == null){ ind = 0;}
        JSONArray emails = null;
        try {
            if(publicInfoArray(context) != null)
            emails = publicInfoArray(context).getJSONObject(ind).getJSONArray("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return emails;
    }

    public static JSONArray publicInfo_phones(Context context, Integer ind){
        if(ind == null){ ind = 0;}
        JSONArray phones = null;
        try {
            if(publicInfoArray(context) != null)
            phones = publicInfoArray(context).getJSONObject(ind).getJSONArray("phone");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return phones;
    }





    public static String apple_cert_fname(Context context){
        JSONObject json = server_info(context);
        String apple_cert_fname = null;
        try {
            if(json != null)
            apple_cert_fname = json.getString("apple_cert_fname");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return apple_cert_fname;
    }

    public static String apple_cert_pass(Context context){
        JSONObject json = server_info(context);
        String apple_cert_pass = null;
        try {
            if(json != null)
            apple_cert_pass = json.getString("apple_cert_pass");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return apple_cert_pass;
    }

    /**
     * Needs an instance to call, but reads only through the static server_info.
     */
    public Boolean server_active(Context context){
        JSONObject json = server_info(context);
        Boolean server_active = null;
        try {
            if(json != null)
            server_active = json.getBoolean("server_active");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return server_active;
    }

    /**
     * Read as an int, while lastUpdate is read as a string with an empty-string fallback.
     */
    public Integer predefinedMessagesLastUpdate(Context context) {
        JSONObject json = server_info(context);
        Integer predefinedMessagesLastUpdate = null;
        try {
            if(json != null)
            predefinedMessagesLastUpdate = json.getInt("predefinedMessagesLastUpdate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return predefinedMessagesLastUpdate;
    }

    public String predefinedMessagesURL(Context context){
        JSONObject json = server_info(context);
        String predefinedMessagesURL = null;
        try {
            if(json != null)
            predefinedMessagesURL = json.getString("predefinedMessagesURL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return predefinedMessagesURL;
    }

    /**
     * Null when absent, so a caller computing an earliest allowed time must supply its own
     * minimum.
     */
    public Integer minMinutesForAppointment(Context context) {
        JSONObject json = server_info(context);
        Integer minMinutesForAppointment = null;
        try {
            if(json != null)
            minMinutesForAppointment = json.getInt("minMinutesForAppointment");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return minMinutesForAppointment;
    }

    public Integer TMCType(Context context){
        JSONObject json = server_info(context);
        Integer TMCType = null;
        try {
            if(json != null)
            TMCType = json.getInt("TMCType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return TMCType;
    }

    /**
     * Boolean that starts from null, so a missing key cannot be told apart from a configuration
     * that failed to parse.
     */
    public Boolean CanDisableAdv(Context context){
        JSONObject json = server_info(context);
        Boolean CanDisableAdv = null;
        try {
            if(json != null)
            CanDisableAdv = json.getBoolean("CanDisableAdv");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return CanDisableAdv;
    }



    public static Integer firstStageCallResponse(Context context){
        JSONObject json = server_info(context);
        Integer firstStageCallResponse = null;
        try {
            if(json != null)
            firstStageCallResponse = json.getInt("firstStageCallResponse");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return firstStageCallResponse;
    }

    /**
     * Integer read with getInt; a decimal radius in the JSON is truncated to its whole part.
     */
    public static Integer first_radius(Context context){
        JSONObject json = server_info(context);
        Integer first_radius = null;
        try {
            if(json != null)
            first_radius = json.getInt("first_radius");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return first_radius;
    }

    public static Boolean require_password(Context context){
        JSONObject json = server_info(context);
        Boolean require_password = null;
        try {
            if(json != null)
            require_password = json.getBoolean("require_password");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logs the value before returning it, so a missing key appears in the log as
        // "require_password: null".
        Log.i("IQTaxi", "require_password: "+ require_password);
        return  require_password;
    }

    public static Boolean contactDriverEnabled(Context context){
        JSONObject json = server_info(context);
        Boolean contactDriverEnabled = null;
        try {
            if(json != null)
            contactDriverEnabled = json.getBoolean("contactDriverEnabled");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contactDriverEnabled;
    }

    /**
     * Returns the raw integer code; nothing here maps it to a method or checks its range.
     */
    public static Integer estimatedTimeMethod(Context context){
        JSONObject json = server_info(context);
        Integer estimatedTimeMethod = null;
        try {
            if(json != null)
            estimatedTimeMethod = json.getInt("estimatedTimeMethod");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return estimatedTimeMethod;
    }

    public static Integer estimatedTaxiSpeed(Context context){
        JSONObject json = server_info(context);
        Integer estimatedTaxiSpeed = null;
        try {
            if(json != null)
            estimatedTaxiSpeed = json.getInt("estimatedTaxiSpeed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return estimatedTaxiSpeed;
    }

    public static String smartaxiURL(Context context){
        JSONObject json = server_info(context);
        String smartaxiURL = null;
        try {
            if(json != null)
            smartaxiURL = json.getString("smartaxiURL");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  smartaxiURL;
    }

    /**
     * Uses a primitive int that starts at 0, so a missing configuration or key returns 0, boxed,
     * and never null, unlike the other Integer getters.
     */
    public static Integer getPassengerDestMode(Context context){
        JSONObject json = server_info(context);
        int PassengerDestMode = 0;
        try {
            if(json != null)
            PassengerDestMode = json.getInt("PassengerDestMode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  PassengerDestMode;
    }

    public static Boolean campaignsEnabled(Context context){
        JSONObject json = server_info(context);
        // Starts from false, so a missing key reads as disabled instead of null. fbInviteEnabled
        // and citiesEnabled below use the same default.
        Boolean campaignsEnabled = false;
        try {
            if(json != null)
            campaignsEnabled = json.getBoolean("campaignsEnabled");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  campaignsEnabled;
    }

    public static Boolean fbInviteEnabled(Context context){
        JSONObject json = server_info(context);
        Boolean fbInviteEnabled = false;
        try {
            if(json != null)
            fbInviteEnabled = json.getBoolean("fbInviteEnabled");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  fbInviteEnabled;
    }

    public static String customer_tutorial_url(Context context){
        JSONObject json = server_info(context);
        String customer_tutorial_url = null;
        try {
            if(json != null)
            customer_tutorial_url = json.getString("customer_tutorial_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  customer_tutorial_url;
    }

    /**
     * Returned as stored; any joining with a base address is done by the caller.
     */
    public static String postfix_url(Context context){
        JSONObject json = server_info(context);
        String postfix_url = null;
        try {
            if(json != null)
            postfix_url = json.getString("postfix_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  postfix_url;
    }

    public static Boolean citiesEnabled(Context context){
        JSONObject json = server_info(context);
        Boolean citiesEnabled = false;
        try {
            if(json != null)
            citiesEnabled = json.getBoolean("citiesEnabled");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  citiesEnabled;
    }

    /**
     * Null when absent, unlike allow_passenger_distance below, which substitutes a fixed number.
     */
    public static Integer call_max_distance(Context context){
        JSONObject json = server_info(context);
        Integer call_max_distance = null;
        try {
            if(json != null)
            call_max_distance = json.getInt("call_max_distance");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  call_max_distance;
    }

    /**
     * Reads the key "passenger_allow_call_distance". When the configuration or key is missing,
     * 100000 is returned instead of null.
     */
    public static Integer allow_passenger_distance(Context context){
        JSONObject json = server_info(context);
        Integer passenger_allow_call_distance = null;
        try {
            if(json != null)
            passenger_allow_call_distance = json.getInt("passenger_allow_call_distance");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Placed after the try block so it covers both a null configuration and a failed read.
        if(passenger_allow_call_distance == null)
            passenger_allow_call_distance = 100000;
        return  passenger_allow_call_distance;
    }


    /**
     * Checks has() before reading, so a missing key leaves false without a stack trace being
     * printed. Only a value that is present but not a boolean reaches the catch.
     */
    public static Boolean sms_call_enabled(Context context) {
        JSONObject json = server_info(context);
        Boolean sms_call_enabled = false;
        if(json != null) {
            try {
                if (json.has("sms_call_enabled"))
                    sms_call_enabled = json.getBoolean("sms_call_enabled");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return  sms_call_enabled;
    }

    /**
     * Null when absent; a caller that schedules with it must supply its own interval.
     */
    public static Integer driverPosInterval(Context context) {
        JSONObject json = server_info(context);
        Integer driverPosInterval = null;
        try {
            if(json != null)
            driverPosInterval = json.getInt("driverPosInterval");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  driverPosInterval;
    }

    /**
     * Checks has() first, so a missing key returns null without an exception being printed. The
     * key read is "passenger_android_mapBoxKey".
     */
    public static String mapBoxToken(Context context){
        JSONObject json = server_info(context);
        String passenger_android_mapBoxKey = null;
        try {
            if(json != null && json.has("passenger_android_mapBoxKey"))
                passenger_android_mapBoxKey = json.getString("passenger_android_mapBoxKey");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  passenger_android_mapBoxKey;
    }

    /**
     * Never returns null: the result is either the stored string or the name() of the MAPBOX
     * constant of MapWrapper.MapType.
     */
    public static String mapTypes(Context context){
        JSONObject json = server_info(context);
        String passenger_android_mapTypes = null;
        try {
            if(json != null)
            passenger_android_mapTypes = json.getString("passenger_android_mapTypes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Placed after the try block so the fallback also applies when server_info returned null
        // or the read threw.
        if(passenger_android_mapTypes == null)
            passenger_android_mapTypes = MapWrapper.MapType.MAPBOX.name();
        return  passenger_android_mapTypes;
    }


}
