/*
 * Lets subclasses show an error by handing the message to the host activity, which must be a
 * BaseActivity.
 */
package com.zalsadex.paywastnews.fragment;

import android.support.v4.app.Fragment;

import com.zalsadex.paywastnews.activity.BaseActivity;

/**
 * Common base of the app's fragments.
 */
public abstract class BaseFragment extends Fragment {

    protected void showErrorDialog(String message) {
        ((BaseActivity) getActivity()).showErrorPopup(message);
    }
}
