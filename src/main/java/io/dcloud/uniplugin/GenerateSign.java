/*
 * Builds the sign field for the FaceID requests; the random d part makes each call's result differ
 * even when the times are equal.
 */
package io.dcloud.uniplugin;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GenerateSign {

    /** The FaceID sign: Base64 of HMAC-SHA1(raw, secret) followed by raw. */
    public static String appSign(String apiKey, String secret, long currentTime, long expireTime) {
        try {
            // nextInt(Integer.MAX_VALUE) gives 0 to 2147483646 and is never negative, so d stays
            // digits only, as the server's pattern needs.
            int random = new Random().nextInt(Integer.MAX_VALUE);
            byte[] raw = ("a=" + apiKey + "&b=" + expireTime + "&c=" + currentTime + "&d=" + random).getBytes("UTF-8");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
            ByteArrayOutputStream sign = new ByteArrayOutputStream();
            // The 20-byte HMAC must come before the raw bytes, because the receiving side splits
            // the decoded sign at byte 20.
            sign.write(mac.doFinal(raw));
            sign.write(raw);
            return Base64.encodeToString(sign.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
