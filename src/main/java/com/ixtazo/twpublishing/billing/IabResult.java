package com.ixtazo.twpublishing.billing;

/**
 * The outcome of an in-app billing operation: the store's response code (0 is success, negative
 * codes are the helper's own) and a message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
