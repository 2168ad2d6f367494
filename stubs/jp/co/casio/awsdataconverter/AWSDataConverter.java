package jp.co.casio.awsdataconverter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the watch maker's AWSDataConverter library (not served by any registry): a
 * reversible conversion of a string, here UTF-8 bytes in URL-safe Base64 without padding.
 * b converts, a converts back.
 */
public final class AWSDataConverter {

    private AWSDataConverter() {
    }

    /** Converts back what b produced. */
    public static String a(String src) {
        return new String(Base64.getUrlDecoder().decode(src), StandardCharsets.UTF_8);
    }

    /** Converts a string; a(b(s)) gives s. */
    public static String b(String src) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(src.getBytes(StandardCharsets.UTF_8));
    }
}
