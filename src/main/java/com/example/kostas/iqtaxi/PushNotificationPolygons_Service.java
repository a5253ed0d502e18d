/*
 * Keeps three lists filled in the same order, so one index names one area in polygons, titles and
 * messages alike. Only the first start downloads the polygons and asks for location updates. Each
 * fix then goes through onLocationChanged, which tests it against every loaded area. An area's
 * notice is posted when a fix falls inside it after one that didn't, and the set inside remembers
 * which areas count as entered. Fixes that arrive before the download answers match nothing.
 */
package com.example.kostas.iqtaxi;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.HashSet;

import misc.RandomNumber;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Area notifications, started by the map screen: fetches the areas' polygons with their notices
 * (legacy request calltype=polygons, each polygon encoded as a polyline) and follows the device's
 * position; when it enters an area, the area's notice is posted as a notification, once per entry.
 */
public class PushNotificationPolygons_Service extends Service implements LocationListener {

    ArrayList<Polygon> polygons = new ArrayList<>();
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String> messages = new ArrayList<>();
    // The areas (indexes into polygons) the device was last seen in
    HashSet<Integer> inside = new HashSet<>();
    LocationManager manager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The map screen starts the service on every map; it follows the position once
        if (manager == null) {
            // The areas are downloaded once; areas added on the server later are only seen after
            // the service is created again.
            get_polygons();
            manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                // Updates come from every enabled provider, no more often than about every 10
                // seconds or 10 metres of movement, with the service itself as the listener.
                for (String provider : manager.getProviders(true))
                    manager.requestLocationUpdates(provider, 10000, 10, this);
            } catch (SecurityException e) {
                // Without the permission no fixes arrive and no area notice is ever posted, though
                // the polygons still load.
                Log.i("IQTaxi", "no location permission for the area notifications");
            }
        }
        // START_STICKY has the system restart the service after killing it; the new instance
        // starts with a null manager and repeats the setup.
        return START_STICKY;
    }

    private void get_polygons() {
        // The token is URL-encoded because it may hold characters that are reserved in a query.
        String url = ServerSettingHandler.web_server_url(this) + ServerSettingHandler.postfix_url(this)
                + "?calltype=polygons&token=" + Uri.encode(UserProfileHandler.token(this));
        Volley.newRequestQueue(this).add(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray areas = response.optJSONArray("polygons");
                        // Only resultCode 0 loads the areas; a missing code defaults to 1 and
                        // counts as failure.
                        if (response.optInt("resultCode", 1) != 0) return;
                        for (int i = 0; i < areas.length(); i++) {
                            JSONObject area = areas.optJSONObject(i);
                            // x is the longitude and y the latitude
                            Polygon polygon = new Polygon();
                            for (LatLng point : PolygonHelper.decodePolygon(area.optString("poly")))
                                polygon.add(new PointF((float) point.longitude, (float) point.latitude));
                            polygons.add(polygon);
                            titles.add(area.optString("name"));
                            messages.add(area.optString("message"));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("IQTaxi", "polygons: " + error);
                    }
                }));
    }

    @Override
    public void onLocationChanged(Location location) {
        PointF point = new PointF((float) location.getLongitude(), (float) location.getLatitude());
        for (int i = 0; i < polygons.size(); i++) {
            // Leaving an area forgets it, so coming back later counts as a new entry.
            if (!polygons.get(i).containsPoint(point)) {
                inside.remove(i);
            } else if (inside.add(i)) {
                notify_area(titles.get(i), messages.get(i));
            }
        }
    }

    /**
     * The notice goes out under an id from RandomNumber.RandomInt(1, 1000); a notice posted with
     * the id of one still shown replaces it.
     */
    private void notify_area(String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.iq_white)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true);

        Intent intent = new Intent(this, MapActivity.class);
        // SINGLE_TOP sends the intent to an existing MapActivity on top through onNewIntent
        // instead of starting another; the intent has no type or extras, so MapActivity's push
        // handling does nothing with it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every area notification share one
        // PendingIntent, and since each intent is built the same way, updating it changes nothing.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(RandomNumber.RandomInt(1, 1000), builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // manager stays null if onStartCommand never ran, and then there are no updates to remove.
        if (manager != null) manager.removeUpdates(this);
    }
}
