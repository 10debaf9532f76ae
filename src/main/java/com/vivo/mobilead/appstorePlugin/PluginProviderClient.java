/*
 * Talks to one content provider in two ways and reports most failures as result objects rather
 * than exceptions. queryPlugin sends the caller's package, versions, channel and ad type to the
 * provider's /query path and turns the first cursor row into a QueryResult. A strategy hit carries
 * a PluginInfoBundle, which parseToPlugin later copies into an f object, building an APK path from
 * the plugin root directory and getApkFileName. getPluginFileStream reads rows from
 * /files/<pluginId>, takes each row's file descriptor from the cursor's extras Bundle, and copies
 * the file once into a per-plugin folder under the same root directory.
 */
package com.vivo.mobilead.appstorePlugin;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.vivo.adloadsdk.loader.h;
import com.vivo.adloadsdk.loader.k;
import com.vivo.adloadsdk.manager.entity.f;
import com.vivo.mobilead.util.VADLog;
import com.vivo.mobilead.utils.AdLibUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 插件中Provider的客户端
 * <p>
 * queryPlugin(...) - 查询插件是否命中策略
 * <p>
 * getPluginFileStream(Context, pluginId) - 同步接口，阻塞等待拉取完成（需要在子线程调用）
 */
public class PluginProviderClient {

    /**
     * Most log lines in this class use this tag, but the file-copy loop logs under "Client".
     */
    public static final String TAG = "PluginProviderClient";

    /**
     * Provider的authority
     */
    public static final String DEFAULT_AUTHORITY = "com.vivo.mobilead.adappstoreplugin.fileprovider";

    /**
     * QueryResult 类 - 插件查询结果封装
     */
    public static class QueryResult {
        /**
         * queryPlugin sets type to one of TYPE_BLACKLIST_HIT, TYPE_STRATEGY_HIT, TYPE_NO_MATCH,
         * TYPE_ERROR or TYPE_NO_PROVIDER, and the is... helpers below compare type against these
         * values.
         */
        public static final int TYPE_BLACKLIST_HIT = 1;
        public static final int TYPE_STRATEGY_HIT = 2;
        public static final int TYPE_NO_MATCH = 3;
        public static final int TYPE_ERROR = 4;
        public static final int TYPE_TIMEOUT = 5;
        public static final int TYPE_NO_PROVIDER = 6;

        /**
         * Starts at 0, which matches none of the constants until queryPlugin assigns it.
         */
        public int type;
        /**
         * Filled only on a blacklist hit, from the cursor's "type" column, and set to -1 when that
         * column is absent; on every other result it stays 0.
         */
        public int streayType;
        /**
         * 时间戳
         */
        public long timestamp;

        /**
         * 存放插件信息
         */
        public PluginInfoBundle pluginInfo;

        /**
         * 黑名单push id
         */
        public String blackPushId;

        /**
         * 消息
         */
        public String message;

        public boolean isBlacklistHit() {
            return type == TYPE_BLACKLIST_HIT;
        }

        public boolean isStrategyHit() {
            return type == TYPE_STRATEGY_HIT;
        }

        public boolean isNoMatch() {
            return type == TYPE_NO_MATCH;
        }

        public boolean isError() {
            return type == TYPE_ERROR;
        }

        public boolean isTimeout() {
            return type == TYPE_TIMEOUT;
        }

        /**
         * 解析数据到 f 对象
         *
         * @param application SDK 的 Application 对象
         * @param plugin      f 对象
         */
        public void parseToPlugin(Application application, f plugin) {
            // Only a strategy hit sets pluginInfo, so for blacklist, no-match, error and
            // no-provider results this returns without touching plugin.
            if (pluginInfo == null || plugin == null) {
                return;
            }
            plugin.s = timestamp;
            fillPluginBaseInfo(plugin, pluginInfo);
            plugin.c = pluginInfo.pluginSvN;
            plugin.h_3 = pluginInfo.pushId;
            plugin.p = pluginInfo.activityInfos;
            plugin.q = pluginInfo.receiverInfos;
            // The path is root + "/" + pluginSv + "/" + file name; for example, pluginSv 12 and a
            // url ending in "/a.apk" give "<root>/12/a.apk". getPluginFileStream writes into
            // "<root>/<pluginId>", so this path points at a copied file when the same number is
            // used for both.
            plugin.k_2 = AdLibUtils.getPluginRootDir(application) + File.separator + pluginInfo.pluginSv + File.separator + pluginInfo.getApkFileName();
            plugin.i = 2;
            plugin.b_3 = 6311;
        }

        /**
         * 填充插件基本信息
         */
        private void fillPluginBaseInfo(f plugin, PluginInfoBundle bundle) {
            plugin.g = bundle.pushType;//推送方式
            plugin.a_4 = bundle.pluginSv;//插件ID
            plugin.m = bundle.url;//url
            plugin.o = bundle.md5;//md5
            plugin.d = bundle.pluginApiVersion;//api版本
        }

        @Override
        public String toString() {
            // The fields shown depend on type: a blacklist hit shows message and timestamp, a
            // strategy hit adds pluginInfo, and an error labels its message as error. No separator
            // precedes streayType, so a no-match result prints as "QueryResult{type=3streayType=0,
            // message='...'}".
            StringBuilder sb = new StringBuilder();
            sb.append("QueryResult{");
            sb.append("type=").append(type);
            sb.append("streayType=").append(streayType);
            if (type == TYPE_BLACKLIST_HIT) {
                sb.append(", message='").append(message).append("'");
                sb.append(", timestamp=").append(timestamp);
            } else if (type == TYPE_STRATEGY_HIT) {
                sb.append(", message='").append(message).append("'");
                sb.append(", timestamp=").append(timestamp);
                sb.append(", pluginInfo=").append(pluginInfo);
            } else {
                if (type == TYPE_ERROR) {
                    sb.append(", error='").append(message).append("'");
                } else {
                    sb.append(", message='").append(message).append("'");
                }
            }
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * PluginInfoBundle 类 - 插件信息封装
     */
    public static class PluginInfoBundle {
        // 基本信息
        public int pluginSv;
        public String pluginSvN;
        public int pluginApiVersion;
        public List<Integer> applyNetType;

        // 推送信息
        public int pushType;
        public String pushId;

        // 状态信息
        public int status;
        public long requestTime;

        // file
        public String apkFilePath;
        // url
        public String url;
        public String md5;

        // activity & receiver
        public List<h> activityInfos;
        public List<k> receiverInfos;

        /**
         * 根据 url 或 apkFilePath 获取 APK 文件名
         */
        public String getApkFileName() {
            if (!TextUtils.isEmpty(url) && url.endsWith(".apk")) {
                int i = url.lastIndexOf("/");
                if (i > 0 && i < url.length() - 1) {
                    return url.substring(i + 1);
                }
            }
            // When apkFilePath has no slash, starts with its only slash, or ends in a slash, the
            // whole path is returned unchanged; for example, "/x.apk" is returned as "/x.apk", not
            // "x.apk".
            if (!TextUtils.isEmpty(apkFilePath)) {
                int i = apkFilePath.lastIndexOf("/");
                if (i > 0 && i < apkFilePath.length() - 1) {
                    return apkFilePath.substring(i + 1);
                }
                return apkFilePath;
            }
            // Used only when both url and apkFilePath give nothing; for example, pluginSv 7 gives
            // "plugin_7.apk".
            return "plugin_" + pluginSv + ".apk";
        }

        @Override
        public String toString() {
            return "PluginInfoBundle{" +
                    "pluginSv=" + pluginSv +
                    ", pluginSvN='" + pluginSvN + '\'' +
                    ", pluginApiVersion=" + pluginApiVersion +
                    ", applyNetType=" + applyNetType +
                    ", pushType=" + pushType +
                    ", pushId='" + pushId + '\'' +
                    ", status=" + status +
                    ", requestTime=" + requestTime +
                    ", apkFilePath='" + apkFilePath + '\'' +
                    ", url='" + url + '\'' +
                    ", md5='" + md5 + '\'' +
                    '}';
        }
    }

    /**
     * 获取Provider的authority
     *
     * @param context Context对象
     * @return authority字符串
     */
    public static String getAuthority(Context context) {
        // Both branches return the same constant; a null context only adds a warning to the log.
        if (context == null) {
            VADLog.w(TAG, "Context is null, using default authority");
            return DEFAULT_AUTHORITY;
        }
        return DEFAULT_AUTHORITY;
    }

    /**
     * 同步方式获取插件文件流（阻塞等待拉取完成，需要在子线程调用）
     *
     * @param context  Context对象
     * @param pluginId 插件ID
     * @return FileStreamResult 成功返回true并复制到目标位置，失败返回false
     */
    public static FileStreamResult getPluginFileStream(Context context, int pluginId) {
        // Returns before getAuthority and getContentResolver are called, so a null context yields
        // a failure result and not an exception.
        if (context == null) {
            return new FileStreamResult(false, "Context is null");
        }

        String authority = getAuthority(context);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://" + authority + "/files/" + pluginId);

        Cursor cursor = null;
        try {

            // Only the URI identifies the request here; projection, selection, arguments and sort
            // order are all null.
            cursor = resolver.query(
                    uri,
                    null,  // projection
                    null,  // selection
                    null,  // selectionArgs
                    null
            );

            if (cursor == null) {
                VADLog.e("Client", "Cursor is null");
                return new FileStreamResult(false, "Cursor is null");
            }

            // The extras are fetched once for the whole cursor, and each row's fileIndex value is
            // the key for that row's ParcelFileDescriptor in this Bundle.
            Bundle extras = cursor.getExtras();
            String resultMessage = "";
            // Set by any row, even one that is later skipped, so a cursor whose rows are all
            // skipped still yields success, with resultMessage still empty.
            boolean hasData = false;
            while (cursor.moveToNext()) {
                hasData = true;
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
                // which the outer catch turns into an "Exception: ..." result.
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                String fileIndex = cursor.getString(cursor.getColumnIndexOrThrow("fileIndex"));

                if (extras == null) {
                    VADLog.e("Client", "Extras is null, skip: " + fileName);
                    continue;
                }

                ParcelFileDescriptor pfd = extras.getParcelable(fileIndex);
                if (pfd == null) {
                    VADLog.e("Client", "PFD is null for: " + fileName);
                    continue;
                }

                try {
                    // Files go into "<root>/<pluginId>", and names ending in ".so" go one level
                    // deeper; for example, "a.so" for plugin 42 lands in
                    // "<root>/42/lib/arm64/a.so". The result of mkdirs is not checked; if the
                    // folder cannot be made, createNewFile below throws and the call returns an IO
                    // error.
                    File actualDir = new File(AdLibUtils.getPluginRootDir(context), String.valueOf(pluginId));
                    if (fileName.endsWith(".so")) {
                        actualDir = new File(actualDir, "lib" + File.separator + "arm64");
                    }
                    if (!actualDir.exists()) {
                        actualDir.mkdirs();
                    }

                    File targetFile = new File(actualDir, fileName);
                    // Names that resolve outside actualDir, such as "../x", are skipped, and their
                    // descriptor is closed here because no stream will own it.
                    if (!isWithinDir(actualDir, targetFile)) {
                        VADLog.e("Client", "Invalid file name, skip: " + fileName);
                        pfd.close();
                        continue;
                    }
                    // An existing file is never overwritten or copied again. Because of this, a
                    // file is copied whole at most once per target path across calls.
                    if (targetFile.exists()) {
                        // A file found on disk still counts as success, and this message replaces
                        // the message left by any earlier row.
                        resultMessage = "File already exists: " +
                                targetFile.getAbsolutePath();
                        pfd.close();
                        continue;
                    }

                    // The empty file exists before any bytes arrive, which the delete in the catch
                    // below removes if copying fails.
                    targetFile.createNewFile();

                    // The AutoCloseInputStream takes ownership of pfd and closes it when the
                    // stream closes, which copyStreamToFile does in its finally block.
                    ParcelFileDescriptor.AutoCloseInputStream inputStream =
                            new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                    try {
                        copyStreamToFile(inputStream, targetFile);
                    } catch (IOException e) {
                        // A partly written file is removed, so that a later call copies it again.
                        targetFile.delete();
                        throw e;
                    }
                    // resultMessage is overwritten for each row, so the final result reports only
                    // the last row that reached this point or the exists check.
                    resultMessage = "Success: " + targetFile.getAbsolutePath();
                    VADLog.d("Client", "File done: " + fileName);
                    // Read-only is set only after a full copy, and the exists check above then
                    // skips this file on later calls.
                    targetFile.setReadOnly();

                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        VADLog.e(TAG, "Failed to close inputStream", e);
                    }

                } catch (IOException e) {
                    VADLog.e("Client", "Read file failed: " + fileName, e);
                    // The first IO error ends the whole loop. Files copied earlier stay on disk.
                    return new FileStreamResult(false, "IO error on: " + fileName);
                }
            }

            // hasData stays false only when the cursor had no rows at all.
            return hasData ? new FileStreamResult(true, resultMessage) : new FileStreamResult(false, "No data returned from cursor");
        } catch (Exception e) {
            // Any other exception, such as a failing query or a missing column, ends here with the
            // exception's message in the result.
            VADLog.e(TAG, "Error getting plugin file stream", e);
            return new FileStreamResult(false, "Exception: " + e.getMessage());
        } finally {
            // Runs on every path, including the early returns inside the loop, so the cursor is
            // always closed once it was opened.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    VADLog.e(TAG, "Failed to close cursor", e);
                }
            }
        }
    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isWithinDir(File dir, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the comparison.
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The appended separator stops a sibling such as "/root/42x" from matching "/root/42", and
        // it also rejects a file equal to the folder itself.
        return filePath.startsWith(dirPath + File.separator);
    }

    /**
     * 将输入流复制到目标文件
     */
    private static void copyStreamToFile(InputStream inputStream, File targetFile) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(targetFile);

            // Copies in 4096-byte chunks, and read returns -1 once the input is used up.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();

        } finally {
            // Each stream is closed in its own try block, so a failure closing the input still
            // lets the output close; close errors are only logged, and only read or write errors
            // reach the caller.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                VADLog.e(TAG, "Failed to close inputStream", e);
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                VADLog.e(TAG, "Failed to close outputStream", e);
            }
        }
    }


    /**
     * 解析逗号分隔的整数列表字符串
     */
    private static List<Integer> parseNetTypeList(String netStr) {
        // Empty or null input yields an empty list, never null.
        List<Integer> list = new ArrayList<>();
        if (TextUtils.isEmpty(netStr)) {
            return list;
        }
        try {
            String[] parts = netStr.split(",");
            for (String part : parts) {
                part = part.trim();
                if (!part.isEmpty()) {
                    // The first part that is not a number stops parsing but keeps the values read
                    // before it; for example, "1, 2,x,4" gives [1, 2].
                    list.add(Integer.parseInt(part));
                }
            }
        } catch (NumberFormatException e) {
            VADLog.e(TAG, "Error parsing net type list", e);
        }
        return list;
    }


    /**
     * 查询插件是否命中策略
     *
     * @param context    Context对象
     * @param pkgName    包名
     * @param sdkVer     SDK版本
     * @param channel    渠道id
     * @param apiVersion API版本
     * @param adType     广告类型
     * @return QueryResult 查询结果，包含命中状态、消息、时间戳及插件信息
     */
    public static QueryResult queryPlugin(Context context, String pkgName, String sdkVer, String channel, int apiVersion, int adType) {
        String authority = getAuthority(context);

        // 检查 Provider 是否注册
        if (!PluginProviderInitializer.isProviderRegistered(context, authority)) {
            // When the provider is not registered, no query is sent and the result carries
            // TYPE_NO_PROVIDER with the authority in its message.
            VADLog.e(TAG, "PluginProvider not registered with authority: " + authority);
            VADLog.e(TAG, "Please check AndroidManifest.xml");
            QueryResult result = new QueryResult();
            result.type = QueryResult.TYPE_NO_PROVIDER;
            result.message = "Provider未注册，请在AndroidManifest.xml中添加Provider配置，authority: " + authority;
            return result;
        }

        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.parse("content://" + authority + "/query");

            // The provider reads these by position, and the order is package, SDK version, API
            // version, channel, ad type, which differs from the method's parameter order.
            String[] selectionArgs = new String[]{
                    pkgName, sdkVer, String.valueOf(apiVersion), channel, String.valueOf(adType)
            };

            Cursor cursor = resolver.query(uri, null, null, selectionArgs, null);

            if (cursor != null) {
                try {
                    // Only the first row is read; a missing "result" column or any other value
                    // falls through to the no-match result below.
                    if (cursor.moveToFirst()) {
                        int resultIndex = cursor.getColumnIndex("result");
                        if (resultIndex >= 0) {
                            String resultType = cursor.getString(resultIndex);

                            if ("blacklist_hit".equals(resultType)) {
                                // 命中黑名单
                                int timestampIndex = cursor.getColumnIndex("timestamp");
                                int pushIdIndex = cursor.getColumnIndex("pushId");
                                int typeIndex = cursor.getColumnIndex("type");

                                // Missing columns give the defaults 0 for timestamp, an empty
                                // string for pushId and -1 for type.
                                long timestamp = timestampIndex >= 0 ? cursor.getLong(timestampIndex) : 0;
                                String pushId = pushIdIndex >= 0 ? cursor.getString(pushIdIndex) : "";
                                int type = typeIndex >= 0 ? cursor.getInt(typeIndex) : -1;

                                QueryResult result = new QueryResult();
                                result.type = QueryResult.TYPE_BLACKLIST_HIT;
                                result.streayType = type;
                                result.timestamp = timestamp;
                                result.blackPushId = pushId;
                                result.message = "命中黑名单";
                                return result;

                            } else if ("strategy_hit".equals(resultType)) {
                                QueryResult result = new QueryResult();
                                result.type = QueryResult.TYPE_STRATEGY_HIT;

                                // When the column is absent, timestamp stays 0.
                                int timestampIndex = cursor.getColumnIndex("timestamp");
                                if (timestampIndex >= 0) {
                                    result.timestamp = cursor.getLong(timestampIndex);
                                }

                                PluginInfoBundle pluginInfo = new PluginInfoBundle();

                                int pluginIdIndex = cursor.getColumnIndex("pluginSv");
                                int pluginNameIndex = cursor.getColumnIndex("pluginSvN");
                                int pluginApiVersionIndex = cursor.getColumnIndex("pluginApiVersion");
                                int netTypeIndex = cursor.getColumnIndex("applyNetType");
                                int pushTypeIndex = cursor.getColumnIndex("pushType");
                                int pushIdIndex = cursor.getColumnIndex("pushId");
                                int statusIndex = cursor.getColumnIndex("status");
                                int requestTimeIndex = cursor.getColumnIndex("requestTime");
                                int localPathIndex = cursor.getColumnIndex("apkFilePath");
                                int urlIndex = cursor.getColumnIndex("url");
                                int md5Index = cursor.getColumnIndex("md5");


                                // Each field is filled only when its column exists and otherwise
                                // keeps its default of 0 or null; applyNetType is null when its
                                // column is absent and an empty list when the column is present
                                // but empty.
                                if (pluginIdIndex >= 0) pluginInfo.pluginSv = cursor.getInt(pluginIdIndex);
                                if (pluginNameIndex >= 0) pluginInfo.pluginSvN = cursor.getString(pluginNameIndex);

                                if (pluginApiVersionIndex >= 0)
                                    pluginInfo.pluginApiVersion = cursor.getInt(pluginApiVersionIndex);
                                if (netTypeIndex >= 0)
                                    pluginInfo.applyNetType = parseNetTypeList(cursor.getString(netTypeIndex));
                                if (pushTypeIndex >= 0)
                                    pluginInfo.pushType = cursor.getInt(pushTypeIndex);
                                if (pushIdIndex >= 0)
                                    pluginInfo.pushId = cursor.getString(pushIdIndex);
                                if (statusIndex >= 0) pluginInfo.status = cursor.getInt(statusIndex);
                                if (requestTimeIndex >= 0)
                                    pluginInfo.requestTime = cursor.getLong(requestTimeIndex);
                                if (localPathIndex >= 0)
                                    pluginInfo.apkFilePath = cursor.getString(localPathIndex);
                                if (urlIndex >= 0)
                                    pluginInfo.url = cursor.getString(urlIndex);
                                if (md5Index >= 0)
                                    pluginInfo.md5 = cursor.getString(md5Index);
                                result.pluginInfo = pluginInfo;
                                result.message = "命中策略";

                                return result;
                            }
                        }
                    }
                } finally {
                    // The cursor is closed before returning, both on the two hit paths and before
                    // falling through to the no-match result.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            VADLog.e(TAG, "Failed to close cursor", e);
                        }
                    }
                }
            }

            // 默认返回未命中
            QueryResult result = new QueryResult();
            // Reached when the cursor is null, has no rows, lacks the "result" column or holds an
            // unrecognised value.
            result.type = QueryResult.TYPE_NO_MATCH;
            result.message = "未命中任何规则";
            return result;

        } catch (Exception e) {
            // Any exception from the query or the cursor reads gives TYPE_ERROR with a fixed
            // message; the exception itself is neither logged nor kept.
            QueryResult result = new QueryResult();
            result.type = QueryResult.TYPE_ERROR;
            result.message = "请求异常";
            return result;
        }
    }

}
