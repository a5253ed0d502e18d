/*
 * Answer listing the favourite places: the result wrapper's response holds them as an array of
 * Favorite objects, read through getFav.
 */
package PelteVex.Models.POIs;

import PelteVex.Models.BaseResult;

import objects.Favorite;

public class POIResults extends BaseResult {
    private POI_Response response;

    public POI_Response getResponse() {
        return response;
    }

    public class POI_Response {
        private Favorite[] fav = new Favorite[0];

        public Favorite[] getFav() {
            return fav;
        }
    }
}
