/*
 * Request without a body whose method is GET.
 */
package com.telvovia.commonlib.net.http;

public class HttpGetRequest extends AbsHttpRequest {

	public HttpGetRequest(final String url) {
		super(url);
	}

	@Override
	public String getMethod() {
		return "GET";
	}

}
