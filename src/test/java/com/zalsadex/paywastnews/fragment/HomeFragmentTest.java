package com.zalsadex.paywastnews.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalsadex.paywastnews.Launcher;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.activity.MainActivity;
import com.zalsadex.paywastnews.domain.News;
import com.zalsadex.paywastnews.service.PropertiesService;
import com.zalsadex.paywastnews.view.FeedTopItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private MainActivity activity;

    @Before
    public void serverUp() throws Exception {
        Launcher.server();
    }

    private ListView list() {
        return ((PullToRefreshListView) activity.findViewById(R.id.home_list_view)).getRefreshableView();
    }

    private FeedTopItem topItem() {
        return (FeedTopItem) list().getAdapter().getView(1, null, list());
    }

    @Test
    public void feedShowsTheServersPostsForTheSavedLanguageNewestOnTop() throws Exception {
        PropertiesService.setDefaultLanguageId("fa");
        RuntimeEnvironment.getApplication().onCreate(); // the app starts with that language saved
        activity = Launcher.launch(Launcher.launcherIntent()).get();

        assertTrue(Launcher.waitFor(() -> topItem().getNews() != null));
        assertEquals(2001, topItem().getNews().id);
        int items = list().getAdapter().getCount() - list().getHeaderViewsCount() - list().getFooterViewsCount();
        assertEquals(5, items);
        for (int i = 0; i < items; i++) {
            News news = (News) list().getAdapter().getItem(list().getHeaderViewsCount() + i);
            assertEquals("fa", news.languageId);
        }
    }
}
