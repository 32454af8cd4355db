/*
 * Opens the feed's top article through Launcher and checks the article screen. The checks cover
 * its fields and HTML body, similar articles that open and then unwind with back, the large-image
 * overlay, the source link and the share buttons. Each test starts from a loaded article, because
 * the setup tells the web view that its page has finished.
 */
package com.zalsadex.paywastnews.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.zalsadex.paywastnews.Launcher;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ArticleFragmentTest {

    private MainActivity activity;

    /** Opens the feed's top item, 1001, and lets its page finish loading. */
    @Before
    public void openTheTopItem() throws Exception {
        Launcher.server();
        activity = Launcher.launch();
        Launcher.openTopItem(activity);
        finishPage();
    }

    /**
     * Robolectric's web view loads no page, so onPageFinished is called on its client directly,
     * and frames follow so the screen can react.
     */
    private void finishPage() {
        WebView webView = (WebView) activity.findViewById(R.id.article_web_view);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
        Launcher.frames(400);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void articleShowsTheNewsWithSimilarArticlesThatOpenAndBackReturns() {
        assertEquals("Herat airport reopens its new terminal", text(R.id.article_title));
        assertEquals("Kabul Daily", text(R.id.article_source_text));
        assertEquals("By Ahmad Karimi", text(R.id.article_author));
        assertEquals("Afghanistan", text(R.id.feed_item_news_type));
        assertTrue(text(R.id.feed_item_time).startsWith("Today, "));
        WebView webView = (WebView) view(R.id.article_web_view);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Flights to Kabul and Mashhad"));
        assertEquals(15, webView.getSettings().getDefaultFontSize());
        assertEquals(View.VISIBLE, view(R.id.share_layout).getVisibility());

        LinearLayout similar = (LinearLayout) view(R.id.article_similar_articles_layout);
        assertEquals(View.VISIBLE, similar.getVisibility());
        // Two leading children plus one row per similar article, three here, so the first article
        // row is at index 2.
        assertEquals(2 + 3, similar.getChildCount());
        similar.getChildAt(2).performClick();
        Launcher.frames(100);
        assertEquals("Kabul river clean-up draws hundreds of volunteers", text(R.id.article_title));

        // Back first returns to the previous article, then to the feed, where no article layout
        // remains.
        activity.onBackPressed();
        Launcher.frames(100);
        assertEquals("Herat airport reopens its new terminal", text(R.id.article_title));
        activity.onBackPressed();
        Launcher.frames(100);
        assertNull(view(R.id.article_layout));
    }

    @Test
    public void theLargeImageShowsOnATapOfTheImageAndHidesOnCloseTapOrBack() {
        View overlay = view(R.id.article_large_image_layout);
        // Each way of hiding is tried after the overlay is opened again, so each starts from the
        // same shown state.
        for (Runnable hide : new Runnable[] {
                () -> view(R.id.article_close_button).performClick(),
                overlay::performClick,
                activity::onBackPressed}) {
            view(R.id.article_image).performClick();
            assertEquals(View.VISIBLE, overlay.getVisibility());
            hide.run();
            assertEquals(View.GONE, overlay.getVisibility());
        }
        // Back on the overlay closed only the overlay, so the article is still open.
        assertTrue(view(R.id.article_layout) != null);
    }

    @Test
    public void theSourceNameOpensItsUrlInTheBrowser() {
        view(R.id.article_source_text).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://kabuldaily.example/", intent.getDataString());
    }

    @Test
    public void shareButtonsGoToFacebookTwitterAndEmail() {
        view(R.id.facebook).performClick();
        assertTrue(ShadowLog.getLogsForTag(ShareDialog.TAG).get(0).msg
                .startsWith("share http://news.example?id=1001 \"Herat airport reopens its new terminal\""));

        view(R.id.twitter).performClick();
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The tweet text is the link, a line break and then the title, URL-encoded, so ':' becomes
        // %3A, '/' %2F, '?' %3F, '=' %3D and the newline %0A.
        assertTrue(tweet.getDataString().startsWith("http://twitter.com/intent/tweet?text=http%3A%2F%2Fnews.example%3Fid%3D1001%0AHerat"));

        view(R.id.email).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Herat airport reopens its new terminal", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The email body ends with the same article link that the share dialog and the tweet use.
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith("http://news.example?id=1001"));
    }
}
