/*
 * Declares the native entry points, implemented in the library that the static block loads when
 * the class is first initialized. A load failure is thrown from that initialization, which in
 * SSUserManager happens at the new NDKInterface in SSInit.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.content.Context;

public class NDKInterface {

    public native String StonePASS(Context context, String data);

    public native String SSMOTP(Context context, String data);

    public native String SSSetMOTP(Context context, String data);

    public native String SSGetDUID(Context context);

    public native int SSInit(Context context, String key);

    public native String SSGetUser(Context context, String key);

    public native String SSCheckUser(Context context, String key);

    /**
     * SSUserManager passes false for registration and true for deregistration.
     */
    public native boolean SSConfirmUser(Context context, String user, boolean flag);

    public native String SSFIDOMakeRegReqMessage(Context context, String user, String appId);

    public native String SSFIDOMakeAuthReqMessage(Context context);

    public native String SSFIDOMakeDeregReqMessage(Context context);

    public native boolean SSTrustFacetID(Context context, String facetId, String appId);

    static {
        System.loadLibrary("stonepass_android");
    }
}
