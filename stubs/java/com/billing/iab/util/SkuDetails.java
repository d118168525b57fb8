// Stand-in for the billing helper's product details, as a test added them (IabHelper.addProduct).
// Types as the caller uses them: the micros price is a String, the currency code an int.
package com.billing.iab.util;

public class SkuDetails {
    private final String sku;
    private final String price;
    private final String priceAmountMicros;
    private final int priceCurrencyCode;

    SkuDetails(String sku, String price, String priceAmountMicros, int priceCurrencyCode) {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public int getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
