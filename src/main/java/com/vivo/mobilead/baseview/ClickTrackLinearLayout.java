/*
 * Tracks touches for a LinearLayout so that where a gesture ended can be reported along with the
 * view's on-screen state. Every event first goes to the ViewClickInfo, then ACTION_DOWN fixes
 * which pointer id is followed, and an UP or POINTER_UP for that id copies its coordinates into
 * lastX, lastY, lastRawX and lastRawY. Callers later read getClickInfo, getLocation and the
 * ViewPropertyUtil-backed getters.
 */
package com.vivo.mobilead.baseview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.vivo.mobilead.listener.ClickInfoProvider;
import com.vivo.mobilead.model.ViewClickInfo;
import com.vivo.mobilead.util.sec.ViewPropertyUtil;

import org.json.JSONArray;

public class ClickTrackLinearLayout extends LinearLayout implements ClickInfoProvider {

    private final ViewClickInfo clickInfo = new ViewClickInfo();

    protected int lastX = -999;
    protected int lastY = -999;
    protected int lastRawX = -999;
    protected int lastRawY = -999;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * No two-argument constructor is declared, and the standard layout inflater calls that one, so
     * this class cannot be inflated from XML that way.
     */
    public ClickTrackLinearLayout(Context context) {
        super(context);
    }

    public ClickTrackLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
        clickInfo.recordTouch(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                try {
                    // If getPointerId throws on an unusual event, the exception is swallowed so
                    // the event still reaches super.dispatchTouchEvent.
                    activePointerId = ev.getPointerId(0);
                } catch (Exception ignored) {
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                try {
                    int pointerIndex = ev.getActionIndex();
                    if (activePointerId == ev.getPointerId(pointerIndex)) {
                        // getX and getY take the lifted pointer's index and give view-local
                        // values, while getRawX and getRawY give screen coordinates.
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
