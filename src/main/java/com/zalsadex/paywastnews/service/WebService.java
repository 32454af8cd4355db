/*
 * Fetches news, categories, languages, share templates, about pages and a combined sync payload
 * from one HTTP backend, and turns the JSON into domain objects. Each public fetch builds a path
 * and sends a GET through doRequest. parseResponse then checks the success envelope, and the data
 * part goes to a parse method. IO, JSON and date failures become WebServiceException with a
 * localized message through handleException. The class is a lazily created singleton, and calls
 * block on the network. When the static activity is set, it is finished and relaunched as
 * MainActivity after an out-of-memory parse or a repeated sync failure.
 */
package com.zalsadex.paywastnews.service;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.activity.MainActivity;
import com.zalsadex.paywastnews.domain.Category;
import com.zalsadex.paywastnews.domain.Language;
import com.zalsadex.paywastnews.domain.News;
import com.zalsadex.paywastnews.domain.ShareTemplate;
import com.zalsadex.paywastnews.domain.Source;
import com.zalsadex.paywastnews.domain.SyncObject;
import com.zalsadex.paywastnews.exception.WebServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {
    private static final String TAG = "PaywastNews";
    private static WebService instance;
    /**
     * Parses publishedAt values written as year-month-day, one space, then 24-hour time; the
     * quoted space matches that literal gap. One instance is shared by every parse in this class.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
    /**
     * Set from outside; when non-null it is the activity that parseResponse and sync finish and
     * relaunch on failure, otherwise those paths return or throw instead.
     */
    public static Activity activity;

    /**
     * Lets sync retry exactly once. It is cleared after a successful parse, after the second
     * failure and after a failed request, so each new sync call gets its own retry.
     */
    private boolean retry = false;

    /**
     * Creates the single instance on the first call; synchronized so two threads cannot each
     * create one.
     */
    public static synchronized WebService getInstance() {
        if (instance == null) {
            instance = new WebService();
        }

        return instance;
    }

    public List<News> getNewsList(Category category, String language) throws WebServiceException {

        String path;

        // A category without an id means no category filter, so only the language goes into the
        // query.
        if(category.id==null) {
            path = MessageFormat.format("api/news?language={0}", language);
        } else {
            // The number,# pattern prints the id without grouping, so 1234 becomes "1234" rather
            // than the "1,234" a plain {0} gives in many locales.
            path = MessageFormat.format("api/news?category={0,number,#}&language={1}", category.id, language);
        }

        try {
            HttpResponse response = doRequest(path);
            JSONObject data = parseResponse(response);
            // News items sit in the envelope's "data" array, and the list keeps their server
            // order; one bad item fails the whole call.
            JSONArray jsonNewsList = data.getJSONArray("data");
            List<News> newsList = new ArrayList<>(jsonNewsList.length());
            for (int i = 0; i < jsonNewsList.length(); i++) {
                News news = parseNews(jsonNewsList.getJSONObject(i));
                newsList.add(news);
            }


            return newsList;

        } catch (IOException e) {
            throw handleException(e);
        } catch (JSONException e) {
            throw handleException(e);
        } catch (ParseException e) {
            throw handleException(e);
        }
    }

    /**
     * Removes the first "<br/>" wherever it occurs, then outer whitespace, so "<br/>Text " becomes
     * "Text".
     */
    private String trimContent(String content) {
        content = content.replaceFirst("<br/>","");
        content = content.trim();
        return content;
    }

    public List<Category> getCategoriesList() throws WebServiceException {
        try {
            HttpResponse response = doRequest("api/categories");
            JSONObject data = parseResponse(response);
            JSONArray jsonCategoryList = data.getJSONArray("data");
            List<Category> categoryList = new ArrayList<>(jsonCategoryList.length());
            for (int i = 0; i < jsonCategoryList.length(); i++) {
                Category category = parseCategory(jsonCategoryList.getJSONObject(i));
                categoryList.add(category);
            }
            return categoryList;

        } catch (IOException e) {
            throw handleException(e);
        } catch (JSONException e) {
            throw handleException(e);
        }
    }


    /**
     * The keys of the data object serve as both the template ids and the map keys; the map does
     * not keep the server's key order.
     */
    public HashMap<String,ShareTemplate> getShareTemplates() throws WebServiceException {
        try {
            HttpResponse response = doRequest("api/share");
            JSONObject data = parseResponse(response).getJSONObject("data");
            HashMap<String,ShareTemplate> shareTemplateList = new HashMap<>();
            Iterator<String> iterator = data.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                JSONObject jsonObject = data.getJSONObject(key);
                ShareTemplate shareTemplate = parseShareTemplate(key, jsonObject);
                shareTemplateList.put(key, shareTemplate);
            }
            return shareTemplateList;

        } catch (IOException e) {
            throw handleException(e);
        } catch (JSONException e) {
            throw handleException(e);
        }
    }

    /**
     * Any failure here, such as a missing fields array or name, is logged and gives null, and
     * getShareTemplates still stores that null under its key.
     */
    private ShareTemplate parseShareTemplate(String id, JSONObject jsonObject) {
        try {
            int length = 0;
            // length is optional and stays 0 when the field is absent.
            if(jsonObject.has("length"))
                length = jsonObject.getInt("length");
            List<String> fields = new ArrayList<>();
            JSONArray jsonFields = jsonObject.getJSONArray("fields");
            for (int i = 0; i < jsonFields.length(); i++) {
                String field = jsonFields.getString(i);
                fields.add(field);
            }
            return new ShareTemplate(id, jsonObject.getString("name"), fields, length);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
        return null;
    }

    public List<Language> getLanguagesList() throws WebServiceException {
        try {
            HttpResponse response = doRequest("api/languages");
            JSONObject data = parseResponse(response);
            JSONArray jsonLanguageList = data.getJSONArray("data");
            List<Language> languageList = new ArrayList<>(jsonLanguageList.length());
            for (int i = 0; i < jsonLanguageList.length(); i++) {
                Language language = parseLanguage(jsonLanguageList.getJSONObject(i));
                languageList.add(language);
            }
            return languageList;

        } catch (IOException e) {
            throw handleException(e);
        } catch (JSONException e) {
            throw handleException(e);
        }
    }

    /**
     * If the envelope fails, sync calls itself once. If the second attempt also fails and an
     * activity is set, the activity is restarted and null is returned; without one, the failure
     * is thrown as a service error.
     */
    public SyncObject sync() throws WebServiceException {
        try {
            HttpResponse response = doRequest("api/sync");

            JSONObject data=null;
            try {
                data = parseResponse(response).getJSONObject("data");
            } catch(Throwable e) {
                if(!retry) {
                    retry = true;
                    Log.w(TAG, "sync failed. retrying!");
                    // The recursive call sends a fresh request, and its result or exception
                    // becomes this call's outcome.
                    return sync();
                }
                Log.w(TAG, "retry failed. restarting!");
                retry = false;

                if(activity!=null)
                {
                    activity.finish();
                    Intent intent = new Intent(activity, MainActivity.class);
                    activity.startActivity(intent);
                    return null;
                }
                throw e instanceof WebServiceException ? (WebServiceException) e : buildWebServiceError(R.string.web_service_json_exception);
            }
            // Cleared after a good parse so a later sync call gets its own retry.
            retry = false;

            // The languages, posts and categories arrays are all required; a missing one throws
            // JSONException, which is reported as the JSON error.
            JSONArray jsonLanguageList = data.getJSONArray("languages");
            ArrayList<Language> languageList = new ArrayList<>(jsonLanguageList.length());
            for (int i = 0; i < jsonLanguageList.length(); i++) {
                Language language = parseLanguage(jsonLanguageList.getJSONObject(i));
                languageList.add(language);
            }

            JSONArray jsonNewsList = data.getJSONArray("posts");
            ArrayList<News> newsList = new ArrayList<>(jsonNewsList.length());
            for (int i = 0; i < jsonNewsList.length(); i++) {
                News news = parseNews(jsonNewsList.getJSONObject(i));
                newsList.add(news);

            }

            // Categories come through parseCategories, so an empty array yields the single default
            // category here as well.
            ArrayList<Category> categoryList = parseCategories(data.getJSONArray("categories"));

            // optString returns an empty string when the ad unit id is absent, so this field is
            // optional.
            String androidAdUnitId = data.optString("androidAdUnitId");

            return new SyncObject(languageList, categoryList, newsList, androidAdUnitId);

        } catch (IOException e) {
            retry = false;
            throw handleException(e);
        } catch (JSONException e) {
            throw handleException(e);
        } catch (ParseException e) {
            throw handleException(e);
        }
    }

    /**
     * Builds one News from a post object. Every field read here is required, and a publishedAt not
     * matching dateFormat throws ParseException.
     */
    private News parseNews(JSONObject object) throws JSONException, ParseException {
        JSONArray jsonCategories = object.getJSONArray("categories");
        String title = object.getString("title");
        // The text "null" becomes empty; any other title has its HTML entities decoded, so "&amp;"
        // becomes "&".
        title = "null".equals(title) ? "" : StringEscapeUtils.unescapeHtml4(title);
        // The description is trimmed before the "null" check, so a padded " null " also becomes
        // empty; the title is not trimmed.
        String description = object.getString("description").trim();
        description = "null".equals(description) ? "" : StringEscapeUtils.unescapeHtml4(description);
        String content = trimContent(object.getString("content"));
        return new News(object.getLong("id"), title,
                description, content,
                object.getString("poster"), dateFormat.parse(object.getString("publishedAt")),
                object.getString("author"), parseCategories(jsonCategories), object.getString("language"),
                parseSource(object.getJSONObject("source")));

    }

    private ArrayList<Category> parseCategories(JSONArray jsonCategories) throws JSONException {
        ArrayList<Category> categories;
        int arrayLength = jsonCategories.length();
        // An empty array yields a one-element list holding the default category, so each parsed
        // item has at least one category.
        if(arrayLength==0) {
            categories = new ArrayList<>(1);
            categories.add(Category.getDefaultCategory());
        }
        else {
            categories = new ArrayList<>(arrayLength);
            for (int i = 0; i < jsonCategories.length(); i++) {
                categories.add(parseCategory(jsonCategories.getJSONObject(i)));
            }
        }
        return categories;
    }

    private Category parseCategory(JSONObject object) throws JSONException {
        return new Category(object.getLong("id"), object.getString("name"),
                object.getString("language"), object.getString("icon"));
    }

    private Source parseSource(JSONObject object) throws JSONException {
        return new Source(object.getString("id"), object.getString("name"),
                object.getString("url"), object.getString("logo"));
    }

    private Language parseLanguage(JSONObject object) throws JSONException {
        return new Language(object.getString("id"), object.getString("name"));
    }

    public String getAbout(String language) throws WebServiceException {
        // Loads a page under the language's folder, for example "en/about.html", outside the api/
        // paths. The body is returned as is, with no envelope check.
        String path = MessageFormat.format("{0}/about.html", language);

        try {
            HttpResponse response = doRequest(path);
            InputStream input = response.getEntity().getContent();
            return IOUtils.toString(input);

        } catch (IOException e) {
            throw handleException(e);
        }

    }


    private HttpResponse doRequest(String path) throws IOException {
        // The base URL resource and the path are joined with nothing between them, so the resource
        // must end with the separator the paths expect.
        String url = MessageFormat.format("{0}{1}",
                App.getResourceString(R.string.web_service_url), path);

        HttpGet get = new HttpGet(url);
        // A new client is made for each request; nothing is pooled or shared between calls.
        HttpClient client = new DefaultHttpClient();
        return client.execute(get);
    }

    /**
     * Reads the whole body, parses it as a JSON object and requires a boolean success field; a
     * false one becomes a WebServiceException carrying the server's message.
     */
    final JSONObject parseResponse(HttpResponse response)
            throws WebServiceException, IOException, JSONException {
        JSONObject json;

        InputStream stream = response.getEntity().getContent();

        // A null stream is reported before the try, so it is not replaced by the generic JSON
        // error below.
        if (stream == null) {
            throw buildWebServiceError(R.string.web_service_unexpected_response);
        }

        try {
            String str = IOUtils.toString(stream);
            json = new JSONObject(str);


            boolean success = json.getBoolean("success");

            if (!success) {
                throw buildWebServiceError(json.getString("message"));
            }
            return json;
        } catch (WebServiceException e) {
            throw e;
        }catch (OutOfMemoryError error) {
            Log.d(TAG, "Out of memory error. Restart");
            if(activity!=null)
            {
                activity.finish();
                Intent intent = new Intent(activity, MainActivity.class);
                activity.startActivity(intent);
                return new JSONObject();
            }
            return null;
        } catch (Throwable e) {
            Log.d(TAG, "JSON parse error:" + e.getMessage());
            throw buildWebServiceError(R.string.web_service_json_exception);
        }
    }

    /**
     * Each exception type maps to its own resource message; the exception itself is dropped, not
     * chained.
     */
    private WebServiceException handleException(JSONException e) {
        return buildWebServiceError(R.string.web_service_json_exception);
    }

    private WebServiceException handleException(IOException e) {
        return buildWebServiceError(R.string.web_service_io_error);
    }

    private WebServiceException handleException(ParseException e) {
        return buildWebServiceError(R.string.web_service_parse_date_error);
    }

    private WebServiceException buildWebServiceError(String message) {
        return new WebServiceException(message);
    }

    private WebServiceException buildWebServiceError(int resId) {
        // Resolves the resource id to its text through App before wrapping it.
        return buildWebServiceError(App.getResourceString(resId));
    }

}
