/*
 * Adds click tracking to a RelativeLayout: each dispatched touch is recorded in a ViewClickInfo,
 * and the release point of the pointer that pressed first is kept in the protected last fields.
 * The id captured on ACTION_DOWN is compared on every UP and POINTER_UP, so a second finger
 * lifting does not overwrite the stored position. getClickInfo, getLocation and the
 * ViewPropertyUtil getters let callers read position and view state after the touch.
 */
package com.vivo.mobilead.baseview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.vivo.mobilead.listener.ClickInfoProvider;
import com.vivo.mobilead.model.ViewClickInfo;
import com.vivo.mobilead.util.sec.ViewPropertyUtil;

import org.json.JSONArray;

public class ClickTrackRelativeLayout extends RelativeLayout implements ClickInfoProvider {

    private final ViewClickInfo clickInfo = new ViewClickInfo();

    protected int lastX = -999;
    protected int lastY = -999;
    protected int lastRawX = -999;
    protected int lastRawY = -999;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public ClickTrackRelativeLayout(Context context) {
        super(context);
    }

    public ClickTrackRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickTrackRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This constructor calls the four-argument RelativeLayout constructor, which exists only from
     * API level 21.
     */
    public ClickTrackRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public Rect getLocation() {
        Rect globalVisibleRect = new Rect();
        getGlobalVisibleRect(globalVisibleRect);
        // getGlobalVisibleRect fills the rect with the visible part in global coordinates; its
        // boolean result is dropped, so callers receive only the rect.
        return globalVisibleRect;
    }

    @Override
    public ViewClickInfo getClickInfo() {
        return clickInfo.snapshot();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        clickInfo.recordTouch(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                try {
                    // getPointerId(0) reads the id of the first finger, the only pointer present
                    // on ACTION_DOWN; on an exception the previous id is kept.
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
        return super.dispatchTouchEvent(ev);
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
