/*
 * Recognizes store links by prefix and opens store pages through Android intents. The string
 * checks are pure: isPlayStoreURL accepts either a market-scheme URI or one of four web prefixes
 * for the store's details page, and empty or null input gives false. The Context methods either
 * query the PackageManager or start an activity. Each displayInMarket variant funnels into the
 * three-argument form, which builds a market details URI and optionally pins the handling package.
 */
package com.mx.beldelix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class MarketUtils {
    private static final String PLAY_STORE_HTTP_PREFIX = "http://play.google.com/store/apps/details?id=";
    private static final String PLAY_STORE_HTTPS_PREFIX = "https://play.google.com/store/apps/details?id=";
    private static final String LEGACY_ANDROID_MARKET_HTTP_PREFIX = 
            "http://market.android.com/details?id=";
    private static final String LEGACY_ANDROID_MARKET_HTTPS_PREFIX = 
            "https://market.android.com/details?id=";
    
    private static final String PKG_NAME_GOOGLE_PLAY = "com.android.vending";
    private static final String MARKET_PREFIX = "market://";
    private static final String MARKET_DETAIL_PREFIX = MARKET_PREFIX+"details?id=";
    
    public static boolean isGooglePlayWebURL(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        // Only these exact prefixes match, covering both schemes and the legacy host, with the id
        // parameter first. A web URL with another path or parameter order returns false.
        boolean isGooglePlayURL = 
                uri.startsWith(PLAY_STORE_HTTPS_PREFIX) || 
                uri.startsWith(PLAY_STORE_HTTP_PREFIX) ||
                uri.startsWith(LEGACY_ANDROID_MARKET_HTTPS_PREFIX) || 
                uri.startsWith(LEGACY_ANDROID_MARKET_HTTP_PREFIX);
        return isGooglePlayURL;
    }

    public static boolean isMarketURL(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        return uri.startsWith(MARKET_PREFIX);
    }

    public static boolean isPlayStoreURL(String uri) {
        return isMarketURL(uri) || isGooglePlayWebURL(uri);
    }
    
    /**
     * Returns whether there's an installed package to handle our market URI
     * scheme.
     *
     * @param context
     * @return
     */
    public static boolean hasAnyMarketInstalled(Context context) {
        Intent intent = new Intent();
        // The details URI for a fixed package id is only used to ask which activities could
        // resolve it, so any installed app that handles this market URI makes the result true.
        intent.setData(Uri.parse(MARKET_DETAIL_PREFIX+"com.mx.garralia"));
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY );
        if (infos.size() != 0) {
            return true;
        }

        return false;
    }
    
    public static boolean isGooglePlayInstalled(Context context) {
        boolean isInstalled = false;
        try {
            // A missing package throws NameNotFoundException, which is printed and leaves
            // isInstalled false. GET_UNINSTALLED_PACKAGES also lets the lookup find a package that
            // was uninstalled with its data kept.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(PKG_NAME_GOOGLE_PLAY, PackageManager.GET_UNINSTALLED_PACKAGES);
            isInstalled = (packageInfo != null);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isInstalled;
    }
    
    public static void displayInMarket(Context c, String marketPkgName, String pkgname) {
        Uri marketUri = Uri.parse(MARKET_DETAIL_PREFIX+pkgname);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
        // NEW_TASK lets the activity start from a Context that is not an Activity, such as an
        // application context or a service.
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With a null marketPkgName the system picks any handler for the URI. A non-null name
        // limits the intent to that package, and startActivity throws ActivityNotFoundException if
        // that package cannot handle it.
        if (marketPkgName != null) {
            marketIntent.setPackage(marketPkgName);
        }
        c.startActivity(marketIntent);
    }

    public static void displayInMarket(Context c, String pkgname) {
        displayInMarket(c, null, pkgname);
    }
    
    public static void displayInGooglePlay(Context c, String pkgname) {
        displayInMarket(c, PKG_NAME_GOOGLE_PLAY, pkgname);
    }
    
}
