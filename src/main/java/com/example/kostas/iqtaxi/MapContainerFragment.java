/*
 * Holds the state of the map screen fragment for taxi calls: a static self-reference read through
 * getInstance, a five-value Mode that starts at NORMAL, timing and capacity constants, and fields
 * for views, nearby and coming taxis, call and driver details, timers and handlers. Static fields
 * are shared by every instance and outlive any single fragment. The accessors return the stored
 * lists themselves, and getMapPosition reads the live camera target of map_2.
 */
package com.example.kostas.iqtaxi;

import Adapters.ComingTaxisAdapter;
import PelteVex.Models.Payments.ClientPaymentInfoResult;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.model.LatLng;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;
import map.PolygonWrapper;

import objects.AreaType;
import objects.CallResult;
import objects.Campaign;
import objects.CarType;
import objects.City;
import objects.DriverType;
import objects.RouteInfo;
import objects.Taxi;
import objects.UserRank;
import org.json.JSONObject;
import tasks.GetCallDetailsTask;

import views.LocationSearchView;
import views.Slider;

/**
 * Implementing these four listener interfaces lets the fragment itself be passed wherever a
 * call-details, map-ready, slider-change or checkbox-change callback is expected.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener, Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener {


    /**
     * The screen states; the mode field declared below starts at NORMAL.
     */
    private enum Mode {
        NORMAL,
        EDIT_FAVORITES,
        WAITING_TAXI,
        CALLING_TAXI,
        COMING_TAXIS
    }

    public final static String ACTION_START_SERVICE = "START_SERVICE";
    /**
     * getInstance returns whatever is stored here, so callers get null until it is assigned.
     */
    private static MapContainerFragment _instance;
    private static final String TAG = "MapContainerFragment";
    protected static final long GEOCODE_TIMER_TIMEOUT = 750;
    /**
     * 1000 * 60 * 5 = 300000 milliseconds; the product is computed in int and fits well below the
     * int limit before it widens to long.
     */
    private static final long UNLOCK_MAP_DELAY = 1000 * 60 * 5; // 5 minutes
    /**
     * With these values MAX_PASSENGERS equals one car's capacity, which matches MAX_CARS = 1.
     */
    public static final int PEOPLE_PER_CAR = 4;
    public static final int MAX_PASSENGERS = 4;
    public static final int MAX_CARS = 1;
    /**
     * 1000 * 60 * 60 = 3600000, which is one hour in the same millisecond units as
     * UNLOCK_MAP_DELAY.
     */
    private static final long MAX_INCOMPLETE_CALL_DELAY = 1000 * 60 * 60;

    private final int SUCCESS = 0;
    /**
     * Static, so one selected car type is shared by all instances of this fragment.
     */
    private static String selected_car_type;

    /**
     * Being a set, adding an id that is already present leaves a single entry. The final reference
     * means the set is reused and never replaced.
     */
    private final HashSet<Long> notifiedMessages = new HashSet<>();
    /**
     * Static fields from here on belong to the class, not to one fragment, so their values survive
     * when a new instance is created.
     */
    public static RequestQueue queue_request;

    static SharedPreferences shared_preferences;


    static FragmentManager temp_fragment_manager;

    public static LinearLayout payOptions = null;

    View rootView;

    TextView taxis_summary_text, bottom_coming_driver_details,
            bottom_coming_car_details;
    ImageView destination_marker, bottom_bar_menu, bottom_coming_driver_photo, bottom_coming_car_photo, bottom_coming_view_close;
    FrameLayout popup_container;
    EditText address_by_passenger;
    ProgressBar coming_taxis_progressBar;
    LinearLayout bottom_coming_view, my_layout;
    RelativeLayout bottom_coming_view_driver,
            bottom_coming_view_car;

    Location my_location_global;

    /**
     * Unlike taxiNo, taxi_no has no initializer and is null until assigned.
     */
    String taxi_no;
    String taxiNo = "";
    String lic_no = "";
    String model = "";
    /**
     * -1 marks "no call" and "no driver" until real ids are stored.
     */
    int call_ID = -1;
    int driverID = -1;
    String driver_fname = "";
    String driver_lname = "";
    String driver_phone = "";
    String driver_image_url = "";
    String car_image_url = "";


    static String store_taxi_num = "";
    boolean moved_map = false;
    public boolean destinationError = false;


    /**
     * Starts as a non-null Location, so reads before the first fix don't need a null check.
     */
    Location lastLocation = new Location("");
    ArrayList<String> fnames;
    ArrayList<String> lnames;
    Integer last_id;
    Handler handlerStop;
    int max_lng;
    int max_lat;
    int min_lng;
    int min_lat;
    Loader load_async;
    ImageView iq_marker;
    Handler get_near_by_handler;
    private int lastMode = 0;

    Runnable runnableCode;
    MapWrapper map_2;
    ArrayList<Taxi> coming_taxi_array_list;
    ArrayList<Taxi> coming_taxi_array_list_new;
    ArrayList<String> coming_taxis_arrivated;
    MapWrapperMapFragment mapFragment;

    Handler taxi_positions_handler;
    boolean getting_taxi_positions = false;
    Integer getting_taxi_positions_counter;


    /**
     * Starting 10000 ms in the past means that, at creation, the elapsed time since the "last
     * move" already reads 10 seconds. Any threshold up to that counts as passed.
     */
    private long lastTimeMapMove = System.currentTimeMillis() - 10000;

    public MapContainerFragment() {

    }


    public static ProgressDialog loader;
    public static CheckBox visible_or_not;

    public static Button complete_call_pay_driver;
    public static Button complete_call_pay_app;
    Button complete_call_finish;
    Button complete_call_campaigns;

    /**
     * Several Boolean fields here and below have no initializer and are null. Unboxing one in a
     * condition before it is assigned throws NullPointerException, while the initialized ones are
     * safe to test at once.
     */
    Boolean nearTaxisFirstTimeFlag = true;
    private boolean lastPaymentCompleted = false;
    private ClientPaymentInfoResult.ClientPaymentInfo lastPaymentResponse = null;
    Boolean gpsEnabled = true;

    public static MapContainerFragment getInstance() {
        return _instance;
    }


    private Mode mode = Mode.NORMAL;

    /**
     * Public static, so any class can read or flip it, and the change is seen by every instance.
     */
    public static Boolean distanceFlag = true;

    /**
     * Returns the field itself, not a copy, so a caller that changes the list changes this
     * fragment's list. It returns null until car_types is assigned.
     */
    public ArrayList<CarType> getCarTypes() {
        return car_types;
    }

    public ArrayList<DriverType> getDriverTypes() {
        return driverTypes;
    }

    /**
     * Same as the other getters: the live area_types reference, null until set.
     */
    public ArrayList<AreaType> getAreaTypes() {
        return area_types;
    }

    ArrayList<AreaType> area_types;
    ArrayList<DriverType> driverTypes;


    /**
     * Plain int counter that starts at zero.
     */
    int error_code_seven = 0;

    float distanceToNearestTaxi;

    boolean call_button_when_info_clicked;


    UserRank user_rank;

    /**
     * Both default to 0 until a payment method or call type is chosen.
     */
    int paymentMethod = 0;
    int callType = 0;

    /**
     * Created at construction, so route data can be filled in without a null check.
     */
    RouteInfo routeInfo = new RouteInfo();


    private View mapViewBottomView;
    private LocationSearchView mapContainerDestinationLocationSearchView;
    private LocationSearchView mapContainerPickupAddressLocationSearchView;
    private ImageView mapContainerSelectUnlockMapButton;

    MapWrapperMarker markerDestination;
    /**
     * Starts as an empty list rather than null, so it can be iterated or sized before any
     * geocoding result arrives.
     */
    List<Address> current_address_results = new ArrayList<>();

    /**
     * Private but not final, so the ratio can be changed at run time, unlike the static constants
     * above.
     */
    private float SECOND_LOCATION_SEARCH_VIEW_RATIO = 0.6f;


    MapWrapperMarker marker_for_est_time_info;


    /**
     * Reads the current camera target of map_2. It needs map_2 to be assigned first, or it throws
     * NullPointerException.
     */
    public LatLng getMapPosition() {
        return map_2.getCameraPosition().getTarget();
    }


    private ImageView driverInfoTopArrow;
    private View driverInfoView;

    private ImageView bottomSlidersTopArrow;

    private Slider bottomSlidersCarTypeSlider;
    private Slider bottomSlidersCarsNumberSlider;
    private Slider bottomSlidersPassengersNumberSlider;

    private boolean expandedBottomView;

    private ArrayList<CarType> car_types;

    AlertDialog alertGPS;
    AlertDialog alertNotify;
    AlertDialog alertResume;

    View dialogViewResume;

    private FloatingActionMenu mapContainerFloatingMenu;
    private FloatingActionButton mapMove;
    private FloatingActionMenu taxiplonFloatingMenu;
    private FloatingActionMenu callTypes;
    private FloatingActionButton taxiplonLocation;
    private FloatingActionButton callTypeAction;
    View estTimeWindow;
    Integer locationMode;


    ComingTaxisAdapter coming_taxis_adapter;
    ArrayList<Campaign> campaigns_list;
    ArrayList<City> cities_list;
    Boolean get_vehtypes;
    Boolean driver_settings_checked;


    /**
     * Typed to take LatLng inputs and return one Address, so a map position is turned into an
     * address off the main thread.
     */
    protected AsyncTask<LatLng, Void, Address> geocodeMarkerTask;
    /**
     * The three Timer fields are separate, so geocoding, favorite geocoding and map scheduling can
     * each be cancelled on their own.
     */
    protected Timer geocodeTimer;
    private Timer favoriteGeocodeTask;
    private Timer mapTimer;

    ResultsToSelectDriver results_async;
    /**
     * Static like payOptions and loader, so the dialog and call results are visible through the
     * class from other code.
     */
    public static PayDialogFragment pay_dialogFragment;
    public static ArrayList<CallResult> call_results_array;
    String cancel_driver_id;


    int drivers_results_size;

    AlphaAnimation loading_problem_animation;
    TextView loading_problem_text;
    LinearLayout completed_linear_top;

    TextView total_amount_txt;

    TextView taxi_more;
    TextView driver_more;
    ArrayList<Integer> driverIDS;
    ArrayList<String> driverimages;
    ArrayList<String> taxiModels;
    ArrayList<String> taxiImages;
    ArrayList<Integer> taxiNumbers;
    ArrayList<String> carMakes;

    boolean approve_call_taxi = false;

    ArrayList<CallResult> call_results_data;
    ListView call_results_list;
    LinearLayout call_results_container;

    String comments_to_send;
    String estimated_cost;

    Button call_results_cancel;

    TextView call_results_pickup_address;

    PolygonWrapper nearby_polygon;


    String user_email;
    String c_url;
    String d_url;

    ArrayList<ArrayList<String>> featues_all;

    TextView nogps;

    Boolean active_taxi_handler;
    Boolean active_taxi_positions_handler;
    int occupied_taxis_counter;
    boolean checkboxes_ok = false;
    String comingTaxiPoly = "";


    String final_html;
    float targetBearing;
    Boolean orientation_enabled = false;

    /**
     * Holds a long epoch value for the most recent nearby request.
     */
    long _latest_nearby_epoch;
    Boolean allow_center_map;
    String call_id;
    long call_result_millisecs;
    Boolean centered_after_search;
    Boolean changed;
    private Context ctx;
    Editable destination_text;
    int final_call_id;
    int final_car_id;
    Boolean finished_changed_cam;
    int finished_coming_animations_counter;
    Boolean finished_get_call_results;
    Boolean finished_get_taxi_positions;
    int finished_nearby_animations_counter;
    Boolean finished_showing_taxis;
    ArrayList<CallResult> generic;
    int generic_call_id;
    private GetCallDetailsTask get_call_details_task;
    float last_lat;
    float last_lng;
    String last_name;
    LocationListener loc;
    Location location_net;
    LocationManager manager;
    Boolean map_is_loaded;
    private Integer nearest_est_time;
    int position;
    ArrayList<Double> rates;
    private BroadcastReceiver respondLastPositionReceiver;
    ListView search_results_list;
    Location selected_location;
    Boolean server_driver_choose;
    private BroadcastReceiver settingsReceiver;
    int status_resume_call;
    int store_call_id;
    ArrayList<Taxi> taxi_array_list;
    ArrayList<Taxi> taxi_array_list_new;
    Address temp;
    int time_to_delay_get_taxis;

    boolean gps_delay = false;
    boolean sendMail = false;
    /**
     * Boxed Integer starting at 0, unlike the null Booleans around it.
     */
    Integer first_time = 0;
    Boolean notify_checked = true;
    Boolean first_notify = true;
    Boolean flagEstTimeWindow = false;
    Boolean handler_stop = false;
    /**
     * Null until a taxi-animation handler is created, so anything using it must check for null
     * first.
     */
    Handler handler_taxis_animator = null;
    Boolean completed = false;
    Boolean allow_edit = false;
    public Boolean comingTaxiFlag = false;
    /**
     * Starts as a non-null LatLng, so comparing a new camera target against it works from the
     * first move.
     */
    private LatLng previousTarget = new LatLng(0.0, 0.0);
    /**
     * Starts true, so the map begins in the manually locked state.
     */
    private boolean mapManuallyLocked = true;
    final JSONObject selected_data_for_request = null;

}
