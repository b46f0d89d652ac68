/*
 * Drives NativePageActivity under Robolectric against a local FaceID server. The cases are a good
 * run, a missing name, a token refused for a wrong secret, no camera permission, and a verify with
 * a token that was never issued. The page works through background threads and main-looper posts,
 * so the tests idle the looper with UniHostExample.runUntil before asserting.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import faceid.FaceIdServer;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativePageActivityTest {
    private static FaceIdServer server;

    /** One FaceID stand-in for the run: the page reads its address once. */
    static synchronized FaceIdServer server() throws IOException {
        // Shared by every test class in the JVM; faceid.host must be set before the first page
        // reads it, so TestModuleTest calls this too.
        if (server == null) {
            // Port 0 makes the system pick a free port, which is read back through port().
            server = new FaceIdServer(0, "YOUR_API_KEY", "YOUR_API_SECRET");
            System.setProperty("faceid.host", "http://127.0.0.1:" + server.port());
        }
        return server;
    }

    private static NativePageActivity open(String idcardName, boolean camera) throws IOException {
        server();
        // Left ungranted, CAMERA stays denied and MegLiveManager reports code 4200.
        if (camera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent intent = new Intent().putExtra(NativePageActivity.IDCARD_NAME, idcardName)
                .putExtra(NativePageActivity.IDCARD_NUM, "110101199003074477");
        return Robolectric.buildActivity(NativePageActivity.class, intent).setup().get();
    }

    @Test
    public void verifiesNameAndNumber() throws Exception {
        NativePageActivity page = open("张三", true);
        UniHostExample.runUntil(page::isFinishing);
        // The page returns REQUEST_CODE as its result code, which TestModule does not check
        // anyway.
        assertEquals(TestModule.REQUEST_CODE, shadowOf(page).getResultCode());
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra(NativePageActivity.IS_VERIFY_SUCCESS, false));
        assertEquals("SUCCESS", shadowOf(page).getResultIntent().getStringExtra(NativePageActivity.MSG));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void missingNameSendsNoRequest() throws Exception {
        NativePageActivity page = open("", true);
        assertEquals("身份证或者姓名未填写", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getLastRequestedPermission()); // init(), which sends the request, never ran
    }

    @Test
    public void refusedTokenClosesThePage() throws Exception {
        // A wrong secret makes every HMAC mismatch, so checkSign answers get_biz_token with 403
        // INVALID_SIGN; finally restores the secret because the server is shared.
        server.secret = "ANOTHER_SECRET";
        try {
            NativePageActivity page = open("张三", true);
            UniHostExample.runUntil(page::isFinishing);
            assertTrue(page.isFinishing());
        } finally {
            server.secret = "YOUR_API_SECRET";
        }
        assertEquals("无法识别,请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noCameraShowsMappedMessage() throws Exception {
        NativePageActivity page = open("张三", false);
        UniHostExample.runUntil(page::isFinishing);
        assertTrue(page.isFinishing());
        assertEquals("没有打开相机的权限，请开启权限后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedVerifyReportsFailure() throws Exception {
        NativePageActivity page = open("张三", false);
        UniHostExample.runUntil(page::isFinishing);
        // With no camera the page has already finished after preDetect. This hand call makes it
        // send verify with a token the server never issued, which is answered with 400
        // BAD_ARGUMENTS.
        page.onDetectFinish("never-issued", 1000, "SUCCESS", "meglive-data");
        UniHostExample.runUntil(() -> shadowOf(page).getResultIntent() != null);
        assertFalse(shadowOf(page).getResultIntent().getBooleanExtra(NativePageActivity.IS_VERIFY_SUCCESS, true));
        assertEquals("无法识别,请重试", ShadowToast.getTextOfLatestToast());
    }
}
