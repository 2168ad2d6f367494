package com.dradania.casiolib.ble.common;

/**
 * BLE のデータ変換ユーティリティ
 */
public final class BleUtil {

    private BleUtil() {
    }

    /**
     * BCD 値を整数にします。例: 0x25 は 25
     */
    public static int toIntFromBCD(byte aValue) {
        return ((aValue >> 4) & 0x0F) * 10 + (aValue & 0x0F);
    }

    /**
     * 0 から 99 の整数を BCD 値にします。例: 25 は 0x25
     */
    public static byte toBCDFromInt(int aValue) {
        return (byte) (((aValue / 10) % 10) << 4 | (aValue % 10));
    }
}
