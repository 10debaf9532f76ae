/*
 * Records touches passing through a FrameLayout and keeps where the first-down pointer was lifted.
 * dispatchTouchEvent hands each event to a ViewClickInfo, saves the pointer id on ACTION_DOWN and,
 * on a matching up, writes local and raw coordinates into the protected last fields before normal
 * dispatch goes on; getClickInfo returns clickInfo.snapshot(), and the visibility, alpha and cover
 * getters delegate to ViewPropertyUtil.
 */
package com.vivo.mobilead.baseview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.vivo.mobilead.listener.ClickInfoProvider;
import com.vivo.mobilead.model.ViewClickInfo;
import com.vivo.mobilead.util.sec.ViewPropertyUtil;

import org.json.JSONArray;

public class ClickTrackFrameLayout extends FrameLayout implements ClickInfoProvider {

    private final ViewClickInfo clickInfo = new ViewClickInfo();

    /**
     * Each coordinate stays -999 until an up event from the tracked pointer arrives, then holds
     * the latest such release.
     */
    protected int lastX = -999;
    protected int lastY = -999;
    protected int lastRawX = -999;
    protected int lastRawY = -999;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public ClickTrackFrameLayout(Context context) {
        super(context);
    }

    public ClickTrackFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recording sits in dispatch rather than onTouchEvent, so events headed for child views
        // are captured as well.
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
                    // Example: finger id 0 goes down, then id 1; lifting id 1 sends POINTER_UP
                    // with id 1, which fails this check, and the later UP for id 0 stores its
                    // position.
                    if (activePointerId == ev.getPointerId(pointerIndex)) {
                        this.lastX = (int) ev.getX(pointerIndex);
                        this.lastY = (int) ev.getY(pointerIndex);
                        this.lastRawX = (int) ev.getRawX();
                        this.lastRawY = (int) ev.getRawY();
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
