/*
 * Holds one string as a request entity; toString returns it unchanged and duplicate wraps the same
 * string again.
 */
package com.telvovia.commonlib.net.http;

public class HttpRequestStringEntity extends AbsHttpRequestEntity {

    /**
     * Data
     */
    private final String mData;

    /**
     * Constructor
     */
    public HttpRequestStringEntity(String data) {
        mData = data;
    }

    /**
     * Duplicates this object
     */
    public AbsHttpRequestEntity duplicate() {
        return new HttpRequestStringEntity(mData);
    }

    /**
     * To string
     */
    public String toString() {
        // A null constructor argument comes back as null here.
        return mData;
    }
}
