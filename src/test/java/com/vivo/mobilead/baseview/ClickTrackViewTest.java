/*
 * Checks the ClickTrack views with hand-made MotionEvents and a real layout: the gesture each
 * records, its lift point and its screen state. tap returns the info taken after a plain tap, then
 * sends a two-finger gesture. One call therefore lets a test check both the tap and what the
 * second gesture leaves behind.
 */
package com.vivo.mobilead.baseview;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.vivo.mobilead.listener.ClickInfoProvider;
import com.vivo.mobilead.model.ViewClickInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ClickTrackViewTest {

    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /**
     * Places the view by margins in root and idles the looper, so its rectangles are real when the
     * test reads them.
     */
    private void show(View view, int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        root.addView(view, params);
        ShadowLooper.idleMainLooper();
    }

    /** A down at (10.5, 20.7), an up at (12.7, 22.2), then a two-finger gesture whose second finger lifts. */
    private static ViewClickInfo tap(View view) {
        // Sent straight to the view, so the coordinates are view-relative. Truncation turns 10.5
        // and 20.7 into 10 and 20.
        view.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 10.5f, 20.7f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(100, 180, MotionEvent.ACTION_UP, 12.7f, 22.2f, 0));
        // Taken before the second gesture. assertClickInfo still expects the first tap's values,
        // so getClickInfo must not hand back the object that later events change.
        ViewClickInfo info = ((ClickInfoProvider) view).getClickInfo();

        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 30;
        coords[1].x = 40;
        // The second gesture: the first finger goes down at x 30, then a second finger goes down
        // and up, and no ACTION_UP ever follows.
        view.dispatchTouchEvent(MotionEvent.obtain(200, 200, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Puts pointer index 1 into the action bits, so the masked action is POINTER_DOWN or
        // POINTER_UP for the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(MotionEvent.obtain(200, 210, MotionEvent.ACTION_POINTER_DOWN | second, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(200, 220, MotionEvent.ACTION_POINTER_UP | second, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        return info;
    }

    private static void assertClickInfo(ViewClickInfo info) {
        assertEquals(10, info.downX);
        assertEquals(20, info.downY);
        assertEquals(100, info.downTime);
        assertEquals(12, info.upX);
        assertEquals(22, info.upY);
        assertEquals(180, info.upTime);
    }

    @Test
    public void layoutRecordsFirstFingerLift() {
        ClickTrackLinearLayout layout = new ClickTrackLinearLayout(activity);
        show(layout, 0, 0, 200, 100);

        assertClickInfo(tap(layout));
        // The lift point stays at the first tap's up, because a second finger lifting sends
        // ACTION_POINTER_UP, not ACTION_UP.
        assertEquals(12, layout.lastX);
        assertEquals(22, layout.lastY);
        // The second gesture's down reset the up values to -999, and its pointer events changed
        // nothing after that.
        assertEquals(30, layout.getClickInfo().downX);
        assertEquals(-999, layout.getClickInfo().upX);
    }

    @Test
    public void textViewRecordsLiftInOnTouchEvent() {
        ClickTrackTextView text = new ClickTrackTextView(activity, null, 0);
        show(text, 0, 0, 200, 100);

        assertClickInfo(tap(text));
        assertEquals(12, text.lastX);
        assertEquals(22, text.lastY);
    }

    @Test
    public void screenState() {
        FrameLayout parent = new FrameLayout(activity);
        ClickTrackFrameLayout frame = new ClickTrackFrameLayout(activity);
        parent.addView(frame, new FrameLayout.LayoutParams(200, 100));
        show(parent, 0, 0, 200, 100);
        // A plain view at x 100, added after parent, covers the right half of frame. top is read
        // from frame's own location, so the check holds whatever the window offset is.
        show(new View(activity), 100, 0, 200, 100);
        int top = frame.getLocation().top;

        assertEquals(1, frame.getVisible());
        // frame spans x 0-200 and the cover x 100-300, so the single entry is the clipped overlap
        // [100, top, 200, top+100].
        assertEquals("[[100," + top + ",200," + (top + 100) + "]]", frame.getAreaCover().toString());

        frame.setAlpha(0.5f);
        parent.setAlpha(0.5f);
        // 0.5 × 0.5 = 0.25, reported as 25.
        assertEquals(25, frame.getViewAlpha());

        frame.setVisibility(View.GONE);
        // GONE makes isShown false, so visibility is 0 and getAreaCover returns an empty array
        // without checking siblings.
        assertEquals(0, frame.getVisible());
        assertEquals(0, frame.getAreaCover().length());
    }
}
