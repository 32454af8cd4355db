/*
 * Robolectric tests of push handling. A message is sent as the GCM receive broadcast, and the
 * GcmService start it produces is then run by hand. When the activity is stopped, a notification
 * must carry an intent that opens the pushed news. When the activity is in front, an alert opens
 * it instead, and a newsid that is not a number makes the alert open the url in a browser. Each
 * test starts with the activity launched and its feed loaded, so news 1003 can be opened in the
 * article view.
 */
package com.zalsadex.paywastnews.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.zalsadex.paywastnews.Launcher;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmServiceTest {

    /**
     * Kept so that tests can pause, stop, resume or hand intents to the same activity whose feed
     * was loaded before the test.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void feedShown() throws Exception {
        Launcher.server();
        controller = Launcher.launch(Launcher.launcherIntent(), true);
        Launcher.waitForFeed(controller.get());
    }

    /** GCM's part: an ordered broadcast to the receiver, then the service it starts is run. */
    private static void push(Intent push) {
        Context app = RuntimeEnvironment.getApplication();
        // The action and the package direct the ordered broadcast to the app's own receiver, which
        // must start GcmService; the test then builds that service and handles the intent
        // synchronously.
        app.sendOrderedBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()), null);
        Launcher.frames(16);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmService.class, started).create().handleIntent();
        Launcher.frames(16);
        // Once the intent is handled, the latest wake lock must no longer be held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private String articleTitle() {
        TextView title = (TextView) controller.get().findViewById(R.id.article_title);
        // Null while no article view is in the layout, so the waits can keep polling until the
        // article opens.
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void inTheBackgroundANotificationOpensMainActivityOnThatNews() throws Exception {
        controller.pause().stop();
        // The newsid goes out as a string; the notification's saved intent must carry it as the
        // int 1003.
        push(new Intent().putExtra("message", "Read this").putExtra("newsid", "1003"));

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification for this push is looked up under id 1.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Read this", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1003, open.getIntExtra("newsid", -1));

        // Delivering that intent and bringing the activity back to the front must open the article
        // of news 1003.
        controller.newIntent(open).restart().resume();
        assertTrue(Launcher.waitFor(() -> "Wheat harvest in Kunduz beats last year".equals(articleTitle())));
    }

    @Test
    public void withTheAppRunningADialogOpensTheNews() throws Exception {
        push(new Intent().putExtra("message", "Read this").putExtra("newsid", "1003"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Read this", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Launcher.waitFor(() -> "Wheat harvest in Kunduz beats last year".equals(articleTitle())));
    }

    @Test
    public void aNewsidThatIsNotANumberOpensTheUrlAndAPushWithoutExtrasNothing() {
        // A push with no extras must show no alert.
        push(new Intent());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Because abc is not a number, the positive button opens the url with a VIEW intent, and
        // its scheme arrives lowercased from HTTP to http.
        push(new Intent().putExtra("message", "Read this").putExtra("newsid", "abc").putExtra("url", "HTTP://news.example/story"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.frames(16);
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://news.example/story", browser.getDataString());
    }
}
