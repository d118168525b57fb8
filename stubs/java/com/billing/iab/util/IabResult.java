// Stand-in for the billing helper's result: a store response code, 0 = success (IabHelper lists
// the codes this stand-in answers).
package com.billing.iab.util;

public class IabResult {
    private final int response;

    /**
     * There is no message argument or getMessage here, unlike the sample's IabResult.
     */
    public IabResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return response != 0;
    }
}
