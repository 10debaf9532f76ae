/*
 * Static helpers that read a view's state from the live hierarchy at the moment of the call.
 * Nothing is cached, so each result reflects the current visibility, alpha and layout.
 */
package com.vivo.mobilead.util.sec;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import org.json.JSONArray;

/**
 * A view's state on screen, for ad reports.
 */
public class ViewPropertyUtil {

    /**
     * 1 when the view is shown and some part of it is on screen, else 0.
     */
    public static int getVisible(View view) {
        // isShown needs this view and every ancestor to be VISIBLE. getGlobalVisibleRect is false
        // when clipping leaves no visible area, for example when the view is scrolled fully off
        // screen.
        return view.isShown() && view.getGlobalVisibleRect(new Rect()) ? 1 : 0;
    }

    /**
     * The view's alpha times the alpha of each ancestor view, in percent.
     */
    public static int getViewAlpha(View view) {
        float alpha = view.getAlpha();
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            alpha *= ((View) parent).getAlpha();
        }
        // A view at 0.5 under a parent at 0.5 gives 0.25, rounded to 25. The walk stops at the
        // first parent that is not a View.
        return Math.round(alpha * 100);
    }

    /**
     * One [left, top, right, bottom] entry in screen coordinates for each shown view drawn over
     * this one: a later sibling of the view or of one of its ancestors whose visible rectangle
     * meets the view's.
     */
    public static JSONArray getAreaCover(View view) {
        JSONArray covers = new JSONArray();
        Rect viewRect = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(viewRect)) {
            return covers;
        }
        View child = view;
        // Climbs one level per pass. At each level only children after the current branch are
        // checked, because in default drawing order a ViewGroup draws later children on top.
        for (ViewParent parent = view.getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = group.indexOfChild(child) + 1; i < group.getChildCount(); i++) {
                View sibling = group.getChildAt(i);
                Rect coverRect = new Rect();
                // intersect both tests the overlap and clips coverRect to it, so each entry is the
                // covered part of the view, not the sibling's whole rectangle. A shown sibling
                // that does not overlap adds nothing.
                if (sibling.isShown() && sibling.getGlobalVisibleRect(coverRect) && coverRect.intersect(viewRect)) {
                    covers.put(new JSONArray().put(coverRect.left).put(coverRect.top).put(coverRect.right).put(coverRect.bottom));
                }
            }
            child = group;
        }
        return covers;
    }
}
