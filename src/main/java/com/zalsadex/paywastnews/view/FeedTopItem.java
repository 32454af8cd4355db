/*
 * Inflates the feed_top_item layout into itself and fills it from one News item: an image sized to
 * the screen, title, text, time and an optional category label. Until news is set, the type and
 * time labels stay invisible; setNews with null hides the whole view instead. After filling,
 * FeedAdapter.rearrangeInfoLayout is given the info side margin and a flag that is true for any
 * default language other than English.
 */
package com.zalsadex.paywastnews.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.adapter.FeedAdapter;
import com.zalsadex.paywastnews.domain.Category;
import com.zalsadex.paywastnews.domain.News;
import com.zalsadex.paywastnews.service.PropertiesService;

public class FeedTopItem extends FrameLayout {
    private News news;

    public FeedTopItem(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.feed_top_item, this);        
        
        View feedItemType=findViewById(R.id.feed_item_news_type);
        View feedItemTime=findViewById(R.id.feed_item_time);
        
        // INVISIBLE keeps the labels' space in the layout until setNews shows them.
        feedItemType.setVisibility(View.INVISIBLE);
        feedItemTime.setVisibility(View.INVISIBLE);
    }

    public News getNews() {
        return news;
    }

    public void setNews(News news, Category category) {
        this.news = news;
        if (news != null) {
        	LoaderImageView image=(LoaderImageView) findViewById(R.id.feed_top_item_image);
            image.loadImage(news.imageUrl);
            
            // padding is twice the side padding resource and is applied on both sides below, so
            // the image width leaves room for it: on a 1080 px display with 8 px side padding,
            // padding is 16 and width is 1080 - 32 = 1048.
            int padding = getContext().getResources().getDimensionPixelSize(R.dimen.feed_item_side_padding) * 2;
            int width = App.getDisplaySize().x - padding*2;
            LinearLayout.LayoutParams imageViewLayoutParams=(LinearLayout.LayoutParams)image.getLayoutParams();
            imageViewLayoutParams.width=width;
            // Height is 40% of the width, so the 1048 px example gives round(419.2) = 419 px; the
            // cast requires the image's parent to be a LinearLayout.
            imageViewLayoutParams.height=Math.round(width*0.4f);
            image.setLayoutParams(imageViewLayoutParams);
            
            TextView title = (TextView) findViewById(R.id.feed_top_item_title);
            title.setText(news.title);

            TextView text = (TextView) findViewById(R.id.feed_top_item_text);
            text.setText(news.text);
            
            TextView time = (TextView) findViewById(R.id.feed_item_time);
            time.setVisibility(View.VISIBLE);
            time.setText(news.getTime(false));
            
            TextView newsType = (TextView) findViewById(R.id.feed_item_news_type);
            // A category with a null id gets no label, and GONE, unlike INVISIBLE, also frees its
            // space.
            if(category.id!=null){
            	newsType.setVisibility(View.VISIBLE);
            	newsType.setText(category.name);
            }else newsType.setVisibility(View.GONE);
            
            setPadding(padding,0,padding, 0);
            
            // Made visible again because an earlier null news may have left the view GONE.
            setVisibility(View.VISIBLE);
            FeedAdapter.rearrangeInfoLayout(this,
					getResources().getDimensionPixelSize(R.dimen.feed_item_info_side_margin),
					!PropertiesService.getDefaultLanguageId().equals("en"));
        } else {
            setVisibility(View.GONE);
        }

    }
}
