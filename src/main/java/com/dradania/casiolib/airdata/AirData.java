/*
 * Lists the kinds of air data with the key each is stored under, and decides which kinds a given
 * device type can use. It also parses comma-separated number strings into bytes and holds one
 * DstInfo per instance. init fills that DstInfo by loading the DST rule data and then the
 * leap-second data.
 */
package com.dradania.casiolib.airdata;

import android.content.Context;

import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.ArrayList;

/**
 * エアデータ クラス.
 */
public class AirData {

    /**
     * エアデータ種別情報.
     */
    public enum Type {
        /**
         * Every key except dstinfo and nordicblefirm also appears as a FakeType key.
         */
        DST_INFO("dstinfo"),
        LEAP_SECOND("leapsecond"),
        WATCH_SOFT("watchsoft"),
        MAP("map"),
        SONY_FIRM("sfirm"),
        CASIO_FIRM("casiofirm"),
        BLE_FIRM("blefirm"),
        SOTB_WATCH_SOFT("sotbwatchsoft"),
        NORDIC_BLE_FIRM("nordicblefirm"),
        STM_WATCH_SOFT("stmwatchsoft"),
        SWIM_FIRM("swimfirm");

        /** 保存用のキー. */
        private final String mPrefName;

        /** コンストラクタ. */
        Type(String aPrefName) {
            mPrefName = aPrefName;
        }

        /**
         * 保存用のキーを取得.
         *
         * @return 保存用のキー
         */
        public String getPrefName() {
            return mPrefName;
        }
    }

    /**
     * データ種別情報.
     */
    public static enum FakeType {
        /**
         * FakeType is finer-grained than Type: DST data is split into dstrule and dstid,
         * TZ_DST_TBL is added, and the Nordic BLE firmware becomes three keys for soft device,
         * boot loader and application.
         */
        DST_RULE("dstrule"),
        DST_ID("dstid"),
        LEAP_SECOND("leapsecond"),
        WATCH_SOFT("watchsoft"),
        MAP("map"),
        TZ_DST_TBL("tzdsttbl"),
        SONY_FIRM("sfirm"),
        CASIO_FIRM("casiofirm"),
        BLE_FIRM("blefirm"),
        SOTB_WATCH_SOFT("sotbwatchsoft"),
        NORDIC_BLE_FIRM_SOFT_DEVICE("nordicblefirmsoftdevice"),
        NORDIC_BLE_FIRM_BOOT_LOADER("nordicblefirmbootloader"),
        NORDIC_BLE_FIRM_APPLICATION("nordicblefirmapplication"),
        STM_WATCH_SOFT("stmwatchsoft"),
        SWIM_FIRM("swimfirm");

        /** ファイルキー. */
        private final String mPrefName;

        /** コンストラクタ. */
        FakeType(String aPrefName) {
            mPrefName = aPrefName;
        }

        /**
         * ファイルキーを取得.
         *
         * @return ファイルキー
         */
        public String getPrefName() {
            return mPrefName;
        }
    }

    /**
     * Splits on commas, decodes each trimmed element with Integer.decode and keeps only its low 8
     * bits, so decimal, 0x or # hex and leading-zero octal are accepted. A null value yields an
     * empty array, while a blank or non-numeric element throws NumberFormatException.
     */
    public static byte[] getBinaryFromValue(final String aVal) {
        if (aVal == null) {
            return new byte[]{};
        }
        ArrayList<Byte> bin = new ArrayList<Byte>();
        final String regex = ",";
        String[] strAry = aVal.split(regex, 0);
        for (String str : strAry) {
            int iVal = Integer.decode(str.trim());
            // For example, "0x1F, 255, 010" gives 31, -1 and 8, since 255 wraps to -1 and 010 is
            // read as octal.
            byte a = (byte) iVal;
            bin.add(Byte.valueOf(a));
        }
        int size = bin.size();
        byte[] ret = new byte[size];
        for (int i = 0; i < size; i++) {
            ret[i] = bin.get(i);
        }
        return ret;
    }

    /**
     * AirDataタイプとDEVICE_TYPEの関連を考慮して有効なAirDataかどうかを返します.
     *
     * @param aType
     *            AirDataタイプ
     * @param aDeviceType
     *            DEVICE_TYPE
     * @return DEVICE_TYPEで扱えるAirDataならtrue
     */
    public static boolean isEnableAirDataForDeviceType(
            final AirData.Type aType, final CasioLibUtil.DeviceType aDeviceType) {

        // SOTB_WATCH_SOFTかどうか
        if (aDeviceType.isUseSotbWatchSoft()) {
            // WATCH_SOFT and SOTB_WATCH_SOFT exclude each other: for any device type, only one of
            // the two can pass, chosen by isUseSotbWatchSoft.
            if (aType == AirData.Type.WATCH_SOFT) {
                return false;
            }
        } else {
            if (aType == AirData.Type.SOTB_WATCH_SOFT) {
                return false;
            }
        }

        // STM_WATCH_SOFTかどうか
        if (!aDeviceType.isUseStmWatchSoft() && aType == AirData.Type.STM_WATCH_SOFT) {
            // Each remaining check rejects one type only when its device flag is off, and none of
            // them tests DST_INFO, so DST_INFO passes for every non-null device type.
            return false;
        }

        // 閏秒を扱うかどうか
        if (!aDeviceType.isUseLeapSecond() && aType == AirData.Type.LEAP_SECOND) {
            return false;
        }

        // Mapを扱うかどうか
        if (!aDeviceType.isUseMap() && aType == AirData.Type.MAP) {
            return false;
        }

        // SonyWatchかどうか
        if (!aDeviceType.isUseSonyFirm() && aType == AirData.Type.SONY_FIRM) {
            return false;
        }

        // CasioWatchかどうか
        if (!aDeviceType.isUseCasioFirm() && aType == AirData.Type.CASIO_FIRM) {
            return false;
        }

        // BleFirmを扱うかどうか
        if (!aDeviceType.isUseBleFirmAirData() && aType == AirData.Type.BLE_FIRM) {
            return false;
        }

        // NordicBleFileかどうか
        if (!aDeviceType.isUseNordicBleFirmAirData() && aType == AirData.Type.NORDIC_BLE_FIRM) {
            return false;
        }

        // SwimFirmを扱うかどうか
        if (!aDeviceType.isUseSwimFirmAirData() && aType == Type.SWIM_FIRM) {
            return false;
        }

        return true;
    }

    /** タイムゾーン情報. */
    private final DstInfo mDstInfo = new DstInfo();

    /**
     * タイムゾーン情報を取得.
     *
     * @return タイムゾーン情報
     */
    public DstInfo getDstInfo() {
        return mDstInfo;
    }

    /**
     * Loads into the same DstInfo that getDstInfo returns, so callers see the loaded rule and
     * leap-second data through it.
     */
    public void init(final Context aContext) {
        mDstInfo.loadDstRuleData(aContext); // タイムゾーン(ルール)をロード
        mDstInfo.loadLeapSecondData(aContext); // 閏秒データをロード
    }
}
