/*
 * Tracks taxis coming to a pickup point on a map and lists them with their drivers and distances.
 * showComingTaxisOnMap merges each batch of taxi data into coming_taxi_array_list, moving or
 * animating markers, fitting the camera to the taxis and the pickup flags, and then calls
 * update_coming_taxis_list. That method pairs each taxi by index with call_results_array to build
 * the list rows, raises an arrival notification when a taxi is close enough, and decides whether
 * cancel stays available or the call is completed. get_coming_taxis_interval drives the refresh
 * loop. checkForMessages turns new driver messages into notifications, each id only once.
 */
package com.example.kostas.iqtaxi;

import Adapters.ComingTaxisAdapter;
import PelteVex.Handlers.MessagesHandler;
import PelteVex.Models.Msgs.DriverMessage;
import PelteVex.Models.Msgs.DriverMessagesResult;
import PelteVex.Service;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.picasso.Picasso;

import definitions.CallDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gcm.GcmIntentService;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;
import map.MapWrapperMarkerOptions;

import messages.Message;

import misc.BaseServiceHandler;
import misc.RandomNumber;
import objects.CallResult;
import objects.RouteInfo;
import objects.Taxi;
import views.Slider;

/**
 * The fields below are shared state for the map and list methods, and all of them are read or
 * written on the UI thread.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener, Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Rows from the call itself, matched by index with coming_taxi_array_list in
     * update_coming_taxis_list, so both lists must stay in the same order.
     */
    public static ArrayList<CallResult> call_results_array;
    static SharedPreferences shared_preferences;
    /**
     * Ids of messages already turned into notifications; it is final because it is also the lock
     * object for both message paths.
     */
    private final HashSet<Long> notifiedMessages;
    private FloatingActionMenu callTypes;
    private View driverInfoView;
    private boolean expandedBottomView;
    ListView call_results_list;
    ImageView bottom_coming_driver_photo, bottom_coming_car_photo;
    TextView bottom_coming_driver_details, bottom_coming_car_details;
    ProgressBar coming_taxis_progressBar;
    LinearLayout bottom_coming_view;
    Button call_results_cancel;
    /**
     * Counts taxis whose marker has been put in place during the current showComingTaxisOnMap
     * pass; it is reset to 0 before the taxi loop.
     */
    int finished_coming_animations_counter;
    MapWrapper map_2;
    Boolean finished_get_taxi_positions;
    ArrayList<CallResult> call_results_data;
    /**
     * Taxis that currently have a marker on the map; entries are kept across refreshes and updated
     * in place, so each marker survives between updates.
     */
    ArrayList<Taxi> coming_taxi_array_list;
    Integer getting_taxi_positions_counter;
    Handler taxi_positions_handler;
    Boolean active_taxi_positions_handler;
    /**
     * Photo paths for the driver and the car; when one is non-empty it is added to the web server
     * URL in the list click handler.
     */
    String d_url, c_url;
    RouteInfo routeInfo;
    MapWrapperMarker marker_for_est_time_info;
    ComingTaxisAdapter coming_taxis_adapter;
    public Boolean comingTaxiFlag;
    /**
     * Index into call_results_data whose driver and car details fill the bottom view after each
     * list rebuild, so it must be below that list's size.
     */
    int position;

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
                                    if (!notifiedMessages.contains((long) message.getId())) {
                                        notifiedMessages.add((long) message.getId());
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
                marker = map_2.addMarker(new MapWrapperMarkerOptions()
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
                    flag = map_2.addMarker(new MapWrapperMarkerOptions()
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

            map_2.animateCamera(bounds, height2);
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
                // While a taxi stays within the server-set distance, the arrival notification is
                // raised again on every list rebuild.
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
                        map_2.animateCamera(clicked_taxi.getLast_coordinate());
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
}
