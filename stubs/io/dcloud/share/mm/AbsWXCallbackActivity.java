// Stand-in for the uni-app runtime's WeChat callback base (a sign-in/share service, not rebuilt):
// it takes the callback intent and finishes.
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
