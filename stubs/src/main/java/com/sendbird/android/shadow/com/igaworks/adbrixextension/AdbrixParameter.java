package com.sendbird.android.shadow.com.igaworks.adbrixextension;

import android.content.Context;

/**
 * Stand-in for the ad SDK's AdbrixParameter (the ad SDK is not rebuilt here). It knows no ad user
 * id and no advertising id unless one is set, as on a device without the ad SDK's services.
 */
public class AdbrixParameter {
    public static String userId;
    public static String adId;

    public static String getUserId(Context context) {
        return userId;
    }

    public static void getAdInfo(Context context, AdInfoListener listener) {
        listener.onGetAdInfo(adId, false);
    }
}
