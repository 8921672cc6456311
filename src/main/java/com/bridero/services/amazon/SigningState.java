package com.bridero.services.amazon;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The keys and the HMAC-SHA256 instance AmazonRequestSigner signs one request URL with. */
final class SigningState {
    String host;
    String accessKeyId;
    String secretKey;
    SecretKeySpec keySpec;
    Mac mac;

    /** The Base64 HMAC-SHA256 of the string to sign. */
    String sign(String toSign) {
        byte[] raw = mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(raw, Base64.NO_WRAP);
    }

    /** The sorted parameters as key=value pairs joined by '&', both sides encoded. */
    static String canonicalize(SortedMap<String, String> params) {
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (buffer.length() > 0) {
                buffer.append('&');
            }
            buffer.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return buffer.toString();
    }

    /** RFC 3986 percent-encoding, as the signature version 2 wants it. */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
