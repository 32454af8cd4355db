/*
 * Fetches the language list from WebService, writes it through the app's SQL helper and returns
 * it; the write happens only after the fetch succeeds, since an exception from the fetch ends
 * onRequest.
 */
package com.zalsadex.paywastnews.loader;

import android.content.Context;
import android.os.Bundle;

import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.domain.Language;
import com.zalsadex.paywastnews.exception.WebServiceException;
import com.zalsadex.paywastnews.service.WebService;

import java.util.List;

public class GetLanguagesLoader extends WebServiceLoader<List<Language>>{

	public GetLanguagesLoader(Context context, Bundle args) {
		
		super(context, args);
	}

	@Override
	protected List<Language> onRequest(Bundle args) throws WebServiceException {
		
		List<Language> languageList = WebService.getInstance().getLanguagesList();
		
		App.getSQLHelper().putLanguages(languageList);
		
		return languageList;
	}
}
