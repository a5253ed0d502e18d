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
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.maps.model.LatLng;

import definitions.CallDataHandler;

import interfaces.GetCallDetailsIF;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import map.CameraPositionWrapper;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;
import misc.GeocodingUtils;
import objects.CarType;
import objects.DriverType;
import objects.Taxi;

import views.LocationSearchView;
import views.Slider;

/**
 * Acts as the listener for map readiness, slider item changes and compound-button checks, and
 * holds the screen state that take_snapshot_and_show_call_taxi reads when a call is prepared.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF,
        MapWrapperMapFragment.OnMapReadyListener,
        Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener
{

    // The Car type selected
    private static String selected_car_type;
    /**
     * Nearest-taxi estimate, divided by 60 when the call is built; Integer.MAX_VALUE marks that no
     * estimate exists, and then an empty string is sent instead of a number.
     */
    private Integer nearest_est_time;

    /**
     * Handed unchanged to every CallTaxiDialogFragment created here.
     */
    ArrayList<DriverType> driverTypes;
    /**
     * Searched by car id to find the image URL and name of the selected car type; entry 0 is used
     * when no id matches, so the list needs at least one entry whenever a car type is selected.
     */
    private ArrayList<CarType> car_types ;

    /**
     * Source of the camera position whose target is reverse-geocoded for favorites.
     */
    MapWrapper map_2;

    /**
     * Pending debounce timer; it is replaced on every schedule, so only the last request within
     * 500 ms reaches the geocoder.
     */
    private Timer favoriteGeocodeTask;

    /**
     * Made visible again when the address-correction dialog is cancelled.
     */
    ImageView bottom_bar_menu;

    /**
     * Its info window is hidden while favorites are edited and shown again afterwards; a null
     * marker is skipped.
     */
    MapWrapperMarker marker_for_est_time_info;

    /**
     * Edit field of the address-correction dialog; its text is read when OK is pressed and merged
     * into the saved pick-up address.
     */
    EditText address_by_passenger;

    /* Used to define the call action */
    int callType;
    /**
     * Driver note chosen by whichever address problem opened the correction dialog; sent under the
     * "comments" key.
     */
    String comments_to_send;
    /**
     * True when the call went through the correction dialog, false when the address was accepted
     * directly; sent under "allow_edit".
     */
    Boolean allow_edit;


    /** The location search view for the destination location. */
    private LocationSearchView mapContainerDestinationLocationSearchView;
    /**
     * Its text is split on commas to prefill the correction field when the street is unnamed.
     */
    private LocationSearchView mapContainerPickupAddressLocationSearchView;



    /**
     * Selected items of both sliders are cast to Integer and sent as passNum and carsNum, so the
     * sliders must hold Integer items.
     */
    private Slider bottomSlidersPassengersNumberSlider;
    private Slider bottomSlidersCarsNumberSlider;
    /**
     * On the direct type 0 path, all pending callbacks and messages of both handlers are removed
     * before the call dialog opens.
     */
    Handler get_near_by_handler, taxi_positions_handler;

    /**
     * Must be non-empty for a nearest-taxi time to be sent; when it is empty an empty string goes
     * out instead.
     */
    ArrayList<Taxi> taxi_array_list;
    /**
     * Created and started for call types other than 0.
     */
    Loader load_async;



    /**
     * Geocoder results for the pick-up point; only the first entry is used, and a null or empty
     * list shows the not-valid-place toast.
     */
    List<Address> current_address_results;

    /**
     * Current destination text; a looked-up destination Address is trusted only while its first
     * line equals this text ignoring case, otherwise this text is sent raw as destWrong.
     */
    Editable destination_text;


    /**
     * Indicates the current mode in which the Map screen is
     * */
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

    private Mode mode;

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

        // The Timer thread may not touch views, so the work is posted to the UI thread; this
        // relies on getActivity() still returning the attached activity when the timer fires.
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
        CameraPositionWrapper position = map_2.getCameraPosition();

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
                            // "A, B, C" that is " B", leading space included.
                            address_by_passenger.setText(mapContainerPickupAddressLocationSearchView.getText().toString().split(",")[1]);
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
                                    String old_add = addr.getFeatureName() + " " + address_by_passenger.getText().toString()+","+addr.getLocality()+" "+addr.getPostalCode()+","+addr.getCountryName();
                                    CallDataHandler.save_pick_up_address(getActivity(), old_add);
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
                                callTaxiDialogFragment.setStyle(0, R.style.full_screen_dialog);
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
                        callTaxiDialogFragment.setStyle(0, R.style.full_screen_dialog);
                        callTaxiDialogFragment.show(getFragmentManager(), "call_taxi_dialog_fragment");


                    }

            }else{

                // Other call types: the address is saved through CallDataHandler without the
                // feature-name check.
                Bundle callTaxiBundle = new Bundle();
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

}
