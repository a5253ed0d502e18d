package messages;

import android.net.Uri;

import com.google.gson.Gson;

import definitions.UserProfileHandler;

import misc.BaseServiceHandler;

import org.json.JSONObject;

/**
 * The passenger's messages in the legacy API (calltype=messages). Each answer lists the unread
 * messages, or all of them when asked for all.
 */
public class MessagesHandler extends BaseServiceHandler {
    private static MessagesHandler instance;

    public static MessagesHandler sharedInstance() {
        if (instance == null) instance = new MessagesHandler();
        return instance;
    }

    public void getMessages(boolean all, OnResultsReadyListener<Message> listener) {
        request("?calltype=messages&tp=get&all=" + all, listener);
    }

    /**
     * Marks the messages read; ids is one id or a comma list.
     */
    public void setMessageRead(String ids, boolean all, OnResultsReadyListener<Message> listener) {
        request("?calltype=messages&tp=read&ids=" + Uri.encode(ids) + "&all=" + all, listener);
    }

    private void request(String params, final OnResultsReadyListener<Message> listener) {
        getLegacy(context, params + "&token=" + Uri.encode(UserProfileHandler.token(context)), new JsonListener() {
            @Override
            public void onJson(JSONObject json) {
                if (json.optInt("resultCode", -1) != 0) {
                    listener.onFailure("messages", json.optString("result"));
                    return;
                }
                listener.onResultsReady(new Gson().fromJson(json.optJSONArray("messages").toString(), Message[].class));
            }

            @Override
            public void onError(String error) {
                listener.onFailure("messages", error);
            }
        });
    }
}
