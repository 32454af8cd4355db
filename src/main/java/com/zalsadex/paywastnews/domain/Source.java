package com.zalsadex.paywastnews.domain;

import java.io.Serializable;

/**
 * Where a news item comes from. Serializable because it travels inside a News argument.
 */
public class Source implements Serializable {

	public final String id;

	public final String name;

	public final String url;

	public final String logoUrl;

	public Source(String id, String name, String url, String logoUrl) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.logoUrl = logoUrl;
	}

}
