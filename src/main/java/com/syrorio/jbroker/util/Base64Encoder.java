package com.syrorio.jbroker.util;

/**
 * Base64 (RFC 2045 alphabet, no line breaks), as used for HTTP Basic credentials.
 */
public final class Base64Encoder {

    public static String encode(byte[] bytes) {
        // The basic encoder pads with '=' and never inserts line breaks.
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
