// Stand-in for the MegLive liveness SDK's detect listener (the SDK drives the camera and isn't rebuilt).
package com.megvii.meglive_sdk.listener;

public interface DetectCallback {
    void onDetectFinish(String bizToken, int errorCode, String message, String data);
}
