/*
 * Entity built from a parameter map, copied on construction so later changes to the caller's map
 * are not seen; a null map yields no parameters. duplicate copies the map again, and toString
 * formats it with CommonUtils.urlParamsToString.
 */
package com.telvovia.commonlib.net.http;

import com.telvovia.commonlib.utils.CommonUtils;

import java.util.HashMap;

/**
 * It is request entity which provides string presentation of url parameters 
 * (like blah=blah&blah1=blah1&blah2=blah2...)   
 *
 */
public class HttpRequestParamsEntity extends AbsHttpRequestEntity {

	private final HashMap<String, String> mParams = new HashMap<String, String>();	

	public HttpRequestParamsEntity(final HashMap<String, String> params) {
		if (null != params) {
			mParams.putAll(params);
		}
	}

	@Override
	public AbsHttpRequestEntity duplicate() {
		return new HttpRequestParamsEntity(mParams);
	}	

	@Override
	public String toString() {
		return CommonUtils.urlParamsToString(mParams, true);
	}	
	
}
