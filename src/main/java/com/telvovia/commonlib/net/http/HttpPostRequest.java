/*
 * Request carrying an optional entity, with method POST.
 */
package com.telvovia.commonlib.net.http;

public class HttpPostRequest extends AbsHttpRequestWithEntity {

	public HttpPostRequest(final String url, final AbsHttpRequestEntity entity) {
		super(url, entity);
	}

	@Override
	public String getMethod() {
		return "POST";
	}

}
