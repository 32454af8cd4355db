/*
 * Stand-in for the Facebook SDK's share dialog: Facebook cannot be reached here, so showing a
 * link logs what would have been shared.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static final String TAG = "ShareDialog";

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void show(ShareLinkContent content) {
        Log.i(TAG, "share " + content.contentUrl + " \"" + content.contentTitle + "\": " + content.quote);
    }
}
