package PelteVex.Models.Msgs;

import android.os.Bundle;

/**
 * A message sent to the passenger. msgtype: 0 others, 1 client, 2 centre, 3 driver (taxiid and
 * callid say which), 4 campaigns, 5 titled by title.
 */
public class DriverMessage {
    private long id;
    private String message;
    private String msgtype;
    private String title;
    private String taxiid;
    private String callid;
    private String from;

    public long getId() {
        return id;
    }

    /**
     * The message in the form of a push message, as GcmIntentService.sendNotification reads it.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("msgtype", msgtype);
        bundle.putString("title", title);
        bundle.putString("taxiid", taxiid);
        bundle.putString("callid", callid);
        bundle.putString("from", from);
        bundle.putString("messageID", String.valueOf(id));
        return bundle;
    }
}
