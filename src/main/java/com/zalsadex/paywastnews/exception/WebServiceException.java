/*
 * Checked exception carrying only a message, passed through to Exception.
 */
package com.zalsadex.paywastnews.exception;

public class WebServiceException extends Exception {

	public WebServiceException(String message) {
		super(message);
	}

}
