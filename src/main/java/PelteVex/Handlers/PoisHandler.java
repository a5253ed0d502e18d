package PelteVex.Handlers;

import PelteVex.Models.POIs.POI;
import PelteVex.Models.POIs.POIResults;
import PelteVex.Models.UpdateResult;

import android.content.Context;

import misc.BaseServiceHandler;

/**
 * The passenger's favourite places in the newer API (for the legacy API see
 * misc.FavoritesHandler).
 */
public class PoisHandler extends BaseServiceHandler {
    private static PoisHandler instance;

    public static PoisHandler sharedInstance(Context context) {
        setContext(context);
        if (instance == null) instance = new PoisHandler();
        return instance;
    }

    public void get(OnResultReadyListener<POIResults.POI_Response> listener) {
        post(context, "Pois/Get", null, POIResults.class, listener);
    }

    /**
     * Adds the place, or changes it when it has an id.
     */
    public void set(POI poi, OnResultReadyListener<UpdateResult.UpdateResponse> listener) {
        post(context, "Pois/Set", poi, UpdateResult.class, listener);
    }
}
