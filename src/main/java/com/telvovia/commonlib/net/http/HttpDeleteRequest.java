/*
 * Request with an optional entity whose method is reported as DELETE.
 */
package com.telvovia.commonlib.net.http;

public class HttpDeleteRequest extends AbsHttpRequestWithEntity {

	public HttpDeleteRequest(final String url, final AbsHttpRequestEntity entity) {
		super(url, entity);
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}

}
