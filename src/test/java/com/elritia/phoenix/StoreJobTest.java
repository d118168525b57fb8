/*
 * Drives the Google Play store wrapper against a scriptable IabHelper. Products are registered
 * before each test, setupProducts and buy run on the GL thread, and purchase screens are answered
 * through the shadow activity. Results reach the engine as DDStore lines on the following frame.
 * IabHelper flags decide whether purchases pay and whether the service is reachable, and waiting
 * for a back-off is cut short by rewriting retryTime.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.billing.iab.util.IabHelper;
import com.billing.iab.util.IabResult;
import com.billing.iab.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreJobTest extends GameHarness {
    private DDStoreGoogle store;

    /**
     * Runs before every test, so products and flags from an earlier test do not carry over; the
     * price strings and numbers come back in engine lines.
     */
    @Before
    public void resetBilling() {
        IabHelper.reset();
        IabHelper.addProduct("gem_pack", "$0.99", "990000", 840);
        IabHelper.addProduct("coin_pack", "$1.99", "1990000", 840);
    }

    /**
     * The SKUs are given in mixed case, yet intents, price lookups and engine lines all use the
     * lower-case form.
     */
    private void startWithProducts() {
        start();
        store = DDStoreGoogle.getInstance();
        gl.run(() -> store.setupProducts(1, new String[] {"Gem_Pack", "Coin_Pack"}));
    }

    /** Starts with the products and a paid, validated gem pack */
    private void startOwningGemPack() {
        // Payment has to be switched on before the buy, or the purchase ends as an error; the
        // final engine() drops everything up to the validation.
        IabHelper.setPurchasesPay(true);
        startWithProducts();
        gl.run(() -> store.buy(0));
        answerPurchase(Activity.RESULT_OK);
        gl.frame();
        engine();
    }

    /** The purchase screen the store opened, answered as Android would */
    private String answerPurchase(int resultCode) {
        // Fails unless the next started activity is the purchase action; the result is delivered
        // with an empty Intent, and the returned SKU is the one the screen was opened for.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IabHelper.ACTION_PURCHASE, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
        return started.intent.getStringExtra("sku");
    }

    /**
     * True when some validation line names the SKU followed by an order id and ends with the
     * restored flag, which is true for a restore and false for a fresh purchase.
     */
    private static boolean validated(List<String> lines, String sku, boolean restored) {
        return lines.stream().anyMatch(line -> line.startsWith("DDStore.nativeValidatePurchase ")
                && line.contains(" " + sku + " order.")
                && line.endsWith(restored ? " true" : " false"));
    }

    @Test
    public void storeReadsPricesAndSendsPurchasesOrErrorsToTheEngine() {
        startWithProducts();
        assertTrue(engine().contains("DDStore.nativeEnableIAP true"));
        assertEquals("$0.99", store.getProductPrice(0));
        assertEquals("$1.99", store.getProductPrice("coin_pack"));

        // Without setPurchasesPay, the answered screen yields purchase error 1 for gem_pack on the
        // next frame.
        gl.run(() -> store.buy(0));
        assertEquals("gem_pack", answerPurchase(Activity.RESULT_OK));
        gl.frame();
        assertTrue(engine().contains("DDStore.nativePurchaseError gem_pack 1"));

        // Once purchases pay, the buy is validated as new, and the line carries the 990000 and 840
        // values given to addProduct.
        IabHelper.setPurchasesPay(true);
        gl.run(() -> store.buy(0));
        answerPurchase(Activity.RESULT_OK);
        gl.frame();
        List<String> lines = engine();
        assertTrue(lines.toString(), validated(lines, "gem_pack", false));
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.contains(" 990000 840 ")));
    }

    @Test
    public void consumedProductsCanBeBoughtAgainAndRestoreRevalidatesOwnedOnes() {
        startOwningGemPack();

        // Restore revalidates the owned gem pack with restored true; after consume it no longer
        // does, and buying opens the purchase screen again.
        gl.run(() -> store.restore());
        gl.frame();
        assertTrue(validated(engine(), "gem_pack", true));

        gl.run(() -> store.consume(0));
        gl.run(() -> store.restore());
        gl.frame();
        assertFalse(validated(engine(), "gem_pack", true));
        gl.run(() -> store.buy(0));
        assertEquals("gem_pack", answerPurchase(Activity.RESULT_OK));
        gl.frame();
        assertTrue(validated(engine(), "gem_pack", false));
    }

    @Test
    public void buyingAnOwnedProductRevalidatesItOnlyOnceTheDialogIsConfirmed() {
        startOwningGemPack();

        // Buying a product already owned opens no purchase screen, only a dialog saying it was
        // already purchased, and nothing is validated before its positive button is pressed.
        gl.run(() -> store.buy(0));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("already been purchased"));
        gl.frame();
        assertFalse(validated(engine(), "gem_pack", false));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        gl.frame();
        // Only after the confirmation does a frame report the gem pack as validated, still with
        // restored false.
        assertTrue(validated(engine(), "gem_pack", false));
    }

    @Test
    public void purchasesRunOneAtATimeAndAMismatchedPayloadIsAnError() throws Exception {
        IabHelper.setPurchasesPay(true);
        start();
        store = DDStoreGoogle.getInstance();
        // A buy before setupProducts opens no screen and reports no error.
        gl.run(() -> store.buy(0));
        gl.frame();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(engine().stream().noneMatch(line -> line.startsWith("DDStore.nativePurchaseError")));
        gl.run(() -> store.setupProducts(1, new String[] {"Gem_Pack", "Coin_Pack"}));

        // With two buys in a row, the coin pack's screen starts only after the gem pack's screen
        // has been answered.
        gl.run(() -> {
            store.buy(0);
            store.buy(1);
        });
        assertEquals("gem_pack", answerPurchase(Activity.RESULT_OK));
        ShadowActivity.IntentForResult second = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("coin_pack", second.intent.getStringExtra("sku"));

        // A purchase built through the private constructor with payload forged is handed to the
        // listener; coin_pack gets error -1003 and is never validated, while the gem pack still
        // validates.
        Constructor<Purchase> make = Purchase.class.getDeclaredConstructor(String.class, String.class, String.class);
        make.setAccessible(true);
        store.m_purchaseFinishedListener.onIabPurchaseFinished(new IabResult(0), make.newInstance("coin_pack", "order.x", "forged"));
        gl.frame();
        gl.frame();
        List<String> lines = engine();
        assertTrue(lines.toString(), validated(lines, "gem_pack", false));
        assertTrue(lines.toString(), lines.contains("DDStore.nativePurchaseError coin_pack -1003"));
        assertFalse(validated(lines, "coin_pack", false));
    }

    /** Lets the store's back-off run out, as if its 10 s had passed */
    private void backOffElapsed() throws Exception {
        // Requires retryTime to lie between 9 and 10 s ahead, which also shows a fresh back-off
        // was set, then moves it 1 ms into the past.
        long retryTime = (Long)get(store, "retryTime");
        assertTrue(retryTime > System.currentTimeMillis() + 9000 && retryTime <= System.currentTimeMillis() + 10000);
        // retryTime is declared on DDStore, so the field is looked up there and then set on the
        // store instance.
        Field field = DDStore.class.getDeclaredField("retryTime");
        field.setAccessible(true);
        field.set(store, System.currentTimeMillis() - 1);
    }

    @Test
    public void unreachableStoreIsRetriedAfterTheBackOffOnlyWhenOnline() throws Exception {
        // With the service unreachable, setup reports IAP off and no prices, and a buy does
        // nothing, not even an error.
        IabHelper.setUnreachable(true);
        startWithProducts();
        List<String> lines = engine();
        assertTrue(lines.contains("DDStore.nativeEnableIAP false"));
        assertFalse(lines.contains("DDStore.nativeEnableIAP true"));
        assertNull(store.getProductPrice(0));
        gl.run(() -> store.buy(0));
        gl.frame();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(engine().stream().noneMatch(line -> line.startsWith("DDStore.nativePurchaseError")));

        // Reachable again but still inside the back-off, so this frame makes no retry.
        IabHelper.setUnreachable(false);
        gl.frame();
        assertFalse(engine().contains("DDStore.nativeEnableIAP true"));
        ShadowConnectivityManager network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // The current online network is saved before it is cleared, so it can be put back later.
        NetworkInfo online = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // The back-off has run out but the device is offline, so IAP stays off; the next
        // backOffElapsed finding a new 9-10 s delay shows this attempt started another back-off.
        backOffElapsed();
        gl.frame();
        assertFalse(engine().contains("DDStore.nativeEnableIAP true"));

        // Online with the back-off over, setup succeeds: IAP is on, prices can be read, and a buy
        // opens the purchase screen.
        network.setActiveNetworkInfo(online);
        backOffElapsed();
        gl.frame();
        assertTrue(engine().contains("DDStore.nativeEnableIAP true"));
        assertEquals("$0.99", store.getProductPrice(0));
        gl.run(() -> store.buy(0));
        assertEquals("gem_pack", answerPurchase(Activity.RESULT_CANCELED));
    }

    @Test
    public void anOutageDuringTheSessionTellsTheEngineWhenPurchasesAreBack() throws Exception {
        startWithProducts();
        engine();
        // An outage during the session shows up on a buy as IAP off plus purchase error 3 for the
        // product.
        IabHelper.setUnreachable(true);
        gl.run(() -> store.buy(0));
        gl.frame();
        List<String> lines = engine();
        assertTrue(lines.toString(), lines.contains("DDStore.nativeEnableIAP false"));
        assertTrue(lines.toString(), lines.contains("DDStore.nativePurchaseError gem_pack 3"));

        // After the back-off the store is tried again and the engine is told that IAP is on again.
        IabHelper.setUnreachable(false);
        backOffElapsed();
        gl.frame();
        assertTrue(engine().contains("DDStore.nativeEnableIAP true"));
        gl.run(() -> store.buy(0));
        assertEquals("gem_pack", answerPurchase(Activity.RESULT_CANCELED));
    }
}
