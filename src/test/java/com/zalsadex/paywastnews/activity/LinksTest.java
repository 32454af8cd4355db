/*
 * Checks how MainActivity handles what it is started with. A newsid extra, or an id in a view
 * link's query, opens that article once the feed loads. A link without an id leaves only the feed,
 * and a url extra starts a browser intent and finishes the activity. Each launch grants the
 * location question, and the server comes up before each test because the titles come from its
 * feed.
 */
package com.zalsadex.paywastnews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.zalsadex.paywastnews.Launcher;
import com.zalsadex.paywastnews.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private MainActivity activity;

    @Before
    public void serverUp() throws Exception {
        Launcher.server();
    }

    /**
     * Gives null when no article is shown, because findViewById then finds no title view; the link
     * test uses this to tell the feed alone from an opened article.
     */
    private String articleTitle() {
        TextView title = (TextView) activity.findViewById(R.id.article_title);
        return title == null ? null : title.getText().toString();
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void aNewsidExtraOpensThatArticleOnceTheFeedIsLoaded() throws Exception {
        activity = Launcher.launch(Launcher.launcherIntent().putExtra("newsid", 1003), true).get();

        assertTrue(Launcher.waitFor(() -> "Wheat harvest in Kunduz beats last year".equals(articleTitle())));
    }

    @Test
    public void aLinkOpensItsArticleAndOneWithoutAnIdOnlyTheFeed() throws Exception {
        // Here the article id comes from the link's query string rather than from an extra.
        activity = Launcher.launch(link("http://news.example?id=1002"), true).get();
        assertTrue(Launcher.waitFor(() -> "Kabul river clean-up draws hundreds of volunteers".equals(articleTitle())));

        activity = Launcher.launch(link("http://news.example"), true).get();
        Launcher.waitForFeed(activity);
        // Half a second more of frames lets a wrongly opened article appear before the null check.
        Launcher.frames(500);
        assertNull(articleTitle());
    }

    @Test
    public void aUrlExtraOpensTheBrowserAndFinishes() {
        activity = Launcher.launch(Launcher.launcherIntent().putExtra("url", "HTTPS://news.example/story"), true).get();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The scheme goes in upper case and comes out lower case, so the URL is normalised before
        // the browser is started.
        assertEquals("https://news.example/story", browser.getDataString());
        assertTrue(activity.isFinishing());
    }
}
