/*
 * Bridges in-app billing between the game's native code and the IabHelper wrapper. createIAB is
 * the entry point: if the GET_ACCOUNTS permission is missing, it parks the SKU JSON and asks for
 * the permission. Otherwise it checks Google Play services, sets the helper up if needed and
 * queries inventory. Three listeners turn helper callbacks into native calls: inventory results
 * and failures are posted to the GL thread, while purchase and consume successes call native code
 * directly. purchaseProduct launches a purchase only after an inventory query has succeeded;
 * otherwise it rebuilds the helper and queries again. All state is static and shared, so init must
 * run before any other call.
 */
package com.dallaza.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dallaza.heroes.cpp.AppActivity;
import com.dallaza.utils.IabHelper;
import com.dallaza.utils.IabResult;
import com.dallaza.utils.Inventory;
import com.dallaza.utils.Purchase;
import com.dallaza.utils.Security;
import com.dallaza.utils.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayStore {

	/**
	 * Request code for the GET_ACCOUNTS prompt, matched again in onRequestPermissionsResult.
	 */
	private static final int RC_GET_ACCOUNT = 10098;

	/**
	 * True once the helper has been built after the permission check. init and purchaseProduct's
	 * retry path reset it to force a rebuild.
	 */
	private static boolean mInited = false;

	private static AppActivity mActivity = null;

	private static IabHelper mIabHelper = null;

	/**
	 * Set only after a successful inventory query, and it gates purchaseProduct.
	 */
	private static boolean mHelperSetupFinish = false;

	/**
	 * SKU JSON held while the permission request is pending; initIABHelper replays it once the
	 * permission is granted.
	 */
	private static String mIABSkuJson = "";

	/**
	 * Last SKU JSON that reached the Play services check, reused by purchaseProduct when it
	 * retries setup.
	 */
	private static String skuJson = "";

	/**
	 * Passed to launchPurchaseFlow, so the helper can recognise the result that
	 * handleIABActivityResult forwards to it.
	 */
	private static final int RC_REQUEST      = 10001;
    private static final String PLAY_STORE_TAG = "PlayStore";
    /**
     * Used both to build the helper and to check signatures in verifyReceipt.
     */
    static final String PLAY_STORE_BASE64ENCODED_PUBLICKEY = 
                "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    
	public static void init(AppActivity mainActivity) {
		mActivity = mainActivity;
		mInited = false;
	}
	
	private static boolean initIABHelper()
	{
		if(mInited)
		{
			return true;
		}
		
		// Without the permission, the request is sent and false tells createIAB to park its JSON.
		// The answer comes back through onRequestPermissionsResult, which calls this method again.
		int check_self = ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.GET_ACCOUNTS);
		
		if(check_self!=PackageManager.PERMISSION_GRANTED)
		{
			//request permission GET_ACCOUNTS
			ActivityCompat.requestPermissions(mActivity,new String[]{android.Manifest.permission.GET_ACCOUNTS},RC_GET_ACCOUNT);
			return false;
		}
		
		Log.i(PLAY_STORE_TAG, "init GooglePlayStore Android");

        // compute your public key and store it in base64EncodedPublicKey
        mIabHelper = new IabHelper(mActivity, PLAY_STORE_BASE64ENCODED_PUBLICKEY);

        // enable debug logging (for a production application, you should set this to false).
        mIabHelper.enableDebugLogging(true, PLAY_STORE_TAG);
        mInited = true;
        
        // Replays a createIAB call that arrived before the permission was granted. mInited is
        // already true, so the nested createIAB passes its own initIABHelper check instead of
        // recursing again.
        if(!mIABSkuJson.isEmpty())
        {
            try
        	{
            	createIAB(mIABSkuJson);
        	}
        	catch (JSONException e)
			{
				e.printStackTrace();
			}
        }
        
		return true;
	}
     //聲明ＩＡＢ的商品資訊
     static IabHelper.QueryInventoryFinishedListener 
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs when queryInventoryAsync completes. On success it builds one JSON string of SKU
        // details and one of owned purchases, then hands both to native code on the GL thread.
        public void onQueryInventoryFinished(final IabResult result,final Inventory inventory) {
            Log.d(PLAY_STORE_TAG, "Query inventory finished.");
            //handle the error.
            if (result.isFailure()) {
				Log.d(PLAY_STORE_TAG, "Failed to query inventory: " + result);
				
				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {					
						onQueryInventroyFailed(result.getResponse(),result.getMsg());
					}
				});
				
				return;
			}
            else
            {
                // The helper may have been cleared by cleanup or by purchaseProduct's retry while
                // the query was running.
                if (mIabHelper == null)
                    return;

                Log.d(PLAY_STORE_TAG, "Query inventory was successful.");
                
                //get the sku details
                mHelperSetupFinish = true;
                StringBuffer sb = new StringBuffer();

                {
                    // Each SKU's raw JSON is appended with a trailing comma, and the last comma is
                    // dropped only if at least one item was written. For example, two items give
                    // {"SKU":[a,b]} and none give {"SKU":[]}.
                    List<SkuDetails> skuDetails = inventory.getAllSkuDetails();
                    String create_sku_json_start = "{\"SKU\":[";
                    sb.append(create_sku_json_start);
                    for (SkuDetails s : skuDetails) {
                        sb.append(s.getJson()).append(',');
                    }
                    if (sb.length() > create_sku_json_start.length())
                        sb.deleteCharAt(sb.length() - 1);
                    sb.append("]}");
                    //create json body
                    sb.append(" ");
                    if (sb.length() > 1)
                        sb.deleteCharAt(sb.length() - 1);
                }

                StringBuffer sb1 = new StringBuffer();

                {
                    List<Purchase> purchases = inventory.getAllPurchases();
                    String create_purchase_json_start = "{\"Purchased\":[";
                    sb1.append(create_purchase_json_start);
                    for (Purchase p : purchases) {
                        if (p != null) {
                            //wrap original json and signature in one object
                            JSONObject presults = new JSONObject();
                            try {
                                presults.putOpt("OriginalJson", p.getOriginalJson());
                                presults.putOpt("Signature", p.getSignature());
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            sb1.append(presults.toString());
                            sb1.append(',');
                        }
                    }

                    // Same trailing-comma trim as for SKUs; for example, one purchase gives
                    // {"Purchased":[{...}]}.
                    if (sb1.length() > create_purchase_json_start.length())
                        sb1.deleteCharAt(sb1.length() - 1);
                    sb1.append("]}");

                    //create json body
                    sb1.append(" ");
                    if (sb1.length() > 1)
                        sb1.deleteCharAt(sb1.length() - 1);
                }

				// Native code runs on the GL thread, so the two strings are handed over there
				// instead of being passed from the billing callback.
				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						//C++ Stuff
						onQueryInventoryFinishedFromJava(sb.toString(), sb1.toString());
					}
				});
            }
        }
    };

    //聲明ＩＡＢ的購買動作是否完成
    static IabHelper.OnIabPurchaseFinishedListener 
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // On failure, posts the billing response code and message to native code on the GL thread.
        // On success, passes the purchase's original JSON and signature straight to native code,
        // with no signature check at this point.
        public void onIabPurchaseFinished(final IabResult result, 
                Purchase purchase) {

            //handle the error.
            if (result.isFailure()) {
                Log.d(PLAY_STORE_TAG, "Error purchasing: " + result);
				
                mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						onIabPurchaseFailed(result.getResponse(), result.getMsg());
					}
				});
                return;
            }
            
            onIabPurchaseFinishedFromJava(purchase.getOriginalJson(), purchase.getSignature());
        }
    };
    
    //聲明消耗品的動作是否完成
     static IabHelper.OnConsumeFinishedListener 
        mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, 
                final IabResult result) {
            // checkFinishAndConsume's exception path arrives here with a null purchase. It returns
            // after logging, so native code receives no callback in that case.
            if (purchase == null)
            {
                Log.d(PLAY_STORE_TAG, "[onConsumeFinished] purchase is null, return;");
                return;
            }
            // Read before branching so the failure runnable can capture it, since purchase itself
            // is not final.
            final String json = purchase.getOriginalJson();
            if (result.isFailure()) {
                //handle the error
                Log.d(PLAY_STORE_TAG, "Error while consuming: " + result);
                mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						onConsumeFailed(json, result.getResponse(), result.getMsg());
					}
				});
                return;
            }
            Log.d(PLAY_STORE_TAG, "Consumption successful. Provisioning.");
            //C++ Stuff
            onConsumeFinishedFromJava(json);
        }
    };

    /**
     * The Cancel button has no listener, so it only dismisses the dialog.
     */
    private static void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener)
    {
        new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }	
	
	/**
	 * Returns true only for RC_GET_ACCOUNT, telling the caller this request was handled. If
	 * granted, initIABHelper runs again and replays any parked SKU JSON. If denied, a toast is
	 * shown and billing stays unbuilt until createIAB asks again.
	 */
	public static boolean onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
	{
		boolean ret = false;
		switch (requestCode) {
        case RC_GET_ACCOUNT:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            	initIABHelper();
            }
            else
            {
                Toast.makeText(mActivity, "Contacts Permission Denied", Toast.LENGTH_SHORT).show();
            }
            ret = true;
            break;
		}
		return ret;
	}
	
	/**
	 * Disposes the helper and clears the activity, SKU JSON and setup flag. init is needed again
	 * before other calls, because they dereference mActivity.
	 */
	public static void cleanup()
	{
	    Log.i(PLAY_STORE_TAG, "GooglePlayStore cleanup");

	    mActivity = null;
	    skuJson = "";
	    mHelperSetupFinish = false;
	    
		if (mIabHelper != null)
		{
			mIabHelper.dispose();
			mIabHelper = null;
		}
	}
	
	/**
	 * Starts one asynchronous consume per purchase, and each outcome returns through
	 * mConsumeFinishedListener.
	 */
	public static void consumeAllInvalidPurchases(List<Purchase> invalidPurchases)
	{
		for(Purchase p : invalidPurchases)
		{
			mIabHelper.consumeAsync(p, mConsumeFinishedListener);
		}
	}
	
	/**
	 * Returns the helper's verdict on whether it handled this activity result, or false when no
	 * helper exists.
	 */
	public static boolean handleIABActivityResult(int requestCode, int resultCode, Intent data)
	{
	    //iap
	    if (mIabHelper != null)
	    {
	    	return mIabHelper.handleActivityResult(requestCode, resultCode, data);
	    }
	    return false;
	}
	
	/**
	 * Expects JSON such as {"SKU":["id1","id2"]} and throws JSONException on malformed input.
	 */
	public static void createIAB(String sku) throws JSONException {
	   	
		// The permission is pending, so the JSON is kept for initIABHelper to replay after the
		// grant.
		if(!initIABHelper())
		{
			mIABSkuJson = sku;
			return;
		}
		
		// Cleared so that a later initIABHelper call does not replay this JSON a second time.
		mIABSkuJson = "";
		
		
		if (sku.isEmpty()) {
			Log.e(PLAY_STORE_TAG, "Empty skus");
			return;
		}
		int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity.getApplicationContext());
		//support inapp
		if (available == ConnectionResult.SUCCESS) {
	        Log.d(PLAY_STORE_TAG, "GooglePlayServicesUtil.isGooglePlayServicesAvailable");
	        skuJson = sku;
	        final List<String> skuList = new ArrayList<String>();
	        JSONObject jsonObject = new JSONObject(skuJson);
	        // Builds the product id list and skips empty strings; for example, {"SKU":["a",""]}
	        // yields [a].
	        JSONArray skus = jsonObject.optJSONArray("SKU");
	        int length = skus.length();
	        for (int i = 0 ; i < length; i++) {
	            String productId = skus.getString(i);
	            if (productId.length() > 0) {
	                skuList.add(productId);
	            }
	        }

	    	// A helper that isn't set up must finish its billing connection first, so the query
	    	// starts from the setup callback. An already set-up helper queries right away in the
	    	// branch below.
	    	if (mIabHelper != null && !mIabHelper.mSetupDone)
	    	{
	    		try {
                    Log.d(PLAY_STORE_TAG, "Starting setup.");
    				mIabHelper.startSetup(new
    						IabHelper.OnIabSetupFinishedListener() {
    					public void onIabSetupFinished(IabResult result) {
    						if (!result.isSuccess()) {
    							// Oh no, there was a problem.
    							Log.d(PLAY_STORE_TAG, "Problem setting up in-app billing: " + result);
    							return;
    						}
    						//start querying inventory and loading the data
    						Log.d(PLAY_STORE_TAG, "Setup successful. Querying inventory.");
    						//load the sku data
    						try {
    							// The true argument asks the helper to also fetch SKU details for
    							// the ids in skuList.
    							mIabHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                            } catch (Exception x) {
                                Log.d(PLAY_STORE_TAG, "Exception: queryInventoryAsync -> " + x.getMessage());
    						}
	    				}
	    			});
	    		}
	    		catch (Exception e)
    			{
                    Log.d(PLAY_STORE_TAG, "Exception: Catch Querying inventory exception! -> " + e.getMessage());
    			}
			}
	    	else if (mIabHelper != null)
	        {
	            try {
	                // queryInventory async
	                mIabHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
	            } catch (Exception x) {
                    Log.d(PLAY_STORE_TAG, "Exception: queryInventoryAsync -> " + x.getMessage());
	            }
	        }
		}
		else {
	        Log.e(PLAY_STORE_TAG, "Error: Unavaliable GooglePlayServicesUtil.isGooglePlayServicesAvailable");
			try {
                final int errorCode = available;
	            // The error dialog is built and shown on the UI thread, with request code 0.
	            mActivity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    try {
	                        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(mActivity,
	                                errorCode, 0);
	                        if (!dialog.isShowing()) {
	                            dialog.show();
	                        }
	                    }
	                    catch (Exception e) {
	                        Log.e(PLAY_STORE_TAG, "DialogException: " + e.getMessage());
	                    }
	                }
	            });
			}
			catch (Exception e) {
                Log.e(PLAY_STORE_TAG, "Exception: " + e.getMessage());
			}
		}
	}

    public final static void purchaseProduct(String id, String payload) {
    	// Without a successful inventory query, this call launches nothing. Dropping the helper
    	// and clearing mInited makes createIAB build a new helper and query again with the last
    	// SKU JSON.
    	if(mHelperSetupFinish)
    	{
    	     try
    	     {
    	    	 mIabHelper.launchPurchaseFlow(mActivity, id,  
    	                 "inapp", RC_REQUEST, mPurchaseFinishedListener, payload);
    	     }
    	     catch (Exception e) {
    	    	 e.printStackTrace();
			}
    	}
    	else
    	{
    		mIabHelper = null;
    		mInited = false;
    		try
    		{
    			createIAB(skuJson);
    		}catch (JSONException e) {
				e.printStackTrace();
			}

    	}
    }

    /**
     * Rebuilds a Purchase from the given strings and starts an asynchronous consume. If starting
     * it throws, the listener is called with a null purchase and response code 6.
     */
    public final static void checkFinishAndConsume(String itemID, String purchaseJson, String signature) throws JSONException {
        Purchase purchase = new Purchase(itemID, purchaseJson, signature);
        Log.d(PLAY_STORE_TAG, "id:" + itemID + "purchase.type: " + purchase.getItemType());
        try
        {
            Log.d(PLAY_STORE_TAG, "[checkFinishAndConsume] success!");
            mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
        catch (Exception e)
        {
            Log.d(PLAY_STORE_TAG, "[checkFinishAndConsume] failed! error: " + e.getMessage());
            mConsumeFinishedListener.onConsumeFinished(null, new IabResult(6, e.getMessage()));
        }
    }
    
    /**
     * Delegates to Security with the same key the helper was built with, returning its true or
     * false verdict.
     */
    public final static boolean verifyReceipt(String signData, String signature)
    {
    	return Security.verifyPurchase(PLAY_STORE_BASE64ENCODED_PUBLICKEY, signData, signature);
    }
    
    //JNI Function List
    public static native void onQueryInventoryFinishedFromJava(String skuDetailListJsonStr, String purchaseListJsonStr);
    /**
     * Implemented in native code. Each failure callback receives the response code and message
     * taken from the IabResult.
     */
    public static native void onQueryInventroyFailed(int errorCode, String msg);
    
    public static native void onIabPurchaseFinishedFromJava(String purchaseInfo, String signature);
    public static native void onIabPurchaseFailed(int errorCode, String msg);
    
    public static native void onConsumeFinishedFromJava(String jsonStr);
    public static native void onConsumeFailed(String jsonStr, int errorCode, String msg);

}
