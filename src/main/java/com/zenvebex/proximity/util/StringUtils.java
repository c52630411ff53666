package com.zenvebex.proximity.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * HMAC-SHA256 of the UTF-8 bytes of data, keyed with the UTF-8 bytes of key, as lower-case
     * hex. Null if the digest cannot be made.
     */
    public static String hmacSha256(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.e("Cannot compute HMAC-SHA256", e);
            return null;
        }
    }

    /**
     * "k1=v1&k2=v2", each key and value URL-encoded as UTF-8, in the map's iteration order.
     */
    public static String buildQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(urlEncode(entry.getKey())).append('=');
            if (entry.getValue() != null) {
                sb.append(urlEncode(entry.getValue()));
            }
        }
        return sb.toString();
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the whole stream as text in the given charset. The stream is left open.
     */
    public static String fromInputStream(InputStream inputStream, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString(charset);
    }
}
