/*
 * Decodes polyline text into LatLng points. Each point is two variable-length signed deltas, added
 * to running latitude and longitude totals.
 */
package misc;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class PolylineTools {
    /**
     * Decodes an encoded polyline (precision 1e5). No text gives no points.
     */
    public static ArrayList<LatLng> Decode(String encoded) {
        ArrayList<LatLng> points = new ArrayList<>();
        if (encoded == null) return points;
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int i = 0; i < 2; i++) {
                int b, shift = 0, result = 0;
                do {
                    // Each character minus 63 carries 5 data bits, and a set 0x20 bit means more
                    // chunks follow.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit marks a negative value: result 3 gives ~1 = -2, while result 4
                // gives 2.
                value[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
