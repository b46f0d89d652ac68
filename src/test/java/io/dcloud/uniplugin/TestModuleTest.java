/*
 * Runs the path from script call to callback twice through UniHostExample.callModule. With camera
 * permission it expects success and the message SUCCESS; after the permission is denied it expects
 * only a false flag.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {

    @Test
    public void scriptCallbackGetsThePageResult() throws Exception {
        // Starts the shared server and sets faceid.host before any page is built.
        NativePageActivityTest.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject result = UniHostExample.callModule("张三", "110101199003074477");
        assertTrue(result.getBoolean(NativePageActivity.IS_VERIFY_SUCCESS));
        assertEquals("SUCCESS", result.getString(NativePageActivity.MSG));

        // Denying after granting flips the same application's permission for the second call.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(UniHostExample.callModule("张三", "110101199003074477").getBoolean(NativePageActivity.IS_VERIFY_SUCCESS));
    }
}
