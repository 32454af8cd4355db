/*
 * Turns incoming cloud messages into either an in-app broadcast or a status-bar notification.
 * GcmBroadcastReceiver starts this service under a wake lock. onHandleIntent reads the message
 * type and extras, parses the news id and passes message, id and url to sendNotification, then
 * releases that wake lock. sendNotification checks MainActivity.mIsAppRunning: while the app is up
 * it forwards the data to it, otherwise it posts a notification that opens MainActivity and
 * briefly wakes a dark screen.
 */
package com.zalsadex.paywastnews.push;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.activity.MainActivity;

public class GcmService extends IntentService {

    /**
     * Static so closeAlertDialog can reach it without an instance; closeAlertDialog always resets
     * it to null.
     */
    private static AlertDialog dialog;
    private Handler handler;
    /**
     * Every notification is posted with this same id, so a new one replaces the one already in the
     * status bar instead of adding another.
     */
    private static int mId = 1;

    public GcmService() {
        super("PaywastNewsService");
        handler = new Handler();
    }

    /**
     * Dismisses the dialog only if it is showing, clears the reference in any case and swallows
     * any error, so it can be called at any time.
     */
    public static void closeAlertDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        } catch (Throwable e) {
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Send errors are only logged. Other message types, and intents with empty extras, produce
        // no notification.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e("PayWastNews", "Send Error: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String newsIdStr = extras.getString("newsid");
                // Stays -1 when the payload has no newsid or the value is not an integer, e.g.
                // "abc".
                int newsId = -1;
                if (newsIdStr != null) {
                    try {
                        newsId = Integer.parseInt(newsIdStr);
                    } catch (Exception e) {
                    }
                }
                String url = extras.getString("url");
                sendNotification(extras.getString("message"), newsId, url);
                Log.i("PayWastNews", "Received: " + extras.toString());
            }
        }
        // Runs on every path, so the wake lock taken by startWakefulService in
        // GcmBroadcastReceiver is always released.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String message, int newsId, String url) {
        // While the app is running, the data goes to MainActivity as a RECEIVE_NOTIFICATION
        // broadcast and no notification is shown.
        if (MainActivity.mIsAppRunning) {
            Intent intent = new Intent();
            intent.setAction(MainActivity.RECEIVE_NOTIFICATION);
            intent.putExtra("message", message);
            intent.putExtra("newsid", newsId);
            intent.putExtra("url", url);
            sendBroadcast(intent);
            return;
        }

        PendingIntent contentIntent;

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("newsid", newsId);
        if (url != null) {
            mainIntent.putExtra("url", url);
        }
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        // NEW_TASK is needed because the start comes from a service.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the newest
        // newsid and url extras are the ones delivered.
        contentIntent = PendingIntent.getActivity(getApplicationContext(),
                0, mainIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(mId, mBuilder.build());
        try {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();
            // When the screen is off, it is turned on for at most 10000 ms. Any failure here is
            // ignored because the notification has already been posted.
            if (!isScreenOn) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "PayWastNews");
                wl.acquire(10000);
            }
        } catch (Exception e) {

        }
    }
}
