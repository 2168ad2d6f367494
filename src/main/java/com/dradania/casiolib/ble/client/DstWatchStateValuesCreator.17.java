package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is helper class of DstWatchStateValues's related classes.
 */
public class DstWatchStateValuesCreator {

    // ==============================================================================================
    // Class(es) / Interface(s)
    // ==============================================================================================
    /**
     * This interface is listener interface about write processing of
     * DstWatchStateValues to watch.
     */
    public interface IOnWriteDstWatchStateValuesListener {

        /**
         * Called when has write DstWatchStateValues to watch.
         *
         * @param result
         *            the write result.
         */
        void onWriteDstWatchStateValues(int result);
    }

    /**
     * 'DST Watch State' value container class.
     */
    public abstract static class DstWatchStateValues {

        // ==========================================================================================
        // Field(s)
        // ==========================================================================================
        /**
         * Index of the Home Time watch.
         */
        protected static final int WATCH_NO_HT = 0x00;

        /**
         * Index of the World Time watch.
         */
        protected static final int WATCH_NO_WT = 0x01;

        // ==========================================================================================
        // Method(s)
        // ==========================================================================================
        /**
         * Check DST State at Home Time out of this watch state values.
         *
         * @return this DST state is AUTO ? {@code true} or {@code false}.
         */
        public abstract boolean isDstStateHTAuto();

        /**
         * Check DST State at Home Time out of this watch state values.
         *
         * @return this DST state is {@code DST ON} ? {@code true} or {@code false}.
         */
        public abstract boolean isDstStateHTDstOn();

        /**
         * Requests write DST watch state to watch.
         *
         * @param client
         *            connect watch client that communicates with a
         *            function part.
         * @param listener
         *            listener that notifies result.
         */
        public abstract void requestWriteWfs(ConnectWatchClient client,
                IOnWriteDstWatchStateValuesListener listener);
    }

    /**
     * 'DST Watch State' value container class for product with 5 world time cities.
     */
    public static final class DstWatchStateValuesOnWT5City extends
            DstWatchStateValues {

        // ==========================================================================================
        // Constructor and etc.
        // ==========================================================================================
        /**
         * Creates DstWatchStateValuesOnWT5City Object.
         *
         * @param watchState
         *            value of DST Watch State.
         * @param settings
         *            settings for DST watch state.
         * @param listener
         *            read DST settings listener.
         */
        private DstWatchStateValuesOnWT5City(final byte[] watchState, final DstWatchStateSettings settings,
                final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City> listener) {

            // mDstWatchStateValueList is created by its field initializer, which runs before this
            // constructor body, so the add here sees a ready list. The other three lists are final
            // and get their only assignment below, so every instance starts with exactly one DST
            // Watch State record and empty setting, city name and location lists.
            mDstWatchStateValueList.add(watchState);
            // CopyOnWriteArrayList lets the lookups iterate a snapshot while a BLE callback
            // appends to the list, without a ConcurrentModificationException.
            mDstSettingValueList = new CopyOnWriteArrayList<>();
            mCityNameValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();

            mSettings = settings;
            mReadDstSettingsListener = listener;
        }

        // ==========================================================================================
        // Field(s)
        // ==========================================================================================
        /** Index of World Time 1. */
        protected static final int WATCH_NO_WT1 = 1;

        /** Index of World Time 2. */
        protected static final int WATCH_NO_WT2 = 2;

        /** Index of World Time 3. */
        protected static final int WATCH_NO_WT3 = 3;

        /** Index of World Time 4. */
        protected static final int WATCH_NO_WT4 = 4;

        /** Index of World Time 5. */
        protected static final int WATCH_NO_WT5 = 5;

        /**
         * Values of "DST Watch State" ( multiple ).
         */
        private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<>();

        /**
         * Values of "DST Setting" ( multiple ).
         */
        private final List<byte[]> mDstSettingValueList;

        /**
         * Values of "City Name" ( multiple ).
         */
        private final List<byte[]> mCityNameValueList;

        /**
         * Values of "Location & Radio Information" ( multiple ).
         */
        private final List<byte[]> mLocationAndRadioInformationValueList;

        /** DST Watch State's Settings. */
        private final DstWatchStateSettings mSettings;

        /** Listener about reading DST Settings. */
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City> mReadDstSettingsListener;

        // ==========================================================================================
        // Method(s)
        // ==========================================================================================
        @Override
        public boolean isDstStateHTAuto() {

            // Only the first slot of each record (position 0) is compared with WATCH_NO_HT here; a
            // record carrying Home Time in its second slot is not consulted. The first matching
            // record wins.
            for (byte[] watchState : mDstWatchStateValueList) {
                if (WATCH_NO_HT == readDstWatchStateWatchNo(watchState, 0)) {
                    return isDstStateAuto(watchState, 2, mSettings.mUseAutoRep);
                }
            }
            // With no record holding Home Time in the first slot, DST state is reported as AUTO.
            return true;
        }

        @Override
        public boolean isDstStateHTDstOn() {
            // Unlike isDstStateHTAuto, this lookup matches Home Time in either slot of a record.
            return isDstStateDstOn(WATCH_NO_HT);
        }

        /**
         * Check {@code DST ON} for Watch No out of this watch state values.
         *
         * @param watchNo
         *            watch no of the "Watch No".
         *            (Usually, indicates this for the use of
         *            {@link #WATCH_NO_HT} or {@link #WATCH_NO_WT1}.)
         *
         * @return this DST state is {@code DST ON} ? {@code true} or {@code false}.
         *         Return {@code false} if this this watch state values has
         *         unknown DST State value for giving watch no.
         */
        public boolean isDstStateDstOn(final int watchNo) {

            // Each record has two slots. Slot 0 pairs with DST state at position 2 and city no at
            // position 4; slot 1 pairs with position 3 and position 6. Records are scanned in
            // insertion order and, within a record, slot 0 is tried before slot 1, so the first
            // hit decides the result.
            for (byte[] watchState : mDstWatchStateValueList) {
                if (watchNo == readDstWatchStateWatchNo(watchState, 0)) {
                    return isDstStateDstOn2(watchState, 2);
                } else if (watchNo == readDstWatchStateWatchNo(watchState, 1)) {
                    return isDstStateDstOn2(watchState, 3);
                }
            }
            // No record carries this watch no, including the case of an empty list.
            return false;
        }

        /**
         * Return {@code City No} for Watch No( Index ) out of this watch state values.
         *
         * @param watchNo
         *            watch no of the "Watch No"( index ).
         *            (Usually, indicates this for the use of
         *            {@link #WATCH_NO_HT} or {@link #WATCH_NO_WT1}.)
         *
         * @return value of {@code City No}.
         *         return {@code -1} if this watch state values has
         *         unknown value for giving watch no.
         */
        public int getCityNo(final int watchNo) {
            // Same slot pairing and first-hit order as isDstStateDstOn: slot 0 gives the city no
            // at position 4, slot 1 the city no at position 6.
            for (byte[] watchState : mDstWatchStateValueList) {
                if (watchNo == readDstWatchStateWatchNo(watchState, 0)) {
                    return readDstWatchStateCityNo(watchState, 4);
                } else if (watchNo == readDstWatchStateWatchNo(watchState, 1)) {
                    return readDstWatchStateCityNo(watchState, 6);
                }
            }
            // -1 is returned when no record carries this watch no, so callers must test for it
            // before using the value as a city no.
            return -1;
        }

        @Override
        public void requestWriteWfs(
            final ConnectWatchClient client,
            final IOnWriteDstWatchStateValuesListener listener) {

            Log.d(Log.Tag.BLUETOOTH,
                    "DstWatchStateValuesOnWT5City.requestWriteWfs()");

            RemoteCasioWatchFeaturesService watchFeaturesService = client.getCasioWatchFeaturesService();
            // Without the service, the listener is notified at once with 6, and nothing is
            // registered or requested. The listener is called directly here and in the callback,
            // so it must not be null.
            if (null == watchFeaturesService) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");

                // notify failed receive
                listener.onWriteDstWatchStateValues(6);
                return;
            }

            /*
             *  request read DST Watch State from the watch
             */
            IRemoteCasioWatchFeaturesEventListener eventListener = new IRemoteCasioWatchFeaturesEventListenerBase(
                    watchFeaturesService) {

                // One-shot callback: it unregisters itself on the first DST Watch State read
                // result, so a later read on the same service does not reach this listener.
                @Override
                public void onReadCasioDstWatchState(
                    final byte[] watchState,
                    final int status) {

                    Log.d(Log.Tag.BLUETOOTH,
                            "DstWatchStateValuesOnWT5City"
                            + " - IRemoteCasioWatchFeaturesEventListener.onReadCasioDstWatchState()");

                    // unregister this listener
                    watchFeaturesService.removeListener(this);

                    // On a failed read nothing is stored; the listener was already removed, so no
                    // further result arrives for this request.
                    if (BluetoothGatt.GATT_SUCCESS != status) {
                        Log.d(Log.Tag.BLUETOOTH, "failed to issue a read request");
                        // notify failed receive
                        listener.onWriteDstWatchStateValues(IOnWriteManagerWatchStateListener.ERROR_WRITING_FAILED_ISSUE);
                        return;
                    }

                    // keep the read DST Watch State
                    addDstWatchStateValue(watchState);

                    // notify success completion
                    listener.onWriteDstWatchStateValues(IOnWriteManagerWatchStateListener.SUCCESS_COMPLETION);
                }
            };

            // add listener
            watchFeaturesService.addListener(eventListener);

            // request read DST Watch State
            watchFeaturesService.readCasioDstWatchState();
        }

        // ------------------------------------------------------------------------------------
        // (for internal use of this class)
        // ------------------------------------------------------------------------------------
        /**
         * Add value of City Name.
         *
         * @param values
         *            value of City Name.
         */
        private void addCityNameValue(final byte[] values) {
            mCityNameValueList.add(values);
        }

        /**
         * Add value of DST Settings.
         *
         * @param values
         *            value of DST Settings.
         */
        private void addDstSettingValue(final byte[] values) {
            mDstSettingValueList.add(values);
        }

        /**
         * Add value of DST Watch State
         *
         * @param values
         *            value of DST Watch State.
         */
        private void addDstWatchStateValue(final byte[] values) {
            // Records are appended, never replaced. Because lookups stop at the first match, an
            // appended record only affects results for watch nos that earlier records do not
            // carry.
            mDstWatchStateValueList.add(values);
        }

        /**
         * Add value of Location & Radio Information.
         *
         * @param values
         *            value of Location & Radio Information.
         */
        private void addLocationAndRadioInformationValue(final byte[] values) {
            mLocationAndRadioInformationValueList.add(values);
        }

        /**
         * Clear value of City Name.
         */
        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        /**
         * Clear value of DST Settings.
         */
        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        /**
         * Clear value of DST Watch State
         */
        private void clearDstWatchStateValue() {
            mDstWatchStateValueList.clear();
        }

        /**
         * Clear value of Location & Radio Information.
         */
        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        /**
         * Dump this State
         */
        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for 5 wt city ---");

            Log.Tag tag = Log.Tag.BLUETOOTH;

            // dump watch state array
            for (byte[] watchState : mDstWatchStateValueList) {
                Log.d(tag, "   DST Watch State: " + CasioLibUtil.toHexString(watchState));
            }

            // Settings and city names are logged pairwise by index. City names are logged only
            // when both lists have the same size, which keeps mCityNameValueList.get(index) inside
            // its bounds.
            final int length = mDstSettingValueList.size();
            for (int index = 0; index < length; index++) {

                // dump settings array
                Log.d(tag, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(index)));

                // dump city names array
                if (mCityNameValueList.size() == length) {
                    Log.d(tag, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(index)));
                }
            }

            // dump location & radio information array
            for (byte[] information : mLocationAndRadioInformationValueList) {
                Log.d(tag, "   Location & Radio Info: " + CasioLibUtil.toHexString(information));
            }

        }

        /**
         * Get byte value of 'Next Watch No' that to write watch condition.
         *
         * @return Next No, or {@code -1} if {@code stateListSize} is out of range
         */
        private byte getNextWatchNoFromListSize(final int stateListSize) {
            // The accepted range is 0 to 5, matching the five World Time indexes. Inside it, the
            // size is returned unchanged as a byte (for example, 3 gives 3); 6 or a negative size
            // gives -1.
            if ((stateListSize < 0) || (stateListSize > 5)) {
                return -1;
            }

            return (byte) stateListSize;
        }
    }

    /**
     * 'DST Watch State' value container class for product with 2 world time cities.
     */
    public static final class DstWatchStateValuesOnWT2City extends DstWatchStateValues {

        // ==========================================================================================
        // Constructor and etc.
        // ==========================================================================================
        /**
         * Creates DstWatchStateValuesOnWT2City Object.
         *
         * @param watchState
         *            value of DST Watch State.
         * @param settings
         *            settings for DST watch state.
         * @param listener
         *            read DST settings listener.
         */
        private DstWatchStateValuesOnWT2City(
            final byte[] watchState,
            final DstWatchStateSettings settings,
            final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City> listener) {

            // As in the 5-city class, the field initializer has created mDstWatchStateValueList
            // before this line runs, and the instance starts with one record.
            mDstWatchStateValueList.add(watchState);
            mDstSettingValueList = new CopyOnWriteArrayList<>();
            mCityNameValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();

            mSettings = settings;
            mReadDstSettingsListener = listener;
        }

        // ==========================================================================================
        // Field(s)
        // ==========================================================================================
        /**
         * Values of "DST Watch State" ( multiple ).
         */
        private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<>();

        /**
         * Values of "DST Setting" ( multiple ).
         */
        private final List<byte[]> mDstSettingValueList;

        /**
         * Values of "City Name" ( multiple ).
         */
        private final List<byte[]> mCityNameValueList;

        /**
         * Values of "Location & Radio Information" ( multiple ).
         */
        private final List<byte[]> mLocationAndRadioInformationValueList;

        /**
         * DST Watch State's Settings.
         */
        private final DstWatchStateSettings mSettings;

        /**
         * Listener about reading DST Settings.
         */
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT2City> mReadDstSettingsListener;

        /**
         * Index of World Time 1.
         */
        protected static final int WATCH_NO_WT1 = 0x01;

        /**
         * Index of World Time 2.
         */
        protected static final int WATCH_NO_WT2 = 0x02;

        /**
         * Index of the Home Time three letter code.
         */
        protected static final int WATCH_NO_HT_THREE_LETTER_CODE = 0x06;

        /**
         * Index of the World Time 1 three letter code.
         */
        protected static final int WATCH_NO_WT1_THREE_LETTER_CODE = 0x07;

        /**
         * Index of the World Time 2 three letter code.
         */
        protected static final int WATCH_NO_WT2_THREE_LETTER_CODE = 0x08;

        // ==========================================================================================
        // Method(s)
        // ==========================================================================================
        @Override
        public boolean isDstStateHTAuto() {

            for (byte[] watchState : mDstWatchStateValueList) {
                if (WATCH_NO_HT == readDstWatchStateWatchNo(watchState, 0)) {
                    // Only slot 0 is checked for Home Time; with no match, true (AUTO) is
                    // returned.
                    return isDstStateAuto(watchState, 2, mSettings.mUseAutoRep);
                }
            }
            return true;
        }

        @Override
        public boolean isDstStateHTDstOn() {
            // This matches Home Time in either slot, unlike isDstStateHTAuto.
            return isDstStateDstOn(WATCH_NO_HT);
        }

        @Override
        public void requestWriteWfs(
            final ConnectWatchClient client,
            final IOnWriteDstWatchStateValuesListener listener) {

            Log.d(Log.Tag.BLUETOOTH,
                    "DstWatchStateValuesOnWT2City.requestWriteWfs()");

            RemoteCasioWatchFeaturesService watchFeaturesService = client.getCasioWatchFeaturesService();
            // A missing service is reported to the listener with 6 and returns before anything is
            // registered.
            if (null == watchFeaturesService) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");

                // notify failed receive
                listener.onWriteDstWatchStateValues(6);
                return;
            }

            /*
             *  request read DST Watch State from the watch
             */
            IRemoteCasioWatchFeaturesEventListener eventListener
                    = new IRemoteCasioWatchFeaturesEventListenerBase(watchFeaturesService) {

                // The callback removes itself on its first read result, so it handles exactly one
                // response.
                @Override
                public void onReadCasioDstWatchState(
                    final byte[] watchState,
                    final int status) {

                    Log.d(Log.Tag.BLUETOOTH,
                            "DstWatchStateValuesOnWT2City - IRemoteCasioWatchFeaturesEventListener.onReadCasioDstWatchState()");

                    // unregister this listener
                    watchFeaturesService.removeListener(this);

                    // On failure nothing is stored and the error is reported once.
                    if (BluetoothGatt.GATT_SUCCESS != status) {
                        Log.d(Log.Tag.BLUETOOTH, "failed to issue a read request");
                        // notify failed issue
                        listener.onWriteDstWatchStateValues(IOnWriteManagerWatchStateListener.ERROR_WRITING_FAILED_ISSUE);
                        return;
                    }

                    // keep the read DST Watch State
                    addDstWatchStateValue(watchState);

                    // notify success completion
                    listener.onWriteDstWatchStateValues(IOnWriteManagerWatchStateListener.SUCCESS_COMPLETION);
                }
            };

            // add listener
            watchFeaturesService.addListener(eventListener);

            // request read DST Watch State
            watchFeaturesService.readCasioDstWatchState();
        }

        /**
         * Check {@code DST ON} for Watch No( Index ) out of this watch state values.
         *
         * @param watchNo
         *            watch no of the "Watch No"( index ).
         *            (Usually, indicates this for the use of
         *            {@link #WATCH_NO_HT} or {@link #WATCH_NO_WT1}.)
         *
         * @return this DST state is {@code DST ON} ? {@code true} or {@code false}.
         *         Return {@code false} if this this watch state values has
         *         unknown DST State value for giving watch no.
         */
        public boolean isDstStateDstOn(final int watchNo) {

            // Records are scanned in insertion order, slot 0 before slot 1. Slot 0 pairs with DST
            // state at position 2 and slot 1 with position 3. false is returned when no record
            // carries the watch no.
            for (byte[] watchState : mDstWatchStateValueList) {
                if (watchNo == readDstWatchStateWatchNo(watchState, 0)) {
                    return isDstStateDstOn2(watchState, 2);
                } else if (watchNo == readDstWatchStateWatchNo(watchState, 1)) {
                    return isDstStateDstOn2(watchState, 3);
                }
            }
            return false;
        }

        /**
         * Return {@code City No} for Watch No( Index ) out of this watch state values.
         *
         * @param watchNo
         *            watch no of the "Watch No"( index ).
         *            (Usually, indicates this for the use of
         *            {@link #WATCH_NO_HT} or {@link #WATCH_NO_WT1}.)
         *
         * @return value of {@code City No}.
         *         return {@code -1} if this watch state values has
         *         unknown value for giving watch no.
         */
        public int getCityNo(final int watchNo) {
            // Slot 0 gives the city no at position 4 and slot 1 at position 6; -1 means no record
            // carries the watch no.
            for (byte[] watchState : mDstWatchStateValueList) {
                if (watchNo == readDstWatchStateWatchNo(watchState, 0)) {
                    return readDstWatchStateCityNo(watchState, 4);
                } else if (watchNo == readDstWatchStateWatchNo(watchState, 1)) {
                    return readDstWatchStateCityNo(watchState, 6);
                }
            }
            return -1;
        }

        // ------------------------------------------------------------------------------------
        // (for internal use of this class)
        // ------------------------------------------------------------------------------------
        /**
         * Add value of City Name.
         *
         * @param values
         *            value of City Name.
         */
        private void addCityNameValue(final byte[] values) {
            mCityNameValueList.add(values);
        }

        /**
         * Add value of DST Settings.
         *
         * @param values
         *            value of DST Settings.
         */
        private void addDstSettingValue(final byte[] values) {
            mDstSettingValueList.add(values);
        }

        /**
         * Add value of DST Watch State
         *
         * @param values
         *            value of DST Watch State.
         */
        private void addDstWatchStateValue(final byte[] values) {
            // Records are appended; earlier records keep precedence in the lookups.
            mDstWatchStateValueList.add(values);
        }

        /**
         * Add value of Location & Radio Information.
         *
         * @param values
         *            value of Location & Radio Information.
         */
        private void addLocationAndRadioInformationValue(final byte[] values) {
            mLocationAndRadioInformationValueList.add(values);
        }

        /**
         * Clear value of City Name.
         */
        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        /**
         * Clear value of DST Settings.
         */
        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        /**
         * Clear value of DST Watch State
         */
        private void clearDstWatchStateValue() {
            mDstWatchStateValueList.clear();
        }

        /**
         * Clear value of Location & Radio Information.
         */
        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        /**
         * Dump this State
         */
        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for 2 wt city ---");

            Log.Tag tag = Log.Tag.BLUETOOTH;

            // dump watch state array
            for (byte[] watchState : mDstWatchStateValueList) {
                // Unlike the 5-city dump, each list is logged independently, so lists of different
                // sizes are all printed in full.
                Log.d(tag, "   DST Watch State: " + CasioLibUtil.toHexString(watchState));
            }

            // dump settings array
            for (byte[] values : mDstSettingValueList) {
                Log.d(tag, "   DST Setting: " + CasioLibUtil.toHexString(values));
            }

            // dump location & radio information array
            for (byte[] information : mLocationAndRadioInformationValueList) {
                Log.d(tag, "   Location & Radio Info: " + CasioLibUtil.toHexString(information));
            }

            // dump city names array
            for (byte[] name : mCityNameValueList) {
                Log.d(tag, "   City Name  : " + CasioLibUtil.toHexString(name));
            }

        }

        /**
         * Get byte value of 'Next Watch No' that to write watch condition.
         *
         * @return the 'Next Watch No' to be written, or {@code -1} if {@code stateListSize} is out of range
         */
        private byte getNextWatchNoFromListSize(final int stateListSize) {
            // The accepted range is 0 to 2, matching the two World Time indexes. For example, 2
            // gives 2, while 3 or a negative size gives -1.
            if ((stateListSize < 0) || (stateListSize > 2)) {
                return -1;
            }

            return (byte) stateListSize;
        }
    }
}
