package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.text.TextUtils;

import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

/**
 * Per-model handlers that drive the second half of a connection as a sequence of messages. An
 * unexpected payload type sends message 999.
 */
public class BleConfigurationHandlers
{
    /**
     * One step of a connection sequence. It receives a message code with an optional payload and
     * issues the next request.
     */
    public interface IHandlerTask
    {
        public void onHandleMessage(int aWhat, Object aObj);
    }

    /**
     * Second-half connection steps for this model. mKindsOfConnection selects which steps run.
     */
    public static final class QW5641Handler extends UseAllFeaturesModelHandlerBase
    {
        /**
         * Set in case 102 and read in case 36 when deciding whether to send the analytics data.
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5641Handler(Looper aLooper, BleConfiguration aConfiguration)
        {
            super(aLooper, aConfiguration);
        }

        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(QW5641Handler aHandler)
        {
            return aHandler.mWatchGoogleAnalyticsInfo;
        }

        public static void setWatchGoogleAnalyticsInfo(QW5641Handler aHandler, WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo)
        {
            aHandler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask()
        {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask
        {
            /**
             * True until the first watch-condition result has been handled. Case 200 clears it, so
             * a second watch-condition read for kinds 9, 10 and 12 reaches case 46 and is ignored
             * instead of restarting the analytics transfer.
             */
            private boolean mReadWatchConditionAtFirst = true;

            private SecondHalfConnectHandlerTask()
            {
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObj)
            {
                Log.d(Log.Tag.BLUETOOTH, "QW5641Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration tmp = getConfiguration();

                switch (aWhat)
                {
                case 5:
                    {
                        // Any payload other than a byte array aborts the sequence through message
                        // 999. Return and break have the same effect here.
                        if (! (aObj instanceof byte[]))
                        {
                            sendEmptyMessage(999);
                            return;
                        }

                        byte[] tmpData = (byte[])aObj;
                        // The local copy is updated before the same bytes are written back to the
                        // watch.
                        tmp.updateCwfsSBLE(tmpData);
                        tmp.requestWriteCwfsSBLE(tmpData);
                        break;
                    }

                case 6:
                    {
                        int tmpKindsOfConnection = mKindsOfConnection;

                        // Kinds 9 and 10 read the advertise parameters first. The parameter cases
                        // 55, 56, 53 and 54 then end in the same module id read.
                        if (tmpKindsOfConnection == 9 || tmpKindsOfConnection == 10)
                        {
                            tmp.requestReadCwfsAdvertiseParameterManager();
                        }
                        else
                        {
                            tmp.requestReadCwfsModuleId();
                        }
                        break;
                    }

                case 43:
                    {
                        // A missing or non-byte payload skips the module id update and the serial
                        // request, but the sequence still continues.
                        byte[] tmpModelId = null;

                        if (aObj instanceof byte[])
                        {
                            tmpModelId = (byte[])aObj;
                        }

                        if (tmpModelId != null)
                        {
                            String tmpReceivedModuleId = CasioLibUtil.toHexStringNoSpace(tmpModelId);
                            WatchInfo tmpWatchInfo = tmp.getWatchInfo();
                            GattClientService tmpGattClientService = getGattClientService();

                            // Module IDが変化した場合はWatchInfoを更新し、シリアルを取り直す.
                            if ((! TextUtils.isEmpty(tmpReceivedModuleId))
                            &&  (! tmpReceivedModuleId.equals(tmpWatchInfo.getModuleId())))
                            {
                                tmpWatchInfo.setModuleId(tmpReceivedModuleId);
                                tmpWatchInfo.setSerial(null);
                                tmpGattClientService.updateWatchInfo(tmpWatchInfo);
                            }

                            // The serial is requested whether or not the module id changed.
                            tmp.requestGetSerialAsync();
                        }

                        int tmpKindsOfConnection = mKindsOfConnection;

                        // Kinds 3 and 4 skip the watch-condition read and go straight to case 46.
                        // Unless case 200 has already run, the flag is still true, so the
                        // analytics branch runs and, for these kinds, falls through to message
                        // 102.
                        if (tmpKindsOfConnection == 3 || tmpKindsOfConnection == 4)
                        {
                            sendEmptyMessage(46);
                        }
                        else
                        {
                            // Set again here so the result of this read runs the analytics branch
                            // in case 46.
                            mReadWatchConditionAtFirst = true;
                            tmp.requestReadCwfsWatchCondition();
                        }
                        break;
                    }

                case 46:
                    if (mReadWatchConditionAtFirst)
                    {
                        // A pending reset takes priority. The data is transferred with END, and
                        // the kind of connection is not consulted.
                        if (mIsNeedResetGoogleAnalyticsData)
                        {
                            tmp.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            break;
                        }

                        int tmpKindsOfConnection = mKindsOfConnection;

                        // Kinds 9 and 10 transfer with ABORT and true, and kinds 13 and 14 with
                        // ABORT and false. Any other kind skips the transfer and goes straight to
                        // message 102.
                        if ((tmpKindsOfConnection == 9 || tmpKindsOfConnection == 10))
                        {
                            tmp.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        }
                        else if ((tmpKindsOfConnection == 13 || tmpKindsOfConnection == 14))
                        {
                            tmp.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        }
                        else
                        {
                            sendEmptyMessage(102);
                        }
                    }
                    break;

                case 102:
                    // Any other payload keeps the previously stored info, which case 36 checks
                    // before sending.
                    if (aObj instanceof WatchGoogleAnalyticsInfo)
                    {
                        QW5641Handler.setWatchGoogleAnalyticsInfo(QW5641Handler.this, (WatchGoogleAnalyticsInfo)aObj);
                    }

                    tmp.requestWriteAirData(mKindsOfConnection);
                    break;

                case 108:
                    {
                        int tmpKindsOfConnection = mKindsOfConnection;

                        // Kinds 13 and 14 write the current time at this point instead of reading
                        // the DST watch state.
                        if (tmpKindsOfConnection == 14 || tmpKindsOfConnection == 13)
                        {
                            tmp.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                        }
                        else if (getConnectWatchClient().isEnableMultiple())
                        {
                            tmp.requestReadCwfsDstWatchStateReader();
                        }
                        else
                        {
                            tmp.requestReadCwfsDstWatchState();
                        }
                        break;
                    }

                case 200:
                    {
                        // With the disconnect-on-write flag set, the settings end here. The kind
                        // is set to -3 and the cause to SUCCESS_AND_DISCONNECT before the finish
                        // calls run.
                        if (mIsNeedDisconnectOnWriteCurrentTime)
                        {
                            tmp.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            BleConfigurationHandlers.onSettingsFinished(getBaseHandler(), mKindsOfConnection);
                            finishAllSettings();
                            tmp.notifyOnFinishIfNeeded();
                            break;
                        }

                        // Cleared before the re-read below, so case 46 ignores that read's result.
                        mReadWatchConditionAtFirst = false;
                        int tmpKindsOfConnection = mKindsOfConnection;

                        if (tmpKindsOfConnection == 9 ||
                            tmpKindsOfConnection == 10 ||
                            tmpKindsOfConnection == 12)
                        {
                            tmp.requestReadCwfsWatchCondition();
                        }
                    }
                    break;

                // Result 203 is handled exactly like 200.
                case 203:
                    sendEmptyMessage(200);
                    break;

                case 209:
                    if (mIsNeedDisconnectOnWriteCurrentTime)
                    {
                        tmp.setWfsBlefKindsOfConnection(-3);
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }
                    else if (mKindsOfConnection == 3 || mKindsOfConnection == 4)
                    {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }
                    BleConfigurationHandlers.onSettingsFinished(getBaseHandler(), mKindsOfConnection);
                    finishAllSettings();
                    tmp.notifyOnFinishIfNeeded();
                    break;

                case 36:
                    // The null test must stay first, because it guards the isEnableDataSize call
                    // on the same info.
                    if ((QW5641Handler.getWatchGoogleAnalyticsInfo(QW5641Handler.this) != null)
                    &&  (getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext()))
                    &&  (QW5641Handler.getWatchGoogleAnalyticsInfo(QW5641Handler.this).isEnableDataSize()))
                    {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
                                QW5641Handler.getWatchGoogleAnalyticsInfo(QW5641Handler.this),
                                tmp.getWatchInfo().getDevice());
                    }

                    // Kinds 3 and 4 write the current time without waiting for a response. Case
                    // 209 also ends these kinds with SUCCESS_AND_DISCONNECT.
                    if ((mKindsOfConnection == 3 || mKindsOfConnection == 4))
                    {
                        tmp.requestWriteCctsCtNoWaitResponse();
                    }
                    else
                    {
                        tmp.requestWriteCctsCt();
                    }

                    break;

                case 35:
                    // A payload of any other type aborts through 999, unlike case 34, which passes
                    // null on.
                    if (aObj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader)
                    {
                        DstWatchStateValuesCreator.DstWatchStateValuesReader tmpReader
                            = (DstWatchStateValuesCreator.DstWatchStateValuesReader)aObj;
                        tmp.requestWriteCwfsDstWatchStateValues(
                            DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(
                                getGattClientService(),
                                getConnectWatchClient(),
                                tmpReader));
                    }
                    else
                    {
                        sendEmptyMessage(999);
                        return;
                    }
                    break;

                case 34:
                    {
                        // A missing or non-byte payload is passed on as null rather than aborting
                        // the sequence.
                        byte[] tmpCwfsDstWatchStateData = null;

                        if (aObj instanceof byte[])
                        {
                            tmpCwfsDstWatchStateData = (byte[])aObj;
                        }

                        tmp.requestWriteCwfsDstWatchStateValues(
                            DstWatchStateValuesCreator.getDstWatchStateValues(
                                getGattClientService(),
                                getConnectWatchClient(),
                                tmpCwfsDstWatchStateData));
                        break;
                    }

                case 55:
                    {
                        if (! (aObj instanceof byte[]))
                        {
                            sendEmptyMessage(999);
                            return;
                        }

                        // The cache is updated before the same bytes are written back.
                        byte[] advertiseParameterData = (byte[])aObj;
                        tmp.updateCwfsAdvertiseParameterManager(advertiseParameterData);
                        tmp.requestWriteCwfsAdvertiseParameterManager(advertiseParameterData);
                        break;
                    }

                case 56:
                    tmp.requestReadCwfsConnectionParameterManager();
                    break;

                case 53:
                    {
                        if (! (aObj instanceof byte[]))
                        {
                            sendEmptyMessage(999);
                            return;
                        }

                        byte[] connectionParameterData = (byte[])aObj;
                        // The cache is updated before the same bytes are written back.
                        tmp.updateCwfsConnectionParameterManager(connectionParameterData);
                        tmp.requestWriteCwfsConnectionParameterManager(connectionParameterData);
                        break;
                    }

                case 54:
                    tmp.requestReadCwfsModuleId();
                    break;

                default:
                    break;
                }
            }
        }
    }

    public static final class QW5657Handler extends UseAllFeaturesModelHandlerBase
    {
        /**
         * Copy of the last watch-condition result. It is null until case 46 stores one, and while
         * it is null the condition counts as not enabled.
         */
        private byte[] mWatchConditionValue = null;
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5657Handler(Looper aLooper, BleConfiguration aConfiguration)
        {
            super(aLooper, aConfiguration);
        }

        @Override
        public IHandlerTask getSecondHalfConnectHandlerTask()
        {
            return new SecondHalfConnectHandlerTask();
        }

        public class SecondHalfConnectHandlerTask implements IHandlerTask
        {
            private SecondHalfConnectHandlerTask()
            {
            }

            @Override
            public void onHandleMessage(int aWhat, Object aObj)
            {
                Log.d(Log.Tag.BLUETOOTH, "QW5657Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration tmp = getConfiguration();

                switch (aWhat)
                {
                case 5:
                    {
                        if (! (aObj instanceof byte[]))
                        {
                            sendEmptyMessage(999);
                            return;
                        }

                        byte[] tmpData = (byte[])aObj;
                        tmp.updateCwfsSBLE(tmpData);
                        tmp.requestWriteCwfsSBLE(tmpData);
                        break;
                    }

                case 6:
                    tmp.requestReadCwfsModuleId();
                    break;

                case 43:
                    {
                        byte[] tmpModelId = null;

                        if (aObj instanceof byte[])
                        {
                            tmpModelId = (byte[])aObj;
                        }

                        if (tmpModelId != null)
                        {
                            String tmpReceivedModuleId = CasioLibUtil.toHexStringNoSpace(tmpModelId);
                            WatchInfo tmpWatchInfo = tmp.getWatchInfo();
                            GattClientService tmpGattClientService = getGattClientService();

                            // Module IDが変化した場合はWatchInfoを更新し、シリアルを取り直す.
                            if ((! TextUtils.isEmpty(tmpReceivedModuleId))
                            &&  (! tmpReceivedModuleId.equals(tmpWatchInfo.getModuleId())))
                            {
                                tmpWatchInfo.setModuleId(tmpReceivedModuleId);
                                tmpWatchInfo.setSerial(null);
                                tmpGattClientService.updateWatchInfo(tmpWatchInfo);
                            }

                            tmp.requestGetSerialAsync();
                        }

                        tmp.requestReadCwfsWatchCondition();
                        break;
                    }

                case 46:
                    // This handler needs the condition bytes. A missing payload aborts through
                    // 999, since the copy below requires a non-null array.
                    if (! (aObj instanceof byte[]))
                    {
                        sendEmptyMessage(999);
                        return;
                    }

                    QW5657Handler.applyWatchConditionBytes(QW5657Handler.this, (byte[])aObj);

                    // When the condition is not enabled, the analytics transfer is skipped here,
                    // and case 102 then skips the air data write too.
                    if (QW5657Handler.checkWatchConditionEnabled(QW5657Handler.this))
                    {
                        if (mIsNeedResetGoogleAnalyticsData)
                        {
                            tmp.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            break;
                        }

                        // Kinds 0 and 1 transfer with ABORT and true, and kind 3 with ABORT and
                        // false. Other kinds skip the transfer and go straight to 102.
                        switch (mKindsOfConnection)
                        {
                        case 0:
                        case 1:
                            tmp.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            break;

                        case 3:
                            tmp.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            break;

                        default:
                            sendEmptyMessage(102);
                            break;
                        }
                    }
                    else
                    {
                        sendEmptyMessage(102);
                    }
                    break;

                case 102:
                    if (aObj instanceof WatchGoogleAnalyticsInfo)
                    {
                        QW5657Handler.setWatchGoogleAnalyticsInfo(QW5657Handler.this, (WatchGoogleAnalyticsInfo)aObj);
                    }

                    // A disabled condition skips the air data write and goes on to the DST state
                    // read at 108.
                    if (QW5657Handler.checkWatchConditionEnabled(QW5657Handler.this))
                    {
                        tmp.requestWriteAirData(mKindsOfConnection);
                        break;
                    }
                    sendEmptyMessage(108);
                    break;

                case 108:
                    tmp.requestReadCwfsDstWatchState();
                    break;

                case 200:
                    {
                        int tmpKindsOfConnection = mKindsOfConnection;

                        // Kinds 3 and 4 finish with SUCCESS_AND_DISCONNECT, and other kinds leave
                        // the cause unchanged.
                        if (tmpKindsOfConnection == 3 || tmpKindsOfConnection == 4)
                        {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        BleConfigurationHandlers.onSettingsFinished(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        tmp.notifyOnFinishIfNeeded();
                        break;
                    }

                case 36:
                    if ((QW5657Handler.getWatchGoogleAnalyticsInfo(QW5657Handler.this) != null)
                    &&  (getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext()))
                    &&  (QW5657Handler.getWatchGoogleAnalyticsInfo(QW5657Handler.this).isEnableDataSize()))
                    {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
                                QW5657Handler.getWatchGoogleAnalyticsInfo(QW5657Handler.this),
                                tmp.getWatchInfo().getDevice());
                    }

                    if ((mKindsOfConnection == 3 || mKindsOfConnection == 4))
                    {
                        tmp.requestWriteCctsCtNoWaitResponse();
                    }
                    else
                    {
                        tmp.requestWriteCctsCt();
                    }
                    break;

                case 34:
                    {
                        byte[] tmpCwfsDstWatchStateData = null;

                        if (aObj instanceof byte[])
                        {
                            tmpCwfsDstWatchStateData = (byte[])aObj;
                        }

                        // Device types that use WT5 City get the WT5City variant of the DST
                        // values.
                        if (getDeviceType().isUseWT5City())
                        {
                            tmp.requestWriteCwfsDstWatchStateValues(
                                DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(
                                    getGattClientService(),
                                    getConnectWatchClient(),
                                    tmpCwfsDstWatchStateData));
                        }
                        else
                        {
                            tmp.requestWriteCwfsDstWatchStateValues(
                                DstWatchStateValuesCreator.getDstWatchStateValues(
                                    getGattClientService(),
                                    getConnectWatchClient(),
                                    tmpCwfsDstWatchStateData));
                        }
                        break;
                    }

                default:
                    break;
                }
            }
        }


        public static WatchGoogleAnalyticsInfo getWatchGoogleAnalyticsInfo(QW5657Handler aHandler)
        {
            return aHandler.mWatchGoogleAnalyticsInfo;
        }

        public static void setWatchGoogleAnalyticsInfo(QW5657Handler aHandler, WatchGoogleAnalyticsInfo aWatchGoogleAnalyticsInfo)
        {
            aHandler.mWatchGoogleAnalyticsInfo = aWatchGoogleAnalyticsInfo;
        }

        public static boolean checkWatchConditionEnabled(QW5657Handler aHandler)
        {
            return aHandler.isEnableWatchCondition();
        }

        public static void applyWatchConditionBytes(QW5657Handler aHandler, byte[] aWatchConditionResult)
        {
            aHandler.setWatchConditionResult(aWatchConditionResult);
        }

        private void setWatchConditionResult(byte[] aData)
        {
            // Copied so that later changes to the caller's array do not alter the stored result. A
            // null array throws here.
            mWatchConditionValue = Arrays.copyOf(aData, aData.length);
        }

        /**
         * Enabled when the battery level is at least 18 or the temperature is not negative.
         * Battery 10 with temperature 5 gives true, battery 10 with temperature -3 gives false,
         * and battery 18 gives true at any temperature.
         */
        private boolean isEnableWatchCondition()
        {
            if (mWatchConditionValue == null)
            {
                return false;
            }

            int tmpBatteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
            int tmpTemperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
            return ((18 <= tmpBatteryLevel)
                ||  (tmpTemperature >= 0));
        }
    }

}
