/*
 * Sends the FaceID token and verify calls as hand-built multipart/form-data POSTs. Each call
 * starts its own thread, which writes the form, reads the whole reply into memory and then posts
 * the outcome to the context's main looper. The callback therefore always runs later, on the main
 * thread. The shared instance keeps no state between calls.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/** Multipart POSTs to the FaceID web API, off the main thread; callbacks run on the main thread. */
public class HttpRequestManager {
    private static final HttpRequestManager instance = new HttpRequestManager();

    public static HttpRequestManager getInstance() {
        return instance;
    }

    public void getBizToken(Context context, String url, String sign, String signVersion, String livenessType,
                            int comparisonType, String idcardName, String idcardNum, String uuid,
                            byte[] imageRef, HttpRequestCallBack callBack) {
        post(context, url, callBack, "sign", sign, "sign_version", signVersion, "liveness_type", livenessType,
                "comparison_type", comparisonType, "idcard_name", idcardName, "idcard_number", idcardNum,
                "uuid", uuid, "image_ref1", imageRef);
    }

    public void verify(Context context, String url, String sign, String signVersion, String bizToken,
                       byte[] megliveData, HttpRequestCallBack callBack) {
        post(context, url, callBack, "sign", sign, "sign_version", signVersion, "biz_token", bizToken,
                "meglive_data", megliveData);
    }

    /** params: form field names, each followed by its value; a byte[] goes as a file, a null is left out. */
    private void post(final Context context, final String url, final HttpRequestCallBack callBack,
                      final Object... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 if the request fails before a status is read; onFailure then gets -1
                // together with the exception text.
                int statusCode = -1;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try {
                    String boundary = UUID.randomUUID().toString();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    OutputStream out = connection.getOutputStream();
                    // params must hold name/value pairs; an odd count throws
                    // ArrayIndexOutOfBoundsException outside the IOException catch, and no
                    // callback follows.
                    for (int i = 0; i < params.length; i += 2) {
                        Object value = params[i + 1];
                        if (value == null) {
                            continue;
                        }
                        boolean file = value instanceof byte[];
                        // For a field named sign this writes --boundary, then Content-Disposition:
                        // form-data; name="sign" and a blank line. A byte[] value also gets
                        // filename set to its own name, so it goes as a file part.
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + params[i]
                                + (file ? "\"; filename=\"" + params[i] : "") + "\"\r\n\r\n").getBytes("UTF-8"));
                        out.write(file ? (byte[]) value : String.valueOf(value).getBytes("UTF-8"));
                        out.write("\r\n".getBytes());
                    }
                    out.write(("--" + boundary + "--\r\n").getBytes());
                    statusCode = connection.getResponseCode();
                    // Non-200 replies come from the error stream, which can be null; the null
                    // check then leaves the body empty.
                    InputStream in = statusCode == 200 ? connection.getInputStream() : connection.getErrorStream();
                    for (int b; in != null && (b = in.read()) != -1; ) {
                        body.write(b);
                    }
                } catch (IOException e) {
                    // The exception text becomes the body; statusCode keeps -1, or keeps the real
                    // code if only reading the reply failed.
                    byte[] error = String.valueOf(e).getBytes();
                    body.write(error, 0, error.length);
                }
                final int code = statusCode;
                final byte[] response = body.toByteArray();
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 200) {
                            // new String(byte[]) decodes with the platform default charset.
                            callBack.onSuccess(new String(response));
                        } else {
                            callBack.onFailure(code, response);
                        }
                    }
                });
            }
        }).start();
    }
}
