// Stand-in for the billing helper's inventory: the product details and owned purchases of one
// query, copied from IabHelper's in-memory store.
package com.billing.iab.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> details = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
