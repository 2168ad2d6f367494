/*
 * Drives the Alert Level characteristic of the Casio immediate alert service on a connected watch.
 * Turning notifications on or off is done by writing its CCC descriptor. The descriptor-write
 * result, or an immediate failure with status 6, is passed to listeners. Incoming notifications
 * are matched to an AlertLevel constant by their first byte before listeners are told.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.AlertLevel;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Casio Immediate Alert Serviceの操作クラス.<br>
 * Casio Immediate Alert Serviceをリモートから操作する
 *
 */
public class RemoteCasioImmediateAlertService extends RemoteGattServiceBase {
    /**
     * シンプルなイベントリスナ.
     */
    private final List<IRemoteCasioImmediateAlertServiceListener> mListeners = new CopyOnWriteArrayList<IRemoteCasioImmediateAlertServiceListener>();

    /**
     * Immediate Alert Serviceのリモートイベントリスナ.
     *
     */
    public interface IRemoteCasioImmediateAlertServiceListener {
	/**
	 * Alert Levelが変更された.<br>
	 *
	 * @param aSelectedAlertLevel
	 *            選択したAlert Level
	 */
	void onChangedAlertLevel(final AlertLevel aSelectedAlertLevel);

	/**
	 * Alert Level CCCを書き込んだ.<br>
	 *
	 * @param aStatus
	 *            ステータス
	 * @param aIsEnabledAlertLevel
	 *            書き込みを行ったかどうか
	 */
	void onWriteAlertLevelCcc(final int aStatus, final boolean aIsEnabledAlertLevel);
    }

    /**
     * コンストラクタ.<br>
     *
     * @param aGatt
     *            BluetoothGattラッパー
     * @param aDeviceType
     *            デバイスタイプ
     */
    public RemoteCasioImmediateAlertService(final BluetoothGattWrapper aGatt,
	    final DeviceType aDeviceType) {
	// Binds this object to the Casio immediate alert service UUID so the base class routes that
	// service's callbacks here.
	super(aGatt, aDeviceType, BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE);
    }

    /**
     * シンプルなイベントリスナを追加する.<br>
     *
     * @param aListener
     *            シンプルなイベントリスナ
     */
    public void addListener(final IRemoteCasioImmediateAlertServiceListener aListener) {
	this.mListeners.add(aListener);
    }

    @Override
    public boolean onCharacteristicChanged(BleConstants.GattUuid aServiceUuid,
	    GattUuid aCharacteristicUuid, byte[] aValue) {
	// Only Alert Level notifications are handled here; other characteristics return false and are
	// left to other handlers.
	if (aServiceUuid == BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE
		&& aCharacteristicUuid == BleConstants.GattUuid.ALERT_LEVEL) {
	    onAlertLevelNotified(aValue);
	    return true;
	}
	return false;
    }

    @Override
    public boolean onDescriptorWrite(final BleConstants.GattUuid aServiceUuid,
	    final BleConstants.GattUuid aCharacteristicUuid,
	    final BleConstants.GattUuid aDescriptorUuid, final int aStatus) {
	// Only the CCC descriptor of Alert Level counts; the callback always reports true for the
	// write flag, whatever the status.
	if (aServiceUuid == BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE
		&& aCharacteristicUuid == BleConstants.GattUuid.ALERT_LEVEL
		&& aDescriptorUuid == BleConstants.GattUuid.CCC) {
	    notifyOnWriteAlertLevelCcc(aStatus, true);
	    return true;
	}
	return false;
    }

    /**
     * シンプルなイベントリスナを削除する.<br>
     *
     * @param aListener
     *            シンプルなイベントリスナ
     */
    public void removeListener(final IRemoteCasioImmediateAlertServiceListener aListener) {
	this.mListeners.remove(aListener);
    }

    /**
     * Alert Levelの通知の有効化を指定する.<br>
     *
     * @param aIsEnable
     *            有効化可否
     */
    public void writeEnabledAlertLevelNotification(final boolean aIsEnable) {
	// The same descriptor write either turns notifications on or off, depending on the flag.
	byte[] value = aIsEnable ? BleConstants.ENABLE_NOTIFICATION_VALUE
		: BleConstants.DISABLE_NOTIFICATION_VALUE;
	boolean result = writeDescriptor(BleConstants.GattUuid.ALERT_LEVEL, BleConstants.GattUuid.CCC,
		value);
	Log.d(Tag.BLUETOOTH, "writeEnabledAlertLevelNotification() success=" + result);
	// If the descriptor write cannot be started, listeners get status 6 with false, and no
	// callback follows.
	if (!result) {
	    notifyOnWriteAlertLevelCcc(6, false);
	}
    }

    /**
     * Alert Level通知データ受信したときの処理.<br>
     *
     * @param aResponseData
     *            受信データ
     */
    private void onAlertLevelNotified(final byte[] aResponseData) {
	// An empty payload is ignored without telling anyone.
	if (aResponseData.length == 0) {
	    return;
	}
	// Only the first byte is read. The first matching AlertLevel is reported, and a byte that
	// matches no level is dropped silently.
	for (AlertLevel value : BleConstants.AlertLevel.values()) {
	    if (value.getValue() == aResponseData[0]) {
		notifyOnChangedAlertLevel(value);
		return;
	    }
	}
    }

    /**
     * Immediate Alert Serviceのリモートイベントリスナにイベントを通知する.<br>
     *
     * @param aSelectedAlertLevel
     *            選択したAlert Level
     */
    private void notifyOnChangedAlertLevel(final AlertLevel aSelectedAlertLevel) {
	// Copies the listeners first, so changes made by a callback do not affect this loop.
	final List<IRemoteCasioImmediateAlertServiceListener> listeners = new ArrayList<IRemoteCasioImmediateAlertServiceListener>(
		this.mListeners);
	for (IRemoteCasioImmediateAlertServiceListener listener : listeners) {
	    listener.onChangedAlertLevel(aSelectedAlertLevel);
	}
    }

    /**
     * Immediate Alert Serviceのリモートイベントリスナにイベントを通知する.<br>
     *
     * @param aStatus
     *            ステータス
     * @param aIsEnabledAlertLevel
     *            書き込みを行ったかどうか
     */
    private void notifyOnWriteAlertLevelCcc(final int aStatus, final boolean aIsEnabledAlertLevel) {
	// Same snapshot rule as above; the flag says whether a descriptor write actually took place.
	final List<IRemoteCasioImmediateAlertServiceListener> listeners = new ArrayList<IRemoteCasioImmediateAlertServiceListener>(
		this.mListeners);
	for (IRemoteCasioImmediateAlertServiceListener listener : listeners) {
	    listener.onWriteAlertLevelCcc(aStatus, aIsEnabledAlertLevel);
	}
    }

}
