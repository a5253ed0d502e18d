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
 */
package com.example.kostas.iqtaxi;
import PelteVex.Service;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.model.LatLng;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import map.CameraPositionWrapper;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import misc.GeocodingUtils;
import objects.CarType;
import objects.Taxi;

import org.apache.commons.lang3.ArrayUtils;

import tasks.CarTypeImagesHandler;

import views.LocationSearchView;
import views.Slider;

/*
This class holds the map and associated elements
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener, Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Multiplier on the pickup field's height that gives the vertical offset of whichever search
     * field sits second in changeSearchFieldsOrder.
     */
    private float SECOND_LOCATION_SEARCH_VIEW_RATIO;
    /**
     * Map used for camera animation, camera position reads and switching the my-location layer on
     * and off.
     */
    MapWrapper map_2;
    /************** UI Elements **************/
    private LocationSearchView mapContainerPickupAddressLocationSearchView;
    private LocationSearchView mapContainerDestinationLocationSearchView;
    private FloatingActionMenu mapContainerFloatingMenu;

    private Slider bottomSlidersPassengersNumberSlider;
    private Slider bottomSlidersCarsNumberSlider;
    private Slider bottomSlidersCarTypeSlider;
    private ImageView bottomSlidersTopArrow;
    private ImageView driverInfoTopArrow;
    /**
     * Flipped by the bottom arrow; both setBottomViewImage and setDriverInfoViewImage read it,
     * with opposite image choices.
     */
    private boolean expandedBottomView = false;
    /**
     * Meters to the closest qualifying taxi, reset to 1,000,000 before every scan in
     * call_taxi_clicked, so it stays at that value when no taxi qualifies.
     */
    float distanceToNearestTaxi;
    /**
     * Latest known fix; when null, call_taxi_clicked checks location providers instead of
     * measuring distances.
     */
    Location my_location_global;
    /**
     * Set to true on every car type change, just before time_to_nearest_taxi runs.
     */
    boolean moved_map;
    /**
     * Guarded by its own monitor while scanning; it must be non-null when call_taxi_clicked
     * reaches the scan, because synchronizing on null throws NullPointerException.
     */
    ArrayList<Taxi> taxi_array_list;
    /**
     * Cached geocoder results for the current fix; only element 0 is used, and it is refilled only
     * when null or empty.
     */
    List<Address> current_address_results;
    /**
     * Last value passed to toggleMapLock.
     */
    private boolean mapManuallyLocked;
    /************************************************/
    private Timer mapTimer;
    // This layout is our bottom view which contains the closer taxis sliders
    private View mapViewBottomView;
    // The previously selected car type
    private static String selected_car_type;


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
                if (mapViewBottomView.getHeight() < 0) {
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
            CarType  carType1= (CarType) newItem;
            System.out.println("CAR TYPE");
            System.out.println(newItem);
            // The cast assumes the car type slider only holds CarType items; the id is stored as a
            // string in the shared static field.
            selected_car_type = carType1.getCar_id().toString();

            // Update the title and image
            bottomSlidersCarTypeSlider.setTitle(getString(R.string.car_type, newItem.toString()));
            bottomSlidersCarTypeSlider.setThumb(CarTypeImagesHandler.getInstance().imageForCarType(carType1.getCar_id().toString()));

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
        map_2.setMyLocationEnabled(true);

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
            }, 300_000);


            // Disable physical location
            map_2.setMyLocationEnabled(false);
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
            map_2.animateCamera(myLatLng, zoomLevel, 0 , 0,	new MapWrapper.CancelableCallback() {

                @Override
                public void onFinish() {
                    // On completion, only the pickup field's first address line is logged; the
                    // camera position read here is not used.
                    CameraPositionWrapper map_cam_pos = map_2.getCameraPosition();

                    Address current_location_add_allra= mapContainerPickupAddressLocationSearchView.getAddress();
                    if(current_location_add_allra!=null){
                        Log.i("TM IS", current_location_add_allra.getAddressLine(0));
                    }


                    debug("Updated address text on finish zooming");
                }


                @Override
                public void onCancel() {
                    CameraPositionWrapper map_cam_pos = map_2.getCameraPosition();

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


}
