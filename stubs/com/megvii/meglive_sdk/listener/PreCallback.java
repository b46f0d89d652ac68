// Stand-in for the MegLive liveness SDK's pre-detect listener (the SDK drives the camera and isn't rebuilt).
package com.megvii.meglive_sdk.listener;

public interface PreCallback {
    void onPreStart();

    void onPreFinish(String bizToken, int errorCode, String message);
}
