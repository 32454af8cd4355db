/*
 * Fetches news for the Category serialized under Constants.CATEGORY_KEY and the "languageId"
 * string in the loader arguments, stores the list through the app's SQL helper and returns it.
 * Both values are read from args without checks, so the caller must put them in the Bundle.
 */
package com.zalsadex.paywastnews.loader;

import android.content.Context;
import android.os.Bundle;

import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.domain.Category;
import com.zalsadex.paywastnews.domain.News;
import com.zalsadex.paywastnews.exception.WebServiceException;
import com.zalsadex.paywastnews.service.Constants;
import com.zalsadex.paywastnews.service.WebService;

import java.util.List;

public class GetFeedLoader extends WebServiceLoader<List<News>>{

	public GetFeedLoader(Context context, Bundle args) {

		super(context, args);
	}

	@Override
	protected List<News> onRequest(Bundle args) throws WebServiceException {
		
		List<News> newsList = WebService.getInstance().getNewsList(
				(Category)args.getSerializable(Constants.CATEGORY_KEY),
				args.getString("languageId"));
		
		App.getSQLHelper().putNews(newsList);
		
		return newsList;
	}
}
