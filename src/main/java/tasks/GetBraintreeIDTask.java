/*
 * Requests a client token through the legacy request, sending the caller's token URI-encoded, and
 * tells the listener given at construction either that it completed, with the whole answer, or
 * that it failed, with an error text.
 */
package tasks;

import android.content.Context;
import android.net.Uri;

import interfaces.GetBraintreeIDIF;

import misc.BaseServiceHandler;

import org.json.JSONObject;

/**
 * Asks the server for a Braintree client token ("BrainTree_ClientID") for the drop-in.
 */
public class GetBraintreeIDTask {
    private final GetBraintreeIDIF listener;

    public GetBraintreeIDTask(GetBraintreeIDIF listener) {
        this.listener = listener;
    }

    public void executeWithToken(Context context, String token) {
        BaseServiceHandler.getLegacy(context, "?calltype=braintree&tp=client_token&token=" + Uri.encode(token), new BaseServiceHandler.JsonListener() {
            @Override
            public void onJson(JSONObject json) {
                // Success depends only on the key being present; its value is not checked, so an
                // empty value still counts as completed. A failure passes the result text, or ""
                // when there is none.
                if (json.has("BrainTree_ClientID"))
                    listener.GetBraintreeIDTaskCompleted(json);
                else
                    listener.GetBraintreeIDTaskFailedWithError(json.optString("result"));
            }

            @Override
            public void onError(String error) {
                listener.GetBraintreeIDTaskFailedWithError(error);
            }
        });
    }
}
