/*
 * Runs the store against a fake billing service bound in place of the Play Store, with
 * GooglePlayStore's native callbacks replaced by recorders. Each test builds the activity, so
 * onCreate initialises the store, and stopApp destroys it again. Results come from IabHelper's
 * worker threads through the main looper, so nextNativeCall polls and idles that looper until a
 * call arrives.
 */
package com.dallaza.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.dallaza.heroes.cpp.AppActivity;
import com.dallaza.utils.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayStoreTest.NativeSide.class)
public class GooglePlayStoreTest {
    static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"tok-1\"}";

    /** Plays the game's native side: records what reaches it. */
    @Implements(GooglePlayStore.class)
    public static class NativeSide {
        /**
         * Static, so it outlives each test and is cleared in startApp; nextNativeCall takes
         * entries in arrival order.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        protected static void onQueryInventoryFinishedFromJava(String skus, String purchases) {
            calls.add("inventory " + skus + " " + purchases);
        }

        @Implementation
        protected static void onQueryInventroyFailed(int errorCode, String msg) {
            calls.add("inventoryFailed " + errorCode);
        }

        @Implementation
        protected static void onIabPurchaseFinishedFromJava(String purchaseInfo, String signature) {
            calls.add("purchased " + purchaseInfo);
        }

        @Implementation
        protected static void onIabPurchaseFailed(int errorCode, String msg) {
            calls.add("purchaseFailed " + errorCode + " " + msg);
        }

        @Implementation
        protected static void onConsumeFinishedFromJava(String json) {
            calls.add("consumed " + json);
        }

        @Implementation
        protected static void onConsumeFailed(String json, int errorCode, String msg) {
            calls.add("consumeFailed " + json + " " + errorCode);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private InAppBillingService store;
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void startApp() throws Exception {
        NativeSide.calls.clear();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // A Play services package is installed so the store's availability check passes; the
        // missing-services test removes it.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        store = new InAppBillingService(app);
        // Only gem is listed, so other ids get no details and an error when bought.
        store.listProduct("gem", "$0.99", "Gem");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        controller.destroy();
    }

    /** Waits for the next call that reaches the native side. */
    static String nextNativeCall() throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // posted results are delivered; null if none arrived.
        for (int i = 0; i < 500 && NativeSide.calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return NativeSide.calls.isEmpty() ? null : NativeSide.calls.remove(0);
    }

    private void queryInventory() throws Exception {
        // Granted first so createIAB queries at once rather than asking, as the pending-permission
        // test does.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Only gem is listed with the fake, so the answer holds details for gem alone; coin and
        // the empty id give no entry.
        GooglePlayStore.createIAB("{\"SKU\":[\"gem\",\"coin\",\"\"]}");
    }

    @Test
    public void inventoryGivesListedDetailsAndPurchases() throws Exception {
        queryInventory();
        assertEquals("inventory {\"SKU\":[{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"Gem\"}]}"
                + " {\"Purchased\":[]}", nextNativeCall());
    }

    @Test
    public void purchaseAnswersReachNativeSide() throws Exception {
        queryInventory();
        nextNativeCall();

        GooglePlayStore.purchaseProduct("gem", "payload");
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(10001, buy.requestCode);
        // Sending starts the buy screen's activity, whose intent is then handed back with a cancel
        // result.
        buy.send();
        Intent screen = shadowOf(app).getNextStartedActivity();
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, screen);
        assertEquals("purchaseFailed -1005 User canceled.", nextNativeCall());

        // Paid, but the embedded key is a placeholder, so no signature passes it.
        GooglePlayStore.purchaseProduct("gem", "payload");
        // No RESPONSE_CODE extra is set, so handleActivityResult reads zero and goes on to verify
        // the signature.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", GEM).putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
        assertEquals("purchaseFailed -1003 Signature verification failed for sku gem", nextNativeCall());
        assertFalse(GooglePlayStore.verifyReceipt(GEM, "c2ln"));

        GooglePlayStore.purchaseProduct("coin", "payload");
        // coin is not listed, so getBuyIntent answers code four, no buy screen opens, and the code
        // reaches the native side unchanged.
        assertEquals("purchaseFailed 4 Unable to buy item", nextNativeCall());
    }

    @Test
    public void consumeRemovesOwnedPurchase() throws Exception {
        queryInventory();
        nextNativeCall();
        store.own(GEM, "c2ln");

        // The purchase carries token tok-1, so consumeAsync reaches the service instead of failing
        // for a missing token.
        GooglePlayStore.checkFinishAndConsume("inapp", GEM, "c2ln");
        assertEquals("consumed " + GEM, nextNativeCall());
        GooglePlayStore.consumeAllInvalidPurchases(Arrays.asList(new Purchase("inapp", GEM, "c2ln")));
        // Consumed already, the purchase is no longer owned; the service's refusal, code eight,
        // comes back with the purchase JSON.
        assertEquals("consumeFailed " + GEM + " 8", nextNativeCall());
    }

    @Test
    public void cleanupDisposesHelper() throws Exception {
        queryInventory();
        nextNativeCall();
        GooglePlayStore.cleanup();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // After cleanup the store no longer claims a purchase result.
        assertFalse(GooglePlayStore.handleIABActivityResult(10001, Activity.RESULT_CANCELED, null));
        GooglePlayStore.init(activity);
    }

    @Test
    public void failedCheckFailsQueryAndPurchaseQueriesAgain() throws Exception {
        // Owned before the query with a signature that fails verification, so queryPurchases stops
        // with -1003 and the whole inventory fails.
        store.own(GEM, "c2ln");
        queryInventory();
        assertEquals("inventoryFailed -1003", nextNativeCall());

        GooglePlayStore.purchaseProduct("gem", "payload");
        // With no inventory the purchase opens no buy screen; the store sets up and queries again,
        // failing the same way and leaving a second bound connection.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals("inventoryFailed -1003", nextNativeCall());
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void pendingPermissionKeepsSkusUntilGranted() throws Exception {
        GooglePlayStore.createIAB("{\"SKU\":[\"gem\"]}");
        // Without the permission, createIAB asks for it and binds nothing yet.
        assertEquals(10098, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(10098, new String[] {Manifest.permission.GET_ACCOUNTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting it later runs the query with the ids passed to the earlier createIAB.
        assertTrue(nextNativeCall().startsWith("inventory {\"SKU\":[{\"productId\":\"gem\""));
    }

    @Test
    public void missingPlayServicesShowsErrorDialog() throws Exception {
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        queryInventory();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Without that package the store shows an error dialog and never binds.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
