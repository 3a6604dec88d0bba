/*
 * Starts the notification manager and the store when the activity is created. Permission and
 * activity results go to the store first, and reach the base class only when the store reports
 * them as not its own. The store is cleaned up before the base activity is destroyed.
 */
package com.dallaza.heroes.cpp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

import com.dallaza.notification.NotificationMgr;
import com.dallaza.purchase.GooglePlayStore;

/**
 * The game's activity: it readies notifications and the store, and hands them the permission and
 * activity results that belong to them.
 */
public class AppActivity extends Cocos2dxActivity {
	public static AppActivity getAppActivity() {
		// The cast holds only while the shared context is this activity, which AppActivityTest
		// checks right after setup.
		return (AppActivity) getContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationMgr.init(this);
		GooglePlayStore.init(this);
		Log.i("AppActivity", "NotificationMgr and GooglePlayStore initialised");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (!GooglePlayStore.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!GooglePlayStore.handleIABActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		GooglePlayStore.cleanup();
		super.onDestroy();
	}
}
