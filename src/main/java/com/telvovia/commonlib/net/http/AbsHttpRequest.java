/*
 * Base of the method-specific request types: a fixed URL and a live header map, with each subclass
 * naming its HTTP method, so toString reads like "GET: url".
 */
package com.telvovia.commonlib.net.http;

import java.util.HashMap;

public abstract  class AbsHttpRequest {

	private final String mUrl;
	private final HashMap<String, String> mHeaders = new HashMap<String, String>();

	public AbsHttpRequest(final String url) {
		mUrl = url;
	}

    public abstract String getMethod();

    public String getUrl() {
		return mUrl;
	}

    public void addHeader(final String name, final String value) {
		mHeaders.put(name, value);
	}

	public HashMap<String, String> getHeaders() {
		return mHeaders;
	}

	@Override
	public String toString() {
		return getMethod() + ": " + getUrl();
	}

}
