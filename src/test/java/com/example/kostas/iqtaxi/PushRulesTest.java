/*
 * Tests how the type of a push decides the notification built from it.
 * GcmIntentService.sendNotification is called directly with a Bundle of push fields, and the app
 * is paused first so that it is in the background. Each helper call finds its notification by the
 * message text, so each call uses a distinct text. Types 3, 4 and 5 each give a notification with
 * their own title, while an unknown or missing type gives none. A campaign notification's intent
 * opens the campaigns list.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import gcm.GcmIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.AppSession;
import server.StandInServer;

/** F1: what a push's type makes of its notification, with the app in the background. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    private StandInServer server;
    private ActivityController<MapActivity> app;

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start(8088, false);
        app = Phone.launch();
        Phone.signIn(app.get(), AppSession.PASSWORD);
        // Pausing puts the app in the background, where a push is only notified.
        app.pause();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Posts a push as GcmIntentService does; the notification it gave, or null. */
    private Notification post(String type, String text, String title, String taxiid) {
        // The Bundle keys are the ones a GCM push carries and the service reads.
        Bundle push = new Bundle();
        push.putString("msgtype", type);
        push.putString("message", text);
        // A null title or taxi id leaves the key out, as a push without that field would.
        if (title != null) push.putString("title", title);
        if (taxiid != null) push.putString("taxiid", taxiid);
        GcmIntentService.sendNotification(app.get(), push);
        NotificationManager manager = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
        // Null means the push posted no notification.
        return null;
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into "null", so a test expecting an empty string
        // checks that an empty title was set.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void theTypeGivesTheTitleAndAnUnknownTypePostsNothing() {
        // Type 3 names the taxi from taxiid, and an empty taxiid falls back to the unknown-driver
        // string.
        assertEquals("Message from taxi 101", title(post("3", "Outside", null, "101")));
        assertEquals(app.get().getString(R.string.message_from_unknown_driver), title(post("3", "Outside too", null, "")));
        Notification titled = post("5", "New prices from Monday", "Price list", null);
        assertEquals("Price list", title(titled));
        // Type 5 takes the push's title and gives no intent to open.
        assertNull(titled.contentIntent);
        assertEquals("", title(post("5", "No title", null, null)));
        // An unknown type and a missing type both post nothing.
        assertNull(post("9", "Unknown type", null, null));
        assertNull(post(null, "No type", null, null));
    }

    @Test
    public void aCampaignPushOpensTheCampaignsList() throws Exception {
        Notification campaign = post("4", "Ride 5 times for a free ride", null, null);
        assertEquals(app.get().getString(R.string.side_bar_campaigns), title(campaign));
        // Delivers the notification's saved intent as the user's tap would, then brings the app
        // back to the front.
        app.newIntent(shadowOf(campaign.contentIntent).getSavedIntent()).resume();
        Phone.idle(500);
        assertNotNull(app.get().getFragmentManager().findFragmentByTag("campaigns_list_dialog_fragment"));
    }
}
