/*
 * Language entry pairing an id with its display name, both final.
 */
package com.zalsadex.paywastnews.domain;

public class Language {

	public final String id;

	public final String name;

	public Language(String id, String name) {
		this.id = id;
		this.name = name;
	}

}
