package com.example.kostas.iqtaxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import data.Await;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import misc.GeocodingUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.AppSession;

/**
 * The phone's and the passenger's part, for the start command and the tests that run the app
 * from its launcher: the stand-in server must listen on 8088, where R.string.server_url points.
 */
public class Phone {
    public static final double LAT = 37.9838, LNG = 23.7275;

    /** Taps the launcher icon, on a phone that allows the app the location and whose geocoder knows two places. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MapActivity> launch() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) phone.getSystemService(Activity.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent launcher = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        ActivityController<MapActivity> app = Robolectric.buildActivity((Class<MapActivity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup();
        shadowOf(GeocodingUtils.getInstance().getGeocoder()).setFromLocation(List.of(
                address("Ermou", "2", LAT, LNG), address("Dionysiou Areopagitou", "15", 37.9715, 23.7267)));
        idle(500);
        return app;
    }

    /** Types the stand-in passenger's phone and this password on the login screen and taps Log in. */
    public static void signIn(Activity app, String password) throws Exception {
        ((TextView) app.findViewById(R.id.login_phone)).setText(AppSession.PHONE);
        ((TextView) app.findViewById(R.id.login_password)).setText(password);
        app.findViewById(R.id.login_button).performClick();
        Await.until(() -> app.findViewById(R.id.login_button) == null || ((TextView) app.findViewById(R.id.login_message)).length() > 0);
        idle(1000);
    }

    /** Launches, signs in and gives a GPS fix: the map with the taxis around it. */
    public static MapActivity map() throws Exception {
        MapActivity app = launch().get();
        signIn(app, AppSession.PASSWORD);
        gpsFix(LAT, LNG);
        idle(12000);
        return app;
    }

    public static void gpsFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Lets time pass on the phone's clock, with time for the server's answers. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static Address address(String road, String number, double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setThoroughfare(road);
        address.setSubThoroughfare(number);
        address.setLocality("Athens");
        address.setAddressLine(0, road + " " + number + ", Athens");
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }
}
