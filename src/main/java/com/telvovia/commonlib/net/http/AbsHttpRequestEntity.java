/*
 * Request body whose string form is the payload; duplicate supplies the copy a request keeps.
 */
package com.telvovia.commonlib.net.http;

public abstract class AbsHttpRequestEntity {

	public AbsHttpRequestEntity() {
	}

	public abstract AbsHttpRequestEntity duplicate();

	public abstract String toString();

}
