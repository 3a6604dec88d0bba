/*
 * Wraps the Play Store billing service. startSetup binds it and, once connected, sets mSetupDone
 * only if billing is supported; queryInventoryAsync, launchPurchaseFlow and consumeAsync throw
 * IllegalStateException until then. The two async calls copy the service and package name on the
 * calling thread, do the remote work on a new thread, and post the result to the main looper,
 * where onUiThread drops it if dispose has since cleared mContext. launchPurchaseFlow keeps the
 * request code, listener and item type, and handleActivityResult uses them once.
 */
package com.dallaza.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3, item type "inapp"). startSetup
 * binds the service; the queries and consumes then run off the UI thread and report back on it.
 */
public class IabHelper {
    /**
     * Zero and three come back from the billing service; the negative codes are made by this class
     * for failures it detects itself, such as a RemoteException or a failed signature check.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Set true only in onServiceConnected when isBillingSupported answers zero, and cleared by
     * dispose.
     */
    public boolean mSetupDone = false;

    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    private Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so results posted from the worker threads reach listeners on the
     * UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * These three fields describe the one pending purchase flow; a new launchPurchaseFlow
     * overwrites them, and handleActivityResult matches results against mRequestCode.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, not the caller itself; dispose later nulls this field,
        // and onUiThread treats null as disposed.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Only response zero counts as set up; any other code, for example three,
                    // reaches the listener with the not-supported message.
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 is not supported.");
                } catch (RemoteException e) {
                    // A remote failure leaves mSetupDone unchanged, false on a first setup, and
                    // reports -1001.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Android 5.0 and later reject binding a service with an implicit intent, so the Play
        // Store package is named here.
        intent.setPackage("com.android.vending");
        // When the bind is refused, the connection is dropped so dispose won't unbind it, and the
        // listener hears code three at once on the calling thread.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * The unbind needs mContext, so it runs before the fields are cleared. Clearing mContext makes
     * results already posted be dropped, and clearing mPurchaseListener makes a later
     * handleActivityResult return false.
     */
    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mSetupDone = false;
        mService = null;
        mServiceConn = null;
        mContext = null;
        mPurchaseListener = null;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /** Hands a result to the UI thread, unless the helper has been disposed by then. */
    private void onUiThread(final Runnable report) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs on the main thread, not when it was posted, so a
                // dispose between the two suppresses the callback.
                if (mContext != null) {
                    report.run();
                }
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // Read here, before the thread starts, because dispose nulls mContext and mService and the
        // worker must not depend on them afterwards.
        final String packageName = mContext.getPackageName();
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The inventory is handed to the listener even on failure, holding whatever was
                // read before the error.
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(service, packageName, inv);
                    // Product details are asked for only when the purchase query succeeded and the
                    // caller wanted them.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(service, packageName, inv, moreSkus);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult reported = result;
                onUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(reported, inv);
                    }
                });
            }
        }).start();
    }

    /** Reads every owned purchase, following the continuation token; one that fails the check fails all. */
    private int queryPurchases(IInAppBillingService service, String packageName, Inventory inv) throws Exception {
        // A null token fetches the first page; each later call passes the token that the previous
        // page returned.
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The purchase and signature lists are read by the same index, so they must be the
            // same length.
            for (int i = 0; i < data.size(); i++) {
                // One bad signature stops the whole query with -1003; purchases from earlier
                // entries stay in inv, but the caller gets a failure result.
                if (!Security.verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i))) {
                    logDebug("Purchase signature verification FAILED: " + data.get(i));
                    return IABHELPER_VERIFICATION_FAILED;
                }
                inv.mPurchases.add(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService service, String packageName, Inventory inv, List<String> skus)
            throws RemoteException {
        // No product ids means nothing to ask: it succeeds with no details and makes no remote
        // call.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.mSkuDetails.add(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Failures before the buy screen opens reach the listener synchronously with a null purchase;
     * a launched flow reports only later, through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = buy.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response, "Unable to buy item");
            } else {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                // Stored before the screen starts, so the result can be matched whenever it
                // arrives.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = itemType;
                logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        listener.onIabPurchaseFinished(failure, null);
    }

    /** Takes the buy screen's answer for the flow that launchPurchaseFlow started; false for any other request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no flow pending, are left to the caller; this
        // also holds after dispose.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so a repeated result for the same code is not handled twice.
        mPurchaseListener = null;
        Purchase purchase = null;
        IabResult result;
        // No intent gives -1002, and an intent without a RESPONSE_CODE extra counts as zero. For
        // example, RESULT_OK with null data skips the first branch and reports -1002 as a purchase
        // problem.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Reaching this branch implies data is non-null, since null data already set the response
        // to -1002.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // The Purchase is built before the check so its sku can name the item in the
                // failure message; malformed JSON throws and is reported as -1002.
                purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                result = Security.verifyPurchase(mSignatureBase64, purchaseData, signature)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (Exception e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase finished: " + result);
        // A purchase is passed only on success, so a parsed purchase with a bad signature still
        // reaches the listener as null.
        listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        final String packageName = mContext.getPackageName();
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                String token = purchase.getToken();
                // Purchase reads the token with optString, which gives an empty string when
                // purchaseToken is missing, so this stops such purchases without a remote call.
                if (token.isEmpty()) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        // The service's own code is passed through, and the message depends only
                        // on whether it is zero.
                        int response = service.consumePurchase(API_VERSION, packageName, token);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku()
                                : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getOriginalJson());
                    }
                }
                final IabResult reported = result;
                onUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, reported);
                    }
                });
            }
        }).start();
    }
}
