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
package com.example.kostas.iqtaxi;

import Adapters.ComingTaxisAdapter;
import PelteVex.Models.Calls.CallStatusInfoResult;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import dialogs.ArriveTaxiDialog;

import interfaces.GetCallDetailsIF;
import interfaces.GoogleMapApi;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import map.MapWrapperMapFragment;
import map.google.GoogleMapRouteDistance;
import misc.GeocodingUtils;
import misc.LangTools;
import objects.CallResult;
import objects.RouteInfo;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import views.LocationSearchView;
import views.Slider;

public class MapContainerFragment extends Fragment implements
        GetCallDetailsIF,
        MapWrapperMapFragment.OnMapReadyListener,
        Slider.OnItemChangedListener,
        CompoundButton.OnCheckedChangeListener {
    private LocationSearchView mapContainerPickupAddressLocationSearchView;
    
    /**
     * One ProgressDialog shared by every instance; StoreCall only retitles it, adds a Cancel
     * button and shows it, so it must already exist before a store response arrives.
     */
    public static ProgressDialog loader;
    /**
     * Set to true after every geocoding pass, whether or not an address was found.
     */
    boolean moved_map;
    /**
     * Overwritten by each geocodeMarker run on its background thread; holds at most one address
     * because only one result is requested.
     */
    List<Address> current_address_results;
    ArrayList<CallResult> call_results_data;
    ListView call_results_list;
    RouteInfo routeInfo;
    ComingTaxisAdapter coming_taxis_adapter;
    String estimated_cost;
    AlertDialog alertNotify;
    /**
     * Static and used by allow_notifications without a null check, so it must be assigned before
     * that dialog's buttons are pressed.
     */
    static SharedPreferences shared_preferences;
    /**
     * Call id from the last successful StoreCall response; the loader's Cancel button reads it
     * when clicked, not when the button is created.
     */
    int store_call_id;
    /**
     * Written by Loader on success and by ResultsToSelectDriver before its request, so it holds
     * whichever of the two ran last.
     */
    int generic_call_id;
    /**
     * Static, so it keeps its value across fragment instances; StoreCall passes it to
     * get_call_results after a successful store.
     */
    static String store_taxi_num = "";
    ArrayList<Integer> driverIDS;
    Boolean completed;
    /**
     * Reset to 0 only when a Loader request returns error_code 0.
     */
    int error_code_seven;
    /**
     * Wall-clock time in milliseconds of the last successful store response; it is also persisted
     * alongside the killed-call id.
     */
    long call_result_millisecs;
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

            // Records when the lookup started; the shown code of this task never reads it back.
            initiated_timestamp = System.currentTimeMillis();

            mapContainerPickupAddressLocationSearchView.setAddress(null, 1);
        }

        @Override
        protected void onPostExecute(final Address p_address) {

            debug("geocodeMarker onPostExecute address: " + p_address);

            // Both branches mark the map as moved and refresh car types and the nearest-taxi time;
            // only the address and mode passed to the view differ (found address with mode 0, or
            // null with mode 1).
            if (p_address != null) {
                mapContainerPickupAddressLocationSearchView.setAddress(p_address, 0);
                moved_map = true;
                refresh_car_types();
                time_to_nearest_taxi();
            } else {
                mapContainerPickupAddressLocationSearchView.setAddress(null, 1);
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
     * it stores the returned callid in generic_call_id. Other codes and a null response are
     * ignored.
     */
    class Loader extends AsyncTask<Void, Void, JSONObject>
    {
        ProgressDialog dialog;

        @Override
        protected JSONObject doInBackground(Void... voids) {

            // Locale.US keeps the formatted URL the same whatever the device locale is.
            String url = String.format(Locale.US,"%s%s",ServerSettingHandler.web_server_url(getActivity()),ServerSettingHandler.postfix_url(getActivity()));
            url += "?calltype=call_v2";
            JSONObject results = postJsonObject(url, buildJson(), ObjectJsonFunction.prime);
            return results;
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

            JSONObject results = postJsonObject(url, store_call(callid,give_est), ObjectJsonFunction.store);
            return results;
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
     * ArrayAdapter already implements Filterable, so this adds no filtering of its own; it uses
     * ArrayAdapter's built-in filter over the given strings.
     */
    public static class FilterableListAdapter extends ArrayAdapter<String> implements Filterable {

        public FilterableListAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }


    }
    /**
     * Asks the server whether a call has finished selecting a driver and passes the boolean
     * "completed" to did_not_find_car.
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
            JSONObject results = postJsonObject(url, buildJsonResultsToSelect(callid), ObjectJsonFunction.resultToSelect);
            return results;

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
            Retrofit retrofit = new Retrofit.Builder().baseUrl("https://maps.googleapis.com/").addConverterFactory(GsonConverterFactory.create()).build();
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
                public void onResponse(Call<GoogleMapRouteDistance> call, Response<GoogleMapRouteDistance> response) {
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
     * read as hours in token 0 and minutes in token 2; otherwise token 0 is minutes. Non-numeric
     * tokens throw NumberFormatException.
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

    @Override
    public void GetCallDetailsTaskCompletedNewApi(CallStatusInfoResult.CallStatusInfo_Response response) {

    }
    public void taxi_arrived_notification(String sound) {
    }

    private enum Mode {
        NORMAL,
        EDIT_FAVORITES,
        WAITING_TAXI,
        CALLING_TAXI,
        COMING_TAXIS
    }

    /**
     * Tags passed to postJsonObject: Loader sends prime, StoreCall sends store, and
     * ResultsToSelectDriver sends resultToSelect.
     */
    enum ObjectJsonFunction {
        prime,
        store,
        resultToSelect,
        driverElements,
        getCallID
    }

}
