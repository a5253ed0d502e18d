/*
 * Shows the fare for a taxi call and takes a card payment through the Braintree Drop-in UI.
 * onCreateView parses the call_details argument into a total. A non-zero total is itemised as HTML
 * in the WebView summary. A zero total opens the manual view, where the user types an amount and
 * picks a tip percentage from radio buttons built from the server's tip list; toggleManual_Payment
 * shows one of the two areas at a time. Pay starts a chain that ends in an alert which dismisses
 * the dialog: GetBraintreeIDTask fetches a client token, the Drop-in activity returns a nonce to
 * onActivityResult, and BraintreePerformPaymentTask posts the nonce with the call ids and
 * pay_ammount.
 */
package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.braintreepayments.api.PaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import interfaces.BraintreePerformPaymentIF;
import interfaces.GetBraintreeIDIF;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.BraintreePerformPaymentTask;
import tasks.GetBraintreeIDTask;

/**
 * Acts as the callback for both network tasks it starts, so each task reports back into the
 * matching methods further down.
 */
public class PayDialogFragment extends DialogFragment implements GetBraintreeIDIF, BraintreePerformPaymentIF {

    View rootView;
    Button pay_button,edit_payment_button, cancel_payment_button;
    RadioGroup tip_radio_group;
    ArrayList<String> tips;
    EditText pay_amount;
    TextView detailed_payment, manual_input_title, summary_title, select_tip;
    WebView detailed_payment_webview;
    /**
     * Parsed from the call_details argument string in onCreateView; read for the amounts,
     * Currency, and the driverID, custID and CallID sent with the payment.
     */
    JSONObject call_details;


    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applied on every resume so the dialog window stays centred on screen.
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    // Payment Activity Result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("IQTaxi", "onActivityResult PayDialogFragment");

        // The request code is not checked, so any RESULT_OK result is handled as the Drop-in
        // result started with code 3, and its nonce extra is read and sent on. A cancelled Drop-in
        // does nothing and leaves the dialog open.
        if (resultCode == Activity.RESULT_OK) {
            PaymentMethodNonce nonce = data.getParcelableExtra(
                    "com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE"
            );
            String strNonce = nonce.getNonce();
            postNonceToServer(strNonce);
        }

    }



    /**
     * Total to charge, shared by the whole flow: set from the call details in onCreateView,
     * replaced by the manual total on manual OK, checked against zero by the pay button and sent
     * as a float by postNonceToServer.
     */
    double pay_ammount;
    public void postNonceToServer(String nonce) {
        // Send the nonce to the server.

        Log.i("IQTaxi", "postNonceToServer: " + nonce);

        // A new task is made for each nonce; its answer arrives in
        // BraintreePerformPaymentTaskCompleted or BraintreePerformPaymentTaskFailedWithError.
        braintree_perform_payment_task = new BraintreePerformPaymentTask(this);
        try {
            // The last string argument is passed empty. A missing driverID, custID or CallID
            // throws JSONException, which is only logged, so no payment request is sent.
            braintree_perform_payment_task.executeWithToken(getActivity(), nonce, call_details.getString("driverID"),call_details.getString("custID"),call_details.getString("CallID"), "", (float)pay_ammount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The manual entry area and the payment summary area; toggleManual_Payment makes one of the
     * two scroll views visible and hides the other.
     */
    ScrollView manual_input_scroll;
    ScrollView summary_payment_scroll;
    LinearLayout manual_input_linear;
    LinearLayout summary_payment_linear;
    Button manual_ok_button,manual_cancel_button;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        try {

             rootView = inflater.inflate(R.layout.dialog_fragment_pay, container, false);
             manual_input_scroll = (ScrollView) rootView.findViewById(R.id.manual_input_scroll);
             summary_payment_scroll = (ScrollView) rootView.findViewById(R.id.summary_payment_scroll);
            manual_input_linear = (LinearLayout)rootView.findViewById(R.id.manual_input_linear);
            summary_payment_linear = (LinearLayout)rootView.findViewById(R.id.summary_payment_linear);
            manual_input_title = (TextView) rootView.findViewById(R.id.manual_input_title);
            summary_title = (TextView) rootView.findViewById(R.id.summary_title) ;
            select_tip = (TextView)rootView.findViewById(R.id.select_tip);
            detailed_payment = (TextView) rootView.findViewById(R.id.detailed_payment);
            detailed_payment_webview = (WebView) rootView.findViewById(R.id.detailed_payment_webview);
             pay_amount = (EditText) rootView.findViewById(R.id.pay_amount);

             tip_radio_group = (RadioGroup) rootView.findViewById(R.id.pay_tip_radio_group);
             manual_ok_button = (Button) rootView.findViewById(R.id.manual_ok_button);
             manual_cancel_button = (Button) rootView.findViewById(R.id.manual_cancel_button);

             pay_button = (Button) rootView.findViewById(R.id.pay_button);

             edit_payment_button = (Button)rootView.findViewById(R.id.edit_payment_button);
             cancel_payment_button = (Button)rootView.findViewById(R.id.cancel_payment_button);

            // The summary is loaded from an HTML string, not a URL, and the cache is cleared each
            // time the view is created.
            detailed_payment_webview.getSettings().setJavaScriptEnabled(true);
            detailed_payment_webview.setClickable(true);
            detailed_payment_webview.setFocusableInTouchMode(true);
            detailed_payment_webview.setHorizontalScrollBarEnabled(false);
            detailed_payment_webview.setVerticalScrollBarEnabled(true);
            detailed_payment_webview.clearCache(true);
            detailed_payment_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            detailed_payment_webview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Disallow the touch request for parent scroll on touch of child view
                    detailed_payment_webview.getParent().requestDisallowInterceptTouchEvent(true);
                    // Returning false leaves the event to the WebView itself, so it still scrolls
                    // its own content.
                    return false;
                }
            });

             // All five amount keys must be present. A missing key throws JSONException into the
             // outer catch, which skips every step below, including the button listeners, and
             // returns the view as far as it was set up.
             call_details = new JSONObject(getArguments().getString("call_details"));
            pay_ammount = 0;
             double amount = call_details.getDouble("Amount");
            double extras = call_details.getDouble("Extras");
            double tip = call_details.getDouble("Tips");
            double wait = call_details.getDouble("Wait");
            double taxes = call_details.getDouble("taxes");

            // Worked example: Amount 10, Extras 2, Tips 0, Wait 1 and taxes 0.5 give 13.5, shown
            // as 13.50 followed by the Currency value. %.2f uses the default locale, so the
            // separator may be a comma.
            pay_ammount = amount+extras+tip+wait+taxes;
            String total_str = String.format("%.2f", pay_ammount) + " " + call_details.getString("Currency");


            // Only an exact total of 0 opens the manual view; any other value shows the itemised
            // summary.
            if (pay_ammount == 0)
            {
                // nothing to pay yet, let the user enter the amount
                toggleManual_Payment(0);
            }
            else {
                // Each part goes on its own line, with </br> as the break and the total in blue at
                // the end; the manual OK handler builds the same layout with only amount and tip.
                String summary = getString(R.string.amount) + ": " + String.format("%.2f",  amount);
                summary += "</br>" + getString(R.string.extras) + ": " + String.format("%.2f", extras);
                summary += "</br>" + getString(R.string.wait) + ": " + String.format("%.2f",  wait);
                summary += "</br>" + getString(R.string.taxes) + ": " + String.format("%.2f",  taxes);
                summary += "</br>" + getString(R.string.tip) + ": " + String.format("%.2f",  tip);
                summary += "</br>";
                String html_code = "<html><body style='font-size:large; font-weight: normal;'>" + summary
                        + "</br><span style='color:#0067FF;'>" + getString(R.string.total_amount) + ": " + total_str + "</span></body></html>";

                // A null base URL makes the WebView render the HTML from the string itself.
                detailed_payment_webview.loadDataWithBaseURL(null, html_code, "text/html; charset=UTF-8", "UTF-8", null);
                toggleManual_Payment(1);
            }

            Log.i("IQTaxi", "PayDialogFragment call_details: " + call_details.toString());
            // The transparent window background means only the layout's own drawing shows, and a
            // tap outside the dialog cancels it.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(true);


            // Tip labels come from the stored server settings. A null or empty array leaves tips
            // empty, so no tip buttons are added and manual OK applies no tip.
            JSONArray tips_array = ServerSettingHandler.tipsArray(getActivity());
             tips = new ArrayList<>();
            if (tips_array != null && tips_array.length() > 0)
            {
                for (int i=0; i<tips_array.length(); i++)
                {
                    try {
                        tips.add(tips_array.getString(i));
                    } catch (JSONException e) {
                        // An entry that cannot be read as a string is kept as an empty placeholder
                        // so later entries keep their index, which becomes their radio button id;
                        // the button loop below skips it.
                        tips.add("");
                        e.printStackTrace();
                    }
                }
            }

            //the setMargins function uses only px, which getDimension already gives
            Resources r = getResources();
            int padding = (int) r.getDimension(R.dimen.activity_horizontal_margin);
            // The 0% button is added only when at least one tip exists.
            if (tips.size() > 0 )
            {
                RadioButton no_tip_button = new RadioButton(getActivity());
                // The zero tip button takes the id after the last tip index, so it cannot clash with
                // the tip indexes used as ids below (-1 would make the group give it one that can).
                no_tip_button.setId(tips.size());
                no_tip_button.setText("0%");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(padding,0,0,0);
                no_tip_button.setLayoutParams(params);
                tip_radio_group.addView(no_tip_button);
                // This check does not last. Checking the first tip button below unchecks this one,
                // since a RadioGroup keeps one checked child, so the first non-empty tip is the
                // default.
                no_tip_button.setChecked(true);
            }
            Boolean first_button_clicked = false;
            for (int i=0; i<tips.size(); i++) {
                if (tips.get(i).equals(""))
                {
                    continue;
                }
                RadioButton button = new RadioButton(getActivity());
                // The id is the tip's index in tips, so the third tip gets id 2; findViewById on
                // the group maps a checked id back to its button.
                button.setId(i);
                button.setText(tips.get(i));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(padding,0,0,0);
                button.setLayoutParams(params);

                tip_radio_group.addView(button);
                if (!first_button_clicked) {
                    button.setChecked(true);
                    first_button_clicked = true;
                }
            }
            // Only logs the selection; the chosen tip is read from the group when manual OK is
            // pressed.
            tip_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    Log.i("IQTaxi", "Radio clicked:"+checkedId);
                    RadioButton checked_radio_button = group.findViewById(checkedId);
                    Log.i("IQTaxi", checked_radio_button.getText().toString());
                }
            });




            pay_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("IQTaxi", "pay_button_clicked");
                    // A zero total ends the click without contacting the server; a manual entry of
                    // 0 also leaves the total at 0.
                    if (pay_ammount == 0)
                    {
                        return;
                    }
                    // Starts the payment chain; nothing else happens until the token task reports
                    // back.
                    GetBrainTreeID();
                }
            });
            edit_payment_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the manual entry view; the summary HTML stays loaded, so cancel can
                    // show it again.
                    toggleManual_Payment(0);
                }
            });

            cancel_payment_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });

            manual_ok_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("IQTaxi", "manual ok clicked");
                    // An entry with no digit (empty, or a lone ".") shows a non-cancelable alert
                    // and keeps the manual view open.
                    if (!pay_amount.getText().toString().matches(".*\\d.*"))
                    {
                        final AlertDialog ad = new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.enter_cost_of_call))
                                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //dont dismiss if there is no input in pay amount textbox
                                    }
                                }).setCancelable(false).create();
                        ad.show();
                    }
                    else
                    {
                        // Past the digit check, the text is parsed in the form Float.parseFloat
                        // accepts, with a dot as separator.
                        float d_payment = Float.parseFloat(pay_amount.getText().toString());
                        float tip = 0;
                        if (tips.size() > 0) {
                            // Reads the checked button's label and strips the percent sign to get
                            // a fraction: 10% gives 10, then 0.1, and the 0% button gives 0.
                            RadioButton checked_radio_button = tip_radio_group.findViewById(tip_radio_group.getCheckedRadioButtonId());
                            tip = Float.parseFloat(checked_radio_button.getText().toString().replace("%", ""));
                            tip = tip / 100;
                            Log.i("IQTaxi", String.format("tip: %f", tip));
                            // Logs the same value once in the default locale and once in
                            // Locale.US.
                            Log.i("IQTaxi", String.format(Locale.US, "tip: %f", tip));
                        }

                        // Worked example: 20 entered with 10% selected gives 20 * 1.1 = 22.0,
                        // shown as 22.00 with a tip line of 2.00. This total replaces pay_ammount
                        // for the pay button.
                        float total = d_payment * (1+tip);
                        pay_ammount = total;
                        String new_total_str = null;
                        try {
                            // If Currency is missing, the string stays null and the summary shows
                            // the word null where the total should be.
                            new_total_str = String.format("%.2f", total) + " " + call_details.getString("Currency");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String summary = getString(R.string.amount) + ": " + String.format("%.2f",  d_payment);
                        summary += "</br>" +  getString(R.string.tip) + ": " + String.format("%.2f",  d_payment*tip);
                        summary += "</br>";
                        String html_code = "<html><body style='font-size:large; font-weight: normal;'>" + summary
                                + "</br><span style='color:#0067FF;'>" + getString(R.string.total_amount) + ": " + new_total_str + "</span></body></html>";
                        detailed_payment_webview.loadDataWithBaseURL(null, html_code, "text/html; charset=UTF-8", "UTF-8", null);
                        toggleManual_Payment(1);
                    }
                }
            });

            manual_cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only Amount is checked, not the full total. With an Amount of 0 the dialog
                    // is dismissed; otherwise the previously loaded summary is shown again.
                    double payment = 0;
                    try {
                     payment = call_details.getDouble("Amount");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (payment == 0)
                    {
                        //can dismiss only if the payment is 0
                        getDialog().dismiss();
                    }
                    else {
                        toggleManual_Payment(1);
                    }
                }
            });



        } catch (JSONException e) {
            e.printStackTrace();
        }
         return rootView;
    }

    /**
     * Values other than 0 and 1 fall through the switch and leave visibility unchanged. INVISIBLE,
     * not GONE, keeps the hidden view's space in the layout.
     */
    private void toggleManual_Payment(int payment_showing_flag)
    {
        //This function hides or shows the parts of the view
        //If the flag is 0 the manual payment input is shown
        //If it is set to 1 the payment summary is shown
        switch (payment_showing_flag)
        {
            case 0:
                summary_payment_scroll.setVisibility(View.INVISIBLE);
                manual_input_scroll.setVisibility(View.VISIBLE);
                break;
            case 1:
                manual_input_scroll.setVisibility(View.INVISIBLE);
                summary_payment_scroll.setVisibility(View.VISIBLE);
                break;
        }
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the enter and exit animation through the attributes of the window the superclass
        // created.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;
        return dialog;
    }

    private GetBraintreeIDTask get_braintree_id_task;
    /**
     * Fetches the Braintree client token with the stored user token; the answer arrives in
     * GetBraintreeIDTaskCompleted or GetBraintreeIDTaskFailedWithError.
     */
    public void GetBrainTreeID()
    {
        Log.i("IQTaxi", "GetBrainTreeID");
        get_braintree_id_task = new GetBraintreeIDTask(this);
        get_braintree_id_task.executeWithToken(getActivity(), UserProfileHandler.token(getActivity()));
    }
    @Override
    public void GetBraintreeIDTaskCompleted(JSONObject response) {
        Log.i("IQTaxi", "GetBraintreeIDTaskCompleted: " + response.toString());
        try {
            //response contains the ClientToken we need to get the required access.
            String clientToken = response.getString("BrainTree_ClientID");
            Log.i("IQTaxi", clientToken);
            // The Drop-in activity's result comes back to onActivityResult as a nonce extra. The
            // request code 3 used below is not compared there.
            PaymentRequest paymentRequest = new PaymentRequest()
                    .clientToken(clientToken);
            //start the Drop-in UI to tokenize the payment method
            startActivityForResult(paymentRequest.getIntent(getActivity()), 3);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void GetBraintreeIDTaskFailedWithError(String errorMessage) {
        // A failure is only logged; the dialog stays open and Pay can be pressed again.
        Log.i("IQTaxi", "GetBraintreeIDTaskFailedWithError: " + errorMessage);
    }

    /********* Braintree Perform Payment Task ***********/
    private BraintreePerformPaymentTask braintree_perform_payment_task;
    @Override
    public void BraintreePerformPaymentTaskCompleted(JSONObject response) {
        Log.i("IQTaxi", "BraintreePerformPaymentTaskCompleted: " + response.toString());
        // The thank-you alert cannot be closed with back or an outside tap, and its OK button
        // dismisses this pay dialog, not just the alert.
        final AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.alert))
                .setMessage(getResources().getString(R.string.payment_thanks))
                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                }).setCancelable(false).create();
        ad.show();
    }

    @Override
    public void BraintreePerformPaymentTaskFailedWithError(String errorMessage) {
        Log.i("IQTaxi", "BraintreePerformPaymentTaskFailedWithError: " + errorMessage);

        // Same as the success path but with the problem message. The dialog closes either way, so
        // the user must reopen it to retry.
        final AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.alert))
                .setMessage(getResources().getString(R.string.payment_problem))
                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                }).setCancelable(false).create();
        ad.show();
    }




}
