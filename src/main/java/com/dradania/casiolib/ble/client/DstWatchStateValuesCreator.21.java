package com.dradania.casiolib.ble.client;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DstWatchStateValuesCreator {

    public interface IOnReadDstWatchStateValuesListener {

        void onReadDstWatchStateValues(int status);
    }

    /**
     * Helper class to read the DST watch state and the location and radio information values on QW3599.
     */
    public static final class DstWatchStateValuesReaderOnQW3599 extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {

        private final ConnectWatchClient mConnectWatchClient;

        private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

        private final List<byte[]> mDstWatchStateValueList;

        private final List<byte[]> mLocationAndRadioInformationValueList;

        private IOnReadDstWatchStateValuesListener mListener = null;

        public DstWatchStateValuesReaderOnQW3599(final ConnectWatchClient connectWatchClient) {
            mConnectWatchClient = connectWatchClient;
            mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();
            mDstWatchStateValueList = new CopyOnWriteArrayList<>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<>();
        }

        /**
         * Returns the live list, not a copy.
         */
        public static List getDstWatchStateValueList(DstWatchStateValuesReaderOnQW3599 reader) {
            return reader.mDstWatchStateValueList;
        }

        public static List getLocationAndRadioInformationValueList(DstWatchStateValuesReaderOnQW3599 reader) {
            return reader.mLocationAndRadioInformationValueList;
        }

        // Notifies once one DST watch state value and two location and radio information values arrived, or at once on error.
        private void notifyOnReadIfNeeded(int status) {
            if (0 == status) {
                // Counts must match exactly, so a further successful value after completion never
                // notifies again.
                if (1 != mDstWatchStateValueList.size() || 2 != mLocationAndRadioInformationValueList.size()) {
                    return;
                }
                // Unregister before notifying so no further callbacks reach this reader.
                mWatchFeaturesService.removeListener(this);
                mListener.onReadDstWatchStateValues(status);
            } else {
                mWatchFeaturesService.removeListener(this);
                mListener.onReadDstWatchStateValues(status);
            }
        }

        @Override
        public void onReadDstWatchState(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.onReadDstWatchState() status=" + status + ", value=" + CasioLibUtil.toHexString(value));
            // A failed read stores nothing, and the error status is passed straight on.
            if (0 == status) {
                // The copy keeps the stored value apart from the caller's array; a null value is
                // stored as an empty array so it still counts towards completion.
                mDstWatchStateValueList.add(null != value ? Arrays.copyOf(value, value.length) : new byte[]{});
            }
            notifyOnReadIfNeeded(status);
        }

        @Override
        public void onReadLocationAndRadioInformation(int status, byte[] value) {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599.onReadLocationAndRadioInformation() status=" + status + ", value=" + CasioLibUtil.toHexString(value));
            if (0 == status) {
                mLocationAndRadioInformationValueList.add(null != value ? Arrays.copyOf(value, value.length) : new byte[]{});
            }
            notifyOnReadIfNeeded(status);
        }

        public void requestReadWfs(final IOnReadDstWatchStateValuesListener listener) {
            if (null != mListener) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599 already read request.");
                // Refusals go to the new listener, leaving the pending one untouched.
                listener.onReadDstWatchStateValues(6);
                return;
            }
            if (null == mWatchFeaturesService) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599 WatchFeaturesService is null.");
                listener.onReadDstWatchStateValues(6);
                return;
            }
            final RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesServer = mConnectWatchClient.getCasioMultipleAllFeaturesServer();
            if (null == multipleAllFeaturesServer) {
                Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValuesReaderOnQW3599 Multiple all features server is null.");
                listener.onReadDstWatchStateValues(6);
                return;
            }
            // The listener is set and registered before the request goes out, so no reply can
            // arrive unheard; a non-null mListener refuses any later request.
            mListener = listener;
            mWatchFeaturesService.addListener(this);
            // notifyOnReadIfNeeded waits for one DST watch state value and two location and radio
            // information values, so its counts must stay in step with the reads added here.
            multipleAllFeaturesServer.readRequest(new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
                            .add((byte) 29)
                            .add((byte) 36)
                            .add((byte) 36, (byte) 1)
            );
        }
    }
}
