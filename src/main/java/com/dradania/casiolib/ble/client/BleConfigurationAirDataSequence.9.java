package com.dradania.casiolib.ble.client;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 書き込みシーケンスを管理するクラスです。<br>
 */
public class BleConfigurationAirDataSequence {

    // region フィールド
    static final boolean DEBUG = false;

    /** BLE Gatt Client Service */
    private final GattClientService mGattClientService;
    /** CASIO Watch Features Service */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /** 現在のシーケンス用ハンドラー */
    private volatile Handler mCurrentHandler = null;

    /** シーケンス用ハンドラーを動作させるHandlerThreadのLooper */
    private volatile Looper mHandlerThreadLooper;
    /** 機種情報 */
    private final CasioLibUtil.DeviceType mDeviceType;
    /** WatchFeatureServiceListener */
    private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();

    // endregion

    // region 内部クラス

    public enum LogKind{
        DEBUG,
        WARNING,
    }

    /** 書き込み状態定数 */
    public enum WriteState{
        WRITING,
        COMPLETED,
        CANCEL_NORMAL,
        CANCEL_ABNORMAL,
    }

    /**
     * Writeイベントを受け取るインターフェースです。<br>
     */
    public interface IOnWriteCallback{
        void onWrite(WriteState writeState);
    }

    // endregion

    // region 内部クラスから private メソッドを呼び出すためのメソッド

    public static Set invokeCheckUpdateAirDataTarget(BleConfigurationAirDataSequence sequence, ConditionDataInfo info) {
        return sequence.checkUpdateAirDataTarget(info);
    }

    public static void readMarkingNaviPointSetting(BleConfigurationAirDataSequence sequence) {
        sequence.requestReadSettingForMarkingNaviPoint();
    }

    public static void invokeSetRunUpdateAirDataOnForegroundTask(BleConfigurationAirDataSequence sequence, ConditionDataInfo info) {
        sequence.setRunUpdateAirDataOnForegroundTask(info);
    }

    public static boolean invokeCheckUpdateBleFirm(BleConfigurationAirDataSequence sequence, ConditionDataInfo info, boolean flag) {
        return sequence.checkUpdateBleFirm(info, flag);
    }

    public static void readModeCustomizeSetting(BleConfigurationAirDataSequence sequence) {
        sequence.requestReadSettingForModeCustomize();
    }

    public static void invokeUpdateBleFirmBeforeWriteWatchSoft(BleConfigurationAirDataSequence sequence, ConditionDataInfo info, Runnable runnable) {
        sequence.updateBleFirmBeforeWriteWatchSoft(info, runnable);
    }

    public static boolean invokeCheckUpdateCasioFirm(BleConfigurationAirDataSequence sequence, ConditionDataInfo info) {
        return sequence.checkUpdateCasioFirm(info);
    }

    public static void readModeCustomizeSetting2(BleConfigurationAirDataSequence sequence) {
        sequence.requestReadSettingForModeCustomize2();
    }

    public static void invokeUpdateDstData(BleConfigurationAirDataSequence sequence) {
        sequence.updateDstData();
    }

    public static boolean invokeCheckUpdateDstData(BleConfigurationAirDataSequence sequence, ConditionDataInfo info) {
        return sequence.checkUpdateDstData(info);
    }

    public static void readModeCustomizeSetting3(BleConfigurationAirDataSequence sequence) {
        sequence.requestReadSettingForModeCustomize3();
    }

    public static void invokeWriteBleFirm(BleConfigurationAirDataSequence sequence, ConditionDataInfo info, IOnWriteCallback callback) {
        sequence.writeBleFirm(info, callback);
    }

    // endregion

    // region シーケンス

    /**
     * 時計設定の読み取りシーケンスを開始します。<br>
     *
     * <p>読み取り完了後は {@link #writeDataRequestSP(BleConfigurationAirDataSequence, byte, byte)} へ遷移します。<br>
     *
     * @param writeCallback {@link IOnWriteCallback}
     */
    private void readWatchSetting(final IOnWriteCallback writeCallback){
        logAirUpdate(LogKind.DEBUG, null, null, "readWatchSetting()");

        // Category 12 matches the one passed to requestWriteDataRequestSP below and to
        // writeDataRequestSP after the last read.
        mWatchFeatureServiceListener.setTargetDataRequestSPCategories((byte) 12);

        // The model flags are read once when the sequence starts and stay fixed for every loop of
        // this handler.
        final boolean isWT5City = mDeviceType.isUseWT5City();
        final boolean isWT2City = mDeviceType.isUseWT2City();
        final boolean isUseCityNameThreeLetterCode = mDeviceType.isUseCityNameThreeLetterCode();

        // Each run gets a new handler with fresh counters. The request helpers post their skip
        // replies to mCurrentHandler, so the handler must be stored there before any request is
        // sent.
        mCurrentHandler = new Handler(mHandlerThreadLooper) {

            private int mReadDstWatchStateCount = 0;
            private int mReadDstSettingCount = 0;
            private int mReadCityNameCount = 0;
            private boolean mReadCityNameThreeLetterCode = false;
            private int mReadCityNameThreeLetterCodeCount = 0;
            private int mReadLocationAndRadioInformationCount = 0;
            private int mReadTimerNameCount = 0;
            private int mReadTideDataCount = 0;
            private int mReadReminderNameCount = 0;
            private int mReadSettingForReminderCount = 0;
            private boolean mClose = false;

            @Override
            public void handleMessage(Message msg) {
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mClose=" + mClose + ", what=" + msg.what);
                // Once WHAT_CLOSE_SEQUENCE or WHAT_DISCON_FOR_WRITE_NEXT_SEQUENCE has been
                // handled, every later message is dropped, including late read replies. So this
                // handler reports the cancel callback or the success result at most once.
                if (mClose) return;

                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadDstWatchStateCount=" + mReadDstWatchStateCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadDstSettingCount=" + mReadDstSettingCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadCityNameCount=" + mReadCityNameCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadCityNameThreeLetterCodeCount=" + mReadCityNameThreeLetterCodeCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadLocationAndRadioInformationCount=" + mReadLocationAndRadioInformationCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadTimerNameCount=" + mReadTimerNameCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadTideDataCount=" + mReadTideDataCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadReminderNameCount=" + mReadReminderNameCount);
                logAirUpdateMessage(LogKind.DEBUG, null, null, "readWatchSetting() > handleMessage() mReadSettingForReminderCount=" + mReadSettingForReminderCount);

                switch (msg.what) {

                    case MessageValues.WHAT_READ_WATCH_SETTING:
                        invokeRequestReadDstWatchState(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_DISCON_FOR_WRITE_NEXT_SEQUENCE:
                        // Setting mClose first means no message after this one can start another
                        // read or report a cancel.
                        mClose = true;
                        // 正常に完了した場合はこのメッセージで終わる
                        getResultInfo(BleConfigurationAirDataSequence.this).setSequenceResult(WatchDataSequenceResultInfo.SequenceResult.SUCCESS);
                        getResultInfo(BleConfigurationAirDataSequence.this).finishWriteAirData();
                        getConnectWatchClient(BleConfigurationAirDataSequence.this).setNextDisconnectedIsUpdateWatchSoft();
                        break;

                    case MessageValues.WHAT_READ_DST_WATCH_STATE:
                        mReadDstWatchStateCount++;
                        // Unlike the later loops there is no BY_NORMAL floor here. A model with
                        // neither city flag reads the DST watch state once, through the request
                        // sent on WHAT_READ_WATCH_SETTING, and goes straight on to the DST
                        // setting. WT5 reads 3 entries and WT2 reads 2.
                        if ((isWT5City && (mReadDstWatchStateCount < MessageValues.DATA_SIZE_DST_WATCH_STATE)) ||
                                (isWT2City && (mReadDstWatchStateCount < MessageValues.DATA_SIZE_DST_WATCH_STATE_GSW_H1000))
                                ) {
                            invokeRequestReadDstWatchState(BleConfigurationAirDataSequence.this);
                        } else {
                            invokeRequestReadDstSetting(BleConfigurationAirDataSequence.this);
                        }
                        break;

                    case MessageValues.WHAT_READ_DST_SETTING:
                        mReadDstSettingCount++;
                        // Every model reads at least DATA_SIZE_DST_SETTING_BY_NORMAL entries, and
                        // the WT5 and WT2 flags only raise that limit, to 6 and 3. The count is
                        // checked after the increment, so a limit of 2 means two replies: the
                        // first gives 1 and asks again, the second gives 2 and moves on. If both
                        // flags are set, the larger limit wins.
                        if ((mReadDstSettingCount < MessageValues.DATA_SIZE_DST_SETTING_BY_NORMAL) ||
                                (isWT5City && (mReadDstSettingCount < MessageValues.DATA_SIZE_DST_SETTING)) ||
                                (isWT2City && (mReadDstSettingCount < MessageValues.DATA_SIZE_DST_SETTING_GSW_H1000))
                        ) {
                            invokeRequestReadDstSetting(BleConfigurationAirDataSequence.this);
                        } else {
                            invokeReadCityName(BleConfigurationAirDataSequence.this, (byte)0);
                        }
                        break;

                    case MessageValues.WHAT_READ_CITY_NAME:
                        // The same WHAT_READ_CITY_NAME reply serves two passes, and this flag
                        // decides which counter it advances. The first pass asks for numbers from
                        // 0. The second pass runs only on models using three-letter codes and asks
                        // for numbers from 6.
                        if (!mReadCityNameThreeLetterCode) {
                            mReadCityNameCount++;
                            if ((mReadCityNameCount < MessageValues.DATA_SIZE_CITY_NAME_BY_NORMAL) ||
                                    (isWT5City && (mReadCityNameCount < MessageValues.DATA_SIZE_CITY_NAME)) ||
                                    (isWT2City && (mReadCityNameCount < MessageValues.DATA_SIZE_CITY_NAME_GSW_H1000))
                                    ) {
                                // The count after the increment is the next number to read. A
                                // normal model reads 0 and 1, a WT2 model reads 0 to 2, and a WT5
                                // model reads 0 to 5.
                                invokeReadCityName(BleConfigurationAirDataSequence.this, (byte)mReadCityNameCount);
                            } else {
                                if(isUseCityNameThreeLetterCode){
                                    mReadCityNameThreeLetterCode = true;
                                    // 3レターコードの都市名は番号6から
                                    invokeReadCityName(BleConfigurationAirDataSequence.this, (byte)6);
                                } else {
                                    invokeRequestReadLocationAndRadioInformation(BleConfigurationAirDataSequence.this, (byte)0);
                                }
                            }
                        } else {
                            mReadCityNameThreeLetterCodeCount++;
                            if ((mReadCityNameThreeLetterCodeCount < MessageValues.DATA_SIZE_CITY_NAME_THREE_LETTER_CODE_BY_NORMAL) ||
                                    (isWT5City && (mReadCityNameThreeLetterCodeCount < MessageValues.DATA_SIZE_CITY_NAME_THREE_LETTER_CODE)) ||
                                    (isWT2City && (mReadCityNameThreeLetterCodeCount < MessageValues.DATA_SIZE_CITY_NAME_THREE_LETTER_CODE_GSW_H1000))
                                    ) {
                                // Numbers run on from 6. A normal model reads 6 and 7, a WT2 model
                                // reads 6 to 8, and a WT5 model reads 6 to 11.
                                invokeReadCityName(BleConfigurationAirDataSequence.this, (byte)(6 + mReadCityNameThreeLetterCodeCount));
                            } else {
                                invokeRequestReadLocationAndRadioInformation(BleConfigurationAirDataSequence.this, (byte)0);
                            }
                        }
                        break;

                    case MessageValues.WHAT_READ_LOCATION_AND_RADIO_INFORMATION:
                        mReadLocationAndRadioInformationCount++;
                        if ((mReadLocationAndRadioInformationCount < MessageValues.DATA_SIZE_LOCATION_AND_RADIO_INFORMATION_BY_NORMAL) ||
                                (isWT5City && (mReadLocationAndRadioInformationCount < MessageValues.DATA_SIZE_LOCATION_AND_RADIO_INFORMATION)) ||
                                (isWT2City && (mReadLocationAndRadioInformationCount < MessageValues.DATA_SIZE_LOCATION_AND_RADIO_INFORMATION_GSW_H1000))
                                ) {
                            invokeRequestReadLocationAndRadioInformation(BleConfigurationAirDataSequence.this, (byte)(mReadLocationAndRadioInformationCount));
                        } else {
                            invokeRequestReadSettingForBasic(BleConfigurationAirDataSequence.this);
                        }
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_BASIC:
                        readSensorSetting(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_SENSOR:
                        readAlmSetting(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_ALM:
                        readTmrSetting(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_TMR:
                        readStwTargetTimeSetting(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_STW_TARGET_TIME:
                        requestProgramTmrSetting(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_PROGRAM_TMR:
                        readTimerName(BleConfigurationAirDataSequence.this, (byte) 1);
                        break;

                    case MessageValues.WHAT_READ_TIMER_NAME:
                        mReadTimerNameCount++;
                        if (mReadTimerNameCount < MessageValues.DATA_SIZE_TIMER_NAME) {
                            // Timer names are numbered from 1, so the next number is the count
                            // plus one. With DATA_SIZE_TIMER_NAME at 5, this reads 1 to 5.
                            readTimerName(BleConfigurationAirDataSequence.this, (byte)(mReadTimerNameCount + 1));
                        } else {
                            invokeRequestReadSettingForExercise(BleConfigurationAirDataSequence.this);
                        }
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_EXERCISE:
                        readTideData(BleConfigurationAirDataSequence.this, (byte) 2); // 2から開始
                        break;

                    case MessageValues.WHAT_READ_TIDE_DATA:
                        mReadTideDataCount++;
                        if (mReadTideDataCount < MessageValues.DATA_SIZE_TIDE_DATA) {
                            // Tide data is numbered from 2. With DATA_SIZE_TIDE_DATA at 4, this
                            // reads 2, 3, 4 and 5.
                            readTideData(BleConfigurationAirDataSequence.this, (byte)(mReadTideDataCount + 2));
                        } else {
                            invokeRequestReadReminderName(BleConfigurationAirDataSequence.this, (byte)1);
                        }
                        break;

                    case MessageValues.WHAT_READ_REMINDER_NAME:
                        mReadReminderNameCount++;
                        if (mReadReminderNameCount < MessageValues.DATA_SIZE_REMINDER_NAME) {
                            // Reminder names are numbered 1 to 5, and the count after the
                            // increment plus one gives the next number.
                            invokeRequestReadReminderName(BleConfigurationAirDataSequence.this, (byte)(mReadReminderNameCount + 1));
                        } else {
                            requestReminderSetting(BleConfigurationAirDataSequence.this, (byte)1);
                        }
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_REMINDER:
                        mReadSettingForReminderCount++;
                        if (mReadSettingForReminderCount < MessageValues.DATA_SIZE_SETTING_FOR_REMINDER) {
                            // Reminder settings are numbered 1 to 5 in the same way as the names.
                            // Reaching 5 moves on to the run mode face setting.
                            requestReminderSetting(BleConfigurationAirDataSequence.this, (byte)(mReadSettingForReminderCount + 1));
                        } else {
                            requestRunModeFaceSetting(BleConfigurationAirDataSequence.this);
                        }
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_RUN_MODE_FACE:
                        invokeRequestReadSettingForCustomAlert(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_CUSTOM_ALERT:
                        requestRunMeasurementSetting(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_RUN_MEASUREMENT:
                        invokeRequestReadSettingForHeartRateMonitor(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_HEART_RATE_MONITOR:
                        readSettingForNotificationMethod(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_NOTIFICATION_METHOD:
                        invokeRequestReadNotificationManager(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_NOTIFICATION_MANAGER:
                        readSettingForTargetValue(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_TARGET_VALUE:
                        readSettingForUserProfile(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_SETTING_FOR_USER_PROFILE:
                        readMarkingNaviPointSetting(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_MARKING_NAVI_POINT_SETTING:
                        readModeCustomizeSetting(BleConfigurationAirDataSequence.this);
                        break;

                    // Mode customize is read in the order 1, 3, 2, and only the reply for 2 ends
                    // the reading phase. Reordering these cases changes which reply triggers the
                    // save and the write step.
                    case MessageValues.WHAT_READ_MODE_CUSTOMIZE:
                        readModeCustomizeSetting3(BleConfigurationAirDataSequence.this);
                        break;

                    case MessageValues.WHAT_READ_MODE_CUSTOMIZE3:
                        readModeCustomizeSetting2(BleConfigurationAirDataSequence.this);
                        break;

                    // This is the last read of the sequence. The cache gathered on the connection
                    // is copied into the watch info and the info is saved. Only after that does
                    // the sequence move on to the write step with category 12.
                    case MessageValues.WHAT_READ_MODE_CUSTOMIZE2:


                        // 成功処理
                        getWatchInfo(BleConfigurationAirDataSequence.this).setRemoteValueCache(getConnectWatchClient(BleConfigurationAirDataSequence.this).getRemoteValueCache());
                        getWatchInfo(BleConfigurationAirDataSequence.this).getRemoteValueCache().dump();
                        // The write limit is one hour past the corrected current time. For
                        // example, a current time of 1,000,000,000,000 ms stores
                        // 1,000,003,600,000.
                        final long savingTime = TimeCorrectInfo.getInstance().currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
                        getWatchInfo(BleConfigurationAirDataSequence.this).setTime(WatchInfo.TimeDataType.WRITE_WATCH_SETTING_LIMIT_ON_AIR_DATA,
                                savingTime);
                        getGattClientService(BleConfigurationAirDataSequence.this).saveWatchInfo(getWatchInfo(BleConfigurationAirDataSequence.this));
                        getGattClientService(BleConfigurationAirDataSequence.this).updateWatchInfoConnectedTime(getWatchInfo(BleConfigurationAirDataSequence.this), getKindsOfConnection(BleConfigurationAirDataSequence.this));

                        // 書き込みシーケンス(RequestWriteDataRequestSP)へ遷移
                        writeDataRequestSP(BleConfigurationAirDataSequence.this, (byte) 4, (byte) 12);
                        break;

                    case MessageValues.WHAT_CLOSE_SEQUENCE:
                        mClose = true;
                        // Cancellation is always reported as CANCEL_ABNORMAL here. This handler
                        // never reports COMPLETED, because its normal end is the disconnect
                        // message above.
                        writeCallback.onWrite(WriteState.CANCEL_ABNORMAL);
                        break;

                    default: // nop
                }

            }
        };

        // This request starts the sequence. From then on the handler advances one step per reply.
        requestWriteDataRequestSP((byte) 0, (byte) 12);
    }

    /**
     * 書き換え用の歩数データを要求し、取得できた場合はキャッシュと時計情報に保存します。<br>
     */
    private void requestGetRewriteStepCountData() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestGetRewriteStepCountData()");

        // The handler is captured now so the reply goes to the sequence that asked, even if
        // mCurrentHandler is replaced before the watch answers.
        final Handler currentHandler = mCurrentHandler;

        OnExtraBleEventListenerBase listener = new OnExtraBleEventListenerBase() {

            @Override
            public void onSetRewriteStepCountData(long dataTimeInMillis, List<Integer> stepCountData) {
                logAirUpdateMessage(LogKind.DEBUG, null, null, "requestGetRewriteStepCountData() dataTimeInMillis=" + dataTimeInMillis + ", stepCountData=" + stepCountData);
                // The listener removes itself on its first call, so each request has exactly one
                // reply handled.
                getGattClientService(BleConfigurationAirDataSequence.this).removeOnExtraBleEventListener(this);

                // Data is stored only when the time is positive and at least one value arrived.
                // Otherwise nothing is saved, but the sequence still advances.
                if ((dataTimeInMillis > 0) && !stepCountData.isEmpty()) {
                    getWatchInfo(BleConfigurationAirDataSequence.this).setTime(WatchInfo.TimeDataType.GET_REWRITE_STEP_COUNT_DATA_TIME,
                            dataTimeInMillis);

                    byte[] value = RemoteCasioWatchFeaturesService.getRewriteStepCountDataValue(stepCountData);
                    // The same value goes into both the connection cache and the watch info cache
                    // so the two agree. The watch info is then written back with updateWatchInfo.
                    getConnectWatchClient(BleConfigurationAirDataSequence.this).getRemoteValueCache().put(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_REWRITE_STEP_COUNT_DATA,
                            value
                    );
                    getWatchInfo(BleConfigurationAirDataSequence.this).getRemoteValueCache().put(
                            BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                            BleConstants.GattUuid.CASIO_REWRITE_STEP_COUNT_DATA,
                            value
                    );
                    getGattClientService(BleConfigurationAirDataSequence.this).updateWatchInfo(getWatchInfo(BleConfigurationAirDataSequence.this));
                    logAirUpdateMessage(LogKind.DEBUG, null, null, "requestGetRewriteStepCountData() save rewrite data. value=" + CasioLibUtil.toHexString(value));
                } else {
                    logAirUpdateMessage(LogKind.WARNING, null, null, "requestGetRewriteStepCountData() step count data is nothing.");
                }
                // 変更が無くても、シーケンスを進める
                currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_REWRITE_STEP_COUNT);
            }

        };
        // The listener is registered before the request is sent, so an immediate reply is not
        // missed.
        mGattClientService.addOnExtraBleEventListener(listener);
        mGattClientService.notifyOnRewriteStepCountDataRequest();
    }

    private void requestReadCityName(byte watchNo) {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadCityName() watchNo=" + watchNo);

        Handler currentHandler = mCurrentHandler;

        // A null device type is treated as supporting the read. When the model does not support
        // it, no BLE read is made. The reply message is posted directly so the handler still
        // counts this entry and moves on.
        if(null == mDeviceType || mDeviceType.isUseReadAndWriteCityNameOnUpdateROM()) {
            mWatchFeaturesService.readCasioCityName(watchNo);
        } else {
            currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_CITY_NAME);
        }
    }

    private void requestReadDstSetting() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadDstSetting()");
        mWatchFeaturesService.readCasioDstSetting();
    }

    private void requestReadDstWatchState() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadDstWatchState()");
        mWatchFeaturesService.readCasioDstWatchState();
    }

    /**
     * 位置・周波数情報の読み取りを要求します。<br>
     *
     * @param index 読み取る番号
     */
    private void requestReadLocationAndRadioInformation(byte index){
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadLocationAndRadioInformation() watchNo=" + index);

        Handler currentHandler = mCurrentHandler;

        // This follows the same skip rule as the city name read. An unsupported model still
        // produces one WHAT_READ_LOCATION_AND_RADIO_INFORMATION per index, so the loop counts
        // through to its limit.
        if(null == mDeviceType || mDeviceType.isUseReadAndWriteLocationAndRadioInformationOnUpdateROM()) {
            mWatchFeaturesService.readLocationAndRadioInformation(index);
        } else {
            currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_LOCATION_AND_RADIO_INFORMATION);
        }
    }

    /**
     * BLEFirm更新情報を取得するコマンドを投げます。<br>
     */
    private void requestReadNordicBleFwUpdateInformation() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadNordicBleFwUpdateInformation()");
        mWatchFeaturesService.readCasioNordicBleFwUpdateInformation();
    }

    /**
     * Notification Manager設定を読み取ります。<br><br>
     */
    private void requestReadNotificationManager() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadNotificationManager()");
        Handler currentHandler = mCurrentHandler;

        // This follows the same skip rule. A null device type reads from the watch, and an
        // unsupported model posts the reply at once.
        if(null == mDeviceType || mDeviceType.isEnableNotificationManager()) {
            mWatchFeaturesService.readCasioNotificationManager();
        } else {
            currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_NOTIFICATION_MANAGER);
        }
    }

    /**
     * リマインダー名称の読み取りを要求します。<br><br>
     *
     * @param unit 1～5まで
     */
    private void requestReadReminderName(byte unit){
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadReminderName() unit=" + unit);

        Handler currentHandler = mCurrentHandler;

        // This follows the same skip rule. Each unit still yields one WHAT_READ_REMINDER_NAME, so
        // the name loop ends after the same number of steps either way.
        if (null == mDeviceType || mDeviceType.isEnableReminderSetting()) {
            mWatchFeaturesService.readCasioReminderName(unit);
        } else {
            currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_REMINDER_NAME);
        }
    }

    /**
     * ALMに関する設定を読み取ります。<br><br>
     */
    private void requestReadSettingForALM() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForALM()");
        Handler currentHandler = mCurrentHandler;

        // This follows the same skip rule. A null device type reads from the watch.
        if(null == mDeviceType || mDeviceType.isEnableAlmSetting()) {
            mWatchFeaturesService.readCasioSettingForALM();
        } else {
            currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_SETTING_FOR_ALM);
        }
    }

    /**
     * 基本設定を読み取ります。<br><br>
     */
    private void requestReadSettingForBasic() {
        logAirUpdate(LogKind.DEBUG, null, null, "requestReadSettingForBasic()");

        Handler currentHandler = mCurrentHandler;
        // This follows the same skip rule. A null device type reads from the watch.
        if(null == mDeviceType || mDeviceType.isUseReadAndWriteSettingForBasicOnUpdateROM()) {
            mWatchFeaturesService.readCasioSettingForBasic();
        } else {
            currentHandler.sendEmptyMessage(MessageValues.WHAT_READ_SETTING_FOR_BASIC);
        }
    }

    // endregion

    // region MessageValues

    /**
     * シーケンスハンドラー用のメッセージを定義するクラスです。<br>
     */
    private static final class MessageValues {

        /** データを読み取った Characteristic の数に対する定数です。 */
        private static final int DATA_SIZE_DST_WATCH_STATE          = 3;
        private static final int DATA_SIZE_DST_WATCH_STATE_GSW_H1000 = 2;

        private static final int DATA_SIZE_DST_SETTING              = 6;
        private static final int DATA_SIZE_DST_SETTING_GSW_H1000    = 3;
        /**
         * The BY_NORMAL sizes are the floor every model reads. The unsuffixed sizes apply only to
         * WT5 models, and the GSW_H1000 sizes apply only to WT2 models.
         */
        private static final int DATA_SIZE_DST_SETTING_BY_NORMAL     = 2;

        private static final int DATA_SIZE_CITY_NAME                        = 6;
        private static final int DATA_SIZE_CITY_NAME_GSW_H1000              = 3;
        private static final int DATA_SIZE_CITY_NAME_BY_NORMAL              = 2;

        private static final int DATA_SIZE_CITY_NAME_THREE_LETTER_CODE      = 6;
        private static final int DATA_SIZE_CITY_NAME_THREE_LETTER_CODE_GSW_H1000 = 3;
        private static final int DATA_SIZE_CITY_NAME_THREE_LETTER_CODE_BY_NORMAL = 2;

        private static final int DATA_SIZE_LOCATION_AND_RADIO_INFORMATION   = 6;
        private static final int DATA_SIZE_LOCATION_AND_RADIO_INFORMATION_GSW_H1000 = 3;
        private static final int DATA_SIZE_LOCATION_AND_RADIO_INFORMATION_BY_NORMAL = 2;

        private static final int DATA_SIZE_TIMER_NAME   = 5;
        private static final int DATA_SIZE_TIDE_DATA                        = 4;
        /**
         * Reminder settings are read by number from 1, so this size is also the last number read.
         */
        private static final int DATA_SIZE_SETTING_FOR_REMINDER             = 5;// 1,2,3,4,5まで読み込み
        private static final int DATA_SIZE_REMINDER_NAME                    = 5; //1,2,3,4,5まで読み込み

        /**
         * 接続後の設定読み込みシーケンス
         */
        private static final int WHAT_READ_WATCH_SETTING                        = 7;
        /**
         * The handler dispatches on these values, so each must be distinct. They need not follow
         * the read order: MODE_CUSTOMIZE3 is 117 but is read before MODE_CUSTOMIZE2.
         */
        private static final int WHAT_READ_DST_WATCH_STATE                      = 30;
        private static final int WHAT_READ_DST_SETTING                          = 32;
        private static final int WHAT_READ_CITY_NAME                            = 34;
        private static final int WHAT_READ_LOCATION_AND_RADIO_INFORMATION       = 36;
        private static final int WHAT_READ_SETTING_FOR_BASIC                    = 38;
        private static final int WHAT_READ_SETTING_FOR_SENSOR                   = 40;
        private static final int WHAT_READ_SETTING_FOR_ALM                      = 42;
        private static final int WHAT_READ_SETTING_FOR_TMR                      = 44;
        private static final int WHAT_READ_SETTING_FOR_STW_TARGET_TIME          = 46;
        private static final int WHAT_READ_SETTING_FOR_PROGRAM_TMR              = 48;
        private static final int WHAT_READ_TIMER_NAME                           = 50;
        private static final int WHAT_READ_SETTING_FOR_EXERCISE                 = 52;
        private static final int WHAT_READ_TIDE_DATA                            = 54;
        private static final int WHAT_READ_REMINDER_NAME                        = 56;
        private static final int WHAT_READ_SETTING_FOR_REMINDER                 = 58;
        private static final int WHAT_READ_SETTING_FOR_RUN_MODE_FACE            = 60;
        private static final int WHAT_READ_SETTING_FOR_CUSTOM_ALERT             = 62;
        private static final int WHAT_READ_SETTING_FOR_RUN_MEASUREMENT          = 64;
        private static final int WHAT_READ_SETTING_FOR_HEART_RATE_MONITOR       = 66;
        private static final int WHAT_READ_SETTING_FOR_NOTIFICATION_METHOD      = 68;
        private static final int WHAT_READ_NOTIFICATION_MANAGER                 = 70;
        private static final int WHAT_READ_SETTING_FOR_TARGET_VALUE             = 72;
        private static final int WHAT_READ_SETTING_FOR_USER_PROFILE             = 74;
        private static final int WHAT_READ_MARKING_NAVI_POINT_SETTING           = 76;
        private static final int WHAT_READ_MODE_CUSTOMIZE                       = 78;
        private static final int WHAT_READ_MODE_CUSTOMIZE2                      = 80;
        private static final int WHAT_READ_REWRITE_STEP_COUNT                   = 116;
        private static final int WHAT_READ_MODE_CUSTOMIZE3                      = 117;

        /** シーケンス完了後の切断メッセージ */
        private static final int WHAT_DISCON_FOR_WRITE_NEXT_SEQUENCE = 9;

        /** シーケンスを閉じるメッセージ */
        private static final int WHAT_CLOSE_SEQUENCE = 999;

        /**
         * The class only holds constants and is never instantiated.
         */
        private MessageValues(){}
    }

    // endregion

}
