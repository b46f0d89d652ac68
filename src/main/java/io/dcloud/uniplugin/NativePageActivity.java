/*
 * Runs a face-liveness check for a name and ID number passed in by the caller, then returns the
 * outcome to that caller through setResult. onCreate reads the two extras, and init signs requests
 * and asks the server for a biz token. The MegLiveManager then runs pre-detection and detection,
 * and reports back through the PreCallback and DetectCallback methods. After a detection with code
 * 1000, verify posts the captured data and finishes with IS_VERIFY_SUCCESS and MSG extras. The
 * shared sign string must be set in init before any request is made, because every request reuses
 * it.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uni.dcloud.io.uniplugin_module.R;

public class NativePageActivity extends Activity implements DetectCallback, PreCallback {

    /**
     * Button fields that are never bound or read in this class.
     */
    private Button bt_action_yy, bt_action_wy, bt_fmp_yy, bt_fmp_wy;
    /**
     * Singleton SDK handle, fetched in init and used by every callback. The callbacks must not
     * arrive before init has run.
     */
    private MegLiveManager megLiveManager;
    /**
     * Created in init and not cancelable, so the user cannot dismiss it while pre-detection runs.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Reference face image. It is only read, as the faceimg for the comparison-type-0 requests in
     * beginDetect.
     */
    private byte[] imageRef;
    /**
     * Empty until init computes it. Both getBizToken and verify send whatever value it holds when
     * they are called.
     */
    private String sign = "";
    private static final String apiKey = "YOUR_API_KEY";
    private static final String secret = "YOUR_API_SECRET";
    private static final int ACTION_YY = 1;
    private static final int ACTION_WY = 2;
    private static final int FMP_YY = 3;
    private static final int FMP_WY = 4;
    /**
     * Only read by beginDetect. It is never assigned here, so it keeps its default of 0.
     */
    private int buttonType;
    private static final String SIGN_VERSION = "hmac_sha1";
    private static final String LANGUAGE = "zh";
    /**
     * The JVM system property faceid.host overrides the default host. Both endpoint URLs below are
     * built from HOST once, at class load.
     */
    private static final String HOST = System.getProperty("faceid.host", "https://api.megvii.com");
    private static final String GET_BIZTOKEN_URL = HOST + "/faceid/v3/sdk/get_biz_token";
    private static final String VERIFY_URL = HOST + "/faceid/v3/sdk/verify";

    /**
     * Result-intent extra keys that the caller reads after the activity finishes.
     */
    public static final String IS_VERIFY_SUCCESS = "isVerifySuccess";
    public static final String MSG = "msg";
    /**
     * Request codes that onRequestPermissionsResult uses to tell the camera step from the storage
     * step in the permission chain.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private static final int EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE = 101;

    /**
     * Input extra keys. onCreate requires both values to be non-empty.
     */
    public static final String IDCARD_NAME = "idcardName";
    public static final String IDCARD_NUM = "idcardNum";

    /**
     * Not an override of onCreate, and not called in this class. It builds a single text view in
     * code. Tapping the view returns a fixed "respond" extra and finishes.
     */
    protected void onCreatexxxx(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFl = new FrameLayout(this);

        TextView contentTv = new TextView(this);
        contentTv.setTextColor(Color.BLACK);
        contentTv.setTextSize(30);
        contentTv.setText("点击我将返回 并携带参数返回xxxx");
        contentFl.addView(contentTv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 300));

        contentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent resultIntent = new Intent();
                resultIntent.putExtra("respond", "我是原生页面wwww");
                // TestModule.REQUEST_CODE is passed as the result code, so the caller must compare
                // against that same value.
                setResult(TestModule.REQUEST_CODE, resultIntent);

                finish();
            }
        });

        setContentView(contentFl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception from the layout or from reading the extras is only printed, and init still
        // runs. In that case the name and number may still be null.
        try {
            setContentView(R.layout.activity_winmax_main);
            idcardName = getIntent().getStringExtra(IDCARD_NAME);
            idcardNum = getIntent().getStringExtra(IDCARD_NUM);
            // TextUtils.isEmpty treats null and "" alike. A missing extra therefore ends the
            // activity before any permission or network request.
            if (TextUtils.isEmpty(idcardName) || TextUtils.isEmpty(idcardNum)) {
                showToast("身份证或者姓名未填写");
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        init();
    }

    private void showToast(String txt) {
        Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the app's own package name for setManifestPack, or null if the lookup throws.
     */
    private String packageName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private String idcardName;
    private String idcardNum;

    /**
     * The permission request only starts an asynchronous dialog. The token request below is sent
     * straight away and does not wait for the user to answer.
     */
    private void init() {
        requestCameraPerm();
        Log.d(getClass().getName(), "Thread:" + Thread.currentThread().getName());

        megLiveManager = MegLiveManager.getInstance();
        megLiveManager.setManifestPack(this, packageName());

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        // The start and expiry are in seconds. 200*60*60 ms adds 720 s, so a clock at 5,000,000 ms
        // gives start 5000 and expiry 5720. The two separate clock reads may differ by a few
        // milliseconds.
        sign = GenerateSign.appSign(apiKey, secret, System.currentTimeMillis() / 1000,
                (System.currentTimeMillis() + 200 * 60 * 60) / 1000);

        getBizToken("meglive", 1, idcardName,
                idcardNum, "",null);
    }

    /**
     * Chains camera permission, then storage permission, then beginDetect. Before Android M no
     * runtime request exists, so it goes straight to beginDetect.
     */
    private void requestCameraPerm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                requestWriteExternalPerm();
            }
        }else{
            beginDetect(buttonType);
        }

    }

    /**
     * Asks only when running on M or later and the permission is missing. When the permission is
     * already granted this does nothing, so beginDetect is not reached along this path.
     */
    private void requestWriteExternalPerm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE);
        }
    }

    /**
     * Maps the four type constants to liveness type and comparison type. Type 1 sends fixed name
     * and number strings. Type 0 sends a random UUID code and imageRef. Any other value, such as
     * 0, sends no request.
     */
    private void beginDetect(int buttonType) {
        if (buttonType == ACTION_YY) {
            getBizToken("meglive", 1, "xxx",
                    "xx", "", null);
        } else if (buttonType == ACTION_WY) {
            getBizToken("meglive", 0, "",
                    "", UUID.randomUUID().toString(), imageRef);
        } else if (buttonType == FMP_YY) {
            getBizToken("still", 1, "XXX",
                    "xxxxxxxxxxxxxxxx", "", null);
        } else if (buttonType == FMP_WY)
        {
            getBizToken("still", 0, "",
                    "", UUID.randomUUID().toString(), imageRef);
        }
    }


    /**
     * Encodes lossless PNG bytes. The quality argument of 100 has no effect for PNG.
     */
    private static byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bmpStream);
        return bmpStream.toByteArray();

    }

    /**
     * Posts the signed token request. In the calls here, comparisonType 1 carries a name and
     * number with an empty code and a null image, while 0 carries a code and an image with empty
     * name and number.
     */
    private void getBizToken(String livenessType, int comparisonType,
                             String idcardName, String idcardNum, String idcardCode,
                             byte[] faceimg) {
        HttpRequestManager.getInstance().getBizToken(
                this,
                GET_BIZTOKEN_URL,
                sign,
                SIGN_VERSION,
                livenessType,
                comparisonType,
                idcardName,
                idcardNum,
                idcardCode,
                faceimg,
                new HttpRequestCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // optString yields "" when the key is absent, so preDetect still runs,
                            // with an empty token. Only a response that is not valid JSON reaches
                            // the catch.
                            String bizToken = json.optString("biz_token");
                            // Passes this activity as the PreCallback, so onPreStart and
                            // onPreFinish follow.
                            megLiveManager.preDetect(NativePageActivity.this, bizToken, LANGUAGE, HOST, NativePageActivity.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The activity stays open after this toast, unlike on HTTP failure.
                            showToast("请输入正确的姓名和身份证");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, byte[] error) {
                        Log.e("onFailure", "statusCode=" + statusCode + ",responseBody" + new String(error));

                        showToast("无法识别,请重试");
                        finish();
                    }
                }
        );
    }

    @Override
    public void onDetectFinish(final String bizToken, int errorCode, String message, String data) {
        // msgMap is rebuilt on every call. A message that is not in it yields null.
        String codeMsg = msgMap().get(message);
        if (errorCode == 1000) {
            // Code 1000 counts as success here, as it does in onPreFinish. The data string's bytes
            // are sent as the image to verify.
            verify(bizToken, data.getBytes());
        } else {
            showToast(codeMsg);
            finish();
        }
    }

    @Override
    public void onPreStart() {
        progressDialogShow();
    }

    @Override
    public void onPreFinish(String bizToken, int errorCode, String message) {
        progressDialogDismiss();
        String codeMsg = msgMap().get(message);
        if (errorCode == 1000) {
            // Detection starts only after a successful pre-detection, with vertical detection type
            // 0.
            megLiveManager.setVerticalDetectionType(0);
            megLiveManager.startDetect(this);
        } else {
            showToast(codeMsg);
            finish();
        }
    }

    /**
     * Ends the activity on both outcomes. Any HTTP success is reported as IS_VERIFY_SUCCESS true,
     * whatever result code the body holds.
     */
    private void verify(String bizToken, byte[] image) {
        HttpRequestManager.getInstance().verify(this, VERIFY_URL, sign, SIGN_VERSION, bizToken, image,
                new HttpRequestCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        Log.w("result", response);

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(IS_VERIFY_SUCCESS, true);
                        // MSG gets the server's result_message, or the fixed fallback text when
                        // the body cannot be parsed.
                        resultIntent.putExtra(MSG, jsonToObj(response));
                        setResult(TestModule.REQUEST_CODE, resultIntent);

                        finish();

                    }

                    @Override
                    public void onFailure(int statusCode, byte[] error) {
                        Log.w("result", new String(error));

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(IS_VERIFY_SUCCESS, false);
                        // No MSG extra is set on failure, so the caller only gets the false flag.
                        setResult(TestModule.REQUEST_CODE, resultIntent);

                        showToast("无法识别,请重试");
                        finish();
                    }
                }
        );
    }

    /**
     * Logs result_code and returns result_message. getString throws when either key is missing,
     * which leads to the fallback text.
     */
    private String jsonToObj(String obj) {
        try {
            JSONObject jo = new JSONObject(obj);
            String result_code = jo.getString("result_code");
            Log.w("result_code", result_code);
            String result_message = jo.getString("result_message");
            Log.w("result_message", result_message);
            return result_message;
        } catch (JSONException e) {
            e.printStackTrace();
            return "无法解析人脸识别系统返回信息！";
        }
    }

    /**
     * Both dialog helpers post to the UI thread, so they can be called from any thread. The null
     * check covers calls made before init creates the dialog.
     */
    private void progressDialogDismiss() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.show();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty grantResults after a cancelled request, stops the chain silently,
        // so neither the next request nor beginDetect runs.
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestWriteExternalPerm();
                }
                break;
            case EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE:
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    beginDetect(buttonType);
                }
                break;
        }
    }


    /**
     * Translates SDK and server message codes into user-facing text for the toasts. Codes missing
     * from the map produce a null lookup.
     */
    private static Map<String, String> msgMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("SUCCESS", "人脸识别成功！");
        map.put("PASS_LIVING_NOT_THE_SAME", "待比对照片与参考照片比对结果不是同一个人");
        map.put("NO_ID_CARD_NUMBER", "无此身份证号");
        map.put("ID_NUMBER_NAME_NOT_MATCH", "身份证号，姓名不匹配");
        map.put("NO_FACE_FOUND", "参考照片中找不到人脸");
        map.put("NO_ID_PHOTO", "无法获取参考照片");
        map.put("PHOTO_FORMAT_ERROR", "参考照片格式错误");
        map.put("DATA_SOURCE_ERROR", "其他参考照片错误");
        map.put("FAIL_LIVING_FACE_ATTACK", "未经过活体判断，可能的原因：是假脸攻击");
        map.put("VIDEO_LACK_FRAMES", "获取到的活体数据故障，请换一台手机重试");
        map.put("FAIL_EYES_CLOSE_DETECTION", "未通过闭眼检测，活体失败");
        map.put("BIZ_TOKEN_DENIED", "传入的 biz_token 不符合要求");
        map.put("AUTHENTICATION_FAIL", "鉴权失败");
        map.put("MOBILE_PHONE_NOT_SUPPORT", "手机在不支持列表里");
        map.put("SDK_TOO_OLD", "SDK版本过旧，已经不被支持");
        map.put("MOBILE_PHONE_NO_AUTHORITY", "没有权限（运动传感器、存储、相机）");
        map.put("USER_CANCELLATION", "用户活体失败，可能原因：用户取消了");
        map.put("USER_TIMEOUT", "用户活体失败，可能原因：验证过程超时");
        map.put("VERIFICATION_FAILURE", "用户活体失败，可能原因：验证失败");
        map.put("UNDETECTED_FACE", "用户活体失败，可能原因：未检测到人脸");
        map.put("ACTION_ERROR", "用户活体失败，可能原因：用户动作错误");
        map.put("API_KEY_BE_DISCONTINUED", "api_key被停用");
        map.put("IP_NOT_ALLOWED", "不允许访问的IP");
        map.put("NON_ENTERPRISE_CERTIFICATION", "客户未进行企业认证");
        map.put("BALANCE_NOT_ENOUGH", "余额不足");
        map.put("MORE_RETRY_TIMES", "获取服务器配置时超过重试次数");
        map.put("ACCOUNT_DISCONTINUED", "用户帐号已停用");
        map.put("EXPIRED_SIGN", "签名过期");
        map.put("INVALID_SIGN", "无效的签名");
        map.put("REPLAY_ATTACK", "重放攻击，单次有效的签名被多次使用");
        map.put("USER_CANCEL", "用户取消");
        map.put("NO_CAMERA_PERMISSION", "没有打开相机的权限，请开启权限后重试");
        map.put("ILLEGAL_PARAMETER", "传入参数不合法");
        map.put("DEVICE_NOT_SUPPORT", "无法启动相机，请确认摄像头功能完好");
        map.put("INVALID_BUNDLE_ID", "信息验证失败，请重启程序或设备后重试");
        map.put("NETWORK_ERROR", "连不上互联网，请连接上互联网后重试");
        map.put("FACE_INIT_FAIL", "无法启动人脸识别，请稍后重试");
        map.put("LIVENESS_DETECT_FAILED", "活体检测不通过");
        map.put("NO_SENSOR_PERMISSION", "无法读取运动数据的权限，请开启权限后重试");
        map.put("INIT_FAILED", "初始化失败");
        map.put("LIVING_NOT_START", "活体验证没有开始");
        map.put("LIVING_IN_PROGRESS", "正在进行验证");
        map.put("LIVING_OVERTIME", "操作超时，由于用户在长时间没有进行操作");
        map.put("REQUEST_FREQUENTLY", "同一台设备同时存在多次调用时，第一次调用正常运行，其他次调用返回此类错误。");
        map.put("LIVENESS_FAILURE", "活体失败");
        map.put("NOT_ADD_RESOURCE", "未添加资源包");
        map.put("NO_WRITE_EXTERNAL_STORAGE_PERMISSION", "没有读取写SD卡的权限");
        map.put("ERROR_UNKNOWN", "未知错误");
        map.put("LIVENESS_TIME_OUT", "操作超时，由于用户在长时间没有进行操作");
        return map;
    }

}
