/*
 * Signs purchase JSON with a fresh RSA key and checks Security.verifyPurchase against it. It then
 * runs IabHelper against the billing-service stub, bound through Robolectric, from setup through
 * the inventory query to both a verified and a rejected purchase result. Callbacks land on the
 * main looper, so the test idles it after each asynchronous step.
 */
package com.dallaza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /**
     * Serves both as the owned purchase in the inventory and as the data of the purchase results.
     */
    static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"tok-1\"}";

    /**
     * JUnit makes a new instance for each test, so each test signs with its own key. The public
     * key is its X.509 encoding in Base64.
     */
    private final KeyPair keys = newKeyPair();
    private final String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Wraps the checked exceptions so that newKeyPair can be called from a field
            // initializer.
            throw new AssertionError(e);
        }
    }

    private static String sign(KeyPair pair, String data) throws Exception {
        // Signs the UTF-8 bytes with SHA1withRSA, which verifyPurchase must also use for a match.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    @Test
    public void securityAcceptsOnlyTheKeysSignature() throws Exception {
        String signature = sign(keys, GEM);
        assertTrue(Security.verifyPurchase(publicKey, GEM, signature));
        // Each false case below changes one input: the data, the signing key, an empty signature,
        // a key string that is not a key, and a signature that is not Base64. Each one yields
        // false rather than an exception.
        assertFalse(Security.verifyPurchase(publicKey, GEM.replace("gem", "gold"), signature));
        assertFalse(Security.verifyPurchase(publicKey, GEM, sign(newKeyPair(), GEM)));
        assertFalse(Security.verifyPurchase(publicKey, GEM, ""));
        assertFalse(Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", GEM, signature));
        assertFalse(Security.verifyPurchase(publicKey, GEM, "not base64!"));
    }

    @Test
    public void helperChecksPurchasesAgainstItsKey() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InAppBillingService store = new InAppBillingService(activity);
        store.listProduct("gem", "$0.99", "Gem");
        store.own(GEM, sign(keys, GEM));
        // Binding to the com.android.vending InAppBillingService component now yields the stub, so
        // the helper finds the product and purchase listed above.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        final IabHelper helper = new IabHelper(activity, publicKey);
        final Object[] got = new Object[2];

        helper.startSetup(result -> got[0] = result);
        // The setup callback is posted to the main looper and runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((IabResult) got[0]).isSuccess());

        got[0] = null;
        helper.queryInventoryAsync(true, Collections.singletonList("gem"), (result, inv) -> {
            got[0] = result;
            got[1] = inv;
        });
        // The query runs on another thread and posts its result, so the test sleeps and idles the
        // looper, for about 5 seconds at most.
        for (int i = 0; i < 500 && got[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((IabResult) got[0]).isSuccess());
        assertEquals("tok-1", ((Inventory) got[1]).getAllPurchases().get(0).getToken());
        assertEquals(1, ((Inventory) got[1]).getAllSkuDetails().size());

        IabHelper.OnIabPurchaseFinishedListener listener = (result, purchase) -> {
            got[0] = result;
            got[1] = purchase;
        };
        helper.launchPurchaseFlow(activity, "gem", "inapp", 7, listener, "payload");
        // Request code 8 does not match the 7 the flow was launched with, so the result is not
        // handled.
        assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, new Intent()));
        // The purchase result is fed in directly, with no RESPONSE_CODE extra, and the helper
        // still reports success.
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", GEM).putExtra("INAPP_DATA_SIGNATURE", sign(keys, GEM))));
        assertTrue(((IabResult) got[0]).isSuccess());
        assertEquals("gem", ((Purchase) got[1]).getSku());

        helper.launchPurchaseFlow(activity, "gem", "inapp", 7, listener, "payload");
        // The signature comes from a different key, so verification fails and no purchase is
        // passed to the listener.
        helper.handleActivityResult(7, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", GEM).putExtra("INAPP_DATA_SIGNATURE", sign(newKeyPair(), GEM)));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, ((IabResult) got[0]).getResponse());
        assertNull(got[1]);
    }
}
