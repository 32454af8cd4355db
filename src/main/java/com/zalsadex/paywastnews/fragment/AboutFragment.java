/*
 * Shows the app's version and an about page in a WebView. With a connection it loads the page from
 * the web service URL for the default language. Offline it falls back to HTML from
 * PropertiesService.getAbout, and when that is empty the hosting MainActivity shows an error
 * popup.
 */
package com.zalsadex.paywastnews.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.activity.MainActivity;
import com.zalsadex.paywastnews.service.PropertiesService;

import java.text.MessageFormat;

public class AboutFragment extends BaseFragment {

	private String languageId;

	/**
	 * Returns "versionName(versionCode)", e.g. "1.2(12)", or an empty string when the lookup
	 * throws.
	 */
	private String getAppVersion() {
		String result = "";
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			result = info.versionName + "(" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("PaywastNews", "Could not get package name: " + e);
		} catch (Exception e) {

		}
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.about, null);
		WebView webView = (WebView) view.findViewById(R.id.about_web_view);
		TextView version = (TextView) view.findViewById(R.id.version);
		version.setText(getAppVersion());
		languageId = PropertiesService.getDefaultLanguageId();

		loadContent(webView);

		return view;
	}

	private void loadContent(WebView webView) {
		if (App.isInternetAvailable()) {
			// The quotes make /about.html literal text, so the URL is the service URL, the
			// language id and "/about.html" joined directly.
			webView.loadUrl(MessageFormat.format("{0}{1}'/about.html'", getString(R.string.web_service_url), PropertiesService.getDefaultLanguageId()));
		} else {
			String description = PropertiesService.getAbout();
			// Requires the hosting activity to be a MainActivity, or the cast fails.
			if (description.equals("")) {
				((MainActivity) getActivity()).showErrorPopup(getString(R.string.no_internet_and_cache_empty));
			} else {
				webView.loadDataWithBaseURL("", description, "text/html", "UTF-8", null);
			}
		}

	}

}
