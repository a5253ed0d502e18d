/*
 * Loads the list of service areas from the server, handles call details to start a payment, and
 * animates the overlay views above the map. get_cities_json takes one of two paths: the
 * ServerHandler API when Service reports it available, or otherwise a Volley GET. Both parse the
 * same fields into City objects, append them to cities_list, write the list to shared preferences
 * and hand a reduced JSON array to CitiesHandler. Call details either open a chooser (several
 * calls) or send an HTML trip summary and then call pay (one call). The static fields
 * queue_request, call_results_array, loader, complete_call_pay_app and shared_preferences are
 * shared by all instances and must be set before the methods that use them run.
 */
package com.example.kostas.iqtaxi;
import PelteVex.Handlers.ServerHandler;
import PelteVex.Models.Payments.ClientPaymentInfoResult;
import PelteVex.Models.Server.Areas18300;
import PelteVex.Models.Server.CentersJsonResult;
import PelteVex.Service;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.kostas.iqtaxi.Payments.PaymentsWebView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;
import definitions.CitiesHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.GetCallDetailsIF;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import map.MapWrapper;
import map.MapWrapperMapFragment;

import misc.BaseServiceHandler;
import misc.JsonParamsToString;
import objects.CallResult;
import objects.City;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import views.Slider;

/**
 * Implements the call-details callbacks, the map-ready listener, the slider item listener and the
 * checked-change listener, so one instance can be registered with each of these sources.
 */
public class MapContainerFragment extends Fragment implements GetCallDetailsIF,
        MapWrapperMapFragment.OnMapReadyListener, Slider.OnItemChangedListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Assigned again each time the location button is tapped, then used right away to check
     * whether the GPS provider is enabled.
     */
    LocationManager manager;
    /**
     * Both fetch paths append to this list and never clear it, so calling get_cities_json twice
     * keeps the first batch and adds the second after it. It must be non-null before a response
     * arrives.
     */
    ArrayList<City>cities_list;

    /**
     * The branch is chosen once, when the method is called. Both branches finish asynchronously,
     * so cities_list, the preferences and CitiesHandler are only updated after this method has
     * returned.
     */
    public void get_cities_json() {

        if (Service.isNewAPIAvailable(getActivity())) {
            // The listener runs when the centers request completes. Success goes to onResultReady
            // and errors go to onFailure.
            ServerHandler.sharedInstance(getActivity()).centers18300(new BaseServiceHandler.OnResultReadyListener<CentersJsonResult.CentersJson_Response>() {
                @Override
                public void onResultReady(CentersJsonResult.CentersJson_Response result, int requestId, int responseCode) {
                    for(Areas18300 areas:result.getCenters18300()) {
                        final String id = String.valueOf(areas.getId());
                        final String name = areas.getCity();
                        final String phone = areas.getPhoneno();
                        final String email = areas.getEmail();
                        final Boolean support_sms = areas.isSupport_sms();
                        Integer support_contact_driver;
                        // The contact-driver flag arrives as a string here. A value that is not a
                        // number, such as "yes", makes Integer.valueOf throw, and the City is then
                        // built with 0.
                        try {
                            support_contact_driver = Integer.valueOf(areas.getSupport_contact_driver());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            support_contact_driver = 0;
                        }
                        final Boolean support_internet = areas.isSupport_internet();
                        final String contact_url = areas.getContact_us_url();
                        debug("id: " + id + " name: " + name + " phone: " + phone + " email: " + email + " support_sms: " + support_sms
                                + " support_internet: " + support_internet + " contact_us_url: " + contact_url);
                        //create  the new City object
                        City new_city = new City(id, name, phone, email, support_sms, support_internet, contact_url, support_contact_driver);
                        cities_list.add(new_city);
                        //save to the shared preferences
                        Gson gson = new Gson();
                        // The whole list, not just the new entry, is serialized on every pass of
                        // the loop. Each write replaces the "cities" key, so the last write holds
                        // every entry, earlier batches included. apply() saves in the background.
                        String json = gson.toJson(cities_list);
                        shared_preferences.edit().putString("cities",json).apply();
                    }
                    // The array for CitiesHandler keeps only id, name, the two support flags and
                    // the contact URL. Phone, email and the contact-driver flag are stored only in
                    // the Gson copy in the preferences.
                    if(cities_list.size() > 0) {
                        JSONArray jArray2 = new JSONArray();
                        for (City city : cities_list) {
                            JSONObject one_object = new JSONObject();
                            try {
                                one_object.put("id", city.getCityID());
                                one_object.put("name", city.getName());
                                one_object.put("support_sms", city.getSupport_sms());
                                one_object.put("support_internet", city.getSupport_internet());
                                one_object.put("contact_us_url", city.getContact_url());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jArray2.put(one_object);
                        }
                        debug("Parsed Cities list: " + cities_list.toString());
                        // The callback can run after the fragment has been detached, when
                        // getActivity() returns null. The static MapActivity.activity is then used
                        // as the context instead.
                        CitiesHandler.save_cities(getActivity() == null ? MapActivity.activity : getActivity(), jArray2);
                    }
                }

                        @Override
                        public boolean onFailure(String request, String error, int responseCode) {
                            debug("Error Response: " + error);
                            // A failure only shows a short toast. cities_list and the stored
                            // values are left as they were, and the result of the base handler is
                            // passed back.
                            Toast.makeText(getActivity(), "Something went wrong ", Toast.LENGTH_SHORT).show();

                            return super.onFailure(request, error, responseCode);
                        }
                    }
            );
        }

        else {
            // The legacy path sends the call type, the account type and the user token as query
            // parameters of a GET request, not as a request body.
            JSONObject post_params = new JSONObject();
            try {
                post_params.put("calltype","centers_json");
                post_params.put("tp","acct");
                // The token is URI-encoded because it goes straight into the query string and is
                // not escaped again later.
                post_params.put("token",Uri.encode(UserProfileHandler.token(getActivity())));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String full_url_post;
            if (post_params.toString() != null) {
                // Only the first '&' of the converted parameter string becomes '?'. That pair
                // starts the query string, and the remaining '&' separators join the other pairs.
                String centers_params = JsonParamsToString.convertToString(post_params).replaceFirst("&", "?");
                // The base URL is the web server URL followed by the postfix. Locale.US keeps the
                // formatting independent of the device locale.
                String url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), ServerSettingHandler.postfix_url(getActivity()));
                full_url_post = url + centers_params;
                debug("cities list: "+full_url_post);

                // The body is null because all parameters already travel in full_url_post.
                JsonObjectRequest cities_json_request = new JsonObjectRequest(Request.Method.GET, full_url_post, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                System.out.println("Response of centers_json on MapContainerFragment: "+response);
                                try {
                                    int resultCode = response.getInt("resultCode");
                                    // Only resultCode 0 parses "Centers". Any other code skips
                                    // parsing, but the block below still runs on whatever
                                    // cities_list already holds, so entries from an earlier fetch
                                    // are saved to CitiesHandler again.
                                    if(resultCode ==0 ) {
                                        //Success
                                        JSONArray centers_jArray = response.getJSONArray("Centers");
                                        for (int i = 0; i < centers_jArray.length() ; i++) {
                                            // Each getString or getBoolean throws if its key is
                                            // missing. That ends the loop at that entry: centers
                                            // added before it stay in cities_list, later ones are
                                            // skipped, and the catch below shows a toast.
                                            String id = centers_jArray.getJSONObject(i).getString("id");
                                            String name = centers_jArray.getJSONObject(i).getString("city");
                                            String phone = centers_jArray.getJSONObject(i).getString("phoneno");
                                            String email = centers_jArray.getJSONObject(i).getString("email");
                                            Boolean support_sms = centers_jArray.getJSONObject(i).getBoolean("support_sms");
                                            // Unlike the new-API branch, a non-numeric value here
                                            // throws instead of falling back to 0, and parsing
                                            // stops at that entry.
                                            Integer support_contact_driver = centers_jArray.getJSONObject(i).getInt("support_contact_driver");
                                            Boolean support_internet = centers_jArray.getJSONObject(i).getBoolean("support_internet");
                                            String contact_url = centers_jArray.getJSONObject(i).getString("contact_us_url");
                                            debug("id: "+id + " name: " + name + " phone: "+phone + " email: "+email + " support_sms: "+support_sms
                                                    +" support_internet: "+support_internet+" contact_us_url: "+contact_url);
                                            //create  the new City object
                                            City new_city = new City(id,name,phone,email,support_sms,support_internet,contact_url,support_contact_driver);
                                            cities_list.add(new_city);
                                            //save to the shared preferences
                                            Gson gson = new Gson();
                                            String json = gson.toJson(cities_list);
                                            shared_preferences.edit().putString("cities",json).apply();

                                        }

                                    }
                                    if(cities_list.size() > 0) {
                                        JSONArray jArray2 = new JSONArray();
                                        for (City city : cities_list) {
                                            JSONObject one_object = new JSONObject();
                                            try {
                                                one_object.put("id", city.getCityID());
                                                one_object.put("name", city.getName());
                                                one_object.put("support_sms", city.getSupport_sms());
                                                one_object.put("support_internet", city.getSupport_internet());
                                                one_object.put("contact_us_url", city.getContact_url());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            jArray2.put(one_object);
                                        }
                                        debug("Parsed Cities list: "+cities_list.toString());

                                        CitiesHandler.save_cities(getActivity() == null ? MapActivity.activity : getActivity(), jArray2);

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(),getResources().getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show();

                                }

                                // Reads back what CitiesHandler now holds and logs it. This runs
                                // after both success and parse failure.
                                debug("retrive stored jArray2 : "+CitiesHandler.cities_jArray(getActivity()));

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        debug("Error Response: " + error);
                        Toast.makeText(getActivity(), "Something went wrong ", Toast.LENGTH_SHORT).show();

                    }

                });
                // The request goes on the shared static queue, so queue_request must be
                // initialized before this branch runs.
                queue_request.add(cities_json_request);
            }

        }
    }

    @Override
    public void GetCallDetailsTaskCompleted(final JSONObject data) {
        // The data must contain a "callInfo" array. If the key is missing, getJSONArray throws and
        // the catch at the end only prints the trace.
        debug("GetCallDetailsTaskCompleted: " + data.toString());
        try {
            final JSONArray callInfo = data.getJSONArray("callInfo");
            System.out.println("CALL INFO IS "+callInfo);
            // With more than one call the user picks one. For example, three entries give the
            // items "Call: 0", "Call: 1" and "Call: 2", and tapping index i passes callInfo[i] to
            // pay. No mail is sent on this path, and sendMail is not reset here.
            if (callInfo.length() > 1) {
                debug(String.format("GetCallDetailsTaskCompleted (multiple calls): %s", data.toString()));

                final String[] items = new String[callInfo.length()];

                for (int i = 0; i < callInfo.length(); i++) {
                    items[i] = String.format("Call: %d", i);
                }
                System.out.println("send" + sendMail);
                    // setCancelable(false) means the dialog closes only when an item is chosen or
                    // Cancel is pressed. Cancel does nothing else.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.select_call_to_pay)).setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            debug(String.format("Call: %d Clicked", i));
                            try {
                                pay(callInfo.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setCancelable(false).create().show();

            } else {
                debug(String.format("GetCallDetailsTaskCompleted (one call): %s", data.toString()));

                // This branch also runs for an empty callInfo. getJSONObject(0) then throws, the
                // catch prints the trace, and no mail or payment follows.
                final JSONObject call0 = callInfo.getJSONObject(0);
                // Both keys are required. If either is missing, the method stops here, before any
                // mail is queued or any payment starts.
                String RoadName = call0.getString("RoadName");
                String Descriptions = call0.getString("Destination");

                // The template holds plain placeholder words, which the replace calls below swap
                // for real text. String.replace swaps every occurrence, so these words must not
                // appear anywhere else in the template.
                final_html = "<html><body style=\"background-color:white;\">\n" +
                        "<p><a href=\"http://www.company.example\"><img width=\"50%\" src=img_link/></a></p>\n" +
                        "\n" +
                        "<p><<a href=\"http://www.company.example\"><h2>Map Link</h2></a></p>\n" +
                        "<div>\n" +
                        "<p><h3>pick_up_header</h3></p>\n" +
                        "<p><h3><b>pick_up_value</b></h3></p>\n" +
                        "<p><h3>drop_off_header</h3></p>\n" +
                        "<p><h3>drop_off_value</h3></p>\n" +
                        "</div>\n" +
                        "</body>\n" +
                        "\n" +
                        "</html>";

                final_html = final_html.replace("pick_up_header", getResources().getString(R.string.pickup_head));
                // The road name and destination are HTML-escaped before they go into the page, so
                // characters such as '<' or '&' in an address cannot change the markup.
                final_html = final_html.replace("pick_up_value", TextUtils.htmlEncode(RoadName));
                final_html = final_html.replace("drop_off_header", getResources().getString(R.string.drop_head));
                final_html = final_html.replace("drop_off_value", TextUtils.htmlEncode(Descriptions));
                // The image placeholder is replaced with an absolute logo URL, so the img tag in
                // the mail points to a hosted image.
                final_html = final_html.replace("img_link", "https://www.company.example/wp-content/uploads/logo.png");

                // A new queue is created for this request instead of reusing the static
                // queue_request.
                RequestQueue queue = Volley.newRequestQueue(getActivity());
                String url = getResources().getString(R.string.email_send_url);
                // The mail request is fire-and-forget. Its response or error is only logged, and
                // the payment step below does not wait for it.
                StringRequest email_request = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response) {
                                // response
                                Log.d("Response", response);

                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // error
                                Log.d("Error.Response", String.valueOf(error));
                            }
                        }
                ) {
                    // Volley calls getParams when it builds the request body, so the message
                    // contains whatever final_html holds at that moment, not necessarily its value
                    // when the request was queued.
                    @Override
                    protected Map<String, String> getParams()
                    {
                        Map<String, String>  params = new HashMap<String, String>();
                        params.put("mlrec", "trips@company.example");
                        params.put("mltit", "Trip Verification");
                        // The HTML is passed through toBase64 before it becomes a form field. The
                        // content type below makes the server read the parameters as form-encoded
                        // fields.
                        params.put("mlmsg", toBase64(final_html));

                        return params;
                    }
                    @Override
                    public String getBodyContentType()
                    {
                        return "application/x-www-form-urlencoded";
                    }
                };
                queue.add(email_request);
                // sendMail set to true means this call only sends the mail and skips payment. The
                // flag is then cleared, so the next single-call result goes on to pay.
                if (!sendMail)
                    pay(call0);
                sendMail = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void GetCallDetailsTaskFailedWithError(String errorDescription) {
        // A failure is only logged. No dialog is shown and no flag or field changes.
        debug("GetCallDetailsTaskFailedWithError: " + errorDescription);
    }

    /**
     * Read only by the single-call branch of GetCallDetailsTaskCompleted, which clears it after
     * use.
     */
    boolean sendMail;
    /**
     * When non-null, get_cost_and_pay opens the payment view with this response and makes no
     * server request.
     */
    private ClientPaymentInfoResult.ClientPaymentInfo lastPaymentResponse;
    /**
     * Set only by the path that reuses lastPaymentResponse, when its payment listener reports
     * success.
     */
    private boolean lastPaymentCompleted;

    /**
     * Every way out of this method re-enables complete_call_pay_app, directly or in a callback.
     * The payment is always for the first entry of call_results_array, which must be non-null.
     */
    public void get_cost_and_pay() {
        //find the call id
        if(call_results_array.size() == 0)
        {   //no calls got completed
            complete_call_pay_app.setEnabled(true);
            return;
        }
        // The call id must be a decimal string. Any other value throws NumberFormatException here,
        // before the button is re-enabled or the loader is shown.
        int callid = Integer.parseInt(call_results_array.get(0).getTaxi_call_id());
        if(my_location_global == null)
        {
            complete_call_pay_app.setEnabled(true);
            return;
        }
        loader.setTitle(getResources().getString(R.string.sending_request));
        loader.setMessage(getResources().getString(R.string.calculating_cost));
        loader.show();
        // Coordinates are sent as integer microdegrees. For example, latitude 37.9838 becomes
        // 37983800. The int cast drops the fraction, rounding toward zero for negative values too.
        int latitude = (int)(my_location_global.getLatitude()*1e6);
        int longitude = (int)(my_location_global.getLongitude()*1e6);
        // The loader is shown and then dismissed at once on this path, because no request is made.
        if(lastPaymentResponse!=null){
            complete_call_pay_app.setEnabled(true);
            loader.dismiss();
            // The URL reaches PaymentsWebView through a static field, not through the instance. It
            // is set before the dialog is created and shown.
            PaymentsWebView.paymentsURL = lastPaymentResponse.getPaymentsURL();
            PaymentsWebView p = new PaymentsWebView();
            p.setPerformPayment(true, lastPaymentResponse.getCost(), callid, new PaymentsWebView.PaymentListener() {
                @Override
                public void PaymentResult(PaymentsWebView p, boolean paid) {
                    Log.i("IQTaxi","Payment Result : " + p.getAmount() + "\t" + paid);
                    if (paid) {
                        payOptions.setVisibility(View.GONE);
                        lastPaymentCompleted = true;
                    }
                }
            });
            p.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
            p.show(getFragmentManager(), "presentation_dialog_fragment");
            return;
        }
        Service.checkPaymentInfo(getActivity(), callid, latitude, longitude, new BaseServiceHandler.OnResultReadyListener<ClientPaymentInfoResult.ClientPaymentInfo>() {
            @Override
            public void onResultReady(ClientPaymentInfoResult.ClientPaymentInfo result, int requestId, int responseCode) {
                complete_call_pay_app.setEnabled(true);
                loader.dismiss();
                // The payment view opens only when a result came back with a non-empty URL and a
                // cost above zero. Otherwise the loader is dismissed and nothing else happens.
                if(result!=null && result.getPaymentsURL().length()>0 && result.getCost()>0) {
                    PaymentsWebView.paymentsURL = result.getPaymentsURL();
                    PaymentsWebView p = new PaymentsWebView();
                    p.setPerformPayment(true, result.getCost(), callid, new PaymentsWebView.PaymentListener() {
                        @Override
                        public void PaymentResult(PaymentsWebView p, boolean paid) {
                            Log.i("IQTaxi","Payment Result : " + p.getAmount() + "\t" + paid);
                            // Unlike the cached path, a successful payment here only hides
                            // payOptions and leaves lastPaymentCompleted unchanged.
                            if (paid) {
                                payOptions.setVisibility(View.GONE);
                            }
                        }
                    });
                    p.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                    p.show(getFragmentManager(), "presentation_dialog_fragment");
                }
            }

            @Override
            public boolean onFailure(String request, String error, int responseCode) {
                // On failure the button is re-enabled and the loader dismissed, with no message to
                // the user.
                complete_call_pay_app.setEnabled(true);
                loader.dismiss();
                return false;
            }
        });
    }

    /**
     * A plain entry point that calls get_cost_and_pay and adds nothing else.
     */
    public void get_cost_from_server() {
        //get the cost from server
        get_cost_and_pay();
    }

    public void pay(JSONObject each_call) {

        try {
            // Both status fields must be present as integers. If either is missing, the catch
            // below prints the trace and no dialog is shown.
            Integer payment_status = each_call.getInt("payment_status");
            Integer taxiStatus = each_call.getInt("taxiStatus");
            switch (payment_status) {
                case 0:
                    //not paid case
                    switch (taxiStatus) {
                        // Only taxi statuses 3 and 254 open the pay dialog, which gets the whole
                        // call as a JSON string under "call_details". Any other status, for
                        // example 2, shows the alert that the taxi has not picked the passenger up
                        // yet.
                        case 3:
                        case 254:
                            //Taxi arrived to pickup location
                            Bundle args = new Bundle();
                            args.putString("call_details", each_call.toString());
                            // The new dialog is also stored in the static pay_dialogFragment, so
                            // other code can reach the one most recently shown.
                            pay_dialogFragment = new PayDialogFragment();
                            pay_dialogFragment.setArguments(args);
                            pay_dialogFragment.show(getFragmentManager(), "pay_dialog");

                            break;

                        default:
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.taxi_not_picked_up)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    }
                            ).setCancelable(false).create().show();
                            break;
                    }
                    break;
                // Payment status 1 shows the already-paid alert. Any value other than 0 or 1 falls
                // through both cases and shows nothing.
                case 1:
                    //already paid case
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.already_paid_call)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }
                    ).setCancelable(false).create().show();

                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private FloatingActionMenu mapContainerFloatingMenu;
    private FloatingActionMenu callTypes;
    private FloatingActionButton taxiplonLocation;
    private View mapViewBottomView;
    /**
     * This is a boxed Boolean that the location button's click handler unboxes, so it must hold a
     * value before that button is tapped.
     */
    Boolean map_is_loaded;
    /**
     * Set to true when the location button centers the camera on the user's position.
     */
    Boolean allow_center_map;
    MapWrapper map_2;
    /**
     * Holds the HTML built for the last single-call result. The mail request reads it later, when
     * its body is built.
     */
    String final_html;

    public static Button complete_call_pay_app;
    public static ProgressDialog loader;

    public static PayDialogFragment pay_dialogFragment;

    /**
     * Static, so every instance writes the cities to the same preferences. It must be set before a
     * centers response is handled.
     */
    static SharedPreferences shared_preferences;
    /**
     * Must be non-null for get_cost_and_pay to go ahead. If it is null, that method re-enables the
     * button and returns.
     */
    Location my_location_global;

    public static RequestQueue queue_request;
    /**
     * Shared by all instances. get_cost_and_pay uses only its first entry and returns early when
     * the list is empty.
     */
    public static ArrayList<CallResult> call_results_array;
    /**
     * Hidden after the payment listener reports a successful payment.
     */
    public static LinearLayout payOptions = null;

    /**
     * Shows or hides the overlay views of the map with an animation.
     */
    private void hide_show_elements_from_map(final boolean visibility) {
        AnimatorSet set = new AnimatorSet();

        View mapContainer = getView().findViewById(R.id.top_full_linear);

        View searchViewsContainer = getView().findViewById(R.id.mapLocationSearchViewsContainer);
        // ArrayUtils.add returns a new, longer array each time, so animations is reassigned after
        // every add, starting from an empty array.
        Animator[] animations = ArrayUtils.<Animator>add(new Animator[0],
                ObjectAnimator.ofFloat(mapContainer, "translationY", visibility ? 0.0F : -mapContainer.getHeight()));

        float mapTileTranslation = calculateTranslationForBottomView();

        animations = ArrayUtils.add(animations,
                ObjectAnimator.ofFloat(mapViewBottomView, "translationY", visibility ? mapTileTranslation : mapViewBottomView.getHeight()));
        animations = ArrayUtils.add(animations,
                ObjectAnimator.ofFloat(searchViewsContainer, "alpha", visibility ? 1.0F : 0.0F));

        animations = ArrayUtils.add(animations,
                ObjectAnimator.ofFloat(mapContainerFloatingMenu, "alpha", visibility ? 1.0F : 0.0F));
        animations = ArrayUtils.add(animations,
                ObjectAnimator.ofFloat(mapContainerFloatingMenu, "translationY", visibility ? mapTileTranslation : mapViewBottomView.getHeight()));


        // The call-type menu is animated only if it is visible when this method runs. If it is
        // hidden, it is left out and keeps its current alpha and position.
        if(callTypes.getVisibility()==View.VISIBLE)
        {
            animations = ArrayUtils.add(animations, ObjectAnimator.ofFloat(callTypes, "alpha", visibility ? 1.0F:0.0F));
            animations = ArrayUtils.add(animations, ObjectAnimator.ofFloat(callTypes, "translationY", visibility ? mapTileTranslation:mapViewBottomView.getHeight()));

        }

        // Setting the listener again on each call replaces the previous one, so only one handler
        // is ever attached.
        taxiplonLocation.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (map_is_loaded)
                {
                    manager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // "gps" is the name of the GPS provider. If it is off, the user gets the alert
                    // instead of a camera move.
                    if (!manager.isProviderEnabled("gps"))
                    {
                        buildAlertMessageNoGps();
                    }else {
                        map_2.animateCamera(map_2.getMyLocation());
                        allow_center_map = true;
                    }
                }
                // The floating menu is toggled on every tap, whether or not the map is loaded and
                // whether or not GPS is on.
                mapContainerFloatingMenu.toggle(true);
            }
        });

        //add the animations together
        set.playTogether(animations);

        // Views are made VISIBLE when the animation starts, so the fade-in can be seen. They are
        // set to GONE only when it ends, so the fade-out plays fully before they leave the layout.
        set.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                if (visibility)
                {
                    mapContainerFloatingMenu.setVisibility(View.VISIBLE);
                    mapViewBottomView.setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.mapLocationSearchViewsContainer).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!visibility) {
                    mapContainerFloatingMenu.setVisibility(View.GONE);
                    mapViewBottomView.setVisibility(View.GONE);
                    getView().findViewById(R.id.mapLocationSearchViewsContainer).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }


            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        //start the animations
        set.start();
    }

}
