package com.zalsadex.paywastnews;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalsadex.paywastnews.activity.MainActivity;
import com.zalsadex.paywastnews.view.FeedTopItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

/**
 * Does the phone's part: the stand-in news server on this machine, the launcher's start of
 * MainActivity, the user's answer to the location question, and time passing with the screen
 * drawn frame by frame, which runs the views' animations.
 */
public final class Launcher {

    private static NewsServer server;
    private static Activity shown;
    private static final Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

    public static synchronized NewsServer server() {
        if (server == null) {
            try {
                server = NewsServer.start(Path.of("stubs/server/news.json"), NewsServer.PORT);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Stops the server, for a test that answers on its port itself. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    public static MainActivity launch() {
        return launch(launcherIntent(), true).get();
    }

    /** Starts MainActivity with the intent; the user answers the location question if asked. */
    public static ActivityController<MainActivity> launch(Intent intent, boolean grant) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            if (grant) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            shadowOf(activity).getNextStartedActivity(); // the question itself
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        controller.start().resume().visible();
        shown = activity;
        frames(16);
        return controller;
    }

    /** Lets the time pass on the main thread, drawing the screen each frame. */
    public static void frames(long millis) {
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (shown != null && !shown.isDestroyed()) {
                shown.getWindow().getDecorView().draw(screen);
            }
        }
    }

    /** Runs the main thread until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(10, condition);
    }

    public static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
            frames(16);
        }
        return true;
    }

    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    public static ListView feed(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.home_list_view)).getRefreshableView();
    }

    /** The feed's header item; header 0 is the pull-to-refresh header. */
    public static FeedTopItem topItem(Activity activity) {
        return (FeedTopItem) feed(activity).getAdapter().getView(1, null, feed(activity));
    }

    public static FeedTopItem waitForFeed(Activity activity) throws InterruptedException {
        FeedTopItem top = topItem(activity);
        assertTrue(waitFor(() -> top.getNews() != null));
        return top;
    }

    /** Waits for the feed, then taps its top item. */
    public static void openTopItem(Activity activity) throws InterruptedException {
        FeedTopItem top = waitForFeed(activity);
        feed(activity).performItemClick(top, 1, top.getNews().id);
        frames(100);
    }
}
