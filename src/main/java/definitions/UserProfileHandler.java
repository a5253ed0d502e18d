package definitions;

import PelteVex.Service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Locale;

import map.MapWrapper;

import objects.Favorite;
import objects.ISODate;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileHandler {
	static SharedPreferences shared_preferences;

	/**
	 * Save user profile as a JSON Object
	 * @param context
	 * @param input
	 * @return
	 * 		void
	 */

	public static void save_user_profile(Context context, JSONObject input) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Save profile
		shared_preferences.edit().putString("UserProfile", input.toString())
				.apply();

		// The profile holds the token and password hash, so its content is not logged
		Log.i("IQTaxi", "UserProfile saved");
	}
	
	/**
	 * Save user open pass
	 * 
	 * @param context
	 * @param saved_open_password_input
	 * @return
	 * 		void
	 */

	public static void save_user_open_pass(Context context, String saved_open_password_input) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Save password
		shared_preferences.edit().putString("saved_open_password", saved_open_password_input)
				.apply();

		Log.i("IQTaxi", "UserOpenPass");
	}

	/**
	 * Get user open password (this is the real password no the MD5)
	 * @param context
	 * @return
	 * 		String user open password
	 */

	public static String user_open_pass(Context context) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		return shared_preferences.getString("saved_open_password", "");
	}

	/**
	 * Save user language
	 * @param context
	 * @param user_language_input
	 * @return
	 * 		void
	 */

	public static void save_user_language(Context context, String user_language_input) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Save language
		shared_preferences.edit()
				.putString(email(context) + "saved_user_lang", user_language_input).apply();

		Log.i("IQTaxi", "UserLang: " + user_language_input);
	}

	/**
	 * Save user driver choice
	 * @param context
	 * @param driver_choice_input
	 * @return
	 * 		void
	 */

	public static void save_user_driver_choice(Context context, Boolean driver_choice_input) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Save driver choice
		shared_preferences.edit()
				.putBoolean("driver_checked", driver_choice_input).apply();

	}

	/**
	 * get user driver choice
	 * @param context
	 * @return
	 * 		Boolean saved driver choice
	 */

	public static Boolean get_driver_choice(Context context) {

		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Get driver choice
		return shared_preferences.getBoolean("driver_checked", false);

	}

	/**
	 * Get user language
	 * @param context
	 * @return
	 * 		String user language
	 */

	public static String user_language(Context context) {
		String device_lang;

		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Get lang
		device_lang = shared_preferences.getString(email(context) + "saved_user_lang", "");

		// No saved language yet
		if (device_lang == "") {
			device_lang = Locale.getDefault().toString();
			Log.i("IQTaxi", "device language: " + device_lang);

			Boolean is_supported = Arrays.asList("en", "el", "de", "ro", "es", "tr", "ar",
					"bg", "en_US", "el_GR", "de_DE", "ro_RO", "es_ES", "tr_TR",
					"ar_SA", "bg_BG").contains(device_lang);
			if (is_supported == true) {
				Log.i("IQTaxi", "supports that lang");
				if (device_lang.toLowerCase().contains("en")) {
					
					device_lang = "en_US";
					
				} else if (device_lang.toLowerCase().contains("de")) {

					device_lang = "de_DE";

				} else if (device_lang.toLowerCase().contains("el")) {

					device_lang = "el_GR";

				} else if (device_lang.toLowerCase().contains("ro")) {

					device_lang = "ro_RO";

				} else if (device_lang.toLowerCase().contains("es")) {

					device_lang = "es_ES";

				} else if (device_lang.toLowerCase().contains("tr")) {

					device_lang = "tr_TR";

				} else if (device_lang.toLowerCase().contains("ar")) {

					device_lang = "ar_SA";

				} else if (device_lang.toLowerCase().contains("bg")) {

					device_lang = "bg_BG";

				}
				
				Log.i("IQTaxi", "device_lang: " + device_lang);
				
				save_user_language(context, device_lang);

			} else {
				Log.i("IQTaxi", "does not support that lang so get server setting: " + ServerSettingHandler.defaultLanguage(context));
				save_user_language(context, ServerSettingHandler.defaultLanguage(context));
				device_lang = ServerSettingHandler.defaultLanguage(context);

			}
			Log.i("UserProfile", "Language: " + device_lang);
		}

		return device_lang;
	}

	/**
	 * Save user distance metrics
	 * 
	 * @param context
	 * @param user_distance_metrics
	 * @return
	 * 		void
	 */

	public static void save_user_distance_metric(Context context, String user_distance_metrics) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Save distance metrics
		shared_preferences.edit()
				.putString(email(context) + "saved_user_distance_metrics", user_distance_metrics).apply();

		Log.i("IQTaxi", "UserLang: " + user_distance_metrics);
	}

	/**
	 * get user distance metrics
	 * @param context
	 * @return
	 * 		String user distance metrics
	 */

	public static String user_distance_metric(Context context) {
		String server_distance_metric;

		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Get distance metrics
		server_distance_metric = shared_preferences.getString(email(context) + "saved_user_distance_metrics", "");

		// No saved distance metrics yet, use the profile's units
		if (server_distance_metric == "") {

			save_user_distance_metric(context, DistanceUnits(context));
			server_distance_metric = DistanceUnits(context);

			Log.i("UserProfile", "Distance Metrics: " + server_distance_metric);
		}

		return server_distance_metric;
	}

	/**
	 * Save users interval time
	 * @param context
	 * @param user_interval_time_input
	 * @return
	 * 		void
	 */

	public static void save_user_interval_time(Context context, String user_interval_time_input) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Save interval time
		shared_preferences.edit()
				.putString(email(context) + "saved_user_interval_time", user_interval_time_input).apply();

		Log.i("IQTaxi", "UserInterval time: " + user_interval_time_input);
	}

	/**
	 * Get user interval time
	 * @param context
	 * @return
	 * 		String user interval time
	 */

	public static String user_interval_time(Context context) {
		String server_interval_time;

		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Get interval time
		server_interval_time = shared_preferences.getString(email(context) + "saved_user_interval_time", "");

		// Check for interval time
		if (server_interval_time == "") {

			save_user_interval_time(context, ServerSettingHandler.interval_time(context).toString());
			server_interval_time = ServerSettingHandler.interval_time(context).toString();

			Log.i("UserProfile", "Interval time First: " + server_interval_time);
		}

		return server_interval_time;
	}

	/**
	 * Get user profile as a JSON Object
	 * @param context
	 * @return
	 * 		JSONObject user profile
	 */

	public static JSONObject user_profile(Context context) {
		String up;
		JSONObject out = null;

		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Get profile
		up = shared_preferences.getString("UserProfile", "");

		try {
			out = new JSONObject(up);

		} catch (JSONException e) {
			e.printStackTrace();

		}

		return out;
	}

	/**
	 * Logs user profile
	 * @param context
	 * @return
	 * 		void
	 */

	public static void printer(Context context) {
		Log.i("User profile: " , user_profile(context).toString());

	}
	
	/**
	 * Get response error from server
	 * 
	 * @param context
	 * @return
	 * 		Integer response error
	 */

	public static Integer error(Context context) {
		JSONObject up = user_profile(context);

		Integer out = null;
		try {
			out = up.getInt("error");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return out;

	}
	
	/**
	 * Get response from server
	 * @param context
	 * @return
	 * 		String response from server
	 */

	public static String result(Context context) {
		JSONObject up=user_profile(context);
		String out = null;
		try {
			out = up.getString("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return out;

	}
	
	/**
	 * Get code from server
	 * @param context
	 * @return
	 * 		Integer response code
	 */
	
	public static Integer resultCode(Context context) {
		JSONObject up = user_profile(context);
		
		Integer out = null;
		try {
			out = up.getInt("resultCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return out;

	}

	/**
	 * Get user token from server
	 * @param context
	 * @return
	 * 		String user token
	 */
	
	public static String token(Context context) {

		JSONObject up = user_profile(context);
		if (up != null) {
			String token;

			try {
				token = up.getString("token");

			} catch (JSONException e) {
				token = null;

				e.printStackTrace();
			}

			return token;

		}
		return null;
	}

	/**
	 * Get user details
	 * @param context
	 * @return
	 * 		JSONObject user info
	 */
	public static JSONObject info(Context context) {

		JSONObject up = user_profile(context);
		if (up != null) {
			try {
				return up.getJSONObject("info");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;

	}

	public static int userID(Context context) {
		JSONObject info = info(context);
		int user_id;
		if (info != null) {

			try {
				user_id = info.getInt("userID");

				return user_id;
			} catch (JSONException e) {
				e.printStackTrace();
				user_id = 0;
			}

			return user_id;
		}
		return 0;

	}

	/**
	 * Get user email
	 * @param context
	 * @return
	 * 		String user email
	 */
	public static String email(Context context) {

		JSONObject info = info(context);
		if (info != null) {
			String email;

			try {
				email = info.getString("email");

				return email;

			} catch (JSONException e) {
				email = null;
				e.printStackTrace();
			}

			return email;
		}
		return null;

	}

	/**
	 * Get user md5 pass
	 * @param context
	 * @return
	 * 		String md5 pass
	 */
	
	public static String md5_pass(Context context) {

		JSONObject info = info(context);
		String pass;

		try {
			pass = info.getString("pass");

		} catch (JSONException e) {
			pass = null;
			e.printStackTrace();
		}

		return pass;

	}

	/**
	 * Get user firstname
	 * @param context
	 * @return
	 * 		String user firstname
	 */
	public static String fname(Context context) {

		JSONObject info = info(context);
		if (info != null) {
			if (Service.isNewAPIAvailable(context)) {
			try {
				return info.getString("firstname");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else{
		try {
			return info.getString("fname");

		} catch (JSONException e) {
			e.printStackTrace();
		}		
		}
			
			return null;
		}
		return null;

	}

		/**
		 * Get user surname
		 * @param context
		 * @return
		 * 		String user surname
		 */
	public static String sname(Context context) {
		JSONObject info = info(context);
		if (info != null) {
			if (Service.isNewAPIAvailable(context)) {
			try {
				return info.getString("surname");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {

			try {
				return info.getString("sname");

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return null;
		}
		return null;

	}

	/**
	 * Get user address
	 * @param context
	 * @return
	 * 		String user address
	 */
	public static String address(Context context) {

		JSONObject info = info(context);
		String address;

		try {
			address = info.getString("address");

		} catch (JSONException e) {
			address = null;
			e.printStackTrace();
		}

		return address;

	}

	/**
	 * Get user city
	 * @param context
	 * @return
	 * 		String user city
	 */
	public static String city(Context context) {

		JSONObject info = info(context);
		String city;

		try {
			city = info.getString("city");

		} catch (JSONException e) {
			city = null;
			e.printStackTrace();
		}

		return city;

	}

	/**
	 * Get user country
	 * @param context
	 * @return
	 * 		String user country
	 */
	public static String country(Context context) {
		JSONObject info = info(context);
		if (info != null) {

			String country;

			try {
				country = info.getString("country");

			} catch (JSONException e) {
				country = null;
				e.printStackTrace();
			}

			return country;
		} else {
			return ServerSettingHandler.defaultCountry(context);
		}

	}

	/**
	 * Get user mobile
	 * @param context
	 * @return
	 * 		String user mobile
	 */

	public static String mobile(Context context) {

		JSONObject info = info(context);
		if (info != null) {
			try {
				return info.getString("mobile");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
		return null;

	}

	/**
	 * Get user location
	 * @param context
	 * @return
	 * 		LatLng user location
	 */
	
	public static LatLng lastLocation(Context context) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return new LatLng(shared_preferences.getFloat("lat", 0.0f),
				shared_preferences.getFloat("long", 0.0f));
	}

	/**
	 * Get serverId from server
	 * @param context
	 * @return
	 * 		Integer serverId
	 */
	
	public static Integer serverid(Context context) {

		JSONObject info = info(context);
		Integer serverid;

		try {
			serverid = info.getInt("serverid");

		} catch (JSONException e) {
			serverid = null;
			e.printStackTrace();
		}

		return serverid;

	}

	/**
	 * Get user registration date
	 * @param context
	 * @return
	 * 		String user registration date
	 */
	
	public static String dateReg(Context context) {

		JSONObject info = info(context);
		String dateReg;

		try {
			dateReg = info.getString("dateReg");

		} catch (JSONException e) {
			dateReg = null;
			e.printStackTrace();
		}

		return dateReg;
	}

	/**
	 * Get user activation status
	 * @param context
	 * @return
	 * 		Boolean activation status
	 */
	
	public static Boolean activated(Context context) {

		JSONObject info = info(context);
		Boolean activated;

		try {
			activated = info.getBoolean("activated");

		} catch (JSONException e) {
			activated = null;
			e.printStackTrace();
		}

		return activated;
	}

	/**
	 * Get canceled calls
	 * 
	 * @param context
	 * @return
	 * 		Integer canceled calls
	 */

	public static Integer canceledCalls(Context context) {
		JSONObject info = info(context);
		Integer canceledCalls;

		try {
			canceledCalls = info.getInt("canceledCalls");

		} catch (JSONException e) {
			canceledCalls = null;
			e.printStackTrace();
		}

		return canceledCalls;
	}

	/**
	 * Get last call date
	 * @param context
	 * @return
	 * 		String last call date
	 */
	
	public static String dateLastCall(Context context) {

		JSONObject info = info(context);
		String dateLastCall;

		try {
			dateLastCall = info.getString("dateLastCall");

		} catch (JSONException e) {
			dateLastCall = null;
			e.printStackTrace();
		}

		return dateLastCall;

	}

	/**
	 * Get user comment
	 * @param context
	 * @return
	 * 		String user comment
	 */
	
	public static String userComment(Context context) {

		JSONObject info = info(context);
		String userComment;

		try {
			userComment = info.getString("userComment");

		} catch (JSONException e) {
			userComment = null;
			e.printStackTrace();
		}

		return userComment;

	}

	/**
	 * Get user type
	 * @param context
	 * @return
	 * 		Integer user type
	 */
	
	public static Integer user_type(Context context) {

		JSONObject info = info(context);
		Integer user_type;

		try {
			user_type = info.getInt("user_type");

		} catch (JSONException e) {
			user_type = null;
			e.printStackTrace();
		}

		return user_type;

	}

	/**
	 * Get user geo x lat
	 * @param context
	 * @return
	 * 		Integer geo point x
	 */
	
	public static Integer geoX(Context context) {

		JSONObject info = info(context);
		Integer geoX;

		try {
			geoX = info.getInt("geoX");

		} catch (JSONException e) {
			geoX = null;
			e.printStackTrace();
		}

		return geoX;

	}

	/**
	 * Get user geo y lng
	 * @param context
	 * @return
	 * 		Integer geo point y
	 */

	public static Integer geoY(Context context) {

		JSONObject info = info(context);
		Integer geoY;

		try {
			geoY = info.getInt("geoY");

		} catch (JSONException e) {
			geoY = null;
			e.printStackTrace();
		}

		return geoY;

	}

	/**
	 * Get user preference time format
	 * @param context
	 * @return
	 * 		String time format
	 */
	
	public static String DateTimeFormat(Context context) {

		JSONObject info = info(context);
		String dateTimeFormat;

		try {
			dateTimeFormat = info.getString("DateTimeFormat");

		} catch (JSONException e) {
			dateTimeFormat = null;
			e.printStackTrace();
		}

		return dateTimeFormat;

	}

	/**
	 * Get user preference distance format
	 * 
	 * @param context
	 * @return
	 * 		String distance format
	 */

	public static String DistanceUnits(Context context) {

		JSONObject info = info(context);
		String distanceUnits = null;
		if (info != null) {

			try {
				if (Service.isNewAPIAvailable(context)) {
					distanceUnits = info.getString("distanceUnits");
				} else {				
					distanceUnits = info.getString("DistanceUnits");
				}
				Log.i("IQTaxi", "Server DistanceUnits: " +distanceUnits);

			} catch (JSONException e) {
				distanceUnits = null;
				e.printStackTrace();
			}

			return distanceUnits;
		}
		return distanceUnits;

	}

	/**
	 * Get user preference currency format
	 * @param context
	 * @return
	 * 		String currency format
	 */
	
	public static String Currency(Context context) {

		JSONObject info = info(context);
		String currency;

		try {
			currency = info.getString("Currency");

		} catch (JSONException e) {
			currency = null;
			e.printStackTrace();
		}

		return currency;

	}

	/**
	 * Get user call center get cost  preference.
	 * 
	 * @param context
	 * @return
	 * 		Boolean call center get cost
	 */

	public static Boolean CallCenterGetCost(Context context) {

		JSONObject info = info(context);
		Boolean CallCenterGetCost;

		try {
			CallCenterGetCost = info.getBoolean("CallCenterGetCost");

		} catch (JSONException e) {
			CallCenterGetCost = null;
			e.printStackTrace();
		}

		return CallCenterGetCost;

	}
	
	/**
	 * Get user promo code.
	 * @param context
	 * @return
	 * 		String user promo code
	 */
	public static String promoCode(Context context) {

		JSONObject info = info(context);
		String promoCode;

		try {
			promoCode = info.getString("promoCode");

		} catch (JSONException e) {
			promoCode = null;
			e.printStackTrace();
		}

		return promoCode;

	}
		
	/**
	 * Save the gcm id
	 * @param context
	 * @param user_gcm_id_input
	 * @return
	 * 		void
	 */
	
	public static void save_gcm_id(Context context, String user_gcm_id_input) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Save gcm
		shared_preferences.edit()
				.putString("gcm_id", user_gcm_id_input).apply();

		Log.i("UserPreferences", "saved id: " + user_gcm_id_input);
	}

	/**
	 * Get the saved gcm id.
	 * @param context
	 * @return
	 * 		String gcm id, empty if none is stored
	 */
	
	public static String gcm_id(Context context) {
		String gcm_id;

		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		gcm_id = shared_preferences.getString("gcm_id", "");

		if (gcm_id.isEmpty()) {
			Log.i("UserPreferences", "Not stored gcm id");
			return "";
		}

		Log.i("UserPreferences", "gcm id: " + gcm_id);

		return gcm_id;
	}

		
	/**
	 * Save autologin value true/false
	 *
	 * @param context
	 * @param autologin_input
	 * @return
	 * 		void
	 */

	public static void save_autologin(Context context, Boolean autologin_input) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Save autologin
		shared_preferences.edit()
				.putBoolean("autologin", autologin_input).apply();

		Log.i("UserPreferences", "autologin id: " + autologin_input);
	}

	/**
	 * gets the autologin value true/false
	 *
	 * @param context
	 * @return
	 * 		Boolean autologin
	 */

	public static Boolean autologin(Context context) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		return shared_preferences.getBoolean("autologin", false);
	}
					
	/**
	 * Change user name
	 * @param context
	 * @param user_firstName
	 * @return
	 * 		void
	 */

	public static void save_fname(Context context, String user_firstName) {
		JSONObject user_profile = user_profile(context);
		JSONObject user_info = info(context);

		if (user_profile != null && user_info != null) {
			if (Service.isNewAPIAvailable(context)) {
			try {
				user_info.put("firstname", user_firstName);
				user_profile.put("info", user_info);
				// Save profile
				save_user_profile(context, user_profile);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
			user_info.put("fname", user_firstName);
			user_profile.put("info", user_info);
			// Save profile
			save_user_profile(context, user_profile);

		} catch (JSONException e) {
			e.printStackTrace();
		}
			}
	}
	}
	
	/**
	 * Change user surname
	 * 
	 * @param context
	 * @param user_sName
	 * @return
	 * 		void
	 */

	public static void save_sname(Context context, String user_sName) {
		JSONObject user_profile = user_profile(context);
		JSONObject user_info = info(context);

		if (user_profile != null && user_info != null) {
			if (Service.isNewAPIAvailable(context)) {
			try {
				user_info.put("surname", user_sName);
				user_profile.put("info", user_info);
				// Save profile
				save_user_profile(context, user_profile);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
			user_info.put("sname", user_sName);
			user_profile.put("info", user_info);
			// Save profile
			save_user_profile(context, user_profile);

		} catch (JSONException e) {
			e.printStackTrace();
		}
			}
	}
	}
	
	/**
	 * Change user email
	 * @param context
	 * @param user_email
	 * @return
	 * 		void
	 */

	public static void save_email(Context context, String user_email) {
		JSONObject user_profile = user_profile(context);
		JSONObject user_info = info(context);

		if (user_profile != null && user_info != null) {

			try {
				user_info.put("email", user_email);
				user_profile.put("info", user_info);
				// Save profile
				save_user_profile(context, user_profile);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static void save_mobile(Context context, String user_mobile) {
		JSONObject user_profile = user_profile(context);
		JSONObject user_info = info(context);

		if (user_profile != null && user_info != null) {

			try {
				user_info.put("mobile", user_mobile);
				user_profile.put("info", user_info);
				// Save profile
				save_user_profile(context, user_profile);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * Change user country
	 * @param context
	 * @param country
	 * @return
	 * 		void
	 */
	
	public static void save_cnty(Context context, String country) {
		JSONObject user_profile = user_profile(context);
		JSONObject user_info = info(context);

		if (user_profile != null && user_info != null) {

			try {
				user_info.put("country", country);
				user_profile.put("info", user_info);
				// Save profile
				save_user_profile(context, user_profile);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

		/**
		 * Change user country code
		 * @param context
		 * @param countryCode
		 * @return
		 * 		void
		 */

		public static void save_cntyCode(Context context, String countryCode) {
			JSONObject user_profile = user_profile(context);
			JSONObject user_info = info(context);

			if (user_profile != null && user_info != null) {

				try {
					user_info.put("countryCode", countryCode);
					user_profile.put("info", user_info);
					// Save profile
					save_user_profile(context, user_profile);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Change user last location
		 * @param context
		 * @param lastLocation
		 * @return
		 * 		void
		 */
		
		public static void save_lastLocation(Context context,
				LatLng lastLocation) {

			try {
				shared_preferences = PreferenceManager
						.getDefaultSharedPreferences(context);
				shared_preferences.edit()
						.putFloat("lat", (float) lastLocation.latitude).apply();
				shared_preferences
						.edit()
						.putFloat("long", (float) lastLocation.longitude)
						.apply();
			} catch (Exception e) {
			}

		}

			/**
			 * Gets country code
			 * @param context
			 * @return
			 * 		String country code
			 */

			public static String get_countryCode(Context context) {
				String out = null;
				JSONObject user_info = info(context);
				if (user_info != null) {
					try {
						out = user_info.getString("countryCode");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return out;
				}
				return null;
			}

	public static void save_user_map_touch_enabled(Context context, boolean input) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Save map touch setting
		shared_preferences.edit().putBoolean(email(context) + "saved_user_map_touch_enabled", input).apply();
		debug("User map touch: " + input);
	}

	public static boolean user_map_touch_enabled(Context context) {
		String key = email(context) + "saved_user_map_touch_enabled";
		boolean output;

		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Get map touch setting
		output = shared_preferences.getBoolean(key, false);

		if (!shared_preferences.contains(key)) {
			save_user_map_touch_enabled(context, output);
			debug("user_map_touch_enabled: " + output);
		}

		return output;
	}

	public static void save_user_map_type(Context context, MapWrapper.MapType input) {
		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Save map type
		shared_preferences.edit().putString(email(context) + "saved_user_map_type", input.name()).apply();
		debug("User map type: " + input);
	}

	public static MapWrapper.MapType user_map_type(Context context) {
		String key = email(context) + "saved_user_map_type";
		String output;

		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Get map type
		output= shared_preferences.getString(key, MapWrapper.MapType.MAPBOX.name());
		String mapTypes = ServerSettingHandler.mapTypes(context);

		// Fall back to the first server map type when none is saved or the saved one is not offered
		if (!shared_preferences.contains(key) || !mapTypes.contains(output)) {
			MapWrapper.MapType mapType = MapWrapper.MapType.MAPBOX;
			if (mapTypes != null) {
				String[] typeList = mapTypes.split(",");
				if (typeList.length > 0) mapType = MapWrapper.MapType.valueOf(typeList[0]);
			}
			save_user_map_type(context, mapType);
			debug("user_map_type: " + output);
			output = mapType.name();
		}

		return MapWrapper.MapType.valueOf(output);
	}

	public static Favorite[] oldFavorites(Context context) {
		String key = email(context) + "saved_user_favorites";

		String input;

		shared_preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Get favorites
		input = shared_preferences.getString(key, "[]");

		debug("Read favorites: " + input);

		Gson gson = new Gson();
		Favorite[] output = new Favorite[0];
		try {
			JSONArray arr = new JSONArray(input);

			// Convert entries of the old format to the current Favorite fields
			for (int i = 0; i < arr.length(); i++) {
				JSONObject object = arr.getJSONObject(i);
				if (object.has("lat")) object.put("lat", (int) (object.getDouble("lat") * 1e6));
				if (object.has("lng")) object.put("lng", (int) (object.getDouble("lng") * 1e6));
				if (object.has("name")) {
					object.put("descr", object.getString("name"));
					object.remove("name");
				}
				if (object.has("type")) {
					object.put("category", Favorite.FavoriteType.valueOf(object.getString("type")).getId());
					object.remove("type");
				}
				Favorite favorite = gson.fromJson(object.toString(), Favorite.class);
				if (!object.has("dateCreated")) favorite.setDateCreated(new ISODate());
				output = ArrayUtils.add(output, favorite);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return output;
	}

	public static void save_favorites(Context context, Favorite[] favorites) {
		Favorite[] notNull = new Favorite[0];
		for (Favorite favorite : favorites) {
			if (favorite.isSet()) notNull = ArrayUtils.add(notNull, favorite);
		}

		String key = email(context) + "saved_user_favorites";
		Gson gson = new Gson();
		String out = gson.toJson(notNull);

		shared_preferences.edit()
				.putString(key, out).apply();

		debug("Save favorites: " + out);
	}

	// Debug output is disabled
	private static void debug(String debug) {
	}
}
