package misc;

import android.content.Context;

import definitions.UserProfileHandler;

public class LangTools {
    /**
     * The user's language as the servers take it: the language part of e.g. "el_GR", so "el".
     */
    public static String getLangToSend(Context context) {
        return UserProfileHandler.user_language(context).split("_")[0];
    }
}
