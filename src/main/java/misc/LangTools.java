package misc;

import android.content.Context;

import definitions.UserProfileHandler;

public class LangTools {
    /**
     * The user's language as the servers take it: the language part of e.g. "el_GR", so "el".
     */
    public static String getLangToSend(Context context) {
        String language = UserProfileHandler.user_language(context);
        return language.split("_")[0];
    }
}
