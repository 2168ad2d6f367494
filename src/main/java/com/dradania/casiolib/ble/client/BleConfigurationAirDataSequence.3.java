package com.dradania.casiolib.ble.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * シーケンス処理クラス.
 * AirData更新をシーケンス処理で行う.
 *
 */
public class BleConfigurationAirDataSequence {

    static final boolean DEBUG = false;					/** デバッグ用	*/

    /**
     * ログ種別.
     */
    public enum LogKind {
        DEBUG,
        WARNING,
    }

    /**
     * シーケンス処理完了時に呼び出されるコールバック.
     */
    public interface ISequenceCallback {
        public void onFinish(boolean aIsCompleted);
    }

    public interface IOnLoadConditionDataCallback {
        public void onLoad(ConditionDataInfo aConditionDataInfo);
    }

    /**
     * 腕時計設定の書き込みを行う際に設定する状態(呼び出し元が参照する側).
     */
    public enum WriteState {
        WRITING,			/** 書き込み中	*/
        COMPLETED,			/** 書き込み完了	*/
        CANCEL_NORMAL,		/** 書き込み途中のキャンセル */
        CANCEL_ABNORMAL,	/** 書き込み途中のキャンセル */
    }

    /** 書き込み状態の通知を受け取るコールバック	*/
    public interface IOnWriteCallback {
        public void onWrite(WriteState aWriteState);
    }

    private static final long USER_REQUEST_TIMEOUT_TIME;
    private static final long WAIT_TIME_BEFORE_SEND_AIR_DATA;
    private static final long WAIT_TIME_BEFORE_START_STM_TRANSACTION;
    private static final long WAIT_WATCH_TIMEOUT_TIME;
    private static final long WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END;

    private final WatchInfo mWatchInfo;									/** ペアリング済みの腕時計情報	*/
    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;	/** RemoteCasioWatchFeaturesServiceへのアクセスを行う場合に利用	*/
    private final WatchDataSequenceResultInfo mResultInfo;				/** シーケンスの結果情報	*/
    private final CasioLibUtil.DeviceType mDeviceType;					/** 腕時計のデバイス種別	*/
    private final int mKindsOfConnection;
    private final ISequenceCallback mCallback;

    private final WatchFeatureServiceListener mWatchFeatureServiceListener	= new WatchFeatureServiceListener(null);

    private volatile Handler mCurrentHandler							= null;
    private volatile Looper mHandlerThreadLooper;

    /**
     * Each static helper forwards to the matching instance method on aObject, which must be
     * non-null. The handler calls them with the enclosing sequence object.
     */
    public static boolean checkAutoConnectOnNotPartime(BleConfigurationAirDataSequence aObject) {
        return aObject.isAutoConnectOnNotPartime();
    }

    public static void readSettingForTargetValue(BleConfigurationAirDataSequence aObject) {
        aObject.requestReadSettingForTargetValue();
    }

    public static void startWatchSettingWrite(BleConfigurationAirDataSequence aObject, IOnWriteCallback aCallback) {
        aObject.writeWatchSetting(aCallback);
    }

    public static boolean isEnableUpdateForAutoConnectOnNotPartime(BleConfigurationAirDataSequence aObject) {
        return aObject.isEnableUpdateForAutoConnectOnNotParttime();
    }

    public static void readSettingForUserProfile(BleConfigurationAirDataSequence aObject) {
        aObject.requestReadSettingForUserProfile();
    }

    public static void startWatchSoftWrite(BleConfigurationAirDataSequence aObject, ConditionDataInfo aConditionDataInfo) {
        aObject.writeWatchSoft(aConditionDataInfo);
    }

    public static boolean checkManualConnection(BleConfigurationAirDataSequence aObject) {
        return aObject.isManualConnection();
    }

    public static void readTideData(BleConfigurationAirDataSequence aObject, byte aTideNumber) {
        aObject.requestReadTideData(aTideNumber);
    }

    public static long getUserRequestTimeoutTime() {
        return USER_REQUEST_TIMEOUT_TIME;
    }

    public static void triggerBleFirmLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadBleFirmFiles();
    }

    public static void readTimerName(BleConfigurationAirDataSequence aObject, byte aTimerNumber) {
        aObject.requestReadTimerName(aTimerNumber);
    }

    public static long getWaitTimeBeforeSendAirData() {
        return WAIT_TIME_BEFORE_SEND_AIR_DATA;
    }

    public static void triggerCasioFirmLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadCasioFirmFiles();
    }

    public static void readWatchCondition(BleConfigurationAirDataSequence aObject) {
        aObject.requestReadWatchCondition();
    }

    public static long getWaitTimeBeforeStartStmTransaction() {
        return WAIT_TIME_BEFORE_START_STM_TRANSACTION;
    }

    public static void triggerConditionDataLoad(BleConfigurationAirDataSequence aObject, IOnLoadConditionDataCallback aCallback) {
        aObject.loadConditionData(aCallback);
    }

    public static void writeCityName(BleConfigurationAirDataSequence aObject, byte aCityNumber) {
        aObject.requestWriteCityName(aCityNumber);
    }

    public static long getWaitWatchTimeoutTime() {
        return WAIT_WATCH_TIMEOUT_TIME;
    }

    public static void triggerDstDataLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadDstDataFiles();
    }

    public static void writeConvoy(BleConfigurationAirDataSequence aObject, RemoteCasioWatchFeaturesService.ConvoyData aConvoyData) {
        aObject.requestWriteConvoy(aConvoyData);
    }

    public static long getWaitWatchTimeoutTimeForConfirmationSectorEnd() {
        return WAIT_WATCH_TIMEOUT_TIME_FOR_CONFIRMATION_SECTOR_END;
    }

    public static void triggerGpsMapLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadGpsMapFiles();
    }

    public static void writeConvoyCcc(BleConfigurationAirDataSequence aObject, boolean aIsChangeConfig) {
        aObject.requestWriteConvoyCcc(aIsChangeConfig);
    }

    /**
     * This check needs no instance: it depends only on the air data type and device type passed
     * in.
     */
    public static boolean checkAirDataEnabledForDeviceType(AirData.Type aType, CasioLibUtil.DeviceType aDeviceType) {
        return isEnableAirDataForDeviceType(aType, aDeviceType);
    }

    public static void triggerNordicBleFirmLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadNordicBleFirmFiles();
    }

    public static void writeDataRequestSP(BleConfigurationAirDataSequence aObject, byte aDataType, byte aValue) {
        aObject.requestWriteDataRequestSP(aDataType, aValue);
    }

    /**
     * This is a static form of logAirUpdate, so code outside an instance context can log through
     * it.
     */
    public static void logAirUpdateMessage(LogKind aLogKind, String aPrefix, AirData.Type aType, String aLog) {
        logAirUpdate(aLogKind, aPrefix, aType, aLog);
    }

    public static byte[] loadSonyFirmDataFor(BleConfigurationAirDataSequence aObject, byte aIndex) {
        return aObject.loadSonyFirmData(aIndex);
    }

    public static void writeDataRequestSPCcc(BleConfigurationAirDataSequence aObject, boolean aIsChangeConfig) {
        aObject.requestWriteDataRequestSPCcc(aIsChangeConfig);
    }

    public static void triggerSonyFirmLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadSonyFirmFiles();
    }

    public static void writeDstSetting(BleConfigurationAirDataSequence aObject, byte aDstNumber) {
        aObject.requestWriteDstSetting(aDstNumber);
    }

    public static byte[] loadSotbWatchSoftDataFor(BleConfigurationAirDataSequence aObject, byte aIndex) {
        return aObject.loadSotbWatchSoftData(aIndex);
    }

    public static void writeDstWatchState(BleConfigurationAirDataSequence aObject, byte aDstNumber) {
        aObject.requestWriteDstWatchState(aDstNumber);
    }

    public static void triggerSotbWatchSoftLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadSotbWatchSoftFiles();
    }

    public static void writeLocationAndRadioInformation(BleConfigurationAirDataSequence aObject, byte aCityNumber) {
        aObject.requestWriteLocationAndRadioInformation(aCityNumber);
    }

    public static void triggerStmWatchSoftLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadStmWatchSoftFiles();
    }

    public static void writeNotificationManager(BleConfigurationAirDataSequence aObject) {
        aObject.requestWriteNotificationManager();
    }

    public static void triggerSwimFirmLoad(BleConfigurationAirDataSequence aObject) {
        aObject.loadSwimFirmFiles();
    }

    public static void writeReminderName(BleConfigurationAirDataSequence aObject, byte aReminderNumber) {
        aObject.requestWriteReminderName(aReminderNumber);
    }

    public static void triggerWatchSoftLoad(BleConfigurationAirDataSequence aObject, ConditionDataInfo aConditionDataInfo) {
        aObject.loadWatchSoftFiles(aConditionDataInfo);
    }

    public static void writeSettingForAlm(BleConfigurationAirDataSequence aObject) {
        aObject.requestWriteSettingForALM();
    }

    /**
     * 次の処理へ遷移.
     *
     * @param aObject 対象のシーケンス
     */
    public static void advanceFromBleFirm(BleConfigurationAirDataSequence aObject) {
        aObject.nextFromBleFirm();
    }

    public static void writeSettingForBasic(BleConfigurationAirDataSequence aObject) {
        aObject.requestWriteSettingForBasic();
    }

    /**
     * 次の処理へ遷移.
     *
     * @param aObject 対象のシーケンス
     * @param aConditionDataInfo ConditionDataInfo
     */
    public static void advanceFromCasioFirm(BleConfigurationAirDataSequence aObject, ConditionDataInfo aConditionDataInfo) {
        aObject.nextFromCasioFirm(aConditionDataInfo);
    }

    public static void writeSettingForCustomAlert(BleConfigurationAirDataSequence aObject) {
        aObject.requestWriteSettingForCustomAlert();
    }

    /**
     * 次の処理へ遷移.
     *
     * @param aObject 対象のシーケンス
     * @param aConditionDataInfo ConditionDataInfo
     */
    public static void advanceFromDstData(BleConfigurationAirDataSequence aObject, ConditionDataInfo aConditionDataInfo) {
        aObject.nextFromDstData(aConditionDataInfo);
    }

    public static void writeSettingForExercise(BleConfigurationAirDataSequence aObject) {
        aObject.requestWriteSettingForExercise();
    }

    /**
     * 次の処理へ遷移.
     *
     * @param aObject 対象のシーケンス
     * @param aConditionDataInfo ConditionDataInfo
     */
    public static void advanceFromGpsMap(BleConfigurationAirDataSequence aObject, ConditionDataInfo aConditionDataInfo) {
        aObject.nextFromGpsMap(aConditionDataInfo);
    }

    /**
     * 腕時計設定の書き込み.
     *
     * @param aCallback 書き込み状態を受け取るコールバック
     */
    private void writeWatchSetting(final IOnWriteCallback aCallback){
        // This type sets the global type used for logs and progress notices. It also sets the DRSP
        // categories sent in the closing step.
        final WriteAirDataType writeAirDataType = mDeviceType.isUseSotbWatchSoft() ?
                WriteAirDataType.SOTB_WATCH_SOFT : WriteAirDataType.WATCH_SOFT;
                logAirUpdate(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting()");

                // The same category value goes to the listener, to the opening request and to the
                // data request 4 sent on message 81. Keep them matched.
                mResultInfo.startWriteAirData((byte) 13);

                // The listener's target is set before any request goes out. The end-transaction
                // step follows the same order.
                mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 13);

                // 書き込みシーケンス用のHandlerを生成
                final boolean useWT5City = mDeviceType.isUseWT5City();
                final boolean useWT2City = mDeviceType.isUseWT2City();
                final boolean useCityNameThreeLetterCode = mDeviceType.isUseCityNameThreeLetterCode();
                // Each call builds a new handler, so every counter and flag starts at zero or
                // false. Every message runs on mHandlerThreadLooper's thread, so this state is
                // touched by one thread only. mHandlerThreadLooper must be set before this method
                // runs.
                mCurrentHandler = new Handler(mHandlerThreadLooper) {

                    private int mWriteDstWatchStateCount = 0;
                    private int mWriteDstSettingCount = 0;
                    private int mWriteCityNameCount = 0;
                    private boolean mWriteCityNameThreeLetterCode = false;
                    private int mWriteCityNameThreeLetterCodeCount = 0;

                    private int mWriteLocationAndRadioInformationCount = 0;
                    private int mWriteTimerNameCount = 0;
                    private int mWriteTideDataCount = 0;
                    private int mWriteReminderNameCount = 0;
                    private int mWriteSettingForReminderCount = 0;
                    private boolean mWriteWatchSoftEndTransaction = false;
                    // Once finish sets this, every later message is ignored, including late
                    // replies or another 999.
                    private boolean mClose = false;

                    /**
                     * ハンドラメッセージ.受信したメッセージに応じて次の書き込み要求を行う.
                     * @param aMessage メッセージ
                     */
                    @Override
                    public void handleMessage(Message aMessage) {
                        logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mClose=" + mClose + ", what=" + aMessage.what);
                        if (!mClose) {
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteDstWatchStateCount=" + mWriteDstWatchStateCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteDstSettingCount=" + mWriteDstSettingCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteCityNameCount=" + mWriteCityNameCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteCityNameThreeLetterCodeCount=" + mWriteCityNameThreeLetterCodeCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteLocationAndRadioInformationCount=" + mWriteLocationAndRadioInformationCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteTimerNameCount=" + mWriteTimerNameCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteTideDataCount=" + mWriteTideDataCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteReminderNameCount=" + mWriteReminderNameCount);
                            logAirUpdateMessage(LogKind.DEBUG, null, writeAirDataType.getGlobalType(), "writeWatchSetting() > handleMessage() mWriteSettingForReminderCount=" + mWriteSettingForReminderCount);

                            // Each what value is the cue for one step, so every write must draw
                            // the reply that starts the next step. The chain runs DST watch state,
                            // DST setting, city name, location and radio, basic through mode
                            // customize 3, data request 4, and then 9 twice. If a reply is
                            // missing, the chain stalls.
                            switch(aMessage.what) {
                            // エラーが発生した場合
                            case 999:
                                // On error the sequence ends with CANCEL_ABNORMAL. The result
                                // status is not set here, so it keeps whatever it already held.
                                finish(false);
                                break;
                            // When neither city variant is in use, -1 is sent in place of index 0.
                            // The reply to it still comes through the 31 branch with a count of 1,
                            // and that branch moves straight to DST setting.
                            case 7:
                                // City 設定
                                if (useWT5City || useWT2City) {
                                    writeDstWatchState(BleConfigurationAirDataSequence.this, (byte)0);
                                } else {
                                    // 以降のシーケンスへ
                                    writeDstWatchState(BleConfigurationAirDataSequence.this, (byte)-1);
                                }
                                break;
                            case 31:
                                // City 設定
                                ++mWriteDstWatchStateCount;
                                // WT-5 writes DST watch state indexes 0, 2 and 4: reply 1 sends 2,
                                // reply 2 sends 4, and reply 3 moves on to DST setting index 0.
                                // WT-2 writes 0 and 2. Any other device sends only the opening
                                // request and goes to DST setting 0 on the first reply.
                                if(useWT5City && mWriteDstWatchStateCount < 3){ // WT-5
                                    if(mWriteDstWatchStateCount == 1){
                                        writeDstWatchState(BleConfigurationAirDataSequence.this, (byte)2);
                                    } else {
                                        writeDstWatchState(BleConfigurationAirDataSequence.this, (byte)4);
                                    }
                                } else if(useWT2City && mWriteDstWatchStateCount < 2){ // WT-2
                                    if(mWriteDstWatchStateCount == 1){
                                        writeDstWatchState(BleConfigurationAirDataSequence.this, (byte)2);
                                    }
                                } else {
                                    writeDstSetting(BleConfigurationAirDataSequence.this, (byte)0);
                                }
                                break;
                            case 33:
                                ++mWriteDstSettingCount;
                                // The count is the next index. Other devices write indexes 0 and
                                // 1, WT-2 writes 0 to 2, and WT-5 writes 0 to 5. After that, city
                                // names start from 0.
                                if(mWriteDstSettingCount < 2 || (useWT5City && mWriteDstSettingCount < 6) || (useWT2City && mWriteDstSettingCount < 3)){
                                    writeDstSetting(BleConfigurationAirDataSequence.this, (byte)mWriteDstSettingCount);
                                } else {
                                    writeCityName(BleConfigurationAirDataSequence.this, (byte)0);
                                }
                                break;
                            case 35:
                                // 都市名の書き込み後、3レターコード対応機種は番号 6 以降で3レターコードを書き込む
                                if (!mWriteCityNameThreeLetterCode) {
                                    ++mWriteCityNameCount;
                                    // The limits match the DST setting step: 2, 3 (WT-2) or 6
                                    // (WT-5) names. Three-letter-code devices then run a second
                                    // pass offset by 6, so WT-5 writes names 0 to 5 and then 6 to
                                    // 11, while other devices write 0, 1, 6 and 7.
                                    if (mWriteCityNameCount >= 2 && (!useWT5City || mWriteCityNameCount >= 6) && (!useWT2City || mWriteCityNameCount >= 3)) {
                                        if (useCityNameThreeLetterCode) {
                                            // The flag is set before the first three-letter write,
                                            // so that write's reply is counted by the second
                                            // counter and not the first.
                                            mWriteCityNameThreeLetterCode = true;
                                            writeCityName(BleConfigurationAirDataSequence.this, (byte)6);
                                        } else {
                                            writeLocationAndRadioInformation(BleConfigurationAirDataSequence.this, (byte)0);
                                        }
                                    } else {
                                        writeCityName(BleConfigurationAirDataSequence.this, (byte)mWriteCityNameCount);
                                    }
                                } else {
                                    ++mWriteCityNameThreeLetterCodeCount;
                                    // The same limits as the first pass apply, counted from the
                                    // write of index 6. For WT-2 that means indexes 6, 7 and 8.
                                    if (mWriteCityNameThreeLetterCodeCount >= 2 && (!useWT5City || mWriteCityNameThreeLetterCodeCount >= 6) && (!useWT2City || mWriteCityNameThreeLetterCodeCount >= 3)) {
                                        writeLocationAndRadioInformation(BleConfigurationAirDataSequence.this, (byte)0);
                                    } else {
                                        writeCityName(BleConfigurationAirDataSequence.this, (byte)(mWriteCityNameThreeLetterCodeCount + 6));
                                    }
                                }
                                break;
                            case 37:
                                ++mWriteLocationAndRadioInformationCount;
                                // Location and radio information uses the same index ranges as DST
                                // setting: 0 to 1, 0 to 2 (WT-2) or 0 to 5 (WT-5). The basic
                                // setting follows.
                                if(mWriteLocationAndRadioInformationCount < 2 || (useWT5City && mWriteLocationAndRadioInformationCount < 6) || (useWT2City && mWriteLocationAndRadioInformationCount < 3)){
                                    writeLocationAndRadioInformation(BleConfigurationAirDataSequence.this, (byte)mWriteLocationAndRadioInformationCount);
                                } else {
                                    writeSettingForBasic(BleConfigurationAirDataSequence.this);
                                }
                                break;
                            case 39:
                                invokeRequestWriteSettingForSensor(BleConfigurationAirDataSequence.this);
                                break;
                            case 41:
                                writeSettingForAlm(BleConfigurationAirDataSequence.this);
                                break;
                            case 43:
                                invokeRequestWriteSettingForTMR(BleConfigurationAirDataSequence.this);
                                break;
                            case 45:
                                invokeRequestWriteSettingForSTWTargetTime(BleConfigurationAirDataSequence.this);
                                break;
                            case 47:
                                invokeProgramTmrWrite(BleConfigurationAirDataSequence.this);
                                break;
                            case 49:
                                invokeRequestWriteTimerName(BleConfigurationAirDataSequence.this, (byte) 1);
                                break;
                            case 51:
                                mWriteTimerNameCount++;
                                // Message 49 writes timer name 1. Replies 1 to 4 write names 2 to
                                // 5, and the fifth reply moves on to exercise. That makes five
                                // names in total.
                                if (mWriteTimerNameCount < 5) {
                                    invokeRequestWriteTimerName(BleConfigurationAirDataSequence.this, (byte)(mWriteTimerNameCount + 1));
                                } else {
                                    // 以降のシーケンスへ
                                    writeSettingForExercise(BleConfigurationAirDataSequence.this);
                                }
                                break;
                            case 53:
                                invokeRequestWriteTideData(BleConfigurationAirDataSequence.this, (byte)2);
                                break;
                            case 55:
                                mWriteTideDataCount++;
                                // Tide data starts at index 2. Replies 1 to 3 write 3, 4 and 5,
                                // and the fourth reply starts reminder names at 1.
                                if (mWriteTideDataCount < 4) {
                                    invokeRequestWriteTideData(BleConfigurationAirDataSequence.this, (byte)(mWriteTideDataCount + 2));
                                } else {
                                    // 以降のシーケンスへ
                                    writeReminderName(BleConfigurationAirDataSequence.this, (byte)1);
                                }
                                break;
                            case 57:
                                mWriteReminderNameCount++;
                                // Reminder names 1 to 5 are written: 1 comes from the tide step
                                // and 2 to 5 from here.
                                if (mWriteReminderNameCount < 5) {
                                    writeReminderName(BleConfigurationAirDataSequence.this, (byte)(mWriteReminderNameCount + 1));
                                } else {
                                    // 以降のシーケンスへ
                                    invokeReminderWrite(BleConfigurationAirDataSequence.this, (byte)1);
                                }
                                break;
                            case 59:
                                mWriteSettingForReminderCount++;
                                // Reminder settings 1 to 5 are written, and then the run mode
                                // face.
                                if (mWriteSettingForReminderCount < 5) {
                                    invokeReminderWrite(BleConfigurationAirDataSequence.this, (byte)(mWriteSettingForReminderCount + 1));
                                } else {
                                    // 以降のシーケンスへ
                                    invokeRunModeFaceWrite(BleConfigurationAirDataSequence.this);
                                }
                                break;
                            case 61:
                                writeSettingForCustomAlert(BleConfigurationAirDataSequence.this);
                                break;
                            case 63:
                                invokeRunMeasurementWrite(BleConfigurationAirDataSequence.this);
                                break;
                            case 65:
                                invokeHeartRateMonitorWrite(BleConfigurationAirDataSequence.this);
                                break;
                            case 67:
                                invokeNotificationMethodWrite(BleConfigurationAirDataSequence.this);
                                break;
                            case 69:
                                writeNotificationManager(BleConfigurationAirDataSequence.this);
                                break;
                            case 71:
                                invokeRequestWriteSettingForTargetValue(BleConfigurationAirDataSequence.this);
                                break;
                            case 73:
                                invokeRequestWriteSettingForUserProfile(BleConfigurationAirDataSequence.this);
                                break;
                            case 75:
                                invokeMarkingNaviPointWrite(BleConfigurationAirDataSequence.this);
                                break;
                            case 77:
                                invokeModeCustomizeWrite(BleConfigurationAirDataSequence.this);
                                break;
                            // Dispatch depends only on the what value, not on where a case sits in
                            // the switch.
                            case 118:
                                invokeModeCustomize2Write(BleConfigurationAirDataSequence.this);
                                break;
                            case 79:
                                invokeModeCustomize3Write(BleConfigurationAirDataSequence.this);
                                break;
                            case 81:
                                writeDataRequestSP(BleConfigurationAirDataSequence.this, (byte)4, (byte)13);
                                break;
                            case 9:
                                // Message 9 is expected twice. The first time it sets the flag,
                                // points the listener at this write type's DRSP categories and
                                // sends data request 4 with them. The second time it reports 100%
                                // and completion, then finishes. Nothing in this handler clears
                                // the flag.
                                if (mWriteWatchSoftEndTransaction) {
                                    // The success path reports progress and completion here, and
                                    // finish then sends its own progress notice.
                                    mGattClientService.notifyAirDataProgressUpdated(mWatchInfo.getDevice(), writeAirDataType.getGlobalType(), 100, false);
                                    mGattClientService.notifyAirDataUpdateCompleted(mWatchInfo.getDevice(), writeAirDataType.getGlobalType(), true);
                                    // Handler処理を終了し、呼び出し元へ終了を通知する
                                    finish(true);
                                } else {
                                    mWriteWatchSoftEndTransaction = true;
                                    // The target categories change before the closing request is
                                    // sent, mirroring the order used at the start.
                                    mWatchFeatureServiceListener.setTargetDataRequestSPCategories(writeAirDataType.getDrspCategories());
                                    writeDataRequestSP(BleConfigurationAirDataSequence.this, (byte)4, writeAirDataType.getDrspCategories());
                                }
                                break;
                            }
                        }
                    }

                    // finish is the only exit: 999 calls it with false and the second message 9
                    // calls it with true.
                    private void finish(boolean aIsSuccess) {
                        // シーケンス処理終了を通知
                        invokeNotifyAirDataProgress(BleConfigurationAirDataSequence.this, writeAirDataType.getGlobalType(), 100, !aIsSuccess);
                        // 成功の場合、Resultのステータスを成功に設定
                        if (aIsSuccess) {
                            // Only success writes a status here. A failed run leaves the result as
                            // it was.
                            mResultInfo.setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        }
                        // The write is closed on both paths, after the status is set.
                        mResultInfo.finishWriteAirData();
                        // mClose is set before the callback, so anything the callback triggers
                        // that reaches this handler is ignored.
                        mClose = true;
                        // This handler only ever reports COMPLETED or CANCEL_ABNORMAL, never
                        // WRITING or CANCEL_NORMAL.
                        aCallback.onWrite(aIsSuccess ? WriteState.COMPLETED : WriteState.CANCEL_ABNORMAL);
                    }
                };
                // This request goes out only after mCurrentHandler is assigned, so the handler
                // that drives the remaining steps already exists when the chain begins.
                requestWriteDataRequestSP((byte)0, (byte)13);
    }

    /**
     * コンストラクタ.シーケンス処理で必要なオブジェクト等を引数からセット、又は、インスタンス化する.
     * @param aGattClientService	: GattClientService
     * @param aWatchInfo			: WatchInfo
     * @param aCallback			: シーケンス完了通知を受取るコールバックオブジェクト
     */
    public BleConfigurationAirDataSequence(GattClientService aGattClientService, WatchInfo aWatchInfo, ISequenceCallback aCallback) {
        // This constructor gives no connect client or features service, and it fixes
        // mKindsOfConnection at -1. aWatchInfo must be non-null, because its device type is read
        // here and shared with the new result info.
        mGattClientService = aGattClientService;
        mConnectWatchClient = null;
        mWatchFeaturesService = null;
        mWatchInfo = aWatchInfo;
        mDeviceType = aWatchInfo.getDeviceType();
        mKindsOfConnection = -1;
        mCallback = aCallback;
        mResultInfo = new WatchDataSequenceResultInfo(aGattClientService, mDeviceType);
    }

}
