// Stand-in for the in-app billing sample's IabHelper (Google Play billing). No store can be
// reached, so this class keeps the store's side: setup succeeds, and a purchase answers unpaid
// (response 1) unless a test has called setPaidForTest(true). A paid purchase gets purchase data
// and a signature, stays owned until consumed (buying it again answers 7, item already owned)
// and shows in the inventory until then. Owned purchases are kept per class, as the store keeps
// them per account, so a re-created helper still sees them. Results reach the listeners on the
// main thread, as the store's answers do.
package com.rentadex.sdk.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** Thrown by the real helper when another async operation runs; this stand-in never waits. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    /** Bought and not yet consumed, by product id. */
    private static final Map<String, Purchase> sOwned = new HashMap<>();
    private static boolean sPaidForTest = false;
    private static long sLastPurchaseTime = 0;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPendingPurchase;
    private int mPurchaseRequestCode;

    /** Test-only: from now on purchases are paid (true) or answer unpaid (false). */
    public static void setPaidForTest(boolean paid) {
        sPaidForTest = paid;
    }

    /** The public key checks the store's signatures; this stand-in's signatures are digests. */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The key is ignored here, so no signature is ever verified, whereas the sample rejects
        // purchases whose signature does not match the key.
        mContext = ctx.getApplicationContext();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup always succeeds here without binding to a billing service, while the sample
        // reports a failure when billing is unavailable.
        mHandler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    /**
     * The store's purchase screen would answer through handleActivityResult; there is none, so the
     * purchase finishes on the main thread by itself, or at once when its request code comes back.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, final String extraData) throws IabAsyncInProgressException {
        // Here nothing checks setup and nothing ever throws, while the sample refuses a call made
        // while another async operation runs. A second launch replaces mPendingPurchase, so
        // handleActivityResult can finish only the newest, yet the earlier runnable still runs
        // from the queue.
        mPurchaseRequestCode = requestCode;
        mPendingPurchase = () -> {
            mPendingPurchase = null;
            finishPurchase(sku, extraData, listener);
        };
        mHandler.post(mPendingPurchase);
    }

    private void finishPurchase(String sku, String payload, OnIabPurchaseFinishedListener listener) {
        if (sOwned.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku), null);
        } else if (!sPaidForTest) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid: " + sku), null);
        } else {
            Purchase purchase = newPurchase(sku, payload);
            sOwned.put(sku, purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
    }

    private Purchase newPurchase(String sku, String payload) {
        // Purchase times key the callers' saved orders, so two purchases never share one.
        long time = Math.max(System.currentTimeMillis(), sLastPurchaseTime + 1);
        sLastPurchaseTime = time;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("orderId", "GPA." + UUID.randomUUID());
        data.put("packageName", mContext.getPackageName());
        data.put("productId", sku);
        data.put("purchaseTime", time);
        data.put("purchaseState", 0);
        data.put("developerPayload", payload);
        data.put("purchaseToken", UUID.randomUUID().toString());
        String json = new JSONObject(data).toString();
        try {
            // No store key exists here: the signature is a SHA-256 digest of the purchase data.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(sku, time, json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Finishes the pending purchase when requestCode is its code; false for any other result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored, so even a cancelled screen finishes the purchase as
        // setPaidForTest decides, whereas the sample reads the store's response from them. The
        // posted copy is removed first so that the listener is called only once.
        if (mPendingPurchase == null || requestCode != mPurchaseRequestCode) return false;
        mHandler.removeCallbacks(mPendingPurchase);
        mPendingPurchase.run();
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        mHandler.post(() -> {
            // Map.remove(key, value) consumes only when the map holds a purchase equal to this one
            // for its sku, while the store matches by purchase token.
            if (sOwned.remove(purchase.getSku(), purchase)) {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            } else {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    /**
     * Returns a copy of the shared owned map at once, with no setup check and no store query,
     * while the sample's version queries the store and must not run on the main thread.
     */
    public Inventory queryInventory() throws IabException {
        return new Inventory(sOwned);
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        mHandler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory(sOwned)));
    }

    /** Drops the results not yet delivered: a disposed helper calls no listener. */
    public void dispose() throws IabAsyncInProgressException {
        mHandler.removeCallbacksAndMessages(null);
        mPendingPurchase = null;
    }
}
