// Stand-in for the Mapbox map SDK, whose native renderer can't load here: the SDK's entry point, which
// keeps the application context. The stand-in map draws itself and needs no access token.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;

    private final Context context;

    private Mapbox(Context context) {
        this.context = context;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        instance = new Mapbox(context.getApplicationContext());
        return instance;
    }

    public static Context getApplicationContext() {
        return instance.context;
    }
}
