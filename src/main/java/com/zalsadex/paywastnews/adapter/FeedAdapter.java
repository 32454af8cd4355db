/*
 * Binds News items into feed rows and lays out each row's info line, with its category label and
 * time, for left-to-right or right-to-left text. The adapter keeps the caller's list and refills
 * it in setItems, which also recomputes the direction from the stored language id and refreshes
 * the list. getView reads selectedCategory.id, so setSelectedCategory must be called before the
 * first row is drawn. The static rearrangeInfoLayout does the mirroring and can be used on any
 * view with the same row ids.
 */
package com.zalsadex.paywastnews.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.domain.Category;
import com.zalsadex.paywastnews.domain.News;
import com.zalsadex.paywastnews.service.PropertiesService;
import com.zalsadex.paywastnews.view.LoaderImageView;
import com.zalsadex.paywastnews.view.TahomaTextView;

import java.util.List;

public class FeedAdapter extends BaseAdapter {
    /**
     * Kept by reference; setItems clears and refills it, so the caller's list changes too and must
     * be mutable.
     */
    private final List<News> items;
    private final Context context;
    private boolean isRtl = false;
    private Category selectedCategory;

    public FeedAdapter(Context context, List<News> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public News getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item's id field serves as the row id.
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {

        // Recycled rows keep their old visibility, layout rules and drawables, so everything below
        // is set on every call in every branch.
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.feed_item, parent, false);
        }

        News newsItem = getItem(position);
        TextView newsTypeView = (TextView) itemView.findViewById(R.id.feed_item_news_type);
        TextView timeView = (TextView) itemView.findViewById(R.id.feed_item_time);

        ((TahomaTextView) itemView.findViewById(R.id.feed_item_title)).setText(newsItem.title);
        ((TahomaTextView) itemView.findViewById(R.id.feed_item_title)).init();

        ((LoaderImageView) itemView.findViewById(R.id.feed_item_image)).loadImage(newsItem.imageUrl);
        ((TahomaTextView) itemView.findViewById(R.id.feed_item_text)).setText(newsItem.text);
        ((TahomaTextView) itemView.findViewById(R.id.feed_item_text)).init();
        timeView.setText(newsItem.getTime(false));

        // Each item must have at least one category when no category is selected, because get(0)
        // throws on an empty list.
        if (selectedCategory.id == null) {
            // no specific category selected: show the item's first category, if it has an id
            Category category = newsItem.categories.get(0);
            if (category.id == null) {
                newsTypeView.setVisibility(View.GONE);
            } else {
                newsTypeView.setVisibility(View.VISIBLE);
                newsTypeView.setText(category.name);
            }
        } else {
            newsTypeView.setVisibility(View.VISIBLE);
            newsTypeView.setText(selectedCategory.name);

        }

        // Resolved to pixels for the current density, then passed as the gap between the time and
        // the row edge.
        int margin = context.getResources().getDimensionPixelSize(R.dimen.feed_item_info_side_margin);
        rearrangeInfoLayout(itemView, margin, isRtl);

        return itemView;
    }

    public void setItems(List<News> items) {
        this.items.clear();
        this.items.addAll(items);

        // isRtl is recomputed only here, so a language change shows after the next setItems.
        isRtl = PropertiesService.getDefaultLanguageId().equals("fa") || PropertiesService.getDefaultLanguageId().equals("ps");
        // The refresh calls getView again, which then reads the new isRtl value.
        notifyDataSetChanged();
    }

    public void setSelectedCategory(Category category) {
        this.selectedCategory = category;
    }

    /**
     * For RTL ("fa" or "ps"), the time sits at the parent's right with the margin on its left, the
     * label sits to its left, and both icons move to the right. For LTR, the time loses the
     * parent-right rule and gets the margin on its right, the label sits to its right, and the
     * icons go left. A rule set with anchor 0 is cleared, so each branch undoes the rules the
     * other branch added to a recycled row.
     */
    public static void rearrangeInfoLayout(View view, int margin, boolean isRtl) {
        TextView newsTypeView = (TextView) view.findViewById(R.id.feed_item_news_type);
        TextView timeView = (TextView) view.findViewById(R.id.feed_item_time);

        RelativeLayout.LayoutParams paramsTimeText = (RelativeLayout.LayoutParams) timeView.getLayoutParams();
        RelativeLayout.LayoutParams paramsTypeText = (RelativeLayout.LayoutParams) newsTypeView.getLayoutParams();

        View infoLayout = view.findViewById(R.id.feed_item_news_info_layout);

        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) infoLayout.getLayoutParams();

        if (isRtl) {
            linearParams.gravity = Gravity.RIGHT;

            //time text
            paramsTimeText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);

            // setMargins takes left, top, right, bottom, so here only the left margin is non-zero.
            paramsTimeText.setMargins(margin, 0, 0, 0);

            //type text
            paramsTypeText.addRule(RelativeLayout.LEFT_OF, R.id.feed_item_time);
            paramsTypeText.addRule(RelativeLayout.RIGHT_OF, 0);

            //icon sides
            newsTypeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.feed_item_international, 0);//drawableRight
            timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.feed_item_clock, 0);//drawableRight
        } else {
            linearParams.gravity = Gravity.LEFT;

            //time text
            paramsTimeText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

            paramsTimeText.setMargins(0, 0, margin, 0);

            //type text
            paramsTypeText.addRule(RelativeLayout.LEFT_OF, 0);
            paramsTypeText.addRule(RelativeLayout.RIGHT_OF, R.id.feed_item_time);

            //icon sides
            newsTypeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_item_international, 0, 0, 0);//drawableLeft
            timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_item_clock, 0, 0, 0);//drawableLeft
        }

        // Reassigning the params makes each view lay out again with the changed rules and gravity.
        infoLayout.setLayoutParams(linearParams);
        newsTypeView.setLayoutParams(paramsTypeText);
        timeView.setLayoutParams(paramsTimeText);
    }
}
