/*
 * Holds the static helpers that a watch-companion library shares. The DeviceType table turns an
 * advertised watch name into a model group and answers per-model feature and file-ID questions.
 * Text helpers map names to code points a watch display can show and cut them to a UTF-8 byte
 * budget, and contact lookups feed them. Other helpers post notifications, start the GATT service,
 * handle phone-model quirks, and work with bytes, files, hashes and AES. Callers usually resolve a
 * DeviceType once with getDeviceType and pass it to the feature checks and to
 * getDisplayStringFromContactId. Shared state is only immutable tables built in static blocks,
 * plus reads of GattClientService.mIsForeground, CasioLib's config and lifecycle callbacks, and
 * CasioLibPrefs.
 */
package com.dradania.casiolib.util;


import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.LocaleList;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.PendingIntentCompat;
import androidx.core.content.ContextCompat;

import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class CasioLibUtil {

    /**
     * Holds the four name columns that getContactData reads from one structured-name row. Any
     * field may be null when the contact leaves that column empty, and values are read and written
     * only through the static accessors that take the instance.
     */
    public static class ContactData {
        private String mFamilyName;
        private String mGivenName;
        private String mPhoneticFamilyName;
        private String mPhoneticGivenName;

        /**
         * Private, so instances come only from code inside CasioLibUtil; getContactData creates
         * one only after the cursor has a matching row and the column indices are resolved.
         */
        private ContactData() {
        }

        /**
         * The static getters and setters take the instance as an argument instead of acting on
         * this, so passing a null instance throws NullPointerException rather than returning null.
         */
        public static String getFamilyName(ContactData data) {
            return data.mFamilyName;
        }

        public static String getGivenName(ContactData data) {
            return data.mGivenName;
        }

        public static String getPhoneticFamilyName(ContactData data) {
            return data.mPhoneticFamilyName;
        }

        public static String getPhoneticGivenName(ContactData data) {
            return data.mPhoneticGivenName;
        }

        public static void setFamilyName(ContactData data, String familyName) {
            data.mFamilyName = familyName;
        }

        public static void setGivenName(ContactData data, String givenName) {
            data.mGivenName = givenName;
        }

        public static void setPhoneticFamilyName(ContactData data, String phoneticFamilyName) {
            data.mPhoneticFamilyName = phoneticFamilyName;
        }

        public static void setPhoneticGivenName(ContactData data, String phoneticGivenName) {
            data.mPhoneticGivenName = phoneticGivenName;
        }
    }

    /**
     * Each constant pairs a model group index with the name fragments searched for in a scanned
     * watch name, plus an optional service size. The index orders groups so isAfter and isBefore
     * compare generations, while isEqualsModel treats every constant sharing an index as one
     * group. Where one member of a group differs, feature checks exclude it with this != tests.
     * For example GBD_100 and DW_H5600 share index 22 with GBD_H1000, so isEqualsModel(GBD_H1000)
     * is true for both of them.
     */
    public enum DeviceType {
        GSHOCK_TYPE_A_2KEY(1, "GB-5600A"),
        GSHOCK_TYPE_A_3KEY(1, "GB-6900A"),
        GSHOCK_TYPE_B_2KEY(2, "GB-5600B"),
        /**
         * Two fragments here: getDeviceType tries both against the scanned name, but only the
         * first one, "GB-6900B", sets this constant's place in the length sort.
         */
        GSHOCK_TYPE_B_3KEY(2, new String[] { "GB-6900B", "GB-X6900B" }),
        /**
         * GMIX_GBA_400 and CASIO_EQB_500 are the only constants that pass a service size; every
         * other constant gets -1 through the constructor chain, which getServiceSize then returns.
         */
        GMIX_GBA_400(3, "GBA-400", 10),
        CASIO_STB_1000(4, "STB-1000"),
        CASIO_EQB_500(5, "EQB-500", 9),
        CASIO_EQB_510(6, "EQB-510"),
        CASIO_ECB_500(6, "ECB-500"),
        SHB_100(7, "SHB-100"),
        SHB_200(8, "SHB-200"),
        EQB_600(7, "EQB-600"),
        EQB_700(8, "EQB-700"),
        EQB_501(9, "EQB-501"),
        EQB_800(9, "EQB-800"),
        EQB_900(9, "EQB-900"),
        GST_B100(9, "GST-B100"),
        GPW_2000(10, new String[] { "GPW-2000", "GPW-G2000" }),
        MRG_G2000(10, "MRG-G2000"),
        OCW_G2000(10, "OCW-G2000"),
        MODID_TEST_5501(11, "MODID TEST 5501"),
        MRG_B1000(12, "MRG-B1000"),
        LIW_B1000(12, "LIW-B1000"),
        OCW_S4000(12, "OCW-S4000"),
        MTG_B1000(12, "MTG-B1000"),
        OCW_T3000(12, "OCW-T3000"),
        OCW_T4000(12, "OCW-T4000"),
        OCW_T6000(12, "OCW-T6000"),
        OCW_T4000A(12, "OCW-T4000A"),
        OCW_T4000B(12, "OCW-T4000B"),
        OCW_T4000C(12, "OCW-T4000C"),
        GR_B300(12, "GR-B300"),
        MRG_B2100(12, "MRG-B2100"),
        GMC_B2100(12, "GMC-B2100"),
        OCW_SG1000(12, "OCW-SG1000"),
        MTG_B4000(12, "MTG-B4000"),
        GBA_800(13, "GBA-800"),
        BSA_B100(13, "BSA-B100"),
        GBD_800(13, "GBD-800"),
        GMA_B800(13, "GMA-B800"),
        GMD_B800(13, "GMD-B800"),
        GPR_B1000(14, "GPR-B1000"),
        GMW_B5000(15, "GMW-B5000"),
        GW_B5600(15, "GW-B5600"),
        MRG_B5000(15, "MRG-B5000"),
        /**
         * The '#' variants are one character longer than their plain names, so getDeviceType's
         * length sort tests them first and a scanned name containing "GMW-B5000#" is not claimed
         * by GMW_B5000.
         */
        GMW_B5000_SHARP(15, "GMW-B5000#"),
        GW_B5600_SHARP(15, "GW-B5600#"),
        MRG_B5000_SHARP(15, "MRG-B5000#"),
        TRN_50(15, "TRN-50"),
        GCW_B5000(15, "GCW-B5000"),
        PRJ_BW002(15, "PRJ-BW002"),
        GR_B100(16, "GR-B100"),
        ECB_800(16, "ECB-800"),
        ECB_900(16, "ECB-900"),
        ECB_950(16, "ECB-950"),
        GST_B200(16, "GST-B200"),
        GST_B300(16, "GST-B300"),
        GMC_B100(17, "GMC-B100"),
        GG_B100(17, "GG-B100"),
        GG_B100X(17, "GG-B100X"),
        PRT_B50(17, "PRT-B50"),
        GR_B200(17, "GR-B200"),
        GWR_B1000(18, "GWR-B1000"),
        OCW_T200(18, "OCW-T200"),
        OCW_S5000(19, "OCW-S5000"),
        OCW_B1200(19, "OCW-B1200"),
        OCW_S6000(19, "OCW-S6000"),
        OCW_T5000(19, "OCW-T5000"),
        OCW_S7000(19, "OCW-S7000"),
        EQB_1000(20, "EQB-1000"),
        EQB_1100(20, "EQB-1100"),
        EQB_1200(20, "EQB-1200"),
        EQB_2000(20, "EQB-2000"),
        OCW_B1300(21, "OCW-B1300"),
        OCW_B1400(21, "OCW-B1400"),
        OCW_S400(21, "OCW-S400"),
        GBD_H1000(22, "GBD-H1000"),
        GSR_H1000(22, "GSR-H1000"),
        GBD_100(22, "GBD-100"),
        GBX_100(22, "GBX-100"),
        GBD_200(22, "GBD-200"),
        GBD_H2000(22, "GBD-H2000"),
        DW_H5600(22, "DW-H5600"),
        GM_H5600(22, "GM-H5600"),
        GPR_H1000(22, "GPR-H1000"),
        GBD_300(22, "GBD-300"),
        GBX_H5600(22, "GBX-H5600"),
        GDG_B100(22, "GDG-B100"),
        ECB_10(23, "ECB-10"),
        ECB_20(23, "ECB-20"),
        ECB_30(23, "ECB-30"),
        ECB_40(23, "ECB-40"),
        GWF_A1000(24, "GWF-A1000"),
        OCW_P2000(25, "OCW-P2000"),
        MRG_B2000(25, "MRG-B2000"),
        MTG_B2000(25, "MTG-B2000"),
        MRG_BF1000(25, "MRG-BF1000"),
        PRT_B70(26, "PRT-B70"),
        GST_B400(27, "GST-B400"),
        GST_B500(27, "GST-B500"),
        ECB_S100(27, "ECB-S100"),
        MSG_B100(27, "MSG-B100"),
        GA_B2100(27, "GA-B2100"),
        ECB_2000(27, "ECB-2000"),
        ECB_2300(27, "ECB-2300"),
        GM_B2100(27, "GM-B2100"),
        ECB_2200(27, "ECB-2200"),
        GST_B600(27, "GST-B600"),
        GBM_2100(27, "GBM-2100"),
        PRJ_B001(27, "PRJ-B001"),
        GBA_900(28, "GBA-900"),
        GBA_950(28, "GBA-950"),
        MTG_B3000(29, "MTG-B3000"),
        OCW_5700(29, "OCW-5700"),
        MTG_B3100(29, "MTG-B3100"),
        OCW_5800(29, "OCW-5800"),
        GST_B1000(29, "GST-B1000"),
        EQB_1300(29, "EQB-1300"),
        DW_B5600(30, "DW-B5600"),
        GA_B001(30, "GA-B001"),
        G_B001(30, "G-B001"),
        ECB_S10(30, "ECB-S10"),
        GWG_B1000(31, "GWG-B1000"),
        PRW_B1000(31, "PRW-B1000"),
        GD_B500(32, "GD-B500"),
        ABL_100WE(32, "ABL-100WE"),
        GMD_B300(32, "GMD-B300"),
        WS_B1000(32, "WS-B1000"),
        F_B100W(32, "F-B100W"),
        GA_B010(33, "GA-B010"),
        GMW_BZ5000(34, "GMW-BZ5000"),
        GW_BX5600(34, "GW-BX5600"),
        GWR_B3000(35, "GWR-B3000"),
        OCW_P3000(35, "OCW-P3000"),
        GST_W1000(35, "GST-W1000"),
        DW_GH5600(36, "DW-GH5600"),
        GWF_300(37, "GWF-300");

        /**
         * Prefix removed from a scanned name before matching; only an exact, case-sensitive match
         * at the very start is stripped, so a lowercase or mid-string prefix stays in place and
         * the contains test still runs on it.
         */
        private final static String WATCH_PREFIX = "CASIO ";

        /**
         * Get the container names.
         */
        public static String[] getContainNames(DeviceType type) {
            // Returns the constant's own array, not a copy, so a caller that writes into it
            // changes matching for every later getDeviceType call.
            return type.mContainNames;
        }

        /**
         * Get a device type from watch name.
         *
         * @param watchName A watch name.
         * @return A device type, or null if no type matches.
         */
        public static DeviceType getDeviceType(String watchName) {
            if (watchName == null) {
                return null;
            }

            // Check longer names first so that the most specific name matches.
            DeviceType[] types = DeviceType.values().clone();
            // Sorts a copy of values() by the length of each constant's first fragment, longest
            // first. Arrays.sort on objects is stable, so equal lengths keep declaration order.
            // Without this, a plain contains test would let "OCW-T4000" claim "OCW-T4000A" and
            // "GG-B100" claim "GG-B100X", because the shorter fragment also occurs inside the
            // longer name.
            Arrays.sort(types, new Comparator<DeviceType>() {
                @Override
                public int compare(DeviceType o1, DeviceType o2) {
                    // Negative when o2's fragment is shorter, which moves longer fragments to the
                    // front; getContainNames is static and is reached through the instance here.
                    return o2.getContainNames(o2)[0].length() - o1.getContainNames(o1)[0].length();
                }
            });

            // Strip the "CASIO " prefix.
            if (watchName.startsWith(WATCH_PREFIX)) {
                // Example: "CASIO GBD-H1000" becomes "GBD-H1000" before matching; a name without
                // the prefix is matched as it is.
                watchName = watchName.substring(WATCH_PREFIX.length());
            }

            // Get watch type from advertisement device name.
            for (DeviceType type : types) {
                for (String containName : type.mContainNames) {
                    // Substring match, so extra text after the model fragment still matches. The
                    // first hit in the sorted order wins, and a name containing no fragment at all
                    // falls through to null.
                    if (watchName.contains(containName)) {
                        return type;
                    }
                }
            }

            return null;
        }

        /**
         * Get the device type from the string.
         *
         * @param deviceType A DeviceType toString()
         * @return A device type, or null if no type matches.
         */
        public static DeviceType getDeviceTypeFromString(String deviceType) {
            // Compares against the constant name, since toString is not overridden, so "GBD_H1000"
            // matches while the display form "GBD-H1000" does not; null input matches nothing and
            // returns null.
            for (DeviceType type : DeviceType.values()) {
                if (type.toString().equals(deviceType)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Group index compared by isAfter, isBefore and isEqualsModel; constants with equal values
         * form one model group, and higher values are later groups.
         */
        private final int mModelIndex;
        /**
         * Name fragments tested by getDeviceType; element 0 also decides the length sort and
         * isGshock, so its order inside the array matters.
         */
        private final String[] mContainNames;
        /**
         * -1 unless a constructor received an explicit size.
         */
        private final int mServiceSize;

        /**
         * The shorter constructors wrap a single fragment in an array and default the service size
         * to -1, so every constant ends in the four-argument form that sets all three fields.
         */
        private DeviceType(int modelIndex, String containName) {
            this(modelIndex, new String[] { containName });
        }

        private DeviceType(int modelIndex, String containName, int serviceSize) {
            this(modelIndex, new String[] { containName }, serviceSize);
        }

        private DeviceType(int modelIndex, String[] containNames) {
            this(modelIndex, containNames, -1);
        }

        private DeviceType(int modelIndex, String[] containNames, int serviceSize) {
            mModelIndex = modelIndex;
            mContainNames = containNames;
            mServiceSize = serviceSize;
        }

        private boolean isAfter(DeviceType deviceType) {
            // True when this group index is at least the argument's. For example GPW_2000 (index
            // 10) isAfter CASIO_EQB_500 (index 5), and every constant is after itself because the
            // test is <=.
            return deviceType.mModelIndex <= mModelIndex;
        }

        private boolean isBefore(DeviceType deviceType) {
            // True when this group index is at most the argument's; equality counts, so isAfter
            // and isBefore both hold between members of one group.
            return mModelIndex <= deviceType.mModelIndex;
        }

        private boolean isEqualsModel(DeviceType deviceType) {
            // Group equality, not constant identity; tests that must match only one member of a
            // group use == instead.
            return deviceType.mModelIndex == mModelIndex;
        }

        private boolean isGshock() {
            // Decides by the first letter of the first fragment: "GB-5600A" and "GST-B100" count,
            // "MRG-B1000" and "OCW-T200" do not. The result picks the default button layout in
            // getDefaultWatchButtonFunctions.
            return mContainNames[0].startsWith("G");
        }

        /**
         * Return whether enable to extend connecting.
         *
         * @return True if enable to extend connecting.
         */
        public boolean enableExtendConnectingServer() {
            // Index 5 or later, minus the groups listed in isPartTimeLinkAndAlwaysConnect; EQB_600
            // (index 7) gives true, while GBD_H1000 (index 22) and GMIX_GBA_400 (index 3) give
            // false.
            return isAfter(CASIO_EQB_500) && !isPartTimeLinkAndAlwaysConnect();
        }

        /**
         * @return Return battery level on update ROM. If this is not supported, return 0xFF.
         */
        public int getBatteryLevelOnUpdateROM() {
            // Only the GST_B400 group (index 27) has a level here; it pairs with
            // isCheckBatteryLevelOnUpdateROM, which is true for the same group, and 0xFF means
            // there is no level.
            if (isEqualsModel(GST_B400)) {
                return 0x13;
            }
            return 0xFF;
        }

        /**
         * @return return battery M1 level. If there is not battery M1, returns 0xFF.
         */
        public int getBatteryM1Level() {
            // Branch order matters. The GBD_H1000 group is split: GBD_H1000, GBD_100, GBX_100,
            // GBD_200, GBD_300 and GDG_B100 reach 0x06, while five of the excluded members plus
            // DW_GH5600 reach 0x04 in the next branch. GSR_H1000 is excluded from both and ends at
            // 0xFF, like any unmatched model.
            if (isEqualsModel(GPW_2000)) {
                return 7;
            } else if (isEqualsModel(MRG_B1000) || isEqualsModel(GR_B100) || isEqualsModel(GWR_B1000)
                    || isEqualsModel(OCW_B1300) || isEqualsModel(OCW_S5000) || isEqualsModel(EQB_1000)
                    || isEqualsModel(GMW_B5000) || isEqualsModel(GWF_A1000) || isEqualsModel(OCW_P2000)) {
                return 0x12;
            } else if (isEqualsModel(GPR_B1000)) {
                return 0x05;
            } else if (isEqualsModel(GBD_H1000) && this != GSR_H1000 && this != GBD_H2000 && this != DW_H5600
                    && this != GM_H5600 && this != GPR_H1000 && this != GBX_H5600) {
                return 0x06;
            } else if (this == GBD_H2000 || this == DW_H5600 || this == GM_H5600 || this == GPR_H1000
                    || this == GBX_H5600 || this == DW_GH5600) {
                return 0x04;
            } else if (isEqualsModel(GD_B500)) {
                return 0x1c;
            } else if (isEqualsModel(GA_B010) || isEqualsModel(GMW_BZ5000)) {
                return 0x14;
            } else if (isEqualsModel(GWF_300)) {
                return 0x16;
            } else {
                return 0xFF;
            }
        }

        /**
         * @return Return a BLE firm file name ID for the air data server.
         */
        public String getBleFirmFileNameIdForAirDataServer() {
            String ret;
            // Mixes group tests and single-constant tests. A model in neither list logs a warning
            // and gets the "00" placeholder instead of an error, so a caller should check
            // isUseBleFirmAirData first.
            if (isEqualsModel(OCW_S5000) || isEqualsModel(EQB_1000) || this == OCW_S400) {
                ret = "01";
            } else if (isEqualsModel(GBD_H1000) || isEqualsModel(ECB_10) || isEqualsModel(GWF_A1000)
                    || isEqualsModel(OCW_P2000) || isEqualsModel(GST_B400) || isEqualsModel(GBA_900)
                    || isEqualsModel(MTG_B3000) || isEqualsModel(DW_B5600) || this == OCW_T6000
                    || this == OCW_T4000A || this == OCW_T4000B || this == OCW_T4000C
                    || isEqualsModel(GWG_B1000) || isEqualsModel(GD_B500)
                    || this == GR_B300 || this == MRG_B2100 || this == GMC_B2100
                    || this == OCW_SG1000 || this == MTG_B4000 || isEqualsModel(GA_B010)
                    || isEqualsModel(GMW_BZ5000) || isEqualsModel(GWR_B3000)
                    || isEqualsModel(DW_GH5600) || isEqualsModel(GWF_300)) {
                ret = "03";
            } else {
                Log.w(Log.Tag.OTHER, "getBleFirmFileNameIdForAirDataServer() invalid model. this=" + this);
                ret = "00";
            }
            return ret;
        }

        /**
         * @return Return a BLE firm folder name ID for the air data server.
         */
        public String getBleFirmFolderNameIdForAirDataServer() {
            String ret;
            // Same model set as the file-name ID. The GBD_H1000 group and DW_GH5600 get their own
            // folder value, and every other model given "03" by the file-name method maps to
            // "14531-03". Unmatched models log and return "00-00".
            if (isEqualsModel(OCW_S5000) || isEqualsModel(EQB_1000) || this == OCW_S400) {
                ret = "14585-01";
            } else if (isEqualsModel(GBD_H1000) || isEqualsModel(DW_GH5600)) {
                ret = "14531-03-3475";
            } else if (isEqualsModel(ECB_10) || isEqualsModel(GWF_A1000)
                    || isEqualsModel(OCW_P2000) || isEqualsModel(GST_B400) || isEqualsModel(GBA_900)
                    || isEqualsModel(MTG_B3000) || isEqualsModel(DW_B5600) || this == OCW_T6000
                    || this == OCW_T4000A || this == OCW_T4000B || this == OCW_T4000C
                    || isEqualsModel(GWG_B1000) || isEqualsModel(GD_B500)
                    || this == GR_B300 || this == MRG_B2100 || this == GMC_B2100
                    || this == OCW_SG1000 || this == MTG_B4000 || isEqualsModel(GA_B010)
                    || isEqualsModel(GMW_BZ5000) || isEqualsModel(GWR_B3000)
                    || isEqualsModel(GWF_300)) {
                ret = "14531-03";
            } else {
                Log.w(Log.Tag.OTHER, "getBleFirmFolderNameIdForAirDataServer() invalid model. this=" + this);
                ret = "00-00";
            }
            return ret;
        }

        /**
         * @return Return a Casio firm file name ID for the air data server.
         */
        public String getCasioFirmFileNameForAirDataServer() {
            String ret;
            // Serves the four cases that isUseCasioFirm also names: the GPW_2000 group, GPR_B1000,
            // GBD_H1000 and GSR_H1000. Anything else logs and gets "00".
            if (isEqualsModel(GPW_2000)) {
                ret = "01";
            } else if (this == GPR_B1000) {
                ret = "02";
            } else if (this == GBD_H1000 || this == GSR_H1000) {
                ret = "03";
            } else {
                Log.w(Log.Tag.OTHER, "getMapFileNameForAirDataServer() invalid model. this=" + this);
                ret = "00";
            }
            return ret;
        }

        /**
         * Return the city list history size.
         *
         * @return Return the city list history size.
         */
        public int getCityListHistorySize() {
            // Index 5 and later keep six history entries; earlier models keep five.
            if (isAfter(CASIO_EQB_500)) {
                return 6;
            }
            return 5;
        }

        /**
         * Return the default watch button functions.
         *
         * @return The default watch button functions.
         */
        public WatchInfo.ButtonFunction[] getDefaultWatchButtonFunctions() {
            // Chooses by isGshock; both arrays hold the same five functions in different button
            // orders, and the shared array itself is returned.
            return isGshock() ? CasioLibUtil.getDefaultGshockWatchButtonFunctions()
                    : CasioLibUtil.getDefaultCasioWatchButtonFunctions();
        }

        /**
         * @return return DST ID model number for the air data server.
         */
        public String getDstIdModelNumForAirDataServer() {
            // The four listed groups are tested first because they are also at index 10 or later
            // and would otherwise get "5501". Models below GPW_2000's index log a warning and get
            // "0000".
            if (isEqualsModel(GWG_B1000) || isEqualsModel(GA_B010) || isEqualsModel(GMW_BZ5000)
                    || isEqualsModel(GWF_300)) {
                return "5713";
            } else if (isAfter(GPW_2000)) {
                return "5501";
            } else {
                Log.w(Log.Tag.OTHER, "getDstIdModelNumForAirDataServer() invalid model. this=" + this);
                return "0000";
            }
        }

        /**
         * Return the Google Analytics data type of the watch.
         */
        public ConvoyDataReceiveServer.DataType getGoogleAnalyticsDataType() {
            // Order decides the result. Indexes up to 9 plus GR_B300 and GMC_B2100 get version 1,
            // and indexes 10 and 11 get version 2. MRG_B5000 is tested before its GMW_B5000 group,
            // and GST_B1000 and EQB_1300 before their MTG_B3000 group, so they get their own
            // versions. Group members not named in any branch, such as MRG_B1000 in index 12, fall
            // to version 3.
            if (isBefore(EQB_501) || this == GR_B300 || this == GMC_B2100) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_1;
            } else if (isBefore(MODID_TEST_5501)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_2;
            } else if (isEqualsModel(GBA_800) || isEqualsModel(GMC_B100) || isEqualsModel(PRT_B70)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_4;
            } else if (this == MRG_B5000 || this == MRG_B5000_SHARP) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_5_HAS_WATCH_STATUS_DATA;
            } else if (isEqualsModel(GMW_B5000) || isEqualsModel(GR_B100)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_5;
            } else if (isEqualsModel(EQB_1000)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_6;
            } else if (isEqualsModel(ECB_10)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_7;
            } else if (isEqualsModel(OCW_P2000)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_8;
            } else if (isEqualsModel(GST_B400)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_9;
            } else if (isEqualsModel(GBA_900)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_10;
            } else if (this == GST_B1000 || this == EQB_1300) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_17;
            } else if (isEqualsModel(MTG_B3000)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_11;
            } else if (isEqualsModel(DW_B5600)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_12;
            } else if (this == OCW_T6000 || this == OCW_T4000A || this == OCW_T4000B
                    || this == OCW_T4000C || this == MRG_B2100 || this == OCW_SG1000
                    || this == MTG_B4000) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_13;
            } else if (isEqualsModel(GWG_B1000)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_14;
            } else if (isEqualsModel(GD_B500)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_15;
            } else if (isEqualsModel(GA_B010)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_16;
            } else if (isEqualsModel(GMW_BZ5000)) {
                // GMW-BZ5000
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_18;
            } else if (isEqualsModel(GWR_B3000)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_19;
            } else if (isEqualsModel(GWF_300)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_20;
            } else {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_3;
            }
        }

        /**
         * @return Return a GPS LSI name for the air data server.
         */
        public String getGpsLsiNameForAirDataServer() {
            String ret;
            // "5603f" for the older map models and "5610f" for GBD_H2000, GPR_H1000 and DW_GH5600.
            // Together these are the cases isUseMap names, so every model for which isUseMap is
            // true gets a real value here.
            if (isEqualsModel(GPW_2000) || this == GPR_B1000
                    || this == GBD_H1000 || this == GSR_H1000) {
                ret = "5603f";
            } else if (this == GBD_H2000 || this == GPR_H1000 || this == DW_GH5600) {
                ret = "5610f";
            } else {
                Log.w(Log.Tag.OTHER, "getGpsLsiNameForAirDataServer() invalid model. this=" + this);
                ret = "0000a";
            }
            return ret;
        }

        /**
         * @return Return a Map file name for the air data server.
         */
        public String getMapFileNameForAirDataServer() {
            String ret;
            // "2X" for exactly the isUseMap set; any other model logs and gets "00".
            if (isEqualsModel(GPW_2000) || this == GPR_B1000 || this == GBD_H1000 || this == GSR_H1000
                    || this == GBD_H2000 || this == GPR_H1000 || this == DW_GH5600) {
                ret = "2X";
            } else {
                Log.w(Log.Tag.OTHER, "getMapFileNameForAirDataServer() invalid model. this=" + this);
                ret = "00";
            }
            return ret;
        }

        /**
         * @return Return a Map model number for the air data server.
         */
        public String getMapModelNumForAirDataServer() {
            String ret;
            // A per-model number for each isUseMap case; GBD_H2000 and DW_GH5600 share one value,
            // and anything else logs and gets "0000".
            if (isEqualsModel(GPW_2000)) {
                ret = "5501";
            } else if (this == GPR_B1000) {
                ret = "3452";
            } else if (this == GBD_H1000) {
                ret = "3475";
            } else if (this == GSR_H1000) {
                ret = "3491";
            } else if (this == GBD_H2000 || this == DW_GH5600) {
                ret = "3515";
            } else if (this == GPR_H1000) {
                ret = "3554";
            } else {
                Log.w(Log.Tag.OTHER, "getMapModelNumForAirDataServer() invalid model. this=" + this);
                ret = "0000";
            }
            return ret;
        }

        /**
         * @return Return a Nordic BLE Firm model number for the air data server.
         */
        public String getNordicBleFirmModelNumForAirDataServer() {
            String ret;
            // Covers exactly the seven constants for which isUseNordicBleFirmAirData is true;
            // GBD_H2000 and DW_GH5600 share a value.
            if (this == GSR_H1000) {
                ret = "3491";
            } else if (this == GBD_H2000 || this == DW_GH5600) {
                ret = "3515";
            } else if (this == GPR_H1000) {
                ret = "3554";
            } else if (this == DW_H5600) {
                ret = "3516";
            } else if (this == GM_H5600) {
                ret = "3577";
            } else if (this == GBX_H5600) {
                ret = "3586";
            } else {
                Log.w(Log.Tag.OTHER, "getNordicBleFirmModelNumForAirDataServer() invalid model. this=" + this);
                ret = "0000";
            }
            return ret;
        }

        /**
         * @return Return the service size, or -1 if it is not specified.
         */
        public int getServiceSize() {
            return mServiceSize;
        }

        /**
         * @return Return a Sony firm file name ID for the air data server.
         */
        public String getSonyFirmFileNameForAirDataServer() {
            String ret;
            // Covers every case of isUseSonyFirm; the GPW_2000 group is tested as a whole, the
            // rest as single constants.
            if (isEqualsModel(GPW_2000)) {
                ret = "01";
            } else if (this == GPR_B1000) {
                ret = "02";
            } else if (this == GBD_H1000 || this == GSR_H1000) {
                ret = "03";
            } else if (this == GBD_H2000 || this == DW_GH5600) {
                ret = "04";
            } else if (this == GPR_H1000) {
                ret = "05";
            } else {
                Log.w(Log.Tag.OTHER, "getMapFileNameForAirDataServer() invalid model. this=" + this);
                ret = "00";
            }
            return ret;
        }

        /**
         * @param aIsReWritingSoftAtCustomer Whether the watch soft is rewritten at the customer.
         *
         * @return Return a SOTB watch soft model number for the air data server.
         */
        public String getSotbWatchSoftModelNumForAirDataServer(boolean aIsReWritingSoftAtCustomer) {
            String ret;
            // The flag only matters for the four models with two forms, where it picks the plain
            // number or the same number with an "A" suffix. For example GBD_100 gives "3481" when
            // it is true and "3481A" when it is false; other models ignore it. Each index 22
            // constant and DW_GH5600 has a value, matching isUseSotbWatchSoft.
            if (this == GBD_H1000) {
                ret = aIsReWritingSoftAtCustomer ? "3475" : "3475A";
            } else if (this == GSR_H1000) {
                ret = aIsReWritingSoftAtCustomer ? "3491" : "3491A";
            } else if (this == GBD_100) {
                ret = aIsReWritingSoftAtCustomer ? "3481" : "3481A";
            } else if (this == GBX_100) {
                ret = aIsReWritingSoftAtCustomer ? "3482" : "3482A";
            } else if (this == GBD_200) {
                ret = "3506";
            } else if (this == GBD_H2000 || this == DW_GH5600) {
                ret = "3515";
            } else if (this == DW_H5600) {
                ret = "3516";
            } else if (this == GM_H5600) {
                ret = "3577";
            } else if (this == GPR_H1000) {
                ret = "3554";
            } else if (this == GBD_300) {
                ret = "3568";
            } else if (this == GBX_H5600) {
                ret = "3586";
            } else if (this == GDG_B100) {
                ret = "3587";
            } else {
                Log.w(Log.Tag.OTHER, "getSotbWatchSoftModelNumForAirDataServer() invalid model. this=" + this);
                ret = "0000";
            }
            return ret;
        }

        /**
         * @return Return a STM watch soft model number for the air data server.
         */
        public String getStmWatchSoftModelNumForAirDataServer() {
            String ret;
            // Covers the six constants for which isUseStmWatchSoft is true; GBD_H2000 and
            // DW_GH5600 share one value.
            if (this == GBD_H2000 || this == DW_GH5600) {
                ret = "3515";
            } else if (this == DW_H5600) {
                ret = "3516";
            } else if (this == GM_H5600) {
                ret = "3577";
            } else if (this == GPR_H1000) {
                ret = "3554";
            } else if (this == GBX_H5600) {
                ret = "3586";
            } else {
                Log.w(Log.Tag.OTHER, "getStmWatchSoftModelNumForAirDataServer() invalid model. this=" + this);
                ret = "0000";
            }
            return ret;
        }

        /**
         * @return Return a swim firm model number for the air data server.
         */
        public String getSwimFirmModelNumForAirDataServer() {
            String ret;
            // Same three constants as isUseSwimFirmAirData; the vendor-name getter below uses the
            // identical set.
            if (this == GBD_H2000 || this == GPR_H1000 || this == DW_GH5600) {
                ret = "3515";
            } else {
                Log.w(Log.Tag.OTHER, "getSwimFirmModelNumForAirDataServer() invalid model. this=" + this);
                ret = "0000";
            }
            return ret;
        }

        /**
         * @return Return a swim firm vendor name for the air data server.
         */
        public String getSwimFirmVendorNameForAirDataServer() {
            String ret;
            if (this == GBD_H2000 || this == GPR_H1000 || this == DW_GH5600) {
                ret = "bosch";
            } else {
                Log.w(Log.Tag.OTHER, "getSwimFirmVendorNameForAirDataServer() invalid model. this=" + this);
                ret = "0000";
            }
            return ret;
        }

        /**
         * Return time adjustment count.
         *
         * @return Return a time adjustment count.
         */
        public int getTimeAdjustmentCount() {
            // Index 7 and later allow four time adjustments; earlier models allow one.
            if (isAfter(SHB_100)) {
                return 4;
            }
            return 1;
        }

        /**
         * @return Return the TzLib DST ID convert address.
         */
        public String getTzLibDstIdConvertAddress() {
            // Same four groups as the "5713" branch of getDstIdModelNumForAirDataServer; every
            // other model gets the other address.
            if (isEqualsModel(GWG_B1000) || isEqualsModel(GA_B010) || isEqualsModel(GMW_BZ5000)
                    || isEqualsModel(GWF_300)) {
                return "71280";
            }
            return "71260";
        }

        /**
         * @return Return a watch soft model number for the air data server.
         */
        public String getWatchSoftModelNumForAirDataServer() {
            String ret;
            // Single constants must stay above the group tests that contain them. OCW_T6000 and
            // its siblings, GR_B300, GMC_B2100, MRG_B2100 and OCW_SG1000 come before the MRG_B1000
            // group. The '#' models, TRN_50, GCW_B5000 and PRJ_BW002 come before GW_B5600 and
            // MRG_B5000, which come before the GMW_B5000 group. GG_B100X precedes GMC_B100,
            // OCW_S7000 precedes OCW_S5000, GBA_950 precedes GBA_900, GST_B1000 and EQB_1300
            // precede MTG_B3000, and ABL_100WE precedes GD_B500. Reordering would give these
            // models their group's number.
            if (isEqualsModel(GPW_2000)) {
                ret = "5501";
            } else if (this == OCW_T6000 || this == OCW_T4000A || this == OCW_T4000B
                    || this == OCW_T4000C || this == MTG_B4000) {
                ret = "5712";
            } else if (this == GR_B300) {
                ret = "5719";
            } else if (this == GMC_B2100) {
                ret = "5733";
            } else if (this == MRG_B2100) {
                ret = "5718";
            } else if (this == OCW_SG1000) {
                ret = "5731";
            } else if (isEqualsModel(MRG_B1000)) {
                ret = "5526";
            } else if (isEqualsModel(GBA_800) && (this != GBD_800 && this != GMD_B800)) {
                ret = "5554";
            } else if (this == GBD_800 || this == GMD_B800) {
                ret = "3464";
            } else if (this == GPR_B1000) {
                ret = "3452";
            } else if (this == GMW_B5000_SHARP || this == GW_B5600_SHARP || this == MRG_B5000_SHARP || this == TRN_50 || this == GCW_B5000 || this == PRJ_BW002) {
                ret = "3539";
            } else if (this == GW_B5600 || this == MRG_B5000) {
                ret = "3461";
            } else if (isEqualsModel(GMW_B5000)) {
                ret = "3459";
            } else if (this == ECB_800) {
                ret = "5537";
            } else if (this == ECB_900 || this == ECB_950 || this == GST_B200 || this == GST_B300) {
                ret = "5582";
            } else if (isEqualsModel(GR_B100)) {
                ret = "5536";
            } else if (this == GG_B100X) {
                ret = "5744";
            } else if (isEqualsModel(GMC_B100)) {
                ret = "5594";
            } else if (isEqualsModel(GWR_B1000)) {
                ret = "5588";
            } else if (this == OCW_S7000) {
                ret = "5701";
            } else if (isEqualsModel(OCW_S5000)) {
                ret = "5603";
            } else if (isEqualsModel(EQB_1000)) {
                ret = "5604";
            } else if (this == OCW_S400) {
                ret = "5728";
            } else if (isEqualsModel(OCW_B1300)) {
                ret = "5597";
            } else if (isEqualsModel(ECB_10)) {
                ret = "5618";
            } else if (isEqualsModel(GWF_A1000)) {
                ret = "5623";
            } else if (this == MTG_B2000 || this == MRG_BF1000) {
                ret = "5636";
            } else if (isEqualsModel(OCW_P2000)) {
                ret = "5624";
            } else if (isEqualsModel(PRT_B70)) {
                ret = "5602";
            } else if (isEqualsModel(GST_B400)) {
                ret = "5657";
            } else if (this == GBA_950) {
                ret = "5737";
            } else if (isEqualsModel(GBA_900)) {
                ret = "5641";
            } else if (this == GST_B1000 || this == EQB_1300) {
                ret = "5748";
            } else if (isEqualsModel(MTG_B3000)) {
                ret = "5672";
            } else if (isEqualsModel(DW_B5600)) {
                ret = "3509";
            } else if (isEqualsModel(GWG_B1000)) {
                ret = "5713";
            } else if (this == ABL_100WE) {
                ret = "3565";
            } else if (isEqualsModel(GD_B500)) {
                ret = "3552";
            } else if (isEqualsModel(GA_B010)) {
                ret = "5736";
            } else if (isEqualsModel(GMW_BZ5000)) {
                ret = "3575";
            } else if (isEqualsModel(GWR_B3000)) {
                ret = "5756";
            } else if (isEqualsModel(GWF_300)) {
                ret = "3599";
            } else {
                Log.w(Log.Tag.OTHER, "getWatchSoftModelNumForAirDataServer() invalid model. this=" + this);
                ret = "0000";
            }
            return ret;
        }

        /**
         * Return whether always notify air data start reason
         */
        public boolean isAlwaysNotifyAirDataStartReason() {
            // Group tests, so every index 22 constant and DW_GH5600 answer true; the same pair of
            // groups recurs in several notification and run-mode checks below.
            return isEqualsModel(GBD_H1000) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether check battery level on update ROM.
         *
         * @see #getBatteryLevelOnUpdateROM()
         * @return return whether check battery level on update ROM
         */
        public boolean isCheckBatteryLevelOnUpdateROM() {
            return isEqualsModel(GST_B400);
        }

        /**
         * Return whether clear current watch notification list.
         *
         * @return Return whether clear current watch notification list.
         */
        public boolean isClearCurrentWatchNotificationList() {
            // Exact constants: the five newer index 22 members and DW_GH5600, but not GBD_H1000
            // itself. The same six form isNeedCheckBatteryLevelBeforeUpdate, isNeedCreateBond,
            // isNothingToRewriteOnUpdateROM, isStartQW3515LogReceiveOnConnected and
            // isUseStmWatchSoft, and isNeedUpdateBleFirmBeforeWriteWatchSoft is their negation.
            return this == GBD_H2000 || this == DW_H5600 || this == GM_H5600
                    || this == GPR_H1000 || this == GBX_H5600 || this == DW_GH5600;
        }

        public boolean isCountUpConnectingPeriodValue() {
            return this == CASIO_EQB_500 || this == CASIO_EQB_510 || this == CASIO_ECB_500;
        }

        /**
         * Return whether enable ALM menu.
         *
         * @return Return whether enable ALM menu.
         */
        public boolean isEnableAlmSetting() {
            // Mixes exact constants and whole groups. Adding a constant to an existing index
            // enables this setting only where that index is tested with isEqualsModel; a group
            // tested with == stays limited to the constants named.
            return this == CASIO_EQB_500 || this == CASIO_EQB_510 || this == CASIO_ECB_500
                    || this == EQB_501 || this == EQB_800 || this == EQB_900 || this == GST_B100
                    || this == GPW_2000 || this == MRG_G2000 || isEqualsModel(MRG_B1000)
                    || isEqualsModel(GBA_800) || this == GPR_B1000 || isEqualsModel(GMW_B5000)
                    || isEqualsModel(GMC_B100) || this == GWR_B1000 || isEqualsModel(EQB_1000) || isEqualsModel(GBD_H1000)
                    || isEqualsModel(ECB_10) || isEqualsModel(GWF_A1000) || this == MRG_B2000 || this == MTG_B2000
                    || this == MRG_BF1000 || isEqualsModel(PRT_B70) || isEqualsModel(GST_B400) || isEqualsModel(GBA_900) ||
                    isEqualsModel(MTG_B3000) || isEqualsModel(DW_B5600)
                    || isEqualsModel(GWG_B1000) || isEqualsModel(GD_B500) || isEqualsModel(GA_B010)
                    || isEqualsModel(GMW_BZ5000) || isEqualsModel(GWR_B3000) || isEqualsModel(DW_GH5600) || isEqualsModel(GWF_300);
        }

        /**
         * Return whether watch supports app control.
         *
         * @return Return true if watch supports app control
         */
        public boolean isEnableAppControl() {
            // Exact constants from indexes 2, 3 and 4; later models never report app control here.
            return this == GSHOCK_TYPE_B_2KEY || this == GSHOCK_TYPE_B_3KEY
                    || this == GMIX_GBA_400 || this == CASIO_STB_1000;
        }

        /**
         * Return whether enable custom alert setting
         *
         * @return return whether enable custom alert setting
         */
        public boolean isEnableCustomAlertSetting() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether enable exercise setting.
         *
         * @return Return whether enable exercise setting.
         */
        public boolean isEnableExerciseSetting() {
            return isEqualsModel(GBA_800) || isEqualsModel(PRT_B70)
                    || isEqualsModel(GD_B500) || isEqualsModel(GA_B010) || isEqualsModel(GMC_B100);
        }

        /**
         * Return whether enable heart rate monitor setting.
         *
         * @return Return whether enable heart rate monitor setting.
         */
        public boolean isEnableHeartRateMonitorSetting() {
            return this == GBD_H1000 || this == GSR_H1000;
        }

        /**
         * Return whether enable high-performance mode.
         *
         * @return True if enable high-performance mode.
         */
        public boolean isEnableHighPerformanceMode() {
            return this == GMIX_GBA_400;
        }

        /**
         * Return whether enable marking navi point setting.
         *
         * @return return whether enable marking navi point setting.
         */
        public boolean isEnableMarkingNaviPointSetting() {
            return this == GBD_H1000 || this == GSR_H1000
                    || this == GBD_H2000 || this == DW_H5600 || this == GM_H5600
                    || this == GPR_H1000 || this == GBX_H5600 || this == DW_GH5600;
        }

        /**
         * Return whether enable mode customize 2 setting.
         *
         * @return Return whether enable mode customize 2 setting.
         */
        public boolean isEnableModeCustomize2Setting() {
            return isEqualsModel(PRT_B70);
        }

        /**
         * Return whether enable mode customize 3 setting.
         *
         * @return return whether enable mode customize 3 setting.
         */
        public boolean isEnableModeCustomize3Setting() {
            return isEqualsModel(GWG_B1000);
        }

        /**
         * Return whether enable mode customize setting.
         *
         * @return return whether enable mode customize setting.
         */
        public boolean isEnableModeCustomizeSetting() {
            return isEqualsModel(GMC_B100);
        }

        /**
         * Return whether enable notification manager.
         *
         * @return return whether enable notification manager.
         */
        public boolean isEnableNotificationManager() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(GBA_900) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether enable notification manager language setting.
         *
         * @return return whether enable notification manager language setting.
         */
        public boolean isEnableNotificationManagerLanguageSetting() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether enable notification manager text size setting.
         *
         * @return return whether enable notification manager text size setting.
         */
        public boolean isEnableNotificationManagerTextSizeSetting() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether enable notification method setting.
         *
         * @return return whether enable notification method setting.
         */
        public boolean isEnableNotificationMethodSetting() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(GBA_900) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether enable program TMR setting.
         *
         * @return return whether enable program TMR setting.
         */
        public boolean isEnableProgramTmrSetting() {
            return isEqualsModel(GBA_800) || isEqualsModel(GBD_H1000) || isEqualsModel(GBA_900) || isEqualsModel(GD_B500) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether enable reminder setting.
         *
         * @return return whether enable reminder setting.
         */
        public boolean isEnableReminderSetting() {
            // The GMW_B5000 group in full, plus the GST_B400 group minus four named constants;
            // GA_B2100 gives true and ECB_2000 gives false.
            return isEqualsModel(GMW_B5000) || (isEqualsModel(GST_B400)
                    && this != ECB_S100 && this != ECB_2000 && this != ECB_2300 && this != PRJ_B001);
        }

        /**
         * Return whether enable run measurement setting.
         *
         * @return return whether enable run measurement setting.
         */
        public boolean isEnableRunMeasurementSetting() {
            // 計測機能 GBD-H, GBA-900, DW-GH 対象
            return isEqualsModel(GBD_H1000) || isEqualsModel(GBA_900) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether enable run mode face setting.
         *
         * @return return whether enable run mode face setting.
         */
        public boolean isEnableRunModeFaceSetting() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether enable STW target time setting.
         *
         * @return return whether enable STW target time setting.
         */
        public boolean isEnableStwTargetTimeSetting() {
            return isEqualsModel(GBA_800) || isEqualsModel(GD_B500);
        }

        /**
         * Return whether enable target value setting.
         *
         * @return return whether enable target value setting.
         */
        public boolean isEnableTargetValueSetting() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(GBA_900) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether the watch supports tide data.
         *
         * @return Return whether the watch supports tide data.
         */
        public boolean isEnableTideData() {
            return this == GBX_100;
        }

        /**
         * Return whether enable timer name setting.
         *
         * @return return whether enable timer name setting.
         */
        public boolean isEnableTimerNameSetting() {
            // 計測機能 GBD-H, DW-GH 対象
            return isEqualsModel(GBD_H1000) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether enable TMR setting.
         *
         * @return Return whether enable TMR setting.
         */
        public boolean isEnableTmrSetting() {
            // Mixes exact constants and groups like isEnableAlmSetting; CASIO_ECB_500 is the only
            // index 6 constant included.
            return this == CASIO_ECB_500 || this == GST_B100 || this == GPW_2000 || this == MRG_G2000
                    || isEqualsModel(MRG_B1000) || this == GPR_B1000 || isEqualsModel(GMW_B5000) || isEqualsModel(GR_B100)
                    || isEqualsModel(GMC_B100) || this == GWR_B1000
                    || isEqualsModel(ECB_10) || isEqualsModel(GWF_A1000) || this == MRG_B2000 || this == MTG_B2000
                    || this == MRG_BF1000 || isEqualsModel(PRT_B70) || isEqualsModel(GST_B400) || isEqualsModel(MTG_B3000) || isEqualsModel(DW_B5600)
                    || isEqualsModel(GWG_B1000) || isEqualsModel(GA_B010)
                    || isEqualsModel(GMW_BZ5000) || isEqualsModel(GWR_B3000) || isEqualsModel(GWF_300);
        }

        /**
         * Return whether enable user profile setting.
         *
         * @return Return whether enable user profile setting.
         */
        public boolean isEnableUserProfileSetting() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(GBA_900) || isEqualsModel(DW_GH5600);
        }

        public boolean isEnabledBatteryDataOnGoogleAnalytics(byte battery) {
            // Checked first so these two constants always report, even though their MTG_B3000
            // group is in the signed-range branch below.
            if (this == GST_B1000 || this == EQB_1300) {
                return true;
            } else if (isEqualsModel(MRG_B1000) || isEqualsModel(GWR_B1000) ||
                    isEqualsModel(OCW_S5000) || isEqualsModel(OCW_B1300) ||
                    isEqualsModel(GWF_A1000) || isEqualsModel(GMW_B5000)) {
                // Unsigned reading: byte 0xC8 becomes 200 and falls outside 74..174, while byte
                // 100 passes.
                int _battery = battery & 0xFF;
                return (74 <= _battery && _battery <= 174);
            } else if (isEqualsModel(OCW_P2000) ||
                    isEqualsModel(GST_B400) || isEqualsModel(MTG_B3000) || isEqualsModel(GWR_B3000)) {
                // Signed reading here: the same byte 0xC8 is -56 and fails the -5..45 window,
                // while byte 20 passes.
                return (-5 <= battery && battery <= 45);
            }
            // Groups not listed report their battery data without a range check.
            return true;
        }

        public boolean isHTDSTWatchStateAndDSTSettingWatch() {
            return this == GST_B1000 || this == GG_B100X || this == GMW_BZ5000 || this == GW_BX5600
                    || this == GA_B010
                    || this == GWR_B3000 || this == OCW_P3000 || this == GST_W1000 || this == EQB_1300
                    || this == GWF_300;
        }

        /**
         * Return whether legacy default auto reconnect time.
         *
         * @return return whether legacy default auto reconnect time.
         */
        public boolean isLegacyDefaultAutoReconnectTime() {
            // Index 8 (EQB_700) and earlier.
            return isBefore(EQB_700);
        }

        /**
         * Return whether the watch requires limited watch name.
         *
         * @return return whether the watch requires limited watch name.
         */
        public boolean isLimitedWatchName() {
            // Index 7 (SHB_100) and later; isNoPairing, isUseGoogleAnalyticsData and
            // isUseSpecificateSettingForBLEValue use the same cut-off.
            return isAfter(SHB_100);
        }

        /**
         * Return whether the watch can move hand on change day.
         *
         * @return Return whether the watch can move hand on change day.
         */
        public boolean isMoveHandOnChangeDay() {
            return this == CASIO_EQB_500 || this == CASIO_EQB_510;
        }

        /**
         * Return whether check battery level before update
         *
         * @return return whether check battery level before update
         */
        public boolean isNeedCheckBatteryLevelBeforeUpdate() {
            return this == GBD_H2000 || this == DW_H5600 || this == GM_H5600
                    || this == GPR_H1000 || this == GBX_H5600 || this == DW_GH5600;
        }

        /**
         * Return whether need check watch soft not erase before update
         *
         * @return return whether need check watch soft not erase before update
         */
        public boolean isNeedCheckWatchSoftNotEraseBeforeUpdate() {
            return this == GSR_H1000;
        }

        /**
         * Return whether need to convert location and radio information radio id for Hong Kong and Macau.
         *
         * @return return whether need to convert location and radio information radio id for Hong Kong and Macau.
         */
        public boolean isNeedConvertLocationAndRadioInformationRadioIdForHongKongMacau() {
            return isEqualsModel(GPW_2000) || isEqualsModel(MRG_B1000) || isEqualsModel(GMW_B5000);
        }

        /**
         * Return whether need create bond.
         *
         * @return return whether need create bond.
         */
        public boolean isNeedCreateBond() {
            return this == GBD_H2000 || this == DW_H5600 || this == GM_H5600
                    || this == GPR_H1000 || this == GBX_H5600 || this == DW_GH5600;
        }

        /**
         * Return whether need current time diff.
         *
         * @return return whether need current time diff.
         */
        public boolean isNeedCurrentTimeDiff() {
            return this == GPR_B1000;
        }

        public boolean isNeedGetSerial() {
            return this == MRG_G2000 || this == OCW_G2000 || this == MRG_B1000
                    || this == OCW_S4000 || this == OCW_T3000 || this == OCW_T4000
                    || this == OCW_T200 || this == OCW_S5000
                    || this == OCW_S6000 || this == OCW_T5000 || this == OCW_P2000
                    || this == MRG_B2000 || this == MRG_B5000 || this == OCW_T6000
                    || this == OCW_S7000
                    || this == OCW_T4000A || this == OCW_T4000B || this == OCW_T4000C
                    || this == MRG_B2100
                    || this == OCW_SG1000;
        }

        /**
         * Return whether the watch needs pending notification queue.
         *
         * @return Return whether the watch needs pending notification queue.
         */
        public boolean isNeedPendingNotification() {
            // GBD_H2000, GPR_H1000 and DW_GH5600 form a recurring set that also appears in
            // isStartQW3515WriteLLEDataOnConnected, isUseLLEData, isUseSwimFirmAirData and the
            // swim firm getters.
            return this == GBD_H2000 || this == GPR_H1000 || this == DW_GH5600;
        }

        /**
         * Return whether need read QxCode on config.
         *
         * @return return whether need read QxCode on config
         */
        public boolean isNeedReadQxCodeOnConfig() {
            return this == OCW_T6000 || this == OCW_T4000A || this == OCW_T4000B || this == OCW_T4000C;
        }

        /**
         * Return whether need to rewrite step count data on update Air Data SOTB Watch Soft.
         *
         * @return return whether need to rewrite step count data on update Air Data SOTB Watch Soft.
         */
        public boolean isNeedRewriteStepCountDataOnUpdateAirDataSotbWatchSoft() {
            // GBD_H1000 group minus six members, leaving GBD_H1000, GBD_100, GBX_100, GBD_200,
            // GBD_300 and GDG_B100; isStartQW3475LogReceiveOnConnected keeps GSR_H1000 in
            // addition.
            return isEqualsModel(GBD_H1000) && this != GSR_H1000 && this != GBD_H2000 && this != DW_H5600
                    && this != GM_H5600 && this != GPR_H1000 && this != GBX_H5600;
        }

        /**
         * Return whether need update BLE Firm before write Watch Soft
         *
         * @return return whether need update BLE Firm before write Watch Soft
         */
        public boolean isNeedUpdateBleFirmBeforeWriteWatchSoft() {
            // Negative list: true for every constant except the six named, so a constant newly
            // added to the enum gets true here by default.
            return this != GBD_H2000 && this != DW_H5600 && this != GM_H5600
                    && this != GPR_H1000 && this != GBX_H5600 && this != DW_GH5600;
        }

        public boolean isNoCheckAirDataVersionDstId() {
            return isEqualsModel(GBA_800);
        }

        public boolean isNoCheckTemperatureOnAirDataSequence() {
            return isEqualsModel(GBA_800);
        }

        /**
         * Return whether no pairing.
         *
         * @return Return whether no pairing.
         */
        public boolean isNoPairing() {
            // Index 7 and later; isPairingOnConnect returns false for these before looking at any
            // phone model.
            return isAfter(SHB_100);
        }

        public boolean isNotUpdateAirDataWhileConnecting() {
            return this == GWF_300;
        }

        public boolean isNothingLastConfirmationSectorEndCommandOnUpdateAirDataDstInfo() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether there is nothing to rewrite data on update ROM.
         *
         * @return return whether there is nothing to rewrite data on update ROM
         */
        public boolean isNothingToRewriteOnUpdateROM() {
            return this == GBD_H2000 || this == DW_H5600 || this == GM_H5600
                    || this == GPR_H1000 || this == GBX_H5600 || this == DW_GH5600;
        }

        /**
         * Return whether pairing instead of LLS AL
         *
         * @return return whether pairing instead of LLS AL
         */
        public boolean isPairingInsteadOfLlsAl() {
            // GBD_H1000 and the five primary-battery models are named one by one, leaving the
            // other index 22 members false, while the GBA_900 group is included whole.
            return this == GBD_H1000 || this == GBD_100 || this == GBX_100
                    || this == GBD_200 || this == GBD_300 || this == GDG_B100
                    || isEqualsModel(GBA_900);
        }

        /**
         * Return whether partial-time link device.
         *
         * @return Return whether supports partial-time link.
         */
        public boolean isPartTimeLink() {
            // GMIX_GBA_400 sits at index 3, below the index 5 cut-off, so it is added singly.
            return this == GMIX_GBA_400 || isAfter(CASIO_EQB_500);
        }

        /**
         * Return whether partial-time link always connect device.
         *
         * @return Return whether supports partial-time link always connect.
         */
        public boolean isPartTimeLinkAndAlwaysConnect() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(ECB_10) || isEqualsModel(GWF_A1000)
                    || isEqualsModel(OCW_P2000) || isEqualsModel(GBA_900) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return watches that require reading location and radio information before writing dst information.
         *
         * @return return watches that require reading location and radio information before writing dst information.
         */
        public boolean isReadLocationAndRadioInformationBeforeWriteDstWatchState() {
            // Requires isUseLocationAndRadioInformation as well, so GST_B1000 and EQB_1300 stay
            // false even though their MTG_B3000 group is listed.
            return isUseLocationAndRadioInformation() &&
                    (isEqualsModel(GWR_B1000) || isEqualsModel(OCW_S5000) || isEqualsModel(OCW_B1300) || isEqualsModel(GWF_A1000) || isEqualsModel(OCW_P2000)
                            || isEqualsModel(MTG_B3000) || isEqualsModel(GMW_BZ5000) || isEqualsModel(GWR_B3000) || isEqualsModel(GWF_300));
        }

        /**
         * Return whether the watch requests connection priority.
         *
         * @return Return whether the watch requests connection priority.
         */
        public boolean isRequestConnectionPriorityOnConnect() {
            // Exact constants from indexes 2, 3, 5 and 6; isCallConnectionPriorityOnConnect needs
            // this to be true before it checks anything about the phone.
            return this == GSHOCK_TYPE_B_2KEY || this == GSHOCK_TYPE_B_3KEY
                    || this == GMIX_GBA_400
                    || this == CASIO_EQB_500 || this == CASIO_EQB_510 || this == CASIO_ECB_500;
        }

        /**
         * Return whether send to AWS from the usage area
         *
         * @return return whether send to AWS from the usage area
         */
        public boolean isSendAWSFromUsageArea(Context context) {
            boolean ret = false;
            // The stored area flag gates everything: when it is false the result is false for
            // every model, and only when it is true does the model list in isSendAnalyticsForAWS
            // decide.
            boolean isSendAWSArea = CasioLibPrefs.isSendAWSArea(context);

            if (isSendAWSArea) {
                ret = isSendAnalyticsForAWS();
            }

            Log.d(Log.Tag.OTHER, "isSendAWSFromUsageArea ret=" + ret);
            return ret;
        }

        /**
         * Return whether send analytics for AWS
         *
         * @return return whether send analytics for AWS
         */
        public boolean isSendAnalyticsForAWS() {

            return this == MRG_G2000 || this == OCW_G2000 || this == MRG_B1000
                    || this == OCW_S4000 || this == OCW_T3000 || this == OCW_T4000
                    || this == MTG_B1000 || this == OCW_T200 || this == OCW_S5000
                    || this == OCW_S6000 || this == OCW_T5000 || this == OCW_P2000
                    || this == MRG_B2000 || this == MRG_B5000 || this == MTG_B3000
                    || this == OCW_5700
                    || this == MTG_B3100
                    || this == OCW_5800
                    || this == OCW_T6000
                    || this == OCW_S7000
                    || this == OCW_T4000A || this == OCW_T4000B || this == OCW_T4000C
                    || this == MRG_B5000_SHARP
                    || this == MRG_BF1000
                    || this == MTG_B2000
                    || this == OCW_B1200
                    || this == OCW_S400
                    || this == MRG_B2100
                    || this == OCW_SG1000
                    || this == MTG_B4000
                    || this == GST_B1000
                    || this == EQB_1300;
        }

        public boolean isSmpPairing() {
            return this == GD_B500 || this == WS_B1000 || this == F_B100W || this == ABL_100WE
                    || this == GMD_B300 || this == GG_B100 || this == PRT_B50 || this == PRT_B70
                    || this == GR_B200 || this == GA_B010 || this == GG_B100X
                    || this == GBD_800 || this == GMD_B800 || this == GBA_800
                    || this == GMA_B800 || this == BSA_B100
                    || this == GWR_B3000 || this == OCW_P3000 || this == GST_W1000
                    || this == GWF_300;
        }

        /**
         * Return whether special support for random address.
         *
         * @return Return whether special support for random address.
         */
        public boolean isSpecialSupportForRandomAddress() {
            return this == CASIO_EQB_500;
        }

        /**
         * Return whether start dive data receive on connected
         */
        public boolean isStartDiveDataReceiveOnConnected() {
            return isEqualsModel(GWF_A1000) || this == OCW_P2000 || this == MRG_BF1000;
        }

        /**
         * Return whether need to send the start QW3475 LOG receive command to watch on BLE connected.
         *
         * @return return whether need to send the start QW3475 LOG receive command to watch on BLE connected
         */
        public boolean isStartQW3475LogReceiveOnConnected() {
            return isEqualsModel(GBD_H1000) && this != GBD_H2000 && this != DW_H5600 && this != GM_H5600
                    && this != GPR_H1000 && this != GBX_H5600;
        }

        /**
         * Return whether need to send the start QW3475 CEP data write command to watch on BLE connected.
         *
         * @return return whether need to send the start QW3475 CEP data write command to watch on BLE connected
         */
        public boolean isStartQW3475WriteCEPDataOnConnected() {
            return this == GBD_H1000 || this == GSR_H1000;
        }

        /**
         * Return whether need to send the start QW3515 LOG receive command to watch on BLE connected.
         *
         * @return return whether need to send the start QW3515 LOG receive command to watch on BLE connected
         */
        public boolean isStartQW3515LogReceiveOnConnected() {
            return this == GBD_H2000 || this == DW_H5600 || this == GM_H5600
                    || this == GPR_H1000 || this == GBX_H5600 || this == DW_GH5600;
        }

        /**
         * Return whether need to send the start QW3515 LLE data write command to watch on BLE connected.
         *
         * @return return whether need to send the start QW3515 LLE data write command to watch on BLE connected
         */
        public boolean isStartQW3515WriteLLEDataOnConnected() {
            return this == GBD_H2000 || this == GPR_H1000 || this == DW_GH5600;
        }

        /**
         * Return whether need to send the start QW3599 LOG receive command to watch on BLE connected.
         *
         * @return return whether need to send the start QW3599 LOG receive command to watch on BLE connected
         */
        public boolean isStartQW3599LogReceiveOnConnected() {
            return isEqualsModel(GWF_300);
        }

        /**
         * Return whether need to send the start QW5618 LOG receive command to watch on BLE connected.
         *
         * @return return whether need to send the start QW5618 LOG receive command to watch on BLE connected
         */
        public boolean isStartQW5618LogReceiveOnConnected() {
            return isEqualsModel(ECB_10);
        }

        /**
         * Return whether need to send the start QW5641 LOG receive command to watch on BLE connected.
         *
         * @return return whether need to send the start QW5641 LOG receive command to watch on BLE connected
         */
        public boolean isStartQW5641LogReceiveOnConnected() {
            return isEqualsModel(GBA_900);
        }

        /**
         * Return whether the watch triggers the email check.
         *
         * @return Return whether the watch triggers the email check.
         */
        public boolean isTriggerEmailCheckFromWatch() {
            return this == CASIO_EQB_500 ||
                    this == EQB_501;
        }

        public boolean isUseAirDataAllFile() {
            // Index 10 (GPW_2000) and later.
            return isAfter(GPW_2000);
        }

        /**
         * Return whether use all features.
         *
         * @return return whether use all features.
         */
        public boolean isUseAllFeatures() {
            // Index 9 (EQB_501) and later; getLimitedWatchNameLength lowers the name length by one
            // for these models.
            return isAfter(EQB_501);
        }

        /**
         * Return whether use BLE firm air data.
         *
         * @return return whether use BLE firm air data.
         * @see #getBleFirmFileNameIdForAirDataServer()
         * @see #getBleFirmFolderNameIdForAirDataServer()
         */
        public boolean isUseBleFirmAirData() {
            return isEqualsModel(OCW_S5000) || isEqualsModel(EQB_1000)
                    || (isEqualsModel(GBD_H1000) && this != GSR_H1000 && this != GBD_H2000
                    && this != DW_H5600 && this != GM_H5600 && this != GPR_H1000 && this != GBX_H5600)
                    || isEqualsModel(ECB_10) || isEqualsModel(GWF_A1000) || isEqualsModel(OCW_P2000)
                    || isEqualsModel(GST_B400) || isEqualsModel(GBA_900)
                    || isEqualsModel(MTG_B3000) || this == OCW_T6000 || this == OCW_T4000A
                    || this == OCW_T4000B || this == OCW_T4000C
                    || isEqualsModel(GD_B500) || this == GR_B300 || this == OCW_B1300
                    || this == MRG_B2100 || this == GMC_B2100 || this == OCW_SG1000
                    || this == MTG_B4000 || isEqualsModel(GA_B010) || isEqualsModel(GMW_BZ5000)
                    || isEqualsModel(GWR_B3000) || isEqualsModel(GWF_300);
        }

        /**
         * Return whether use CEP data.
         *
         * @return Return whether use CEP data.
         */
        public boolean isUseCEPData() {
            // Exact constants only, so GSR_H1000 and the other index 22 members return false.
            switch (this) {
                case GPR_B1000:
                case GBD_H1000:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Return whether use a casio firm.
         *
         * @return return whether use a casio firm.
         * @see #getCasioFirmFileNameForAirDataServer()
         */
        public boolean isUseCasioFirm() {
            // Same four cases that getCasioFirmFileNameForAirDataServer answers.
            return isEqualsModel(GPW_2000)
                    || this == GPR_B1000 || this == GBD_H1000 || this == GSR_H1000;
        }

        /**
         * Return whether use city name on DST settings.
         *
         * @return Return whether use city name on DST settings.
         */
        public boolean isUseCityNameOnDstSettings() {
            return this == CASIO_ECB_500;
        }

        public boolean isUseCityNameThreeLetterCode() {
            return isEqualsModel(GMW_BZ5000) || isEqualsModel(GWF_300);
        }

        /**
         * Return whether use disable mtu req bit for ble value.
         *
         * @return Return whether use disable mtu req bit for ble value.
         */
        public boolean isUseDisableMtuReqBitForBLEValue() {
            // Index 8 (EQB_700) and earlier, the same cut-off as isLegacyDefaultAutoReconnectTime.
            return isBefore(EQB_700);
        }

        /**
         * Return whether use dst watch state auto dst rep.
         *
         * @return return whether use dst watch state auto dst rep.
         */
        public boolean isUseDstWatchStateAutoDstRep() {
            // Switch on exact constants with no default branch inside; anything not listed falls
            // out of the switch to false.
            switch (this) {
                case OCW_S4000:
                case MRG_B1000:
                case MTG_B1000:
                case OCW_T3000:
                case OCW_T200:
                case OCW_S5000:
                case OCW_B1300:
                case OCW_B1400:
                case GWR_B1000:
                case GWF_A1000:
                case OCW_P2000:
                case OCW_T4000:
                case OCW_T4000A:
                case OCW_T4000B:
                case OCW_T4000C:
                case MRG_B2000:
                case MTG_B2000:
                case MRG_B2100:
                case OCW_T6000:
                case OCW_S6000:
                case OCW_T5000:
                case MTG_B3000:
                case OCW_S7000:
                case MRG_BF1000:
                case OCW_S400:
                case OCW_SG1000:
                case MTG_B4000:
                case GWR_B3000:
                case OCW_P3000:
                case GST_W1000:
                    return true;
            }
            return false;
        }

        /**
         * Return whether use Google Analytics data.
         *
         * @return return whether use Google Analytics data.
         */
        public boolean isUseGoogleAnalyticsData() {
            return isAfter(SHB_100);
        }

        public boolean isUseLLEData() {
            return this == GBD_H2000 || this == GPR_H1000 || this == DW_GH5600;
        }

        public boolean isUseLeapSecond() {
            return isEqualsModel(GPW_2000) || this == GPR_B1000
                    || this == GBD_H1000 || this == GSR_H1000
                    || this == GBD_H2000 || this == DW_H5600 || this == GM_H5600
                    || this == GPR_H1000 || this == GBX_H5600;
        }

        /**
         * Return whether the watch can read/write location and radio information.
         *
         * @return Return whether the watch can read/write location and radio information.
         */
        public boolean isUseLocationAndRadioInformation() {
            // Checked before the group list because GST_B1000 and EQB_1300 belong to the MTG_B3000
            // group, which the list enables.
            if (this == GST_B1000 || this == EQB_1300) {
                return false;
            }
            // The MRG_B1000 group counts minus GR_B300 and GMC_B2100, and MODID_TEST_5501 is named
            // singly.
            if (isEqualsModel(GPW_2000) || this == MODID_TEST_5501 || (isEqualsModel(MRG_B1000) && this != GR_B300 && this != GMC_B2100)
                    || this == GPR_B1000 || isEqualsModel(GMW_B5000) || isEqualsModel(GMC_B100) || isEqualsModel(GWR_B1000)
                    || isEqualsModel(OCW_S5000) || isEqualsModel(OCW_B1300)
                    || isEqualsModel(GBD_H1000) || isEqualsModel(GWF_A1000) || isEqualsModel(OCW_P2000) || isEqualsModel(PRT_B70)
                    || isEqualsModel(MTG_B3000)
                    || isEqualsModel(GWG_B1000)
                    || isEqualsModel(GMW_BZ5000) || isEqualsModel(GWR_B3000) || isEqualsModel(DW_GH5600) || isEqualsModel(GWF_300)) {

                return true;
            }
            return false;
        }

        /**
         * Return whether I/O location and radio information on the watch use high accuracy.
         *
         * @return Return whether I/O location and radio information on the watch use high accuracy.
         */
        public boolean isUseLocationAndRadioInformationOnHighAccuracy() {
            if (this == GPR_B1000
                    || isEqualsModel(GMC_B100)
                    || isEqualsModel(PRT_B70)
                    || isEqualsModel(GWG_B1000)
            ) {
                return true;
            }
            return false;
        }

        /**
         * Return whether use map data.
         *
         * @return Return whether use map data.
         * @see #getGpsLsiNameForAirDataServer()
         * @see #getMapModelNumForAirDataServer()
         * @see #getMapFileNameForAirDataServer()
         * @see #getSonyFirmFileNameForAirDataServer()
         * @see #getCasioFirmFileNameForAirDataServer()
         */
        public boolean isUseMap() {
            // Same model set that the GPS LSI, map file and map model getters answer, so those
            // getters reach their placeholders only for models where this is false.
            return isEqualsModel(GPW_2000)
                    || this == GPR_B1000 || this == GBD_H1000 || this == GSR_H1000
                    || this == GBD_H2000 || this == GPR_H1000 || this == DW_GH5600;
        }

        public boolean isUseMultiple() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(ECB_10) || isEqualsModel(GWF_A1000)
                    || isEqualsModel(OCW_P2000) || isEqualsModel(GBA_900) || isEqualsModel(GMW_BZ5000)
                    || isEqualsModel(DW_GH5600) || isEqualsModel(GWF_300);
        }

        public boolean isUseNordicBleFirmAirData() {
            return this == GSR_H1000
                    || this == GBD_H2000 || this == DW_H5600 || this == GM_H5600
                    || this == GPR_H1000 || this == GBX_H5600 || this == DW_GH5600;
        }

        public boolean isUseNotificationManagerServer() {
            return  isEqualsModel(GBD_H1000) || isEqualsModel(GBA_900) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether use over 2 alm setting.
         */
        public boolean isUseOver2AlmSetting() {
            return this == CASIO_ECB_500 || isEqualsModel(GBA_800) || this == GPR_B1000 || isEqualsModel(GMW_B5000) || isEqualsModel(GMC_B100)
                    || isEqualsModel(GBD_H1000) || isEqualsModel(ECB_10) || isEqualsModel(PRT_B70) || isEqualsModel(GST_B400) || isEqualsModel(GBA_900)
                    || isEqualsModel(DW_B5600) || isEqualsModel(GWG_B1000)
                    || isEqualsModel(GD_B500) || isEqualsModel(GA_B010)
                    || isEqualsModel(GMW_BZ5000) || isEqualsModel(DW_GH5600) || isEqualsModel(GWF_300);
        }

        /**
         * Return whether the watch uses a primary battery.
         *
         * @return return whether the watch uses a primary battery
         */
        public boolean isUsePrimaryBattery() {
            return this == GBD_100 || this == GBX_100 || this == GBD_200 || this == GBD_300 || this == GDG_B100;
        }

        /**
         * Return whether the watch can read/write city name.
         *
         * @return Return whether the watch supports read/write city name.
         */
        public boolean isUseReadAndWriteCityName() {
            return this == GPR_B1000
                    || isEqualsModel(GMW_B5000) || isEqualsModel(GR_B100) || isEqualsModel(GMC_B100)
                    || isEqualsModel(GBD_H1000) || isEqualsModel(ECB_10)
                    || isEqualsModel(PRT_B70) || isEqualsModel(GST_B400)
                    || isEqualsModel(GBA_900) || isEqualsModel(DW_B5600)
                    || isEqualsModel(GWG_B1000)
                    || isEqualsModel(GA_B010) || isEqualsModel(GMW_BZ5000) || isEqualsModel(DW_GH5600)
                    || isEqualsModel(GWF_300);
        }

        /**
         * Return whether support read/write for city name on update ROM.
         * @return Return whether support read/write for city name on update ROM.
         */
        public boolean isUseReadAndWriteCityNameOnUpdateROM() {
            // Same set as isUseReadAndWriteCityName minus the whole GMC_B100 group.
            return isUseReadAndWriteCityName() && !isEqualsModel(GMC_B100);
        }

        /**
         * Return whether support read/write for location and radio information on update ROM.
         * @return Return whether support read/write for location and radio information on update ROM.
         */
        public boolean isUseReadAndWriteLocationAndRadioInformationOnUpdateROM() {
            return isEqualsModel(GMW_B5000)
                    || isEqualsModel(GWR_B1000)
                    || isEqualsModel(OCW_S5000) || isEqualsModel(OCW_B1300)
                    || isEqualsModel(GWF_A1000) || isEqualsModel(OCW_P2000)
                    || this == OCW_T6000 || this == OCW_T4000A
                    || this == OCW_T4000B || this == OCW_T4000C
                    || this == MRG_B2100 || this == OCW_SG1000
                    || this == MTG_B4000
                    || isEqualsModel(GMW_BZ5000) || isEqualsModel(GWF_300);
        }

        /**
         * Return whether support read/write setting for basic on update ROM.
         * @return Return whether support read/write setting for basic on update ROM.
         */
        public boolean isUseReadAndWriteSettingForBasicOnUpdateROM() {
            return isEqualsModel(GBA_800)
                    || this == GPR_B1000
                    || isEqualsModel(GMW_B5000) || isEqualsModel(GR_B100)
                    || isEqualsModel(GMC_B100) || isEqualsModel(GWR_B1000)
                    || isEqualsModel(OCW_S5000)
                    || isEqualsModel(EQB_1000) || isEqualsModel(OCW_B1300)
                    || isEqualsModel(GBD_H1000) || isEqualsModel(ECB_10)
                    || isEqualsModel(GWF_A1000) || isEqualsModel(OCW_P2000) || isEqualsModel(PRT_B70)
                    || isEqualsModel(GST_B400) || isEqualsModel(GBA_900)
                    || isEqualsModel(MTG_B3000) || isEqualsModel(DW_B5600)
                    || this == OCW_T6000 || this == OCW_T4000A || this == OCW_T4000B || this == OCW_T4000C
                    || isEqualsModel(GWG_B1000)
                    || isEqualsModel(GD_B500) || this == MRG_B2100
                    || this == OCW_SG1000
                    || this == MTG_B4000
                    || isEqualsModel(GA_B010)
                    || isEqualsModel(GMW_BZ5000) || isEqualsModel(GWR_B3000) || isEqualsModel(DW_GH5600)
                    || isEqualsModel(GWF_300);
        }

        /**
         * Return whether support read/write setting for sensor.
         *
         * @return true if watch support read/write setting for sensor
         */
        public boolean isUseReadAndWriteSettingForSensor() {
            return this == GPR_B1000
                    || isEqualsModel(GMC_B100)
                    || isEqualsModel(GBD_H1000)
                    || isEqualsModel(PRT_B70)
                    || isEqualsModel(GBA_900)
                    || isEqualsModel(GWG_B1000)
                    || isEqualsModel(DW_GH5600);
        }

        public boolean isUseReadAndWriteSettingForUserProfile() {
            return isEqualsModel(GBD_H1000) || isEqualsModel(GBA_900) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether the watch can read/write tide data.
         *
         * @return Return whether the watch can read/write tide data.
         */
        public boolean isUseReadAndWriteTideData() {
            return this == GBX_100;
        }

        public boolean isUseReadConnectionInterval() {
            return isAfter(SHB_100);
        }

        public boolean isUseSTWOnExtendConnecting() {
            return this == CASIO_EQB_500 || this == CASIO_EQB_510 || this == CASIO_ECB_500;
        }

        public boolean isUseScheduleTimerServer() {
            return isEqualsModel(ECB_10);
        }

        /**
         * Return whether use short connection interval
         *
         * @return return whether use short connection interval
         */
        public boolean isUseShortConnectionInterval() {
            return this == CASIO_EQB_510 || this == CASIO_ECB_500;
        }

        /**
         * Return whether use short read TX power.
         *
         * @return Return whether use short read TX power.
         */
        public boolean isUseShortReadTxPower() {
            return this == SHB_100 || this == SHB_200 || this == EQB_600 || this == EQB_700;
        }

        /**
         * Return whether use sony firm.
         *
         * @return return whether use sony firm.
         * @see #getSonyFirmFileNameForAirDataServer()
         */
        public boolean isUseSonyFirm() {
            return isEqualsModel(GPW_2000)
                    || this == GPR_B1000 || this == GBD_H1000 || this == GSR_H1000
                    || this == GBD_H2000 || this == GPR_H1000 || this == DW_GH5600;
        }

        /**
         * Return whether use sotb watch soft.
         *
         * @return return whether use sotb watch soft.
         */
        public boolean isUseSotbWatchSoft() {
            // Whole GBD_H1000 group (index 22) and DW_GH5600; isUseWatchSoft is false for all of
            // them.
            return isEqualsModel(GBD_H1000) || isEqualsModel(DW_GH5600);
        }

        /**
         * Return whether use specificate setting for ble value.
         *
         * @return Return whether use specificate setting for ble value.
         */
        public boolean isUseSpecificateSettingForBLEValue() {
            return isAfter(SHB_100);
        }

        /**
         * Return whether use STMicro StmWatchSoft
         *
         * @return return whether use STMicro StmWatchSoft
         */
        public boolean isUseStmWatchSoft() {
            return this == GBD_H2000 || this == DW_H5600 || this == GM_H5600
                    || this == GPR_H1000 || this == GBX_H5600 || this == DW_GH5600;
        }

        /**
         * Return whether use a swim firm air data.
         *
         * @return return whether use a swim firm air data.
         */
        public boolean isUseSwimFirmAirData() {
            return this == GBD_H2000 || this == GPR_H1000 || this == DW_GH5600;
        }

        /**
         * Return whether use world-time2 city name.
         *
         * @return return whether use world-time2 city name.
         */
        public boolean isUseWT2City() {
            return isEqualsModel(GMW_BZ5000);
        }

        public boolean isUseWT5City() {
            return isEqualsModel(GMW_B5000);
        }

        /**
         * Return whether use watch soft.
         *
         * @return return whether use watch soft.
         */
        public boolean isUseWatchSoft() {
            // Negative list: starts from every constant, removes seven named ones, then removes
            // any model where isUseSotbWatchSoft is true. That last test is what excludes
            // GBD_H2000, GSR_H1000 and the other index 22 members.
            return this != GST_B100 && this != GBD_H1000
                    && this != GBD_100 && this != GBX_100 && this != GBD_200 && this != GBD_300
                    && this != GDG_B100
                    && !isUseSotbWatchSoft();
        }

        public boolean isWorkSpeedServer() {
            return this == GSHOCK_TYPE_B_2KEY || this == GSHOCK_TYPE_B_3KEY;
        }

        /**
         * Return whether the watch should write current time on Casio Application not write request.
         *
         * @return Return whether the watch should write current time on Casio Application not write request.
         */
        public boolean isWriteCurrentTimeOnChangedCasioANotWReqNot() {
            // Index 4 (CASIO_STB_1000) and earlier.
            return isBefore(CASIO_STB_1000);
        }

        public boolean skipDEXSequence() {
            return this == PRW_B1000;
        }
    }

    private static final String[] CALL_RECONNECT_API_BRANDS = new String[] {
    };

    /**
     * Package names mapped to labels. isSamsung probes whether any key is installed and uses the
     * label only in its log lines. The double-brace form builds an anonymous HashMap subclass, so
     * iteration follows hash order, not listing order.
     */
    private static final Map<String, String> SAMSUNG_APPS = new HashMap<String, String>() {{
        put("com.vlingo.midas",                                 "S Voice");
        put("com.sec.android.app.shealth",                      "S Health");
        put("com.sec.android.app.samsungapps",                  "GALAXY Apps");
    }};

    private static final String[] SHORT_WAIT_FOR_PAIRING_MODELS = new String[] {
    };

    /**
     * Build.MODEL values compared exactly, case included, by isPairingOnConnect.
     */
    private static final String[] PAIRING_ON_CONNECT_MODELS = new String[] {
            "SH-02H", "503SH", "502SH",
            "SHV33", "SHV34", "SHV35",
            "Nexus 5X",
    };

    /**
     * Build.MODEL values compared exactly by isCallPairingOnConnect; every entry of
     * PAIRING_ON_CONNECT_MODELS also appears here.
     */
    private static final String[] CALL_PAIRING_ON_CONNECT_MODELS = new String[] {
            "KYY24", "SH-04F", "SH-06F", "304SH", "SHL25",
            "SH-02H", "503SH", "502SH",
            "SHV33", "SHV34", "SHV35",
            "Nexus 5X",
    };

    /**
     * Build.MODEL values for which isLargePhoneFinderVolume returns true.
     */
    private static final String[] LARGE_PHONE_FINDER_VOLUME_MODELS = new String[] {
            "SH-04F", "SH-06F", "304SH", "SHL25",
    };

    /**
     * Models for which getWaitTimeForRewriteSettingForBLE returns 0 instead of the 12 s default;
     * that method checks them only after the brand and MODEL_NAME_KYV35 tests.
     */
    private static final String[] NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS = new String[] {
            "SH-03G", "SH-04G", "403SH", "404SH",
            "SH-02H", "503SH",  "502SH",
            "SHV32", "SHV33", "SHV34", "SHV35",
    };

    private static final String[] CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS = new String[] {
    };

    /**
     * Returned by getDefaultWatchButtonFunctions when isGshock is true. The array itself is handed
     * out, so a caller that changes an element changes the default for every later caller.
     */
    private static final WatchInfo.ButtonFunction[] DEFAULT_GSHOCK_WATCH_BUTTON_FUNCTIONS = new WatchInfo.ButtonFunction[] {
            WatchInfo.ButtonFunction.NEXT,
            WatchInfo.ButtonFunction.PLAY_PAUSE,
            WatchInfo.ButtonFunction.BACK,
            WatchInfo.ButtonFunction.VOLUME_PLUS,
            WatchInfo.ButtonFunction.VOLUME_MINUS,
    };

    /**
     * Same five functions as the G-SHOCK layout in a different order, used for models whose first
     * fragment does not start with "G".
     */
    private static final WatchInfo.ButtonFunction[] DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS = new WatchInfo.ButtonFunction[] {
            WatchInfo.ButtonFunction.BACK,
            WatchInfo.ButtonFunction.VOLUME_PLUS,
            WatchInfo.ButtonFunction.NEXT,
            WatchInfo.ButtonFunction.VOLUME_MINUS,
            WatchInfo.ButtonFunction.PLAY_PAUSE,
    };

    /**
     * The kitkat version code.
     */
    private static final int VERSION_CODE_KITKAT = Build.VERSION_CODES.KITKAT;

    /**
     * The lollipop version code.
     */
    private static final int VERSION_CODE_LOLLIPOP = Build.VERSION_CODES.LOLLIPOP;

    /**
     * The lollipop 5.1 version code.
     */
    private static final int VERSION_CODE_LOLLIPOP_5_1 = Build.VERSION_CODES.LOLLIPOP_MR1;

    /**
     * The pie version code.
     */
    private static final int VERSION_CODE_PIE = Build.VERSION_CODES.P;

    /**
     * The nougat version code.
     */
    private static final int VERSION_CODE_NOUGAT = Build.VERSION_CODES.N;

    /**
     * The marshmallow version code.
     */
    private static final int VERSION_CODE_MARSHMALLOW = Build.VERSION_CODES.M;

    /**
     * The oreo version code.
     */
    private static final int VERSION_CODE_OREO = Build.VERSION_CODES.O;

    /**
     * Exact Build.MODEL values tested in isCallPairingOnConnect, isPairingOnConnect,
     * isCallRefreshOnDisconnect and getWaitTimeForRewriteSettingForBLE.
     */
    private static final String MODEL_NAME_KYV35 = "KYV35";
    private static final String MODEL_NAME_SHV32 = "SHV32";

    /**
     * Code point ranges {start, end} that the G-SHOCK display can show.
     */
    private static final int[][] DISPLAY_CODE_POINT_RANGE_GSHOCK = new int[][] {
            {0x001A, 0x001A}, // SUB
            {0x0020, 0x007E}, // Basic Latin
            {0x00A1, 0x00FF}, // Latin-1 Supplement
            {0x0152, 0x0153}, // Latin Extended-A
            {0x0160, 0x0161},
            {0x0178, 0x0178},
            {0x017D, 0x017E},
            {0x20AC, 0x20AC}, // Euro sign
            {0x3041, 0x308D}, // Japanese
            {0x308F, 0x308F},
            {0x3092, 0x3093},
            {0x30A1, 0x30ED},
            {0x30EF, 0x30EF},
            {0x30F2, 0x30F4},
            {0x30FC, 0x30FC},
            {0xFF61, 0xFF9F}, // Halfwidth and Fullwidth Forms
    };

    /**
     * Pairs of {special code point, display code point}.
     */
    private static final int[][] SPECIAL_CODE_POINT_GSHOCK = new int[][] {
            {0x3000, 0x0020}, // IDEOGRAPHIC SPACE
            {0x3001, 0x002c}, // IDEOGRAPHIC COMMA
            {0x3002, 0x002e}, // IDEOGRAPHIC FULL STOP
            {0x3008, 0x003c}, // LEFT ANGLE BRACKET
            {0x3009, 0x003e}, // RIGHT ANGLE BRACKET
            {0x300a, 0x00ab}, // LEFT DOUBLE ANGLE BRACKET
            {0x300b, 0x00bb}, // RIGHT DOUBLE ANGLE BRACKET
            {0x300c, 0xff62}, // LEFT CORNER BRACKET
            {0x300d, 0xff63}, // RIGHT CORNER BRACKET
            {0x301c, 0x007e}, // WAVE DASH
            {0x3099, 0xff9e}, // COMBINING KATAKANA-HIRAGANA VOICED SOUND MARK -> halfwidth voiced sound mark
            {0x309a, 0xff9f}, // COMBINING KATAKANA-HIRAGANA SEMI-VOICED SOUND MARK -> halfwidth semi-voiced sound mark
            {0x309b, 0xFF9E}, // KATAKANA-HIRAGANA VOICED SOUND MARK -> halfwidth voiced sound mark
            {0x309c, 0xFF9F}, // KATAKANA-HIRAGANA SEMI-VOICED SOUND MARK -> halfwidth semi-voiced sound mark
            {0x30FB, 0xFF65}, // KATAKANA MIDDLE DOT -> halfwidth katakana middle dot
            // Fullwidth ASCII variants -> ASCII
            {0xFF01, 0x0021},
            {0xFF02, 0x0022},
            {0xFF03, 0x0023},
            {0xFF04, 0x0024},
            {0xFF05, 0x0025},
            {0xFF06, 0x0026},
            {0xFF07, 0x0027},
            {0xFF08, 0x0028},
            {0xFF09, 0x0029},
            {0xFF0A, 0x002A},
            {0xFF0B, 0x002B},
            {0xFF0C, 0x002C},
            {0xFF0D, 0x002D},
            {0xFF0E, 0x002E},
            {0xFF0F, 0x002F},
            {0xFF10, 0x0030},
            {0xFF11, 0x0031},
            {0xFF12, 0x0032},
            {0xFF13, 0x0033},
            {0xFF14, 0x0034},
            {0xFF15, 0x0035},
            {0xFF16, 0x0036},
            {0xFF17, 0x0037},
            {0xFF18, 0x0038},
            {0xFF19, 0x0039},
            {0xFF1A, 0x003A},
            {0xFF1B, 0x003B},
            {0xFF1C, 0x003C},
            {0xFF1D, 0x003D},
            {0xFF1E, 0x003E},
            {0xFF1F, 0x003F},
            {0xFF20, 0x0040},
            {0xFF21, 0x0041},
            {0xFF22, 0x0042},
            {0xFF23, 0x0043},
            {0xFF24, 0x0044},
            {0xFF25, 0x0045},
            {0xFF26, 0x0046},
            {0xFF27, 0x0047},
            {0xFF28, 0x0048},
            {0xFF29, 0x0049},
            {0xFF2A, 0x004A},
            {0xFF2B, 0x004B},
            {0xFF2C, 0x004C},
            {0xFF2D, 0x004D},
            {0xFF2E, 0x004E},
            {0xFF2F, 0x004F},
            {0xFF30, 0x0050},
            {0xFF31, 0x0051},
            {0xFF32, 0x0052},
            {0xFF33, 0x0053},
            {0xFF34, 0x0054},
            {0xFF35, 0x0055},
            {0xFF36, 0x0056},
            {0xFF37, 0x0057},
            {0xFF38, 0x0058},
            {0xFF39, 0x0059},
            {0xFF3A, 0x005A},
            {0xFF3B, 0x005B},
            {0xFF3C, 0x005C},
            {0xFF3D, 0x005D},
            {0xFF3E, 0x005E},
            {0xFF3F, 0x005F},
            {0xFF40, 0x0060},
            {0xFF41, 0x0061},
            {0xFF42, 0x0062},
            {0xFF43, 0x0063},
            {0xFF44, 0x0064},
            {0xFF45, 0x0065},
            {0xFF46, 0x0066},
            {0xFF47, 0x0067},
            {0xFF48, 0x0068},
            {0xFF49, 0x0069},
            {0xFF4A, 0x006A},
            {0xFF4B, 0x006B},
            {0xFF4C, 0x006C},
            {0xFF4D, 0x006D},
            {0xFF4E, 0x006E},
            {0xFF4F, 0x006F},
            {0xFF50, 0x0070},
            {0xFF51, 0x0071},
            {0xFF52, 0x0072},
            {0xFF53, 0x0073},
            {0xFF54, 0x0074},
            {0xFF55, 0x0075},
            {0xFF56, 0x0076},
            {0xFF57, 0x0077},
            {0xFF58, 0x0078},
            {0xFF59, 0x0079},
            {0xFF5A, 0x007A},
            {0xFF5B, 0x007B},
            {0xFF5C, 0x007C},
            {0xFF5D, 0x007D},
            {0xFF5E, 0x007E},
            // Fullwidth signs -> Latin-1
            {0xFFE0, 0x00A2}, // ￠
            {0xFFE1, 0x00A3}, // ￡
            {0xFFE2, 0x00AC}, // ￢
            {0xFFE3, 0x00AF}, // ￣
            {0xFFE4, 0x00A6}, // ￤
            {0xFFE5, 0x00A5}, // ￥
    };

    /**
     * Start-to-end lookup built from DISPLAY_CODE_POINT_RANGE_GSHOCK. convertToDisplayString walks
     * every entry, so range starts must be unique; a repeated start would keep only the last end.
     */
    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_MAP;
    static {
        DISPLAY_CODE_POINT_RANGE_MAP = new SparseIntArray();
        for (int i = 0; i < DISPLAY_CODE_POINT_RANGE_GSHOCK.length; i++) {
            DISPLAY_CODE_POINT_RANGE_MAP.put(
                    DISPLAY_CODE_POINT_RANGE_GSHOCK[i][0],
                    DISPLAY_CODE_POINT_RANGE_GSHOCK[i][1]);
        }
    }

    /**
     * Maps a code point to the one the display shows instead. SparseIntArray.get returns 0 for a
     * missing key, which convertToDisplayString reads as "no special mapping", so no pair may map
     * to 0.
     */
    private static final SparseIntArray SPECIAL_CODE_POINT_MAP;
    static {
        SPECIAL_CODE_POINT_MAP = new SparseIntArray();
        for (int i = 0; i < SPECIAL_CODE_POINT_GSHOCK.length; i++) {
            SPECIAL_CODE_POINT_MAP.put(
                    SPECIAL_CODE_POINT_GSHOCK[i][0],
                    SPECIAL_CODE_POINT_GSHOCK[i][1]);
        }
    }

    /**
     * Code point ranges {start, end} that the G-MIX display can show.
     */
    private static final int[][] DISPLAY_CODE_POINT_RANGE_GMIX = new int[][] {
            {0x001A, 0x001A}, // SUB
            {0x0020, 0x007E}, // Basic Latin
            {0x00A5, 0x00A6}, // Latin-1 Supplement
            {0x00AB, 0x00AD},
            {0x00AF, 0x00B1},
            {0x00B4, 0x00B4},
            {0x00B7, 0x00B8},
            {0x00BB, 0x00BB},
            {0x3000, 0x3002}, // Japanese
            {0x3008, 0x300D},
            {0x301C, 0x301C},
            {0x3041, 0x308D},
            {0x308F, 0x308F},
            {0x3092, 0x3093},
            {0x3099, 0x309C},
            {0x30A1, 0x30ED},
            {0x30EF, 0x30EF},
            {0x30F2, 0x30F4},
            {0x30FB, 0x30FC},
            {0xFF01, 0xFF5E}, // Halfwidth and Fullwidth Forms
            {0xFF61, 0xFF9F},
            {0xFFE2, 0xFFE5},
    };

    /**
     * Map of range start to range end for the G-MIX display.
     */
    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_GMIX_MAP;
    static {
        // Built the same way as the G-SHOCK range map; convertToDisplayString swaps it in only for
        // GMIX_GBA_400.
        DISPLAY_CODE_POINT_RANGE_GMIX_MAP = new SparseIntArray();
        for (int i = 0; i < DISPLAY_CODE_POINT_RANGE_GMIX.length; i++) {
            DISPLAY_CODE_POINT_RANGE_GMIX_MAP.put(
                    DISPLAY_CODE_POINT_RANGE_GMIX[i][0],
                    DISPLAY_CODE_POINT_RANGE_GMIX[i][1]);
        }
    }

    /**
     * Passed to both SecretKeySpec and Cipher.getInstance. With no mode or padding named, the
     * provider's default AES transformation applies, and encrypt and decrypt must use that same
     * one.
     */
    private static final String ENCRYPTION_ALGORITHM = "AES";

    /**
     * The substitute character.
     */
    public static final char SUBSTITUTE_CHAR = (char) 0x001A; // SUB(substitute), Control+Z,  EOF

    /**
     * キロメートルをマイルに変換する係数.
     */
    private static final float KILOMETER_AT_ONE_MILE = 1.609344f;

    /**
     * Base watch name length; getLimitedWatchNameLength lowers it by one for models where
     * isUseAllFeatures is true.
     */
    private static final int LIMITED_WATCH_NAME_LENGTH = 20;

    /**
     * The foreground notification channel id.
     */
    public static final String FOREGROUND_NOTIFICATION_CHANNEL_ID = "foreground";

    /**
     * The message notification channel id.
     */
    public static final String MESSAGE_NOTIFICATION_CHANNEL_ID = "message";

    /**
     * Notification IDs must stay distinct. notifyMessage, cancelNotifyMessage and
     * isShowingNotification address notifications by ID alone, so two features sharing a number
     * would replace or cancel each other's notices.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 999;

    /**
     * クラウドに新しいDSTがある通知用ID
     */
    public static final int CLOUD_DST_UPDATED_NOTIFICATION_ID = 2;

    public static final int WATCH_DST_UPDATED_NOTIFICATION_ID = 3;

    public static final int AIR_DATA_NOTIFICATION_ID = 5;

    public static final int BATTERY_CHARGE_NOTIFICATION_ID = 4;

    public static final int CANNOT_CONNECT_BACKGROUND_NOTIFICATION_ID = 6;

    public static final int SYNCHRONOUS_BUZZER_NOTIFICATION_ID = 7;

    public static final int TIME_ADJUST_STATUS = 8;

    public static final int MAX_NOTIFICATION_COUNT = 10;

    /**
     * Notification IDs for use push service.
     *
     */
    public static final int APP_NOTIFICATION_ID = 100;

    /**
     * Notification IDs for use push service.
     * with ringtone.
     *
     */
    public static final int APP_NOTIFICATION_WITH_RINGTONE_ID = 101;

    /**
     * for birthday
     */
    public static final int APP_BIRTHDAY_NOTIFICATION_ID = 110;

    /**
     * for anniversary
     */
    public static final int APP_ANNIVERSARY_NOTIFICATION_ID = 111;

    /**
     * use start id of push notification service.
     */
    public static final int APP_PUSH_NOTIFICATION_START_ID = 200;

    /**
     * use end id of push notification service.
     */
    public static final int APP_PUSH_NOTIFICATION_END_ID = APP_PUSH_NOTIFICATION_START_ID + 99;

    public static final int INVISIBLE_FOREGROUND_NOTIFICATION_ID = 997;

    public static final int OTHER_NOTIFICATION_ID = 998;

    /**
     * Bluetooth機能がOFFの場合に通知
     */
    public static final int PLEASE_TURN_DEVICE_BLUETOOTH_ON_ID = 10;

    /**
     * location機能がOFFの場合に通知
     */
    public static final int PLEASE_TURN_DEVICE_LOCATION_ON_ID = 9;

    /**
     * location access permissionがOnでない場合に通知
     */
    public static final int PLEASE_TURN_LOCATION_ACCESS_PERMISSION_ON_ID = 11;

    /**
     * nearby device access permissionがOnでない場合に通知
     */
    public static final int PLEASE_TURN_NEARBY_DEVICE_ACCESS_PERMISSION_ON_ID = 12;

    public static final int RECORDING_LOCATIONS_ID = 13;

    public static final int LOCATION_ACCESS_FALLBACK_ID = 14;

    public static final int PLEASE_TURN_ALARM_AND_REMINDER_ON_ID = 15;

    /**
     * Cap applied by getSmallMtuSizeIfNeed on the one device that isXiaomiMi11Lite5G matches.
     */
    private static final int MTU_SIZE_SMALL = 200;

    /**
     * Milliseconds: 15 s and 10 s, chosen by getWaitTimeForPairing.
     */
    private static final long OVERLAY_WAIT_TIME = 15L * 1000;
    private static final long OVERLAY_WAIT_TIME_SHORT = 10L * 1000;

    /**
     * Milliseconds: 12 s by default and 5 s for MODEL_NAME_KYV35, used by
     * getWaitTimeForRewriteSettingForBLE.
     */
    private static final long REWRITE_SETTING_FOR_BLE_WAIT_TIME = 12L * 1000;
    private static final long REWRITE_SETTING_FOR_BLE_WAIT_TIME_SHORT = 5L * 1000;

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private CasioLibUtil() {
        // do nothing.
    }

    public static WatchInfo.ButtonFunction[] getDefaultCasioWatchButtonFunctions() {
        // Returns the shared constant array, not a copy.
        return DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS;
    }

    public static WatchInfo.ButtonFunction[] getDefaultGshockWatchButtonFunctions() {
        return DEFAULT_GSHOCK_WATCH_BUTTON_FUNCTIONS;
    }

    /**
     *
     * @param data If data is null, return the string "null".
     * @return Returns the byte array length with "bytes".
     */
    public static String byteArrayLengthOrNull(byte[] data) {
        // For example a three-element array gives "3 bytes" and an empty one "0 bytes".
        return data == null ? "null" : data.length + " bytes";
    }

    public static void cancelNotifyMessage(Context aContext, int aNotifyId) {
        // Cancels by ID with no tag, which matches how notifyMessage posts, so it removes those
        // notifications and not tagged ones with the same number.
        NotificationManagerCompat.from(aContext.getApplicationContext()).cancel(aNotifyId);
    }

    /**
     * Concat byte array.
     *
     * @param bs A array of data.
     * @return A concated data.
     */
    public static byte[] concatArray(byte[][] bs) {
        // The first pass sizes the result so the copy needs a single allocation; null entries are
        // skipped in both passes. For example {{1,2}, null, {3}} gives {1,2,3}, and an array
        // holding only nulls gives an empty array.
        int n_size = 0;
        for (byte[] data : bs) {
            if (data != null) {
                n_size += data.length;
            }
        }
        byte[] ret = new byte[n_size];
        int n = 0;
        for (byte[] data : bs) {
            if (data != null && data.length > 0) {
                System.arraycopy(data, 0, ret, n, data.length);
                n += data.length;
            }
        }
        return ret;
    }

    public static String convertCasioNotificationValueToString(byte[] value) {

        // Needs 24 bytes: four ID bytes, event, flag, category, a 15-byte field at 7..21, and a
        // two-byte little-endian length at 22..23.
        if (value.length < 24) {
            return "too short. length=" + value.length;
        }

        byte[] value2 = new byte[value.length];
        // Every byte is bit-inverted before parsing, so a raw 0xFF reads as 0x00; all offsets
        // below refer to the inverted copy.
        for (int i = 0; i < value.length; i++) {
            value2[i] = (byte) ~value[i];
        }

        byte[] android_key = new byte[4];
        System.arraycopy(value2, 0, android_key, 0, android_key.length);

        byte event = value2[4];
        // Only events 0 and 2 are decoded; any other value returns a fixed marker string without
        // reading the rest of the bytes.
        if (event != 0 && event != 2) {
            return "(may be continue data.)";
        }
        byte category = value2[6];

        final int object_app_length = 15;
        byte[] object_app = new byte[object_app_length];
        System.arraycopy(value2, 7, object_app, 0, object_app.length);

        String app;
        // A leading zero byte marks the field as empty. Otherwise all 15 bytes are decoded as
        // UTF-8, including any trailing zero bytes.
        if (object_app[0] == 0) {
            app = "(no content)";
        } else {
            app = new String(object_app, StandardCharsets.UTF_8);
        }

        // Low byte at 22, high byte at 23, read from the inverted copy.
        int name_app_length = CasioLibUtil.get2bytesToInt(value2, 22);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ID=").append(CasioLibUtil.toHexString(android_key));
        stringBuilder.append(" Event=").append(event);
        stringBuilder.append(" EventFlag=").append(CasioLibUtil.toBinaryString(value2[5]));
        stringBuilder.append(" Category=").append(category);
        stringBuilder.append(" Date=").append(app);
        stringBuilder.append(" Length of App Name=").append(name_app_length);

        return stringBuilder.toString();
    }

    public static String convertToDisplayString(String s, DeviceType type) {
        String ret;
        // Null becomes an empty string rather than null, so callers can always measure or
        // concatenate the result.
        if (s == null) {
            ret = new String();
        } else {
            SparseIntArray specialMap = SPECIAL_CODE_POINT_MAP;
            SparseIntArray displayMap = DISPLAY_CODE_POINT_RANGE_MAP;
            // Only the range table changes for GMIX_GBA_400; the special-character map is shared.
            // A fullwidth U+FF21 therefore still becomes "A", even though the G-MIX ranges would
            // accept U+FF21 unchanged.
            if (type == DeviceType.GMIX_GBA_400) {
                displayMap = DISPLAY_CODE_POINT_RANGE_GMIX_MAP;
            }

            int length = s.length();
            int codePointLength = s.codePointCount(0, length);
            // One output slot per code point, so a surrogate pair in s produces a single entry and
            // the result can be shorter in chars than s.
            int[] dst = new int[codePointLength];

            int codePoint;
            int counter = 0;
            for (int offset = 0; offset < length;) {
                codePoint = s.codePointAt(offset);
                // Lookup order is special replacement first, then the range table, then SUB. For
                // example U+3000 maps to a space, "a" (U+0061) has no special entry and is kept by
                // the 0x20..0x7E range, and U+4E00 lies in no range and becomes SUBSTITUTE_CHAR.
                int code = specialMap.get(codePoint);
                if (code == 0) {
                    // Characters outside every display range become the substitute character.
                    code = SUBSTITUTE_CHAR;
                    int size = displayMap.size();
                    for (int i = 0; i < size; i++) {
                        int back1 = displayMap.keyAt(i);
                        int back2 = displayMap.valueAt(i);
                        // Inclusive at both ends, matching the {start, end} table rows.
                        if (back1 <= codePoint && codePoint <= back2) {
                            code = codePoint;
                            break;
                        }
                    }
                }

                dst[counter] = code;
                // Advances by code point rather than by char, so the offset never lands inside a
                // surrogate pair.
                offset = s.offsetByCodePoints(offset, 1);
                counter++;
            }

            ret = new String(dst, 0, codePointLength);
        }
        return ret;
    }

    /**
     * Creates the two channels that notifyMessage and the foreground notice post to.
     * NotificationChannel exists from API 26, where a post to a channel that was never created is
     * not shown, so this has to run before the first notification.
     */
    public static void createNotificationChannels(Context context) {

		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		if (notificationManager == null) {
			return;
		}

        // message
        {
            // The message channel is high importance and shown in full on the lock screen, with
            // vibration, lights and badge. Creating a channel that already exists keeps settings
            // the user changed, so calling this on every start does no harm.
            String name = context.getString(R.string.lib_notification_channel_notification);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(MESSAGE_NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        // background
        {
            // The background channel backs FOREGROUND_NOTIFICATION_CHANNEL_ID: low importance,
            // content hidden on a secure lock screen, and no vibration, lights or badge.
            String name = context.getString(R.string.lib_notification_channel_run_background);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(FOREGROUND_NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * Decrypt by AES and android_id.
     *
     * @param context Context.
     * @param data    Encrypted data.
     * @return Decrypted data.
     */
    public static byte[] decrypt(Context context, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Shares runCryptographic with encrypt, so the key comes from the same ANDROID_ID,
        // including the padded retry, and data decrypts only on a device reporting that ID.
        return runCryptographic(context, data, Cipher.DECRYPT_MODE);
    }

    public static void deleteFile(File aFile) {
        Log.d(Log.Tag.FILE, "deleteFile() file=" + aFile);
        // A path that does not exist is ignored. Directories are emptied depth-first before their
        // own delete, since File.delete fails on a non-empty directory. A failed delete is only
        // logged, so the tree may be left partly removed.
        if (aFile.exists()) {
            if (aFile.isFile()) {
                if (!aFile.delete()) {
                    Log.w(Log.Tag.FILE, "failed delete file. file=" + aFile);
                }
            } else if (aFile.isDirectory()) {
                File[] files = aFile.listFiles();
                for (File file : files) {
                    deleteFile(file);
                }
                if (!aFile.delete()) {
                    Log.w(Log.Tag.FILE, "failed delete file. file=" + aFile);
                }
            }
        }
    }

    /**
     * Encrypt by AES and android_id.
     *
     * @param context Context.
     * @param data    Unencrypted data.
     * @return Encrypted data.
     */
    public static byte[] encrypt(Context context, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return runCryptographic(context, data, Cipher.ENCRYPT_MODE);
    }

    public static void copyFile(File src, File dst) throws IOException {
        // Creates missing parent folders first. The mkdirs result is not checked, so a failure
        // shows up as the FileOutputStream exception.
        dst.getParentFile().mkdirs();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(src);
            outputStream = new BufferedOutputStream(new FileOutputStream(dst));
            // Both streams are closed in finally, and closing the buffered output flushes its last
            // chunk to the file.
            copyFile(inputStream, outputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    public static void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies until end of stream in 8 KB chunks. Neither stream is flushed or closed here;
        // that stays with the caller, as copyFile(File, File) does.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
    }

    public static int get2bytesToInt(byte[] bytes) {
        // Little-endian unsigned 16-bit: {0x34, 0x12} gives 0x1234 (4660). Masking with 0xff stops
        // sign extension, so {0xFF, 0xFF} gives 65535, not -1.
        int ret = (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8);
        return ret;
    }

    public static int get2bytesToInt(byte[] bytes, int index) {
        // Same decoding starting at index; bytes[index + 1] must exist.
        int ret = (bytes[index] & 0xff) | ((bytes[index + 1] & 0xff) << 8);
        return ret;
    }

    /**
     * Unsigned little-endian 16-bit value at index, the same as get2bytesToInt(bytes, index).
     */
    public static int getInt16(byte[] bytes, int index) {
        return get2bytesToInt(bytes, index);
    }

    public static int get3bytesToInt(byte[] bytes) {
        // Three bytes, little-endian: {0x01, 0x02, 0x03} gives 0x030201.
        int ret = (bytes[0] & 0xff) | (((bytes[1] & 0xff) << 8)) | (((bytes[2] & 0xff) << 16));
        return ret;
    }

    public static long get4bytesToLong(byte[] bytes) {
        // The top byte is widened to long before its shift, so {0, 0, 0, 0x80} gives 2147483648
        // rather than a negative int.
        long ret = (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8) | ((bytes[2] & 0xff) << 16)
                | (long) (bytes[3] & 0xff) << 24;
        return ret;
    }

    public static long get4bytesToLong(byte[] bytes, int index) {
        long ret = (bytes[index + 0] & 0xff) | ((bytes[index + 1] & 0xff) << 8) | ((bytes[index + 2] & 0xff) << 16)
                | (long) (bytes[index + 3] & 0xff) << 24;
        return ret;
    }

    public static int getApplicationBuildNumber(Context context) {
        int ret = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo;
            // Picks the PackageManager overload by SDK level, because the int-flags form is
            // deprecated from API 33.
            if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                packageInfo = getPackageInfoSince33(packageManager, context.getPackageName());
            } else {
                packageInfo = getPackageInfoBefore32(packageManager, context.getPackageName());
            }
            if (VERSION_CODE_PIE <= Build.VERSION.SDK_INT) {
                // The cast keeps only the low 32 bits of the long version code; a name-not-found
                // error leaves 0.
                ret = (int) packageInfo.getLongVersionCode();
            } else {
                ret = getVersionCodeBefore27(packageInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(Log.Tag.OTHER, "NameNotFoundException");
        }
        return ret;
    }

    private static ApplicationInfo getApplicationInfo(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
            // API33 以上の場合 PackageManager#getApplicationInfo(String, int)のAPIが非推奨になるため条件で分岐して処理を行う
            return getApplicationInfoSince33(packageManager, packageName);
        }
        return getApplicationInfoBefore32(packageManager, packageName);
    }

    /**
     * @noinspection deprecation
     */
    private static ApplicationInfo getApplicationInfoBefore32(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        return packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
    }

    private static ApplicationInfo getApplicationInfoSince33(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        return packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
    }

    public static String getApplicationName(Context aContext, String aPackageNameOrNull) {

        Context applicationContext = aContext.getApplicationContext();
        PackageManager packageManager = applicationContext.getPackageManager();

        try {
            ApplicationInfo applicationInfo = getApplicationInfo(packageManager, aPackageNameOrNull);
            // Returns null when the package is not installed; isSamsung calls the same
            // getApplicationInfo helper only to test presence.
            return (String)packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getApplicationVersionName(Context context) {
        // Empty string when the package cannot be found; when it is found, versionName itself may
        // be null.
        String ret = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo;
            if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                packageInfo = getPackageInfoSince33(packageManager, context.getPackageName());
            } else {
                packageInfo = getPackageInfoBefore32(packageManager, context.getPackageName());
            }
            ret = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ret;
    }

    public static String getAssetsText(Context context, String name) {
        StringBuilder buf = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            InputStream jsonStream = context.getAssets().open(name);
            bufferedReader = new BufferedReader(new InputStreamReader(jsonStream));
            String line = null;
            // Lines are re-joined with "\n", so "\r\n" endings come back as "\n" and non-empty
            // text always ends with a newline. An IOException is swallowed and whatever was read
            // so far is returned.
            while ((line = bufferedReader.readLine()) != null) {
                buf.append(line + "\n");
            }
        } catch (IOException e) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }

        return buf.toString();
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // BluetoothManager.getAdapter returns null on hardware without Bluetooth, and that null is
        // passed straight back.
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        return bluetoothAdapter;
    }

    private static ContactData getContactData(Context context, long contactId) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, // 姓
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, // 名
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, // フリガナ 姓
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, // フリガナ 名
        };
        // Selects the structured-name row of the given contact. Placeholders keep both values out
        // of the SQL text.
        String whereEqual = ContactsContract.Data.MIMETYPE + "=? AND " +
                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + "=?";
        String[] whereArgs = new String[]{
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                String.valueOf(contactId),
        };
        Cursor cursor = null;
        ContactData contactData = null;
        try {
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, whereEqual, whereArgs, null);
            // No structured-name row means the contact has no name data to show, and null is
            // returned.
            if (!cursor.moveToFirst()) {
                return null;
            }
            int indexFamilyName = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
            int indexGivenName = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            int indexPhoneticFamilyName = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
            int indexPhoneticGivenName = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
            contactData = new ContactData();
            ContactData.setFamilyName(contactData, cursor.getString(indexFamilyName));
            ContactData.setGivenName(contactData, cursor.getString(indexGivenName));
            ContactData.setPhoneticFamilyName(contactData, cursor.getString(indexPhoneticFamilyName));
            ContactData.setPhoneticGivenName(contactData, cursor.getString(indexPhoneticGivenName));
            Log.d(Log.Tag.MAIL, "contact-id=" + contactId + ", familyName=" + ContactData.getFamilyName(contactData)
                    + ", givenName=" + ContactData.getGivenName(contactData)
                    + ", phoneticFammilyName=" + ContactData.getPhoneticFamilyName(contactData)
                    + ", phoneticGivenName=" + ContactData.getPhoneticGivenName(contactData));
        } catch (Exception e) {
            // Any failure, including a null cursor from the provider, is only logged. The result
            // is then null unless the error came after contactData was created.
            Log.w(Log.Tag.MAIL, "catch exception:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactData;
    }

    public static long getContactIdFromAddress(Context context, String address) {
        // Null or empty input returns -1 without a query, the same value used when no row matches.
        if (TextUtils.isEmpty(address)) {
            Log.d(Log.Tag.OTHER, "getContactIdFromAddress() address is empty. return " + -1);
            return -1;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
        };
        // Exact match against stored email addresses. When several contacts share the address,
        // only the first row's contact ID is used.
        String whereEqual = ContactsContract.Data.MIMETYPE + "=? AND " +
                ContactsContract.CommonDataKinds.Email.ADDRESS + "=?";
        String[] whereArgs = new String[]{
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                address,
        };
        Cursor cursor = null;
        long contactId = -1;
        try {
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, whereEqual, whereArgs, null);
            if (cursor.moveToFirst()) {
                int indexContactId = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                contactId = cursor.getLong(indexContactId);
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch exception:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(Log.Tag.OTHER, "getContactIdFromAddress() address=" + address + ", contact-id=" + contactId);
        return contactId;
    }

    public static long getContactIdFromPhoneNumber(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            Log.d(Log.Tag.OTHER, "getContactIdFromPhoneNumber() number is empty. return " + -1);
            return -1;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        };
        // Hyphens are removed from the stored number only and the argument is compared as given,
        // so a stored "123-456" matches "123456" but not "123-456".
        String whereEqual = ContactsContract.Data.MIMETYPE + "=? AND " +
                "replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','')=?"; // Ignore hyphens in the stored number.
        String[] whereArgs = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                number,
        };
        Cursor cursor = null;
        long contactId = -1;
        try {
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, whereEqual, whereArgs, null);
            if (cursor.moveToFirst()) {
                int indexContactId = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                contactId = cursor.getLong(indexContactId);
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch exception:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(Log.Tag.OTHER, "getContactIdFromPhoneNumber() number=" + number + ", contact-id=" + contactId);
        return contactId;
    }

    public static String getDisplayStringFromContactId(Context context, long contactId, int maxLength, DeviceType type) {
        String name = null;
        final ContactData contactData = getContactData(context, contactId);
        // Null when the contact has no structured-name row or the lookup failed.
        if (contactData == null) {
            return name;
        }

        LocaleList localeList = context.getResources().getConfiguration().getLocales();
        // Japan handling applies only when Locale.JAPAN is the first entry of the app's locale
        // list; being lower in the list does not count.
        int index = localeList.indexOf(Locale.JAPAN);
        boolean isJapanLocale = (index == 0);
        if (isJapanLocale) {
            // Phonetic names are tried first in that case. If they give nothing usable, the
            // regular names are used below with the same Japan flag, which joins family and given
            // name without a comma.
            name = getDisplayStringFromName(ContactData.getPhoneticFamilyName(contactData), ContactData.getPhoneticGivenName(contactData), true, maxLength, type);
            Log.d(Log.Tag.OTHER, "getDisplayStringFromContactId() isJapanLocale ret=" + name);
        }
        if (name == null) {
            name = getDisplayStringFromName(ContactData.getFamilyName(contactData), ContactData.getGivenName(contactData), isJapanLocale, maxLength, type);
        }
        Log.d(Log.Tag.OTHER, "getDisplayStringFromContactId() App locals=" + localeList.toLanguageTags() + ", ret=" + name);
        return name;
    }

    /**
     * Like {@link #getDisplayStringFromContactId}, but returns null instead of a name that contains the substitute character.
     * @param context none
     * @param contactId none
     * @param maxLength none
     * @param type none
     * @return WatchDisplayString
     */
    public static String getDisplayStringFromContactIdUnSubstitute(Context context, long contactId, int maxLength, DeviceType type) {
        String name = null;
        final ContactData contactData = getContactData(context, contactId);
        if (contactData == null) {
            return name;
        }

        LocaleList localeList = context.getResources().getConfiguration().getLocales();
        int index = localeList.indexOf(Locale.JAPAN);
        boolean isJapanLocale = (index == 0);
        if (isJapanLocale) {
            String jpname = getDisplayStringFromName(ContactData.getPhoneticFamilyName(contactData), ContactData.getPhoneticGivenName(contactData), true, maxLength, type);
            String unsubstituted_name = jpname;
            // maxLength is a byte limit but also serves as the number of code points to scan.
            // Every code point takes at least one UTF-8 byte, so the scan covers the whole result,
            // and any SUB sends the method on to the regular names.
            if (0 <= getIndexOfSubstituteChar(unsubstituted_name, maxLength)) {
                unsubstituted_name = null;
            }
            name = unsubstituted_name;
            Log.d(Log.Tag.OTHER, "getDisplayStringFromContactIdUnSubstitute() isJapanLocale ret=" + name);
        }
        if (name == null) {
            String nonjpname = getDisplayStringFromName(ContactData.getFamilyName(contactData), ContactData.getGivenName(contactData), isJapanLocale, maxLength, type);
            String unsubstituted_name = nonjpname;
            // A SUB anywhere in the regular-name form makes the whole method return null, so
            // callers get either a clean name or nothing.
            if (0 <= getIndexOfSubstituteChar(unsubstituted_name, maxLength)) {
                unsubstituted_name = null;
            }
            name = unsubstituted_name;
        }
        Log.d(Log.Tag.OTHER, "getDisplayStringFromContactIdUnSubstitute() App locals=" + localeList.toLanguageTags() + ", ret=" + name);
        return name;
    }

    private static String getDisplayStringFromName(String familyName, String givenName, boolean isJapanLocale, int maxLength, DeviceType type) {
        // Whitespace-only names count as absent; if both are absent there is nothing to convert.
        boolean hasFamilyName = familyName != null && familyName.trim().length() > 0;
        boolean hasGivenName = givenName != null && givenName.trim().length() > 0;
        if (!hasFamilyName && !hasGivenName) {
            return null;
        }

        String convertedFamilyName = hasFamilyName ? convertToDisplayString(familyName, type) : null;
        String convertedGivenName = hasGivenName ? convertToDisplayString(givenName, type) : null;

        boolean convertedFamilyNameAreAll_substituteChar = convertedFamilyName != null ? isAllSubstituteChar(convertedFamilyName) : false;
        boolean convertedGivenNameAreAll_substituteChar = convertedGivenName != null ? isAllSubstituteChar(convertedGivenName) : false;
        // Goes on only if at least one converted name holds a character the display can show;
        // names made wholly of SUB are treated as unusable.
        if ((convertedFamilyName != null && !convertedFamilyNameAreAll_substituteChar)
                || (convertedGivenName != null && !convertedGivenNameAreAll_substituteChar)) {
            String ret = null;
            String target = null;
            if (convertedFamilyName != null) {
                if (convertedGivenName != null) {
                    // With the Japan flag, or when one side is all SUB, the names are joined with
                    // no separator.
                    if (isJapanLocale || convertedFamilyNameAreAll_substituteChar || convertedGivenNameAreAll_substituteChar) {
                        target = convertedFamilyName + convertedGivenName;
                    } else {
                        // Outside Japan with both names, the comma form is used only when
                        // "family," is shorter than maxLength bytes. "Smith" and "John" with
                        // maxLength 10: "Smith," is 6 bytes, so the result is "Smith,John" (10
                        // bytes). With maxLength 6 it does not fit and only "Smith" is kept.
                        if (getBytes(convertedFamilyName + ",").length < maxLength) {
                            // Rejects the pair if the names joined without the comma, cut to
                            // maxLength - 1 bytes, would show only SUB.
                            if (isAllSubstituteChar(toString(getBytes(convertedFamilyName + convertedGivenName, maxLength - 1)))) {
                                return null;
                            }
                            // The cut falls on a UTF-8 character boundary, so the given name may
                            // be shortened or dropped entirely.
                            return toString(getBytes(convertedFamilyName + "," + convertedGivenName, maxLength));
                        } else {
                            target = convertedFamilyName;
                        }
                    }
                } else {
                    target = convertedFamilyName;
                }
            } else {
                target = convertedGivenName;
            }
            if (target != null) {
                // Truncates to maxLength bytes. An empty cut counts as all SUB in
                // isAllSubstituteChar, so a maxLength too small for the first character returns
                // null.
                ret = toString(getBytes(target, maxLength));
                if (isAllSubstituteChar(ret)) {
                    ret = null;
                }
            }
            return ret;
        }

        return null;
    }

    /**
     * Get the index of substitute character.
     *
     * @param charSequence Specify the char sequence.
     * @param count_lengthofthe_limit Specify the maximum number of code points to check.
     * @return If it exists, returns the code point index of SUBSTITUTE_CHAR, otherwise returns -1.
     */
    public static int getIndexOfSubstituteChar(String charSequence, int count_lengthofthe_limit) {
        if (charSequence == null) {
            // Null yields -1, as if no SUB were present.
            return -1;
        }
        // Counts code points, not chars, and stops after count_lengthofthe_limit of them. For
        // example "AB" plus SUB gives 2, while the same string with a limit of 2 gives -1.
        for (int offset = 0, item_count = 0; offset < charSequence.length() && item_count < count_lengthofthe_limit; item_count++) {
            char c = charSequence.charAt(offset);
            if (c == SUBSTITUTE_CHAR) {
                return item_count;
            }
            int codePoint = charSequence.codePointAt(offset);
            offset += Character.charCount(codePoint);
        }
        return -1;
    }

    public static int getLimitedWatchNameLength(DeviceType deviceType) {
        // A null type gets the full 20; models where isUseAllFeatures is true (index 9 and later)
        // get 19.
        return (deviceType != null && deviceType.isUseAllFeatures()) ? (LIMITED_WATCH_NAME_LENGTH - 1) : LIMITED_WATCH_NAME_LENGTH;
    }

    public static String getMD5CheckSum(File file) {
        MessageDigest messageDigest;

        try {
            // If the digest cannot be obtained, the file cannot be opened, or a read fails, the
            // error is logged and null is returned. The stream is closed in finally only once it
            // was opened.
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.w(Log.Tag.OTHER, "catch: file=" + file, e);
            return null;
        }

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.w(Log.Tag.OTHER, "catch: file=" + file, e);
            return null;
        }
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, len);
            }

            // BigInteger drops leading zero bytes, so %32s pads with spaces that are then turned
            // into '0'; the result is always 32 lowercase hex digits.
            return String.format("%32s", new BigInteger(1, messageDigest.digest()).toString(16)).replace(' ', '0');
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch: file=" + file, e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    public static int getMaxMtuSizeForAirData() {
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "getMaxMtuSizeForAirData() sdk_int=" + sdk_int);
        // Fixed at 110 on every SDK level; the SDK value only appears in the log.
        return 110;
    }

    public static int getMaxMtuSizeForAirData(int mtuSize) {
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "getMaxMtuSizeForAirData() sdk_int=" + sdk_int);
        // Returns the argument unchanged; only the log line differs from the no-argument form.
        return mtuSize;
    }

    public static String getNameWithoutExtension(String filename) {
        // "data.zip" gives "data" and "a.b.c" gives "a.b", while "data" and ".zip" give null
        // because no dot sits after the first character.
        int pos = filename.lastIndexOf('.');
        if (pos > 0) {
            return filename.substring(0, pos);
        }
        return null;
    }

    /**
     * @noinspection deprecation
     */
    public static PackageInfo getPackageInfoBefore32(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, 0);
    }

    public static PackageInfo getPackageInfoSince33(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
    }

    /**
     * @return random milliseconds between 1 and 4 hours.
     */
    public static int getRandomTimeForUtc1to4() {
        // nextInt's upper bound is exclusive, so the +1 makes 14400 s (4 h) reachable. The result
        // spans 3,600,000 to 14,400,000 ms in whole seconds and fits in an int.
        int ret = (int) ThreadLocalRandom.current().nextInt(60 * 60, 60 * 60 * 4 + 1);
        ret *= 1000;
        return ret;
    }

    public static int getSmallMtuSizeIfNeed(int original) {
        int ret = original;
        // On that device 247 becomes 200 and 185 stays 185; on every other device the original
        // value is returned.
        if (isXiaomiMi11Lite5G()) {
            ret = Math.min(ret, MTU_SIZE_SMALL);
        }
        Log.d(Log.Tag.BLUETOOTH, "CasioLibUtil#getSmallMtuSizeIfNeed(" + original + ") ret=" + ret);
        return ret;
    }

    public static byte[] getSubByteArray(int offset, byte[] array) {
        // An offset equal to the length returns an empty array; a larger offset throws
        // IllegalArgumentException with both values in the message.
        if (offset <= array.length) {
            byte[] dst = new byte[array.length - offset];
            System.arraycopy(array, offset, dst, 0, dst.length);
            return dst;
        }
        throw new IllegalArgumentException("offset=" + offset + ", array.length=" + array.length);
    }

    /**
     * @noinspection deprecation
     */
    private static int getVersionCodeBefore27(PackageInfo info) {
        return info.versionCode;
    }

    public static long getWaitTimeForPairing(Context context) {
        // When overlay pairing applies, the models in SHORT_WAIT_FOR_PAIRING_MODELS wait 10 s and
        // all others 15 s; otherwise no wait is returned.
        if (isNeedOverlayPairing(context)) {
            if (isShortWaitForPairing()) {
                return OVERLAY_WAIT_TIME_SHORT;
            }
            return OVERLAY_WAIT_TIME;
        }
        return 0;
    }

    public static long getWaitTimeForRewriteSettingForBLE(Context context) {
        boolean isSamsung = isSamsung(context);
        String model = android.os.Build.MODEL;
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "getWaitTimeForRewriteSettingForBLE() isSamsung=" + isSamsung + ", model=" + model + ", sdk_int=" + sdk_int);
        // Checks run in a fixed order: isSamsung gives 3000 ms before any model test, then
        // MODEL_NAME_KYV35 gives 5 s, a model in NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS gives 0, and
        // anything else gets 12 s.
        if (isSamsung) {
            return 3000;
        }
        if (MODEL_NAME_KYV35.equals(model)) {
            return REWRITE_SETTING_FOR_BLE_WAIT_TIME_SHORT;
        }
        for (String str : NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS) {
            if (model.equals(str)) {
                return 0;
            }
        }
        return REWRITE_SETTING_FOR_BLE_WAIT_TIME;
    }

    public static InputFilter[] getWatchNameInputFilters(DeviceType deviceType) {
        // Two filters run in order: the ASCII check, then a length cap from
        // getLimitedWatchNameLength, so the editor accepts at most 19 or 20 characters depending
        // on the model.
        return new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Returning "" rejects the edit; returning source accepts it unchanged.
                        if (source == null || dest == null) {
                            return "";
                        }
                        // Only printable ASCII characters are allowed.
                        String str = source.toString();
                        // Checks every char of source, so one character outside 0x20..0x7E, such
                        // as "é" or a tab, discards the whole pasted chunk rather than just that
                        // character.
                        for (int i = 0; i < str.length(); i++) {
                            char c = str.charAt(i);
                            if (c < ' ' || '~' < c) {
                                return "";
                            }
                        }
                        return source;
                    }
                },
                new InputFilter.LengthFilter(getLimitedWatchNameLength(deviceType))
        };
    }

    private static byte[] runCryptographic(Context context, byte[] data, int mode) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key comes from the device's Settings.Secure.ANDROID_ID string, so data encrypted
        // here decrypts only where the same ID is reported.
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            // An ID whose byte length is not a valid AES key size makes cipher.init throw
            // InvalidKeyException, which starts the retry below.
            return runCryptographic(context, data, mode, androidId);
        } catch (InvalidKeyException e) {
            // Retry with the ID left-padded with zeros to 16 characters.
            if (androidId != null && androidId.length() != 16) {
                // A 15-character ID gains one leading '0' and a 20-character ID keeps only its
                // last 16. An ID already 16 long is not retried, and the original exception is
                // rethrown.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    sb.append("0");
                }
                sb.append(androidId);
                return runCryptographic(context, data, mode, sb.substring(sb.length() - 16));
            }
            throw e;
        }
    }

    private static byte[] runCryptographic(Context context, byte[] data, int mode, String androidId) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The bytes of the ID string, in the platform default charset, are the raw key.
        SecretKeySpec key = new SecretKeySpec(androidId.getBytes(), ENCRYPTION_ALGORITHM);
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    public static boolean isAllSubstituteChar(String charSequence) {
        // Null gives false, but an empty string gives true because the loop never finds a non-SUB
        // char; getDisplayStringFromName relies on this to reject empty cuts.
        boolean ret = false;
        if (charSequence != null) {
            ret = true;
            for (int offset = 0; offset < charSequence.length();) {
                // Only the first char of each code point is compared. SUB is a single char, so a
                // surrogate pair never matches it.
                char c = charSequence.charAt(offset);
                if (c != SUBSTITUTE_CHAR) {
                    ret = false;
                    break;
                }
                int codePoint = charSequence.codePointAt(offset);
                offset += Character.charCount(codePoint);
            }
        }
        return ret;
    }

    public static boolean isCallConnectionPriorityOnConnect(Context context, DeviceType deviceType, int bondState,
                                                            boolean afterBtReboot) {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        boolean isSamsung = isSamsung(context);
        String model = android.os.Build.MODEL;

        Log.d(Log.Tag.USER, "isCallConnectionPriorityOnConnect() deviceType=" + deviceType
                + ", bondState=" + bondState + ", connectAfterBtReboot="+ afterBtReboot
                + ", sdk_int=" + sdk_int + ", isSamsung=" + isSamsung + ", model=" + model);

        // All four must hold: a type that requests connection priority, isSamsung false, either no
        // bond or not reconnecting after a Bluetooth restart, and a model listed in
        // CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS.
        if (deviceType != null && deviceType.isRequestConnectionPriorityOnConnect()
                && !isSamsung
                && (bondState == BluetoothDevice.BOND_NONE || !afterBtReboot)) {
            for (String str : CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS) {
                if (str.equals(model)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isCallPairingOnConnect(Context context) {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        boolean isSamsung = isSamsung(context);
        String model = android.os.Build.MODEL;
        Log.d(Log.Tag.USER, "isCallPairingOnConnect() sdk_int=" + sdk_int + ", isSamsung=" + isSamsung + ", model=" + model);
        // Three ways to get true, tested in order: a listed model, one of the two MODEL_NAME
        // constants, or isSamsung.
        if (model != null) {
            for (String str : CALL_PAIRING_ON_CONNECT_MODELS) {
                if (model.equals(str)) {
                    Log.d(Log.Tag.USER, "This android device model is call pairing api on connect. model=" + model);
                    return true;
                }
            }
        }
        switch (model) {
            case MODEL_NAME_KYV35:
                return true;
            case MODEL_NAME_SHV32:
                return true;
        }

        if (isSamsung) {
            return true;
        }
        return false;
    }

    public static boolean isCallRefreshOnDisconnect(Context context) {
        boolean result = false;
        boolean isSamsung = isSamsung(context);
        String model = android.os.Build.MODEL;
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isCallRefreshOnDisconnect() isSamsung=" + isSamsung + ", model=" + model + ", sdk_int=" + sdk_int);

        // Only MODEL_NAME_KYV35 returns true; the brand and SDK values are logged but do not
        // change the result.
        switch (model) {
            case MODEL_NAME_KYV35:
                result = true;
                break;
        }
        return result;
    }

    public static boolean isEnableCallCreateBondApi() {
        return true;
    }

    public static boolean isEnableCallRemoveBondApi(Context context) {
        boolean isSamsung = isSamsung(context);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isEnableCallRemoveBondApi() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);

        boolean enable = true;
        return enable;
    }

    /**
     * Return 'false' on Samsung devices.
     */
    public static boolean isEnableSwitchAppControl(Context context) {
        boolean isSamsung = CasioLibUtil.isSamsung(context);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isEnableSwitchAppControl() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);
        // The negation of isSamsung; the SDK level is only logged.
        return !isSamsung;
    }

    public static boolean isEnableUpdateDstOnPairing(Context context) {
        return false;
    }

    public static boolean isEqualsMD5CheckSum(String data1, String data2) {
        // Null on either side gives false. Spaces are stripped and case is folded with the English
        // locale, so "AB CD" equals "abcd".
        if (data1 == null || data2 == null) {
            return false;
        }
        String data1_rep = data1.replace(" ", "");
        String data2_rep = data2.replace(" ", "");
        return toLowerCase(data1_rep).equals(toLowerCase(data2_rep));
    }

    /**
     * Return whether the model name matches Harmony OS models
     */
    public static boolean isHarmonyModel(String model) {
        // Three ASCII letters, a hyphen, "AL" in any case, two digits and an optional trailing
        // letter: "ABC-AL00" and "abc-al00x" match, "ABCD-AL00" does not. A null model throws.
        return model.matches("^[A-Za-z]{3}-[Aa][Ll]\\d{2}[A-Za-z]?$");
    }

    /***
     * Return whether app is running in Harmony OS
     */
    public static boolean isHarmonyOS() {
        // All three must hold: a fixed manufacturer string compared in lowercase, API 31 or later
        // (23 + 8), and a model that passes isHarmonyModel.
        boolean isHuawei = Build.MANUFACTURER.toLowerCase(Locale.ROOT).equals("huawei");
        boolean isAndroid12 = Build.VERSION.SDK_INT >= VERSION_CODE_MARSHMALLOW + 8; // Android 12
        boolean isMatchRegex = isHarmonyModel(Build.MODEL);

        return isHuawei && isAndroid12 && isMatchRegex;
    }

    public static boolean isJapaneseOnLocale() {
        Locale locale = Locale.getDefault();
        // Matches only ja_JP or bare ja; a Japanese locale with another country or with a variant
        // does not match.
        return Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale);
    }

    public static boolean isLargePhoneFinderVolume() {
        String model = android.os.Build.MODEL;
        Log.d(Log.Tag.USER, "isLargePhoneFinderVolume() model=" + model);
        if (model != null) {
            for (String str : LARGE_PHONE_FINDER_VOLUME_MODELS) {
                if (model.equals(str)) {
                    Log.d(Log.Tag.USER, "This android device model is large phone finder volume. model=" + model);
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNeedCallReconnectApi() {
        String brand = android.os.Build.BRAND;
        Log.d(Log.Tag.USER, "isNeedCallReconnectApi() brand=" + brand);
        if (brand != null) {
            for (String str : CALL_RECONNECT_API_BRANDS) {
                if (brand.equals(str)) {
                    Log.d(Log.Tag.USER, "This android device brand is call reconnect api. brand=" + brand);
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNeedCannotConnectBackgroundNotificationImmediately() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedCannotConnectBackgroundNotificationImmediately() sdk_int=" + sdk_int);

        boolean result = false;
        // True from API 28 (VERSION_CODE_PIE) on; the same cut-off is used by
        // isNeedConnectToDummyOnConnectAuto.
        if (sdk_int >= VERSION_CODE_PIE) {
            result = true;
        }
        return result;
    }

    /**
     * @return return whether need connect to dummy on connect auto.
     */
    public static boolean isNeedConnectToDummyOnConnectAuto() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedConnectToDummyOnConnectAuto() sdk_int=" + sdk_int);

        boolean result = false;
        if (VERSION_CODE_PIE <= sdk_int) {
            result = true;
        }
        return result;
    }

    /**
     *
     * @return return whether need to correct for Qualcomm BT 5.0.
     */
    public static boolean isNeedCorrectQualcommBT5_0() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedCorrectQualcommBT5_0() sdk_int=" + sdk_int);

        return true;
    }

    /**
     * @return return whether need invalid for connect auto after air plane mode changed.
     */
    public static boolean isNeedInvalidForConnectAutoAfterAirPlaneModeChanged() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedInvalidForConnectAutoAfterAirPlaneModeChanged() sdk_int=" + sdk_int);

        return true;
    }

    /**
     * @return Return whether need invalid for connect auto after boot completed.
     */
    public static boolean isNeedInvalidForConnectAutoAfterBootCompleted() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedInvalidForConnectAutoAfterBootCompleted() sdk_int=" + sdk_int);

        return true;
    }

    /**
     * @return Return whether need location settings for scan.
     */
    public static boolean isNeedLocationSettingsForScan() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedLocationSettingsForScan() sdk_int=" + sdk_int);

        return true;
    }

    private static boolean isNeedOverlayPairing(Context context) {
        boolean isSamsung = isSamsung(context);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedOverlayPairing() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);
        return true;
    }

    /**
     * @return return whether need reset connect auto for auto connect time.
     */
    public static boolean isNeedResetConnectAutoForAutoConnectTime() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedResetConnectAutoForAutoConnectTime() sdk_int=" + sdk_int);

        return true;
    }

    /**
     * @return Return whether pairing on connect.
     */
    public static boolean isPairingOnConnect(Context context, DeviceType deviceType) {
        boolean result = false;
        boolean isSamsung = isSamsung(context);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        String model = android.os.Build.MODEL;
        Log.d(Log.Tag.USER, "isPairingOnConnect() deviceType=" + deviceType + ", isSamsung=" + isSamsung + ", sdk_int=" + sdk_int + ", model=" + model);

        // An unknown type is treated as needing pairing.
        if (deviceType == null) {
            return true;
        }
        // Index 7 and later never pair on connect, even on a listed phone model, because this
        // check runs first.
        if (deviceType.isNoPairing()) {
            return false;
        }

        // The phone-model lists are tested before the type-specific rules below.
        for (String str : PAIRING_ON_CONNECT_MODELS) {
            if (model.equals(str)) {
                return true;
            }
        }

        switch (model) {
            case MODEL_NAME_KYV35:
                return true;
            case MODEL_NAME_SHV32:
                return true;
        }

        // After the lists, CASIO_EQB_500 gives false. Other types need isSamsung, and even then
        // only GMIX_GBA_400 returns true.
        if (deviceType == DeviceType.CASIO_EQB_500) {
            result = false;
        } else {
            if (!isSamsung) {
                return false;
            }
            if (deviceType == DeviceType.GMIX_GBA_400) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isPreAlphaApplication(Context context) {
        return "com.dradania.casiolib.SampleApp".equals(context.getPackageName()) ||
                "com.dradania.casio_watch_lib_example".equals(context.getPackageName());
    }

    public static boolean isRandomAddress(Context context) {
        boolean isSamsung = isSamsung(context);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isRandomAddress() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);
        boolean result = false;
        return result;
    }

    public static boolean isSamsung(Context context) {
        boolean result = false;
        String brand = android.os.Build.BRAND;
        String manufacturer = android.os.Build.MANUFACTURER;
        Log.d(Log.Tag.OTHER, "isSamsung() brand=" + brand + ", manufacturer=" + manufacturer);
        // Three tests. The brand must equal the lowercase literal exactly, or, for the two brand
        // strings in the switch, some package from SAMSUNG_APPS must be installed. Finally a
        // case-insensitive manufacturer match sets true whatever the brand tests found.
        if ("samsung".equals(brand)) {
            result = true;
        } else {
            switch (brand) {
                case "KDDI":
                case "SBM":
                    PackageManager packageManager = context.getPackageManager();
                    // Stops at the first installed package; NameNotFoundException marks a package
                    // that is not installed.
                    for (Map.Entry<String, String> entry : SAMSUNG_APPS.entrySet()) {
                        try {
                            getApplicationInfo(packageManager, entry.getKey());
                            Log.d(Log.Tag.OTHER, "  installed " + entry.getValue());
                            result = true;
                            break;
                        } catch (PackageManager.NameNotFoundException ignored) {
                            Log.d(Log.Tag.OTHER, "  not installed " + entry.getValue());
                        }
                    }
                    break;
            }
        }
        if ("samsung".equalsIgnoreCase(manufacturer)) {
            result = true;
        }
        return result;
    }

    private static boolean isShortWaitForPairing() {
        String model = android.os.Build.MODEL;
        Log.d(Log.Tag.USER, "isShortWaitForPairing() model=" + model);
        if (model != null) {
            for (String str : SHORT_WAIT_FOR_PAIRING_MODELS) {
                if (model.equals(str)) {
                    Log.d(Log.Tag.USER, "This android device model is need long wait for pairing. model=" + model);
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isShowingNotification(Context context, int aNotifyId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // getActiveNotifications lists only this app's posted notifications. The first one with a
        // matching ID returns true, whatever its tag.
        Iterable<StatusBarNotification> activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification statusBarNotification : activeNotifications) {
            int id = statusBarNotification.getId();
            Notification notification = statusBarNotification.getNotification();
            Log.d(Log.Tag.OTHER, "isShowingNotification id=" + id + " notification=" + notification);
            if (aNotifyId == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return whether the given time is on the same day as the corrected current time.
     *
     * @param aTimeMillis time in milliseconds
     * @return true if the time is today
     */
    public static boolean isTodayOnGtsTime(long aTimeMillis ) {
        // Both calendars come from TimeCorrectInfo, so day boundaries follow its corrected clock
        // and calendar zone. YEAR is compared too, so the same day number in another year does not
        // match.
        Calendar calendar = TimeCorrectInfo.getInstance().currentCalendar();
        calendar.setTimeInMillis( aTimeMillis );

        Calendar today = TimeCorrectInfo.getInstance().currentCalendar();

        return calendar.get(Calendar.DAY_OF_YEAR) == today.get( Calendar.DAY_OF_YEAR ) &&
               calendar.get(Calendar.YEAR) == today.get( Calendar.YEAR );
    }

    /**
     * すごい適当な判定です.
     */
    public static boolean isUri(String data) {
        // True when a ':' appears after at least one character: "a:b" gives true, while ":b" and
        // "ab" give false.
        return data != null && data.indexOf(':') > 0;
    }

    public static boolean isUseCompanion() {
        return false;
    }

    public static boolean isUseLowRssiLevels(Context context) {
        boolean result = false;
        boolean isSamsung = isSamsung(context);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isUseLowRssiLevels() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);
        return result;
    }

    /**
     * Return whether use setting for BLE for disconnect.
     *
     * @return If true, call setting for BLE for disconnect.
     */
    public static boolean isUseSettingForBleForDisconnect() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isUseSettingForBleForDisconnect() sdk_int=" + sdk_int);

        return true;
    }

    public static boolean isWaitAfterWritingFirstDestinationOfKeyCommander(Context context) {
        boolean result = false;
        boolean isSamsung = isSamsung(context);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isWaitAfterWritingFirstDestinationOfKeyCommander() isSamsung=" + isSamsung + ", sdk_int=" + sdk_int);
        if (isSamsung) {
            result = true;
        }
        return result;
    }

    /**
     * @return return whether need first write on reconnected after bluetooth changed.
     */
    public static boolean isWaitFirstWriteOnBluetoothChanged() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isWaitFirstWriteOnBluetoothChanged() sdk_int=" + sdk_int);

        return true;
    }

    private static boolean isXiaomiMi11Lite5G() {
        On_xiaomi_mi_11_lite_5g: {
            // Either mismatch breaks out of the labelled block and returns false. Both values are
            // lowercased with Locale.ROOT before comparing.
            if (!"xiaomi".equals(android.os.Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                break On_xiaomi_mi_11_lite_5g;
            }
            if (!"m2101k9r".equals(android.os.Build.MODEL.toLowerCase(Locale.ROOT))) {
                break On_xiaomi_mi_11_lite_5g;
            }
            return true;
        }
        return false;
    }

    public static void logForegroundServiceType(Service aService) {
        if (29 <= Build.VERSION.SDK_INT) {
            // getForegroundServiceType exists from API 29. Each logged part is the raw bit, zero
            // when that type is absent.
            int type = aService.getForegroundServiceType();
            Log.d(Log.Tag.OTHER, "CasioLibUtil.logForegroundServiceType() "
                    + type + ", dataSync=" + (type & ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                    + ", connectedDevice=" + (type & ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
                    + ", location=" + (type & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            );
        } else {
            Log.d(Log.Tag.OTHER, "GattClientService.logCurrentForegroundServiceType() getForegroundServiceType() does not support.");
        }
    }

    public static String msecToHHMMSSmsString(long aMillisecond) {
        // Formats only 0 up to exactly 24 h. For example 3723004 gives "3723004(01:02:03.004)",
        // and 86400000 gives hour 24. Negative or longer values print dashes instead.
        if (0 <= aMillisecond && aMillisecond <= (1000L * 3600 * 24)) {
            long hour = (aMillisecond / (1000L * 3600));
            long minute = (aMillisecond % (1000L * 3600) / (1000L * 60));
            long second = (aMillisecond % (1000L * 60) / 1000L);
            long millisecond = (aMillisecond % 1000L);
            return String.format(Locale.US, "%d(%02d:%02d:%02d.%03d)", aMillisecond, hour, minute, second, millisecond);
        }
        return String.format(Locale.US, "%d(--:--:--.---)", aMillisecond);
    }

    /**
     * On API 31 and above, show a notification asking to allow alarms and reminders,
     * and cancel it once they are allowed.
     * @param context context
     */
    public static void notifyAlarmAndReminderIfNeeded(Context context) {
        // API 31 is 23 + 8; below it exact-alarm permission does not apply and the method returns
        // at once.
        if (VERSION_CODE_MARSHMALLOW + 8 > Build.VERSION.SDK_INT) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        boolean canScheduleExactAlarm = alarmManager.canScheduleExactAlarms();
        boolean isShowingLastNotification = CasioLibUtil.isShowingNotification(context,CasioLibUtil.PLEASE_TURN_ALARM_AND_REMINDER_ON_ID);
        Log.d(Log.Tag.USER,"onApplicationForeground() canScheduleExactAlarm=" + canScheduleExactAlarm + " isShowingNotification=" + isShowingLastNotification);
        // Keeps the reminder in step with the permission: cancel it once exact alarms are allowed,
        // and post it only if it is not already shown, so repeated calls do not alert again.
        if (canScheduleExactAlarm) {
            if (isShowingLastNotification) {
                cancelNotifyMessage(context, PLEASE_TURN_ALARM_AND_REMINDER_ON_ID);
            }
        } else {
            if (!isShowingLastNotification) {
                notifyMessage(context,
                        context.getString(R.string.lib_notification_alarm_and_reminder_content_title),
                        context.getString(R.string.lib_notification_alarm_and_reminder_content_text),
                        PLEASE_TURN_ALARM_AND_REMINDER_ON_ID);
            }
        }
    }

    public static void notifyMessage(Context context, String message, int id) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Uses the app's own label as the title.
        String applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
        notifyMessage(context, applicationName, message, id);
    }

    public static void notifyMessage(Context aContext, String aTitle, String aMessage, int aId) {
        notifyMessage(aContext, aTitle, aMessage, aId, false);
    }

    public static void notifyMessage(Context aContext, String aTitle, String aMessage, int aId, boolean aForeground) {
        Context context = aContext.getApplicationContext();

        // From API 33 nothing is posted without POST_NOTIFICATIONS; the call returns after only a
        // warning, so the caller gets no signal that the notice was dropped.
        if (33 <= Build.VERSION.SDK_INT &&
                ContextCompat.checkSelfPermission(context,  Manifest.permission.POST_NOTIFICATIONS) !=  PackageManager.PERMISSION_GRANTED) {
            Log.w(Log.Tag.OTHER, "CasioLibUtil.notifyMessage() POST_NOTIFICATIONS is not granted.");
            return;
        }

        // Request code 0 and the same target intent for every notification give one shared
        // PendingIntent, refreshed by FLAG_UPDATE_CURRENT; the final false makes it immutable.
        PendingIntent pendingIntent = PendingIntentCompat.getActivity(context,
                0,
                new Intent(context, CasioLib.getInstance().getConfig().mTopClass),
                PendingIntent.FLAG_UPDATE_CURRENT,
                false);
        int smallIconResId = CasioLib.getInstance().getConfig().mNotificationSmallIconResId;
        // A foreground notice is ongoing and stays after a tap; an ordinary one is removed when
        // tapped. Posts to MESSAGE_NOTIFICATION_CHANNEL_ID, so createNotificationChannels must
        // have run first on API 26 and later.
        NotificationCompat.Builder notificationConfig =
                new NotificationCompat.Builder(context, CasioLibUtil.MESSAGE_NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(smallIconResId)
                        .setContentTitle(aTitle)
                        .setContentText(aMessage)
                        .setTicker(aMessage)
                        .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(aTitle).bigText(aMessage))
                        .setContentIntent(pendingIntent)
                        .setOngoing(aForeground)
                        .setAutoCancel(!aForeground);
        // Only this ID adds the default sound; every other ID posts silently unless the channel
        // itself plays a sound.
        if (aId == CasioLibUtil.APP_NOTIFICATION_WITH_RINGTONE_ID) {
            notificationConfig.setDefaults(Notification.DEFAULT_SOUND);
        }
        // Posting with an ID already on screen replaces that notification instead of adding a
        // second one.
        NotificationManagerCompat.from(context).notify(aId, notificationConfig.build());
    }

    public static boolean outputCsvFile(Context aContext, File aFile, List<List<String>> aRows, String aCommaString) {
        boolean external_storage_error = true;
        BufferedWriter bufferedWriter = null;
        try {
            // false opens the file for overwrite, not append.
            FileOutputStream stream = new FileOutputStream(aFile, false);
            OutputStreamWriter streamWriter = new OutputStreamWriter(stream, "UTF-8");
            bufferedWriter = new BufferedWriter(streamWriter);
            for (List<String> row2 : aRows) {
                StringBuilder line = new StringBuilder();
                for (String data : row2) {
                    if (line.length() > 0) {
                        line.append(aCommaString);
                    }
                    // Cells are joined with aCommaString as given, with no quoting or escaping,
                    // and a null cell is written as the text "null". For example the row ["a",
                    // "b"] with ";" gives "a;b".
                    line.append(data);
                }
                bufferedWriter.write(line.toString());
                bufferedWriter.newLine();
            }
            bufferedWriter.flush();
            // The timestamp comes from TimeCorrectInfo's device time.
            aFile.setLastModified(TimeCorrectInfo.getDeviceCurrentTimeMillis());

            // The flag clears only after every row is written and flushed. Any exception leaves it
            // set, and the method then returns false.
            external_storage_error = false;
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
            } catch (IOException e2) {
            }
        }
        if (!external_storage_error) {
            // Registers the file with the media scanner as text/plain so other apps can see it;
            // the scan runs asynchronously and no callback is passed.
            MediaScannerConnection.scanFile(aContext.getApplicationContext(),
                    new String[] { aFile.getAbsolutePath() }, new String[] { "text/plain" }, null);

            return true;
        }
        return false;
    }

    public static void sendCommandToGattClientService(Context aContext, Intent aIntent) {
        boolean isApplicationInForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        boolean isIgnoringBatteryOptimizations = ((PowerManager)(aContext.getSystemService(Context.POWER_SERVICE))).isIgnoringBatteryOptimizations(aContext.getPackageName());

        String log = " aIntent=" + aIntent
                + ", isApplicationInForeground=" + isApplicationInForeground
                + ", GattClientService.mIsForeground=" + GattClientService.mIsForeground
                + ", isIgnoringBatteryOptimizations=" + isIgnoringBatteryOptimizations;

        // Starts the service only if the app is in the foreground, GattClientService already runs
        // in the foreground, or the app is exempt from battery optimisation. Otherwise the intent
        // is dropped with a warning and not queued, since the system refuses background
        // startService calls from API 26 on.
        if (!isApplicationInForeground && !GattClientService.mIsForeground && !isIgnoringBatteryOptimizations) {
            Log.w(Log.Tag.OTHER, "CasioLibUtil.sendCommandToGattClientService() does not call startService()." + log);
        } else {
            Log.d(Log.Tag.OTHER, "CasioLibUtil.sendCommandToGattClientService() call startService()." + log);
            aContext.startService(aIntent);
        }
    }

    /**
     * Start GattClientService with the given action as a foreground service.
     * @param aContext the service
     * @param aAction the action
     * @param aCheckForegroundServiceStoppedFromUser Do nothing if the user stopped the foreground service.
     * @param aCheckApplicationInForeground Run only while the application is in the foreground.
     * @param aCheckForegroundServiceExists Do nothing if the foreground service already exists.
     * @param aSuppressLocation Start the service with foreground service type excluding location.
     */
    public static void startForegroundService(GattClientService aContext,
                                              String aAction,
                                              boolean aCheckForegroundServiceStoppedFromUser,
                                              boolean aCheckApplicationInForeground,
                                              boolean aCheckForegroundServiceExists,
                                              boolean aSuppressLocation) {
        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService)"
                + " aAction=" + aAction
                + ", aCheckForegroundServiceStoppedFromUser=" + aCheckForegroundServiceStoppedFromUser
                + ", aCheckApplicationInForeground=" + aCheckApplicationInForeground
                + ", aCheckForegroundServiceExists=" + aCheckForegroundServiceExists
                + ", aSuppressLocation=" + aSuppressLocation);

        // Gates run in a fixed order, each able to end the call: user stop preference,
        // app-foreground requirement, existing foreground service, then the API 35 permission
        // check.
        if (aCheckForegroundServiceStoppedFromUser) {
            boolean isForegroundServiceStoppedFromUser = CasioLibPrefs.isForegroundServiceStoppedFromUser(aContext);
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService)"
                    + " isForegroundServiceStoppedFromUser=" + isForegroundServiceStoppedFromUser);

            if (isForegroundServiceStoppedFromUser) {
                return;
            }
        }

        boolean isForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) isForeground=" + isForeground);
        // The foreground value read here is reused by the API 35 gate, where being in the
        // foreground alone allows the start.
        if (aCheckApplicationInForeground && !isForeground) {
            return;
        }

        if (aCheckForegroundServiceExists) {
            boolean isForegroundServiceExists;
            // From API 29 the service's own foreground type decides, and a nonzero type means it
            // already runs in the foreground. Earlier versions rely on the static
            // GattClientService.mIsForeground flag.
            if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                logForegroundServiceType(aContext);
                isForegroundServiceExists = (aContext.getForegroundServiceType() != 0);
            } else {
                isForegroundServiceExists = GattClientService.mIsForeground;
            }
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) isForegroundServiceExists=" + isForegroundServiceExists);

            if (isForegroundServiceExists) {
                return;
            }
        }

        // From API 35 the start goes ahead only if some foreground service type can be claimed:
        // location permission with location not suppressed, BLUETOOTH_CONNECT, or the app being in
        // the foreground.
        if (35 <= Build.VERSION.SDK_INT) {
            boolean isBluetoothPermissionGranted = ContextCompat.checkSelfPermission(aContext,  Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) isBluetoothPermissionGranted=" + isBluetoothPermissionGranted);
            boolean isLocationPermissionGranted = (ContextCompat.checkSelfPermission(aContext,  Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(aContext,  Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) isLocationPermissionGranted=" + isLocationPermissionGranted);
            if ((isLocationPermissionGranted && !aSuppressLocation) || isBluetoothPermissionGranted || isForeground) {
                // do nothing.
            } else {
                // The service is not started because no foreground service type is available.
                Log.w(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) can't call startForegroundService() because no foreground service type.");
                return;
            }
        }

        Intent intent = new Intent(aAction);
        intent.setClass(aContext, GattClientService.class);
        // The extra carries the aSuppressLocation value under the key
        // "foregroundServiceTypeLocation".
        intent.putExtra("foregroundServiceTypeLocation", aSuppressLocation);

        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(GattClientService) call ContextCompat.startForegroundService()");
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // before that.
        ContextCompat.startForegroundService(aContext, intent);
    }

    public static void startForegroundService(Context aContext,
                                              String aAction,
                                              boolean aCheckForegroundServiceStoppedFromUser,
                                              boolean aCheckApplicationInForeground,
                                              boolean aCheckForegroundServiceExists,
                                              boolean aSuppressLocation) {
        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context)"
                +" aAction=" + aAction
                + ", aCheckForegroundServiceStoppedFromUser=" + aCheckForegroundServiceStoppedFromUser
                + ", aCheckApplicationInForeground=" + aCheckApplicationInForeground
                + ", aCheckForegroundServiceExists=" + aCheckForegroundServiceExists
                + ", aSuppressLocation=" + aSuppressLocation);

        // Same gate order as the GattClientService overload, but the existing-service check uses
        // only the static mIsForeground flag, as there is no service instance to ask.
        if (aCheckForegroundServiceStoppedFromUser) {
            boolean isForegroundServiceStoppedFromUser = CasioLibPrefs.isForegroundServiceStoppedFromUser(aContext);
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context)"
                    + " isForegroundServiceStoppedFromUser=" + isForegroundServiceStoppedFromUser);
            if (isForegroundServiceStoppedFromUser) {
                return;
            }
        }

        boolean isForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) isForeground=" + isForeground);
        if (aCheckApplicationInForeground && !isForeground) {
            return;
        }

        // When the flag is already true, the call returns before any permission check or intent is
        // built.
        if (aCheckForegroundServiceExists) {
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) GattClientService.mIsForeground=" + GattClientService.mIsForeground);
            if (GattClientService.mIsForeground) {
                return;
            }
        }

        if (35 <= Build.VERSION.SDK_INT) {
            boolean isBluetoothPermissionGranted =   ContextCompat.checkSelfPermission(aContext,  Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) isBluetoothPermissionGranted=" + isBluetoothPermissionGranted);
            boolean isLocationPermissionGranted =  (ContextCompat.checkSelfPermission(aContext,  Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(aContext,  Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) isLocationPermissionGranted=" + isLocationPermissionGranted);

            if ((isLocationPermissionGranted && !aSuppressLocation) || isBluetoothPermissionGranted || isForeground) {
                // do nothing.
            } else {
                // The service is not started because no foreground service type is available.
                Log.w(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) can't call startForegroundService() because no foreground service type.");
                return;
            }
        }

        Intent intent = new Intent(aAction);
        intent.setClass(aContext, GattClientService.class);
        intent.putExtra("foregroundServiceTypeLocation", aSuppressLocation);
        Log.d(Log.Tag.OTHER, "CasioLibUtil.startForegroundService(Context) call ContextCompat.startForegroundService()");
        ContextCompat.startForegroundService(aContext, intent);
    }

    public static void startBackgroundService(Context aContext, Intent aIntent) {

        boolean isApplicationInForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
        boolean isIgnoringBatteryOptimizations = ((PowerManager)(aContext.getSystemService(Context.POWER_SERVICE))).isIgnoringBatteryOptimizations(aContext.getPackageName());

        String log = " aIntent=" + aIntent
                + ", isApplicationInForeground=" + isApplicationInForeground
                + ", GattClientService.mIsForeground=" + GattClientService.mIsForeground
                + ", isIgnoringBatteryOptimizations=" + isIgnoringBatteryOptimizations;

        // Same three-way condition as sendCommandToGattClientService: if none holds, the intent is
        // dropped with a warning rather than risking a refused background start.
        if (!isApplicationInForeground && !GattClientService.mIsForeground && !isIgnoringBatteryOptimizations) {
            Log.w(Log.Tag.OTHER, "CasioLibUtil.startBackgroundService() does not call startService()." + log);
        } else {
            Log.d(Log.Tag.OTHER, "CasioLibUtil.startBackgroundService() call startService()." + log);
            aContext.startService(aIntent);
        }
    }

    /**
     * Convert a byte to an 8 digit binary string padded with "0".
     */
    public static String toBinaryString(byte n) {

        // Working on the unsigned value keeps negatives to eight digits: (byte) 5 gives "00000101"
        // and (byte) -1 gives "11111111".
        int unsignednum = Byte.toUnsignedInt(n);

        String format = String.format("%8s", Integer.toBinaryString(unsignednum))
                .replace(' ', '0');
        return format;
    }

    public static File unzipFile(File zipFile) {
        File unzipFolder;
        // The target folder is the zip's name without its extension, beside the zip, so "data.zip"
        // extracts into "data". A name with no usable extension, such as "data" or ".zip", returns
        // null.
        String unzipFolderName = getNameWithoutExtension(zipFile.getName());
        if (unzipFolderName != null) {
            unzipFolder = new File(zipFile.getParentFile(), unzipFolderName);
            // An existing directory is reused, otherwise one is created; a plain file with that
            // name blocks extraction.
            if ((unzipFolder.exists() && unzipFolder.isDirectory()) || (!unzipFolder.exists() && unzipFolder.mkdir())) {
                ZipInputStream zipInputStream = null;
                try {
                    zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
                    ZipEntry zipEntry = null;
                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                        // Only the last path segment of each entry is kept, so every entry lands
                        // flat in the folder. A later entry with the same base name overwrites an
                        // earlier one.
                        File unzipedFile = new File(zipEntry.getName());
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(new File(unzipFolder, unzipedFile.getName())));
                        try {
                            byte[] buffer = new byte[1024];
                            int i = 0;
                            while ((i = zipInputStream.read(buffer)) != -1) {
                                bufferedOutputStream.write(buffer, 0, i);
                            }
                            zipInputStream.closeEntry();
                        } finally {
                            bufferedOutputStream.close();
                        }
                    }
                    // Any exception is logged and null is returned; files already written stay in
                    // place.
                    return unzipFolder;
                } catch (Exception e) {
                    Log.w(Log.Tag.FILE, "catch:", e);
                } finally {
                    if (zipInputStream != null) {
                        try {
                            zipInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                Log.w(Log.Tag.FILE, "can not create folder. file=" + zipFile);
            }
        } else {
            Log.w(Log.Tag.FILE, "can not create folder name. file=" + zipFile);
        }

        return null;
    }

    public static byte[] getBytes(String data) {
        byte[] ret;
        if (data == null) {
            // Null becomes an empty array. UTF-8 is a charset every Java platform must support, so
            // the RuntimeException branch does not run in practice.
            ret = new byte[0];
        } else {
            try {
                ret = data.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(Log.Tag.OTHER, "catch exception.", e);
                throw new RuntimeException(e);
            }
        }
        return ret;
    }

    public static String toString(byte[] bytes) {
        String ret = null;
        try {
            // The String constructor replaces malformed UTF-8 with U+FFFD, so bytes cut in the
            // middle of a character still decode without an exception.
            ret = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(Log.Tag.OTHER, "catch exception.", e);
            throw new RuntimeException(e);
        }
        return ret;
    }

    public static String toString(Calendar aCal) {
        // Formats in the calendar's own zone, not the device default; Locale.US keeps the digits
        // ASCII.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        simpleDateFormat.setTimeZone(aCal.getTimeZone());
        return simpleDateFormat.format(aCal.getTime());
    }

    public static String toString(CityInfo cityInfo) {
        // A null CityInfo gives a fixed marker instead of throwing; the name bytes are shown
        // through toHexString, which prints "null" for a missing array.
        if (cityInfo == null) {
            return "CityInfo{null}";
        }
        return "CityInfo{CityNo=" + cityInfo.getCityNo()
                + ", Country=" + cityInfo.getCountry()
                + ", City=" + cityInfo.getCity()
                + ", CityNameBinary=" + toHexString(cityInfo.getCityNameBinary())
                + ", ThreeLetterCode=" + cityInfo.getThreeLetterCode()
                + "}";
    }

    /**
     * @param value offset in minutes
     * @return Returns a string in the format "{@code +5:30}".
     */
    public static String getTimeZone(int value) {
        // The sign comes from the whole value, so -30 gives "-0:30".
        String sign = value < 0 ? "-" : "+";
        // Examples: 330 gives "+5:30", 60 gives "+1" with no minutes part, and -90 gives "-1:30".
        int h = Math.abs(value) / 60;
        int m = Math.abs(value) % 60;
        String ret;
        if (m == 0) {
            ret = String.format(Locale.ENGLISH, "%s%d", sign, h);
        } else {
            ret = String.format(Locale.ENGLISH, "%s%d:%02d", sign, h, m);
        }
        return ret;
    }

    /**
     * @param convertTimeStamp offset in the format "{@code +5:30}"
     * @return offset in minutes, or 0 if it cannot be parsed
     */
    public static int getTimeZone(String convertTimeStamp) {
        int ret = 0;

        String checkValue = convertTimeStamp;
        // A leading "+" is removed; only a minus sign on the hour part is looked at below.
        if (convertTimeStamp.startsWith("+")) {
            checkValue = convertTimeStamp.substring(1);
        }

        String[] a_v = checkValue.split(":");
        if (a_v.length > 0) {
            int hour;
            int minute = 0;
            try {
                hour = Integer.parseInt(a_v[0]);
                if (a_v.length > 1) {
                    minute = Integer.parseInt(a_v[1]);
                    // The minute takes the hour's sign, so "-5:30" gives -330 and "-0:30" gives
                    // -30. The parsed hour alone could not carry the sign in the second case,
                    // because -0 is 0.
                    if (a_v[0].startsWith("-")) {
                        minute *= -1;
                    }
                }
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
                // An unparsable part returns 0, the same as a zero offset. Examples: "+5:30" gives
                // 330 and "9" gives 540.
                return ret;
            }
            ret = hour * 60 + minute;
        }

        return ret;
    }

    /**
     * @param str Specify hex string without spaces, such as "{@code 00010203}".
     * @return Returns the corresponding byte array.
     */
    public static byte[] toByteArrayFromHaxStringNoSpace(String str) {
        if (str == null) {
            return null;
        }
        // Each pair of characters becomes one byte: "0A1B" gives {0x0A, 0x1B} and "FF" gives
        // (byte) -1. An odd trailing character is ignored, and a non-hex pair throws
        // NumberFormatException.
        int length = str.length() / 2;
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            String x1x2 = str.substring(pos, pos + 2);
            int x1x2i = Integer.parseInt(x1x2, 16);
            b[i] = (byte) x1x2i;
        }
        return b;
    }

    public static String toHexString(byte b) {
        // The formatter treats a negative byte as unsigned, so (byte) -1 prints "FF".
        return String.format("%02X", b);
    }

    public static String toUpperCase(String str) {
        if (str == null) {
            return null;
        }
        // Locale.ENGLISH keeps results the same whatever the device locale, since some languages
        // map "i" and "I" differently.
        return str.toUpperCase(Locale.ENGLISH);
    }

    public static String toLowerCase(String str) {
        if (str == null) {
            return null;
        }
        return str.toLowerCase(Locale.ENGLISH);
    }

    public static float toFloatFrom(String str) {
        // A null input passes through toFloatString unchanged and Float.parseFloat then throws.
        return Float.parseFloat(toFloatString(str));
    }

    public static String toFloatString(String str) {
        if (str == null) {
            return null;
        }
        // Only the decimal comma is swapped: "1,5" gives "1.5". Grouping separators are not
        // handled.
        String replaceAll = str.replace(',', '.'); // 1,2→1.2
        return replaceAll;
    }

    public static String toHexStringNoSpace(byte[] bytes) {
        if (bytes == null) {
            // Null gives "" here, unlike toHexString(byte[]), which gives "null".
            return "";
        }
        StringBuilder ret = new StringBuilder();
        int limit = bytes.length;
        for (int i = 0; i < limit; i++) {
            ret.append(toHexString(bytes[i]));
        }
        return ret.toString();
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder ret = new StringBuilder();
        // Example: {0x0A, 0x1B} gives "[Hex length=2]0A 1B"; there is no space after the bracket.
        ret.append("[Hex length=").append(bytes.length).append("]");
        boolean first = true;
        for (byte b : bytes) {
            if (first) {
                ret.append(toHexString(b));
                first = false;
            } else {
                ret.append(" ").append(toHexString(b));
            }
        }

        return ret.toString();
    }

    public static float toMileFromKilometer(float kilometer) {
        // Example: 10 km gives about 6.2137 miles.
        return kilometer / KILOMETER_AT_ONE_MILE;
    }

    /** Returns the UTF-8 bytes of data, cut at a character boundary to at most limitByte bytes. */
    public static byte[] getBytes(String data, int limitByte) {

        byte[] out = CasioLibUtil.getBytes(data);
        // The whole encoding is returned when it fits. Otherwise code points are added one at a
        // time until the next one would pass limitByte.
        if (out.length <= limitByte) {
            return out;
        } else {

            int taessk = 0;
            int limitUTF8Length = 0;

            for (; taessk < data.length(); taessk = data.offsetByCodePoints(taessk, 1)) {
                // Each code point's own UTF-8 length is measured. For example "aé" with limit 2:
                // "a" takes 1 byte and "é" would bring it to 3, so the result is the single byte
                // of "a".
                String utf8_string = data.substring(taessk, data.offsetByCodePoints(taessk, 1));
                byte[] one_out = CasioLibUtil.getBytes(utf8_string);
                int nextLength = limitUTF8Length + one_out.length;
                if (nextLength > limitByte) {
                    break;
                }
                limitUTF8Length = nextLength;
            }
            byte[] short_out = new byte[limitUTF8Length];
            // The prefix is copied from the full encoding. The count stops on a code-point
            // boundary, so the cut never splits a multi-byte character.
            System.arraycopy(out, 0, short_out, 0, limitUTF8Length);
            return short_out;
        }
    }

}
