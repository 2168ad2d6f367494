/*
 * Static wrappers: decrypt passes its string to AWSDataConverter.a and encrypt passes it to
 * AWSDataConverter.b, returning their result.
 */
package com.dradania.casiolib.util;

import jp.co.casio.awsdataconverter.AWSDataConverter;

public class AWSEncryptionUtil {
    private AWSEncryptionUtil() {}

    public static String decrypt(String src) {
        return AWSDataConverter.a(src);
    }

    public static String encrypt(String src) {
        return AWSDataConverter.b(src);
    }
}
