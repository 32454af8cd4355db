/*
 * Fetches the category list from WebService, stores it through the app's SQL helper and returns
 * the same list; a WebServiceException from the fetch propagates before anything is stored.
 */
package com.zalsadex.paywastnews.loader;

import android.content.Context;
import android.os.Bundle;

import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.domain.Category;
import com.zalsadex.paywastnews.exception.WebServiceException;
import com.zalsadex.paywastnews.service.WebService;

import java.util.List;

public class GetCategoriesLoader extends WebServiceLoader<List<Category>>{

	public GetCategoriesLoader(Context context, Bundle args) {
		
		super(context, args);
	}

	@Override
	protected List<Category> onRequest(Bundle args) throws WebServiceException {
		
		List<Category> categoryList = WebService.getInstance().getCategoriesList();
		
		App.getSQLHelper().putCategories(categoryList);
		
		return categoryList;
	}
}
