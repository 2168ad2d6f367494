package com.dradania.casiolib.ble.client;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DstWatchStateValuesCreator {

    public abstract static class DstWatchStateValues {
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract boolean isDstStateHTAuto();

        public abstract boolean isDstStateHTDstOn();

        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);
    }

    public interface IOnWriteDstWatchStateValuesListener {
        void onWriteDstWatchStateValues(int status);
    }

    public interface IOnReadDstWatchStateValuesListener {
        void onReadDstWatchStateValues(int status);
    }

    /**
     * マルチ一括時のDST設定書き込み用クラス
     */
    public static final class DstWatchStateValuesOnMultiple extends DstWatchStateValues {
        //  都市毎必要なValue（都市の数＋0番目の基準やサマータイム中の都市）
        private final List<byte[]> mDstSettingValueList = new CopyOnWriteArrayList<>();
        private final List<byte[]> mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
        private final DstWatchStateSettings mSettings;
        private final int mWtSize;
        private byte[] mDstWatchStateValue;

        @Override
        public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnMultiple.requestWriteWfs()");
            final RemoteCasioWatchFeaturesService service = aConnectWatchClient.getCasioWatchFeaturesService();
            if (service == null) {
                //  service is not found.
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                // Status 6 is reported when the service is missing. No listener has been added
                // yet, so there is nothing to remove.
                aListener.onWriteDstWatchStateValues(6);
                return;
            }
            final RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();
            final RemoteWatchFeatureServiceListenerInner listener = new RemoteWatchFeatureServiceListenerInner() {
                //  マルチで何度送ったかを数える用
                private int mWriteDstWatchStateCount = 0;
                //  マルチで何度送ったかを数える用
                private int mWriteDstSettingCount = 0;
                //  マルチで何度送ったかを数える用
                private int mWriteLocationAndRadioInformationCount = 0;
                private boolean mReadCityName = false;
                private boolean mWriteCityName = false;
                private int mWriteCityNameCount = 0;
                private int mWriteSettingForSensorCount = 0;
                private int mWriteSettingForUserProfileCount = 0;
                private int mWriteTideDataCount = 0;

                @Override
                public void nextStepIfNeeded() {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnMultiple nextStepIfNeeded() forRead=" + getSettings(DstWatchStateValuesOnMultiple.this).mForRead
                            + ", count DWS=" + mWriteDstWatchStateCount
                            + ", DS=" + mWriteDstSettingCount
                            + ", L&RI=" + mWriteLocationAndRadioInformationCount
                            + ", CN=" + mWriteCityNameCount
                            + ", SFS=" + mWriteSettingForSensorCount
                            );
                    if (!getSettings(DstWatchStateValuesOnMultiple.this).mForRead) {
                        //  値書き込みの場合

                        if (mWriteDstWatchStateCount < 1) {
                            //  DST WatchState書き込みがまだ
                            return;
                        }
                        // An empty DST setting list passes this check immediately.
                        if (mWriteDstSettingCount < getDstSettingValueList(DstWatchStateValuesOnMultiple.this).size()) {
                            //  DST設定書き込みがまだ
                            return;
                        }
                        if (!getLocationAndRadioInformationValueList(DstWatchStateValuesOnMultiple.this).isEmpty()) {
                            //  地域・電波情報が必要で
                            if (mWriteLocationAndRadioInformationCount == 0) {
                                //  地域・電波情報書き込みがまだ

                                final RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter multipleParams = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
                                for (byte[] value: (List<byte[]>) getLocationAndRadioInformationValueList(DstWatchStateValuesOnMultiple.this)) {
                                    multipleParams.add((byte) 36, value);
                                }
                                multipleAllFeaturesServer.writeRequest(multipleParams);
                                return;
                            }
                            // One write callback is expected per location and radio entry.
                            if (mWriteLocationAndRadioInformationCount < getLocationAndRadioInformationValueList(DstWatchStateValuesOnMultiple.this).size()) {
                                //  書き込みがまだのものがある場合
                                return;
                            }
                        }
                    }
                    if (!mReadCityName) {
                        //  都市名の読み込みがまだ
                        final RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter multipleParams = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
                        if (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteCityName) {
                            //  都市名の読み込み指定があり
                            multipleParams.add((byte) 31, (byte) 0x00);
                            for (int i = 0; i < getWtSize(DstWatchStateValuesOnMultiple.this); i++) {
                                multipleParams.add((byte) 31, (byte) (i+1));
                            }
                        }
                        if (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteSettingForSensor) {
                            multipleParams.add((byte) 47);
                        }
                        if (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteSettingForUserProfile) {
                            multipleParams.add((byte) 69);
                        }
                        if (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteTideData) {
                            multipleParams.add((byte) 46);
                        }
                        // The flag is set before sending so that re-entry does not read again. If
                        // nothing was requested, the flow falls through to the completion checks.
                        mReadCityName = true;
                        if (!multipleParams.isEmpty()) {
                            multipleAllFeaturesServer.readRequest(multipleParams);
                            //  都市名の読み込みを開始
                            return;
                        }
                    }

                    // This waits until all wtSize+1 city names have been received, for example 3
                    // when wtSize is 2.
                    if ((getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteCityName &&
                            getCityNameValueList(DstWatchStateValuesOnMultiple.this).size() < getWtSize(DstWatchStateValuesOnMultiple.this) + 1)
                        ||
                        (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteSettingForSensor &&
                                getSettingForSensorValue(DstWatchStateValuesOnMultiple.this) == null)
                    ) {
                        //  WT機種の都市ごとのパラメーターが必要で、まだ受信されていない物がある場合
                        return;
                    }

                    if ((getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteSettingForUserProfile &&
                            getSettingForUserProfileValue(DstWatchStateValuesOnMultiple.this) == null)
                        ||
                        (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteTideData &&
                            getTideDataValue(DstWatchStateValuesOnMultiple.this) == null)
                    ) {
                        //  必要なパラメーターが、まだ受信されていない物がある場合
                        return;
                    }

                    //  完了（読み込み終了）
                    if (!getSettings(DstWatchStateValuesOnMultiple.this).mForRead) {
                        //  書き込みの場合
                        if (!mWriteCityName) {
                            //  都市の時刻設定がまだ
                            final RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter multipleParams = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
                            if (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteCityName) {
                                // The city names are written back as they were read, one entry per
                                // city including index 0.
                                for (byte[] cityNamesInWatchInfo : (List<byte[]>) getCityNameValueList(DstWatchStateValuesOnMultiple.this)) {
                                    multipleParams.add((byte) 31, cityNamesInWatchInfo);
                                }
                            }
                            if (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteSettingForSensor) {
                                multipleParams.add((byte) 47, getSettingForSensorValue(DstWatchStateValuesOnMultiple.this));
                            }
                            if (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteSettingForUserProfile) {
                                multipleParams.add((byte) 69, getSettingForUserProfileValue(DstWatchStateValuesOnMultiple.this));
                            }
                            if (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteTideData) {
                                multipleParams.add((byte) 46, getTideDataValue(DstWatchStateValuesOnMultiple.this));
                            }
                            // The flag is set before sending so the write-back happens once. With
                            // nothing to write, the flow goes on to finish.
                            mWriteCityName = true;
                            if (!multipleParams.isEmpty()) {
                                multipleAllFeaturesServer.writeRequest(multipleParams);
                                return;
                            }
                        }
                        // One write callback is expected per city name entry.
                        if (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteCityName &&
                                mWriteCityNameCount < getCityNameValueList(DstWatchStateValuesOnMultiple.this).size()
                        ) {
                            //  都市名の書き込みがまだ
                            return;
                        }
                        // Each single value needs at least one write callback before finishing.
                        if (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteSettingForSensor &&
                            mWriteSettingForSensorCount == 0
                        ) {
                            //  都市ごとのパラメーターの書き込みがまだ
                            return;
                        }
                        if (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteSettingForUserProfile &&
                            mWriteSettingForUserProfileCount == 0
                        ) {
                            //  都市ごとのパラメーターの書き込みがまだ
                            return;
                        }
                        if (getSettings(DstWatchStateValuesOnMultiple.this).mReadAndWriteTideData &&
                            mWriteTideDataCount == 0
                        ) {
                            //  都市ごとのパラメーターの書き込みがまだ
                            return;
                        }
                    }
                    // In read mode this is reached after all requested reads; in write mode, after
                    // the write-back.
                    finish(0);
                }

                private void finish(int status) {
                    //  処理終了（リスナー削除、コールバック）
                    if (status != 0) {
                        Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    // The listener is removed on both success and failure, so no later callback
                    // can drive this sequence again.
                    service.removeListener(this);
                    if (status == 0) {
                        // The connection cache and the stored HT DST flag are updated only on
                        // success.
                        aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                        aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(DstWatchStateValuesOnMultiple.this.isDstStateHTDstOn());
                    }
                    aListener.onWriteDstWatchStateValues(status);
                }

                @Override
                public void onReadTideData(int status, byte aWT,
                                                        final byte[] a_DST_TideData) {
                    //  満潮・干潮情報 読み込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        // The value is stored before nextStepIfNeeded runs, because that method
                        // checks it for null.
                        setTideDataValue(DstWatchStateValuesOnMultiple.this, a_DST_TideData);
                        getReadDstSettingsListener(DstWatchStateValuesOnMultiple.this).onReadTideData(DstWatchStateValuesOnMultiple.this, a_DST_TideData);
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onReadLocationAndRadioInformation(
                        int status,
                        final byte[] a_DST_locationAndRadioInformation
                ) {
                    //  ロケーション＆ラジオ情報 読み込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        //  地域・電波情報
                        addLocationAndRadioInformationValueTo(DstWatchStateValuesOnMultiple.this, a_DST_locationAndRadioInformation);
                        // This fires only when the list reaches exactly wtSize+1 entries. Reads
                        // then either continue in read mode or trigger the WatchState and DST
                        // setting writes.
                        if (getLocationAndRadioInformationValueList(DstWatchStateValuesOnMultiple.this).size() == getWtSize(DstWatchStateValuesOnMultiple.this) + 1) {
                            //  全都市分読み込み完了したとき
                            if (getSettings(DstWatchStateValuesOnMultiple.this).mForRead) {
                                //  読み込みだけ
                                nextStepIfNeeded();
                            } else {
                                //  地域・電波情報の読み込み後は、DST WatchStateとDST設定の書き込みへ
                                RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter parameter = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                        .add((byte) 29, getDstWatchStateValue2(DstWatchStateValuesOnMultiple.this));
                                // The DST settings follow the WatchState in the same request, as
                                // in the direct write path.
                                for (byte[] value: (List<byte[]>) getDstSettingValueList(DstWatchStateValuesOnMultiple.this)) {
                                    parameter.add((byte) 30, value);
                                }
                                multipleAllFeaturesServer.writeRequest(parameter);
                            }
                        }
                    }
                }

                @Override
                public void onReadCityName(int status, final byte[] a_DST_CityName) {
                    //  都市名情報 読み込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        addCityNameValueTo(DstWatchStateValuesOnMultiple.this, a_DST_CityName);
                        // The read listener gets one copy of the full list once all names are in.
                        // nextStepIfNeeded still runs on every name.
                        if (getCityNameValueList(DstWatchStateValuesOnMultiple.this).size() == getWtSize(DstWatchStateValuesOnMultiple.this) + 1) {
                            //  読み込み完了
                            getReadDstSettingsListener(DstWatchStateValuesOnMultiple.this).onReadCityName(DstWatchStateValuesOnMultiple.this, new ArrayList<byte[]>(getCityNameValueList(DstWatchStateValuesOnMultiple.this)));
                        }
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onReadSettingForUserProfile(int status, byte[] a_DST_forUserProfile) {
                    //  ユーザプロファイルごとのパラメーター 読み込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        setSettingForUserProfileValue(DstWatchStateValuesOnMultiple.this, a_DST_forUserProfile);
                        getReadDstSettingsListener(DstWatchStateValuesOnMultiple.this).onReadSettingForUserProfile(DstWatchStateValuesOnMultiple.this, a_DST_forUserProfile);
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onReadSettingForSensor(int status, byte[] a_DST_forSensor) {
                    //  センサーごとのパラメーター 読み込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        // Storing the value first lets the null check in nextStepIfNeeded pass.
                        setSettingForSensorValue(DstWatchStateValuesOnMultiple.this, a_DST_forSensor);
                        getReadDstSettingsListener(DstWatchStateValuesOnMultiple.this).onReadSettingForSensor(DstWatchStateValuesOnMultiple.this, a_DST_forSensor);
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteTideData(int status, byte aWT) {
                    //  満潮・干潮情報 書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteTideDataCount++;
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteLocationAndRadioInformation(int status) {
                    //  ロケーション＆ラジオ情報 書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteLocationAndRadioInformationCount++;
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteCityName(int status, byte aWT) {
                    //  都市名情報 書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteCityNameCount++;
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteSettingForUserProfile(int status) {
                    //  ユーザプロファイルごとのパラメーター 書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteSettingForUserProfileCount++;
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteSettingForSensor(int status) {
                    //  センサーごとのパラメーター 書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteSettingForSensorCount++;
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteDstWatchState(int status) {
                    //  マルチ書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteDstWatchStateCount++;
                        nextStepIfNeeded();
                    }
                }

                @Override
                public void onWriteDstSetting(int status) {
                    //  マルチ書き込み結果
                    if (status != 0) {
                        finish(status);
                    } else {
                        mWriteDstSettingCount++;
                        // After the last DST setting, the sequence pauses until the read listener
                        // runs the given Runnable. Nothing proceeds until it does. The listener
                        // receives a copy of the location list, so later appends do not change
                        // what it holds.
                        if (mWriteDstSettingCount == getDstSettingValueList(DstWatchStateValuesOnMultiple.this).size()) {
                            //  DST設定書き込み完了したとき
                            getReadDstSettingsListener(DstWatchStateValuesOnMultiple.this).onWriteDstSettings(
                                    DstWatchStateValuesOnMultiple.this,
                                    new ArrayList<byte[]>(getLocationAndRadioInformationValueList(DstWatchStateValuesOnMultiple.this)),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            nextStepIfNeeded();
                                        }
                                    }
                            );
                        } else {
                            nextStepIfNeeded();
                        }
                    }
                }
            };
            // The listener must be registered before any request is sent, or the first responses
            // would be missed.
            service.addListener(listener);

            // In read mode nextStepIfNeeded skips every write check and goes straight to the read
            // phase.
            if (mSettings.mForRead) {
                //  読み込みのみ
                listener.nextStepIfNeeded();
            } else {
                //  書き込みの場合
                if (mSettings.mIsReadLocationAndRadioInformationBeforeWriteDstWatchState &&
                        mLocationAndRadioInformationValueList.isEmpty()
                ) {
                    //  先に、地域・電波情報を読込みが指定されていて、地域・電波情報が無い
                    final RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter multipleParams = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
                    // Index 0 plus one index per WT city. For example, mWtSize 2 requests indexes
                    // 0, 1 and 2, and the writes start once 3 entries have arrived.
                    multipleParams.add((byte) 36, (byte) 0x00);
                    for (int i = 0; i < mWtSize; i++) {
                        multipleParams.add((byte) 36, (byte) (i+1));
                    }
                    multipleAllFeaturesServer.readRequest(multipleParams);
                } else {
                    //  DST WatchStateの書き込みから
                    final RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter multipleParams = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                        .add((byte) 29, mDstWatchStateValue)
                        ;
                    // The DST settings go in the same request after the WatchState.
                    // nextStepIfNeeded then waits for one WatchState callback and one DstSetting
                    // callback per entry.
                    for (byte[] value: mDstSettingValueList) {
                        multipleParams.add((byte) 30, value);
                    }
                    multipleAllFeaturesServer.writeRequest(multipleParams);
                }
            }
        }

        /**
         * The private constructor means only code inside DstWatchStateValuesCreator can subclass
         * this. nextStepIfNeeded is exposed so requestWriteWfs can start the anonymous listener
         * directly.
         */
        public abstract class RemoteWatchFeatureServiceListenerInner extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
            private RemoteWatchFeatureServiceListenerInner() {}

            public abstract void nextStepIfNeeded();
        }
    }

    /**
     * WT2都市情報 読み込み用クラス
     */
    public static final class DstWatchStateValuesReaderOnWT2City extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        /**
         * The reader registers itself with the service only for the duration of one request and
         * removes itself once it reports, whether the read succeeded or failed.
         */
        private final ConnectWatchClient mConnectWatchClient;
        private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
        private IOnReadDstWatchStateValuesListener mListener = null;
        private final List<byte[]> mDstWatchStateValueList;
        private final List<byte[]> mLocationAndRadioInformationValueList;

        public DstWatchStateValuesReaderOnWT2City(ConnectWatchClient aConnectWatchClient) {
            mConnectWatchClient = aConnectWatchClient;
            mWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
            mDstWatchStateValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
        }

        /**
         * This returns the live list, not a copy, so entries added by later callbacks show up in
         * it.
         */
        public static List getDstWatchStateValues(DstWatchStateValuesReaderOnWT2City city) {
            return city.mDstWatchStateValueList;
        }

        public static List getLocationAndRadioInformationValues(DstWatchStateValuesReaderOnWT2City city) {
            return city.mLocationAndRadioInformationValueList;
        }

        /**
         * Success is reported only once both lists are complete; any failure is reported at once.
         * In both cases the listener is removed first, so no further callback reaches this reader.
         */
        private void notifyOnReadIfNeeded(int aState) {
            if (aState == 0) {
                // These thresholds match the request in requestReadWfs: two reads of 29 and three
                // reads of 36 (default, index 1, index 2).
                if (mDstWatchStateValueList.size() >= 2 &&
                        mLocationAndRadioInformationValueList.size() >= 3
                ) {
                    //  WT2都市の地域・電波情報の３つとも受信出来たとき
                    mWatchFeaturesService.removeListener(this);
                    mListener.onReadDstWatchStateValues(aState);
                }
                return;
            }
            //  失敗
            mWatchFeaturesService.removeListener(this);
            mListener.onReadDstWatchStateValues(aState);
        }

        @Override
        public void onReadDstWatchState(final int aState, final byte[] a_DST_WatchState) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadDstWatchState() status=" + aState + ", value=" + CasioLibUtil.toHexString(a_DST_WatchState));
            // Only successful reads are kept. A null payload is stored as an empty array so the
            // list never holds null, and the copy keeps the stored bytes independent of the
            // caller's buffer.
            if (aState == 0) {
                //  読み込んだものを保持する
                mDstWatchStateValueList.add(a_DST_WatchState == null ? new byte[0] : Arrays.copyOf(a_DST_WatchState, a_DST_WatchState.length));;
            }
            notifyOnReadIfNeeded(aState);
        }

        @Override
        public void onReadLocationAndRadioInformation(int aState, byte[] DST_locationAndRadioInformation) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City.onReadLocationAndRadioInformation() status=" + aState + ", value=" + CasioLibUtil.toHexString(DST_locationAndRadioInformation));
            // Same rule as for the watch state: store only on success, null becomes an empty
            // array, and the bytes are copied.
            if (aState == 0) {
                //  読み込んだものを保持する
                mLocationAndRadioInformationValueList.add(DST_locationAndRadioInformation == null ? new byte[0] : Arrays.copyOf(DST_locationAndRadioInformation, DST_locationAndRadioInformation.length));;
            }
            notifyOnReadIfNeeded(aState);
        }

        public void requestReadWfs(IOnReadDstWatchStateValuesListener aListener) {
            // mListener is set only once and never cleared, so one instance serves a single read
            // request. A second call is answered with status 6.
            if (mListener != null) {
                //  2重リクエスト
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City already read request.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }
            if (mWatchFeaturesService == null) {
                //  ERROR
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City WatchFeaturesService is null.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }
            final RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = mConnectWatchClient.getCasioMultipleAllFeaturesServer();
            if (multipleAllFeaturesServer == null) {
                //  マルチ一括付帯機能でない
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnWT2City Multiple all features server is null.");
                aListener.onReadDstWatchStateValues(6);
                return;
            }
            // The listener is stored and registered before the read is issued, so no response
            // arrives unhandled.
            mListener = aListener;
            mWatchFeaturesService.addListener(this);
            //  完了コールバックは notifyOnReadIfNeeded
            RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter multipleParams = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                    .add((byte) 29)
                    .add((byte) 29)
                    .add((byte) 36)
                    .add((byte) 36, (byte) 1)
                    .add((byte) 36, (byte) 2)
                    ;
            multipleAllFeaturesServer.readRequest(multipleParams);
        }

    }
}
