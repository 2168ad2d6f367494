/*
 * Turns an LLE type number into one call on a fresh WatchDataWriter built over the given GATT
 * service and watch client. Each call makes its own writer, and its finish callback only logs the
 * outcome.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.util.Log;

/**
 * 接続中のウォッチへ LLE データを転送します
 */
public class LLEDataSyncServer {

    private final GattClientService mGattClientService;
    private final ConnectWatchClient mConnectWatchClient;

    public LLEDataSyncServer(GattClientService aGattClientService, ConnectWatchClient aConnectWatchClient) {
        mGattClientService = aGattClientService;
        mConnectWatchClient = aConnectWatchClient;
    }

    /**
     * ウォッチが求める種別の LLE データを書き込みます
     *
     * @param aLLETransferType WatchDataManager.LLEType の順序値
     */
    public void startDataTransferAuto(int aLLETransferType) {
        WatchDataManager.LLEType[] types = WatchDataManager.LLEType.values();
        // Values outside the range of the enum's ordinals are logged and dropped before values()
        // is indexed; for example, -1 returns here.
        if (aLLETransferType < 0 || aLLETransferType >= types.length) {
            Log.w(Log.Tag.BLUETOOTH, "LLEDataSyncServer - startDataTransferAuto() unknown type=" + aLLETransferType);
            return;
        }
        // The success flag is only logged, so the caller gets no result from this method.
        WatchDataWriter writer = new WatchDataWriter(mGattClientService, mConnectWatchClient, new WatchDataWriter.IWriteCallback() {
            @Override
            public void onFinish(boolean aSucceeded) {
                Log.d(Log.Tag.BLUETOOTH, "LLEDataSyncServer - startDataTransferAuto() onFinish succeeded=" + aSucceeded);
            }
        });
        switch (types[aLLETransferType]) {
            case QZSS:
                writer.writeQZSSLLEData();
                break;
            case Galileo:
                writer.writeGALILEOLLEData();
                break;
            case GLONASS:
                writer.writeGLONASSLLEData();
                break;
            case BeiDou:
                writer.writeBeiDouLLEData();
                break;
            default:
                // Every type not named in the cases above falls through to the GPS write.
                writer.writeGPSLLEData();
                break;
        }
    }
}
