/*
 * openMarket builds a market details URI for this app and pins it to a store package when the
 * build channel maps to one. On failure it tries an explicit launcher activity for three stores,
 * then the unpinned intent. The other half serves any package name. launch targets Google Play
 * when Play resolves the intent and otherwise rewrites the URI to the Play web page. open and
 * openAppPage turn a missing handler into their own checked exceptions.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens this app's store details page, preferring the store package mapped from the build channel;
 * or an app's page in Google Play, or on the Play web site when the store app is missing.
 */
public class MarketLauncher {

	public static void openMarket() throws AppNotFoundException {
		Context context = FenixRecorderApplication.getAppContext();
		String channel = PackageUtils.getChannel(context);

		// Stays null for an unmapped or null channel, so the first attempt runs without a target
		// package.
		String pkgName = null;

		if (TextUtils.equals(channel, "wandoujia")) {
			pkgName = "com.wandoujia.phoenix2";
		} else if (TextUtils.equals(channel, "_360")) {
			pkgName = "com.qihoo.appstore";
		} else if (TextUtils.equals(channel, "baidu")) {
			pkgName = "com.baidu.appsearch";
		} else if (TextUtils.equals(channel, "tencent")) {
			pkgName = "com.tencent.android.qqdownloader";
		} else if (TextUtils.equals(channel, "mobomarket")) {
			pkgName = "com.baidu.androidstore";
		} else if (TextUtils.equals(channel, "huawei")) {
			pkgName = "com.huawei.appmarket";
		} else if (TextUtils.equals(channel, "oppo")) {
			pkgName = "com.oppo.market";
		} else if (TextUtils.equals(channel, "lenovo")) {
			pkgName = "com.lenovo.leos.appstore";
		} else if (TextUtils.equals(channel, "samsung")) {
			pkgName = "com.sec.android.app.samsungapps";
		} else if (TextUtils.equals(channel, "sougou")) {
			pkgName = "com.sogou.androidtool";
		} else if (TextUtils.equals(channel, "meizu")) {
			pkgName = "com.meizu.mstore";
		} else if (TextUtils.equals(channel, "xiaomi")) {
			pkgName = "com.xiaomi.market";
		} else if (TextUtils.equals(channel, "vivo")) {
			pkgName = "com.bbk.appstore";
		} else if(TextUtils.equals(channel, "anzhi")) {
			pkgName = "cn.goapk.market";
		}
		else if (TextUtils.equals(channel, "mumayi")) {
			pkgName = "com.mumayi.market.ui";
		}
		else if (TextUtils.equals(channel, "kuan")) {
			pkgName = "com.coolapk.market";
		}
		else if (TextUtils.equals(channel, "eoe")) {
			pkgName = "com.eoemobile.netmarket";
		}

		Logger.log("Rate", "channel : " + channel + "," + pkgName);
		// Fallback order is pinned store, then explicit store activity, then any market handler.
		// An AppNotFoundException from the last, unpinned attempt escapes to the caller.
		try {
			startMarketActivity(pkgName);
		} catch (AppNotFoundException e) {
			try {
				// False only when pkgName is not one of the three stores handled there;
				// startStoreActivity either returns true or throws.
				if (!tryOpenKnownStore(pkgName)) {
					startMarketActivity(null);
				}
			} catch(Exception e2) {
				startMarketActivity(null);
			}
		}
	}

	/**
	 * Opens a store's main screen by explicit component, not this app's details page.
	 */
	private static boolean tryOpenKnownStore(String pkgName) throws Exception {
		if (TextUtils.equals("com.sec.android.app.samsungapps", pkgName)) {
			return startStoreActivity(pkgName, "com.sec.android.app.samsungapps.SamsungAppsMainActivity");
		} else if (TextUtils.equals("com.baidu.appsearch", pkgName)) {
			return startStoreActivity(pkgName, "com.baidu.appsearch.SplashActivity");
		} else if (TextUtils.equals("com.eoemobile.netmarket", pkgName)) {
			return startStoreActivity(pkgName, "com.happybees.demarket.MainActivity");
		}
		return false;
	}

	private static void startMarketActivity(String pkgName)
			throws AppNotFoundException {
		Context context = FenixRecorderApplication.getAppContext();
		String rateUrl = "market://details?id=" + context.getPackageName();
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(rateUrl));
		// Needed because the intent is started from the application context rather than an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (!TextUtils.isEmpty(pkgName)) {
			intent.setPackage(pkgName);
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// Any start failure, including no handler for the pinned package, is reported as
			// AppNotFoundException.
			throw new AppNotFoundException(e.getMessage());
		}
	}

	private static boolean startStoreActivity(String pkgName, String actName) throws Exception {
		Context context = FenixRecorderApplication.getAppContext();
		final ComponentName componetName = new ComponentName(pkgName, actName);
		Intent intent = new Intent();
		intent.setComponent(componetName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	private static final String PLAY_PACKAGE = "com.android.vending";

	public static class LaunchException extends Exception {
		public LaunchException(String message) {
			super(message);
		}
	}

	/** Opens the page, tagging the visit with the screen it came from. */
	public static void open(Context context, String packageName, String source) throws LaunchException {
		try {
			// With source "home" the URI ends in "&referrer=utm_source%3Dhome"; Uri.encode escapes
			// characters such as spaces or ampersands in source.
			launch(context, packageName, "&referrer=utm_source%3D" + Uri.encode(source));
		} catch (ActivityNotFoundException e) {
			throw new LaunchException(e.getMessage());
		}
	}

	public static void openAppPage(Context context, String packageName) throws AppNotFoundException {
		try {
			launch(context, packageName, "");
		} catch (ActivityNotFoundException e) {
			throw new AppNotFoundException(e.getMessage());
		}
	}

	public static void openStoreListing(Context context, String packageName) throws AppNotFoundException {
		openAppPage(context, packageName);
	}

	/**
	 * query is appended unchanged to both the market URI and the web URL, so it must already be
	 * encoded.
	 */
	private static void launch(Context context, String packageName, String query) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName + query));
		// An Activity context can start the page in its own task; any other context needs a new
		// task to start an activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// setPackage returns the same intent, so this asks whether Google Play can handle it. If
		// not, the pin is cleared and the data becomes the https Play page, which a browser can
		// open.
		if (intent.setPackage(PLAY_PACKAGE).resolveActivity(context.getPackageManager()) == null) {
			intent.setPackage(null);
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + query));
		}
		// Can still throw ActivityNotFoundException when nothing handles the web URL; open and
		// openAppPage convert it.
		context.startActivity(intent);
	}
}
