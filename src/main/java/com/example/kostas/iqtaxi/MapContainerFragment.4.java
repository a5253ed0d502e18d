/*
 * Fetches the taxis near the map's camera centre and turns the reply into Taxi, CarType, AreaType
 * and DriverType lists, which it hands to showTaxisOnMap. It has two transports. When Service
 * reports the new API, it makes a typed VehiclesHandler.nearBy call. Otherwise it sends a Volley
 * GET whose URL is built from the server settings and the user token. Both paths share fragment
 * state: they refill taxi_array_list_new, recompute nearest_est_time, replace the hidden bounding
 * polygon and store the last area in preferences. Every path that ends without handing over parsed
 * taxis sets finished_showing_taxis true, sets moved_map false and hides the loader.
 */
package com.example.kostas.iqtaxi;
import PelteVex.Handlers.VehiclesHandler;
import PelteVex.Models.Drivers.DriverLocationInfo;
import PelteVex.Models.Vehicles.AreaDesc;
import PelteVex.Models.Vehicles.NearByRequest;
import PelteVex.Models.Vehicles.NearByResult;
import PelteVex.Models.Vehicles.VehicleType;
import PelteVex.Service;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.widget.CompoundButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.Locale;

import map.CameraPositionWrapper;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.PolygonOptionsWrapper;
import map.PolygonWrapper;

import misc.BaseServiceHandler;
import misc.LangTools;
import misc.PolylineTools;
import misc.VehtypeMask;

import objects.AreaType;
import objects.CarType;
import objects.DriverType;
import objects.Taxi;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import views.Slider;

/**
 * Map fragment that asks for nearby taxis. get_nearby_taxis assumes map_2, shared_preferences,
 * queue_request, selected_car_type and the Boolean flags were all assigned before it runs, because
 * it dereferences or unboxes each of them without a null check.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener, Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Static, so every instance of the fragment shares one Volley queue. The tag
     * "get_near_by_taxis" on this queue is how a newer lookup cancels an older one.
     */
    public static RequestQueue queue_request;

    /**
     * Taxis currently drawn on the map. The failure-to-list branches call remove() on each one and
     * then clear the list.
     */
    ArrayList<Taxi> taxi_array_list;
    /**
     * Taxis parsed from the latest reply. It is the same list instance for every call and is
     * cleared at the start of each callback before it is refilled.
     */
    ArrayList<Taxi> taxi_array_list_new;

    /**
     * Reset to false whenever a lookup ends without passing parsed taxis to showTaxisOnMap,
     * including errors and a detached view.
     */
    boolean moved_map;

    /**
     * Zeroed at the start of every lookup; this method never increments it.
     */
    int occupied_taxis_counter;

    /**
     * A field, not a local, so after the parse loop it holds the number of the last taxi in the
     * reply.
     */
    String taxi_no;

    /**
     * Static and shared across instances. It must be non-null and either empty or an integer
     * string, because the new-API path runs Integer.parseInt on it.
     */
    private static String selected_car_type;

    /**
     * Fallback centre in degrees, used when the camera target is exactly (0, 0).
     */
    float last_lat;
    float last_lng;

    /**
     * Holds the one-time "first_notify" flag and the last area's "last_id" and "last_name".
     */
    static SharedPreferences shared_preferences;

    MapWrapper map_2;

    /**
     * Sent as the get_vehtypes query parameter on the legacy path. On both paths it also gates
     * parsing of areas, car types and the polygon. It must not be null, since it is unboxed.
     */
    Boolean get_vehtypes;

    /**
     * Set from each taxi's linuxTime while parsing, so it ends up holding the value of the last
     * taxi that carried one.
     */
    long _latest_nearby_epoch;

    /**
     * Lowest ETA among taxis whose parsed mask is 0. It is reset to Integer.MAX_VALUE per reply
     * and stays at that value when no such taxi is present.
     */
    private Integer nearest_est_time;

    /**
     * Overwritten for every area in a reply, so it keeps the last listed area. It is mirrored into
     * preferences.
     */
    Integer last_id;
    String last_name;
    /**
     * At most one rectangle drawn around the reply's bounds. It is removed before a new one is
     * added and is kept invisible.
     */
    PolygonWrapper nearby_polygon;

    /**
     * These flags are unboxed directly in conditions, so each must hold a value before
     * get_nearby_taxis is called.
     */
    Boolean changed;
    Boolean finished_showing_taxis;
    Boolean notify_checked;
    Boolean first_notify;


    /**
     * Starts one nearby-taxi lookup centred on the camera. It returns at once when the map is not
     * ready. Results arrive asynchronously in the callbacks below, which run after this method has
     * returned.
     */
    public void get_nearby_taxis() {

        if (map_2 == null)
            return;

        // The flag defaults to true and is written false before allow_notifications runs. So
        // allow_notifications fires once per install, and only when changed and notify_checked are
        // both true.
        first_notify = shared_preferences.getBoolean("first_notify", true);
        if (changed && notify_checked && first_notify) {
            shared_preferences.edit().putBoolean("first_notify", false).apply();
            allow_notifications();
        }

        final String lang = LangTools.getLangToSend(getActivity());

        // Marks a lookup as in progress. Every callback path that doesn't reach the parse loop
        // sets it back to true.
        finished_showing_taxis = false;

        occupied_taxis_counter = 0;

        showCallOutLoaderGettingTaxiPositions();

        // Drops any legacy request still queued under the tag set at the end of this method, so a
        // slow earlier reply can't overwrite a newer one. Requests sent through VehiclesHandler
        // don't carry this tag.
        queue_request.cancelAll("get_near_by_taxis");
        String url;

        CameraPositionWrapper target = map_2.getCameraPosition();

        LatLng center =  target.getTarget();

        // Fall back to the last known position when the camera has no target yet
        if ( (center.latitude == 0) && (center.longitude == 0) ) {

            center = new LatLng(last_lat, last_lng);

        }
        else {

            center = target.getTarget();

        }


        final double center_lat = center.latitude;
        final double center_long = center.longitude;

        // The legacy API takes integer millionths of a degree. The cast truncates toward zero, so
        // 37.9838105 becomes 37983810 and -0.1234567 becomes -123456.
        int center_lat_int = (int) (center_lat * Math.pow(10,6));
        int center_long_int = (int) (center_long * Math.pow(10,6));


        debug("center_lat: " + center_lat + " center_long: " + center_long);
        debug("center_lat_int: " + center_lat_int + " center_long_int: " + center_long_int);

        String selected_car_type2 = selected_car_type;

        // An empty selection means "any type" and is sent as -1. A null selection would throw
        // here.
        if (    selected_car_type2.equals("")   ) {
            selected_car_type2 = String.valueOf(-1);
        }

        debug("Requested VehType: " + selected_car_type2);

        // The typed API takes degrees as doubles. The legacy branch below sends the scaled
        // integers instead.
        if( Service.isNewAPIAvailable(getActivity())){
            NearByRequest request = new NearByRequest();
            request.setLng(center_long);
            request.setLat(center_lat);
            request.setVehType(Integer.parseInt(selected_car_type2));
            request.setLang(lang);
            // Requests the type and area catalogue along with the locations. The reply is still
            // only parsed when get_vehtypes is true.
            request.setReturnVehTypes(true);
            VehiclesHandler.sharedInstance( getActivity() ).nearBy( request, new BaseServiceHandler.OnResultReadyListener<NearByResult.NearBy_Response>() {
                @Override
                public void onResultReady( NearByResult.NearBy_Response near_by_result, int code, int amount ) {

                    // Cleared before the view check, so a reply that arrives while detached still
                    // empties the pending list.
                    taxi_array_list_new.clear();
                    // A null view means the fragment's layout is gone. The map work is skipped,
                    // but the in-progress flags and the loader are still reset.
                    if ( getView() != null) {

                        nearest_est_time = Integer.MAX_VALUE;
                        ArrayList<CarType> cartype_array_list = new ArrayList<>();
                        ArrayList<AreaType> area_array_list = new ArrayList<>();
                        ArrayList<DriverType> drv_array_list = new ArrayList<>();

                        // Areas, car types and the polygon are only rebuilt when vehicle types
                        // were asked for and at least one came back. Otherwise the lists passed on
                        // stay empty.
                        if ( get_vehtypes && near_by_result.getVehicleTypes().getVehTypesCount() != 0) {
                            double min_lng = near_by_result.getVehicleTypes().getMinLng();
                            double min_lat = near_by_result.getVehicleTypes().getMinLat();
                            double max_lng = near_by_result.getVehicleTypes().getMaxLng();
                            double max_lat = near_by_result.getVehicleTypes().getMaxLat();
                            // Removes the previous rectangle so repeated lookups don't stack
                            // outlines on the map.
                            if (nearby_polygon != null) {
                                nearby_polygon.getPoints().clear();
                                nearby_polygon.remove();
                            }
                            // Five points trace the bounds clockwise from the top-left corner
                            // (max_lat, min_lng) through the top-right, bottom-right and
                            // bottom-left corners, then back to the start to close the ring.
                            nearby_polygon = map_2.addPolygon(new PolygonOptionsWrapper()
                                    .addPoints(new LatLng(max_lat, min_lng), new LatLng(max_lat, max_lng), new LatLng(min_lat, max_lng), new LatLng(min_lat, min_lng), new LatLng(max_lat, min_lng))
                                    .strokeColor(Color.argb(60, 255, 0, 1))
                            );
                            // The rectangle is kept as an object but not shown.
                            nearby_polygon.setVisible(false);

                            for (int i = 0; i < near_by_result.getVehicleTypes().getAreasCount(); i++) {

                                AreaDesc area_dict = near_by_result.getVehicleTypes().getAreas()[i];

                                debug("area_dict: " + area_dict);

                                Integer id = area_dict.getId();
                                String name = area_dict.getName();
                                String poly = area_dict.getArea();


                                // Written on every iteration, so for areas with ids 3 and then 7,
                                // last_id ends as 7 and preferences hold 7. apply() writes
                                // asynchronously.
                                last_id = id;
                                last_name = name;

                                shared_preferences.edit().putInt("last_id", last_id).apply();
                                shared_preferences.edit().putString("last_name", last_name).apply();

                                AreaType at = new AreaType(id,  name, poly, null);

                                area_array_list.add(at);

                            }

                            for (int i = 0; i < near_by_result.getVehicleTypes().getVehTypesCount(); i++) {

                                VehicleType vehicleType = near_by_result.getVehicleTypes().getVehicleTypes()[i];

                                Integer vehType = vehicleType.getId();
                                String typeStr = vehicleType.getDesc();
                                String margerImage = vehicleType.getImageUrl();
                                // The int arrays are copied into ArrayList<Integer> because that
                                // is what CarType takes.
                                int areas_allow[] = vehicleType.getAreasAllow();
                                int areas_reject[] = vehicleType.getAreasReject();
                                ArrayList<Integer> areas_allow_list = new ArrayList<>();
                                for (int area_allowed : areas_allow)
                                    areas_allow_list.add(area_allowed);
                                ArrayList<Integer> areas_reject_list = new ArrayList<>();
                                for (int area_rejected : areas_reject)
                                    areas_reject_list.add(area_rejected);

                                CarType ct = new CarType(vehType, typeStr, margerImage, areas_allow_list, areas_reject_list);
                                cartype_array_list.add(ct);

                            }
                        }

                        // Only a reply with code 200 and amount 0 has its locations parsed. Any
                        // other pair clears the drawn taxis and passes an empty list on.
                        if( code == 200 && amount == 0){
                            for (int i = 0; i < near_by_result.getLocations().length; i++) {

                                DriverLocationInfo taxi = near_by_result.getLocations()[i];

                                taxi_no = String.valueOf(taxi.getTaxiNo());
                                // The int casts keep the scaled integer form. Dividing by 10^6 at
                                // the start point below gives degrees, so 37983810 becomes
                                // 37.98381.
                                Integer latitude = (int) taxi.getLat();
                                Integer longtitude = (int) taxi.getLng();
                                String date = String.valueOf(taxi.getDate());
                                Integer taxi_orient = taxi.getHeading();
                                // The raw status is normalised by VehtypeMask.parseState. Only
                                // mask 0 takes part in the nearest-ETA search.
                                Integer taxi_mask = VehtypeMask.parseState(taxi.getVehicleStatus());
                                String taxi_vehtype = String.valueOf(taxi.getVehType());
                                Integer taxi_est_time = taxi.getEta();
                                Long linuxTime = taxi.getTimeStamp();
                                Boolean taxi_valid = taxi.isValid();

                                if (taxi_valid) {
                                    debug("valid: " + taxi_valid);
                                }

                                // Only valid taxis get a start point in degrees. Invalid ones are
                                // built with a null start.
                                LatLng start = null;
                                if (taxi_valid) {
                                    start = new LatLng(latitude / Math.pow(10, 6), longtitude / Math.pow(10, 6));
                                }

                                String poly = null;
                                ArrayList<LatLng> decodedPolyline = null;
                                // The route is decoded only when a polyline string is present.
                                // Otherwise both the string and the decoded list stay null.
                                if (taxi.getPolyline() != null) {
                                    poly = taxi.getPolyline();
                                    decodedPolyline = PolylineTools.Decode(poly);
                                }

                                debug("poly: " + poly);

                                // For ETAs 7, 4 and 9 with masks 0, 1 and 0, nearest_est_time ends
                                // as 7, because the mask-1 taxi is skipped.
                                if (taxi_mask.equals(0)) {
                                    if (taxi_est_time < nearest_est_time) {
                                        nearest_est_time = taxi_est_time;
                                    }
                                }

                                Taxi taxi_instance = new Taxi(taxi_no, latitude, longtitude, taxi_orient, date, taxi_mask, taxi_vehtype, taxi_est_time, linuxTime, taxi_valid, poly, decodedPolyline, start, null, null,null, null);

                                taxi_array_list_new.add(taxi_instance);
                            }
                            // Unlike the other branches, this one neither sets
                            // finished_showing_taxis nor hides the loader here.
                            showTaxisOnMap(taxi_array_list_new, cartype_array_list, area_array_list, drv_array_list);
                        }else{
                            // Each drawn taxi is removed from the map while the list's lock is
                            // held. The list itself is cleared after the lock is released.
                            synchronized (taxi_array_list) {
                                for (Taxi taxi : taxi_array_list) {
                                    taxi.remove();
                                }
                            }
                            taxi_array_list.clear();
                            finished_showing_taxis = true;
                            moved_map = false;
                            hideCallOutLoaderGettingTaxiPositions();
                            // Passes the emptied new list with whatever catalogue was parsed
                            // above, so types and areas can still update when no taxis are listed.
                            showTaxisOnMap(taxi_array_list_new, cartype_array_list, area_array_list, drv_array_list);
                        }

                    } else {
                        debug("Fragment not attached");
                        finished_showing_taxis = true;
                        moved_map = false;
                        hideCallOutLoaderGettingTaxiPositions();
                    }
                    // Runs on every successful callback, whether or not the view was attached.
                    hide_problem_connection();
                    return;
                }

                // Network or service failure. It shows the connection problem, ends the lookup
                // state, and leaves the return value to the base handler.
                @Override
                public boolean onFailure(String result, String s, int i) {
                    debug("Error Response: " + s);
                    show_problem_connection();

                    finished_showing_taxis = true;
                    moved_map = false;

                    hideCallOutLoaderGettingTaxiPositions();
                    return super.onFailure(result, s, i);
                }
            });
        }else{
            String url_0 = ServerSettingHandler.web_server_url(getActivity());
            String url_1 = ServerSettingHandler.postfix_url(getActivity());
            // The server URL and its postfix are joined with a US locale before the query string
            // is appended.
            url = String.format(Locale.US, "%s%s", url_0, url_1);
            Log.i("VEH Selected car is ", selected_car_type2);
            // posX carries longitude and posY carries latitude, both in millionths of a degree.
            // get_vehtypes is appended as the text true or false, and topCount asks for at most 30
            // taxis.
            url = url + "?calltype=call&" +
                    "tp=near_json" +
                    "&token=" + UserProfileHandler.token(getActivity()) + "&" +
                    "posX=" + center_long_int + "&" +
                    "posY=" + center_lat_int +
                    "&vehType=" + selected_car_type2 +
                    "&get_vehtypes=" + get_vehtypes +
                    "&lang=" + lang +
                    "&topCount=30";

            // The session token is masked before logging
            Log.i("Nearby taxis url: ", url.replaceAll("token=[^&]*", "token=***"));

            // GET with no body. Both listeners are invoked by Volley after this method has
            // returned.
            JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("Response of nearbyjson:", String.valueOf(response));
                    taxi_array_list_new.clear();

                    try {

                        if (getView() != null) {


                            nearest_est_time = Integer.MAX_VALUE;

                            ArrayList<CarType> cartype_array_list = new ArrayList<>();
                            ArrayList<DriverType> drv_array_list = new ArrayList<>();
                            ArrayList<AreaType> area_array_list = new ArrayList<>();

                            // The catalogue sits under "carTypes". Driver types are optional and
                            // sit at the top level of the reply. Only this path fills the
                            // driver-type list.
                            if ((get_vehtypes) && (response.has("carTypes"))) {

                                JSONObject carTypes_dict = response.getJSONObject("carTypes");
                                JSONArray areas_array = carTypes_dict.getJSONArray("areas");
                                JSONArray carTypes_array = carTypes_dict.getJSONArray("cartypes");
                                JSONArray drvTypes_array = null;
                                if (response.has("drvTypes")) {
                                    drvTypes_array = response.getJSONArray("drvTypes");
                                }

                                int min_lng_int = carTypes_dict.getInt("min_lng");
                                int min_lat_int = carTypes_dict.getInt("min_lat");

                                // Bounds arrive as scaled integers, so min_lng_int 23712345
                                // becomes 23.712345 degrees.
                                double min_lng = min_lng_int / Math.pow(10, 6);
                                double min_lat = min_lat_int / Math.pow(10, 6);

                                int max_lng_int = carTypes_dict.getInt("max_lng");
                                int max_lat_int = carTypes_dict.getInt("max_lat");

                                double max_lng = max_lng_int / Math.pow(10, 6);
                                double max_lat = max_lat_int / Math.pow(10, 6);



                                if (nearby_polygon != null) {
                                    nearby_polygon.getPoints().clear();
                                    nearby_polygon.remove();
                                }

                                nearby_polygon = map_2.addPolygon(new PolygonOptionsWrapper()
                                                .addPoints(new LatLng(max_lat, min_lng), new LatLng(max_lat, max_lng), new LatLng(min_lat, max_lng), new LatLng(min_lat, min_lng), new LatLng(max_lat, min_lng))
                                                .strokeColor(Color.argb(60, 255, 0 , 1))
                                );
                                nearby_polygon.setVisible(false);

                                for (int i = 0; i < areas_array.length(); i++) {
                                    JSONObject area_dict = areas_array.getJSONObject(i);

                                    debug("area_dict: " + area_dict);

                                    Integer id = area_dict.getInt("id");
                                    String name = area_dict.getString("name");
                                    String poly = area_dict.getString("poly");


                                    last_id = id;
                                    last_name = name;

                                    shared_preferences.edit().putInt("last_id", last_id).apply();
                                    shared_preferences.edit().putString("last_name", last_name).apply();

                                    AreaType at = new AreaType(id,  name, poly, null);

                                    area_array_list.add(at);

                                }


                                for (int i = 0; i < carTypes_array.length(); i++) {

                                    JSONObject cartype_json_object = carTypes_array.getJSONObject(i);
                                    Integer vehType = cartype_json_object.getInt("vehType");
                                    String typeStr = cartype_json_object.getString("name");
                                    // The picker_image value becomes the CarType image, the same
                                    // slot the typed path fills from getImageUrl.
                                    String margerImage = cartype_json_object.getString("picker_image");
                                    JSONArray areas_allow = cartype_json_object.getJSONArray("areas_allow");
                                    JSONArray areas_reject = cartype_json_object.getJSONArray("areas_reject");
                                    ArrayList<Integer> areas_allow_list = new ArrayList<>();
                                    for (int ii  = 0; ii < areas_allow.length(); ii++) {
                                        int area_allowed = areas_allow.getInt(ii);
                                        areas_allow_list.add(area_allowed);
                                    }
                                    ArrayList<Integer> areas_reject_list = new ArrayList<>();
                                    for (int iii  = 0; iii < areas_reject.length(); iii++) {
                                        int area_rejected = areas_reject.getInt(iii);
                                        areas_reject_list.add(area_rejected);
                                    }

                                    CarType ct = new CarType(vehType, typeStr, margerImage, areas_allow_list, areas_reject_list);
                                    cartype_array_list.add(ct);

                                }

                                if (drvTypes_array != null) {

                                    for (int driver_iterator = 0; driver_iterator < drvTypes_array.length(); driver_iterator++) {

                                        JSONObject drvTypes_jsonobject = drvTypes_array.getJSONObject(driver_iterator);

                                        DriverType driver_instance = new DriverType();
                                        driver_instance.setDrv_id(drvTypes_jsonobject.getInt("drv_id"));
                                        driver_instance.setName(drvTypes_jsonobject.getString("name"));
                                        driver_instance.setImage_url(drvTypes_jsonobject.getString("image_url"));

                                        drv_array_list.add(driver_instance);

                                    }
                                }

                            }

                            // A reply without "Result" is treated like a rejected one. Drawn taxis
                            // are cleared, the lookup state ends, and an empty taxi list is passed
                            // on with whatever catalogue was parsed.
                            if (!response.has("Result")) {

                                synchronized (taxi_array_list) {
                                    for (Taxi taxi : taxi_array_list) {
                                        taxi.remove();
                                    }
                                }
                                taxi_array_list.clear();

                                finished_showing_taxis = true;
                                moved_map = false;

                                hideCallOutLoaderGettingTaxiPositions();

                                showTaxisOnMap(taxi_array_list_new, cartype_array_list, area_array_list, drv_array_list);

                            } else {

                                String result = response.getString("Result");

                                // Only a Result value that contains "OK" reaches the taxi list.
                                // Anything else clears the map as above.
                                if (!result.contains("OK")) {

                                    synchronized (taxi_array_list) {
                                        for (Taxi taxi : taxi_array_list) {
                                            taxi.remove();
                                        }
                                    }
                                    taxi_array_list.clear();

                                    finished_showing_taxis = true;
                                    moved_map = false;

                                    hideCallOutLoaderGettingTaxiPositions();

                                    showTaxisOnMap(taxi_array_list_new, cartype_array_list, area_array_list, drv_array_list);

                                } else {

                                    JSONArray taxis = response.getJSONArray("taxis");

                                    for (int i = 0; i < taxis.length(); i++) {


                                        JSONObject taxi = taxis.getJSONObject(i);

                                        taxi_no = taxi.getString("taxino");
                                        Integer latitude = taxi.getInt("lat");
                                        Integer longtitude = taxi.getInt("lng");
                                        String date = taxi.getString("date");
                                        Integer taxi_orient = taxi.getInt("orient");
                                        Integer taxi_mask = VehtypeMask.parseState(taxi.getInt("mask"));
                                        String taxi_vehtype = taxi.getString("vehType");
                                        // estTime arrives as a string. A non-numeric value would
                                        // throw NumberFormatException, which this catch block does
                                        // not handle.
                                        Integer taxi_est_time = Integer.parseInt(taxi.getString("estTime"));
                                        Log.i("taxi_est_time", "taxi_est_time: " + taxi_est_time);

                                        // valid defaults to false when the key is absent, so such
                                        // a taxi is built with a null start point.
                                        Boolean taxi_valid = false;

                                        Long linuxTime = null;

                                        // linuxTime is optional and stays null when absent. Both
                                        // branches below store the same value, so the field ends
                                        // with the last taxi that carried one.
                                        if (taxi.has("linuxTime")) {
                                            linuxTime = taxi.getLong("linuxTime");

                                            if (i == 0) {

                                                _latest_nearby_epoch = linuxTime;

                                            } else {

                                                _latest_nearby_epoch = linuxTime;

                                            }

                                            debug("linuxTime: " + linuxTime);
                                        }

                                        if (taxi.has("valid")) {
                                            taxi_valid = taxi.getBoolean("valid");
                                            debug("valid: " + taxi_valid);
                                        }

                                        LatLng start = null;
                                        if (taxi_valid) {
                                            start = new LatLng(latitude / Math.pow(10, 6), longtitude / Math.pow(10, 6));
                                        }

                                        String poly = null;
                                        ArrayList<LatLng> decodedPolyline = null;
                                        if (taxi.has("poly")) {
                                            poly = taxi.getString("poly");
                                            decodedPolyline = PolylineTools.Decode(poly);
                                        }

                                        debug("poly: " + poly);

                                        if (taxi_mask.equals(0)) {
                                            if (taxi_est_time < nearest_est_time) {
                                                nearest_est_time = taxi_est_time;
                                            }
                                        }

                                        Taxi taxi_instance = new Taxi(taxi_no, latitude, longtitude, taxi_orient, date, taxi_mask, taxi_vehtype, taxi_est_time, linuxTime, taxi_valid, poly, decodedPolyline, start, null, null,null, null);

                                        taxi_array_list_new.add(taxi_instance);

                                    }

                                    showTaxisOnMap(taxi_array_list_new, cartype_array_list, area_array_list, drv_array_list);

                                }

                            }


                        } else {

                            debug("Fragment not attached");

                            finished_showing_taxis = true;
                            moved_map = false;

                            hideCallOutLoaderGettingTaxiPositions();

                        }

                        // Skipped when a JSONException is thrown, because the catch block below
                        // shows the problem instead.
                        hide_problem_connection();

                    } catch (JSONException e) {
                        e.printStackTrace();

                        {

                            debug("Json parsing error for near_json");
                            show_problem_connection();
                            finished_showing_taxis = true;
                            moved_map = false;

                            hideCallOutLoaderGettingTaxiPositions();

                        }

                        return;

                    }

                }

            }, new Response.ErrorListener() {
                // Transport or HTTP error from Volley. It ends the lookup state the same way as
                // the typed path's onFailure.
                @Override
                public void onErrorResponse(VolleyError error) {

                    debug("Error Response: " + error );

                    show_problem_connection();

                    finished_showing_taxis = true;
                    moved_map = false;

                    hideCallOutLoaderGettingTaxiPositions();

                }


            }
            );

            // This tag is what the cancelAll call at the top of the next lookup matches.
            getRequest.setTag("get_near_by_taxis");
            queue_request.add(getRequest);
        }

    }
}
