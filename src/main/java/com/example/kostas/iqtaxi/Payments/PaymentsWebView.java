/*
 * Shows a dialog whose WebView opens either a card-payment page or a saved-cards page on the
 * payments server, and reports the outcome through PaymentListener. setPerformPayment must run
 * before onCreateView, because the URL is built there from paymentsURL, the amount, the trip id,
 * the access token and the language. A WebViewClient checks each URL the page navigates to for
 * result markers, switches the cancel button on or off and records the result. Complete hands that
 * result to the listener and dismisses the dialog. lastInstance points at the dialog from view
 * creation until Complete or onDismiss clears it.
 */
package com.example.kostas.iqtaxi.Payments;

import PelteVex.Service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.example.kostas.iqtaxi.R;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Dialog that shows the payments WebView.
 */
public class PaymentsWebView extends DialogFragment {

    /**
     * Base address for the payment pages. It starts empty and must be set before the view is
     * created; otherwise the loaded URL begins with just "/Cards/".
     */
    public static String paymentsURL = "";
    View rootView;
    SharedPreferences shared_preferences;
    /**
     * Set at the end of onCreateView and cleared by Complete and onDismiss, so callers get either
     * the open dialog or null.
     */
    private static PaymentsWebView lastInstance;

    public static PaymentsWebView getLastInstance() {
        return lastInstance;
    }

    /**
     * Outcome that Complete hands to the listener. It stays false unless a URL containing
     * "PaymentOK" was seen, and a later error marker sets it back to false.
     */
    private boolean result = false;
    boolean performPayment = false;
    double amount = 0.0;
    int callid = 0;

    public boolean isPerformPayment() {
        return performPayment;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Chooses the page to load: the payment page for amount and callId when performPayment is
     * true, otherwise the card list. The values are read only in onCreateView, so calling this
     * after the view exists changes nothing on screen.
     */
    public void setPerformPayment(boolean performPayment, double amount, int callId, PaymentListener listener) {
        this.performPayment = performPayment;
        this.amount = amount;
        this.callid = callId;
        this.listener = listener;
    }

    Button cancel_but = null;

    PaymentListener listener = null;

    public interface PaymentListener {
        /**
         * Called with true or false from the URL checks as markers appear, and again from Complete
         * with the stored result, so one dialog may report more than once.
         */
        void PaymentResult(PaymentsWebView webView, boolean Result);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        rootView = inflater.inflate(R.layout.dialog_fragment_cards_list, container, false);

        cancel_but = (Button) rootView.findViewById(R.id.presentation_cancel_button);
        cancel_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("IQTaxi", "Cancel Clicked");
                Complete();
            }
        });
        final WebView webView = (WebView) (rootView.findViewById(R.id.presentation_web_view));

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setClickable(true);
        webView.setFocusableInTouchMode(true);
        webView.setHorizontalScrollBarEnabled(false);
        // Clearing the cache, disk files included, makes each opening fetch the pages fresh.
        webView.clearCache(true);

        String server_url = ServerSettingHandler.customer_tutorial_url(getActivity());
        String language = UserProfileHandler.user_language(getActivity());

        if (language == null || language.length() == 0) {
            language = UserProfileHandler.user_language(getActivity());
        }
        // info_url is only written to the log; the page loaded below is built from paymentsURL
        // instead.
        String info_url = server_url + "index.aspx?lang=" + language;
        Log.i("IQTaxi", "info_url: " + info_url);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        String accessToken = null;
        String url;

        // The token comes from Service when its newer API is available, otherwise from the stored
        // user profile.
        if (Service.isNewAPIAvailable(getActivity()))
        {
            accessToken = Service.Access_Token;
        }
        else{
            accessToken = UserProfileHandler.token(getActivity());
        }

        if (performPayment) {

            // The amount is sent as whole hundredths, rounded rather than truncated, so 12.5
            // becomes 1250. Locale.US keeps the %d digits in plain ASCII whatever the device
            // locale.
            url = String.format(Locale.US, "%s/Cards/UserPay?amount=%d&tripID=%d&token=%s&lang=%s", paymentsURL, (int) Math.round(amount * 100), callid, URLEncoder.encode(accessToken), language);
        } else {
            url = String.format(Locale.US, "%s/Cards/UserCards?token=%s&lang=%s", paymentsURL, URLEncoder.encode(accessToken), language);
        }
        webView.loadUrl(url);


        webView.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("IQTaxi", "shouldOverrideUrlLoading: " + url);

                // The checks below are separate ifs, not else-if, so one URL can match more than
                // one of them. A "PaymentOK" URL re-enables cancel and reports success at once.
                if (url.contains("PaymentOK")) {
                    cancel_but.setEnabled(true);
                    result = true;
                    if (listener != null)
                        listener.PaymentResult(PaymentsWebView.this, true);
                }

                if (url.contains("PaymentError")) {
                    cancel_but.setEnabled(true);
                    result = false;
                    if (listener != null)
                        listener.PaymentResult(PaymentsWebView.this, false);
                }


                // A URL containing "UserCardPay" disables cancel until a later OK or error marker
                // turns it back on.
                if (url.contains("UserCardPay")) {
                    cancel_but.setEnabled(false);
                }
                // Any other URL containing "Error" counts as failure: it reports false, shows a
                // "Not Supported" alert and dismisses the dialog directly rather than through
                // Complete.
                if (url.contains("Error") && !url.contains("PaymentError")) {
                    cancel_but.setEnabled(true);
                    result = false;
                    if (listener != null)
                        listener.PaymentResult(PaymentsWebView.this, false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Not Supported");
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    PaymentsWebView.this.getDialog().dismiss();
                }
                // Returning false lets the WebView load every URL itself; the checks above only
                // observe.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i("IQTaxi", "started loading: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("IQTaxi", "finished loading: " + url);
            }
        });
        lastInstance = this;
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the title bar and applies the style's show and hide animations to the dialog
        // window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.dialog_up_down_animation;

        return dialog;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // However the dialog closes, it is no longer the last open instance.
        lastInstance = null;
    }

    /**
     * Reports the stored result, which is false if no "PaymentOK" URL appeared, then clears
     * lastInstance and dismisses. The cancel button calls this.
     */
    public void Complete() {

        if (listener != null)
            listener.PaymentResult(PaymentsWebView.this, result);

        lastInstance = null;
        this.dismiss();
    }
}
