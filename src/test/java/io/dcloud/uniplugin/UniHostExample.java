/*
 * Plays the uni-app host under Robolectric. It reads the module class listed in the
 * dcloud_uniplugins.json asset, binds it to a plain Activity and calls gotoNativePage by
 * reflection. It then builds the page from the intent the host started, waits for the page to
 * finish and passes its result to onActivityResult so the script callback fires. The run test
 * takes the name and number from the idcardName and idcardNum system properties.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The start: does the uni-app host's part on Robolectric; the README shows how to run it. */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject result = callModule(System.getProperty("idcardName"), System.getProperty("idcardNum"));
        System.out.println("callback: " + result + "\ntoast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Loads the module that dcloud_uniplugins.json registers, calls gotoNativePage as script would, runs the page. */
    static JSONObject callModule(String idcardName, String idcardNum) throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        // Only the first plugin of the first nativePlugins entry is read; a missing asset or a
        // missing array throws.
        String moduleClass = JSON.parseObject(host.getAssets().open("dcloud_uniplugins.json"), JSONObject.class)
                .getJSONArray("nativePlugins").getJSONObject(0)
                .getJSONArray("plugins").getJSONObject(0).getString("class");
        UniModule module = (UniModule) Class.forName(moduleClass).newInstance();
        module.mUniSDKInstance = new AbsSDKInstance(host);

        JSONObject options = new JSONObject();
        options.put("idcardName", idcardName);
        options.put("idcardNum", idcardNum);
        // A one-element array lets the lambda store the callback value; it stays null if the
        // module never calls back.
        final JSONObject[] received = new JSONObject[1];
        module.getClass().getMethod("gotoNativePage", JSONObject.class, UniJSCallback.class).invoke(module, options,
                (UniJSCallback) data -> received[0] = (JSONObject) data);

        // Null if gotoNativePage started nothing, in which case the next line throws
        // NullPointerException.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        NativePageActivity page = Robolectric.buildActivity(NativePageActivity.class, started.intent).setup().get();
        runUntil(page::isFinishing);
        module.onActivityResult(started.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return received[0];
    }

    /** Idles the main looper until done, for ten seconds at most. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The sleep gives the HTTP threads time between idles. On timeout the method returns
        // without failing, leaving it to the caller's assertions.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
