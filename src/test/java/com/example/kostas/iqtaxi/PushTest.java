package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import definitions.UserProfileHandler;

import gcm.GcmIntentService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.AppSession;
import server.State;
import server.StandInServer;

/** F1: GCM registration at start; a push becomes a notification and, with the app open, a dialog that marks it read. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PushTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "newApi={0}")
    public static List<Object[]> apis() {
        return List.of(new Object[]{false}, new Object[]{true});
    }

    private final boolean newApi;
    private StandInServer server;
    private ActivityController<MapActivity> app;

    public PushTest(boolean newApi) {
        this.newApi = newApi;
    }

    @Before
    public void signIn() throws Exception {
        // Signing in at start also registers with GCM, which the first test checks.
        server = StandInServer.start(8088, newApi);
        app = Phone.launch();
        Phone.signIn(app.get(), AppSession.PASSWORD);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The phone's part: GCM delivers the centre's message, Android runs the service the receiver starts. */
    private State.Message push(String text) throws Exception {
        // Type 2 is used for a message from the centre.
        return push("2", text, null);
    }

    private State.Message push(String type, String text, State.Taxi driver) throws Exception {
        // The recipient is the server's user for this phone's token, so the message is stored for
        // the signed-in passenger.
        State.Message message = server.state.message(server.state.userByToken(UserProfileHandler.token(app.get())).id, type, text, driver, null);
        // The extras copy the stored message's fields, including its id, which is what the app
        // later reports as read.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("msgtype", message.msgtype).putExtra("message", text).putExtra("taxiid", message.taxiid)
                .putExtra("messageID", String.valueOf(message.id)).putExtra("from", message.from);
        app.get().sendBroadcast(push);
        Phone.idle(100);
        Intent started;
        // The broadcast may start other services too, so they are skipped until the GCM service's
        // intent comes up.
        do started = shadowOf(app.get().getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(GcmIntentService.class.getName()));
        // Robolectric does not run started services on its own, so the test runs this one's
        // intent.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        return message;
    }

    private Notification notification(String text) {
        NotificationManager manager = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
        throw new AssertionError("no notification " + text);
    }

    private DialogFragment dialog() {
        return (DialogFragment) app.get().getFragmentManager().findFragmentByTag("incoming_message_dialog_fragment");
    }

    /** Reads the shown message, taps OK and waits until the server has it as read. */
    private void readAndClose(State.Message message) throws Exception {
        assertEquals(message.message, ((TextView) dialog().getDialog().findViewById(R.id.incoming_message)).getText().toString());
        assertEquals(app.get().getString(R.string.message_from_center),
                ((TextView) dialog().getDialog().findViewById(R.id.incoming_message_title)).getText().toString());
        dialog().getDialog().findViewById(R.id.incoming_message_cancel).performClick();
        // Reading is reported to the server asynchronously, so the test waits for the flag.
        data.Await.until(() -> message.read);
    }

    @Test
    public void pushIsNotifiedShownInTheOpenAppOrOnTappingItAndMarkedRead() throws Exception {
        assertTrue(UserProfileHandler.gcm_id(app.get()).startsWith("gcm-"));

        State.Message first = push("Roadworks on Ermou today");
        assertEquals(app.get().getString(R.string.message_from_center), notification(first.message).extras.getString(Notification.EXTRA_TITLE));
        Phone.idle(200);
        readAndClose(first);

        app.pause();
        State.Message second = push("Strike tomorrow");
        State.Message third = push("No buses on Sunday");
        Phone.idle(200);
        // While paused no message dialog opens, and nothing is marked read.
        assertNull(dialog());
        assertFalse(second.read);
        // the older of the two shows its own message and marks that one read
        Intent tapped = shadowOf(notification(second.message).contentIntent).getSavedIntent();
        app.newIntent(tapped).resume();
        Phone.idle(200);
        readAndClose(second);
        // Showing one message marks only that one read.
        assertFalse(third.read);
    }

    @Test
    public void aDriversMessageIsAnsweredFromItsDialog() throws Exception {
        Phone.gpsFix(Phone.LAT, Phone.LNG);
        // The long idle gives the map time to load the nearby taxis, from which the test picks a
        // driver.
        Phone.idle(12000);
        State.Taxi driver = server.state.nearby(Phone.LAT, Phone.LNG, -1, 1).get(0);
        State.Message message = push("3", "I am outside the bakery", driver);
        Phone.idle(200);
        assertEquals(app.get().getString(R.string.message_from_driver, String.valueOf(driver.taxiNo)),
                ((TextView) dialog().getDialog().findViewById(R.id.incoming_message_title)).getText().toString());
        // Answer marks the driver's message read and opens the reply dialog.
        dialog().getDialog().findViewById(R.id.incoming_message_answer).performClick();
        data.Await.until(() -> message.read);
        Phone.idle(300);
        DialogFragment answer = (DialogFragment) app.get().getFragmentManager().findFragmentByTag("dialog");
        ((TextView) answer.getDialog().findViewById(R.id.message_to_driver_text)).setText("Coming down now");
        answer.getDialog().findViewById(R.id.message_to_driver_send).performClick();
        Phone.idle(1000);
        // The reply is the newest message on the server, addressed to the driver's taxi number.
        State.Message sent = server.state.messages.get(server.state.messages.size() - 1);
        assertEquals(String.valueOf(driver.taxiNo), sent.taxiid);
        assertTrue(sent.message.contains("Coming down now"));
    }
}
