/*
 * Robolectric tests of how WebService parses replies and reports errors. One test reads the share
 * templates from the news server that Launcher provides. The others stop that server and bind a
 * single-reply HttpServer on the same port, so the client receives a crafted body. The tests check
 * how null or entity-encoded fields, empty category lists, unparseable bodies, failure messages
 * and bad dates turn into News values or WebServiceException messages.
 */
package com.zalsadex.paywastnews.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.Launcher;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.domain.Category;
import com.zalsadex.paywastnews.domain.News;
import com.zalsadex.paywastnews.domain.ShareTemplate;
import com.zalsadex.paywastnews.exception.WebServiceException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import newsserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    /**
     * Null id and empty name: the category passed to every getNewsList call here.
     */
    private static final Category LATEST = new Category(null, "", "en", "");
    private HttpServer server;

    /** Answers every request on the news server's port with the body. */
    private void answer(String body) throws Exception {
        // Both the Launcher server and any earlier answer server are stopped first, since only one
        // server can bind NewsServer.PORT.
        Launcher.stopServer();
        stop();
        server = HttpServer.create(new InetSocketAddress("localhost", NewsServer.PORT), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is that of the UTF-8 bytes, not the char count, so a body with
            // non-ASCII text still matches its Content-Length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private static String post(String title, String description, String publishedAt, String categories) {
        // Builds a success reply holding one post with id 7, with the arguments spliced in without
        // escaping. The content always starts and ends with a br tag, so tests can see which of
        // them parsing keeps.
        return "{\"success\":true,\"data\":[{\"id\":7,\"title\":\"" + title + "\",\"description\":\"" + description
                + "\",\"content\":\"<br/> <p>Body</p><br/>\",\"poster\":\"\",\"publishedAt\":\"" + publishedAt
                + "\",\"author\":\"A\",\"categories\":" + categories + ",\"language\":\"en\","
                + "\"source\":{\"id\":\"s\",\"name\":\"S\",\"url\":\"http://s.example/\",\"logo\":\"\"}}]}";
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void shareTemplatesAreReadByTheirKeys() throws Exception {
        Launcher.server();
        Map<String, ShareTemplate> templates = WebService.getInstance().getShareTemplates();

        ShareTemplate twitter = templates.get("twitter");
        assertEquals("twitter", twitter.type);
        assertEquals("Twitter", twitter.name);
        assertEquals(Arrays.asList("url", "title", "text"), twitter.fields);
        assertEquals(140, twitter.length);
        assertEquals(0, templates.get("facebook").length);
    }

    @Test
    public void aNullTitleAndDescriptionBecomeEmptyAndNoCategoriesTheDefaultOne() throws Exception {
        // The text null becomes empty both bare and with spaces around it. The leading br and
        // space of the content are dropped while the trailing br stays. An empty categories array
        // reads as one category with a null id, and an entity in the title is decoded.
        answer(post("null", " null ", "2026-12-17 08:30:00", "[]"));
        News news = WebService.getInstance().getNewsList(LATEST, "en").get(0);

        assertEquals("", news.title);
        assertEquals("", news.text);
        assertEquals("<p>Body</p><br/>", news.fullText);
        assertNull(news.categories.get(0).id);
        answer(post("Tom &amp; Jerry", "x", "2026-12-17 08:30:00", "[]"));
        assertEquals("Tom & Jerry", WebService.getInstance().getNewsList(LATEST, "en").get(0).title);
    }

    @Test
    public void aSyncWhoseRetryFailsTooWithNoScreenToRestartIsAServiceError() throws Exception {
        // With no activity set, sync must throw WebServiceException: an unparseable body gives the
        // JSON error string, and a success-false body gives the server's own message.
        WebService.activity = null;
        answer("not json");
        try {
            WebService.getInstance().sync();
            fail();
        } catch (WebServiceException e) {
            assertEquals(App.getResourceString(R.string.web_service_json_exception), e.getMessage());
        }
        answer("{\"success\":false,\"message\":\"Sync is down\"}");
        try {
            WebService.getInstance().sync();
            fail();
        } catch (WebServiceException e) {
            assertEquals("Sync is down", e.getMessage());
        }
    }

    @Test
    public void aBadDateIsADateError() throws Exception {
        // A date that is not in the year-month-day hour:minute:second form of the other posts must
        // raise the date parse error.
        answer(post("T", "D", "17.12.2026 08:30", "[]"));
        try {
            WebService.getInstance().getNewsList(LATEST, "en");
            fail();
        } catch (WebServiceException e) {
            assertEquals(App.getResourceString(R.string.web_service_parse_date_error), e.getMessage());
        }
    }
}
