package com.zalsadex.paywastnews.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Routes every received intent to GcmService under a wake lock, which GcmService releases through
 * completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that GcmService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(), GcmService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, intent.setComponent(comp));
		// Reports success to the ordered broadcast once the service start is requested.
		setResultCode(Activity.RESULT_OK);
	}
}
