/*
 * Draws evenly spaced stops on a horizontal track, with an optional title at the top left and each
 * choice's text under its stop. selectedIndex is -1 for no choice and is the only state that taps
 * change. A tap is resolved on ACTION_UP to the stop nearest the finger's x, and it notifies
 * through selectItemByIndex only when the stop differs from the current one. One shared Paint is
 * reconfigured for each element drawn and put back to left alignment and normal weight at the end
 * of onDraw.
 */
package views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import gr.iqs.welift_client.R;

/**
 * A row of choices (any objects, shown by their toString) on a track, under an optional title. A tap
 * or a slide ending near a stop selects it; every selection reaches the external listener.
 */
public class Slider extends View {

    public interface OnItemChangedListener {
        void onItemChanged(Slider slider, Object newItem);
    }

    /**
     * All three sizes are in dp and are multiplied by density when used: view height, stop radius,
     * and thumb size.
     */
    private static final float HEIGHT_DP = 72;
    private static final float STOP_DP = 6;
    private static final float THUMB_DP = 28;

    private Object[] items = new Object[0];
    /**
     * -1 means no choice; setSelections resets it to -1, and getSelectedItem then returns null.
     */
    private int selectedIndex = -1;
    private boolean showThumb;
    private Bitmap thumb;
    private String title;
    private OnItemChangedListener externalItemChangedListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public Slider(Context context) {
        this(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // density converts dp to pixels, and the label size uses scaledDensity so it follows the
        // user's font scale (13sp).
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setExternalItemChangedListener(OnItemChangedListener listener) {
        externalItemChangedListener = listener;
    }

    /**
     * New choices, none selected. With showThumb the selected stop shows the thumb picture (see
     * setThumb) instead of its text.
     */
    public void setSelections(boolean showThumb, Object... items) {
        this.showThumb = showThumb;
        // The array is kept as passed; stops and labels are read from it on each draw.
        this.items = items;
        selectedIndex = -1;
        invalidate();
    }

    /** Selects the choice and tells the listener, even if it was selected already; out of range: nothing. */
    public void selectItemByIndex(int index) {
        // An out-of-range index leaves the selection as it was and notifies no one.
        if (index < 0 || index >= items.length)
            return;
        selectedIndex = index;
        invalidate();
        if (externalItemChangedListener != null)
            externalItemChangedListener.onItemChanged(this, items[index]);
    }

    /** The selected choice, or null. */
    public Object getSelectedItem() {
        return selectedIndex < 0 ? null : items[selectedIndex];
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
        invalidate();
    }

    /**
     * Each side keeps a margin of padding plus one thumb width, so a thumb drawn on the end stops
     * fits. Example: width 500px, no padding, density 1: the margin is 28 and the span is 444, so
     * three items sit at x 28, 250 and 472, and a single item sits at the centre, 250.
     */
    private float stopX(int index) {
        float margin = getPaddingLeft() + THUMB_DP * density;
        float width = getWidth() - margin - getPaddingRight() - THUMB_DP * density;
        return items.length == 1 ? margin + width / 2 : margin + width * index / (items.length - 1);
    }

    private float trackY() {
        // The track sits a little below the middle, which leaves room for the title above it.
        return getHeight() * 0.55f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec; height asks for 72dp, which resolveSize cuts down only
        // when the spec is smaller.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (HEIGHT_DP * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(getContext().getColor(R.color.slider_text));
        // The title's baseline is one text height plus 4dp from the top, so its letters clear the
        // top edge.
        if (title != null)
            canvas.drawText(title, getPaddingLeft() + 8 * density, paint.getTextSize() + 4 * density, paint);
        // With no items only the title is drawn, and stopX is never called with an empty array.
        if (items.length == 0)
            return;
        float y = trackY();
        paint.setColor(getContext().getColor(R.color.slider_track));
        paint.setStrokeWidth(3 * density);
        canvas.drawLine(stopX(0), y, stopX(items.length - 1), y, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < items.length; i++) {
            boolean selected = i == selectedIndex;
            float x = stopX(i);
            // The thumb picture replaces the selected stop only when showThumb is on and a bitmap
            // has been set; otherwise the selected stop is a circle twice the normal radius (12dp
            // instead of 6dp).
            if (selected && showThumb && thumb != null) {
                float half = THUMB_DP * density / 2;
                canvas.drawBitmap(thumb, null, new RectF(x - half, y - half, x + half, y + half), paint);
            } else {
                paint.setColor(getContext().getColor(selected ? R.color.slider_selected : R.color.slider_track));
                canvas.drawCircle(x, y, (selected ? 2 : 1) * STOP_DP * density, paint);
            }
            paint.setColor(getContext().getColor(selected ? R.color.slider_selected : R.color.slider_text));
            paint.setFakeBoldText(selected);
            // Labels sit one thumb size below the track, centred under their stop.
            canvas.drawText(String.valueOf(items[i]), x, y + THUMB_DP * density, paint);
        }
        // Puts back the Paint settings changed in the loop, so the next draw starts the title in
        // the normal left-aligned, regular style.
        paint.setFakeBoldText(false);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items the touch is not consumed and passes on to the views behind.
        if (items.length == 0)
            return false;
        // Only the lift decides the choice. DOWN and MOVE are still consumed (return true below)
        // so the view keeps receiving the gesture. Ties go to the lower index because the
        // comparison is strict: with stops at 28 and 250, a lift at x 139 picks index 0.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int nearest = 0;
            for (int i = 1; i < items.length; i++) {
                if (Math.abs(stopX(i) - event.getX()) < Math.abs(stopX(nearest) - event.getX()))
                    nearest = i;
            }
            performClick();
            // Lifting on the stop already selected sends no second notification, unlike calling
            // selectItemByIndex directly.
            if (nearest != selectedIndex)
                selectItemByIndex(nearest);
        }
        return true;
    }
}
