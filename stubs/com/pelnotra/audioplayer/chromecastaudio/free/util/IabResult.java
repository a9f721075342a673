/*
 * Stand-in for IabResult of Google's in-app billing helper code (Play billing, not to be had here): the response
 * code of a billing request (0 is success) with its message.
 */
package com.pelnotra.audioplayer.chromecastaudio.free.util;

/**
 * Lacks the real getResponse and getMessage.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
