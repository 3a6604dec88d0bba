/*
 * Answers the billing calls from two in-memory maps keyed by SKU and by purchase token, with the
 * product JSON built by org.json.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store app's in-app billing service (version 3), which is not rebuilt here.
 * It knows only the products its caller lists on it and the purchases its caller says are owned;
 * its buy screen answers that nothing was paid.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
    /** Owned purchases by token: the purchase JSON and its signature. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    public InAppBillingService(Context context) {
        mContext = context;
    }

    public void listProduct(String sku, String price, String title) throws JSONException {
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price", price).put("title", title).toString());
    }

    public void own(String purchaseJson, String signature) throws JSONException {
        mOwned.put(new JSONObject(purchaseJson).getString("purchaseToken"), new String[] {purchaseJson, signature});
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku)) {
                details.add(mProducts.get(sku));
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mProducts.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        // The buy screen: what it answers travels in its extras.
        Intent screen = new Intent(Intent.ACTION_VIEW).setPackage("com.android.vending")
                .putExtra("RESPONSE_CODE", USER_CANCELED);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        // Type and continuation token are ignored: every owned purchase comes back in one page.
        // The Play Store service, by contrast, filters by type and splits long lists with a
        // continuation token.
        for (String[] purchase : mOwned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
