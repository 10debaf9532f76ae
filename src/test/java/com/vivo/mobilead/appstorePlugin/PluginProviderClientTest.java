/*
 * Checks PluginProviderClient against PluginStandInProvider registered in Robolectric's package
 * manager. It covers every kind of query result, the mapping into f, the apk name rules, and the
 * copy of files from provider descriptors into the plugin folder. Each test registers its own
 * provider class. Rows and the files folder are static in the provider, so each test sets what it
 * reads. Two nested providers change the file cursor: one adds a name that leaves the plugin
 * folder, the other makes a read fail.
 */
package com.vivo.mobilead.appstorePlugin;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.vivo.adloadsdk.manager.entity.f;
import com.vivo.mobilead.adappstoreplugin.PluginStandInProvider;
import com.vivo.mobilead.utils.AdLibUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginProviderClientTest {

    private Application app;
    private File store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store = new File(app.getCacheDir(), "store");
        // Files written by a test go in an id sub-folder of this path, which the provider lists
        // for that id.
        PluginStandInProvider.setFilesDir(store);
    }

    /**
     * Robolectric creates the provider from info.name when the authority is first resolved. A
     * class that cannot be instantiated makes the query fail, as the error test relies on.
     */
    private void register(Class<?> provider) {
        ProviderInfo info = new ProviderInfo();
        info.authority = PluginProviderClient.DEFAULT_AUTHORITY;
        info.name = provider.getName();
        info.packageName = "com.example.appstore";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
    }

    /**
     * Every query uses the same version, channel and numbers, so only the package varies.
     */
    private PluginProviderClient.QueryResult query(String pkgName) {
        return PluginProviderClient.queryPlugin(app, pkgName, "5.2.0", "ch01", 3, 1);
    }

    private PluginProviderClient.QueryResult strategyHit() {
        register(PluginStandInProvider.class);
        ContentValues row = new ContentValues();
        row.put("result", "strategy_hit");
        row.put("timestamp", 1000L);
        row.put("pluginSv", 7);
        row.put("pluginSvN", "1.0.7");
        // The malformed list exercises the parser. The test expects [1, 2] from it: spaces are
        // tolerated, and the non-number and everything after it are dropped.
        row.put("applyNetType", "1, 2,x,4");
        row.put("pushType", 2);
        row.put("pushId", "p1");
        row.put("url", "https://cdn.example.com/a.apk");
        row.put("md5", "abc");
        PluginStandInProvider.setRow("com.example.game", row);
        return query("com.example.game");
    }

    private static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void queryPluginReadsStrategyHit() {
        PluginProviderClient.QueryResult result = strategyHit();

        assertTrue(result.isStrategyHit());
        assertEquals(1000L, result.timestamp);
        assertEquals(7, result.pluginInfo.pluginSv);
        assertEquals("1.0.7", result.pluginInfo.pluginSvN);
        assertEquals(Arrays.asList(1, 2), result.pluginInfo.applyNetType);
        assertEquals(2, result.pluginInfo.pushType);
        assertEquals("p1", result.pluginInfo.pushId);
        assertEquals("abc", result.pluginInfo.md5);
    }

    @Test
    public void queryPluginReadsBlacklistHitWithoutType() {
        register(PluginStandInProvider.class);
        ContentValues row = new ContentValues();
        row.put("result", "blacklist_hit");
        row.put("timestamp", 2000L);
        row.put("pushId", "b1");
        PluginStandInProvider.setRow("com.example.blocked", row);

        PluginProviderClient.QueryResult result = query("com.example.blocked");

        assertTrue(result.isBlacklistHit());
        // With no type column, streayType falls back to -1, not 0.
        assertEquals(-1, result.streayType);
        assertEquals(2000L, result.timestamp);
        assertEquals("b1", result.blackPushId);
    }

    @Test
    public void queryPluginWithoutProviderOrContext() {
        // Before any register call nothing resolves DEFAULT_AUTHORITY. Once a provider is
        // registered, a null context still gives the same TYPE_NO_PROVIDER.
        assertEquals(PluginProviderClient.QueryResult.TYPE_NO_PROVIDER, query("com.example.game").type);
        register(PluginStandInProvider.class);
        assertEquals(PluginProviderClient.QueryResult.TYPE_NO_PROVIDER,
                PluginProviderClient.queryPlugin(null, "com.example.game", "5.2.0", "ch01", 3, 1).type);
    }

    @Test
    public void queryPluginEmptyCursorIsNoMatch() {
        register(PluginStandInProvider.class);
        // An unknown package gets a cursor with no rows, which the client reports as no match
        // rather than as an error.
        assertTrue(query("com.example.unknown").isNoMatch());
    }

    @Test
    public void queryPluginProviderThatCannotBeCreatedIsError() {
        // ContentProvider is abstract, so it cannot be created. The authority does resolve, so
        // this counts as an error, not as no provider.
        register(android.content.ContentProvider.class);
        assertTrue(query("com.example.game").isError());
    }

    @Test
    public void parseToPluginFillsEntity() {
        f plugin = new f();
        strategyHit().parseToPlugin(app, plugin);

        assertEquals(1000L, plugin.s);
        assertEquals(7, plugin.a_4);
        assertEquals(2, plugin.g);
        assertEquals("1.0.7", plugin.c);
        assertEquals("p1", plugin.h_3);
        assertEquals("https://cdn.example.com/a.apk", plugin.m);
        assertEquals("abc", plugin.o);
        // The path is <filesDir>/plugin/<pluginSv>/<apk name>: here plugin/7/a.apk, from pluginSv
        // 7 and the url ending in a.apk.
        assertEquals(new File(app.getFilesDir(), "plugin/7/a.apk").getAbsolutePath(), plugin.k_2);
    }

    @Test
    public void apkFileNameFallbacks() {
        // The order of preference shown here: with neither url nor apkFilePath the name is
        // plugin_<pluginSv>.apk (plugin_7.apk). A bare apkFilePath is used as it is. A full
        // apkFilePath gives its last segment (b.apk) even when a url is set.
        PluginProviderClient.PluginInfoBundle bundle = new PluginProviderClient.PluginInfoBundle();
        bundle.pluginSv = 7;
        assertEquals("plugin_7.apk", bundle.getApkFileName());
        bundle.apkFilePath = "a.apk";
        assertEquals("a.apk", bundle.getApkFileName());
        bundle.url = "https://cdn.example.com/download?id=7";
        bundle.apkFilePath = "/sdcard/plugins/b.apk";
        assertEquals("b.apk", bundle.getApkFileName());
    }

    @Test
    public void getPluginFileStreamCopiesFilesOnce() throws IOException {
        register(PluginStandInProvider.class);
        // Two files under plugin id 12. The provider lists them sorted by name, each with a
        // read-only descriptor.
        write(new File(store, "12/a.dex"), "dex");
        write(new File(store, "12/libx.so"), "elf");

        assertTrue(PluginProviderClient.getPluginFileStream(app, 12).success);
        File dir = new File(AdLibUtils.getPluginRootDir(app), "12");
        assertEquals("dex", read(new File(dir, "a.dex")));
        // The .so file is placed under lib/arm64/, while the dex sits at the top of <plugin
        // root>/12.
        assertEquals("elf", read(new File(dir, "lib/arm64/libx.so")));

        // Changing the source and fetching again still succeeds but leaves "dex" in place: files
        // already copied are not overwritten.
        write(new File(store, "12/a.dex"), "dex v2");
        assertTrue(PluginProviderClient.getPluginFileStream(app, 12).success);
        assertEquals("dex", read(new File(dir, "a.dex")));
    }

    @Test
    public void getPluginFileStreamCopiesAgainAfterIoError() throws IOException {
        // ClosedFileProvider closes descriptor "0" before the client reads it, so the copy fails
        // and success is false.
        register(ClosedFileProvider.class);
        write(new File(store, "14/a.dex"), "dex");
        assertFalse(PluginProviderClient.getPluginFileStream(app, 14).success);

        // Puts a working provider on the same authority. The retry succeeds and writes the file,
        // so the failed attempt left nothing that blocks a later copy.
        Robolectric.setupContentProvider(PluginStandInProvider.class, PluginProviderClient.DEFAULT_AUTHORITY);
        assertTrue(PluginProviderClient.getPluginFileStream(app, 14).success);
        assertEquals("dex", read(new File(AdLibUtils.getPluginRootDir(app), "14/a.dex")));
    }

    @Test
    public void getPluginFileStreamSkipsNameLeavingFolder() throws IOException {
        // EscapingProvider puts a row named ../x first. The client skips it but still copies
        // a.dex, and no x appears beside the plugin folders.
        register(EscapingProvider.class);
        write(new File(store, "13/a.dex"), "dex");

        assertTrue(PluginProviderClient.getPluginFileStream(app, 13).success);
        File root = new File(AdLibUtils.getPluginRootDir(app));
        assertEquals("dex", read(new File(root, "13/a.dex")));
        assertFalse(new File(root, "x").exists());
    }

    @Test
    public void getPluginFileStreamFailsWithoutContextOrPlugin() {
        register(PluginStandInProvider.class);
        // A null context fails. So does an id with no folder, for which the provider returns an
        // empty cursor.
        assertFalse(PluginProviderClient.getPluginFileStream(null, 12).success);
        assertFalse(PluginProviderClient.getPluginFileStream(app, 99).success);
    }

    /**
     * The stand-in's file rows with one more row first, named "../x", with a descriptor on the first file.
     */
    public static class EscapingProvider extends PluginStandInProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Copies the original rows after the extra one, so their fileIndex values still match
            // the descriptors "0", "1" and so on. The extra row's index is "x".
            Cursor files = super.query(uri, projection, selection, selectionArgs, sortOrder);
            MatrixCursor cursor = new MatrixCursor(files.getColumnNames());
            cursor.addRow(new Object[]{"../x", "x", "x"});
            while (files.moveToNext()) {
                cursor.addRow(new Object[]{files.getString(0), files.getString(1), files.getString(2)});
            }
            Bundle extras = files.getExtras();
            try {
                // The while loop left the cursor past the end, so it is rewound before the first
                // file's path is read.
                files.moveToFirst();
                // Gives the ../x row a readable descriptor under "x", so only its name can stop it
                // from being copied.
                extras.putParcelable("x", ParcelFileDescriptor.open(new File(files.getString(1)), ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
            cursor.setExtras(extras);
            return cursor;
        }
    }

    /**
     * The stand-in's file rows with the first file's descriptor already closed, so reading it fails.
     */
    public static class ClosedFileProvider extends PluginStandInProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor files = super.query(uri, projection, selection, selectionArgs, sortOrder);
            try {
                ((ParcelFileDescriptor) files.getExtras().getParcelable("0")).close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return files;
        }
    }
}
