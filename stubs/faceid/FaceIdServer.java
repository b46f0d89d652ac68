// Stand-in for the FaceID web API, which can't be had here: JDK only, started with
// `java stubs/faceid/FaceIdServer.java <port> <api_key> <api_secret>`. It checks signs and arguments
// for real and issues single-use biz tokens; it compares no faces, so every verify that passes succeeds.
package faceid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FaceIdServer implements HttpHandler {
    private final String apiKey;
    public volatile String secret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public FaceIdServer(int port, String apiKey, String secret) throws IOException {
        this.apiKey = apiKey;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/faceid/v3/sdk/get_biz_token", this);
        server.createContext("/faceid/v3/sdk/verify", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        FaceIdServer server = new FaceIdServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("FaceID stand-in on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void handle(HttpExchange exchange) throws IOException {
        long start = System.currentTimeMillis();
        int status = 200;
        String body;
        try {
            Map<String, byte[]> form = parse(exchange);
            checkSign(form);
            body = exchange.getHttpContext().getPath().endsWith("verify") ? verify(form) : bizToken(form);
            body = "{\"request_id\":\"" + UUID.randomUUID() + "\",\"time_used\":"
                    + (System.currentTimeMillis() - start) + "," + body + "}";
        } catch (SecurityException | IllegalArgumentException e) {
            status = e instanceof SecurityException ? 403 : 400;
            // Error bodies carry only an error key, with no request_id or time_used, unlike the
            // FaceID web API, which puts request_id and time_used beside its error_message field.
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String bizToken(Map<String, byte[]> form) {
        if (!text(form, "liveness_type").matches("meglive|still")) {
            throw new IllegalArgumentException("BAD_ARGUMENTS: liveness_type");
        }
        String comparison = text(form, "comparison_type");
        String[] needed = comparison.equals("1") ? new String[]{"idcard_name", "idcard_number"}
                : comparison.equals("0") ? new String[]{"uuid", "image_ref1"} : new String[]{"comparison_type"};
        for (String name : needed) {
            if (text(form, name).isEmpty()) {
                throw new IllegalArgumentException("MISSING_ARGUMENTS: " + name);
            }
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return "\"biz_token\":\"" + token + "\"";
    }

    private String verify(Map<String, byte[]> form) {
        if (text(form, "meglive_data").isEmpty()) {
            throw new IllegalArgumentException("MISSING_ARGUMENTS: meglive_data");
        }
        if (!tokens.remove(text(form, "biz_token"))) {
            throw new IllegalArgumentException("BAD_ARGUMENTS: biz_token");
        }
        return "\"result_code\":1000,\"result_message\":\"SUCCESS\"";
    }

    /** sign = Base64(HMAC-SHA1(raw, secret) + raw), raw = a=api_key&b=expire_time&c=current_time&d=random. */
    private void checkSign(Map<String, byte[]> form) {
        String error = "INVALID_SIGN";
        try {
            byte[] sign = Base64.getDecoder().decode(text(form, "sign"));
            byte[] raw = Arrays.copyOfRange(sign, 20, sign.length);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            Matcher fields = Pattern.compile("a=(.*)&b=(\\d+)&c=\\d+&d=\\d+").matcher(new String(raw, StandardCharsets.UTF_8));
            if (text(form, "sign_version").equals("hmac_sha1")
                    && MessageDigest.isEqual(mac.doFinal(raw), Arrays.copyOf(sign, 20)) && fields.matches()) {
                error = !apiKey.equals(fields.group(1)) ? "AUTHENTICATION_FAIL"
                        : Long.parseLong(fields.group(2)) < System.currentTimeMillis() / 1000 ? "EXPIRED_SIGN" : null;
            }
        } catch (Exception e) {
            // not Base64, too short or not in the raw format: stays INVALID_SIGN
        }
        if (error != null) {
            throw new SecurityException(error);
        }
    }

    private static Map<String, byte[]> parse(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=(\\S+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            throw new IllegalArgumentException("BAD_ARGUMENTS: not multipart/form-data");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> form = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head > 0 && name.find() && name.start() < head) {
                form.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return form;
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }
}
