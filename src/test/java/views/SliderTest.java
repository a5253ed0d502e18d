/*
 * Drives a Slider placed in an activity by index and by taps, and checks the selected item and the
 * values its external listener receives.
 */
package views;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SliderTest {

    private void tap(Slider slider, float x) {
        // A tap is a down and an up at the same x, with y fixed at 30.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 30, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 30, 0));
    }

    @Test
    public void selectionsReachTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Slider slider = new Slider(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(slider);
        activity.setContentView(frame);
        final List<String> changes = new ArrayList<>();
        slider.setExternalItemChangedListener(new Slider.OnItemChangedListener() {
            @Override
            public void onItemChanged(Slider changed, Object newItem) {
                changes.add(newItem.toString());
            }
        });

        slider.selectItemByIndex(0);
        // Before setSelections the slider has no items, so selecting index 0 leaves nothing
        // selected.
        assertNull(slider.getSelectedItem());
        slider.setSelections(false, 1, 2, 3, 4);
        // Running the looper lets layout happen, so getWidth() below is the slider's real width.
        shadowOf(activity.getMainLooper()).idle();
        slider.selectItemByIndex(1);
        slider.selectItemByIndex(1);
        // Index 4 is beyond the four items (indexes 0 to 3), so the selection stays at 2 and the
        // listener is not called.
        slider.selectItemByIndex(4);
        assertEquals(2, slider.getSelectedItem());

        tap(slider, slider.getWidth() - 1);
        assertEquals(4, slider.getSelectedItem());
        tap(slider, slider.getWidth() - 5);
        // Trace of changes: two index-1 selections each report 2, the right-edge tap reports 4,
        // the tap at width - 5 stays on 4 and reports nothing, and the tap at 0 reports 1.
        tap(slider, 0);
        assertEquals(1, slider.getSelectedItem());
        assertEquals("[2, 2, 4, 1]", changes.toString());

        slider.setSelections(true, "Taxi", "Van");
        // Setting new items clears the selection.
        assertNull(slider.getSelectedItem());
    }
}
