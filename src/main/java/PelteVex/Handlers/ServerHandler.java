/*
 * Posts the server-level request of the newer API that lists the taxi centres. It uses the shared
 * instance and per-call context pattern of the other handlers.
 */
package PelteVex.Handlers;

import PelteVex.Models.Server.CentersJsonResult;

import android.content.Context;

import misc.BaseServiceHandler;

public class ServerHandler extends BaseServiceHandler {
    private static ServerHandler instance;

    public static ServerHandler sharedInstance(Context context) {
        setContext(context);
        if (instance == null) instance = new ServerHandler();
        return instance;
    }

    /**
     * The taxi centres (cities) of the service.
     */
    public void centers18300(OnResultReadyListener<CentersJsonResult.CentersJson_Response> listener) {
        // Sends no body; the listener gets the centres as a CentersJson_Response.
        post(context, "Server/Centers18300", null, CentersJsonResult.class, listener);
    }
}
