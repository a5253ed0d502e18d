/*
 * Chooses between two back ends on each call. When Service reports the new API, the comma lists
 * are parsed into int arrays and sent through CallsHandler; otherwise they go as they are into the
 * legacy query. The two paths report through different completion methods on the same listener, so
 * the listener must handle both result forms, and errors from either path arrive through
 * GetCallDetailsTaskFailedWithError.
 */
package tasks;

import PelteVex.Handlers.CallsHandler;
import PelteVex.Models.Calls.CallStatusInfoRequest;
import PelteVex.Models.Calls.CallStatusInfoResult;
import PelteVex.Service;

import android.content.Context;
import android.net.Uri;

import interfaces.GetCallDetailsIF;

import misc.BaseServiceHandler;

import org.json.JSONObject;

/**
 * Fetches the details of calls (fare, payment and taxi state) for the payment and trip mail:
 * through the newer API when the server has it, else the legacy ci_json request.
 */
public class GetCallDetailsTask {
    private final GetCallDetailsIF listener;

    public GetCallDetailsTask(GetCallDetailsIF listener) {
        this.listener = listener;
    }

    /**
     * callIds and appIds are comma lists (appIds of booked calls, may be empty).
     */
    public void executeWithToken(Context context, String token, String callIds, String appIds) {
        if (Service.isNewAPIAvailable(context)) {
            CallStatusInfoRequest request = new CallStatusInfoRequest();
            // Parsing happens before any request, so a malformed list throws here and nothing is
            // sent.
            request.callIds = ids(callIds);
            request.appIds = ids(appIds);
            CallsHandler.sharedInstance(context).getInfo(request, new BaseServiceHandler.OnResultReadyListener<CallStatusInfoResult.CallStatusInfo_Response>() {
                @Override
                public void onResultReady(CallStatusInfoResult.CallStatusInfo_Response result, int statusCode, int errorCode) {
                    // The result is passed on whatever statusCode and errorCode say.
                    listener.GetCallDetailsTaskCompletedNewApi(result);
                }

                @Override
                public boolean onFailure(String request, String error, int statusCode) {
                    listener.GetCallDetailsTaskFailedWithError(error);
                    return true;
                }
            });
        } else {
            // The token is encoded, but callIds and appIds go into the query unencoded, so they
            // must hold only characters that are valid in a URL query, such as digits and commas.
            String params = "?calltype=call&tp=ci_json&asArray=1&token=" + Uri.encode(token) + "&cids=" + callIds + "&appids=" + appIds;
            BaseServiceHandler.getLegacy(context, params, new BaseServiceHandler.JsonListener() {
                @Override
                public void onJson(JSONObject json) {
                    listener.GetCallDetailsTaskCompleted(json);
                }

                @Override
                public void onError(String error) {
                    listener.GetCallDetailsTaskFailedWithError(error);
                }
            });
        }
    }

    private static int[] ids(String list) {
        // Without this check, split on "" would give [""] and parseInt would throw; a null list
        // throws a NullPointerException here.
        if (list.length() == 0) return new int[0];
        String[] parts = list.split(",");
        int[] ids = new int[parts.length];
        // For example, "1, 2,3" gives {1, 2, 3}, because trim allows spaces; a part that is not a
        // number throws a NumberFormatException out of executeWithToken.
        for (int i = 0; i < parts.length; i++) ids[i] = Integer.parseInt(parts[i].trim());
        return ids;
    }
}
