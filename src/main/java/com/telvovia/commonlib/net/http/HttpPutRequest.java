/*
 * Request carrying an optional entity, with method PUT.
 */
package com.telvovia.commonlib.net.http;

public class HttpPutRequest extends AbsHttpRequestWithEntity {

	public HttpPutRequest(final String url, final AbsHttpRequestEntity entity) {
		super(url, entity);
	}

	@Override
	public String getMethod() {
		return "PUT";
	}

}
