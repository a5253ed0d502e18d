/*
 * Builds the main taxi-booking map screen. onCreateView sets up the map provider, starts a
 * background service and resets the taxi, car-type, city and call-result lists. It then inflates
 * the layout and attaches listeners to the pickup and destination search fields, the driver/car
 * info panel, the map-lock button, the payment and finish buttons and the floating menus. Much of
 * the state lives in fields, several of them static, so other classes can reach the request queue,
 * loader, call results and pay buttons. The map fragment and taxi handlers are created only when
 * isGoogleMapsInstalled is true, so map actions first check map_is_loaded or map_2. A settings
 * broadcast adjusts map gestures, and a "change" argument of "yes" switches straight to
 * waiting-taxi mode.
 */
package com.example.kostas.iqtaxi;
import PelteVex.Models.Payments.ClientPaymentInfoResult;
import PelteVex.Service;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.Mapbox;
import com.squareup.picasso.Picasso;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import dialogs.CancelTaxiDialog;

import interfaces.GetCallDetailsIF;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import map.CameraPositionWrapper;
import map.MapWrapper;
import map.MapWrapperMapFragment;

import misc.BaseServiceHandler;
import misc.GeocodingUtils;
import misc.MiscUtils;
import misc.PaypalNew;
import misc.SendMessage;

import objects.AreaType;
import objects.CallResult;
import objects.CarType;
import objects.City;
import objects.Favorite;
import objects.Taxi;
import org.json.JSONException;

import tasks.CarTypeImagesHandler;

import views.LocationSearchView;
import views.Slider;

/**
 * The fragment is itself the map-ready, slider-item, checkbox and GetCallDetailsIF callback.
 * onCreateView only prepares views and empty state. Call-result lists start empty here, so the
 * cancel, pay and driver-panel listeners rely on entries being added before they fire.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener, Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Public static flag that the finish button resets to true; other code can read it without a
	 * fragment reference.
	 */
	public static Boolean distanceFlag = true;

	/**
	 * Static handle to this fragment's FragmentManager, replaced every time onCreateView runs.
	 */
	static FragmentManager temp_fragment_manager;
	LocationManager manager;

    View rootView;

	Boolean map_is_loaded;
	
	/**
	 * Used in the top-margin formula of the search-fields container; the search-view height is
	 * multiplied by it.
	 */
	private float SECOND_LOCATION_SEARCH_VIEW_RATIO;
	
	/**
	 * True while the user has locked the map. The unlock button asks for confirmation only in this
	 * state, and the settings receiver keeps gestures off only while it holds.
	 */
	private boolean mapManuallyLocked;

	/**
	 * Shared Volley queue, created anew in each onCreateView and reachable statically by other
	 * classes.
	 */
	public static RequestQueue queue_request;

    public static CheckBox visible_or_not ;

	//SELECT PICKUP ADDRESS
	private static MapContainerFragment _instance;
	List<Address> current_address_results;

	boolean getting_taxi_positions;

	//car types, area types and cities
	private ArrayList<CarType> car_types;
	ArrayList<AreaType> area_types;
	ArrayList<City> cities_list;
	//taxis
	ArrayList<Taxi> taxi_array_list;
	ArrayList<Taxi> taxi_array_list_new;
	ArrayList<Taxi> coming_taxi_array_list;
	ArrayList<Taxi> coming_taxi_array_list_new;

	Handler get_near_by_handler;

	MapWrapper map_2;

	MapWrapperMapFragment mapFragment;

	//bottom bar
	ImageView bottom_bar_menu;

	private View driverInfoView;
	private ImageView driverInfoTopArrow;
	private ImageView bottomSlidersTopArrow;
	private View mapViewBottomView;
	private boolean expandedBottomView;

	//errors/messages for user
	TextView loading_problem_text;

	//info from call
	ArrayList<CallResult> call_results_data;

	String call_id;

	//whether the map may center on my location
	Boolean allow_center_map;


	//bottom info (driver and car details)
	TextView bottom_coming_car_details, bottom_coming_driver_details, driver_more, taxi_more;
	RelativeLayout bottom_coming_view_car, bottom_coming_view_driver;
	LinearLayout bottom_coming_view;
	ProgressBar coming_taxis_progressBar;
	int occupied_taxis_counter;
	ImageView bottom_coming_driver_photo, bottom_coming_car_photo;

	String d_url, c_url;

	//taxis summary text
	TextView taxis_summary_text;

	LinearLayout call_results_container;

	TextView call_results_pickup_address;
	ListView call_results_list;
	TextView total_amount_txt;


	Button call_results_cancel;
	Button complete_call_campaigns;
    public static Button complete_call_pay_driver;
    public static Button complete_call_pay_app;
    /**
     * Static reference to the pay-options row. It is null until the layout has been inflated at
     * least once.
     */
    public static LinearLayout payOptions=null;

	Button complete_call_finish;
	private static String selected_car_type;

	//handler for taxis
	Handler taxi_positions_handler;
	
	//handler for taxis animation
	Handler handler_taxis_animator;

	FrameLayout popup_container;

	ArrayList<String> coming_taxis_arrivated;

	//get car types
	Boolean get_vehtypes;

	Boolean server_driver_choose;
	int position;

	ImageView iq_marker,destination_marker;

	Location my_location_global;
	//search results list
	ListView search_results_list;
	private LocationSearchView mapContainerPickupAddressLocationSearchView;
	private LocationSearchView mapContainerDestinationLocationSearchView;
	
	private ImageView mapContainerSelectUnlockMapButton;

	Boolean driver_settings_checked;

	TextView nogps;

	LinearLayout completed_linear_top;

	//all call results arraylist
	public static ArrayList<CallResult> call_results_array;
	/**
	 * Static progress dialog created non-cancelable, so the user cannot dismiss it while it shows.
	 */
	public static ProgressDialog loader;

	//set when the email check box is checked and the mail is sent
	String user_email;
	/**
	 * Set to true by both finishing paths when the "email_checked" preference is on, just before
	 * send_mail is called.
	 */
	boolean sendMail;
	
	private FloatingActionMenu mapContainerFloatingMenu;
	private FloatingActionMenu callTypes;
	private FloatingActionButton callTypeAction;
	private FloatingActionButton taxiplonLocation;

	/**
	 * Alternates between 0 and 1 on each tap of the call-type action; any other value makes that
	 * tap do nothing.
	 */
	int callType;
	
	Boolean active_taxi_handler;
	
	static SharedPreferences shared_preferences;
	
	Boolean centered_after_search;
	
	Boolean finished_showing_taxis;
	Boolean finished_get_call_results;
	Boolean finished_get_taxi_positions;
	
	Boolean finished_changed_cam;

	/**
	 * Starts at Integer.MAX_VALUE, so any real estimate compared against it with a less-than test
	 * is smaller.
	 */
	private Integer nearest_est_time;

    private BroadcastReceiver settingsReceiver;

	Location selected_location;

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
				cancelTaxiDialog.setStyle(0, R.style.full_screen_dialog);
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
					map_2.setMyLocationEnabled(false);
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
					map_2.setMyLocationEnabled(false);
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
					locationSearchView.setAddress(address, 1);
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
							locationSearchView.setAddress(_add.get(0), 1);
						}
						if (locationSearchView.ToChangeOrder())
							changeSearchFieldsOrder(true);
					} catch (final IOException e) {
						e.printStackTrace();
					}
				} else {
					// For the pickup field, the camera moves to the favourite's coordinates. This
					// is skipped if map_2 is still null, but the pickup text is forwarded either
					// way.
					LatLng latLng = new LatLng(favorite.getLatitude(), favorite.getLongitude());

					if (map_2 != null) {
						map_2.setMyLocationEnabled(false);
						allow_center_map = false;
						map_2.animateCamera(latLng);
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
					map_2.setMyLocationEnabled(true);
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
				View top_full_linear = (View)getView().findViewById(R.id.top_full_linear);
				View search_linear = (View)getView().findViewById(R.id.mapLocationSearchViewsContainer);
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
                        //check payment info on the server
                        Service.checkPaymentInfo(getActivity(),
								Integer.parseInt(call_results_array.get(0).getTaxi_call_id()),
								(int)(my_location_global.getLatitude() * 1e6), (int)(my_location_global.getLongitude() * 1e6),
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
				campaignsListDialogFragment.setStyle(0, R.style.full_screen_dialog);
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
					map_2.setMyLocationEnabled(true);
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
							if (map_2.getMyLocation().longitude == 0 && map_2.getMyLocation().latitude == 0) {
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
								map_2.animateCamera(map_2.getMyLocation(), final_zoom_level, 0, 0, new MapWrapper.CancelableCallback() {
									@Override
									public void onFinish() {
										//Updating pickup location
										CameraPositionWrapper c = map_2.getCameraPosition();
										new_update_address_text_after_delay(c);
										debug("Updated address text on finish zooming");
									}
									@Override
									public void onCancel() {
										//Updating pickup location
										CameraPositionWrapper c = map_2.getCameraPosition();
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
		final int newWidth_bm = (int) (double) (temp_bitmap.getWidth() / temp_bitmap.getHeight()) * 48;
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
					final int newWidth_bm = (int) (double) (temp_bitmap.getWidth() / temp_bitmap.getHeight()) * 48;
					final Bitmap new_bitmap_scaled = Bitmap.createScaledBitmap(temp_bitmap, newWidth_bm, 48, false);
					callTypeAction.setImageBitmap(new_bitmap_scaled);
					callTypes.getMenuIconView().setImageDrawable(getResources().getDrawable(R.drawable.shortcut_call_button_choices_new));
					callTypes.close(true);
					
					callTypeAction.setLabelText(getResources().getString(R.string.call_now));
				} else if (callType == 1) {
					callType = 0;
					final Bitmap temp_bitmap = BitmapFactory.decodeResource( getResources(), R.drawable.shortcut_call_button_choices_new);
					final int newWidth_bm = (int) (double) (temp_bitmap.getWidth() / temp_bitmap.getHeight()) * 48;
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
					if (map_2.getMapMode() == 0)
						map_2.setMapMode(1);
					else
						map_2.setMapMode(0);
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
							if (map_2 != null) {
								final boolean _touchEnabled = UserProfileHandler.user_map_touch_enabled(getActivity());
								// gestures stay off only when touch is disabled and the map is locked
								final boolean _gesturesEnabled = _touchEnabled || !mapManuallyLocked;
								mapContainerSelectUnlockMapButton.setVisibility(_touchEnabled ? View.GONE : View.VISIBLE);

								System.out.println("GEST"+_gesturesEnabled);

								map_2.getUiSettings().setAllGesturesEnabled(_gesturesEnabled);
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
					change_to_waiting_taxi_mode();
				}
			}
		}

		return rootView;
	}

}
