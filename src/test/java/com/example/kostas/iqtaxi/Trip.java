package com.example.kostas.iqtaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import misc.GeocodingUtils;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppSession;
import server.StandInServer;
import server.State;

/**
 * The passenger's part in the call and payment tests: the map from the launcher (a geocoder that
 * names the house number, as a phone's does), the call dialog from the estimate window, the rows
 * of the coming taxis, and the browser under the payment pages.
 */
class Trip {
    /** The destination, the second place the phone's geocoder knows. */
    static final double DEST_LAT = 37.9715;

    final StandInServer server;
    ActivityController<MapActivity> controller;
    MapActivity app;
    MapContainerFragment map;

    Trip(boolean newApi) throws Exception {
        server = StandInServer.start(8088, newApi);
        controller = Phone.launch();
        app = controller.get();
        List<Address> known = GeocodingUtils.getInstance().getGeocoder().getFromLocation(Phone.LAT, Phone.LNG, 2);
        for (Address address : known) address.setFeatureName(address.getSubThoroughfare());
        Phone.signIn(app, AppSession.PASSWORD);
        Phone.gpsFix(Phone.LAT, Phone.LNG);
        Phone.idle(12000);
        map = map();
    }

    MapContainerFragment map() {
        return (MapContainerFragment) app.getFragmentManager().findFragmentByTag("map_container_fragment");
    }

    /** The phone kills the app, once the answers on their way have landed, and the passenger starts it again. */
    void killAndStartAgain() throws Exception {
        // nothing answers a killed app
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();
        Phone.idle(500);
        controller = Phone.launch();
        app = controller.get();
    }

    /** Picks the destination (or none) and taps the estimate window: the call dialog. */
    DialogFragment callDialog(boolean destination) throws Exception {
        if (destination) {
            EditText typed = (EditText) ((ViewGroup) app.findViewById(R.id.mapContainerDestinationLocationSearchView)).getChildAt(0);
            typed.setText("Dionysiou Areopagitou");
            typed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            Phone.idle(200);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Phone.idle(500);
        }
        View window = app.findViewById(R.id.est_min_num);
        while (!(window.getParent() instanceof MapView)) window = (View) window.getParent();
        window.performClick();
        Phone.idle(3000);
        return dialog("call_taxi_dialog_fragment");
    }

    DialogFragment dialog(String tag) {
        return (DialogFragment) app.getFragmentManager().findFragmentByTag(tag);
    }

    /** The last open dialog fragment of the class. */
    <T extends Fragment> T last(Class<T> type) {
        T last = null;
        for (Fragment f : app.getFragmentManager().getFragments())
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) last = type.cast(f);
        return last;
    }

    /** Row i of the coming taxis list. */
    View row(int i) {
        ListView list = app.findViewById(R.id.call_results_list);
        return list.getChildCount() > i && list.isShown() ? list.getChildAt(i) : null;
    }

    String rowText(int i) {
        View row = row(i);
        return row == null ? "" : text(row, R.id.coming_car_number) + " " + text(row, R.id.coming_car_info);
    }

    /** The text of view id in a view, dialog or activity. */
    static String text(Object root, int id) {
        View view = root instanceof View ? ((View) root).findViewById(id)
                : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((Activity) root).findViewById(id);
        return ((TextView) view).getText().toString().trim();
    }

    /** Lets the phone's time pass until the screen shows what is awaited (at most a simulated minute). */
    void until(BooleanSupplier shown) throws Exception {
        for (int i = 0; i < 240 && !shown.getAsBoolean(); i++) Phone.idle(250);
        if (!shown.getAsBoolean()) throw new AssertionError("not shown in time; row 0: " + rowText(0) + "; calls (status, taxis' states): "
                + server.state.calls.stream().map(c -> c.status + " " + c.rides.values()).collect(Collectors.toList()));
    }

    /**
     * Right after the call is confirmed: the stand-in's call gets a far destination, so that the
     * ride lasts many polls and the on-board row can't pass between two looks. Returns the
     * destination's latitude that the app sent.
     */
    double longRide() throws Exception {
        until(() -> !server.state.calls.isEmpty() && server.state.calls.get(0).destLat != 0);
        State.Call call = server.state.calls.get(0);
        double sent = call.destLat;
        call.destLat += 0.2;
        return sent;
    }

    /** Turns on the trip mail in the side bar's settings. */
    void mailTrips() throws Exception {
        app.findViewById(R.id.bottom_bar_show).performClick();
        app.findViewById(R.id.side_bar_settings).performClick();
        Phone.idle(500);
        app.findViewById(R.id.settings_email_checked).performClick();
        app.findViewById(R.id.settings_save).performClick();
        Phone.idle(500);
    }

    /** Waits for the trip mail: the trip's pickup in bold and its destination. */
    void mailed() throws Exception {
        until(() -> !server.state.mails.isEmpty());
        String[] mail = server.state.mails.get(0);
        if (!mail[1].equals("Trip Verification") || !mail[2].contains("<b>Ermou 2, Athens</b>") || !mail[2].contains("Dionysiou Areopagitou 15, Athens"))
            throw new AssertionError(mail[2]);
    }

    /** Taps the completion panel once the trip has ended. */
    void rideToTheEnd() throws Exception {
        until(() -> app.findViewById(R.id.passenger_board).isShown() && (app.findViewById(R.id.complete_call_pay_app).isShown() || app.findViewById(R.id.complete_call_finish).isShown()));
    }

    /**
     * The browser under a PaymentsWebView: fills the card number into the page's form, sends it,
     * and follows the page's refresh, telling the web view's client of each address it goes to.
     * Returns the address it ended on.
     */
    static String submitCard(WebView web, String page, String card) throws Exception {
        String html = get(page);
        Matcher action = Pattern.compile("action=\"(\\w+)\"").matcher(html);
        action.find();
        StringBuilder next = new StringBuilder(page.substring(0, page.lastIndexOf('/') + 1) + action.group(1) + "?card=" + card);
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) next.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, next.toString());
        Matcher refresh = Pattern.compile("url=([^\"]+)\"").matcher(get(next.toString()));
        refresh.find();
        client.shouldOverrideUrlLoading(web, refresh.group(1));
        return refresh.group(1);
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
