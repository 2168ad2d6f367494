package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.dradania.casiolib.util.Log;

import java.util.List;

/**
 * Runs one Convoy transfer. The first successful Data Request SP result starts writing the
 * dataList items in order. The next successful SP result, after the last item, ends the transfer.
 * Any failure removes this listener and reports false.
 */
class ConvoyWriteListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
    final RemoteCasioWatchFeaturesService service;
    final RemoteCasioWatchFeaturesService.IWriteConvoyDataListener listener;
    final List dataList;
    boolean mBeforeWriteConvoy = true;
    private int mDataIndex = 0;
    final byte categories;
    final int length;

    public ConvoyWriteListener(RemoteCasioWatchFeaturesService service,
                               RemoteCasioWatchFeaturesService.IWriteConvoyDataListener listener,
                               List dataList,
                               byte categories,
                               int length) {
        this.service = service;
        this.listener = listener;
        this.dataList = dataList;
        this.categories = categories;
        this.length = length;
    }

    @Override
    public void onWriteConvoy(int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(Log.Tag.BLUETOOTH, "Failed to write Convoy.");
            service.removeListener(this);
            listener.onWriteConvoyData(false);
            return;
        }
        // Each following write waits WRITE_COMMAND_MARGIN ms. The index only advances on the
        // handler's thread.
        final Handler handler = RemoteCasioWatchFeaturesService.getHandler(service);
        // 次のConvoyデータを書き込み、全て書き込んだらData Request SPを書き込む
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ++mDataIndex;
                if (mDataIndex < dataList.size()) {
                    service.writeCasioConvoy((byte[]) dataList.get(mDataIndex));
                } else {
                    service.writeCasioDataRequestSP(
                            (byte) 4, categories, length);
                }
            }
        }, RemoteGattServiceBase.WRITE_COMMAND_MARGIN);
    }

    @Override
    public void onWriteDataRequestSP(int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(Log.Tag.BLUETOOTH, "Failed to write Data Request SP.");
            service.removeListener(this);
            listener.onWriteConvoyData(false);
            return;
        }
        // With an empty dataList, the first successful SP result ends the transfer at once with
        // true.
        if (mBeforeWriteConvoy && dataList.size() > 0) {
            mBeforeWriteConvoy = false;
            mDataIndex = 0;
            service.writeCasioConvoy((byte[]) dataList.get(0));
        } else {
            service.removeListener(this);
            listener.onWriteConvoyData(true);
        }
    }
}
