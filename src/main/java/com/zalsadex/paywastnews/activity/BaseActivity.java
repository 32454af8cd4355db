/*
 * Base for the app's activities: on create it runs the subclass hook main, at most after one
 * request for location permissions. It also shows error dialogs wrapped in a dialog fragment,
 * toggles a progress view, and keeps a static flag for whether one of its activities is in front.
 * The flag "permission_requested" in the app preferences records that the request already
 * happened. Once it is set, later creations go straight to main without checking permissions
 * again.
 */
package com.zalsadex.paywastnews.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.fragment.dialog.AlertDialogFragment;
import com.zalsadex.paywastnews.view.ProgressView;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Shared by every subclass: true from onResume until the next onPause of whichever activity is
     * in front.
     */
    public static boolean mIsAppRunning;
    public static final String RECEIVE_NOTIFICATION = "com.zalsadex.paywastnews.receivenotification";

    /**
     * Both showProgressView and hideProgressView dereference this, so it must be assigned before
     * either is called.
     */
    ProgressView progressView;

    /**
     * The two location permissions are checked and requested together, with request code 0.
     */
    private String[] Permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    protected abstract void initProgressView();

    //region Error dialog

    public void showErrorPopup(String message) {
        // This variant stays cancelable, and its OK button only dismisses the dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialogFragment adf = new AlertDialogFragment();
        adf.setDialog(dialogBuilder.create());
        adf.show(getSupportFragmentManager(), "ErrorDialog");
    }

    /**
     * Made non-cancelable on both the builder and the fragment, so only the OK button, with the
     * caller's listener, closes the dialog.
     */
    public void showErrorPopup(String message, final DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        AlertDialogFragment adf = new AlertDialogFragment();
        adf.setDialog(dialogBuilder.create());
        adf.setCancelable(false);
        adf.show(getSupportFragmentManager(), "ErrorDialog");
    }

    // endregion

    public void showProgressView() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgressView() {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        mIsAppRunning = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsAppRunning = true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs main at once when the flag is set or the permissions are granted; otherwise main
        // waits for onRequestPermissionsResult.
        if (alreadyRequested()) {
            main();
        } else {
            if (checkPermissions())
                main();
            else
                requestPermissions();
        }
    }

    public void main() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            Log.d("Azmon", "onRequestPermissionsResult");
            // The flag is stored whatever grantResults holds, so a denied request is not repeated
            // on later launches, and main still runs. Any exception thrown by main is swallowed
            // here too.
            App.getPreferences().edit().putBoolean("permission_requested", true).commit();
            main();
        } catch (Throwable ignored) {
        }
    }

    private boolean alreadyRequested() {
        return App.getPreferences().getBoolean("permission_requested", false);
    }

    private Boolean checkPermissions() {
        // Up to API 22 permissions are granted at install time, so this returns true without
        // storing the flag.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            return true;

        for (String permission : Permissions) {
            int status = ContextCompat.checkSelfPermission(this, permission);
            if (status != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // The flag is stored only when every permission is already granted.
        App.getPreferences().edit().putBoolean("permission_requested", true).commit();
        return true;
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, Permissions, 0);
    }


}
