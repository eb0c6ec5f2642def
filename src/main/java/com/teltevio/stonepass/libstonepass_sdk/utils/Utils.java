/*
 * Builds the Android facet ID from the app's own signing certificate; UAFClient puts it in
 * fcParams, and the example and the tests use it as appID in server replies. Only the first
 * signature is hashed.
 */
package com.teltevio.stonepass.libstonepass_sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;

public class Utils {

    /**
     * The Android facet ID: "android:apk-key-hash:" and the Base64 SHA-1 of the app's first
     * signing certificate, without padding.
     */
    public static String getFacetId(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

        byte[] hash = MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());

        return "android:apk-key-hash:" + Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
