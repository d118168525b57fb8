// Stand-in for the billing helper's purchase record, made by IabHelper when a test set purchases
// to pay. The signature is empty: nothing here signs it, so it cannot pass a real verification.
package com.billing.iab.util;

public class Purchase {
    private final String sku;
    private final String orderId;
    /**
     * There is no token, purchase time, state or original JSON, which the sample's Purchase parses
     * from the store's reply.
     */
    private final String developerPayload;

    Purchase(String sku, String orderId, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getSignature() {
        return "";
    }
}
