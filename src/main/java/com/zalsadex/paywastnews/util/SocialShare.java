/*
 * Wires share buttons in a layout to Facebook, Twitter and email shares of one news item.
 * setShareText stores the title, text and id that every click reads. Each share links to BASE_URL
 * with the news id as the id query parameter. The Facebook share goes through the activity's
 * ShareDialog, and the other two start intents from the activity.
 */
package com.zalsadex.paywastnews.util;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.activity.MainActivity;
import com.zalsadex.paywastnews.fragment.BaseFragment;

import java.net.URLEncoder;

public class SocialShare {
    public static final String BASE_URL = "http://news.example";
    BaseFragment fragment;
    private MainActivity activity;

    Button facebook;
    Button twitter;
    Button paywast;
    Button email;


    private String mTitle;
    private String mText;
    private String mNewsId;

    /**
     * Must be called before a button is clicked; until then the stored title, text and id are
     * null.
     */
    public void setShareText(String title, String text, long newsId) {
        mTitle=title;
        mText=text;
        mNewsId=newsId+"";
    }

    public SocialShare(MainActivity activity, BaseFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Buttons missing from the layout stay null and get no listener, so one method serves layouts
     * holding any subset of them.
     */
    public void initButtons(View layout)
    {
        facebook=(Button)layout.findViewById(R.id.facebook);
        twitter=(Button)layout.findViewById(R.id.twitter);
        email=(Button)layout.findViewById(R.id.email);


        if(facebook!=null)
            facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareDialog shareDialog = activity.getShareDialog();
                    String prePopulatedMessageString = stripHtml(mText);
                    // When the dialog cannot show link content, the click does nothing.
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentDescription(prePopulatedMessageString)
                                .setContentTitle(mTitle)
                                .setContentUrl(Uri.parse(BASE_URL + "?id="+mNewsId))
                                .setQuote(prePopulatedMessageString)
                                .build();
                        shareDialog.show(content);
                    }
                }
            });

        if(twitter!=null)
            twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The link, title and text are joined by newlines and URL-encoded as one
                        // tweet text parameter. Any exception, such as no app handling the intent,
                        // is swallowed, so the click then does nothing.
                        Uri uri = Uri.parse("http://twitter.com/intent/tweet?text=" + URLEncoder.encode(BASE_URL + "?id="+mNewsId+"\n"+mTitle+"\n"+mText, "utf-8"));
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception e) {

                    }
                }
            });

        if(email!=null)
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The body is HTML: the text, two line breaks, then the link, turned into
                    // styled text by Html.fromHtml before it is attached.
                    emailIntent.setType("text/html");
                    String message = mText+"<br><br>"+BASE_URL+"?id="+mNewsId;
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
                    activity.startActivity(emailIntent);
                }
            });



    }

    /**
     * Renders the HTML and keeps only its plain text, dropping tags and decoding entities.
     */
    public String stripHtml(String html) {
        return Html.fromHtml(html).toString();
    }

    public void paywastShare(String text) {
    }

}
