/*
 * Tells whether any installed package declares a content provider for an authority. A null context
 * counts as not registered.
 */
package com.vivo.mobilead.appstorePlugin;

import android.content.Context;

public class PluginProviderInitializer {

    /**
     * authority 是否有 Provider 注册
     */
    public static boolean isProviderRegistered(Context context, String authority) {
        return context != null && context.getPackageManager().resolveContentProvider(authority, 0) != null;
    }
}
