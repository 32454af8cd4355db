/*
 * Displays one article: an image with a full-screen overlay, source logo and link, an author, time
 * and category line, an HTML body in a WebView, share buttons and a list of related articles.
 * onCreateView reads the News and Category from the arguments and wires everything. When the body
 * finishes loading, sharing and related articles are revealed 300 ms later, and a one-shot layout
 * listener places the info line from measured widths. The overlay views belong to the activity
 * layout, not to the fragment's. Tapping a related article replaces this fragment with a new
 * instance on the back stack.
 */
package com.zalsadex.paywastnews.fragment;

import static com.zalsadex.paywastnews.service.Constants.ARTICLE_BACK_STACK;
import static com.zalsadex.paywastnews.service.Constants.ARTICLE_KEY;
import static com.zalsadex.paywastnews.service.Constants.CATEGORY_KEY;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.activity.MainActivity;
import com.zalsadex.paywastnews.adapter.FeedAdapter;
import com.zalsadex.paywastnews.domain.Category;
import com.zalsadex.paywastnews.domain.News;
import com.zalsadex.paywastnews.service.PropertiesService;
import com.zalsadex.paywastnews.util.SocialShare;
import com.zalsadex.paywastnews.view.LoaderImageView;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the click listener of every related-article row added by addSimilarNews.
 */
public class ArticleFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created in onCreateView; its buttons are initialised only after the body finishes loading,
     * and only while the fragment's view still exists.
     */
    private SocialShare mSocialShare;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.article, null);

        final FragmentActivity activity = getActivity();
        final Resources resources = getResources();
        Bundle args = getArguments();
        // Both arguments are required: a null article or category fails on the first dereference
        // below.
        final News article = (News) args.getSerializable(ARTICLE_KEY);
        Category category = (Category) args.getSerializable(CATEGORY_KEY);
        // A null id, as in Category.getDefaultCategory, means no specific category: the label is
        // hidden and related articles use the article's first category.
        final Long categoryId = category.id;

        mSocialShare = new SocialShare((MainActivity) getActivity(), this);
        mSocialShare.setShareText(article.title, article.text, article.id);

        final LoaderImageView loaderImageView = (LoaderImageView) root.findViewById(R.id.article_image);
        // On success the bitmap goes to both the inline image and the activity's overlay image,
        // which keeps the bitmap's aspect: an 800x600 bitmap gives ratio 0.75, so a 1080 px
        // display with 20 px margins gives 1040 by 780. Any Throwable is logged and the loader is
        // completed, just as when the article has no image.
        loaderImageView.setLoadingListener(new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    loaderImageView.setImageBitmap(loadedImage);
                    ImageView largeImage = (ImageView) activity.findViewById(R.id.article_large_image);
                    float imageRatio = (float) loadedImage.getHeight() / (float) loadedImage.getWidth();
                    ViewGroup.LayoutParams largeImageParams = largeImage.getLayoutParams();
                    largeImageParams.width = App.getDisplaySize().x - resources.getDimensionPixelSize(R.dimen.article_large_image_margin) * 2;
                    largeImageParams.height = Math.round(largeImageParams.width * imageRatio);
                    largeImage.setImageBitmap(loadedImage);
                } catch (Throwable t) {
                    Log.w("PaywastNews", t.getMessage(), t);
                    loaderImageView.onLoadingComplete();
                }

            }
        });

        // Only a non-blank URL is loaded; taps open the overlay only while the inline image view
        // is visible.
        if (article.imageUrl != null && !article.imageUrl.trim().equals("")) {
            loaderImageView.loadImage(article.imageUrl);
            loaderImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (loaderImageView.getVisibility() == View.VISIBLE) {
                        showLargeImage();
                    }
                }
            });
        } else {
            loaderImageView.onLoadingComplete();
        }

        // These listeners sit on activity views, so each new ArticleFragment replaces them; both
        // the backdrop and the close button hide the overlay.
        activity.findViewById(R.id.article_large_image_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideLargeImage();
            }
        });
        activity.findViewById(R.id.article_close_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideLargeImage();

            }
        });

        // The image area spans the display width minus both side paddings and is 40% of that high,
        // e.g. 1080 - 2 x 16 = 1048 wide and round(419.2) = 419 high.
        View imageLayout = root.findViewById(R.id.article_image_layout);
        int imageSideMargin = resources.getDimensionPixelSize(R.dimen.article_side_padding);
        int imageWidth = App.getDisplaySize().x - 2 * imageSideMargin;
        imageLayout.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, Math.round(imageWidth * 0.4f)));

        LoaderImageView sourceImage = (LoaderImageView) root.findViewById(R.id.article_source_image);
        sourceImage.loadImage(article.source.logoUrl);
        TextView sourceText = (TextView) root.findViewById(R.id.article_source_text);
        sourceText.setText(article.source.name);
        // Opens the source URL with an ACTION_VIEW intent, letting the system pick a handler.
        sourceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(article.source.url)));
            }
        });
        // fa and ps count as right-to-left; this flag drives gravity, icon sides, the layout rules
        // below and the HTML direction and alignment.
        final boolean isRtl = PropertiesService.getDefaultLanguageId().equals("fa") || PropertiesService.getDefaultLanguageId().equals("ps");

        if (isRtl) {
            LinearLayout.LayoutParams newsInfoLayoutParam = (LinearLayout.LayoutParams) root.findViewById(R.id.article_news_info_layout).getLayoutParams();
            newsInfoLayoutParam.gravity = Gravity.RIGHT;
        }
        final TextView authorTextView = (TextView) root.findViewById(R.id.article_author);
        final TextView newsTypeTextView = (TextView) root.findViewById(R.id.feed_item_news_type);
        final TextView newsTimeTextView = (TextView) root.findViewById(R.id.feed_item_time);
        authorTextView.setText(resources.getString(R.string.article_author, article.author));
        newsTimeTextView.setText(article.getTime());
        // The category label is shown only for a category with an id.
        if (category.id == null) {
            newsTypeTextView.setVisibility(View.GONE);
        } else {
            newsTypeTextView.setVisibility(View.VISIBLE);
            newsTypeTextView.setText(category.name);
        }
        TextView titleTextView = (TextView) root.findViewById(R.id.article_title);
        titleTextView.setText(article.title);
        TextView otherArticleTitle = (TextView) root.findViewById(R.id.article_other_article_label);
        otherArticleTitle.setText(R.string.article_other_articles_template);

        // Left-side icons as the initial state; the layout pass below sets the sides again from
        // isRtl.
        newsTypeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_item_international, 0, 0, 0);
        newsTimeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_item_clock, 0, 0, 0);
        WebView webView = (WebView) root.findViewById(R.id.article_web_view);
        webView.setFocusable(false);
        webView.getSettings().setDefaultFontSize(PropertiesService.getFontSize());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Delay show social buttons in order to wait for article loading using WebView
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // getView is null once the fragment's view is gone within the 300 ms, so
                        // nothing is touched then. The related section becomes visible only with
                        // more than two child views; addSimilarNews adds one child per related
                        // article.
                        View contentView = getView();
                        if (contentView != null) {
                            contentView.findViewById(R.id.share_layout).setVisibility(View.VISIBLE);
                            mSocialShare.initButtons(contentView);
                            LinearLayout similarNewsLayout = (LinearLayout) contentView.findViewById(R.id.article_similar_articles_layout);

                            if (similarNewsLayout != null && similarNewsLayout.getChildCount() > 2) {
                                similarNewsLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }, 300);

            }
        });
        // In MessageFormat single quotes mark literal text and '' yields one quote, so only {0},
        // {1} and {2} are filled: alignment right or left, direction rtl or ltr, and the body,
        // whose newlines become <br> for RTL. Every "text-align: justify" in the result is then
        // removed. The asset base URL lets tahoma.ttf load from the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", MessageFormat.format("'<html><head><style type=\"text/css\">@font-face {font-family: ''Tahoma''; src: url(\"tahoma.ttf\");} body {margin: 0; font-family: ''Tahoma''; padding-bottom: 5px; direction:'{1}';} p {margin-bottom: 0;text-align:'{0}';}</style></head><body>'{2}'</body></html>'", isRtl ? "right" : "left",
                        isRtl ? "rtl" : "ltr", isRtl ? article.fullText.replace("\n", "<br>") : article.fullText).replaceAll("text-align: justify", ""),
                "text/html", "UTF-8", null);
        // find and change sizes programmatically

        ViewTreeObserver observer = root.getViewTreeObserver();
        // Runs once after the first layout, when the text views have measured widths; it
        // unregisters itself first, using the pre-API-16 method name on older devices.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16) {
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                View newsInfoLayout = root.findViewById(R.id.article_news_info_layout);

                // When author, time, category and two side margins exceed the info width, the
                // category moves to a second row below the time. E.g. with 1000 px and 16 px
                // margins, 400 + 250 + 300 + 32 = 982 fits on one row, while a 330 px category
                // gives 1012 and wraps.
                int infoWidth = App.getDisplaySize().x - resources.getDimensionPixelSize(R.dimen.article_side_padding) * 2;
                int sideMargin = resources.getDimensionPixelSize(R.dimen.feed_item_info_side_margin);
                int secondRowMargin = resources.getDimensionPixelSize(R.dimen.article_info_layout_second_row_margin);
                int authorWidth = authorTextView.getMeasuredWidth();
                int timeWidth = newsTimeTextView.getMeasuredWidth();
                int categoryWidth = newsTypeTextView.getMeasuredWidth();
                RelativeLayout.LayoutParams authorParams;
                RelativeLayout.LayoutParams timeParams;
                LinearLayout.LayoutParams newsInfoParams;
                RelativeLayout.LayoutParams typeParams;
                typeParams = (RelativeLayout.LayoutParams) newsTypeTextView.getLayoutParams();
                timeParams = (RelativeLayout.LayoutParams) newsTimeTextView.getLayoutParams();
                authorParams = (RelativeLayout.LayoutParams) authorTextView.getLayoutParams();
                newsInfoParams = (LinearLayout.LayoutParams) newsInfoLayout.getLayoutParams();

                // RTL mirrors the row: author pinned to the right edge, time to its left, category
                // left of the time or, when wrapped, right-aligned below it, with margins on the
                // left.
                if (isRtl) {
                    newsTypeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.feed_item_international, 0);
                    newsTimeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.feed_item_clock, 0);
                    newsInfoParams.gravity = Gravity.RIGHT;
                    authorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);

                    if (authorWidth + timeWidth + categoryWidth + sideMargin * 2 > infoWidth) {
                        typeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                        typeParams.addRule(RelativeLayout.BELOW, R.id.feed_item_time);
                        typeParams.setMargins(0, secondRowMargin, 0, 0);
                    } else {
                        typeParams.addRule(RelativeLayout.LEFT_OF, R.id.feed_item_time);
                    }

                    timeParams.addRule(RelativeLayout.LEFT_OF, R.id.article_author);
                    timeParams.setMargins(sideMargin, 0, 0, 0);
                    authorParams.setMargins(sideMargin, 0, 0, 0);

                } else {
                    newsTypeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_item_international, 0, 0, 0);
                    newsTimeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_item_clock, 0, 0, 0);
                    // LTR puts time right of the author and category right of the time or below
                    // it, with margins on the right.
                    newsInfoParams.gravity = Gravity.LEFT;
                    // The same row test as for RTL: author, time and category plus two margins.
                    if (authorWidth + timeWidth + categoryWidth + sideMargin * 2 > infoWidth) {
                        typeParams.addRule(RelativeLayout.BELOW, R.id.feed_item_time);
                        typeParams.setMargins(0, secondRowMargin, 0, 0);
                    } else {
                        typeParams.addRule(RelativeLayout.RIGHT_OF, R.id.feed_item_time);
                    }
                    timeParams.addRule(RelativeLayout.RIGHT_OF, R.id.article_author);
                    timeParams.setMargins(0, 0, sideMargin, 0);
                    authorParams.setMargins(0, 0, sideMargin, 0);
                }
                // setLayoutParams requests a new layout so the rules changed above take effect.
                newsInfoLayout.setLayoutParams(newsInfoParams);
                newsTimeTextView.setLayoutParams(timeParams);
                newsTypeTextView.setLayoutParams(typeParams);
                authorTextView.setLayoutParams(authorParams);
            }
        });

        // For a null-id category the article's first category is used, so categories must then
        // hold at least one entry.
        addSimilarNews(root, article, categoryId == null ? article.categories.get(0) : category);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Tracker tracker = App.getTracker();
        // Reports an app view named with the analytics language name each time the fragment
        // starts.
        tracker.setScreenName(MessageFormat.format("Article View ({0})", PropertiesService.getLanguageNameForAnalytics()));
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Makes the activity's overlay visible and reports a separate picture screen view.
     */
    private void showLargeImage() {
        getActivity().findViewById(R.id.article_large_image_layout).setVisibility(View.VISIBLE);
        Tracker tracker = App.getTracker();
        tracker.setScreenName(MessageFormat.format("Picture View ({0})", PropertiesService.getLanguageNameForAnalytics()));
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    private void hideLargeImage() {
        getActivity().findViewById(R.id.article_large_image_layout).setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Loads related articles from the SQL helper by category id and language, passing this
     * article's id along, then removes this article from the results. Nothing happens when the
     * fragment has no activity.
     */
    private void addSimilarNews(View root, News news, Category category) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            long newsId = news.id;
            List<News> similarNews = App.getSQLHelper().getNews(category.id, news.languageId, newsId);
            removeThisNewsFromRelated(similarNews, newsId);

            LinearLayout similarArticlesLayout = (LinearLayout) root.findViewById(R.id.article_similar_articles_layout);

            FeedAdapter similarNewsAdapter = new FeedAdapter(getActivity(), new ArrayList<News>(0));
            // With a null-id category and more than three results only the first three are shown.
            // The adapter holds similarNews or its prefix subList, so row i and similarNews.get(i)
            // are the same article, which lets each row's tag come from the list.
            if (category.id == null && similarNews.size() > 3) {
                similarNewsAdapter.setItems(similarNews.subList(0, 3));
            } else {
                similarNewsAdapter.setItems(similarNews);
            }
            similarNewsAdapter.setSelectedCategory(category);
            for (int i = 0; i < similarNewsAdapter.getCount(); i++) {
                // Rows are built straight from the adapter with no recycled view or parent.
                View view = similarNewsAdapter.getView(i, null, null);
                view.setOnClickListener(this);
                view.setTag(similarNews.get(i));
                similarArticlesLayout.addView(view);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the tapped article with the same category argument. This fragment is detached, not
        // removed, and the transaction goes on the ARTICLE_BACK_STACK back stack, so Back pops it
        // and reattaches this one; commitAllowingStateLoss lets it commit even after the activity
        // saved its state.
        ArticleFragment articleFragment = new ArticleFragment();
        Bundle args = new Bundle(2);
        args.putSerializable(CATEGORY_KEY, getArguments().getSerializable(CATEGORY_KEY));
        args.putSerializable(ARTICLE_KEY, (Serializable) v.getTag());
        articleFragment.setArguments(args);
        getActivity().getSupportFragmentManager().beginTransaction().detach(this).add(R.id.main_container, articleFragment).addToBackStack(ARTICLE_BACK_STACK).commitAllowingStateLoss();
    }

    /**
     * Removes only the first entry with the given id; breaking right after list.remove keeps the
     * iterator from advancing over a modified list, which would throw
     * ConcurrentModificationException for standard lists.
     */
    private void removeThisNewsFromRelated(List<News> relatedNews, long newsId) {
        Iterator<News> iterator = relatedNews.iterator();
        while (iterator.hasNext()) {
            News related = iterator.next();
            if (related.id == newsId) {
                relatedNews.remove(related);
                break;
            }
        }
    }

}
