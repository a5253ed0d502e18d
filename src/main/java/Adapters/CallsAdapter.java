/*
 * Builds each row of a list of a customer's past calls and runs the actions offered on that row.
 * getView formats the date, pickup, destination, price and rating. It uses the call's result text
 * to decide which buttons appear, and attaches handlers for repeating the call, rating or
 * contacting its driver, paying, saving the pickup as a favorite place, and blocking or favoriting
 * a driver. Driver lookups, mark updates and the reload of marks each go through DriversHandler
 * when Service.isNewAPIAvailable is true, and otherwise through Volley GET requests whose replies
 * are parsed by hand. A saved mark leads from update_favorites to dialogForUpdFav and then to
 * get_blocked_fav, which refills the shared favorite and blocked lists, finishes the current
 * activity and starts CallsActivity with those lists as extras. Payment starts in get_details,
 * comes back through the GetCallDetailsIF callbacks to pay, and ends in PerformPayment opening
 * PaymentsWebView.
 */
package Adapters;

import PelteVex.Handlers.DriversHandler;
import PelteVex.Models.Calls.CallStatusInfo;
import PelteVex.Models.Calls.CallStatusInfoResult.CallStatusInfo_Response;
import PelteVex.Models.DriverInfo;
import PelteVex.Models.Drivers.DriversFromCallResult.DriverFromCall_Response;
import PelteVex.Models.Drivers.MarkDriverRequest;
import PelteVex.Models.Drivers.MarkedDriverInfo;
import PelteVex.Models.Drivers.MarkedDriversResult.MarkedDrivers_Response;
import PelteVex.Models.Drivers.RestrictType;
import PelteVex.Models.Payments.ClientPaymentInfoResult.ClientPaymentInfo;
import PelteVex.Models.UpdateResult.UpdateResponse;
import PelteVex.Service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.kostas.iqtaxi.CallsActivity;
import com.example.kostas.iqtaxi.CallsFragment;
import com.example.kostas.iqtaxi.MapActivity;
import com.example.kostas.iqtaxi.MapContainerFragment;
import com.example.kostas.iqtaxi.NavigationDrawerFragment;
import com.example.kostas.iqtaxi.Payments.PaymentsWebView;
import com.example.kostas.iqtaxi.Payments.PaymentsWebView.PaymentListener;
import com.example.kostas.iqtaxi.RateDialogFragment;
import com.google.android.gms.maps.model.LatLng;

import definitions.CallDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gr.iqs.welift_client.R;

import interfaces.GetCallDetailsIF;

import java.util.ArrayList;
import java.util.Locale;

import misc.BaseServiceHandler.OnResultReadyListener;
import misc.JsonParamsToString;

import objects.Call;
import objects.Driver;
import objects.Favorite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.GetCallDetailsTask;

/**
 * Rows are indexed by position into calls, and type_rate is read at that same position, so
 * type_rate must be at least as long as the calls list and in the same order. The adapter
 * implements GetCallDetailsIF so that GetCallDetailsTask, started in get_details, reports its
 * result back to this adapter, which then drives the payment dialogs.
 */
public class CallsAdapter extends ArrayAdapter implements GetCallDetailsIF {

    /**
     * Holds the task from the most recent get_details call. Each pay click builds a new task, so
     * only the latest one is referenced here.
     */
    private GetCallDetailsTask get_call_details_task;
    /**
     * The Activity given at construction. The rate dialog and the payment web view take their
     * FragmentManager from it, and the rate and contact lookups on the new API pass it to
     * DriversHandler.sharedInstance.
     */
    private Activity custom_context;
    /**
     * The same list handed to ArrayAdapter in the constructor, so getView and the adapter's own
     * count see the same items in the same order.
     */
    private ArrayList<Call> calls;
    /**
     * Taxi numbers without their shift suffix, sent as the "block" and "fav" extras. getView
     * replaces both with empty lists on every bind, and get_blocked_fav fills them again from the
     * server.
     */
    ArrayList<String> blocked_taxis, favorites_taxis;

    /**
     * Taxi numbers with the shift suffix appended, such as "123A", sent as the "full_block" and
     * "full_fav" extras. The constructor stores the caller's lists here, and get_blocked_fav
     * replaces them with new lists.
     */
    ArrayList<String> blocked, favorites;

    /**
     * Driver ids of favorite and blocked drivers, sent as "favorite_drivers" and
     * "blocked_drivers". Only get_blocked_fav assigns them, so they are null until a reload has
     * run.
     */
    ArrayList<Integer> driver_ids, driver_ids_blocked;

    double dest_lat = 0, dest_lng = 0;
    /**
     * Default shared preferences, fetched again on each bind. repeat_call_function uses its own
     * local copy when it writes its flags.
     */
    SharedPreferences shared_preferences;
    String block_comments;

    /**
     * Volley queue for the driver lookups. getView creates it once if it is null, while the rate
     * and contact clicks on the old API replace it with a new, started queue before adding their
     * request.
     */
    private RequestQueue queue_request;
    /**
     * blocked_request carries the old-API reload request built in get_blocked_fav.
     * favorites_request is only created lazily in getView.
     */
    RequestQueue favorites_request, blocked_request;
    /**
     * Kept in fields, not locals, because the save listener and the network callbacks read the
     * alias and comment fields after the click handler returns. Each time a block or favorite
     * dialog opens, these are reassigned to that dialog's fields.
     */
    EditText ed, ed_name;
    /**
     * Queue handed to update_favorites. The favorite save and the old-API block save create a new,
     * started queue here just before their lookup, and update_favorites only uses it on the old
     * API.
     */
    RequestQueue update_request;
    /**
     * Whether the block and favorite buttons may be shown. It is written only while the selected
     * row is drawn and the profile carries the key, so otherwise it keeps the last value read.
     */
    Boolean allow_fav_drivers = false;
    /**
     * Taxi number taken from the call's result text when a block or favorite dialog opens. It is
     * the required alias prefix, as "<number>_", and the value matched against each driver's taxi
     * number when the mark is saved.
     */
    String taxiNumString;
    /**
     * The block and favorite click handlers open their dialogs only while these flags are true.
     */
    Boolean completed_get_blocked = true, completed_get_favorites = true;
    /**
     * Price text for the row being bound, recomputed on every bind. Besides filling the price
     * field, it decides later in getView whether the pay button is enabled.
     */
    String final_price_string;
    View current_view;

    /**
     * type_rate holds the mark type for each position: 10 for a blocked driver and 11 for a
     * favorite, the same values get_blocked_fav reads as restrict_type. ids_fav and ids_blocked
     * are parallel by index to alias_fav and alias_blocked.
     */
    ArrayList<Integer> type_rate, ids_fav, ids_blocked;
    /**
     * Aliases of favorite and blocked drivers. Entry i belongs to entry i of ids_fav or
     * ids_blocked, so each pair of lists must keep the same length and order.
     */
    ArrayList<String> alias_blocked, alias_fav;

    /**
     * Stores the caller's lists as given, so this adapter and its caller work on the same list
     * objects. Any list may be null. The alias lookups check ids_fav and ids_blocked for null
     * before using them.
     */
    public CallsAdapter(Activity context, int resource, ArrayList<Call> custom_calls, ArrayList<String> blocked, ArrayList<String> favorites, ArrayList<Integer> type_rate, ArrayList<String> alias_fav, ArrayList<String> alias_blocked, ArrayList<Integer> ids_fav, ArrayList<Integer> ids_blocked) {
        // Passing custom_calls to ArrayAdapter makes its count and item order follow the same list
        // that getView indexes.
        super(context, resource, custom_calls);

        this.calls = custom_calls;
        custom_context = context;
        this.blocked = blocked;
        this.favorites = favorites;
        this.type_rate = type_rate;
        this.ids_blocked = ids_blocked;
        this.ids_fav = ids_fav;
        this.alias_blocked = alias_blocked;
        this.alias_fav = alias_fav;
    }

    /**
     * Binds one call row. It reuses convertView when given one and computes the price and date
     * text. It then sets button visibility and highlighting from the call's result text, the
     * selected position, the profile flag and the server settings, and attaches every click
     * handler again. Because each setOnClickListener replaces the previous listener, a recycled
     * row always acts on the call now bound to it and not on the call it showed before.
     */
    @Override

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Lowercased so that the "dd", "mm" and "yyyy" placeholders replaced further down match.
        // For example, a setting of "DD/MM/YYYY" becomes "dd/mm/yyyy".
        final String date_format_string = ServerSettingHandler.dateFormat(getContext()).toLowerCase();
        final Call call = this.calls.get(position);
        View row_view;

        Log.i("IQTaxi", String.valueOf(position));

        Boolean result = true;
        // Preferences are fetched on every getView. The Volley queues are made by the first
        // getView and kept for the rows after it.
        this.shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (this.queue_request == null)
            this.queue_request = Volley.newRequestQueue(getContext());

        this.current_view = convertView;

        // A recycled row view keeps the visibility, images, alpha and enabled state from its
        // previous call, which is why every branch below sets these again instead of relying on
        // layout defaults.
        if (convertView == null) {
            row_view = LayoutInflater.from(getContext()).inflate(R.layout.call_row_full_screen, parent, false);
        } else {
            row_view = convertView;
        }

        // The call's result text. It is read for the taxi number, for the cancel markers that hide
        // the row's actions, and for the taxis line shown in the row.
        final String result_string = call.getResult();
        Log.i("RESULT", result_string);

        // The price text comes from one of four cases. A payment string containing "amount" is
        // parsed as JSON for amountTotal. Other non-empty text is shown as it is. An empty payment
        // with an estimated cost of 0.0 or -1.0 becomes "-". Any other estimate is shown to two
        // decimals, so an estimate of 12.5 gives " <b>12.50</b>" followed by the currency text.
        String payment = call.getPayment();
        if (payment.contains("amount") && !payment.equalsIgnoreCase("")) {
            JSONObject payment_json = null;
            try {
                payment_json = new JSONObject(payment);
                // getDouble throws JSONException if "tips" or "amountTotal" is missing or not
                // numeric, which sends the row to the no_payment_info text in the catch below.
                Double tips = payment_json.getDouble("tips");
                Double amountTotal = payment_json.getDouble("amountTotal");
                Log.i("IQTaxi", "payment_json22: " + amountTotal + tips);
                Double tips_percentage = 0.0;
                // Guards the division when the total is zero. With tips 2 and amountTotal 10 the
                // percentage is 100 * (2 / 10) = 20, formatted as "20%".
                if (amountTotal != 0) {
                    tips_percentage = (100 * (tips / amountTotal));
                } else {
                    tips_percentage = 0.0;
                }

                String tips_percentage_string = "" + String.format(Locale.US, "%.0f", tips_percentage) + "%";
                // Only amountTotal reaches the row, formatted to two decimals with the profile's
                // currency text, so a total of 10 shows as "10.00" in bold.
                final_price_string = String.format(Locale.US, " <b>%.2f%s</b>", amountTotal, UserProfileHandler.Currency(getContext()));
            } catch (JSONException e) {
                e.printStackTrace();
                // Payment text that mentions "amount" but is not valid JSON shows the
                // no_payment_info string as the price.
                final_price_string = getContext().getString(R.string.no_payment_info);
            }
        } else if (!payment.contains("amount") && !payment.equalsIgnoreCase(""))
            final_price_string = payment;
        else if (call.getEstimatedCost() == 0.0 || call.getEstimatedCost() == -1.0)
            final_price_string = "-";
        else
            final_price_string = String.format(Locale.US, " <b>%.2f%s</b>", call.getEstimatedCost(), UserProfileHandler.Currency(getContext()));

        final TextView call_date = (TextView) row_view.findViewById(R.id.call_date);
        final TextView call_pick_address = (TextView) row_view.findViewById(R.id.call_pick_address);
        final TextView call_custom_roadno = (TextView) row_view.findViewById(R.id.call_custom_roadno);
        final TextView call_destination = (TextView) row_view.findViewById(R.id.call_destination);
        final TextView call_taxis = (TextView) row_view.findViewById(R.id.call_taxis);
        final TextView call_price = (TextView) row_view.findViewById(R.id.call_price);
        final TextView call_rating = (TextView) row_view.findViewById(R.id.call_rating);


        final ImageView swipe_but = (ImageView) row_view.findViewById(R.id.swipe_but);
        final LinearLayout call_row_buttons = (LinearLayout) row_view.findViewById(R.id.call_row_buttons);
        final RelativeLayout call_row_more = (RelativeLayout) row_view.findViewById(R.id.call_row_more);
        final ImageView call_row_more_icons = (ImageView) call_row_more.findViewById(R.id.call_row_more_icons);

        // Actions are offered only for a call whose result is not empty, contains none of the
        // listed cancel markers, and has at least one digit. So "Taxi 123" shows them, while
        // "Cancelled 123" and an empty result hide them. The selected and unselected branches
        // further down set these two views again.
        if (call.getResult().length() != 0 && !call.getResult().contains("Cancelled") && !call.getResult().contains("ΑΚΥΡΩΣΗ") && !call.getResult().contains("Ακύρωση") && !call.getResult().contains("CANCEL") && call.getResult().matches(".*\\d+.*")) {
            call_row_buttons.setVisibility(View.VISIBLE);
            call_row_more.setVisibility(View.VISIBLE);
        } else {
            call_row_buttons.setVisibility(View.INVISIBLE);
            call_row_more.setVisibility(View.INVISIBLE);
        }

        final ImageView call_row_repeat_call = (ImageView) row_view.findViewById(R.id.call_row_repeat_call);
        final ImageView call_row_rate_call = (ImageView) row_view.findViewById(R.id.call_row_rate_call);
        final ImageView call_row_pay_call = (ImageView) row_view.findViewById(R.id.call_row_pay_call);
        final ImageView call_row_contact_driver = (ImageView) row_view.findViewById(R.id.call_row_contact_driver);
        final ImageView call_row_favorite_call = (ImageView) row_view.findViewById(R.id.call_row_favorite_call);
        final ImageView blocked = (ImageView) row_view.findViewById(R.id.blocked);
        final ImageView favorite = (ImageView) row_view.findViewById(R.id.favorite);

        // Created only on the first bind. Later binds keep the same queue.
        if (favorites_request == null)
            favorites_request = Volley.newRequestQueue(getContext());
        // Reset to an empty list on every bind, so the "fav" extra built in dialogForUpdFav holds
        // only what get_blocked_fav has added since the last bind.
        favorites_taxis = new ArrayList<String>();

        // The blocked_request queue is started by the first getView. get_blocked_fav uses it.
        if (blocked_request == null) {
            blocked_request = Volley.newRequestQueue(getContext());
            blocked_request.start();
        }
        // Reset to an empty list on every bind, like favorites_taxis above.
        blocked_taxis = new ArrayList<String>();

        // Opens the block dialog for this row's call. It takes the taxi number from the result
        // text, looks up the call's drivers to prefill the alias field with any alias already
        // stored for the first driver, and forces the alias to start with "<number>_". Save
        // requires a comment, looks the drivers up again and calls update_favorites with type 10.
        blocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog opens only while completed_get_blocked is true. Otherwise the click
                // does nothing.
                if (completed_get_blocked) {

                    // DialogeTheme is applied here. The cancelled-call alerts built in the lookup
                    // callbacks use the default theme.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.DialogeTheme);
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.custom_favblock, null);
                    builder.setView(view);

                    // Assigned to the fields so that the save listener and the lookup callbacks,
                    // which run later, write to and read from this dialog's fields.
                    ed = (EditText) view.findViewById(R.id.com3);
                    ed_name = (EditText) view.findViewById(R.id.com);
                    TextView edit3 = (TextView) view.findViewById(R.id.edit3);
                    TextView text = (TextView) view.findViewById(R.id.text1);
                    Button cancel_dialog = (Button) view.findViewById(R.id.cancelTaxiNegativeButton);
                    Button save_dialog = (Button) view.findViewById(R.id.cancelTaxiPositiveButton);
                    save_dialog.setText(R.string.save);
                    cancel_dialog.setText(R.string.exit);

                    Log.i("res1", result_string.split(" ")[0]);
                    // The second space-separated word of the result is taken when there is one,
                    // otherwise the first. So "Taxi 123" gives "123", and a result of just "123"
                    // also gives "123".
                    taxiNumString = result_string.split(" ")[0];

                    if (result_string.split(" ").length > 1) {
                        Log.i("res2", result_string.split(" ")[1]);
                        taxiNumString = result_string.split(" ")[1];
                    }

                    // Filled by the lookup below, which replies after this handler has gone on, so
                    // the alias default and the dialog below are set up before any driver is in
                    // the list.
                    final ArrayList<Driver> driversForCall = new ArrayList<>();
                    // Both branches only prefill ed_name. The mark itself is sent from the save
                    // listener, which runs its own lookup.
                    if (Service.isNewAPIAvailable(getContext())) {
                        // The call id is parsed as an int for DriversHandler, so a call id that is
                        // not a whole number throws NumberFormatException here.
                        DriversHandler.sharedInstance(getContext()).getDriversFromCall(Integer.parseInt(call.getCallID()), new OnResultReadyListener<DriverFromCall_Response>() {
                            @Override
                            public void onResultReady(DriverFromCall_Response response, int statusCode, int errorCode) {
                                for (DriverInfo info : response.getDriverInfos()) {
                                    // Driver and taxi averages are rounded to one decimal, so 4.36
                                    // becomes "4.4". The last argument is true, meaning the driver
                                    // can still be rated, when the rating for this call is 0 or
                                    // less.
                                    Driver driver = new Driver(String.valueOf(info.getDriverId()), info.getLastname() + " " + info.getFirstname(), String.valueOf(info.getTaxiNo()), String.valueOf(roundAvoid(info.getAvgRateDrv(), 1)),
                                            String.valueOf(roundAvoid(info.getAvgRateTaxi(), 1)), (info.getRateForSpecificCall() > 0) ? false : true);
                                    driversForCall.add(driver);
                                }
                                // Reads the taxis line shown in the row, which is built from the
                                // call result, so a result containing "Cancelled" gets an alert
                                // instead of an alias prefill.
                                if (call_taxis.getText().toString().contains("Cancelled")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.custom_alert_standard, null);
                                    builder.setView(view);
                                    TextView alert_title = (TextView) view.findViewById(R.id.title);
                                    alert_title.setText(R.string.alert);
                                    TextView intent_dialog_msg = (TextView) view.findViewById(R.id.msg);
                                    intent_dialog_msg.setText(getContext().getResources().getString(R.string.call_not_available_for_block));
                                    intent_dialog_msg.setGravity(Gravity.CENTER);
                                    Button dialog_cancel = (Button) view.findViewById(R.id.cancelTaxiNegativeButton);
                                    Button dialog_ok = (Button) view.findViewById(R.id.cancelTaxiPositiveButton);
                                    dialog_ok.setText(getContext().getResources().getText(R.string.ok));
                                    dialog_cancel.setVisibility(View.GONE);

                                    final AlertDialog alert = builder.create();
                                    dialog_ok.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            alert.dismiss();
                                        }
                                    });
                                    alert.show();
                                } else {
                                    // Only the first driver of the call is checked. Its id is
                                    // searched in the favorite ids and then in the blocked ids. If
                                    // both match, the blocked alias is set last and stays in the
                                    // field.
                                    if (driversForCall.size() > 0) {
                                        Integer driver_id = Integer.parseInt(driversForCall.get(0).getId());
                                        if (ids_fav != null) {
                                            for (int i = 0; i < ids_fav.size(); i++) {
                                                if (driver_id.intValue() == ids_fav.get(i).intValue()) {
                                                    // alias_fav is read at the same index as ids_fav,
                                                    // which relies on the two lists being parallel.
                                                    ed_name.setText(alias_fav.get(i));
                                                    break;
                                                }
                                            }
                                        }
                                        if (ids_blocked != null) {
                                            for (int i = 0; i < ids_blocked.size(); i++) {
                                                if (driver_id.intValue() == ids_blocked.get(i).intValue()) {
                                                    ed_name.setText(alias_blocked.get(i));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // On failure the shared loader is dismissed and a toast is shown. The
                            // return value is whatever the base listener returns.
                            @Override
                            public boolean onFailure(String stringErrorResponse, String errorResponse, int errorCode) {
                                MapContainerFragment.loader.dismiss();
                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                return super.onFailure(stringErrorResponse, errorResponse, errorCode);
                            }
                        });
                    } else {
                        // Old-API lookup of the call's drivers. The "rate"/"get" query is the same
                        // one the rate and contact buttons send.
                        JSONObject query_params = new JSONObject();
                        try {
                            query_params.put("calltype", "rate");
                            // The token and email are URL-encoded before they go into the JSON,
                            // because the values are later joined into the query string.
                            query_params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                            query_params.put("callid", call.getCallID());
                            query_params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                            query_params.put("action", "get");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (query_params.toString() != null) {
                            // The first "&" is turned into "?" so that the joined parameters can
                            // be appended directly to the server URL as its query.
                            String params = JsonParamsToString.convertToString(query_params);
                            params = params.replaceFirst("&", "?");

                            // The request URL is the server's web address, then its postfix path,
                            // then the query built above.
                            String server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext())) + params;

                            // Only the part before "?" is logged, so the token and email in the
                            // query do not reach the log.
                            Log.i("IQTaxi", "Rating get URL: " + server_url.split("\\?")[0]);

                            StringRequest postRequest = new StringRequest(Request.Method.GET, server_url, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String confirmed_data) {
                                    // response
                                    Log.i("IQTaxi", "post response: " + confirmed_data);

                                    // A reply containing "OK" is split into lines on CRLF and the
                                    // first line is skipped. Each non-empty line after it is split
                                    // on "~" into id, name, taxi number, driver rating and taxi
                                    // rating. For example, "OK\r\n12~Name~345~4.5~4.2" yields one
                                    // driver with id "12" and taxi "345".
                                    if (confirmed_data.contains("OK")) {
                                        String[] conf_data = confirmed_data.split("\\r\\n");
                                        Log.i("IQTaxi", "confirmed data is size: " + conf_data.length);

                                        for (int i = 1; i < conf_data.length; i++) {
                                            Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", i, conf_data[i]));
                                            if (!conf_data[i].isEmpty()) {
                                                String[] data = conf_data[i].split("~");

                                                if (data.length > 0) {

                                                    // This reads five fields from each line, so a
                                                    // non-empty line with fewer than five "~"-separated
                                                    // parts throws ArrayIndexOutOfBoundsException inside
                                                    // the response listener.
                                                    Driver driver = new Driver(data[0], data[1], data[2], data[3], data[4]);
                                                    driversForCall.add(driver);

                                                }
                                            }
                                        }
                                    }
                                    // Same cancelled check and alias prefill as the new-API
                                    // branch, applied to the drivers parsed from the text reply.
                                    if (call_taxis.getText().toString().contains("Cancelled")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.custom_alert_standard, null);
                                        builder.setView(view);
                                        TextView alert_title = (TextView) view.findViewById(R.id.title);
                                        alert_title.setText(R.string.alert);
                                        TextView intent_dialog_msg = (TextView) view.findViewById(R.id.msg);
                                        intent_dialog_msg.setText(getContext().getResources().getString(R.string.call_not_available_for_block));
                                        intent_dialog_msg.setGravity(Gravity.CENTER);
                                        Button dialog_cancel = (Button) view.findViewById(R.id.cancelTaxiNegativeButton);
                                        Button dialog_ok = (Button) view.findViewById(R.id.cancelTaxiPositiveButton);
                                        dialog_ok.setText(getContext().getResources().getText(R.string.ok));
                                        dialog_cancel.setVisibility(View.GONE);

                                        final AlertDialog alert = builder.create();
                                        dialog_ok.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                            }
                                        });
                                        alert.show();
                                    } else {
                                        if (driversForCall.size() > 0) {
                                            Integer driver_id = Integer.parseInt(driversForCall.get(0).getId());
                                            if (ids_fav != null) {
                                                for (int i = 0; i < ids_fav.size(); i++) {
                                                    if (driver_id.intValue() == ids_fav.get(i).intValue()) {
                                                        ed_name.setText(alias_fav.get(i));
                                                        break;
                                                    }
                                                }
                                            }
                                            if (ids_blocked != null) {
                                                for (int i = 0; i < ids_blocked.size(); i++) {
                                                    if (driver_id.intValue() == ids_blocked.get(i).intValue()) {
                                                        ed_name.setText(alias_blocked.get(i));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // error
                                    Log.i("IQTaxi", "post response error: " + error);
                                    MapContainerFragment.loader.dismiss();
                                    Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            });

                            // Caching is turned off so that every open of the dialog asks the
                            // server again instead of reusing an earlier reply.
                            postRequest.setShouldCache(false);
                            // Goes through queue_request, which getView created on the first bind.
                            queue_request.add(postRequest);
                        }
                    }
                    // Runs right after the lookup has started, before it has replied. An alias
                    // written by the lookup later replaces the "<number>_" default, and the prefix
                    // watcher then resets it if it does not start with that prefix.
                    if (!call_taxis.getText().toString().contains("Cancelled")) {

                        // Gives an empty alias field the default prefix. With taxiNumString "123"
                        // the field starts as "123_".
                        if (ed_name.getText().length() == 0)
                            ed_name.setText(taxiNumString + "_");

                        // Puts the cursor after the prefix so that typing adds to it.
                        Selection.setSelection(ed_name.getText(), ed_name.getText().length());

                        // Keep the "<driver>_" prefix in the alias field
                        ed_name.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Any edit that removes or changes the prefix replaces the whole
                                // field with the bare prefix. Deleting the "_" of "123_abc" leaves
                                // "123_", losing the rest.
                                if (!s.toString().startsWith(taxiNumString + "_")) {
                                    // setText here fires afterTextChanged again, but the new text
                                    // starts with the prefix, so the second call changes nothing.
                                    ed_name.setText(taxiNumString + "_");
                                    Selection.setSelection(ed_name.getText(), ed_name.getText().length());

                                }
                            }
                        });

                        // Picks the dialog message from this row's mark type. Type 11 means the
                        // driver is now a favorite, so block_alert_fav is used instead of the
                        // plain block text.
                        int type = type_rate.get(position);

                        if (type == 11)
                            text.setText(R.string.block_alert_fav);
                        else
                            text.setText(R.string.block_alert);

                        // The dialog is shown before the button listeners are attached. Both are
                        // set within this same click handler, before the user can press either
                        // button.
                        final AlertDialog dialog = builder.create();
                        dialog.show();

                        save_dialog.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The block comment is required. An empty field keeps the dialog
                                // open, shows the keyboard and sets an error.
                                if (ed.getText().toString().length() == 0) {
                                    // The early return below keeps the dialog open, so the user
                                    // can fill the comment and press save again.
                                    ed.requestFocus();
                                    // The keyboard is asked for implicitly, so the system may
                                    // decide not to show it.
                                    InputMethodManager imgr = (InputMethodManager) getContext().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    imgr.showSoftInput(ed,
                                            InputMethodManager.SHOW_IMPLICIT);
                                    ed.setError("Fill this field");
                                    return;

                                } else {

                                    // A comment is present. The call's drivers are looked up again
                                    // so that the mark goes to the driver whose taxi number
                                    // matches taxiNumString.
                                    if (Service.isNewAPIAvailable(getContext())) {
                                        // Entries are added to the same list the opening lookup
                                        // filled, so it may hold each driver twice. The match loop
                                        // takes the first matching entry, so repeats do not change
                                        // which driver is chosen.
                                        DriversHandler.sharedInstance(getContext()).getDriversFromCall(Integer.parseInt(call.getCallID()), new OnResultReadyListener<DriverFromCall_Response>() {
                                            @Override
                                            public void onResultReady(DriverFromCall_Response response, int statusCode, int errorCode) {
                                                for (DriverInfo info : response.getDriverInfos()) {
                                                    Driver driver = new Driver(String.valueOf(info.getDriverId()), info.getLastname() + " " + info.getFirstname(), String.valueOf(info.getTaxiNo()), String.valueOf(roundAvoid(info.getAvgRateDrv(), 1)),
                                                            String.valueOf(roundAvoid(info.getAvgRateTaxi(), 1)), (info.getRateForSpecificCall() > 0) ? false : true);
                                                    driversForCall.add(driver);
                                                }
                                                // An empty list means the call has no driver to
                                                // mark, and the call_not_available_for_block alert
                                                // is shown instead.
                                                if (driversForCall.size() > 0) {
                                                    String alias;
                                                    int index = 0;
                                                    // The prefix watcher keeps at least "<number>_" in
                                                    // this field, so the alias read here is normally not
                                                    // empty.
                                                    if(ed_name.getText() != null) {
                                                        alias = ed_name.getText().toString();
                                                    } else {
                                                        alias = "";
                                                    }
                                                    if (alias.length() != 0) {
                                                        // The driver whose taxi number matches
                                                        // taxiNumString is chosen, ignoring case. When none
                                                        // matches, index stays 0 and the first driver is
                                                        // marked.
                                                        for (int cntr = 0; cntr < driversForCall.size(); cntr++) {
                                                            if (taxiNumString.equalsIgnoreCase(driversForCall.get(cntr).getTaxi_num())) {
                                                                index = cntr;
                                                                break;
                                                            }
                                                        }
                                                        // Type 10 marks the chosen driver as blocked, with
                                                        // the typed comment and the alias. update_request is
                                                        // passed along, but update_favorites only uses its
                                                        // queue on the old API.
                                                        update_favorites(Integer.parseInt(driversForCall.get(index).getId()), update_request, 10, ed.getText().toString(), alias);
                                                    } else {
                                                        (new AlertDialog.Builder(getContext()))
                                                                .setTitle("")
                                                                .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                })
                                                                .setCancelable(false)
                                                                .create()
                                                                .show();
                                                    }
                                                } else {
                                                    (new AlertDialog.Builder(getContext())).setTitle("").setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                            .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            })
                                                            .setCancelable(false).create().show();
                                                }
                                            }

                                            @Override
                                            public boolean onFailure(String stringErrorResponse, String errorResponse, int errorCode) {
                                                MapContainerFragment.loader.dismiss();
                                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                                return super.onFailure(stringErrorResponse, errorResponse, errorCode);
                                            }
                                        });
                                    } else {
                                        // A new, started queue that update_favorites will use for
                                        // the old-API mark request. The driver lookup below still
                                        // goes through queue_request.
                                        update_request = Volley.newRequestQueue(getContext());
                                        update_request.start();

                                        // A new local list that hides the one filled when the
                                        // dialog opened, so this save starts from no drivers.
                                        final ArrayList<Driver> driversForCall = new ArrayList<>();

                                        // Same "rate"/"get" query as the opening lookup, sent
                                        // again to find the call's drivers at save time.
                                        JSONObject query_params = new JSONObject();
                                        try {
                                            query_params.put("calltype", "rate");
                                            query_params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                                            query_params.put("callid", call.getCallID());
                                            query_params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                                            query_params.put("action", "get");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (query_params.toString() != null) {
                                            String params = JsonParamsToString.convertToString(query_params);
                                            params = params.replaceFirst("&", "?");

                                            String server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext())) + params;

                                            Log.i("IQTaxi", "Rating get URL: " + server_url.split("\\?")[0]);

                                            StringRequest postRequest = new StringRequest(Request.Method.GET, server_url, new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String confirmed_data) {
                                                    // response
                                                    Log.i("IQTaxi", "post response: " + confirmed_data);

                                                    // The reply is parsed as in the opening lookup. A
                                                    // reply without "OK" does nothing, and the dialog
                                                    // has already been closed.
                                                    if (confirmed_data.contains("OK")) {
                                                        String[] conf_data = confirmed_data.split("\\r\\n");
                                                        Log.i("IQTaxi", "confirmed data is size: " + conf_data.length);

                                                        for (int i = 1; i < conf_data.length; i++) {
                                                            Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", i, conf_data[i]));
                                                            if (!conf_data[i].isEmpty()) {
                                                                String[] data = conf_data[i].split("~");

                                                                if (data.length > 0) {

                                                                    Driver driver = new Driver(data[0], data[1], data[2], data[3], data[4]);
                                                                    driversForCall.add(driver);

                                                                }
                                                            }
                                                        }
                                                        // Same checks as the new-API save, with the order
                                                        // reversed: an empty alias shows the alert,
                                                        // otherwise the matching driver is marked.
                                                        if (driversForCall.size() > 0) {
                                                            String alias;
                                                            int index = 0;
                                                            if(ed_name.getText() != null) {
                                                                alias = ed_name.getText().toString();
                                                            } else {
                                                                alias = "";
                                                            }
                                                            if (alias.length() == 0) {
                                                                (new AlertDialog.Builder(getContext()))
                                                                        .setTitle("")
                                                                        .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                        .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                dialog.dismiss();
                                                                            }
                                                                        })
                                                                        .setCancelable(false)
                                                                        .create()
                                                                        .show();
                                                            } else {
                                                                // The first driver whose taxi number matches
                                                                // taxiNumString, ignoring case, is chosen. If none
                                                                // matches, index stays 0 and the first driver is
                                                                // marked.
                                                                for (int cntr = 0; cntr < driversForCall.size(); cntr++) {
                                                                    if (taxiNumString.equalsIgnoreCase(driversForCall.get(cntr).getTaxi_num())) {
                                                                        index = cntr;
                                                                        break;
                                                                    }
                                                                }
                                                                // Sends the block, type 10, through update_request,
                                                                // which was created and started at the start of this
                                                                // branch.
                                                                update_favorites(Integer.parseInt(driversForCall.get(index).getId()), update_request, 10, ed.getText().toString(), alias);
                                                            }
                                                        } else {
                                                            (new AlertDialog.Builder(getContext())).setTitle("").setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                    .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                        }
                                                                    })
                                                                    .setCancelable(false).create().show();
                                                        }
                                                    }
                                                }
                                            }, new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // error
                                                    Log.i("IQTaxi", "post response error: " + error);
                                                    // The loader is dismissed and a toast is shown when
                                                    // the lookup fails.
                                                    MapContainerFragment.loader.dismiss();
                                                    Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                            // Caching is off for the save-time lookup as well, so
                                            // it always reaches the server.
                                            postRequest.setShouldCache(false);
                                            queue_request.add(postRequest);
                                        }
                                    }
                                }
                                // Reached only after a comment was given. The dialog closes while
                                // the lookup is still running, and results or errors appear in
                                // dialogs and toasts of their own.
                                dialog.dismiss();
                            }
                        });
                        // Closes the dialog without sending anything.
                        cancel_dialog.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }
        });

        // Opens the favorite dialog for this row's call. It works like the block dialog, except
        // that the comment field and its label are hidden and save sends type 11. It also creates
        // its own queues on save, and shows the dialog only after its listeners are set.
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only while completed_get_favorites is true.
                if (completed_get_favorites) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.DialogeTheme);
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.custom_favblock, null);
                    builder.setView(view);

                    TextView edit3 = (TextView) view.findViewById(R.id.edit3);
                    TextView text = (TextView) view.findViewById(R.id.text1);
                    Button cancel_dialog = (Button) view.findViewById(R.id.cancelTaxiNegativeButton);
                    Button save_dialog = (Button) view.findViewById(R.id.cancelTaxiPositiveButton);
                    save_dialog.setText(R.string.save);
                    cancel_dialog.setText(R.string.exit);

                    // Reassigned so that the listeners and callbacks below use this dialog's alias
                    // and comment fields.
                    ed_name = (EditText) view.findViewById(R.id.com);
                    ed = (EditText) view.findViewById(R.id.com3);

                    Log.i("res1", result_string.split(" ")[0]);
                    // Same taxi-number rule as the block dialog: the second space-separated word
                    // of the result if there is one, else the first.
                    taxiNumString = result_string.split(" ")[0];

                    if (result_string.split(" ").length > 1) {
                        Log.i("res2", result_string.split(" ")[1]);
                        taxiNumString = result_string.split(" ")[1];
                    }

                    // Used only by the prefill lookup. The save listener builds a new list of its
                    // own.
                    final ArrayList<Driver> driversForCall = new ArrayList<>();
                    // As in the block dialog, the lookup only prefills the alias from an existing
                    // favorite or blocked entry for the call's first driver.
                    if (Service.isNewAPIAvailable(getContext())) {
                        DriversHandler.sharedInstance(getContext()).getDriversFromCall(Integer.parseInt(call.getCallID()), new OnResultReadyListener<DriverFromCall_Response>() {
                            @Override
                            public void onResultReady(DriverFromCall_Response response, int statusCode, int errorCode) {
                                for (DriverInfo info : response.getDriverInfos()) {
                                    Driver driver = new Driver(String.valueOf(info.getDriverId()), info.getLastname() + " " + info.getFirstname(), String.valueOf(info.getTaxiNo()), String.valueOf(roundAvoid(info.getAvgRateDrv(), 1)),
                                            String.valueOf(roundAvoid(info.getAvgRateTaxi(), 1)), (info.getRateForSpecificCall() > 0) ? false : true);
                                    driversForCall.add(driver);
                                }
                                // A result containing "Cancelled" gets an alert instead of the
                                // alias prefill.
                                if (call_taxis.getText().toString().contains("Cancelled")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.custom_alert_standard, null);
                                    builder.setView(view);
                                    TextView alert_title = (TextView) view.findViewById(R.id.title);
                                    alert_title.setText(R.string.alert);
                                    TextView intent_dialog_msg = (TextView) view.findViewById(R.id.msg);
                                    intent_dialog_msg.setText(getContext().getResources().getString(R.string.call_not_available_for_block));
                                    intent_dialog_msg.setGravity(Gravity.CENTER);
                                    Button dialog_cancel = (Button) view.findViewById(R.id.cancelTaxiNegativeButton);
                                    Button dialog_ok = (Button) view.findViewById(R.id.cancelTaxiPositiveButton);
                                    dialog_ok.setText(getContext().getResources().getText(R.string.ok));
                                    dialog_cancel.setVisibility(View.GONE);

                                    final AlertDialog alert = builder.create();
                                    dialog_ok.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            alert.dismiss();
                                        }
                                    });
                                    alert.show();
                                } else {
                                    // The blocked alias is searched after the favorite one, so it
                                    // wins when the driver appears in both lists.
                                    if (driversForCall.size() > 0) {
                                        Integer driver_id = Integer.parseInt(driversForCall.get(0).getId());
                                        if (ids_fav != null) {
                                            for (int i = 0; i < ids_fav.size(); i++) {
                                                if (driver_id.intValue() == ids_fav.get(i).intValue()) {
                                                    ed_name.setText(alias_fav.get(i));
                                                    break;
                                                }
                                            }
                                        }
                                        if (ids_blocked != null) {
                                            for (int i = 0; i < ids_blocked.size(); i++) {
                                                if (driver_id.intValue() == ids_blocked.get(i).intValue()) {
                                                    ed_name.setText(alias_blocked.get(i));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public boolean onFailure(String stringErrorResponse, String errorResponse, int errorCode) {
                                MapContainerFragment.loader.dismiss();
                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                return super.onFailure(stringErrorResponse, errorResponse, errorCode);
                            }
                        });
                    } else {
                        // Old-API lookup for the alias prefill, the same query the block dialog
                        // sends.
                        JSONObject query_params = new JSONObject();
                        try {
                            query_params.put("calltype", "rate");
                            query_params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                            query_params.put("callid", call.getCallID());
                            query_params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                            query_params.put("action", "get");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (query_params.toString() != null) {
                            String params = JsonParamsToString.convertToString(query_params);
                            params = params.replaceFirst("&", "?");

                            String server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext())) + params;

                            Log.i("IQTaxi", "Rating get URL: " + server_url.split("\\?")[0]);

                            StringRequest postRequest = new StringRequest(Request.Method.GET, server_url, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String confirmed_data) {
                                    // response
                                    Log.i("IQTaxi", "post response: " + confirmed_data);

                                    // Same text reply format as before: an "OK" line, then one
                                    // "~"-separated line per driver.
                                    if (confirmed_data.contains("OK")) {
                                        String[] conf_data = confirmed_data.split("\\r\\n");
                                        Log.i("IQTaxi", "confirmed data is size: " + conf_data.length);

                                        for (int i = 1; i < conf_data.length; i++) {
                                            Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", i, conf_data[i]));
                                            if (!conf_data[i].isEmpty()) {
                                                String[] data = conf_data[i].split("~");

                                                if (data.length > 0) {

                                                    Driver driver = new Driver(data[0], data[1], data[2], data[3], data[4]);
                                                    driversForCall.add(driver);

                                                }
                                            }
                                        }
                                    }
                                    if (call_taxis.getText().toString().contains("Cancelled")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.custom_alert_standard, null);
                                        builder.setView(view);
                                        TextView alert_title = (TextView) view.findViewById(R.id.title);
                                        alert_title.setText(R.string.alert);
                                        TextView intent_dialog_msg = (TextView) view.findViewById(R.id.msg);
                                        intent_dialog_msg.setText(getContext().getResources().getString(R.string.call_not_available_for_block));
                                        intent_dialog_msg.setGravity(Gravity.CENTER);
                                        Button dialog_cancel = (Button) view.findViewById(R.id.cancelTaxiNegativeButton);
                                        Button dialog_ok = (Button) view.findViewById(R.id.cancelTaxiPositiveButton);
                                        dialog_ok.setText(getContext().getResources().getText(R.string.ok));
                                        dialog_cancel.setVisibility(View.GONE);

                                        final AlertDialog alert = builder.create();
                                        dialog_ok.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                            }
                                        });
                                        alert.show();
                                    } else {
                                        if (driversForCall.size() > 0) {
                                            Integer driver_id = Integer.parseInt(driversForCall.get(0).getId());
                                            if (ids_fav != null) {
                                                for (int i = 0; i < ids_fav.size(); i++) {
                                                    if (driver_id.intValue() == ids_fav.get(i).intValue()) {
                                                        ed_name.setText(alias_fav.get(i));
                                                        break;
                                                    }
                                                }
                                            }
                                            if (ids_blocked != null) {
                                                for (int i = 0; i < ids_blocked.size(); i++) {
                                                    if (driver_id.intValue() == ids_blocked.get(i).intValue()) {
                                                        ed_name.setText(alias_blocked.get(i));
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // error
                                    Log.i("IQTaxi", "post response error: " + error);
                                    MapContainerFragment.loader.dismiss();
                                    Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            });

                            // The prefill lookup goes through queue_request, shared with the other
                            // lookups.
                            postRequest.setShouldCache(false);
                            queue_request.add(postRequest);
                        }
                    }
                    // Runs before the lookup replies, so the default prefix is set first and may
                    // be replaced by a stored alias afterwards.
                    if (!call_taxis.getText().toString().contains("Cancelled")) {

                        // The default alias is the taxi number followed by "_".
                        if (ed_name.getText().length() == 0)
                            ed_name.setText(taxiNumString + "_");

                        Selection.setSelection(ed_name.getText(), ed_name.getText().length());

                        // Keep the "<driver>_" prefix in the alias field
                        ed_name.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Keeps the "<number>_" prefix in the favorite alias, just as in
                                // the block dialog.
                                if (!s.toString().startsWith(taxiNumString + "_")) {
                                    ed_name.setText(taxiNumString + "_");
                                    Selection.setSelection(ed_name.getText(), ed_name.getText().length());

                                }
                            }
                        });

                        // Type 10 means the driver is now blocked, so favorite_alert_block is used
                        // instead of the plain favorite text.
                        int type = type_rate.get(position);

                        // 10 is the blocked mark, the same value get_blocked_fav files under
                        // blocked drivers.
                        if (type == 10)
                            text.setText(R.string.favorite_alert_block);
                        else
                            text.setText(R.string.favorite_alert);

                        // The comment field is hidden, so the comment passed to update_favorites
                        // below is this new field's text, normally empty, and update_favorites
                        // then leaves the comment out.
                        ed.setVisibility(View.GONE);
                        edit3.setVisibility(View.GONE);

                        // Created here but shown only at the end of the handler, after the save
                        // and cancel listeners are attached.
                        final AlertDialog dialog = builder.create();

                        // Save has no required fields. It looks up the drivers and marks the one
                        // whose taxi number matches as favorite.
                        save_dialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A new, started queue on every save, used by update_favorites on
                                // the old API.
                                update_request = Volley.newRequestQueue(getContext());
                                update_request.start();

                                // Fresh list per save, so repeated saves do not pile up drivers.
                                final ArrayList<Driver> driversForCall = new ArrayList<>();
                                // New-API path: fetch the call's drivers through DriversHandler,
                                // then mark the matched one with type 11.
                                if (Service.isNewAPIAvailable(getContext())) {
                                    DriversHandler.sharedInstance(getContext()).getDriversFromCall(Integer.parseInt(call.getCallID()), new OnResultReadyListener<DriverFromCall_Response>() {
                                        @Override
                                        public void onResultReady(DriverFromCall_Response response, int statusCode, int errorCode) {
                                            for (DriverInfo info : response.getDriverInfos()) {
                                                Driver driver = new Driver(String.valueOf(info.getDriverId()), info.getLastname() + " " + info.getFirstname(), String.valueOf(info.getTaxiNo()), String.valueOf(roundAvoid(info.getAvgRateDrv(), 1)),
                                                        String.valueOf(roundAvoid(info.getAvgRateTaxi(), 1)), (info.getRateForSpecificCall() > 0) ? false : true);
                                                driversForCall.add(driver);
                                            }
                                            // No drivers for the call shows
                                            // call_not_available_for_block, the same message the
                                            // block dialog uses.
                                            if (driversForCall.size() > 0) {
                                                String alias;
                                                int index = 0;
                                                if(ed_name.getText() != null) {
                                                    alias = ed_name.getText().toString();
                                                } else {
                                                    alias = "";
                                                }
                                                // An empty alias shows the alert. Otherwise the
                                                // first driver whose taxi number equals
                                                // taxiNumString, ignoring case, is chosen, falling
                                                // back to the first driver.
                                                if (alias.length() != 0) {
                                                    for (int cntr = 0; cntr < driversForCall.size(); cntr++) {
                                                        if (taxiNumString.equalsIgnoreCase(driversForCall.get(cntr).getTaxi_num())) {
                                                            index = cntr;
                                                            break;
                                                        }
                                                    }
                                                    // Type 11 marks the driver as favorite. The comment
                                                    // is the hidden field's text.
                                                    update_favorites(Integer.parseInt(driversForCall.get(index).getId()), update_request, 11, ed.getText().toString(), alias);
                                                } else {
                                                    (new AlertDialog.Builder(getContext()))
                                                            .setTitle("")
                                                            .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                            .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            })
                                                            .setCancelable(false)
                                                            .create()
                                                            .show();
                                                }
                                            } else {
                                                (new AlertDialog.Builder(getContext())).setTitle("").setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                        .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        })
                                                        .setCancelable(false).create().show();
                                            }
                                        }

                                        @Override
                                        public boolean onFailure(String stringErrorResponse, String errorResponse, int errorCode) {
                                            MapContainerFragment.loader.dismiss();
                                            Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                            return super.onFailure(stringErrorResponse, errorResponse, errorCode);
                                        }
                                    });
                                } else {
                                    // Old-API path: the same "rate"/"get" driver query, parsed
                                    // from the text reply below.
                                    JSONObject query_params = new JSONObject();
                                    try {
                                        query_params.put("calltype", "rate");
                                        query_params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                                        query_params.put("callid", call.getCallID());
                                        query_params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                                        query_params.put("action", "get");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (query_params.toString() != null) {
                                        String params = JsonParamsToString.convertToString(query_params);
                                        params = params.replaceFirst("&", "?");

                                        String server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext())) + params;

                                        Log.i("IQTaxi", "Rating get URL: " + server_url.split("\\?")[0]);

                                        StringRequest postRequest = new StringRequest(Request.Method.GET, server_url, new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String confirmed_data) {
                                                // response
                                                Log.i("IQTaxi", "post response: " + confirmed_data);

                                                // A reply without "OK" is ignored, and the dialog
                                                // has already been closed.
                                                if (confirmed_data.contains("OK")) {
                                                    String[] conf_data = confirmed_data.split("\\r\\n");
                                                    Log.i("IQTaxi", "confirmed data is size: " + conf_data.length);

                                                    for (int i = 1; i < conf_data.length; i++) {
                                                        Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", i, conf_data[i]));
                                                        if (!conf_data[i].isEmpty()) {
                                                            String[] data = conf_data[i].split("~");

                                                            if (data.length > 0) {

                                                                Driver driver = new Driver(data[0], data[1], data[2], data[3], data[4]);
                                                                driversForCall.add(driver);

                                                            }
                                                        }
                                                    }
                                                    // Same alias and matching rules as the new-API
                                                    // branch, in the reversed if/else order.
                                                    if (driversForCall.size() > 0) {
                                                        String alias;
                                                        int index = 0;
                                                        if(ed_name.getText() != null) {
                                                            alias = ed_name.getText().toString();
                                                        } else {
                                                            alias = "";
                                                        }
                                                        if (alias.length() == 0) {
                                                            (new AlertDialog.Builder(getContext()))
                                                                    .setTitle("")
                                                                    .setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                    .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    })
                                                                    .setCancelable(false)
                                                                    .create()
                                                                    .show();
                                                        } else {
                                                            for (int cntr = 0; cntr < driversForCall.size(); cntr++) {
                                                                if (taxiNumString.equalsIgnoreCase(driversForCall.get(cntr).getTaxi_num())) {
                                                                    index = cntr;
                                                                    break;
                                                                }
                                                            }
                                                            // Marks the matched driver as favorite through
                                                            // update_request, the queue created at the start of
                                                            // this save.
                                                            update_favorites(Integer.parseInt(driversForCall.get(index).getId()), update_request, 11, ed.getText().toString(), alias);
                                                        }
                                                    } else {
                                                        (new AlertDialog.Builder(getContext())).setTitle("").setMessage(getContext().getString(R.string.call_not_available_for_block))
                                                                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                    }
                                                                })
                                                                .setCancelable(false).create().show();
                                                    }
                                                }
                                            }
                                        }, new Response.ErrorListener() {

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // error
                                                Log.i("IQTaxi", "post response error: " + error);
                                                MapContainerFragment.loader.dismiss();
                                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        // This lookup gets its own new, started queue instead of
                                        // queue_request.
                                        RequestQueue rq = Volley.newRequestQueue(getContext());
                                        rq.start();
                                        postRequest.setShouldCache(false);
                                        rq.add(postRequest);
                                    }
                                }
                                // Closes the dialog right after starting the request. The saved
                                // confirmation comes later from dialogForUpdFav.
                                dialog.dismiss();
                            }
                        });
                        // Closes the dialog without sending anything.
                        cancel_dialog.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        // Shown last, after both button listeners are attached.
                        dialog.show();
                    }
                }
            }
        });

        // CallsFragment.position_selected marks the one expanded row. Only that row gets the
        // highlight, the dark arrow, and the block, favorite and action buttons.
        if (position == CallsFragment.position_selected) {
            // Every branch sets the background, because a recycled view keeps the one from its
            // previous row.
            row_view.setBackgroundResource(R.color.yellow);
            swipe_but.setImageResource(R.drawable.est_time_arrow_black);
            // The profile's "info" object holds the flag that allows the driver block and favorite
            // controls.
            JSONObject user_profile = UserProfileHandler.user_profile(getContext());

            try {
                // The two APIs name the flag differently: camelCase on the new one and snake_case
                // on the old one.
                if (Service.isNewAPIAvailable(getContext())) {
                    if (user_profile.getJSONObject("info").has("allowCallsForFavorDrivers"))
                        allow_fav_drivers = user_profile.getJSONObject("info").getBoolean("allowCallsForFavorDrivers");
                } else {
                    if (user_profile.getJSONObject("info").has("allow_calls_for_favor_drivers"))
                        allow_fav_drivers = user_profile.getJSONObject("info").getBoolean("allow_calls_for_favor_drivers");
                }
            } catch (JSONException e) {
                // A profile without "info" throws here, which leaves allow_fav_drivers at its
                // previous value.
                e.printStackTrace();
            }
            // allow_fav_drivers is set only when the key exists. Without the key it stays false,
            // and the block and favorite buttons are hidden.
            if (!allow_fav_drivers) {
                // GONE removes the block and favorite buttons from the layout. The more indicator
                // stays in its place but is invisible.
                blocked.setVisibility(View.GONE);
                favorite.setVisibility(View.GONE);
                call_row_more.setVisibility(View.INVISIBLE);
            } else {
                // The same active-call test as earlier: a non-empty result, no cancel marker and
                // at least one digit.
                if (call.getResult().length() != 0 && !call.getResult().contains("Cancelled") && !call.getResult().contains("ΑΚΥΡΩΣΗ") && !call.getResult().contains("Ακύρωση") && !call.getResult().contains("CANCEL") && call.getResult().matches(".*\\d+.*")) {
                    // A blocked driver (type 10) shows the red block icon, disabled and dimmed to
                    // 0.7, while favorite stays enabled so the mark can be changed. Type 11
                    // mirrors this with the green favorite icon.
                    if (type_rate.get(position) == 10) {
                        blocked.setImageResource(R.drawable.block_driver_red);
                        favorite.setImageResource(R.drawable.favorite_driver_white);
                        blocked.setEnabled(false);
                        blocked.setAlpha(0.7f);
                        favorite.setEnabled(true);
                        favorite.setAlpha(1f);
                    } else if (type_rate.get(position) == 11) {
                        // Favorite (type 11): the favorite button is disabled and dimmed, and
                        // block remains available.
                        favorite.setImageResource(R.drawable.favorite_driver_green);
                        blocked.setImageResource(R.drawable.block_driver_white);
                        favorite.setEnabled(false);
                        favorite.setAlpha(0.7f);
                        blocked.setEnabled(true);
                        blocked.setAlpha(1f);
                    } else {
                        // Any other type means the driver is unmarked, so both buttons show white
                        // icons at full opacity and are enabled.
                        favorite.setImageResource(R.drawable.favorite_driver_white);
                        blocked.setImageResource(R.drawable.block_driver_white);
                        blocked.setEnabled(true);
                        favorite.setEnabled(true);
                        blocked.setAlpha(1f);
                        favorite.setAlpha(1f);
                    }
                    // The expanded row shows its action buttons and hides the more indicator that
                    // unselected rows use.
                    call_row_buttons.setVisibility(View.VISIBLE);
                    call_row_more.setVisibility(View.INVISIBLE);
                    Log.i("IQTaxi", "VISIBLE");
                } else {
                    // A cancelled or empty result gives no actions even on the selected row.
                    call_row_buttons.setVisibility(View.INVISIBLE);
                    call_row_more.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Unselected rows use the normal background and the light arrow.
            row_view.setBackgroundResource(R.drawable.call_row_color);
            swipe_but.setImageResource(R.drawable.est_time_arrow);
            // Action buttons are hidden on every unselected row.
            call_row_buttons.setVisibility(View.INVISIBLE);
            // The more indicator is turned on only for active calls. Otherwise it keeps the
            // INVISIBLE set at the first active-call test.
            if (call.getResult().length() != 0 && !call.getResult().contains("Cancelled") && !call.getResult().contains("ΑΚΥΡΩΣΗ") && !call.getResult().contains("Ακύρωση") && !call.getResult().contains("CANCEL") && call.getResult().matches(".*\\d+.*")) {
                call_row_more.setVisibility(View.VISIBLE);
            }
        }

        // The pickup line is the road name followed by the municipality, joined by one space.
        final String full_address = String.format(Locale.US, "%s %s", call.getRoadName(), call.getMunicipality());

        // The server date is expected as "yyyy-MM-ddTHH:mm:ss" with an optional ".fraction" part.
        String full_date = call.getDate();
        Log.i("IQTaxi", "call date: " + full_date);
        // Replacing "T" and "." with spaces turns "yyyy-MM-ddTHH:mm:ss.SSS" into "yyyy-MM-dd
        // HH:mm:ss SSS", so splitting on a space separates the date from the time.
        if (full_date != null)
            full_date = full_date.replace("T", " ").replace(".", " ");

        // A null date gives the text "null" here. It has no space, so the parsing below is skipped
        // and "null" is shown.
        String Date = String.format(Locale.US, "%s", full_date);


        if (!Date.equals("")) {
            // Text without a space, such as a date with no time part, is shown as it is.
            String[] split = Date.split(" ");
            String the_date = "", the_time = "";
            if (split.length > 1) {
                the_date = split[0];
                the_time = split[1];
                String year = "", month = "", day = "";
                // The date part is split on "-" as year, month and day, in that order.
                split = the_date.split("-");

                // Reads three parts once more than one is found, so a date part with exactly two
                // pieces would throw ArrayIndexOutOfBoundsException.
                if (split.length > 1) {
                    year = split[0];
                    month = split[1];
                    day = split[2];
                }

                String hour = "", min = "";
                // Only hours and minutes are kept. The seconds and the fraction are dropped.
                split = the_time.split(":");
                if (split.length > 1) {
                    hour = split[0];
                    min = split[1];
                }
                // Fills the lowercased format with the parsed parts. With "dd/mm/yyyy" and day
                // "05", month "03" and year part "yyyy", "dd" becomes "05", "mm" becomes "03" and
                // the year placeholder gets the year.
                String final_string_date = date_format_string.replace("dd", day).replace("mm", month).replace("yyyy", year);
                // Appends the time as "HH:mm" after the formatted date, with one space between.
                Date = String.format(Locale.US, "%s %s:%s", final_string_date, hour, min);
            }
        }

        // A date without a space keeps the raw text, and an empty date stays empty.
        call_date.setText(Date);
        call_pick_address.setText(full_address);

        // An empty destination shows "-" so that the label is never left without a value.
        if (!call.getDestination().equals(""))
            call_destination.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_destination), call.getDestination())));
        else
            call_destination.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_destination), "-")));

        // The road number row is shown only when the number is not 0. Otherwise it is filled with
        // "-" and hidden.
        if (!call.getRoadNo().equals("") && !call.getRoadNo().equals(0)) {
            call_custom_roadno.setVisibility(View.VISIBLE);
            call_custom_roadno.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_roadno), call.getRoadNo().toString())));
        } else {
            call_custom_roadno.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_roadno), "-")));
            call_custom_roadno.setVisibility(View.GONE);
        }

        // This text also carries the result string that the block and favorite handlers later
        // search for "Cancelled".
        call_taxis.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_taxis), call.getResult())));

        // A call without payment data gets the confirm_taxi_cost2 label, for an estimated cost. A
        // call with payment data gets the calls_price label.
        if (payment.equalsIgnoreCase(""))
            call_price.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.confirm_taxi_cost2), final_price_string)));
        else
            call_price.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_price), final_price_string)));

        String final_rating_string;


        String rating_taxi = "";
        String rating_driver = "";

        // Each rating is used only when it is neither empty nor the text "null". It is parsed as a
        // float and shown with no decimals, rounding half up, so "4.6" becomes "Car 5" followed by
        // a star.
        if (!call.getRating_taxi().isEmpty() && !call.getRating_taxi().equals("null")) {
            rating_taxi = String.format(Locale.US, "Car %.0f", Float.parseFloat(call.getRating_taxi())) + "\u2606";

        }

        // The driver rating follows the same rules and gets the "Driver" prefix.
        if (!call.getRating_driver().isEmpty() && !call.getRating_driver().equals("null")) {
            rating_driver = String.format(Locale.US, "Driver %.0f", Float.parseFloat(call.getRating_driver())) + "\u2606";
        }

        // Both ratings must be present. If either is missing, the row shows "-" for the rating.
        if (!rating_driver.equals("") && !rating_taxi.equals("")) {
            final_rating_string = String.format(Locale.US, "%s %s", rating_taxi, rating_driver);
        } else
            final_rating_string = "-";

        // On the new API the rate button is always enabled and the per-call check happens after
        // the lookup. On the old API it stays enabled only while no rating is shown.
        if (Service.isNewAPIAvailable(getContext())){
            call_row_rate_call.setEnabled(true);
            call_row_rate_call.setAlpha(1f);
        } else if (final_rating_string.equals("-")) {
            call_row_rate_call.setEnabled(true);
            call_row_rate_call.setAlpha(1f);
        } else {
            // A call that already shows both ratings gets a dimmed, disabled rate button on the
            // old API.
            call_row_rate_call.setEnabled(false);
            call_row_rate_call.setAlpha(0.7f);
        }

        // The rating label is placed before or after its value according to the layout direction,
        // through localized_string.
        call_rating.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_rating), final_rating_string)));

        // Asks for confirmation, showing the pickup, road number and destination, before placing
        // the same pickup again through repeat_call_function.
        call_row_repeat_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("IQTaxi", "Repeat call clicked " + position);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                View layout = LayoutInflater.from(getContext()).inflate(R.layout.custom_alert_standard, null);
                builder.setView(layout);
                TextView title = (TextView) layout.findViewById(R.id.title);
                title.setText(getContext().getString(R.string.repeat_call));
                TextView intent_dialog_msg = (TextView) layout.findViewById(R.id.msg);

                // The message is HTML, with bold labels and line breaks built by
                // get_repeat_alert_message.
                intent_dialog_msg.setText(Html.fromHtml(get_repeat_alert_message(getContext(), full_address, call.getRoadNo(), call.getDestination())));
                intent_dialog_msg.setGravity(Gravity.CENTER);
                Button dialog_cancel = (Button) layout.findViewById(R.id.cancelTaxiNegativeButton);
                Button dialog_ok = (Button) layout.findViewById(R.id.cancelTaxiPositiveButton);
                dialog_ok.setText(getContext().getResources().getText(R.string.ok));
                dialog_cancel.setText(getContext().getResources().getString(R.string.Cancel));

                // The dialog is created before the OK listener is attached, so that the listener
                // can close it after repeat_call_function returns.
                final AlertDialog alert = builder.create();
                dialog_ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Saves the pickup data and starts MapActivity. The dialog is dismissed
                        // afterwards.
                        repeat_call_function(call);

                        alert.dismiss();

                    }
                });
                dialog_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        alert.dismiss();

                    }
                });
                alert.show();
            }

        });

        // Shows the loader, looks up the call's drivers and offers the first driver's taxi number.
        // Tapping that number opens RateDialogFragment with the call id, driver id, taxi number
        // and this row's mark type.
        call_row_rate_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Rate call clicked " + position);
                // Filled by the lookup callback. The dialog and the tap handler read it
                // afterwards.
                final ArrayList<Driver> drivers = new ArrayList<>();

                // The loader is a static dialog held by MapContainerFragment, so it must already
                // exist when this runs.
                MapContainerFragment.loader.setTitle(getContext().getString(R.string.loading));
                MapContainerFragment.loader.setMessage(getContext().getString(R.string.wait_while_loading2));
                MapContainerFragment.loader.show();

                // The new API supplies a per-call rated flag. The old API does not, so its path
                // opens the rating dialog without that check.
                if (Service.isNewAPIAvailable(getContext())) {
                    // Uses the Activity as context for DriversHandler.
                    DriversHandler.sharedInstance(custom_context).getDriversFromCall(Integer.parseInt(call.getCallID()), new OnResultReadyListener<DriverFromCall_Response>() {
                        @Override
                        public void onResultReady(DriverFromCall_Response response, int statusCode, int errorCode) {
                            // Builds one Driver for each returned record, with averages rounded to
                            // one decimal and the rated flag taken from this call's rating.
                            for (DriverInfo info : response.getDriverInfos()) {
                                Driver driver = new Driver(String.valueOf(info.getDriverId()), info.getLastname() + " " + info.getFirstname(), String.valueOf(info.getTaxiNo()), String.valueOf(roundAvoid(info.getAvgRateDrv(), 1)),
                                        String.valueOf(roundAvoid(info.getAvgRateTaxi(), 1)), (info.getRateForSpecificCall() > 0) ? false : true);
                                drivers.add(driver);
                            }
                            // Dismissed before either dialog is shown, so the loader never stays
                            // above the result.
                            MapContainerFragment.loader.dismiss();
                            // With no drivers the rating_not_available dialog is shown instead of
                            // the chooser.
                            if (drivers.size() > 0) {
                                String taxis_list = "";
                                String[] strings = new String[drivers.size()];
                                // The loop runs once, so only the first driver's taxi number is
                                // offered.
                                for (int i = 0; i < 1; i++) {
                                    Driver driver = drivers.get(i);
                                    taxis_list = String.format(Locale.US, "%s", driver.getTaxi_num());

                                }
                                strings[0] = taxis_list;

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                View layout = LayoutInflater.from(getContext()).inflate(R.layout.custom_alert_standard, null);
                                builder.setView(layout);
                                TextView title = (TextView) layout.findViewById(R.id.title);
                                title.setText(getContext().getString(R.string.select_driver_to_rate));
                                TextView intent_dialog_msg = (TextView) layout.findViewById(R.id.msg);

                                // The message text itself is the choice. Tapping it moves on to
                                // rating, which is why the OK button is hidden below.
                                intent_dialog_msg.setText(taxis_list);
                                intent_dialog_msg.setGravity(Gravity.CENTER);
                                Button dialog_cancel = (Button) layout.findViewById(R.id.cancelTaxiNegativeButton);
                                Button dialog_ok = (Button) layout.findViewById(R.id.cancelTaxiPositiveButton);
                                dialog_ok.setText(getContext().getResources().getText(R.string.ok));
                                dialog_cancel.setText(getContext().getResources().getString(R.string.Cancel));

                                final AlertDialog alert = builder.create();
                                // The hidden OK button leaves Cancel and a tap on the taxi number
                                // as the only ways out.
                                dialog_ok.setVisibility(View.GONE);
                                dialog_cancel.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        alert.dismiss();

                                    }
                                });

                                // Tapping the taxi number rates drivers.get(0), the one whose
                                // number was shown.
                                intent_dialog_msg.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // A driver whose rating for this call is above 0 was built
                                        // with the flag false, so a toast is shown instead of the
                                        // rating dialog.
                                        if (drivers.get(0).isCanBeenRated()) {
                                            Bundle b = new Bundle();
                                            b.putString("call_id", call.getCallID());
                                            b.putString("driver_id", drivers.get(0).getId());
                                            b.putString("taxino", drivers.get(0).getTaxi_num());
                                            // "types" passes the mark type stored for this row to
                                            // the rating dialog.
                                            b.putInt("types", type_rate.get(position));

                                            FragmentManager fm = custom_context.getFragmentManager();
                                            RateDialogFragment dialog = new RateDialogFragment();
                                            dialog.setArguments(b);

                                            // Shown through the Activity's FragmentManager under
                                            // the tag "rate_dialog".
                                            dialog.show(fm, "rate_dialog");
                                        } else {
                                            // The alert is closed after either outcome, because
                                            // dismiss follows this branch.
                                            Toast.makeText(getContext(), "You have already rate this driver on this call", Toast.LENGTH_SHORT).show();
                                        }
                                        alert.dismiss();
                                    }
                                });
                                alert.show();
                            } else {
                                // Also dismisses the loader on this branch before showing that
                                // rating is not available.
                                MapContainerFragment.loader.dismiss();
                                (new AlertDialog.Builder(getContext())).setTitle(getContext().getString(R.string.rating_not_available)).setMessage(getContext().getString(R.string.call_not_available_for_rating))
                                        .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                            }
                        }
                    });
                } else {
                    // A new, started queue replaces queue_request on each old-API rate click.
                    queue_request = Volley.newRequestQueue(getContext());
                    queue_request.start();

                    // The rating lookup sends the same "rate"/"get" query that the block and
                    // favorite dialogs use.
                    JSONObject query_params = new JSONObject();
                    try {
                        query_params.put("calltype", "rate");
                        query_params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                        query_params.put("callid", call.getCallID());
                        query_params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                        query_params.put("action", "get");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (query_params.toString() != null) {
                        String params = JsonParamsToString.convertToString(query_params);
                        params = params.replaceFirst("&", "?");

                        String server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext())) + params;

                        Log.i("IQTaxi", "Rating get URL: " + server_url.split("\\?")[0]);

                        StringRequest postRequest = new StringRequest(Request.Method.GET, server_url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String confirmed_data) {
                                // response
                                if (confirmed_data.contains("OK")) {
                                    // Lines of the reply are split on CRLF, and the first line is
                                    // skipped when drivers are collected.
                                    String[] conf_data = confirmed_data.split("\\r\\n");
                                    Log.i("IQTaxi", "confirmed data is size: " + conf_data.length);

                                    for (int i = 1; i < conf_data.length; i++) {
                                        Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", i, conf_data[i]));
                                        if (!conf_data[i].isEmpty()) {
                                            String[] data = conf_data[i].split("~");

                                            if (data.length > 0) {

                                                Driver driver = new Driver(data[0], data[1], data[2], data[3], data[4]);
                                                drivers.add(driver);

                                            }
                                        }
                                    }

                                    Log.i("IQTaxi", "post response: " + confirmed_data);
                                    // The loader is dismissed once the reply has been parsed,
                                    // before the chooser or the alert appears.
                                    MapContainerFragment.loader.dismiss();

                                    // No parsed drivers shows rating_not_available. A reply
                                    // without "OK" ends in the same dialog through the outer else.
                                    if (drivers.size() > 0) {
                                        String taxis_list = "";
                                        String[] strings = new String[drivers.size()];
                                        for (int i = 0; i < 1; i++) {
                                            Driver driver = drivers.get(i);
                                            taxis_list = String.format(Locale.US, "%s", driver.getTaxi_num());

                                        }
                                        strings[0] = taxis_list;

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        View layout = LayoutInflater.from(getContext()).inflate(R.layout.custom_alert_standard, null);
                                        builder.setView(layout);
                                        TextView title = (TextView) layout.findViewById(R.id.title);
                                        title.setText(getContext().getString(R.string.select_driver_to_rate));
                                        TextView intent_dialog_msg = (TextView) layout.findViewById(R.id.msg);

                                        intent_dialog_msg.setText(taxis_list);
                                        intent_dialog_msg.setGravity(Gravity.CENTER);
                                        Button dialog_cancel = (Button) layout.findViewById(R.id.cancelTaxiNegativeButton);
                                        Button dialog_ok = (Button) layout.findViewById(R.id.cancelTaxiPositiveButton);
                                        dialog_ok.setText(getContext().getResources().getText(R.string.ok));
                                        dialog_cancel.setText(getContext().getResources().getString(R.string.Cancel));

                                        final AlertDialog alert = builder.create();
                                        // As on the new API, the choice is made by tapping the
                                        // taxi number.
                                        dialog_ok.setVisibility(View.GONE);
                                        dialog_cancel.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                            }
                                        });

                                        // No already-rated check here: the old reply's five fields
                                        // carry no such flag.
                                        intent_dialog_msg.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                // Logs the call id, driver id and taxi number handed
                                                // to the rating dialog.
                                                Log.i("IQTaxi", String.format("callid: %s id: %s taxino: %s", call.getCallID(), drivers.get(0).getId(), drivers.get(0).getTaxi_num()));
                                                Bundle b = new Bundle();
                                                b.putString("call_id", call.getCallID());
                                                b.putString("driver_id", drivers.get(0).getId());
                                                b.putString("taxino", drivers.get(0).getTaxi_num());
                                                // The row's mark type is passed on unchanged.
                                                b.putInt("types", type_rate.get(position));

                                                FragmentManager fm = custom_context.getFragmentManager();
                                                RateDialogFragment dialog = new RateDialogFragment();
                                                dialog.setArguments(b);

                                                dialog.show(fm, "rate_dialog");
                                                alert.dismiss();

                                            }
                                        });
                                        alert.show();
                                    } else {
                                        // The loader is dismissed again before the alert, which is
                                        // harmless because it is already closed.
                                        MapContainerFragment.loader.dismiss();
                                        (new AlertDialog.Builder(getContext())).setTitle(getContext().getString(R.string.rating_not_available)).setMessage(getContext().getString(R.string.call_not_available_for_rating))
                                                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setCancelable(false).create().show();
                                    }
                                } else {
                                    // A reply without "OK" is treated as no drivers and shows the
                                    // rating_not_available dialog.
                                    MapContainerFragment.loader.dismiss();
                                    (new AlertDialog.Builder(getContext())).setTitle(getContext().getString(R.string.rating_not_available)).setMessage(getContext().getString(R.string.call_not_available_for_rating))
                                            .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setCancelable(false).create().show();
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // error
                                Log.i("IQTaxi", "post response error: " + error);
                                MapContainerFragment.loader.dismiss();
                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Caching is off, so every rate click asks the server again.
                        postRequest.setShouldCache(false);
                        queue_request.add(postRequest);
                    }
                }
            }
        });

        // Saves this call's pickup as a favorite place. It broadcasts the place, toggles the side
        // bar and finishes the calls screen.
        call_row_favorite_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved place uses GeoY as latitude and GeoX as longitude. A comma decimal is
                // read as a point, as coordinatesFromStringToInt reads it.
                Favorite f = new Favorite(new LatLng(Double.valueOf(call.getGeoY().replace(",", ".")), Double.valueOf(call.getGeoX().replace(",", "."))), Favorite.FavoriteType.GENERAL);
                // Local broadcast action that carries the new favorite place and asks the receiver
                // to move to it.
                Intent callActivityIntent = new Intent("gr.iqtaxi.client.CREATE_FAVORITE_ACTION");
                callActivityIntent.putExtra("moveToLoc", true);
                callActivityIntent.putExtra("favoriteKey", f);
                // sendBroadcastSync runs the registered receivers before it returns, so they
                // handle the place before the activity is finished below.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(callActivityIntent);
                // Toggles the navigation drawer's side bar, as repeat_call_function does after it
                // starts MapActivity.
                NavigationDrawerFragment.change_visibility_side_bar();
                ((Activity) getContext()).finish();
            }
        });

        // Auto-unboxed, so a null payment status would throw NullPointerException here.
        final Integer paymentStatus = call.getPaymentStatus();
        // Pay is enabled only when the status is 0 and the price is "-", meaning the call has no
        // payment data and no usable estimate. An unpaid call with an estimate of 12.5 shows a
        // price, so its pay button is dimmed and disabled.
        if (paymentStatus == 0 && final_price_string.equals("-")) {
            call_row_pay_call.setAlpha(1f);
            call_row_pay_call.setEnabled(true);
        } else {
            Log.i("IQTaxi", "result: " + result_string + " final_price_string: " + final_price_string);
            call_row_pay_call.setAlpha(0.7f);
            call_row_pay_call.setEnabled(false);
        }

        // Starts the payment flow for this call. get_details asks the server for the call's
        // details and the GetCallDetailsIF callbacks continue from there.
        call_row_pay_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Pay call clicked " + position);
                // The call id goes to GetCallDetailsTask together with the profile token.
                get_details(call.getCallID());
            }
        });

        // Looks up the call's drivers and offers the first one's taxi number. Tapping it sends the
        // driver a message through MapContainerFragment with the call id and "1", then finishes
        // the calls screen.
        call_row_contact_driver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Contact driver call clicked " + position);
                Log.i("IQTaxi", "Call ID for the selected contact: " + call.getCallID());
                final ArrayList<Driver> drivers = new ArrayList<>();

                // A new, started queue is made on every contact click, on both APIs, though only
                // the old-API path adds to it.
                queue_request = Volley.newRequestQueue(getContext());
                queue_request.start();

                // The loader stays up until a reply, a failure dialog or the generic dialog
                // dismisses it.
                MapContainerFragment.loader.setTitle(getContext().getString(R.string.loading));
                MapContainerFragment.loader.setMessage(getContext().getString(R.string.wait_while_loading2));
                MapContainerFragment.loader.show();

                // The new API returns DriverInfo records, so the taxi number is read straight from
                // the response.
                if (Service.isNewAPIAvailable(getContext())) {
                    DriversHandler.sharedInstance(custom_context).getDriversFromCall(Integer.parseInt(call.getCallID()), new OnResultReadyListener<DriverFromCall_Response>() {
                        @Override
                        public void onResultReady(DriverFromCall_Response response, int statusCode, int errorCode) {
                            // Dismissed first, so neither the chooser nor the generic dialog opens
                            // under the loader.
                            MapContainerFragment.loader.dismiss();
                            // A null or empty driver array goes to the contact_not_available
                            // dialog.
                            if (response.getDriverInfos() != null && response.getDriverInfos().length > 0) {
                                String taxis_list = "";
                                String[] strings = new String[1];
                                // Only the first driver is used. A call with no driver gets the
                                // "contact not available" dialog below.
                                for (int i = 0; i < 1; i++) {
                                    // Only index 0 is read, so the text offered is the first
                                    // driver's taxi number.
                                    taxis_list = String.format(Locale.US, "%s", response.getDriverInfos()[i].getTaxiNo());
                                }
                                strings[0] = taxis_list;
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                View layout = LayoutInflater.from(getContext()).inflate(R.layout.custom_alert_standard, null);
                                builder.setView(layout);
                                TextView title = (TextView) layout.findViewById(R.id.title);
                                title.setText(getContext().getString(R.string.select_driver_to_contact));
                                TextView intent_dialog_msg = (TextView) layout.findViewById(R.id.msg);

                                intent_dialog_msg.setText(taxis_list);
                                intent_dialog_msg.setGravity(Gravity.CENTER);

                                // As with rating, tapping the taxi number is the action, and the
                                // OK button is hidden below.
                                intent_dialog_msg.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Messages the first driver by taxi number for this call,
                                        // with "1" as the third argument, then finishes the
                                        // activity.
                                        MapContainerFragment.send_message_to_driver(String.valueOf(response.getDriverInfos()[0].getTaxiNo()), call.getCallID(), "1");
                                        ((Activity) getContext()).finish();
                                    }
                                });

                                Button dialog_cancel = (Button) layout.findViewById(R.id.cancelTaxiNegativeButton);
                                Button dialog_ok = (Button) layout.findViewById(R.id.cancelTaxiPositiveButton);
                                dialog_ok.setText(getContext().getResources().getText(R.string.ok));
                                dialog_cancel.setText(getContext().getResources().getString(R.string.Cancel));

                                final AlertDialog alert = builder.create();
                                // Leaves Cancel and a tap on the taxi number as the only choices.
                                dialog_ok.setVisibility(View.GONE);
                                dialog_cancel.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        alert.dismiss();

                                    }
                                });
                                alert.show();
                            } else {
                                // No driver for the call: CreateGenerigDialog dismisses the loader
                                // and explains that contact is not available.
                                CreateGenerigDialog();
                            }
                        }

                        // A failed lookup shows both the generic dialog and a toast.
                        @Override
                        public boolean onFailure(String stringErrorResponse, String errorResponse, int errorCode) {
                            CreateGenerigDialog();
                            Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            return super.onFailure(stringErrorResponse, errorResponse, errorCode);
                        }
                    });
                } else {
                    // The old-API contact path reuses the "rate"/"get" query to find the call's
                    // drivers.
                    JSONObject query_params = new JSONObject();
                    try {
                        query_params.put("calltype", "rate");
                        query_params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                        query_params.put("callid", call.getCallID());
                        query_params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                        query_params.put("action", "get");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (query_params.toString() != null) {
                        String params = JsonParamsToString.convertToString(query_params);
                        params = params.replaceFirst("&", "?");

                        String server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), ServerSettingHandler.postfix_url(getContext())) + params;

                        Log.i("IQTaxi", "Rating get URL (for getting drivers participated on call): " + server_url.split("\\?")[0]);

                        StringRequest postRequest = new StringRequest(Request.Method.GET, server_url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String confirmed_data) {
                                // response
                                Log.i("IQTaxi", "post response: " + confirmed_data);

                                // A reply without "OK", or with no parsed drivers, goes to the
                                // generic contact dialog.
                                if (confirmed_data.contains("OK")) {
                                    String[] conf_data = confirmed_data.split("\\r\\n");
                                    Log.i("IQTaxi", "confirmed data is size: " + conf_data.length);

                                    for (int i = 1; i < conf_data.length; i++) {
                                        Log.i("IQTaxi", String.format(Locale.US, "driver %d : %s: ", i, conf_data[i]));
                                        if (!conf_data[i].isEmpty()) {
                                            String[] data = conf_data[i].split("~");

                                            if (data.length > 0) {

                                                Driver driver = new Driver(data[0], data[1], data[2], data[3], data[4]);
                                                drivers.add(driver);

                                            }
                                        }
                                    }
                                    // Dismissed only on an "OK" reply. The other branch reaches
                                    // CreateGenerigDialog, which dismisses it as well.
                                    MapContainerFragment.loader.dismiss();
                                    if (drivers.size() > 0) {
                                        String taxis_list = "";
                                        String[] strings = new String[drivers.size()];
                                        for (int i = 0; i < 1; i++) {
                                            Driver driver = drivers.get(i);
                                            taxis_list = String.format(Locale.US, "%s", driver.getTaxi_num());

                                        }
                                        strings[0] = taxis_list;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        View layout = LayoutInflater.from(getContext()).inflate(R.layout.custom_alert_standard, null);
                                        builder.setView(layout);
                                        TextView title = (TextView) layout.findViewById(R.id.title);
                                        title.setText(getContext().getString(R.string.select_driver_to_contact));
                                        TextView intent_dialog_msg = (TextView) layout.findViewById(R.id.msg);

                                        intent_dialog_msg.setText(taxis_list);
                                        intent_dialog_msg.setGravity(Gravity.CENTER);

                                        // Tapping the first driver's taxi number sends the message
                                        // and closes the calls screen.
                                        intent_dialog_msg.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Log.i("IQTaxi", String.format(Locale.US, "callid: %s id: %s taxino: %s", call.getCallID(), drivers.get(0).getId(), drivers.get(0).getTaxi_num()));
                                                // On this path the message is addressed with the
                                                // taxi number parsed from the text reply.
                                                MapContainerFragment.send_message_to_driver(drivers.get(0).getTaxi_num(), call.getCallID(), "1");
                                                ((Activity) getContext()).finish();
                                            }
                                        });

                                        Button dialog_cancel = (Button) layout.findViewById(R.id.cancelTaxiNegativeButton);
                                        Button dialog_ok = (Button) layout.findViewById(R.id.cancelTaxiPositiveButton);
                                        dialog_ok.setText(getContext().getResources().getText(R.string.ok));
                                        dialog_cancel.setText(getContext().getResources().getString(R.string.Cancel));

                                        final AlertDialog alert = builder.create();
                                        dialog_ok.setVisibility(View.GONE);
                                        dialog_cancel.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();

                                            }
                                        });
                                        alert.show();
                                    } else {
                                        // An "OK" reply without driver lines counts as no driver.
                                        CreateGenerigDialog();
                                    }
                                } else {
                                    // A reply without "OK" also counts as no driver.
                                    CreateGenerigDialog();
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // error
                                Log.i("IQTaxi", "post response error: " + error);
                                MapContainerFragment.loader.dismiss();
                                Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        });

                        // Added to the new queue created at the start of this click.
                        postRequest.setShouldCache(false);
                        queue_request.add(postRequest);
                    }
                }
            }
        });

        // When contact is disabled the button keeps its space but is hidden. Pay and rate below
        // are removed from the layout with GONE.
        if (!ServerSettingHandler.contactDriverEnabled(getContext()))
            call_row_contact_driver.setVisibility(View.INVISIBLE);
        else
            call_row_contact_driver.setVisibility(View.VISIBLE);

        // Server settings decide whether paying is offered at all. The pay button's enabled state
        // was set earlier from the payment status and price.
        if (!ServerSettingHandler.paymentEnabled(getContext())) {
            call_row_pay_call.setVisibility(View.GONE);
        } else {
            call_row_pay_call.setVisibility(View.VISIBLE);
            call_price.setVisibility(View.VISIBLE);
        }

        // Disabling ratings removes both the rate button and the rating text.
        if (!ServerSettingHandler.ratingEnabled(getContext())) {
            call_row_rate_call.setVisibility(View.GONE);
            call_rating.setVisibility(View.GONE);
        } else {
            call_row_rate_call.setVisibility(View.VISIBLE);
            call_rating.setVisibility(View.VISIBLE);
        }

        // Tags the row view with its current position. A recycled view is tagged again on each
        // bind, so the tag always names the row it now shows.
        row_view.setTag("call_row_" + position);
        return row_view;
    }

    /**
     * Puts this call's pickup into the stored call data, clears the taxis and appointment flags,
     * and opens MapActivity with "change_to_wait" set to "yes". Only the pickup is reused: the
     * note and destination are cleared and one taxi and one passenger are set.
     */
    public void repeat_call_function(Call call) {
        // GeoX is the longitude and GeoY the latitude, the same pairing the favorite-place handler
        // uses for its LatLng.
        int callLongitudeInt = coordinatesFromStringToInt(call.getGeoX());
        int callLatitudeInt = coordinatesFromStringToInt(call.getGeoY());

        // Taxi data saved through CallDataHandler, with the coordinates as scaled integers and the
        // road number as text.
        JSONObject taxi_info = new JSONObject();
        try {
            taxi_info.put("pick_up_address", call.getRoadName());
            taxi_info.put("pick_up_city", call.getMunicipality());
            // The note and the destination are cleared, so a repeated call carries neither.
            taxi_info.put("note", "");
            taxi_info.put("pick_up_long", callLongitudeInt);
            taxi_info.put("pick_up_lat", callLatitudeInt);
            taxi_info.put("taxis_num", "1");
            taxi_info.put("pass_num", "1");
            taxi_info.put("destination", "");
            // The road number is stored as text. toString needs a non-null road number.
            taxi_info.put("adjusted_address_num", call.getRoadNo().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Saved whenever at least one field went in, which includes a JSONException partway
        // through the puts.
        if (taxi_info.length() != 0) {
            CallDataHandler.save_call_taxi_data(getContext(), taxi_info);
            CallDataHandler.save_pick_up_address(getContext(), call.getRoadName());
            CallDataHandler.save_pick_up_city(getContext(), call.getMunicipality());
            CallDataHandler.save_pick_up_long_int(getContext(), callLongitudeInt);
            CallDataHandler.save_pick_up_lat_int(getContext(), callLatitudeInt);
        }

        Log.i("IQTaxi", "Place call clicked");
        // Two separate apply() calls write false to both flags before MapActivity starts.
        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
        shared_preferences.edit().putBoolean("is_appointment", false).apply();

        // MapActivity reads "change_to_wait" from the intent. The value here is the text "yes".
        Intent r_intent = new Intent(getContext(), MapActivity.class);
        r_intent.putExtra("change_to_wait", "yes");
        getContext().startActivity(r_intent);

        // Toggles the side bar after starting MapActivity.
        NavigationDrawerFragment.change_visibility_side_bar();

        Log.i("IQTaxi", "repeat call: get_taxis_flag");
    }

    /**
     * Converts a coordinate string to an int holding millionths of a degree. A comma decimal
     * separator is first replaced by a point, so "12,5" and "12.5" both give 12.5 * 10^6 =
     * 12500000. The cast drops any fraction toward zero, and a string that is not a number throws
     * NumberFormatException.
     */
    private int coordinatesFromStringToInt(String coordinateString) {
        return  (int) (Double.valueOf(coordinateString.replace(",", ".")) * Math.pow(10, 6));
    }

    /**
     * Starts the payment lookup for one call. GetCallDetailsTask is created with this adapter as
     * its listener and runs with the profile token and the call id. Its result comes back through
     * GetCallDetailsTaskCompleted, GetCallDetailsTaskCompletedNewApi or
     * GetCallDetailsTaskFailedWithError.
     */
    private void get_details (String callID) {
        this.get_call_details_task = new GetCallDetailsTask(this);
        // The last argument is passed as an empty string.
        this.get_call_details_task.executeWithToken(getContext(), UserProfileHandler.token(getContext()), callID, "");
    }

    /**
     * Old-API result of get_details. More than one entry in "callInfo" opens a chooser labelled
     * "Call: 0", "Call: 1" and so on, and the tapped entry goes to pay. A single entry goes to pay
     * directly. An empty array makes getJSONObject(0) throw, and that exception is only logged.
     */
    @Override
    public void GetCallDetailsTaskCompleted(final JSONObject callInfo) {
        Log.i("IQTaxi", "GetCallDetailsTaskCompleted: " + callInfo.toString());

        try {
            // A result without a "callInfo" array throws JSONException, which the outer catch
            // logs.
            final JSONArray finalCallInfo = callInfo.getJSONArray("callInfo");
            // The chooser is shown only when there is more than one call. One call skips it.
            if (finalCallInfo.length() > 1) {

                Log.i("IQTaxi", String.format("GetCallDetailsTaskCompleted (multiple calls): %s", callInfo.toString()));

                // Labels are built from the index alone, so the user picks by position in the
                // list.
                String[] callNames = new String[finalCallInfo.length()];
                for (int i = 0; i < finalCallInfo.length(); i++) {
                    callNames[i] = String.format("Call: %d", i);
                }
                (new AlertDialog.Builder(getContext()))
                        .setTitle(getContext().getString(R.string.select_call_to_pay))
                        .setItems(callNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i("IQTaxi", String.format("Call: %d Clicked", which));
                                try {
                                    pay(finalCallInfo.getJSONObject(which));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(getContext().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                Log.i("IQTaxi", String.format("GetCallDetailsTaskCompleted (one call): %s", callInfo.toString()));
                // With one entry it is paid without asking. With an empty array this line throws
                // and nothing is shown.
                pay(finalCallInfo.getJSONObject(0));
            }
        } catch (JSONException e) {
            // JSON errors end here with only a stack trace, so the user sees nothing.
            e.printStackTrace();
        }
    }

    /**
     * New-API result of get_details. The chooser is shown for any number of entries, even one.
     * Whichever entry is tapped is only logged, and payNew pays the first entry of the array. An
     * empty array shows a dialog with only Cancel.
     */
    @Override
    public void GetCallDetailsTaskCompletedNewApi(CallStatusInfo_Response response) {
        // The array from the typed response. Its length sets the number of chooser items.
        final CallStatusInfo[] finalCallInfo = response.getCallsInfo();
        // Item labels are "Call: 0", "Call: 1" and so on, built from the index.
        String[] callNames = new String[finalCallInfo.length];
        for (int i = 0; i < finalCallInfo.length; i++) {
            callNames[i] = String.format("Call: %d", i);
        }
        (new AlertDialog.Builder(getContext()))
                .setTitle(getContext().getString(R.string.select_call_to_pay))
                .setItems(callNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("IQTaxi", String.format("Call: %d Clicked", which));
                        // Passes the whole array to payNew, which reads entry 0.
                        payNew(finalCallInfo);
                    }
                })
                .setNegativeButton(getContext().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * A failed lookup is only logged. No dialog or toast is shown for it.
     */
    @Override
    public void GetCallDetailsTaskFailedWithError(String err_msg) {
        Log.i("IQTaxi", "GetCallDetailsTaskFailedWithError: " + err_msg);
    }

    /**
     * Shows the loader and asks Service.checkPaymentInfo for the payment page of this call, using
     * CallID, Latitude and Longitude from the call JSON; optInt gives 0 for a missing key. A reply
     * with a non-empty URL and a cost above 0 opens PaymentsWebView full screen. Any other reply,
     * and any failure, only dismisses the loader.
     */
    private void PerformPayment(JSONObject callInfo) {
        MapContainerFragment.loader.setTitle(getContext().getResources().getString(R.string.sending_request));
        MapContainerFragment.loader.setMessage("");
        MapContainerFragment.loader.show();

        // Kept final so that the listener can hand the same id to the payment fragment.
        final int callid = callInfo.optInt("CallID");


        // Latitude and Longitude are passed as the integers found in the call JSON.
        Service.checkPaymentInfo(getContext(), callid, callInfo.optInt("Latitude"), callInfo.optInt("Longitude"), new OnResultReadyListener<ClientPaymentInfo>() {
            @Override
            public void onResultReady(ClientPaymentInfo response, int statusCode, int errorCode) {
                // The loader is closed before anything else, whether or not the page opens.
                MapContainerFragment.loader.dismiss();
                // The payment page opens only for a non-null reply with a non-empty URL and a
                // positive cost.
                if (response != null && response.getPaymentsURL().length() > 0 && response.getCost() > 0) {
                    // The URL is stored in a static field of PaymentsWebView before the fragment
                    // is created, so the fragment finds it there once shown.
                    PaymentsWebView.paymentsURL = response.getPaymentsURL();
                    PaymentsWebView fragment = new PaymentsWebView();
                    // The callback only logs the amount and the outcome. The row is not updated
                    // here.
                    fragment.setPerformPayment(true, response.getCost(), callid, new PaymentListener() {
                        @Override
                        public void PaymentResult(PaymentsWebView fragment, boolean success) {
                            Log.i("IQTaxi", "Payment Result : " + fragment.getAmount() + "\t" + success);
                        }
                    });
                    // Full-screen style is set before show, so the fragment opens with it.
                    fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                    fragment.show(custom_context.getFragmentManager(), "presentation_dialog_fragment");
                }
            }

            // A failed check only removes the loader. Returning false passes the error on to the
            // listener's caller.
            @Override
            public boolean onFailure(String stringErrorResponse, String errorResponse, int errorCode) {
                MapContainerFragment.loader.dismiss();
                // false is returned without a message to the user.
                return false;
            }
        });
    }

    /**
     * Decides from the call JSON whether payment can start. A payment_status of 0 goes to
     * PerformPayment when taxiStatus is 3, 254, 8 or 9, and shows taxi_not_picked_up for any other
     * status. Status 1 shows already_paid_call. Any other payment_status does nothing. A missing
     * key throws JSONException, which is logged.
     */
    public void pay (JSONObject callInfo) {

        try {
            // Both values are read with getInt, so a missing or non-numeric key stops here and
            // goes to the catch.
            final Integer paymentStatus = callInfo.getInt("payment_status");
            final Integer taxiStatus = callInfo.getInt("taxiStatus");
            // The switch unboxes paymentStatus. Values other than 0 and 1 match no case and
            // nothing is shown.
            switch (paymentStatus) {
                case 0: //not paid
                    // Only the four listed taxi statuses let an unpaid call go on to payment.
                    if ((taxiStatus != 3) && (taxiStatus != 254) && (taxiStatus != 8) && (taxiStatus != 9))
                        (new AlertDialog.Builder(getContext())).setTitle(getContext().getString(R.string.alert)).setMessage(getContext().getString(R.string.taxi_not_picked_up))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false).create().show();
                    else
                        PerformPayment(callInfo);
                    break;
                // A paid call gets an alert with a plain OK button and nothing else happens.
                case 1: //already paid
                    (new AlertDialog.Builder(getContext())).setTitle(getContext().getString(R.string.alert)).setMessage(getContext().getString(R.string.already_paid_call))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false).create().show();
                    break;
            }
        } catch (JSONException e) {
            // JSON errors are logged only.
            e.printStackTrace();
        }
    }

    /**
     * The new API's pay: the array holds the one call get_details asked for.
     */
    public void payNew (CallStatusInfo[] callStatusInfo) {
        // legacy() turns the typed entry into the JSONObject form that pay reads. Its
        // JSONException is caught and logged.
        try {
            // Only entry 0 is used. An empty array throws ArrayIndexOutOfBoundsException, which
            // this catch does not handle.
            pay(callStatusInfo[0].legacy());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds "label: value" HTML for one row field with the label in bold. In a right-to-left
     * layout the value comes first and the colon leads the label, so label "Price" and value "5"
     * give "<b>Price:</b> 5" left to right and "5 <b>:Price</b>" right to left. Before API 17,
     * which has no layout direction, the left-to-right form is always used.
     */
    private String localized_string(Context context, String label, String description) {
        String final_string;
        // getLayoutDirection exists from API 17 on, so older devices skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration configuration = context.getResources().getConfiguration();
            // The direction comes from the resources' current configuration.
            if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                final_string = String.format(Locale.US, "%s <b>:%s</b>", description, label);
            else
                final_string = String.format(Locale.US, "<b>%s:</b> %s", label, description);
        } else
            final_string = String.format(Locale.US, "<b>%s:</b> %s", label, description);

        // The result is HTML, and the callers pass it through Html.fromHtml.
        return final_string;
    }

    /**
     * Builds the HTML body of the repeat confirmation: the pickup, then the road number when it is
     * not 0, then the destination, one per line with bold labels. Direction is handled as in
     * localized_string, with the value first in right-to-left layouts. The road number is unboxed
     * for the comparison with 0, so it must not be null.
     */
    private String get_repeat_alert_message (Context context, String address, Integer roadno, String destination) {
        String final_string;

        // Layout direction needs API 17. Older devices get the left-to-right text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration configuration = context.getResources().getConfiguration();
            // Right-to-left: each value comes before its bold label, and the colon is placed at
            // the start of the label.
            if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                if (roadno == 0)
                    final_string = String.format(Locale.US, "%s <b>:%s</b> <br/> %s <b>:%s</b>", address, context.getString(R.string.pickup_word), destination, context.getString(R.string.app_destination));
                else
                    final_string = String.format(Locale.US, "%s <b>:%s</b> <br/> %s <b>:%s</b> <br/> %s <b>:%s</b>", address, context.getString(R.string.pickup_word), roadno.toString(), context.getString(R.string.calls_roadno), destination, context.getString(R.string.app_destination));
            else {
                // Left-to-right: the bold label comes first, then its value. A road number of 0
                // drops that line.
                if (roadno == 0)
                    final_string = String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s", context.getString(R.string.pickup_word), address, context.getString(R.string.app_destination), destination);
                else
                    final_string = String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s <br/>  <b>%s:</b> %s", context.getString(R.string.pickup_word), address, context.getString(R.string.calls_roadno), roadno.toString(), context.getString(R.string.app_destination), destination);
            }
        } else {
            // Same left-to-right text on devices without layout direction support.
            if (roadno == 0)
                final_string = String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s", context.getString(R.string.pickup_word), address, context.getString(R.string.app_destination), destination);
            else
                final_string = String.format(Locale.US, "<b>%s:</b> %s <br/> <b>%s:</b> %s <br/>  <b>%s:</b> %s", context.getString(R.string.pickup_word), address, context.getString(R.string.calls_roadno), roadno.toString(), context.getString(R.string.app_destination), destination);
        }

        return final_string;
    }

    /**
     * Saves a mark for one driver: favor_type 10 blocks and 11 favorites. On the new API it sends
     * a MarkDriverRequest through DriversHandler. Otherwise it sends a GET to UserDriverFav.aspx
     * on the given queue, which must not be null on that path. A reply on either path shows
     * dialogForUpdFav, which starts the reload. An empty comment is left out of the request.
     */
    public void update_favorites (int currentDriverId, RequestQueue queue, Integer favor_type, String comments, String alias) {

        // On the new API the queue argument is not used.
        if (Service.isNewAPIAvailable(getContext())) {
            // Defaults to unmarked when no RestrictType has an id equal to favor_type.
            RestrictType restrictType = RestrictType.unmarked;
            // Picks the enum constant whose id equals favor_type. If several matched, the last one
            // would be kept.
            for (RestrictType obj : RestrictType.values()) {
                if (obj.getId() == (favor_type)) {
                    restrictType = obj;
                }
            }

            // Request with the mark type, driver id and alias. The comment is added only when it
            // is not empty.
            MarkDriverRequest req = new MarkDriverRequest();
            req.setMarkType(restrictType);
            req.setDriverId(currentDriverId);
            req.setAlias(alias);
            // An empty comment, as the favorite dialog normally sends, is left unset.
            if (comments.length() != 0) {
                req.setComments(comments);
            }

            // A failed call goes to the base listener's onFailure, since none is overridden here.
            DriversHandler.sharedInstance(getContext()).markDriver(req, new OnResultReadyListener<UpdateResponse>() {
                @Override
                public void onResultReady(UpdateResponse response, int statusCode, int errorCode) {
                    // Any result that reaches this listener shows the saved confirmation.
                    dialogForUpdFav();
                }
            });
        } else {
            // Old-API request: "tp" is "upd", "type" carries 10 or 11, and the token, comment and
            // alias are URL-encoded before they go into the query.
            JSONObject update_json = new JSONObject();
            try {
                update_json.put("tp", "upd");
                update_json.put("type", favor_type);
                update_json.put("DriverID", currentDriverId);
                update_json.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                // An empty comment is left out of the query, as on the new API.
                if (comments.length() != 0)
                    update_json.put("cmnt", Uri.encode(comments));
                update_json.put("alias", Uri.encode(alias));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // toString of a JSONObject is never null, so this block always runs.
            if (update_json.toString() != null) {
                String params = JsonParamsToString.convertToString(update_json);
                // The first "&" starts the query with "?", and any spaces left in the joined
                // string become "%20".
                params = params.replaceFirst("&", "?").replace(" ", "%20");

                // This request uses the fixed page UserDriverFav.aspx after the web server
                // address, not the postfix path used by the driver lookups.
                String server_url = ServerSettingHandler.web_server_url(getContext()) + "UserDriverFav.aspx" + params;

                // The reply is expected as JSON. Any JSON reply shows the confirmation without its
                // content being read.
                JsonObjectRequest update_request = new JsonObjectRequest(Request.Method.GET, server_url, null, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                // response

                                dialogForUpdFav();

                            }
                        },
                        new Response.ErrorListener() {
                            // A failed update only prints to standard output, with no dialog or
                            // toast.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // error
                                System.out.println("RESPONS_ERR");
                            }
                        });

                // Caching is off, so the update is always sent to the server.
                update_request.setShouldCache(false);
                queue.add(update_request);
            }
        }
    }

    /**
     * Confirms that a block or favorite was saved. Its OK button calls get_blocked_fav, which
     * reloads the marks and restarts CallsActivity. The bundle built here is attached to a
     * CallsFragment that is not shown, so the extras that reach CallsActivity come from
     * get_blocked_fav.
     */
    private void dialogForUpdFav(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialog_layout = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.custom_alert_standard, null);
        builder.setView(dialog_layout);
        TextView alert_title = (TextView) dialog_layout.findViewById(R.id.title);
        alert_title.setText(R.string.alert);
        TextView intent_dialog_msg = (TextView) dialog_layout.findViewById(R.id.msg);
        intent_dialog_msg.setText(getContext().getResources().getString(R.string.saved_fav_block_confirm));
        intent_dialog_msg.setGravity(Gravity.CENTER);
        Button dialog_cancel = (Button) dialog_layout.findViewById(R.id.cancelTaxiNegativeButton);
        Button dialog_ok = (Button) dialog_layout.findViewById(R.id.cancelTaxiPositiveButton);
        dialog_ok.setText(getContext().getResources().getText(R.string.ok));
        dialog_cancel.setVisibility(View.GONE);

        final AlertDialog alert = builder.create();
        // The confirmation can be closed only through OK, which also starts the reload.
        dialog_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The bundle carries the adapter's current lists, including driver_ids and
                // driver_ids_blocked, which are null until a reload has run.
                CallsFragment fragment = new CallsFragment();
                Bundle args = new Bundle();
                args.putStringArrayList("fav", favorites_taxis);
                args.putStringArrayList("block", blocked_taxis);
                args.putStringArrayList("full_block", blocked);
                args.putStringArrayList("full_fav", favorites);
                args.putIntegerArrayList("favorite_drivers", driver_ids);
                args.putIntegerArrayList("blocked_drivers", driver_ids_blocked);
                args.putStringArrayList("fav_alias", alias_fav);
                args.putStringArrayList("block_alias", alias_blocked);
                fragment.setArguments(args);
                // The reload starts before the dialog closes. Its callback finishes the activity
                // and starts CallsActivity again.
                get_blocked_fav();
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Reloads the user's marked drivers and restarts the calls screen with them. Type 10 entries
     * fill the blocked lists and type 11 entries the favorite lists, while other types are
     * skipped. When done it finishes the current activity and starts CallsActivity with the lists
     * as extras under "fav", "block", "full_fav", "full_block", "favorite_drivers",
     * "blocked_drivers", "fav_alias" and "block_alias".
     */
    public void get_blocked_fav() {
        // The new API returns typed MarkedDriverInfo records. The old API returns JSON from
        // UserDriverFav.aspx.
        if (Service.isNewAPIAvailable(getContext())) {
            DriversHandler.sharedInstance(getContext()).getMarkedDrivers(new OnResultReadyListener<MarkedDrivers_Response>() {
                @Override
                public void onResultReady(MarkedDrivers_Response response, int statusCode, int errorCode) {
                    // A non-empty reply rebuilds all eight lists from scratch before filling them,
                    // so earlier entries are dropped.
                    if (response.getDrivers().length > 0) {
                        blocked_taxis = new ArrayList<>();
                        driver_ids_blocked = new ArrayList<>();

                        favorites_taxis = new ArrayList<>();
                        driver_ids = new ArrayList<>();

                        favorites = new ArrayList<>();
                        blocked = new ArrayList<>();

                        alias_blocked = new ArrayList<>();
                        alias_fav = new ArrayList<>();
                        // One record can go to the blocked lists, the favorite lists or neither,
                        // depending on its mark type id.
                        for (MarkedDriverInfo info : response.getDrivers()) {
                            // Blocked driver: taxi number with shift, bare taxi number, driver id
                            // and alias are appended at the same index in their four lists.
                            if (info.getMarkType().getId() == 10) {
                                String taxi_plus_shift;
                                int taxi_number = info.getTaxiNo();
                                int driverId = info.getDriverId();
                                String shift = info.getTaxiShift();
                                // A shift of a single space counts as no shift. Taxi 123 with
                                // shift "A" becomes "123A", and with shift " " becomes "123".
                                if (!shift.equalsIgnoreCase(" "))
                                    taxi_plus_shift = taxi_number + shift;
                                else
                                    taxi_plus_shift = String.valueOf(taxi_number);

                                blocked.add(taxi_plus_shift);
                                blocked_taxis.add(String.valueOf(taxi_number));
                                driver_ids_blocked.add(driverId);

                                String alias = info.getAlias();
                                alias_blocked.add(alias);

                            }
                            // Favorite driver: the same four values go to the favorite lists.
                            if (info.getMarkType().getId() == 11) {
                                String taxi_plus_shift;
                                int taxi_number = info.getTaxiNo();
                                int driverId = info.getDriverId();
                                String shift = info.getTaxiShift();
                                if (!shift.equalsIgnoreCase(" "))
                                    taxi_plus_shift = taxi_number + shift;
                                else
                                    taxi_plus_shift = String.valueOf(taxi_number);

                                favorites.add(taxi_plus_shift);
                                favorites_taxis.add(String.valueOf(taxi_number));
                                driver_ids.add(driverId);

                                String alias = info.getAlias();
                                alias_fav.add(alias);
                            }
                        }
                    } else {
                        // An empty reply still replaces every list with an empty one, so the
                        // restarted screen shows no marks.
                        blocked_taxis = new ArrayList<>();
                        driver_ids_blocked = new ArrayList<>();

                        favorites_taxis = new ArrayList<>();
                        driver_ids = new ArrayList<>();

                        favorites = new ArrayList<>();
                        blocked = new ArrayList<>();

                        alias_fav = new ArrayList<>();
                        alias_blocked = new ArrayList<>();
                    }
                    // This fragment is not shown. The same bundle goes to CallsActivity below as
                    // extras.
                    CallsFragment fragment = new CallsFragment();
                    Bundle args = new Bundle();
                    args.putStringArrayList("fav", favorites_taxis);
                    args.putStringArrayList("block", blocked_taxis);
                    args.putStringArrayList("full_block", blocked);
                    args.putStringArrayList("full_fav", favorites);
                    args.putIntegerArrayList("favorite_drivers", driver_ids);
                    args.putIntegerArrayList("blocked_drivers", driver_ids_blocked);
                    args.putStringArrayList("fav_alias", alias_fav);
                    args.putStringArrayList("block_alias", alias_blocked);
                    fragment.setArguments(args);
                    ((Activity) getContext()).finish();
                    // The activity finishes first and is then started again with the new lists, so
                    // the calls screen is rebuilt with the current marks.
                    Intent callActivity_intent = new Intent(getContext(), CallsActivity.class);
                    callActivity_intent.putExtras(args);
                    // startActivity goes through the adapter's context, the Activity that was just
                    // told to finish.
                    getContext().startActivity(callActivity_intent);
                }

                // A failed reload logs the error and shows a toast. The current screen stays open.
                @Override
                public boolean onFailure(String stringErrorResponse, String errorResponse, int errorCode) {
                    Log.i("IQTaxi", "Error Response: " + errorResponse);
                    // This toast uses fixed English text instead of the something_went_wrong
                    // resource used elsewhere.
                    Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();

                    return super.onFailure(stringErrorResponse, errorResponse, errorCode);
                }
            });
        } else {
            // Old-API request: "tp" is "get" with the URL-encoded token.
            JSONObject json = new JSONObject();
            try {
                json.put("tp", "get");
                json.put("token", Uri.encode(UserProfileHandler.token(getContext())));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (json.toString() != null) {
                String params = JsonParamsToString.convertToString(json);
                // As in the other requests, the first "&" becomes "?" to start the query.
                params = params.replaceFirst("&", "?");

                // Same page as update_favorites, with "get" instead of "upd".
                String server_url = ServerSettingHandler.web_server_url(getContext()) + "UserDriverFav.aspx" + params;

                // The reply is JSON carrying "error_code" and a "drivers" array.
                JsonObjectRequest get_request = new JsonObjectRequest(Request.Method.GET, server_url, null, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                Log.i("IQTaxi", "Response of Call_Results: " + response);
                                try {
                                    // Only error_code 0 rebuilds the lists and restarts the
                                    // screen. Any other code shows a toast.
                                    if (response.getInt("error_code") == 0) {
                                        // These four lists are reset before the drivers are read,
                                        // so an empty "drivers" array leaves them empty.
                                        blocked = new ArrayList<String>();
                                        favorites = new ArrayList<String>();
                                        alias_blocked = new ArrayList<String>();
                                        alias_fav = new ArrayList<String>();
                                        // A missing "drivers" array throws JSONException, which
                                        // shows the toast in the catch.
                                        if (response.getJSONArray("drivers").length() > 0) {
                                            JSONArray drivers;

                                            drivers = response.getJSONArray("drivers");

                                            blocked_taxis = new ArrayList<String>();
                                            driver_ids_blocked = new ArrayList<Integer>();

                                            favorites_taxis = new ArrayList<String>();
                                            driver_ids = new ArrayList<Integer>();

                                            String taxi_plus_shift;
                                            // Each entry is filed by its restrict_type, 10 for
                                            // blocked and 11 for favorite, and any other value is
                                            // skipped.
                                            for (int i = 0; i < drivers.length(); i++) {
                                                // Blocked entry: TaxiNo, DriverID, TaxiShift and
                                                // alias are all read with strict getters, so a
                                                // missing key throws and ends in the toast.
                                                if (drivers.getJSONObject(i).getInt("restrict_type") == 10) {
                                                    int taxi_number = drivers.getJSONObject(i).getInt("TaxiNo");
                                                    int driverId = drivers.getJSONObject(i).getInt("DriverID");
                                                    String shift = drivers.getJSONObject(i).getString("TaxiShift");
                                                    if (!shift.equalsIgnoreCase(" "))
                                                        taxi_plus_shift = taxi_number + shift;
                                                    else
                                                        taxi_plus_shift = String.valueOf(taxi_number);

                                                    blocked.add(taxi_plus_shift);
                                                    blocked_taxis.add(String.valueOf(taxi_number));
                                                    driver_ids_blocked.add(driverId);

                                                    String alias = drivers.getJSONObject(i).getString("alias");
                                                    alias_blocked.add(alias);

                                                }
                                                // Favorite entry: the same fields go to the favorite
                                                // lists, at matching indexes.
                                                if (drivers.getJSONObject(i).getInt("restrict_type") == 11) {
                                                    int taxi_number = drivers.getJSONObject(i).getInt("TaxiNo");
                                                    int driverId = drivers.getJSONObject(i).getInt("DriverID");
                                                    String shift = drivers.getJSONObject(i).getString("TaxiShift");
                                                    if (!shift.equalsIgnoreCase(" "))
                                                        taxi_plus_shift = taxi_number + shift;
                                                    else
                                                        taxi_plus_shift = String.valueOf(taxi_number);

                                                    favorites.add(taxi_plus_shift);
                                                    favorites_taxis.add(String.valueOf(taxi_number));
                                                    driver_ids.add(driverId);

                                                    String alias = drivers.getJSONObject(i).getString("alias");
                                                    alias_fav.add(alias);
                                                }
                                            }
                                        } else {
                                            // No drivers: the id and bare-number lists are
                                            // replaced with empty ones as well.
                                            blocked_taxis = new ArrayList<String>();
                                            driver_ids_blocked = new ArrayList<Integer>();

                                            favorites_taxis = new ArrayList<String>();
                                            driver_ids = new ArrayList<Integer>();

                                        }
                                        // Same restart as on the new API: the current activity
                                        // finishes and CallsActivity starts with the reloaded
                                        // lists.
                                        CallsFragment fragment = new CallsFragment();
                                        Bundle args = new Bundle();
                                        args.putStringArrayList("fav", favorites_taxis);
                                        args.putStringArrayList("block", blocked_taxis);
                                        args.putStringArrayList("full_block", blocked);
                                        args.putStringArrayList("full_fav", favorites);
                                        args.putIntegerArrayList("favorite_drivers", driver_ids);
                                        args.putIntegerArrayList("blocked_drivers", driver_ids_blocked);
                                        args.putStringArrayList("fav_alias", alias_fav);
                                        args.putStringArrayList("block_alias", alias_blocked);
                                        fragment.setArguments(args);
                                        ((Activity) getContext()).finish();
                                        // The bundle keys match those used in dialogForUpdFav and
                                        // on the new-API path.
                                        Intent callActivity_intent = new Intent(getContext(), CallsActivity.class);
                                        callActivity_intent.putExtras(args);
                                        getContext().startActivity(callActivity_intent);
                                    } else {
                                        // A non-zero error_code is logged and shown as a toast.
                                        // The lists stay as they were.
                                        Log.i("IQTaxi", getContext().getResources().getString(R.string.something_went_wrong));
                                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e1) {
                                    // Any missing key or bad type in the reply ends here with a
                                    // toast.
                                    e1.printStackTrace();
                                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            // A network error shows a toast and leaves the current screen as it
                            // is.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // error
                                Log.i("IQTaxi", "Error Response: " + error);
                                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        });

                // Caching is off, so the reload always reads the current marks.
                get_request.setShouldCache(false);
                // The old-API reload uses blocked_request, which the first getView creates and
                // starts.
                blocked_request.add(get_request);
            }
        }
    }

    /**
     * Rounds value to the given number of decimal places by scaling, rounding half up with
     * Math.round, and scaling back. With value 4.36 and places 1: 4.36 * 10 = 43.6, which rounds
     * to 44, and 44 / 10 = 4.4. With 4.25 the scaled 42.5 rounds up to 43, giving 4.3.
     */
    private static double roundAvoid(double value, int places) {
        // The scale is a power of ten, such as 10 for one place or 100 for two.
        double scale = Math.pow(10, places);
        // Math.round returns a long, which is cast back to double before the division so that the
        // result keeps its fraction.
        return (double) Math.round(value * scale) / scale;
    }

    /**
     * Closes the shared loader and tells the user that the driver of this call cannot be
     * contacted. The contact paths use it when the lookup fails or finds no driver.
     */
    private void CreateGenerigDialog() {
        MapContainerFragment.loader.dismiss();
        (new AlertDialog.Builder(getContext())).setTitle(getContext().getString(R.string.contact_not_available)).setMessage(getContext().getString(R.string.call_not_available_for_contact))
                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false).create().show();
    }
}
