/*
 * Implemented by the ClickTrack views to hand out their last recorded gesture.
 */
package com.vivo.mobilead.listener;

import com.vivo.mobilead.model.ViewClickInfo;

public interface ClickInfoProvider {
    ViewClickInfo getClickInfo();
}
