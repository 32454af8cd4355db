/*
 * Stand-in for the Google Mobile Ads banner: the ad service cannot be had here, so a loaded ad
 * is a plain banner naming its unit id.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#fff59d"));
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        setMinHeight(Math.round(adSize.height * getResources().getDisplayMetrics().density));
        setText("Ad: " + adUnitId);
    }

    public void destroy() {
    }
}
