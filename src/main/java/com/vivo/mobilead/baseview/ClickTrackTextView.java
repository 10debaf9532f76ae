/*
 * Records taps on a TextView and remembers where the pointer that started the gesture was lifted.
 * Unlike the layout classes, tracking runs in onTouchEvent: each event is passed to a
 * ViewClickInfo, the first pointer id is saved on ACTION_DOWN, and a matching UP or POINTER_UP
 * updates the last coordinates before TextView handles the event.
 */
package com.vivo.mobilead.baseview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.vivo.mobilead.listener.ClickInfoProvider;
import com.vivo.mobilead.model.ViewClickInfo;
import com.vivo.mobilead.util.sec.ViewPropertyUtil;

import org.json.JSONArray;

public class ClickTrackTextView extends TextView implements ClickInfoProvider {

    private final ViewClickInfo clickInfo = new ViewClickInfo();

    protected int lastX = -999;
    protected int lastY = -999;
    protected int lastRawX = -999;
    protected int lastRawY = -999;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Only the three-argument constructor exists, so inflation from XML through the standard
     * two-argument path is not available.
     */
    public ClickTrackTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Rect getLocation() {
        Rect globalVisibleRect = new Rect();
        getGlobalVisibleRect(globalVisibleRect);
        return globalVisibleRect;
    }

    @Override
    public ViewClickInfo getClickInfo() {
        return clickInfo.snapshot();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An OnTouchListener that returns true stops the event before this method runs, so such
        // touches are neither recorded nor tracked.
        clickInfo.recordTouch(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                try {
                    activePointerId = ev.getPointerId(0);
                } catch (Exception ignored) {
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                try {
                    int pointerIndex = ev.getActionIndex();
                    if (activePointerId == ev.getPointerId(pointerIndex)) {
                        lastX = (int) ev.getX(pointerIndex);
                        lastY = (int) ev.getY(pointerIndex);
                        lastRawX = (int) ev.getRawX();
                        lastRawY = (int) ev.getRawY();
                    }
                } catch (Exception ignored) {
                }
                break;
            default:
                break;
        }
        // Returning super's result leaves event consumption to TextView; the tracking above never
        // changes it.
        return super.onTouchEvent(ev);
    }

    public int getVisible() {
        return ViewPropertyUtil.getVisible(this);
    }

    public int getViewAlpha() {
        return ViewPropertyUtil.getViewAlpha(this);
    }

    public JSONArray getAreaCover() {
        return ViewPropertyUtil.getAreaCover(this);
    }
}
