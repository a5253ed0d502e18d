package misc;

import android.app.Activity;
import android.util.Log;

/**
 * PayPal settings of the app. The PayPal SDK is not part of this build, so starting its service
 * keeps the settings it would be started with.
 */
public class PaypalNew {
    public static String environment;
    public static String clientId;
    public static String merchantName;

    public static void StartPaypalService(Activity activity, String appName, String vendorId, String vendorIdLive, Boolean live) {
        merchantName = appName;
        environment = live ? "live" : "sandbox";
        clientId = live ? vendorIdLive : vendorId;
        Log.i("IQTaxi", "PayPal " + environment + " for " + appName);
    }
}
