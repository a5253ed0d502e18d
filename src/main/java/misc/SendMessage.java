/*
 * Sends the passenger's text to a taxi's driver through the legacy GET. The outcome is only
 * logged, and the caller gets no callback.
 */
package misc;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import definitions.UserProfileHandler;

import org.json.JSONObject;

public class SendMessage {
    /**
     * Sends a text from the passenger to the driver of taxi taxiNo (legacy calltype=message).
     */
    public static void send_message(Activity activity, String taxiNo, String text) {
        // Token, taxi number and text are URI-encoded, so spaces or an & in the message do not
        // split the query.
        String params = "?calltype=message&tp=send&token=" + Uri.encode(UserProfileHandler.token(activity))
                + "&taxi=" + Uri.encode(taxiNo) + "&msg=" + Uri.encode(text);
        BaseServiceHandler.getLegacy(activity, params, new BaseServiceHandler.JsonListener() {
            @Override
            public void onJson(JSONObject json) {
                // optInt logs 0 when the answer carries no resultCode.
                Log.i("IQTaxi", "message sent: " + json.optInt("resultCode"));
            }

            @Override
            public void onError(String error) {
                Log.w("IQTaxi", "message not sent: " + error);
            }
        });
    }
}
