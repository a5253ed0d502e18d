/*
 * Builds taxi-call requests from the saved call data, sends them, and reacts to the server's call
 * status for a map screen. Three builders produce the request: getParamsForCall fills a
 * RegisterCallInfo, and store_call and buildJson fill a JSON body. Each of them records a new
 * client call id in the shared preferences. postJsonObject posts such bodies and parses the reply,
 * while get_call_status queries a call's status through either the newer service API or a Volley
 * GET. Both status paths end in return_status, which decides whether to offer resuming the call.
 * The remaining methods size and fill the sliding bottom panels, so their view fields must be
 * bound first.
 */
package com.example.kostas.iqtaxi;

import PelteVex.Handlers.CallsHandler;
import PelteVex.Models.Calls.CallStatusInfoRequest;
import PelteVex.Models.Calls.CallStatusInfoResult;
import PelteVex.Models.Calls.RegisterCallInfo;
import PelteVex.Service;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import definitions.CallDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import map.MapWrapperMapFragment;

import misc.BaseServiceHandler;
import misc.ConvertToMd5;
import objects.Taxi;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import tasks.GetCallDetailsTask;
import views.Slider;

public class MapContainerFragment extends Fragment
		implements GetCallDetailsIF,
		MapWrapperMapFragment.OnMapReadyListener,
		Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Overwritten with the saved taxis count each time getParamsForCall or store_call builds a
     * request.
     */
    static String store_taxi_num = "";
    /**
     * Static, because the static builders write "clientcallid" into it; it must be assigned before
     * any builder runs.
     */
    static SharedPreferences shared_preferences;
    /**
     * Dismissed by postJsonObject when a resultToSelect post throws.
     */
    public static ProgressDialog loader;
    /**
     * Must be non-null before any builder runs, since each calls equals("") on it; an empty value
     * is sent as vehicle type "-1".
     */
    private static String selected_car_type;
    /**
     * Tells postJsonObject which reader to use for the reply; all the readers build the string the
     * same way, so the value mainly matters in the failure branch for resultToSelect.
     */
    enum ObjectJsonFunction {
        prime, store, resultToSelect, driverElements, getCallID
    }

    /**
     * Holds the last status passed to return_status, even when no resume prompt follows.
     */
    int status_resume_call;
    /**
     * The call id that send_mail asks details for.
     */
    int store_call_id;
    /**
     * Set to true in the shown code only when a resultToSelect post fails.
     */
    Boolean completed;
    /**
     * A non-empty list makes calculateTranslationForBottomView keep the car type slider visible.
     */
    ArrayList<Taxi> taxi_array_list;

    /**
     * The bottom_coming_* views are filled by initDriverInfoView and must be bound before it runs.
     */
    TextView bottom_coming_car_details;
    ImageView bottom_coming_car_photo;
    TextView bottom_coming_driver_details;
    ImageView bottom_coming_driver_photo;
    LinearLayout bottom_coming_view;

	/**
	 * Passes msgResponse 0, so here only an empty callIds skips the prompt; for example
	 * return_status(-2, "") stores -2 and asks nothing.
	 */
	public void return_status(Integer status, String callIds) {
		return_status(status, callIds, 0);
	}

    /**
     * callIds must be non-null because equals is called on it; the status is stored before the
     * check, so it is kept whether or not the prompt is shown.
     */
    public void return_status(Integer status, String callIds,
            int msgResponse) {
        status_resume_call = status;
        System.out.println( "status_resume_call" + status_resume_call);

        // message response 8 suppresses the resume prompt
        if (!callIds.equals("") && msgResponse != 8) {
            System.out.println( "RESUME REQ 1");
            ask_if_resume_killed_call(callIds, msgResponse);
        }
	}

	/**
	 * Root of the slider panel; every view looked up in the two translation methods is searched
	 * inside it.
	 */
	private View mapViewBottomView;
	private View driverInfoView;
	private ImageView driverInfoTopArrow;
	/**
	 * When true, the passenger and car number sliders count as visible; initDriverInfoView resets
	 * it to false.
	 */
	private boolean expandedBottomView;

	/**
	 * Returns how far to shift the slider panel down so that only the arrow and the rows that
	 * should show stay on screen. Example: panel 400, arrow 40, car type slider 60, other sliders
	 * 50 each; expanded gives 400-40-60-100 = 200, collapsed with taxis gives 300, collapsed with
	 * no taxis gives 360. Before layout all heights are 0, so the result is 0.
	 */
	private float calculateTranslationForBottomView() {
		View bottofSlidersTopArrow = mapViewBottomView.findViewById(R.id.bottomSlidersTopArrow);
		View topArrowHeightTranslation = mapViewBottomView.findViewById(R.id.bottomSlidersCarTypeSlider);
		View bottomSlidersPassengersNumberSlider = mapViewBottomView
				.findViewById(R.id.bottomSlidersPassengersNumberSlider);
		View bottomSlidersCarsNumberSlider = mapViewBottomView.findViewById(R.id.bottomSlidersCarsNumberSlider);
		final LinearLayout checkboxesGroup = (LinearLayout) mapViewBottomView.findViewById(R.id.checkboxes_group);

		// By default set the height of the bottom view just above the topArrow
		int solidTranslationOffset = mapViewBottomView.getHeight() - bottofSlidersTopArrow.getHeight();

		// the car type slider counts once taxis are listed or the view is expanded
        int additionalHeaderHeight = 0;
        if ((taxi_array_list != null && taxi_array_list.size() > 0) || expandedBottomView) {
            additionalHeaderHeight = topArrowHeightTranslation.getHeight();
		}

		int explodedTranslationHeight = 0;
		if (expandedBottomView) {
			explodedTranslationHeight = bottomSlidersPassengersNumberSlider.getHeight()
					+ bottomSlidersCarsNumberSlider.getHeight();
		}

		// Subtracting a row's height leaves that row inside the visible part of the panel.
		solidTranslationOffset = solidTranslationOffset - additionalHeaderHeight - explodedTranslationHeight;
		return solidTranslationOffset;
	}

	/**
	 * Returns the driver panel height minus its arrow height, for example 250 - 30 = 220, so that
	 * shifting by it leaves only the arrow showing; the slider views it looks up play no part in
	 * the result.
	 */
	private float calculateDriverInfo() {
		View bottofSlidersTopArrow = mapViewBottomView.findViewById(R.id.bottomSlidersTopArrow);
		View topArrowHeightTranslation = mapViewBottomView.findViewById(R.id.bottomSlidersCarTypeSlider);
		View bottomSlidersPassengersNumberSlider = mapViewBottomView
				.findViewById(R.id.bottomSlidersPassengersNumberSlider);
		View bottomSlidersCarsNumberSlider = mapViewBottomView.findViewById(R.id.bottomSlidersCarsNumberSlider);
		final LinearLayout checkboxesGroup = (LinearLayout) mapViewBottomView.findViewById(R.id.checkboxes_group);

		float solidTranslationOffset = driverInfoView.getHeight() - driverInfoTopArrow.getHeight();

		return solidTranslationOffset;
	}

    /**
     * Android's Base64.DEFAULT wraps its output every 76 characters and ends it with a newline.
     * UTF-8 is a charset every Java platform must support, so the null branch is not reached in
     * practice.
     */
    public static String toBase64(String dataToEncode) {

        try {
            byte[] data = dataToEncode.getBytes("UTF-8");
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the newer API's call object from the saved call values; a null status leaves the
     * remote status unset. It also updates store_taxi_num and stores a new client call id.
     */
    public static RegisterCallInfo getParamsForCall(Integer status, String estCostS) {
        // Fallback passenger count used with the two-argument lookup.
        String passenger_number_var = "1";


        final String pick_up_long_var = addValueFromSavedObject("pick_up_long");
        final String pick_up_lat_var = addValueFromSavedObject("pick_up_lat");
        final String taxis_num_var = addValueFromSavedObject("taxis_num");
        final String destination_var = addValueFromSavedObject("destination");
        final String passenger_number_var2 = addValueFromSavedObject("pass_num", passenger_number_var);
        final String dest_lng_var = addValueFromSavedObject("dest_lng");
        final String dest_lat_var = addValueFromSavedObject("dest_lat");

        final String comment_var = addValueFromSavedObject("note");
        final String adjusted_address_var = addValueFromSavedObject("adjusted_address_num", "0");

        // An empty selection becomes "-1", which parseInt below accepts.
        final String car_type_var = selected_car_type.equals("") ? "-1" : selected_car_type;

        store_taxi_num = taxis_num_var;

        // The id is the MD5 of the current time in milliseconds, so each build replaces the stored
        // id and only the latest one remains in the preferences.
        final String clientcallid_var = ConvertToMd5.md5(String.valueOf(System.currentTimeMillis()));
        shared_preferences.edit().putString("clientcallid", clientcallid_var).apply();

        JSONObject jsonObj = new JSONObject();
        RegisterCallInfo registerCallInfo = new RegisterCallInfo();

        registerCallInfo.setDev("Android");
        registerCallInfo.setCallerPhone(UserProfileHandler.mobile(getInstance().getActivity()));
        registerCallInfo.setRoadName(CallDataHandler.pick_up_address(getInstance().getActivity()));
        registerCallInfo.setMunicipality(CallDataHandler.pick_up_city(getInstance().getActivity()));

        // A non-numeric house number makes parseInt throw NumberFormatException, which is not
        // caught here.
        if (!adjusted_address_var.equals("")) {
            registerCallInfo.setRoadNo(Integer.parseInt(adjusted_address_var));
        }

        registerCallInfo.setComments(comment_var);

        if (status != null) {
            registerCallInfo.setRemoteStatus(status);
        }

        // coordinates are stored as micro-degrees
        if (!pick_up_lat_var.equals("") || !pick_up_long_var.equals("")) {
            // For example, a stored "37983810" becomes 37983810 * 10^-6 = 37.98381.
            registerCallInfo.setLatitude(Integer.parseInt(pick_up_lat_var) * Math.pow(10, -6));
            registerCallInfo.setLongitude(Integer.parseInt(pick_up_long_var) * Math.pow(10, -6));
        }

        if (!taxis_num_var.equals("")) {
            registerCallInfo.setTaxisNo(Integer.parseInt(taxis_num_var));
        }

        registerCallInfo.setDestination(destination_var);
        registerCallInfo.setCustomerName(UserProfileHandler.fname(getInstance().getActivity()) + " " + UserProfileHandler.sname(getInstance().getActivity()));
        // Vehicle type is always set, as -1 when none is chosen.
        registerCallInfo.setVehType(Integer.parseInt(car_type_var));
        registerCallInfo.setCustomerId(-1);

        if (!passenger_number_var2.equals("")) {
            registerCallInfo.setPassengersNo(Integer.parseInt(passenger_number_var2));
        }

        registerCallInfo.setByPassZone(false);
        // A comma decimal is turned into a point before parsing, so "12,50" is sent as 12.5.
        if (estCostS != null && estCostS.length() != 0) {
            estCostS = estCostS.replace(",", ".");
            registerCallInfo.setCostEstimated(Double.parseDouble(estCostS));
        }

        // Destination values go through parseDouble, so decimal strings are accepted here, and
        // both values must be non-empty.
        if (dest_lat_var.length() > 0 && dest_lng_var.length() > 0) {
            registerCallInfo.setDestLatitude(Double.parseDouble(dest_lat_var) * Math.pow(10, -6));
            registerCallInfo.setDestLongitude(Double.parseDouble(dest_lng_var) * Math.pow(10, -6));
        }

            return registerCallInfo;
    }


    /**
     * Builds the legacy "sc" request body from CallDataHandler.call_taxi_data, reading each key
     * separately. A missing key makes getString throw JSONException, which is caught, so that
     * field keeps its default.
     */
    public JSONObject buildJson() {

        String destination_var = "";
        String passenger_number_var = "";
        String dest_lng_var = "";
        String dest_lat_var = "";

        String pick_up_long_var        = "";

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination")!= null){
                destination_var = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long")!= null){
                pick_up_long_var = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String pick_up_lat_var         = "";

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat")!= null){
                pick_up_lat_var = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String taxis_num_var           = "";

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num")!= null){
                taxis_num_var = CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        destination_var = "";

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination")!= null){
                destination_var = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The passenger count falls back to "1" when the key is missing.
        passenger_number_var = "1";

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pass_num")!= null){
                passenger_number_var = CallDataHandler.call_taxi_data(getActivity()).getString("pass_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dest_lng_var = "";

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("dest_lng")!= null){
                dest_lng_var = CallDataHandler.call_taxi_data(getActivity()).getString("dest_lng");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dest_lat_var = "";

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("dest_lat")!= null){
                dest_lat_var = CallDataHandler.call_taxi_data(getActivity()).getString("dest_lat");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String car_type_var            = selected_car_type.equals("") ? "-1" : selected_car_type; // -1 when no type is selected
        String comment_var             = "";

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("note")!= null){
                comment_var = CallDataHandler.call_taxi_data(getActivity()).getString("note");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The house number falls back to "0" when the key is missing.
        String adjusted_address_var = "0";

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num")!= null){
                adjusted_address_var = CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each build replaces the stored client call id with a new one, the same as the static
        // builders.
        final String clientcallid_var = ConvertToMd5.md5(String.valueOf(System.currentTimeMillis()));
        shared_preferences.edit().putString("clientcallid", clientcallid_var).apply();

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("dev", "Android");
            jsonObj.put("tp", "sc");
            jsonObj.put("cp", UserProfileHandler.mobile(getActivity()));
            jsonObj.put("rnm", CallDataHandler.pick_up_address(getActivity()));
            jsonObj.put("mn", CallDataHandler.pick_up_city(getActivity()));
            jsonObj.put("rn", adjusted_address_var);
            jsonObj.put("cm", comment_var);
            // The status is fixed at 1 here, while store_call takes it as a parameter.
            jsonObj.put("status", 1);
            // gx carries the longitude and gy the latitude, sent as stored without the 10^-6
            // scaling used in getParamsForCall.
            jsonObj.put("gx", Double.parseDouble(pick_up_long_var));
            jsonObj.put("gy", Double.parseDouble(pick_up_lat_var));
            jsonObj.put("ir", Boolean.parseBoolean("false"));
            debug("Taxis Num: " + taxis_num_var);
            // An empty or non-numeric count throws NumberFormatException, which the JSONException
            // handler does not catch, so it reaches the caller; the same holds for pass_no.
            jsonObj.put("tn", Integer.parseInt(taxis_num_var));
            jsonObj.put("calltype", "call_v2");
            jsonObj.put("token", UserProfileHandler.token(getActivity()));
            jsonObj.put("dn", destination_var);
            jsonObj.put("pn", UserProfileHandler.fname(getActivity()) + " " + UserProfileHandler.sname(getActivity()));
            jsonObj.put("vt", car_type_var); // vehicle type
            jsonObj.put("pi", "-1"); // promo id
            jsonObj.put("gcm", UserProfileHandler.gcm_id(getActivity()));
            jsonObj.put("pass_no", Integer.parseInt(passenger_number_var));   // number of passengers
            jsonObj.put("bp", Boolean.parseBoolean("false")); // bypass zone

            jsonObj.put("clientcallid", clientcallid_var);

            // add destination when both coordinates are present
            if (dest_lat_var.length() > 0 && dest_lng_var.length() > 0) {
                double dest_lng_var2 = Double.parseDouble(dest_lng_var);
                jsonObj.put("dest_lat", Double.parseDouble(dest_lat_var));
                jsonObj.put("dest_lng", dest_lng_var2);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Sends a blocking POST with the Apache HttpClient, so on Android it must run off the main
     * thread. It returns the reply parsed as a JSONObject, or null when the body is empty, not
     * JSON, or the request threw. In that last case data stays "", and the JSONObject constructor
     * rejects it.
     */
    public JSONObject postJsonObject(String url, JSONObject jsonObject, ObjectJsonFunction ObjectJsonFunction) {
        String data = "";
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            System.out.println( url);
            String json = jsonObject.toString();

            // the token is masked in the printed body
            System.out.println( json.replaceAll("\"token\":\"[^\"]*\"", "\"token\":\"***\""));
            StringEntity se = new StringEntity(json, "UTF-8");
            se.setContentType("application/json");
            httpPost.setEntity(se);

            InputStream inputStream = httpClient.execute(httpPost).getEntity().getContent();

            if(inputStream != null) {
                // Every case reads the whole body into one string; the "Did not work!" fallback
                // below is not JSON and so also leads to null.
                switch(ObjectJsonFunction) {
                    case prime:
                        data = convertInputStreamToString(inputStream);
                        break;
                    case getCallID:
                        data = convertInputStreamToString(inputStream);
                        break;
                    case store:
                        data = convertInputStreamToStringStore(inputStream);
                        break;
                    case resultToSelect:
                        data = convertInputStreamToStringResultsToSelect(inputStream);
                        break;

                    case driverElements:
                        data = convertInputStreamToStringResultsToSelect(inputStream);
                        break;
                }
            } else {
                data = "Did not work!";
            }
        } catch (Exception e) {
            // Only a failed results-to-select post ends the wait by dismissing the loader and
            // reporting that no car was found.
            if(ObjectJsonFunction == ObjectJsonFunction.resultToSelect) {
                loader.dismiss();
                completed = true;
                did_not_find_car2(true);
			}
            Log.d("InputStream", e.getLocalizedMessage());
        }

      // Stays null whenever data cannot be parsed as JSON.
      JSONObject Jobject2=null;
      try {
         Jobject2 = new JSONObject(data);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   return Jobject2;
    }

     /**
      * Joins the lines without their line breaks, using the platform default charset, and closes
      * the stream after reading.
      */
     private String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
        result += line;

        inputStream.close();
        return result;
    }

        /**
         * Request body that postJsonObject sends with resultToSelect; unlike the call builders, it
         * URI-encodes the token here.
         */
        public JSONObject buildJsonResultsToSelect(Integer call_id) {

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("tp", "results_to_select_driver");
            jsonObj.put("callid", call_id);
            jsonObj.put("calltype", "call_v2");
            jsonObj.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Reads the reply the same way as convertInputStreamToString.
     */
    private String convertInputStreamToStringResultsToSelect(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

	/**
	 * Shows the driver panel in its collapsed state and loads the photos with Picasso. An empty
	 * driver URL shows the no_driver_photo drawable, and an empty car URL leaves the car image as
	 * it was. A null URL throws, because length() is called on it.
	 */
	public void initDriverInfoView(String driverPhotoUrl, String carPhotoUrl) {
		driverInfoView.setVisibility(View.VISIBLE);
        expandedBottomView = false;
        System.out.println( "DRIVER URL" + driverPhotoUrl);
        System.out.println( "car URL" + carPhotoUrl);

		setDriverInfoViewImage();
        driverInfoTopArrow.setVisibility(View.VISIBLE);
        bottom_coming_view.setVisibility(View.VISIBLE);

        if (driverPhotoUrl.length() != 0) {
            // Hides the colored debug ribbons Picasso can draw on images to show where each was
            // loaded from.
            Picasso.with(getActivity()).setIndicatorsEnabled(false);
            Picasso.with(getActivity()).load(driverPhotoUrl).placeholder(R.drawable.no_driver_photo).error(R.drawable.no_driver_photo).into(bottom_coming_driver_photo);
        } else {
            bottom_coming_driver_photo.setImageDrawable(getResources().getDrawable(R.drawable.no_driver_photo));
        }

        if (carPhotoUrl.length() != 0) {
            Picasso.with(getActivity()).setIndicatorsEnabled(false);
            Picasso.with(getActivity()).load(carPhotoUrl).placeholder(R.drawable.no_car_photo).error(R.drawable.no_car_photo).into(bottom_coming_car_photo);
        }

		// The detail texts are cleared, so a previous driver's details do not stay on screen.
		bottom_coming_driver_details.setText("");
		bottom_coming_car_details.setText("");
    }



    /**
     * Static version of buildJson that reads the saved values, takes the status from its caller,
     * and adds estCost, payType and drvType. getInstance(), shared_preferences and
     * selected_car_type must be ready first.
     */
    public static JSONObject store_call(int status, String estCostS) {
        final String pick_up_long_var = addValueFromSavedObject("pick_up_long");
        final String pick_up_lat_var = addValueFromSavedObject("pick_up_lat");
        final String taxis_num_var = addValueFromSavedObject("taxis_num");
        final String destination_var = addValueFromSavedObject("destination");
        final String passenger_number_var_out2 = addValueFromSavedObject("pass_num", "1");
        final String dest_lng_var = addValueFromSavedObject("dest_lng");
        final String dest_lat_var = addValueFromSavedObject("dest_lat");
        final String comment_var = addValueFromSavedObject("note");
        final String adjusted_address_var = addValueFromSavedObject("adjusted_address_num", "0");
        // Payment method and driver type fall back to "0" when not saved.
        final String payment_method_var = addValueFromSavedObject("payment_method", "0");
        final String drv_type_var = addValueFromSavedObject("drvType", "0");
        final String car_type_var = selected_car_type.equals("") ? "-1" : selected_car_type;

        store_taxi_num = taxis_num_var;

        final String clientcallid_var = ConvertToMd5.md5(String.valueOf(System.currentTimeMillis()));
        shared_preferences.edit().putString("clientcallid", clientcallid_var).apply();

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("dev", "Android");
            jsonObj.put("tp", "sc");
            jsonObj.put("cp", UserProfileHandler.mobile(getInstance().getActivity()));
            jsonObj.put("rnm", CallDataHandler.pick_up_address(getInstance().getActivity()));
            jsonObj.put("mn", CallDataHandler.pick_up_city(getInstance().getActivity()));
            jsonObj.put("rn", adjusted_address_var);
            jsonObj.put("cm", comment_var);
            jsonObj.put("status", status);
            // Pickup coordinates are sent as stored, without scaling; an empty value makes
            // parseDouble throw NumberFormatException, which is not caught here.
            jsonObj.put("gx", Double.parseDouble(pick_up_long_var));
            jsonObj.put("gy", Double.parseDouble(pick_up_lat_var));
            jsonObj.put("ir", Boolean.parseBoolean("false"));

            debug("Taxis Num: " + taxis_num_var);

            jsonObj.put("tn", Integer.parseInt(taxis_num_var));
            jsonObj.put("calltype", "call_v2");
            jsonObj.put("token", UserProfileHandler.token(getInstance().getActivity()));
            jsonObj.put("dn", destination_var);
            jsonObj.put("pn", UserProfileHandler.fname(getInstance().getActivity()) + " " + UserProfileHandler.sname(getInstance().getActivity()));
            jsonObj.put("vt", car_type_var); // vehicle type
            jsonObj.put("pi", "-1"); // promo id
            jsonObj.put("gcm", UserProfileHandler.gcm_id(getInstance().getActivity()));
            jsonObj.put("pass_no", Integer.parseInt(passenger_number_var_out2));   // number of passengers
            jsonObj.put("bp", Boolean.parseBoolean("false")); // bypass zone

            // A comma decimal is turned into a point before parsing, so "7,30" is sent as 7.3.
            if (estCostS != null && estCostS.length() != 0) {
                estCostS = estCostS.replace(",", ".");
                jsonObj.put("estCost", Double.parseDouble(estCostS));
            }

            jsonObj.put("clientcallid", clientcallid_var);

            // add destination when both coordinates are present
            if (dest_lat_var.length() > 0 && dest_lng_var.length() > 0) {
                double dest_lng_var2 = Double.parseDouble(dest_lng_var);
                jsonObj.put("dest_lat", Double.parseDouble(dest_lat_var));
                jsonObj.put("dest_lng", dest_lng_var2);
            }
            jsonObj.put("payType", payment_method_var);
            jsonObj.put("drvType", drv_type_var);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Reads the reply the same way as the other two readers.
     */
    private String convertInputStreamToStringStore(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    /**
     * Only the latest task is kept here; each send_mail replaces it.
     */
    private GetCallDetailsTask get_call_details_task;

	/**
	 * res is not used. The task asks for the details of store_call_id, and since this fragment
	 * implements GetCallDetailsIF, it is passed to the task as the receiver.
	 */
	public void send_mail(String res) {
	    
        get_call_details_task = new GetCallDetailsTask(MapContainerFragment.this);

        get_call_details_task.executeWithToken(getActivity(),  UserProfileHandler.token(getActivity()),
                String.valueOf(store_call_id), "");

    }

    /**
     * Fetches one call's status by either of two routes, and both end in return_status. Only the
     * legacy route passes msgResponse, so only there can the value 8 suppress the prompt.
     */
    public void get_call_status(Context context, String token, final String callids, final String appids) {

        if(Service.isNewAPIAvailable(getActivity())){
            // Java zero-fills new int arrays, so an id that fails to parse is sent as 0.
            int [] s_callIds = new int[1];
            int [] s_appIds = new int[1];
            try {
                s_callIds[0] = Integer.parseInt(callids);
            } catch (NumberFormatException exn) {
                exn.printStackTrace();
            }

            try {
                s_appIds[0] = Integer.parseInt(appids);
            } catch (NumberFormatException exn) {
                exn.printStackTrace();
            }

            CallStatusInfoRequest callStatusInfoRequest = new CallStatusInfoRequest();
            callStatusInfoRequest.callIds = s_callIds;
            callStatusInfoRequest.appIds = s_appIds;
            CallsHandler.sharedInstance(context).getInfo(callStatusInfoRequest,new BaseServiceHandler.OnResultReadyListener<CallStatusInfoResult.CallStatusInfo_Response>() {
                @Override
                public void onResultReady(CallStatusInfoResult.CallStatusInfo_Response callStatusInfo_response, int resultCode, int callId) {
                    // Only the first entry is read. For example, call status 10 with driver status
                    // 2 leads to return_status(10, callids), which prompts when callids is
                    // non-empty.
                    int bAfter180Monitoring = callStatusInfo_response.getCallsInfo()[0].getCallStatus().getId();

                    // driver status 4 or call status 20, 30 or 40 report -2 without a call id
                    if(callStatusInfo_response.getCallsInfo()[0].getDriverStatus().getId() == 4 || bAfter180Monitoring == 20 || bAfter180Monitoring==30 || bAfter180Monitoring==40){
                        return_status(-2,"");
                    }else{
                        return_status(bAfter180Monitoring, callids);
                    }
                }
            });
        }else {

            // A new Volley queue is created on each call.
            RequestQueue queue = Volley.newRequestQueue(context);

            String postfix_url = String.format("%s%s", ServerSettingHandler.web_server_url(context), context.getString(R.string.postfix_url));
            String url = String.format("%s?calltype=call&tp=ci_json&asArray=1&token=%s&cids=%s&appids=%s", postfix_url, token, callids, appids);
            // the token is masked in the logged url
            Log.i("IQTaxi", "GetCallDetailsTask ci_json url: " + String.format("%s?calltype=call&tp=ci_json&asArray=1&token=%s&cids=%s&appids=%s", postfix_url, "***", callids, appids));

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // An empty callInfo array or a missing field throws JSONException,
                                // which is only logged, so return_status is not called.
                                JSONObject json = response.getJSONArray("callInfo").getJSONObject(0);
                                int status = json.getInt("callStatus");
                                int msagge = json.getInt("msgResponse");


                                return_status(status, callids, msagge);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.i("IQTaxi", "Json parsing error: " + e.toString());
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network errors are only logged; return_status is not called, so the
                            // stored status stays as it was.
                            Log.i("IQTaxi", "Error Response: " + error);
                        }
                    });
            // The reply arrives later on Volley's delivery thread, so the status is not yet set
            // when this method returns.
            queue.add(jsObjRequest);
        }
    }
}
