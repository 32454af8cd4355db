/*
 * Checks the about page reached from the left drawer. Online, it loads the server's page for the
 * language and shows the app version. Offline, it shows the page cached during an earlier online
 * start. Offline with nothing cached, it raises a popup.
 */
package com.zalsadex.paywastnews.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalsadex.paywastnews.Launcher;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.activity.MainActivity;
import com.zalsadex.paywastnews.service.PropertiesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    private MainActivity activity;

    /**
     * Opens about from the drawer, gives it a second of frames, and returns the web view for the
     * shadow to inspect.
     */
    private WebView openAbout() {
        activity.findViewById(R.id.left_drawer_about_button).performClick();
        Launcher.frames(1000);
        return (WebView) activity.findViewById(R.id.about_web_view);
    }

    @Test
    public void onlineTheServersAboutPageShowsWithTheVersion() throws Exception {
        Launcher.server();
        activity = Launcher.launch();
        WebView about = openAbout();

        assertEquals("http://localhost:8321/en/about.html", shadowOf(about).getLastLoadedUrl());
        assertEquals("1.0(1)", ((TextView) activity.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void offlineThePageCachedOnlineShows() throws Exception {
        Launcher.server();
        activity = Launcher.launch();
        // The page must be cached before going offline, so the test waits until PropertiesService
        // holds it.
        assertTrue(Launcher.waitFor(() -> !PropertiesService.getAbout().isEmpty()));
        Launcher.offline();
        // A fresh launch after going offline makes the about screen take the offline path.
        activity = Launcher.launch();

        assertTrue(shadowOf(openAbout()).getLastLoadDataWithBaseURL().data.contains("News from Afghanistan"));
    }

    @Test
    public void offlineWithoutACachedPageTheEmptyCachePopupShows() {
        Launcher.offline();
        activity = Launcher.launch();
        // Kept so the check below can tell a new popup from one raised during the start.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        openAbout();

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup != before);
        assertEquals(activity.getString(R.string.no_internet_and_cache_empty), shadowOf(popup).getMessage().toString());
    }
}
