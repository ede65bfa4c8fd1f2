package com.billing.util;

/** Part of the billing stand-in (see IabHelper): the outcome of a store request. */
public class IabResult {
    int response;
    String message;

    /**
     * The message is kept as given; the real class appends the response's description.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
