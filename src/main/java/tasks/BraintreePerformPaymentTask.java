/*
 * Sends one payment through the legacy server request and reports to the single listener given at
 * construction. It reports success only when the answer's resultCode is 0. Otherwise it reports
 * failure with the answer's result text, or with the transport error.
 */
package tasks;

import android.content.Context;
import android.net.Uri;

import interfaces.BraintreePerformPaymentIF;

import java.util.Locale;

import misc.BaseServiceHandler;

import org.json.JSONObject;

/**
 * Posts the payment nonce that the Braintree drop-in gave, so the server charges the fare of the
 * call; resultCode 0 in the answer means paid.
 */
public class BraintreePerformPaymentTask {
    private final BraintreePerformPaymentIF listener;

    public BraintreePerformPaymentTask(BraintreePerformPaymentIF listener) {
        this.listener = listener;
    }

    public void executeWithToken(Context context, String nonce, String driverID, String custID, String callID, String appID, float amount) {
        // Locale.US keeps a dot as the decimal separator, so an amount of 12.5 is sent as "12.50"
        // rather than "12,50". Each id is URI-encoded so that an & or a space inside one cannot
        // break the query.
        String params = String.format(Locale.US, "?calltype=braintree&tp=pay&nonce=%s&driverID=%s&custID=%s&callID=%s&appID=%s&amount=%.2f",
                Uri.encode(nonce), Uri.encode(driverID), Uri.encode(custID), Uri.encode(callID), Uri.encode(appID), amount);
        BaseServiceHandler.getLegacy(context, params, new BaseServiceHandler.JsonListener() {
            @Override
            public void onJson(JSONObject json) {
                // A missing resultCode defaults to -1 and counts as a failure; optString gives ""
                // when there is no result text.
                if (json.optInt("resultCode", -1) == 0)
                    listener.BraintreePerformPaymentTaskCompleted(json);
                else
                    listener.BraintreePerformPaymentTaskFailedWithError(json.optString("result"));
            }

            @Override
            public void onError(String error) {
                listener.BraintreePerformPaymentTaskFailedWithError(error);
            }
        });
    }
}
