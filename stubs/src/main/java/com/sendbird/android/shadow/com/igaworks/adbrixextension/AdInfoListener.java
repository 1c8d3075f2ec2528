package com.sendbird.android.shadow.com.igaworks.adbrixextension;

/**
 * Stand-in for the ad SDK's AdInfoListener (the ad SDK is not rebuilt here).
 */
public interface AdInfoListener {
    void onGetAdInfo(String adid, boolean isLAT);
}
