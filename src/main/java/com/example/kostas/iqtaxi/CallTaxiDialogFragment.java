/*
 * Confirms a taxi call. It shows pickup and destination on a Mapbox map and works out route
 * distance, nearest-taxi wait and fare. On confirm it saves the call data and hands off to the map
 * or driver-choice screen. With a destination, onCreateView starts get_distance_MAP, whose
 * get_route_new calls get_refreshed_estimated_time (or get_distance on failure) before get_cost
 * and go_to_second_screen fill in the texts; without one it calls go_to_second_screen at once.
 * Payment types load in parallel and enable the confirm button. The confirm handler sets
 * call_type, will_call_taxi and can_leave, which onDismiss reads to choose the next screen.
 */
package com.example.kostas.iqtaxi;

import Adapters.DriverTypeAdapter;
import Adapters.SpinnerAdapter;

import PelteVex.Handlers.CallsHandler;
import PelteVex.Handlers.DriversHandler;
import PelteVex.Handlers.VehiclesHandler;
import PelteVex.Models.Calls.CostRequest;
import PelteVex.Models.Calls.CostResult;
import PelteVex.Models.Calls.RegisterCallInfo;
import PelteVex.Models.Calls.RegisterCallResult;
import PelteVex.Models.Drivers.DriverLocationInfo;
import PelteVex.Models.Drivers.MarkedDriverInfo;
import PelteVex.Models.Drivers.MarkedDriversResult;
import PelteVex.Models.Payments.ClientPaymentInfoResult;
import PelteVex.Models.Payments.PaymentType;
import PelteVex.Models.Vehicles.NearByRequest;
import PelteVex.Models.Vehicles.NearByResult;
import PelteVex.Service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mapbox.directions.MapboxDirections;
import com.mapbox.directions.service.models.Waypoint;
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
import com.mapbox.services.commons.geojson.Point;

import definitions.CallDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import map.MapWrapper;
import map.MapWrapperMarker;
import map.MapWrapperMarkerOptions;

import misc.BaseServiceHandler;
import misc.JsonParamsToString;
import misc.LangTools;

import miscutils.TextUtils;
import miscutils.objects.GeoPoint;

import objects.DriverType;
import objects.Favorite;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

/**
 * The Mapbox map callbacks land here: onMapReady draws the route or the pickup marker, and
 * onMapClick is left empty so taps on the map do nothing.
 */
public class CallTaxiDialogFragment extends DialogFragment implements OnMapReadyCallback, MapboxMap.OnMapClickListener {

    /**
     * Argument keys read in onCreateView. Both coordinate keys hold a float array of exactly two
     * values, latitude first and longitude second; any other length is ignored and the coordinate
     * stays 0.
     */
    public static final String PICKUP_COORDS = "pickupCoords", DESTINATION_COORDS = "destCoords";
    public static final String NUMBER_OF_PASSENGERS = "passNum", NUMBER_OF_CARS = "carsNum";
    public static final String DESTINATION_NAME = "destName", DESTINATION_NAME_WRONG = "destWrong";
    public static final String TAG = "CallTaxiDialogFragment";

    public static String call_taxi_date_variable;
    /**
     * Static, so the values set by one legacy cost response stay in place for later dialogs until
     * another legacy response overwrites them. go_to_second_screen reads all three to turn a
     * single fare into a range.
     */
    public static double minCost;
    public static double minPercentCost;
    public static double maxPercentCost;

    View rootView;

    LinearLayout info, choose_choices;
    RelativeLayout favorites_first;
    RelativeLayout driver_choose;
    RelativeLayout payments_way;
    TextView header_first_line;

    Button cancel_button, confirm_button, ok_menu;
    TextView confirm_taxi_number_text, confirm_taxi_passengers_text, confirm_taxi_cost_text, confirm_taxi_esttime_text;
    TextView confirm_taxi_destination_text;
    LinearLayout confirm_taxi_request_linear;
    ProgressDialog loader;
    EditText confirm_taxi_notes_edittext;
    ImageButton menu;
    CheckBox checkNearest, checkOffice, checkCash, checkDriverChoose, checkPos, checkFavFirst, favorites;
    RadioButton checkDriverChooseAlert, checkNearestAlert;

    private FavoritesAdapter favoritesAdapter;
    /**
     * Time of the last tap on the menu button, from SystemClock.elapsedRealtime, used to ignore
     * taps closer than 600 ms apart.
     */
    private long mLastClickTime = 0;

    /**
     * Holds this dialog's own copies of the driver types; the confirm handler ORs the ids of the
     * checked entries into driverType.
     */
    private ArrayList<DriverType> driverTypes = new ArrayList<DriverType>() ;

    /**
     * Replaces the list with copies of the given entries whose id is above zero, sorted by name
     * ignoring case. For example, ids 0, 2 and 4 named "b", "A" and "c" leave "A"(2) then "c"(4).
     * A null argument leaves an empty list, so the menu shows no driver-type rows. It should run
     * before onCreateView, which checks the list size when deciding whether to hide the menu
     * button.
     */
    public void setDriverTypes(ArrayList<DriverType> driverTypes){

        this.driverTypes = new ArrayList<DriverType>();

        if (null != driverTypes) {

            for (DriverType dType : driverTypes) {
                // Only positive ids are kept, because each checked id is bit-ORed into driverType
                // at confirm time.
                if (dType.getDrv_id() > 0)
                    this.driverTypes.add(dType.copy());
            }

            Collections.sort(this.driverTypes, new Comparator<DriverType>() {
                @Override
                public int compare(DriverType lhs, DriverType rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
        }

    }

    /**
     * Both are filled in by the confirm handler just before the call payload is built: paymentType
     * from the selected spinner item, and driverType from that item's type plus the checked driver
     * types.
     */
    int paymentType = 0;
    int driverType = 0;


    /**
     * 0 means nearest-driver call, 1 means driver-choice call. onDismiss reads it to decide
     * between the map container and DriverChooseFragment.
     */
    int call_type;
    Handler handlerStop;
    String car_type;
    private String selected_car_type;
    String approximate_time_of_nearest_taxi;
    private String call_taxi_destination;
    String call_taxi_wrong_destination;
    Spinner paymentMethodSpinner = null;

    private Integer Numbers_taxis;
    private Integer Numbers_passengers;

    /**
     * Route duration text built by get_route_new; go_to_second_screen shows it only when it is
     * non-null and non-empty.
     */
    private String estTime;

    int final_call_id;

    ArrayList<String> carMakes;
    ArrayList<String> taxiModels;
    ArrayList<Integer> taxiNumbers;
    ArrayList<Double> rates;

    RequestQueue queue_request;
    int generic_call_id;

    /**
     * Fare as text from the last cost response. The values "-1.00" and "0.00" mean no fare and are
     * blanked before the call is registered or handed to the map container.
     */
    String estimated_cost_send;

    /**
     * Only the value 2 lets the confirm handler build and send a call; onCreateView and
     * go_to_second_screen both set it to 2.
     */
    Integer confirm_button_state;
    /**
     * Stays false until a cost step finishes. The confirm handler sets it itself when no
     * destination was given, because then no cost is fetched.
     */
    Boolean confirm_can_clicked;

    String comments;
    boolean unavailable_service;
    ArrayList<String> fnames;
    ArrayList<String> lnames;
    ArrayList<String> driverimages;
    ArrayList<ArrayList<String>> featues_all;
    ArrayList<String> taxiImages;
    LinearLayout offer;
    /**
     * True once confirm has stored the call data. A dismissal with it false (cancel, or the
     * multi-taxi alert) sends the map back to its default mode instead of waiting mode.
     */
    Boolean will_call_taxi;
    Bundle driver_bundle;
    ArrayList<Integer> driverIDS;
    Boolean isNearest, isSelect, isFavorite;
    RelativeLayout re;
    Boolean checked_favorite_drivers;
    ArrayList<String> favorites_taxis;
    MapboxDirections client;
    MapWrapper.MapType map_type;
    double des_latitude, des_longitude;
    double pick_latitude, pick_longitude;
    FrameLayout map_2;
    MapWrapper mapWrapper;
    ArrayList<Integer> driver_ids;
    com.mapbox.mapboxsdk.maps.MapView mapView;
    MapView mapOSM;
    MapController mc;
    ImageView logo;
    RequestQueue favorites_request;
    /**
     * Reset to 0 each time a call id comes back from registration.
     */
    int error_code_seven = 0;
    Bitmap flagBitmap;
    Bitmap flagBitmap2;
    private List<Point> routeCoordinates;
    LatLng locationOne;
    LatLng[] points;
    GeoPoint[] geoPoints;
    int position;
    int drivers_results_size;
    TextView end, start, start_head, end_head;
    LinearLayout addresses;
    /**
     * can_leave lets onDismiss open the driver-choice screen. can_cancel gates the cancel button
     * and becomes true once go_to_second_screen has run.
     */
    Boolean allow_edit, can_leave, can_cancel;
    LocationManager manager;
    String tok = "";
    Runnable runnableCode;
    Boolean allow_fav_drivers, allow_select_drivers;
    SharedPreferences shared_preferences;
    int server_setting_choose, server_setting_favorites;

    /**
     * Reads the user's map type again and keeps the dialog non-cancelable until the payment-info
     * answer makes it cancelable.
     */
    @Override
    public void onStart() {
        super.onStart();

        map_type = UserProfileHandler.user_map_type(getActivity());
        this.getDialog().setCancelable(false);
    }

    /**
     * Builds the whole dialog. It reads the arguments, sets up the map, menu and address rows, and
     * wires the cancel and confirm buttons. It then starts the distance/cost chain and the
     * payment-info request, and all buttons stay disabled until payment info answers.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Transparent window background, so only the inflated layout's own shapes are visible
        // around the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getDialog().setCancelable(false);

        // Defaults before the profile and arguments are read: nearest-driver mode, no favorites,
        // confirm not yet allowed, and coordinates at 0, which means "not given".
        allow_select_drivers = true;
        allow_fav_drivers = true;
        map_type = UserProfileHandler.user_map_type(getActivity());

        can_leave = true;
        can_cancel = false;
        unavailable_service = false;
        will_call_taxi = false;

        isNearest = true;
        isSelect = false;
        isFavorite = false;

        selected_car_type = "";
        server_setting_choose = 1;
        server_setting_favorites = 1;
        confirm_button_state = 2;
        confirm_can_clicked = false;

        des_longitude = 0;
        des_latitude = 0;
        pick_longitude = 0;
        pick_latitude = 0;

        // One queue for the cost, distance and nearby-taxi requests of this dialog.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        // The fragment must be created with arguments; every value below is read from them.
        Bundle args = this.getArguments();
        car_type = args.getString("car_type");
        allow_edit = args.getBoolean("allow_edit");
        comments = args.getString("comments");

        tok = Uri.encode(UserProfileHandler.token(getActivity()));

        // Taxi and passenger counts default to 1 when missing. A taxi count above 1 blocks
        // driver-choice calls in the confirm handler.
        Numbers_taxis = args.getInt(NUMBER_OF_CARS, 1);
        Numbers_passengers = args.getInt(NUMBER_OF_PASSENGERS, 1);

        call_taxi_destination = args.getString(DESTINATION_NAME, "");
        call_taxi_wrong_destination = args.getString(DESTINATION_NAME_WRONG, "");
        // The float array is widened to double and then cut down to 6 decimals with floor. For
        // example 37.98381 becomes 37.98381 and -23.5000004 becomes -23.500001, because floor
        // rounds toward negative infinity.
        float[] coords = args.containsKey(DESTINATION_COORDS) ? args.getFloatArray(DESTINATION_COORDS) : null;
        if (coords != null && coords.length == 2) {
            des_latitude = coords[0];
            des_longitude = coords[1];
            des_latitude = Math.floor(des_latitude * 1E6) / 1E6;
            des_longitude = Math.floor(des_longitude * 1E6) / 1E6;
            Log.i("IQTaxi", "des_latitude: "+des_latitude +" des_longitude: "+des_longitude);
        }

        coords = args.containsKey(PICKUP_COORDS) ? args.getFloatArray(PICKUP_COORDS) : null;
        if (coords != null && coords.length == 2) {
            pick_latitude = coords[0];
            pick_longitude = coords[1];
            pick_latitude = Math.floor(pick_latitude * 1E6) / 1E6;
            pick_longitude = Math.floor(pick_longitude * 1E6) / 1E6;
        }

        // Must be non-null, because go_to_second_screen calls equals on it. It holds whole minutes
        // or "" and can be overwritten by the nearby-taxi answer.
        approximate_time_of_nearest_taxi = args.getString("approximate_time_of_nearest_taxi");

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The Mapbox SDK needs its instance set up with a token before a Mapbox MapView is
        // inflated, so this runs before the layout is inflated below.
        if (map_type == MapWrapper.MapType.MAPBOX){
            Mapbox.getInstance(getActivity(),ServerSettingHandler.mapBoxToken(getActivity()));
        }

        rootView = inflater.inflate(R.layout.dialog_call_new, container, false);
        map_2 = (FrameLayout) rootView.findViewById(R.id.map_frame_layout2);
        addresses = (LinearLayout) rootView.findViewById(R.id.addresses);
        info = (LinearLayout) addresses.findViewById(R.id.info);
        menu = (ImageButton) rootView.findViewById(R.id.menu2);
        logo = map_2.findViewById(R.id.logo);

        mapView = rootView.findViewById(R.id.mapView);

        // The map, menu and address rows are set up only for the Mapbox map type.
        if (map_type == MapWrapper.MapType.MAPBOX){
            mapView.setVisibility(View.VISIBLE);
            mapView.onStart();
            // getMapAsync later calls onMapReady(MapboxMap) on this fragment.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);

            // The map frame is sized from the screen height, and the address panel is moved up so
            // it overlaps the map's bottom. For a 1920 px screen the map gets 960 - 240 = 720 px
            // and the panel starts at y = 960 - 274 = 686.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) map_2.getLayoutParams();
            params.height = (height/2)-(height/8);

            map_2.setLayoutParams(params);

            addresses.setY((float) ((height / 2) - ((height / 7))));

            // The two permission flags come from the stored profile under camelCase keys for the
            // new API and snake_case keys for the old one. A missing key turns both off.
            JSONObject sfDestResponse = null;
            try {
                sfDestResponse = UserProfileHandler.user_profile(getActivity());
                if (Service.isNewAPIAvailable(getActivity())){
                    allow_select_drivers = sfDestResponse.getJSONObject("info").getBoolean("allowCallsForSelectDrivers");
                    allow_fav_drivers = sfDestResponse.getJSONObject("info").getBoolean("allowCallsForFavorDrivers");
                }else {
                    allow_select_drivers = sfDestResponse.getJSONObject("info").getBoolean("allow_calls_for_select_drivers");
                    allow_fav_drivers = sfDestResponse.getJSONObject("info").getBoolean("allow_calls_for_favor_drivers");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                allow_fav_drivers = false;
                allow_select_drivers = false;
            }

            // With no driver selection, no favorites and no driver types there is nothing to
            // choose, so the menu button is hidden.
            if ((allow_select_drivers == false) && (allow_fav_drivers == false) && (driverTypes==null || driverTypes.size() == 0)){
                menu.setVisibility(View.GONE);
            }

            // The menu opens a small options dialog: nearest versus chosen driver, favorites only,
            // and driver-type checkboxes. The choices are kept in isNearest, isSelect, isFavorite
            // and the driverTypes entries.
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A tap within 600 ms of the previous one is ignored.
                    if (SystemClock.elapsedRealtime() - mLastClickTime >= 600) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        View custom_layout = inflater.inflate(R.layout.custom_choices, null);
                        builder.setView(custom_layout);

                        ok_menu = (Button) custom_layout.findViewById(R.id.ok);
                        checkNearestAlert = (RadioButton) custom_layout.findViewById(R.id.check_near);
                        checkDriverChooseAlert = (RadioButton) custom_layout.findViewById(R.id.check_select);
                        favorites = (CheckBox) custom_layout.findViewById(R.id.check_favorite);
                        choose_choices = (LinearLayout) custom_layout.findViewById(R.id.choose_choices);

                        // The two radio choices appear only when the profile allows selecting
                        // drivers. They start from the current isSelect and isNearest state each
                        // time the menu opens.
                        if (allow_select_drivers){
                            choose_choices.setVisibility(View.VISIBLE);

                            if (isSelect){
                                checkDriverChooseAlert.setChecked(true);
                            }
                            if (isNearest){
                                checkNearestAlert.setChecked(true);
                            }

                            // Each radio handler unchecks the other and updates the mode flags,
                            // the confirm label and the menu icon. The icon shows the mode and
                            // whether favorites are on.
                            checkNearestAlert.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkDriverChooseAlert.setChecked(false);
                                    isNearest = true;
                                    isSelect = false;

                                    // In nearest mode confirm places the call directly, so the
                                    // label reads "place call".
                                    confirm_button.setText(getResources().getString(R.string.place_call));

                                    if (favorites.isChecked()) {
                                            menu.setImageDrawable(getResources().getDrawable(R.drawable.nearest_driver_favorite_colored2));
                                        } else {
                                            menu.setImageDrawable(getResources().getDrawable(R.drawable.nearest_driver));
                                        }
                                    }
                            });

                            checkDriverChooseAlert.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkNearestAlert.setChecked(false);
                                    isNearest = false;
                                    isSelect = true;

                                    // In driver-choice mode confirm leads to the driver list, so
                                    // the label becomes "next".
                                    confirm_button.setText(getResources().getString(R.string.next_to_call));


                                    if (favorites.isChecked()) {
                                            menu.setImageDrawable(getResources().getDrawable(R.drawable.choose_driver_favorite));
                                        } else {
                                            menu.setImageDrawable(getResources().getDrawable(R.drawable.choose_driver));
                                        }

                                    }
                            });

                        }else {
                            // Without driver selection, nearest mode is forced and the choice rows
                            // are hidden.
                            checkNearestAlert.setChecked(true);
                            checkDriverChooseAlert.setVisibility(View.GONE);
                            choose_choices.setVisibility(View.GONE);

                        }

                        // The favorites box starts from isFavorite. Toggling it updates isFavorite
                        // and the icon and refetches the favorite drivers.
                        if (allow_fav_drivers){
                            if (isFavorite){
                                favorites.setChecked(true);
                            }

                            favorites.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // A fresh queue is created on each toggle; get_favorites'
                                    // legacy branch adds its request to this queue, so the queue
                                    // must exist before that call.
                                    favorites_request = Volley.newRequestQueue(getActivity());
                                    favorites_request.start();
                                    favorites_taxis = new ArrayList<>();
                                    isFavorite = favorites.isChecked();
                                    // The icon follows the two boxes. For example, nearest plus
                                    // favorites gives the colored nearest-favorite icon. The
                                    // second group runs afterwards and overrides the first
                                    // whenever driver-choice is checked.
                                    if (checkNearestAlert.isChecked() && !favorites.isChecked()){
                                        menu.setImageDrawable(getResources().getDrawable(R.drawable.nearest_driver));
                                    }else
                                    if (checkNearestAlert.isChecked() && favorites.isChecked()){
                                        menu.setImageDrawable(getResources().getDrawable(R.drawable.nearest_driver_favorite_colored2));
                                    }else
                                    if (favorites.isChecked() && checkNearestAlert.getVisibility()== View.GONE) {
                                        menu.setImageDrawable(getResources().getDrawable(R.drawable.nearest_driver_favorite_colored2));
                                    }else
                                    if (!favorites.isChecked() && checkNearestAlert.getVisibility()== View.GONE) {
                                        menu.setImageDrawable(getResources().getDrawable(R.drawable.nearest_driver));
                                    }

                                    if (checkDriverChooseAlert.isChecked() && !favorites.isChecked()){
                                        menu.setImageDrawable(getResources().getDrawable(R.drawable.choose_driver));
                                    }else
                                    if (checkDriverChooseAlert.isChecked() && favorites.isChecked()){
                                        menu.setImageDrawable(getResources().getDrawable(R.drawable.choose_driver_favorite));
                                    }
                                    // Runs on every toggle, checked or not, and refills
                                    // favorites_taxis and driver_ids from the server.
                                    get_favorites();
                                }
                            });

                        }else {
                            custom_layout.findViewById(R.id.check_favorite).setVisibility(View.GONE);
                        }


                        // The adapter gets the fragment's own driverTypes list, and the confirm
                        // handler reads isChecked from that same list.
                        ListView driverTypeList = custom_layout.findViewById(R.id.driverTypeList);
                        if (driverTypes.size() > 0) {
                            driverTypeList.setVisibility(View.VISIBLE);
                            driverTypeList.setAdapter(new DriverTypeAdapter(
                                    CallTaxiDialogFragment.this.getActivity(),
                                    R.layout.check_name_row,
                                    driverTypes
                            ));
                        }
                        else{
                            driverTypeList.setVisibility(View.GONE);
                        }

                        // The options dialog is anchored to the top of the screen, 60 px down, and
                        // closes on OK, back or an outside tap.
                        final AlertDialog alertDialog = builder.create();

                        WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
                        wmlp.gravity = Gravity.TOP;
                        wmlp.y = 60;   //y position

                        alertDialog.show();
                        alertDialog.setCancelable(true);
                        alertDialog.setCanceledOnTouchOutside(true);

                        ok_menu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });

                    }
                    // Updated on every tap, including ignored ones, so a burst of quick taps keeps
                    // pushing the 600 ms window forward.
                    mLastClickTime = SystemClock.elapsedRealtime();
                }
            });


            start_head = addresses.findViewById(R.id.start_head);
            end_head = addresses.findViewById(R.id.end_head);
            start = addresses.findViewById(R.id.start);
            end = addresses.findViewById(R.id.end);

            // Pickup address and city come from CallDataHandler, not from the arguments, and are
            // shown read-only.
            String pickup = CallDataHandler.pick_up_address(getActivity()) + " " + CallDataHandler.pick_up_city(getActivity());
            start.setText(formatConfirmation(getString(R.string.start_loc), pickup, R.color.black));
            start_head.setText(R.string.pickup_head);
            start.setEnabled(false);
            start.setFocusable(false);
            start.setClickable(false);

            end_head.setText(R.string.drop_head);
            end.setEnabled(false);
            end.setFocusable(false);
            end.setClickable(false);

            // There are three cases. A valid destination with no wrong-destination text is shown
            // as is. A wrong-destination text is shown with an extra warning string. With neither,
            // the row becomes invisible.
            if (call_taxi_destination != null && !call_taxi_destination.isEmpty() && call_taxi_wrong_destination.length() == 0) {
                end.setVisibility(View.VISIBLE);
                String dest = getString(R.string.end_loc);
                end.setText(formatConfirmation(dest, call_taxi_destination, R.color.black));
            } else {
                if (null != confirm_taxi_destination_text)
                    confirm_taxi_destination_text.setVisibility(View.VISIBLE);
                if (call_taxi_wrong_destination.length() != 0)
                    end.setText(formatUnderline(getString(R.string.confirm_taxi_destination_empty), call_taxi_wrong_destination, R.color.black, getString(R.string.wrong_destination)));
                else
                    end.setVisibility(View.INVISIBLE);
            }
        }


        confirm_taxi_request_linear = (LinearLayout) rootView.findViewById(R.id.confirm_taxi_request_linear);
        confirm_taxi_number_text = (TextView) rootView
                .findViewById(R.id.confirm_taxi_number_text);


        confirm_taxi_passengers_text = (TextView) rootView
                .findViewById(R.id.confirm_taxi_passengers_text);
        confirm_taxi_cost_text = (TextView) rootView
                .findViewById(R.id.confirm_taxi_cost_text);
        confirm_taxi_esttime_text = (TextView) rootView
                .findViewById(R.id.confirm_taxi_esttime_text);




        // One ProgressDialog is shared by the payment-info request, the cost request and their
        // callbacks.
        loader = new ProgressDialog(getActivity());
        loader.setCancelable(false);

        confirm_taxi_notes_edittext = (EditText) rootView
                .findViewById(R.id.confirm_taxi_notes_edittext);

        // The cancel button does nothing until can_cancel turns true in go_to_second_screen or
        // after a failed cost or nearby-taxi step.
        cancel_button = (Button) rootView.findViewById(R.id.call_taxi_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (can_cancel)
                    CallTaxiDialogFragment.this.dismiss();

            }
        });

        confirm_button = (Button) rootView.findViewById(R.id.call_taxi_confirm);


        // Confirm reads the payment and driver-type choices and checks whether the cost step is
        // done. It then checks the pickup against the profile's call boundaries when present,
        // saves the call payload, and either dismisses (nearest) or registers a call first (driver
        // choice).
        confirm_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The spinner always holds PaymentType items, both the initial cash-only list and
                // the list from the payment-info answer.
                PaymentType selectedPayment = (PaymentType) paymentMethodSpinner.getSelectedItem();
                CallTaxiDialogFragment.this.paymentType =
                        selectedPayment.getId();
                // A negative type from the payment becomes 0. The checked driver-type ids are then
                // ORed in: for a payment type of -1 with checked ids 2 and 8, driverType is 0 | 2
                // | 8 = 10.
                CallTaxiDialogFragment.this.driverType =
                        Math.max(selectedPayment.getDrvType(), 0);

                for (DriverType dType : CallTaxiDialogFragment.this.driverTypes) {
                    if (dType.isChecked()) {
                        CallTaxiDialogFragment.this.driverType |= dType.getDrv_id();
                    }
                }

                // With no destination no cost is fetched, so confirm is allowed at once.
                if (des_longitude == 0 && des_latitude == 0) {
                    confirm_can_clicked = true;
                }


                if (confirm_can_clicked) {

                    // The boundaries sit in the user profile for the new API and in the info
                    // object for the old one. Key case also differs: north/south/east/west versus
                    // North/South/East/West.
                    if ((Service.isNewAPIAvailable(getActivity()) ? UserProfileHandler.user_profile(getActivity()).has("calls_boundaries") : UserProfileHandler.info(getActivity()).has("calls_boundaries"))) {

                        try {
                            double Nor = Service.isNewAPIAvailable(getActivity()) ? UserProfileHandler.user_profile(getActivity()).getJSONObject("calls_boundaries").getDouble("north") : UserProfileHandler.info(getActivity()).getJSONObject("calls_boundaries").getDouble("North");
                            double Wes = Service.isNewAPIAvailable(getActivity()) ? UserProfileHandler.user_profile(getActivity()).getJSONObject("calls_boundaries").getDouble("west") : UserProfileHandler.info(getActivity()).getJSONObject("calls_boundaries").getDouble("West");
                            double Eas = Service.isNewAPIAvailable(getActivity()) ? UserProfileHandler.user_profile(getActivity()).getJSONObject("calls_boundaries").getDouble("east") : UserProfileHandler.info(getActivity()).getJSONObject("calls_boundaries").getDouble("East");
                            double Sou = Service.isNewAPIAvailable(getActivity()) ? UserProfileHandler.user_profile(getActivity()).getJSONObject("calls_boundaries").getDouble("south") : UserProfileHandler.info(getActivity()).getJSONObject("calls_boundaries").getDouble("South");


                            // Bounds are scaled to microdegrees to match the pickup integers. For
                            // example 38.1 becomes 38100000, and the int cast drops any fraction
                            // past the sixth decimal.
                            int limit_north = (int) (Nor * Math.pow(10, 6));
                            int limit_south = (int) (Sou * Math.pow(10, 6));
                            int limit_west = (int) (Wes * Math.pow(10, 6));
                            int limit_east = (int) (Eas * Math.pow(10, 6));


                            // Quick check that the pick up address lies inside the call boundaries

                            int lat_send = CallDataHandler.pick_up_lat_int(getActivity());
                            int lng_send = CallDataHandler.pick_up_long_int(getActivity());

                            // The check is inclusive on all four sides and treats the box as west
                            // ≤ longitude ≤ east and south ≤ latitude ≤ north.
                            boolean can_continue = (lat_send <= limit_north && lat_send >= limit_south) && (lng_send <= limit_east && lng_send >= limit_west);

                            if (can_continue) {

                                if (confirm_button_state == 2) {

                                    // The call payload is stored through CallDataHandler for the
                                    // rest of the flow. The note is the typed text, with the
                                    // comments argument appended after a newline when one was
                                    // given.
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("pick_up_address", CallDataHandler.pick_up_address(getActivity()));
                                        obj.put("pick_up_city", CallDataHandler.pick_up_city(getActivity()));
                                        if (comments != null) {
                                            obj.put("note", confirm_taxi_notes_edittext.getText().toString() + "\n" + comments);
                                        } else {
                                            obj.put("note", confirm_taxi_notes_edittext.getText().toString());

                                        }

                                        System.out.println("lng_send" + CallDataHandler.pick_up_long_int(getActivity()));
                                        System.out.println("lat_send" + CallDataHandler.pick_up_lat_int(getActivity()));

                                        obj.put("pick_up_long", CallDataHandler.pick_up_long_int(getActivity()));
                                        obj.put("pick_up_lat", CallDataHandler.pick_up_lat_int(getActivity()));
                                        obj.put("taxis_num", Numbers_taxis);
                                        obj.put("pass_num", Numbers_passengers);

                                        // The displayed cost text is saved first, and the payment
                                        // field is then read back through
                                        // CallDataHandler.getEstimated.
                                        CallDataHandler.save_pay(getActivity(), confirm_taxi_cost_text.getText().toString());
                                        obj.put("payment", CallDataHandler.getEstimated(getActivity()));
                                        // When the destination was flagged as wrong, the raw
                                        // wrong-destination text is sent instead of the
                                        // destination name.
                                        if (call_taxi_wrong_destination.length() != 0)
                                            obj.put("destination", call_taxi_wrong_destination);
                                        else
                                            obj.put("destination", call_taxi_destination);
                                        obj.put("adjusted_address_num", "0");
                                        // Destination coordinates are included only when both are
                                        // above zero. A destination with a negative latitude or
                                        // longitude is sent without them.
                                        if ((des_latitude > 0) && (des_longitude > 0)) {
                                            obj.put("dest_lat", des_latitude);
                                            obj.put("dest_lng", des_longitude);
                                        }
                                        obj.put("payment_method", paymentType);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    obj.put("drvType", driverType);
                                    if (obj.length() != 0)
                                        CallDataHandler.save_call_taxi_data(getActivity(), obj);
                                    Log.i("Call Taxi", "Place call clicked");
                                    // Both preference flags are cleared for an immediate call,
                                    // unlike a taxi list refresh or an appointment.
                                    shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
                                    shared_preferences.edit().putBoolean("is_appointment", false).apply();

                                    will_call_taxi = true;
                                    // Driver-choice mode gives call_type 1; nearest mode or no
                                    // mode gives 0.
                                    if (isNearest) {
                                        call_type = 0;
                                    } else if (isSelect) {
                                        call_type = 1;
                                    } else {
                                        call_type = 0;
                                    }


                                    // For a nearest call the dismissal itself continues the flow:
                                    // onDismiss moves the map container into waiting mode.
                                    if (call_type == 0) {
                                        getDialog().dismiss();


                                    } else { //DRIVER CHOOSE

                                        System.out.println("NUMBER OF TAXIS" + String.valueOf(Numbers_taxis));
                                        System.out.println("NUMBER OF PASSENGERS" + String.valueOf(Numbers_passengers));

                                        // Driver choice works with a single taxi only. The dialog
                                        // stays open, and call_type falls back to 0 with
                                        // will_call_taxi false, so a later dismissal restores the
                                        // map's default mode.
                                        if (Numbers_taxis > 1) {
                                            unavailable_service = true;
                                            can_leave = false;
                                            call_type = 0;
                                            will_call_taxi = false;

                                            AlertDialog.Builder builder1 = new AlertDialog.Builder(
                                                    getActivity());

                                            LayoutInflater inflater1 = (getActivity())
                                                    .getLayoutInflater();
                                            final View dialogView = inflater1.inflate(
                                                    R.layout.custom_alert_standard, null);
                                            builder1.setView(dialogView);

                                            TextView message = (TextView) dialogView.findViewById(R.id.title);
                                            message.setText(getResources().getString(R.string.alert));

                                            TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                                            msg.setText(getActivity().getString(R.string.unavailable_service));

                                            Button no_button = (Button) dialogView
                                                    .findViewById(R.id.cancelTaxiNegativeButton);

                                            Button yes_button = (Button) dialogView
                                                    .findViewById(R.id.cancelTaxiPositiveButton);
                                            yes_button.setText(getActivity().getString(R.string.ok));
                                            no_button.setVisibility(View.GONE);
                                            final AlertDialog alert = builder1.show();

                                            yes_button.setOnClickListener(new View.OnClickListener() {
                                                public void onClick(View v) {
                                                    alert.dismiss();
                                                }

                                            });

                                        } else {

                                            if (Service.isNewAPIAvailable(getActivity())) //TO DRIVER CHOOSE FOR NEW API VERSIONS
                                            {

                                                // A "-1.00" or "0.00" fare is sent as an empty
                                                // string.
                                                if (estimated_cost_send != null) {
                                                    if (estimated_cost_send.equalsIgnoreCase("-1.00") || estimated_cost_send.equalsIgnoreCase("0.00")) {
                                                        estimated_cost_send = "";
                                                    }
                                                }
                                                // Registers the call with result type 1. The
                                                // returned id goes into generic_call_id, and the
                                                // dismissal then makes onDismiss open
                                                // DriverChooseFragment with that id.
                                                RegisterCallInfo callInfo = MapContainerFragment.getParamsForCall(1, estimated_cost_send);
                                                callInfo.setResultType(1);

                                                CallsHandler.sharedInstance(getActivity()).register(callInfo, new BaseServiceHandler.OnResultReadyListener<RegisterCallResult.RegisterCall_Response>() {
                                                    @Override
                                                    public void onResultReady(RegisterCallResult.RegisterCall_Response result, int errorCode, int errorSubCode) {

                                                        error_code_seven = 0;
                                                        final int id = result.getId();
                                                        Log.i("CALL ID IS:", String.valueOf(id));
                                                        generic_call_id = id;
                                                        getDialog().dismiss();
                                                    }
                                                });

                                            }else //TO DRIVER CHOOSE FOR OLD API VERSION
                                            {
                                                // The old API registers the call on a background
                                                // thread through Loader, which dismisses the dialog
                                                // once it has a call id.
                                                new Loader().execute();
                                            }
                                        }

                                    }
                                }
                            } else {
                                // Pickup outside the call boundaries: an OK-only alert is shown
                                // and nothing is saved or sent.
                                AlertDialog.Builder alertt = new AlertDialog.Builder(getActivity());
                                LayoutInflater inflaterr = LayoutInflater.from(getActivity());
                                final View custom_layout = inflaterr.inflate(R.layout.custom_alert_standard,null);
                                alertt.setView(custom_layout);

                                TextView title = (TextView) custom_layout.findViewById(R.id.title);
                                title.setText(getResources().getString(R.string.something_went_wrong));

                                TextView msg = (TextView) custom_layout.findViewById(R.id.msg);
                                msg.setText(R.string.min_max_lat_problem);
                                msg.setGravity(Gravity.CENTER);

                                Button no_button = custom_layout.findViewById(R.id.cancelTaxiNegativeButton);

                                Button yes_button = custom_layout.findViewById(R.id.cancelTaxiPositiveButton);
                                yes_button.setText(getActivity().getResources().getText(R.string.ok));

                                no_button.setText(getActivity().getResources().getString(R.string.Cancel));
                                no_button.setVisibility(View.GONE);
                                final AlertDialog boundsAlert = alertt.create();
                                boundsAlert.setCancelable(false);
                                boundsAlert.setCanceledOnTouchOutside(false);

                                yes_button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        boundsAlert.dismiss();
                                    }
                                });

                                boundsAlert.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else
                        //IF calls_boundaries is missing
                    {

                        // Without boundaries the same payload is built and the same branching
                        // follows. This path also stores the payment method in the default shared
                        // preferences.
                        if (confirm_button_state == 2) {

                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("pick_up_address", CallDataHandler.pick_up_address(getActivity()));
                                obj.put("pick_up_city", CallDataHandler.pick_up_city(getActivity()));
                                if (comments != null) {
                                    obj.put("note", confirm_taxi_notes_edittext.getText().toString() + "\n" + comments);
                                } else {
                                    obj.put("note", confirm_taxi_notes_edittext.getText().toString());

                                }

                                System.out.println("lng_send" + CallDataHandler.pick_up_long_int(getActivity()));
                                System.out.println("lat_send" + CallDataHandler.pick_up_lat_int(getActivity()));

                                obj.put("pick_up_long", CallDataHandler.pick_up_long_int(getActivity()));
                                obj.put("pick_up_lat", CallDataHandler.pick_up_lat_int(getActivity()));
                                obj.put("taxis_num", Numbers_taxis);
                                obj.put("pass_num", Numbers_passengers);

                                CallDataHandler.save_pay(getActivity(), confirm_taxi_cost_text.getText().toString());
                                obj.put("payment", CallDataHandler.getEstimated(getActivity()));
                                if (call_taxi_wrong_destination.length() != 0)
                                    obj.put("destination", call_taxi_wrong_destination);
                                else
                                    obj.put("destination", call_taxi_destination);
                                obj.put("adjusted_address_num", "0");
                                if ((des_latitude > 0) && (des_longitude > 0)) {
                                    obj.put("dest_lat", des_latitude);
                                    obj.put("dest_lng", des_longitude);
                                }
                                obj.put("payment_method", paymentType);
                                obj.put("drvType", driverType);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (obj.length() != 0)
                                CallDataHandler.save_call_taxi_data(getActivity(), obj);
                            Log.i("Call Taxi", "Place call clicked");
                            shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
                            shared_preferences.edit().putBoolean("is_appointment", false).apply();
                            shared_preferences.edit().putInt("payment_method", paymentType).apply();
                            will_call_taxi = true;
                            if (isNearest) {
                                call_type = 0;
                            } else if (isSelect) {
                                call_type = 1;
                            } else {
                                call_type = 0;
                            }


                            if (call_type == 0) {
                                getDialog().dismiss();


                            } else { //DRIVER CHOOSE

                                System.out.println("NUMBER OF TAXIS" + String.valueOf(Numbers_taxis));
                                System.out.println("NUMBER OF PASSENGERS" + String.valueOf(Numbers_passengers));

                                // Same single-taxi rule as in the bounded path: more than one taxi
                                // cancels driver choice and keeps the dialog open.
                                if (Numbers_taxis > 1) {
                                    unavailable_service = true;
                                    can_leave = false;
                                    call_type = 0;
                                    will_call_taxi = false;

                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(
                                            getActivity());

                                    LayoutInflater inflater1 = (getActivity())
                                            .getLayoutInflater();
                                    final View dialogView = inflater1.inflate(
                                            R.layout.custom_alert_standard, null);
                                    builder1.setView(dialogView);

                                    TextView message = (TextView) dialogView.findViewById(R.id.title);
                                    message.setText(getResources().getString(R.string.alert));

                                    TextView msg = (TextView) dialogView.findViewById(R.id.msg);
                                    msg.setText(getActivity().getString(R.string.unavailable_service));

                                    Button no_button = (Button) dialogView
                                            .findViewById(R.id.cancelTaxiNegativeButton);

                                    Button yes_button = (Button) dialogView
                                            .findViewById(R.id.cancelTaxiPositiveButton);
                                    yes_button.setText(getActivity().getString(R.string.ok));
                                    no_button.setVisibility(View.GONE);
                                    final AlertDialog alert = builder1.show();

                                    yes_button.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            alert.dismiss();
                                        }

                                    });

                                } else {
                                    if (Service.isNewAPIAvailable(getActivity())) //TO DRIVER CHOOSE FOR NEW API VERSIONS
                                    {
                                        if (estimated_cost_send != null) {
                                            if (estimated_cost_send.equalsIgnoreCase("-1.00") || estimated_cost_send.equalsIgnoreCase("0.00")) {
                                                estimated_cost_send = "";
                                            }
                                        }

                                        RegisterCallInfo callInfo = MapContainerFragment.getParamsForCall(1, estimated_cost_send);
                                        callInfo.setResultType(1);

                                        CallsHandler.sharedInstance(getActivity()).register(callInfo, new BaseServiceHandler.OnResultReadyListener<RegisterCallResult.RegisterCall_Response>() {
                                            @Override
                                            public void onResultReady(RegisterCallResult.RegisterCall_Response result, int errorCode, int errorSubCode) {
                                                error_code_seven = 0;
                                                final int id = result.getId();
                                                Log.i("CALL ID IS:", String.valueOf(id));
                                                generic_call_id = id;
                                                // The null check keeps a late answer from failing
                                                // after the dialog is already gone.
                                                if (getDialog() != null)
                                                    getDialog().dismiss();
                                            }
                                        });

                                    }

                                    else //TO DRIVER CHOOSE FOR OLD API VERSION
                                    {
                                        new Loader().execute();
                                    }
                                }
                            }

                        }
                    }
                }

            }
        });


        //GET COST///////////////////////

        if (des_longitude != 0 && des_latitude != 0) {
            // With a destination the chain starts with the Mapbox route. Without one the
            // confirmation texts are filled at once and the cost row is hidden.
            get_distance_MAP();
        }else {
            go_to_second_screen(false, "");
        }


        // Starts with the local cash-only payment types and keeps the row hidden until the server
        // answers with its own list.
        paymentMethodSpinner = (Spinner) rootView.findViewById(R.id.payment_method);
        paymentMethodSpinner.setAdapter(
                new ArrayAdapter<>(
                        getActivity(),
                        android.R.layout.simple_list_item_1,
                        PaymentType.getCashOnlyPaymentTypes(getActivity())
                )
        );



        // Both buttons stay disabled, and the loader blocks the screen, until the payment-info
        // request answers or fails.
        confirm_button.setEnabled(false);
        cancel_button.setEnabled(false);
        paymentMethodSpinner.setSelection(0);
        rootView.findViewById(R.id.payment_method_ll).setVisibility(View.GONE);

        loader.setTitle(getResources().getString(R.string.sending_request));
        loader.setMessage("");
        loader.show();

        // Asks for the payment types available at the pickup (passed as microdegree integers).
        // When the answer lists any, they replace the spinner contents and the first one is
        // selected. Either way the buttons are then enabled.
        Service.checkPaymentInfo(
                getActivity(),
                -1,
                CallDataHandler.pick_up_lat_int(getActivity()),
                CallDataHandler.pick_up_long_int(getActivity()),
                new BaseServiceHandler.OnResultReadyListener<ClientPaymentInfoResult.ClientPaymentInfo>() {
                    @Override
                    public void onResultReady(ClientPaymentInfoResult.ClientPaymentInfo result,
                                              int errorCode,
                                              int errorSubCode) {
                        loader.dismiss();
                        if (result != null &&
                                result.getPaytypes() != null &&
                                result.getPaytypes().length > 0) {

                            rootView.findViewById(R.id.payment_method_ll)
                                    .setVisibility(View.VISIBLE);
                            paymentMethodSpinner.setAdapter(
                                    new ArrayAdapter<>(
                                            getActivity(),
                                            android.R.layout.simple_list_item_1,
                                            result.getPaytypes()
                                    )
                            );
                            paymentMethodSpinner.setSelection(0);

                        }
                        confirm_button.setEnabled(true);
                        // On success the dialog itself also becomes cancelable by back or an
                        // outside tap.
                        getDialog().setCancelable(true);
                        cancel_button.setEnabled(true);
                    }

                    @Override
                    public boolean onFailure(String errorMessage, String errorDetails, int errorCode) {
                        loader.dismiss();
                        confirm_button.setEnabled(true);
                        // The dialog stays non-cancelable, but its cancel button works.
                        cancel_button.setEnabled(true);
                        return super.onFailure(errorMessage, errorDetails, errorCode);
                    }
                }
        );



        // Returning true consumes every touch on the content, so taps do not pass through to views
        // behind the dialog.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume all touches on the dialog content
                return true;
            }
        });

        return rootView;
    }

    /**
     * The Mapbox MapView needs each lifecycle event forwarded to it; these overrides pass them on
     * after the fragment's own handling.
     */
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
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Adds the fade animation style to the dialog window.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;
        return dialog;
    }


    /**
     * Fetches the fare for the route and then calls go_to_second_screen with it.
     * total_distance_value is in metres, as text with a dot decimal separator. The new API gets it
     * in kilometres: "12345.6" becomes 12.3456. The legacy request sends the raw string.
     */
    public void get_cost(String total_distance_value) {

        if (Service.isNewAPIAvailable(getActivity())) {

            CostRequest costRequest = new CostRequest();
            // Pickup is stored in microdegrees, so it is scaled back to degrees: 37983809 becomes
            // 37.983809.
            costRequest.setStartLat(CallDataHandler.pick_up_lat_int(getActivity()) * Math.pow(10, -6));
            costRequest.setStartLng(CallDataHandler.pick_up_long_int(getActivity()) * Math.pow(10, -6));
            costRequest.setEndLat(des_latitude);
            costRequest.setEndLng(des_longitude);
            costRequest.setDistance(Double.parseDouble(total_distance_value) / 1000);

            CallsHandler.sharedInstance(getActivity()).cost(costRequest, new BaseServiceHandler.OnResultReadyListener<CostResult.Cost_Response>() {
                @Override
                public void onResultReady(CostResult.Cost_Response result, int errorCode, int errorSubCode) {
                    // An error answer carries no cost: it is a failed request.
                    if (result == null) {
                        onFailure(null, null, errorCode);
                        return;
                    }


                    // Rounds to cents: 12.345 becomes 1234.5, Math.round gives 1235, and the
                    // result is 12.35.
                    double rounded = Math.round(result.getCost() * 100d);
                    rounded = rounded / 100d;

                    // Locale.US keeps a dot separator, so the "-1.00" and "0.00" checks elsewhere
                    // match regardless of device locale.
                    estimated_cost_send = String.format(Locale.US, "%.2f", rounded);
                    loader.dismiss();
                    confirm_can_clicked = true;

                    // A fare of -1 or 0 means none: the cost row is shown without a value, and
                    // only a positive fare is passed on as text.
                    if ((result.getCost() == -1) || (result.getCost() == 0)) {
                        go_to_second_screen(true, "");
                    } else {
                        go_to_second_screen(true, String.valueOf(rounded));
                    }
                }

                @Override
                public boolean onFailure(String errorMessage, String errorDetails, int errorCode) {
                    // A failed cost request still finishes the chain, with the cost row hidden.
                    loader.dismiss();
                    Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    go_to_second_screen(false, "");
                    return super.onFailure(errorMessage, errorDetails, errorCode);
                }
            });


        } else {


            JSONObject send_cost_json = new JSONObject();
            try {
                // The legacy cost request goes out as a GET query built from this JSON object. The
                // first '&' of the converted string is changed to '?' so it forms the query part
                // of the URL.
                send_cost_json.put("tp", "cost_json");
                send_cost_json.put("startX", CallDataHandler.pick_up_long_int(getActivity()));
                send_cost_json.put("startY", CallDataHandler.pick_up_lat_int(getActivity()));
                send_cost_json.put("calltype", "call");
                send_cost_json.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
                // The destination is sent as whole microdegrees, truncated by the long cast:
                // 23.7275388 becomes "23727538".
                send_cost_json.put("endX", String.format("%d", (long) (des_longitude * 1E6)));
                send_cost_json.put("endY", String.format("%d", (long) (des_latitude * 1E6)));
                send_cost_json.put("dist", total_distance_value);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (null != send_cost_json.toString()) {

                String cost_json_params = JsonParamsToString
                        .convertToString(send_cost_json);

                cost_json_params = cost_json_params.replaceFirst("&", "?");

                String cost_json = String.format(Locale.US, "%s%s",
                        ServerSettingHandler.web_server_url(getActivity()),
                        ServerSettingHandler.postfix_url(getActivity()))
                        + cost_json_params;

                // The shared loader shows while the cost request runs; every branch below
                // dismisses it.
                loader.setTitle(getResources().getString(R.string.calculating_cost));
                loader.setMessage(getResources().getString(R.string.wait_while_loading2));
                loader.show();
                StringRequest jsr = new StringRequest(Request.Method.GET,
                        cost_json, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response_cost) {
                        Log.i("IQTaxi", "Cost response: " + response_cost);

                        JSONObject cost_obj = null;
                        try {

                            cost_obj = new JSONObject(response_cost);
                            String estimated_cost = cost_obj
                                    .getString("cost");
                            // minCost comes from the embedded "Info" JSON text. It falls back to a
                            // fixed 3.44 when that object or key is missing.
                            try {
                                JSONObject info_obj = new JSONObject(cost_obj.getString("Info"));
                                minCost = info_obj.getDouble("minCost");
                            } catch (Exception e) {
                                minCost = 3.44;
                            }
                            // The range percentages default to 20 each when missing. A negative
                            // one turns the displayed fare into "-1", which go_to_second_screen
                            // treats as no fare.
                            try {
                                minPercentCost = new JSONObject(cost_obj.getString("Info")).getDouble("Price_MIN_Range");
                                maxPercentCost = new JSONObject(cost_obj.getString("Info")).getDouble("Price_MAX_Range");
                                if (minPercentCost < 0 || maxPercentCost < 0) {
                                    estimated_cost = "-1";
                                }
                            }catch (Exception e){
                                minPercentCost = 20;
                                maxPercentCost = 20;
                            }

                            // The value sent later is always the raw "cost" string, even when the
                            // displayed value was forced to "-1".
                            estimated_cost_send = cost_obj.getString("cost");
                            loader.dismiss();
                            confirm_can_clicked = true;

                            // The comma form is checked too, because the server may format the
                            // fare with a decimal comma.
                            if ((estimated_cost.equalsIgnoreCase("-1.00")) || (estimated_cost.equalsIgnoreCase("0.00")) || estimated_cost.equalsIgnoreCase("-1,00")) {
                                go_to_second_screen(true, "");
                            } else {
                                go_to_second_screen(true, estimated_cost);
                            }

                        } catch (Exception e) {
                            loader.dismiss();
                            // A malformed answer enables the cancel button and ends the chain with
                            // the cost row hidden.
                            can_cancel = true;
                            // An answer without a cost is a failed request.
                            Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            go_to_second_screen(false, "");

                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("IQTaxi", "Appointment response error: " + error);
                        loader.dismiss();
                        Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        go_to_second_screen(false, "");
                    }
                });

                queue_request.add(jsr);

            }
        }
    }

    /**
     * Fallback distance lookup through the Google Distance Matrix web service, used when the
     * Mapbox route fails. It takes the pickup from CallDataHandler in microdegrees and the
     * destination in degrees, and passes the distance in metres straight to get_cost. This path
     * skips the nearby-taxi step, so the wait time stays as it came in the arguments.
     */
    public void get_distance() {

        String temp_lang = LangTools.getLangToSend(getActivity());
        double des_lat_d = des_latitude;
        double des_lng_d = des_longitude;

        double my_lat_d = CallDataHandler.pick_up_lat_int(getActivity()) / Math.pow(10, 6);
        double my_lng_d = CallDataHandler.pick_up_long_int(getActivity()) / Math.pow(10, 6);

        Log.i("IQTaxi", "my_lat_d: " + my_lat_d
                + " my_lng_d: " + my_lng_d
                + " des_lat: " + des_lat_d
                + " des_lng: " + des_lng_d);


        // Slot 0 gets the distance in metres, slot 1 the distance text and slot 2 the duration
        // text; only slot 0 is used for the cost.
        final String[] get_data = new String[5];

        JSONObject send_get_km_json = new JSONObject();

        try {
            // Origins and destinations are "lat,lng" pairs, as the Distance Matrix service
            // expects. The language is the app's current send language.
            send_get_km_json.put("sensor", "false");
            send_get_km_json.put("language", temp_lang);
            send_get_km_json.put("destinations", des_lat_d + ","
                    + des_lng_d);
            send_get_km_json.put("origins", my_lat_d + ","
                    + my_lng_d);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null != send_get_km_json.toString()) {

            String params_to_send = JsonParamsToString
                    .convertToString(send_get_km_json);

            params_to_send = params_to_send.replaceFirst("&", "?");

            String params_to_send_final = getResources().getString(R.string.distance_url) + "maps/api/distancematrix/json"
                    + params_to_send;

            String google_server_key = "";
            if (isAdded()) {
                JSONObject user_profile = (UserProfileHandler.user_profile(getActivity()));
                try {
                    if (user_profile.has("google_key")) {
                        google_server_key = user_profile.getString("google_key");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
            // The URL with a key replaces the one without only when the profile supplies a
            // non-empty google_key.
            if (null != google_server_key) {
                if (!google_server_key.equalsIgnoreCase("")) {
                    google_server_key = "&key=" + google_server_key;
                    params_to_send_final = getResources().getString(R.string.distance_url) + "maps/api/distancematrix/json" + params_to_send + google_server_key;
                    Log.i("IQTaxi", "with api key");
                } else {
                    Log.i("IQTaxi", "with no api key");

                }
            } else {
                Log.i("IQTaxi", "with no api key");

            }
            Log.i("IQTaxi", "Distance URL params: " + params_to_send);
            JsonObjectRequest jsr = new JsonObjectRequest(Request.Method.GET,
                    params_to_send_final, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response_get_km) {

                            try {

                                // Only the first row and first element are read, matching the
                                // single origin and single destination sent.
                                JSONObject obj = response_get_km.getJSONArray("rows")
                                        .getJSONObject(0).getJSONArray("elements")
                                        .getJSONObject(0).getJSONObject("distance");
                                JSONObject obj2 = response_get_km.getJSONArray("rows")
                                        .getJSONObject(0).getJSONArray("elements")
                                        .getJSONObject(0).getJSONObject("duration");
                                get_data[0] = (obj.get("value")).toString();
                                get_data[1] = (obj.get("text")).toString();
                                get_data[2] = (obj2.get("text")).toString();
                                Log.d("RouteCostTask", "Value: " + get_data[0]
                                        + ", Kilometers: " + get_data[1]
                                        + ", Estimated timie: " + get_data[2]);

                                // A response without that path throws here, and no cost or
                                // confirmation text follows.
                                get_cost(get_data[0]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // With no route distance the cost is asked for the pickup and destination alone.
                    get_cost("0");
                }
            });
            queue_request.add(jsr);

        }
    }

    /**
     * Fills the confirmation texts and ends the loading chain. The parameter can_cancel, which
     * shadows the field, decides whether the cost row is shown. tag is the fare text: empty for no
     * fare, "-1" for a negative range, or a number with dot or comma. The method always sets the
     * field can_cancel to true, which enables the cancel button.
     */
    public void go_to_second_screen(Boolean can_cancel, String tag) {

        String approx_time;
        // approximate_time_of_nearest_taxi is "" (no estimate) or whole minutes. At 19 or more
        // minutes the label is "20+". Below that it shows a two-minute
        // window, so 5 becomes "5 ~ 7".
        if (approximate_time_of_nearest_taxi.equals("")) {
            // No nearest-taxi estimate was sent.
            approx_time = "-";
        } else if (Integer.parseInt(approximate_time_of_nearest_taxi) >= 19) {
            approx_time = "20+";
        } else {
            approx_time = String.format(Locale.US, "%s ~ %s", Integer.parseInt(approximate_time_of_nearest_taxi), Integer.parseInt(approximate_time_of_nearest_taxi) + 2);
        }

        // Wait time, then "taxis / passengers", both with values highlighted in white by
        // formatConfirmation.
        confirm_taxi_number_text.setText(formatConfirmation(getString(R.string.time_approximate_for_taxi), approx_time,R.color.white));
        String taxi = Numbers_taxis.toString();
        String pass = Numbers_passengers.toString();

        confirm_taxi_passengers_text.setText(formatConfirmation2(getString(R.string.confirm_taxi_pass_taxis) + " ", taxi, getString(R.string.confirm_taxi_pass_pass), pass,R.color.white));

        if((estTime != null)&&(!estTime.equals(""))){
            confirm_taxi_esttime_text.setText(formatConfirmation(getString(R.string.estimated_route_time), estTime, R.color.white));
        }

        if (can_cancel) {
            confirm_taxi_cost_text.setVisibility(View.VISIBLE);
            // One decimal, rounded away from zero: 15.96 becomes "16.0" and 16.01 becomes "16.1".
            DecimalFormat decim = new DecimalFormat("0.0");
            decim.setRoundingMode(RoundingMode.UP);
            if ((tag != null) && (!tag.equals(""))) {
                // A decimal comma from the server becomes a dot so parseDouble accepts it.
                tag = tag.replace(',', '.');
                if (!tag.equals("-1")) {
                    // With both percentages zero the single fare is shown. Since the fields are
                    // static, this depends on what the last legacy cost answer set, and they are 0
                    // only if no legacy answer ever set them.
                    if ((minPercentCost ==0) && (maxPercentCost==0)) {
                        confirm_taxi_cost_text.setText(formatConfirmation(getResources().getString(R.string.confirm_taxi_cost) + " ", tag + " " + ServerSettingHandler.currency(getActivity()),R.color.white));
                    }else {
                        // The lower end is the fare less minPercentCost percent, but never below
                        // the static minCost. The upper end is the fare plus maxPercentCost
                        // percent. With fare 20, 20% each and minCost 3.44 this gives "16.00 ~
                        // 24.00". With fare 3 it gives "3.44 ~ 3.60".
                        double minCost = Double.parseDouble(tag);
                        if (Double.parseDouble(tag) > CallTaxiDialogFragment.minCost){
                             minCost = Double.parseDouble(decim.format(Double.parseDouble(tag) - (Double.parseDouble(tag) * (minPercentCost * 0.01))).replace(',','.'));
                        }
                        if (minCost<CallTaxiDialogFragment.minCost){
                            minCost = CallTaxiDialogFragment.minCost;
                        }
                        double maxCost = Double.parseDouble(decim.format(Double.parseDouble(tag) + (Double.parseDouble(tag) * (maxPercentCost * 0.01))).replace(',','.'));
                        // Locale.getDefault is used here, so the range may show a decimal comma on
                        // some devices.
                        tag = String.format(Locale.getDefault(), "%.2f ~ %.2f", minCost, maxCost);
                        confirm_taxi_cost_text.setText(formatConfirmation(getResources().getString(R.string.confirm_taxi_cost) + " ", tag + " " + ServerSettingHandler.currency(getActivity()),R.color.white));
                    }

                }
            }
            if (confirm_taxi_cost_text.getText().equals(null) || confirm_taxi_cost_text.getText().equals("")) {
                confirm_taxi_cost_text.setVisibility(View.GONE);
            }
        } else {
            confirm_taxi_cost_text.setVisibility(View.GONE);
        }

        // Resets the confirm state and label to "place call" after any earlier driver-choice
        // label.
        confirm_button_state = 2;

        confirm_button.setText(getResources().getText(R.string.place_call));

        this.can_cancel = true;

    }

    /**
     * Routes the flow once the dialog closes. A nearest call (call_type 0) either puts the map
     * container into waiting mode, with mode 2 for nearest-with-favorites and 0 otherwise, or
     * restores its default mode when no call was confirmed. A driver-choice call opens
     * DriverChooseFragment while can_leave is true, and otherwise falls back to the map container.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (call_type == 0) {
            // The map container is looked up by tag and cast; the flow needs a
            // MapContainerFragment under "map_container_fragment".
            Fragment map_frag = getFragmentManager().findFragmentByTag("map_container_fragment");

            if (will_call_taxi) {
                if (map_frag != null) {
                    // The fare handed to the map container is never null: null, "-1.00" and "0.00"
                    // all become "".
                    if (estimated_cost_send == null) {
                        estimated_cost_send = "";
                    }else if((estimated_cost_send.equalsIgnoreCase("-1.00")) || (estimated_cost_send.equalsIgnoreCase("0.00"))){
                        estimated_cost_send = "";
                    }
                    if (isFavorite && isNearest){
                        ((MapContainerFragment) map_frag).change_to_waiting_taxi_mode(2, estimated_cost_send);
                    }else {
                        ((MapContainerFragment) map_frag).change_to_waiting_taxi_mode(0, estimated_cost_send);
                    }
                } else {

                    Log.i("IQTaxi", "map_frag is null");
                }
            } else {
                if (map_frag != null) {
                    ((MapContainerFragment) map_frag).restore_to_default_mode();
                }
            }
            Log.i("IQTaxi", "Dismissed");
        } else {
            if (can_leave) {
                // The driver list gets the registered call id and, when favorites were loaded, the
                // favorite driver ids. It opens full-screen under the tag
                // "call_taxi_dialog_fragment".
                driver_bundle = new Bundle();
                driver_bundle.putInt("callID", generic_call_id);
                if ((driver_ids != null) && (driver_ids.size() != 0)) {
                    driver_bundle.putIntegerArrayList("favorites", driver_ids);
                }

                DriverChooseFragment f = new DriverChooseFragment();
                f.setArguments(driver_bundle);
                f.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                f.show(getFragmentManager(), "call_taxi_dialog_fragment");

            } else {
                Fragment map_frag = getFragmentManager().findFragmentByTag("map_container_fragment");

                if (will_call_taxi) {
                    if (map_frag != null) {
                        ((MapContainerFragment) map_frag).change_to_waiting_taxi_mode();
                    } else {

                        Log.i("IQTaxi", "map_frag is null");
                    }
                } else {
                    if (map_frag != null) {
                        ((MapContainerFragment) map_frag).restore_to_default_mode();
                    }
                }
                Log.i("IQTaxi", "Dismissed");
            }


        }
    }

    /**
     * With a destination, requests a route from pickup to destination and leaves drawing to
     * get_route. Without one, it places the pickup marker and zooms to level 15 on it.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        mapboxMap.getUiSettings().setCompassEnabled(false);

        if ((des_longitude != 0) && (des_latitude != 0)){

            // The route service takes each point as "longitude,latitude", separated by ';'.
            String build = getResources().getString(R.string.map_route)
                    + pick_longitude + "," + pick_latitude
                    + ";"
                    + des_longitude + "," + des_latitude
                    + ".json?access_token="
                    + ServerSettingHandler.mapBoxToken(getActivity())
                    + "&alternatives="
                    + "false" + "&steps=" + "false";

            // A separate queue is used here, not queue_request, so the map's route request runs
            // apart from the cost chain.
            RequestQueue queue = Volley.newRequestQueue(getActivity());
            queue.start();

            get_route(build, queue, mapboxMap);

        }else{

            locationOne = new LatLng(pick_latitude, pick_longitude);

            if (isAdded()) {
                flagBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker);
            }
            IconFactory iconFactory = IconFactory.getInstance(getActivity());
            // The marker bitmap is scaled to 80 x 140 px. A bounds built from one point twice has
            // that point as its center.
            Icon redIcon = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap2, 80, 140, false));



            mapboxMap.addMarker(new MarkerOptions()
                    .position(locationOne)
                    .icon(redIcon));

            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLngBounds.Builder()
                    .include(new LatLng(pick_latitude, pick_longitude))
                    .include(new LatLng(pick_latitude, pick_longitude))
                    .build().getCenter(), 15));

        }
    }

    /**
     * Every "%s" in text becomes a bold span with a color attribute and a value, both as
     * placeholders. String.format then fills in the color as hex and the value. Example: "Start:
     * %s" gives "Start: <b><font color="#000000">Main St</font></b>" for black. text must hold at
     * most one "%s", since only two arguments are given.
     */
    private Spanned formatConfirmation(String text, String clickable,int color) {
        text = text.replace("%s", "<b><font color=\"%s\">%s</font></b>");
        return Html.fromHtml(String.format(Locale.US, text, TextUtils.colorToHEXString(getActivity().getResources().getColor(color)), clickable));
    }


    /**
     * Two labels, each formatted as in formatConfirmation with its own value and the same color,
     * are joined with no separator.
     */
    private Spanned formatConfirmation2(String text, String clickable,String text1, String clickable1,int color) {
        text = text.replace("%s", "<b><font color=\"%s\">%s</font></b>");
        text1 = text1.replace("%s", "<b><font color=\"%s\">%s</font></b>");
        return Html.fromHtml(String.format(Locale.US, text, TextUtils.colorToHEXString(getActivity().getResources().getColor(color)), clickable)+String.format(Locale.US, text1, TextUtils.colorToHEXString(getActivity().getResources().getColor(color)), clickable1));
    }

    /**
     * The formatted text and second are joined with a space and then filled with the color and
     * value. The only placeholders come from text, so second must contain no "%s".
     */
    private Spanned formatUnderline(String text, String clickable, int color, String second) {
        text = text.replace("%s", "<b><font color=\"%s\">%s</font></b>");
        second = text + " " + second;
        return Html.fromHtml(String.format(Locale.US, second, TextUtils.colorToHEXString(getActivity().getResources().getColor(color)), clickable));


    }

    /**
     * Old-API call registration, run off the main thread because postJsonObject blocks on the
     * network. It sends the stored call from MapContainerFragment.store_call with the fare. When
     * error_code is 0 it keeps the returned call id and dismisses the dialog; any other answer
     * leaves the dialog open.
     */
    class Loader extends AsyncTask<Void, Void, JSONObject> {

        ProgressDialog dialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected JSONObject doInBackground(Void... params) {

            String url = String.format(Locale.US, "%s%s",
                    ServerSettingHandler.web_server_url(getActivity()),
                    ServerSettingHandler.postfix_url(getActivity()))
                    + "?calltype=call_v2";

            // As elsewhere, a "-1.00" or "0.00" fare is sent as an empty string.
            if (null != estimated_cost_send) {
                if ((estimated_cost_send.equalsIgnoreCase("-1.00")) || (estimated_cost_send.equalsIgnoreCase("0.00"))) {
                    estimated_cost_send = "";
                }
            }
            return postJsonObject(url, MapContainerFragment.store_call(1, estimated_cost_send));
        }


        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            JSONObject send_call_obj = result;


            if (send_call_obj != null) {
                int error_code;
                try {

                    // Only error code 0 continues. For that case the id is read from
                    // result.callid, and the dismissal lets onDismiss open the driver list.
                    error_code = send_call_obj.getInt("error_code");


                    if (error_code == 0) {
                        error_code_seven = 0;
                        JSONObject inner_obj = null;
                        inner_obj = send_call_obj.getJSONObject("result");

                        Integer call_id;


                        call_id = inner_obj.getInt("callid");


                        Log.i("CALL ID IS:", String.valueOf(call_id));
                        generic_call_id = call_id;
                        CallTaxiDialogFragment.this.getDialog().dismiss();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Sends jsonObject as a UTF-8 JSON body in a blocking POST and parses the reply as JSON. It
     * returns null when the request fails, the body is empty, or the body is not a JSON object. It
     * must not run on the main thread.
     */
    public JSONObject postJsonObject(String url, JSONObject jsonObject) {
        InputStream inputStream = null;
        String result = "";
        try {
            HttpClient client = new DefaultHttpClient();

            HttpPost httpPost = new HttpPost(url);
            System.out.println(url);

            String json = "";

            json = jsonObject.toString();
            System.out.println(json);

            StringEntity se = new StringEntity(json, "UTF-8");

            se.setContentType("application/json");
            httpPost.setEntity(se);

            // Execute the POST request and read the response body
            inputStream = client.execute(httpPost).getEntity().getContent();


            if (inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
        }

        JSONObject to_return = null;
        try {
            to_return = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return to_return;
    }

    /**
     * Reads the whole stream as lines and joins them with the line breaks removed. The reader uses
     * the platform default charset, and the stream is closed only after a full read.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * Animates the map wrapper to the given location, which needs mapWrapper set by
     * onMapReady(MapWrapper). The zoom is 16 when the configured server id is "45" or "57" and 8
     * for any other. A null location only reaches the debug call, which prints nothing.
     */
    public void center_map_on_my_location(Location l) {

        if (l != null) {
            com.google.android.gms.maps.model.LatLng my_latlng = new com.google.android.gms.maps.model.LatLng(
                    l.getLatitude(), l.getLongitude());

            int zoom_num;
            if ((getResources().getString(R.string.server_id)
                    .equals("45"))
                    || (getResources().getString(R.string.server_id)
                    .equals("57"))) {
                zoom_num = 16;
            } else {
                zoom_num = 8;
            }
            mapWrapper.animateCamera(my_latlng, zoom_num, 0f, 0f,
                    new MapWrapper.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            mapWrapper.getCameraPosition();
                            debug("Updated address text on finish zooming");
                        }

                        @Override
                        public void onCancel() {
                            mapWrapper.getCameraPosition();
                            debug("Updated address text on cancel zooming");
                        }
                    });

        } else {
            debug("Not yet got my Location");
        }

    }

    /**
     * Map-wrapper variant of map setup. It centers on the pickup and adds the pickup and
     * destination markers, both the same flag scaled to 80 x 80 and centered on their point. It
     * then fits both into view with 200 px padding, builds a Mapbox driving directions client into
     * the client field, and turns on the my-location layer without its button.
     */
    public void onMapReady(MapWrapper map) {
        mapWrapper = map;
        mapWrapper.getUiSettings().setCompassEnabled(false);

        float pick_lat_f = (float) pick_latitude;
        float pick_lng_f = (float) pick_longitude;

        // The pickup is narrowed to float before being used for the camera and marker positions.
        mapWrapper.animateCamera(new com.google.android.gms.maps.model.LatLng(pick_lat_f, pick_lng_f));

        if (isAdded()) {
            flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.me_flag);
        }
        int height = 80;
        int width = 80;

        Bitmap smallMarker = Bitmap.createScaledBitmap(flagBitmap, width, height, false);

        MapWrapperMarker myMarker = mapWrapper.addMarker(new MapWrapperMarkerOptions()
                .position(new com.google.android.gms.maps.model.LatLng(pick_lat_f, pick_lng_f))
                .icon(smallMarker).anchor(.5f, .5f));

        if (isAdded()) {
            flagBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.me_flag);
        }
        int height2 = 80;
        int width2 = 80;

        double des_lat_d = des_latitude;
        double des_lng_d = des_longitude;

        Bitmap smallMarker2 = Bitmap.createScaledBitmap(flagBitmap2, width2, height2, false);

        MapWrapperMarker destMarker = mapWrapper.addMarker(new MapWrapperMarkerOptions()
                .position(new com.google.android.gms.maps.model.LatLng(des_lat_d,
                        des_lng_d))
                .icon(smallMarker2)
                .anchor(.5f, .5f));


        com.google.android.gms.maps.model.LatLngBounds.Builder builder =
                new com.google.android.gms.maps.model.LatLngBounds.Builder();

        builder.include(myMarker.getPosition());
        builder.include(destMarker.getPosition());


        com.google.android.gms.maps.model.LatLngBounds bounds = builder.build();

        // The bounds hold only the two marker positions, so both markers fit on screen with 200 px
        // of padding.
        mapWrapper.animateCamera(bounds, 200);


        final Waypoint origin = new Waypoint(pick_longitude,pick_latitude);
        final Waypoint end = new Waypoint(des_longitude,des_latitude);

         client = new MapboxDirections.Builder()
                .setAccessToken(ServerSettingHandler.mapBoxToken(getActivity()))
                .setOrigin(origin)
                .setDestination(end)
                .setProfile("mapbox.driving")
                .build();


        if (isAdded()) {
            manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
        }
        if (manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                }
            }, 3000);
        }
        mapWrapper.setMyLocationEnabled(true);
        mapWrapper.getUiSettings().setMyLocationButtonEnabled(false);

        // The menu button and logo are raised above the map view so they stay visible and
        // clickable.
        menu.bringToFront();
        logo.bringToFront();

    }


    private static void debug(String format, Object... args) {
        // Debug output is disabled
    }

    /**
     * Draws a Mapbox Directions response on the map. It reads routes[0].geometry.coordinates as
     * [longitude, latitude] pairs into a green 3 px polyline. It then places the pickup marker (80
     * x 140) and the destination marker (80 x 80) and frames the route. A request or parse error
     * draws nothing, not even the markers.
     */
    public void get_route(String url, RequestQueue queue, final MapboxMap mapboxMap) {
        JsonObjectRequest jsr = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONArray coors = response.getJSONArray("routes").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");

                    System.out.println("coors");
                    System.out.println(coors);

                    points = new LatLng[coors.length()];

                    for (int i = 0; i < coors.length(); i++) {
                        // Each coordinate pair is [lng, lat], so index 1 is the latitude.
                        double lat = coors.getJSONArray(i).getDouble(1);
                        double lng = coors.getJSONArray(i).getDouble(0);
                        points[i] = new LatLng(lat, lng);
                    }

                    PolylineOptions polyLine = new PolylineOptions();

                    polyLine.add(points);

                    polyLine.color(Color.parseColor("#5B965B"));
                    polyLine.width(3);

                    mapboxMap.addPolyline(polyLine);

                    // The route's bounding box is built by taking the min and max of latitude and
                    // longitude over all polyline points. hasData stays false for an empty route.
                    Double maxLat = null, minLat = null, maxLng = null, minLng = null;
                    boolean hasData = false, twoPoints = false;

                    if (polyLine != null && polyLine.getPoints() != null) {

                        List<LatLng> points = polyLine.getPoints();

                        if (points != null && points.size() == 2) twoPoints = true;
                        for (LatLng _l : points) {
                            maxLat = maxLat != null ? Math.max(_l.getLatitude(), maxLat) : _l.getLatitude();
                            minLat = minLat != null ? Math.min(_l.getLatitude(), minLat) : _l.getLatitude();
                            maxLng = maxLng != null ? Math.max(_l.getLongitude(), maxLng) : _l.getLongitude();
                            minLng = minLng != null ? Math.min(_l.getLongitude(), minLng) : _l.getLongitude();
                            hasData = true;
                        }
                    }

                    locationOne = new LatLng(pick_latitude, pick_longitude);
                    LatLng locationTwo = new LatLng(des_latitude, des_longitude);

                    if (isAdded()) {
                        flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.me_flag);
                        flagBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker);
                    }

                    final IconFactory iconFactory = IconFactory.getInstance(getActivity());
                    final Icon icon = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap, 80, 80, false));
                    final Icon icon2 = iconFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap2, 80, 140, false));

                    // The destination marker is added only for a non-zero destination; the pickup
                    // marker is always added.
                    if (des_longitude != 0 && des_latitude != 0) {
                        mapboxMap.addMarker(new MarkerOptions()
                                .position(locationTwo)
                                .icon(icon));
                    }

                    mapboxMap.addMarker(new MarkerOptions()
                            .position(locationOne)
                            .icon(icon2));

                    // With no route points there is no box to frame, so the camera stays where it
                    // is.
                    if (!hasData) return;
                    LatLngBounds bounds = new LatLngBounds.Builder()
                            .include(new LatLng(maxLat, maxLng)) // Northeast
                            .include(new LatLng(minLat, minLng)) // Southwest
                            .build();
                    // A two-point route is centered at zoom 13. Longer routes are fitted with
                    // padding of a quarter of the screen width: 1080 px gives 270 px on each side.
                    if (twoPoints) {
                        mapboxMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(bounds.getCenter(), 13));
                    } else {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int pxW = metrics.widthPixels;
                        int pxH = metrics.heightPixels;
                        int padding = (int) (pxW * 0.25);
                        mapboxMap.animateCamera(CameraUpdateFactory
                                .newLatLngBounds(bounds, padding));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        queue.add(jsr);
    }


    @Override
    public void onMapClick(LatLng point) {
    }

    /**
     * Loads the user's marked drivers and keeps only those whose mark type is 11. It records each
     * one's taxi number with its shift appended in favorites_taxis and its driver id in
     * driver_ids, which onDismiss passes to the driver list. Example: taxi 123 with shift "A"
     * gives "123A", and shift "" or " " gives "123". Both lists are replaced only when the answer
     * holds at least one driver.
     */
    public void get_favorites() {

        if (Service.isNewAPIAvailable(getActivity())) {


            DriversHandler.sharedInstance(getActivity()).getMarkedDrivers(new BaseServiceHandler.OnResultReadyListener<MarkedDriversResult.MarkedDrivers_Response>() {
                @Override
                public void onResultReady(MarkedDriversResult.MarkedDrivers_Response result, int errorCode, int errorSubCode) {
                    if (result.getDrivers().length > 0) {
                        int driverTaxiNo;
                        int driverID;
                        String firstName;
                        String lastName;
                        String shiftNum;

                        favorites_taxis = new ArrayList<>();
                        driver_ids = new ArrayList<>();


                        for (MarkedDriverInfo markedDriverInfo : result.getDrivers()) {
                            // Drivers with any other mark type are skipped.
                            if (markedDriverInfo.getMarkType().getId() == 11) {

                                driverTaxiNo = markedDriverInfo.getTaxiNo();
                                driverID = markedDriverInfo.getDriverId();
                                firstName = markedDriverInfo.getFirstName();
                                lastName = markedDriverInfo.getLastName();
                                if (markedDriverInfo.getTaxiShift().length() == 0 || (markedDriverInfo.getTaxiShift().equalsIgnoreCase(" "))) {
                                    shiftNum = "";
                                } else {
                                    shiftNum = markedDriverInfo.getTaxiShift();
                                }


                                favorites_taxis.add(driverTaxiNo + (shiftNum));
                                driver_ids.add(driverID);
                                // Finding a favorite makes can_leave true again, so a later
                                // dismissal can open the driver list.
                                can_leave = true;

                            }
                        }
                    }
                }

            });


        } else {

            // The legacy request is a GET to UserDriverFav.aspx on the web server. Its query is
            // built from this JSON, with the first '&' changed to '?'.
            JSONObject get_favorites = new JSONObject();
            try {
                get_favorites.put("tp", "get");
                get_favorites.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (null != get_favorites.toString()) {

                String favorites_params = JsonParamsToString
                        .convertToString(get_favorites);

                favorites_params = favorites_params.replaceFirst("&", "?");

                String get_favorites_url = String.format(Locale.US, "%s%s",
                        ServerSettingHandler.web_server_url(getActivity()), "UserDriverFav.aspx")
                        + favorites_params;

                JsonObjectRequest jsr = new JsonObjectRequest(Request.Method.GET,
                        get_favorites_url, null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject favorites_response) {

                                Log.i("IQTaxi", "Response of Call_Results: " + favorites_response);
                                try {
                                    // Only error code 0 with a non-empty drivers array changes the
                                    // lists; any other answer is only logged.
                                    if (favorites_response.getInt("error_code") == 0) {
                                        if (favorites_response.getJSONArray("drivers").length() > 0) {
                                            JSONArray get_results;
                                            get_results = favorites_response.getJSONArray("drivers");

                                            int driverTaxiNo;
                                            int driverID;
                                            String firstName;
                                            String lastName;
                                            String shiftNum;

                                            favorites_taxis = new ArrayList<>();
                                            driver_ids = new ArrayList<>();


                                            for (int i = 0; i < get_results.length(); i++) {
                                                if (get_results.getJSONObject(i).getInt("restrict_type") == 11) {

                                                    driverTaxiNo = (get_results.getJSONObject(i).getInt("TaxiNo"));
                                                    driverID = (get_results.getJSONObject(i).getInt("DriverID"));
                                                    firstName = (get_results.getJSONObject(i).getString("FName"));
                                                    lastName = (get_results.getJSONObject(i).getString("LName"));
                                                    if ((get_results.getJSONObject(i).getString("TaxiShift").length()) == 0 || (get_results.getJSONObject(i).getString("TaxiShift")).equalsIgnoreCase(" ")) {
                                                        shiftNum = "";
                                                    } else {
                                                        shiftNum = (get_results.getJSONObject(i).getString("TaxiShift"));
                                                    }


                                                    favorites_taxis.add(driverTaxiNo + (shiftNum));
                                                    driver_ids.add(driverID);
                                                    can_leave = true;

                                                }
                                            }
                                        }


                                    } else {
                                        Log.i("IQTaxi", getResources().getString(R.string.something_went_wrong));
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("IQTaxi", "Error Response: " + error);
                    }
                });
                // The request goes to favorites_request, which the favorites checkbox handler
                // creates just before calling this method.
                jsr.setTag("NOK");
                favorites_request.add(jsr);
            }
        }
    }

    /**
     * First step of the cost chain. It builds a Mapbox Directions URL from the pickup
     * (microdegrees scaled to degrees) to the destination, in "lng,lat;lng,lat" order, and hands
     * it to get_route_new with the pickup in degrees.
     */
    public void get_distance_MAP() {
        double des_lat_d = des_latitude;
        double des_lng_d = des_longitude;

        Log.i("OK1", String.valueOf(CallDataHandler.pick_up_lat_int(getActivity())));
        Log.i("OK2", String.valueOf(CallDataHandler.pick_up_long_int(getActivity())));

        double my_lat_d = CallDataHandler.pick_up_lat_int(getActivity()) / Math.pow(10, 6);
        double my_lng_d = CallDataHandler.pick_up_long_int(getActivity()) / Math.pow(10, 6);

        Log.i("IQTaxi", "my_lat_d: " + my_lat_d
                + " my_lng_d: " + my_lng_d
                + " des_lat: " + des_lat_d
                + " des_lng: " + des_lng_d);

        String build = getResources().getString(R.string.map_route)
                + my_lng_d + "," + my_lat_d
                + ";"
                + des_lng_d + "," + des_lat_d
                + ".json?access_token="
                + ServerSettingHandler.mapBoxToken(getActivity())
                + "&alternatives="
                + "false" + "&steps=" + "false";
        // Only the part of the URL before "?access_token=" is logged.
        Log.i("UR UR", build.substring(0, build.indexOf("?access_token=")));

        get_route_new(build, queue_request, my_lat_d, my_lng_d);
    }


    /**
     * Reads distance (metres) and duration (seconds) from the first route, builds the time text,
     * and passes the pickup and distance on to get_refreshed_estimated_time. A response with no
     * "code", a code other than "Ok", or a failed request falls back to get_distance.
     */
    public void get_route_new(String url, RequestQueue queue, final Double my_lat_d, final Double my_lng_d) {
        JsonObjectRequest jsr = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    if (!response.has("code")) {
                        get_distance();
                    } else if (!response.getString("code").equals("Ok")) {
                        get_distance();
                    } else {
                        JSONObject rr = response.getJSONArray("routes").getJSONObject(0);
                        double tKmm = rr.getDouble("distance");

                        DecimalFormat distanceFormatter = new DecimalFormat("#.#");
                        double tTime = rr.getDouble("duration");
                        int dur = (int) tTime;
                        String gauge_time_kilometers;

                        // Seconds are split into hours and whole minutes: 3725 s gives 1 hour and
                        // (3725 - 3600) / 60 = 2 minutes. Zero parts are left out, so 300 s gives
                        // " 5" plus the minutes label, with a leading space.
                        int hours = dur / 3600;
                        int min = (dur - (hours * 3600)) / 60;

                        String time = "";
                        if ((hours != 0)) {
                            time = hours + " " + getResources().getString(R.string.hours_mapbox);
                        }
                        if ((min != 0)) {
                            time = time + " " + min + " " + getResources().getString(R.string.minutes_mapbox);
                        }

                        // The display distance is in kilometres when the user's metric contains
                        // "k" and in miles otherwise, using 0.6213709712028503 miles per
                        // kilometre; it is only logged. 12345.6 m gives "12.3" km or "7.7" miles.
                        if (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase(Locale.getDefault()).contains("k")) {
                            gauge_time_kilometers = distanceFormatter.format(tKmm / 1000) + " " + getResources().getString(R.string.kiloms_mapbox);
                        } else {
                            gauge_time_kilometers = new DecimalFormat("#.#").format((tKmm / 1000) * 0.6213709712028503d) + " " + getResources().getString(R.string.miles_mapbox);

                        }

                        Log.d("RouteCostTask2", "Value: " + distanceFormatter.format(tKmm) + ", Kilometers: " + gauge_time_kilometers + ", Estimated timie: " + time);

                        // The distance is passed to the cost step as metres formatted "#.#", with a
                        // locale decimal comma turned into a dot for parseDouble.
                        get_refreshed_estimated_time(my_lng_d, my_lat_d, distanceFormatter.format(tKmm).replace(',', '.'));
                        // Set after the nearby request has been queued. Volley delivers answers
                        // later on the main thread, so estTime is in place when the cost step
                        // reaches go_to_second_screen.
                        estTime = time;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                get_distance();
            }
        });
        queue.add(jsr);
    }

    /**
     * Parameter order is (lng, lat). posX is the longitude and posY the latitude.
     */
    public void get_refreshed_estimated_time(double my_lng_d, double my_lat_d, final String estimated_distance) {

        // GPS data are sent in microdegrees

        int latitude_e6 = (int) (my_lat_d * Math.pow(10, 6));

        // The pickup is truncated to whole microdegrees and turned back into degrees, so both APIs
        // get at most six decimals: 37.98380967 becomes 37983809 and then 37.983809.
        int longitude_e6 = (int) (my_lng_d * Math.pow(10, 6));

        String tLatitude = String.valueOf(latitude_e6);
        String tLongitude = String.valueOf(longitude_e6);
        Double newLat = Double.parseDouble(tLatitude) * Math.pow(10, -6);
        Double newLng = Double.parseDouble(tLongitude) * Math.pow(10, -6);

        // Asks for nearby vehicles of the requested type to get the nearest taxi's wait, then
        // continues to get_cost. The vehicle type is car_type parsed as an int, or -1 when it is
        // not a number.
        if (Service.isNewAPIAvailable(getActivity())) {
            NearByRequest nearByRequest = new NearByRequest();
            nearByRequest.setLat(newLat);
            nearByRequest.setLng(newLng);

            try {
                nearByRequest.setVehType(Integer.parseInt(car_type));
            }catch (NumberFormatException e){
                nearByRequest.setVehType(-1);
                e.printStackTrace();
            }

            nearByRequest.setLang(LangTools.getLangToSend(getActivity()));
            nearByRequest.setReturnVehTypes(true);

            VehiclesHandler.sharedInstance(getActivity()).nearBy(nearByRequest, new BaseServiceHandler.OnResultReadyListener<NearByResult.NearBy_Response>() {
                @Override
                public void onResultReady(NearByResult.NearBy_Response result, int errorCode, int errorSubCode) {

                    // The answer re-enables confirm before the fare is known.
                    confirm_button.setEnabled(true);

                    DriverLocationInfo[] locations = result.getLocations();

                    if (locations.length != 0) {

                        // The first location's eta is in seconds and becomes whole minutes, with a
                        // floor of 1: 45 s gives 1 and 150 s gives 2. An empty list keeps the wait
                        // time from the arguments.
                        int mins = locations[0].getEta() / 60;
                        if (mins == 0) {
                            mins = 1;
                        }

                        approximate_time_of_nearest_taxi = String.valueOf(mins);
                    }
                    get_cost(estimated_distance);

                }

                @Override
                public boolean onFailure(String errorMessage, String errorDetails, int errorCode) {
                    // No taxis nearby shows a message in the cost row, enables cancel and disables
                    // confirm, and no fare is requested.
                    confirm_taxi_cost_text.setText(formatConfirmation(" "+getResources().getString(R.string.no_taxis_found),"",R.color.white));
                    can_cancel = true;
                    confirm_button.setEnabled(false);
                    return super.onFailure(errorMessage, errorDetails, errorCode);
                }
            });
        }
        else {

            // Legacy nearby query with up to 15 taxis. posX carries the longitude and posY the
            // latitude, both in microdegrees, with the type filter from car_type.
            String near_by_taxis_url = String.format(Locale.US, "%s%s",
                    ServerSettingHandler.web_server_url(getActivity()),
                    ServerSettingHandler.postfix_url(getActivity()))
                    + "?calltype=call&tp=near_json&token="
                    + UserProfileHandler.token(getActivity()) + "&posX="
                    + longitude_e6 + "&posY=" + latitude_e6+"&vehType="+car_type
                    + "&get_vehtypes=true&lang=" + LangTools.getLangToSend(getActivity()) + "&topCount=" + 15;

            System.out.println("REFRESH taxis: posX=" + latitude_e6 + " posY=" + longitude_e6 + " vehType=" + car_type);

            JsonObjectRequest jsr = new JsonObjectRequest(Request.Method.GET,
                    (near_by_taxis_url), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if ((response.has("Result"))) {
                        try {
                            // A Result containing "OK" uses the first taxi's estTime, in seconds,
                            // and computes minutes as in the new-API branch before the fare
                            // request. A Result containing "ERROR" ends the chain with the
                            // no-taxis message. Any other answer leaves the dialog unchanged.
                            if (response.getString("Result").contains("OK")) {

                                confirm_button.setEnabled(true);
                                int mins = (Integer.parseInt(response.getJSONArray("taxis").getJSONObject(0).getString("estTime"))) / 60;
                                if (mins == 0) {
                                    mins = 1;
                                }
                                approximate_time_of_nearest_taxi = String.valueOf(mins);
                                get_cost(estimated_distance);
                            } else if (response.getString("Result").contains("ERROR")) {
                                confirm_taxi_cost_text.setText(formatConfirmation(" "+getResources().getString(R.string.no_taxis_found),"",R.color.white));
                                can_cancel = true;
                                confirm_button.setEnabled(false);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Debug output is off, so a failed nearby request ends the chain without any
                    // change on screen.
                    debug("Error Response: " + error);
                }

            });
            jsr.setTag("get_near_by_taxis");
            queue_request.add(jsr);
        }
    }

    /**
     * Spinner adapter for Favorite entries. It shows each entry's description and, for non-GENERAL
     * types, the type's icon. hasFavorites is fixed from the array length when the adapter is
     * built.
     */
    public static class FavoritesAdapter extends SpinnerAdapter<Favorite> {

        private final boolean hasFavorites;

        public FavoritesAdapter(Context context, Favorite[] favoritesList) {
            super(context, favoritesList);
            hasFavorites = favoritesList.length > 0;
        }

        @Override
        protected Spanned title(Context context) {
            return Html.fromHtml(context.getString(R.string.favorites));
        }

        @Override
        protected void modifyViewForItem(View view, Favorite favorite, int position) {
            TextView descriptionText = (TextView) view.findViewById(R.id.favoritesCellTextView);
            ImageView typeImage = (ImageView) view.findViewById(R.id.favoritesCellImageView);
            descriptionText.setText(favorite.getDescription());
            // GENERAL favorites show no icon; every other type shows the drawable of its type.
            if (favorite.getType().equals(Favorite.FavoriteType.GENERAL)) {
                typeImage.setVisibility(View.GONE);
            } else {
                typeImage.setVisibility(View.VISIBLE);
                typeImage.setImageResource(favorite.getType().getDrawable());
            }
        }

        @Override
        protected View constructView(Context context, Favorite favorite, int position) {
            // Each row is inflated from favorites_cell with no parent, and modifyViewForItem fills
            // it.
            return LayoutInflater.from(context).inflate(R.layout.favorites_cell, null);
        }

        public boolean hasFavorites() {
            return hasFavorites;
        }

        /**
         * Tells the user there are no favorites, and the OK button runs onOk when one is given.
         */
        public void showNoFavoritesAlert(final Runnable onOk) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.favorites);
            builder.setMessage(R.string.favorites_do_not_exist);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onOk != null) {
                        onOk.run();
                    }
                }
            });
            builder.create().show();
        }

        /**
         * Placeholder entry with an empty description and GENERAL type, so its row shows no icon.
         * It is an inner class and needs an adapter instance to be created.
         */
        public class EmptyFavorite extends Favorite {
            public EmptyFavorite() {
                super("", Favorite.FavoriteType.GENERAL);
            }
        }
    }
}
