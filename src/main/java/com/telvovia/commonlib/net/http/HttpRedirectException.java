package com.telvovia.commonlib.net.http;

/**
 * Thrown for a redirect response. Carries the Location header, the URL to request next.
 */
public class HttpRedirectException extends Exception {

	private static final long serialVersionUID = -2870519340264810925L;

	private final String mUrl;

	public HttpRedirectException(final String location) {
		super("Redirect to: " + location);
		mUrl = location;
	}

	public String getUrl() {
		return mUrl;
	}
}
