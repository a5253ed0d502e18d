/*
 * Polls the server for the outcome of a taxi call until a driver is assigned, no taxi is found, or
 * a request fails. get_call_results uses either the typed CallsHandler/DriversHandler API or a
 * legacy JSON GET sent through the shared Volley queue, and fills the static call_results_array
 * with CallResult entries. When a driver is found it stops the loader tasks and the handler
 * runnable, then hands off to change_to_taxis_coming. An empty outcome leads to did_not_find_car,
 * and a network failure to did_not_find_car2. get_call_results_again re-polls only while the
 * completed field is false, so that field and finished_get_call_results are the shared state that
 * ends the loop.
 */
package com.example.kostas.iqtaxi;

import PelteVex.Handlers.CallsHandler;
import PelteVex.Handlers.DriversHandler;
import PelteVex.Models.Calls.CallStatusInfo;
import PelteVex.Models.Calls.CallStatusInfoRequest;
import PelteVex.Models.Calls.CallStatusInfoResult;
import PelteVex.Models.Drivers.DriverInCallRequest;
import PelteVex.Models.Drivers.DriverInCallResult;
import PelteVex.Models.Drivers.DriverInfoResult;
import PelteVex.Service;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import definitions.CallDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.Locale;
import map.MapWrapperMapFragment;

import misc.BaseServiceHandler;
import misc.JsonParamsToString;
import objects.CallResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import views.Slider;

public class MapContainerFragment extends Fragment implements GetCallDetailsIF, MapWrapperMapFragment.OnMapReadyListener, Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener{

    /**
     * Static list of call results shared with other code; it is cleared and rebuilt on every poll
     * and may be replaced outright by the generic list.
     */
    public static ArrayList<CallResult> call_results_array;
    /**
     * Static progress dialog; did_not_find_car dismisses it without a null check, so it must be
     * set before a no-car outcome is handled.
     */
    public static ProgressDialog loader;
    /**
     * Static Volley queue that carries the legacy call-results request; it must be created before
     * the legacy branch runs.
     */
    public static RequestQueue queue_request;
    /**
     * Static preferences read for the "clientcallid" value sent with the legacy request.
     */
    static SharedPreferences shared_preferences;
    /**
     * c_url and d_url are not set here; they are passed unchanged to change_to_taxis_coming once a
     * driver is found.
     */
    String c_url;
    /**
     * Call id as text; it is parsed or sent only when store_call_id is 0.
     */
    String call_id;
    /**
     * Baseline time in milliseconds; get_call_results_again only logs the elapsed seconds since
     * it.
     */
    long call_result_millisecs;
    /**
     * Driver id of the most recently accepted result, overwritten by each valid entry in the
     * legacy loop.
     */
    String cancel_driver_id;
    String d_url;
    /**
     * False while a poll is in flight; set true when a poll ends in stop, retry, empty or failure.
     */
    Boolean finished_get_call_results;
    /**
     * When non-null and non-empty, this list replaces call_results_array after a response and, in
     * the legacy path, forces the result to count as valid.
     */
    ArrayList<CallResult> generic;
    /**
     * handlerStop/runnableCode, load_async and results_async are the timers and tasks that get
     * cancelled as soon as a response carries a driver.
     */
    Handler handlerStop;
    Loader load_async;
    ResultsToSelectDriver results_async;
    Runnable runnableCode;
    /**
     * Call id that takes priority over call_id whenever it is non-zero.
     */
    int store_call_id;
    /**
     * These fields are filled by the new-API status 10 branch and its two driver callbacks, then
     * copied into CallResult entries.
     */
    String taxiNo;
    String lic_no;
    String model;
    int call_ID;
    int driverID;
    String driver_fname;
    String driver_lname;
    String driver_phone;
    String driver_image_url;
    String car_image_url;
    /**
     * When true, get_call_results_again stops polling and reports no car found; did_not_find_car
     * resets it to false.
     */
    Boolean completed;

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
                    did_not_find_car2(finished_get_call_results=true);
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
                        did_not_find_car2(finished_get_call_results=true);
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
    public void did_not_find_car2(Boolean completed){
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


}
