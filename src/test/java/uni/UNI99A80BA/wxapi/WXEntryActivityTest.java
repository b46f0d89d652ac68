/*
 * Checks that the manifest resolves uni.UNI99A80BA.wxapi.WXEntryActivity by that exact package and
 * class name, and that the activity has finished right after create().
 */
package uni.UNI99A80BA.wxapi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatCallbackStartsTheEntry() {
        Intent intent = new Intent().setClassName("uni.UNI99A80BA", "uni.UNI99A80BA.wxapi.WXEntryActivity");
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        // Only create() runs here, so the finish must happen in onCreate.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).create().get().isFinishing());
    }
}
