/*
 * Stores a closed polygon of float points and gives its signed area and a point containment test.
 * The array holds count points plus a copy of the first point at index count, so edge i runs from
 * points[i] to points[i+1] with no wraparound.
 */
package com.example.kostas.iqtaxi;

import android.graphics.PointF;

public class Polygon {
    private int count;
    private PointF[] points;

    public Polygon() {
        count = 0;
        points = new PointF[4];
    }

    /**
     * Grows to count*2+1 slots and copies count+1 entries, the closing copy included; with count 3
     * and 4 slots it grows to 7.
     */
    private void resize() {
        PointF[] newPoints = new PointF[count*2+1];
        for(int i = 0; i <= count; i++) {
            newPoints[i] = points[i];
        }
        points = newPoints;
    }

    public int size() {
        return count;
    }

    // Adds a point and keeps the polygon closed (last slot repeats the first point)
    public void add(PointF point) {
        if(count >= points.length-1) {
            resize();
        }
        points[count++] = point;
        points[count] = points[0];
    }

    // Returns the signed area of the polygon (shoelace formula).
    public double area() {
        double area = 0;
        for(int i = 0; i < count; i++) {
            // Positive for counter-clockwise order with y pointing up: the square
            // (0,0),(1,0),(1,1),(0,1) gives 2, halved to 1.
            area = area + (double) (points[i].x * points[i+1].y) - points[i].y * points[i+1].x;
        }
        return area * 0.5;
    }

    // Ray casting point-in-polygon test
    public boolean containsPoint(PointF p) {
        boolean result = false;
        for (int i = 0; i < count; i++) {
            int j = i + 1;
            // Counts edges that straddle p.y, half-open so a shared vertex counts once and
            // horizontal edges, which would divide by zero, are skipped. An edge counts only if
            // its crossing x lies right of p, and an odd count means inside.
            if ((points[i].y <= p.y && p.y < points[j].y ||
                    points[j].y <= p.y && p.y < points[i].y) &&
                    (p.x < (points[j].x - points[i].x) * (p.y - points[i].y) / (points[j].y - points[i].y) + points[i].x)) {
                result = !result;
            }
        }
        return result;
    }

    public String toString() {
        if (count == 0) {
            return "[ ]";
        }
        String str = "";

        str += "[ ";
        for (int i=0; i <= count; i++) {
            str += points[i] + " ";
        }
        str += "]";
        return str;
    }
}
