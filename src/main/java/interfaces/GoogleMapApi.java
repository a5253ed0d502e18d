package interfaces;

import map.google.GoogleMapRouteDistance;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Google Distance Matrix: the road distance and duration between origins and destinations
 * ("lat,lng").
 */
public interface GoogleMapApi {
    @GET("maps/api/distancematrix/json")
    Call<GoogleMapRouteDistance> getRoute(@Query("sensor") String sensor, @Query("language") String language, @Query("destinations") String destinations, @Query("origins") String origins, @Query("key") String key);
}
