package misc;

import android.app.Activity;
import android.util.Log;

/**
 * PayPal for live payments. The PayPal SDK is not part of this build, so there is no PayPal
 * service to start; the settings it would be started with are logged.
 */
public class PaypalNew {
    public static void StartPaypalService(Activity activity, String appName, String vendorId, String vendorIdLive, Boolean live) {
        Log.i("IQTaxi", "PayPal " + (live ? "live " + vendorIdLive : "sandbox " + vendorId) + " for " + appName + " not started: no PayPal SDK");
    }
}
