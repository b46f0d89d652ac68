// Stand-in for the MegLive liveness SDK, a camera device that isn't rebuilt: it checks the CAMERA
// permission, captures nothing, and hands on a string that stands for the liveness data.
package com.megvii.meglive_sdk.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

public class MegLiveManager {
    private static final MegLiveManager instance = new MegLiveManager();
    private String bizToken;

    public static MegLiveManager getInstance() {
        return instance;
    }

    public void setManifestPack(Context context, String packageName) {
    }

    public void preDetect(Context context, String bizToken, String language, String host, PreCallback callback) {
        this.bizToken = bizToken;
        callback.onPreStart();
        if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            callback.onPreFinish(bizToken, 1000, "SUCCESS");
        } else {
            callback.onPreFinish(bizToken, 4200, "NO_CAMERA_PERMISSION");
        }
    }

    public void setVerticalDetectionType(int type) {
    }

    public void startDetect(DetectCallback callback) {
        callback.onDetectFinish(bizToken, 1000, "SUCCESS", "meglive-data:" + bizToken);
    }
}
