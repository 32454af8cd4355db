/*
 * Requests one sync result from WebService and writes its languages, categories and news through
 * the app's SQL helper in that order before returning it; an exception at any step stops the later
 * writes.
 */
package com.zalsadex.paywastnews.loader;

import android.content.Context;
import android.os.Bundle;

import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.domain.SyncObject;
import com.zalsadex.paywastnews.exception.WebServiceException;
import com.zalsadex.paywastnews.service.PaywastDatabaseHelper;
import com.zalsadex.paywastnews.service.WebService;

public class SyncLoader extends WebServiceLoader<SyncObject> {

	public SyncLoader(Context context, Bundle args) {

		super(context, args);
	}

	@Override
	protected SyncObject onRequest(Bundle args) throws WebServiceException {
		
		SyncObject syncObject = WebService.getInstance().sync();
		
		PaywastDatabaseHelper sqlHelper = App.getSQLHelper();
		
		sqlHelper.putLanguages(syncObject.languages);
		sqlHelper.putCategories(syncObject.categories);
		sqlHelper.putNews(syncObject.news);
		
		return syncObject;
	}
}
