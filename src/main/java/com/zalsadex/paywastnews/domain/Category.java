/*
 * Serializable category value whose four fields are set once by the constructor.
 */
package com.zalsadex.paywastnews.domain;

import java.io.Serializable;

public class Category implements Serializable {

	public final Long id;
	public final String name;
	public final String languageId;
	public final String iconUrl;

	public Category(Long id, String name, String languageId, String iconUrl) {
		this.id = id;
		this.name = name;
		this.languageId = languageId;
		this.iconUrl = iconUrl;
	}

	/**
	 * A null id like this one makes ArticleFragment hide the category label.
	 */
	public static Category getDefaultCategory() {
		return new Category(null, "", "en", "");
	}

}
