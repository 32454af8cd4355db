/*
 * Groups language, category and news lists with an ad unit id; the constructor keeps the given
 * list references without copying, so later changes to those lists show through.
 */
package com.zalsadex.paywastnews.domain;

import java.util.ArrayList;

public class SyncObject {

	public final ArrayList<Language> languages;

	public final ArrayList<Category> categories;

	public final ArrayList<News> news;

	public final String adUnitId;

	public SyncObject(ArrayList<Language> languages, ArrayList<Category> categories, ArrayList<News> news, String adUnitId) {
		this.languages = languages;
		this.categories = categories;
		this.news = news;
		this.adUnitId = adUnitId;
	}

}
