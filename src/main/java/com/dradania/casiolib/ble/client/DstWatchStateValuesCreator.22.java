package com.dradania.casiolib.ble.client;
import android.location.Location;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DstWatchStateValuesCreator {

    /**
     * Holds the DST Watch State, Location and Radio Information, DST Setting and City Name values
     * for one watch. requestWriteWfs writes them back through multiple-feature requests in a fixed
     * order of steps.
     */
    public static final class DstWatchStateValuesOnQW3599Multiple extends DstWatchStateValues {

        /**
         * Copy-on-write lists are used because values are appended from watch callbacks while
         * other code iterates over them. Iterating never throws ConcurrentModificationException.
         */
        private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<>();
        private final List<byte[]> mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
        private final List<byte[]> mDstSettingValueList = new CopyOnWriteArrayList<>();
        private final List<byte[]> mCityNameValueList = new CopyOnWriteArrayList<>();
        private final DstWatchStateSettings mSettings;
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple> mReadDstSettingsListener;

        /**
         * The reader's lists are copied entry by entry, so later changes to the reader's lists do
         * not reach this instance. The byte arrays themselves are shared, not cloned.
         */
        private DstWatchStateValuesOnQW3599Multiple(
                DstWatchStateValuesReaderOnQW3599 aReader,
                DstWatchStateSettings aSettings,
                OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599Multiple> aReadDstSettingsListener) {
            mSettings = aSettings;
            mReadDstSettingsListener = aReadDstSettingsListener;
            for (byte[] value : (List<byte[]>) DstWatchStateValuesReaderOnQW3599.getDstWatchStateValueList(aReader)) {
                addDstWatchStateValue(value);
            }
            for (byte[] value : (List<byte[]>) DstWatchStateValuesReaderOnQW3599.getLocationAndRadioInformationValueList(aReader)) {
                addLocationAndRadioInformationValue(value);
            }
        }

        /**
         * Adds the City Name Value to City Name Value list.
         *
         * @param aValue The City Name Value.
         */
        private void addCityNameValue(byte[] aValue) {
            mCityNameValueList.add(aValue);
        }

        /**
         * Adds the DST Setting Value to DST Setting Value list.
         *
         * @param aValue The DST Setting Value.
         */
        private void addDstSettingValue(byte[] aValue) {
            mDstSettingValueList.add(aValue);
        }

        /**
         * Adds the DST Watch State Value to DST Watch State Value list.
         *
         * @param aValue The DST Watch State Value.
         */
        private void addDstWatchStateValue(byte[] aValue) {
            mDstWatchStateValueList.add(aValue);
        }

        /**
         * Adds the Location and Radio Information Value to Location and Radio Information
         * Value list.
         *
         * @param aValue The Location and Radio Information Value.
         */
        private void addLocationAndRadioInformationValue(byte[] aValue) {
            mLocationAndRadioInformationValueList.add(aValue);
        }

        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple ---");
            int size = mDstWatchStateValueList.size();
            for (int i = 0; i < size; i++) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValueList.get(i)));
            }
            size = mLocationAndRadioInformationValueList.size();
            for (int i = 0; i < size; i++) {
                Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValueList.get(i)));
            }
            size = mDstSettingValueList.size();
            for (int i = 0; i < size; i++) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
            }
            size = mCityNameValueList.size();
            for (int i = 0; i < size; i++) {
                Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
            }
        }

        /**
         * Returns whether DST is on for the second world time.
         */
        private boolean isDstStateWT2DstOn() {
            // Needs at least two DST Watch State values, otherwise get(1) throws
            // IndexOutOfBoundsException.
            return isDstStateDstOn2(mDstWatchStateValueList.get(1), 2);
        }

        /**
         * Returns whether DST is on for the world time.
         */
        private boolean isDstStateWTDstOn() {
            // Reads the first DST Watch State value like isDstStateHTDstOn, but passes 3 instead
            // of 2.
            return isDstStateDstOn2(mDstWatchStateValueList.get(0), 3);
        }

        @Override
        public boolean isDstStateHTAuto() {
            // Throws IndexOutOfBoundsException if no DST Watch State value was read.
            return isDstStateAuto(mDstWatchStateValueList.get(0), 2, mSettings.mUseAutoRep);
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstStateDstOn2(mDstWatchStateValueList.get(0), 2);
        }

        @Override
        public void requestWriteWfs(final ConnectWatchClient aConnectWatchClient, final IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.requestWriteWfs()");
            RemoteCasioWatchFeaturesService casioWatchFeaturesService = aConnectWatchClient.getCasioWatchFeaturesService();
            if (casioWatchFeaturesService == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                // No request is sent and no listener is registered on this path.
                aListener.onWriteDstWatchStateValues(6);
                return;
            }

            RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = aConnectWatchClient.getCasioMultipleAllFeaturesServer();

            final RemoteWatchFeatureServiceListenerInner listener = new RemoteWatchFeatureServiceListenerInner() {

                private int mWriteDstWatchStateCount;
                private int mWriteDstSettingCount;
                private int mWriteLocationAndRadioInformationCount;
                private int mWriteCityNameCount;
                /** DstSetting が Read済か              true:Read済 false:未Read */
                private boolean mReadDstSetting;
                /** DstSetting が Write済か             true:Write済 false:未Write */
                private boolean mWriteDstSetting;
                /** CityName が Read済か                true:read済 false:未Read */
                private boolean mReadCityName;
                /** CityName が Write済か               true:Write済 false:未Write */
                private boolean mWriteCityName;

                {
                    mWriteDstWatchStateCount = 0;
                    mWriteDstSettingCount = 0;
                    mWriteLocationAndRadioInformationCount = 0;
                    mWriteCityNameCount = 0;
                    mReadDstSetting = false;
                    mWriteDstSetting = false;
                    mReadCityName = false;
                    mWriteCityName = false;
                }

                // Every nonzero status from any read or write callback ends the whole sequence
                // here.
                private void finish(int aStatus) {
                    if (aStatus != 0) {
                        Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    // The listener is removed before aListener is notified, so later service
                    // callbacks no longer drive this sequence.
                    casioWatchFeaturesService.removeListener(this);

                    if (aStatus == 0) {
                        // The cache and the stored HT DST flag are updated only after every step
                        // succeeded. The flag comes from the first DST Watch State value.
                        aConnectWatchClient.updateRemoteValueCacheToConnectingWatchInfo();
                        aConnectWatchClient.getWatchPrefs().setWriteWatchHTDstOn(isDstStateHTDstOn());
                    }

                    aListener.onWriteDstWatchStateValues(aStatus);
                }

                @Override
                public void onReadCityName(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onReadCityName() aStatus=" + aStatus);
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }

                    appendCityNameValue(DstWatchStateValuesOnQW3599Multiple.this, aValue);

                    // Equality makes the notification fire once, when the fourth name arrives. The
                    // listener gets a copy of the list, but the byte arrays are shared. Edits
                    // inside an array reach the City Name write, while adding or removing entries
                    // does not.
                    if (getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).size() == 4) {
                        getReadDstSettingsListener(DstWatchStateValuesOnQW3599Multiple.this).onReadCityName(
                                DstWatchStateValuesOnQW3599Multiple.this,
                                new ArrayList<>(getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this)));
                    }
                    nextStepIfNeeded();
                }

                @Override
                public void onReadDstSetting(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onReadDstSetting() aStatus=" + aStatus);
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }

                    appendDstSettingValue(DstWatchStateValuesOnQW3599Multiple.this, aValue);

                    // Fires once, when the second DST Setting arrives. Because the arrays are
                    // shared, edits made inside them by the listener end up in the DST Setting
                    // write.
                    if (getDstSettingValueList(DstWatchStateValuesOnQW3599Multiple.this).size() == 2) {
                        getReadDstSettingsListener(DstWatchStateValuesOnQW3599Multiple.this).onReadDstSettings(
                                DstWatchStateValuesOnQW3599Multiple.this,
                                new ArrayList<>(getDstSettingValueList(DstWatchStateValuesOnQW3599Multiple.this)),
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

                    nextStepIfNeeded();
                }

                @Override
                public void onWriteCityName(int aStatus, byte aValueIndex) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteCityName() aStatus=" + aStatus);
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }

                    mWriteCityNameCount++;
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteDstSetting(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteDstSetting() aStatus=" + aStatus);
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }

                    mWriteDstSettingCount++;
                    nextStepIfNeeded();
                }

                @Override
                public void onWriteDstWatchState(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteDstWatchState() aStatus=" + aStatus);
                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }

                    mWriteDstWatchStateCount++;
                    // After the last acknowledgement the sequence pauses. It goes on only when the
                    // listener runs the Runnable, so a listener that never runs it leaves
                    // aListener without a result.
                    if (mWriteDstWatchStateCount == getDstWatchStateValueList(DstWatchStateValuesOnQW3599Multiple.this).size()) {
                        getReadDstSettingsListener(DstWatchStateValuesOnQW3599Multiple.this).onWriteDstWatchStates(
                                DstWatchStateValuesOnQW3599Multiple.this,
                                new ArrayList<byte[]>(getLocationAndRadioInformationValueList(DstWatchStateValuesOnQW3599Multiple.this)),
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

                @Override
                public void onWriteLocationAndRadioInformation(int aStatus) {
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple.RemoteWatchFeatureServiceListenerInner#onWriteLocationAndRadioInformation() aStatus=" + aStatus);

                    if (aStatus != 0) {
                        finish(aStatus);
                        return;
                    }

                    mWriteLocationAndRadioInformationCount++;
                    nextStepIfNeeded();
                }

                @Override
                public void nextStepIfNeeded() {
                    //WFS Multiple Read
                    // step1 DST Watch State(2), reaederでRead済み
                    // step2 Location & Radio Info(2), 1がRead済みでLocation&Radio Info 読み込むものなし
                    // step3 DST Setting(2)
                    // step4 City Name(4)

                    //WFS Multiple Write
                    // step1 DST Watch State
                    // step2 Location & Radio Info
                    // step3 DST Setting
                    // step4 City Name
                    Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesOnQW3599Multiple nextStepIfNeeded() forRead="+getSettings(DstWatchStateValuesOnQW3599Multiple.this).mForRead+", count DWS=" + mWriteDstWatchStateCount + ", DS=" + mWriteDstSettingCount + ", L&RI=" + mWriteLocationAndRadioInformationCount + ", CN=" + mWriteCityNameCount);
                    // Nothing past this point happens until every DST Watch State entry sent in
                    // requestWriteWfs has been acknowledged.
                    if (mWriteDstWatchStateCount < getDstWatchStateValueList(DstWatchStateValuesOnQW3599Multiple.this).size()) {
                        return;
                    }
                    //DstSetting Read/Write
                    if (mReadDstSetting == false) {
                        // DstSetting Read
                        RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter param =
                                new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();

                        // Two entries with the same id ask for two DST Settings. Each reply is
                        // appended by onReadDstSetting until the list holds two.
                        param.add((byte) 30);
                        param.add((byte) 30);
                        // Set before readRequest, so a callback that re-enters this method cannot
                        // issue a second read.
                        mReadDstSetting = true;
                        multipleAllFeaturesServer.readRequest(param);
                        return;
                    } else if (getDstSettingValueList(   DstWatchStateValuesOnQW3599Multiple.this).size() >= 2) {
                        //DstSetting Read済
                        if (mWriteDstSetting == false) {
                            // DstSetting Write
                            // Location & Radio Info Write
                            byte[] dstSetting1       = (byte[]) getDstSettingValueList(   DstWatchStateValuesOnQW3599Multiple.this).get(0);
                            byte[] dstSetting2       = (byte[]) getDstSettingValueList(   DstWatchStateValuesOnQW3599Multiple.this).get(1);
                            byte[] locationRadioInfo1= (byte[]) getLocationAndRadioInformationValueList(DstWatchStateValuesOnQW3599Multiple.this).get(0);
                            byte[] locationRadioInfo2= (byte[]) getLocationAndRadioInformationValueList(DstWatchStateValuesOnQW3599Multiple.this).get(1);
                            RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter param = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                    .add((byte) 30, dstSetting1)
                                    .add((byte) 30, dstSetting2)
                                    .add((byte) 36, locationRadioInfo1)
                                    .add((byte) 36, locationRadioInfo2);
                            mWriteDstSetting = true;
                            multipleAllFeaturesServer.writeRequest(param);
                            return;
                        } else if (mWriteDstSettingCount >= getDstSettingValueList(   DstWatchStateValuesOnQW3599Multiple.this).size() ||
                                mWriteLocationAndRadioInformationCount >= getLocationAndRadioInformationValueList(DstWatchStateValuesOnQW3599Multiple.this).size()) {
                            //DstSetting、Location&Radio Info Write済
                            if (mReadCityName == false) {
                                // City Name
                                RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter param =
                                        new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();

                                // The four City Names are requested in this order. The list is
                                // filled in the order the replies arrive, and the write below
                                // sends it back in that same list order.
                                param.add((byte) 31, (byte) 0);
                                param.add((byte) 31, (byte) 6);
                                param.add((byte) 31, (byte) 1);
                                param.add((byte) 31, (byte) 7);

                                mReadCityName = true;
                                multipleAllFeaturesServer.readRequest(param);
                                return;
                            } else if (getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).size() >= 4) {
                                //CityName Read済
                                if (mWriteCityName == false) {
                                    // CityName Write
                                    byte[] cityName1 = (byte[]) getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).get(0);
                                    byte[] cityName2 = (byte[]) getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).get(1);
                                    byte[] cityName3 = (byte[]) getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).get(2);
                                    byte[] cityName4 = (byte[]) getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).get(3);
                                    RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter param =
                                            new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                                                    .add((byte) 31, cityName1)
                                                    .add((byte) 31, cityName2)
                                                    .add((byte) 31, cityName3)
                                                    .add((byte) 31, cityName4);
                                    mWriteCityName = true;
                                    multipleAllFeaturesServer.writeRequest(param);
                                    return;
                                } else if (mWriteCityNameCount >= getCityNameValueList(DstWatchStateValuesOnQW3599Multiple.this).size()) {
                                    finish(0);
                                    return;
                                }
                            }
                        }
                    }
                }
            };

            // Registered before the first write is sent, so the acknowledgements of that write
            // have a listener to reach.
            casioWatchFeaturesService.addListener(listener);

            RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter param = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter();
            // All DST Watch State values go out in one request. onWriteDstWatchState expects one
            // acknowledgement per entry and compares its count with this list's size.
            for (byte[] value : mDstWatchStateValueList) {
                param.add((byte) 29, value);
            }
            multipleAllFeaturesServer.writeRequest(param);
        }

        public abstract static class RemoteWatchFeatureServiceListenerInner extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

            /**
             * The private constructor limits subclasses to code inside DstWatchStateValuesCreator.
             */
            private RemoteWatchFeatureServiceListenerInner() {}

            public abstract void nextStepIfNeeded();
        }

        /**
         * Gets the City Name Value list.
         *
         * @return The City Name Value list.
         */
        public static List getCityNameValueList(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.mCityNameValueList;
        }

        /**
         * Gets the DST Setting Value list.
         *
         * @return The DST Setting Value list.
         */
        public static List getDstSettingValueList(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.mDstSettingValueList;
        }

        /**
         * Gets the DST Watch State Value list.
         *
         * @return The DST Watch State Value list.
         */
        public static List getDstWatchStateValueList(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.mDstWatchStateValueList;
        }

        /**
         * Gets the Location and Radio Information Value list.
         *
         * @return The Location and Radio Information Value list.
         */
        public static List getLocationAndRadioInformationValueList(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.mLocationAndRadioInformationValueList;
        }

        /**
         * Returned as a raw type, so callers receive no generic check on the listener's value
         * type.
         */
        public static OnReadDstSettingsListenerBase getReadDstSettingsListener(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.mReadDstSettingsListener;
        }

        public static DstWatchStateSettings getSettings(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.mSettings;
        }

        public static void appendCityNameValue(DstWatchStateValuesOnQW3599Multiple aInstance, byte[] aValue) {
            aInstance.addCityNameValue(aValue);
        }

        public static void appendDstSettingValue(DstWatchStateValuesOnQW3599Multiple aInstance, byte[] aValue) {
            aInstance.addDstSettingValue(aValue);
        }

        public static void appendLocationAndRadioInformationValue(DstWatchStateValuesOnQW3599Multiple aInstance, byte[] aValue) {
            aInstance.addLocationAndRadioInformationValue(aValue);
        }

        /**
         * Clears only the City Name list. The counters and flags of a running requestWriteWfs
         * sequence are not reset.
         */
        public static void resetCityNameValues(DstWatchStateValuesOnQW3599Multiple aInstance) {
            aInstance.clearCityNameValue();
        }

        public static void resetDstSettingValues(DstWatchStateValuesOnQW3599Multiple aInstance) {
            aInstance.clearDstSettingValue();
        }

        public static void resetLocationAndRadioInformationValues(DstWatchStateValuesOnQW3599Multiple aInstance) {
            aInstance.clearLocationAndRadioInformationValue();
        }

        public static void dumpValues(DstWatchStateValuesOnQW3599Multiple aInstance) {
            aInstance.dump();
        }

        public static boolean isWfsDstStateOnQW3599(DstWatchStateValuesOnQW3599Multiple aInstance) {
            return aInstance.isDstStateWTDstOn();
        }

    }

    public interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        void onCreate(byte[] aValue);
    }

    /**
     * The single-argument onLoad is final and always forwards with aExFlag false. Subclasses
     * implement only the two-argument form. The private constructor keeps subclasses inside
     * DstWatchStateValuesCreator.
     */
    public abstract static class ExOnGpsLoadListener implements GpsClient.IOnGpsLoadListener {

        @Override
        public final void onLoad(Location location) {
            onLoad(location, false);
        }

        private ExOnGpsLoadListener() {}

        public abstract void onLoad(Location aLocation, boolean aExFlag);
    }

    public abstract static class DstWatchStateValues {
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract boolean isDstStateHTAuto();

        public abstract boolean isDstStateHTDstOn();

        public abstract void requestWriteWfs(ConnectWatchClient aConnectWatchClient, IOnWriteDstWatchStateValuesListener aListener);
    }

    public interface IOnWriteDstWatchStateValuesListener {
        void onWriteDstWatchStateValues(int aStatus);
    }

    public interface IOnReadDstWatchStateValuesListener {
        void onReadDstWatchStateValues(int aStatus);
    }

}
