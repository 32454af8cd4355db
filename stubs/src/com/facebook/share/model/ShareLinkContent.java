/*
 * Stand-in for the Facebook SDK's link share content.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {

    /**
     * The stub exposes the built values as public fields, while the Facebook SDK's class gives
     * them through getters such as getContentUrl.
     */
    public final String contentTitle;
    public final String contentDescription;
    public final Uri contentUrl;
    public final String quote;

    private ShareLinkContent(Builder builder) {
        contentTitle = builder.contentTitle;
        contentDescription = builder.contentDescription;
        contentUrl = builder.contentUrl;
        quote = builder.quote;
    }

    public static final class Builder {

        private String contentTitle;
        private String contentDescription;
        private Uri contentUrl;
        private String quote;

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
