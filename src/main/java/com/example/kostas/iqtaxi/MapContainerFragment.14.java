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
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import dialogs.CancelTaxiDialog;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import map.MapWrapper;
import map.MapWrapperMapFragment;
import map.MapWrapperMarker;
import map.MapWrapperMarkerOptions;
import objects.Taxi;
import org.json.JSONException;

import views.LocationSearchView;
import views.Slider;

/**
 * Besides its map role, the fragment receives call details, map-ready events, slider item changes
 * and check changes through the listener interfaces it implements.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener,
        Slider.OnItemChangedListener,
        CompoundButton.OnCheckedChangeListener{
    ImageView iq_marker;
    TextView loading_problem_text;
    AlphaAnimation loading_problem_animation;
    /**
     * Its text is compared with the no_address string to tell whether a pickup address has been
     * resolved.
     */
    private LocationSearchView mapContainerPickupAddressLocationSearchView;
    ArrayList<Taxi> taxi_array_list;
    /**
     * Static, so one selected car type is shared by every instance of this fragment.
     */
    private static String selected_car_type;
    /**
     * Holds the single resume dialog, so a new one can dismiss the old one and the button
     * listeners can close it.
     */
    AlertDialog alertResume;
    View dialogViewResume;
    /**
     * Integer.MAX_VALUE here means no estimate is known, and time_to_nearest_taxi then skips the
     * branch that shows a time.
     */
    private Integer nearest_est_time;
    /**
     * Replaced by each call to time_to_nearest_taxi, so it always points at the most recently
     * added marker.
     */
    MapWrapperMarker marker_for_est_time_info;

    String call_id;
    private enum Mode{NORMAL,
        EDIT_FAVORITES,
        WAITING_TAXI,
        CALLING_TAXI,
        COMING_TAXIS}
    private Mode mode;
    /**
     * Compared against the size of taxi_array_list to detect that every listed taxi is occupied.
     */
    int occupied_taxis_counter;

    MapWrapper map_2;

    AlertDialog alertGPS;

    /**
     * Every branch of time_to_nearest_taxi needs this to be true, so while it is false no marker
     * is added.
     */
    Boolean active_taxi_handler = false;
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
            double seconds;
            // Converts the estimate by dividing by 60. Under 2 the value rounds up, otherwise
            // down; for example 90 gives 1.5 and then 2, while 150 gives 2.5 and then 2.
            seconds = (double)nearest_est_time/60;
            result_time = 0;
            if (seconds < 2)
            {
                result_time = Math.ceil(seconds);
            }
            else
            {
                result_time = Math.floor(seconds);
            }
            // A zero estimate gives 0 after the ceiling, so it is raised to 1 and never shown as
            // zero.
            if (result_time == 0)
            {
                result_time = 1;
            }

            String time_val = String.format(Locale.US,"%.0f", result_time);

            Bitmap bm2 = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);

            marker_for_est_time_info = map_2.addMarker(new MapWrapperMarkerOptions().position(map_2.getCameraPosition().getTarget()).icon(Bitmap.createScaledBitmap(bm2,iq_marker.getWidth()/2, iq_marker.getHeight()/2, true)));
            if(mode == Mode.NORMAL)
                marker_for_est_time_info.showInfoWindow();
        }
        else if ( (taxi_array_list.size() == 0) && active_taxi_handler  )
        {
            Bitmap bm2 = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);
            marker_for_est_time_info = map_2.addMarker(new MapWrapperMarkerOptions().position(map_2.getCameraPosition().getTarget()).icon(Bitmap.createScaledBitmap(bm2,iq_marker.getWidth()/2, iq_marker.getHeight()/2, true)));
            if(mode == Mode.NORMAL)
                marker_for_est_time_info.showInfoWindow();
        }
        else if( (occupied_taxis_counter == taxi_array_list.size()) && (occupied_taxis_counter != 0) && active_taxi_handler )
        {
            Bitmap bm2 = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);
            marker_for_est_time_info = map_2.addMarker(new MapWrapperMarkerOptions().position(map_2.getCameraPosition().getTarget()).icon(Bitmap.createScaledBitmap(bm2,iq_marker.getWidth()/2, iq_marker.getHeight()/2, true)));
            if(mode == Mode.NORMAL)
                marker_for_est_time_info.showInfoWindow();
        }
    }



    /**
     * Asks the user to confirm a request when the chosen address differs from the first address
     * line of current_location. OK continues to take_snapshot_and_show_call_taxi and Cancel only
     * closes the dialog.
     */
    private void ask_about_distance(String address, Address current_location)
    {
        final AlertDialog alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_alert_standard, null);

        builder.setView(dialogView);
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.alert));
        TextView msg = (TextView) dialogView.findViewById(R.id.msg);
        msg.setText(String.format(Locale.US, getResources().getString(R.string.different_location_new), current_location.getAddressLine(0),address));
        // The view with id cancelTaxiNegativeButton is given the Cancel label and the one with id
        // cancelTaxiPositiveButton the OK label.
        final Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
        final Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);

        negativeButton.setText(getActivity().getString(R.string.ok));
        positiveButton.setText(getActivity().getString(R.string.Cancel));

        // The dialog is shown before the listeners are set, so the final alert they capture
        // already exists when a button is pressed.
        alert = builder.show();

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                take_snapshot_and_show_call_taxi();
                alert.dismiss();

            }

        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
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
        final Button positiveButton = (Button) dialogView.findViewById(R.id.cancelTaxiNegativeButton);
        final Button negativeButton = (Button) dialogView.findViewById(R.id.cancelTaxiPositiveButton);

        negativeButton.setText(getActivity().getString(R.string.ok));
        positiveButton.setText(getActivity().getString(R.string.Cancel));

        alert = builder.show();

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                take_snapshot_and_show_call_taxi();
                alert.dismiss();
            }

        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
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
        if(duration_timeout > 3600000L)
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
            // Calendar.HOUR gives the hour on a 12-hour clock, 0 to 11, and no AM/PM marker is
            // added to the text.
            int hour_num = cal.get(Calendar.HOUR);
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
        final Button positiveButton = (Button) dialogViewResume.findViewById(R.id.cancelTaxiNegativeButton);
        final Button negativeButton = (Button) dialogViewResume.findViewById(R.id.cancelTaxiPositiveButton);

        negativeButton.setText(getResources().getString(R.string.yes));
        positiveButton.setText(getResources().getString(R.string.no));

        alertResume = builder.create();
        // Not cancelable, so the user must choose one of the two buttons to close it.
        alertResume.setCancelable(false);
        // At 3 or more the message switches to the in-process wording, with the same four values
        // filled in.
        if (msgResponse >= 3) {
            final String msg_txt_process = String.format(Locale.US, getResources().getString(R.string.incomplete_request_message_process), created_date, pick_up_address, destination, taxi_no);
            msg.setText(msg_txt_process);
        }


        negativeButton.setOnClickListener(new View.OnClickListener() {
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
                    cancelTaxiDialog.setStyle(0, R.style.full_screen_dialog);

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
        positiveButton.setOnClickListener(new View.OnClickListener() {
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
}
