/*
 * Value object holding a template's type, name, list of string fields and integer length, each
 * assigned once in the constructor.
 */
package com.zalsadex.paywastnews.domain;

import java.util.List;

public class ShareTemplate {

	public final String type;

	public final String name;

	public final List<String> fields;

	public final int length;

	public ShareTemplate(String type, String name, List<String> fields, int length) {
		this.type = type;
		this.name = name;
		this.fields = fields;
		this.length = length;
	}

}
