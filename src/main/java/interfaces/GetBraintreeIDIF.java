/*
 * Receives the Braintree ID lookup's outcome: a JSON result, or an error text.
 */
package interfaces;

import org.json.JSONObject;

public interface GetBraintreeIDIF {
    void GetBraintreeIDTaskCompleted(JSONObject result);

    void GetBraintreeIDTaskFailedWithError(String error);
}
