/*
 * Builds legacy favourites query strings for listing, adding and updating, and sends them through
 * getLegacy with the shared context. The favorites array of a successful answer is parsed into
 * Favorite objects for the listener on the main thread. A resultCode other than 0, or none at all,
 * goes to onFailure with the server's result text. The shared context must already have been set
 * by an earlier setContext call.
 */
package misc;

import android.net.Uri;

import com.google.gson.Gson;

import objects.Favorite;

import org.json.JSONObject;

/**
 * The passenger's favourite places in the legacy API (calltype=favorites); every answer is the
 * passenger's whole list.
 */
public class FavoritesHandler extends BaseServiceHandler {
    private static FavoritesHandler instance;

    /**
     * Created on first use and reused after that.
     */
    public static FavoritesHandler sharedInstance() {
        if (instance == null) instance = new FavoritesHandler();
        return instance;
    }

    public void favorites(String token, OnResultsReadyListener<Favorite> listener) {
        request("?calltype=favorites&tp=get&token=" + Uri.encode(token), listener);
    }

    /**
     * Adds favorite; with returnAll the answer lists every place, else only the new one.
     */
    public void createFavorite(String token, Favorite favorite, boolean returnAll, OnResultsReadyListener<Favorite> listener) {
        request("?calltype=favorites&tp=add&token=" + Uri.encode(token) + params(favorite) + "&all=" + returnAll, listener);
    }

    public void editFavorite(String token, Favorite favorite, OnResultsReadyListener<Favorite> listener) {
        // Updates always ask for the whole list back (all=true), unlike createFavorite.
        request("?calltype=favorites&tp=upd&token=" + Uri.encode(token) + "&id=" + favorite.getId() + params(favorite) + "&all=true", listener);
    }

    private static String params(Favorite favorite) {
        // Coordinates are sent as whole micro-degrees, so latitude 37.9838 becomes 37983800.
        // Description and address are URI-encoded, and the category is the id of the favourite's
        // type.
        return "&lat=" + Math.round(favorite.getLatitude() * 1e6) + "&lng=" + Math.round(favorite.getLongitude() * 1e6)
                + "&descr=" + Uri.encode(favorite.getDescription()) + "&address=" + Uri.encode(favorite.getAddress())
                + "&category=" + favorite.getType().getId();
    }

    private void request(String params, final OnResultsReadyListener<Favorite> listener) {
        getLegacy(context, params, new JsonListener() {
            @Override
            public void onJson(JSONObject json) {
                if (json.optInt("resultCode", -1) != 0) {
                    listener.onFailure("favorites", json.optString("result"));
                    return;
                }
                // The array is turned back into text so Gson can map it onto Favorite[].
                listener.onResultsReady(new Gson().fromJson(json.optJSONArray("favorites").toString(), Favorite[].class));
            }

            @Override
            public void onError(String error) {
                listener.onFailure("favorites", error);
            }
        });
    }
}
