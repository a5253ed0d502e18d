/*
 * Posts the newer API's request for vehicles near a point. It uses the shared instance and
 * per-call context pattern of the other handlers.
 */
package PelteVex.Handlers;

import PelteVex.Models.Vehicles.NearByRequest;
import PelteVex.Models.Vehicles.NearByResult;

import android.content.Context;

import misc.BaseServiceHandler;

public class VehiclesHandler extends BaseServiceHandler {
    private static VehiclesHandler instance;

    public static VehiclesHandler sharedInstance(Context context) {
        setContext(context);
        if (instance == null) instance = new VehiclesHandler();
        return instance;
    }

    public void nearBy(NearByRequest request, OnResultReadyListener<NearByResult.NearBy_Response> listener) {
        // Both the point and any filter travel in NearByRequest; this method adds nothing to the
        // request.
        post(context, "Vehicles/NearBy", request, NearByResult.class, listener);
    }
}
