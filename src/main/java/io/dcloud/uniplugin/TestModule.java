/*
 * Lets script code open NativePageActivity with the name and ID number from its options, and
 * answers with the page's success flag and message. The callback waits in a field until
 * onActivityResult, so a second call made before the first page returns replaces it.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/** The uni-app module that script code calls: opens the face-verification page and answers its result. */
public class TestModule extends UniModule {
    public static final int REQUEST_CODE = 1000;
    private UniJSCallback callback;

    @UniJSMethod(uiThread = true)
    public void gotoNativePage(JSONObject options, UniJSCallback callback) {
        this.callback = callback;
        // The instance context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        Intent intent = new Intent(activity, NativePageActivity.class);
        intent.putExtra(NativePageActivity.IDCARD_NAME, options.getString(NativePageActivity.IDCARD_NAME));
        intent.putExtra(NativePageActivity.IDCARD_NUM, options.getString(NativePageActivity.IDCARD_NUM));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; with no data the answer is false with a null message.
        if (requestCode == REQUEST_CODE && callback != null) {
            JSONObject result = new JSONObject();
            result.put(NativePageActivity.IS_VERIFY_SUCCESS,
                    data != null && data.getBooleanExtra(NativePageActivity.IS_VERIFY_SUCCESS, false));
            result.put(NativePageActivity.MSG, data == null ? null : data.getStringExtra(NativePageActivity.MSG));
            callback.invoke(result);
        }
    }
}
