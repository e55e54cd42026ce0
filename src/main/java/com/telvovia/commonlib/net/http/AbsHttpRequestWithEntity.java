/*
 * Stores a duplicate of the given entity rather than the caller's object and exposes only its
 * string form; without an entity, getEntity returns null and toString shows "[null]".
 */
package com.telvovia.commonlib.net.http;

public abstract  class AbsHttpRequestWithEntity extends AbsHttpRequest {

	private final AbsHttpRequestEntity mEntity;

	public AbsHttpRequestWithEntity(final String url, final AbsHttpRequestEntity entity) {
		super(url);
		mEntity = (null != entity) ? entity.duplicate() : null;
	}

	public String getEntity() {
		return mEntity != null ? mEntity.toString() : null;
	}

	@Override
	public String toString() {
		return super.toString() + " [" + getEntity() + "]";
	}

}
