/*
 * Hosts the taxi-booking map and wires every map callback once the map is ready. onMapReady places
 * the camera at the saved or server-default position, starts polling for nearby taxis, and
 * registers a receiver for favorite create and edit broadcasts. When the camera settles, the
 * handling depends on the current mode: it either updates the pickup address or schedules a
 * favorite geocode. The estimated-time marker's info window shows the nearest pickup estimate, and
 * clicking it validates the destination before calling a taxi. Fields such as mode, moved_map,
 * centered_after_search and the two approval flags carry state between these callbacks, so each
 * callback reads what an earlier one left behind.
 */
package com.example.kostas.iqtaxi;
import PelteVex.Handlers.PoisHandler;
import PelteVex.Models.POIs.POIResults;
import PelteVex.Service;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.maps.model.LatLng;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import map.CameraPositionWrapper;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;

import misc.BaseServiceHandler;
import misc.FavoritesHandler;
import misc.GeocodingUtils;
import objects.Favorite;
import objects.Taxi;

import views.LocationSearchView;
import views.Slider;

/**
 * Map fragment that receives map readiness, slider item changes and checked-state changes;
 * onMapReady is where all map listeners are attached, so none of them exist before the map reports
 * ready.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener, Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Most recent fix delivered by the my-location listener; stays null until the first location
     * change arrives.
     */
    Location my_location_global;

    /**
     * Current screen state; the camera-idle listener returns early unless it is NORMAL, and
     * EDIT_FAVORITES routes idle events to the favorite geocoder instead.
     */
    private Mode mode;
    private LocationSearchView mapContainerPickupAddressLocationSearchView;
    private LocationSearchView mapContainerDestinationLocationSearchView;

    TextView nogps;
    ListView search_results_list;
    ImageView iq_marker;
    /**
     * Last camera target accepted by the idle listener, used as the reference point for the
     * negligible-movement check.
     */
    private LatLng previousTarget;

    Handler get_near_by_handler;
    /**
     * Gate that lets the camera auto-center on the user's location only once; it is set true when
     * centering happens and cleared when the GPS provider is off.
     */
    boolean gps_delay;
    LocationManager manager;


    public boolean destinationError;
    private BroadcastReceiver respondLastPositionReceiver;
    /**
     * Saved last map position read in onMapReady; both stay 0 when nothing was saved, which makes
     * the server default win.
     */
    float last_lat;
    float last_lng;
    /**
     * Set when the camera finishes a search-driven move; while true the info window shows a loader
     * instead of a minutes estimate.
     */
    boolean moved_map;
    MapWrapper map_2;
    /**
     * Becomes true in the map-loaded callback; address lookups on camera idle run only after that.
     */
    Boolean map_is_loaded;
    MapWrapperMarker marker_for_est_time_info;
    private long lastTimeMapMove;
    View estTimeWindow;
    ArrayList<Taxi> taxi_array_list;
    Location lastLocation;

    Boolean nearTaxisFirstTimeFlag;
    /**
     * Nearest taxi's estimated time, divided by 60 to get minutes in the info window;
     * Integer.MAX_VALUE keeps the estimate branch from running.
     */
    private Integer nearest_est_time;
    Boolean allow_center_map;
    /**
     * Both flags are reset and then set by getInfoContents and read by the info-window click
     * handler, so the window must be built before a click can call a taxi.
     */
    boolean approve_call_taxi;
    boolean call_button_when_info_clicked;


    Boolean active_taxi_handler;
    Handler handler_taxis_animator;
    Editable destination_text;

    /**
     * True while the next camera-idle event comes from centering after a search, which switches
     * the idle handler to its refresh branch instead of the address lookup.
     */
    Boolean centered_after_search;

    /**
     * Compared with the size of taxi_array_list: when every listed taxi is counted as occupied,
     * the info window shows the no-taxis layout.
     */
    int occupied_taxis_counter;
    Integer first_time;

    /**
     * Screen states that decide how camera events are handled.
     */
    private enum Mode {
        NORMAL,
        EDIT_FAVORITES,
        WAITING_TAXI,
        CALLING_TAXI,
        COMING_TAXIS;
    }
    /**
     * Sets the initial camera position, starts taxi polling, registers the favorite receiver and
     * attaches every map listener; runs once per map instance handed to the fragment.
     */
    @Override
    public void onMapReady(final MapWrapper map) {
        // Both stay 0 if the server settings lookup throws, so without a saved position the camera
        // falls back to 0,0.
        float lat = 0;
        float lng = 0;
        this.map_2 = map;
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
                    map_2.animateCamera(new LatLng(favorite.getLatitude(), favorite.getLongitude()));

                // A general favorite that is not being edited starts with the name set below;
                // every other case shows the favorite's stored description.
                if (!isEdit && (favorite.getType() == Favorite.FavoriteType.GENERAL)) {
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
                        final LatLng target = map_2.getCameraPosition().getTarget();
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
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("gr.iqtaxi.client.CREATE_FAVORITE_ACTION");
        filter3.addAction("gr.iqtaxi.client.EDIT_FAVORITE_ACTION");
        NavigationDrawerFragment.getInstance().registerReceiver(respondLastPositionReceiver, filter3);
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

}
