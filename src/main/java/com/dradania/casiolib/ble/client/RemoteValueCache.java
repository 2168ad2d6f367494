/*
 * Caches byte values read from a remote GATT device and serializes them to and from one byte
 * array. Most values sit in one map keyed by a 64-bit id built from the service and characteristic
 * UUIDs. Ten characteristics of one service go instead to their own maps, keyed by the first byte
 * of the value, so each unit keeps its own copy. put and the getters copy arrays on the way in and
 * out, getData writes all eleven maps in a fixed order, and replaceData reads them back in that
 * same order. copyDstDataIfEmpty fills the DST-related maps from another cache when this one lacks
 * them.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Value cache for remote device.<br>
 * リモートデバイス用の、値のキャッシュ。<br>
 *
 */
public class RemoteValueCache {

    /**
     * Pairs a service UUID with a characteristic UUID so the pair can be turned into the long key
     * used by the general map. equals compares both UUIDs by reference, and hashCode combines the
     * same two fields, so equal pairs hash alike.
     */
    public static final class Characteristic {

        private final GattUuid mServiceUuid;
        private final GattUuid mCharacteristicUuid;

        /**
         * Creates an instance.<br>
         * インスタンスを生成する。<br>
         *
         * @param serviceUuid Service UUID
         * @param characteristicUuid Characteristic UUID
         */
        public Characteristic(GattUuid serviceUuid, GattUuid characteristicUuid) {
            mServiceUuid = serviceUuid;
            mCharacteristicUuid = characteristicUuid;
        }

        // CHECKSTYLE:OFF
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Characteristic)) {
                return false;
            }

            Characteristic target = (Characteristic)o;
            return (mServiceUuid == target.mServiceUuid)
                    && (mCharacteristicUuid == target.mCharacteristicUuid);
        }
        // CHECKSTYLE:ON

        /**
         * Gets an ID.<br>
         * IDを取得する。<br>
         *
         * @return ID
         */
        public long getId() {
            // The service prefix fills the high 32 bits and the characteristic prefix the low 32
            // bits. Casting the service prefix to long may sign-extend, but the following 32-bit
            // shift pushes those bits out.
            long id = 0;
            id = (long)mServiceUuid.getUuidPrefix();
            id = id << 32;
            // The mask keeps only the low 32 bits of the characteristic prefix, so sign extension
            // cannot set the service half. With prefixes 0x00001234 and 0x80000001, the id is
            // 0x0000123480000001; without the mask the top half would become all ones.
            id |= mCharacteristicUuid.getUuidPrefix() & 0xFFFFFFFFL;
            return id;
        }

        private static final int HASHCODE_DEFAULT_VALUE = 17;
        private static final int HASHCODE_TIMES_NUMBER = 31;

        // CHECKSTYLE:OFF
        @Override
        public int hashCode() {
            int result = HASHCODE_DEFAULT_VALUE;
            // A null UUID contributes 0, so hashCode does not throw on a pair built from nulls.
            result = HASHCODE_TIMES_NUMBER * result + (null == mServiceUuid ? 0 : mServiceUuid.hashCode());
            result = HASHCODE_TIMES_NUMBER * result + (null == mCharacteristicUuid ? 0 : mCharacteristicUuid.hashCode());
            return result;
        }
        // CHECKSTYLE:ON
    }

    /**
     * This is the general map, keyed by Characteristic.getId(). The values are private copies, and
     * ConcurrentHashMap accepts no null values, so put removes an entry instead of storing null.
     */
    private final Map<Long, byte[]> mCache = new ConcurrentHashMap<>();
    /**
     * This map and the nine per-unit maps below are keyed by the first byte of each stored value.
     * A later value with the same first byte replaces the earlier one.
     */
    private final Map<Byte, byte[]> mDstWatchStateCache = new ConcurrentHashMap<>();
    private final Map<Byte, byte[]> mDstSettingCache = new ConcurrentHashMap<>();
    private final Map<Byte, byte[]> mLocationAndRadioInformationCache = new ConcurrentHashMap<>();
    private final Map<Byte, byte[]> mCityNameCache = new ConcurrentHashMap<>();
    private final Map<Byte, byte[]> mReminderNameCache = new ConcurrentHashMap<>();
    private final Map<Byte, byte[]> mSettingForReminderCache = new ConcurrentHashMap<>();
    private final Map<Byte, byte[]> mCountDownAlarmNameCache = new ConcurrentHashMap<>();
    private final Map<Byte, byte[]> mSettingForCountDownAlarmCache = new ConcurrentHashMap<>();
    private final Map<Byte, byte[]> mTimerNameCache = new ConcurrentHashMap<>();
    private final Map<Byte, byte[]> mTideDataCache = new ConcurrentHashMap<>();

    /**
     * Creates an instance.<br>
     * インスタンスを生成する。<br>
     *
     */
    public RemoteValueCache() {
    }

    /**
     * Creates an instance.<br>
     * インスタンスを生成する。<br>
     *
     * @param data Data<br>
     * {@link #getData()}で得られた値<br>
     */
    public RemoteValueCache(byte[] data) {
        // A null or empty array leaves every map empty. Malformed data is logged, and whatever was
        // parsed before the failure is kept.
        replaceData(data);
    }

    /**
     * Reads one block laid out as a 2-byte little-endian entry count, then per entry a unit byte,
     * a 2-byte little-endian length and that many value bytes. It returns the index just past the
     * block. Example: 01 00 03 02 00 AA BB yields unit 3 mapped to AA BB and advances the index by
     * 7.
     */
    private static int loadCacheFromData(byte[] data, int index, final Map<Byte, byte[]> cacheInfo) {
        // When the data ends here, the map stays empty and the index is returned unchanged. A
        // shorter array therefore loads with its trailing maps empty instead of failing.
        if (data.length <= index) {
            return index;
        }

        byte[] b;
        int n = data[index++] & 0xFF;
        n |= (data[index++] & 0xFF) << 8;
        for (int c = 0; c < n; c++) {
            byte unit = data[index++];
            int length = data[index++] & 0xFF;
            length |= (data[index++] & 0xFF) << 8;
            // A length or count larger than the remaining bytes makes the copy or the next read
            // throw an index exception. replaceData catches that exception.
            b = new byte[length];
            System.arraycopy(data, index, b, 0, b.length);
            index += b.length;
            cacheInfo.put(unit, b);
        }

        return index;
    }

    /**
     * Appends one block in the layout that loadCacheFromData reads, growing the array for each
     * entry. The count and each length are stored in 16 bits, so they must stay below 65536 to
     * read back correctly.
     */
    private static byte[] setCacheToData(final Map<Byte, byte[]> cacheInfo, byte[] data) {
        int index = data.length;
        data = Arrays.copyOf(data, data.length + 2);
        int n = cacheInfo.size();
        data[index++] = (byte)(n & 0x00FF);
        data[index++] = (byte)((n >> 8) & 0x00FF);
        for (Entry<Byte, byte[]> entry : cacheInfo.entrySet()) {
            byte unit = entry.getKey();
            byte[] value = entry.getValue();
            data = Arrays.copyOf(data, data.length + 3 + value.length);
            data[index++] = unit;
            data[index++] = (byte)(value.length & 0x00FF);
            data[index++] = (byte)((value.length >> 8) & 0x00FF);
            System.arraycopy(value, 0, data, index, value.length);
            index += value.length;
        }

        return data;
    }

    /**
     * Clears cache.<br>
     * キャッシュをクリアする。<br>
     *
     */
    public void clear() {
        // Empties all eleven maps. replaceData depends on this, so parsed data replaces old
        // contents instead of merging with them.
        mCache.clear();
        mDstWatchStateCache.clear();
        mDstSettingCache.clear();
        mLocationAndRadioInformationCache.clear();
        mCityNameCache.clear();
        mReminderNameCache.clear();
        mSettingForReminderCache.clear();
        mCountDownAlarmNameCache.clear();
        mSettingForCountDownAlarmCache.clear();
        mTimerNameCache.clear();
        mTideDataCache.clear();
    }

    /**
     * DST情報のコピー<br>
     * 自分がDST未取得なら、コピー元のDST情報をコピーする。<br>
     *
     * @param src コピー元
     */
    public void copyDstDataIfEmpty(RemoteValueCache src) {
        byte[] value;

        // mDstWatchStateCacheは確認せず、mDstSettingCacheのみを確認する。
        if ((this.get(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_DST_WATCH_STATE) == null)
            || this.mDstSettingCache.isEmpty()) {
            value = src.get(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_DST_WATCH_STATE);
            if ((value != null) && (!src.mDstSettingCache.isEmpty())) {
                // put also records the value in mDstWatchStateCache under its first byte. The
                // clear that follows discards that entry, so the map ends up equal to the
                // source's.
                this.put(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_DST_WATCH_STATE, value);

                this.mDstWatchStateCache.clear();
                // putAll shares the source's arrays instead of copying them. The getters and put
                // in this class never modify a stored array in place.
                this.mDstWatchStateCache.putAll(src.mDstWatchStateCache);

                this.mDstSettingCache.clear();
                this.mDstSettingCache.putAll(src.mDstSettingCache);

                this.mLocationAndRadioInformationCache.clear();
                this.mLocationAndRadioInformationCache.putAll(src.mLocationAndRadioInformationCache);

                this.mCityNameCache.clear();
                this.mCityNameCache.putAll(src.mCityNameCache);
            }
        }
    }

    /**
     * Dumps cache.<br>
     * キャッシュをダンプする。<br>
     *
     */
    public void dump() {
        // Logs at debug level. Each general entry shows its id as 16 hex digits, the service
        // prefix in the first eight and the characteristic prefix in the last eight.
        Log.d(Log.Tag.OTHER, "RemoteValueCache#dump()");

        Log.d(Log.Tag.OTHER, "cache.size=" + mCache.size());
        for (Entry<Long, byte[]> entry : mCache.entrySet()) {
            Log.d(Log.Tag.OTHER, "    id=" + String.format("%016x", entry.getKey()) + ", value=" + CasioLibUtil.toHexString(entry.getValue()));
        }

        Log.d(Log.Tag.OTHER, "DstSettingCache.size=" + mDstSettingCache.size());
        for (Entry<Byte, byte[]> entry : mDstSettingCache.entrySet()) {
            Log.d(Log.Tag.OTHER, "    watchNo=" + entry.getKey() + ", value=" + CasioLibUtil.toHexString(entry.getValue()));
        }

        Log.d(Log.Tag.OTHER, "LocationAndRadioInformationCache.size=" + mLocationAndRadioInformationCache.size());
        for (Entry<Byte, byte[]> entry : mLocationAndRadioInformationCache.entrySet()) {
            Log.d(Log.Tag.OTHER, "    watchNo=" + entry.getKey() + ", value=" + CasioLibUtil.toHexString(entry.getValue()));
        }

        Log.d(Log.Tag.OTHER, "CityNameCache.size=" + mCityNameCache.size());
        for (Entry<Byte, byte[]> entry : mCityNameCache.entrySet()) {
            Log.d(Log.Tag.OTHER, "    watchNo=" + entry.getKey() + ", value=" + CasioLibUtil.toHexString(entry.getValue()));
        }

        Log.d(Log.Tag.OTHER, "ReminderNameCache.size=" + mReminderNameCache.size());
        for (Entry<Byte, byte[]> entry : mReminderNameCache.entrySet()) {
            Log.d(Log.Tag.OTHER, "    unit=" + entry.getKey() + ", value=" + CasioLibUtil.toHexString(entry.getValue()));
        }

        Log.d(Log.Tag.OTHER, "SettingForReminderCache.size=" + mSettingForReminderCache.size());
        for (Entry<Byte, byte[]> entry : mSettingForReminderCache.entrySet()) {
            Log.d(Log.Tag.OTHER, "    unit=" + entry.getKey() + ", value=" + CasioLibUtil.toHexString(entry.getValue()));
        }

        Log.d(Log.Tag.OTHER, "CountDownAlarmNameCache.size=" + mCountDownAlarmNameCache.size());
        for (Entry<Byte, byte[]> entry : mCountDownAlarmNameCache.entrySet()) {
            Log.d(Log.Tag.OTHER, "    unit=" + entry.getKey() + ", value=" + CasioLibUtil.toHexString(entry.getValue()));
        }

        Log.d(Log.Tag.OTHER, "SettingForCountDownAlarmCache.size=" + mSettingForCountDownAlarmCache.size());
        for (Entry<Byte, byte[]> entry : mSettingForCountDownAlarmCache.entrySet()) {
            Log.d(Log.Tag.OTHER, "    unit=" + entry.getKey() + ", value=" + CasioLibUtil.toHexString(entry.getValue()));
        }

        Log.d(Log.Tag.OTHER, "TimerNameCache.size=" + mTimerNameCache.size());
        for (Entry<Byte, byte[]> entry : mTimerNameCache.entrySet()) {
            Log.d(Log.Tag.OTHER, "    unit=" + entry.getKey() + ", value=" + CasioLibUtil.toHexString(entry.getValue()));
        }

        Log.d(Log.Tag.OTHER, "TideDataCache.size=" + mTideDataCache.size());
        for (Entry<Byte, byte[]> entry : mTideDataCache.entrySet()) {
            Log.d(Log.Tag.OTHER, "    unit=" + entry.getKey() + ", value=" + CasioLibUtil.toHexString(entry.getValue()));
        }
    }

    /**
     * Gets cache record.<br>
     * キャッシュレコードを取得する。<br>
     *
     * @param serviceUuid Service UUID to get
     *                    値を取得するService UUID
     * @param characteristicUuid Characteristic UUID to get
     *                           値を取得するCharacteristic UUID
     * @return Cache record if it exists, and 'null' otherwise
     *         キャッシュレコードが存在する場合は値、存在しない場合は'null'
     */
    public byte[] get(GattUuid serviceUuid, GattUuid characteristicUuid) {
        // Values that put routes to a per-unit map never reach the general map, so get returns
        // null for them. The DST watch state is the one exception, because put stores it in both
        // places.
        Characteristic characteristic = new Characteristic(serviceUuid, characteristicUuid);
        byte[] value = mCache.get(characteristic.getId());

        if (null == value) {
            return null;
        }

        // Returns a copy, so callers cannot change the cached array.
        return Arrays.copyOf(value, value.length);
    }

    /**
     * Gets city name value.<br>
     * Gets city name value.<br>
     *
     * @param unit Unit to get
     *                    値を取得するCharacteristic
     * @return 都市名称読み出し値<br>
     */
    public byte[] getCityNameValue(byte unit) {
        // The unit is the first byte of the stored value. An unknown unit gives null, and any
        // other unit gives a fresh copy.
        byte[] value = mCityNameCache.get(unit);

        if (null == value) {
            return null;
        }

        return Arrays.copyOf(value, value.length);
    }

    /**
     * カウントダウンアラーム名読み出し値を取得する。<br>
     *
     * @param unit Unit to get
     *                    値を取得するCharacteristic
     * @return カウントダウンアラーム名読み出し値<br>
     */
    public byte[] getCountDownAlarmNameValue(byte unit) {
        // Looks up by unit, meaning the first byte of a count down alarm name value stored through
        // put. It returns a copy or null.
        byte[] value = mCountDownAlarmNameCache.get(unit);

        if (null == value) {
            return null;
        }

        return Arrays.copyOf(value, value.length);
    }

    /**
     * Gets data for serialization.<br>
     * シリアライズ用のデータを取得する。<br>
     *
     * @return Data
     */
    public byte[] getData() {
        // Starts with a 2-byte little-endian count of general entries. Each entry follows as an
        // 8-byte little-endian id, a 2-byte length and the value, and then the ten per-unit blocks
        // are appended.
        byte[] data = new byte[2];

        int index = data.length;
        int n = mCache.size();
        data[0] = (byte)(n & 0x00FF);
        data[1] = (byte)((n >> 8) & 0x00FF);

        for (Entry<Long, byte[]> entry : mCache.entrySet()) {
            long id = entry.getKey();
            byte[] value = entry.getValue();
            // Each entry adds 10 bytes plus its value. One entry with id 0x0000123480000001 and
            // value {05} gives 01 00, 01 00 00 80 34 12 00 00, 01 00, 05, which is 13 bytes. With
            // the ten empty blocks of 00 00 added, the total is 33 bytes.
            data = Arrays.copyOf(data, data.length + 10 + value.length);
            data[index++] = (byte)(id & 0x00FF);
            data[index++] = (byte)((id >> 8) & 0x00FF);
            data[index++] = (byte)((id >> 16) & 0x00FF);
            data[index++] = (byte)((id >> 24) & 0x00FF);
            data[index++] = (byte)((id >> 32) & 0x00FF);
            data[index++] = (byte)((id >> 40) & 0x00FF);
            data[index++] = (byte)((id >> 48) & 0x00FF);
            data[index++] = (byte)((id >> 56) & 0x00FF);
            data[index++] = (byte)(value.length & 0x00FF);
            data[index++] = (byte)((value.length >> 8) & 0x00FF);
            System.arraycopy(value, 0, data, index, value.length);
            index += value.length;
        }

        // This order must match the load order in replaceData exactly. The DST watch state block
        // comes fourth, after the city names, and swapping any two calls would load values into
        // the wrong maps.
        data = setCacheToData(this.mDstSettingCache, data);
        data = setCacheToData(this.mLocationAndRadioInformationCache, data);
        data = setCacheToData(this.mCityNameCache, data);
        data = setCacheToData(this.mDstWatchStateCache, data);
        data = setCacheToData(this.mReminderNameCache, data);
        data = setCacheToData(this.mSettingForReminderCache, data);
        data = setCacheToData(this.mCountDownAlarmNameCache, data);
        data = setCacheToData(this.mSettingForCountDownAlarmCache, data);
        data = setCacheToData(this.mTimerNameCache, data);
        data = setCacheToData(this.mTideDataCache, data);

        return data;
    }

    /**
     * DST設定値を取得する。<br>
     *
     * @param unit Unit to get
     *                    値を取得するCharacteristic
     * @return DST設定値<br>
     */
    public byte[] getDstSettingValue(byte unit) {
        // Keyed by the first byte of a DST setting value. The result is a copy, or null when that
        // unit was never stored.
        byte[] value = mDstSettingCache.get(unit);

        if (null == value) {
            return null;
        }

        return Arrays.copyOf(value, value.length);
    }

    /**
     * DST対応時計状態を取得する。<br>
     *
     * @param unit Unit to get
     *                    値を取得するCharacteristic
     * @return DST対応時計状態<br>
     */
    public byte[] getDstWatchStateValue(byte unit) {
        // Filled only by put or copyDstDataIfEmpty from values whose first byte is the unit. A
        // copy is returned.
        byte[] value = mDstWatchStateCache.get(unit);

        if (null == value) {
            return null;
        }

        return Arrays.copyOf(value, value.length);
    }

    /**
     * 位置情報・電波受信設定値を取得する。<br>
     *
     * @param unit Unit to get
     *                    値を取得するCharacteristic
     * @return 位置情報・電波受信設定値<br>
     */
    public byte[] getLocationAndRadioInformationValue(byte unit) {
        // Looks up the location and radio value whose first byte equals the unit. It returns a
        // copy or null.
        byte[] value = mLocationAndRadioInformationCache.get(unit);

        if (null == value) {
            return null;
        }

        return Arrays.copyOf(value, value.length);
    }

    /**
     * Gets reminder name value.<br>
     * リマインダー名称読み出し値を取得する。<br>
     *
     * @param unit Unit to get
     *                    値を取得するCharacteristic
     * @return リマインダー名称読み出し値<br>
     */
    public byte[] getReminderNameValue(byte unit) {
        // Keyed by the first byte of the reminder name value. Each call returns a new copy.
        byte[] value = mReminderNameCache.get(unit);

        if (null == value) {
            return null;
        }

        return Arrays.copyOf(value, value.length);
    }

    /**
     * カウントダウンアラーム設定を読み出す。<br>
     *
     * @param unit Unit to get
     *                    値を取得するCharacteristic
     * @return カウントダウンアラーム設定<br>
     */
    public byte[] getSettingForCountDownAlarmValue(byte unit) {
        // Returns a copy of the count down alarm setting stored under that unit, or null.
        byte[] value = mSettingForCountDownAlarmCache.get(unit);

        if (null == value) {
            return null;
        }

        return Arrays.copyOf(value, value.length);
    }

    /**
     * リマインダー設定を読み出す。<br>
     *
     * @param unit Unit to get
     *                    値を取得するCharacteristic
     * @return リマインダー設定<br>
     */
    public byte[] getSettingForReminderValue(byte unit) {
        // Returns a copy of the reminder setting stored under that unit, or null.
        byte[] value = mSettingForReminderCache.get(unit);

        if (null == value) {
            return null;
        }

        return Arrays.copyOf(value, value.length);
    }

    /**
     * タイドデータを取得する。<br>
     *
     * @param unit Unit to get
     *                    値を取得するCharacteristic
     * @return タイドデータ設定<br>
     */
    public byte[] getTideDataValue(byte unit) {
        // Returns a copy of the tide data stored under that unit, or null.
        byte[] value = mTideDataCache.get(unit);

        if (null == value) {
            return null;
        }

        return Arrays.copyOf(value, value.length);
    }

    /**
     * ストップウォッチ／タイマー名称読み出し値を取得する。<br>
     *
     * @param unit Unit to get
     *                    値を取得するCharacteristic
     * @return ストップウォッチ／タイマー名称読み出し値<br>
     */
    public byte[] getTimerNameValue(byte unit) {
        // Returns a copy of the timer name stored under that unit, or null.
        byte[] value = mTimerNameCache.get(unit);

        if (null == value) {
            return null;
        }

        return Arrays.copyOf(value, value.length);
    }

    /**
     * Updates cache.<br>
     * キャッシュを更新する。<br>
     *
     * @param serviceUuid Service UUID to update
     *                    値を更新するService UUID
     * @param characteristicUuid Characteristic UUID to update
     *                           値を更新するCharacteristic UUID
     * @param value Value
     *              <p>
     *              If not 'null' is set, the value is updated, and
     *              if 'null' is set, the record is deleted.
     *              </p>
     *              <p>
     *              値。<br>
     *              'null'以外を設定した場合は更新、'null'を設定した場合はレコードを削除する。<br>
     *              </p>
     */
    public void put(GattUuid serviceUuid, GattUuid characteristicUuid, byte[] value) {
        // DST対応時計状態は、ユニット別キャッシュと通常キャッシュの両方に格納する。
        if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE && characteristicUuid == GattUuid.CASIO_DST_WATCH_STATE) {
            // This branch is deliberately not joined to the else-if chain below. The DST watch
            // state therefore also falls through to the final else and lands in the general map.
            if (value != null && value.length > 0) {
                this.mDstWatchStateCache.put(value[0], Arrays.copyOf(value, value.length));
            }
        }
        // For the nine characteristics routed here, a null or empty value is ignored and no entry
        // is removed. Removal by null works only in the general map.
        if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE && characteristicUuid == GattUuid.CASIO_DST_SETTING) {
            if (value != null && value.length > 0) {
                this.mDstSettingCache.put(value[0], Arrays.copyOf(value, value.length));
            }
        } else if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE && characteristicUuid == GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION) {
            if (value != null && value.length > 0) {
                this.mLocationAndRadioInformationCache.put(value[0], Arrays.copyOf(value, value.length));
            }
        } else if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE && characteristicUuid == GattUuid.CASIO_CITY_NAME) {
            if (value != null && value.length > 0) {
                this.mCityNameCache.put(value[0], Arrays.copyOf(value, value.length));
            }
        } else if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE && characteristicUuid == GattUuid.CASIO_REMINDER_NAME) {
            if (value != null && value.length > 0) {
                this.mReminderNameCache.put(value[0], Arrays.copyOf(value, value.length));
            }
        } else if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE && characteristicUuid == GattUuid.CASIO_SETTING_FOR_REMINDER) {
            if (value != null && value.length > 0) {
                this.mSettingForReminderCache.put(value[0], Arrays.copyOf(value, value.length));
            }
        } else if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE && characteristicUuid == GattUuid.CASIO_COUNT_DOWN_ALARM_NAME) {
            if (value != null && value.length > 0) {
                this.mCountDownAlarmNameCache.put(value[0], Arrays.copyOf(value, value.length));
            }
        } else if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE && characteristicUuid == GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM) {
            if (value != null && value.length > 0) {
                this.mSettingForCountDownAlarmCache.put(value[0], Arrays.copyOf(value, value.length));
            }
        } else if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE && characteristicUuid == GattUuid.CASIO_TIMER_NAME) {
            if (value != null && value.length > 0) {
                this.mTimerNameCache.put(value[0], Arrays.copyOf(value, value.length));
            }
        } else if (serviceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE && characteristicUuid == GattUuid.CASIO_TIDE_DATA) {
            if (value != null && value.length > 0) {
                this.mTideDataCache.put(value[0], Arrays.copyOf(value, value.length));
            }
        } else {
            // The general map stores an empty array as a value. Only null removes the record.
            Characteristic characteristic = new Characteristic(serviceUuid, characteristicUuid);

            if (null == value) {
                mCache.remove(characteristic.getId());
            } else {
                mCache.put(characteristic.getId(), Arrays.copyOf(value, value.length));
            }
        }
    }

    /**
     * Updates data.<br>
     * Replaces the cache data with an update information obtained by {@link #getData()}.<br>
     * データを更新する。<br>
     * {@link #getData()}で得られた更新情報でキャッシュデータを置き換える。<br>
     *
     * @param data Data
     *             {@link #getData()}で得られた値
     */
    public void replaceData(byte[] data) {
        // Clearing comes first, so null or empty input, or a parse failure, never leaves earlier
        // contents mixed in.
        this.clear();

        if ((null == data) || (0 == data.length)) {
            return;
        }

        try {
            byte[] b;

            int index = 0;
            // This is the same layout getData writes. The count and lengths are little-endian
            // 16-bit values, and each id is rebuilt byte by byte from least to most significant.
            int n = data[index++] & 0xFF;
            n |= (data[index++] & 0xFF) << 8;
            for (int c = 0; c < n; c++) {
                // Every byte is masked before shifting, so a byte of 0x80 or more cannot
                // sign-extend into the higher bits of the id.
                long id = (data[index++] & 0xFF);
                id |= (data[index++] & 0xFFL) << 8;
                id |= (data[index++] & 0xFFL) << 16;
                id |= (data[index++] & 0xFFL) << 24;
                id |= (data[index++] & 0xFFL) << 32;
                id |= (data[index++] & 0xFFL) << 40;
                id |= (data[index++] & 0xFFL) << 48;
                id |= (data[index++] & 0xFFL) << 56;
                int length = data[index++] & 0xFF;
                length |= (data[index++] & 0xFF) << 8;
                b = new byte[length];
                System.arraycopy(data, index, b, 0, b.length);
                index += b.length;
                mCache.put(id, b);
            }

            // These loads must keep the order used in getData. Each one continues from the index
            // the previous block ended at.
            index = loadCacheFromData(data, index, this.mDstSettingCache);
            index = loadCacheFromData(data, index, this.mLocationAndRadioInformationCache);
            index = loadCacheFromData(data, index, this.mCityNameCache);
            index = loadCacheFromData(data, index, this.mDstWatchStateCache);
            index = loadCacheFromData(data, index, this.mReminderNameCache);
            index = loadCacheFromData(data, index, this.mSettingForReminderCache);
            index = loadCacheFromData(data, index, this.mCountDownAlarmNameCache);
            index = loadCacheFromData(data, index, this.mSettingForCountDownAlarmCache);
            index = loadCacheFromData(data, index, this.mTimerNameCache);
            loadCacheFromData(data, index, this.mTideDataCache);
        } catch (RuntimeException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return;
        }
    }
}
