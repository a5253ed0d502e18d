/*
 * Posts the call requests of the newer API: registering, status, fare and cancelling. One shared
 * instance serves all callers. Every method hands the base class's post an endpoint path, the
 * request body and the result class, and the listener is typed on that class's nested response.
 */
package PelteVex.Handlers;

import PelteVex.Models.Calls.CallStatusInfoRequest;
import PelteVex.Models.Calls.CallStatusInfoResult;
import PelteVex.Models.Calls.CancelRequest;
import PelteVex.Models.Calls.CancelResult;
import PelteVex.Models.Calls.CostRequest;
import PelteVex.Models.Calls.CostResult;
import PelteVex.Models.Calls.RegisterCallInfo;
import PelteVex.Models.Calls.RegisterCallResult;

import android.content.Context;

import misc.BaseServiceHandler;

public class CallsHandler extends BaseServiceHandler {
    private static CallsHandler instance;

    /**
     * setContext runs on every call, even when the instance already exists, so the context most
     * recently passed is the one later posts use.
     */
    public static CallsHandler sharedInstance(Context context) {
        setContext(context);
        if (instance == null) instance = new CallsHandler();
        return instance;
    }

    public void register(RegisterCallInfo info, OnResultReadyListener<RegisterCallResult.RegisterCall_Response> listener) {
        // The listener receives the new call's id inside RegisterCall_Response.
        post(context, "Calls/Register", info, RegisterCallResult.class, listener);
    }

    public void getInfo(CallStatusInfoRequest request, OnResultReadyListener<CallStatusInfoResult.CallStatusInfo_Response> listener) {
        // The request may name calls by callIds and by appIds.
        post(context, "Calls/Info", request, CallStatusInfoResult.class, listener);
    }

    public void cost(CostRequest request, OnResultReadyListener<CostResult.Cost_Response> listener) {
        post(context, "Calls/Cost", request, CostResult.class, listener);
    }

    public void cancel(CancelRequest request, OnResultReadyListener<CancelResult.Cancel_Response> listener) {
        // The same endpoint cancels a whole call or one taxi of it, depending on whether the
        // request's driverID is set.
        post(context, "Calls/Cancel", request, CancelResult.class, listener);
    }
}
