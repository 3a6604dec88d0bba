package com.android.vending.billing;

import android.os.Bundle;

/**
 * The in-app billing service (version 3) that the Play Store app binds to. Results come back in
 * Bundles keyed RESPONSE_CODE, DETAILS_LIST, BUY_INTENT, INAPP_PURCHASE_DATA_LIST, and so on.
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
        String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
