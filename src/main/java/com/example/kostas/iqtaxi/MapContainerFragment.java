/*
 * Holds the state of the map screen fragment for taxi calls: a static self-reference read through
 * getInstance, a five-value Mode that starts at NORMAL, timing and capacity constants, and fields
 * for views, nearby and coming taxis, call and driver details, timers and handlers. Static fields
 * are shared by every instance and outlive any single fragment. The accessors return the stored
 * lists themselves, and getMapPosition reads the live camera target of map.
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
import android.os.Looper;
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

import PelteVex.Handlers.CallsHandler;
import PelteVex.Handlers.DriversHandler;
import PelteVex.Handlers.MessagesHandler;
import PelteVex.Handlers.PoisHandler;
import PelteVex.Handlers.ServerHandler;
import PelteVex.Handlers.VehiclesHandler;
import PelteVex.Models.Calls.CallStatusInfo;
import PelteVex.Models.Calls.CallStatusInfoRequest;
import PelteVex.Models.Calls.CallStatusInfoResult;
import PelteVex.Models.Calls.CancelRequest;
import PelteVex.Models.Calls.CancelResult;
import PelteVex.Models.Calls.RegisterCallInfo;
import PelteVex.Models.Calls.RegisterCallResult;
import PelteVex.Models.Drivers.ActiveCallStatus;
import PelteVex.Models.Drivers.DriverInCallRequest;
import PelteVex.Models.Drivers.DriverInCallResult;
import PelteVex.Models.Drivers.DriverInfoResult;
import PelteVex.Models.Drivers.DriverLocationInfo;
import PelteVex.Models.Msgs.DriverMessage;
import PelteVex.Models.Msgs.DriverMessagesResult;
import PelteVex.Models.POIs.POI;
import PelteVex.Models.POIs.POIResults;
import PelteVex.Models.Server.Areas18300;
import PelteVex.Models.Server.CentersJsonResult;
import PelteVex.Models.UpdateResult;
import PelteVex.Models.Vehicles.AreaDesc;
import PelteVex.Models.Vehicles.NearByRequest;
import PelteVex.Models.Vehicles.NearByResult;
import PelteVex.Models.Vehicles.VehicleType;
import PelteVex.Service;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.Space;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.kostas.iqtaxi.Payments.PaymentsWebView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.mapbox.mapboxsdk.Mapbox;
import com.squareup.picasso.Picasso;
import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.CitiesHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import definitions.VisitedCampaign;
import dialogs.ArriveTaxiDialog;
import dialogs.CancelTaxiDialog;
import gcm.GcmIntentService;
import interfaces.GoogleMapApi;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.regex.Pattern;
import map.CameraPositionWrapper;
import map.MapWrapperMarkerOptions;
import map.PolygonOptionsWrapper;
import map.ProjectionWrapper;
import map.google.GoogleMapRouteDistance;
import messages.Message;
import misc.BaseServiceHandler;
import misc.ConvertToMd5;
import misc.FavoritesHandler;
import misc.GeocodingUtils;
import misc.JsonParamsToString;
import misc.LangTools;
import misc.MiscUtils;
import misc.PaypalNew;
import misc.PolylineTools;
import misc.RandomNumber;
import misc.SendMessage;
import misc.VehtypeMask;
import objects.Favorite;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import tasks.CarTypeImagesHandler;

/**
 * Implementing these four listener interfaces lets the fragment itself be passed wherever a
 * call-details, map-ready, slider-change or checkbox-change callback is expected.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener, Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener {


    /**
     * The screen states; the mode field declared below starts at NORMAL.
     * The screen states the fragment switches between. The waiting methods below all set
     * WAITING_TAXI.
     * Phases of the screen. NORMAL is the idle map with search fields, CALLING_TAXI covers the
     * wait for driver answers, and COMING_TAXIS covers tracking the drivers who accepted.
     * Screen states that decide how camera events are handled.
     * Indicates the current mode in which the Map screen is
     */
    private enum Mode {
        /**
         * NORMAL and EDIT_FAVORITES are set by toggleFavorites, and cancelling the correction
         * dialog also returns to NORMAL.
         */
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
    //SELECT PICKUP ADDRESS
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
     * Static and shared across instances. It must be non-null and either empty or an integer
     * string, because the new-API path runs Integer.parseInt on it.
     * Emptied when the map centre leaves nearby_polygon while the pickup search view is shown.
     * Static, so one selected car type is shared by every instance of this fragment.
     * Must be non-null before any builder runs, since each calls equals("") on it; an empty value
     * is sent as vehicle type "-1".
     */
    // The previously selected car type
    // The Car type selected
    private static String selected_car_type;

    /**
     * Being a set, adding an id that is already present leaves a single entry. The final reference
     * means the set is reused and never replaced.
     * Ids of messages already turned into notifications; it is final because it is also the lock
     * object for both message paths.
     */
    private final HashSet<Long> notifiedMessages = new HashSet<>();
    /**
     * Call id and taxi number of each taxi whose arrival was notified.
     */
    private final HashSet<String> arrivedTaxis = new HashSet<>();
    /**
     * Static fields from here on belong to the class, not to one fragment, so their values survive
     * when a new instance is created.
     * Shared Volley queue, created anew in each onCreateView and reachable statically by other
     * classes.
     * Static, so every instance of the fragment shares one Volley queue. The tag
     * "get_near_by_taxis" on this queue is how a newer lookup cancels an older one.
     * Static Volley queue that carries the legacy call-results request; it must be created before
     * the legacy branch runs.
     * Volley queue that the GET path adds its request to; being static, it is shared and must
     * exist before the first poll.
     * Static Volley queue shared by the legacy cancel requests; each request is tagged so it can
     * be cancelled by tag.
     * Static, so one Volley queue is shared by every instance. It must be created before
     * get_first_screen_campaigns runs, because that method adds its request to it without
     * checking.
     */
    public static RequestQueue queue_request;

    /**
     * Holds the one-time "first_notify" flag and the last area's "last_id" and "last_name".
     * This field is static, so every instance of the fragment shares it. The waiting-mode methods
     * write "get_taxis_flag" = false into it.
     * Static preferences read for the "clientcallid" value sent with the legacy request.
     * Static, so every instance shares the preferences object that get_near_by_interval assigns
     * and the refresh callback reads.
     * Static, so all instances share it; here it is read only for the "clientcallid" entry, so it
     * must be set before get_coming_taxis runs.
     * Read for the client call id in the legacy branch of cancel_call_new; cancel_taxi reads
     * default preferences instead.
     * Static, so every instance writes the cities to the same preferences. It must be set before a
     * centers response is handled.
     * Static, because the static builders write "clientcallid" into it; it must be assigned before
     * any builder runs.
     * Static and used by allow_notifications without a null check, so it must be assigned before
     * that dialog's buttons are pressed.
     */
    static SharedPreferences shared_preferences;


    /**
     * Static handle to this fragment's FragmentManager, replaced every time onCreateView runs.
     */
    static FragmentManager temp_fragment_manager;

    /**
     * Static reference to the pay-options row. It is null until the layout has been inflated at
     * least once.
     * Hidden after the payment listener reports a successful payment.
     */
    public static LinearLayout payOptions = null;

    View rootView;

    /**
     * The bottom_coming_* views are filled by initDriverInfoView and must be bound before it runs.
     */
    //bottom info (driver and car details)
    //taxis summary text
    TextView taxis_summary_text, bottom_coming_driver_details,
            bottom_coming_car_details;
    /**
     * Made visible again when the address-correction dialog is cancelled.
     */
    //bottom bar
    ImageView destination_marker, bottom_bar_menu, bottom_coming_driver_photo, bottom_coming_car_photo, bottom_coming_view_close;
    FrameLayout popup_container;
    /**
     * Edit field of the address-correction dialog; its text is read when OK is pressed and merged
     * into the saved pick-up address.
     */
    EditText address_by_passenger;
    ProgressBar coming_taxis_progressBar;
    LinearLayout bottom_coming_view, my_layout;
    RelativeLayout bottom_coming_view_driver,
            bottom_coming_view_car;

    /**
     * Latest known fix; when null, call_taxi_clicked checks location providers instead of
     * measuring distances.
     * Most recent fix delivered by the my-location listener; stays null until the first location
     * change arrives.
     * Must be non-null for get_cost_and_pay to go ahead. If it is null, that method re-enables the
     * button and returns.
     */
    Location my_location_global;

    /**
     * Unlike taxiNo, taxi_no has no initializer and is null until assigned.
     * A field, not a local, so after the parse loop it holds the number of the last taxi in the
     * reply.
     */
    String taxi_no;
    /**
     * These fields are filled by the new-API status 10 branch and its two driver callbacks, then
     * copied into CallResult entries.
     */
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


    /**
     * Static taxi count passed to get_call_results after a new-API call registers. It starts as an
     * empty string.
     * Overwritten with the saved taxis count each time getParamsForCall or store_call builds a
     * request.
     * Static, so it keeps its value across fragment instances; StoreCall passes it to
     * get_call_results after a successful store.
     */
    static String store_taxi_num = "";
    /**
     * Set to true on every car type change, just before time_to_nearest_taxi runs.
     * Reset to false whenever a lookup ends without passing parsed taxis to showTaxisOnMap,
     * including errors and a detached view.
     * Set when the camera finishes a search-driven move; while true the info window shows a loader
     * instead of a minutes estimate.
     * Set to true after every geocoding pass, whether or not an address was found.
     */
    boolean moved_map = false;
    public boolean destinationError = false;


    /**
     * Starts as a non-null Location, so reads before the first fix don't need a null check.
     * Reference point for the distance maths; after each recalculation it is moved to the coming
     * taxi's coordinates, so the next poll measures from there.
     */
    Location lastLocation = new Location("");
    ArrayList<String> fnames;
    ArrayList<String> lnames;
    /**
     * Overwritten for every area in a reply, so it keeps the last listed area. It is mirrored into
     * preferences.
     */
    Integer last_id;
    /**
     * handlerStop/runnableCode, load_async and results_async are the timers and tasks that get
     * cancelled as soon as a response carries a driver.
     */
    Handler handlerStop;
    int max_lng;
    int max_lat;
    int min_lng;
    int min_lat;
    /**
     * Created and started for call types other than 0.
     */
    Loader load_async;
    ImageView iq_marker;
    /**
     * On the direct type 0 path, all pending callbacks and messages of both handlers are removed
     * before the call dialog opens.
     */
    Handler get_near_by_handler;
    /**
     * Compared with the result code to decide whether the amount text is hidden before a new
     * payment check.
     */
    private int lastMode = 0;

    Runnable runnableCode;
    /**
     * Map used for camera animation, camera position reads and switching the my-location layer on
     * and off.
     * Map whose clear() removes everything drawn when the call ends, is cancelled or the vehicle
     * cannot be located.
     * Source of the camera position whose target is reverse-geocoded for favorites.
     */
    MapWrapper map;
    /**
     * Taxis for the coming-taxi view. Methods select this list when called with type 1.
     * Taxis that currently have a marker on the map; entries are kept across refreshes and updated
     * in place, so each marker survives between updates.
     */
    ArrayList<Taxi> coming_taxi_array_list;
    /**
     * Rebuilt from scratch on each successful response and handed to showComingTaxisOnMap; entry 0
     * alone drives the distance recalculation.
     */
    ArrayList<Taxi> coming_taxi_array_list_new;
    ArrayList<String> coming_taxis_arrivated;
    MapWrapperMapFragment mapFragment;

    //handler for taxis
    Handler taxi_positions_handler;
    /**
     * Set to true or false by the show and hide loader methods just before each call to
     * time_to_nearest_taxi.
     */
    boolean getting_taxi_positions = false;
    /**
     * Incremented once per poll and sent as the "dcc" parameter on the GET path; it must be
     * initialised before the first call, because unboxing a null Integer throws.
     */
    Integer getting_taxi_positions_counter;


    /**
     * Starting 10000 ms in the past means that, at creation, the elapsed time since the "last
     * move" already reads 10 seconds. Any threshold up to that counts as passed.
     */
    private long lastTimeMapMove = System.currentTimeMillis() - 10000;

    public MapContainerFragment() {

    }


    /**
     * Static progress dialog created non-cancelable, so the user cannot dismiss it while it shows.
     * Static progress dialog shared by every phase. Methods change its title, message and button
     * and then show or dismiss it, instead of creating a new dialog.
     * Static progress dialog; did_not_find_car dismisses it without a null check, so it must be
     * set before a no-car outcome is handled.
     * Dismissed by postJsonObject when a resultToSelect post throws.
     * One ProgressDialog shared by every instance; StoreCall only retitles it, adds a Cancel
     * button and shows it, so it must already exist before a store response arrives.
     */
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
    /**
     * Reset to false whenever the completion panel goes from hidden to shown. While it is false, a
     * result code of 9 lets the payment check run.
     * Set only by the path that reuses lastPaymentResponse, when its payment listener reports
     * success.
     */
    private boolean lastPaymentCompleted = false;
    /**
     * Last result of checkPaymentInfo. It is set to null when that request fails.
     * When non-null, get_cost_and_pay opens the payment view with this response and makes no
     * server request.
     */
    private ClientPaymentInfoResult.ClientPaymentInfo lastPaymentResponse = null;
    Boolean gpsEnabled = true;

    public static MapContainerFragment getInstance() {
        return _instance;
    }


    /**
     * While mode is EDIT_FAVORITES, refresh_car_types returns without filtering.
     * Current screen state; the camera-idle listener returns early unless it is NORMAL, and
     * EDIT_FAVORITES routes idle events to the favorite geocoder instead.
     */
    private Mode mode = Mode.NORMAL;

    /**
     * Public static, so any class can read or flip it, and the change is seen by every instance.
     * Public static flag that the finish button resets to true; other code can read it without a
     * fragment reference.
     * Static flag, set to false once the call-dialog branch has measured distance from the taxi's
     * own reported position.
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

    /**
     * Each entry owns a polygon drawn on map. filter_bar_handler replaces the whole list.
     */
    ArrayList<AreaType> area_types;
    /**
     * Handed unchanged to every CallTaxiDialogFragment created here.
     */
    ArrayList<DriverType> driverTypes;


    /**
     * Plain int counter that starts at zero.
     * Reset to 0 only when a Loader request returns error_code 0.
     */
    int error_code_seven = 0;

    /**
     * Meters to the closest qualifying taxi, reset to 1,000,000 before every scan in
     * call_taxi_clicked, so it stays at that value when no taxi qualifies.
     */
    float distanceToNearestTaxi;

    boolean call_button_when_info_clicked;


    /**
     * Filled only by the campaigns response callback. It stays null until a successful response
     * has been parsed.
     */
    UserRank user_rank;

    /**
     * Both default to 0 until a payment method or call type is chosen.
     */
    int paymentMethod = 0;
    /**
     * Alternates between 0 and 1 on each tap of the call-type action; any other value makes that
     * tap do nothing.
     */
    /* Used to define the call action */
    int callType = 0;

    /**
     * Created at construction, so route data can be filled in without a null check.
     * Route to the pick-up; its distance value is reduced as the taxi covers its polyline, and the
     * shown distance is rebuilt from it with calcDistance.
     */
    RouteInfo routeInfo = new RouteInfo();


    /**
     * Root of the slider panel; every view looked up in the two translation methods is searched
     * inside it.
     */
    // This layout is our bottom view which contains the closer taxis sliders
    private View mapViewBottomView;
    /** The location search view for the destination location. */
    private LocationSearchView mapContainerDestinationLocationSearchView;
    /**
     * Its text is split on commas to prefill the correction field when the street is unnamed.
     * Its text is compared with the no_address string to tell whether a pickup address has been
     * resolved.
     */
    /************** UI Elements **************/
    private LocationSearchView mapContainerPickupAddressLocationSearchView;
    private ImageView mapContainerSelectUnlockMapButton;

    MapWrapperMarker markerDestination;
    /**
     * Starts as an empty list rather than null, so it can be iterated or sized before any
     * geocoding result arrives.
     * Cached geocoder results for the current fix; only element 0 is used, and it is refilled only
     * when null or empty.
     * Geocoded customer address; only its first entry is read, as the customer's point in distance
     * checks.
     * Geocoder results for the pick-up point; only the first entry is used, and a null or empty
     * list shows the not-valid-place toast.
     * Only the first entry is used, as the device position for location-targeted campaigns. When
     * this is null or empty, every campaign that has a location target is rejected.
     * Overwritten by each geocodeMarker run on its background thread; holds at most one address
     * because only one result is requested.
     */
    List<Address> current_address_results = new ArrayList<>();

    /**
     * Private but not final, so the ratio can be changed at run time, unlike the static constants
     * above.
     * Used in the top-margin formula of the search-fields container; the search-view height is
     * multiplied by it.
     * Multiplier on the pickup field's height that gives the vertical offset of whichever search
     * field sits second in changeSearchFieldsOrder.
     */
    private float SECOND_LOCATION_SEARCH_VIEW_RATIO = 0.6f;


    /**
     * Its info window is hidden while favorites are edited and shown again afterwards; a null
     * marker is skipped.
     * Replaced by each call to time_to_nearest_taxi, so it always points at the most recently
     * added marker.
     */
    MapWrapperMarker marker_for_est_time_info;


    /**
     * Reads the current camera target of map. It needs map to be assigned first, or it throws
     * NullPointerException.
     */
    public LatLng getMapPosition() {
        return map.getCameraPosition().getTarget();
    }


    private ImageView driverInfoTopArrow;
    private View driverInfoView;

    private ImageView bottomSlidersTopArrow;

    private Slider bottomSlidersCarTypeSlider;
    private Slider bottomSlidersCarsNumberSlider;
    /**
     * Selected items of both sliders are cast to Integer and sent as passNum and carsNum, so the
     * sliders must hold Integer items.
     */
    private Slider bottomSlidersPassengersNumberSlider;

    /**
     * Flipped by the bottom arrow; both setBottomViewImage and setDriverInfoViewImage read it,
     * with opposite image choices.
     * When true, the passenger and car number sliders count as visible; initDriverInfoView resets
     * it to false.
     */
    private boolean expandedBottomView;

    /**
     * Searched by car id to find the image URL and name of the selected car type; entry 0 is used
     * when no id matches, so the list needs at least one entry whenever a car type is selected.
     */
    //car types, area types and cities
    private ArrayList<CarType> car_types;

    /**
     * Held in a field so the button listeners can dismiss the dialog they belong to.
     */
    AlertDialog alertGPS;
    AlertDialog alertNotify;
    /**
     * Holds the single resume dialog, so a new one can dismiss the old one and the button
     * listeners can close it.
     */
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
    /**
     * Holds only the campaigns that passed every filter in the response callback, in server order.
     */
    ArrayList<Campaign> campaigns_list;
    /**
     * Both fetch paths append to this list and never clear it, so calling get_cities_json twice
     * keeps the first batch and adds the second after it. It must be non-null before a response
     * arrives.
     */
    ArrayList<City> cities_list;
    /**
     * Sent as the get_vehtypes query parameter on the legacy path. On both paths it also gates
     * parsing of areas, car types and the polygon. It must not be null, since it is unboxed.
     * These are boxed Booleans, and code such as if (get_vehtypes) or orientation_enabled == false
     * unboxes them. Each must therefore be assigned before that code runs, or a
     * NullPointerException is thrown.
     * Set to true on every camera move while the pickup search view is visible.
     */
    //get car types
    Boolean get_vehtypes;
    Boolean driver_settings_checked;


    /**
     * Typed to take LatLng inputs and return one Address, so a map position is turned into an
     * address off the main thread.
     * Pending reverse-geocode task and its delay timer; both are cancelled on every camera move so
     * only the last position is geocoded.
     */
    protected AsyncTask<LatLng, Void, Address> geocodeMarkerTask;
    /**
     * The three Timer fields are separate, so geocoding, favorite geocoding and map scheduling can
     * each be cancelled on their own.
     */
    protected Timer geocodeTimer;
    /**
     * Pending debounce timer; it is replaced on every schedule, so only the last request within
     * 500 ms reaches the geocoder.
     */
    private Timer favoriteGeocodeTask;
    /************************************************/
    private Timer mapTimer;

    ResultsToSelectDriver results_async;
    /**
     * The details of the last "choose taxi" call, handed to DriverChooseActivity with the drivers
     * that ResultsToSelectDriver gets.
     */
    Bundle select_driver_bundle;
    /**
     * Static like payOptions and loader, so the dialog and call results are visible through the
     * class from other code.
     */
    public static PayDialogFragment pay_dialogFragment;
    /**
     * Static list of drivers that answered the call. The completion and coming-taxi code treat
     * index 0 as the primary taxi, and change_to_taxis_coming replaces the list with generic when
     * generic is set.
     * Static list of call results shared with other code; it is cleared and rebuilt on every poll
     * and may be replaced outright by the generic list.
     * Calls whose taxis are polled; each entry adds its taxi number, call id and driver id to the
     * request strings, so the list must be non-null before polling.
     * Rows from the call itself, matched by index with coming_taxi_array_list in
     * update_coming_taxis_list, so both lists must stay in the same order.
     * Static list of taxis answering the current call; cancel_taxi removes entries and
     * send_message_to_driver reads it, so it must be non-null before cancel_taxi runs.
     * Shared by all instances. get_cost_and_pay uses only its first entry and returns early when
     * the list is empty.
     */
    //all call results arraylist
    public static ArrayList<CallResult> call_results_array;
    /**
     * Driver id of the most recently accepted result, overwritten by each valid entry in the
     * legacy loop.
     */
    String cancel_driver_id;


    int drivers_results_size;

    AlphaAnimation loading_problem_animation;
    //errors/messages for user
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

    /**
     * Both flags are reset and then set by getInfoContents and read by the info-window click
     * handler, so the window must be built before a click can call a taxi.
     */
    boolean approve_call_taxi = false;

    //info from call
    ArrayList<CallResult> call_results_data;
    ListView call_results_list;
    LinearLayout call_results_container;

    /**
     * Driver note chosen by whichever address problem opened the correction dialog; sent under the
     * "comments" key.
     */
    String comments_to_send;
    String estimated_cost;

    Button call_results_cancel;

    TextView call_results_pickup_address;

    /**
     * At most one rectangle drawn around the reply's bounds. It is removed before a new one is
     * added and is kept invisible.
     */
    PolygonWrapper nearby_polygon;


    //set when the email check box is checked and the mail is sent
    String user_email;
    /**
     * c_url and d_url are not set here; they are passed unchanged to change_to_taxis_coming once a
     * driver is found.
     */
    String c_url;
    /**
     * Photo paths for the driver and the car; when one is non-empty it is added to the web server
     * URL in the list click handler.
     */
    String d_url;

    ArrayList<ArrayList<String>> featues_all;

    TextView nogps;

    /**
     * Every branch of time_to_nearest_taxi needs this to be true, so while it is false no marker
     * is added.
     */
    Boolean active_taxi_handler = false;
    Boolean active_taxi_positions_handler;
    /**
     * Zeroed at the start of every lookup; this method never increments it.
     * Compared with the size of taxi_array_list: when every listed taxi is counted as occupied,
     * the info window shows the no-taxis layout.
     * Compared against the size of taxi_array_list to detect that every listed taxi is occupied.
     */
    int occupied_taxis_counter;
    boolean checkboxes_ok = false;
    /**
     * Last polyline string handled for the first taxi; the distance recalculation runs only when a
     * new one differs from it, and a null here throws into the catch that guards that block.
     */
    String comingTaxiPoly = "";


    /**
     * Holds the HTML built for the last single-call result. The mail request reads it later, when
     * its body is built.
     */
    String final_html;
    float targetBearing;
    Boolean orientation_enabled = false;

    /**
     * Holds a long epoch value for the most recent nearby request.
     * Set from each taxi's linuxTime while parsing, so it ends up holding the value of the last
     * taxi that carried one.
     */
    long _latest_nearby_epoch;
    /**
     * Set to true when the location button centers the camera on the user's position.
     */
    //whether the map may center on my location
    Boolean allow_center_map;
    /**
     * Call id as text; it is parsed or sent only when store_call_id is 0.
     */
    String call_id;
    /**
     * Baseline time in milliseconds; get_call_results_again only logs the elapsed seconds since
     * it.
     * Wall-clock time in milliseconds of the last successful store response; it is also persisted
     * alongside the killed-call id.
     */
    long call_result_millisecs;
    /**
     * True while the next camera-idle event comes from centering after a search, which switches
     * the idle handler to its refresh branch instead of the address lookup.
     */
    Boolean centered_after_search;
    /**
     * These flags are unboxed directly in conditions, so each must hold a value before
     * get_nearby_taxis is called.
     */
    Boolean changed;
    private Context ctx;
    /**
     * Current destination text; a looked-up destination Address is trusted only while its first
     * line equals this text ignoring case, otherwise this text is sent raw as destWrong.
     */
    Editable destination_text;
    int final_call_id;
    int final_car_id;
    Boolean finished_changed_cam;
    /**
     * Counts taxis whose marker has been put in place during the current showComingTaxisOnMap
     * pass; it is reset to 0 before the taxi loop.
     */
    int finished_coming_animations_counter;
    /**
     * False while a poll is in flight; set true when a poll ends in stop, retry, empty or failure.
     */
    Boolean finished_get_call_results;
    Boolean finished_get_taxi_positions;
    /**
     * The animation counters count finished marker animations: 0 is the nearby list and 1 the
     * coming list, matching the type argument used elsewhere. occupied_taxis_counter rises once
     * for every taxi with a non-zero mask on every showTaxisOnMap call.
     */
    int finished_nearby_animations_counter;
    Boolean finished_showing_taxis;
    /**
     * When non-null and non-empty, this list replaces call_results_array after a response and, in
     * the legacy path, forces the result to count as valid.
     */
    ArrayList<CallResult> generic;
    /**
     * Written by Loader on success and by ResultsToSelectDriver before its request, so it holds
     * whichever of the two ran last.
     */
    int generic_call_id;
    /**
     * Only the latest task is kept here; each send_mail replaces it.
     */
    private GetCallDetailsTask get_call_details_task;
    /**
     * Fallback centre in degrees, used when the camera target is exactly (0, 0).
     * Set in onPause from the pickup address, cast to float, and logged again in onResume.
     * Saved last map position read in onMapReady; both stay 0 when nothing was saved, which makes
     * the server default win.
     */
    float last_lat;
    float last_lng;
    String last_name;
    LocationListener loc;
    Location location_net;
    /**
     * Assigned again each time the location button is tapped, then used right away to check
     * whether the GPS provider is enabled.
     */
    LocationManager manager;
    /**
     * Becomes true in the map-loaded callback; address lookups on camera idle run only after that.
     * This is a boxed Boolean that the location button's click handler unboxes, so it must hold a
     * value before that button is tapped.
     */
    Boolean map_is_loaded;
    /**
     * Starts at Integer.MAX_VALUE, so any real estimate compared against it with a less-than test
     * is smaller.
     * Lowest ETA among taxis whose parsed mask is 0. It is reset to Integer.MAX_VALUE per reply
     * and stays at that value when no such taxi is present.
     * Reset to Integer.MAX_VALUE every time the screen switches to a waiting mode.
     * Nearest taxi's estimated time, divided by 60 to get minutes in the info window;
     * Integer.MAX_VALUE keeps the estimate branch from running.
     * Nearest-taxi estimate, divided by 60 when the call is built; Integer.MAX_VALUE marks that no
     * estimate exists, and then an empty string is sent instead of a number.
     * Integer.MAX_VALUE here means no estimate is known, and time_to_nearest_taxi then skips the
     * branch that shows a time.
     */
    private Integer nearest_est_time;
    /**
     * Index into call_results_data whose driver and car details fill the bottom view after each
     * list rebuild, so it must be below that list's size.
     */
    int position;
    ArrayList<Double> rates;
    private BroadcastReceiver respondLastPositionReceiver;
    //search results list
    ListView search_results_list;
    Location selected_location;
    Boolean server_driver_choose;
    private BroadcastReceiver settingsReceiver;
    /**
     * Holds the last status passed to return_status, even when no resume prompt follows.
     */
    int status_resume_call;
    /**
     * Id the server returned when the call was registered. The loader's cancel button sends it to
     * cancel_taxi.
     * Call id that takes priority over call_id whenever it is non-zero.
     * The call id that send_mail asks details for.
     * Call id from the last successful StoreCall response; the loader's Cancel button reads it
     * when clicked, not when the button is created.
     */
    int store_call_id;
    /**
     * Guarded by its own monitor while scanning; it must be non-null when call_taxi_clicked
     * reaches the scan, because synchronizing on null throws NullPointerException.
     * Taxis currently drawn on the map. The failure-to-list branches call remove() on each one and
     * then clear the list.
     * The nearby taxis currently shown. showTaxisOnMap and removeTaxisFromMap(type 0) both lock on
     * this list object.
     * Must be non-empty for a nearest-taxi time to be sent; when it is empty an empty string goes
     * out instead.
     * A non-empty list makes calculateTranslationForBottomView keep the car type slider visible.
     */
    //taxis
    ArrayList<Taxi> taxi_array_list;
    /**
     * Taxis parsed from the latest reply. It is the same list instance for every call and is
     * cleared at the start of each callback before it is refilled.
     */
    ArrayList<Taxi> taxi_array_list_new;
    Address temp;
    int time_to_delay_get_taxis;

    /**
     * Gate that lets the camera auto-center on the user's location only once; it is set true when
     * centering happens and cleared when the GPS provider is off.
     */
    boolean gps_delay = false;
    /**
     * Set to true by both finishing paths when the "email_checked" preference is on, just before
     * send_mail is called.
     * Read only by the single-call branch of GetCallDetailsTaskCompleted, which clears it after
     * use.
     */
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
    //handler for taxis animation
    Handler handler_taxis_animator = null;
    /**
     * When true, get_call_results_again stops polling and reports no car found; did_not_find_car
     * resets it to false.
     * Set to true when a resultToSelect post fails.
     */
    Boolean completed = false;
    /**
     * True when the call went through the correction dialog, false when the address was accepted
     * directly; sent under "allow_edit".
     */
    Boolean allow_edit = false;
    /**
     * Set true once the call-dialog branch has measured distance straight from a taxi's reported
     * position.
     */
    public Boolean comingTaxiFlag = false;
    /**
     * Starts as a non-null LatLng, so comparing a new camera target against it works from the
     * first move.
     * Last camera target accepted by the idle listener, used as the reference point for the
     * negligible-movement check.
     */
    private LatLng previousTarget = new LatLng(0.0, 0.0);
    /**
     * Starts true, so the map begins in the manually locked state.
     * True while the user has locked the map. The unlock button asks for confirmation only in this
     * state, and the settings receiver keeps gestures off only while it holds.
     * Last value passed to toggleMapLock.
     */
    private boolean mapManuallyLocked = true;
    final JSONObject selected_data_for_request = null;

    /*
     * Builds the main taxi-booking map screen. onCreateView sets up the map provider, starts a
     * background service and resets the taxi, car-type, city and call-result lists. It then inflates
     * the layout and attaches listeners to the pickup and destination search fields, the driver/car
     * info panel, the map-lock button, the payment and finish buttons and the floating menus. Much of
     * the state lives in fields, several of them static, so other classes can reach the request queue,
     * loader, call results and pay buttons. The map fragment and taxi handlers are created only when
     * isGoogleMapsInstalled is true, so map actions first check map_is_loaded or map. A settings
     * broadcast adjusts map gestures, and a "change" argument of "yes" switches straight to
     * waiting-taxi mode.
     * The fragment is itself the map-ready, slider-item, checkbox and GetCallDetailsIF callback.
     * onCreateView only prepares views and empty state. Call-result lists start empty here, so the
     * cancel, pay and driver-panel listeners rely on entries being added before they fire.
     */

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The static instance is overwritten on every view creation, so it always points at the
		// most recently created view of this fragment.
		_instance = this;

		System.out.println("MAP KEY"+ServerSettingHandler.mapBoxToken(getActivity()));
		// The map backend is initialised with the user's map type and the server's Mapbox token.
		// This must happen before MapWrapperMapFragment.newInstance further down.
		MapWrapper.Init(this.getActivity(), UserProfileHandler.user_map_type(getActivity()), ServerSettingHandler.mapBoxToken(getActivity()));

		Intent pn_p_service = new Intent(Mapbox.getApplicationContext(), PushNotificationPolygons_Service.class);
		getActivity().startService(pn_p_service);

		car_types = new ArrayList<CarType>();
		area_types = new ArrayList<AreaType>();
		cities_list = new ArrayList<City>();
		taxi_array_list = new ArrayList<Taxi>();
		taxi_array_list_new = new ArrayList<Taxi>();
		coming_taxi_array_list = new ArrayList<Taxi>();
		coming_taxi_array_list_new = new ArrayList<Taxi>();

		d_url="";
		c_url="";
		getting_taxi_positions = true;
		occupied_taxis_counter = 0;

		//start do autologin
		UserProfileHandler.save_autologin(getActivity(), true);

		//Initialize the CarTypeImagesHandler class to get Car type images
		CarTypeImagesHandler.Init(getActivity());

		//GPS
		check_gps_enabled_or_not();

		temp_fragment_manager = getFragmentManager();
		call_results_array = new ArrayList<CallResult> ();
		coming_taxis_arrivated = new ArrayList<String>();
		call_results_data = new ArrayList<CallResult> ();
		loader = new ProgressDialog(getActivity());
		loader.setCancelable(false);
		call_id ="";

		shared_preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		// Writes get_taxis_flag as true. active_taxi_handler reads it back further down, so that
		// read sees true.
		shared_preferences.edit().putBoolean("get_taxis_flag", true).apply();

		queue_request = Volley.newRequestQueue(getActivity());

		// The finished_* flags start true, so the first taxi, call-result and position fetches are
		// not treated as already running.
		finished_showing_taxis = true;
		finished_get_call_results = true;
		finished_get_taxi_positions = true;

		queue_request.start();

		finished_changed_cam = true;

		nearest_est_time = Integer.MAX_VALUE;
		selected_car_type = "";

		map_is_loaded = false;

		//Get cities list
		if(ServerSettingHandler.citiesEnabled(getActivity())){
			get_cities_json();
		}

        rootView = inflater.inflate(R.layout.fragment_map_container, container, false);

		//set mapview bottom
		driverInfoView = rootView.findViewById(R.id.mapViewBottomViewDrivers);
		// The arrow is looked up inside driverInfoView, not in rootView, so it belongs to the
		// driver-info panel.
		driverInfoTopArrow = (ImageView)driverInfoView.findViewById(R.id.bottomSlidersTopArrow);
		bottom_coming_view = (LinearLayout) driverInfoView.findViewById(R.id.bottom_coming_view);
		bottom_coming_view_driver = (RelativeLayout) driverInfoView.findViewById(R.id.bottom_coming_view_driver);
		bottom_coming_view_car = (RelativeLayout) driverInfoView.findViewById(R.id.bottom_coming_view_car);
		bottom_coming_driver_photo = (ImageView) driverInfoView.findViewById(R.id.bottom_coming_driver_photo);
		bottom_coming_car_photo = (ImageView) driverInfoView.findViewById(R.id.bottom_coming_car_photo);
		bottom_coming_driver_details = (TextView) driverInfoView.findViewById(R.id.bottom_coming_driver_details);
		bottom_coming_car_details = (TextView) driverInfoView.findViewById(R.id.bottom_coming_car_details);

		nogps = (TextView)rootView.findViewById(R.id.nogps);
		nogps.setText(getString(R.string.no_gps));

		//bottom slider listeners
		driverInfoTopArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips expandedBottomView. Both branches reload the same driver and car
				// photos and call setDriverInfoViewImage. They differ only in hiding
				// bottom_coming_view when expanded and showing it when collapsed.
				expandedBottomView = !expandedBottomView;
				if (expandedBottomView) {
					// A non-empty d_url is a path relative to the web server URL. When it is
					// empty, the driver image URL of call_results_data at index position is used
					// as a full URL instead. That list must hold an entry at position whenever
					// d_url is empty.
					if (d_url != null) {
						if (d_url.length() != 0) {
							Picasso.with(getActivity()).setIndicatorsEnabled(false);
							Picasso.with(getActivity()).load(ServerSettingHandler.web_server_url(getActivity()) + d_url).placeholder(R.drawable.no_driver_photo).error(R.drawable.no_driver_photo).into(bottom_coming_driver_photo);
						} else {
							if (call_results_data.get(position).getDriver_image_url().length() != 0) {
								Picasso.with(getActivity()).setIndicatorsEnabled(false);
								Picasso.with(getActivity()).load(call_results_data.get(position).getDriver_image_url()).placeholder(R.drawable.no_driver_photo).error(R.drawable.no_driver_photo).into(bottom_coming_driver_photo);
							} else {
								bottom_coming_driver_photo.setImageDrawable(getResources().getDrawable(R.drawable.no_driver_photo));
							}
						}
					}

					// The car photo follows the same rules as the driver photo. The only
					// difference: when both c_url and the call-result car URL are empty, the
					// current car image is left as it is rather than set to a placeholder.
					if (c_url != null) {
						if (c_url.length() != 0) {
							Picasso.with(getActivity()).setIndicatorsEnabled(false);
							Picasso.with(getActivity()).load(ServerSettingHandler.web_server_url(getActivity()) + c_url).placeholder(R.drawable.no_car_photo).error(R.drawable.no_car_photo).into(bottom_coming_car_photo);
						} else {
							if (call_results_data.get(position).getCar_image_url().length() != 0) {
								Picasso.with(getActivity()).setIndicatorsEnabled(false);
								Picasso.with(getActivity()).load(call_results_data.get(position).getCar_image_url()).placeholder(R.drawable.no_car_photo).error(R.drawable.no_car_photo).into(bottom_coming_car_photo);
							}
						}
					}
					setDriverInfoViewImage();
					bottom_coming_view.setVisibility(View.GONE);
				} else {
					//else case when driverInfoView is closed
					if (d_url != null) {
						if (d_url.length() != 0) {
							Picasso.with(getActivity()).setIndicatorsEnabled(false);
							Picasso.with(getActivity()).load(ServerSettingHandler.web_server_url(getActivity()) + d_url).placeholder(R.drawable.no_driver_photo).error(R.drawable.no_driver_photo).into(bottom_coming_driver_photo);
						} else {
							if (call_results_data.get(position).getDriver_image_url().length() != 0) {
								Picasso.with(getActivity()).setIndicatorsEnabled(false);
								Picasso.with(getActivity()).load(call_results_data.get(position).getDriver_image_url()).placeholder(R.drawable.no_driver_photo).error(R.drawable.no_driver_photo).into(bottom_coming_driver_photo);
							} else {
								bottom_coming_driver_photo.setImageDrawable(getResources().getDrawable(R.drawable.no_driver_photo));
							}
						}
					}

					if (c_url != null) {
						if (c_url.length() != 0) {
							Picasso.with(getActivity()).setIndicatorsEnabled(false);
							Picasso.with(getActivity()).load(ServerSettingHandler.web_server_url(getActivity()) + c_url).placeholder(R.drawable.no_car_photo).error(R.drawable.no_car_photo).into(bottom_coming_car_photo);
						} else {
							if (call_results_data.get(position).getCar_image_url().length() != 0) {
								Picasso.with(getActivity()).setIndicatorsEnabled(false);
								Picasso.with(getActivity()).load(call_results_data.get(position).getCar_image_url()).placeholder(R.drawable.no_car_photo).error(R.drawable.no_car_photo).into(bottom_coming_car_photo);
							}
						}
					}
					setDriverInfoViewImage();
					bottom_coming_view.setVisibility(View.VISIBLE);
				}
			}
		});
		driver_more = (TextView) rootView.findViewById(R.id.driver_more);
		taxi_more = (TextView) rootView.findViewById(R.id.taxi_more);

		bottom_coming_view_driver.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only INVISIBLE counts as hidden. Details that are GONE or VISIBLE become
				// INVISIBLE on the first tap, and VISIBLE on the next.
				if (bottom_coming_driver_details.getVisibility() == View.INVISIBLE) {
					bottom_coming_driver_details.setVisibility(View.VISIBLE);
				} else {
					bottom_coming_driver_details.setVisibility(View.INVISIBLE);
				}
			}
		});

		bottom_coming_view_car.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same toggle as the driver details, applied to the car details text.
				if (bottom_coming_car_details.getVisibility() == View.INVISIBLE) {
					bottom_coming_car_details.setVisibility(View.VISIBLE);
				} else {
					bottom_coming_car_details.setVisibility(View.INVISIBLE);
				}
			}
		});

		//error text
		loading_problem_text = (TextView) rootView.findViewById(R.id.loading_problem_text);

		iq_marker = (ImageView) rootView.findViewById(R.id.iq_marker);
		destination_marker = (ImageView) rootView.findViewById(R.id.des_marker);
		popup_container = (FrameLayout) rootView.findViewById(R.id.popup_container);

		//progress bar for coming taxis
		coming_taxis_progressBar = (ProgressBar) rootView.findViewById(R.id.coming_taxis_progressBar);

		//text that shows taxi summary details
		taxis_summary_text = (TextView) rootView.findViewById(R.id.taxis_summary_text);

		//define call_results_list
		call_results_container = (LinearLayout) rootView.findViewById(R.id.call_results_container);
		call_results_pickup_address = (TextView) rootView.findViewById(R.id.call_results_pickup_address);
		call_results_list = (ListView) rootView.findViewById(R.id.call_results_list);
		call_results_cancel = (Button) rootView.findViewById(R.id.call_results_cancel);

        // The dialog and its dismiss handler both read call_results_array at index 0, so the list
        // must have an entry when cancel is tapped.
        call_results_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final CancelTaxiDialog cancelTaxiDialog = new CancelTaxiDialog();
				Bundle args = new Bundle();
				args.putString("carNO", call_results_array.get(0).getTaxi_no());
				cancelTaxiDialog.setArguments(args);
				cancelTaxiDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
				// cancel_taxi runs from the dismiss listener with whatever comments the dialog
				// returns, using the first call result's call id, taxi number and driver id.
				cancelTaxiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						String comments = cancelTaxiDialog.getComments();
                        cancel_taxi(getActivity(), String.valueOf(call_results_array.get(0).getTaxi_call_id()), comments, call_results_array.get(0).getTaxi_no(), call_results_array.get(0).getDriver_id());
                    }
                });
				cancelTaxiDialog.show(getActivity().getFragmentManager(), "cancel_taxi_dialog_fragment");
			}
        });
		
		// A single listener serves both search fields. Each callback branches on whether the
		// calling view is the pickup field.
		LocationSearchView.LocationSearchViewListener locationSearchViewListener = new LocationSearchView.LocationSearchViewListener() {
			
			@Override
			public void onTouch(final LocationSearchView locationSearchView, View view,
					MotionEvent motionEvent) {
				// Touching the pickup field turns off the map's my-location mode. Every touch
				// event on either field then forwards the pickup text through sendPickup, but only
				// a finger lift reorders the fields.
				if (locationSearchView.equals(mapContainerPickupAddressLocationSearchView)) {
					map.setMyLocationEnabled(false);
				}
				switch (motionEvent.getAction()) {
	            case MotionEvent.ACTION_UP:
	            	changeSearchFieldsOrder(locationSearchView.equals(mapContainerPickupAddressLocationSearchView));
	                break;
	            }
				locationSearchView.sendPickup(mapContainerPickupAddressLocationSearchView);
				Log.i("PICKUP3", String.valueOf(mapContainerPickupAddressLocationSearchView.getText()));
			}
			
			@Override
			public void onSearchResultSelected(LocationSearchView locationSearchView,
					final Address address, final List<Address> address_results) {
				// For a pickup result, the full result list is kept, the map is centred on the
				// chosen coordinates, and allow_center_map is cleared so the map stays where the
				// search placed it.
				if (locationSearchView.equals(mapContainerPickupAddressLocationSearchView)) {
					map.setMyLocationEnabled(false);
					Log.i("PICKUP1", String.valueOf(mapContainerPickupAddressLocationSearchView.getText()));
					//if selected PICKUP Address Search
					current_address_results = address_results;
					centered_after_search = true;
					selected_location = new Location("");
					selected_location.setLatitude(address.getLatitude());
					selected_location.setLongitude(address.getLongitude());
					center_map_on_my_location(selected_location);
					allow_center_map = false;
					locationSearchView.sendPickup(mapContainerPickupAddressLocationSearchView);
				} else {
					// For a destination result, the address is set directly on the field, and the
					// fields are reordered only when the view reports ToChangeOrder.
					locationSearchView.setAddress(address, LocationSearchView.TEXT_ADDRESS_LINE);
					if (locationSearchView.ToChangeOrder()) {
						changeSearchFieldsOrder(true);
					}
				}
			}

			@Override
			public void onFavoriteSelected(LocationSearchView locationSearchView, Favorite favorite) {
				// For the destination field, the favourite's coordinates are reverse-geocoded to
				// at most one address. If none is found the field keeps its text, but the reorder
				// check still runs. An IOException is only printed.
				if (locationSearchView.equals(mapContainerDestinationLocationSearchView)) {
					try {
						List<Address> _add = GeocodingUtils.getInstance().getFromLocation(favorite.getLatitude(), favorite.getLongitude(), 1);
						if (_add.size() > 0) {
							locationSearchView.setAddress(_add.get(0), LocationSearchView.TEXT_ADDRESS_LINE);
						}
						if (locationSearchView.ToChangeOrder())
							changeSearchFieldsOrder(true);
					} catch (final IOException e) {
						e.printStackTrace();
					}
				} else {
					// For the pickup field, the camera moves to the favourite's coordinates. This
					// is skipped if map is still null, but the pickup text is forwarded either
					// way.
					LatLng latLng = new LatLng(favorite.getLatitude(), favorite.getLongitude());

					if (map != null) {
						map.setMyLocationEnabled(false);
						allow_center_map = false;
						map.animateCamera(latLng);
					}

					locationSearchView.sendPickup(mapContainerPickupAddressLocationSearchView);
				}
			}

			@Override
			public void onNoFavoritesFound(LocationSearchView locationSearchView) {
				showFavorites();

			}

			@Override
			public void onInvalidAddress(LocationSearchView locationSearchView,
					Address address) {
				// An invalid pickup address turns my-location mode back on. An invalid destination
				// causes no change here.
				if (locationSearchView.equals(mapContainerPickupAddressLocationSearchView)) {
					map.setMyLocationEnabled(true);
				}
				
			}
		};

		//Find views
		mapContainerPickupAddressLocationSearchView = (LocationSearchView)rootView.findViewById(R.id.mapContainerPickupAddressLocationSearchView);
		
		//Set listeners
		mapContainerPickupAddressLocationSearchView.setLocationSearchViewListener(locationSearchViewListener);
		
		mapContainerDestinationLocationSearchView = (LocationSearchView)rootView.findViewById(R.id.mapContainerDestinationLocationSearchView);

		//Set listeners
		mapContainerDestinationLocationSearchView.setLocationSearchViewListener(locationSearchViewListener);

        // Global layout fires many times. The listener returns until the pickup view has a real
        // height, then removes itself so the first reorder runs exactly once.
        mapContainerPickupAddressLocationSearchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// wait for layout to be created
				if (mapContainerPickupAddressLocationSearchView.getHeight() < 1)
					return;
				mapContainerPickupAddressLocationSearchView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				changeSearchFieldsOrder(true);
			}
        });

		//find the marker height
		iq_marker.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed at once, so the margin is computed only on the first layout pass, even
				// if the marker has no height yet.
				iq_marker.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// set margin
				View top_full_linear = getView().findViewById(R.id.top_full_linear);
				View search_linear = getView().findViewById(R.id.mapLocationSearchViewsContainer);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) search_linear.getLayoutParams();

				System.out.println("iq_marker Height "+iq_marker.getHeight());
				System.out.println("SECOND_LOCATION_SEARCH_VIEW_RATIO"+SECOND_LOCATION_SEARCH_VIEW_RATIO);
				System.out.println("mapContainerPickupAddressLocationSearchView.getHeight()"+mapContainerPickupAddressLocationSearchView.getHeight());
				System.out.println("top_full_linear.getHeight()"+top_full_linear.getHeight());

				// Margin is (half the screen height − 2 × marker height − (ratio × pickup height +
				// 1) − top bar height) / 2, truncated to int and at least 10. Example: screen
				// 1920, marker 80, ratio 1, pickup 120, top bar 150 gives (960 − 160 − 121 − 150)
				// / 2 = 264. A negative result becomes 10.
				params.topMargin = Math.max(10, (int) (((MiscUtils.getScreenHeight(getActivity()) / 2) - iq_marker.getHeight() * 2 - (SECOND_LOCATION_SEARCH_VIEW_RATIO * mapContainerPickupAddressLocationSearchView.getHeight() + 1) - top_full_linear.getHeight()) / 2));

				//Std values if no iq_marker exists
				if(iq_marker.getHeight() == 0)
					params.topMargin = shared_preferences.getInt("TOP_MARGIN",28);

				// The chosen margin is stored every time, so a later zero-height layout reuses the
				// most recent computed value.
				shared_preferences.edit().putInt("TOP_MARGIN",params.topMargin).apply();

				System.out.println("MARGIN"+params.topMargin);

				search_linear.setLayoutParams(params);
			}
		});
		
		mapContainerSelectUnlockMapButton = (ImageView)rootView.findViewById(R.id.mapContainerSelectUnlockMapButton);
		mapContainerSelectUnlockMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Locking needs no confirmation and happens on the first tap. Unlocking opens a
            	// yes/no dialog, and only "yes" calls toggleMapLock(false).
            	if (!mapManuallyLocked) {
            		toggleMapLock(true);
            		return;
            	}
            	
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                final View dialogLayoutView = getActivity().getLayoutInflater().inflate(R.layout.custom_alert_standard, null);
                builder.setView(dialogLayoutView);

                TextView _textViewTitle = (TextView) dialogLayoutView.findViewById(R.id.title);
                _textViewTitle.setText(R.string.unlock_map_ttl);

                TextView _textViewMsg = (TextView) dialogLayoutView.findViewById(R.id.msg);
                _textViewMsg.setText(R.string.unlock_map_msg);

                // The yes/no buttons come from a shared custom layout, and their labels are
                // replaced here.
                Button _buttonNegative = (Button) dialogLayoutView.findViewById(R.id.cancelTaxiNegativeButton);
                Button _buttonPositive = (Button) dialogLayoutView.findViewById(R.id.cancelTaxiPositiveButton);
                _buttonPositive.setText(R.string.yes);
                _buttonNegative.setText(R.string.no);

                final AlertDialog alert = builder.create();

                _buttonNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });
                _buttonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	toggleMapLock(false);
                        alert.dismiss();
                    }
                });
                alert.show();
            }
        });


		completed_linear_top = (LinearLayout) rootView.findViewById(R.id.completed_linear_top);
		total_amount_txt = (TextView) rootView.findViewById(R.id.total_amount_txt);
		payOptions = (LinearLayout) rootView.findViewById(R.id.payOptions);
		complete_call_pay_driver = (Button) rootView.findViewById(R.id.complete_call_pay_driver);
		complete_call_pay_app = (Button) rootView.findViewById(R.id.complete_call_pay_app);

        //if payments are enabled in settings display buttons for payments
        if(ServerSettingHandler.paymentEnabled(getActivity())) {
            complete_call_pay_driver.setVisibility(View.VISIBLE);
            complete_call_pay_app.setVisibility(View.VISIBLE);
            total_amount_txt.setVisibility(View.VISIBLE);
        } else {
            complete_call_pay_driver.setVisibility(View.GONE);
            complete_call_pay_app.setVisibility(View.GONE);
            total_amount_txt.setVisibility(View.GONE);
        }

        //payment inside the app
		complete_call_pay_app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				debug("Pay");

                    //Call cost method
                    complete_call_pay_app.setEnabled(false);
                    get_cost_from_server();
			}
		});

        //payment to Driver
        complete_call_pay_driver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.payment))
				.setMessage(R.string.pay_to_driver_confirm)
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        //send message to Taxi
                        SendMessage.send_message(getActivity(),call_results_array.get(0).getTaxi_no(),getResources().getString(R.string.passenger_selected_directpayment));
                        //check payment info on the server; without a known location both coordinates are 0
                        Service.checkPaymentInfo(getActivity(),
								Integer.parseInt(call_results_array.get(0).getTaxi_call_id()),
								(my_location_global != null) ? (int)(my_location_global.getLatitude() * 1e6) : 0, (my_location_global != null) ? (int)(my_location_global.getLongitude() * 1e6) : 0,
                                "1",
								new BaseServiceHandler.OnResultReadyListener<ClientPaymentInfoResult.ClientPaymentInfo>() {
									@Override
									public void onResultReady(final ClientPaymentInfoResult.ClientPaymentInfo result, int page, int totalResults) {
										// The screen changes only for a non-null result with a
										// non-empty payments URL and a cost above zero. Any other
										// result, and any failure, leaves the screen as it was.
										if (result!=null && result.getPaymentsURL().length()>0 && result.getCost()>0) {
											// The service callback may arrive off the main thread,
											// so all view changes are posted to the UI thread.
											getActivity().runOnUiThread(new Runnable(){
												@Override
												public void run(){
													// Formats the label, the cost with two decimals and
													// the currency. For example, a cost of 12.5 shows as
													// the payment label, a space, "12.50", then the
													// currency text.
													total_amount_txt.setText(String.format(Locale.getDefault(),"%s %.02f%s",
															getResources().getString(R.string.payment),
															result.getCost(),
															ServerSettingHandler.currency(getActivity())));
													// The pay options and amount are hidden and the
													// finish button is shown. The same finishing steps
													// as the finish button then run at once.
													payOptions.setVisibility(View.INVISIBLE);
													total_amount_txt.setVisibility(View.INVISIBLE);
													complete_call_finish.setVisibility(View.VISIBLE);
													// When the email preference is on, the profile email
													// is passed to send_mail; a JSONException while
													// reading the profile is only printed.
													if (shared_preferences.getBoolean("email_checked", false)) {
														sendMail = true;
														try {
															if (UserProfileHandler.info(getActivity()).get("email")!=null || UserProfileHandler.info(getActivity()).get("email").toString().length() != 0) {
																user_email = UserProfileHandler.info(getActivity()).get("email").toString();
															}
															send_mail(UserProfileHandler.info(getActivity()).get("email").toString());
														} catch (final JSONException e) {
															e.printStackTrace();
														}
													}
													save_empty_killed_call();
													restore_to_default_mode();
												}
											});
										}
									}

									@Override
									public boolean onFailure(String errorResponse, String message, int statusCode) {
										return false;
									}
								});
					}
				}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				}).setCancelable(true).create().show();
			}
        });

		complete_call_finish = (Button) rootView.findViewById(R.id.complete_call_finish);
        complete_call_finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Finishing resets the shared distanceFlag, optionally emails the receipt, then
				// runs save_empty_killed_call before restore_to_default_mode.
				distanceFlag = true;
				//Send mail to email if check is true
				if (shared_preferences.getBoolean("email_checked", false)) {
					sendMail = true;
					try {
						if (UserProfileHandler.info(getActivity()).get("email")!=null || UserProfileHandler.info(getActivity()).get("email").toString().length() != 0) {
							user_email = UserProfileHandler.info(getActivity()).get("email").toString();
						}
						send_mail(UserProfileHandler.info(getActivity()).get("email").toString());
					} catch (final JSONException e) {
						e.printStackTrace();
					}
				}
				save_empty_killed_call();
				restore_to_default_mode();
			}
        });

		complete_call_campaigns = (Button) rootView.findViewById(R.id.complete_call_campaigns);
		complete_call_campaigns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				debug("Campaigns");
				final CampaignsListDialogFragment campaignsListDialogFragment = new CampaignsListDialogFragment();
				campaignsListDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
				campaignsListDialogFragment.show(getFragmentManager(), "campaigns_list_dialog_fragment");
			}
		});
		// The campaigns button is shown only when the server enables campaigns; tapping it opens a
		// full-screen campaign list.
		if(ServerSettingHandler.campaignsEnabled(getActivity())){
			complete_call_campaigns.setVisibility(View.VISIBLE);
		} else {
			complete_call_campaigns.setVisibility(View.GONE);
		}

		visible_or_not = (CheckBox) rootView.findViewById(R.id.visible_or_not);
		// The static checkbox's listener only logs; it does not change any state.
		visible_or_not.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				debug("at last");
			}
		});

		search_results_list = (ListView) rootView.findViewById(R.id.searchResulsListView);

		//LOADING MAP
		if(MapWrapper.isGoogleMapsInstalled(getActivity())) {
			mapFragment = MapWrapperMapFragment.newInstance(getActivity());

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.map_frame_layout, mapFragment.getFragment());
			transaction.commit();

			// The PayPal service starts only in live mode and only when the map check above
			// passed.
			if (ServerSettingHandler.paypalLive(getActivity())) {
				PaypalNew.StartPaypalService(getActivity(), getResources().getString(R.string.app_name), ServerSettingHandler.paypalVendorID(getActivity()), ServerSettingHandler.paypalVendorIDLive(getActivity()), ServerSettingHandler.paypalLive(getActivity()));
			}
		}

		bottom_bar_menu = (ImageView) rootView.findViewById(R.id.bottom_bar_show);
		bottom_bar_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavigationDrawerFragment.change_visibility_side_bar();
			}
		});

		//Check it true if we must get car types needed, else false
		get_vehtypes = true;

		mapContainerFloatingMenu = (FloatingActionMenu) rootView.findViewById(R.id.mapContainerFloatingMenu);
		
		callTypes = (FloatingActionMenu) rootView.findViewById(R.id.callTypes);
		callTypes.setIconAnimated(false);
		
		taxiplonLocation = (FloatingActionButton) rootView.findViewById(R.id.taxiplonMyLocation);
		

		// A single variable is reused to look up and wire each floating-menu item in turn.
		View _item = null;
		_item = mapContainerFloatingMenu.findViewById(R.id.mapContainerReturnToLocationItem);
		_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Requires a loaded map. Without a GPS provider, an alert is shown. With GPS on,
				// the camera animates to the user's location.
				if (map_is_loaded) {
					map.setMyLocationEnabled(true);
					if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						buildAlertMessageNoGps();
					} else {
							// Zoom is 17, or 16 when the server_id resource matches either of the
							// two listed values.
							int final_zoom_level = 17;

							if (getResources().getString(R.string.server_id).equals("45") || getResources().getString(R.string.server_id).equals("57")) {
								final_zoom_level = 16;
							}

							// A location of exactly (0, 0) is treated as no fix. If fine-location
							// permission is denied, it is requested, and the return skips both
							// allow_center_map and the menu toggle.
							if (map.getMyLocation().longitude == 0 && map.getMyLocation().latitude == 0) {
								String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
								for (String permission : permissions) {
									if (ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED) {
										ActivityCompat.requestPermissions(getActivity(), permissions, 1);
										return;
									}
								}
							} else {

								// Whether the zoom animation finishes or is cancelled, the pickup
								// address is refreshed from the camera's resulting position.
								map.animateCamera(map.getMyLocation(), final_zoom_level, 0, 0, new MapWrapper.CancelableCallback() {
									@Override
									public void onFinish() {
										//Updating pickup location
										CameraPositionWrapper c = map.getCameraPosition();
										new_update_address_text_after_delay(c);
										debug("Updated address text on finish zooming");
									}
									@Override
									public void onCancel() {
										//Updating pickup location
										CameraPositionWrapper c = map.getCameraPosition();
										new_update_address_text_after_delay(c);
										debug("Updated address text on cancel zooming");
									}
								});
							}
							allow_center_map = true;
					}
				}

				// The menu is toggled after every tap that reaches here, including when the map
				// has not loaded.
				mapContainerFloatingMenu.toggle(true);
			}
		});

		
		driver_settings_checked = false;
		server_driver_choose = false;

		// Both flags were set false just above, so callTypes always starts INVISIBLE here.
		if (driver_settings_checked) {
			callTypes.setVisibility(View.VISIBLE);
		} else {
			callTypes.setVisibility(View.INVISIBLE);
		}
		//Call taxi default button
		//default call type
		final Bitmap temp_bitmap = BitmapFactory.decodeResource( getResources(), R.drawable.shortcut_call_button_choices_new);
		final int newWidth_bm = (int) ((double) temp_bitmap.getWidth() / temp_bitmap.getHeight() * 48);
		final Bitmap new_bitmap_scaled = Bitmap.createScaledBitmap(temp_bitmap, newWidth_bm, 48, false);
		callTypeAction = (FloatingActionButton) callTypes.findViewById(R.id.callChoice);
		callTypeAction.setImageBitmap(new_bitmap_scaled);
		callTypeAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Switching to 1 shows the single-call icon on the action, the choices icon on the
				// menu, and the "call now" label. Switching back to 0 swaps both icons and shows
				// the "choose taxi" label. The menu is closed either way.
				if (callType == 0) {
					callType = 1;
					final Bitmap temp_bitmap = BitmapFactory.decodeResource( getResources(), R.drawable.shortcut_call_button);
					final int newWidth_bm = (int) ((double) temp_bitmap.getWidth() / temp_bitmap.getHeight() * 48);
					final Bitmap new_bitmap_scaled = Bitmap.createScaledBitmap(temp_bitmap, newWidth_bm, 48, false);
					callTypeAction.setImageBitmap(new_bitmap_scaled);
					callTypes.getMenuIconView().setImageDrawable(getResources().getDrawable(R.drawable.shortcut_call_button_choices_new));
					callTypes.close(true);
					
					callTypeAction.setLabelText(getResources().getString(R.string.call_now));
				} else if (callType == 1) {
					callType = 0;
					final Bitmap temp_bitmap = BitmapFactory.decodeResource( getResources(), R.drawable.shortcut_call_button_choices_new);
					final int newWidth_bm = (int) ((double) temp_bitmap.getWidth() / temp_bitmap.getHeight() * 48);
					final Bitmap new_bitmap_scaled = Bitmap.createScaledBitmap(temp_bitmap, newWidth_bm, 48, false);
					callTypeAction.setImageBitmap(new_bitmap_scaled);
					callTypes.getMenuIconView().setImageDrawable(getResources().getDrawable(R.drawable.shortcut_call_button));
					callTypeAction.setLabelText(getResources().getString(R.string.call_choose_taxi));
					callTypes.close(true);
				}
			}
		});


		_item = mapContainerFloatingMenu.findViewById(R.id.mapContainerChangeMapTypeItem);
		_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Switches map mode between 0 and 1 on a loaded map, and always toggles the menu
				// afterwards.
				if (map_is_loaded) {
					if (map.getMapMode() == 0)
						map.setMapMode(1);
					else
						map.setMapMode(0);
				}
				mapContainerFloatingMenu.toggle(true);
			}
		});

		mapContainerFloatingMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
			@Override
			public void onMenuToggle(boolean b) {
			}
		});

        // The taxi handlers exist only when the map check passes; otherwise they stay null.
        if(MapWrapper.isGoogleMapsInstalled(getActivity())) {
			get_near_by_handler = new Handler();
			taxi_positions_handler = new Handler();
			handler_taxis_animator = new Handler();
			// Reads back the get_taxis_flag written as true earlier in this method.
			active_taxi_handler = shared_preferences.getBoolean("get_taxis_flag", true);
			debug("1: " + active_taxi_handler);
		}
		
		
		mapViewBottomView = rootView.findViewById(R.id.mapViewBottomView);
		expandedBottomView = false;
		initMapViewBottomView();

        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
					// Falls back to MapActivity.activity when the fragment is detached, so the UI
					// update can still be posted.
					final Activity _activity = ((getActivity() == null) ? MapActivity.activity : getActivity());
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (map != null) {
								final boolean _touchEnabled = UserProfileHandler.user_map_touch_enabled(_activity);
								// gestures stay off only when touch is disabled and the map is locked
								final boolean _gesturesEnabled = _touchEnabled || !mapManuallyLocked;
								mapContainerSelectUnlockMapButton.setVisibility(_touchEnabled ? View.GONE : View.VISIBLE);

								System.out.println("GEST"+_gesturesEnabled);

								map.getUiSettings().setAllGesturesEnabled(_gesturesEnabled);
							}
						}
					});
                } else {
                    // A null intent shows a generic error toast instead of changing any map
                    // settings.
                    Toast.makeText(context, getString(R.string.something_wrong), Toast.LENGTH_LONG).show();
                }
            }
        };
		// The receiver is registered through NavigationDrawerFragment for the settings-updated
		// action string.
		NavigationDrawerFragment.getInstance().registerReceiver(settingsReceiver, new IntentFilter("gr.iqtaxi.client.SETTINGS_UPDATED_ACTION"));

		final Bundle mapBundle = this.getArguments();
		// A missing bundle, a missing "change" key, or any value other than "yes" (ignoring case)
		// leaves the screen in its default mode.
		if(mapBundle != null) {
			String state = mapBundle.getString("change");
			if(state != null) {
				if (state.equalsIgnoreCase("yes")) {
					// A repeated call: the coming taxis are measured to its saved pickup.
					Address pickup = new Address(Locale.US);
					pickup.setLatitude(CallDataHandler.pick_up_lat_int(getActivity()) / 1E6);
					pickup.setLongitude(CallDataHandler.pick_up_long_int(getActivity()) / 1E6);
					current_address_results.add(pickup);
					change_to_waiting_taxi_mode();
				}
			}
		}

		return rootView;
	}

    /*
     * Runs the map screen's controls: a bottom panel with sliders for car type, passenger count and
     * car count, two location search fields that swap places by animation, the call-a-taxi checks, a
     * map lock that re-engages on a timer, and height animations for bars. initMapViewBottomView
     * assigns the slider and arrow fields, so it must run before reset_sliders, onItemChanged or
     * refresh_car_type_list touch them. In call_taxi_clicked, the current fix is geocoded and the
     * nearest free taxi is found in the shared taxi_array_list. The gap between the fix and the
     * geocoded point then decides between an alert, a distance prompt and going on with the call.
     * expandedBottomView is shared by the arrow images and the panel layout, and the static
     * selected_car_type keeps the last chosen car id for every instance.
    This class holds the map and associated elements
     */

    /**
     * Requires mapViewBottomView to be assigned already; every slider and arrow field below is
     * first set here.
     */
    private void initMapViewBottomView(){
        // Move the view out of the screen
        mapViewBottomView.setTranslationY(1000);

        // On view layed-out
        mapViewBottomView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // If view didn't layout yet
                if (mapViewBottomView.getHeight() < 1) {
                    return;
                }

                // Remove this layout listener
                mapViewBottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                hide_show_elements_from_map(true);
            }
        });

        bottomSlidersCarTypeSlider = (Slider) mapViewBottomView.findViewById(R.id.bottomSlidersCarTypeSlider);

        bottomSlidersPassengersNumberSlider = (Slider) mapViewBottomView.findViewById(R.id.bottomSlidersPassengersNumberSlider);
        bottomSlidersCarsNumberSlider = (Slider) mapViewBottomView.findViewById(R.id.bottomSlidersCarsNumberSlider);

        bottomSlidersTopArrow = (ImageView) mapViewBottomView.findViewById(R.id.bottomSlidersTopArrow);
        // Must follow the arrow lookup, since it sets the image on that view.
        setBottomViewImage();

        bottomSlidersTopArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flip the flag first, because both the arrow image and the panel layout read the
                // new value.
                expandedBottomView = !expandedBottomView;
                setBottomViewImage();
                hide_show_elements_from_map(true);
            }
        });
        // This fragment listens to all three sliders; onItemChanged tells them apart by comparing
        // the slider instance.
        bottomSlidersCarTypeSlider.setExternalItemChangedListener(this);

        bottomSlidersPassengersNumberSlider.setExternalItemChangedListener(this);
        bottomSlidersCarsNumberSlider.setExternalItemChangedListener(this);
        // Stays hidden until refresh_car_type_list gets a non-empty list and makes it visible.
        bottomSlidersCarTypeSlider.setVisibility(View.GONE);

        // Runs last, once all three sliders are found and wired.
        reset_sliders();

    }
    private void setBottomViewImage() {
        // Collapsed panel shows the up arrow and expanded shows the down arrow; the driver info
        // arrow uses the reverse mapping.
        bottomSlidersTopArrow.setImageResource(expandedBottomView ? R.drawable.arrow_down : R.drawable.arrow_up_single);

    }

    private void setDriverInfoViewImage() {
        driverInfoTopArrow.setImageResource(expandedBottomView ? R.drawable.arrow_up_single : R.drawable.arrow_down);
    }

    private void reset_sliders() {
        System.out.println("refresh_car_type_list0");
        // Index 0 is the first car type in the slider's current list.
        bottomSlidersCarTypeSlider.selectItemByIndex(0);
        GeneralUtils.resetPassengersCarsSliders(bottomSlidersPassengersNumberSlider, bottomSlidersCarsNumberSlider);
    }


    /*************** Interface Implementations ***************/
    @Override
    public void onItemChanged(Slider slider, final Object newItem) {
        if (slider.equals(bottomSlidersCarTypeSlider)) {
            System.out.println("refresh_car_type_list3");
            CarType  newCarType= (CarType) newItem;
            System.out.println("CAR TYPE");
            System.out.println(newItem);
            // The cast assumes the car type slider only holds CarType items; the id is stored as a
            // string in the shared static field.
            selected_car_type = newCarType.getCar_id().toString();

            // Update the title and image
            bottomSlidersCarTypeSlider.setTitle(getString(R.string.car_type, newItem.toString()));
            bottomSlidersCarTypeSlider.setThumb(CarTypeImagesHandler.getInstance().imageForCarType(newCarType.getCar_id().toString()));

            // Show the new taxi user
            moved_map = true;
            time_to_nearest_taxi();

        } else if (slider.equals(bottomSlidersPassengersNumberSlider) || slider.equals(bottomSlidersCarsNumberSlider)) {
            // The helper is given both sliders along with the one that changed and its new value.
            GeneralUtils.handlePassengersCarsSlider(getActivity(), slider, bottomSlidersPassengersNumberSlider, bottomSlidersCarsNumberSlider, newItem);
        }
    }

    /*************** Public Methods ***************/
    public void changeSearchFieldsOrder(boolean pickupOnTop) {
        // Example: a 120 px tall pickup field with a ratio of 1.1 gives a 132 px offset for the
        // lower field.
        float commonDistanceY = mapContainerPickupAddressLocationSearchView.getHeight() * SECOND_LOCATION_SEARCH_VIEW_RATIO;


        final View viewToTop = pickupOnTop ? mapContainerPickupAddressLocationSearchView : mapContainerDestinationLocationSearchView;
        final View viewToBottom = !pickupOnTop ? mapContainerPickupAddressLocationSearchView : mapContainerDestinationLocationSearchView;
        // Already in order, return
        if(viewToTop.getTranslationY() == 0 && viewToBottom.getTranslationY() == commonDistanceY) return;

        AnimatorSet as = new AnimatorSet();

        // Start values are fixed rather than read from the views, so both fields jump to the
        // opposite slot and slide into place; the lowered one fades to 0.9 alpha.
        as.playTogether(
            ObjectAnimator.ofFloat(viewToTop, "translationY", commonDistanceY, 0),
            ObjectAnimator.ofFloat(viewToTop, "alpha", 0.9f, 1f),

            ObjectAnimator.ofFloat(viewToBottom, "translationY", 0, commonDistanceY),
            ObjectAnimator.ofFloat(viewToBottom, "alpha", 1f, 0.9f)
        );
        // Raising viewToTop when the animation starts makes it draw over the other field while
        // they cross.
        as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                // Bring viewToTop to the front
                viewToTop.bringToFront();
            }
            @Override
            public void onAnimationEnd(final Animator animation) {
            }

            @Override
            public void onAnimationCancel(final Animator animation) {

            }
            @Override
            public void onAnimationRepeat(final Animator animation) {

            }
        });

        as.start();
    }


    /**
     * Needs Google Maps installed. With a fix, it picks one of three outcomes by distance; without
     * one, it picks by provider state.
     */
    public void call_taxi_clicked() {
        if(MapWrapper.isGoogleMapsInstalled(getActivity())){
            if(my_location_global!=null){
                // Geocodes only when nothing is cached; an IOException is printed and leaves the
                // cache empty, and then the check below does nothing.
                if (current_address_results == null || current_address_results.size() == 0) {
                    try {
                        current_address_results = GeocodingUtils.getInstance().getFromLocation(my_location_global.getLatitude(), my_location_global.getLongitude(), 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (current_address_results != null && current_address_results.size() > 0) {

                    Address return_add = current_address_results.get(0);
                    double start_longitude_my_loc = return_add.getLongitude();
                    double start_latitude_my_loc = return_add.getLatitude();
                    // The reference point is the geocoded address, not the raw fix, so the
                    // distance measured below is the gap between the GPS fix and that address.
                    Location location = new Location("");
                    location.setLatitude(start_latitude_my_loc);
                    location.setLongitude(start_longitude_my_loc);

                    // Sentinel of 1,000,000 m, larger than any real taxi distance the scan should
                    // find.
                    distanceToNearestTaxi= (float) Math.pow(10,6);



                    synchronized (taxi_array_list) {

                        for (Taxi near_taxi : taxi_array_list) {

                            // Only taxis with both coordinates set and mask 0 count; the distance
                            // itself is taken from getLast_coordinate, not from getLat or getLng.
                            if (near_taxi.getLat() != null && near_taxi.getLng() != null && near_taxi.getMask().equals(0)) {
                                Location near_taxi_location = new Location("");

                                double latitude = near_taxi.getLast_coordinate().latitude;
                                double longitude = near_taxi.getLast_coordinate().longitude;
                                near_taxi_location.setLatitude(latitude);
                                near_taxi_location.setLongitude(longitude);

                                // Keep the distance of the closest taxi
                                if (near_taxi_location.distanceTo(location) < distanceToNearestTaxi) {
                                    distanceToNearestTaxi = near_taxi_location.distanceTo(location);
                                }
                            }
                        }
                    }


                    debug("distanceToNearestTaxi: " + distanceToNearestTaxi);
                    debug("first_radius in meters: " + ServerSettingHandler.first_radius(getActivity()));

                    // Meters between the raw fix and the geocoded address.
                    float distance= my_location_global.distanceTo(location);

                    String distance_alert_string;

                    // The unit counts as metric when the profile's unit string contains "k", in
                    // any case. Example: 2345 m gives "2.35 km", 850 m gives "850 m", and in miles
                    // 2345 m gives 2.345×0.621371 ≈ "1.46 miles". Locale.US keeps the decimal
                    // point a dot.
                    if(Service.isNewAPIAvailable(getActivity())){
                        if (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                            if(distance>1000){
                                distance_alert_string = String.format(Locale.US, "%.2f %s", distance/1000, getResources().getString(R.string.kilometers));
                            }else {
                                distance_alert_string = String.format(Locale.US, "%.0f %s", distance, getResources().getString(R.string.meters));
                            }
                        } else{
                            distance_alert_string = String.format(Locale.US, "%.2f %s", distance/1000*0.621371f, getResources().getString(R.string.miles));
                        }
                    } else{
                        if (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                            if(distance>1000){
                                distance_alert_string = String.format(Locale.US, "%.2f %s", distance/1000, getResources().getString(R.string.kilometers));
                            }else {
                                distance_alert_string = String.format(Locale.US, "%.0f %s", distance, getResources().getString(R.string.meters));
                            }
                        } else{
                            distance_alert_string = String.format(Locale.US, "%.2f %s", distance/1000*0.621371f, getResources().getString(R.string.miles));
                        }
                    }


                    int distance_limit = ServerSettingHandler.call_max_distance(getActivity());
                    int allow_distance = ServerSettingHandler.allow_passenger_distance(getActivity());

                    System.out.println("Allow distance"+allow_distance);
                    // Tiers use >= for the server maximum and > for the allowed gap. Example with
                    // maximum 10000 and allowed 150: 12000 m shows the alert, 400 m asks about the
                    // distance, 100 m proceeds straight to the call.
                    if (distance>=ServerSettingHandler.call_max_distance(getActivity())) {
                        debug("distance is more than 10km");
                        String distance_alert_string2;
                        if (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                            // The message states the fixed figure of 10 km, or 10×0.621371 shown
                            // as "6.21 miles", whatever value call_max_distance returned.
                            distance_alert_string2 = String.format(Locale.US, "%d %s", 10, getResources().getString(R.string.kilometers));
                        } else {
                            distance_alert_string2 = String.format(Locale.US, "%.2f %s", 10*0.621371f, getResources().getString(R.string.miles));
                        }
                        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_alert_standard, null);
                        mBuilder.setView(mView);
                        final TextView title =(TextView) mView.findViewById(R.id.title);
                        title.setText(getResources().getString(R.string.alert));
                        final TextView cv_message = (TextView) mView.findViewById(R.id.msg);
                        cv_message.setText(String.format(Locale.US, getResources().getString(R.string.not_more_ten_km), distance_alert_string2));
                        cv_message.setGravity(Gravity.CENTER);
                        final Button negativeButton = (Button) mView.findViewById(R.id.cancelTaxiNegativeButton);
                        final Button positiveButton = (Button) mView.findViewById(R.id.cancelTaxiPositiveButton);
                        positiveButton.setText(getActivity().getResources().getText(R.string.ok));
                        negativeButton.setText(getActivity().getResources().getString(R.string.Cancel));
                        // Only the OK button is left visible, and it just dismisses the dialog.
                        negativeButton.setVisibility(View.GONE);
                        final AlertDialog dialog = mBuilder.create();

                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });


                        dialog.show();

                    }else if (distance>allow_distance){
                        debug("distance over 150m");
                        // Passes the formatted distance and the pickup field's current address.
                        ask_about_distance(distance_alert_string,mapContainerPickupAddressLocationSearchView.getAddress());
                    }else {
                        take_snapshot_and_show_call_taxi();
                    }
                }
            }else {


                // Check for network and gps
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                boolean gps = false;
                boolean network = false;

                try {
                    gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With both GPS and network off, it goes straight to
                // take_snapshot_and_show_call_taxi; with either one on, ask_about_gps runs
                // instead.
                if (!gps && !network) {
                    take_snapshot_and_show_call_taxi();
                } else {
                    ask_about_gps();
                }

                debug("fair enought distance less than 200m");
            }
        }else {
            // Without Google Maps no call is attempted, only this short toast.
            Toast.makeText(getActivity(), getResources().getString(R.string.cant_place_calls_no_google_maps_installed), Toast.LENGTH_SHORT).show();

        }



    }

    /**
     * Show or hide this bottom-containing MapViewBottomView relative layout by fading it.
     * Also hide the FAB
     */
    public void toggleBottomView(final boolean show) {
        // Animate the alpha of both views
        AnimatorSet as = new AnimatorSet();

        // When showing, both animators start from the bottom view's current alpha so the two fade
        // together; when hiding, both start from 1.
        ObjectAnimator mapViewBottomViewOa = ObjectAnimator.ofFloat(mapViewBottomView, "alpha", show ? mapViewBottomView.getAlpha() : 1f, show ? 1f : 0f);
        ObjectAnimator fabOa               = ObjectAnimator.ofFloat(mapContainerFloatingMenu, "alpha", show ? mapViewBottomView.getAlpha() : 1f, show ? 1f : 0f);

        // Builds a two-element array for playTogether.
        Animator[] am = ArrayUtils.add(ArrayUtils.add(new Animator[0], mapViewBottomViewOa), fabOa);
        as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                // Visibility is set to VISIBLE before a fade-in so the fade can be seen, and to
                // GONE only after a fade-out so hidden views take no space or touches.
                if (show) {
                    mapViewBottomView.setVisibility(View.VISIBLE);
                    mapContainerFloatingMenu.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onAnimationEnd(final Animator animation) {
                if (!show) {
                    mapViewBottomView.setVisibility(View.GONE);
                    mapContainerFloatingMenu.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAnimationCancel(final Animator animation) {

            }
            @Override
            public void onAnimationRepeat(final Animator animation) {

            }
        });

        as.playTogether(am);
        as.start();
    }


    /**
     * Locking turns the my-location layer on. Unlocking turns it off and schedules an automatic
     * re-lock.
     */
    private void toggleMapLock(final boolean lock) {

        mapManuallyLocked = lock;

        // Notify broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("gr.iqtaxi.client.SETTINGS_UPDATED_ACTION"));

        // Cancel existing timer
        if (mapTimer != null) {
            // Cancelling any earlier timer keeps at most one re-lock pending.
            mapTimer.cancel();
            mapTimer.purge();
        }

        // Enable physical location in any case
        map.setMyLocationEnabled(true);

        if (!lock) {
            // Schedule timer to restore the lock after 5 minutes
            mapTimer = new Timer();
            // The task runs on the Timer thread, so the re-lock is posted to the UI thread;
            // 300_000 ms is 5 minutes.
            mapTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The re-lock re-enters this method with true, which cancels this
                            // timer and enables the location layer again.
                            toggleMapLock(true);
                        }
                    });

                }
            }, UNLOCK_MAP_DELAY);


            // Disable physical location
            map.setMyLocationEnabled(false);
        }
    }



    /*************** Other Methods ***************/
    public void center_map_on_my_location(Location mLocation) {



        // A null location only logs; the camera does not move.
        if (mLocation != null) {
            LatLng myLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            /*
             * Zoom levels are 3 = Earth, 10 = City, 20 = Buildings
             */
            int zoomLevel = isAdded() && (getResources().getString(R.string.server_id).equals("45") || getResources().getString(R.string.server_id).equals("57")) ? 16 : 17;

            /**
             * Position taxi pointer exactly at location specified
             */
            map.animateCamera(myLatLng, zoomLevel, 0 , 0,	new MapWrapper.CancelableCallback() {

                @Override
                public void onFinish() {
                    // On completion, only the pickup field's first address line is logged; the
                    // camera position read here is not used.
                    CameraPositionWrapper map_cam_pos = map.getCameraPosition();

                    Address pickup_address= mapContainerPickupAddressLocationSearchView.getAddress();
                    if(pickup_address!=null){
                        Log.i("TM IS", pickup_address.getAddressLine(0));
                    }


                    debug("Updated address text on finish zooming");
                }


                @Override
                public void onCancel() {
                    CameraPositionWrapper map_cam_pos = map.getCameraPosition();

                    // On cancel, the camera position where the animation stopped is handed to
                    // new_update_address_text_after_delay.
                    new_update_address_text_after_delay(map_cam_pos);
                    debug("Updated address text on cancel zooming");
                }


            });


        } else {
            debug("Not yet got my Location");
        }
    }

    /**
     * The height goes from 0 to bottom_bar_height. Only the layout height is changed, never
     * visibility.
     */
    public static void expand(final View v, Context c) {
        final int height_new = (int) c.getResources().getDimension(R.dimen.bottom_bar_height);
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, height_new);
        v.getLayoutParams().height = 0;

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame sets the exact target, since truncation would leave it short: 168
                // × 0.999 gives 167.
                v.getLayoutParams().height = interpolatedTime == 1
                    ? height_new
                    : (int)(height_new * interpolatedTime);
                    v.requestLayout();
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (height_new / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }


    /**
     * The view shrinks from its current measured height to 0 and becomes INVISIBLE on the final
     * frame.
     */
    public static void collapse(final View v, Context c) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    v.getLayoutParams().height = 0;
                    v.requestLayout();
                    v.setVisibility(View.INVISIBLE);
                }else{
                    // Linear shrink; for example with initialHeight 168, halfway through the
                    // height is 168 − 84 = 84.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Updates the car type list shown on the MapActivity.
     * @param listCarTypes The list of car types to use.
     */
    public void refresh_car_type_list(ArrayList<CarType> listCarTypes) {
        // An empty list returns before the slider is touched, so a hidden slider stays hidden.
        System.out.println("refresh_car_type_list2");
        debug("refresh_car_type_list");
        if (!(listCarTypes.size() > 0))
            return;

        // Find the selected car type
        CarType selectedCarType = (CarType) bottomSlidersCarTypeSlider.getSelectedItem();
        int indexToSelect       = 0;

        CarType[] carTypes = listCarTypes.toArray(new CarType[listCarTypes.size()]);

        // No previous selection: every image is downloaded. A selection with a null id: nothing is
        // downloaded and index 0 is used. Otherwise images are downloaded and the old id is looked
        // up.
        if (selectedCarType == null || selectedCarType.getCar_id() == null) { // No old car type selected, first creation
            if (selectedCarType == null) {
                for (CarType ct: carTypes) {

                    CarTypeImagesHandler.getInstance().downloadCarTypeImage(getActivity(), ct.getImage_url(), ct.getCar_id().toString(), new CarTypeImagesHandler.OnImageReadyListener() {
                        @Override
                        public void onImageReady(Bitmap carTypeDownloadedImage) {
                            System.out.println("refresh_car_type_list_new");
                            // Each callback sets the thumb to the image of the car type its
                            // download was started for.
                            bottomSlidersCarTypeSlider.setThumb(CarTypeImagesHandler.getInstance().imageForCarType(ct.getCar_id().toString()));
                        }
                    });
                }
            }
        } else {
            // They will be added in the same order, we need the index
            for (int i = 0; i < carTypes.length; i++) {
                final CarType currentCarType = carTypes[i];

                CarTypeImagesHandler.getInstance().downloadCarTypeImage(getActivity(), currentCarType.getImage_url(), currentCarType.getCar_id().toString(), new CarTypeImagesHandler.OnImageReadyListener() {
                    @Override
                    public void onImageReady(Bitmap carTypeDownloadedImage) {
                    }
                });
                // Matching is by car id. If the old id is absent the index stays 0, and with
                // duplicate ids the last match wins.
                if (currentCarType.getCar_id().equals(selectedCarType.getCar_id()))
                    indexToSelect = i;
            }
        }

        // Update the UI
        bottomSlidersCarTypeSlider.setSelections(true, carTypes);
        // It doesn't matter if index to select gets reset above: The selection may be the same
        bottomSlidersCarTypeSlider.selectItemByIndex(indexToSelect);
        bottomSlidersCarTypeSlider.setVisibility(View.VISIBLE);
    }

    /*
     * Fetches the taxis near the map's camera centre and turns the reply into Taxi, CarType, AreaType
     * and DriverType lists, which it hands to showTaxisOnMap. It has two transports. When Service
     * reports the new API, it makes a typed VehiclesHandler.nearBy call. Otherwise it sends a Volley
     * GET whose URL is built from the server settings and the user token. Both paths share fragment
     * state: they refill taxi_array_list_new, recompute nearest_est_time, replace the hidden bounding
     * polygon and store the last area in preferences. Every path that ends without handing over parsed
     * taxis sets finished_showing_taxis true, sets moved_map false and hides the loader.
     * Map fragment that asks for nearby taxis. get_nearby_taxis assumes map, shared_preferences,
     * queue_request, selected_car_type and the Boolean flags were all assigned before it runs, because
     * it dereferences or unboxes each of them without a null check.
     */

    /**
     * Starts one nearby-taxi lookup centred on the camera. It returns at once when the map is not
     * ready. Results arrive asynchronously in the callbacks below, which run after this method has
     * returned.
     */
    public void get_nearby_taxis() {

        if (map == null)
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

        CameraPositionWrapper target = map.getCameraPosition();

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
                            nearby_polygon = map.addPolygon(new PolygonOptionsWrapper()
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
            String url_server = ServerSettingHandler.web_server_url(getActivity());
            String url_postfix = ServerSettingHandler.postfix_url(getActivity());
            // The server URL and its postfix are joined with a US locale before the query string
            // is appended.
            url = String.format(Locale.US, "%s%s", url_server, url_postfix);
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

                                nearby_polygon = map.addPolygon(new PolygonOptionsWrapper()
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
                                        // estTime arrives as a string. A non-numeric value throws
                                        // JSONException, which the catch block below handles.
                                        Integer taxi_est_time = taxi.getInt("estTime");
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

    /*
     * Runs the taxi map screen. It keeps hidden area polygons and the allowed car types in step with
     * server data, and places, restyles or removes one marker per nearby taxi. It animates markers
     * along point lists and switches the screen into the waiting-for-taxi modes. showTaxisOnMap is the
     * main entry: it hands car and area types to filter_bar_handler, which redraws the polygons and
     * calls refresh_car_types, and then it compares the incoming taxis with taxi_array_list by taxi
     * number. animateMarker and checkIsAllTaxisFinished share the animation counters and finished_*
     * flags, and the lifecycle callbacks clear pending handler work.
     * The fragment is its own map-ready, slider and checkbox listener. showTaxisOnMap,
     * filter_bar_handler and refresh_car_types all read map, so map must be assigned before any of
     * them runs.
     */

    /**
     * Rebuilds the area polygons from the new area list, then always refilters the car types for
     * the current camera position.
     */
    public void filter_bar_handler(ArrayList<CarType> car_types, ArrayList<AreaType> newAreaTypes) {

        debug("filter_bar_handler: " + newAreaTypes);
        debug("filter_bar_handler newAreaTypes: " + newAreaTypes);
        // If get_vehtypes is false, the old polygons and car types stay as they are and only
        // refresh_car_types runs.
        if (get_vehtypes) {
            get_vehtypes = true;
            // Old polygons are emptied and removed from the map first, so shapes from the previous
            // response do not stay drawn next to the new ones.
            for (AreaType at : area_types) {
                at.getPolygon().getPoints().clear();
                at.getPolygon().remove();
            }
            this.car_types = car_types;

            int area_index = 0;
            debug("newAreaTypes2: " + newAreaTypes);
            for (AreaType newAreaType : newAreaTypes) {
                debug("Area name: " + newAreaType.getName());
                // Turns the area's encoded polyline string into its list of vertices.
                List<LatLng> points = PolylineTools.Decode(newAreaType.getPolygon_string());

                PolygonOptionsWrapper polygon = new PolygonOptionsWrapper();

                for (LatLng location : points) {
                    debug("Area: " + newAreaType.getName() + " lat-lng: " + location.latitude + " " + location.longitude);
                    polygon.add(new LatLng((location.latitude), (location.longitude)));
                }

                PolygonWrapper polygon_to_add = map.addPolygon(polygon);
                // The stroke alpha is 60 out of 255. The polygon is then hidden, so it serves only
                // as a shape to test points against in refresh_car_types.
                polygon_to_add.setStrokeColor(Color.argb(60, 0, 255, 1));
                polygon_to_add.setVisible(false);
                newAreaType.setPolygon(polygon_to_add);
                // Writes the same object back at its own index. area_index always equals the loop
                // position.
                newAreaTypes.set(area_index, newAreaType);
                area_index++;


            }
            // From here on, area_types refers to the caller's list object itself.
            area_types = newAreaTypes;
        }

        refresh_car_types();

    }

    /**
     * Keeps each car type that has at least one allowed area containing the camera centre, then
     * drops any car type that has a rejected area containing it. For example, with the centre
     * inside areas 3 and 5, car A (allow [5], reject []) is kept. Car B (allow [3], reject [5]) is
     * first added and then removed. The result goes to refresh_car_type_list.
     */
    public void refresh_car_types() {
        if (mode == Mode.EDIT_FAVORITES) {
            return;
        }

        debug("refresh_car_types");
         // Uses the camera target, the centre of the visible map, rather than any device location.
         LatLng curr_pos = map.getCameraPosition().getTarget();


        ArrayList<AreaType> all_areas = area_types;

        ArrayList<Integer> curr_point_area_ids = new ArrayList<Integer>();

        for (AreaType area : all_areas) {

            // Overlapping areas can each contain the point, so every matching id is collected.
            if (PointInPolygon(curr_pos, area.getPolygon()) ) {

                curr_point_area_ids.add(area.getArea_id());
            }
        }



        System.out.println("CAR TYPES");
        System.out.println(car_types);
        ArrayList<CarType> new_car_types_list = new ArrayList<>();
        //iterate through all the car types
        for (CarType car : car_types) {

            ArrayList<Integer> car_areas_allow = car.getAreas_allow();

            //iterate through all the areas allowed to each specific car
            for (int k = 0; k < car_areas_allow.size(); k++) {
                // The break makes sure a car is added only once, even when several of its allowed
                // areas match.
                if (curr_point_area_ids.contains(car_areas_allow.get(k))) {
                    new_car_types_list.add(car);
                    break;
                }
            }


        }


        //now i will check the reject
        for (CarType car : car_types) {

            ArrayList<Integer> car_areas_reject = car.getAreas_reject();

            //iterate through all the areas rejected for each specific car
            for (int k = 0; k < car_areas_reject.size(); k++) {
                // Removes the first entry with the same car id. The break matters: continuing the
                // for-each after remove would throw ConcurrentModificationException.
                if (curr_point_area_ids.contains(car_areas_reject.get(k))) {
                    for (CarType carType : new_car_types_list) {
                        if (carType.getCar_id().equals(car.getCar_id())) {
                            new_car_types_list.remove(carType);
                            break;
                        }
                    }
                }
            }

        }
        //finally refresh the car types array list
        refresh_car_type_list(new_car_types_list);
    }


    /**
     * Keeps the new driver types if any arrived, refreshes areas and car types, then brings the
     * markers on the map in line with new_taxi_arraylist, matching taxis by taxi number.
     */
    public void showTaxisOnMap(ArrayList<Taxi> new_taxi_arraylist, ArrayList<CarType> new_car_types, ArrayList<AreaType> new_area_types, ArrayList<DriverType> new_driver_types) {


        Log.i("TAXIShow ","TAXIShow ");
        // An empty driver-type list leaves the previous driverTypes in place.
        if (new_driver_types.size() > 0) {
            driverTypes = new_driver_types;
        }
        filter_bar_handler(new_car_types, new_area_types);
        Taxi to_check_taxi;
        ArrayList<Taxi> taxisToBeRemoved = new ArrayList<>();



        // Taxis missing from the new list are collected first and removed afterwards, because
        // removing from taxi_array_list inside this for-each would throw
        // ConcurrentModificationException.
        for (Taxi taxi : taxi_array_list) {
            to_check_taxi = getTaxiById(taxi.getTaxino(), new_taxi_arraylist);

            if (to_check_taxi == null) {
                taxisToBeRemoved.add(taxi);
            }
        }

        removeTaxisFromMap(taxisToBeRemoved, 0);
        // Restarts the count of finished nearby animations for this round.
        finished_nearby_animations_counter = 0;

            synchronized (taxi_array_list) {
                for (Taxi new_taxi : new_taxi_arraylist) {
                    Taxi old_taxi = getTaxiById(new_taxi.getTaxino(), taxi_array_list);
                    if (old_taxi == null) {


                        Bitmap for_resize_taxi_image;

                        LatLng taxiLastCoordinate;
                        List<LatLng> polylines = new_taxi.getPolyline();
                        // A new marker starts at the first point of the taxi's polyline when there
                        // is one; otherwise it starts at the taxi's last coordinate.
                        if (polylines.size() > 0) {
                            taxiLastCoordinate = polylines.get(0);
                        } else {
                            taxiLastCoordinate = new_taxi.getLast_coordinate();
                        }

                        if (CarTypeImagesHandler.getInstance().hasImageForCarType(new_taxi.getType())) {
                            debug("Cartype file exists");
                            // Type "0" always uses the bundled veh_type_any drawable, even when
                            // the image handler has an image for it.
                            if (new_taxi.getType().equalsIgnoreCase("0")) {

                                for_resize_taxi_image = BitmapFactory.decodeResource(getResources(), R.drawable.veh_type_any);
                            } else {
                                for_resize_taxi_image = CarTypeImagesHandler.getInstance().imageForCarType(new_taxi.getType());
                            }
                        } else {
                            debug("Cartype file not exists");
                            for_resize_taxi_image = BitmapFactory.decodeResource(getResources(), R.drawable.veh_type_any);
                        }

                        // Scales the image to a fixed pixel height and keeps its shape. For
                        // example, a 120x60 bitmap with a 48 px dimension gives a ratio of 2.0 and
                        // a width of 96. The int cast truncates any fraction.
                        double bitmap_aspect_ratio = (double) for_resize_taxi_image.getWidth() / (for_resize_taxi_image.getHeight());
                        int new_taxi_image_height = (int) (getActivity().getResources().getDimension(R.dimen.taxi_marker_height2));// in pixels
                        int new_taxi_image_width = (int) (bitmap_aspect_ratio * new_taxi_image_height);


                        float alpha = 1.0f;
                        // A non-zero mask counts the taxi as occupied and draws it at 30% opacity.
                        if (!new_taxi.getMask().equals(0)) {
                            occupied_taxis_counter++;
                            alpha = 0.3f;
                        }

                        debug("bitmap width: " + for_resize_taxi_image.getWidth() + " bitmap height: " + for_resize_taxi_image.getHeight());
                        debug("bitmap new width: " + new_taxi_image_width + " bitmap new height: " + new_taxi_image_height);

                        if (orientation_enabled == false) {
                            MapWrapperMarker taxi_marker = map.addMarker(new MapWrapperMarkerOptions()
                                    .position(taxiLastCoordinate)
                                    .icon(Bitmap.createScaledBitmap(for_resize_taxi_image, new_taxi_image_width, new_taxi_image_height, false))
                                    .anchor(0.5f, 0.5f)
                                    .snippet(new_taxi.getTaxino()).alpha(alpha));

                            new_taxi.setMarker(taxi_marker);
                            taxi_array_list.add(new_taxi);
                        } else {
                            // The orientation is applied as a rotation only to type "0" markers;
                            // other types are drawn unrotated.
                            int att = new_taxi.getOrient();

                            if (new_taxi.getType().equalsIgnoreCase("0")) {
                                MapWrapperMarker mark = map.addMarker(new MapWrapperMarkerOptions()
                                        .position(taxiLastCoordinate)
                                        .icon(Bitmap.createScaledBitmap(for_resize_taxi_image, new_taxi_image_width, new_taxi_image_height, false))
                                        .anchor(0.5f, 0.5f)
                                        .snippet(new_taxi.getTaxino()).rotation(att).alpha(alpha));
                                new_taxi.setMarker(mark);
                            } else {
                                MapWrapperMarker mark = map.addMarker(new MapWrapperMarkerOptions()
                                        .position(taxiLastCoordinate)
                                        .icon(Bitmap.createScaledBitmap(for_resize_taxi_image, new_taxi_image_width, new_taxi_image_height, false))
                                        .anchor(0.5f, 0.5f)
                                        .snippet(new_taxi.getTaxino()).alpha(alpha));
                                new_taxi.setMarker(mark);
                            }


                            taxi_array_list.add(new_taxi);
                        }
                    } else {
                        Long temp_old_linuxtime = old_taxi.getLinux_time();
                        Long temp_new_linuxtime = new_taxi.getLinux_time();

                        int compare_linux_time = temp_old_linuxtime.compareTo(temp_new_linuxtime);
                        // Copies the fresh fields onto the existing Taxi object. Its marker and
                        // last coordinate are kept, so the entry keeps its place on the map.
                        old_taxi.setOrient(new_taxi.getOrient());
                        old_taxi.setDate(new_taxi.getDate());
                        old_taxi.setMask(new_taxi.getMask());
                        old_taxi.setType(new_taxi.getType());
                        old_taxi.setEst_time(new_taxi.getEst_time());
                        old_taxi.setLinux_time(new_taxi.getLinux_time());
                        old_taxi.setValid(new_taxi.getValid());
                        old_taxi.setPoly(new_taxi.getPoly());
                        old_taxi.setPolyline(new_taxi.getPolyline());


                        float alpha = 1.0f;
                        if (!old_taxi.getMask().equals(0)) {
                            occupied_taxis_counter++;
                            alpha = 0.3f;
                        }

                        Bitmap for_resize_taxi_image;

                        if (CarTypeImagesHandler.getInstance().hasImageForCarType(old_taxi.getType())) {
                            debug("Cartype file exists");
                            Log.i("TYPE", old_taxi.getType());
                            if (old_taxi.getType().equalsIgnoreCase("0")) {

                                for_resize_taxi_image = BitmapFactory.decodeResource(getResources(), R.drawable.veh_type_any);
                            } else {
                                for_resize_taxi_image = CarTypeImagesHandler.getInstance().imageForCarType(old_taxi.getType());

                            }
                        } else {
                            debug("Cartype file not exists");
                            for_resize_taxi_image = BitmapFactory.decodeResource(getResources(), R.drawable.veh_type_any);
                        }

                        double bitmap_aspect_ratio = (double) for_resize_taxi_image.getWidth() / (for_resize_taxi_image.getHeight());
                        int new_taxi_image_height = (int) (getActivity().getResources().getDimension(R.dimen.taxi_marker_height2));// in pixels
                        int new_taxi_image_width = (int) (bitmap_aspect_ratio * new_taxi_image_height);


                        MapWrapperMarker taxi_marker = old_taxi.getMarker();
                        if (orientation_enabled == false) {
                            taxi_marker.setIcon(getActivity(), Bitmap.createScaledBitmap(for_resize_taxi_image, new_taxi_image_width, new_taxi_image_height, false));
                            taxi_marker.setAlpha(alpha);
                        } else {
                            // With orientation on, a type "0" taxi gets a new marker, created at
                            // its last coordinate with the new rotation, in place of the one
                            // removed here.
                            if (old_taxi.getType().equalsIgnoreCase("0")) {
                                taxi_marker.remove();
                                int deg = new_taxi.getOrient();

                                taxi_marker = map.addMarker(new MapWrapperMarkerOptions()
                                        .position(old_taxi.getLast_coordinate())
                                        .icon(Bitmap.createScaledBitmap(for_resize_taxi_image, new_taxi_image_width, new_taxi_image_height, false))
                                        .anchor(0.5f, 0.5f)
                                        .snippet(old_taxi.getTaxino()).rotation(deg).alpha(alpha));

                            } else {
                                taxi_marker.setIcon(getActivity(), Bitmap.createScaledBitmap(for_resize_taxi_image, new_taxi_image_width, new_taxi_image_height, false));
                                taxi_marker.setAlpha(alpha);
                            }
                        }

                        // Stores the current marker on the taxi. updateTaxiWithId then puts this
                        // same object back at its matching index.
                        old_taxi.setMarker(taxi_marker);
                        updateTaxiWithId(old_taxi, 0);
                    }
                }
        }

        // Because the counter was just reset to 0, this sets finished_showing_taxis right away
        // only when taxi_array_list is empty; otherwise later animateMarker completions can raise
        // it.
        checkIsAllTaxisFinished(0);
        moved_map = false;
        hideCallOutLoaderGettingTaxiPositions();
    }

    /**
     * Type 0 checks the nearby list and type 1 the coming list. A flag is set once its counter
     * reaches its list's size; the flags are never cleared here.
     */
    public void checkIsAllTaxisFinished(int type) {
        if (type == 0) {
            if (finished_nearby_animations_counter >= taxi_array_list.size()) {
                finished_showing_taxis = true;
            }
        } else if (type == 1) {
            if (finished_coming_animations_counter >= coming_taxi_array_list.size()) {
                finished_get_taxi_positions = true;
            }
        }
    }

    /**
     * A linear search by taxi number that returns the first match, or null when no entry matches
     * or the list is empty.
     */
    public Taxi getTaxiById(String id, ArrayList<Taxi> arraylist) {
        Taxi taxi_by_id = null;
        for (Taxi t : arraylist) {
            if (t.getTaxino().equals(id)) {
                taxi_by_id = t;
                break;
            }
        }
        return taxi_by_id;
    }


    /**
     * Replaces every entry whose taxi number matches and leaves the list size unchanged, so the
     * for-each is not disturbed. Any type other than 0 or 1 does nothing.
     */
    public void updateTaxiWithId(Taxi new_taxi, int type) {
        int index = 0;
        if (type == 0) {
            for (Taxi old_taxi : taxi_array_list) {
                if (old_taxi.getTaxino().equals(new_taxi.getTaxino())) {
                    taxi_array_list.set(index, new_taxi);
                }
                index++;
            }
        } else if (type == 1) {
            for (Taxi old_taxi : coming_taxi_array_list) {
                if (old_taxi.getTaxino().equals(new_taxi.getTaxino())) {
                    coming_taxi_array_list.set(index, new_taxi);
                }
                index++;
            }
        }
    }


    /**
     * Calls remove() on each taxi and drops it from the list chosen by type. Only type 0 takes the
     * lock that showTaxisOnMap also uses.
     */
    public void removeTaxisFromMap(ArrayList<Taxi> taxis_to_be_removed, int type) {
        if (type == 0) {
            System.out.println("TIME TO REMOVE");
            synchronized (taxi_array_list) {
                for (Taxi taxi : taxis_to_be_removed) {
                    taxi.remove();
                    taxi_array_list.remove(taxi);
                }
            }
        } else if (type == 1) {
            for (Taxi taxi : taxis_to_be_removed) {
                taxi.remove();
                coming_taxi_array_list.remove(taxi);
            }
        }
    }


    /**
     * Moves the marker in a straight line from its current position to taxi_points[index] over
     * 3000 ms, then recurses to the next point. For example, 1500 ms in gives t = 0.5, which is
     * the midpoint. When the last point is reached, the matching counter rises and completion is
     * checked. With hideMarker true, it stops after the first leg and nothing is counted.
     */
    public void animateMarker(final MapWrapperMarker marker, final List<LatLng> taxi_points, final int index, final boolean hideMarker, final int type) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        ProjectionWrapper proj = map.getProjection();
        // The start point is converted to screen pixels and back through the current projection
        // before interpolation.
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        final long duration = 3000;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * taxi_points.get(index).longitude + (1 - t) * startLatLng.longitude;
                double lat = t * taxi_points.get(index).latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // Schedules the next frame about 16 ms later, roughly 60 frames per second,
                    // until t reaches 1.
                    handler.postDelayed(this, 16);
                } else if (!hideMarker) {
                    if (index < (taxi_points.size() - 1)) {
                        animateMarker(marker, taxi_points, (index + 1), false, type);
                    } else {

                        if (type == 0) {
                            finished_nearby_animations_counter++;
                        } else if (type == 1) {
                            finished_coming_animations_counter++;
                        }
                        checkIsAllTaxisFinished(type);
                    }
                }
            }
        });
    }


    /**
     * ArrayAdapter already implements Filterable, so this class adds only a String-typed
     * constructor.
     * ArrayAdapter already implements Filterable, so this adds no filtering of its own; it uses
     * ArrayAdapter's built-in filter over the given strings.
     */
    public static class FilterableListAdapter extends ArrayAdapter<String> implements Filterable {

        public FilterableListAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }
    }

    /**
     * Formats each address into one line. ArrayUtils.add returns a new array one slot longer on
     * each call, and an empty list gives an empty adapter.
     */
    public static FilterableListAdapter addressToList(Context context, List<Address> addresses) {
        String[] setOfAddresses = new String[0];
        for (Address address : addresses) {
            setOfAddresses = ArrayUtils.add(setOfAddresses, GeocodingUtils.formatAddress(address));
        }
        return new FilterableListAdapter(
                context,
                R.layout.search_address_list_item,
                setOfAddresses
        );
    }

    /**
     * Nothing beyond the base state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Clears the per-visit flags, then asks for the map asynchronously with this fragment as the
     * callback. This happens only when Google Maps is installed, and only then is allow_center_map
     * set.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("AFTER_LAT", String.valueOf(last_lat));
        Log.i("AFTER-LNG", String.valueOf(last_lng));
        Log.i("AFTER","after");
        debug("MapContainer on Resume");
          centered_after_search = false;
         approve_call_taxi = false;
        call_button_when_info_clicked = false;

        if (MapWrapper.isGoogleMapsInstalled(getActivity())){
           allow_center_map = true;
           mapFragment.getMapAsync(this);
        }
    }

    /**
     * Clears the three handlers and the pending pickup and favourite lookups so that no queued
     * polling, animation or geocoding work runs after the view is gone, and resets the finished
     * flags.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("DESTROY","MapContainer on DestroyView");
        finished_showing_taxis = false;
        finished_get_call_results = false;
        finished_get_taxi_positions = false;
        get_near_by_handler.removeCallbacksAndMessages(null);
        taxi_positions_handler.removeCallbacksAndMessages(null);
        handler_taxis_animator.removeCallbacksAndMessages(null);
        // a pickup or favourite lookup still pending has no view left to fill
        if (geocodeTimer != null) geocodeTimer.cancel();
        if (geocodeMarkerTask != null) geocodeMarkerTask.cancel(true);
        if (favoriteGeocodeTask != null) favoriteGeocodeTask.cancel();
        // the next view's map registers its own favourite receiver
        if (respondLastPositionReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(respondLastPositionReceiver);
    }


    /**
     * Saves the pickup coordinates, if an address is set, and stops the nearby-taxi polling while
     * the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i("PAUSE","map pause");
        if(mapContainerPickupAddressLocationSearchView.getAddress()!=null) {
            last_lat = (float) mapContainerPickupAddressLocationSearchView.getAddress().getLatitude();
            last_lng = (float) mapContainerPickupAddressLocationSearchView.getAddress().getLongitude();
        }
          get_near_by_handler.removeCallbacksAndMessages(null);
          // onResume's onMapReady starts the markers' mover again
          handler_taxis_animator.removeCallbacksAndMessages(null);}

    /**
     * Clears the nearby handler again in case work was posted after onPause.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("STOP","map STOP");
        get_near_by_handler.removeCallbacksAndMessages(null);}

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("DESTROY 11","11 MapContainer on DestroyView");}




    /**
     * An empty response is ignored. The driver and car image URLs come from the first result, and
     * the switch uses the taxiNo field.
     */
    public void call_selected(ArrayList<CallResult> response) {

            if (response.size() > 0) {
                debug("Procceed to the nex step, called from call_res_valid==valid and taxis > 0");
                generic = new ArrayList<>();
                generic = response;
                d_url = response.get(0).getDriver_image_url();
                c_url = response.get(0).getCar_image_url();


                change_to_waiting_taxi_mode_from_driver_selected(taxiNo, d_url, c_url);
            }
    }

    /**
     * Enters the waiting mode: clears the shown taxis, hides the marker, menu, search fields and
     * results, then calls request_taxis().
     */
    public void change_to_waiting_taxi_mode() {

        mode = Mode.WAITING_TAXI;

        // Both fields are null-checked before use here.
        if (shared_preferences != null) {
            shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
        }
        if (taxi_array_list != null) {
            taxi_array_list.clear();
        }


        nearest_est_time = Integer.MAX_VALUE;
        toggleBottomView(false);
        iq_marker.setVisibility(View.GONE);
        bottom_bar_menu.setVisibility(View.INVISIBLE);
        removeSearchFields();
        call_results_container.setVisibility(View.GONE);
        NavigationDrawerFragment.lock_unlock(1);
        request_taxis();

    }
    /**
     * Same steps as the no-argument version, but it stores estCost and passes wait on to
     * request_taxis.
     */
    public void change_to_waiting_taxi_mode(Integer wait,String estCost) {

        estimated_cost = estCost;
        mode = Mode.WAITING_TAXI;

        if (shared_preferences != null) {
            shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
        }
        if (taxi_array_list != null) {
            taxi_array_list.clear();
        }


        nearest_est_time = Integer.MAX_VALUE;
        toggleBottomView(false);
        iq_marker.setVisibility(View.GONE);
        bottom_bar_menu.setVisibility(View.INVISIBLE);
        removeSearchFields();
        call_results_container.setVisibility(View.GONE);
        NavigationDrawerFragment.lock_unlock(1);
        request_taxis(wait);

    }

    /**
     * Same screen reset, but it then shows the coming taxi with the given images instead of
     * requesting taxis. shared_preferences and taxi_array_list are used directly here, so both
     * must already be set.
     */
    public void change_to_waiting_taxi_mode_from_driver_selected(String taxi_no, String driver_image_url, String car_image_url) {



        mode = Mode.WAITING_TAXI;

            shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();

            taxi_array_list.clear();
        nearest_est_time = Integer.MAX_VALUE;
        toggleBottomView(false);
        iq_marker.setVisibility(View.GONE);
        bottom_bar_menu.setVisibility(View.INVISIBLE);
        removeSearchFields();
        this.taxi_no = taxi_no;

        call_results_container.setVisibility(View.GONE);
        NavigationDrawerFragment.lock_unlock(1);
        change_to_taxis_coming(driver_image_url, car_image_url);


    }
    private void removeSearchFields() {
        toggleSearchFields(false);
    }

    private void showSearchFields() {
        toggleSearchFields(true);
    }

    /**
     * Shows or hides the pickup and destination search views together. GONE also frees their
     * layout space.
     */
    private void toggleSearchFields(boolean show) {
        mapContainerPickupAddressLocationSearchView.setVisibility(show ? View.VISIBLE : View.GONE);
        mapContainerDestinationLocationSearchView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /*
     * Drives the map screen of a taxi-hailing client through one call: registering it, waiting for
     * drivers to answer, tracking the taxis that are coming, completing the trip with an optional
     * online payment, and going back to the idle map. The private Mode value records the active phase.
     * The shared-preference flags "get_taxis_flag" and "get_taxi_positions_flag" turn polling of
     * nearby taxis and of coming-taxi positions on and off. A call is registered through CallsHandler
     * or the StoreCall task, chosen by Service.isNewAPIAvailable, and both paths continue in
     * get_call_results once an id is known. Failures go through save_empty_killed_call and
     * restore_to_default_mode.
     */

    /*
     *  Call is calling, wait for taxis's answer
     * */
    public void resume_killed_call_mode()
    {
        // Puts the screen back into the waiting phase for a call that was in progress. The loader
        // is shown and the drawer is locked, so the user stays on this screen until answers
        // arrive.
        this.mode = Mode.CALLING_TAXI;
        loader.setTitle(getResources().getString(R.string.sending_request));
        loader.setMessage(getResources().getString(R.string.wait_while_loading2));
        loader.show();


        toggleBottomView(false);
        iq_marker.setVisibility(View.GONE);
        bottom_bar_menu.setVisibility(View.INVISIBLE);
        showSearchFields();
        call_results_container.setVisibility(View.GONE);
        NavigationDrawerFragment.lock_unlock(1);

        debug("Resume killed call");


        // The taxi count falls back to an empty string when the stored call data has no
        // "taxis_num" or cannot be parsed.
        String taxi_num_temp = "";

        try
        {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num") != null)
            {
                taxi_num_temp = CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The answer timer restarts from the moment of resuming, not from the original call time.
        call_result_millisecs = System.currentTimeMillis();

        // Stops polling for nearby taxis while the call waits for answers.
        shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();

        get_call_results(taxi_num_temp);
    }

    /*
     *  End call and enter post call screen
     * */

    public void complete_call_mode(final int resultCode)
    {
        // True when the completion panel was hidden before this call, which means completion is
        // being shown for the first time. Only then are the payment state and the payment options
        // reset.
        boolean was_hidden = completed_linear_top.getVisibility() == View.GONE;
        completed_linear_top.setVisibility(View.VISIBLE);

        if (was_hidden) {
            lastPaymentCompleted = false;
            payOptions.setVisibility(View.GONE);
        }

        TextView t = (TextView) completed_linear_top.findViewById(R.id.passenger_board);
        t.setText(getResources().getString(R.string.trip_completed));

        // For two server ids taken from the string resources, the cancel button is hidden as soon
        // as the trip completes.
        if (getResources().getString(R.string.server_id).equals("45") || getResources().getString(R.string.server_id).equals("57"))
            call_results_cancel.setVisibility(View.GONE);

        // Only a result code of 9 with payments enabled checks for online payment. Any other code,
        // for example 8, or disabled payments takes the direct-payment path, which hides the
        // payment views and shows the finish button.
        if (resultCode != 9 || !ServerSettingHandler.paymentEnabled(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the payment options and the amount were still on screen, the driver ended
                    // the trip while online payment was pending. Any open payment web view is
                    // completed, and the user is told the driver marked the fare as paid directly.
                    if (payOptions.getVisibility() == View.VISIBLE && total_amount_txt.getVisibility() == View.VISIBLE) {

                        if (PaymentsWebView.getLastInstance() != null)
                            PaymentsWebView.getLastInstance().Complete();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        AlertDialog alertDialog = builder.setTitle(getResources().getString(R.string.payment))
                                .setMessage(R.string.driver_marked_that_you_payed_directly_to_him)
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }
                                }).setCancelable(true).create();

                        alertDialog.show();
                    }
                    total_amount_txt.setVisibility(View.GONE);
                    payOptions.setVisibility(View.GONE);
                    complete_call_finish.setVisibility(View.VISIBLE);
                    // The trip is over, so polling of coming-taxi positions stops.
                    shared_preferences.edit().putBoolean("get_taxi_positions_flag", false).apply();
                }
            });
        } else if (!lastPaymentCompleted && call_results_array.size() > 0) {
            int taxi_call_id = Integer.parseInt(call_results_array.get(0).getTaxi_call_id());

            // Coordinates are sent as integer microdegrees. For example, latitude 37.975 becomes
            // 37975000. Without a known location, both values are 0.
            final int lat = (my_location_global != null)?(int) (my_location_global.getLatitude() * 1E6):0;
            final int lng = (my_location_global != null)?(int) (my_location_global.getLongitude() * 1E6):0;


            complete_call_finish.setVisibility(View.INVISIBLE);
            // The amount is hidden only when the result code differs from lastMode. A repeated
            // check with the same code keeps the amount already on screen.
            if (lastMode != resultCode) {
                total_amount_txt.setVisibility(View.INVISIBLE);
            }
            // The callbacks switch to the UI thread before touching views, because the result may
            // arrive on another thread.
            Service.checkPaymentInfo(getActivity(), taxi_call_id, lat, lng, new BaseServiceHandler.OnResultReadyListener<ClientPaymentInfoResult.ClientPaymentInfo>() {
                @Override
                public void onResultReady(final ClientPaymentInfoResult.ClientPaymentInfo result, int requestCode, int errorCode) {
                    lastPaymentResponse = result;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Payment views appear only when the server returns a non-empty
                            // payments URL and a cost above zero. Otherwise the views keep their
                            // state. A cost of 12.5 is formatted as the payment label, a space,
                            // "12.50" in the default locale, then the currency.
                            if (result != null && result.getPaymentsURL().length() > 0 && result.getCost() > 0) {
                                String s = total_amount_txt.getText().toString();

                                String s2 = String.format(Locale.getDefault(), "%s %.02f%s", getResources().getString(R.string.payment), result.getCost(), ServerSettingHandler.currency(getActivity()));
                                if (s2 != s) {
                                    total_amount_txt.setText(s2);
                                }
                                // The payment options appear only when no payment web view is
                                // open, so a payment in progress is not covered.
                                if (PaymentsWebView.getLastInstance() == null)
                                {
                                    payOptions.setVisibility(View.VISIBLE);
                                }
                                total_amount_txt.setVisibility(View.VISIBLE);
                                complete_call_finish.setVisibility(View.INVISIBLE);
                            }
                        }
                    });


                }

                @Override
                public boolean onFailure(String errorMessage, String errorDetails, int requestCode) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the stored response is cleared and the finish button is
                            // shown, so the user can still close the trip without paying online.
                            lastPaymentResponse = null;
                            payOptions.setVisibility(View.INVISIBLE);
                            total_amount_txt.setVisibility(View.INVISIBLE);
                            complete_call_finish.setVisibility(View.VISIBLE);
                        }
                    });
                    return false;
                }
            });
        }

        active_taxi_positions_handler = false;

        // Result code 8 also clears the saved call record.
        if (resultCode == 8)
        {
            save_empty_killed_call();
        }

        // Coming-taxi rows are found by tag with the row index appended, for example
        // "coming_car_image0". Each row that exists gets a tick, and its cancel control and number
        // are hidden. Rows that cannot be found are skipped.
        for (int n = 0; n < call_results_array.size(); n++)
        {
            View carImage = rootView.findViewWithTag("coming_car_image" + n);
            View carCancel = rootView.findViewWithTag("coming_car_cancel" + n);

            if (carImage != null && carCancel != null)
            {
                ImageView im = (ImageView) rootView.findViewWithTag("coming_car_image" + n);
                LinearLayout cancel = (LinearLayout) rootView.findViewWithTag("coming_car_cancel" + n);
                TextView num = (TextView) rootView.findViewWithTag("coming_car_number" + n);

                im.setImageResource(R.drawable.tick_circle);
                cancel.setVisibility(View.INVISIBLE);
                num.setVisibility(View.INVISIBLE);
                call_results_cancel.setVisibility(View.GONE);

                int dimensionInPixels = (int) getResources().getDimension(R.dimen.call_row_tick_height);


                im.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dimensionInPixels));
            }
        }

        // Asks the campaign server for points earned by this trip, with action type 1 and this
        // call's id (the registered one, or the resumed call's text id).
        get_points_task(1, -1, store_call_id == 0 ? call_id : String.valueOf(store_call_id));
    }


    public void change_to_taxis_coming(String driver_image_path, String car_image_path)
    {
        // Called once drivers have answered. It switches to tracking mode, hides the search fields
        // and shows the answer panel with driver and car images.
        this.mode = Mode.COMING_TAXIS;
        toggleBottomView(false);

        loader.dismiss();

        coming_taxis_progressBar.setVisibility(View.VISIBLE);
        bottom_bar_menu.setVisibility(View.INVISIBLE);
        removeSearchFields();

        call_results_container.setVisibility(View.VISIBLE);

        if (call_results_container.getVisibility() == View.VISIBLE)
        {
            String driver_image_full_url = "";
            String car_image_full_url = "";

            // A non-empty relative path is prefixed with the web server URL. An empty path falls
            // back to the full URL held by the first answer. A null path leaves the URL empty.
            if (driver_image_path != null) {
                if (driver_image_path.length() != 0) {
                    driver_image_full_url = ServerSettingHandler.web_server_url(getActivity()) + driver_image_path;
                } else {
                    if (call_results_array.size() > 0) {
                        driver_image_full_url = call_results_array.get(0).getDriver_image_url();
                    }
                }
            }

            if (car_image_path != null) {
                if (car_image_path.length() != 0) {
                    car_image_full_url = ServerSettingHandler.web_server_url(getActivity()) + car_image_path;
                } else {
                    if (call_results_array.size() > 0) {
                        car_image_full_url = call_results_array.get(0).getCar_image_url();
                    }
                }
            }

            initDriverInfoView(driver_image_full_url, car_image_full_url);
        }

        call_results_cancel.setVisibility(View.VISIBLE);
        // The pickup point is stored as integer microdegrees and divided by 1E6 back into degrees
        // before it is saved as the last location.
        UserProfileHandler.save_lastLocation(getActivity(), new LatLng((float) CallDataHandler.pick_up_lat_int(getActivity()) / 1E6, (float) CallDataHandler.pick_up_long_int(getActivity()) / 1E6));

        call_results_pickup_address.setText(String.format(Locale.US, "%s: %s %s", getActivity().getResources().getString(R.string.pickup_word), CallDataHandler.pick_up_address(getActivity()), CallDataHandler.pick_up_city(getActivity())));

        NavigationDrawerFragment.lock_unlock(1);
        active_taxi_positions_handler = true;
        // Turns on polling of coming-taxi positions. complete_call_mode and
        // restore_to_default_mode turn it off again.
        shared_preferences.edit().putBoolean("get_taxi_positions_flag", true).apply();

        if (generic != null)
        {
            call_results_array = generic;
        }

        // With at least one answering taxi, the map is cleared, the position counter is reset, and
        // positions are fetched once at once and then on an interval. With none, the user is told
        // no taxis are available and the screen resets.
        if (call_results_array.size() > 0)
        {
            map.clear();
            // The taxi number is what the resume dialog names if the app is killed during the call.
            CallDataHandler.save_call_taxi_num(getActivity(), call_results_array.get(0).getTaxi_no());

            finished_get_taxi_positions = Boolean.valueOf(true);

            System.out.println("CH1 CH1");
            getting_taxi_positions_counter = Integer.valueOf(0);
            get_coming_taxis();
            get_coming_taxis_interval();
        }
        else
        {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_available_taxis), Toast.LENGTH_SHORT).show();
            save_empty_killed_call();
            restore_to_default_mode();
        }
    }


    public void get_points_task(int actype, int tp, final String call_id)
    {
        // Campaign points exist only on the legacy server. With the new API this method does
        // nothing.
        if (Service.isNewAPIAvailable(getActivity()))
        {
            Log.d("No support !!!", "Campaings is not supported with new API");
            return;
        }
        String token = UserProfileHandler.token(getActivity());

        RequestQueue queue = queue_request;

        String url = ServerSettingHandler.web_server_url(getActivity());
        String trailing = "Campains.aspx";

        String url_all_points = String.format(Locale.US, "%s%s", url, trailing);
        // Builds "<web server>Campains.aspx?tp=credit&token=<token>&actype=<actype>". The acID
        // parameter is added only when call_id is not "-1". The tp argument is not read.
        url_all_points = url_all_points + "?tp=credit&token=" + token + "&" + "actype" + "=" + actype;
        if (!call_id.equals("-1")) {
            url_all_points = url_all_points + "&" + "acID" + "=" + call_id;
        }


        // The full url carries the user token, so only the endpoint is logged
        Log.i("Campaigns", "Get Points url: " + url + trailing);

        JsonObjectRequest jsObjRequestGetStrings = new JsonObjectRequest
                (Request.Method.GET, url_all_points, null, new Response.Listener<JSONObject>()
                {

                    @Override
                    public void onResponse(JSONObject response)
                    {
                        debug("Response of Get Points: " + response);

                        // If the response lacks either field, resultCodeInt keeps 9999, which is
                        // treated as failure. pts defaults to 0.
                        int resultCodeInt = 9999;
                        int pts = 0;

                        try
                        {
                            resultCodeInt = response.getInt("resultCode");
                            pts = response.getInt("pts");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        if (resultCodeInt == SUCCESS)
                        {
                            debug("SUCCESS");

                            // A successful response shows the dialog only when campaigns are
                            // enabled in the server settings. Otherwise nothing is shown.
                            if (ServerSettingHandler.campaignsEnabled(getActivity()))
                            {
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(getResources().getString(R.string.congratulations_text))
                                    .setMessage(String.format(Locale.US, getResources().getString(R.string.won_number_of_points), String.format(Locale.US, "%d", pts)))
                                    .setNegativeButton(getResources().getString(R.string.THANKS), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {

                                        }
                                    }).setCancelable(false).create();


                                alertDialog.show();
                                // The same points text is also sent as a notification, besides the
                                // dialog.
                                won_points_notification(String.format(Locale.US, "%d", pts));
                            }
                        }
                        else
                        {
                            debug("ERROR");
                        }
                    }

                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        debug("Error Response: " + error);
                    }
                });

        queue.add(jsObjRequestGetStrings);
    }

    public void restore_to_default_mode()
    {

        // Background tasks and the pending runnable are cancelled before the views reset, so late
        // results cannot draw call views back over the idle map.
        if (load_async != null) {
            load_async.cancel(true);
        }

        if (results_async != null) {
            results_async.cancel(true);
        }

        if (handlerStop != null) {
            handlerStop.removeCallbacks(runnableCode);
        }
        // A driver chosen for the last call must not stand in for the next call's results.
        generic = null;

        this.mode = Mode.NORMAL;
        toggleBottomView(true);
        mapContainerDestinationLocationSearchView.emptyAddressText(null, LocationSearchView.TEXT_ADDRESS_LINE);
        driverInfoView.setVisibility(View.INVISIBLE);
        bottom_coming_view.setVisibility(View.INVISIBLE);

        // Coming-taxi and arrival lists are emptied, so the next call starts with no leftover
        // taxis.
        coming_taxi_array_list.clear();
        coming_taxis_arrivated.clear();

        iq_marker.setVisibility(View.VISIBLE);
        call_results_list.setAdapter(null);
        map.clear();

        bottom_bar_menu.setVisibility(View.VISIBLE);

        showSearchFields();
        call_results_container.setVisibility(View.GONE);
        completed_linear_top.setVisibility(View.GONE);

        active_taxi_positions_handler = false;
        shared_preferences.edit().putBoolean("get_taxi_positions_flag", false).apply();


        // Unlocks the drawer that the call phases locked.
        NavigationDrawerFragment.lock_unlock(0);

        // Turns nearby-taxi polling back on and restarts its interval, which the call phases had
        // stopped.
        active_taxi_handler = true;
        shared_preferences.edit().putBoolean("get_taxis_flag", true).apply();

        System.out.println("FINISHED TAXIS" + finished_showing_taxis);

        get_near_by_interval();
    }


    public void request_taxis()
    {
        request_taxis(null);
    }

    /**
     * A null nearbytaxis means no taxi count is given. Both new-API branches pass the value
     * straight to StoreCallNewApi. The legacy path runs StoreCall with an empty array, or with a
     * one-element array holding the count.
     */
    public void request_taxis(Integer nearbytaxis)
    {
        if (Service.isNewAPIAvailable(getActivity()) && nearbytaxis == null)
        {
            StoreCallNewApi(null);
        }
        else if (Service.isNewAPIAvailable(getActivity()))
        {
            StoreCallNewApi(nearbytaxis);
        }
        else
        {
            if (nearbytaxis == null) {
                new StoreCall().execute(new Integer[0]);
            }
            else {
                new StoreCall().execute(new Integer[]{nearbytaxis});
            }
        }
    }

    /**
     * Reads a field of the saved call data, returning an empty string when the field is missing.
     */
    public static String addValueFromSavedObject(String key)
    {
        return addValueFromSavedObject(key, "");
    }

    /**
     * Returns defaultValue when the key is missing or the saved JSON cannot be read.
     */
    private static String addValueFromSavedObject(String key, String defaultValue)
    {
        try
        {
            String ret = CallDataHandler.call_taxi_data(getInstance().getActivity()).getString(key);
            if (ret != null) {
                return ret;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Registers the call through CallsHandler. On success it shows the waiting loader with a
     * cancel button, saves the call id and start time, and starts waiting for driver answers.
     */
    private void StoreCallNewApi(Integer nearbytaxis)
    {
        String estimated = "";
        // The estimated cost is sent only when it is non-empty. Otherwise an empty string is sent.
        if ((this.estimated_cost != null) && (this.estimated_cost.length() != 0)) {
            estimated = this.estimated_cost;
        }
        RegisterCallInfo info = getParamsForCall(nearbytaxis, estimated);

        CallsHandler.sharedInstance(getActivity()).register(info, new BaseServiceHandler.OnResultReadyListener<RegisterCallResult.RegisterCall_Response>() {
            @Override
            public void onResultReady(RegisterCallResult.RegisterCall_Response result, int requestCode, int errorCode) {
                Log.d("MapContainerFragment", "Call Registered");

                // A null result or a non-zero error code is handled like a failure: the loader
                // closes, the saved call is cleared and the screen resets.
                if ((result == null) || (errorCode != 0))
                {
                    loader.dismiss();
                    save_empty_killed_call();
                    restore_to_default_mode();
                }
                else
                {
                    loader.setTitle(getResources().getString(R.string.sending_request));
                    loader.setMessage(getResources().getString(R.string.wait_while_loading));
                    // Button id -3 is the dialog's neutral button. Pressing it cancels the call by
                    // its stored id and turns off the show-call-dialog flag.
                    loader.setButton(DialogInterface.BUTTON_NEUTRAL, Html.fromHtml(String.format("<b>%s</b>", getString(R.string.Cancel))), new DialogInterface.OnClickListener()
            {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            MapContainerFragment.cancel_taxi(MapContainerFragment.this.getActivity(), String.format("%s", new Object[] { Integer.valueOf(MapContainerFragment.this.store_call_id) }), null, null, null);
                            CallDataHandler.saveShowCallDialog(MapContainerFragment.this.getActivity(), false);
                        }
                    });
                    loader.show();


                    int call_id = result.getId();
                    store_call_id = call_id;
                    Log.i("CALL ID IS:", String.valueOf(call_id));
                    call_result_millisecs = System.currentTimeMillis();
                    System.out.println("CURRENT MILI IS" + call_result_millisecs);
                    System.out.println("KILLED CALL ID IS" + call_id);
                    // Records the call id and start time through CallUnexpectedKilled, and marks
                    // that the call dialog should be shown, before waiting for answers.
                    CallUnexpectedKilled.save_killed_call_id(getActivity(), String.valueOf(call_id));
                    CallUnexpectedKilled.save_killed_time(getActivity(), call_result_millisecs);
                    CallDataHandler.saveShowCallDialog(getActivity(), true);
                    get_call_results(store_taxi_num);
                }
            };

                @Override
                public boolean onFailure(String errorMessage, String errorDetails, int requestCode) {
                    Log.d("MapContainerFragment", "Fail to register call");
                    save_empty_killed_call();
                    restore_to_default_mode();
                    // After resetting the screen, the method returns whatever the base handler's
                    // onFailure returns.
                    return super.onFailure(errorMessage, errorDetails, requestCode);
                }
            });
    }

    /*
     * Polls the server for the outcome of a taxi call until a driver is assigned, no taxi is found, or
     * a request fails. get_call_results uses either the typed CallsHandler/DriversHandler API or a
     * legacy JSON GET sent through the shared Volley queue, and fills the static call_results_array
     * with CallResult entries. When a driver is found it stops the loader tasks and the handler
     * runnable, then hands off to change_to_taxis_coming. An empty outcome leads to did_not_find_car,
     * and a network failure to show_server_error. get_call_results_again re-polls only while the
     * completed field is false, so that field and finished_get_call_results are the shared state that
     * ends the loop.
     */

    /**
     * Issues one status poll for the current call; every outcome either re-polls, hands off to the
     * next screen or shows a dialog, so callers start it once and let the callbacks drive it.
     */
    public void get_call_results(String taxi_num_temp) {
        // Marks the poll as in flight; the outcome branches below set it back to true.
        finished_get_call_results = false;
        String cr_url;
        String destination = "";

        JSONObject cr = new JSONObject();

        try {
            // Reads the saved destination; getString throws if the key is missing, which the catch
            // absorbs and leaves destination as "". Only the legacy branch uses it.
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination")!=null) {
                destination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
            } else {
                destination = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Defaults to "" when no client call id was stored.
        String clientcallid = shared_preferences.getString("clientcallid", "");

        // Picks the typed API when Service reports it is available, otherwise builds the legacy
        // GET request.
        if (Service.isNewAPIAvailable(getActivity())) {
            CallStatusInfoRequest request = new CallStatusInfoRequest();
            // A single-element id array, e.g. store_call_id 0 and call_id "57" gives {57}, while
            // store_call_id 12 gives {12}.
            int[] call_ids = {store_call_id == 0 ? Integer.parseInt(call_id) : store_call_id};
            request.callIds = call_ids;
            CallsHandler.sharedInstance(getActivity()).getInfo(request, new BaseServiceHandler.OnResultReadyListener<CallStatusInfoResult.CallStatusInfo_Response>() {
                @Override
                public void onResultReady(CallStatusInfoResult.CallStatusInfo_Response result, int method_code, int request_id) {
                    // Any response clears the connection-problem indicator before its status is
                    // handled.
                    hide_problem_connection();
                    // Only the first call's status id is read, matching the single id sent in the
                    // request.
                    int res = result.getCallsInfo()[0].getCallStatus().getId();
                    switch (res) {
                        // Statuses 0 and 1 re-issue the poll at once; the repeat starts from this
                        // callback rather than by deeper synchronous recursion.
                        case 0:
                        case 1:
                            get_call_results(taxi_num_temp);
                            break;
                        // Status 10 means a driver is attached to the call.
                        case 10:
                            call_results_array.clear();
                            CallStatusInfo[] results_array = result.getCallsInfo();
                            System.out.println("RESULTS ARRAY" + results_array);
                            // Entries are built only when exactly one call info came back;
                            // otherwise the list stays empty and the no-entry branch below
                            // applies.
                            if (results_array.length == 1) {
                                taxiNo = results_array[0].getTaxiNo();
                                call_ID = results_array[0].getCallID();
                                driverID = results_array[0].getDriverId();
                                // Asynchronous driver lookup; when it answers it stores the
                                // licence, model, names and image URLs, then replaces the list
                                // with a single rebuilt entry.
                                DriversHandler.sharedInstance(getActivity()).info(driverID, new BaseServiceHandler.OnResultReadyListener<DriverInfoResult.DriverInfo_Response>() {
                                    @Override
                                    public void onResultReady(DriverInfoResult.DriverInfo_Response response, int method_code, int request_id) {
                                        Log.d("MapContainerFragment", "asd");
                                        lic_no = response.getLicNo();
                                        model = response.getDriver().getTaxiModel();
                                        driver_fname = response.getDriver().getFirstname();
                                        driver_lname = response.getDriver().getLastname();
                                        driver_image_url = response.getDriver().getDriverImageUrl();
                                        car_image_url = response.getDriver().getTaxiImageUrl();
                                        call_results_array.clear();
                                        CallResult calls = new CallResult(taxiNo, lic_no, model, "", 10, String.valueOf(call_ID), driver_image_url, car_image_url, driver_fname, driver_lname, driver_phone, String.valueOf(driverID));
                                        call_results_array.add(calls);
                                    }
                                });
                                // A second asynchronous request for the driver's in-call data,
                                // used only for the phone number taken from the first location
                                // entry.
                                int[] driverId = {driverID};
                                int[] callId = {call_ID};
                                DriverInCallRequest request = new DriverInCallRequest();
                                request.setDriverIds(driverId);
                                request.setCallIds(callId);
                                DriversHandler.sharedInstance(getActivity()).getDriverInCallInfo(request, new BaseServiceHandler.OnResultReadyListener<DriverInCallResult.DriverInCall_Response>() {
                                    @Override
                                    public void onResultReady(DriverInCallResult.DriverInCall_Response result, int method_code, int request_id) {
                                        driver_phone = result.getLocations()[0].getPhoneNumber();
                                        // Clearing before adding keeps the list at one entry
                                        // whichever of the two driver callbacks answers last.
                                        call_results_array.clear();
                                        CallResult calls = new CallResult(taxiNo, lic_no, model, "", 10, String.valueOf(call_ID), driver_image_url, car_image_url, driver_fname, driver_lname, driver_phone, String.valueOf(driverID));
                                        call_results_array.add(calls);

                                    }
                                });
                                // An entry is added at once from whatever the driver fields hold
                                // now, so the hand-off below has a non-empty list; the two
                                // callbacks overwrite it later.
                                cancel_driver_id = String.valueOf(driverID);
                                CallResult calls = new CallResult(taxiNo, lic_no, model, "", 10, String.valueOf(call_ID), driver_image_url, car_image_url, driver_fname, driver_lname, driver_phone, String.valueOf(driverID));
                                call_results_array.add(calls);
                            }
                            // Stops the loader task, the results task and the repeating runnable,
                            // which ends the waiting state before the next screen is shown.
                            if (load_async!=null) {
                                load_async.cancel(true);
                            }
                            if (results_async!=null) {
                                results_async.cancel(true);
                            }
                            if(handlerStop!=null) {
                                handlerStop.removeCallbacks(runnableCode);
                            }
                            // A non-empty generic list takes precedence over the entries built
                            // from the response.
                            if (generic != null) {
                                if (generic.size() != 0) {
                                    call_results_array = generic;
                                }
                            }
                            // With at least one entry the flow moves on to the taxis-coming step.
                            if (call_results_array.size() > 0 ) {
                                debug("Procceed to the nex step, called from call_res_valid==valid and taxis > 0");
                                change_to_taxis_coming(d_url, c_url);
                            } else {
                                debug("Make the same call again, called from call_res_valid==valid and zero taxis");
                                // In this branch an empty list only marks the poll finished; no
                                // re-poll is scheduled, unlike the legacy path.
                                finished_get_call_results = true;
                            }
                            break;
                        // Status 40 re-polls immediately without checking completed.
                        case 40:
                            debug("No taxis in array,get_call_results Again");
                            get_call_results(taxi_num_temp);
                            break;
                        // Any other status asks did_not_find_car to show its dialog, which appears
                        // only if call_results_array is empty.
                        default:
                            debug("Null results array");
                            did_not_find_car(true);
                            break;
                    }
                }

                @Override
                public boolean onFailure(String service_url, String response, int request_id) {
                    System.out.println("GET RES ERROR " + response);
                    show_problem_connection();
                    show_server_error(finished_get_call_results=true);
                    // The return value is delegated to BaseServiceHandler's default failure
                    // handling.
                    return super.onFailure(service_url, response, request_id);
                }
            });
        } else {
            try {
                // Builds the query parameters for the legacy call-results request.
                cr.put("tp", "cr_json");
                // The stored numeric id is preferred; the text id is sent only when store_call_id
                // is 0.
                if (store_call_id != 0) {
                    cr.put("cids", store_call_id);
                } else {
                    cr.put("cids", call_id);
                }
                cr.put("calltype", "call");
                // Token, destination and client call id are URI-encoded before they are turned
                // into query parameters.
                cr.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
                cr.put("dn", Uri.encode(destination));
                cr.put("txN", taxi_num_temp);
                cr.put("clientcallid", Uri.encode(clientcallid));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (cr.toString() != null) {
                String cr_params_url = JsonParamsToString.convertToString(cr);
                // Only the first '&' is replaced, so a converted string such as
                // "&tp=cr_json&cids=5" becomes "?tp=cr_json&cids=5" while later separators stay.
                String result_url = cr_params_url.replaceFirst("&", "?");

                // The final URL is the web server URL, then the postfix URL, then the query
                // string.
                cr_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity())) + result_url;

                JsonObjectRequest call_results_request = new JsonObjectRequest(Request.Method.GET, cr_url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        System.out.println("Response of Call_Results2:");
                        System.out.println(response);
                        hide_problem_connection();
                        if (response != null) {
                            if (response.has("response")) {
                                // Starts at -1 so that an unreadable "response" value falls
                                // through to the default branch.
                                Integer res_number = -1;
                                try {
                                    res_number = response.getInt("response");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                switch (res_number) {
                                    // Response 0 ends polling with no dialog and no retry.
                                    case 0:
                                        debug("Stop");
                                        finished_get_call_results = true;
                                        break;
                                    // Response 2 re-polls through get_call_results_again, which
                                    // checks completed first.
                                    case 2:
                                        debug("get_call_results Again");
                                        finished_get_call_results = true;
                                        get_call_results_again(taxi_num_temp);
                                        break;
                                    default:
                                        debug("Get Taxi Array");

                                        try {
                                            // getJSONArray throws when "Results" is missing or not
                                            // an array; the catch below then clears the list and
                                            // shows a toast.
                                            JSONArray results_array = response.getJSONArray("Results");

                                            if (results_array == null) {
                                                debug("Null results array");
                                                did_not_find_car(completed);
                                            } else {
                                                if (results_array.length() != 0) {
                                                    debug("Find Taxis,so procceed with data (ShowConfirmation) ");
                                                    call_results_array.clear();
                                                    Boolean call_res_valid = true;
                                                    System.out.println("RESULTS ARRAY" + results_array);
                                                    // Any entry with call_res 30 or 40, or with an empty
                                                    // taxi, invalidates the whole response: the list is
                                                    // cleared and the loop stops.
                                                    for (int i = 0; i < (results_array).length(); i++) {

                                                        results_array.getJSONObject(i).getInt("call_res");
                                                        if (results_array.getJSONObject(i).getInt("call_res") == 30 || results_array.getJSONObject(i).getInt("call_res") == 40) {
                                                            call_res_valid = false;
                                                            debug("call_res (call_res) not valid");
                                                            call_results_array.clear();
                                                            break;
                                                        } else {
                                                            if (!results_array.getJSONObject(i).getString("taxi").isEmpty()) {

                                                                String taxi = results_array.getJSONObject(i).getString("taxi");
                                                                debug("cr_json not empty taxi");
                                                                String lic_no = results_array.getJSONObject(i).getString("lic_no");
                                                                String model = results_array.getJSONObject(i).getString("model");
                                                                String call_ID = results_array.getJSONObject(i).getString("call_ID");
                                                                String driverid = results_array.getJSONObject(i).getString("driverid");
                                                                String dr_url = "";

                                                                // When both keys are present DriverImage wins,
                                                                // because it is read second and overwrites ImageURL.
                                                                if (results_array.getJSONObject(i).has("ImageURL")) {
                                                                    dr_url = results_array.getJSONObject(i).getString("ImageURL");
                                                                }
                                                                if (results_array.getJSONObject(i).has("DriverImage")) {
                                                                    dr_url = results_array.getJSONObject(i).getString("DriverImage");
                                                                }

                                                                // A non-empty image path is treated as relative and
                                                                // prefixed with the web server URL; an empty one
                                                                // stays "".
                                                                if(dr_url.length()>0) {
                                                                    dr_url = String.format(Locale.US,"%s%s",ServerSettingHandler.web_server_url(getActivity()),dr_url);
                                                                }

                                                                // The car image URL comes from the taxi number, e.g.
                                                                // taxi "123" gives "<server>Images/Taxi_123.jpg".
                                                                String car_image_url = String.format(Locale.US,"%sImages/Taxi_%s.jpg",ServerSettingHandler.web_server_url(getActivity()),taxi);

                                                                cancel_driver_id = driverid;
                                                                System.out.println("DR_URL IS " + dr_url);
                                                                System.out.println("car_image_url " + car_image_url);
                                                                String fname = results_array.getJSONObject(i).getString("FName");
                                                                String lname = results_array.getJSONObject(i).getString("LName");
                                                                String phone = results_array.getJSONObject(i).getString("phone");
                                                                // Legacy entries carry status 1, while entries from
                                                                // the new API carry 10.
                                                                CallResult calls = new CallResult(taxi, lic_no, model, "", 1, call_ID, dr_url, car_image_url, fname, lname, phone, driverid);
                                                                call_results_array.add(calls);
                                                            } else {
                                                                debug("cr_json empty taxi");
                                                                call_res_valid = false;
                                                                debug("call_res (taxi) not valid");
                                                                call_results_array.clear();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    // A non-empty Results array stops the waiting tasks
                                                    // and the runnable whether or not its entries turn
                                                    // out valid.
                                                    if (load_async!=null) {
                                                        load_async.cancel(true);
                                                    }
                                                    if (results_async!=null) {
                                                        results_async.cancel(true);
                                                    }
                                                    if(handlerStop!=null) {
                                                        handlerStop.removeCallbacks(runnableCode);
                                                    }

                                                    // A non-empty generic list replaces the parsed
                                                    // results and forces them to count as valid.
                                                    if (generic != null) {
                                                        if (generic.size() != 0) {
                                                            call_results_array = generic;
                                                            call_res_valid = true;
                                                        }
                                                    }
                                                    System.out.println("CALL RES VALID IS"+call_res_valid);
                                                    System.out.println("call_results_array"+call_results_array);
                                                    // Invalid results end the call with the no-cars
                                                    // dialog; passing true shows it because the list was
                                                    // cleared.
                                                    if (call_res_valid == false) {
                                                        debug("Stop Everything, called from call_res_valid!=valid");
                                                        finished_get_call_results = true;
                                                        hide_problem_connection();
                                                        System.out.println("COMPLETED VALUE IS");
                                                        System.out.println(completed);
                                                        did_not_find_car(true);
                                                    } else {
                                                        // Valid results with entries move on; valid but
                                                        // empty results re-poll through the completed check.
                                                        if (call_results_array.size() > 0 ) {
                                                            debug("Procceed to the nex step, called from call_res_valid==valid and taxis > 0");
                                                            change_to_taxis_coming(d_url, c_url);
                                                        } else {
                                                            debug("Make the same call again, called from call_res_valid==valid and zero taxis");
                                                            finished_get_call_results = true;
                                                            get_call_results_again(taxi_num_temp);
                                                        }
                                                    }

                                                } else {
                                                    // An empty Results array re-polls immediately,
                                                    // bypassing the completed check.
                                                    debug("No taxis in array,get_call_results Again");
                                                    get_call_results(taxi_num_temp);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // A parse failure clears the list and shows a toast;
                                            // no further poll is scheduled from here.
                                            call_results_array.clear();
                                            Toast.makeText(getActivity(), getResources().getText(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    // Network or HTTP errors are handled the same way as failures in the new API.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("GET RES ERROR " + error);
                        show_problem_connection();
                        show_server_error(finished_get_call_results=true);
                    }
                });
                // The request only runs once it is added to the shared queue.
                queue_request.add(call_results_request);
            }
        }
    }

    /**
     * Shows a non-cancellable no-cars dialog; the parameter shadows the completed field, and
     * nothing happens unless it is true and no results are held.
     */
    public void did_not_find_car(Boolean completed){
        System.out.println("DID NOT FIND 2");
        if (completed) {
            // A pending driver entry in the list suppresses the dialog.
            if (call_results_array.size() == 0) {

                // Resets the field so that a later get_call_results_again will poll again.
                this.completed = false;


                loader.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.custom_alert_standard, null);
                builder.setView(view);

                ((TextView) view.findViewById(R.id.title)).setText(getResources().getString(R.string.no_cars_found));
                ((TextView) view.findViewById(R.id.msg)).setText(getActivity().getString(R.string.no_cars_found_msg));
                final Button button = (Button) view.findViewById(R.id.cancelTaxiPositiveButton);
                final Button button1 = (Button) view.findViewById(R.id.cancelTaxiNegativeButton);
                button.setText(getActivity().getString(R.string.ok));
                // Saves the flag that stops the call dialog from being shown again for this call.
                CallDataHandler.saveShowCallDialog(getActivity(), false);
                final AlertDialog alertNotFind = builder.create();
                // Only the positive button is used, relabelled OK.
                button1.setVisibility(View.GONE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertNotFind.dismiss();
                        // Stores the ended call first and only then returns the screen to its
                        // default mode.
                        save_empty_killed_call();
                        restore_to_default_mode();
                    }
                });

                // Not cancellable, so pressing OK is the only way out and the cleanup above always
                // runs.
                alertNotFind.setCancelable(false);
                alertNotFind.show();
            }
        }
    }


    // shows a server/connection error dialog; pressing OK closes the activity
    public void show_server_error(Boolean completed){
        System.out.println("DID NOT FIND 3");
        if (completed) {
            // The dialog is posted to the UI thread, so it is built there whichever thread the
            // failure callback runs on.
            getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle(getResources().getString(R.string.alert))
                                                        .setMessage(getString(R.string.server_or_connection_error))
                                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // Pressing the button closes the whole host
                                                                // activity, not just the dialog.
                                                                getActivity().finish();
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .create().show();
                                            }
                                        }
            );
        }
    }


    /**
     * Re-polls while completed is false; once it is true it reports that no car was found.
     */
    public void get_call_results_again(String taxi_num_temp){
        long time_new_again = System.currentTimeMillis();
        System.out.println("Diff1: "+time_new_again);
        System.out.println("Diff2: "+call_result_millisecs);
        if (!completed) {
            // The elapsed seconds are only printed, e.g. a baseline of 1000 and a current time of
            // 46000 give 45.
            long times_seconds = (time_new_again - call_result_millisecs) / 1000;
            System.out.println("Difference: "+times_seconds);
            get_call_results(taxi_num_temp);
        } else if (completed) {
            hide_problem_connection();
            did_not_find_car(completed = true);
        }

    }

    /*
     * Runs two Handler loops for a map fragment: one repeatedly fetches nearby taxis while the
     * "get_taxis_flag" preference stays true, and one moves every taxi one point along its path each
     * second. Preference values are read into fields that the posted callbacks share.
     */

    /**
     * Schedules the periodic nearby-taxi refresh (while the "get_taxis_flag" preference is set)
     * and the once-per-second movement of the taxi markers.
     */
    public void get_near_by_interval(){
        debug("entered1");
        // This assignment must run before the refresh callback, which reads shared_preferences on
        // every tick.
        notify_checked = (shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity()))
                .getBoolean("notify_check",true);
        changed = shared_preferences.getBoolean("notify_change",true);
        first_notify = shared_preferences.getBoolean("first_notify",true);
        time_to_delay_get_taxis = getResources().getInteger(R.integer.refresh_nearby_taxis);

        // Overrides the resource value, so the first fetch fires after 1000 ms; later fetches use
        // the resource delay.
        time_to_delay_get_taxis = 1000;

        // The loops of an earlier call go first, so only one of each runs.
        get_near_by_handler.removeCallbacksAndMessages(null);
        handler_taxis_animator.removeCallbacksAndMessages(null);
        // Unboxes a Boolean, so it must be set beforehand or this throws NullPointerException.
        if (active_taxi_handler) {
            debug("entered2");
            get_near_by_handler.postDelayed(new Runnable() {
                private long time = 0;

                @Override
                public void run() {
                    // Re-read on each tick: once the flag is false the callback stops reposting,
                    // and only another get_near_by_interval call restarts the loop.
                    active_taxi_handler = shared_preferences.getBoolean("get_taxis_flag", true);
                    debug("entered3");
                    if (active_taxi_handler) {
                        Log.i("entered4", "ok");
                        // Grows by 5000 per tick but is only logged.
                        time += 5000;
                        Log.i("Gettingneary ", "" + time);
                        if (finished_showing_taxis) {
                            debug("entered5");
                            finished_showing_taxis = false;
                        }
                        get_nearby_taxis();
                        get_near_by_handler.postDelayed(this, getResources().getInteger(R.integer.refresh_nearby_taxis));
                    }
                }

            }, time_to_delay_get_taxis);
        }
        // Reposts with no stop condition; the next call of this method removes it.
        handler_taxis_animator.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Code that changes taxi_array_list must lock the same object, or this loop could
                // throw ConcurrentModificationException.
                synchronized (taxi_array_list) {
                    for (Taxi tx : taxi_array_list) {
                        tx.moveToNextPoint();
                    }
                }
                handler_taxis_animator.postDelayed(this, 1000);
            }
        }, 1000);
    }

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
                                double lat_deg = (double)lat / Math.pow(10, 6);
                                double lng_deg = (double)lng/ Math.pow(10, 6);
                                position = new LatLng(lat_deg, lng_deg);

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
                                map.clear();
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
                    json.put("drvIDs", driver_ids);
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
                                                        double lat_deg = (double) lat / Math.pow(10, 6);
                                                        double lng_deg = (double) lng / Math.pow(10, 6);
                                                        position = new LatLng(lat_deg, lng_deg);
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
                                                                double taxi_lat = (double) coming_taxi.getLat();
                                                                taxi_lat = taxi_lat / 1E6;
                                                                from_taxi_to_first_point_poly_loc.setLatitude(taxi_lat);
                                                                double taxi_lng = (double) coming_taxi.getLng();
                                                                taxi_lng = taxi_lng / 1E6;
                                                                from_taxi_to_first_point_poly_loc.setLongitude(taxi_lng);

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
                                                                double moved_lat = (double) coming_taxi.getLat();
                                                                moved_lat = moved_lat / 1E6;
                                                                lastLocation.setLatitude(moved_lat);
                                                                double moved_lng = (double) coming_taxi.getLng();
                                                                moved_lng = moved_lng / 1E6;
                                                                lastLocation.setLongitude(moved_lng);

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
                                                map.clear();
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
                                                map.clear();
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

    /*
     * Tracks taxis coming to a pickup point on a map and lists them with their drivers and distances.
     * showComingTaxisOnMap merges each batch of taxi data into coming_taxi_array_list, moving or
     * animating markers, fitting the camera to the taxis and the pickup flags, and then calls
     * update_coming_taxis_list. That method pairs each taxi by index with call_results_array to build
     * the list rows, raises an arrival notification when a taxi is close enough, and decides whether
     * cancel stays available or the call is completed. get_coming_taxis_interval drives the refresh
     * loop. checkForMessages turns new driver messages into notifications, each id only once.
     * The fields below are shared state for the map and list methods, and all of them are read or
     * written on the UI thread.
     */

    /**
     * Picks the message source based on whether the new API is available; both paths post their
     * results to the view before touching notifiedMessages.
     */
    private void checkForMessages() {
        if (Service.isNewAPIAvailable(getActivity())) {
            MessagesHandler.sharedInstance(getActivity()).getMsgsList(new BaseServiceHandler.OnResultReadyListener<DriverMessagesResult.DriverMessages_Response>() {
                @Override
                public void onResultReady(final DriverMessagesResult.DriverMessages_Response result, int status, int requestId) {
                    // Posting to the view runs the notification work on the main thread, whatever
                    // thread delivered the result.
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (notifiedMessages) {
                                for (DriverMessage message : result.getMsgs()) {
                                    // notify each message only once
                                    if (!notifiedMessages.contains(message.getId())) {
                                        notifiedMessages.add(message.getId());
                                        GcmIntentService.sendNotification(getActivity(), message.toBundle());
                                    }
                                }
                            }
                        }
                    });
                }
            });
        } else {
            messages.MessagesHandler.sharedInstance().getMessages(false, new BaseServiceHandler.OnResultsReadyListener<Message>() {
                @Override
                public void onResultsReady(final Message[] results) {
                    // An empty result posts nothing.
                    if (results.length > 0) {
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (notifiedMessages) {
                                    for (Message message : results) {
                                        // notify each message only once
                                        if (!notifiedMessages.contains(message.getId())) {
                                            notifiedMessages.add(message.getId());
                                            // On the legacy path, every newly notified message
                                            // also clears comingTaxiFlag.
                                            comingTaxiFlag = false;
                                            GcmIntentService.sendNotification(getActivity(), message.toBundle());
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Merges the incoming taxis into coming_taxi_array_list. Taxis that are no longer reported are
     * removed, new ones get a marker, and known ones are updated in place. When animate is true,
     * markers move and the camera is fitted to the taxis and the pickup.
     */
    public void showComingTaxisOnMap(ArrayList<Taxi> coming_taxis, boolean animate) {
        callTypes.setVisibility(View.INVISIBLE);

        // The taxis to drop are collected first, so coming_taxi_array_list is not changed while it
        // is being iterated.
        ArrayList<Taxi> removeTaxisList = new ArrayList<>();
        for (Taxi existingTaxi : coming_taxi_array_list) {
            if (getTaxiById(existingTaxi.getTaxino(), coming_taxis) == null)
                removeTaxisList.add(existingTaxi);
        }

        // The estimated-time marker is removed on every refresh.
        if (marker_for_est_time_info != null) {
            marker_for_est_time_info.remove();
            marker_for_est_time_info = null;
        }

        removeTaxisFromMap(removeTaxisList, 1);
        finished_coming_animations_counter = 0;

        for (Taxi taxi : coming_taxis) {
            MapWrapperMarker marker;
            boolean refreshed;
            Taxi existingTaxi = getTaxiById(taxi.getTaxino(), coming_taxi_array_list);

            // A new taxi starts at the first point of its route polyline, or at its last
            // coordinate when the polyline has no points.
            if (existingTaxi == null) { // if the specific taxi is not marked on the map
                refreshed = true;
                /*In case taxi polyline is empty, show taxi in its last coordinate*/
                System.out.println("POLYLINE2 IS ");
                List<LatLng> coming_taxi_polyline = taxi.getPolyline();
                LatLng coming_taxi_coord;
                if (coming_taxi_polyline.size() > 0) {
                    coming_taxi_coord = coming_taxi_polyline.get(0);
                } else {
                    coming_taxi_coord = taxi.getLast_coordinate();
                }
                // The numbered icon is scaled to a square of height by height pixels, and the 0.5
                // anchor centres it on the coordinate.
                int height = (int) getResources().getDimension(R.dimen.coming_marker_height); // scale image to height pixels
                Bitmap bitmap = drawTextToBitmap(getActivity(), R.drawable.coming_taxi2x, taxi.getTaxino());
                marker = map.addMarker(new MapWrapperMarkerOptions()
                        .position(coming_taxi_coord)
                        .icon(Bitmap.createScaledBitmap(bitmap, height, height, false))
                        .anchor(0.5f, 0.5f));
                taxi.setMarker(marker);
                coming_taxi_array_list.add(taxi);
            } else {
                // The fresh data is copied into the existing Taxi object rather than replacing it,
                // which keeps its marker and flag references.
                Taxi coming_taxi = taxi;
                taxi = existingTaxi;

                // Only a changed timestamp counts as new data. For example, old 1000 and new 1000
                // give false, so the marker is not animated along the same route again.
                refreshed = taxi.getLinux_time().longValue() != coming_taxi.getLinux_time().longValue();
                // Position fields are overwritten only by valid data; otherwise the last known
                // position stays.
                if (coming_taxi.getValid()) {
                    taxi.setLat(coming_taxi.getLat());
                    taxi.setLng(coming_taxi.getLng());
                    taxi.setLast_coordinate(coming_taxi.getLast_coordinate());
                }
                taxi.setOrient(coming_taxi.getOrient());
                taxi.setDate(coming_taxi.getDate());
                taxi.setMask(coming_taxi.getMask());
                taxi.setType(coming_taxi.getType());
                taxi.setEst_time(coming_taxi.getEst_time());
                taxi.setLinux_time(coming_taxi.getLinux_time());
                taxi.setValid(coming_taxi.getValid());
                System.out.println("POLYLINE0 IS ");
                taxi.setPoly(coming_taxi.getPoly());
                taxi.setPolyline(coming_taxi.getPolyline());
                taxi.setCall_status(coming_taxi.getCall_status());
                taxi.setTaxi_status(coming_taxi.getTaxi_status());
                marker = taxi.getMarker();
                updateTaxiWithId(taxi, 1);
            }

            if (animate) {
                List<LatLng> taxi_points = taxi.getPolyline();

                if (taxi.getPolyline() != null) { // in case polyline exists
                    // A marker is animated only when there are route points, the data changed, and
                    // the taxi is valid. In every other case it jumps to the last coordinate and
                    // counts as finished at once.
                    if (taxi_points.size() > 0 && refreshed && taxi.getValid()) { // if points exist, taxi data has been refreshed and taxi is still valid
                        animateMarker(marker, taxi_points, 0, false, 1);
                    } else {
                        marker.setPosition(taxi.getLast_coordinate());
                        finished_coming_animations_counter++;
                        checkIsAllTaxisFinished(1);
                    }
                } else {
                    marker.setPosition(taxi.getLast_coordinate());
                    finished_coming_animations_counter++;
                    checkIsAllTaxisFinished(1);
                }
            }
        }
        // The camera is fitted only when there is at least one taxi and animation was requested.
        if ((coming_taxi_array_list.size() > 0) && animate) { // if taxi locations have been obtained, zoom out the camera so taxi locations + client's location are visible
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            ArrayList<MapWrapperMarker> markers_2_include = new ArrayList<>();
            // Pickup coordinates are stored as integers scaled by 10^6; for example, 37983810
            // becomes 37.98381 degrees.
            double tmp_lat_dbl = CallDataHandler.pick_up_lat_int(getActivity()) / Math.pow(10, 6);
            double tmp_long_dbl = CallDataHandler.pick_up_long_int(getActivity()) / Math.pow(10, 6);

            int height = (int) getResources().getDimension(R.dimen.flag_marker_height); // scale image to height pixels
            for (Taxi taxi : coming_taxi_array_list) {
                MapWrapperMarker flag;

                // Each taxi gets its own flag marker at the pickup point. It is created once and
                // reused on later refreshes.
                if (taxi.getMarker_flag() == null) {
                    Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.me_flag);
                    flag = map.addMarker(new MapWrapperMarkerOptions()
                            .position(new LatLng(tmp_lat_dbl, tmp_long_dbl))
                            .icon(Bitmap.createScaledBitmap(bitmap2, height, height, false))
                            .anchor(0.5f, 0.5f));
                    taxi.setMarker_flag(flag);
                } else {
                    flag = taxi.getMarker_flag();
                }
                markers_2_include.add(taxi.getMarker());
                markers_2_include.add(flag);
            }
            // The bounds cover every taxi marker and every pickup flag.
            for (MapWrapperMarker marker : markers_2_include) {
                builder.include(marker.getPosition());
            }
            LatLngBounds bounds = builder.build();

            Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            // The padding is a fifth of the screen height; for example, a height of 1920 px gives
            // 384 px.
            int height2 = size.y / 5;

            map.animateCamera(bounds, height2);
        }

        System.out.println("TEST2");
        // The list refresh runs after all markers are placed, because it reads the updated last
        // coordinates and statuses.
        update_coming_taxis_list();
        checkIsAllTaxisFinished(1);
    }

    /**
     * Starts a self-reposting poll. Each tick requests fresh taxi data and schedules the next
     * tick, but only while the stored flag is true. Once the flag reads false, the chain ends and
     * this method must be called again to restart it.
     */
    public void get_coming_taxis_interval() {
        getting_taxi_positions_counter = 0;
        taxi_positions_handler.postDelayed(new Runnable() {
            private long time = 0;

            @Override
            public void run() {
                // The flag is reread from shared preferences on every tick and defaults to true
                // when it is absent.
                active_taxi_positions_handler = shared_preferences.getBoolean("get_taxi_positions_flag", true);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("TAG" + active_taxi_positions_handler);
                    }
                });
                if (active_taxi_positions_handler) {
                    time += 1000;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    get_coming_taxis();
                    // The flag is checked after the new request has been issued. If it is true it
                    // is cleared; if not, only a debug line is logged, and polling continues
                    // either way.
                    if (finished_get_taxi_positions) {
                        finished_get_taxi_positions = false;
                    } else
                        debug("Still getting coming taxis data");
                    // Each tick is scheduled one refresh_coming_taxis interval after the previous
                    // one.
                    taxi_positions_handler.postDelayed(this, getResources().getInteger(R.integer.refresh_coming_taxis));
                }
            }
        }, getResources().getInteger(R.integer.refresh_coming_taxis));
    }

    /**
     * Rebuilds the list rows from call_results_array and coming_taxi_array_list. Rows are built
     * only when the two lists have equal sizes, and entries are paired by index.
     */
    public void update_coming_taxis_list() {
        coming_taxis_progressBar.setVisibility(View.GONE);
        call_results_data.clear();
        if (call_results_array.size() == coming_taxi_array_list.size()) {
            for (int i = 0; i < call_results_array.size(); i++) {
                Taxi taxi = coming_taxi_array_list.get(i);

                double pick_up_latitude = CallDataHandler.pick_up_lat_int(getActivity()) / Math.pow(10, 6);
                double pick_up_longitude = CallDataHandler.pick_up_long_int(getActivity()) / Math.pow(10, 6);
                double driver_latitude = (taxi.getLast_coordinate()).latitude;
                double driver_longitude = (taxi.getLast_coordinate()).longitude;
                Location locationA = new Location("");
                locationA.setLatitude(pick_up_latitude);
                locationA.setLongitude(pick_up_longitude);
                Location locationB = new Location("");
                locationB.setLatitude(driver_latitude);
                locationB.setLongitude(driver_longitude);
                // Straight-line distance in metres between the pickup point and the taxi's last
                // coordinate.
                float distance = locationA.distanceTo(locationB);
                Integer rounded_distance = Math.round(distance);
                Log.i("switch_to_app_cust_dist", "switch_to_app_cust_dist: " + ServerSettingHandler.switch_to_app_cust_dist(getActivity()).toString());
                // Within the server-set distance the taxi's arrival is notified (once per taxi and
                // call).
                if (distance <= ServerSettingHandler.switch_to_app_cust_dist(getActivity()).intValue()) {
                    taxi_arrived_notification(call_results_array.get(i).getTaxi_no());
                }
                String user_distance = UserProfileHandler.user_distance_metric(getActivity());
                String distance_string;
                // Any distance-unit setting containing a "k" in any case gives kilometres;
                // anything else gives miles. For example, 1500 m shows as "1.50 km", or as
                // 1500/1000*0.621371, which is "0.93" miles.
                if (user_distance.toLowerCase().contains("k")) {
                    distance_string = String.format(Locale.US, "%.2f %s", distance / 1000, getResources().getString(R.string.kilometers));
                } else {
                    distance_string = String.format(Locale.US, "%.2f %s", distance / 1000 * .621371f, getResources().getString(R.string.miles));
                }
                // Each row combines the call result's fields with the computed distance, the
                // taxi's current status and the taxi's driver phone.
                CallResult call_result = new CallResult(call_results_array.get(i).getTaxi_no(), call_results_array.get(i).getPlate_no(), call_results_array.get(i).getTaxi_type(), distance_string, taxi.getTaxi_status(), call_results_array.get(i).getTaxi_call_id(), call_results_array.get(i).getDriver_image_url(), call_results_array.get(i).getCar_image_url(), call_results_array.get(i).getDriver_fname(), call_results_array.get(i).getDriver_lname(), coming_taxi_array_list.get(i).getDriver_phone(), call_results_array.get(i).getDriver_id());
                call_results_data.add(call_result);
            }
        }
        if (call_results_data.size() > 0) {
            // A new adapter is created on each rebuild, so the list always shows the latest
            // call_results_data.
            coming_taxis_adapter = new ComingTaxisAdapter(getActivity(), R.layout.call_results_row, call_results_data, routeInfo);
            call_results_list.setAdapter(coming_taxis_adapter);
            String driver_details_txt = String.format(Locale.US, "%s\n%s\n%s", call_results_data.get(position).getDriver_fname(), call_results_data.get(position).getDriver_lname(), call_results_data.get(position).getDriver_phone());
            String car_details_txt = String.format(Locale.US, "Taxi:%s\nModel:%s\nLicence:%s", call_results_data.get(position).getTaxi_no(), call_results_data.get(position).getTaxi_type(), call_results_data.get(position).getPlate_no());
            bottom_coming_driver_details.setText(driver_details_txt);
            bottom_coming_car_details.setText(car_details_txt);

            // Inside this handler, the position parameter is the clicked row and hides the field
            // of the same name. The camera centres on the clicked taxi only when the taxi list has
            // that index.
            call_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    debug("Coming List: zoom on taxi currently disabled");
                    if (coming_taxi_array_list.size() > position) {
                        Taxi clicked_taxi = coming_taxi_array_list.get(position);
                        map.animateCamera(clicked_taxi.getLast_coordinate());
                    }

                    // For each photo, a non-empty stored path is loaded from the web server. An
                    // empty stored path falls back to the call result's own image URL. A null
                    // stored path leaves the photo unchanged.
                    if (d_url != null) {
                        if (d_url.length() != 0) { // if there is a driver url
                            Picasso.with(getActivity()).setIndicatorsEnabled(false);
                            Picasso.with(getActivity()).load(ServerSettingHandler.web_server_url(getActivity()) + d_url).placeholder(R.drawable.no_driver_photo).error(R.drawable.no_driver_photo).into(bottom_coming_driver_photo);
                        } else {
                            if (call_results_data.get(position).getDriver_image_url().length() != 0) { // otherwise use the call result's driver image url
                                Picasso.with(getActivity()).setIndicatorsEnabled(false);
                                Picasso.with(getActivity()).load(call_results_data.get(position).getDriver_image_url()).placeholder(R.drawable.no_driver_photo).error(R.drawable.no_driver_photo).into(bottom_coming_driver_photo);
                            } else {
                                bottom_coming_driver_photo.setImageDrawable(getResources().getDrawable(R.drawable.no_driver_photo));
                            }
                        }
                    }
                    if (c_url != null) {
                        if (c_url.length() != 0) { // if there is a car url
                            Picasso.with(getActivity()).setIndicatorsEnabled(false);
                            Picasso.with(getActivity()).load(ServerSettingHandler.web_server_url(getActivity()) + c_url).placeholder(R.drawable.no_car_photo).error(R.drawable.no_car_photo).into(bottom_coming_car_photo);
                        } else {
                            if (call_results_data.get(position).getCar_image_url().length() != 0) { // otherwise use the call result's car image url
                                Picasso.with(getActivity()).setIndicatorsEnabled(false);
                                Picasso.with(getActivity()).load(call_results_data.get(position).getCar_image_url()).placeholder(R.drawable.no_car_photo).error(R.drawable.no_car_photo).into(bottom_coming_car_photo);
                            }
                        }
                    }
                    String driver_details_txt = String.format(Locale.US, "%s\n%s\n%s", call_results_data.get(position).getDriver_fname(), call_results_data.get(position).getDriver_lname(), call_results_data.get(position).getDriver_phone());
                    String car_details_txt = String.format(Locale.US, "Taxi:%s\nModel:%s\nLicence:%s", call_results_data.get(position).getTaxi_no(), call_results_data.get(position).getTaxi_type(), call_results_data.get(position).getPlate_no());
                    bottom_coming_driver_details.setText(driver_details_txt);
                    bottom_coming_car_details.setText(car_details_txt);

                    // The bottom view opens collapsed (expandedBottomView false), and
                    // setDriverInfoViewImage then updates the info view's image to match.
                    bottom_coming_view.setVisibility(View.VISIBLE);
                    driverInfoView.setVisibility(View.VISIBLE);
                    expandedBottomView = false;
                    setDriverInfoViewImage();
                }
            });

            // Any nonzero result (8 or 9) hands off to complete_call_mode with that value after
            // the list has been shown.
            int b_f = boarding_or_fault();
            call_results_cancel.setVisibility(allowCancel() ? View.VISIBLE : View.GONE);
            debug("boarding_or_fault: " + b_f);
            debug("coming_taxi_array_list size: " + coming_taxi_array_list.size());
            if (b_f != 0) {
                debug("All are boarding_or_fault all");
                complete_call_mode(b_f);
            }
        }
    }

    /**
     *
     * @return false if the cancel button is to be hidden, true if it is to be shown
     */
    public boolean allowCancel() {
        // Cancel is hidden as soon as one taxi has taxi status 8, 9, 3 or 254, or call status 3 or
        // 254; that case also clears comingTaxiFlag. An empty list returns true.
        boolean allowCancel = true;
        for (Taxi taxi : coming_taxi_array_list) {
            debug("taxi_status: "+taxi.getTaxi_status());
            if (taxi.getTaxi_status().equals(8) || taxi.getTaxi_status().equals(9) || taxi.getTaxi_status().equals(3) || taxi.getCall_status().equals(3) || taxi.getTaxi_status().equals(254) || taxi.getCall_status().equals(254)) {
                allowCancel = false;
                comingTaxiFlag = false;
                break;
            }
        }
        return allowCancel;
    }

    /**
     * Returns the first status found while walking the list. Within one taxi, 9 is checked before
     * 8, but an earlier taxi wins. For example, taxis with statuses [8, 9] give 8, and an empty
     * list gives 0.
     */
    public int boarding_or_fault(){
        for (Taxi taxi : coming_taxi_array_list) {
            debug("taxi_status: "+taxi.getTaxi_status());
            if (taxi.getTaxi_status().equals(9) || taxi.getCall_status().equals(9))
                return 9;
            if(taxi.getTaxi_status().equals(8) || taxi.getCall_status().equals(8))
                return 8;
        }
        return 0;
    }

    /**
     * This method displays a notification when client has won points
     */
    public void won_points_notification(String points) {
        // The campaigns image is used as the large icon, and the points text appears in both the
        // collapsed and the expanded views.
        Bitmap remote_picture = BitmapFactory.decodeResource(getResources(), R.drawable.side_bar_campaigns);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity())
                .setSmallIcon(R.drawable.iq_white)
                .setContentTitle(getString(R.string.congratulations_text))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(String.format(Locale.US, getString(R.string.won_number_of_points), points)))
                .setContentText(String.format(Locale.US, getString(R.string.won_number_of_points), points))
                .setLargeIcon(remote_picture);

        // The notification uses the device's default notification sound.
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(notificationSound);
        Intent resultIntent = new Intent(getActivity(), MapActivity.class);
        // SINGLE_TOP with the launcher action and category lets a tap reuse a MapActivity that is
        // already on top instead of stacking a new one. The type string lets the receiver tell
        // which screen to open.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setType("campaigns_list");
        // Request code 0 with FLAG_UPDATE_CURRENT means every points notification shares one
        // PendingIntent, which is updated each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManger = (NotificationManager)
                getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification gets a random id, so successive ones usually appear separately; two
        // that draw the same id replace one another.
        notificationManger.notify(RandomNumber.RandomInt(1, 1000), notificationBuilder.build());
    }

    /*
     * Hosts the map screen's call flow: it cancels a whole taxi call or one assigned taxi, opens the
     * message-to-driver dialog, warns when GPS is off, debounces reverse geocoding of the map centre,
     * and saves favourite places. Cancelling and saving each choose between the newer handler API and
     * a legacy GET request built from JSON parameters, depending on Service.isNewAPIAvailable. Server
     * replies arrive on callbacks that then update the map, dialogs and result views. Static fields
     * hold the current call results and the Volley queue, so static methods can work without a
     * fragment reference.
     * Receives map readiness, slider, checkbox and call-detail callbacks through the interfaces it
     * implements; the map-related fields below are shared across those callbacks.
     */

    /**
     * Cancels the whole call with id callid; who_canceled picks the follow-up: 0 only logs, 2 asks
     * whether to repeat the call, and any other value just resets the map.
     */
    public void cancel_call_new(final int who_canceled, String callid) {
        // The saved killed-call state is cleared before either request is sent, so it is reset
        // even if the cancel then fails.
        save_empty_killed_call();
        if (Service.isNewAPIAvailable(getActivity())) {
            CancelRequest cancelRequest = new CancelRequest();
            // callid must be a decimal integer here, or parseInt throws NumberFormatException
            // before any request is made.
            cancelRequest.setCallId(Integer.parseInt(callid));
            CallsHandler.sharedInstance(getActivity())
                    .cancel(cancelRequest, new BaseServiceHandler.OnResultReadyListener<CancelResult.Cancel_Response>() {
                        @Override
                        public void onResultReady(CancelResult.Cancel_Response result, int status_code, int error_code) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            switch (who_canceled) {
                                case 0:
                                    debug("Call canceled by me");
                                    break;
                                case 2:
                                    builder.setTitle(getResources().getString(R.string.no_taxis_found))
                                            .setMessage(getResources().getString(R.string.repeat_call_msg))
                                            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    debug("clicked no repeat");
                                                }
                                            }).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Answering yes starts a new wait for a taxi instead
                                            // of leaving the screen idle.
                                            change_to_waiting_taxi_mode();
                                        }
                                    }).setCancelable(false).create().show();
                                    break;
                            }
                            // The map is cleared and the default mode restored after the switch,
                            // so for case 2 this happens while the repeat dialog is still open.
                            map.clear();
                            restore_to_default_mode();
                            if (call_results_container.getVisibility() == View.VISIBLE) {
                                call_results_container.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public boolean onFailure(String description, String error, int status_code) {
                            Toast.makeText(getActivity(), getResources().getText(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                            // Shows the error toast, then returns whatever the base listener
                            // decides.
                            return super.onFailure(description, error, status_code);
                        }
                    });
        } else {
            // An empty string is sent when no client call id has been stored.
            String clientcallid = shared_preferences.getString("clientcallid", "");
            JSONObject json = new JSONObject();
            try {

                json.put("tp", "cc");
                json.put("calltype", "call");
                json.put("CallID", callid);
                // Token and client call id are URI-encoded before they go into the query string.
                json.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
                json.put("clientcallid", Uri.encode(clientcallid));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json.toString() != null) {
                // The first '&' in the converted parameters becomes '?', so the string can be
                // appended directly after the base URL.
                String json_string = JsonParamsToString.convertToString(json).replaceFirst("&", "?");
                String url = String.format(Locale.US, "%s%s",
                        ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity())) + json_string;
                // the query holds the user token, so only the base URL is logged
                debug("Cancel Call URL: " + url.substring(0, url.length() - json_string.length()));
                StringRequest request = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i("Cancel Call", "Response from Cancel Call 2: " + response);
                                // Success is a plain substring test, so any reply containing "OK"
                                // anywhere counts as cancelled.
                                boolean is_server_respond_with_ok = response.contains("OK");
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                if (is_server_respond_with_ok) {
                                    switch (who_canceled) {
                                        case 0:
                                            debug("Call canceled by me");
                                            break;
                                        case 2:
                                            builder.setTitle(getResources().getString(R.string.no_taxis_found))
                                                    .setMessage(getResources().getString(R.string.repeat_call_msg))
                                                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            debug("clicked no repeat");
                                                        }
                                                    }).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    change_to_waiting_taxi_mode();
                                                }
                                            }).setCancelable(false).create().show();
                                            break;
                                    }
                                    // Only a confirmed cancel clears the map and restores default
                                    // mode; a non-OK reply just logs.
                                    map.clear();
                                    restore_to_default_mode();
                                } else {
                                    debug("Couldn't cancel call " + call_id);
                                }
                                // The results panel is hidden on any reply, whether or not the
                                // cancel succeeded.
                                if (call_results_container.getVisibility() == View.VISIBLE) {
                                    call_results_container.setVisibility(View.GONE);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Cancel Call", "Error Response when Cancelling Call 3: " + error);
                        Toast.makeText(getActivity(), getResources().getText(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    }
                });
                // The tag lets the queue cancel this request with cancelAll("cancel_call").
                request.setTag("cancel_call");
                queue_request.add(request);
            }
        }
    }

    /**
     * Static so it can run without this fragment; it cancels a single taxi from the current call
     * and reports the outcome in a dialog or toast on the given context.
     */
    public static void cancel_taxi(final Context context, final String call_id, final String comments, final String taxi_id, final String driver_id) {
        // With one result or fewer nothing is removed; otherwise only the first entry whose taxi
        // number matches taxi_id, ignoring case, is dropped. For example, with results "12" and
        // "34" and taxi_id "34", only "12" is left.
        if (call_results_array.size() > 1) {
            for (int i = 0; i < call_results_array.size(); i++) {
                if (call_results_array.get(i).getTaxi_no().equalsIgnoreCase(taxi_id)) {
                    call_results_array.remove(i);
                    break;
                }
            }
        }
        // The killed-call id and time are reset, but the driver id is stored, so the next launch
        // does not resume this call.
        CallUnexpectedKilled.save_killed_call_id(context, "");
        CallUnexpectedKilled.save_killed_time(context, 0L);
        CallUnexpectedKilled.save_killed_driver_id(context, driver_id);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final String clientcallid = settings.getString("clientcallid", "");
        if (Service.isNewAPIAvailable(context)) {
            CancelRequest cancelRequest = new CancelRequest();
            cancelRequest.setComments(comments);
            // A null driver_id (the whole call) is sent as driver 0, as on the legacy path.
            cancelRequest.setDriverID(driver_id == null ? 0 : Integer.parseInt(driver_id));
            cancelRequest.setCallId(Integer.parseInt(call_id));
            CallsHandler.sharedInstance(context)
                    .cancel(cancelRequest, new BaseServiceHandler.OnResultReadyListener<CancelResult.Cancel_Response>() {
                        @Override
                        public void onResultReady(CancelResult.Cancel_Response result, int status_code, int error_code) {
                            // The confirmation dialog is shown for any result the handler reports.
                            new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.call_canceled))
                                    .setMessage(context.getString(R.string.call_canceled))
                                    .setNegativeButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    }).setCancelable(false).create().show();
                        }

                        @Override
                        public boolean onFailure(String description, String error, int status_code) {
                            Toast.makeText(context, context.getResources().getText(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                            return super.onFailure(description, error, status_code);
                        }
                    });
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("tp", "cc");
                json.put("calltype", "call");
                json.put("CallID", call_id);
                json.put("token", Uri.encode(UserProfileHandler.token(context)));
                json.put("clientcallid", Uri.encode(clientcallid));
                // A null driver_id sends driver_id 0 and leaves out taxi and comments; otherwise
                // all three are sent.
                if (driver_id != null) {
                    json.put("taxi", taxi_id);
                    json.put("comments", Uri.encode(comments));
                    json.put("driver_id", driver_id);
                } else {
                    json.put("driver_id", 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json.toString() != null) {
                // After '?' starts the query, spaces and newlines left in the string become %20,
                // so a multi-line comment does not break the URL.
                String json_string = JsonParamsToString.convertToString(json)
                        .replaceFirst("&", "?")
                        .replace(" ", "%20")
                        .replace("\n", "%20");

                String url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(context),
                        ServerSettingHandler.postfix_url(context)) + json_string;
                // the query holds the user token, so only the base URL is printed
                System.out.println("Cancel 2 Taxi URL: " + url.substring(0, url.length() - json_string.length()));
                StringRequest request = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i("Cancel Call", "Response from Cancel Call: " + response);
                                boolean is_server_respond_with_ok = response.contains("OK");
                                // A reply containing "OK" shows the confirmation dialog; anything
                                // else shows a short toast and logs the call id.
                                if (is_server_respond_with_ok) {
                                    new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.call_canceled))
                                            .setMessage(context.getString(R.string.call_canceled))
                                            .setNegativeButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            }).setCancelable(false).create().show();
                                } else {
                                    Toast.makeText(context, context.getResources().getText(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                    debug("Couldn't cancel taxi " + call_id);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Cancel Call 5", "Error Response when Cancelling Call: " + error);
                        Toast.makeText(context, context.getResources().getText(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    }
                });
                // Tagged separately from cancel_call so either kind of request can be cancelled on
                // its own.
                request.setTag("cancel_taxi");
                queue_request.add(request);
            }
        }
    }

    /**
     * Opens the full-screen message dialog through the fragment returned by getInstance(), whose
     * activity must exist when this runs.
     */
    public static void send_message_to_driver(String taxi_no, String call_id, String msgCateg) {
        Bundle args = new Bundle();
        args.putString("taxi_no", taxi_no);
        // With exactly one result, that result's taxi call id and driver id are used and the
        // call_id argument is ignored; otherwise call_id is passed with no driverID.
        if (call_results_array != null && call_results_array.size() == 1) {
            System.out.println("SEND FROM HERE");
            args.putString("taxi_call_id", call_results_array.get(0).getTaxi_call_id());
            args.putString("driverID", call_results_array.get(0).getDriver_id());
        } else {
            args.putString("taxi_call_id", call_id);
        }
        args.putString("msgCateg", msgCateg);
        FragmentTransaction ft = MapContainerFragment.getInstance().getActivity().getFragmentManager().beginTransaction();
        DialogFragment newFragment = new MessageToDriverDialogFragment();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        newFragment.setArguments(args);
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        // commitAllowingStateLoss lets the dialog open even after the activity has saved its
        // state, at the cost of losing the transaction if that state is restored.
        ft.add(newFragment, "dialog").addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Returns a copy of the drawable resource gResId with gText drawn in yellow near its centre,
     * for use as a marker icon.
     */
    public Bitmap drawTextToBitmap(Context gContext, int gResId, String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);
        android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
        // Decoded bitmaps can report a null config; ARGB_8888 is used then so the copy below still
        // works.
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // Decoded resources are immutable, so a mutable copy is needed before a Canvas can draw on
        // it.
        bitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.yellow));
        // The text size is 20 scaled by screen density; at density 2.0 that is 40 pixels.
        paint.setTextSize((int) (20 * scale));
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        // x centres the text horizontally and y is the baseline that centres it vertically. For a
        // 100x200 bitmap and text bounds of 40x30, x is 30 and y is 115.
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        // The baseline is then moved 50 pixels lower, so the 115 in the example becomes 165 and
        // the text sits below the middle.
        y = y + 50;
        canvas.drawText(gText, x, y, paint);
        return bitmap;
    }

    /**
     * Shows the GPS prompt only when the GPS provider is off; when it is on, nothing is changed,
     * including gpsEnabled.
     */
    private void check_gps_enabled_or_not() {
        manager = (LocationManager) getActivity().getSystemService( getActivity().LOCATION_SERVICE );
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            buildAlertMessageNoGps();
        }
    }

    private void buildAlertMessageNoGps() {
        // Marked false before the dialog is shown; nothing sets it back to
        // true.
        gpsEnabled = false;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View custom_alert_view = getActivity().getLayoutInflater().inflate(R.layout.custom_alert_standard, null);
        builder.setView(custom_alert_view);
        TextView title = (TextView) custom_alert_view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.alert));
        TextView msg = (TextView) custom_alert_view.findViewById(R.id.msg);
        msg.setText(getActivity().getString(R.string.disabled_gps));
        Button negativeButton = (Button) custom_alert_view.findViewById(R.id.cancelTaxiNegativeButton);
        Button positiveButton = (Button) custom_alert_view.findViewById(R.id.cancelTaxiPositiveButton);
        positiveButton.setText(getActivity().getString(R.string.yes));
        negativeButton.setText(getActivity().getString(R.string.no));
        // The dialog is created before the listeners are attached because they dismiss it through
        // this field.
        alertGPS = builder.create();
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertGPS.dismiss();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes opens the system location settings and then closes the prompt; No only
                // closes it.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                alertGPS.dismiss();
            }
        });
        alertGPS.show();
    }

    // ray casting test: toggles on every polygon edge crossed by the point's ray
    Boolean PointInPolygon(LatLng point, PolygonWrapper poly) {

        // A missing polygon means the point is treated as outside.
        if (poly == null) {
            debug("nearby_polygon null");
            return false;
        }
        int i, j, nvert;
        Boolean c = false;
        List<LatLng> polyPoints = poly.getPoints();
        nvert = polyPoints.size();
        // j always trails i by one vertex, starting at the last, so each edge, including the one
        // that closes the ring, is tested once. An empty point list skips the loop and returns
        // false.
        for (i = 0, j = nvert - 1; i < nvert; j = i++) {
            // The first test is true only when the edge spans the point's latitude, so the
            // division below never has a zero denominator. The second test checks whether the
            // edge's longitude at that latitude lies at or beyond the point's longitude. For the
            // square (0,0),(0,1),(1,1),(1,0) and the point (0.5,0.5), only edge (1,1)-(0,1)
            // crosses at longitude 1, which is at or beyond 0.5. That single toggle returns true.
            if (((polyPoints.get(i).latitude >= point.latitude) != (polyPoints.get(j).latitude >= point.latitude))
                    && (point.longitude <= (polyPoints.get(j).longitude - polyPoints.get(i).longitude) * (point.latitude - polyPoints.get(i).latitude) / (polyPoints.get(j).latitude - polyPoints.get(i).latitude) + polyPoints.get(i).longitude)) {
                c = !c;
            }
        }
        return c;
    }

    /**
     * Called on camera moves; it updates the vehicle-type flags at once and reverse-geocodes the
     * new centre only after 750 ms without another move.
     */
    public void new_update_address_text_after_delay(final CameraPositionWrapper position) {
        boolean is_point_in_polygon = PointInPolygon(position.getTarget(), nearby_polygon);
        if(mapContainerPickupAddressLocationSearchView.getVisibility() == View.VISIBLE){

            // Outside the nearby polygon the chosen car type is dropped; in both cases vehicle
            // types are marked to be fetched again.
            if (!is_point_in_polygon) {
                selected_car_type = "";
                get_vehtypes = true;
            } else {
                get_vehtypes = true;
            }
        }
        // Any earlier geocode or pending timer is cancelled first, so a rapid series of moves
        // produces one lookup for the last position.
        if (geocodeMarkerTask != null) {
            geocodeMarkerTask.cancel(true);
        }
        if (geocodeTimer != null) {
            geocodeTimer.cancel();
            geocodeTimer.purge();
        }
        if (marker_for_est_time_info != null) {
            // The estimated-time marker is removed on every move rather than being left at the old
            // spot.
            marker_for_est_time_info.remove();
        }

        geocodeTimer = new Timer();
        geocodeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer fires on a background thread, so the task is created and started on
                // the UI thread, as AsyncTask requires.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        geocodeMarkerTask = new geocodeMarker();
                        geocodeMarkerTask.execute(position.getTarget());
                    }
                });
            }
        }, GEOCODE_TIMER_TIMEOUT);
    }

    /**
     * Writes name, address and coordinates into fav and saves it as a new or edited favourite; v
     * stays disabled until a save callback re-enables it.
     */
    private void savingNewFav(final Favorite[] favorites, final Favorite fav, boolean isNew, final View v, LatLng coor, String name, String address, EditText editText) {
        // The duplicate check applies only to new favourites: a description matching another
        // favourite's, ignoring case and with a different id, flags editText and stops before fav
        // is changed.
        for (final Favorite item : favorites) {
            if (isNew && name.equalsIgnoreCase(item.getDescription()) && item.getId() != fav.getId()) {
                editText.setError(getString(R.string.invalid_favorite_name_already_exists));
                return;
            }
        }
        // Disabling the trigger view blocks repeat saves while a request is pending.
        v.setEnabled(false);
        fav.setAddress(address);
        fav.setDescription(name);
        fav.setLatitude(coor.latitude);
        fav.setLongitude(coor.longitude);
        // Used only by the legacy FavoritesHandler path; every callback posts to the fragment's
        // view so UI changes run on the main thread.
        BaseServiceHandler.OnResultsReadyListener<Favorite> OnSaveFavListener = new BaseServiceHandler.OnResultsReadyListener<Favorite>() {
            @Override
            public void onResultsReady(Favorite[] result) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                        Toast.makeText(getActivity(), R.string.favorites_updated, Toast.LENGTH_LONG).show();
                        // After a save the drawer is unlocked, the editor is closed and the
                        // favourites list is shown again.
                        NavigationDrawerFragment.lock_unlock(0);
                        toggleFavorites(false);
                        showFavorites();
                    }
                });
            }

            @Override
            public boolean onFailure(String description, String error) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                });
                // Only re-enables the view and reports the failure as not handled.
                return false;
            }
        };
        if (Service.isNewAPIAvailable(getActivity())) {
            POI newPOI;
            // A new favourite is wrapped without an id; an edit passes fav's id so the existing
            // entry is updated.
            if (isNew) {
                newPOI = new POI(fav);
            } else {
                newPOI = new POI(fav, fav.getId());
            }
            PoisHandler.sharedInstance(getActivity())
                    .set(newPOI, new BaseServiceHandler.OnResultReadyListener<UpdateResult.UpdateResponse>() {
                        @Override
                        public void onResultReady(UpdateResult.UpdateResponse updateResponse, int status_code, int error_code) {
                            getView().post(new Runnable() {
                                @Override
                                public void run() {
                                    v.setEnabled(true);
                                    Toast.makeText(getActivity(), R.string.favorites_updated, Toast.LENGTH_LONG).show();
                                    NavigationDrawerFragment.lock_unlock(0);
                                    toggleFavorites(false);
                                    showFavorites();
                                }
                            });
                        }

                        @Override
                        public boolean onFailure(String description, String error, int status_code) {
                            getView().post(new Runnable() {
                                @Override
                                public void run() {
                                    v.setEnabled(true);
                                }
                            });
                            // The view is re-enabled, then the base listener's return value is
                            // used.
                            return super.onFailure(description, error, status_code);
                        }
                    });
        } else {

            // The legacy path sends the user token with the favourite, creating it or editing it
            // according to isNew.
            if (isNew) {
                FavoritesHandler.sharedInstance().createFavorite(UserProfileHandler.token(getActivity()), fav, true, OnSaveFavListener);
            } else {
                FavoritesHandler.sharedInstance().editFavorite(UserProfileHandler.token(getActivity()), fav, OnSaveFavListener);
            }
        }
    }

    /*
     * Hosts the taxi-booking map and wires every map callback once the map is ready. onMapReady places
     * the camera at the saved or server-default position, starts polling for nearby taxis, and
     * registers a receiver for favorite create and edit broadcasts. When the camera settles, the
     * handling depends on the current mode: it either updates the pickup address or schedules a
     * favorite geocode. The estimated-time marker's info window shows the nearest pickup estimate, and
     * clicking it validates the destination before calling a taxi. Fields such as mode, moved_map,
     * centered_after_search and the two approval flags carry state between these callbacks, so each
     * callback reads what an earlier one left behind.
     * Map fragment that receives map readiness, slider item changes and checked-state changes;
     * onMapReady is where all map listeners are attached, so none of them exist before the map reports
     * ready.
     */

    /**
     * Sets the initial camera position, starts taxi polling, registers the favorite receiver and
     * attaches every map listener; runs on each onResume, again for the same map.
     */
    @Override
    public void onMapReady(final MapWrapper map) {
        // Both stay 0 if the server settings lookup throws, so without a saved position the camera
        // falls back to 0,0.
        float lat = 0;
        float lng = 0;
        this.map = map;
        try {
            // Server coordinates are integers scaled by a million, so a stored value of 37975000
            // becomes 37.975 degrees.
            lat = (float) (ServerSettingHandler.server_info(getActivity()).getInt("DefaultGeoY") / 1E6);
            lng = (float) (ServerSettingHandler.server_info(getActivity()).getInt("DefaultGeoX") / 1E6);
        } catch (Exception e) {
            Log.i("IQTAXI", "Server GEO Error: " + e.getMessage());
        }


        //first time app opens, if user has moved the map in a previous time, then initialize map to this position
        try {
            // Any failure here leaves last_lat and last_lng unchanged, and the server default is
            // then used.
            last_lat = (float) UserProfileHandler.lastLocation(getActivity()).latitude;
            last_lng = (float) UserProfileHandler.lastLocation(getActivity()).longitude;
        } catch (Exception e) {
        }
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.highlight);
        nogps.startAnimation(myFadeInAnimation);

        // A saved position is used only when both coordinates are non-zero; a saved value of
        // exactly 0 in either one falls back to the server default.
        if (last_lat != 0 && last_lng != 0) {
            lat = last_lat;
            lng = last_lng;
        }

        if (gps_delay)
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                gps_delay = false;

        // Moves the camera to the chosen start point before polling starts, so the first idle
        // event reports this position.
        map.animateCamera(new LatLng(lat, lng));
        if (nearTaxisFirstTimeFlag) {
            nearTaxisFirstTimeFlag = false;
        }
        get_near_by_interval();
        manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // onMapReady runs again on each onResume: the receiver of the previous run goes
        if (respondLastPositionReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(respondLastPositionReceiver);
        // Handles favorite create and edit broadcasts by switching the screen into favorite
        // editing, prefilling the name field and attaching fresh button handlers each time.
        respondLastPositionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toggleFavorites(true);

                // Locks the navigation drawer while a favorite is being edited; the cancel handler
                // unlocks it with 0.
                NavigationDrawerFragment.lock_unlock(1);

                // The error is cleared so that a previous empty-name warning does not carry over
                // to a new edit.
                final EditText favoriteNameEditText = (EditText) getView().findViewById(R.id.favoriteNameEditText);
                favoriteNameEditText.setError(null);
                final Favorite favorite = intent.getParcelableExtra("favoriteKey");
                // The broadcast action decides between create and edit; the same receiver is
                // registered for both actions below.
                final boolean isCreate = intent.getAction().equals("gr.iqtaxi.client.CREATE_FAVORITE_ACTION");
                boolean isEdit = intent.getAction().equals("gr.iqtaxi.client.EDIT_FAVORITE_ACTION");


                // The camera moves to the favorite's stored point on edit or when asked to,
                // because the save handler takes the camera target as the favorite's location.
                if (isEdit || intent.getBooleanExtra("moveToLoc", false))
                    map.animateCamera(new LatLng(favorite.getLatitude(), favorite.getLongitude()));

                // A home or work favorite that is not being edited starts with the name set below;
                // every other case shows the favorite's stored description.
                if (!isEdit && (favorite.getType() != Favorite.FavoriteType.GENERAL)) {
                    String name = "";
                    if (isCreate) {
                        if (favorite.getType() == Favorite.FavoriteType.HOME)
                            name = getString(R.string.home_address);
                        else if (favorite.getType() == Favorite.FavoriteType.WORK)
                            name = getString(R.string.work_address);
                    }

                    favoriteNameEditText.setText(name);
                } else
                    favoriteNameEditText.setText(favorite.getDescription());

                // Focusing the name field and showing the keyboard lets the user type the name
                // right away.
                favoriteNameEditText.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(favoriteNameEditText, InputMethodManager.SHOW_IMPLICIT);
                // Cancel unlocks the drawer, leaves favorite editing and shows the favorites list
                // again, without saving anything.
                getView().findViewById(R.id.favoriteButtonsCancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationDrawerFragment.lock_unlock(0);
                        toggleFavorites(false);
                        showFavorites();
                    }
                });

                // Save reads the camera target at click time, so whatever point the user has
                // panned to becomes the favorite's location.
                getView().findViewById(R.id.favoriteButtonsPositiveButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final LatLng target = map.getCameraPosition().getTarget();
                        final String name = favoriteNameEditText.getText().toString();
                        // An empty name blocks saving and shows an error on the field; nothing is
                        // geocoded or sent.
                        if (name.length() == 0)
                            favoriteNameEditText.setError(getString(R.string.invalid_favorite_name));
                        else {
                            String addr = "";
                            try {
                                // Reverse-geocodes the target to at most one address; anything
                                // other than exactly one result, or an IOException, leaves the
                                // address empty.
                                List<Address> addresses = GeocodingUtils.getInstance().getFromLocation(target.latitude, target.longitude, 1);
                                if (addresses.size() == 1)
                                    addr = GeocodingUtils.formatAddress(addresses.get(0));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            final String finalAddr = addr;
                            // The current favorites list is fetched first through the newer POI
                            // handler or the older favorites handler, and savingNewFav receives it
                            // together with the edited favorite, target, name and address.
                            if (Service.isNewAPIAvailable(getActivity())) {
                                PoisHandler.sharedInstance(getActivity()).get(new BaseServiceHandler.OnResultReadyListener<POIResults.POI_Response>() {
                                    @Override
                                    public void onResultReady(POIResults.POI_Response result, int resultCode, int mode) {
                                        savingNewFav(result.getFav(), favorite, isCreate, v, target, name, finalAddr, favoriteNameEditText);
                                    }
                                });
                            } else
                                FavoritesHandler.sharedInstance().favorites(UserProfileHandler.token(getActivity()), new BaseServiceHandler.OnResultsReadyListener<Favorite>() {
                                    @Override
                                    public void onResultsReady(Favorite[] result) {
                                        savingNewFav(result, favorite, isCreate, v, target, name, finalAddr, favoriteNameEditText);
                                    }
                                });
                        }
                    }
                });
            }
        };
        // Both favorite actions share one receiver; the registration goes through
        // NavigationDrawerFragment instead of this fragment.
        IntentFilter favorite_filter = new IntentFilter();
        favorite_filter.addAction("gr.iqtaxi.client.CREATE_FAVORITE_ACTION");
        favorite_filter.addAction("gr.iqtaxi.client.EDIT_FAVORITE_ACTION");
        NavigationDrawerFragment.getInstance().registerReceiver(respondLastPositionReceiver, favorite_filter);
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        // Broadcasts locally that settings are updated once the map is configured.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("gr.iqtaxi.client.SETTINGS_UPDATED_ACTION"));


        // Geocoding is initialized here, before the favorite save handler or any address update
        // can call GeocodingUtils.
        GeocodingUtils.Init(getActivity());

        // Each new location restarts taxi polling and may center the map once on the user.
        map.setOnMyLocationChangeListener(new MapWrapper.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {

                nogps.setVisibility(View.GONE);
                // Pending callbacks on both handlers are dropped before polling restarts, so only
                // one polling chain and one animation chain run at a time.
                get_near_by_handler.removeCallbacksAndMessages(null);
                handler_taxis_animator.removeCallbacksAndMessages(null);
                try {
                    get_near_by_interval();
                } catch (Exception e) {
                    Log.i("IQTAXI", "Exception get_near_by_interval: " + e.getMessage());
                }
                // Stored before the null check below, so the field always reflects the last value
                // the listener received.
                my_location_global = location;
                System.out.println("MY LOCATION");
                System.out.println(location.getLatitude());
                System.out.println(location.getLongitude());
                if (my_location_global != null)
                    debug(String.format(Locale.US, "my location long-lat: %.6f %.6f", my_location_global.getLongitude(), my_location_global.getLatitude()));
                Log.i("ALLOW CENTER MAP", String.valueOf(allow_center_map));
                // Centering needs allow_center_map and happens only while gps_delay is false;
                // setting gps_delay true stops later fixes from pulling the camera back after the
                // user pans.
                if (allow_center_map) {
                    long cur_time;
                    cur_time = System.currentTimeMillis();
                    System.out.println("TIME CUR IS" + cur_time);
                    System.out.println("LAST MOVE IS" + lastTimeMapMove);
                    if (!gps_delay) {
                        gps_delay = true;
                        center_map_on_my_location(location);
                    }
                }
            }
        });

        map.setOnMapLoadedCallback(new MapWrapper.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Marks the map as loaded, which enables address updates in the camera-idle
                // handler.
                map_is_loaded = true;
                if (ServerSettingHandler.campaignsEnabled(getActivity())) {
                    debug("Campaigns enabled");
                    get_first_screen_campaigns();
                }
                // While the pickup field is visible, the status of a call recorded by
                // CallUnexpectedKilled is requested so that an interrupted call can be picked up
                // again.
                if (mapContainerPickupAddressLocationSearchView.getVisibility() == View.VISIBLE) {
                    String call_id = CallUnexpectedKilled.killed_call_id(getActivity());
                    System.out.println("RESUME REQ 0");
                    System.out.println(call_id);
                    get_call_status(getActivity(), UserProfileHandler.token(getActivity()), String.valueOf(call_id), "");
                }
                // The nearest-taxi estimate is requested once the tiles are ready, so the info
                // window has data to show.
                time_to_nearest_taxi();
            }
        });
        map.setOnCameraMoveStartedListener(new MapWrapper.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {

                if (mode != Mode.NORMAL)
                    return;
            }
        });
        // Handles each settled camera position according to mode and to whether the move followed
        // a search.
        map.setOnCameraIdleListener(new MapWrapper.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // In favorite editing a settled camera only triggers the favorite geocode; all
                // other non-normal modes ignore camera changes.
                if (mode == Mode.EDIT_FAVORITES) {
                    scheduleFavoriteGeocode();
                    return;
                } else if (mode != Mode.NORMAL)
                    return;

                final CameraPositionWrapper position = map.getCameraPosition();
                // A user pan looks up the new pickup address, while a search-driven centering
                // refreshes car types and the estimate instead.
                if (!centered_after_search) {
                    debug("onCameraChange %s", position.getTarget().toString());
                    System.out.println("MY LOCATION 2");
                    System.out.println(position.getTarget().latitude);
                    System.out.println(position.getTarget().longitude);
                    Log.i("rotated", String.valueOf(getActivity().getWindowManager().getDefaultDisplay().getRotation()));

                    // Tiny moves relative to the previous target are ignored, so previousTarget
                    // and the address stay as they were.
                    if (MapWrapper.negligentMovement(position.getTarget(), previousTarget)) {
                        debug("Negligent movement");
                        return;
                    }
                    previousTarget = position.getTarget();
                    // The accepted target is passed on scaled by a million and truncated to int;
                    // latitude 37.9751234 becomes 37975123.
                    NavigationDrawerFragment.setLastLatLng((int) (previousTarget.latitude * 1000000), (int) (previousTarget.longitude * 1000000));
                    Log.i("qwer", String.valueOf(map_is_loaded));
                    // Address text is updated only after the map has loaded; earlier idle events
                    // still update previousTarget.
                    if (map_is_loaded)
                        new_update_address_text_after_delay(position);
                    debug("map.setOnCameraChangeListener !centered_after_search");
                } else {
                    Log.i("not_qwer", String.valueOf(map_is_loaded));
                    // The flag is consumed here, so only the first idle event after a search takes
                    // this branch.
                    centered_after_search = false;
                    // The old estimate marker is removed, and moved_map makes the next info window
                    // show the loader until a new estimate arrives.
                    if (marker_for_est_time_info != null)
                        marker_for_est_time_info.remove();
                    moved_map = true;

                    refresh_car_types();
                    time_to_nearest_taxi();
                    debug("map.setOnCameraChangeListener centered_after_search");
                }


            }
        });


        map.setOnMarkerClickListener(new MapWrapper.OnMarkerClickListener() {
            boolean doNotMoveCameraToCenterMarker = true;

            @Override
            public boolean onMarkerClick(MapWrapperMarker marker) {
                //returning true keeps the camera from centering the clicked marker
                return doNotMoveCameraToCenterMarker;
            }
        });

        // Tapping the map dismisses an open search result list and drops its adapter.
        map.setOnMapClickListener(new MapWrapper.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                //Hide search results if they are visible and user press the mapFragment
                if (search_results_list.getVisibility() == View.VISIBLE) {
                    search_results_list.setAdapter(null);
                    search_results_list.setVisibility(View.GONE);
                }
            }
        });

        // Builds the info window for the estimated-time marker only; the view is inflated fresh on
        // every call and the call flags are reset at the start.
        map.setInfoWindowAdapter(new MapWrapper.InfoWindowAdapter() {
            public View previousView;

            @Override
            public View getInfoContents(MapWrapperMarker markerWrap) {
                System.out.println("NOK-1");
                // Without a marker or an estimate marker there is no window, and the default null
                // is returned.
                if (markerWrap == null || marker_for_est_time_info == null)
                    return null;
                System.out.println("NOK-0");
                // Only the estimate marker gets contents; any other marker falls through to return
                // null.
                if (markerWrap.equalsToMarker(marker_for_est_time_info)) {
                    if (estTimeWindow != null) {
                        estTimeWindow.setVisibility(View.GONE);
                    }
                    System.out.println("NOK");
                    // Both flags start false, so a window that reaches none of the branches below
                    // cannot start a call when clicked.
                    approve_call_taxi = false;
                    call_button_when_info_clicked = false;
                    debug("Called getInfoContents for marker_for_est_time_info" + marker_for_est_time_info);
                    estTimeWindow = getActivity().getLayoutInflater().inflate(R.layout.est_time_info_window, null);
                    final RelativeLayout load_lay = (RelativeLayout) estTimeWindow.findViewById(R.id.est_loader_relative);
                    ProgressBar loader = (ProgressBar) estTimeWindow.findViewById(R.id.est_loader);
                    LinearLayout lin_lay = (LinearLayout) estTimeWindow.findViewById(R.id.est_title_sub_lin);
                    final TextView title = (TextView) estTimeWindow.findViewById(R.id.est_time_title);
                    final TextView text = (TextView) estTimeWindow.findViewById(R.id.est_time_sub);
                    final ConstraintLayout min_relat = (ConstraintLayout) estTimeWindow.findViewById(R.id.est_image_relative);
                    final ImageView circle_est = (ImageView) estTimeWindow.findViewById(R.id.est_time_image);

                    final TextView min_num = (TextView) estTimeWindow.findViewById(R.id.est_min_num);
                    final TextView min_txt = (TextView) estTimeWindow.findViewById(R.id.est_min_text);
                    final ImageView arrow_down = (ImageView) estTimeWindow.findViewById(R.id.est_time_arrow);
                    Space space = (Space) estTimeWindow.findViewById(R.id.infoAdapterBottomHeightView);
                    // The spacer is half the center pin's height, which lifts the window above the
                    // pin drawn at the map center.
                    space.setLayoutParams(new LinearLayout.LayoutParams(1, iq_marker.getHeight() / 2));
                    // The estimate is shown only with taxis listed, an estimate present, a real
                    // pickup address and the taxi handler active.
                    if (taxi_array_list.size() > 0 && nearest_est_time != Integer.MAX_VALUE && !(mapContainerPickupAddressLocationSearchView.getText().toString().equals(getResources().getText(R.string.no_address))) && active_taxi_handler) {
                        // TAXIS FOUND, SHOW EST TIME
                        double min = (double) nearest_est_time / 60;

                        // Under two minutes rounds up, otherwise down, with 0 raised to 1: 30
                        // gives 1, shown as 1-3; 119 gives 1.98, rounded to 2 and shown as 2-4;
                        // 300 gives 5, shown as 5-7.
                        double lower;
                        if (min < 2)
                            lower = Math.ceil(min);
                        else
                            lower = Math.floor(min);

                        if (lower == 0)
                            lower = 1.0;
                        String est_string = "";
                        // From 19 minutes upward, for example 1140 divided by 60, only 20+ is
                        // shown instead of a range.
                        if (lower >= 19)
                            est_string = "20+";
                        else
                            est_string = String.format(Locale.US, "%.0f-%.0f", lower, lower + 2);

                        // After a search-driven move the loader replaces the minutes; the click
                        // can still call, but approve_call_taxi stays false.
                        if (moved_map) {
                            System.out.println("HELLO");
                            load_lay.setVisibility(View.VISIBLE);
                            min_relat.setVisibility(View.GONE);
                            title.setText(getResources().getString(R.string.est_pickup_time));
                            text.setText(getResources().getString(R.string.est_pickup_call_now));
                            call_button_when_info_clicked = true;
                        } else {
                            System.out.println("HELLO 1");
                            title.setText(getResources().getString(R.string.est_pickup_time));
                            text.setText(getResources().getString(R.string.est_pickup_call_now));
                            min_num.setText(est_string);
                            min_txt.setText(getResources().getString(R.string.min_text));
                            approve_call_taxi = true;
                            call_button_when_info_clicked = true;
                        }
                    } else if (taxi_array_list.size() == 0 && active_taxi_handler) {
                        // NO TAXIS FOUND MARKER
                        System.out.println("HELLO 2");
                        System.out.println("first time" + first_time);
                        // An empty taxi list shows the no-taxis title with 20-pixel margins and
                        // hides the subtitle, minutes and arrow.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(20, 20, 20, 20);
                        lin_lay.setLayoutParams(lp);
                        title.setText(getResources().getString(R.string.no_taxis_found));
                        text.setVisibility(View.GONE);
                        min_relat.setVisibility(View.GONE);
                        arrow_down.setVisibility(View.GONE);
                        load_lay.setVisibility(View.VISIBLE);
                    } else if (occupied_taxis_counter == taxi_array_list.size() && occupied_taxis_counter != 0 && active_taxi_handler) {
                        // NO TAXIS FOUND MARKER
                        System.out.println("HELLO 3");
                        // When every listed taxi counts as occupied, the same no-taxis layout is
                        // shown, but approve_call_taxi is set true.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(20, 20, 20, 20);
                        lin_lay.setLayoutParams(lp);
                        title.setText(getResources().getString(R.string.no_taxis_found));
                        if (text != null)
                            text.setVisibility(View.GONE);
                        load_lay.setVisibility(View.VISIBLE);
                        min_relat.setVisibility(View.GONE);
                        arrow_down.setVisibility(View.GONE);
                        approve_call_taxi = true;

                    }
                    // Hiding the previous view keeps stacked info windows from staying visible.
                    if (previousView != null) //to not spam the view with infoWindows stack them on top each other
                        previousView.setVisibility(View.GONE);
                    previousView = estTimeWindow;

                    return estTimeWindow;
                }
                return null;
            }

            // The center pin view used by the adapter.
            @Override
            public View getCenterMarker() {
                return iq_marker;
            }

            @Override
            public View getInfoWindow(MapWrapperMarker mapWrapperMarker) {
                return null;
            }
        });

        // A click on the estimate window checks the destination rules before calling a taxi.
        map.setOnInfoWindowClickListener(new MapWrapper.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(MapWrapperMarker marker) {

                // Clicks on any other marker's window are ignored.
                if (!(marker.equalsToMarker(marker_for_est_time_info)))
                    return;

                // Only set when getInfoContents built an estimate window, so the no-taxis windows
                // never start a call.
                if (call_button_when_info_clicked) {
                    destination_text = mapContainerDestinationLocationSearchView.getText();
                    // Destination mode 1 requires a destination, mode 2 refuses a destination that
                    // has an error, and other modes warn but let the user continue.
                    int destMode = ServerSettingHandler.getPassengerDestMode(getActivity());
                    // With mode 1 and an empty destination, a one-button dialog explains the rule
                    // and no call is made.
                    if (destMode == 1 && destination_text.toString().equalsIgnoreCase("")) {
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        final View dialogRegister = LayoutInflater.from(getActivity()).inflate(R.layout.custom_alert_standard, null);
                        alertDialogBuilder.setView(dialogRegister);
                        TextView title = (TextView) dialogRegister.findViewById(R.id.title);
                        title.setText(getResources().getString(R.string.destination_mode_title));
                        TextView msg = (TextView) dialogRegister.findViewById(R.id.msg);
                        msg.setText(String.format(getString(R.string.destination_mode_message)));
                        msg.setGravity(Gravity.CENTER);
                        Button negative_btn = (Button) dialogRegister.findViewById(R.id.cancelTaxiNegativeButton);
                        Button positive_btn = (Button) dialogRegister.findViewById(R.id.cancelTaxiPositiveButton);
                        positive_btn.setText(getString(R.string.destination_mode_confirm));
                        negative_btn.setVisibility(View.GONE);
                        final AlertDialog alert = alertDialogBuilder.create();
                        positive_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });
                        alert.show();

                    } else {
                        //Validation of Destination

                        destinationError = !TextUtils.isEmpty(mapContainerDestinationLocationSearchView.getError());
                        // The error text on the destination view decides validity; an empty or
                        // null error counts as valid.
                        if (destinationError) {
                            // In mode 2 both dialog buttons only dismiss, so a destination with an
                            // error blocks the call.
                            if (destMode == 2) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(String.format(getString(R.string.destination_wrong)))
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(getString(R.string.continue_word), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();
                            } else {
                                // In other modes Continue calls the taxi despite the destination
                                // error, and Cancel only dismisses.
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(String.format(getString(R.string.destination_wrong)))
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(getString(R.string.continue_word), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                call_taxi_clicked();
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        } else {
                            //User has pickup and destination with right data
                            call_taxi_clicked();
                        }
                    }
                }
            }
        });

    }

    /*
     * Drives the map screen of a taxi-calling client. It tracks a screen mode, debounces reverse
     * geocoding of the map centre, and toggles a favorites panel. Its main job is to build a call: it
     * takes the geocoded pick-up address, the map position, the chosen car type, the slider counts and
     * the destination, saves them through CallDataHandler and packs them into a Bundle for a
     * full-screen CallTaxiDialogFragment. When callType is 0, the first geocoded result is checked for
     * a usable street number. A doubtful address opens an edit dialog, and its OK button saves the
     * corrected address before the call dialog opens; a good address is saved at once. Other call
     * types save the address and start a Loader, and the whole flow reads lists and values that must
     * already be filled before it runs.
     * Acts as the listener for map readiness, slider item changes and compound-button checks, and
     * holds the screen state that take_snapshot_and_show_call_taxi reads when a call is prepared.
     */

    /**
     * Debounces reverse geocoding. Each call cancels and purges the previous Timer and schedules a
     * fresh one 500 ms ahead, so a burst of calls ends in a single geocode 500 ms after the last
     * call.
     */
    private void scheduleFavoriteGeocode() {
        if (favoriteGeocodeTask != null) {
            favoriteGeocodeTask.cancel();
            favoriteGeocodeTask.purge();
        }

        favoriteGeocodeTask = new Timer();

        // The Timer thread may not touch views, so the work is posted to the UI thread;
        // onDestroyView cancels the timer, so getActivity() still returns the attached activity
        // when it fires.
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        performFavoriteGeocode();
                    }
                });
            }
        };

        favoriteGeocodeTask.schedule(task, 500L);
    }

    /**
     * Reverse-geocodes the current camera target to at most one address and shows it formatted in
     * a long toast; an empty or null result shows nothing, and an IOException is only printed.
     */
    private void performFavoriteGeocode() {
        CameraPositionWrapper position = map.getCameraPosition();

        try {
            List<Address> addresses = GeocodingUtils.getInstance().getFromLocation(position.getTarget().latitude, position.getTarget().longitude, 1);

            if (addresses != null && addresses.size() > 0) {
                String address = GeocodingUtils.formatAddress(addresses.get(0));
                Toast.makeText(getActivity(), address, Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the settings-updated action locally so that registered receivers can react, then
     * toggles the side bar visibility.
     */
    private void showFavorites() {
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("gr.iqtaxi.client.SETTINGS_UPDATED_ACTION"));
        NavigationDrawerFragment.change_visibility_side_bar();
    }



    /**
     * Enters or leaves favorites editing by setting mode and showing or hiding the favorites
     * container; hide_show_elements_from_map receives the opposite flag, so map elements disappear
     * while editing.
     */
    private void toggleFavorites(boolean on) {

        mode = (on) ? Mode.EDIT_FAVORITES : Mode.NORMAL;
        getView().findViewById(R.id.mapContainerFavoritesContainer).setVisibility((on) ? View.VISIBLE : View.GONE);

        if (marker_for_est_time_info != null) {
            if (on) {
                marker_for_est_time_info.hideInfoWindow();
            } else {
                marker_for_est_time_info.showInfoWindow();
            }
        }

        hide_show_elements_from_map(!on);
    }

    /**
     * Prepares and launches a taxi call. For callType 0 the pick-up address is validated and then
     * either corrected in a dialog or saved directly, and both branches end by showing
     * CallTaxiDialogFragment; any other callType saves the address and starts a Loader.
     */
    public void take_snapshot_and_show_call_taxi()
    {
        Log.i("CALLTT",String.valueOf(callType));
            // Type 0 is the validated flow; the bottom view is hidden before any check is made.
            if(callType==0){

                Address no_null_addr;
                toggleBottomView(false);

                // Null or empty results stop here with a toast, before anything is saved.
                if(current_address_results!=null)
                {
                    if(current_address_results.size()>0){
                        no_null_addr = current_address_results.get(0);
                        System.out.println(no_null_addr.getAddressLine(0));
                    }else{
                        Toast.makeText(getActivity(),getResources().getString(R.string.not_valid_place),Toast.LENGTH_SHORT).show();
                        return;
                    }
                }else{
                    Toast.makeText(getActivity(),getResources().getString(R.string.not_valid_place),Toast.LENGTH_SHORT).show();
                    return;
                }

                // addr and feature_name are final so that the dialog button handlers below can
                // read them.
                final Address addr = no_null_addr;

                final String feature_name = addr.getFeatureName();


                // Check the FeatureName to ensure that it is a valid address
                System.out.println("Feature are:"+feature_name);
                // An address counts as doubtful when its feature name says unnamed (either
                // spelling), has no digit at all, or is only digits with no thoroughfare. For
                // example, "Main Street" or a bare "12" with a null thoroughfare open the dialog,
                // while "12" with a thoroughfare, or "12-14", goes straight on.
                if(feature_name.contains("Unamed") || feature_name.contains("Unnamed") || !Pattern.compile("[0-9]").matcher(feature_name).find() || (feature_name.matches("^[0-9]*$") && addr.getThoroughfare()==null))
                    // Check the address if it is correct before the customer send the call

                    {


                        // Marks the call as one the passenger edited.
                        allow_edit = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        // Δημιουργία τοπικής μεταβλητής view η οποία κάνει inflate το layout του alert
                        View nagContent = getActivity().getLayoutInflater().inflate(R.layout.custom_alert_with_edit, null);

                        // The custom layout supplies the title, subtitle, edit field and both
                        // buttons looked up below.
                        builder.setView(nagContent);

                        // Not cancellable, so only the two buttons close it.
                        builder.setCancelable(false);

                        // Δημιουργία συνδέσμων με TextView από το view τα οποία εμφανίζουν το alert title και το alert msg
                        final TextView title = (TextView) nagContent.findViewById(R.id.title);
                        // The checks below repeat the order of the outer test, so each problem
                        // picks its own title, subtitle, driver note and prefill.
                        TextView subtitle = (TextView) nagContent.findViewById(R.id.subtitle);
                        address_by_passenger = (EditText) nagContent.findViewById(R.id.msg);

                        if(feature_name.contains("Unamed") || feature_name.contains("Unnamed")){
                            title.setText(getResources().getString(R.string.correct_mistake));
                            subtitle.setText(getResources().getString(R.string.correct_mistake_sub));
                            comments_to_send = getResources().getString(R.string.mistake_driver_msg);
                            // Prefills the second comma-separated part of the pick-up text; for
                            // "A, B, C" that is " B", leading space included, and for a text
                            // without a comma nothing.
                            String[] pick_up_parts = mapContainerPickupAddressLocationSearchView.getText().toString().split(",");
                            address_by_passenger.setText(pick_up_parts.length > 1 ? pick_up_parts[1] : "");
                        }else if(!Pattern.compile("[0-9]").matcher(feature_name).find()){

                            // With or without a thoroughfare the prompt asks for the address
                            // number and the field starts empty.
                            if (addr.getThoroughfare() != null){
                                title.setText(getResources().getString(R.string.correct_mistake_address_num));
                                subtitle.setText(getResources().getString(R.string.correct_mistake_address_num_sub));
                                comments_to_send = getResources().getString(R.string.mistake_address_num_driver_msg);
                                address_by_passenger.setText("");
                            }else{
                                title.setText(getResources().getString(R.string.correct_mistake_address_num));
                                subtitle.setText(getResources().getString(R.string.correct_mistake_address_num_sub));
                                comments_to_send = getResources().getString(R.string.mistake_address_num_driver_msg);
                                address_by_passenger.setText("");
                            }



                        }else if(feature_name.matches("^[0-9]*$") && addr.getThoroughfare()==null){
                            // A bare number without a street prefills that number so the passenger
                            // can correct it.
                            title.setText(getResources().getString(R.string.correct_mistake));
                            subtitle.setText(getResources().getString(R.string.correct_mistake_sub));
                            comments_to_send = getResources().getString(R.string.mistake_driver_msg);
                            address_by_passenger.setText(feature_name);
                        }else{
                            title.setText(getResources().getString(R.string.correct_mistake_address_num));
                            subtitle.setText(getResources().getString(R.string.correct_mistake_address_num_sub));
                            comments_to_send = getResources().getString(R.string.mistake_address_num_driver_msg);
                            address_by_passenger.setText("");
                        }

                        // setTextAlignment exists only from API 17, hence the version check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                            title.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        }




                        // Forces the soft keyboard open so the passenger can type at once.
                        InputMethodManager inputMethodManager=(InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);


                        // Δήλωση button αρνητικής απάντησης στο alert

                        Button negativeButton = (Button) nagContent.findViewById(R.id.cancelTaxiNegativeButton);
                        // Δήλωση button θετικής απάντησης στο alert

                        Button positiveButton = (Button) nagContent.findViewById(R.id.cancelTaxiPositiveButton);
                        // The positive button is relabelled OK; its handler saves the corrected
                        // address and opens the call dialog.
                        positiveButton.setText(getActivity().getString(R.string.ok));

                        // show() returns the dialog so that both button handlers can dismiss it.
                        final AlertDialog alert = builder.show();

                        positiveButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {

                                double lon_temp;
                                double lat_temp;
                                String addr_pick_up = (addr.getAddressLine(0) != null) ?  addr.getAddressLine(0) : "";
                                // The city is the second address line, or empty when the first
                                // line is missing.
                                String city_pick_up = (addr.getAddressLine(0) != null) ? addr.getAddressLine(1) : "";
                                lon_temp = addr.getLongitude() * ((int) Math.pow(10, 6));
                                lat_temp = addr.getLatitude() * ((int) Math.pow(10, 6));

                                // Unnamed street: the typed text becomes the whole saved address.
                                if(feature_name.contains("Unamed") || feature_name.contains("Unnamed")){

                                    CallDataHandler.save_pick_up_address(getActivity(), address_by_passenger.getText().toString());
                                    CallDataHandler.save_pick_up_city(getActivity(),city_pick_up);

                                }else if(Pattern.compile("[0-9]").matcher(feature_name).find()) {
                                    // Feature with digits: the feature name inside the first
                                    // address line is swapped for the typed text. For example,
                                    // line "12, Some Road" with feature "12" and typed "14" saves
                                    // "14, Some Road".
                                    if (feature_name.contains("-")) {
                                        String old_add = addr.getAddressLine(0);
                                        String mapped_address = old_add.replace(addr.getFeatureName(), address_by_passenger.getText().toString());
                                        CallDataHandler.save_pick_up_address(getActivity(), mapped_address);
                                        CallDataHandler.save_pick_up_city(getActivity(), city_pick_up);
                                    }else if(feature_name.matches("^[0-9]*$") && addr.getThoroughfare()==null){
                                        String old_add = addr.getAddressLine(0);
                                        String mapped_address = old_add.replace(addr.getFeatureName(), address_by_passenger.getText().toString());
                                        CallDataHandler.save_pick_up_address(getActivity(), mapped_address);
                                        CallDataHandler.save_pick_up_city(getActivity(), city_pick_up);
                                    }


                                }else{
                                    // No digit in the feature: the address is rebuilt as feature,
                                    // space, typed text, then locality and postal code, then
                                    // country. For example, "Some Road" with typed "5" gives "Some
                                    // Road 5,Town 12345,Country".
                                    String rebuilt_add = addr.getFeatureName() + " " + address_by_passenger.getText().toString()+","+addr.getLocality()+" "+addr.getPostalCode()+","+addr.getCountryName();
                                    CallDataHandler.save_pick_up_address(getActivity(), rebuilt_add);
                                    CallDataHandler.save_pick_up_city(getActivity(), city_pick_up);
                                }


                                // Saved coordinates come from the map position, not from the
                                // geocoded address. They are scaled to millionths of a degree and
                                // truncated toward zero, so 37.5 becomes 37500000 and -0.5 becomes
                                // -500000.
                                LatLng mapPosition = getMapPosition();
                                int lat_int = (int) (mapPosition.latitude * Math.pow(10, 6));
                                int lon_int = (int) (mapPosition.longitude * Math.pow(10, 6));
                                CallDataHandler.save_pick_up_long_int(getActivity(),lon_int);
                                CallDataHandler.save_pick_up_lat_int(getActivity(),lat_int);

                                // pickupCoords carries the same map position as floats, latitude
                                // first.
                                Bundle callTaxiBundle = new Bundle();
                                callTaxiBundle.putFloatArray("pickupCoords", new float[]{
                                        (float) mapPosition.latitude,
                                        (float) mapPosition.longitude
                                });
                                callTaxiBundle.putString("comments", comments_to_send);
                                callTaxiBundle.putBoolean("allow_edit", allow_edit);

                                // An empty selected car type sends only car_type; otherwise the
                                // image URL and name of the matching entry are added.
                                if(!selected_car_type.equals("")){
                                    int i = 0;
                                    // Find the index of the selected car type, the first one if it is missing
                                    for(CarType obj: car_types)
                                    {
                                        if(obj.getCar_id().toString().equals(selected_car_type))
                                        {
                                            break;
                                        } else {
                                            i++;
                                        }
                                    }
                                    // A loop that never breaks leaves i equal to the list size, so
                                    // an unknown id falls back to entry 0. With ids 3, 5 and 7,
                                    // "5" gives index 1 and "9" gives index 0.
                                    if (i == car_types.size()) {
                                        i = 0;
                                    }

                                    String car_url = car_types.get(i).getImage_url();
                                    String car_name = car_types.get(i).getName();
                                    callTaxiBundle.putString("car_type", selected_car_type);
                                    callTaxiBundle.putString("car_url", car_url);
                                    callTaxiBundle.putString("car_name", car_name);
                                }else {
                                    callTaxiBundle.putString("car_type", selected_car_type);
                                }

                                // Estimated time of the nearest taxi in minutes
                                double nearest_est_time_double_to_show;
                                // The estimate is divided by 60, rounded up when under 2 and down
                                // otherwise, and a result of 0 is raised to 1. So 90 gives 1.5
                                // then 2, 150 gives 2.5 then 2, and 0 gives 1.
                                if(taxi_array_list.size() > 0 && nearest_est_time != Integer.MAX_VALUE){
                                    nearest_est_time_double_to_show = (double) nearest_est_time/ 60.00 ;
                                    if( nearest_est_time_double_to_show < 2){
                                        nearest_est_time_double_to_show = Math.ceil(nearest_est_time_double_to_show);
                                    }else{
                                        nearest_est_time_double_to_show = Math.floor(nearest_est_time_double_to_show);
                                    }

                                    if(nearest_est_time_double_to_show == 0){
                                        nearest_est_time_double_to_show = 1;
                                    }

                                    // Locale.US with %.0f yields a plain integer string with ASCII
                                    // digits and no decimals.
                                    String nearest_est_time_zero_decimals = String.format(Locale.US,"%.0f", nearest_est_time_double_to_show);
                                    callTaxiBundle.putString("approximate_time_of_nearest_taxi", nearest_est_time_zero_decimals);
                                }else{
                                    callTaxiBundle.putString("approximate_time_of_nearest_taxi","");
                                }


                                callTaxiBundle.putInt("passNum",(Integer)bottomSlidersPassengersNumberSlider.getSelectedItem());
                                callTaxiBundle.putInt("carsNum",(Integer)bottomSlidersCarsNumberSlider.getSelectedItem());

                                // A stored destination Address is dropped when its first line no
                                // longer matches the typed text ignoring case, so a stale lookup
                                // is never sent. The raw text then goes out as destWrong instead
                                // of destName and destCoords.
                                Address destinationAddress = mapContainerDestinationLocationSearchView.getAddress();
                                if (destinationAddress!=null) {
                                    Log.i("ADDR", destinationAddress.getAddressLine(0));
                                    if (!destinationAddress.getAddressLine(0).equalsIgnoreCase(destination_text.toString())) {
                                        destinationAddress = null;
                                    }
                                }
                                if(destinationAddress != null) {
                                    String destination = GeocodingUtils.formatAddress(destinationAddress);
                                    callTaxiBundle.putString("destName", destination);
                                    callTaxiBundle.putFloatArray("destCoords", new float[]{
                                            (float) destinationAddress.getLatitude(),
                                            (float) destinationAddress.getLongitude()
                                    });
                                } else
                                    callTaxiBundle.putString("destWrong", destination_text.toString());

                                // The full-screen call dialog is shown only once the bundle is
                                // complete, and the correction dialog is dismissed after it.
                                CallTaxiDialogFragment callTaxiDialogFragment = new CallTaxiDialogFragment();
                                callTaxiDialogFragment.setDriverTypes(driverTypes);
                                callTaxiDialogFragment.setArguments(callTaxiBundle);
                                callTaxiDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                                callTaxiDialogFragment.show(getFragmentManager(), "call_taxi_dialog_fragment");

                                alert.dismiss();
                            }

                        });
                        // Cancelling returns to NORMAL mode and restores the bottom view and the
                        // menu bar hidden earlier; no call data is saved.
                        negativeButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {


                                mode = Mode.NORMAL;
                                toggleBottomView(true);
                                bottom_bar_menu.setVisibility(View.VISIBLE);



                                alert.dismiss();
                            }


                        });

                    }else{
                        // Accepted address: it is saved as geocoded, with no correction dialog and
                        // no comments entry in the bundle.
                        allow_edit = false;
                        double lon_temp;
                        double lat_temp;

                        // The first address line is saved as is, or an empty string when it is
                        // missing.
                        String addr_pick_up = (addr.getAddressLine(0) != null) ? addr.getAddressLine(0) : "";
                        String city_pick_up = (addr.getAddressLine(0) != null) ? addr.getAddressLine(1) : "";
                        lon_temp = addr.getLongitude() * ((int) Math.pow(10, 6));
                        lat_temp = addr.getLatitude() * ((int) Math.pow(10, 6));

                        /**
                         * check if marker position has chagned and apply to lat_int and lon_int the new values
                         */
                        LatLng mapPosition = getMapPosition();
                        System.out.println("lon_int_before: "+mapPosition.longitude+" lat_int_before: "+mapPosition.latitude);
                        // The map position is used rather than the geocoded point, so a moved
                        // marker wins; the scaling matches the correction path.
                        int lat_int = (int) (mapPosition.latitude * Math.pow(10, 6));
                        int lon_int = (int) (mapPosition.longitude * Math.pow(10, 6));

                        // Saving Pick_up_address in Selected Call
                        CallDataHandler.save_pick_up_address(getActivity(), addr_pick_up);

                        // Saving City in Selected Call
                        CallDataHandler.save_pick_up_city(getActivity(), city_pick_up);

                        // Saving Longitude of Pick_up-point in Selected Call
                        CallDataHandler.save_pick_up_long_int(getActivity(), lon_int);

                        // Saving Latitude of Pick_up-point in Selected Call
                        CallDataHandler.save_pick_up_lat_int(getActivity(), lat_int);

                        Bundle callTaxiBundle = new Bundle();
                        callTaxiBundle.putFloatArray("pickupCoords", new float[]{
                                (float) mapPosition.latitude,
                                (float) mapPosition.longitude
                        });
                        callTaxiBundle.putBoolean("allow_edit", allow_edit);

                        if(!selected_car_type.equals("")){
                            int i = 0;
                            // Find the index of the selected car type, the first one if it is missing
                            for(CarType obj: car_types)
                            {
                                if(obj.getCar_id().toString().equals(selected_car_type))
                                {
                                    break;
                                } else {
                                    i++;
                                }
                            }
                            if (i == car_types.size()) {
                                i = 0;
                            }

                            String car_url = car_types.get(i).getImage_url();
                            String car_name = car_types.get(i).getName();
                            callTaxiBundle.putString("car_type", selected_car_type);
                            callTaxiBundle.putString("car_url", car_url);
                            callTaxiBundle.putString("car_name", car_name);
                        }else {
                            callTaxiBundle.putString("car_type", selected_car_type);
                        }

                        // Estimated time of the nearest taxi in minutes
                        double nearest_est_time_double_to_show;
                        // Same minute rounding as the correction path: under 2 rounds up,
                        // otherwise down, and 0 becomes 1.
                        if(taxi_array_list.size() > 0 && this.nearest_est_time != Integer.MAX_VALUE){
                            nearest_est_time_double_to_show = (double) this.nearest_est_time/ 60.00 ;
                            if( nearest_est_time_double_to_show < 2){
                                nearest_est_time_double_to_show = Math.ceil(nearest_est_time_double_to_show);
                            }else{
                                nearest_est_time_double_to_show = Math.floor(nearest_est_time_double_to_show);
                            }

                            if(nearest_est_time_double_to_show == 0){
                                nearest_est_time_double_to_show = 1;
                            }

                            String nearest_est_time_zero_decimals = String.format(Locale.US,"%.0f", nearest_est_time_double_to_show);
                            callTaxiBundle.putString("approximate_time_of_nearest_taxi", nearest_est_time_zero_decimals);
                        }else{
                            callTaxiBundle.putString("approximate_time_of_nearest_taxi","");
                        }


                        callTaxiBundle.putInt("passNum",(Integer)bottomSlidersPassengersNumberSlider.getSelectedItem());
                        callTaxiBundle.putInt("carsNum",(Integer)bottomSlidersCarsNumberSlider.getSelectedItem());

                        // Same destination check as the correction path: the Address is kept only
                        // while its first line still matches destination_text.
                        Address destinationAddress = mapContainerDestinationLocationSearchView.getAddress();
                        if (destinationAddress!=null) {
                            Log.i("ADDR", destinationAddress.getAddressLine(0));
                            if (!destinationAddress.getAddressLine(0).equalsIgnoreCase(destination_text.toString())) {
                                destinationAddress = null;
                            }
                        }
                        if(destinationAddress != null) {
                            String destination = GeocodingUtils.formatAddress(destinationAddress);
                            callTaxiBundle.putString("destName", destination);
                            callTaxiBundle.putFloatArray("destCoords", new float[]{
                                    (float) destinationAddress.getLatitude(),
                                    (float) destinationAddress.getLongitude()
                            });
                        } else
                            callTaxiBundle.putString("destWrong", destination_text.toString());

                        // Passing null removes every pending callback and message, so both
                        // handlers stop their scheduled work before the call dialog opens.
                        get_near_by_handler.removeCallbacksAndMessages(null);
                        taxi_positions_handler.removeCallbacksAndMessages(null);

                        CallTaxiDialogFragment callTaxiDialogFragment = new CallTaxiDialogFragment();
                        callTaxiDialogFragment.setDriverTypes(driverTypes);
                        callTaxiDialogFragment.setArguments(callTaxiBundle);
                        callTaxiDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                        callTaxiDialogFragment.show(getFragmentManager(), "call_taxi_dialog_fragment");


                    }

            }else{

                // Other call types: the address is saved through CallDataHandler without the
                // feature-name check.
                Bundle callTaxiBundle = select_driver_bundle = new Bundle();
                if (current_address_results!=null)
                {
                    if(current_address_results.size() > 0){
                        Address addr = current_address_results.get(0);


                        String addr_pick_up = (addr.getAddressLine(0) != null) ?  addr.getAddressLine(0) : "";
                        String city_pick_up = (addr.getAddressLine(0) != null) ? addr.getAddressLine(1) : "";
                        double longitude_Pick_up = addr.getLongitude();

                        double latitude_Pick_up = addr.getLatitude();


                        int lon_int2, lat_int2;

                        // These values from the geocoded point are only logged; the saved
                        // coordinates come from the map position below.
                        lon_int2 = (int) (longitude_Pick_up * Math.pow(10, 6));
                        lat_int2 = (int) (latitude_Pick_up * Math.pow(10, 6));

                        debug("lon_int2: " + lon_int2 + " lat_int2: " + lat_int2);

                        CallDataHandler.save_pick_up_address(getActivity(), addr_pick_up);
                        CallDataHandler.save_pick_up_city(getActivity(), city_pick_up);




                        // As on the type 0 paths, the saved pick-up coordinates are the map
                        // position scaled to millionths of a degree.
                        LatLng mapPosition = getMapPosition();
                        int lat_int = (int) (mapPosition.latitude * Math.pow(10, 6));
                        int lon_int = (int) (mapPosition.longitude * Math.pow(10, 6));

                        CallDataHandler.save_pick_up_long_int(getActivity(),lon_int);
                        CallDataHandler.save_pick_up_lat_int(getActivity(),lat_int);

                        // Same car type lookup and entry-0 fallback as on the type 0 paths.
                        if(!selected_car_type.equals("")){
                            int i = 0;
                            // Find the index of the selected car type, the first one if it is missing
                            for(CarType obj: car_types)
                            {
                                if(obj.getCar_id().toString().equals(selected_car_type))
                                {
                                    break;
                                } else {
                                    i++;
                                }
                            }
                            if (i == car_types.size()) {
                                i = 0;
                            }

                            String car_url = car_types.get(i).getImage_url();
                            String car_name = car_types.get(i).getName();
                            callTaxiBundle.putString("car_type", selected_car_type);
                            callTaxiBundle.putString("car_url", car_url);
                            callTaxiBundle.putString("car_name", car_name);
                        }else {
                            callTaxiBundle.putString("car_type", selected_car_type);
                        }


                        callTaxiBundle.putInt("passNum",(Integer)bottomSlidersPassengersNumberSlider.getSelectedItem());
                        callTaxiBundle.putInt("carsNum",(Integer)bottomSlidersCarsNumberSlider.getSelectedItem());

                        // Same destination staleness check as on the type 0 paths.
                        Address destinationAddress = mapContainerDestinationLocationSearchView.getAddress();
                        if (destinationAddress!=null) {
                            Log.i("ADDR", destinationAddress.getAddressLine(0));
                            if (!destinationAddress.getAddressLine(0).equalsIgnoreCase(destination_text.toString())) {
                                destinationAddress = null;
                            }
                        }
                        if(destinationAddress != null) {
                            String destination = GeocodingUtils.formatAddress(destinationAddress);
                            callTaxiBundle.putString("destName", destination);
                            callTaxiBundle.putFloatArray("destCoords", new float[]{
                                    (float) destinationAddress.getLatitude(),
                                    (float) destinationAddress.getLongitude()
                            });
                        } else
                            callTaxiBundle.putString("destWrong", destination_text.toString());

                    }else{
                        // An empty result list saves nothing and only shows the toast.
                        Toast.makeText(getActivity(),getResources().getString(R.string.not_valid_place),Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getActivity(),getResources().getString(R.string.not_valid_place),Toast.LENGTH_SHORT).show();
                }

                // The Loader starts after either branch, including after an invalid-place toast.
                load_async = new Loader();
                load_async.execute();

            }

    }

    /*
     * Runs the map screen of the taxi app: it draws the waiting-time marker, asks the user to confirm
     * before a taxi request goes ahead, offers to resume or cancel a request that ended unexpectedly,
     * and shows or hides a blinking no-connection notice. The marker logic reads taxi_array_list,
     * nearest_est_time, occupied_taxis_counter, mode and active_taxi_handler, so these must be filled
     * before time_to_nearest_taxi is called. The confirmation dialogs lead to
     * take_snapshot_and_show_call_taxi when the user accepts. The resume dialog reads stored call data
     * through CallDataHandler and CallUnexpectedKilled, and its buttons either cancel the stored call
     * or enter resume_killed_call_mode. The connection notice uses one shared animation that show
     * starts and hide stops.
     * Besides its map role, the fragment receives call details, map-ready events, slider item changes
     * and check changes through the listener interfaces it implements.
     */

    /**
     * Adds a half-size transparent marker at the camera target in three cases: taxis are listed
     * with a known estimate and a resolved address, no taxis are listed, or every listed taxi is
     * occupied. The info window opens only in NORMAL mode.
     */
    public void time_to_nearest_taxi()
    {
        // Returns while iq_marker has not yet been measured, because half of its width and height
        // set the size of the scaled icon.
        if (iq_marker.getHeight() < 1 || iq_marker.getWidth() < 1)
        {
            return;
        }

        if ( (taxi_array_list.size() > 0) && (nearest_est_time != Integer.MAX_VALUE) && (!mapContainerPickupAddressLocationSearchView.getText().toString().equals(getResources().getText(R.string.no_address))) && active_taxi_handler)
        {
            double result_time;
            double minutes;
            // Converts the estimate by dividing by 60. Under 2 the value rounds up, otherwise
            // down; for example 90 gives 1.5 and then 2, while 150 gives 2.5 and then 2.
            minutes = (double)nearest_est_time/60;
            result_time = 0;
            if (minutes < 2)
            {
                result_time = Math.ceil(minutes);
            }
            else
            {
                result_time = Math.floor(minutes);
            }
            // A zero estimate gives 0 after the ceiling, so it is raised to 1 and never shown as
            // zero.
            if (result_time == 0)
            {
                result_time = 1;
            }

            String time_val = String.format(Locale.US,"%.0f", result_time);

            Bitmap half_marker = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);

            marker_for_est_time_info = map.addMarker(new MapWrapperMarkerOptions().position(map.getCameraPosition().getTarget()).icon(Bitmap.createScaledBitmap(half_marker,iq_marker.getWidth()/2, iq_marker.getHeight()/2, true)));
            if(mode == Mode.NORMAL)
                marker_for_est_time_info.showInfoWindow();
        }
        else if ( (taxi_array_list.size() == 0) && active_taxi_handler  )
        {
            Bitmap half_marker = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);
            marker_for_est_time_info = map.addMarker(new MapWrapperMarkerOptions().position(map.getCameraPosition().getTarget()).icon(Bitmap.createScaledBitmap(half_marker,iq_marker.getWidth()/2, iq_marker.getHeight()/2, true)));
            if(mode == Mode.NORMAL)
                marker_for_est_time_info.showInfoWindow();
        }
        else if( (occupied_taxis_counter == taxi_array_list.size()) && (occupied_taxis_counter != 0) && active_taxi_handler )
        {
            Bitmap half_marker = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);
            marker_for_est_time_info = map.addMarker(new MapWrapperMarkerOptions().position(map.getCameraPosition().getTarget()).icon(Bitmap.createScaledBitmap(half_marker,iq_marker.getWidth()/2, iq_marker.getHeight()/2, true)));
            if(mode == Mode.NORMAL)
                marker_for_est_time_info.showInfoWindow();
        }
    }



    /**
     * Asks the user to confirm a request when the chosen address differs from the first address
     * line of current_location. OK continues to take_snapshot_and_show_call_taxi and Cancel only
     * closes the dialog.
     */
    private void ask_about_distance(String distance_text, Address current_location)
    {
        final AlertDialog alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);

        builder.setView(dialogView);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.alert));
        TextView msg = (TextView) dialogView.findViewById(R.id.msg);
        msg.setText(String.format(Locale.US, getResources().getString(R.string.different_location_new), current_location.getAddressLine(0),distance_text));
        // The view with id cancelTaxiNegativeButton is given the Cancel label and the one with id
        // cancelTaxiPositiveButton the OK label.
        final Button cancelButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
        final Button okButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);

        okButton.setText(getActivity().getString(R.string.ok));
        cancelButton.setText(getActivity().getString(R.string.Cancel));

        // The dialog is shown before the listeners are set, so the final alert they capture
        // already exists when a button is pressed.
        alert = builder.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                take_snapshot_and_show_call_taxi();
                alert.dismiss();

            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();

            }

        });

    }

    /**
     * Warns that the GPS location was not found but still lets the user go on: OK calls
     * take_snapshot_and_show_call_taxi and Cancel only dismisses.
     */
    private void ask_about_gps()
    {
        final AlertDialog alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);

        builder.setView(dialogView);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.alert));
        TextView msg = (TextView) dialogView.findViewById(R.id.msg);
        msg.setText(getResources().getString(R.string.gps_location_not_found));
        final Button cancelButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
        final Button okButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);

        okButton.setText(getActivity().getString(R.string.ok));
        cancelButton.setText(getActivity().getString(R.string.Cancel));

        alert = builder.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                take_snapshot_and_show_call_taxi();
                alert.dismiss();
            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }

        });

    }

    /**
     * Builds a dialog about an interrupted call from stored call data. A msgResponse below 3 or at
     * least 3 selects the message text and the action of each button.
     */
    private void ask_if_resume_killed_call(final String killed_call_id, final int msgResponse)
    {
        /*get destination*/
        String destination = "-";
        String taxi_no = "";
        String adjusted_address = "0";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogViewResume = inflater.inflate(R.layout.custom_alert_resume, null);

        builder.setView(dialogViewResume);

        // Closes any resume dialog still open, so two of them never stack.
        if(alertResume != null)
        {
            alertResume.dismiss();
        }

        try {
            // org.json getString throws JSONException when the key is missing, and the catch then
            // keeps the "-" placeholder. An empty destination is also shown as "-".
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null) {
                destination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
            } else {
                destination = "-";
            }
        } catch (JSONException e1) {
            destination = "-";
            e1.printStackTrace();
        }
        if (destination.equals("")) {
            destination = "-";
        }

        /*********get taxi num*********/
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num") != null) {
                taxi_no = CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num");
            } else {
                taxi_no = "";
            }
        } catch (JSONException e2) {
            taxi_no = "";
            e2.printStackTrace();
        }
        /*********get selected car type*********/
        if (selected_car_type.equals("")) {
            selected_car_type = "";
        }
        /*********get adjusted address*********/
        try {
            // The value "0" means there is no adjusted address number, and later it decides
            // whether a number is appended to the pickup address.
            if (CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num") != null) {
                adjusted_address = CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num");
            } else {
                adjusted_address = "0";
            }
        } catch (JSONException e2) {
            adjusted_address = "0";
            e2.printStackTrace();
        }
        /*********get created date*********/
        Calendar cal = Calendar.getInstance();
        long killed_time = CallUnexpectedKilled.killed_time(getActivity());
        // Elapsed milliseconds since the call was stored as killed; 3600000 is 60 × 60 × 1000, one
        // hour.
        long duration_timeout = System.currentTimeMillis() - killed_time;
        // a call killed more than an hour ago is discarded instead of offered for resume
        if(duration_timeout > MAX_INCOMPLETE_CALL_DELAY)
        {
            save_empty_killed_call();
            return;
        }
        String created_date = "";
        // With no stored time, created_date stays empty in the message.
        if (killed_time != 0) {
            cal.setTimeInMillis(killed_time);
            int year_num = cal.get(Calendar.YEAR);
            int month_num = cal.get(Calendar.MONTH);
            int day_num = cal.get(Calendar.DAY_OF_MONTH);
            int hour_num = cal.get(Calendar.HOUR_OF_DAY);
            int minute_num = cal.get(Calendar.MINUTE);
            // Calendar.MONTH counts from 0, so it is raised by one; index 2 becomes 3, which is
            // padded to "03".
            month_num++;
            String year = String.format(Locale.US, "%d", year_num);
            String month;
            if (month_num < 10) {
                month = String.format(Locale.US, "0%d", month_num);
            } else {
                month = String.format(Locale.US, "%d", month_num);
            }
            String day;
            if (day_num < 10) {
                day = String.format(Locale.US, "0%d", day_num);
            } else {
                day = String.format(Locale.US, "%d", day_num);
            }
            String hour;
            if (hour_num < 10) {
                hour = String.format(Locale.US, "0%d", hour_num);
            } else {
                hour = String.format(Locale.US, "%d", hour_num);
            }
            String minute;
            if (minute_num < 10) {
                minute = String.format(Locale.US, "0%d", minute_num);
            } else {
                minute = String.format(Locale.US, "%d", minute_num);
            }
            // Produces text such as "2021/03/07 09:05", with every part below 10 padded with a
            // leading zero.
            created_date = String.format(Locale.US, "%s/%s/%s %s:%s", year, month, day, hour, minute);
        }
        // Joins street and city, then appends the adjusted number when one is stored, for example
        // street, city and then 12.
        String pick_up_address = String.format(Locale.US, "%s %s", CallDataHandler.pick_up_address(getActivity()), CallDataHandler.pick_up_city(getActivity()));
        if (!adjusted_address.equals("0")) {
            pick_up_address = String.format(Locale.US, "%s %s", pick_up_address, adjusted_address);
        }
        final String msg_text = String.format(Locale.US, getResources().getString(R.string.incomplete_request_message), created_date, pick_up_address, destination, taxi_no);

        TextView title = (TextView) dialogViewResume.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.resume_request));
        title.setPadding(5,5,5,5);
        ImageView call_icon = (ImageView) dialogViewResume.findViewById(R.id.call);
        call_icon.setBackgroundResource(R.drawable.side_bar_calls);
        call_icon.setVisibility(View.VISIBLE);
        final TextView msg = (TextView) dialogViewResume.findViewById(R.id.msg);
        msg.setText(msg_text);
        final Button noButton = (Button) dialogViewResume.findViewById(R.id.cancelTaxiNegativeButton);
        final Button yesButton = (Button) dialogViewResume.findViewById(R.id.cancelTaxiPositiveButton);

        yesButton.setText(getResources().getString(R.string.yes));
        noButton.setText(getResources().getString(R.string.no));

        alertResume = builder.create();
        // Not cancelable, so the user must choose one of the two buttons to close it.
        alertResume.setCancelable(false);
        // At 3 or more the message switches to the in-process wording, with the same four values
        // filled in.
        if (msgResponse >= 3) {
            final String msg_txt_process = String.format(Locale.US, getResources().getString(R.string.incomplete_request_message_process), created_date, pick_up_address, destination, taxi_no);
            msg.setText(msg_txt_process);
        }


        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                // With msgResponse below 3, Yes opens CancelTaxiDialog on the full-screen style.
                // When that dialog closes, the stored call is cancelled by killed_call_id and the
                // resume dialog is closed.
                if (msgResponse < 3) {
                    final CancelTaxiDialog cancelTaxiDialog = new CancelTaxiDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("carNO", CallDataHandler.call_taxi_num(getActivity()));
                    bundle.putString("resume_call", "resume_call");
                    cancelTaxiDialog.setArguments(bundle);
                    cancelTaxiDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

                    cancelTaxiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            String comment = cancelTaxiDialog.getComments();

                            debug("taxi_call_id: " + killed_call_id);
                            cancel_call_new(0, killed_call_id);
                            MapContainerFragment.this.alertResume.dismiss();

                        }
                    });

                    cancelTaxiDialog.show(getActivity().getFragmentManager(), "cancel_taxi_dialog_fragment");
                } else {

                    // With msgResponse at 3 or more, Yes resumes: it restores call_id, enters
                    // resume mode and closes any GPS alert still showing.
                    MapContainerFragment.this.alertResume.dismiss();
                    call_id = killed_call_id;
                    resume_killed_call_mode();
                    if (alertGPS != null && alertGPS.isShowing()) {
                        alertGPS.dismiss();
                    }
                }

            }
        });

        // No always closes the resume dialog. Only below 3 does it resume the stored call as well,
        // so the button meanings are swapped between the two msgResponse ranges.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapContainerFragment.this.alertResume.dismiss();
                if (msgResponse < 3) {
                    call_id = killed_call_id;
                    resume_killed_call_mode();
                    if (alertGPS != null && alertGPS.isShowing()) {
                        alertGPS.dismiss();
                    }
                }
            }

        });

        alertResume.show();


    }

    /**
     * Clears the stored killed-call record, setting id and driver id to empty and the time to 0.
     * It runs when a call is too old to resume.
     */
    public void save_empty_killed_call()
    {
        CallUnexpectedKilled.save_killed_call_id(getActivity(), "");
        CallUnexpectedKilled.save_killed_time(getActivity(), 0L);
        CallUnexpectedKilled.save_killed_driver_id(getActivity(), "");
    }

    /**
     * Shows the no-connection text fading from invisible to fully visible and back without end.
     * The cycle length comes from the problem_loading_duration resource.
     */
    public void show_problem_connection()
    {
        loading_problem_text.setVisibility(View.VISIBLE);
        loading_problem_text.setText(R.string.no_connection);

        loading_problem_animation = new AlphaAnimation(0.0f,1.0f);
        loading_problem_animation.setDuration(getResources().getInteger(R.integer.problem_loading_duration));
        loading_problem_animation.setRepeatMode(Animation.REVERSE);
        loading_problem_animation.setRepeatCount(Animation.INFINITE);
        // Clears any running animation first, so repeated calls restart one fade instead of
        // stacking fades.
        loading_problem_text.clearAnimation();
        loading_problem_text.setAnimation(loading_problem_animation);
        loading_problem_text.startAnimation(loading_problem_animation);

    }

    /**
     * Hides the text and clears its endlessly repeating animation so the fade stops.
     */
    public void hide_problem_connection()
    {
        loading_problem_text.setVisibility(View.GONE);
        loading_problem_text.clearAnimation();
    }

    /*
     * Fetches the list of campaigns from the web server, filters it against this build's group, the
     * device's current address and the user's rank, and may then show the newest matching campaign in
     * a full-screen dialog. get_first_screen_campaigns builds a GET URL from JSON parameters and
     * queues it on the shared Volley queue. The response callback runs later, fills user_rank and
     * campaigns_list, and decides whether to open CampaignDialogFragment. The location check depends
     * on current_address_results being filled before the response arrives. The two loader methods only
     * toggle getting_taxi_positions and then call time_to_nearest_taxi.
     * Fragment holding the map screen. It also acts as the listener for the map, the slider and a
     * compound button, so their callbacks arrive on this one object.
     */

    /**
     * Sends one asynchronous request and returns at once. All parsing, filtering and any dialog
     * happen later in the Volley callbacks, so callers must not expect campaigns_list to be filled
     * when this returns.
     */
    public void get_first_screen_campaigns() {

        // The list is replaced on every call, so a second call drops the earlier results even
        // before its own response arrives.
        campaigns_list = new ArrayList<>();

        String url;

        final String lang;

        lang = LangTools.getLangToSend(getActivity());

        // With the new API no request is sent, and campaigns_list stays empty.
        if(Service.isNewAPIAvailable(getActivity())) {

            Log.d("No support !!!" , "Campaings is not supported with new API");

        } else {
            JSONObject parameters = new JSONObject();

            try {
                parameters.put("tp", "get");
                parameters.put("lang", lang);
                // The token is URI-encoded before it goes into the JSON, so it is already escaped
                // when it becomes part of the query string.
                parameters.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (parameters.toString() != null) {
                // The first '&' becomes '?', which starts the query string that is appended after
                // the page name on the next line.
                url = JsonParamsToString.convertToString(parameters).replaceFirst("&", "?");
                // The page name is joined directly to the configured server URL, so that setting
                // has to end with the separator the page path needs.
                url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), "Campains.aspx") + url;

                debug("Campaigns list URL: " + url);

                // All parameters travel in the URL. The request body is null.
                JsonObjectRequest jor = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {  // When everything goes OK

                            @Override
                            public void onResponse(JSONObject response) {
                                // A screen left before the answer came has no campaign to show.
                                if (!isAdded()) return;
                                debug("Response of campaigns list: " + response);
                                int status;


                                try {
                                    // A missing or non-integer resultCode is not treated as a
                                    // crash. It falls back to 9999, which sends the response down
                                    // the error branch below.
                                    status = response.getInt("resultCode");
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    status = 9999;
                                }

                                debug("campaigns list status: " + status);

                                // Only a resultCode of 0 is parsed. Any other value only logs
                                // "ERROR", and the user sees nothing.
                                if (status == SUCCESS) {  // If everything is OK

                                    debug("SUCCESS");

                                    try {

                                        // "rank" is required. If it is missing, getJSONObject
                                        // throws and control jumps to the catch at the end, so no
                                        // campaigns are parsed.
                                        JSONObject rank_json = response.getJSONObject("rank");

                                        if (rank_json != null) {

                                            Integer rank_id = rank_json.getInt("id");
                                            String rank_name = rank_json.getString("RankName");
                                            String rank_img_url = rank_json.getString("image_url");
                                            Integer points_min = rank_json.getInt("pointsMin");
                                            Integer points_max = rank_json.getInt("pointsMax");
                                            String rank_name_en = rank_json.getString("RankName_EN");
                                            String rank_name_el = rank_json.getString("RankName_EL");
                                            Integer points_total = response.getInt("points_total");
                                            Integer points_used = response.getInt("points_used");
                                            // The available points are worked out here, not read
                                            // from the server. For example, points_total 120 and
                                            // points_used 20 give 100 available.
                                            Integer points_available = points_total - points_used;
                                            user_rank = new UserRank(rank_id, rank_name, rank_name_en, rank_name_el, rank_img_url, points_min, points_max, points_total, points_available, points_used);
                                        } else {
                                            user_rank = new UserRank(null, "", "", "", "", null, null, null, 0, null);
                                        }

                                        // Every campaign object must carry the keys read with
                                        // plain getInt, getBoolean or getString. One missing key
                                        // throws and ends the whole loop.
                                        JSONArray c = response.getJSONArray("campaigns");
                                        for (int i = 0; i < c.length(); i++) {
                                            Integer ID = c.getJSONObject(i).getInt("id");
                                            Boolean ShowOnFirstScreen = c.getJSONObject(i).getBoolean("ShowOnFirstScreen");
                                            String CampaignName = c.getJSONObject(i).getString("CampaignName");
                                            String date_start = c.getJSONObject(i).getString("date_start");
                                            String date_end = c.getJSONObject(i).getString("date_end");
                                            Boolean active = c.getJSONObject(i).getBoolean("active");
                                            String CampaignURL = c.getJSONObject(i).getString("CampaignURL");
                                            String CampaignImg = c.getJSONObject(i).getString("CampaignImg");
                                            String CampaignTerms = c.getJSONObject(i).getString("CampaignTerms");
                                            Integer CampaignType = c.getJSONObject(i).getInt("CampaignType");

                                            // Each optional target field that is absent or JSON
                                            // null gets a sentinel value. The filter below reads
                                            // -999 for the group and -1 for the rest as "no
                                            // restriction".
                                            Integer TargetGroupID;
                                            if (!c.getJSONObject(i).isNull("TargetGroupID")) {
                                                TargetGroupID = c.getJSONObject(i).getInt("TargetGroupID");
                                            } else {
                                                TargetGroupID = -999;
                                            }

                                            Integer TargetSex;
                                            if (!c.getJSONObject(i).isNull("TargetSex")) {
                                                TargetSex = c.getJSONObject(i).getInt("TargetSex");
                                            } else {
                                                TargetSex = -1;
                                            }

                                            Integer TargetAgeGroup;
                                            if (!c.getJSONObject(i).isNull("TargetAgeGroup")) {
                                                TargetAgeGroup = c.getJSONObject(i).getInt("TargetAgeGroup");
                                            } else {
                                                TargetAgeGroup = -1;
                                            }

                                            Double TargetLocationLng;
                                            if (!c.getJSONObject(i).isNull("TargetLocationLng")) {
                                                TargetLocationLng = c.getJSONObject(i).getDouble("TargetLocationLng");
                                            } else {
                                                // This gives -1.0, so the equality test against -1
                                                // in the location check matches.
                                                TargetLocationLng = Integer.valueOf(-1).doubleValue();
                                            }

                                            Double TargetLocationLat;
                                            if (!c.getJSONObject(i).isNull("TargetLocationLat")) {
                                                TargetLocationLat = c.getJSONObject(i).getDouble("TargetLocationLat");
                                            } else {
                                                TargetLocationLat = Integer.valueOf(-1).doubleValue();
                                            }

                                            Integer TargetLocationDistMeters;
                                            if (!c.getJSONObject(i).isNull("TargetLocationDistMeters")) {
                                                TargetLocationDistMeters = c.getJSONObject(i).getInt("TargetLocationDistMeters");
                                            } else {
                                                TargetLocationDistMeters = -1;
                                            }
                                            Integer TargetUserGroup;
                                            // The key is read exactly as spelled here. A server
                                            // field with any other spelling counts as absent and
                                            // gives -1.
                                            if (!c.getJSONObject(i).isNull("TargetUsserGroup")) {
                                                TargetUserGroup = c.getJSONObject(i).getInt("TargetUsserGroup");
                                            } else {
                                                TargetUserGroup = -1;
                                            }

                                            Integer TargetUserRank;
                                            if (!c.getJSONObject(i).isNull("TargetUserRank")) {
                                                TargetUserRank = c.getJSONObject(i).getInt("TargetUserRank");
                                            } else {
                                                TargetUserRank = -1;
                                            }

                                            Integer pointsToActivate;
                                            if (!c.getJSONObject(i).isNull("pointsToActivate")) {
                                                pointsToActivate = c.getJSONObject(i).getInt("pointsToActivate");
                                            } else {
                                                pointsToActivate = -1;
                                            }

                                            Integer pointsCost;
                                            if (!c.getJSONObject(i).isNull("pointsCost")) {
                                                pointsCost = c.getJSONObject(i).getInt("pointsCost");
                                            } else {
                                                pointsCost = -1;
                                            }

                                            Integer MultiClaimMaxCount;
                                            if (!c.getJSONObject(i).isNull("MultiClaimMaxCount")) {
                                                MultiClaimMaxCount = c.getJSONObject(i).getInt("MultiClaimMaxCount");
                                            } else {
                                                MultiClaimMaxCount = -1;
                                            }

                                            // "claims" is required. Its length later decides
                                            // whether the dialog may open.
                                            JSONArray claims = c.getJSONObject(i).getJSONArray("claims");

                                            // Each localized field falls back to its base field
                                            // when it is null or absent. The Campaign object is
                                            // always built from the loc versions.
                                            String locName;
                                            if (!c.getJSONObject(i).isNull("locName")) {
                                                locName = c.getJSONObject(i).getString("locName");
                                            } else {
                                                locName = CampaignName;
                                            }

                                            String locURL;
                                            if (!c.getJSONObject(i).isNull("locURL")) {
                                                locURL = c.getJSONObject(i).getString("locURL");
                                            } else {
                                                locURL = CampaignURL;
                                            }

                                            String locImg;
                                            if (!c.getJSONObject(i).isNull("locImg")) {
                                                locImg = c.getJSONObject(i).getString("locImg");
                                            } else {
                                                locImg = CampaignImg;
                                            }

                                            String locTerms;
                                            if (!c.getJSONObject(i).isNull("locTerms")) {
                                                locTerms = c.getJSONObject(i).getString("locTerms");
                                            } else {
                                                locTerms = CampaignTerms;
                                            }

                                            // These five flags are required keys, and getBoolean
                                            // throws if any of them is missing.
                                            Boolean ParticipateEnabled = c.getJSONObject(i).getBoolean("ParticipateEnabled");
                                            Boolean InfoEnabled = c.getJSONObject(i).getBoolean("InfoEnabled");
                                            Boolean TermsEnabled = c.getJSONObject(i).getBoolean("TermsEnabled");
                                            Boolean ShareEnabled = c.getJSONObject(i).getBoolean("ShareEnabled");
                                            Boolean InviteEndabled = c.getJSONObject(i).getBoolean("InviteEnabled");

                                            // Share text and link default to empty strings, and
                                            // the localized share fields then fall back to these
                                            // values.
                                            String sharetext;
                                            if (!c.getJSONObject(i).isNull("ShareText")) {
                                                sharetext = c.getJSONObject(i).getString("ShareText");
                                            } else {
                                                sharetext = "";
                                            }

                                            String sharelink;
                                            if (!c.getJSONObject(i).isNull("ShareLink")) {
                                                sharelink = c.getJSONObject(i).getString("ShareLink");
                                            } else {
                                                sharelink = "";
                                            }

                                            String locSharetext;
                                            if (!c.getJSONObject(i).isNull("locShareText")) {
                                                locSharetext = c.getJSONObject(i).getString("locShareText");
                                            } else {
                                                locSharetext = sharetext;
                                            }

                                            String locSharelink;
                                            if (!c.getJSONObject(i).isNull("locShareLink")) {
                                                locSharelink = c.getJSONObject(i).getString("locShareLink");
                                            } else {
                                                locSharelink = sharelink;
                                            }


                                            //  Area determination for campaigns
                                            boolean valid_group_id;
                                            boolean valid_sex = true;
                                            boolean valid_age = true;
                                            boolean valid_loc;
                                            boolean valid_usergroup = true;
                                            boolean valid_userrank;


                                            // A group target passes when it is absent (-999) or
                                            // when its decimal text equals the group_id string
                                            // resource. For example, TargetGroupID 7 passes only
                                            // if that resource is "7".
                                            if (!(TargetGroupID == -999 || String.format(Locale.US, "%d", TargetGroupID).equals(getResources().getString(R.string.group_id)))) {

                                                debug("not valid_group_id: " + TargetGroupID);

                                                valid_group_id = false;
                                            } else {
                                                valid_group_id = true;
                                            }

                                            // If any one of longitude, latitude or distance is
                                            // missing, the campaign has no location limit at all.
                                            if (TargetLocationLng == -1 || TargetLocationLat == -1 || TargetLocationDistMeters == -1) {

                                                valid_loc = true;
                                            } else {

                                                Address address;
                                                Double lng;
                                                Double lat;
                                                Double radius;

                                                // With a target location but no known address, the
                                                // campaign is rejected.
                                                if (current_address_results != null && current_address_results.size() > 0) {

                                                    address = current_address_results.get(0);

                                                    lng = address.getLongitude();
                                                    lat = address.getLatitude();

                                                    debug("lon: " + lng + " lat: " + lat + " called from side bar");

                                                    // The distance in metres is turned into a half-width
                                                    // in degrees around the target point, which forms a
                                                    // rectangle rather than a circle.
                                                    radius = 1d * TargetLocationDistMeters;

                                                    Double earthRadius = 111120.d;
                                                    Double degree = 111319.9d;

                                                    // mLat is the radius divided by 111120, and mLng
                                                    // also divides by the cosine of the target latitude,
                                                    // so the east-west half-width grows toward the
                                                    // poles. Example: 1000 m at latitude 38.0 gives mLat
                                                    // ≈ 0.0090, and a divisor of ≈ 87722 gives mLng ≈
                                                    // 0.0114.
                                                    Double mLat = radius / earthRadius;
                                                    Double mLng = (radius / (degree * Math.cos(Math.toRadians(TargetLocationLat))));
                                                    // When the divisor is exactly zero, the division
                                                    // above would give infinity. mLng is then replaced
                                                    // by 1e-22, which makes the allowed longitude range
                                                    // almost a single value.
                                                    if (degree * Math.cos(Math.toRadians(TargetLocationLat)) == 0.d) {
                                                        mLng = 1e-22;
                                                    }

                                                    Double lat_max = TargetLocationLat + mLat;
                                                    Double lat_min = TargetLocationLat - mLat;

                                                    Double lon_max = TargetLocationLng + mLng;
                                                    Double lon_min = TargetLocationLng - mLng;

                                                    debug(" lat_min: " + lat_min + " lon_min: " + lon_min);
                                                    debug(" lat_max: " + lat_max + " lon_max: " + lon_max);

                                                    // The bounds are inclusive on all four sides.
                                                    // Continuing the example, latitudes from about
                                                    // 37.991 to 38.009 pass.
                                                    if (lat >= lat_min && lat <= lat_max && lng >= lon_min && lng <= lon_max) {

                                                        valid_loc = true;

                                                    } else {

                                                        valid_loc = false;
                                                    }

                                                } else {

                                                    valid_loc = false;
                                                }
                                            }

                                            // A rank target passes only when its decimal text
                                            // equals the text of the user's rank id, which comes
                                            // from the rank object parsed above.
                                            if (TargetUserRank != -1) {

                                                if (!String.format(Locale.US, "%d", TargetUserRank).equals(user_rank.getRank_id().toString())) {

                                                    debug("not valid_userrank: " + TargetUserRank);

                                                    valid_userrank = false;
                                                } else {
                                                    valid_userrank = true;
                                                }

                                            } else {
                                                valid_userrank = true;
                                            }


                                            boolean valid = false;

                                            if (!active) {

                                                debug("not active: " + active);

                                            }


                                            // Only these five conditions decide whether a campaign
                                            // is kept. A campaign must also be marked for the
                                            // first screen.
                                            if (active && valid_group_id && valid_loc && valid_userrank && ShowOnFirstScreen) {

                                                valid = true;
                                            } else {

                                                debug("not all valid: active: " + active + " valid_group_id :" + valid_group_id + " valid_sex :" + valid_sex + " valid_age :" + valid_age + " valid_loc :" + valid_loc + " valid_usergroup :" + valid_usergroup + " valid_userrank :" + valid_userrank + " ShowOnFirstScreen :" + ShowOnFirstScreen);
                                            }


                                            if (valid) {

                                                // The localized name, URL, image, terms and share
                                                // fields are passed to Campaign, not the base ones.
                                                Campaign camp = new Campaign(ID, ShowOnFirstScreen, locName, date_start, date_end, active, locURL, locImg, locTerms, CampaignType, TargetGroupID, TargetSex, TargetAgeGroup, TargetLocationLng, TargetLocationLat, TargetLocationDistMeters, TargetUserGroup, TargetUserRank, pointsToActivate, pointsCost, MultiClaimMaxCount, claims, ParticipateEnabled, InfoEnabled, TermsEnabled, ShareEnabled, InviteEndabled, locSharetext, locSharelink);
                                                campaigns_list.add(camp);
                                            }
                                        }

                                        // The last kept campaign is chosen, so with three matches
                                        // the one at index 2 is offered.
                                        if (campaigns_list.size() > 0) {

                                            Campaign campaign = campaigns_list.get(campaigns_list.size() - 1);

                                            CampaignDialogFragment newFragment = CampaignDialogFragment.newInstance(campaign, user_rank, 1);
                                            // Style 0 is combined with the full_screen_dialog
                                            // theme for the dialog window.
                                            newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

                                            // The visited lookup key is built from the campaign
                                            // id. For example, id 42 gives "campaign_42".
                                            String key = String.format(Locale.US, "campaign_%d", campaign.getCampaignID());
                                            String visited = VisitedCampaign.visited_campaign(getActivity(), key);

                                            // The dialog opens only when the lookup returns an
                                            // empty string and the campaign has no claims. The
                                            // dialog records the visit when it opens.
                                            if (visited.equals("") && campaign.getClaims().length() == 0) {
                                                debug("not visited " + key);
                                                newFragment.show(getFragmentManager(), "campaign_dialog_fragment");
                                            } else {
                                                debug("visited " + key);
                                                if (!visited.equals("")) {
                                                    debug("already visited");
                                                }

                                                if (campaign.getClaims().length() != 0) {
                                                    debug("already claimed");
                                                }
                                            }
                                        }

                                    } catch (JSONException e) {
                                        // A parse failure also skips the dialog step. Campaigns
                                        // added before the failure stay in campaigns_list.
                                        e.printStackTrace();
                                    }
                                } else { //  Something went wrong
                                    debug("ERROR");
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network or HTTP failures show the service_unavailable alert. A
                                // non-zero resultCode does not show this alert.
                                if (!isAdded()) return;
                                MiscUtils.AlertDialogBasedOnResult(getResources().getString(R.string.service_unavailable), getActivity(), null);
                                debug("ERROR");
                            }
                        });
                // Volley sends the request asynchronously, and both listeners are called back
                // later.
                queue_request.add(jor);
            }
        }
    }

    /**
     * The flag is set before time_to_nearest_taxi runs, so that call sees the updated value.
     */
    public void showCallOutLoaderGettingTaxiPositions() {
        getting_taxi_positions = true;
        time_to_nearest_taxi();
    }

    /**
     * This mirrors the show method: the flag is cleared first, then the same method is called
     * again.
     */
    public void hideCallOutLoaderGettingTaxiPositions() {
        getting_taxi_positions = false;
        time_to_nearest_taxi();
    }

    /*
     * Loads the list of service areas from the server, handles call details to start a payment, and
     * animates the overlay views above the map. get_cities_json takes one of two paths: the
     * ServerHandler API when Service reports it available, or otherwise a Volley GET. Both parse the
     * same fields into City objects, append them to cities_list, write the list to shared preferences
     * and hand a reduced JSON array to CitiesHandler. Call details either open a chooser (several
     * calls) or send an HTML trip summary and then call pay (one call). The static fields
     * queue_request, call_results_array, loader, complete_call_pay_app and shared_preferences are
     * shared by all instances and must be set before the methods that use them run.
     * Implements the call-details callbacks, the map-ready listener, the slider item listener and the
     * checked-change listener, so one instance can be registered with each of these sources.
     */

    /**
     * The branch is chosen once, when the method is called. Both branches finish asynchronously,
     * so cities_list, the preferences and CitiesHandler are only updated after this method has
     * returned.
     */
    public void get_cities_json() {

        if (Service.isNewAPIAvailable(getActivity())) {
            // The listener runs when the centers request completes. Success goes to onResultReady
            // and errors go to onFailure.
            ServerHandler.sharedInstance(getActivity()).centers18300(new BaseServiceHandler.OnResultReadyListener<CentersJsonResult.CentersJson_Response>() {
                @Override
                public void onResultReady(CentersJsonResult.CentersJson_Response result, int requestId, int responseCode) {
                    for(Areas18300 areas:result.getCenters18300()) {
                        final String id = String.valueOf(areas.getId());
                        final String name = areas.getCity();
                        final String phone = areas.getPhoneno();
                        final String email = areas.getEmail();
                        final Boolean support_sms = areas.isSupport_sms();
                        Integer support_contact_driver;
                        // The contact-driver flag arrives as a string here. A value that is not a
                        // number, such as "yes", makes Integer.valueOf throw, and the City is then
                        // built with 0.
                        try {
                            support_contact_driver = Integer.valueOf(areas.getSupport_contact_driver());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            support_contact_driver = 0;
                        }
                        final Boolean support_internet = areas.isSupport_internet();
                        final String contact_url = areas.getContact_us_url();
                        debug("id: " + id + " name: " + name + " phone: " + phone + " email: " + email + " support_sms: " + support_sms
                                + " support_internet: " + support_internet + " contact_us_url: " + contact_url);
                        //create  the new City object
                        City new_city = new City(id, name, phone, email, support_sms, support_internet, contact_url, support_contact_driver);
                        cities_list.add(new_city);
                        //save to the shared preferences
                        Gson gson = new Gson();
                        // The whole list, not just the new entry, is serialized on every pass of
                        // the loop. Each write replaces the "cities" key, so the last write holds
                        // every entry, earlier batches included. apply() saves in the background.
                        String json = gson.toJson(cities_list);
                        shared_preferences.edit().putString("cities",json).apply();
                    }
                    // The array for CitiesHandler keeps only id, name, the two support flags and
                    // the contact URL. Phone, email and the contact-driver flag are stored only in
                    // the Gson copy in the preferences.
                    if(cities_list.size() > 0) {
                        JSONArray cities_jArray = new JSONArray();
                        for (City city : cities_list) {
                            JSONObject one_object = new JSONObject();
                            try {
                                one_object.put("id", city.getCityID());
                                one_object.put("name", city.getName());
                                one_object.put("support_sms", city.getSupport_sms());
                                one_object.put("support_internet", city.getSupport_internet());
                                one_object.put("contact_us_url", city.getContact_url());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            cities_jArray.put(one_object);
                        }
                        debug("Parsed Cities list: " + cities_list.toString());
                        // The callback can run after the fragment has been detached, when
                        // getActivity() returns null. The static MapActivity.activity is then used
                        // as the context instead.
                        CitiesHandler.save_cities(getActivity() == null ? MapActivity.activity : getActivity(), cities_jArray);
                    }
                }

                        @Override
                        public boolean onFailure(String request, String error, int responseCode) {
                            debug("Error Response: " + error);
                            // A failure only shows a short toast. cities_list and the stored
                            // values are left as they were, and the result of the base handler is
                            // passed back.
                            Toast.makeText(getActivity(), "Something went wrong ", Toast.LENGTH_SHORT).show();

                            return super.onFailure(request, error, responseCode);
                        }
                    }
            );
        }

        else {
            // The legacy path sends the call type, the account type and the user token as query
            // parameters of a GET request, not as a request body.
            JSONObject post_params = new JSONObject();
            try {
                post_params.put("calltype","centers_json");
                post_params.put("tp","acct");
                // The token is URI-encoded because it goes straight into the query string and is
                // not escaped again later.
                post_params.put("token",Uri.encode(UserProfileHandler.token(getActivity())));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String full_url_post;
            if (post_params.toString() != null) {
                // Only the first '&' of the converted parameter string becomes '?'. That pair
                // starts the query string, and the remaining '&' separators join the other pairs.
                String centers_params = JsonParamsToString.convertToString(post_params).replaceFirst("&", "?");
                // The base URL is the web server URL followed by the postfix. Locale.US keeps the
                // formatting independent of the device locale.
                String url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
                full_url_post = url + centers_params;
                debug("cities list: "+full_url_post);

                // The body is null because all parameters already travel in full_url_post.
                JsonObjectRequest cities_json_request = new JsonObjectRequest(Request.Method.GET, full_url_post, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                System.out.println("Response of centers_json on MapContainerFragment: "+response);
                                try {
                                    int resultCode = response.getInt("resultCode");
                                    // Only resultCode 0 parses "Centers". Any other code skips
                                    // parsing, but the block below still runs on whatever
                                    // cities_list already holds, so entries from an earlier fetch
                                    // are saved to CitiesHandler again.
                                    if(resultCode == SUCCESS ) {
                                        //Success
                                        JSONArray centers_jArray = response.getJSONArray("Centers");
                                        for (int i = 0; i < centers_jArray.length() ; i++) {
                                            // Each getString or getBoolean throws if its key is
                                            // missing. That ends the loop at that entry: centers
                                            // added before it stay in cities_list, later ones are
                                            // skipped, and the catch below shows a toast.
                                            String id = centers_jArray.getJSONObject(i).getString("id");
                                            String name = centers_jArray.getJSONObject(i).getString("city");
                                            String phone = centers_jArray.getJSONObject(i).getString("phoneno");
                                            String email = centers_jArray.getJSONObject(i).getString("email");
                                            Boolean support_sms = centers_jArray.getJSONObject(i).getBoolean("support_sms");
                                            // Unlike the new-API branch, a non-numeric value here
                                            // throws instead of falling back to 0, and parsing
                                            // stops at that entry.
                                            Integer support_contact_driver = centers_jArray.getJSONObject(i).getInt("support_contact_driver");
                                            Boolean support_internet = centers_jArray.getJSONObject(i).getBoolean("support_internet");
                                            String contact_url = centers_jArray.getJSONObject(i).getString("contact_us_url");
                                            debug("id: "+id + " name: " + name + " phone: "+phone + " email: "+email + " support_sms: "+support_sms
                                                    +" support_internet: "+support_internet+" contact_us_url: "+contact_url);
                                            //create  the new City object
                                            City new_city = new City(id,name,phone,email,support_sms,support_internet,contact_url,support_contact_driver);
                                            cities_list.add(new_city);
                                            //save to the shared preferences
                                            Gson gson = new Gson();
                                            String json = gson.toJson(cities_list);
                                            shared_preferences.edit().putString("cities",json).apply();

                                        }

                                    }
                                    if(cities_list.size() > 0) {
                                        JSONArray cities_jArray = new JSONArray();
                                        for (City city : cities_list) {
                                            JSONObject one_object = new JSONObject();
                                            try {
                                                one_object.put("id", city.getCityID());
                                                one_object.put("name", city.getName());
                                                one_object.put("support_sms", city.getSupport_sms());
                                                one_object.put("support_internet", city.getSupport_internet());
                                                one_object.put("contact_us_url", city.getContact_url());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            cities_jArray.put(one_object);
                                        }
                                        debug("Parsed Cities list: "+cities_list.toString());

                                        CitiesHandler.save_cities(getActivity() == null ? MapActivity.activity : getActivity(), cities_jArray);

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(),getResources().getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show();

                                }

                                // Reads back what CitiesHandler now holds and logs it. This runs
                                // after both success and parse failure, with the same context as
                                // the save.
                                debug("retrive stored cities_jArray : "+CitiesHandler.cities_jArray(getActivity() == null ? MapActivity.activity : getActivity()));

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        debug("Error Response: " + error);
                        Toast.makeText(getActivity(), "Something went wrong ", Toast.LENGTH_SHORT).show();

                    }

                });
                // The request goes on the shared static queue, so queue_request must be
                // initialized before this branch runs.
                queue_request.add(cities_json_request);
            }

        }
    }

    @Override
    public void GetCallDetailsTaskCompleted(final JSONObject data) {
        // The data must contain a "callInfo" array. If the key is missing, getJSONArray throws and
        // the catch at the end only prints the trace.
        debug("GetCallDetailsTaskCompleted: " + data.toString());
        try {
            final JSONArray callInfo = data.getJSONArray("callInfo");
            System.out.println("CALL INFO IS "+callInfo);
            // With more than one call the user picks one. For example, three entries give the
            // items "Call: 0", "Call: 1" and "Call: 2", and tapping index i passes callInfo[i] to
            // pay. No mail is sent on this path, and sendMail is not reset here.
            if (callInfo.length() > 1) {
                debug(String.format("GetCallDetailsTaskCompleted (multiple calls): %s", data.toString()));

                final String[] items = new String[callInfo.length()];

                for (int i = 0; i < callInfo.length(); i++) {
                    items[i] = String.format("Call: %d", i);
                }
                System.out.println("send" + sendMail);
                    // setCancelable(false) means the dialog closes only when an item is chosen or
                    // Cancel is pressed. Cancel does nothing else.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.select_call_to_pay)).setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            debug(String.format("Call: %d Clicked", i));
                            try {
                                pay(callInfo.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setCancelable(false).create().show();

            } else {
                debug(String.format("GetCallDetailsTaskCompleted (one call): %s", data.toString()));

                // This branch also runs for an empty callInfo. getJSONObject(0) then throws, the
                // catch prints the trace, and no mail or payment follows.
                final JSONObject call0 = callInfo.getJSONObject(0);
                // Both keys are required. If either is missing, the method stops here, before any
                // mail is queued or any payment starts.
                String RoadName = call0.getString("RoadName");
                String Destination = call0.getString("Destination");

                // The template holds plain placeholder words, which the replace calls below swap
                // for real text. String.replace swaps every occurrence, so these words must not
                // appear anywhere else in the template.
                final_html = "<html><body style=\"background-color:white;\">\n" +
                        "<p><a href=\"http://www.company.example\"><img width=\"50%\" src=\"img_link\"/></a></p>\n" +
                        "\n" +
                        "<p><a href=\"http://www.company.example\"><h2>Map Link</h2></a></p>\n" +
                        "<div>\n" +
                        "<p><h3>pick_up_header</h3></p>\n" +
                        "<p><h3><b>pick_up_value</b></h3></p>\n" +
                        "<p><h3>drop_off_header</h3></p>\n" +
                        "<p><h3>drop_off_value</h3></p>\n" +
                        "</div>\n" +
                        "</body>\n" +
                        "\n" +
                        "</html>";

                final_html = final_html.replace("pick_up_header", getResources().getString(R.string.pickup_head));
                // The road name and destination are HTML-escaped before they go into the page, so
                // characters such as '<' or '&' in an address cannot change the markup.
                final_html = final_html.replace("pick_up_value", TextUtils.htmlEncode(RoadName));
                final_html = final_html.replace("drop_off_header", getResources().getString(R.string.drop_head));
                final_html = final_html.replace("drop_off_value", TextUtils.htmlEncode(Destination));
                // The image placeholder is replaced with an absolute logo URL, so the img tag in
                // the mail points to a hosted image.
                final_html = final_html.replace("img_link", "https://www.company.example/wp-content/uploads/logo.png");

                // The mail goes on the shared static queue_request.
                RequestQueue queue = queue_request;
                String url = getResources().getString(R.string.email_send_url);
                // The mail request is fire-and-forget. Its response or error is only logged, and
                // the payment step below does not wait for it.
                StringRequest email_request = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response) {
                                // response
                                Log.d("Response", response);

                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // error
                                Log.d("Error.Response", String.valueOf(error));
                            }
                        }
                ) {
                    // Volley calls getParams when it builds the request body, so the message
                    // contains whatever final_html holds at that moment, not necessarily its value
                    // when the request was queued.
                    @Override
                    protected Map<String, String> getParams()
                    {
                        Map<String, String>  params = new HashMap<String, String>();
                        params.put("mlrec", "trips@company.example");
                        params.put("mltit", "Trip Verification");
                        // The HTML is passed through toBase64 before it becomes a form field. The
                        // content type below makes the server read the parameters as form-encoded
                        // fields.
                        params.put("mlmsg", toBase64(final_html));

                        return params;
                    }
                    @Override
                    public String getBodyContentType()
                    {
                        return "application/x-www-form-urlencoded";
                    }
                };
                queue.add(email_request);
                // sendMail set to true means this call only sends the mail and skips payment. The
                // flag is then cleared, so the next single-call result goes on to pay.
                if (!sendMail)
                    pay(call0);
                sendMail = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void GetCallDetailsTaskFailedWithError(String errorDescription) {
        // A failure is only logged. No dialog is shown and no flag or field changes.
        debug("GetCallDetailsTaskFailedWithError: " + errorDescription);
    }

    /**
     * Every way out of this method re-enables complete_call_pay_app, directly or in a callback.
     * The payment is always for the first entry of call_results_array, which must be non-null.
     */
    public void get_cost_and_pay() {
        //find the call id
        if(call_results_array.size() == 0)
        {   //no calls got completed
            complete_call_pay_app.setEnabled(true);
            return;
        }
        // The call id must be a decimal string. Any other value throws NumberFormatException here,
        // before the button is re-enabled or the loader is shown.
        int callid = Integer.parseInt(call_results_array.get(0).getTaxi_call_id());
        if(my_location_global == null)
        {
            complete_call_pay_app.setEnabled(true);
            return;
        }
        loader.setTitle(getResources().getString(R.string.sending_request));
        loader.setMessage(getResources().getString(R.string.calculating_cost));
        loader.show();
        // Coordinates are sent as integer microdegrees. For example, latitude 37.9838 becomes
        // 37983800. The int cast drops the fraction, rounding toward zero for negative values too.
        int latitude = (int)(my_location_global.getLatitude()*1e6);
        int longitude = (int)(my_location_global.getLongitude()*1e6);
        // The loader is shown and then dismissed at once on this path, because no request is made.
        if(lastPaymentResponse!=null){
            complete_call_pay_app.setEnabled(true);
            loader.dismiss();
            // The URL reaches PaymentsWebView through a static field, not through the instance. It
            // is set before the dialog is created and shown.
            PaymentsWebView.paymentsURL = lastPaymentResponse.getPaymentsURL();
            PaymentsWebView p = new PaymentsWebView();
            p.setPerformPayment(true, lastPaymentResponse.getCost(), callid, new PaymentsWebView.PaymentListener() {
                @Override
                public void PaymentResult(PaymentsWebView p, boolean paid) {
                    Log.i("IQTaxi","Payment Result : " + p.getAmount() + "\t" + paid);
                    if (paid) {
                        payOptions.setVisibility(View.GONE);
                        lastPaymentCompleted = true;
                    }
                }
            });
            p.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
            p.show(getFragmentManager(), "presentation_dialog_fragment");
            return;
        }
        Service.checkPaymentInfo(getActivity(), callid, latitude, longitude, new BaseServiceHandler.OnResultReadyListener<ClientPaymentInfoResult.ClientPaymentInfo>() {
            @Override
            public void onResultReady(ClientPaymentInfoResult.ClientPaymentInfo result, int requestId, int responseCode) {
                complete_call_pay_app.setEnabled(true);
                loader.dismiss();
                // The payment view opens only when a result came back with a non-empty URL and a
                // cost above zero. Otherwise the loader is dismissed and nothing else happens.
                if(result!=null && result.getPaymentsURL().length()>0 && result.getCost()>0) {
                    PaymentsWebView.paymentsURL = result.getPaymentsURL();
                    PaymentsWebView p = new PaymentsWebView();
                    p.setPerformPayment(true, result.getCost(), callid, new PaymentsWebView.PaymentListener() {
                        @Override
                        public void PaymentResult(PaymentsWebView p, boolean paid) {
                            Log.i("IQTaxi","Payment Result : " + p.getAmount() + "\t" + paid);
                            // Unlike the cached path, a successful payment here only hides
                            // payOptions and leaves lastPaymentCompleted unchanged.
                            if (paid) {
                                payOptions.setVisibility(View.GONE);
                            }
                        }
                    });
                    p.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                    p.show(getFragmentManager(), "presentation_dialog_fragment");
                }
            }

            @Override
            public boolean onFailure(String request, String error, int responseCode) {
                // On failure the button is re-enabled and the loader dismissed, with no message to
                // the user.
                complete_call_pay_app.setEnabled(true);
                loader.dismiss();
                return false;
            }
        });
    }

    /**
     * A plain entry point that calls get_cost_and_pay and adds nothing else.
     */
    public void get_cost_from_server() {
        //get the cost from server
        get_cost_and_pay();
    }

    public void pay(JSONObject each_call) {

        try {
            // Both status fields must be present as integers. If either is missing, the catch
            // below prints the trace and no dialog is shown.
            Integer payment_status = each_call.getInt("payment_status");
            Integer taxiStatus = each_call.getInt("taxiStatus");
            switch (payment_status) {
                case 0:
                    //not paid case
                    switch (taxiStatus) {
                        // Only taxi statuses 3 and 254 open the pay dialog, which gets the whole
                        // call as a JSON string under "call_details". Any other status, for
                        // example 2, shows the alert that the taxi has not picked the passenger up
                        // yet.
                        case 3:
                        case 254:
                            //Taxi arrived to pickup location
                            Bundle args = new Bundle();
                            args.putString("call_details", each_call.toString());
                            // The new dialog is also stored in the static pay_dialogFragment, so
                            // other code can reach the one most recently shown.
                            pay_dialogFragment = new PayDialogFragment();
                            pay_dialogFragment.setArguments(args);
                            pay_dialogFragment.show(getFragmentManager(), "pay_dialog");

                            break;

                        default:
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.taxi_not_picked_up)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    }
                            ).setCancelable(false).create().show();
                            break;
                    }
                    break;
                // Payment status 1 shows the already-paid alert. Any value other than 0 or 1 falls
                // through both cases and shows nothing.
                case 1:
                    //already paid case
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.already_paid_call)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }
                    ).setCancelable(false).create().show();

                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the overlay views of the map with an animation.
     */
    private void hide_show_elements_from_map(final boolean visibility) {
        AnimatorSet set = new AnimatorSet();

        View mapContainer = getView().findViewById(R.id.top_full_linear);

        View searchViewsContainer = getView().findViewById(R.id.mapLocationSearchViewsContainer);
        // ArrayUtils.add returns a new, longer array each time, so animations is reassigned after
        // every add, starting from an empty array.
        Animator[] animations = ArrayUtils.<Animator>add(new Animator[0],
                ObjectAnimator.ofFloat(mapContainer, "translationY", visibility ? 0.0F : -mapContainer.getHeight()));

        float mapTileTranslation = calculateTranslationForBottomView();

        animations = ArrayUtils.add(animations,
                ObjectAnimator.ofFloat(mapViewBottomView, "translationY", visibility ? mapTileTranslation : mapViewBottomView.getHeight()));
        animations = ArrayUtils.add(animations,
                ObjectAnimator.ofFloat(searchViewsContainer, "alpha", visibility ? 1.0F : 0.0F));

        animations = ArrayUtils.add(animations,
                ObjectAnimator.ofFloat(mapContainerFloatingMenu, "alpha", visibility ? 1.0F : 0.0F));
        animations = ArrayUtils.add(animations,
                ObjectAnimator.ofFloat(mapContainerFloatingMenu, "translationY", visibility ? mapTileTranslation : mapViewBottomView.getHeight()));


        // The call-type menu is animated only if it is visible when this method runs. If it is
        // hidden, it is left out and keeps its current alpha and position.
        if(callTypes.getVisibility()==View.VISIBLE)
        {
            animations = ArrayUtils.add(animations, ObjectAnimator.ofFloat(callTypes, "alpha", visibility ? 1.0F:0.0F));
            animations = ArrayUtils.add(animations, ObjectAnimator.ofFloat(callTypes, "translationY", visibility ? mapTileTranslation:mapViewBottomView.getHeight()));

        }

        // Setting the listener again on each call replaces the previous one, so only one handler
        // is ever attached.
        taxiplonLocation.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (map_is_loaded)
                {
                    manager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // "gps" is the name of the GPS provider. If it is off, the user gets the alert
                    // instead of a camera move.
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    {
                        buildAlertMessageNoGps();
                    }else {
                        map.animateCamera(map.getMyLocation());
                        allow_center_map = true;
                    }
                }
                // The floating menu is toggled on every tap, whether or not the map is loaded and
                // whether or not GPS is on.
                mapContainerFloatingMenu.toggle(true);
            }
        });

        //add the animations together
        set.playTogether(animations);

        // Views are made VISIBLE when the animation starts, so the fade-in can be seen. They are
        // set to GONE only when it ends, so the fade-out plays fully before they leave the layout.
        set.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                if (visibility)
                {
                    mapContainerFloatingMenu.setVisibility(View.VISIBLE);
                    mapViewBottomView.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.mapLocationSearchViewsContainer).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!visibility) {
                    mapContainerFloatingMenu.setVisibility(View.GONE);
                    mapViewBottomView.setVisibility(View.GONE);
                    getView().findViewById(R.id.mapLocationSearchViewsContainer).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }


            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        //start the animations
        set.start();
    }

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

    /**
     * Tells postJsonObject which reader to use for the reply; all the readers build the string the
     * same way, so the value mainly matters in the failure branch for resultToSelect.
     * Tags passed to postJsonObject: Loader sends prime, StoreCall sends store, and
     * ResultsToSelectDriver sends resultToSelect.
     */
    enum ObjectJsonFunction {
        prime, store, resultToSelect, driverElements, getCallID
    }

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
	 * Returns how far to shift the slider panel down so that only the arrow and the rows that
	 * should show stay on screen. Example: panel 400, arrow 40, car type slider 60, other sliders
	 * 50 each; expanded gives 400-40-60-100 = 200, collapsed with taxis gives 300, collapsed with
	 * no taxis gives 360. Before layout all heights are 0, so the result is 0.
	 */
	private float calculateTranslationForBottomView() {
		View bottofSlidersTopArrow = mapViewBottomView.findViewById(R.id.bottomSlidersTopArrow);
		View carTypeSliderView = mapViewBottomView.findViewById(R.id.bottomSlidersCarTypeSlider);
		View bottomSlidersPassengersNumberSlider = mapViewBottomView
				.findViewById(R.id.bottomSlidersPassengersNumberSlider);
		View bottomSlidersCarsNumberSlider = mapViewBottomView.findViewById(R.id.bottomSlidersCarsNumberSlider);
		final LinearLayout checkboxesGroup = (LinearLayout) mapViewBottomView.findViewById(R.id.checkboxes_group);

		// By default set the height of the bottom view just above the topArrow
		int solidTranslationOffset = mapViewBottomView.getHeight() - bottofSlidersTopArrow.getHeight();

		// the car type slider counts once taxis are listed or the view is expanded
        int additionalHeaderHeight = 0;
        if ((taxi_array_list != null && taxi_array_list.size() > 0) || expandedBottomView) {
            additionalHeaderHeight = carTypeSliderView.getHeight();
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
		View carTypeSliderView = mapViewBottomView.findViewById(R.id.bottomSlidersCarTypeSlider);
		View bottomSlidersPassengersNumberSlider = mapViewBottomView
				.findViewById(R.id.bottomSlidersPassengersNumberSlider);
		View bottomSlidersCarsNumberSlider = mapViewBottomView.findViewById(R.id.bottomSlidersCarsNumberSlider);
		final LinearLayout checkboxesGroup = (LinearLayout) mapViewBottomView.findViewById(R.id.checkboxes_group);

		return driverInfoView.getHeight() - driverInfoTopArrow.getHeight();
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
        if (!pick_up_lat_var.equals("") && !pick_up_long_var.equals("")) {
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

        // Destination values are stored in degrees (unlike the pick-up), and both must be
        // non-empty.
        if (dest_lat_var.length() > 0 && dest_lng_var.length() > 0) {
            registerCallInfo.setDestLatitude(Double.parseDouble(dest_lat_var));
            registerCallInfo.setDestLongitude(Double.parseDouble(dest_lng_var));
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
                show_server_error(true);
			}
            Log.d("InputStream", e.getLocalizedMessage());
        }

      // Stays null whenever data cannot be parsed as JSON.
      JSONObject parsed_reply=null;
      try {
         parsed_reply = new JSONObject(data);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   return parsed_reply;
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
        final String pass_num_var = addValueFromSavedObject("pass_num", "1");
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
            jsonObj.put("pass_no", Integer.parseInt(pass_num_var));   // number of passengers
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
                    int call_status = callStatusInfo_response.getCallsInfo()[0].getCallStatus().getId();

                    // driver status 4 or call status 20, 30 or 40 report -2 without a call id
                    if(callStatusInfo_response.getCallsInfo()[0].getDriverStatus().getId() == 4 || call_status == 20 || call_status==30 || call_status==40){
                        return_status(-2,"");
                    }else{
                        return_status(call_status, callids);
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
                                int msg_response = json.getInt("msgResponse");


                                return_status(status, callids, msg_response);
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

    /*
     * Runs a taxi-call map screen. It reverse-geocodes a map point into the pickup search view, then
     * refreshes car types and the nearest-taxi time. It posts call requests to the configured server
     * through AsyncTasks and keeps the returned call ids in fields. It asks the Google Maps web API
     * for route distance and duration to fill the list of coming taxis and the arrival dialog. The
     * tasks share state through instance fields such as estimated_cost, store_call_id and
     * generic_call_id, and through the static loader dialog and preferences. A successful StoreCall
     * shows the loader and then requests call results, and ResultsToSelectDriver hands the server's
     * completed flag to did_not_find_car.
     */

    /**
     * The body is empty, so every debug(...) call here does nothing; the message and arguments are
     * dropped.
     */
    private static void debug(String message, Object... args) {
    }

    /**
     * Shows a modal yes/no dialog. Both answers record notify_change = true, and notify_check
     * records the choice. Each preference is written with its own apply().
     */
    private void allow_notifications() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View custom_view = inflater.inflate(R.layout.custom_alert_standard, null);
        builder.setView(custom_view);
        TextView title = (TextView)custom_view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.alert));
        TextView text = (TextView)custom_view.findViewById(R.id.msg);
        text.setText(getString(R.string.notification));
        Button NegativeButton = (Button)custom_view.findViewById(R.id.cancelTaxiNegativeButton);
        Button PositiveButton = (Button)custom_view.findViewById(R.id.cancelTaxiPositiveButton);
        PositiveButton.setText(getString(R.string.yes));
        NegativeButton.setText(getString(R.string.no));
        alertNotify = builder.create();
        NegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining stores notify_check = false but still marks notify_change, so the
                // choice is recorded either way.
                shared_preferences.edit().putBoolean("notify_change", true).apply();
                shared_preferences.edit().putBoolean("notify_check", false).apply();
               alertNotify.dismiss();
            }
        });
        PositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shared_preferences.edit().putBoolean("notify_change",true).apply();
                shared_preferences.edit().putBoolean("notify_check",true).apply();
                String manufacturer = Build.MANUFACTURER;
                try {
                    // Open the vendor's autostart / protected apps screen, when the device has one
                    Intent intent = new Intent();
                    // The manufacturer is matched case-insensitively. For any manufacturer not
                    // listed, the intent is left with no component.
                    if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                        Toast.makeText(getActivity(), R.string.autostart_allow, Toast.LENGTH_LONG).show();
                        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                        intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                    } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                        intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                    } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                        intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
                    } else if ("huawei".equalsIgnoreCase(manufacturer)) {
                        Toast.makeText(getActivity(), R.string.help_notification, Toast.LENGTH_LONG).show();
                        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                    }
                    // The intent is started only if the package manager resolves it with
                    // MATCH_DEFAULT_ONLY. On devices without that screen the intent is skipped
                    // instead of being launched.
                    List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list.size() > 0) {
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                alertNotify.dismiss();
            }
        });
        // Touching outside does not close the dialog, so the user has to press one of the two
        // buttons.
        alertNotify.setCanceledOnTouchOutside(false);
        alertNotify.show();
    }

    /**
     * Reverse-geocodes one LatLng off the main thread. While the lookup runs, the pickup view is
     * put into mode 1 with no address.
     */
    class geocodeMarker extends AsyncTask<LatLng, Void, Address> {

        private long initiated_timestamp;
        private AlphaAnimation anim;

        @Override
        protected void onPreExecute() {
            debug("geocodeMarker onPreExecute");

            // Records when the lookup started; this task never reads it back.
            initiated_timestamp = System.currentTimeMillis();

            mapContainerPickupAddressLocationSearchView.setAddress(null, LocationSearchView.TEXT_ADDRESS_LINE);
        }

        @Override
        protected void onPostExecute(final Address p_address) {

            debug("geocodeMarker onPostExecute address: " + p_address);

            // Both branches mark the map as moved and refresh car types and the nearest-taxi time;
            // only the address and mode passed to the view differ (found address with mode 0, or
            // null with mode 1).
            if (p_address != null) {
                mapContainerPickupAddressLocationSearchView.setAddress(p_address, LocationSearchView.TEXT_FORMATTED);
                moved_map = true;
                refresh_car_types();
                time_to_nearest_taxi();
            } else {
                mapContainerPickupAddressLocationSearchView.setAddress(null, LocationSearchView.TEXT_ADDRESS_LINE);
                moved_map = true;
                refresh_car_types();
                time_to_nearest_taxi();
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Address doInBackground(LatLng... p_latlng) {
            Address result = null;

            // Only the first LatLng is used; calling execute() with no arguments would throw
            // ArrayIndexOutOfBoundsException here.
            LatLng location = p_latlng[0];

            double lat = location.latitude;
            double lng = location.longitude;

            debug("map_center_lat: " + lat + " map_center_long: " + lng);

            current_address_results = null;
            try {
                // Asks for at most one result. An IOException leaves the list null, and the task
                // then returns null.
                current_address_results = GeocodingUtils.getInstance().getFromLocation(lat, lng, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (current_address_results != null) {
                if (current_address_results.size() > 0) {
                    result = current_address_results.get(0);

                    debug("lat: " + lat + " long: " + lng);
                }
            }

            return result;
        }
    }
    /**
     * Posts the request tagged prime to the server URL plus "?calltype=call_v2". On error_code 0
     * it stores the returned callid in generic_call_id and starts ResultsToSelectDriver for it.
     * Other codes and a null response are ignored.
     */
    class Loader extends AsyncTask<Void, Void, JSONObject>
    {
        ProgressDialog dialog;

        @Override
        protected JSONObject doInBackground(Void... voids) {

            // Locale.US keeps the formatted URL the same whatever the device locale is.
            String url = String.format(Locale.US,"%s%s",ServerSettingHandler.web_server_url(getActivity()),ServerSettingHandler.postfix_url(getActivity()));
            url += "?calltype=call_v2";
            return postJsonObject(url, buildJson(), ObjectJsonFunction.prime);
        }

        @Override
        protected void onPostExecute(JSONObject results) {
            super.onPostExecute(results);
            if (results != null) {
                int error_code;
                try {
                    error_code = results.getInt("error_code");
                    if (error_code == 0) {
                        error_code_seven = 0;
                        // A missing "result" or "callid" throws JSONException; it is only printed,
                        // so generic_call_id keeps its old value.
                        JSONObject result = results.getJSONObject("result");

                        int callid = result.getInt("callid");
                        Log.i("CALL ID IS:", String.valueOf(callid));

                        generic_call_id = callid;
                        // The call asks to choose the driver (status 1): get the drivers offered.
                        results_async = new ResultsToSelectDriver();
                        results_async.execute(callid);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }
    /**
     * Stores a call on the server. The first Integer argument is the call id (0 if none is given),
     * and estimated_cost is sent, or "" when it is null or empty.
     */
    class StoreCall extends AsyncTask<Integer, Void, JSONObject>
    {
        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Integer... Ids) {

            String url = String.format(Locale.US,"%s%s",ServerSettingHandler.web_server_url(getActivity()),ServerSettingHandler.postfix_url(getActivity()));
            url += "?calltype=call_v2";
            int callid;
            if (Ids.length != 0)
                callid = Ids[0];
            else
                callid = 0;
            String give_est = "";
            if (estimated_cost != null && estimated_cost.length() != 0){

                give_est = estimated_cost;
            }

            return postJsonObject(url, store_call(callid,give_est), ObjectJsonFunction.store);
        }

        @Override
        protected void onPostExecute(final JSONObject results) {
            super.onPostExecute(results);
            System.out.println("test store call result is " + results);
            if (results != null) {
                int error_code;
                try {
                    error_code = results.getInt("error_code");
                    if (error_code == 0) {
                        loader.setTitle(getResources().getString(R.string.sending_request));
                        loader.setMessage(getResources().getString(R.string.wait_while_loading));
                        // The button label is wrapped in <b> and parsed with Html.fromHtml so it
                        // shows in bold.
                        loader.setButton(ProgressDialog.BUTTON_NEGATIVE, Html.fromHtml(String.format("<b>%s</b>", getString(R.string.Cancel))),  new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancels using store_call_id as read at click time, which by then
                                // holds the callid assigned a few lines below. It also clears the
                                // show-call-dialog flag.
                                cancel_taxi(getActivity(), String.format("%s",Integer.valueOf(store_call_id)),null, null, null);
                                CallDataHandler.saveShowCallDialog(getActivity(), false);
                            }
                        });
                        // The loader is shown before "result" is parsed; if parsing then throws,
                        // the loader stays visible and get_call_results is not called.
                        loader.show();
                        JSONObject result = results.getJSONObject("result");
                        int callid = result.getInt("callid");
                        store_call_id = callid;
                        Log.i("CALL ID IS:", String.valueOf(callid));
                        call_result_millisecs = System.currentTimeMillis();
                        System.out.println("CURRENT MILI IS" + call_result_millisecs);
                        System.out.println("KILLED CALL ID IS" + callid);

                        // Persists the call id and its start time, so a call interrupted by the
                        // process being killed can be identified later.
                        CallUnexpectedKilled.save_killed_call_id(getActivity(), String.valueOf(callid));
                        CallUnexpectedKilled.save_killed_time(getActivity(), call_result_millisecs);
                        CallDataHandler.saveShowCallDialog(getActivity(), true);

                        // Only reached after the call id and flags are saved, so the result lookup
                        // always runs with store_call_id already set.
                        get_call_results(store_taxi_num);
                    }else {
                        // Any non-zero error_code undoes the pending state: it hides the loader,
                        // clears the dialog flag, saves an empty killed call and restores the
                        // default mode.
                        loader.dismiss();
                        CallDataHandler.saveShowCallDialog(getActivity(), false);
                        save_empty_killed_call();
                        restore_to_default_mode();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){

    }
    /**
     * Asks the server whether a call has finished selecting a driver and passes the boolean
     * "completed" to did_not_find_car; while it has not, DriverChooseActivity shows the drivers.
     */
    class ResultsToSelectDriver extends AsyncTask<Integer, Void, JSONObject>
    {
        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Integer... Ids) {
            String url = "";
            // Requires at least one id; an empty varargs array throws here.
            int callid = Ids[0];
            generic_call_id = callid;
            // When the fragment is not attached, getActivity() cannot supply server settings, so
            // the URL stays "" and postJsonObject receives an empty string.
            if (isAdded()){
                url = String.format(Locale.US,"%s%s",ServerSettingHandler.web_server_url(getActivity()),ServerSettingHandler.postfix_url(getActivity()));
                url += "?calltype=call_v2";
            }
            return postJsonObject(url, buildJsonResultsToSelect(callid), ObjectJsonFunction.resultToSelect);

        }

        @Override
        protected void onPostExecute(JSONObject results) {
            super.onPostExecute(results);
            if (results != null) {
                // driverIDS is replaced with an empty list on every non-null response, before the
                // JSON is parsed.
                driverIDS = new ArrayList<Integer>();
                try {
                    JSONObject result = results.getJSONObject("result");
                    System.out.println("RESULTS FROM LOADER" + result);
                    // If "result" or "completed" is missing, the JSONException is only printed and
                    // did_not_find_car is not called.
                    completed = result.getBoolean("completed");
                    did_not_find_car(completed);
                    // While the choice is open, the drivers offered are shown to choose from.
                    if (!completed) {
                        startActivity(DriverChooseFragment.driversIntent(getActivity(), generic_call_id, result.getJSONArray("drivers")).putExtras(select_driver_bundle));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }
    /**
     * Formats a distance given in metres. With a metric setting containing "k", 1234 gives "1.3
     * km" (1.234 rounded up to one decimal) and 450 gives "500 m" (Math.round(4.5) = 5, times
     * 100).
     */
    public String calcDistance(int distance_value) {
        String distance = "";
        DecimalFormat df = new DecimalFormat("0.0");
        df.setRoundingMode(RoundingMode.UP);
        // Zero or negative input goes to the same "< 100 m" text as any distance up to 100 m.
        if (distance_value > 0) {
            //km
            if (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                // From 950 m the value switches to kilometres with one decimal rounded up, so 950
                // shows as "1.0" rather than "1000 m".
                if (distance_value >= 950) {
                    distance = String.format(Locale.US, "%s %s", df.format((float) (distance_value / 1000.0)), getResources().getString(R.string.kilometers));
                } else {
                    // "&#60" is the HTML entity for "<"
                    if (distance_value <= 100) {
                        distance = String.format(Locale.US, "&#60 100 %s", getResources().getString(R.string.meters));

                    } else {
                        // Rounds to the nearest 100 m: 149 gives 100 and 150 gives 200.
                        distance = String.format(Locale.US, "%d %s", Math.round(distance_value / 100.0) * 100, getResources().getString(R.string.meters));
                    }
                }
            } else {
                //miles
                float miles = (float)distance_value / 1000 * (float)0.621371;
                // Uses float arithmetic with two decimals: 1609 m gives 1.609 × 0.621371 ≈ 0.9998,
                // shown as "1.00".
                distance = String.format(Locale.US, "%.2f %s", miles, getResources().getString(R.string.miles));
            }
        } else {
            distance = String.format(Locale.US, "&#60 100 %s", getResources().getString(R.string.meters));
        }
        return distance;
    }
    /**
     * Requests route distance and duration asynchronously. Nothing happens when the fragment is
     * detached or the profile has no google_key. On success it rebuilds the coming-taxis adapter
     * and may show the arrival dialog.
     */
    public void get_distance(double origin_latitude, double origin_longtitude, double destination_latitude, double destination_longtitude, boolean alert) {
        String google_key = null;
        final double origin_lat = origin_latitude;
        final double origin_long = origin_longtitude;
        final double desti_lat = destination_latitude;
        final double desti_long = destination_longtitude;
        final boolean upalert = alert;
        if (isAdded()) {
            JSONObject user_profile = UserProfileHandler.user_profile(getActivity());
            try {
                // getString throws JSONException when "info" or "google_key" is missing; the
                // exception is logged and the key stays null, so no request is made.
                if (user_profile.getJSONObject("info").getString("google_key") != null) {
                    google_key = user_profile.getJSONObject("info").getString("google_key");
                }
            } catch (JSONException e) {
                Log.e("IQTaxi", "Google Api Key Error: " + e.getMessage());
            }
        }
        if (google_key != null) {
            String lang_temp = LangTools.getLangToSend(getActivity());
            Retrofit retrofit = new Retrofit.Builder().baseUrl(getResources().getString(R.string.distance_url)).addConverterFactory(GsonConverterFactory.create()).callbackExecutor(new Handler(Looper.getMainLooper())::post).build();
            GoogleMapApi api = retrofit.create(GoogleMapApi.class);
            // Coordinates are formatted with six decimals and Locale.US, so the decimal separator
            // is always a dot whatever the device locale.
            String destination_lat_long = String.format(Locale.US, "%.6f,%.6f", destination_latitude, destination_longtitude);
            String origin_lat_long = String.format(Locale.US, "%.6f,%.6f", origin_latitude, origin_longtitude);
            Call<GoogleMapRouteDistance> distance = api.getRoute("false", lang_temp, destination_lat_long, origin_lat_long, google_key);


            // Retrofit on Android delivers these callbacks on the main thread, so the list adapter
            // can be set directly here.
            distance.enqueue(new Callback<GoogleMapRouteDistance>() {
                @Override
                public void onResponse(Call<GoogleMapRouteDistance> call, retrofit2.Response<GoogleMapRouteDistance> response) {
                    double latitude = desti_lat;
                    double longitude = desti_long;
                    GoogleMapRouteDistance body = response.body();
                    try {
                        // Uses only the first destination and origin address. A null body, empty
                        // address lists or a duration text that calc_time cannot parse throws, and
                        // the catch below logs the four coordinates instead.
                        routeInfo = new RouteInfo(body.getDestination_addresses().get(0), body.getOrigin_addresses().get(0), latitude, longitude, origin_lat, origin_long, body.getDistance().text, body.getDistance().value, body.getDuration().text, body.getDuration().value, calc_time(body.getDuration().text));
                        routeInfo.setDistance(calcDistance(routeInfo.getDistance_value()));
                        coming_taxis_adapter = new ComingTaxisAdapter(getActivity(), R.layout.call_results_row, call_results_data, routeInfo);
                        call_results_list.setAdapter(coming_taxis_adapter);
                        if (estimated_cost != null) {
                            // The arrival dialog is shown only when a cost estimate exists and the
                            // caller passed alert = true. Either way, the show-call-dialog flag is
                            // cleared below.
                            if (upalert) {
                                ArriveTaxiDialog.newInstance(routeInfo.getArrive_time(), routeInfo.getDuration(), estimated_cost).show(getFragmentManager(), "taxiArriveInfo");
                            }
                        }
                        CallDataHandler.saveShowCallDialog(getActivity(), false);
                    } catch (Exception exception) {
                        String wrong_parameters = "Origin Lat: " + origin_lat + "\n" +
                                "\t Origin Lng: " + origin_long + "\n" +
                                "\t Destination Lat: " + desti_lat + "\n" +
                                "\t Destination Lng: " + desti_long + "\n";
                        Log.i("IQTaxi", "Retrofit(get_distance()) - Wrong parameters: " + exception.getMessage() + "\n { \n\t " + wrong_parameters + " }");
                    }
                }

                @Override
                public void onFailure(Call<GoogleMapRouteDistance> call, Throwable t) {
                    Log.i("IQTaxi", "Retrofit - Failure: " + " " + t.getMessage());
                }
            });
        }
    }

    /**
     * Adds a duration text to the current clock time and returns "HH:mm". Four or more tokens are
     * read as hours in token 0 and minutes in token 2; otherwise token 0 is hours for a text such
     * as "1 hour" and minutes for any other. Non-numeric tokens throw NumberFormatException.
     */
    public String calc_time(String duration) {
        Date now_time = Calendar.getInstance().getTime();
        int hour_fixed = now_time.getHours();
        int minute_fixed = now_time.getMinutes();
        int new_hours = 0;
        int new_minutes = 0;
        String[] split_duration = duration.split("\\s+");
        if (split_duration.length > 2) {
            new_hours = Integer.parseInt(split_duration[0]);
            new_minutes = Integer.parseInt(split_duration[2]);
        } else if (duration.contains("hour")) {
            new_hours = Integer.parseInt(split_duration[0]);
        } else {
            new_minutes = Integer.parseInt(split_duration[0]);
        }
        hour_fixed += new_hours;
        minute_fixed += new_minutes;
        // Carries whole hours out of the minutes: 23:50 plus "15 mins" gives 65 minutes, so hour
        // 24, minute 5.
        if (minute_fixed >= 60) {
            hour_fixed += minute_fixed / 60;
            minute_fixed %= 60;
        }
        // Subtracts 24 once to wrap past midnight, so the example above becomes "00:05".
        if (hour_fixed > 23) {
            hour_fixed -= 24;
        }
        return String.format("%02d:%02d", hour_fixed, minute_fixed);
    }

    /**
     * The new API's calls under the legacy names, so both APIs mail and pay alike.
     */
    @Override
    public void GetCallDetailsTaskCompletedNewApi(CallStatusInfoResult.CallStatusInfo_Response response) {
        try {
            JSONArray callInfo = new JSONArray();
            for (CallStatusInfo info : response.getCallsInfo())
                callInfo.put(info.legacy());
            GetCallDetailsTaskCompleted(new JSONObject().put("callInfo", callInfo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the passenger that the taxi has arrived, once per taxi and call.
     */
    public void taxi_arrived_notification(String taxi_no) {
        if (!arrivedTaxis.add(store_call_id + " " + taxi_no))
            return;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity())
                .setSmallIcon(R.drawable.iq_white)
                .setContentTitle(String.format(Locale.US, getString(R.string.coming_taxi_number), taxi_no))
                .setContentText(getString(R.string.coming_taxi_arrived))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(PendingIntent.getActivity(getActivity(), 0, new Intent(getActivity(), MapActivity.class).setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(RandomNumber.RandomInt(1, 1000), notificationBuilder.build());
    }
}
