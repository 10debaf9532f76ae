/*
 * Outcome of getPluginFileStream: a success flag and a message, both fixed at construction.
 */
package com.vivo.mobilead.appstorePlugin;

/**
 * FileStreamResult 类 - 插件文件拉取结果
 */
public class FileStreamResult {
    public final boolean success;
    public final String message;

    public FileStreamResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
