/*
 * Runs the taxi map screen. It keeps hidden area polygons and the allowed car types in step with
 * server data, and places, restyles or removes one marker per nearby taxi. It animates markers
 * along point lists and switches the screen into the waiting-for-taxi modes. showTaxisOnMap is the
 * main entry: it hands car and area types to filter_bar_handler, which redraws the polygons and
 * calls refresh_car_types, and then it compares the incoming taxis with taxi_array_list by taxi
 * number. animateMarker and checkIsAllTaxisFinished share the animation counters and finished_*
 * flags, and the lifecycle callbacks clear pending handler work.
 */
package com.example.kostas.iqtaxi;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.google.android.gms.maps.model.LatLng;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.List;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;
import map.MapWrapperMarkerOptions;
import map.PolygonOptionsWrapper;
import map.PolygonWrapper;
import map.ProjectionWrapper;
import misc.GeocodingUtils;
import misc.PolylineTools;

import objects.AreaType;
import objects.CallResult;
import objects.CarType;
import objects.DriverType;
import objects.Taxi;

import org.apache.commons.lang3.ArrayUtils;

import tasks.CarTypeImagesHandler;

import views.LocationSearchView;
import views.Slider;

/**
 * The fragment is its own map-ready, slider and checkbox listener. showTaxisOnMap,
 * filter_bar_handler and refresh_car_types all read map_2, so map_2 must be assigned before any of
 * them runs.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener, Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * This field is static, so every instance of the fragment shares it. The waiting-mode methods
     * write "get_taxis_flag" = false into it.
     */
    static SharedPreferences shared_preferences;
    MapWrapperMapFragment mapFragment;
    MapWrapper map_2;
    ArrayList<CallResult> generic;
    ImageView bottom_bar_menu, iq_marker;
       boolean approve_call_taxi;
    Handler get_near_by_handler, taxi_positions_handler, handler_taxis_animator;
    String taxiNo;
    /**
     * Reset to Integer.MAX_VALUE every time the screen switches to a waiting mode.
     */
    private Integer nearest_est_time;
    /**
     * These are boxed Booleans, and code such as if (get_vehtypes) or orientation_enabled == false
     * unboxes them. Each must therefore be assigned before that code runs, or a
     * NullPointerException is thrown.
     */
    Boolean get_vehtypes, orientation_enabled, finished_showing_taxis, finished_get_taxi_positions, finished_get_call_results;
    /**
     * The animation counters count finished marker animations: 0 is the nearby list and 1 the
     * coming list, matching the type argument used elsewhere. occupied_taxis_counter rises once
     * for every taxi with a non-zero mask on every showTaxisOnMap call.
     */
    int finished_nearby_animations_counter, finished_coming_animations_counter, occupied_taxis_counter;
    String d_url, c_url, taxi_no, estimated_cost;
    /**
     * Each entry owns a polygon drawn on map_2. filter_bar_handler replaces the whole list.
     */
    ArrayList<AreaType> area_types;

    boolean call_button_when_info_clicked;
    /**
     * Set in onPause from the pickup address, cast to float, and logged again in onResume.
     */
    float last_lat, last_lng;

    Boolean allow_center_map, centered_after_search;
    LinearLayout call_results_container;
    /**
     * The nearby taxis currently shown. showTaxisOnMap and removeTaxisFromMap(type 0) both lock on
     * this list object.
     */
    ArrayList<Taxi> taxi_array_list;
    /**
     * Taxis for the coming-taxi view. Methods select this list when called with type 1.
     */
    ArrayList<Taxi> coming_taxi_array_list;
    private ArrayList<CarType> car_types;

    ArrayList<DriverType> driverTypes;

    /**
     * While mode is EDIT_FAVORITES, refresh_car_types returns without filtering.
     */
    private Mode mode;
    boolean moved_map = false;

    private LocationSearchView mapContainerPickupAddressLocationSearchView;

    private LocationSearchView mapContainerDestinationLocationSearchView;

    /**
     * The screen states the fragment switches between. The waiting methods below all set
     * WAITING_TAXI.
     */
    private enum Mode {
        NORMAL,
        EDIT_FAVORITES,
        WAITING_TAXI,
        CALLING_TAXI,
        COMING_TAXIS
    }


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

            int counter_2 = 0;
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

                PolygonWrapper polygon_to_add = map_2.addPolygon(polygon);
                // The stroke alpha is 60 out of 255. The polygon is then hidden, so it serves only
                // as a shape to test points against in refresh_car_types.
                polygon_to_add.setStrokeColor(Color.argb(60, 0, 255, 1));
                polygon_to_add.setVisible(false);
                newAreaType.setPolygon(polygon_to_add);
                // Writes the same object back at its own index. counter_2 always equals the loop
                // position.
                newAreaTypes.set(counter_2, newAreaType);
                counter_2++;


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
         LatLng curr_pos = map_2.getCameraPosition().getTarget();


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
                            MapWrapperMarker taxi_marker = map_2.addMarker(new MapWrapperMarkerOptions()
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
                                MapWrapperMarker mark = map_2.addMarker(new MapWrapperMarkerOptions()
                                        .position(taxiLastCoordinate)
                                        .icon(Bitmap.createScaledBitmap(for_resize_taxi_image, new_taxi_image_width, new_taxi_image_height, false))
                                        .anchor(0.5f, 0.5f)
                                        .snippet(new_taxi.getTaxino()).rotation(att).alpha(alpha));
                                new_taxi.setMarker(mark);
                            } else {
                                MapWrapperMarker mark = map_2.addMarker(new MapWrapperMarkerOptions()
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
                            taxi_marker.remove();
                            if (old_taxi.getType().equalsIgnoreCase("0")) {
                                int deg = new_taxi.getOrient();

                                taxi_marker = map_2.addMarker(new MapWrapperMarkerOptions()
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
        ProjectionWrapper proj = map_2.getProjection();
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
     * Clears the three handlers so that no queued polling or animation work runs after the view is
     * gone, and resets the finished flags.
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
          get_near_by_handler.removeCallbacksAndMessages(null);}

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
}
