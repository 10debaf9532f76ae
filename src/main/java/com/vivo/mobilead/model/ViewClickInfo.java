/*
 * Records one gesture per view. recordTouch updates the fields as events arrive, and snapshot
 * copies them, so a caller keeps one gesture's values while later events overwrite the live
 * object.
 */
package com.vivo.mobilead.model;

import android.view.MotionEvent;

/**
 * The gesture as last seen by a ClickTrack view. Coordinates are -999 until recorded; X and Y are
 * relative to the view, the raw values are in screen coordinates.
 */
public class ViewClickInfo {
    public int downX = -999;
    public int downY = -999;
    public int downRawX = -999;
    public int downRawY = -999;
    public long downTime;
    public int upX = -999;
    public int upY = -999;
    public int upRawX = -999;
    public int upRawY = -999;
    public long upTime;

    /**
     * Only the masked action is checked. POINTER_DOWN and POINTER_UP of a second finger fall to
     * default and change nothing. The int casts truncate, so x 10.5 is stored as 10.
     */
    public void recordTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                downRawX = (int) ev.getRawX();
                downRawY = (int) ev.getRawY();
                downTime = ev.getEventTime();
                // A new down clears the previous lift, so up values never pair with an older
                // press. They stay -999 until this gesture's up arrives.
                upX = upY = upRawX = upRawY = -999;
                upTime = 0;
                break;
            case MotionEvent.ACTION_UP:
                upX = (int) ev.getX();
                upY = (int) ev.getY();
                upRawX = (int) ev.getRawX();
                upRawY = (int) ev.getRawY();
                upTime = ev.getEventTime();
                break;
            default:
                break;
        }
    }

    /**
     * Copies field by field, so later recordTouch calls on this object leave the copy unchanged.
     */
    public ViewClickInfo snapshot() {
        ViewClickInfo copy = new ViewClickInfo();
        copy.downX = downX;
        copy.downY = downY;
        copy.downRawX = downRawX;
        copy.downRawY = downRawY;
        copy.downTime = downTime;
        copy.upX = upX;
        copy.upY = upY;
        copy.upRawX = upRawX;
        copy.upRawY = upRawY;
        copy.upTime = upTime;
        return copy;
    }
}
