/*
 * Bundles requests for several watch feature classes into one characteristic write when the link
 * allows it, and otherwise falls back to one request per class through the connection's
 * all-features server. A listener registered on the watch features service records two things: the
 * MTU reported by a watch condition read, and whether the notification descriptor write succeeded.
 * Together with the device type, these decide isEnableMultiple. Packed notifications and write
 * confirmations are parsed back into per-class entries and forwarded one at a time to the
 * all-features server. MultipleRequestParameter builds and parses the packed byte layouts, and
 * close detaches the listener added in the constructor.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 「CASIO各機能」のMultipleサーバー
 */
public class RemoteCasioMultipleAllFeaturesServer implements ICasioLibServer
{
    /**
     * Multiple mode needs the MTU reported by the watch to be at least this many bytes; the check
     * uses >=, so exactly 185 qualifies.
     */
    private static final int ENABLE_MULTIPLE_MTU_SIZE = 185; // Multipleが有効になる最低MTUサイズ

    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /**
     * Volatile so a value set from a listener callback is visible to isEnableMultiple callers on
     * other threads; it stays -1 until a successful watch condition read, which keeps multiple
     * mode off.
     */
    private volatile int mMtuSize = -1;

    /**
     * Set only from the descriptor write result; a failed write resets it to false, so a later
     * failure turns multiple mode off again.
     */
    private volatile boolean mCCCDEnabled = false;

    private RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase()
    {
        // WATCH CONDITIONの読み込み結果からMTUサイズを取得
        @Override
        public void onReadWatchCondition(final int status, final byte[] value)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // A failed read leaves the previously stored MTU in place.
                final int mtuSize = RemoteCasioWatchFeaturesService.getWatchConditionMtuSize(value);
                Log.d(Log.Tag.BLUETOOTH, "RemoteCasioMultipleAllFeaturesServer - onReadWatchCondition() MTU size=" + mtuSize);
                setMtuSize(mtuSize);
            }
        }

        @Override
        public void onWriteMultipleAllFeaturesCcc(final int status)
        {
            setCccdEnabled(status == BluetoothGatt.GATT_SUCCESS);

            if(isCccdEnabled())
            {
                Log.d(Log.Tag.BLUETOOTH, "RemoteCasioMultipleAllFeaturesServer - onWriteMultipleAllFeaturesCcc() success");
            }
            else
            {
                Log.w(Log.Tag.BLUETOOTH, "RemoteCasioMultipleAllFeaturesServer - onWriteMultipleAllFeaturesCcc() failed. status=" + status);
            }
        }

        @Override
        public void onChangedMultipleAllFeatures(byte[] value)
        {
            Log.d(Log.Tag.BLUETOOTH, "onChangedMultipleAllFeatures() value=" + CasioLibUtil.toHexString(value));
            // A notification carries a packed response for several classes; each entry is
            // forwarded as a read result with its own per-entry status.
            dispatchReadResult(value);

        }

        @Override
        public void onWriteMultipleAllFeatures(final int status, final byte[] value)
        {
            // The value is parsed with the same layout that createFromWriteValue expects, so every
            // class in the written packet gets a write result carrying the one GATT status.
            dispatchWriteResult(status, value);
        }

        @Override
        public void onWriteMultipleReadRequestForAllFeatures(int status)
        {
            // Only failures are logged and nothing is forwarded from here, so callers get no
            // per-class result for a failed read request.
            if(status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.w(Log.Tag.BLUETOOTH, "RemoteCasioMultipleAllFeaturesServer - onWriteReadRequestForAllFeatures() status="
                        + status);
            }
        }
    };

    public RemoteCasioMultipleAllFeaturesServer(ConnectWatchClient connectWatchClient)
    {
        mConnectWatchClient = connectWatchClient;
        // The service may be null; then no listener is registered, the MTU and CCCD flags keep
        // their initial values, and isEnableMultiple stays false.
        mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();

        if(mWatchFeaturesService != null)
        {
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
    }

    private void dispatchReadResult(final byte[] value)
    {
        notifyReadResult(value);
    }

    private void dispatchWriteResult(final int status, final byte[] value)
    {
        notifyWriteResult(status, value);
    }

    private boolean isCccdEnabled()
    {
        return mCCCDEnabled;
    }

    private void setCccdEnabled(boolean cccdEnabled)
    {
        mCCCDEnabled = cccdEnabled;
    }

    private void setMtuSize(final int mtuSize)
    {
        mMtuSize = mtuSize;
    }

    private void notifyReadResult(byte[] value)
    {
        final RemoteCasioAllFeaturesServer server = mConnectWatchClient.getCasioAllFeaturesServer();

        if(server != null)
        {
            // Parses the length-prefixed layout: a count byte, then for each entry a two-byte
            // little-endian length, the class byte and the value.
            MultipleRequestParameter parameter = MultipleRequestParameter.createFromWriteValue(value);
            List<ClassValueInfo> classValueInfoList = MultipleRequestParameter.toClassValueInfoList(parameter);

            for(ClassValueInfo info : classValueInfoList)
            {
                // Entries whose class is -1 carry their own status and real class in their first
                // two value bytes, and ClassValueInfo unpacks them; the false flag marks this as a
                // read result.
                server.notifyReadWriteResult(
                        ClassValueInfo.getFeaturesClass(info),
                        ClassValueInfo.getStatusCode(info),
                        ClassValueInfo.getPayload(info),
                        false
                );
            }
        }
    }

    private void notifyWriteResult(final int status, final byte[] value)
    {
        final RemoteCasioAllFeaturesServer server = mConnectWatchClient.getCasioAllFeaturesServer();

        if(server != null)
        {
            MultipleRequestParameter parameter = MultipleRequestParameter.createFromWriteValue(value);
            List<ClassValueInfo> classValueInfoList = MultipleRequestParameter.toClassValueInfoList(parameter);

            for(ClassValueInfo info : classValueInfoList)
            {
                // Unlike reads, the per-entry status is ignored and the single GATT write status
                // is passed for every class, flagged true as a write.
                server.notifyReadWriteResult(
                        ClassValueInfo.getFeaturesClass(info),
                        status,
                        ClassValueInfo.getPayload(info),
                        true
                );
            }
        }
    }

    @Override
    public void close()
    {
        if(mWatchFeaturesService != null)
        {
            // After this, MTU, CCCD and notification callbacks no longer reach this object.
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType connectType, int interval)
    {

    }

    public boolean isEnableMultiple()
    {
        final CasioLibUtil.DeviceType deviceType = mConnectWatchClient.getDeviceType();
        // A null device type counts as not supporting multiple mode.
        final boolean isUseMultiple = (null != deviceType) && deviceType.isUseMultiple();

        // All three conditions must hold. For example, an MTU of 185 with a successful CCCD write
        // and a device type that allows multiple returns true, while an MTU of 23 returns false.
        return isCccdEnabled() && (mMtuSize >= ENABLE_MULTIPLE_MTU_SIZE) && isUseMultiple;
    }

    public void readRequest(MultipleRequestParameter parameter)
    {
        // The gate used here is the client's isEnableMultiple, not this object's method.
        if(mConnectWatchClient.isEnableMultiple())
        {
            // The read request packet has no length fields; see getReadRequestValue.
            mWatchFeaturesService.writeMultipleReadRequestForAllFeatures(
                    MultipleRequestParameter.toReadRequestValue(parameter));
        }
        else
        {
            final RemoteCasioAllFeaturesServer server = mConnectWatchClient.getCasioAllFeaturesServer();
            if(server != null)
            {
                // The fallback issues one read per class, in the order the classes were added,
                // passing the raw value bytes.
                List<ClassValueInfo> classValueInfoList = MultipleRequestParameter.toClassValueInfoList(parameter);

                for(ClassValueInfo info : classValueInfoList)
                {
                    server.readRequest(
                            ClassValueInfo.getFeaturesClass(info),
                            ClassValueInfo.getPayload(info)
                    );
                }
            }
        }
    }

    public void writeRequest(MultipleRequestParameter parameter)
    {
        if(mConnectWatchClient.isEnableMultiple())
        {
            // One write carries every class; its confirmation comes back through
            // onWriteMultipleAllFeatures.
            mWatchFeaturesService.writeMultipleAllFeatures(MultipleRequestParameter.toWriteRequestValue(parameter));
        }
        else
        {
            final RemoteCasioAllFeaturesServer server = mConnectWatchClient.getCasioAllFeaturesServer();
            if(server != null)
            {
                List<ClassValueInfo> classValueInfoList = MultipleRequestParameter.toClassValueInfoList(parameter);

                for(ClassValueInfo info : classValueInfoList)
                {
                    server.writeRequest(
                            ClassValueInfo.getFeaturesClass(info),
                            ClassValueInfo.getPayload(info)
                    );
                }
            }
        }
    }

    /**
     * Pairs a feature class byte with its value bytes. The array is kept by reference, so changing
     * it after add alters later encoding.
     */
    public static class ClassValueInfo
    {
        private final byte mClass;
        private final byte[] mValue;

        private ClassValueInfo(byte mClass, byte[] mValue)
        {
            this.mClass = mClass;
            this.mValue = mValue;
        }

        // クラスが-1の場合は、valueの2バイト目に実際のクラスが入る
        private byte getAllFeaturesClass()
        {
            if(mClass != -1)
            {
                return mClass;
            }
            else
            {
                if(mValue != null && mValue.length >= 2)
                {
                    return mValue[1];
                }
                return -1;
            }
        }

        /**
         * For a -1 entry, value[0] is read unsigned as the status. Entries with a real class
         * report success, and a -1 entry with fewer than two bytes reports
         * GATT_REQUEST_NOT_SUPPORTED.
         */
        private int getStatus()
        {
            if(mClass != -1)
            {
                return BluetoothGatt.GATT_SUCCESS;
            }
            else if(mValue != null && mValue.length >= 2)
            {
                return mValue[0] & 0xFF;
            }
            else
            {
                return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
            }
        }

        /**
         * A -1 entry yields no payload, because its first two bytes are status and class rather
         * than data.
         */
        private byte[] getValue()
        {
            if(mClass != -1)
            {
                return mValue;
            }
            return null;
        }

        private static byte getClassByte(final ClassValueInfo info)
        {
            return info.mClass;
        }

        private static byte[] getValueBytes(final ClassValueInfo info)
        {
            return info.mValue;
        }

        private static byte getFeaturesClass(final ClassValueInfo info)
        {
            return info.getAllFeaturesClass();
        }

        private static int getStatusCode(final ClassValueInfo info)
        {
            return info.getStatus();
        }

        private static byte[] getPayload(final ClassValueInfo info)
        {
            return info.getValue();
        }
    }

    public static class MultipleRequestParameter
    {
        /**
         * Insertion order sets the entry order in both packet layouts and in the fallback
         * requests.
         */
        private final List<ClassValueInfo> mClassValueInfoList = new ArrayList<>();

        /**
         * A null value is encoded as a single 0 byte in a read request and as no value bytes in a
         * write request.
         */
        public MultipleRequestParameter add(byte weaDmClass)
        {
            return add(weaDmClass, null);
        }

        /**
         * Wraps the single byte in a one-element array.
         */
        public MultipleRequestParameter add(byte weaDmClass, byte valueByte)
        {
            final byte[] valueBytes = new byte[]{valueByte};
            return add(weaDmClass, valueBytes);
        }

        public MultipleRequestParameter add(byte weaDmClass, byte[] valueBytes)
        {
            mClassValueInfoList.add(new ClassValueInfo(weaDmClass, valueBytes));
            return this;
        }

        private static List toClassValueInfoList(MultipleRequestParameter parameter)
        {
            return parameter.getClassValueInfoList();
        }

        public static byte[] toReadRequestValue(MultipleRequestParameter parameter)
        {
            return parameter.getReadRequestValue();
        }

        public static byte[] toWriteRequestValue(MultipleRequestParameter parameter)
        {
            return parameter.getWriteRequestValue();
        }

        /**
         * Entries are rebuilt in order; a null or empty input gives an empty parameter.
         */
        public static MultipleRequestParameter createFromWriteValue(byte[] value)
        {
            MultipleRequestParameter parameter = new MultipleRequestParameter();

            if(value == null || value.length < 1)
            {
                return parameter;
            }

            // The count is read unsigned, so 0xFF means 255 entries.
            int count = value[0] & 0xFF; // 0x00~0xFF

            // Drops the count byte so that each iteration reads its entry starting at index 0.
            byte[] copyValue = Arrays.copyOfRange(value, 1, value.length);

            for(int i=0; i < count; ++i)
            {
                // Fewer than three bytes cannot hold the length and the class, so the entry is
                // skipped. The loop still counts it, so a short packet yields fewer entries than
                // the count says.
                if(copyValue == null || copyValue.length < 3)
                {
                    continue;
                }

                // For example, bytes 0x02 0x00 give a length of 2.
                int length = (copyValue[1] & 0xFF) << 8 | (copyValue[0] & 0xFF); // リトルエンディアン
                byte classByte = copyValue[2];
                byte[] valueBytes = null;

                // The length includes the class byte, so a length of 2 becomes 1 value byte.
                length = length - 1; // class byte length.

                if((copyValue.length - 3) < length)
                {
                    Log.w(Log.Tag.BLUETOOTH, "RemoteCasioMultipleAllFeaturesServer createFromWriteValue() invalid length.");
                    // Nulling the remainder makes every later iteration skip, but the current
                    // entry is still added with its class and a null value.
                    copyValue = null;
                }
                else
                {
                    valueBytes = new byte[length];
                    System.arraycopy(copyValue, 3, valueBytes, 0, length);

                    // Skips the 2 length bytes, the class byte and the value; with one value byte,
                    // 4 bytes are dropped. Trace: input 01 02 00 10 05 yields one entry with class
                    // 0x10 and value {0x05}.
                    length = length + 3; // length bytes and class byte length.

                    copyValue = Arrays.copyOfRange(copyValue, length, copyValue.length);
                }

                parameter.add(classByte ,valueBytes);
            }

            return parameter;
        }

        private List<ClassValueInfo> getClassValueInfoList()
        {
            return mClassValueInfoList;
        }

        private byte[] getReadRequestValue()
        {
            // Read request layout: a count byte, then for each entry the class byte followed by
            // its value bytes, with no length field. For example, add(0x10) alone gives 01 10 00.
            byte[] result = new byte[]{(byte)mClassValueInfoList.size()};

            for(ClassValueInfo classValueInfo : mClassValueInfoList)
            {
                int index = result.length;
                // A null or empty value takes one slot, which is filled with 0.
                int length = (ClassValueInfo.getValueBytes(classValueInfo) == null || ClassValueInfo.getValueBytes(classValueInfo).length == 0) ?
                        1 : ClassValueInfo.getValueBytes(classValueInfo).length;
                result = Arrays.copyOf(result, result.length + 1 + length); // + class byte.

                result[index] = ClassValueInfo.getClassByte(classValueInfo);
                if(ClassValueInfo.getValueBytes(classValueInfo) == null || ClassValueInfo.getValueBytes(classValueInfo).length == 0)
                {
                    result[index + 1] = 0;
                }
                else
                {
                    System.arraycopy(ClassValueInfo.getValueBytes(classValueInfo), 0, result, index + 1, length);
                }
            }

            return result;
        }

        /**
         * Write request layout: a count byte, then for each entry a two-byte little-endian length
         * covering class plus value, the class byte, and the value.
         */
        private byte[] getWriteRequestValue()
        {
            byte[] result = new byte[]{(byte)mClassValueInfoList.size()}; // index 0

            for(ClassValueInfo classValueInfo : mClassValueInfoList)
            {
                int index = result.length;
                int length = 1; // class byte length.

                if(ClassValueInfo.getValueBytes(classValueInfo) != null)
                {
                    length += ClassValueInfo.getValueBytes(classValueInfo).length; // value byte length.
                }

                // Grows by 2 length bytes plus the class and the value. For example, add(0x10,
                // 0x05) gives 01 02 00 10 05, which createFromWriteValue parses back to the same
                // entry.
                result = Arrays.copyOf(result, result.length + 2 + length);
                // Low byte first, matching the little-endian read in createFromWriteValue.
                result[index] = (byte)(length & 0xFF);
                result[index + 1] = (byte) (length >> 8 & 0xFF); // 上位バイト

                result[index + 2] = ClassValueInfo.getClassByte(classValueInfo);

                if(ClassValueInfo.getValueBytes(classValueInfo) != null)
                {
                    System.arraycopy(ClassValueInfo.getValueBytes(classValueInfo), 0, result,
                            index + 3, ClassValueInfo.getValueBytes(classValueInfo).length);
                }
            }

            return result;
        }

        public boolean isEmpty()
        {
            return mClassValueInfoList.isEmpty();
        }
    }
}
