/*
 * Callback interface for minor watch events such as live checks, time-zone changes, buzzer state,
 * step-count rewrite and schedule-timer updates; OnExtraBleEventListenerBase gives an empty
 * default for every method.
 */
package com.dradania.casiolib.ble.common;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;

import java.util.Calendar;
import java.util.List;

/**
 * 軽微なBLE イベントを呼び出し先に通知するためのコールバック用インターフェース
 */
public interface IOnExtraBleEventListener {
	/**
	 * Kind of change passed to onAppTimeZoneChanged together with the city information.
	 */
	public static enum ChangeTimeZoneType {
		CHANGE,
		CHANGE_CITY,
		CHANGE_UNKNOWN,
	};

	/**
	 * 通知が変化した
	 */
	void onNotificationChanged();

	/**
	 * 接続確認の要求
	 */
	void onLiveCheckRequest();

	/**
	 * GTS が更新された
	 */
	void onGtsUpdated(boolean isAmbiguous);

	/**
	 * TimeConnectionLog の履歴が更新された.
	 * @param loadedLogs
	 */
	void onUpdateTimeConnectionLogHistory(
			BluetoothDevice device,
			final List<Calendar> loadedLogs,
			int deviceCreateType,
			boolean isAmbiguous);


	/**
	 * 接続の種類が確定した.
	 */
	void onFixedKindsOfConnection(
			BluetoothDevice device,
			Calendar calendar,
			int kindsOfConnection,
			boolean isAmbiguous);

	/**
	 * 接続確認の結果
	 */
	void onSetLiveCheckResult(
			boolean result);

	/**
	 * RewriteStepCountDataRequest
	 */
	public void onRewriteStepCountDataRequest();

	/**
	 * 同期ブザーの状態が変化した
	 *
	 * @param isSyncBuzzerAnnounced
	 * @param  isBuzzerAnnounced
	 */
	public void onSynchronousBuzzerStateChanged(
			BluetoothDevice foundDevice,
			final boolean isSyncBuzzerAnnounced,
			final byte isBuzzerAnnounced);

	/**
	 * Passes a pairing key and a list of integer indexes for the step-count rewrite.
	 */
	public void onSetRewriteStepCountData(
			long pairingKey,
			final List<Integer> indexList);

	/**
	 * スケジュールタイマーのスケジュールが更新された
	 */
	void onScheduleTimerScheduleUpdated(
			BluetoothDevice foundDevice,
			boolean isTemporary);

	/**
	 * アプリのタイムゾーンが変更された.
	 *
	 * @param  type ChangeTimeZoneType
	 * @param command 都市情報
	 */
	void onAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType type, CityInfo command);
}
