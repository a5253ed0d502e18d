/*
 * Stand-in server (see StandInServer), for tests: starts it and signs the app in as its
 * passenger, storing the profile and ServerInfo as the login screen does.
 */
package server;

import android.content.Context;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import misc.ConvertToMd5;

import org.json.JSONObject;

public class AppSession {
    public static final String PREFIX = "+30", PHONE = "6900000001", PASSWORD = "secret1";

    /** Starts the stand-in on a free port, serving the newer API or not, and logs in. */
    public static StandInServer start(Context context, boolean newApi) throws Exception {
        StandInServer server = StandInServer.start(0, newApi);
        String login = server.url() + server.state.postfix() + "?calltype=login&prefix=%2B30&phone=" + PHONE + "&pass=" + ConvertToMd5.md5(PASSWORD);
        try (InputStream in = new URL(login).openStream()) {
            JSONObject profile = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            UserProfileHandler.save_user_profile(context, profile);
            ServerSettingHandler.save_server_settings(context, profile);
        }
        return server;
    }
}
