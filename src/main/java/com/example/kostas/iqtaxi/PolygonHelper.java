/*
 * Converts between lists of LatLng and the encoded polyline string form. Encoding is delegated to
 * PolyUtil, and decoding is done by hand with the same algorithm.
 */
package com.example.kostas.iqtaxi;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

public class PolygonHelper {
    public static String endcodePolygon(List<LatLng> polygon) {
        return PolyUtil.encode(polygon);
    }

    /**
     * Decodes a polygon encoded with the polyline encoding algorithm.
     *
     * @param encoded_polygon the encoded polygon.
     * @return the list of points.
     */
    public static List<LatLng> decodePolygon(String encoded_polygon) {

        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded_polygon.length();
        int lat = 0, lng = 0;

        // An empty string gives an empty list. Each pass reads one latitude delta, then one
        // longitude delta, so the string must hold whole pairs or charAt throws.
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each value is read as 5-bit chunks, low bits first, from characters offset by
                // 63; bit 0x20 marks that another chunk follows.
                b = encoded_polygon.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit holds the sign. Values are deltas from the previous point scaled by 1E5,
            // so the single character A (65 - 63 = 2) decodes to +1, that is 0.00001 degrees.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded_polygon.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }
        return poly;
    }
}
