/*
 * Derives the plugin folder from the app's private files directory. It does not create the folder.
 */
package com.vivo.mobilead.utils;

import android.content.Context;

import java.io.File;

public class AdLibUtils {

    /**
     * 插件根目录: &lt;filesDir&gt;/plugin 的绝对路径
     */
    public static String getPluginRootDir(Context context) {
        return new File(context.getFilesDir(), "plugin").getAbsolutePath();
    }
}
