package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Gives access to the watch feature services over BLE.
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {
    /**
     * Used to decide whether the build is pre-alpha and to show the STW control command.
     */
    private final GattClientService mGattClientService;

    // リスナーのリスト
    private final List<RemoteWatchFeatureServiceListenerBase> mListeners = new CopyOnWriteArrayList<RemoteWatchFeatureServiceListenerBase>();

    /**
     * 通知・マネージャ通知項目
     */
    public enum NotificationManagerNotificationItem {
        /**
         * Each entry is (bit, max-size offset).
         */
        APP_NAME(0, 8),
        TITLE(1, 10),
        SUBTITLE(2, 12),
        MASSAGE(3, 14),
        /**
         * -1: this item has no max-size field.
         */
        TOTAL_LENGTH_OF_MESSAGE(4, -1),
        DATE(5, -1);

        /**
         * Stored exactly as given; no code shown here reads or checks it.
         */
        private final int mBit;
        /**
         * Byte offset of the item's two-byte maximum-length field in the notification data. The
         * offsets 8, 10, 12 and 14 are two apart because each field is two bytes. -1 means the
         * item has no such field, and setNotificationManagerNotificatinMaxSize then writes
         * nothing.
         */
        private final int mMaxSizeOffset;

        private NotificationManagerNotificationItem(int bit, int aMaxSizeOffset) {
            this.mBit = bit;
            this.mMaxSizeOffset = aMaxSizeOffset;
        }

        public int getBit() {
            return mBit;
        }

        public int getMaxSizeOffset() {
            return mMaxSizeOffset;
        }
    }

    /**
     * 通知・マネージャ通知の最大長をセットする。
     *
     * @param aVal             通知・マネージャ通知バイトデータ
     * @param aItem            最大長オフセットを持つ項目
     * @param aMaxSize         最大長
     */
    public static void setNotificationManagerNotificatinMaxSize(
            byte[] aVal, NotificationManagerNotificationItem aItem, int aMaxSize) {
        if (aVal != null) {
            int theOffset = aItem.getMaxSizeOffset();

            // The field is two bytes, so both offset and offset + 1 must fit; a shorter buffer is
            // left unchanged. A null aVal is ignored, but a null aItem throws
            // NullPointerException.
            if (theOffset >= 0 && aVal.length >= (theOffset + 2)) {
                // Writes the size low byte first. Example: APP_NAME with aMaxSize 300 (0x012C)
                // gives aVal[8] = 0x2C and aVal[9] = 0x01. Bits above 16 are dropped, so 65536 is
                // written as 0.
                aVal[theOffset] = (byte) (aMaxSize & 0x00FF);
                theOffset += 1;
                aVal[theOffset] = (byte) ((aMaxSize >> 8) & 0x00FF);
            }
        }
    }

    /**
     * 10バイト目の値が10〜15の場合は2に置き換える。
     * @param aVal バイトデータ
     * @return 置き換えた場合は true
     */
    public static boolean updateBasicInvalidSleepStartTime(byte[] aVal) {
        // Index 10 exists only when the length is at least 11. Bytes are signed, so any value 0x80
        // or above is negative and never matches.
        if (aVal != null && aVal.length > 10) {
            if (10 <= aVal[10] && aVal[10] <= 15) {
                aVal[10] = 0x02;
                return true;
            }
        }
        return false;
    }

    /**
     * "ホーム時刻"のフラグを書き換える
     * @param aVal バイトデータ
     * @param aIsUse ホーム時刻を使う場合は true
     */
    public static void updateSettingForSensorValueForHomeTime(byte[] aVal, boolean aIsUse) {
        // Bytes 0 to 4 are touched, so a buffer shorter than five bytes, or null, is left
        // unchanged.
        if (aVal != null && aVal.length >= 5) {
            // Turning home time on also clears bit 1 of bytes 0 to 3. Turning it off clears only
            // bit 0 of byte 4 and leaves bytes 0 to 3 alone, so the two calls are not inverses.
            if (aIsUse) {
                // 0〜3バイト目のビット1を落とす
                aVal[0] = (byte) ((aVal[0] & ~0x02) & 0x00FF);
                // The trailing & 0x00FF makes no difference once the value is cast to byte.
                aVal[1] = (byte) ((aVal[1] & ~0x02) & 0x00FF);
                aVal[2] = (byte) ((aVal[2] & ~0x02) & 0x00FF);
                aVal[3] = (byte) ((aVal[3] & ~0x02) & 0x00FF);
                // 4バイト目のビット0を立てる
                aVal[4] = (byte) (aVal[4] | 0x01);
            } else {
                // 4バイト目のフラグを落とす
                aVal[4] = (byte) ((aVal[4] & ~0x01) & 0x00FF);
            }
        }
    }

    /**
     * ホーム時刻とワールド時刻のフラグを入れ替える
     * @param aVal バイトデータ
     * @param aIsUse ホーム時刻を使う場合は true
     */
    public static void updateSettingForSensorValueForSwapHomeTimeAndWorldTime(byte[] aVal, boolean aIsUse) {
        // Needs at least five bytes because both flags sit in byte 4; shorter or null buffers are
        // left unchanged.
        if (aVal != null && aVal.length >= 5) {
            // チェック
            boolean theIsUseHomeTime = ((aVal[4] & 0x0001) == 0x0001);
            boolean theIsUseWorldTime = ((aVal[4] & 0x0002) == 0x0002);
            // 入れ替えて設定する
            updateSettingForSensorValueForHomeTime(aVal, theIsUseWorldTime && aIsUse);
            // World time always takes the old home-time flag, whatever aIsUse is. Example: byte 4
            // = 0x01 gives byte 4 = 0x02.
            updateSettingForSensorValueForWorldTime(aVal, theIsUseHomeTime);
        }
    }

    /**
     * Rewrites only bit 1 (0x02) of byte 4. This is the bit that
     * updateSettingForSensorValueForSwapHomeTimeAndWorldTime reads as the world-time flag.
     */
    public static void updateSettingForSensorValueForWorldTime(byte[] aVal, boolean aIsUse) {
        // Needs five bytes. Null or shorter buffers are left unchanged.
        if (aVal != null && aVal.length >= 5) {
            if (aIsUse) {
                // 4バイト目のビットを立てる
                aVal[4] = (byte) (aVal[4] | 0x02);
            } else {
                // 4バイト目のフラグを落とす
                aVal[4] = (byte) ((aVal[4] & ~0x02) & 0x00FF);
            }
        }
    }

    /**
     * Converts in place and only when aMetricEnable is true. Each unit flag is cleared as its
     * value is converted, so a second call on the same buffer changes nothing.
     */
    public static void updateSettingForUserProfile(byte[] aVal, boolean aMetricEnable) {
        // メートル法が有効な場合、インチ・ポンドで指定された身長と体重をメートル法の値に変換する
        if (aVal != null && aVal.length >= 6) {
            if (aMetricEnable) {
                // 身長がインチ指定か調べる
                if ((aVal[0] & 0x04) != 0) {
                    aVal[0] = (byte) ((aVal[0] & ~0x04) & 0x00FF);

                    // 身長
                    int theMetricHeight = (aVal[1] & 0x00FF) | ((aVal[2] & 0x00FF) << 8);
                    // Inches divided by 0.3937, rounded. Example: 70 gives 70 / 0.3937 = 177.8,
                    // which rounds to 178.
                    theMetricHeight = Math.round(theMetricHeight / 0.3937F);
                    // 61〜272の範囲に収める
                    theMetricHeight = Math.max(61, Math.min(theMetricHeight, 272));
                    aVal[1] = (byte) ((theMetricHeight & 0x00FF));
                    aVal[2] = (byte) ((theMetricHeight >> 8) & 0x00FF);
                }
                // 体重がポンド指定か調べる
                if ((aVal[0] & 0x08) != 0) {
                    aVal[0] = (byte) ((aVal[0] & ~0x08) & 0x00FF);

                    // 体重
                    int theMetricWeight = ((aVal[3] & 0x00FF) | ((aVal[4] & 0x00FF) << 8));
                    // Pounds divided by 2.2046, rounded. Example: 150 gives 68.04, which rounds to
                    // 68.
                    theMetricWeight = Math.round(theMetricWeight / 2.2046F);
                    // 5〜453の範囲に収める
                    theMetricWeight = Math.max(5, Math.min(theMetricWeight, 453));
                    aVal[3] = (byte) ((theMetricWeight & 0x00FF));
                    aVal[4] = (byte) ((theMetricWeight >> 8) & 0x00FF);
                }
            }
        }
    }

    /**
     * 0、3、4バイト目をクリアする。
     * @param aVal バイトデータ
     */
    public static void updateTideDataForResetOnTideSettingsWithoutUnit(byte[] aVal) {
        if (aVal != null && aVal.length >= 1) {
            aVal[0] = 0x00;
            aVal[3] = 0x00;
            aVal[4] = 0x00;
        }
    }

    /**
     * メートル法が有効な場合、5バイト目の単位フラグを落とす
     * @param aVal バイトデータ
     * @param aMetricEnabled true メートル法
     */
    public static void updateTideDataOnTideSettingsWithoutUnit(byte[] aVal,
            boolean aMetricEnabled) {
        // Byte 5 is written, so six bytes are required. When aMetricEnabled is false the buffer is
        // not changed.
        if (aVal != null && aVal.length >= 6) {
            if (aMetricEnabled) {
                // Clears only bit 0 of byte 5; the other bits are kept.
                aVal[5] = (byte) ((aVal[5] & ~0x01) & 0x00FF);
            }
        }
    }

    /**
     * @param listener リスナー
     */
    public void addListener(RemoteWatchFeatureServiceListenerBase listener) {
        // Duplicates are not checked, so adding the same listener twice stores it twice.
        this.mListeners.add(listener);
    }

    /**
     * ALM2の設定を使うか判定する。
     * @return 全機能を使用し、かつ機種が2つ以上のアラーム設定に対応している場合は true
     */
    public boolean isUseSettingForALM2() {
        // A null device type makes the result false instead of throwing.
        CasioLibUtil.DeviceType theDeviceType = getDeviceType();
        return (this.isUsedAllFeatures() && theDeviceType != null
                && theDeviceType.isUseOver2AlmSetting());
    }

    /**
     *
     * @param aServiceUuid サービスUUID
     * @param aCharacteristicUuid キャラクタリスティックUUID
     * @param aCharacteristicValue データ
     * @return 処理した場合は true
     */
    @Override
    public boolean onCharacteristicChanged(BleConstants.GattUuid aServiceUuid, BleConstants.GattUuid aCharacteristicUuid,
                                           byte[] aCharacteristicValue) {
        // Characteristics of any other service are not handled here, and false is returned.
        if (aServiceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // A null value is passed on as a null string rather than being converted.
                String theDestinationCharacteristicUuidString = (aCharacteristicValue == null) ?
                        null : CasioLibUtil.toString(aCharacteristicValue);
                notifyOnChangedDestinationOfKeyCommander(theDestinationCharacteristicUuidString);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BLE) {
                onCasioSettingForBLEChanged(aCharacteristicValue);
                return true;
            }
            /* =================================================================================
             HANDSET
            ================================================================================= */
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                onCasioSettingForHandSetChanged(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_DATA_REQUEST_SP) {
                onCasioDataRequestSPChanged(aCharacteristicValue);
                return true;
            }
            /* =================================================================================
             Normal
            ================================================================================= */
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CONVOY) {
                this.notifyOnChangedWfsConvoy(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ALL_FEATURES) {
                this.notifyOnChangedWfsAllFeatures(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_MULTIPLE_ALL_FEATURES) {
                this.notifyOnChangedWfsMultipleAllFeatures(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_WATCH_CONDITION) {
                this.notifyOnChangedWatchCondition(aCharacteristicValue);
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_STW_CONTROL) {
                // The command is decoded and shown only for pre-alpha builds. The listener
                // notification below happens in every build.
                if (CasioLibUtil.isPreAlphaApplication(mGattClientService)) {
                    int theCommand = this.getSTWControlCommand(aCharacteristicValue);
                    CasioLibUtil.notifyMessage(mGattClientService,
                            "STW Control Command: " + theCommand,
                            998);
                }
                this.notifyOnChangedSTWControl(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_INDICATOR) {
                this.notifyOnChangedWfsLocationIndicator(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CORRECT_SENSOR) {
                this.notifyOnChangedWfsCorrectSensor(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CURRENT_TIME_MANAGER) {
                this.notifyOnChangedWfsCurrentTimeManager(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_SCHEDULE_TIMER) {
                this.notifyOnChangedWfsSettingForScheduleTimer(aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_NOTIFICATION_MANAGER) {
                this.notifyOnChangedWfsNotificationManager(aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SERVICE_DISCOVERY_MANAGER) {
                this.notifyOnChangedWfsServiceDiscoveryManager(aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_SERVICE_FOR_RUN_MODE) {
                this.notifyOnChangedWfsLocationServiceForRunMode(aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CONNECTION_CHECK) {
                this.notifyOnChangedWfsConnectionCheck(aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SYNCHRONOUS_BUZZER) {
                this.notifyOnChangedWfsSynchronousBuzzer(aCharacteristicValue);
                return true;
            }
        }

        // Also reached for characteristics of this service that no branch handles, and for
        // CASIO_WATCH_CONDITION.
        return false;
    }

    /**
     *
     * @param aServiceUuid サービスUUID
     * @param aCharacteristicUuid キャラクタリスティックUUID
     * @param aStatus ステータス
     * @param aCharacteristicValue データ
     * @return 処理した場合は true
     */
    @Override
    public boolean onCharacteristicRead(BleConstants.GattUuid aServiceUuid, BleConstants.GattUuid aCharacteristicUuid, int aStatus,
                                          byte[] aCharacteristicValue)
    {
        // デバッグログ出力
        Log.d(Log.Tag.BLUETOOTH, "onCharacteristicRead() aServiceUuid=" + aServiceUuid + ", aCharacteristicUuid=" + aCharacteristicUuid + ", aStatus=" + aStatus);
        // The status is passed to each listener unchanged, so listeners also receive reads that
        // did not succeed and must check it themselves.
        if (aServiceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // A null value is passed on as a null string.
                String theDestinationCharacteristicUuidString = (aCharacteristicValue == null) ?
                        null : CasioLibUtil.toString(aCharacteristicValue);
                this.notifyOnReadWfsDestinationOfKeyCommander(aStatus, theDestinationCharacteristicUuidString, true);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_DST_FLAG) {
                this.notifyOnReadWfsDstFlag(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_BLE_FEATURES) {
                this.notifyOnReadWfsBLEFeatures(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BLE) {
                this.notifyOnReadWfsSettingForBLE(aStatus, aCharacteristicValue, true);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_ALM) {
                this.notifyOnReadWfsSettingForALM(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_TMR) {
                this.notifyOnReadWfsSettingForTMR(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC) {
                this.notifyOnReadWfsSettingForBasic(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW) {
                this.onReadWfsSettingForSTW(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_DST_WATCH_STATE) {
                this.notifyOnReadWfsDstWatchState(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_DST_SETTING) {
                this.notifyOnReadWfsDstSetting(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CITY_NAME) {
                this.notifyOnReadWfsCityName(aStatus, aCharacteristicValue);
                return true;
            }
            /* =================================================================================
             Get version information
            ================================================================================= */
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_VERSION_INFORMATION) {
                this.notifyOnReadWfsVersionInformation(aStatus, aCharacteristicValue);
                return true;
            }
            /* =================================================================================
             Normal
            ================================================================================= */
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_APP_INFORMATION) {
                this.onReadWfsAppInformation(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_WATCH_NAME) {
                this.onReadWfsWatchName(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_MODULE_ID) {
                this.notifyOnReadWfsModuleId(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_KISYU_DATA_INFORMATION) {
                this.notifyOnReadWfsKisyuDataInformation(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_WATCH_CONDITION) {
                this.notifyOnReadWfsWatchCondition(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION) {
                this.notifyOnReadWfsLocationAndRadioInformation(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME) {
                this.notifyOnReadWfsSettingForSTWTargetTime(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR) {
                this.notifyOnReadWfsSettingForProgramTMR(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER) {
                this.notifyOnReadWfsSettingForSTWConnectionParameter(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_STW_CONTROL) {
                this.notifyOnReadWfsSTWControl(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE) {
                this.notifyOnReadWfsSettingForExercise(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_TIDE_DATA) {
                this.notifyOnReadWfsTideData(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR) {
                this.notifyOnReadWfsSettingForSensor(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_REMINDER_NAME) {
                this.notifyOnReadWfsReminderName(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_REMINDER) {
                this.notifyOnReadWfsSettingForReminder(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_COUNT_DOWN_ALARM_NAME) {
                this.notifyOnReadWfsCountDownAlarmName(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM) {
                this.notifyOnReadWfsSettingForCountDownAlarm(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME) {
                this.notifyOnReadWfsSettingForSTWTargetLastTime(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_INDICATOR) {
                this.notifyOnReadWfsLocationIndicator(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CORRECT_SENSOR) {
                this.notifyOnReadWfsCorrectSensor(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_MISSION_LOG) {
                this.notifyOnReadWfsMissionLog(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE) {
                this.notifyOnReadWfsSettingForModeCustomize(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CURRENT_TIME_MANAGER) {
                this.notifyOnReadWfsCurrentTimeManager(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_CONNECTION_PARAMETER_MANAGER) {
                this.notifyOnReadWfsConnectionParameterManager(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ADVERTISE_PARAMETER_MANAGER) {
                this.notifyOnReadWfsAdvertiseParameterManager(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_NOTIFICATION_MANAGER) {
                this.notifyOnReadWfsNotificationManager(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MODE_FACE) {
                this.notifyOnReadWfsSettingForRunModeFace(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_CUSTOM_ALERT) {
                this.notifyOnReadWfsSettingForCustomAlert(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_RUN_MEASUREMENT) {
                this.notifyOnReadWfsSettingForRunMeasurement(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_MONITOR) {
                this.notifyOnReadWfsSettingForHeartRateMonitor(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_NOTIFICATION_METHOD) {
                this.notifyOnReadWfsSettingForNotificationMethod(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_TARGET_VALUE) {
                this.notifyOnReadWfsSettingForTargetValue(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_TIMER_NAME) {
                this.notifyOnReadWfsTimerName(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_USER_PROFILE) {
                this.notifyOnReadWfsSettingForUserProfile(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MARKING_NAVI_POINT) {
                this.notifyOnReadWfsSettingForMarkingNaviPoint(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_2) {
                this.notifyOnReadWfsSettingForModeCustomize2(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_FISH) {
                this.notifyOnReadWfsSettingForFish(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ACTIVITY_FACE) {
                this.notifyOnReadWfsActivityFace(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_PHYSICAL_SETTINGS) {
                this.notifyOnReadWfsPhysicalSettings(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SMART_ALARM) {
                this.notifyOnReadWfsSmartAlarm(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_WATCH_FACE) {
                this.notifyOnReadWfsWatchFace(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_WIDGET_LIST) {
                this.notifyOnReadWfsWidgetList(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ACTIVITY_LIST) {
                this.notifyOnReadWfsActivityList(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ACTIVITY_ITEM) {
                this.notifyOnReadWfsActivityItem(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_TRAINING_ALERT) {
                this.notifyOnReadWfsTrainingAlert(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_FORM_ALERT) {
                this.notifyOnReadWfsFormAlert(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ACTIVITY_SETTINGS) {
                this.notifyOnReadWfsActivitySettings(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_ACTIVITY_WIDGET_LIST) {
                this.notifyOnReadWfsActivityWidgetList(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE_3) {
                this.notifyOnReadWfsSettingForModeCustomize3(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_OPERATION_LOG) {
                this.notifyOnReadWfsOperationLog(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_QX_CODE) {
                this.notifyOnReadWfsQxCode(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_PACE_GUIDE) {
                this.notifyOnReadWfsSettingForPaceGuide(aStatus, aCharacteristicValue);
                return true;
            }
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MT_RUN_MODE_FACE) {
                this.notifyOnReadWfsSettingForMTRunModeFace(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_HEART_RATE_ZONE) {
                this.notifyOnReadWfsSettingForHeartRateZone(aStatus, aCharacteristicValue);
                return true;
            } else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MT_SETTING) {
                this.notifyOnReadWfsSettingForMTSetting(aStatus, aCharacteristicValue);
                return true;
            }
            /* =================================================================================
             Nordic BLE FW Update service
            ============================================================================== */
            else if (aCharacteristicUuid == BleConstants.GattUuid.CASIO_NORDIC_BLE_FW_UPDATE_INFORMATION) {
                this.notifyOnReadWfsNordicBleFwUpdateInformation(aStatus, aCharacteristicValue);
                return true;
            }
        }

        // 対応するキャラクタリスティックが無かった場合は false を返す
        return false;
    }

}
