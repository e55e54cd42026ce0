/*
 * Describes one HTTP call for HttpClient: method, URL, headers, body, authorization, response-code
 * check and timeouts. A Builder fills a private Data record, and build copies that record into a
 * new request with its own id. The builder can therefore be changed and built again without
 * affecting earlier requests. Once built, only setUrl and the live header map returned by
 * getHeaders can change a request.
 */
package com.telvovia.commonlib.net.http;

import android.net.Uri;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpClientRequest {

	/**
	 * Values are milliseconds, as HttpURLConnection takes them: 30 * 1000 is 30 seconds.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 30 * 1000;
	public static final int DEFAULT_SOCKET_TIMEOUT = 30 * 1000;

	public static class Builder {
		private final HttpClientRequest.Data mData = new HttpClientRequest.Data();
						
		public void setMethod(final String value) {			
			mData.mMethod = value;
		}

		public void setUrl(final String value) {
			mData.mUrl = value;
		}

		public void addHeader(final String key, final String value) {
			mData.mHeaders.put(key, value);
		}

		/**
		 * headers must not be null, since HashMap.putAll throws on a null map; a key already
		 * present is overwritten.
		 */
		public void addHeaders(final HashMap<String, String> headers) {
			mData.mHeaders.putAll(headers);
		}

		public void setData(final String value) {
			mData.mData = value;
		}

		public void setAuthType(final String value) {
			mData.mAuthType = value;
		}

		public void setAuthToken(final String value) {
			mData.mAuthToken = value;
		}

		public void setUserName(final String value) {
			mData.mUserName = value;
		}

		public void setUserPwd(final String value) {
			mData.mUserPwd = value;
		}

		public void setResponseCodeValidation(final boolean value) {
			mData.mResponseCodeValidation = value;
		}

		public void setConnectionTimeout(final int value) {
			mData.mConnectionTimeout = value;
		}

		public void setSocketTimeout(final int value) {
			mData.mSocketTimeout = value;
		}

		public HttpClientRequest build() {
			return new HttpClientRequest(mData);
		}
	};

	/**
	 * Shared by all requests in the process; incrementAndGet makes ids start at 1 and stay
	 * distinct across threads.
	 */
	private static final AtomicInteger ID_COUNTER = new AtomicInteger(0);

	private static class Data {
		/**
		 * Defaults: GET, auth type Basic, response-code validation on, 30-second timeouts. Basic
		 * has an effect in HttpClient only when a token, or a user name and password, are also
		 * set.
		 */
		private String mMethod = "GET";
		private String mUrl = null;
		private final HashMap<String, String> mHeaders = new HashMap<String, String>();
		private String mData = null;
		private String mAuthType = "Basic";
		private String mAuthToken = null;
		private String mUserName = null;
		private String mUserPwd = null;
		private boolean mResponseCodeValidation = true;
		private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
		private int mSocketTimeout = DEFAULT_SOCKET_TIMEOUT;

        public Data() {
		}

        public Data(final Data data) {
            assign(data);
		}

        /**
         * Header entries are copied into this record's own map, so the copy never shares the map
         * object with its source.
         */
        public void assign(final Data data) {
			mMethod = data.mMethod;
            mUrl = data.mUrl;
			mHeaders.clear();
			mHeaders.putAll(data.mHeaders);
			mData = data.mData;
			mAuthType = data.mAuthType;
			mAuthToken = data.mAuthToken;
			mUserName = data.mUserName;
			mUserPwd = data.mUserPwd;
			mResponseCodeValidation = data.mResponseCodeValidation;
			mConnectionTimeout = data.mConnectionTimeout;
			mSocketTimeout = data.mSocketTimeout;
		}
	};

	/**
	 * Each build call takes a new id, even for identical data: two builds from one builder give
	 * ids n and n+1.
	 */
	private final int mId = ID_COUNTER.incrementAndGet();
	private final HttpClientRequest.Data mData;
		
	private HttpClientRequest(final Data data) {
		mData = new Data(data);
	}

	public int getId() {
		return mId;
	}
	
	public String getMethod() {
		return mData.mMethod;
	}

	public String getUrl() {
		return mData.mUrl;
	}

    /**
     * Called by HttpClient when it follows a redirect. The token, user name and password are
     * dropped when the new URL names another host, so they reach only the host they were set for.
     */
    public void setUrl(final String url) {
        final String host = Uri.parse(url).getHost();
        // The host comparison ignores letter case, and a URL without a host also clears the
        // credentials. The auth type is kept, but HttpClient then finds no token or user name and
        // sets no Authorization header.
        if (host == null || !host.equalsIgnoreCase(Uri.parse(mData.mUrl).getHost())) {
            mData.mAuthToken = null;
            mData.mUserName = null;
            mData.mUserPwd = null;
        }
        mData.mUrl = url;
    }

	/**
	 * Returns the live map, so headers added through it reach the next execution.
	 */
	public HashMap<String, String> getHeaders() {
		return mData.mHeaders;
	}
	
	public String getData() {
		return mData.mData;
	}

	public String getAuthType() {
		return mData.mAuthType;
	}

	public String getAuthToken() {
		return mData.mAuthToken;
	}

	public String getUserName() {
		return mData.mUserName;
	}

	public String getUserPwd() {
		return mData.mUserPwd;
	}

	public boolean getResponseCodeValidation() {
		return mData.mResponseCodeValidation;
	}

	public int getConnectionTimeout() {
		return mData.mConnectionTimeout;
	}
	
	public int getSocketTimeout() {
		return mData.mSocketTimeout;
	}

	@Override
	public String toString() {
		return "[" + mId + "] " + mData.mMethod + ": " + mData.mUrl;
	}

}
