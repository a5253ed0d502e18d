package map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;

/** What a new marker looks like, in the shape of Google's MarkerOptions (anchor 0.5,1 unless set). */
public class MapWrapperMarkerOptions {

    private LatLng position;
    private Bitmap icon;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private String snippet;
    private float rotation;
    private float alpha = 1f;

    public MapWrapperMarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MapWrapperMarkerOptions icon(Bitmap icon) {
        this.icon = icon;
        return this;
    }

    /** The point of the icon, as shares of its width and height, that sits on the position. */
    public MapWrapperMarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MapWrapperMarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** Degrees clockwise, about the anchor. */
    public MapWrapperMarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MapWrapperMarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    LatLng getPosition() {
        return position;
    }

    String getSnippet() {
        return snippet;
    }

    /**
     * Mapbox centres a marker's picture on its point and neither turns nor fades it: the picture is
     * drawn onto a larger clear one, anchor in the middle, turned and faded. Without a bitmap Mapbox
     * draws its own marker.
     */
    Icon makeIcon(Context context) {
        if (icon == null)
            return null;
        float halfWidth = Math.max(anchorU, 1 - anchorU) * icon.getWidth();
        float halfHeight = Math.max(anchorV, 1 - anchorV) * icon.getHeight();
        if (rotation != 0)
            halfWidth = halfHeight = (float) Math.hypot(halfWidth, halfHeight);
        Bitmap picture = Bitmap.createBitmap(Math.max(1, Math.round(2 * halfWidth)), Math.max(1, Math.round(2 * halfHeight)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(alpha * 255));
        canvas.rotate(rotation, picture.getWidth() / 2f, picture.getHeight() / 2f);
        canvas.drawBitmap(icon, picture.getWidth() / 2f - anchorU * icon.getWidth(), picture.getHeight() / 2f - anchorV * icon.getHeight(), paint);
        return IconFactory.getInstance(context).fromBitmap(picture);
    }
}
