package misc;

import java.util.Iterator;

import org.json.JSONObject;

public class JsonParamsToString {
    /**
     * Joins the members of json, in their order, as "&key=value&key=value". The values are taken
     * as they are (callers encode them), and callers turn the first "&" into "?".
     */
    public static String convertToString(JSONObject json) {
        StringBuilder params = new StringBuilder();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.append('&').append(key).append('=').append(json.opt(key));
        }
        return params.toString();
    }
}
