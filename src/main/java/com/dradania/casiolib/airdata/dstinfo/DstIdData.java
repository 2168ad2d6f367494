/*
 * Turns a hex dump text file, where each line is an address token followed by space-separated hex
 * bytes, into one flat byte array. It also records where the data of the line whose address equals
 * the device's conversion address starts. The file name comes from DstIdSetting, and the preset
 * flag from DstIdVersion chooses between assets and the download directory. getDstIdFromTzLibDstId
 * reads one byte at an offset from that recorded start.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** タイムゾーンIDデータ定義クラス */
public final class DstIdData {

    // タイムゾーンライブラリのDstIdの変換アドレス(機種別)
    public static final String TZ_LIB_DST_ID_CONVERT_ADDRESS_QW5501 = "71260";
    public static final String TZ_LIB_DST_ID_CONVERT_ADDRESS_QW5713 = "71280";

    /** DSTのデータ列 */
    private final byte[] mData;

    /** 変換アドレス行の先頭データのインデックス(見つからなければ-1) */
    private final int mTzLibDstIdConvertStartIndex;

    // >> ---------- コンストラクタ --------------------
    private DstIdData(final byte[] data, final int tzLibDstIdConvertStartIndex) {
        mData = data;
        mTzLibDstIdConvertStartIndex = tzLibDstIdConvertStartIndex;
    }

    /**
     * Version, then setting, then file: a null at any step gives null.
     */
    public static DstIdData load(final Context context, final CasioLibUtil.DeviceType deviceType) {
        // バージョン情報の取得
        DstIdVersion version = DstIdVersion.load(context, deviceType);
        if (version == null) {
            return null;
        }

        // DstSettingの取得
        DstIdSetting dstSetting = DstIdSetting.load(context, version.isUsePreset(), deviceType);
        if (dstSetting == null) {
            return null;
        }

        return load(context, version.isUsePreset(), deviceType, dstSetting.getFileName());
    }

    public static DstIdData load(final Context context, final boolean isUsePreset, final CasioLibUtil.DeviceType deviceType, final String fileName) {
        DstIdData dstIdData = null;
        FileReader fileReader = null;
        try {
            File filePath = AirDataConfig.DstInfoFiles.DstId.getLocalDir(context, isUsePreset, deviceType);
            File file = new File(filePath, fileName);
            if (isUsePreset) {
                // アセットデータから読み込む
                fileReader = FileReader.createFromAssets(context, file.getPath());
            } else {
                // ダウンロードデータからファイル存在チェック
                if (file.exists()) {
                    fileReader = FileReader.createFromFile(file);
                }
            }

            if (fileReader != null) dstIdData = load(fileReader, deviceType);
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (fileReader != null) fileReader.close();
        }

        return dstIdData;
    }

    /**
     * Returns null when a token is not hex or no bytes were read.
     */
    private static DstIdData load(FileReader fixedDataReader, final CasioLibUtil.DeviceType deviceType) throws IOException {
        List<Byte> data = null;
        int tzLibDstIdConvertStartIndex = -1;
        String line = null;
        final String tzLibDstIdConvertAddress = deviceType.getTzLibDstIdConvertAddress();
        try {
            data = new ArrayList<Byte>();
            while (true) {
                line = fixedDataReader.readLine();
                if (line == null) break;

                String[] hexes = line.split(" ");
                // The first token is an address and adds no byte, so the recorded index is the
                // count of bytes on earlier lines: after two lines of 16 bytes it is 32. If the
                // address appears again, the later line wins.
                if (hexes.length > 0 && tzLibDstIdConvertAddress.equals(hexes[0])) {
                    // tzLibDstIdConvertAddressの行を検出
                    tzLibDstIdConvertStartIndex = data.size();
                }
                for (int i = 1; i < hexes.length; ++i) {
                    // The cast keeps the low 8 bits: "FF" parses to 255 and is stored as -1. An
                    // empty token, as from two spaces in a row, fails parsing and makes the whole
                    // load null.
                    byte d = (byte) Integer.parseInt(hexes[i], 16);
                    data.add(d);
                }
            }
        } catch (NumberFormatException e) {
            Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
            data = null;
        }

        if (data == null || data.isEmpty() ){
            return null;
        }

        // Unboxes the list into a plain array.
        byte[] dataBuf = new byte[data.size()];
        for (int i = 0; i < data.size(); ++i) {
            dataBuf[i] = data.get(i);
        }

        return new DstIdData(dataBuf, tzLibDstIdConvertStartIndex);
    }


    /** タイムゾーンライブラリのDstId から 製品のDstId(DstId) を取得します。
     * @param tzLibDstId タイムゾーンライブラリのDstId
     * @return DstId(データ定義の1バイトを符号付きで返します。範囲外・未対応の場合は0を返します)
     */
    public int getDstIdFromTzLibDstId(final int tzLibDstId) {
        if (mTzLibDstIdConvertStartIndex < 0) {
            // マスタ記述にアドレスが見つからなかった場合
            Log.d(Log.Tag.OTHER, "DstIdData getDstIdFromTzLibDstId() unsupported.");
            return 0;
        }

        // 変換対象となるバイトは0～0xff
        // IDが0x80～0xff は-128～-1
        int index = mTzLibDstIdConvertStartIndex + tzLibDstId;
        if ((index >= 0) && (mData.length > index)) {
            return (int) mData[index];
        } else {
            return 0;
        }
    }

    // >> ---------- 他クラスへの提供 ----------
    /**
     * DSTデータ定義のバイト列を取得します。
     */
    public byte[] getData() {
        // Returns the held array itself, so changes a caller makes are seen by this object.
        return mData;
    }
}
