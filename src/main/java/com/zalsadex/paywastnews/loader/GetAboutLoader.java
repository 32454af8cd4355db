/*
 * Fetches the about text for the default language id from PropertiesService, stores it, then
 * fetches and stores the "fa" and "ps" texts too, returning only the default-language one. A
 * failure on a later request propagates after the earlier texts have been stored.
 */
package com.zalsadex.paywastnews.loader;

import android.content.Context;
import android.os.Bundle;

import com.zalsadex.paywastnews.exception.WebServiceException;
import com.zalsadex.paywastnews.service.PropertiesService;
import com.zalsadex.paywastnews.service.WebService;

public class GetAboutLoader extends WebServiceLoader<String>{

	public GetAboutLoader(Context context, Bundle args) {
		
		super(context, args);
	}

	@Override
	protected String onRequest(Bundle args) throws WebServiceException {
		
		String languageId = PropertiesService.getDefaultLanguageId();
		String about = WebService.getInstance().getAbout(languageId);
		
		PropertiesService.setAbout(languageId, about);

		PropertiesService.setAbout("fa", WebService.getInstance().getAbout("fa"));
		
		PropertiesService.setAbout("ps", WebService.getInstance().getAbout("ps"));
		
		return about;
	}
}
