/*
 * Handles incoming Google Cloud Messaging intents on a worker thread and turns ordinary messages
 * into system notifications. onHandleIntent logs send-error and deleted messages, passes regular
 * ones to sendNotification, then releases the wake lock held by GcmBroadcastReceiver.
 * sendNotification maps the numeric msgtype in the payload to a title, drops unknown types, and
 * posts a notification under a random id. Most types attach a tap intent that reopens MapActivity
 * with the whole payload under "push_extras", and when MapActivity.active is set, ordinary
 * messages are also shown in it at once.
 */
package gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.example.kostas.iqtaxi.MapActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import gr.iqs.welift_client.R;

import java.util.Locale;

import misc.RandomNumber;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;

    static final String TAG = "GCM";
    public static final String MESSAGE_ID_KEY = "messageID";
    public static final String MESSAGE_KEY = "message";



    /**
     * The name passed to IntentService names its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message type is ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i(TAG, "Received error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(TAG, "Received deleted: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
                sendNotification(getApplicationContext(), extras);

                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }





    // Put the message into a notification and post it.
    public static void sendNotification(Context context, Bundle extras) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Payload keys are read as strings; any of them may be absent and come back null.
        String message = extras.getString("message");
        String msgtype = extras.getString("msgtype");
        String taxiid = extras.getString("taxiid");
        String callid = extras.getString("callid");
        String my_sender = extras.getString("from");

        String push_title = "";
        // A title key present with a null value still yields null, which the check below turns
        // into an empty string.
        if(extras.containsKey("title")) {
            push_title = extras.getString("title");
        }

        if(push_title == null) {
            debug("empty push_title");
            push_title = "";
        } else {
            debug("push_title " + push_title);
        }



        if(message == null) {
            debug("empty message");
            message = "";
        } else {
            debug("message " + message);
        }

        if(msgtype == null) {
            debug("empty msgtype");
            msgtype = "";
        } else {
            debug("msgtype " + msgtype);
        }


        String notification_title="";
        boolean Store = false;
        // Worked case: msgtype "3" with taxiid "42" formats the driver title with 42; with taxiid
        // null or "" the unknown-driver title replaces it. Comparisons are exact, so " 3" or "03"
        // match nothing.
        if(msgtype.equals("3")){ // (3) - Message from Driver
            notification_title = String.format(Locale.US,context.getString(R.string.message_from_driver), taxiid);
            if(taxiid == null || taxiid.equals("")) //in case that taxiid is null or empty.
                notification_title = context.getString(R.string.message_from_unknown_driver);
            Store = true;
        }
        else if(msgtype.equals("2")) { // (2) - Message from Center
            notification_title = context.getString(R.string.message_from_center);
            Store = true;
        }
        else if(msgtype.equals("1")) { // (1) - Message from Client
            notification_title = context.getString(R.string.message_from_client);
            Store = true;
        }
        else if(msgtype.equals("0")) { // (0) - Others
            notification_title = context.getString(R.string.message_from_iqtaxi);
            Store = true;
        }
        else if(msgtype.equals("4")) { // (4) - campaigns
            notification_title = context.getString(R.string.side_bar_campaigns);
            Store = true;
        }
        else if(msgtype.equals("5")) { // (5) - titled by the push itself
            // Type 5 uses the payload's own title, which is empty when none was sent.
            notification_title = push_title;
            Store = true;
        }

        // Any msgtype outside 0 to 5, including a missing one, stops here with no notification.
        if(Store != true)	return;

        Resources res = context.getResources();
        // Default large icon; campaign messages swap it below.
        Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.push);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.iq_white)
                .setContentTitle(notification_title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setLargeIcon(bm);


        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        mBuilder.setSound(notificationSound);
        // A random id from 1 to 1000 keeps notifications from replacing each other (two can still
        // draw the same id); it is also the request code of the notification's PendingIntent.
        int id = RandomNumber.RandomInt(1, 1000);

        // Campaign taps reopen MapActivity with type "campaigns_list"; the two branches differ
        // only in adding FLAG_ACTIVITY_REORDER_TO_FRONT when the activity is not active.
        if(msgtype.equals("4")) {

            mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.side_bar_campaigns));

            if (MapActivity.active) {
                Intent intent = new Intent(context, MapActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.putExtra("push_extras", extras);
                intent.setType("campaigns_list");
                // Using the random id as request code, with FLAG_UPDATE_CURRENT, keeps one
                // notification's extras from overwriting another's pending intent unless the ids
                // collide.
                mBuilder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                notificationManager.notify(id, mBuilder.build());

            } else {
                Intent intent = new Intent(context, MapActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.putExtra("push_extras", extras);
                intent.setType("campaigns_list");
                mBuilder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                notificationManager.notify(id, mBuilder.build());
            }
        } else if(msgtype.equals("5")) {



            // Type 5 posts no content intent, so tapping it does not open an activity.
            notificationManager.notify(id, mBuilder.build());

        } else {

            // Types 0 to 3 are also handed to the running MapActivity right away, besides being
            // posted with type "push_notification".
            if (MapActivity.active) {

                Log.i(TAG, message);
                // Called from this worker thread with the static activity reference.
                MapActivity.show_incoming_message(MapActivity.activity, extras);

                Intent intent = new Intent(context, MapActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.putExtra("push_extras", extras);
                intent.setType("push_notification");
                mBuilder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                notificationManager.notify(id, mBuilder.build());

            } else {

                Intent intent = new Intent(context, MapActivity.class);
                // With no active MapActivity, REORDER_TO_FRONT brings an existing instance in the
                // task forward instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.putExtra("push_extras", extras);
                intent.setType("push_notification");
                mBuilder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                notificationManager.notify(id, mBuilder.build());
            }
        }
    }



    private static void debug(String f, Object... args) {
    }


}
