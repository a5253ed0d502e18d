/*
 * Checks the area notification service in two ways. The first test starts the app at the map
 * screen, finds the service among the services it started, and builds and starts that service by
 * hand. After waiting for its areas to load, it feeds timed GPS fixes and counts the notifications
 * posted. The second test checks the polygon containment rule on an L shape after an encode/decode
 * round trip.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

import data.Await;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** B7: the area notifications service that the map screen starts, and the point-in-area rule it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AreaNoticesTest {
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** A fix as the phone gives it, timed, so that the service's 10 s interval can pass between two. */
    private static void fix(double lat, double lng) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes through the shadow LocationManager, so it reaches the service the same way
        // a real fix would.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        // Eleven seconds is more than the service's 10 s interval, so each fix is evaluated and
        // not skipped.
        Phone.idle(11000);
    }

    @Test
    public void enteringAnAreaPostsItsNoticeOncePerEntry() throws Exception {
        server = StandInServer.start(8088, true);
        MapActivity app = Phone.map();
        Intent started;
        // Pulls started-service intents in order until the polygon service's one appears; the map
        // screen may start other services first.
        do started = shadowOf(app.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(PushNotificationPolygons_Service.class.getName()));
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent, then created and started here.
        PushNotificationPolygons_Service service = Robolectric.buildService(PushNotificationPolygons_Service.class, started).create().startCommand(0, 1).get();
        // The areas come from the server asynchronously; fixes sent before they load could not
        // match any area.
        Await.until(() -> !service.polygons.isEmpty());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        fix(Phone.LAT, Phone.LNG);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // The first fix inside Athens posts exactly one notification.
        assertEquals(1, posted.size());
        assertEquals("Athens", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Taxis serve the whole Athens area, day and night: call one from the app.", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        fix(37.99, 23.74);  // still inside
        // A second fix inside the same area adds nothing; the notice is sent once per entry.
        assertEquals(1, shadowOf(manager).size());
        fix(37.6, 23.9);    // out at sea
        fix(37.97, 23.72);  // back in
        // Leaving the area and coming back counts as a new entry, so a second notification is
        // posted.
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    public void pointIsInAnAreaWhenARayFromItCrossesTheEdgesAnOddNumberOfTimes() {
        // an L-shaped area (x = longitude, y = latitude), sent encoded as a polyline
        List<LatLng> l = List.of(new LatLng(0, 0), new LatLng(2, 0), new LatLng(2, 1), new LatLng(1, 1), new LatLng(1, 2), new LatLng(0, 2));
        Polygon area = new Polygon();
        for (LatLng p : PolygonHelper.decodePolygon(PolygonHelper.endcodePolygon(l)))
            area.add(new PointF((float) p.longitude, (float) p.latitude));
        // Six points after the round trip shows that encoding and decoding neither lost nor added
        // a vertex.
        assertEquals(6, area.size());
        assertTrue(area.containsPoint(new PointF(0.5f, 0.5f)));
        assertTrue(area.containsPoint(new PointF(1.5f, 0.5f)));
        assertTrue(area.containsPoint(new PointF(0.5f, 1.5f)));
        assertFalse(area.containsPoint(new PointF(1.5f, 1.5f)));   // the L's notch
        assertFalse(area.containsPoint(new PointF(-0.5f, 1f)));    // level with a vertex, outside
        assertFalse(area.containsPoint(new PointF(3f, 0.5f)));
    }
}
