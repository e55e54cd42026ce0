/*
 * Serializable snapshot of a call: its parameters, the caller's name and number, and call data,
 * each set once in the constructor and only read afterwards.
 */
package com.telvovia.sipphone.fcccommon.service;

import java.io.Serializable;

public class VoIPClientServiceState implements Serializable {
    /**
     * Fixed serialization version; changing it stops previously serialized snapshots from loading.
     */
    private static final long serialVersionUID = 6060488981260886380L;

    private final CallParams mCallParams;
    private final String mCallingName;
    private final String mCallingNumber;
    private final CallData mCallData;

    public VoIPClientServiceState(
            CallParams callParams, String callingName, String callingNumber, CallData callData
    ) {
        mCallParams = callParams;
        mCallingName = callingName;
        mCallingNumber = callingNumber;
        mCallData = callData;
    }

    public CallParams getCallParams() {
        return mCallParams;
    }

    public String getCallingName() {
        return mCallingName;
    }

    public String getCallingNumber() {
        return mCallingNumber;
    }

    public CallData getCallData() {
        return mCallData;
    }
}
