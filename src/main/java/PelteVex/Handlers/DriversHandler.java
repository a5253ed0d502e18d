/*
 * Posts the driver requests of the newer API. These fetch the drivers of a call, a driver's info
 * and where the drivers of running calls are, and they read and set the passenger's marks on
 * drivers. It follows the same pattern as the other handlers: a lazily made shared instance whose
 * context is refreshed on each sharedInstance call, and one post per endpoint.
 */
package PelteVex.Handlers;

import PelteVex.Models.Drivers.DriverInCallRequest;
import PelteVex.Models.Drivers.DriverInCallResult;
import PelteVex.Models.Drivers.DriverInfoResult;
import PelteVex.Models.Drivers.DriversFromCallResult;
import PelteVex.Models.Drivers.MarkDriverRequest;
import PelteVex.Models.Drivers.MarkedDriversResult;
import PelteVex.Models.UpdateResult;

import android.content.Context;

import misc.BaseServiceHandler;

public class DriversHandler extends BaseServiceHandler {
    private static DriversHandler instance;

    public static DriversHandler sharedInstance(Context context) {
        setContext(context);
        if (instance == null) instance = new DriversHandler();
        return instance;
    }

    /**
     * The drivers who served a call.
     */
    public void getDriversFromCall(int callId, OnResultReadyListener<DriversFromCallResult.DriverFromCall_Response> listener) {
        // A bare id is sent wrapped in IdRequest, so the body carries it as its single id member.
        post(context, "Drivers/FromCall", new IdRequest(callId), DriversFromCallResult.class, listener);
    }

    /**
     * The mark sent is one of RestrictType's values, and the listener gets only an update result.
     */
    public void markDriver(MarkDriverRequest request, OnResultReadyListener<UpdateResult.UpdateResponse> listener) {
        post(context, "Drivers/Mark", request, UpdateResult.class, listener);
    }

    public void getMarkedDrivers(OnResultReadyListener<MarkedDriversResult.MarkedDrivers_Response> listener) {
        // No body is sent; the list is the current passenger's marked drivers, returned as
        // MarkedDrivers_Response.
        post(context, "Drivers/Marked", null, MarkedDriversResult.class, listener);
    }

    public void info(int driverId, OnResultReadyListener<DriverInfoResult.DriverInfo_Response> listener) {
        // Reuses IdRequest with the driver's id in place of a call id.
        post(context, "Drivers/Info", new IdRequest(driverId), DriverInfoResult.class, listener);
    }

    /**
     * Where the drivers of running calls are, and the state of those calls.
     */
    public void getDriverInCallInfo(DriverInCallRequest request, OnResultReadyListener<DriverInCallResult.DriverInCall_Response> listener) {
        post(context, "Drivers/InCall", request, DriverInCallResult.class, listener);
    }

    /**
     * Body holding one id; both getDriversFromCall and info use it.
     */
    static class IdRequest {
        int id;

        IdRequest(int id) {
            this.id = id;
        }
    }
}
