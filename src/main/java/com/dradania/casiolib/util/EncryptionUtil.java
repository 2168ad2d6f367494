/*
 * Reorders a string's characters under a key. getIntFromKey hashes the key into an int, and each
 * set bit of that int moves one character. encrypt walks the bits from lowest to highest, moving
 * the character at bit index mod length to the end. decrypt walks the bits from highest to lowest,
 * moving the last character back to that position, which undoes the encrypt steps in reverse.
 * Characters are only moved, never changed, so the output has the same length and the same
 * characters as the input. main runs a round trip from command-line arguments.
 */
package com.dradania.casiolib.util;

import java.io.UnsupportedEncodingException;

public class EncryptionUtil {

    /**
     * 暗号化
     *
     * @param targetString 暗号化対象文字列
     * @param keyString    暗号化キー
     * @return 暗号化文字列
     */
    public static String encrypt(String targetString, String keyString) {
        // Null and empty strings are returned as is, which also keeps the later "% len" from
        // dividing by zero.
        if (targetString == null || targetString.isEmpty()) {
            return targetString;
        }
        int len = targetString.length();
        // キー設定
        int key = getIntFromKey(keyString);
        // For example, with key bits 101 and "ABCD": bit 0 moves 'A' to the end, giving "BCDA".
        // Bit 1 is clear. Bit 2 moves the character at position 2, 'D', to the end, giving "BCAD".
        int shifter = 0;
        // The unsigned shift fills with zeros, so even a negative key ends after at most 32 steps;
        // shifter always equals the bit index mod len.
        while (key != 0) {
            // キーの値が奇数の場合、暗号化する。
            if ((key & 1) != 0) {
                StringBuilder encrypted = new StringBuilder(len);
                // シフト位置までを追加
                encrypted.append(targetString.substring(0, shifter));
                // シフト位置の文字を最後に移動させる。
                if (shifter < len) {
                    encrypted.append(targetString.substring(shifter + 1));
                }
                encrypted.append(targetString.substring(shifter, shifter + 1));
                targetString = encrypted.toString();
            }
            // 暗号用キーを右ビットシフトする。
            key = key >>> 1;
            // シフト位置をインクリメント（文字列の長さでラップアラウンド）
            shifter = (shifter + 1) % len;
        }
        return targetString;
    }

    /**
     * 複合化
     *
     * @param encryptedString 暗号化文字列
     * @param keyString       暗号化キー
     * @return 複合化文字列
     */
    public static String decrypt(String encryptedString, String keyString) {
        if (encryptedString == null) {
            return null;
        }
        int len = encryptedString.length();
        // An empty string is returned early so "i % len" below never divides by zero.
        if (len == 0) {
            return encryptedString;
        }
        int key = getIntFromKey(keyString);
        String decrypted = encryptedString;
        int shifter;
        // Visits all 32 bits from highest to lowest, so the moves are undone in the reverse of the
        // order encrypt made them.
        for (int i = Integer.SIZE - 1; i >= 0; i--) {
            // キーの対象ビットが「１」の場合、複合化する。
            if ((key & (1 << i)) != 0) {
                // シフト位置
                shifter = i % len;
                StringBuilder builder = new StringBuilder(len);
                // 末尾の文字をシフト位置に移動させる。
                builder.append(decrypted.substring(0, shifter));
                builder.append(decrypted.substring(len - 1));
                if (shifter < len) {
                    builder.append(decrypted.substring(shifter, len - 1));
                }
                decrypted = builder.toString();
            }
        }
        return decrypted;
    }

    /**
     * String→Int　変換
     *
     * @param keyString 暗号化キー
     * @return keyString変換後の値
     */
    private static int getIntFromKey(String keyString) {
        try {
            byte[] bytes = keyString.getBytes("UTF-8");
            // Starts at 13, then for each UTF-8 byte adds the signed byte and multiplies by 17,
            // wrapping on overflow. Key "A" (65) gives (13+65)*17 = 1326. A null key throws
            // NullPointerException from getBytes.
            int key = 13;
            for (byte b : bytes) {
                key += b;
                // key * 17
                key = (key << 4) + key;
            }
            return key;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        // Needs exactly two arguments, the text and the key; otherwise it prints usage text
        // instead.
        if ((args != null) && (args.length == 2)) {
            String encrypted = encrypt(args[0], args[1]);
            System.out.println("暗号化文字：" + encrypted);
            System.out.println("複合化文字：" + decrypt(encrypted, args[1]));
        } else {
            System.out.println("２つの引数が必要です。");
            System.out.println("  第１引数：暗号化する文字列");
            System.out.println("  第２引数：暗号化キー");
        }
    }
}
