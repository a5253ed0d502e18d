/*
 * Polls the server for the live positions of the taxis assigned to the customer's current calls
 * and draws them on the map. get_coming_taxis joins the taxi numbers, call ids and driver ids from
 * the shared call_results_array into strings. It then sends either a typed DriversHandler request
 * or a plain GET built from ServerSettingHandler, depending on Service.isNewAPIAvailable. Both
 * paths rebuild coming_taxi_array_list_new as Taxi objects and pass it to showComingTaxisOnMap and
 * checkForMessages; a finished or cancelled call instead clears the map and returns to default
 * mode. The GET path also shrinks the remaining route distance in routeInfo whenever the first
 * taxi's polyline changes, and moves lastLocation with the taxi. finished_get_taxi_positions is
 * cleared when a round starts, and in this method it is set again only when a round ends in error
 * or with no taxis.
 */
package com.example.kostas.iqtaxi;
import PelteVex.Handlers.DriversHandler;
import PelteVex.Models.Drivers.ActiveCallStatus;
import PelteVex.Models.Drivers.DriverInCallRequest;
import PelteVex.Models.Drivers.DriverInCallResult;
import PelteVex.Models.Drivers.DriverLocationInfo;
import PelteVex.Service;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import map.MapWrapper;
import map.MapWrapperMapFragment;

import misc.BaseServiceHandler;
import misc.JsonParamsToString;
import misc.PolylineTools;
import objects.CallResult;
import objects.RouteInfo;
import objects.Taxi;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import views.Slider;

public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener, Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Static, so all instances share it; here it is read only for the "clientcallid" entry, so it
     * must be set before get_coming_taxis runs.
     */
    static SharedPreferences shared_preferences;
    /**
     * Volley queue that the GET path adds its request to; being static, it is shared and must
     * exist before the first poll.
     */
    public static RequestQueue queue_request;
    /**
     * Static flag, set to false once the call-dialog branch has measured distance from the taxi's
     * own reported position.
     */
    public static Boolean distanceFlag = true;
    /**
     * Map whose clear() removes everything drawn when the call ends, is cancelled or the vehicle
     * cannot be located.
     */
    MapWrapper map_2;
    /**
     * Calls whose taxis are polled; each entry adds its taxi number, call id and driver id to the
     * request strings, so the list must be non-null before polling.
     */
    public static ArrayList<CallResult> call_results_array;
    /**
     * Incremented once per poll and sent as the "dcc" parameter on the GET path; it must be
     * initialised before the first call, because unboxing a null Integer throws.
     */
    Integer getting_taxi_positions_counter;
    ArrayList<CallResult> generic;
    /**
     * Route to the pick-up; its distance value is reduced as the taxi covers its polyline, and the
     * shown distance is rebuilt from it with calcDistance.
     */
    RouteInfo routeInfo;
    /**
     * Last polyline string handled for the first taxi; the distance recalculation runs only when a
     * new one differs from it, and a null here throws into the catch that guards that block.
     */
    String comingTaxiPoly;
    String taxiNo;
    /**
     * Reference point for the distance maths; after each recalculation it is moved to the coming
     * taxi's coordinates, so the next poll measures from there.
     */
    Location lastLocation;
    /**
     * Geocoded customer address; only its first entry is read, as the customer's point in distance
     * checks.
     */
    List<Address> current_address_results;
    /**
     * Rebuilt from scratch on each successful response and handed to showComingTaxisOnMap; entry 0
     * alone drives the distance recalculation.
     */
    ArrayList<Taxi> coming_taxi_array_list_new;
    Boolean finished_get_taxi_positions;

    /**
     * Set true once the call-dialog branch has measured distance straight from a taxi's reported
     * position.
     */
    public Boolean comingTaxiFlag;

    /**
     * Uses getActivity() and getResources() here and in the async callbacks, so the fragment must
     * still be attached both when this is called and when the answer arrives.
     */
    public void get_coming_taxis() {
        finished_get_taxi_positions = false; // indicates the end of the positions from servers.
        if (generic != null) { // prevents null pointer exception
            generic.size();
        }

        String taxinos = "";
        String calls = "";
        String driver_ids = "";
        // Joins each field into a comma-separated list with no trailing comma; for two calls with
        // taxi numbers 12 and 34, taxinos becomes "12,34". An empty list leaves all three strings
        // empty.
        for (int i = 0; i < call_results_array.size(); i++) {
            taxinos = taxinos + call_results_array.get(i).getTaxi_no();
            if (i < (call_results_array.size() - 1)) {
                taxinos = taxinos + ",";
            }

            calls = calls + call_results_array.get(i).getTaxi_call_id();
            if (i < (call_results_array.size() - 1)) {
                calls = calls + ",";
            }

            driver_ids = driver_ids + call_results_array.get(i).getDriver_id();
            if (i < (call_results_array.size() - 1)) {
                driver_ids = driver_ids + ",";
            }
        }


        // Counts poll rounds; only the GET request sends it, as dcc.
        getting_taxi_positions_counter = getting_taxi_positions_counter + 1;

			/*-----------------------------
            Get the Cordinates of the pick Up
			------------------------------*/
        String pick_up_lon = "";
        String pick_up_lat = "";
        // Each read fetches the stored call data again from CallDataHandler; a missing key throws
        // JSONException, which is logged and leaves the coordinate as an empty string.
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long") != null) {
                pick_up_lon = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long");
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat") != null) {
                pick_up_lat = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Empty string when no client call id is stored; only the GET path sends it, URL-encoded.
        String clientCallId = shared_preferences.getString("clientcallid", "");


            // Both branches answer through callbacks, so this method returns before any position
            // arrives, and everything after the request happens in those callbacks.
            if (Service.isNewAPIAvailable(getActivity()))
            {
                int[] drID = {0};
                int[] callID = {0};
                // parseInt reads exactly one number, so this branch relies on each joined string
                // holding a single id, that is on call_results_array having one call; anything
                // else throws NumberFormatException before any request is sent.
                drID[0] = Integer.parseInt(driver_ids);
                callID[0] = Integer.parseInt(calls);
                DriverInCallRequest driverInCallRequest = new DriverInCallRequest();
                driverInCallRequest.setDriverIds(drID);
                driverInCallRequest.setCallIds(callID);
                DriversHandler.sharedInstance(getActivity()).getDriverInCallInfo(driverInCallRequest, new BaseServiceHandler.OnResultReadyListener<DriverInCallResult.DriverInCall_Response>() {
                    @Override
                    public void onResultReady(DriverInCallResult.DriverInCall_Response result, int callId, int tag) {
                        // A reply arrived, so any connection warning left by an earlier failed
                        // round is removed first.
                        hide_problem_connection();
                        DriverLocationInfo[] driverLocInfos = result.getLocations();
                        // Cleared before refilling, so the map only gets this round's taxis; an
                        // empty result leaves the list empty.
                        coming_taxi_array_list_new.clear();
                        if (driverLocInfos.length > 0 ) {


                            for (int i=0;i< driverLocInfos.length;i++) {
                                DriverLocationInfo drInfo = driverLocInfos[i];
                                int taxi = drInfo.getTaxiNo();
                                Integer lat = (int)drInfo.getLat();
                                Integer lng = (int)drInfo.getLng();
                                Integer heading = drInfo.getHeading();
                                String date  = drInfo.getDate();
                                // Reads the call at the same index as the location, so the
                                // server's locations and calls arrays must line up one to one.
                                Integer callStatus = result.getCalls()[i].getDriverStatus().getId();
                                String PhoneNumber = drInfo.getPhoneNumber();
                                String poly =drInfo.getPolyline();
                                ArrayList<LatLng>polyDecoded =PolylineTools.Decode(poly);
                                Long linuxTime = drInfo.getTimeStamp();
                                Boolean valid = true;

                                LatLng position;

                                // Coordinates arrive in millionths of a degree; the int cast drops
                                // any fraction first, then dividing by 10^6 gives degrees, so
                                // 37983810 becomes 37.98381.
                                double one = (double)lat / Math.pow(10, 6);
                                double two = (double)lng/ Math.pow(10, 6);
                                position = new LatLng(one, two);

                                // the driver status id is used both as call status and as taxi status
                                Taxi coming_taxi = new Taxi(String.valueOf(taxi), lat, lng, heading, date, null, null, null, linuxTime, valid, poly, polyDecoded, position, null, callStatus, callStatus, PhoneNumber);
                                coming_taxi_array_list_new.add(coming_taxi);
                            }

                            // The second argument is always true here, whereas the GET path passes
                            // whether the route distance was recalculated during that response.
                            showComingTaxisOnMap(coming_taxi_array_list_new, true);
                            checkForMessages();
                        } else {
                            finished_get_taxi_positions = true; // indicates the end of the positions from servers.
                            debug("Can not locate vehycle.");
                            Toast.makeText(getActivity(), getResources().getString(R.string.can_not_locate_vehycle), Toast.LENGTH_SHORT).show();
                        }

                        // Checked after the positions are drawn: any call with status id 30 or 40
                        // clears the map and resets the screen, even in the same reply that drew
                        // taxis.
                        for (ActiveCallStatus acStatus : result.getCalls()) {
                            if (acStatus.getCallStatus().getId() == 30 || acStatus.getCallStatus().getId() == 40) {
                                map_2.clear();
                                // The dialog appears only when a killed call id is stored. It does
                                // not block, so the two resets below run before the user answers;
                                // YES later switches to waiting mode and NO only logs.
                                if (!CallUnexpectedKilled.killed_call_id(getActivity()).equals("")) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getResources().getString(R.string.call_canceled))
                                            .setMessage(getResources().getString(R.string.call_canceled_by_driver))
                                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    debug("Clicked NO");
                                                }
                                            })
                                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    debug("Clicked YES");
                                                    change_to_waiting_taxi_mode();
                                                }
                                            })
                                            .setCancelable(false)
                                            .create()
                                            .show();
                                }
                                // Runs for every matching call, whether or not the dialog was
                                // shown.
                                save_empty_killed_call();
                                restore_to_default_mode();
                            }


                        }
                    }

                    @Override
                    public boolean onFailure(String cancellationId, String error, int tag) {
                        // Shows the connection warning and ends the round; the base handler's
                        // return value is passed back unchanged.
                        show_problem_connection();
                        finished_get_taxi_positions = true; // indicates the end of the positions from servers.
                        return super.onFailure(cancellationId, error, tag);
                    }
                });
            }
            else
            {
                // Builds the query parameters for the GET endpoint; a failed put is only logged,
                // so the request is still sent with whatever was added.
                JSONObject json = new JSONObject();
                try {
                    json.put("tp", "gp_json");
                    json.put("calltype", "call");
                    json.put("taxi", taxinos);
                    json.put("posx", pick_up_lon);
                    json.put("posy", pick_up_lat);
                    json.put("dcc", String.valueOf(getting_taxi_positions_counter));
                    // The token and client call id are URL-encoded before going into the JSON,
                    // because the values end up in a query string.
                    json.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
                    json.put("CallID", calls);
                    Log.i("CA CA2",calls);
                    json.put("drvIDs", calls);
                    json.put("clientcallid",Uri.encode(clientCallId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                System.out.println("params size " + json.length());

                if (json.toString() != null) {

                    // The first '&' of the converted parameter string becomes '?', so the string
                    // can follow the base URL directly as its query part.
                    String myparams = JsonParamsToString.convertToString(json).replaceFirst("&", "?");
                    // Base URL is the configured web server address followed by its postfix.
                    final String coming_taxi_positions_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));

                    // GET with no body; Volley calls onResponse or onErrorResponse once the
                    // request added to queue_request completes.
                    JsonObjectRequest coming_taxi_positions_request = new JsonObjectRequest(Request.Method.GET, coming_taxi_positions_url + myparams, null,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    hide_problem_connection();

                                    Boolean booleanGetPolyOnce;
                                    // Passed to showComingTaxisOnMap to say whether the route
                                    // distance was recalculated in this response; it turns true
                                    // only once the polyline block below is entered.
                                    booleanGetPolyOnce = false; // set once the route distance of the coming taxi was recalculated.
                                    Boolean result_bool = false;
                                    Boolean call_status_bool = false;
                                    try {
                                        // Both checks use contains, so any value that includes OK
                                        // passes. callStatus is read only when result passed, and
                                        // that pairing decides which failure dialog appears below.
                                        if (response.has("result")) {
                                            result_bool = response.getString("result").contains("OK");
                                        }
                                        if (result_bool && response.has("callStatus")) {
                                            call_status_bool = response.getString("callStatus").contains("OK");
                                        }
                                        System.out.println("RESULT BOOL IS" + result_bool);
                                        System.out.println("CALL_STATUS_BOOL" + call_status_bool);

                                        // Taxis are parsed only when both flags are OK; otherwise
                                        // the final else branch clears the map and resets the
                                        // mode.
                                        if ((result_bool) && (call_status_bool)) {
                                            coming_taxi_array_list_new.clear();

                                            // getJSONArray throws if "taxis" is missing; that
                                            // lands in the JSONException handler and is shown as a
                                            // connection problem.
                                            JSONArray json_array = response.getJSONArray("taxis");

                                            System.out.println("COMING....");
                                            System.out.println(json_array);

                                            if (json_array.length() > 0) {
                                                for (int i = 0; i < json_array.length(); i++) {
                                                    JSONObject json_array_child_object = json_array.getJSONObject(i);
                                                    // taxino, lat, lng, orient, date, callStatus and
                                                    // taxiStatus are required. poly, linuxTime, valid
                                                    // and PhoneNumber are optional and fall back to
                                                    // null, null, false and an empty string.
                                                    String taxi = json_array_child_object.getString("taxino");
                                                    Integer lat = json_array_child_object.getInt("lat");
                                                    Integer lng = json_array_child_object.getInt("lng");
                                                    Integer heading = json_array_child_object.getInt("orient");
                                                    String date = json_array_child_object.getString("date");
                                                    Integer callStatus = json_array_child_object.getInt("callStatus");
                                                    Integer taxiStatus = json_array_child_object.getInt("taxiStatus");
                                                    String PhoneNumber = "";
                                                    if (json_array_child_object.has("PhoneNumber")){
                                                        debug("Contains PhoneNumber");
                                                        PhoneNumber = json_array_child_object.getString("PhoneNumber");
                                                    } else {
                                                        debug("Contains does not contain PhoneNumber");
                                                    }

                                                    String poly;
                                                    ArrayList<LatLng> polyLst;
                                                    if (json_array_child_object.has("poly")) {
                                                        poly = json_array_child_object.getString("poly");
                                                        polyLst = PolylineTools.Decode(poly);
                                                        debug("poly: " + poly);
                                                    } else {
                                                        poly = null;
                                                        polyLst = null;
                                                    }

                                                    Long linuxTime;
                                                    if (json_array_child_object.has("linuxTime")) {
                                                        linuxTime = json_array_child_object.getLong("linuxTime");
                                                    } else {
                                                        linuxTime = null;
                                                    }

                                                    Boolean valid;
                                                    if (json_array_child_object.has("valid")) {
                                                        valid = json_array_child_object.getBoolean("valid");
                                                    } else {
                                                        valid = false;
                                                    }

                                                    LatLng position;

                                                    // A taxi with no valid flag, or valid false, gets no
                                                    // LatLng position, though its raw lat and lng are
                                                    // still stored in the Taxi.
                                                    if (valid == true) {
                                                        double one = (double) lat / Math.pow(10, 6);
                                                        double two = (double) lng / Math.pow(10, 6);
                                                        position = new LatLng(one, two);
                                                    } else {
                                                        position = null;
                                                    }


                                                    Taxi coming_taxi = new Taxi(taxi, lat, lng, heading, date, null, null, null, linuxTime, valid, poly, polyLst, position, null, callStatus, taxiStatus, PhoneNumber);
                                                    coming_taxi_array_list_new.add(coming_taxi);

                                                    try {
                                                        // Runs only while the call dialog is hidden and
                                                        // entry 0's polyline differs from the last one
                                                        // handled. It always reads entry 0, so once
                                                        // comingTaxiPoly is updated, later iterations of
                                                        // this loop normally skip it.
                                                        if ((!CallDataHandler.getShowCallDialog(getActivity())) && (!comingTaxiPoly.equals(coming_taxi_array_list_new.get(0).getPoly()))) {

                                                            // Sums in metres the straight-line length of each
                                                            // polyline segment; the int cast truncates each
                                                            // running total, so segments of 120.7 m and 80.6 m
                                                            // give 120 and then 200. A null polyline throws
                                                            // here.
                                                            int measurePolyline = 0;
                                                            comingTaxiPoly = coming_taxi_array_list_new.get(0).getPoly();
                                                            try {
                                                                // length of the coming taxi's route polyline
                                                                for (int m = 0; m < coming_taxi_array_list_new.get(0).getPolyline().size() - 1; m++) {
                                                                    Location polyPoint1 = new Location("");
                                                                    polyPoint1.setLatitude(coming_taxi_array_list_new.get(0).getPolyline().get(m).latitude);
                                                                    polyPoint1.setLongitude(coming_taxi_array_list_new.get(0).getPolyline().get(m).longitude);

                                                                    Location polyPoint2 = new Location("");
                                                                    polyPoint2.setLatitude(coming_taxi_array_list_new.get(0).getPolyline().get(m + 1).latitude);
                                                                    polyPoint2.setLongitude(coming_taxi_array_list_new.get(0).getPolyline().get(m + 1).longitude);
                                                                    measurePolyline = (int) (measurePolyline + polyPoint1.distanceTo(polyPoint2));
                                                                }

                                                                int distanceFinal;
                                                                // The taxi's current position in degrees, converted
                                                                // from its micro-degree lat and lng.
                                                                Location from_taxi_to_first_point_poly_loc = new Location("");
                                                                double one = (double) coming_taxi.getLat();
                                                                one = one / 1E6;
                                                                from_taxi_to_first_point_poly_loc.setLatitude(one);
                                                                double two = (double) coming_taxi.getLng();
                                                                two = two / 1E6;
                                                                from_taxi_to_first_point_poly_loc.setLongitude(two);

                                                                int from_taxi_to_first_point_poly = 0;
                                                                // Straight-line distance the taxi moved since the
                                                                // previous reference point.
                                                                from_taxi_to_first_point_poly = (int) (from_taxi_to_first_point_poly + lastLocation.distanceTo(from_taxi_to_first_point_poly_loc));
                                                                // Subtracts whichever covered distance is larger,
                                                                // the hop from lastLocation or the polyline length,
                                                                // from the stored route distance. For a 3000 m
                                                                // route, a 500 m hop and an 800 m polyline, the
                                                                // result is 3000 − 800 = 2200 m.
                                                                if (from_taxi_to_first_point_poly > measurePolyline) {
                                                                    distanceFinal = routeInfo.getDistance_value() - from_taxi_to_first_point_poly;
                                                                } else {
                                                                    distanceFinal = routeInfo.getDistance_value() - measurePolyline;
                                                                }

                                                                Location tempLatLngLoc = new Location("");
                                                                tempLatLngLoc.setLatitude(current_address_results.get(0).getLatitude());
                                                                tempLatLngLoc.setLongitude(current_address_results.get(0).getLongitude());
                                                                int fromMeToTaxi = 0;
                                                                fromMeToTaxi = (int) (fromMeToTaxi + tempLatLngLoc.distanceTo(from_taxi_to_first_point_poly_loc));

                                                                // The straight line from the customer to the taxi
                                                                // sets a floor. With 2200 m remaining and the taxi
                                                                // 1500 m away, 2200 is kept; if the taxi were 2500 m
                                                                // away, 2500 would be stored.
                                                                if (fromMeToTaxi > distanceFinal) {
                                                                    routeInfo.setDistance_value(fromMeToTaxi);
                                                                } else {
                                                                    routeInfo.setDistance_value(distanceFinal);
                                                                }

                                                                // Move the last known location to the coming taxi.
                                                                double one_2 = (double) coming_taxi.getLat();
                                                                one_2 = one_2 / 1E6;
                                                                lastLocation.setLatitude(one_2);
                                                                double two_2 = (double) coming_taxi.getLng();
                                                                two_2 = two_2 / 1E6;
                                                                lastLocation.setLongitude(two_2);

                                                                // Rebuilds the displayed distance from the new
                                                                // value.
                                                                routeInfo.setDistance(calcDistance(routeInfo.getDistance_value())); // Static Distance.
                                                            } finally {
                                                                // Sits in a finally, so the flag turns true even
                                                                // when the maths above throws; the exception then
                                                                // reaches the outer catch and is only logged.
                                                                booleanGetPolyOnce = true;
                                                            }
                                                        }

                                                    } catch (Exception e) {
                                                        // Catches every exception, so one failed
                                                        // recalculation does not stop the loop; the taxi is
                                                        // already in the list and will still be drawn.
                                                        Log.w("IQTAXI", "driverPosInterval error  " + e.getMessage());
                                                    }


                                                    // While the call dialog is shown, distance is
                                                    // measured through get_distance from this taxi's
                                                    // reported position to the customer's address, and
                                                    // lastLocation moves to the taxi. This happens for
                                                    // every taxi in the array, so the last one sets the
                                                    // final values.
                                                    if (CallDataHandler.getShowCallDialog(getActivity())) {
                                                        // Using the lat lng from for iteration
                                                        lastLocation.setLatitude((double) lat / 1E6);
                                                        lastLocation.setLongitude((double) lng / 1E6);

                                                        get_distance(
                                                                (double) lat / 1E6,
                                                                (double) lng / 1E6,
                                                                current_address_results.get(0).getLatitude(),
                                                                current_address_results.get(0).getLongitude(),
                                                                true
                                                        );

                                                        distanceFlag = false;
                                                        comingTaxiFlag = true;
                                                    }


                                                }
                                                // Draws the rebuilt list; the flag says whether the
                                                // route distance changed during this response.
                                                showComingTaxisOnMap(coming_taxi_array_list_new, booleanGetPolyOnce);
                                                checkForMessages();
                                            } else {
                                                // An OK reply with an empty taxis array ends the
                                                // round with a short toast, but leaves the map and
                                                // the mode as they were.
                                                finished_get_taxi_positions = true; // indicates the end of the positions from servers.
                                                debug("Can not locate vehycle.");
                                                Toast.makeText(getActivity(), getResources().getString(R.string.can_not_locate_vehycle), Toast.LENGTH_SHORT).show();
                                            }

                                        } else {
                                            debug("Either Result or callStatus not OK");
                                            // When result is not OK, the map is cleared and a
                                            // notice is shown whose OK button does nothing
                                            // further.
                                            if (!result_bool) { // result not OK
                                                map_2.clear();
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle(getResources().getString(R.string.notice))
                                                        .setMessage(getResources().getText(R.string.can_not_locate_vehycle))
                                                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .create()
                                                        .show();
                                            } else {
                                                // When result is OK but callStatus is not, the same
                                                // YES/NO dialog as the new-API path is used, shown
                                                // only when a killed call id is stored.
                                                map_2.clear();
                                                if (!CallUnexpectedKilled.killed_call_id(getActivity()).equals("")){
                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle(getResources().getString(R.string.call_canceled))
                                                            .setMessage(getResources().getString(R.string.call_canceled_by_driver))
                                                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    debug("Clicked NO");
                                                                }
                                                            })
                                                            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    debug("Clicked YES");
                                                                    change_to_waiting_taxi_mode();
                                                                }
                                                            })
                                                            .setCancelable(false)
                                                            .create()
                                                            .show();
                                                }
                                            }

                                            // Runs for both failure cases right after the dialog
                                            // is shown, since the dialog does not wait for an
                                            // answer.
                                            save_empty_killed_call();
                                            restore_to_default_mode();
                                        }
                                    } catch (JSONException e) {
                                        // A malformed or incomplete reply is shown as a connection
                                        // problem and ends the round; taxis parsed before the
                                        // error stay in coming_taxi_array_list_new but are not
                                        // drawn.
                                        e.printStackTrace();
                                        debug("Json parsing error for gp_json");
                                        show_problem_connection();
                                        finished_get_taxi_positions = true; // indicates the end of the positions from servers.
                                    }


                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or HTTP failure: the connection warning is shown and the
                            // round ends, with the map left as it was.
                            debug("Error of positions of coming: " + error);
                            show_problem_connection();
                            finished_get_taxi_positions = true; // indicates the end of the positions from servers.
                        }
                    });
                    // Only queued here; nothing in this method waits for it, and the callbacks
                    // above run when it completes.
                    queue_request.add(coming_taxi_positions_request);
                }
            }


    }


}
