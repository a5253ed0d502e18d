/*
 * Tracks one taxi shown on the map: its reported state in mutable fields, plus its map markers and
 * the path the marker walks along. setPolyline stores its own ArrayList, empty when given null, so
 * moveToNextPoint can take points off the front without touching the caller's list. Each
 * moveToNextPoint call takes one point, makes it last_coordinate and moves the marker there; once
 * the path is empty, further calls do nothing. remove takes both markers off the map but leaves
 * the fields pointing at them.
 */
package objects;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import map.MapWrapperMarker;

/**
 * A taxi on the map. lat/lng are degrees x 1e6; polyline holds the points of its path that its
 * marker has still to step through, and last_coordinate the point where the marker stands.
 * mask is its state (0 free), type its car type; call_status/taxi_status are set for the taxis
 * coming to the passenger.
 */
public class Taxi {
    private String taxino;
    private Integer lat;
    private Integer lng;
    private Integer orient;
    private String date;
    private Integer mask;
    private String type;
    private Integer est_time;
    private Long linux_time;
    private Boolean valid;
    /**
     * The encoded poly text and the polyline list are separate; setPoly does not rebuild the
     * polyline.
     */
    private String poly;
    private List<LatLng> polyline;
    /**
     * This can be null when the constructor was given null and no point has been taken yet.
     */
    private LatLng last_coordinate;
    private MapWrapperMarker marker;
    /**
     * The constructor does not set this, so it stays null until setMarker_flag is called.
     */
    private MapWrapperMarker marker_flag;
    private Integer call_status;
    private Integer taxi_status;
    private String driver_phone;

    /**
     * The polyline goes through setPolyline, so it is copied here as well; marker may be null.
     */
    public Taxi(String taxino, Integer lat, Integer lng, Integer orient, String date, Integer mask, String type, Integer est_time, Long linux_time, Boolean valid, String poly, ArrayList<LatLng> polyline, LatLng last_coordinate, MapWrapperMarker marker, Integer call_status, Integer taxi_status, String driver_phone) {
        this.taxino = taxino;
        this.lat = lat;
        this.lng = lng;
        this.orient = orient;
        this.date = date;
        this.mask = mask;
        this.type = type;
        this.est_time = est_time;
        this.linux_time = linux_time;
        this.valid = valid;
        this.poly = poly;
        setPolyline(polyline);
        this.last_coordinate = last_coordinate;
        this.marker = marker;
        this.call_status = call_status;
        this.taxi_status = taxi_status;
        this.driver_phone = driver_phone;
    }

    /**
     * Steps the marker to the next point of the path; at the path's end the taxi stays where it
     * is.
     */
    public void moveToNextPoint() {
        // Without this guard, remove(0) on an empty list would throw an IndexOutOfBoundsException.
        if (polyline.isEmpty()) return;
        // For example, the path [A, B, C] becomes [B, C] with last_coordinate A; each removal
        // shifts the remaining points.
        last_coordinate = polyline.remove(0);
        // With no marker, the position still advances, so a marker added later can start from
        // last_coordinate.
        if (marker != null) marker.setPosition(last_coordinate);
    }

    /**
     * Takes the taxi's markers off the map.
     */
    public void remove() {
        // Each marker is checked on its own because either may not have been created yet.
        if (marker != null) marker.remove();
        if (marker_flag != null) marker_flag.remove();
    }

    public String getTaxino() {
        return taxino;
    }

    public Integer getLat() {
        return lat;
    }

    public void setLat(Integer lat) {
        this.lat = lat;
    }

    public Integer getLng() {
        return lng;
    }

    public void setLng(Integer lng) {
        this.lng = lng;
    }

    public Integer getOrient() {
        return orient;
    }

    public void setOrient(Integer orient) {
        this.orient = orient;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getMask() {
        return mask;
    }

    public void setMask(Integer mask) {
        this.mask = mask;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getEst_time() {
        return est_time;
    }

    public void setEst_time(Integer est_time) {
        this.est_time = est_time;
    }

    public Long getLinux_time() {
        return linux_time;
    }

    public void setLinux_time(Long linux_time) {
        this.linux_time = linux_time;
    }

    public Boolean getValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public String getPoly() {
        return poly;
    }

    public void setPoly(String poly) {
        this.poly = poly;
    }

    /**
     * Never null: no path is an empty one.
     */
    public List<LatLng> getPolyline() {
        // Returns the internal list itself, so a caller that edits it changes the path
        // moveToNextPoint steps through.
        return polyline;
    }

    public void setPolyline(List<LatLng> polyline) {
        // Copying here keeps moveToNextPoint's removals from working on a list the caller owns.
        this.polyline = polyline == null ? new ArrayList<LatLng>() : new ArrayList<>(polyline);
    }

    public LatLng getLast_coordinate() {
        return last_coordinate;
    }

    public void setLast_coordinate(LatLng last_coordinate) {
        this.last_coordinate = last_coordinate;
    }

    public MapWrapperMarker getMarker() {
        return marker;
    }

    public void setMarker(MapWrapperMarker marker) {
        // The previous marker is not taken off the map here; remove() acts only on the markers
        // held at the time it is called.
        this.marker = marker;
    }

    public MapWrapperMarker getMarker_flag() {
        return marker_flag;
    }

    public void setMarker_flag(MapWrapperMarker marker_flag) {
        this.marker_flag = marker_flag;
    }

    public Integer getCall_status() {
        return call_status;
    }

    public void setCall_status(Integer call_status) {
        this.call_status = call_status;
    }

    public Integer getTaxi_status() {
        return taxi_status;
    }

    public void setTaxi_status(Integer taxi_status) {
        this.taxi_status = taxi_status;
    }

    public String getDriver_phone() {
        return driver_phone;
    }
}
