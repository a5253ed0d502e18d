/*
 * Posts the passenger-message requests of the newer API: listing the unread messages and marking
 * them read. It is a lazily made shared instance whose context is refreshed on every
 * sharedInstance call.
 */
package PelteVex.Handlers;

import PelteVex.Models.Msgs.DriverMessagesResult;
import PelteVex.Models.Msgs.MarkMessage;
import PelteVex.Models.UpdateResult;

import android.content.Context;

import misc.BaseServiceHandler;

/**
 * The passenger's messages in the newer API (for the legacy API see messages.MessagesHandler).
 */
public class MessagesHandler extends BaseServiceHandler {
    private static MessagesHandler instance;

    public static MessagesHandler sharedInstance(Context context) {
        setContext(context);
        if (instance == null) instance = new MessagesHandler();
        return instance;
    }

    /**
     * The messages not marked read yet.
     */
    public void getMsgsList(OnResultReadyListener<DriverMessagesResult.DriverMessages_Response> listener) {
        // Sends no body; which passenger's messages are returned is up to the server and base
        // handler.
        post(context, "Messages/List", null, DriverMessagesResult.class, listener);
    }

    /**
     * After a message is marked here, it is left out of later getMsgsList answers.
     */
    public void markUserMsgs(MarkMessage request, OnResultReadyListener<UpdateResult.UpdateResponse> listener) {
        post(context, "Messages/Mark", request, UpdateResult.class, listener);
    }
}
