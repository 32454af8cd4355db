/*
 * Drives MainActivity through Launcher and checks its screens. The first start asks the location
 * question and shows home even when it is denied. The left drawer leads home, and to settings and
 * about in the right drawer. The periodic sync shows the ad banner and then repeats. Each screen
 * reports a view to the analytics tracker, which the tests read back from the log.
 */
package com.zalsadex.paywastnews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.Launcher;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.fragment.AboutFragment;
import com.zalsadex.paywastnews.fragment.HomeFragment;
import com.zalsadex.paywastnews.fragment.SettingsFragment;
import com.zalsadex.paywastnews.service.PropertiesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    private DrawerLayout drawer() {
        return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    /**
     * Gives the attached fragment placed in the given container. A detached one still sits in the
     * fragment manager's list, so it is skipped, and null means the container shows nothing.
     */
    private Fragment shownIn(int container) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == container && !fragment.isDetached()) {
                return fragment;
            }
        }
        return null;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // A second of frames lets drawer animations and fragment transactions finish before the
        // next check.
        Launcher.frames(1000);
    }

    @Test
    public void startAsksTheLocationQuestionOnceAndEvenDeniedShowsTheHomeScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // Denying the question must not stop the start: both fragments are still placed, and the
        // splash screen is gone within five seconds.
        activity = Launcher.launch(Launcher.launcherIntent(), false).get();

        assertTrue(shadowOf(activity).getLastRequestedPermission() != null);
        assertTrue(shownIn(R.id.main_container) instanceof HomeFragment);
        assertTrue(shownIn(R.id.right_drawer) instanceof SettingsFragment);
        Launcher.frames(5000);
        assertEquals(View.GONE, activity.findViewById(R.id.main_splash_screen).getVisibility());

        // The second start asks nothing, so the question comes only once, and home shows again.
        activity = Launcher.launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(shownIn(R.id.main_container) instanceof HomeFragment);
    }

    @Test
    public void leftDrawerOpensByButtonAndKeyAndLeadsHomeSettingsAndAbout() throws Exception {
        Launcher.server();
        activity = Launcher.launch();
        Launcher.waitForFeed(activity);

        click(R.id.top_bar_menu_button);
        assertTrue(drawer().isDrawerOpen(Gravity.START));
        click(R.id.left_drawer_about_button);
        assertFalse(drawer().isDrawerOpen(Gravity.START));
        // Choosing About closes the left drawer and opens the right one, holding AboutFragment.
        assertTrue(drawer().isDrawerOpen(Gravity.END));
        assertTrue(shownIn(R.id.right_drawer) instanceof AboutFragment);

        // The menu key opens the left drawer and closes the right one.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Launcher.frames(1000);
        assertTrue(drawer().isDrawerOpen(Gravity.START));
        assertFalse(drawer().isDrawerOpen(Gravity.END));
        click(R.id.left_drawer_settings_button);
        assertTrue(drawer().isDrawerOpen(Gravity.END));
        assertTrue(shownIn(R.id.right_drawer) instanceof SettingsFragment);

        // Home chosen from the drawer removes the open article and closes both drawers.
        Launcher.openTopItem(activity);
        assertTrue(activity.findViewById(R.id.article_layout) != null);
        click(R.id.top_bar_menu_button);
        click(R.id.left_drawer_home_button);
        assertNull(activity.findViewById(R.id.article_layout));
        assertFalse(drawer().isDrawerOpen(Gravity.START));
        assertFalse(drawer().isDrawerOpen(Gravity.END));
    }

    @Test
    public void aSyncShowsTheChangedAdBannerAndTheNextSyncFollowsAfterTheUpdatePeriod() throws Exception {
        // Set before the launch, so that the sync schedule the launch starts uses this period.
        PropertiesService.setUpdatePeriod(1);
        Launcher.server();
        List<String> requests = Launcher.server().requests;
        // The server is shared across tests and keeps every request, so only requests after this
        // index belong to this test.
        int before = requests.size();
        activity = Launcher.launch();
        Launcher.waitForFeed(activity);

        FrameLayout ads = (FrameLayout) activity.findViewById(R.id.ad_container);
        assertTrue(Launcher.waitFor(() -> ads.getVisibility() == View.VISIBLE));
        assertEquals("Ad: ca-app-pub-0000000000000000/1000000000", ((TextView) ads.getChildAt(0)).getText().toString());
        assertEquals("ca-app-pub-0000000000000000/1000000000", PropertiesService.getAdUnitId());

        long firstSync = System.currentTimeMillis();
        // Two syncs have happened once the first and the last /api/sync among the new requests
        // differ in index. With one sync, indexOf and lastIndexOf agree; with none, both are -1.
        assertTrue(Launcher.waitFor(75, () -> requests.subList(before, requests.size()).lastIndexOf("/api/sync")
                != requests.subList(before, requests.size()).indexOf("/api/sync")));
        // The second sync must come more than fifty seconds after the first was seen, which is why
        // the wait allows seventy-five.
        assertTrue(System.currentTimeMillis() - firstSync > 50_000);
    }

    @Test
    public void eachScreenSendsAViewToTheTracker() throws Exception {
        Launcher.server();
        activity = Launcher.launch();
        Launcher.waitForFeed(activity);
        // Clearing drops the views sent while the feed loaded, so only the steps below are
        // counted.
        ShadowLog.clear();

        Spinner categories = (Spinner) activity.findViewById(R.id.home_categories_spinner);
        // Moving the spinner to position one and back to zero gives the first two expected views:
        // that category, then home.
        categories.setSelection(1);
        Launcher.frames(100);
        categories.setSelection(0);
        Launcher.frames(100);
        // Each page is opened from the drawer and left with back, so each one adds its view and
        // the next page opens from the same state.
        for (int page : new int[] {R.id.left_drawer_settings_button, R.id.left_drawer_about_button}) {
            click(page);
            activity.onBackPressed();
            Launcher.frames(1000);
        }
        Launcher.openTopItem(activity);
        // Tapping the article image opens the picture view, the last expected entry.
        activity.findViewById(R.id.article_image).performClick();

        List<String> views = new ArrayList<>();
        ShadowLog.getLogsForTag(Tracker.TAG).forEach(log -> views.add(log.msg));
        // One view per screen, in the order visited; settings and about carry no language in
        // brackets.
        assertEquals(List.of("screenview: World (English)", "screenview: Home View (English)",
                "screenview: Settings View", "screenview: About View",
                "screenview: Article View (English)", "screenview: Picture View (English)"), views);
    }
}
