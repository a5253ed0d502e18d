/*
 * Shows a dialog with the details of one past taxi call: its date, its pickup and destination
 * text, and a Mapbox map of the trip. onCreateView reads the call's date, addresses, ID and pickup
 * coordinates from the fragment arguments, geocodes the destination name to coordinates and, when
 * the user's map type is Mapbox, asks for the map asynchronously. Once the map is ready, two
 * encoded track files for the call are fetched from the server one after the other, decoded, drawn
 * as green polylines with start and end markers, and framed by the camera. If the second track
 * request fails and the first produced no response, a route from the pickup to the geocoded
 * destination is requested from the directions service instead; if that also fails, only the two
 * markers are placed. The fields points, temp_points, resultA and result_p carry state between
 * these chained callbacks.
 */
package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import map.MapWrapper;

import misc.PolylineTools;

import miscutils.objects.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

/**
 * Dialog fragment that is also its own Mapbox ready callback, so onMapReady starts the track
 * requests once getMapAsync completes.
 */
public class CallTripInfo  extends DialogFragment implements OnMapReadyCallback, com.mapbox.mapboxsdk.maps.MapboxMap.OnMapClickListener {

    static public String call_taxi_date_variable;
    ProgressDialog loader;
    String result = "";
    /**
     * Raw bodies of the two track responses. result_p stays null unless the first track request
     * succeeded, and the second request's error handler uses that to decide whether to fall back
     * to the directions service.
     */
    String result_p,result_d;
    /**
     * Position of the first point of the most recently drawn line, where the start marker goes;
     * the directions error handler sets it to the pickup instead.
     */
    LatLng locationOne;
    Bitmap flagBitmap,flagBitmap2;
    /**
     * Read from the user's profile in both onStart and onCreateView; only the Mapbox type shows
     * and drives mapView.
     */
    MapWrapper.MapType map_type;
    Bundle driver_bundle;
    /**
     * Date parts with leading zeros removed, plus the call ID. They are filled in onCreateView and
     * used to build the track file URLs in onMapReady.
     */
    String day,month,year,callID;
    /**
     * The destination coordinates stay 0 when geocoding finds nothing, and zero is the not-found
     * value checked before a destination marker is placed.
     */
    double pick_latitude,pick_longitude,des_latitude,des_longitude;
    TextView start,destinationTxt, pickupTxt,dateTxt,title;
    ImageView back_img;
    GeoPoint[] geoPoints;
    /**
     * points holds the most recently decoded line. d_polyline copies the first track's points into
     * temp_points before overwriting points, and resultA is their concatenation, used only to fit
     * the camera over both tracks.
     */
    LatLng [] points,temp_points,resultA;
    int call_type,position,generic_call_id;
    int error_code_seven = 0;
    Handler handlerStop;
    Boolean can_leave;

    public static final String DESTINATION_NAME_WRONG = "destWrong";
    public static final String DESTINATION_NAME = "destName";
    public static final String DESTINATION_COORDS = "destCoords";
    public static final String PICKUP_COORDS = "pickupCoords";
    public static final String NUMBER_OF_PASSENGERS = "passNum";
    public static final String NUMBER_OF_CARS = "carsNum";
    Button cancel_button;
    FrameLayout map_2;

    TextView back;
    LinearLayout info,addresses;
    ImageButton menu;
    MapView mapOSM;
    /**
     * The Mapbox view; each lifecycle callback below is forwarded to it, as the Mapbox MapView
     * requires.
     */
    com.mapbox.mapboxsdk.maps.MapView mapView;
    MapController mc;
    SharedPreferences shared_preferences;
    Boolean will_call_taxi;
    View rootView;
    RequestQueue queue_request;

    /**
     * Mapbox requires its MapView to receive onStart. Here the view is made visible and started
     * only for the Mapbox map type.
     */
    @Override
    public void onStart() {
        super.onStart();
        map_type= UserProfileHandler.user_map_type(getActivity());
        if (map_type == MapWrapper.MapType.MAPBOX) {
            mapView.setVisibility(View.VISIBLE);
            mapView.onStart();
        }

    }


    /**
     * Reads the call data from the arguments, fills the text views, geocodes the destination and
     * starts loading the Mapbox map. The arguments must carry date, destination, pickup, callID,
     * pick_lat and pick_lon.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A transparent window background lets only the inflated layout's own drawing show around
        // the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        map_type= UserProfileHandler.user_map_type(getActivity());


        // Reset to 0 so that a failed or empty geocode leaves the not-found value that the marker
        // check and the fallback route rely on.
        des_longitude=0;
        des_latitude=0;
        pick_longitude=0;
        Bundle bundle = this.getArguments();
        String date=bundle.getString("date");

        //Get date in usable format
        year = date.split("-")[0];
        // For a date of 2019-03-07T14:25:00, year is 2019 and month 03 becomes 3. Day 07T14:25:00
        // is cut at T to 07 and then becomes 7. Only one leading zero is stripped, and these
        // stripped values go straight into the track file path.
        month = date.split("-")[1];
        if (month.charAt(0)=='0')
            month = month.substring(1);
        day = date.split("-")[2].split("T")[0];
        if (day.charAt(0)=='0')
            day = day.substring(1);
        String destination =  bundle.getString("destination");
        String pickup = bundle.getString("pickup");
        callID=bundle.getString("callID");
        // The pickup coordinates arrive as strings, and parseDouble throws if either is missing or
        // not numeric.
        pick_latitude = Double.parseDouble(bundle.getString("pick_lat"));
        pick_longitude = Double.parseDouble(bundle.getString("pick_lon"));
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        rootView = inflater.inflate(R.layout.activity_call_trip_info, container, false);
        back = (TextView)rootView.findViewById(R.id.back_txt);
        back_img = (ImageView)rootView.findViewById(R.id.backBut);
        mapOSM = (MapView)rootView.findViewById(R.id.mapOSM);
        mapView = (com.mapbox.mapboxsdk.maps.MapView)rootView. findViewById(R.id.mapView);
        dateTxt = (TextView)rootView.findViewById(R.id.confirm_taxi_number_text);
        pickupTxt = (TextView)rootView.findViewById(R.id.start);
        destinationTxt = (TextView)rootView.findViewById(R.id.end);
        title = (TextView)rootView.findViewById(R.id.title);

        pickupTxt.setText(pickup);
        destinationTxt.setText(destination);
        // trip_info_msg is formatted with the date part and the time part split at T, so
        // 2019-03-07T14:25:00 gives 2019-03-07 and 14:25:00. A date without a T makes index 1
        // throw.
        String time_string = String.format(Locale.US, getResources().getString(R.string.trip_info_msg), date.split("T")[0], date.split("T")[1]);
        dateTxt.setText(time_string);

        // Geocode the destination name to get its coordinates
        Geocoder geoCoder = new Geocoder(getActivity());
        List<Address> matches = null;
        try {
            // Asks for at most one match. An IOException is only printed, which leaves matches
            // null and the destination at 0,0.
            matches = geoCoder.getFromLocationName(destination, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Matches are copied into Google Maps LatLng values, and an address lacking either
        // coordinate is skipped. Only the first usable match sets the destination.
        List<com.google.android.gms.maps.model.LatLng> geoResults = null;
        if(matches!=null) {
            geoResults = new ArrayList<com.google.android.gms.maps.model.LatLng>(matches.size());
            for (Address address : matches) {
                if (address.hasLatitude() && address.hasLongitude()) {
                    geoResults.add(new com.google.android.gms.maps.model.LatLng(address.getLatitude(), address.getLongitude()));
                }
            }
            if(geoResults.size()!=0){
                des_latitude=geoResults.get(0).latitude;
                des_longitude=geoResults.get(0).longitude;}
        }


        if(map_type== MapWrapper.MapType.MAPBOX){
            // Mapbox must be initialised with the access token before the MapView is created and
            // used, so this call comes before onCreate and getMapAsync.
            Mapbox.getInstance(getActivity(),ServerSettingHandler.mapBoxToken(getActivity()));
            mapOSM.setVisibility(View.GONE);
            mapView.onCreate(savedInstanceState);
            // When the map is ready, onMapReady is called on this fragment and starts the track
            // requests.
            mapView.getMapAsync(this);

        }

        map_2 = (FrameLayout)rootView.findViewById(R.id.map_frame_layout2);
        addresses = (LinearLayout) rootView.findViewById(R.id.addresses);
        // Both the text back control and the image back control simply dismiss the dialog.
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();

            }
        });

        back_img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();

            }
        });

        title.setText(R.string.trip_info);

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }


    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    /**
     * Applies the fade window animation to the dialog this fragment shows.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;

        return dialog;
    }



    /**
     * Builds the two track file URLs from the server base, the stripped date and the call ID, for
     * example base + Tracks/2019/3/7/<callID>_p.txt. It then starts the chain with the _p track;
     * the _d track is requested only from inside the _p callbacks.
     */
    @Override
    public void onMapReady(final MapboxMap mapboxMap) {

        mapboxMap.getUiSettings().setCompassEnabled(false);
        String urlDirections =getResources().getString(R.string.map_route)+pick_longitude+","+pick_latitude+";"+ des_longitude+","+des_latitude+".json?access_token="+ ServerSettingHandler.mapBoxToken(getActivity())+"&alternatives=false&steps=false";


        Volley.newRequestQueue(getActivity()).start();



        String url_d=getResources().getString(R.string.test_url)+"Tracks/"+year+"/"+month+"/"+day+"/"+callID+"_d"+".txt";
        String url_p=getResources().getString(R.string.test_url)+"Tracks/"+year+"/"+month+"/"+day+"/"+callID+"_p"+".txt";
        System.out.println("P POLYLINE"+url_p);
        System.out.println("D_POLYLINE"+url_d);
        get_full_route(url_p,url_d,mapboxMap);

    }

    /**
     * Requests a route from the directions service and draws its first route; the caller passes in
     * a queue it has already started. Each coordinate in the response geometry is a [longitude,
     * latitude] pair, so index 1 is read as latitude and index 0 as longitude.
     */
    public void get_route(String the_url, RequestQueue queue,final MapboxMap mapboxMap){
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, the_url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Callbacks can arrive after the dialog has been dismissed. getResources
                        // and getActivity need the fragment to be attached, so the response is
                        // dropped when it is not.
                        if (!isAdded()) return;
                        try {
                            // Only the first route is used. A response with no routes, or one
                            // missing geometry or coordinates, raises a JSONException, which is
                            // printed and leaves the map without a line.
                            JSONArray jRoutes = response.getJSONArray("routes");

                            // Get the route JSONObject

                            JSONObject jRoute = jRoutes.getJSONObject(0);

                            // Get the route's geometry
                            JSONObject jOverviewPolyline = jRoute.getJSONObject("geometry");

                            JSONArray jCoordinates = jOverviewPolyline.getJSONArray("coordinates");
                            System.out.println("coors");

                            System.out.println(jCoordinates);
                            points=new LatLng[jCoordinates.length()];

                            for(int i=0;i<jCoordinates.length();i++){
                                double lat = jCoordinates.getJSONArray(i).getDouble(1);
                                double lon = jCoordinates.getJSONArray(i).getDouble(0);
                                points[i]=new LatLng(lat,lon);
                                IconFactory iconFactory = IconFactory.getInstance(getActivity());
                                // The first coordinate gets the iq_marker icon, scaled to 80 by
                                // 140 pixels.
                                if(i==0){
                                    locationOne = new LatLng(lat,lon);
                                    flagBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.iq_marker);
                                    Icon icon = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap,80,140,false));
                                    mapboxMap.addMarker(new MarkerOptions().position(locationOne).icon(icon));
                                }
                                // The last coordinate gets the me_flag icon at 80 by 80, unless
                                // its latitude or longitude is exactly 0. With a one-point route,
                                // both markers go on the same spot.
                                if(i==points.length-1 && lat!=0 && lon!=0){
                                    LatLng loc = new LatLng(lat,lon);
                                    flagBitmap2 = BitmapFactory.decodeResource(getResources(),R.drawable.me_flag);
                                    Icon icon = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap2,80,80,false));
                                    mapboxMap.addMarker(new MarkerOptions().position(loc).icon(icon));
                                }
                            }

                            // The whole route is added as one polyline, 3 wide, in the same green
                            // used for the track lines.
                            PolylineOptions poly = new PolylineOptions()
                                    .add(points)
                                    .color( Color.parseColor("#5B965B"))
                                    .width(3);
                            mapboxMap.addPolyline(poly);
                            System.out.println("POLY IS"+poly);

                            Double westernMost = null;
                            Double southernMost= null;
                            Double easternMost= null;
                            Double northernMost= null;
                            boolean hasPoints = false;
                            boolean singlePoint = false;

                            // Compute the path bounds
                            if ((poly != null) && (poly.getPoints() != null)) {
                                // The bounds are the extremes of all the points. For points
                                // (37.98, 23.72) and (38.01, 23.75), north is 38.01, south 37.98,
                                // east 23.75 and west 23.72, so the box is built from the corners
                                // (38.01, 23.75) and (37.98, 23.72).
                                List<LatLng> pathPoints = poly.getPoints();
                                // A line of exactly two points takes the fixed-zoom branch below
                                // instead of fitting the bounds.
                                singlePoint = pathPoints.size() == 2;
                                for (LatLng point : pathPoints) {
                                    hasPoints = true;
                                    northernMost = (northernMost != null) ? Math.max(point.getLatitude(), northernMost) : point.getLatitude();
                                    southernMost = (southernMost != null) ? Math.min(point.getLatitude(), southernMost) : point.getLatitude();
                                    easternMost = (easternMost != null) ? Math.max(point.getLongitude(), easternMost) : point.getLongitude();
                                    westernMost = (westernMost != null) ? Math.min(point.getLongitude(), westernMost) : point.getLongitude();
                                }

                            }

                            // An empty route leaves the extremes null, and building bounds from
                            // them would unbox null, so the camera is left as it is.
                            if (!hasPoints) {
                                return;
                            }

                            LatLngBounds bounds = null;

                            bounds = new LatLngBounds.Builder().include(new LatLng(northernMost, easternMost)).include(new LatLng(southernMost, westernMost)).build();

                            // Centres the camera on the middle of the box at zoom 13.
                            if(singlePoint){
                                mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(),13.0f));
                            }

                            else {
                                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                                int width = displayMetrics.widthPixels;
                                int height = displayMetrics.heightPixels;
                                // The padding is a quarter of the screen width, for example 270
                                // pixels on a 1080-pixel-wide screen, applied around the fitted
                                // bounds.
                                int padding = (int) (width * 0.25);
                                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }
                , new com.android.volley.Response.ErrorListener() {

            // Runs when the directions request fails. It places the pickup from the arguments with
            // the iq_marker icon and, if geocoding found a destination, marks the destination with
            // me_flag; no line is drawn.
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;

                locationOne = new LatLng(pick_latitude,pick_longitude);
                LatLng location2 = new LatLng(des_latitude,des_longitude);
                // Resources are read only while the fragment is attached.
                if(isAdded()){
                    flagBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.me_flag);
                    flagBitmap2 = BitmapFactory.decodeResource(getResources(),R.drawable.iq_marker);}
                IconFactory iconFactory = IconFactory.getInstance(getActivity());
                Icon icon = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap,80,80,false));
                Icon icon2 = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap2,80,140,false));

                // Skipped when either destination coordinate is 0, the value a failed geocode
                // leaves behind.
                if(des_longitude!=0 && des_latitude!=0)
                    mapboxMap.addMarker(new MarkerOptions().position(location2).icon(icon));

                mapboxMap.addMarker(new MarkerOptions().position(locationOne).icon(icon2));



            }

        });
        queue.add(request);
    }

    /**
     * Fetches the first track file as text and, unless the dialog has been detached, then requests
     * the second track through d_polyline. This keeps the two requests in order, so d_polyline
     * sees the points this step left in the points field.
     */
    public void get_full_route(String url_p, final String url_d, final MapboxMap mapboxMap){
        // Request a string response from the provided URL.

        StringRequest stringRequest_p = new StringRequest(Request.Method.GET, url_p,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!isAdded()) return;
                        // Stored even when empty. Any non-null value later stops d_polyline's
                        // error handler from falling back to the directions service.
                        result_p=response;
                        System.out.println("P POLYLINE"+result_p);
                        if(result_p!=null && result_p.length()!=0){
                            // The body is an encoded polyline. PolylineTools decodes it into
                            // Google Maps LatLng values, which are converted one by one into
                            // Mapbox LatLng for drawing and kept in points for d_polyline.
                            List<com.google.android.gms.maps.model.LatLng> newList= PolylineTools.Decode(result_p);
                            points=new LatLng[newList.size()];
                        for(int i=0;i<newList.size();i++){
                            double lat = newList.get(i).latitude;
                            double lon = newList.get(i).longitude;
                            points[i]=new LatLng(lat,lon);
                            IconFactory iconFactory = IconFactory.getInstance(getActivity());
                            // The track's first point gets the callstart icon and its last point
                            // gets the pickup icon, both at 80 by 140.
                            if(i==0){
                                locationOne = new LatLng(lat,lon);
                                flagBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.callstart);
                                Icon icon = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap,80,140,false));
                                mapboxMap.addMarker(new MarkerOptions().position(locationOne).icon(icon));
                            }

                            if(i==newList.size()-1){
                                LatLng loc = new LatLng(lat,lon);
                                flagBitmap2 = BitmapFactory.decodeResource(getResources(),R.drawable.pickup);
                                Icon icon = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap2,80,140,false));
                                mapboxMap.addMarker(new MarkerOptions().position(loc).icon(icon));
                            }
                        }

                        PolylineOptions poly = new PolylineOptions()
                                .add(points)
                                .color( Color.parseColor("#5B965B"))
                                .width(3);
                        mapboxMap.addPolyline(poly);
                        System.out.println("POLY IS"+poly);
                        // get bounds to zoom in on the path

                        Double westernMost = null;
                        Double southernMost= null;
                        Double easternMost= null;
                        Double northernMost= null;
                        boolean hasPoints = false;
                        boolean singlePoint = false;

                        // Compute the path bounds
                        if ((poly != null) && (poly.getPoints() != null)) {
                            List<LatLng> pathPoints = poly.getPoints();
                            // As in get_route, exactly two points selects the fixed zoom-13 centre
                            // instead of fitting the bounds.
                            singlePoint = pathPoints.size() == 2;
                            for (LatLng point : pathPoints) {
                                hasPoints = true;
                                northernMost = (northernMost != null) ? Math.max(point.getLatitude(), northernMost) : point.getLatitude();
                                southernMost = (southernMost != null) ? Math.min(point.getLatitude(), southernMost) : point.getLatitude();
                                easternMost = (easternMost != null) ? Math.max(point.getLongitude(), easternMost) : point.getLongitude();
                                westernMost = (westernMost != null) ? Math.min(point.getLongitude(), westernMost) : point.getLongitude();
                            }
                        }

                        // An empty decoded list leaves the extremes null, so the camera is moved
                        // only when at least one point exists.
                        if (hasPoints) {
                            LatLngBounds bounds;

                            bounds = new LatLngBounds.Builder().include(new LatLng(northernMost, easternMost)).include(new LatLng(southernMost, westernMost)).build();

                            if(singlePoint){
                                mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(),13.0f));
                            }

                            else {
                                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                                int width = displayMetrics.widthPixels;
                                int height = displayMetrics.heightPixels;
                                int padding = (int) (width * 0.25);
                                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                            }
                        }
                    }
                        // Runs after the first track has been handled, whether or not its body was
                        // empty, so the second request follows the first response.
                        d_polyline(mapboxMap,url_d);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                d_polyline(mapboxMap,url_d);

            }
        });
        // Add the request to the RequestQueue.
        Volley.newRequestQueue(getActivity()).add(stringRequest_p);

    }
    /**
     * Fetches and draws the second track, then fits the camera over both tracks together. If this
     * request fails and the first track produced no response, it asks the directions service for a
     * pickup-to-destination route instead.
     */
    public void d_polyline(final MapboxMap mapboxMap, String url_d){
        StringRequest stringRequest_d = new StringRequest(Request.Method.GET, url_d,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!isAdded()) return;
                        result_d=response;
                        System.out.println("D POLYLINE" + result_d);
                        if (result_d != null && result_d.length() != 0) {
                            List<com.google.android.gms.maps.model.LatLng> newList = PolylineTools.Decode(result_d);
                            System.out.println(newList.size());
                            // Keeps the first track's points before points is replaced; this is
                            // null if the first track was never decoded.
                            temp_points = points;
                            points = new LatLng[newList.size()];
                            for (int i = 0; i < newList.size(); i++) {
                                double lat = newList.get(i).latitude;
                                double lon = newList.get(i).longitude;
                                points[i] = new LatLng(lat, lon);
                                IconFactory iconFactory = IconFactory.getInstance(getActivity());
                                // The second track starts with the pickup icon at 80 by 140 and
                                // ends with the me_flag icon at 80 by 80.
                                if (i == 0) {
                                    locationOne = new LatLng(lat, lon);
                                    flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pickup);
                                    Icon icon = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap, 80, 140, false));
                                    mapboxMap.addMarker(new MarkerOptions().position(locationOne).icon(icon));
                                }

                                if (i == newList.size() - 1) {
                                    LatLng loc = new LatLng(lat, lon);
                                    flagBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.me_flag);
                                    Icon icon = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap2, 80, 80, false));
                                    mapboxMap.addMarker(new MarkerOptions().position(loc).icon(icon));
                                }
                            }

                            PolylineOptions poly = new PolylineOptions()
                                    .add(points)
                                    .color(Color.parseColor("#5B965B"))
                                    .width(3);
                            mapboxMap.addPolyline(poly);
                            System.out.println("POLY IS" + poly);
                            // get bounds to zoom in on the path

                            Double westernMost = null;
                            Double southernMost = null;
                            Double easternMost = null;
                            Double northernMost = null;
                            boolean hasPoints = false;
                            boolean singlePoint = false;

                            // Compute the path bounds
                            if ((poly != null) && (poly.getPoints() != null)) {
                                List<LatLng> pathPoints = poly.getPoints();
                                // Exactly two points in this second track alone selects the fixed
                                // zoom, even when the first track is also drawn.
                                singlePoint = pathPoints.size() == 2;

                                // When the first track exists, its points and this track's points
                                // are joined, first track first, so the bounds cover both lines.
                                // For example, a first track of 40 points and a second of 25 give
                                // 65 points.
                                if (temp_points != null && temp_points.length != 0) {
                                    List<LatLng> resultList = new ArrayList<LatLng>();
                                    Collections.addAll(resultList, temp_points);
                                    Collections.addAll(resultList, points);
                                    resultA = resultList.toArray(new LatLng[resultList.size()]);
                                }

                                // resultA is a field, so a value set here remains for any later
                                // call. When it is null, only this track's points set the bounds.
                                if (resultA != null) {
                                    for (LatLng point : resultA) {
                                        hasPoints = true;
                                        northernMost = (northernMost != null) ? Math.max(point.getLatitude(), northernMost) : point.getLatitude();
                                        southernMost = (southernMost != null) ? Math.min(point.getLatitude(), southernMost) : point.getLatitude();
                                        easternMost = (easternMost != null) ? Math.max(point.getLongitude(), easternMost) : point.getLongitude();
                                        westernMost = (westernMost != null) ? Math.min(point.getLongitude(), westernMost) : point.getLongitude();
                                    }
                                } else {
                                    for (LatLng point : points) {
                                        hasPoints = true;
                                        northernMost = (northernMost != null) ? Math.max(point.getLatitude(), northernMost) : point.getLatitude();
                                        southernMost = (southernMost != null) ? Math.min(point.getLatitude(), southernMost) : point.getLatitude();
                                        easternMost = (easternMost != null) ? Math.max(point.getLongitude(), easternMost) : point.getLongitude();
                                        westernMost = (westernMost != null) ? Math.min(point.getLongitude(), westernMost) : point.getLongitude();
                                    }
                                }
                            }

                            if (hasPoints) {
                                LatLngBounds bounds;

                                bounds = new LatLngBounds.Builder().include(new LatLng(northernMost, easternMost)).include(new LatLng(southernMost, westernMost)).build();

                                if (singlePoint) {
                                    mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 13.0f));
                                } else {
                                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                                    int width = displayMetrics.widthPixels;
                                    int height = displayMetrics.heightPixels;
                                    int padding = (int) (width * 0.25);
                                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                                }
                            }

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                System.out.println("PA POLYLINE" + result_p);
                // result_p is null only if the first track request never succeeded. When it did
                // succeed, even with an empty body, no fallback route is fetched.
                if (result_p==null) {
                    // The coordinates go lon,lat, in the order the route service expects: pickup
                    // first, then destination. des_latitude/des_longitude stay 0 when geocoding found
                    // nothing, so the request then routes to 0,0.
                    String urlDirections = getResources().getString(R.string.map_route) + pick_longitude + "," + pick_latitude + ";" + des_longitude + "," + des_latitude + ".json?access_token=" + ServerSettingHandler.mapBoxToken(getActivity()) + "&alternatives=false&steps=false";


                    // A fresh queue is started and passed to get_route, which adds its directions
                    // request to it.
                    RequestQueue queue = Volley.newRequestQueue(getActivity());
                    queue.start();
                    get_route(urlDirections,queue,mapboxMap);
                }
            }
        });
        Volley.newRequestQueue(getActivity()).add(stringRequest_d);
    }

    @Override
    public void onMapClick(LatLng point) {

    }
}
