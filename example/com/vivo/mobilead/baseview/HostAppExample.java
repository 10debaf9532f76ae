/*
 * Runs the library end to end inside Robolectric, the way a host app would. It registers the
 * app-store provider and gives it rows and files, then queries three packages. It turns the
 * strategy hit into a plugin entity and copies the plugin's files. Last, it lays out the four
 * ClickTrack views, taps each one and prints what they recorded. Provider data must be set before
 * the queries. The layout must be idled before the taps, because each tap is aimed at a view's
 * measured screen rectangle.
 */
package com.vivo.mobilead.baseview;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vivo.adloadsdk.manager.entity.f;
import com.vivo.mobilead.adappstoreplugin.PluginStandInProvider;
import com.vivo.mobilead.appstorePlugin.PluginProviderClient;
import com.vivo.mobilead.listener.ClickInfoProvider;
import com.vivo.mobilead.model.ViewClickInfo;
import com.vivo.mobilead.utils.AdLibUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays the host app that uses the library, and prints what each job gives back.
 * It sits in the views' package to read their lift fields. Run: mvn -B test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws IOException {
        Application app = RuntimeEnvironment.getApplication();

        // The app-store plugin's provider, registered as its app's manifest would, with its data.
        ProviderInfo info = new ProviderInfo();
        // The client looks for DEFAULT_AUTHORITY, so the provider has to be registered under it.
        // Without it every query reports TYPE_NO_PROVIDER, as PluginProviderClientTest checks.
        info.authority = PluginProviderClient.DEFAULT_AUTHORITY;
        info.name = PluginStandInProvider.class.getName();
        info.packageName = "com.example.appstore";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);

        // One column per value the client reads for a strategy hit. pluginSv 42 is also the id
        // whose file folder is served and copied further down.
        ContentValues strategy = new ContentValues();
        strategy.put("result", "strategy_hit");
        strategy.put("timestamp", 1765800000000L);
        strategy.put("pluginSv", 42);
        strategy.put("pluginSvN", "2.1.0");
        strategy.put("pluginApiVersion", 3);
        strategy.put("applyNetType", "1,4");
        strategy.put("pushType", 2);
        strategy.put("pushId", "push-7");
        strategy.put("url", "https://cdn.example.com/plugins/game-ad.apk");
        strategy.put("md5", "0cc175b9c0f1b6a831c399e269772661");
        // Rows are keyed by package, and the package passed to queryPlugin picks the row.
        // com.example.news has no row, so it gets an empty cursor and reports no match.
        PluginStandInProvider.setRow("com.example.game", strategy);
        // A blacklist row carries only result, timestamp, pushId and type. When type is missing,
        // the client reports streayType -1, as the test shows.
        ContentValues blacklist = new ContentValues();
        blacklist.put("result", "blacklist_hit");
        blacklist.put("timestamp", 1765800001000L);
        blacklist.put("pushId", "black-3");
        blacklist.put("type", 1);
        PluginStandInProvider.setRow("com.example.blocked", blacklist);

        // For a files request the provider lists <store>/<pluginId>/, so these two files under 42
        // are exactly what getPluginFileStream(app, 42) copies.
        File store = new File(app.getCacheDir(), "appstore");
        write(new File(store, "42/classes.dex"), "dex\n035");
        write(new File(store, "42/libgame.so"), "\177ELF shared object");
        PluginStandInProvider.setFilesDir(store);

        // hit keeps the last strategy-hit result. Only com.example.game has one, so hit is set by
        // the time parseToPlugin runs.
        PluginProviderClient.QueryResult hit = null;
        for (String pkg : new String[]{"com.example.game", "com.example.blocked", "com.example.news"}) {
            PluginProviderClient.QueryResult result = PluginProviderClient.queryPlugin(app, pkg, "5.2.0", "ch01", 3, 1);
            System.out.println("queryPlugin " + pkg + ": " + result);
            if (result.isStrategyHit()) {
                hit = result;
            }
        }
        f plugin = new f();
        // Copies the hit's values into the entity. For pluginSv 7 and a url ending in a.apk, the
        // test expects k_2 to be <filesDir>/plugin/7/a.apk.
        hit.parseToPlugin(app, plugin);
        System.out.println("parseToPlugin: path=" + plugin.k_2 + " id=" + plugin.a_4 + " name=" + plugin.c + " md5=" + plugin.o);

        // Copies every file the provider lists for 42 into <filesDir>/plugin/42. The test shows
        // the .so file landing under lib/arm64/ while the dex stays at the top, which the loop
        // below prints.
        System.out.println("getPluginFileStream 42: " + PluginProviderClient.getPluginFileStream(app, 42).success);
        File pluginDir = new File(AdLibUtils.getPluginRootDir(app), "42");
        for (String name : new String[]{"classes.dex", "lib/arm64/libgame.so"}) {
            File copy = new File(pluginDir, name);
            System.out.println("  " + copy + " exists=" + copy.exists() + " bytes=" + copy.length());
        }

        // An ad card: the four views in a column, a close button over the right edge of two.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // root is a FrameLayout, so close, added after column, is drawn over it and is picked up
        // by getAreaCover.
        FrameLayout root = new FrameLayout(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        ClickTrackFrameLayout frame = new ClickTrackFrameLayout(activity);
        ClickTrackLinearLayout linear = new ClickTrackLinearLayout(activity);
        ClickTrackRelativeLayout relative = new ClickTrackRelativeLayout(activity);
        ClickTrackTextView text = new ClickTrackTextView(activity, null, 0);
        text.setText("Install");
        // With fully opaque ancestors, alpha 0.8 makes this view's getViewAlpha 80, while the
        // other three give 100.
        text.setAlpha(0.8f);
        View[] views = {frame, linear, relative, text};
        for (View view : views) {
            view.setOnClickListener(v -> System.out.println("clicked " + v.getClass().getSimpleName()));
            // Each view is 300 by 100, so in the column they span y 0-100, 100-200, 200-300 and
            // 300-400.
            column.addView(view, new LinearLayout.LayoutParams(300, 100));
        }
        root.addView(column);
        // close spans x 260-340 and y 150-230 in root. It overlaps the right 40 pixels of linear
        // (y 150-200) and of relative (y 200-230), so frame and text get empty cover arrays.
        View close = new View(activity);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(80, 80);
        closeParams.leftMargin = 260;
        closeParams.topMargin = 150;
        root.addView(close, closeParams);
        activity.setContentView(root);
        // Runs the pending layout pass. Before it the views have no size, and getGlobalVisibleRect
        // would give nothing useful.
        ShadowLooper.idleMainLooper();

        for (View view : views) {
            Rect location = new Rect();
            view.getGlobalVisibleRect(location);
            // Each tap goes through the decor view at a view's center plus a fraction, so the int
            // truncation shows in the recorded values. The centers, at x 150, never fall on close.
            tap(activity.getWindow().getDecorView(), location.centerX() + 0.4f, location.centerY() + 0.6f);
        }
        // Printed after all four taps. Each tap lands on one view only, so the other views keep
        // their own earlier records.
        print("ClickTrackFrameLayout", frame.lastX, frame.lastY, frame, frame.getLocation(), frame.getVisible(), frame.getViewAlpha(), frame.getAreaCover());
        print("ClickTrackLinearLayout", linear.lastX, linear.lastY, linear, linear.getLocation(), linear.getVisible(), linear.getViewAlpha(), linear.getAreaCover());
        print("ClickTrackRelativeLayout", relative.lastX, relative.lastY, relative, relative.getLocation(), relative.getVisible(), relative.getViewAlpha(), relative.getAreaCover());
        print("ClickTrackTextView", text.lastX, text.lastY, text, text.getLocation(), text.getVisible(), text.getViewAlpha(), text.getAreaCover());
    }

    /**
     * Creates missing parent folders first, so callers can write straight into a plugin-id
     * sub-folder.
     */
    private static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /**
     * Sends a down, then an up 80 ms later moved by one pixel, both with the same downTime. It
     * then idles the looper so the click the view posts runs and prints before the next tap.
     */
    private static void tap(View window, float x, float y) {
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, x + 1, y + 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the view both as a ClickInfoProvider and through values already read from it. One line
     * then shows the lift, the down and up points with raw screen coordinates and times, the
     * screen rectangle, visibility, alpha percent and cover list.
     */
    private static void print(String name, int lastX, int lastY, ClickInfoProvider provider, Rect location,
                              int visible, int alpha, JSONArray cover) {
        ViewClickInfo click = provider.getClickInfo();
        System.out.println(name + ": lift=(" + lastX + ", " + lastY + ")"
                + " click down=(" + click.downX + ", " + click.downY + ") raw (" + click.downRawX + ", " + click.downRawY + ") at " + click.downTime
                + " up=(" + click.upX + ", " + click.upY + ") raw (" + click.upRawX + ", " + click.upRawY + ") at " + click.upTime
                + " location=" + location.toShortString() + " visible=" + visible + " alpha=" + alpha + " cover=" + cover);
    }
}
