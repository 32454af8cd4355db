/*
 * Robolectric tests of the app's SQLite helper. They store categories and news, read feeds back by
 * language and by category, and check what deleteUnusedNews removes. The language feed comes
 * newest first and holds twenty at most. The second test shows that ids decide which twenty a
 * category keeps and which news pruning drops, while the language feed is ordered by time.
 */
package com.zalsadex.paywastnews.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.domain.Category;
import com.zalsadex.paywastnews.domain.News;
import com.zalsadex.paywastnews.domain.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaywastDatabaseHelperTest {

    private static final Category WORLD = new Category(1L, "World", "en", "");
    private static final Category SPORT = new Category(2L, "Sport", "en", "");
    private static final Category JAHAN = new Category(11L, "جهان", "fa", "");

    /**
     * Taken from App, so each test works on the database the app itself uses.
     */
    private final PaywastDatabaseHelper db = App.getSQLHelper();

    /** News ids rise with their times, so the newest has the highest id. */
    private static News news(long id, String language, Category... categories) {
        // The time is id minutes in milliseconds; for example, id 22 gives 1,320,000. In these
        // fixtures, ordering by time and ordering by id therefore agree.
        return new News(id, "title " + id, "text", "full", "", new Date(id * 60_000), "author",
                Arrays.asList(categories), language, new Source("s", "Source", "http://source.example/", ""));
    }

    private static List<Long> ids(List<News> news) {
        List<Long> ids = new ArrayList<>();
        for (News n : news) {
            ids.add(n.id);
        }
        return ids;
    }

    @Test
    public void theFeedOfALanguageIsItsNewestTwenty() {
        // There are 22 English news in World and one fa news. The English feed keeps 20, starting
        // at 22 and dropping 1 and 2, and its categories come back with their names; the fa feed
        // holds only 100.
        db.putCategories(Arrays.asList(WORLD, JAHAN));
        List<News> news = new ArrayList<>();
        for (long id = 1; id <= 22; id++) {
            news.add(news(id, "en", WORLD));
        }
        news.add(news(100, "fa", JAHAN));
        db.putNews(news);

        List<News> feed = db.getNews(null, "en");
        assertEquals(20, feed.size());
        assertEquals(22, feed.get(0).id);
        assertEquals("World", feed.get(0).categories.get(0).name);
        assertEquals(Collections.singletonList(100L), ids(db.getNews(null, "fa")));
    }

    @Test
    public void aCategoryFeedKeepsItsTwentyHighestIdsAndDeleteUnusedNewsDropsTheUnlinked() {
        db.putCategories(Arrays.asList(WORLD, SPORT));
        List<News> news = new ArrayList<>();
        for (long id = 3; id <= 22; id++) {
            news.add(news(id, "en", WORLD));
        }
        // The two lowest ids are the newest: ids, not times, decide what the prune keeps.
        news.add(new News(1, "one", "", "", "", new Date(100 * 60_000), "", Arrays.asList(WORLD, SPORT), "en", news.get(0).source));
        news.add(new News(2, "two", "", "", "", new Date(99 * 60_000), "", Arrays.asList(WORLD), "en", news.get(0).source));
        db.putNews(news);

        List<News> world = db.getNews(1L, "en");
        assertEquals(20, world.size());
        assertEquals(22, world.get(0).id);
        assertEquals(3, world.get(19).id);
        // Before pruning, the language feed orders by time, so 1 and 2 lead. After pruning, 2 is
        // gone and 1 is kept, and the Sport feed still lists 1.
        assertEquals(Arrays.asList(1L, 2L), ids(db.getNews(null, "en")).subList(0, 2));
        db.deleteUnusedNews();
        assertEquals(Arrays.asList(1L, 22L), ids(db.getNews(null, "en")).subList(0, 2));
        assertEquals(Collections.singletonList(1L), ids(db.getNews(2L, "en")));
    }

    @Test
    public void similarNewsAreTheNewestThreeOthersOfTheCategoryAndLanguage() {
        db.putCategories(Arrays.asList(WORLD, SPORT));
        db.putNews(Arrays.asList(news(1, "en", WORLD), news(2, "en", WORLD), news(3, "en", WORLD),
                news(4, "en", WORLD), news(5, "en", WORLD), news(6, "en", SPORT), news(7, "fa", WORLD)));

        // The third argument is the news to leave out. Leaving out 5 gives 4, 3, 2, and leaving
        // out 3 gives 5, 4, 2. News 6 in Sport and 7 in fa never appear, and 1 falls outside the
        // three newest.
        assertEquals(Arrays.asList(4L, 3L, 2L), ids(db.getNews(1L, "en", 5)));
        assertEquals(Arrays.asList(5L, 4L, 2L), ids(db.getNews(1L, "en", 3)));
    }

    @Test
    public void newsWithoutCategoriesIsReadWithTheDefaultCategoryUntilDeleted() {
        db.putNews(Collections.singletonList(news(1, "en", Category.getDefaultCategory())));

        // Stored with the default category, the news reads back with a null category id, and
        // deleteUnusedNews then removes it.
        assertNull(db.getNews(null, "en").get(0).categories.get(0).id);
        db.deleteUnusedNews();
        assertEquals(0, db.getNews(null, "en").size());
    }
}
