/*
 * Adds nothing to its parent activity; all behaviour comes from AbsWXCallbackActivity.
 */
package uni.UNI99A80BA.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
