/*
 * Checked exception for a server reply that could not be parsed, optionally wrapping the cause.
 */
package com.telvovia.sipphone.fcccommon.serverapi;

public class ParseResponseException extends Exception {
    private static final long serialVersionUID = 666887381739613006L;

    public ParseResponseException() {
    }

    public ParseResponseException(Exception e) {
        super(e);
    }
}
