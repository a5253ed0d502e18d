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
package com.example.kostas.iqtaxi;

import PelteVex.Handlers.CallsHandler;
import PelteVex.Models.Calls.RegisterCallInfo;
import PelteVex.Models.Calls.RegisterCallResult;
import PelteVex.Models.Payments.ClientPaymentInfoResult;
import PelteVex.Service;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.kostas.iqtaxi.Payments.PaymentsWebView;
import com.google.android.gms.maps.model.LatLng;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.Locale;
import map.MapWrapper;
import map.MapWrapperMapFragment;

import misc.BaseServiceHandler;
import objects.CallResult;
import objects.Taxi;
import org.json.JSONException;
import org.json.JSONObject;

import views.LocationSearchView;
import views.Slider;

public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener, Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener{

    /**
     * Static progress dialog shared by every phase. Methods change its title, message and button
     * and then show or dismiss it, instead of creating a new dialog.
     */
    public static ProgressDialog loader;

    static SharedPreferences shared_preferences;

    private Mode mode;

    ArrayList<CallResult> generic;
    Loader load_async;
    ResultsToSelectDriver results_async;

    ImageView iq_marker;
    String call_id;
    Location my_location_global;
    /**
     * Static list of drivers that answered the call. The completion and coming-taxi code treat
     * index 0 as the primary taxi, and change_to_taxis_coming replaces the list with generic when
     * generic is set.
     */
    public static ArrayList<CallResult> call_results_array;

    Button call_results_cancel;
    LinearLayout call_results_container;
    TextView call_results_pickup_address;
    ListView call_results_list;
    LinearLayout completed_linear_top;
    /**
     * Id the server returned when the call was registered. The loader's cancel button sends it to
     * cancel_taxi.
     */
    int store_call_id;

    private View driverInfoView;
    private LocationSearchView mapContainerDestinationLocationSearchView;

    String estimated_cost;
    /**
     * Static taxi count passed to get_call_results after a new-API call registers. It starts as an
     * empty string.
     */
    static String store_taxi_num = "";
    Boolean finished_get_taxi_positions;
    Boolean finished_showing_taxis;
    Boolean active_taxi_handler;
    Boolean active_taxi_positions_handler;
    ProgressBar coming_taxis_progressBar;
    ImageView bottom_bar_menu;
    View rootView;
    Handler handlerStop;
    Runnable runnableCode;

    Integer getting_taxi_positions_counter;
    long call_result_millisecs;
    ArrayList<Taxi> coming_taxi_array_list;

    Button complete_call_finish;
    TextView total_amount_txt;
    public static LinearLayout payOptions = null;

    /**
     * Last result of checkPaymentInfo. It is set to null when that request fails.
     */
    private ClientPaymentInfoResult.ClientPaymentInfo lastPaymentResponse;
    /**
     * Reset to false whenever the completion panel goes from hidden to shown. While it is false, a
     * result code of 9 lets the payment check run.
     */
    private boolean lastPaymentCompleted;
    /**
     * Compared with the result code to decide whether the amount text is hidden before a new
     * payment check.
     */
    private int lastMode;
    ArrayList<String> coming_taxis_arrivated;
    LinearLayout bottom_coming_view;
    MapWrapper map_2;


    /**
     * Phases of the screen. NORMAL is the idle map with search fields, CALLING_TAXI covers the
     * wait for driver answers, and COMING_TAXIS covers tracking the drivers who accepted.
     */
    private enum Mode
    {
        NORMAL,
        EDIT_FAVORITES,
        WAITING_TAXI,
        CALLING_TAXI,
        COMING_TAXIS;
    }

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
        final int status = resultCode;
        // True when the completion panel was hidden before this call, which means completion is
        // being shown for the first time. Only then are the payment state and the payment options
        // reset.
        boolean is_already_visible = completed_linear_top.getVisibility() == View.GONE;
        completed_linear_top.setVisibility(View.VISIBLE);

        if (is_already_visible) {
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
            if (lastMode != status) {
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
        // call's id.
        get_points_task(1, -1, call_id);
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
            map_2.clear();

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
        String address = UserProfileHandler.token(getActivity());

        RequestQueue queue = Volley.newRequestQueue(getActivity());

        String url = ServerSettingHandler.web_server_url(getActivity());
        String trailing = "Campains.aspx";

        String url_all_points = String.format(Locale.US, "%s%s", url, trailing);
        // Builds "<web server>Campains.aspx?tp=credit&token=<token>&actype=<actype>". The acID
        // parameter is added only when call_id is not "-1". The tp argument is not read.
        url_all_points = url_all_points + "?tp=credit&token=" + address + "&" + "actype" + "=" + actype;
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

                        if (resultCodeInt == 0)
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

        this.mode = Mode.NORMAL;
        toggleBottomView(true);
        mapContainerDestinationLocationSearchView.emptyAddressText(null, 1);
        driverInfoView.setVisibility(View.INVISIBLE);
        bottom_coming_view.setVisibility(View.INVISIBLE);

        // Coming-taxi and arrival lists are emptied, so the next call starts with no leftover
        // taxis.
        coming_taxi_array_list.clear();
        coming_taxis_arrivated.clear();

        iq_marker.setVisibility(View.VISIBLE);
        call_results_list.setAdapter(null);
        map_2.clear();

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
                    loader.setButton(-3, Html.fromHtml(String.format("<b>%s</b>", getString(R.string.Cancel))), new DialogInterface.OnClickListener()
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

}
