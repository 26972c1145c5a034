// Stand-in for the billing helper's IabResult: a store response code and its message; 0 is success.
package com.android.trivialdrivesample.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    /**
     * The message is kept as given here; the sample's IabResult appends a description of the
     * response.
     */
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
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
