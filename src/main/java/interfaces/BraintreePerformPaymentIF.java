/*
 * Receives a Braintree payment's outcome: a JSON result, or an error text.
 */
package interfaces;

import org.json.JSONObject;

public interface BraintreePerformPaymentIF {
    void BraintreePerformPaymentTaskCompleted(JSONObject result);

    void BraintreePerformPaymentTaskFailedWithError(String error);
}
