/*
 * Robolectric tests of the home feed in MainActivity, run against the test server that Launcher
 * provides before each test. Each test launches the activity through Launcher and waits for the
 * feed. It then works the list, the two spinners, pull-to-refresh, a new intent or the back key,
 * and checks the feed, the alerts on screen and the requests the server recorded. The helpers read
 * the feed back from the ListView without its header and footer rows. They count server requests
 * by path prefix, so most asserts compare counts taken before and after an action rather than
 * totals.
 */
package com.zalsadex.paywastnews.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.Launcher;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.activity.MainActivity;
import com.zalsadex.paywastnews.domain.Category;
import com.zalsadex.paywastnews.domain.News;
import com.zalsadex.paywastnews.service.PropertiesService;
import com.zalsadex.paywastnews.view.FeedTopItem;
import com.zalsadex.paywastnews.view.LoaderImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Set by launchAndWaitForFeed or by a test itself; list(), topItem(), listed() and spinner()
     * all read from it, so they need a launch first.
     */
    private MainActivity activity;

    @Before
    public void serverUp() throws Exception {
        // Runs before each test, so every launch has the server; requestsTo and
        // registeredLanguages read the requests and registrations of what this call returns.
        Launcher.server();
    }

    private ListView list() {
        return Launcher.feed(activity);
    }

    private FeedTopItem topItem() {
        return Launcher.topItem(activity);
    }

    private List<News> listed() {
        List<News> news = new ArrayList<>();
        // Only positions from the header count up to getCount() minus the footer count are news
        // rows. For example, with 1 header, 1 footer and a count of 7, positions 1 to 5 give five
        // news. The top item is not among them, which is why feedIn adds it separately.
        for (int i = list().getHeaderViewsCount(); i < list().getCount() - list().getFooterViewsCount(); i++) {
            news.add((News) list().getItemAtPosition(i));
        }
        return news;
    }

    private Spinner spinner(int id) {
        return (Spinner) activity.findViewById(id);
    }

    private void launchAndWaitForFeed() throws Exception {
        activity = Launcher.launch();
        Launcher.waitForFeed(activity);
    }

    private static int newsRequests() {
        return requestsTo("/api/news");
    }

    /** The requests whose path starts so; the other starts' timers may push meanwhile. */
    private static int requestsTo(String path) {
        int count = 0;
        for (String request : Launcher.server().requests) {
            // Matching is by prefix, so a query such as /api/news?language=fa counts toward
            // /api/news, and /api/ counts every API call.
            count += request.startsWith(path) ? 1 : 0;
        }
        return count;
    }

    /** The messages of the alerts on the screen. */
    private static List<String> dialogMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The isShowing check leaves out dialogs that were shown once but are no longer on
            // screen.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                // String.valueOf turns a null message into the text null instead of throwing, so
                // an alert without a message never equals an expected string.
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }

    @Test
    public void feedShowsTheServersPostsForTheSavedLanguageNewestOnTopCachedAndThenSynced() throws Exception {
        // The language is saved before onCreate runs again, so the app reads it as it would at a
        // real start.
        PropertiesService.setDefaultLanguageId("fa");
        RuntimeEnvironment.getApplication().onCreate(); // the app starts with that language saved
        launchAndWaitForFeed();

        // The fa top item is 2001; the five listed news plus the top item make up the six fa rows
        // the cache must then hold.
        assertEquals(2001, topItem().getNews().id);
        assertEquals(5, listed().size());
        for (News news : listed()) {
            assertEquals("fa", news.languageId);
        }
        assertEquals(6, App.getSQLHelper().getNews(null, "fa").size());
        List<String> requests = Launcher.server().requests;
        // The requests list keeps every request of the run, so the last index of each is compared:
        // the sync must come after the latest fa news request.
        assertTrue(Launcher.waitFor(() -> requests.lastIndexOf("/api/sync") > requests.lastIndexOf("/api/news?language=fa")));

        TextView title = (TextView) topItem().findViewById(R.id.feed_top_item_title);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle()); // as its layout has it
        LoaderImageView poster = (LoaderImageView) topItem().findViewById(R.id.feed_top_item_image);
        // With the server stopped the image load must fail, and the wait ends only once the
        // poster's second child is hidden rather than left spinning.
        Launcher.stopServer(); // the network fails
        poster.loadImage(activity.getString(R.string.web_service_url) + "images/poster-9999.png");
        assertTrue(Launcher.waitFor(() -> poster.getChildAt(1).getVisibility() == View.GONE)); // the spinner stops
    }

    @Test
    public void theChosenLanguageStaysThroughARotationAndLaterStarts() throws Exception {
        PropertiesService.setDefaultLanguageId("fa");
        App app = (App) RuntimeEnvironment.getApplication();
        app.onCreate();
        ActivityController<MainActivity> controller = Launcher.launch(Launcher.launcherIntent(), true);
        Launcher.waitForFeed(controller.get());
        // The phone turns: the system's English configuration reaches the app, then the screen
        // is made anew.
        RuntimeEnvironment.setQualifiers("+land");
        // A configuration copied from the current resources stands for the system's one; the saved
        // fa locale must survive it and the recreate that follows.
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        controller.recreate();
        assertEquals("fa", App.getLocale());
        assertEquals("fa", PropertiesService.getDefaultLanguageId());

        // The saved id changes and onCreate runs twice, so the locale must follow the id saved at
        // the latest start, not the one from the first launch.
        PropertiesService.setDefaultLanguageId("ps");
        app.onCreate(); // a push message starts the app, which then ends
        app.onCreate(); // the next start
        assertEquals("ps", App.getLocale());
    }

    @Test
    public void offlineWithAnEmptyCacheShowsTheNoInternetAndEmptyCacheDialogsAlsoAfterARotation() throws Exception {
        // With no network and nothing cached, the launch must show both the no-internet alert and
        // the empty-cache alert.
        Launcher.offline();
        ActivityController<MainActivity> controller = Launcher.launch(Launcher.launcherIntent(), true);
        activity = controller.get();

        assertTrue(dialogMessages().contains(activity.getString(R.string.no_internet_message)));
        assertTrue(dialogMessages().contains(activity.getString(R.string.no_internet_and_cache_empty)));

        controller.recreate();
        // After recreate the new activity runs its pending work during these frames, and both
        // alerts must be on screen again.
        Launcher.frames(100);
        assertTrue(dialogMessages().containsAll(List.of(activity.getString(R.string.no_internet_message),
                activity.getString(R.string.no_internet_and_cache_empty))));
    }

    @Test
    public void offlineTheSpinnersAndTheFeedComeFromTheCache() throws Exception {
        launchAndWaitForFeed();
        // The count is taken after an online launch has filled the cache; an unchanged count after
        // the offline launch proves that the spinners and the feed came from the database.
        int requests = requestsTo("/api/");
        Launcher.offline();
        activity = Launcher.launch();

        assertEquals(1001, topItem().getNews().id);
        // English is the language saved at the first launch, 1001 its top news and 5 the number of
        // category rows cached for it.
        assertEquals("English", ((com.zalsadex.paywastnews.domain.Language) spinner(R.id.home_language_spinner).getSelectedItem()).name);
        assertEquals(5, spinner(R.id.home_categories_spinner).getCount());
        assertEquals(requests, requestsTo("/api/"));
    }

    @Test
    public void pullToRefreshReloadsWhileAStartWithinTwentyMinutesShowsTheCache() throws Exception {
        // Counts are relative to before because timers from other starts may add requests. The
        // second launch falls within twenty minutes of the first, so it must leave the count at
        // before + 1.
        int before = newsRequests();
        launchAndWaitForFeed();
        assertEquals(before + 1, newsRequests());
        launchAndWaitForFeed();
        assertEquals(before + 1, newsRequests());

        PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.home_list_view);
        long now = SystemClock.uptimeMillis();
        // A drag made of raw events: down at y 10, a move every 20 px down to 600, then up. The
        // wait ends once this pull has sent a second news request and the refresh indicator has
        // stopped.
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            pull.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(Launcher.waitFor(() -> newsRequests() == before + 2 && !pull.isRefreshing()));
    }

    @Test
    public void aFeedLoadThatAClosedScreenLeavesEndsQuietly() throws Exception {
        ActivityController<MainActivity> controller = Launcher.launch(Launcher.launcherIntent(), true);
        activity = controller.get();
        Launcher.waitForFeed(activity);
        App.getPreferences().edit().putLong("last_refresh", 0).commit(); // twenty minutes on

        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("newsid", 1002)); // loads the feed
        // The screen is torn down while the feed load is still in flight; the test passes when no
        // exception escapes during the frames that follow.
        controller.pause().stop().destroy();
        Launcher.frames(21000); // the load's 20 s timeout passes
    }

    /**
     * True only when the top item and every listed news carry categoryId among their categories.
     */
    private boolean feedIn(long categoryId) {
        List<News> feed = listed();
        feed.add(topItem().getNews());
        for (News news : feed) {
            boolean found = false;
            for (Category category : news.categories) {
                found |= category.id == categoryId;
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void categorySpinnerFiltersTheFeedAndBackStepsThroughTheEarlierCategories() throws Exception {
        launchAndWaitForFeed();
        Spinner categories = spinner(R.id.home_categories_spinner);

        // The test pairs spinner position n with category n. Category 2 lists 19 news besides the
        // top item and category 3 lists one. Back then steps back to category 2 and its spinner
        // position, and only a second back finishes the activity.
        categories.setSelection(2);
        assertTrue(Launcher.waitFor(() -> feedIn(2)));
        assertEquals(19, listed().size());
        categories.setSelection(3);
        assertTrue(Launcher.waitFor(() -> feedIn(3)));
        assertEquals(1, listed().size());

        activity.onBackPressed();
        assertTrue(Launcher.waitFor(() -> feedIn(2)));
        assertEquals(2, categories.getSelectedItemPosition());
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languageSpinnerSwitchesTheLocaleRestartsAndResendsTheRegistration() throws Exception {
        launchAndWaitForFeed();

        // Position 1 of the language spinner is fa. Choosing it saves the locale and the default
        // language id, finishes the activity and starts MainActivity again; the registration that
        // follows reaches the server with lang fa.
        spinner(R.id.home_language_spinner).setSelection(1);
        Launcher.frames(100);

        assertEquals("fa", App.getLocale());
        assertEquals("fa", PropertiesService.getDefaultLanguageId());
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(Launcher.waitFor(() -> registeredLanguages().contains("fa")));

        // The restart intent captured above is launched, so the new screen must show Persian
        // category names and fa news.
        activity = Launcher.launch(restart, true).get();
        assertTrue(Launcher.waitFor(() -> topItem().getNews() != null));
        assertEquals("جهان", ((Category) spinner(R.id.home_categories_spinner).getItemAtPosition(1)).name);
        assertEquals("fa", topItem().getNews().languageId);
    }

    private static List<String> registeredLanguages() {
        List<String> languages = new ArrayList<>();
        // Only each registration's lang value is collected; the map's keys are not used.
        Launcher.server().registrations.values().forEach(r -> languages.add(r.get("lang")));
        return languages;
    }

    @Test
    public void aFailedRequestShowsTheServersMessage() throws Exception {
        // A category 99 that the server does not know is cached before launch; selecting it at
        // position 5 must put the server's failure message on screen as an alert.
        App.getSQLHelper().putCategories(Collections.singletonList(new Category(99L, "Elections", "en", "")));
        launchAndWaitForFeed();

        spinner(R.id.home_categories_spinner).setSelection(5);
        assertTrue(Launcher.waitFor(() -> dialogMessages().contains("No category 99 in language en")));
    }
}
