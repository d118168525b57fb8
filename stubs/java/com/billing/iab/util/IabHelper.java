// Stand-in for the in-app billing helper: an in-memory store, no network. Setup succeeds; the
// store knows no products and owns nothing until a test's own call adds them (addProduct, or a
// paid purchase). A purchase starts an activity for result (action ACTION_PURCHASE, extra "sku")
// and is answered when that result comes back through handleActivityResult: paid only if a test
// called setPurchasesPay(true) and the result is RESULT_OK, otherwise unpaid. The result's data is
// not read. Other answers are posted to the UI thread.
// Response codes: 0 ok, 1 not paid, 3 store unreachable (setUnreachable), 4 unknown product,
// 7 already owned, 8 not owned (consume).
package com.billing.iab.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final String ACTION_PURCHASE = "com.billing.iab.PURCHASE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final Map<String, SkuDetails> products = new HashMap<>();
    private static final Map<String, Purchase> owned = new HashMap<>();
    private static boolean pay = false;
    private static boolean unreachable = false;
    private static int orders = 0;

    // Test hooks: only a test's own call sets these.
    public static void addProduct(String sku, String price, String priceAmountMicros, int priceCurrencyCode) {
        products.put(sku, new SkuDetails(sku, price, priceAmountMicros, priceCurrencyCode));
    }

    public static void setPurchasesPay(boolean paid) {
        pay = paid;
    }

    public static void setUnreachable(boolean value) {
        unreachable = value;
    }

    public static void reset() {
        products.clear();
        owned.clear();
        pay = false;
        unreachable = false;
    }

    // The purchase flow waiting for its activity result
    private OnIabPurchaseFinishedListener purchaseListener;
    private int purchaseRequestCode;
    private String purchaseSku;
    private String purchasePayload;

    /**
     * The key is ignored; the Play billing sample's IabHelper uses it to verify each purchase
     * signature, and nothing is verified here.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final IabResult result = new IabResult(unreachable ? 3 : 0);
        post(() -> listener.onIabSetupFinished(result));
    }

    /**
     * The sample IabHelper throws IllegalStateException when called before setup or while another
     * operation runs; neither check is made here.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String payload) {
        int response = unreachable ? 3 : !products.containsKey(sku) ? 4 : owned.containsKey(sku) ? 7 : 0;
        if (response == 0) {
            try {
                activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
                purchaseListener = listener;
                purchaseRequestCode = requestCode;
                purchaseSku = sku;
                purchasePayload = payload;
                return;
            } catch (ActivityNotFoundException ex) {
                response = 3;
            }
        }
        final IabResult result = new IabResult(response);
        // The sample IabHelper calls the listener before launchPurchaseFlow returns; here it runs
        // later, on the UI thread.
        post(() -> listener.onIabPurchaseFinished(result, null));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode)
            return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        Purchase purchase = null;
        if (pay && resultCode == Activity.RESULT_OK) {
            purchase = new Purchase(purchaseSku, "order." + (++orders), purchasePayload);
            owned.put(purchaseSku, purchase);
        }
        // The sample IabHelper reports a cancelled flow as -1005 and a null intent as -1002; here
        // every unpaid answer is code 1.
        listener.onIabPurchaseFinished(new IabResult(purchase != null ? 0 : 1), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IabResult result = new IabResult(unreachable ? 3 : owned.remove(purchase.getSku(), purchase) ? 0 : 8);
        post(() -> listener.onConsumeFinished(purchase, result));
    }

    // Answers the owned purchases and, if asked, the details of the listed products the store knows.
    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        if (!unreachable) {
            inventory.purchases.putAll(owned);
            if (querySkuDetails && skus != null)
                for (String sku : skus)
                    if (products.containsKey(sku))
                        inventory.details.put(sku, products.get(sku));
        }
        final IabResult result = new IabResult(unreachable ? 3 : 0);
        post(() -> listener.onQueryInventoryFinished(result, inventory));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }
}
