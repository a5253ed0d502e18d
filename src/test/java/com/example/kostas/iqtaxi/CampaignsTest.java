/*
 * Checks a passenger's campaigns against a StandInServer. It covers the campaign offered on the
 * first screen, the campaigns list opened from the side bar, answers that reach a map already
 * gone, and the points won after a trip. showMap signs in and waits long enough for the map, and
 * with it the first screen's campaign dialog, to be up, so every test starts from there. Dialog
 * fragments are found by their tags and read through the text helper. The points test drives the
 * trip itself over raw HTTP through request, then asks the map screen for the points.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import definitions.UserProfileHandler;
import definitions.VisitedCampaign;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppSession;
import server.StandInServer;

/**
 * B6 campaigns (legacy API only): the first screen's campaign (also answering a map left
 * meanwhile), the campaigns list, points won after a trip.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignsTest {
    private StandInServer server;
    /**
     * Kept so that a test can pause the activity and hand it a new intent, the way a notification
     * tap does.
     */
    private ActivityController<MapActivity> phone;
    private MapActivity app;

    @Before
    public void showMap() throws Exception {
        NavigationDrawerFragment.lock_unlock(0);
        server = StandInServer.start(8088, false);
        phone = Phone.launch();
        app = phone.get();
        Phone.signIn(app, AppSession.PASSWORD);
        Phone.gpsFix(Phone.LAT, Phone.LNG);
        // A long idle, so that the map and the first screen's campaign dialog are showing before
        // any test looks; the first test reads that dialog straight away.
        Phone.idle(12000);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns null when no fragment carries this tag. The first test relies on that to check the
     * popup is not offered a second time.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) app.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Throws if the dialog has no view with this id or if that view is not a TextView.
     */
    private String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /**
     * Waits for the list dialog, then reads each row through the adapter item's toString, which
     * gives the name with its points in brackets. Every call also checks the names and their
     * order, so both tests that open the list see the same three campaigns.
     */
    private DialogFragment campaignsList() throws Exception {
        Phone.idle(1000);
        DialogFragment list = dialog("campaigns_list_dialog_fragment");
        ListView rows = list.getDialog().findViewById(R.id.campaigns_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) names.add(rows.getAdapter().getItem(i).toString());
        // the ended campaign is left out
        assertEquals(List.of("Welcome to Taxi", "A free ride (100 points)", "Gold passengers' airport ride (300 points)"), names);
        return list;
    }

    @Test
    public void firstScreenCampaignIsOfferedOnceAndTheListOpensEachCampaign() throws Exception {
        DialogFragment popup = dialog("campaign_dialog_fragment");
        assertEquals("Welcome to Taxi", text(popup, R.id.campaign_title));
        assertEquals("Silver: 150 points", text(popup, R.id.campaign_points));
        // Showing the popup records campaign_1 as visited with YES, and that record is what stops
        // the next launch from offering it again.
        assertEquals("YES", VisitedCampaign.visited_campaign(app, "campaign_1"));
        popup.getDialog().findViewById(R.id.campaign_close).performClick();

        // the next start doesn't offer it again
        app = Phone.launch().get();
        Phone.gpsFix(Phone.LAT, Phone.LNG);
        Phone.idle(5000);
        // The new launch goes straight to the map container with no campaign dialog on top of it.
        assertEquals(MapContainerFragment.class, app.getFragmentManager().findFragmentById(R.id.container).getClass());
        assertNull(dialog("campaign_dialog_fragment"));

        app.findViewById(R.id.bottom_bar_show).performClick();
        app.findViewById(R.id.side_bar_campaigns).performClick();
        DialogFragment list = campaignsList();
        assertEquals("Silver: 150 points", text(list, R.id.campaigns_list_points));
        ListView rows = list.getDialog().findViewById(R.id.campaigns_list);
        // Row 1 is "A free ride (100 points)", which opens in the single campaign dialog.
        shadowOf(rows).performItemClick(1);
        Phone.idle(200);
        DialogFragment campaign = dialog("campaign_dialog_fragment");
        assertEquals("A free ride", text(campaign, R.id.campaign_title));
        campaign.getDialog().findViewById(R.id.campaign_participate).performClick();
        Phone.idle(1000);
        assertEquals(app.getString(R.string.campaign_claimed), ShadowToast.getTextOfLatestToast());
        // Taking part spends the campaign's 100 points, leaving 150 - 100 = 50.
        assertEquals("Silver: 50 points", text(campaign, R.id.campaign_points));
    }

    @Test
    public void theCampaignsAnsweringAMapLeftMeanwhileAreLeftAside() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        MapContainerFragment map;
        // the server is slow to answer, and the passenger leaves as the campaigns are asked for:
        // its answers (the campaigns, the cities) land on a map that is gone
        synchronized (server.state) {
            // A second MapActivity is started from the app's launch intent while the lock on
            // server.state is held.
            ActivityController<MapActivity> again = Robolectric.buildActivity(MapActivity.class,
                    phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName())).setup();
            map = (MapContainerFragment) again.get().getFragmentManager().findFragmentByTag("map_container_fragment");
            // Waits up to 100 × 50 ms, 5 s in all, for the map to set its campaigns list, then
            // destroys the activity inside the same block.
            for (int i = 0; i < 100 && map.campaigns_list == null; i++) Phone.idle(50);
            again.pause().stop().destroy();
        }
        // Once the block is left, 2 s of idle lets the held answers arrive. The list the destroyed
        // map had set must still be empty.
        Phone.idle(2000);
        assertEquals(List.of(), map.campaigns_list);
    }

    /** A request as the app's call sends it to the stand-in; the answer as JSON. */
    private JSONObject request(String query, JSONObject body) throws Exception {
        // Builds the URL from the server's address, its postfix and the query.
        HttpURLConnection http = (HttpURLConnection) new URL(server.url() + server.state.postfix() + query).openConnection();
        // When there is a body, setDoOutput makes HttpURLConnection send a POST with the JSON
        // written as UTF-8. Without a body the request is a GET.
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reads and parses the whole reply. An HTTP error status makes getInputStream throw, so a
        // failed request fails the test.
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void pointsWonAfterATripAreShownNotifiedAndCounted() throws Exception {
        // The first screen's popup is dismissed so that the points dialog becomes the latest alert
        // dialog.
        dialog("campaign_dialog_fragment").dismiss();
        // a trip from the map's pickup to Plaka, through the app's call requests: register, result, positions
        String token = UserProfileHandler.token(app);
        JSONObject call = new JSONObject().put("token", token).put("gx", 23727500).put("gy", 37983800).put("tn", 1).put("vt", 1)
                .put("pass_no", 1).put("rnm", "Ermou").put("dest_lat", 37.9715).put("dest_lng", 23.7267);
        // call_v2 registers the call and returns its id in result.callid. cr_json then asks for
        // the call's first result.
        int id = request("?calltype=call_v2", call).getJSONObject("result").getInt("callid");
        request("?calltype=call&tp=cr_json&cids=" + id + "&token=" + token, null);
        int taxiStatus = 0;
        // Polls the first taxi's status at most 20 times and stops early when the status reaches
        // 9, the value asserted next.
        for (int poll = 0; poll < 20 && taxiStatus != 9; poll++)
            taxiStatus = request("?calltype=call&tp=gp_json&CallID=" + id + "&token=" + token, null)
                    .getJSONArray("taxis").getJSONObject(0).getInt("taxiStatus");
        assertEquals(9, taxiStatus);

        // the trip completed: the map screen asks for its points
        MapContainerFragment map = (MapContainerFragment) app.getFragmentManager().findFragmentByTag("map_container_fragment");
        // Asks get_points_task directly, passing the call's id as a string.
        map.get_points_task(1, -1, String.valueOf(id));
        Phone.idle(1000);
        // The expected points are 10 plus the whole part of the fare, so a fare of 3.44 would give
        // 13.
        int points = 10 + (int) server.state.call(id).fare;
        String won = app.getString(R.string.won_number_of_points, String.valueOf(points));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(won, shadowOf(dialog).getMessage().toString());
        // Closes the points dialog with its negative button before the notification is checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted carries the same text as the dialog.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(won, notification.extras.getString(Notification.EXTRA_TEXT));
        // its tap opens the campaigns list with the points counted
        phone.pause().newIntent(shadowOf(notification.contentIntent).getSavedIntent()).resume();
        // The points just won are added to the 150 from the first screen's campaign: 13 won points
        // would show "Silver: 163 points".
        assertEquals("Silver: " + (150 + points) + " points", text(campaignsList(), R.id.campaigns_list_points));
    }
}
