/*
 * Shows a pull-to-refresh news feed filtered by a category spinner and a language spinner, with
 * the first item of each result placed in a separate header view above the list. On creation it
 * gets languages and categories, from network loaders when online and from the local database
 * otherwise, and the feed is fetched only once both spinners have been set up. Every loader result
 * returns through onLoadFinished, and the feed rows shown are always read back from the database
 * for the current spinner selections. A successful feed load starts one sync; each sync result
 * then schedules the next sync on a timer while updates are enabled. Category changes are kept as
 * a history so the back key can step to earlier categories, and a pending news id lets an article
 * open once a feed containing it arrives.
 */
package com.zalsadex.paywastnews.fragment;

import static com.zalsadex.paywastnews.service.Constants.ARTICLE_BACK_STACK;
import static com.zalsadex.paywastnews.service.Constants.ARTICLE_KEY;
import static com.zalsadex.paywastnews.service.Constants.CATEGORY_KEY;
import static com.zalsadex.paywastnews.service.Constants.GET_ABOUT_LOADER_ID;
import static com.zalsadex.paywastnews.service.Constants.GET_CATEGORIES_LOADER_ID;
import static com.zalsadex.paywastnews.service.Constants.GET_FEED_LOADER_ID;
import static com.zalsadex.paywastnews.service.Constants.GET_LANGUAGES_LOADER_ID;
import static com.zalsadex.paywastnews.service.Constants.SYNC_LOADER_ID;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.activity.MainActivity;
import com.zalsadex.paywastnews.adapter.CategoriesSpinnerAdapter;
import com.zalsadex.paywastnews.adapter.FeedAdapter;
import com.zalsadex.paywastnews.adapter.LanguagesSpinnerAdapter;
import com.zalsadex.paywastnews.domain.Category;
import com.zalsadex.paywastnews.domain.Language;
import com.zalsadex.paywastnews.domain.News;
import com.zalsadex.paywastnews.domain.SyncObject;
import com.zalsadex.paywastnews.loader.GetAboutLoader;
import com.zalsadex.paywastnews.loader.GetCategoriesLoader;
import com.zalsadex.paywastnews.loader.GetFeedLoader;
import com.zalsadex.paywastnews.loader.GetLanguagesLoader;
import com.zalsadex.paywastnews.loader.SyncLoader;
import com.zalsadex.paywastnews.loader.TaskLoaderResult;
import com.zalsadex.paywastnews.service.PaywastDatabaseHelper;
import com.zalsadex.paywastnews.service.PropertiesService;
import com.zalsadex.paywastnews.view.FeedTopItem;
import com.zalsadex.paywastnews.view.TahomaTextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives the callbacks of every loader it starts, so onCreateLoader and onLoadFinished both
 * switch on the loader id.
 */
public class HomeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Kept so getView can fall back to it before the fragment's view is attached, because offline
     * setup in onCreateView already reaches code that calls getView().
     */
    private View root;
    private FeedAdapter feedAdapter;
    private FeedTopItem feedTopItem;
    /**
     * These two flags gate the first feed fetch: each spinner handler sets its own flag and
     * fetches only when the other flag is already set, so arrival order does not matter.
     */
    private boolean isCategoriesSpinnerInit = false;
    private boolean isLanguagesSpinnerInit = false;
    /**
     * Replaced rather than reused on each reschedule, because a cancelled java.util.Timer cannot
     * schedule new tasks.
     */
    private Timer timer = new Timer();
    private Handler handler;
    /**
     * The first language change after setup only sets this flag; later changes rebuild the
     * category list.
     */
    private boolean notFirstTime = false;
    /**
     * Makes finishLoad start the sync loader at most once per fragment instance; later syncs come
     * from the timer.
     */
    private boolean sync_request_sent = false;
    /**
     * Stack of earlier category positions, pushed on each user change and popped when the back key
     * restores one.
     */
    private final LinkedList<Integer> categoriesHistory = new LinkedList<Integer>();
    /**
     * Set by onBackPressed so the next category selection callback pops the history instead of
     * pushing to it.
     */
    private boolean fromBackPressed = false;
    /**
     * -1 means there is no previous position to push, as after setup or after a language change
     * resets it.
     */
    private int lastPosition = -1;
    /**
     * True from starting the network feed loader until finishLoad or a loader failure; while true
     * the timeout acts and the back key is swallowed.
     */
    private boolean isFeedLoading = false;
    /**
     * Id of an article to open once a feed arrives; -1 means none is pending.
     */
    private int newsId = -1;
    /**
     * Posted 20 seconds after each network feed request; if the loader has not finished by then,
     * whatever the database holds for the current selection is shown.
     */
    private final Runnable feedTimeout = new Runnable() {
        @Override
        public void run() {
            if (isFeedLoading) {
                finishLoad();
            }
        }
    };

    /**
     * Only records the pending id; it is consumed by the next handleGetFeedResult without a reload
     * being started here.
     */
    public void setNewsId(int id){
    	newsId = id;
    }
    
    @Override
    public View getView(){
    	View view = super.getView();
    	if (view == null)
    		view = root;
    	return view;
    }
    
    /**
     * Before attachment super.getView() returns null, and the inflated root is returned in its
     * place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            System.gc();
        } catch (Throwable e) {
        }
        try {
            // Spinners and the feed are looked up by id from this view throughout, so every later
            // handler depends on this layout.
            root = inflater.inflate(R.layout.home, null);
            final MainActivity activity = (MainActivity) getActivity();
            handler = new Handler();

            final PullToRefreshListView listView = (PullToRefreshListView) root.findViewById(R.id.home_list_view);
            feedAdapter = new FeedAdapter(activity, new ArrayList<News>(0));
            // The header stays hidden until a feed with at least one item arrives.
            feedTopItem = new FeedTopItem(activity);
            feedTopItem.setVisibility(View.GONE);
            listView.getRefreshableView().addHeaderView(feedTopItem);
            listView.setAdapter(feedAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final News news;
					// Position 1 is treated as the top item header, whose News comes from the view
					// itself rather than from the adapter.
					if (position == 1) {
	                    news = ((FeedTopItem) view).getNews();
					}
                    else {
                        news = (News) parent.getAdapter().getItem(position);
                    }
					
                    Bundle bundle = new Bundle(2);
                    bundle.putSerializable(ARTICLE_KEY, news);
                    Spinner spinner = (Spinner) getView().findViewById(R.id.home_categories_spinner);
                    final Category category = (Category) spinner.getSelectedItem();
                    // The "latest news" entry at position 0 has a null id, so the article's own
                    // first category is shown instead; this needs news.categories to be non-empty.
                    final Category categoryToShow = category.id == null ? news.categories.get(0) : category;
                    bundle.putSerializable(CATEGORY_KEY, categoryToShow);
                    ArticleFragment fragment = new ArticleFragment();
                    fragment.setArguments(bundle);
                    // commitAllowingStateLoss lets the transaction go through even after the
                    // activity has saved its state.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment).addToBackStack(ARTICLE_BACK_STACK)
                            .commitAllowingStateLoss();
                }
            });
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // When offline the popup's button stops the refresh indicator, and
                    // getFeed(true) still runs and falls into its offline cache branch.
                    if (!App.isInternetAvailable()) {
                        activity.showErrorPopup(getString(R.string.no_internet_message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listView.onRefreshComplete();
                            }
                        });
                    }
                    getFeed(true);
                }
            });
            // Only languages and categories are requested here; the feed request comes from their
            // handlers once both spinners are ready.
            getCategoriesAndLanguages(root);
            return root;
        } catch (Throwable e) {
            // On any failure the activity is recreated; if that throws too, it is finished and a
            // fresh MainActivity started, and no view is returned.
            Log.e("PaywastNews", e.getMessage(), e);
            try {
                getActivity().recreate();
            } catch (Throwable t) {
                getActivity().finish();
                getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
            }
            return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // A timeout after the screen has gone would find no activity.
        if (handler != null) {
            handler.removeCallbacks(feedTimeout);
        }
        super.onDestroyView();
    }

    @Override
    public Loader onCreateLoader(int loaderId, Bundle arguments) {
        FragmentActivity context = getActivity();
        switch (loaderId) {
            case GET_FEED_LOADER_ID: {
                return new GetFeedLoader(context, arguments);
            }
            case GET_CATEGORIES_LOADER_ID: {
                return new GetCategoriesLoader(context, arguments);
            }
            case GET_LANGUAGES_LOADER_ID: {
                return new GetLanguagesLoader(context, arguments);
            }
            case GET_ABOUT_LOADER_ID: {
                return new GetAboutLoader(context, arguments);
            }
            case SYNC_LOADER_ID: {
                return new SyncLoader(context, arguments);
            }
            default: {
                throw new IllegalArgumentException("Wrong loader id");
            }
        }
    }

    /**
     * Shows the rows the database holds for the selected category and language; it serves both a
     * successful feed load and the timeout, so it never inspects the loader's data.
     */
    private void finishLoad() {
        Log.w("PaywastNews", "finishLoad called!");
        Spinner categories = (Spinner) getView().findViewById(R.id.home_categories_spinner);
        Spinner languages = (Spinner) getView().findViewById(R.id.home_language_spinner);
        List<News> news = App.getSQLHelper().getNews(((Category) categories.getSelectedItem()).id,
                ((Language) languages.getSelectedItem()).id);
        ((PullToRefreshListView) getView().findViewById(R.id.home_list_view)).onRefreshComplete();
        handleGetFeedResult(news);
        // The first completed feed starts the sync cycle; subsequent syncs are scheduled by
        // startAutoUpdateTimer.
        if (!sync_request_sent) {
            sync_request_sent = true;
            getActivity().getSupportLoaderManager().restartLoader(SYNC_LOADER_ID, null, this);
        }
        isFeedLoading = false;
    }

    @Override
    public void onLoadFinished(Loader loader, Object object) {
        try {
            Log.w("PaywastNews", loader.toString());
            TaskLoaderResult result = (TaskLoaderResult) object;
            MainActivity activity = (MainActivity) getActivity();
            // A failure of any loader clears the loading flag, hides progress and shows the error
            // message; only the feed loader also stops the pull indicator.
            if (!result.isSuccess()) {
                if (loader.getId() == GET_FEED_LOADER_ID) {
                    // The indicator is stopped 100 ms later through a new Handler bound to the
                    // current thread, not through the field handler.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((PullToRefreshListView) getView().findViewById(R.id.home_list_view)).onRefreshComplete();
                        }
                    }, 100);
                }
                isFeedLoading = false;
                activity.hideProgressView();
                showErrorDialog(result.getError().getMessage());
                // A failed sync schedules the next one too, so periodic syncing goes on.
                if (loader.getId() == SYNC_LOADER_ID) {
                    startAutoUpdateTimer();
                }
                return;
            }
            PaywastDatabaseHelper sqlHelper = App.getSQLHelper();
            switch (loader.getId()) {
                case GET_FEED_LOADER_ID:
                    // The timestamp lets getFeed serve the cache for the next 20 minutes.
                    App.getPreferences().edit().putLong("last_refresh", System.currentTimeMillis()).commit();
                    finishLoad();
                    break;
                case GET_CATEGORIES_LOADER_ID:
                    Spinner languageSpinner = (Spinner) getView().findViewById(R.id.home_language_spinner);
                    try {
                        // Categories are read for the currently selected language, or for the
                        // saved one that it will select when the languages have not arrived yet.
                        // A database exception leaves the category spinner as it was.
                        Language language = (Language) languageSpinner.getSelectedItem();
                        handleGetCategoriesResult(getView(), sqlHelper.getCategories(language != null ? language.id : PropertiesService.getDefaultLanguageId()));
                    } catch (Exception e) {
                        //ignore the db exception
                    }
                    break;
                case GET_LANGUAGES_LOADER_ID:
                    handleGetLanguagesResult(getView(), sqlHelper.getLanguages());
                    break;
                // The about result needs no handling here.
                case GET_ABOUT_LOADER_ID:
                    break;
                case SYNC_LOADER_ID:
                    App.getPreferences().edit().putLong("last_refresh", System.currentTimeMillis()).commit();
                    // When the received ad unit id differs from the stored one it is saved and the
                    // activity is told; a null adUnitId throws and ends in the catch block below.
                    SyncObject syncObject = (SyncObject) result.getData();
                    String adUnitId = syncObject.adUnitId;
                    if (!adUnitId.equals(PropertiesService.getAdUnitId())) {
                        PropertiesService.setAdUnitId(adUnitId);
                        ((MainActivity) getActivity()).onAdUnitIdChanged(adUnitId);
                    }
                    // The next sync is scheduled only when this one has finished, so timer-driven
                    // syncs never overlap.
                    startAutoUpdateTimer();
                    break;
                default:
                    throw new IllegalArgumentException("Wrong loader id");
            }
        } catch (Exception e) {
            // Any exception in handling a result, including an unknown loader id, is logged,
            // clears the loading flag and restarts the sync loader.
            Log.w("PaywastNews", e);
            isFeedLoading = false;
            getActivity().getSupportLoaderManager().restartLoader(SYNC_LOADER_ID, null, this);
        }
    }

    /**
     * Mutates the given list: times of all items are shifted in place and the first item is
     * removed into the header, so with 5 items the header shows item 0 and the adapter gets the
     * other 4.
     */
    private void handleGetFeedResult(List<News> news) {
        Spinner spinner = (Spinner) getView().findViewById(R.id.home_categories_spinner);
        Category category = (Category) spinner.getSelectedItem();
        for (int i = 0, length = news.size(); i < length; i++) {
            News n = news.get(i);
            //shift each item's time by 4h 30m
            Calendar c = Calendar.getInstance();
            c.setTime(n.time);
            // Calendar.add rolls over into the next day, so a time of 22:00 becomes 02:30 of the
            // following date.
            c.add(Calendar.HOUR_OF_DAY, 4);
            c.add(Calendar.MINUTE, 30);
            n.time = c.getTime();
        }
        if (news.size() > 0) {
            News topNews = news.get(0);
            // Same null-id rule as the click handler: the pseudo-category "latest news" gives way
            // to the top item's first category.
            feedTopItem.setNews(topNews, category.id == null ? topNews.categories.get(0) : category);
            feedTopItem.setVisibility(View.VISIBLE);
            news.remove(0);
        } else {
            // With an empty result the header's news is cleared while its visibility is left as it
            // was.
            feedTopItem.setNews(null, null);
        }
        feedAdapter.setSelectedCategory(category);
        feedAdapter.setItems(news);
        ((PullToRefreshListView) getView().findViewById(R.id.home_list_view)).getRefreshableView().setSelection(0);
        MainActivity activity = (MainActivity) getActivity();
        activity.hideProgressView();
        activity.hideSplashScreen();
        Log.w("PaywastNews", "handleGetFeedResult openNews " + newsId);
        // The pending id is searched in the header first, then in the remaining items; a match is
        // opened 100 ms later, and the id is reset to -1 whether or not a match was found, so a
        // miss is not retried.
        if (newsId != -1){
        	final News res = feedTopItem.getNews();
        	if (res != null && res.id == newsId){
                Log.w("PaywastNews", "handleGetFeedResult openNews foundMatch " + newsId);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    	showArticle(res);
                    }
                }, 100);

        	}
        	else
        		if (news != null){
            		for (final News curr : news){
                    	if (curr != null && curr.id == newsId){
                            Log.w("PaywastNews", "handleGetFeedResult openNews foundMatch " + newsId);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                	showArticle(curr);
                                }
                            }, 100);
                            break;
                    	}
            		}        			
        		}
        	newsId = -1;
        }
    }

    /**
     * Prepends a pseudo-category with a null id at position 0, which the feed code reads as
     * "latest news"; each call installs a new adapter and a new listener, so the listener's
     * counter starts again.
     */
    private void handleGetCategoriesResult(View view, List<Category> categories) {
        categories.add(0, new Category(null, getString(R.string.home_latest_news), "", ""));
        Spinner spinner = (Spinner) view.findViewById(R.id.home_categories_spinner);
        spinner.setAdapter(new CategoriesSpinnerAdapter(getActivity(), categories));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Counts callbacks with a view so the first one, fired after the adapter is set, can
            // be skipped without triggering a second fetch.
            int count = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view == null) {
                    return;
                }
                ++count;
                if (count == 1) {
                    return;
                } //skip the initial selection callback
                if (!isLanguagesSpinnerInit || !isCategoriesSpinnerInit) {
                    Log.w("PaywastNews", "Not inited yet!");
                    return;
                }
                getFeed();
                // Position 0 is reported as "Home View"; any other position by its category name,
                // followed by the analytics language name in parentheses.
                String categoryOrHomeScreen = position == 0 ? "Home View" : ((Category) parent.getItemAtPosition(position)).name;
                Tracker t = App.getTracker();
                t.setScreenName(MessageFormat.format("{0} ({1})", categoryOrHomeScreen, PropertiesService.getLanguageNameForAnalytics()));
                t.send(new HitBuilders.AppViewBuilder().build());
                // After the skipped initial selection, choosing position 2 then 5 gives history
                // [2] and lastPosition 5; the back key then selects 2, whose callback pops the
                // history to [] and sets lastPosition to 2.
                if (fromBackPressed) {
                    categoriesHistory.removeLast();
                    fromBackPressed = false;
                } else {
                    if (lastPosition >= 0) {
                        categoriesHistory.add(lastPosition);
                    }
                }
                lastPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        isCategoriesSpinnerInit = true;
        // Mirrors the check in handleGetLanguagesResult so the feed is fetched by whichever
        // handler finishes second.
        if (isLanguagesSpinnerInit) {
            getFeed();
        }
    }

    private void handleGetLanguagesResult(View view, final List<Language> languages) {
        Spinner spinner = (Spinner) view.findViewById(R.id.home_language_spinner);
        String savedLanguageId = PropertiesService.getDefaultLanguageId();
        // The saved language's index in the list becomes the initial selection, so a saved id
        // matching the third entry gives 2.
        int selection = 0;
        for (Language l : languages) {
            if (l.id.equals(savedLanguageId)) {
                break;
            } else {
                selection++;
            }
        }
        spinner.setAdapter(new LanguagesSpinnerAdapter(getActivity(), languages));
        spinner.setSelection(selection);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            int count = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                if (view == null) {
                    return;
                }
                ++count;
                if (count == 1) {
                    return;
                } //skip the initial selection callback
                final Language selected = (Language) parent.getSelectedItem();
                // The locale is changed first, and only then is init called on the selected item's
                // text view and on the header's title and text views.
                App.setLocale(selected.id, getActivity());
                TahomaTextView languageTextView = (TahomaTextView) view.findViewById(R.id.spinner_item_text);
                languageTextView.init();
                TahomaTextView titleTextView = (TahomaTextView) feedTopItem.findViewById(R.id.feed_top_item_title);
                titleTextView.init();
                TahomaTextView textTextView = (TahomaTextView) feedTopItem.findViewById(R.id.feed_top_item_text);
                textTextView.init();

                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).sendRegistrationIdToBackend();
                    }
                };

                // The registration is sent on a separate thread, where getActivity() is evaluated
                // when the thread runs.
                new Thread(r).start();
                // Later changes drop the history because its positions refer to the previous
                // language's categories, then rebuild the categories for the new language, which
                // in turn fetches the feed.
                if (notFirstTime) {
                    lastPosition = -1;
                    categoriesHistory.clear();
                    handleGetCategoriesResult(getView(), App.getSQLHelper().getCategories(selected.id));
                } else {
                    notFirstTime = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        isLanguagesSpinnerInit = true;
        // Unlike the categories handler, this one also holds back while a feed load is already
        // running.
        if (isCategoriesSpinnerInit && isLanguagesSpinnerInit && !isFeedLoading) {
            getFeed();
        } else {
            Log.w("PaywastNews", "Not inited yet 2!");
        }
    }

    private void getFeed() {
        getFeed(false);
    }

    /**
     * Online and not forced, a last refresh at most 20 minutes (1,200,000 ms) ago with a non-empty
     * cache shows the cache: 15 minutes gives 900,000 ms and uses it. Otherwise the network loader
     * is started; offline, only the cache is used.
     */
    private void getFeed(Boolean forceRefresh) {
        Log.w("PaywastNews", "getFeed called!");
        MainActivity activity = (MainActivity) getActivity();
        Spinner categories = (Spinner) getView().findViewById(R.id.home_categories_spinner);
        Spinner languages = (Spinner) getView().findViewById(R.id.home_language_spinner);
        if (App.isInternetAvailable()) {
            long lastRefresh = App.getPreferences().getLong("last_refresh", 0);
            long currentTime = System.currentTimeMillis();
            if (!forceRefresh && currentTime - lastRefresh <= 20 * 60 * 1000) { //try show cache if last refresh was 20 minutes ago or less
                List<News> newsFromCache = App.getSQLHelper().getNews(((Category) categories.getSelectedItem()).id,
                        ((Language) languages.getSelectedItem()).id);
                if (newsFromCache.size() != 0) {
                    handleGetFeedResult(newsFromCache);
                    ((PullToRefreshListView) getView().findViewById(R.id.home_list_view)).onRefreshComplete();
                    return;
                }
            }
            activity.showProgressView();
            Bundle bundle = new Bundle(2);
            try {
                // The loader receives the whole selected Category object plus the selected
                // language id under the key "languageId".
                bundle.putSerializable(CATEGORY_KEY, (Category) categories.getSelectedItem());
                bundle.putSerializable("languageId", ((Language) languages.getSelectedItem()).id);
                isFeedLoading = true;
                activity.getSupportLoaderManager().restartLoader(GET_FEED_LOADER_ID, bundle, this);
            } catch (Exception e) {
                Log.w("PaywastNews", e.getMessage(), e);
            }
            // Each load has its own timeout: an earlier load's one is dropped.
            handler.removeCallbacks(feedTimeout);
            // The timeout is posted even when starting the loader threw, but it acts only if the
            // loading flag was set.
            handler.postDelayed(feedTimeout, 20000);
        } else {
            List<News> news = App.getSQLHelper().getNews(((Category) categories.getSelectedItem()).id,
                    ((Language) languages.getSelectedItem()).id);
            if (news.size() == 0) {
                showEmptyCacheDialog();
            } else {
                handleGetFeedResult(news);
            }
        }
    }

    /**
     * Online, the three loaders run independently and their results come back separately through
     * onLoadFinished; offline, languages go first because categories are read for the selection
     * that handleGetLanguagesResult makes.
     */
    private void getCategoriesAndLanguages(View view) {
        MainActivity activity = (MainActivity) getActivity();
        if (App.isInternetAvailable()) {
            LoaderManager mgr = activity.getSupportLoaderManager();
            mgr.restartLoader(GET_ABOUT_LOADER_ID, null, this);
            mgr.restartLoader(GET_LANGUAGES_LOADER_ID, null, this);
            mgr.restartLoader(GET_CATEGORIES_LOADER_ID, null, this);
        } else {
            PaywastDatabaseHelper sqlHelper = App.getSQLHelper();
            List<Language> languages = sqlHelper.getLanguages();
            if (languages.size() == 0) {
                showEmptyCacheDialog();
            } else {
                handleGetLanguagesResult(view, languages);
                Spinner languageSpinner = (Spinner) view.findViewById(R.id.home_language_spinner);
                List<Category> categories = sqlHelper.getCategories(((Language) languageSpinner.getSelectedItem()).id);
                if (categories.size() == 0) {
                    showEmptyCacheDialog();
                } else {
                    handleGetCategoriesResult(view, categories);
                }
            }
        }
    }

    /**
     * Schedules a single sync after the configured period in minutes, so 15 gives 900,000 ms;
     * cancelling the previous timer keeps at most one sync pending, and the next one is scheduled
     * when this sync finishes.
     */
    private void startAutoUpdateTimer() {
        if (PropertiesService.getUpdateEnabled()) {
            timer.cancel();
            timer = new Timer();
            final TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the timer's own thread, so the loader restart is posted
                    // onto handler, created on the thread that ran onCreateView; when getView()
                    // returns null the timer is cancelled instead.
                    if (getView() == null) {
                        timer.cancel();
                        timer.purge();
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (PropertiesService.getUpdateEnabled()) {
                                        // The setting is checked again at run time, so disabling
                                        // updates during the wait stops the sync; any Throwable
                                        // from the restart is ignored.
                                        getActivity().getSupportLoaderManager().restartLoader(SYNC_LOADER_ID, null, HomeFragment.this);
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        }, 10);
                    }
                }
            };
            timer.schedule(doAsynchronousTask, PropertiesService.getUpdatePeriod() * 60 * 1000L);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Used whenever there is no connection and the database has no rows to show; its click
     * listener does nothing.
     */
    private void showEmptyCacheDialog() {
        MainActivity activity = (MainActivity) getActivity();
        activity.showErrorPopup(getString(R.string.no_internet_and_cache_empty), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Returns true when the back key was consumed, either by restoring the previous category or,
     * while a feed load runs, by ignoring it; the history entry itself is popped later in the
     * selection callback.
     */
    public boolean onBackPressed() {
        if (!categoriesHistory.isEmpty() && !isFeedLoading) {
            fromBackPressed = true;
            Spinner spinner = (Spinner) getView().findViewById(R.id.home_categories_spinner);
            spinner.setSelection(categoriesHistory.getLast());
            return true;
        } else {
            return isFeedLoading;
        }
    }
    
    /**
     * Switches to position 0, the latest news list, and fetches the feed, in which
     * handleGetFeedResult then searches for the given id.
     */
    public void openNews(int id){
    	newsId = id;
        Log.w("PaywastNews", "HomeFragment openNews " + newsId);
    	Spinner spinner = (Spinner) getView().findViewById(R.id.home_categories_spinner);
        spinner.setSelection(0);
        getFeed();
    }
    /**
     * Unlike the list click handler, this always passes the article's first category, which must
     * exist.
     */
    private void showArticle(News article) {
        Bundle bundle = new Bundle(2);
        bundle.putSerializable(ARTICLE_KEY, article);
        bundle.putSerializable(CATEGORY_KEY, article.categories.get(0));
        ArticleFragment fragment = new ArticleFragment();
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment).addToBackStack(ARTICLE_BACK_STACK)
                .commitAllowingStateLoss();
    }
}
