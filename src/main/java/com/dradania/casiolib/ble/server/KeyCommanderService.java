/*
 * Hosts the key commander GATT service through which a connected watch sends button presses and
 * reads the application name. requestRegisterService builds the service with a write-only key
 * container characteristic and a readable name-of-application characteristic carrying a CCC
 * descriptor, then registers a MusicReceiver; close unregisters it, so close expects registration
 * to have happened first. A key container write is decoded into a button, looked up in the sending
 * watch's button mapping, and run as a media key broadcast or a one-step music volume change. The
 * read and write handlers return false for attributes outside this service so the caller knows the
 * request was not handled here.
 */
package com.dradania.casiolib.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.receiver.MusicReceiver;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * ブロードキー用キーコマンダーサービス
 */
public class KeyCommanderService extends GattServiceBase {

    // ---------------------------------------------------------------------------------------------
    // パブリック定数
    // ---------------------------------------------------------------------------------------------

    /** キープロファイルカテゴリマスク */
    public static final int KEY_PROFILES_CATEGORIES_MASK = 0x03;

    // ---------------------------------------------------------------------------------------------
    // プライベート定数
    // ---------------------------------------------------------------------------------------------

    /** ボタン値マスク */
    private static final int KEY_BUTTON_MASK = 0x0F;

    /** キープロファイルオフセット */
    private static final int OFFSET_KEY_PROFILES = 0;

    /** キーボタンオフセット */
    private static final int OFFSET_KEY_ENUMERATION = 1;

    // ---------------------------------------------------------------------------------------------
    // プライベートメンバ変数
    // ---------------------------------------------------------------------------------------------

    /** ネームオブアプリケーションのディスクリプタの値 */
    private static byte[] sNameOfApplicationCccDescVal = {0x00, 0x00};

    /** 音楽コントローラの情報を取得するための内部クラス */
    private MusicReceiver mMusicReceiver = null;

    /** サービスのハンドラ */
    private final Handler mServiceHandler;

    /** ネームオブアプリケーションのデフォルト値 */
    private final String mMusicNameOfApplication;

    /** GATTクライアントサービス */
    private final GattClientService mGattClientService;

    // =============================================================================================
    // パブリックコンストラクタ/メソッド
    // =============================================================================================

    /**
     * コンストラクタ。
     *
     * @param gattServer 自身の GATT サーバー
     * @param gattServerService GATT サーバーをホストする GATT サーバーサービス
     * @param serviceHandler サービスのハンドラ
     */
    public KeyCommanderService(BluetoothGattServer gattServer,
                               GattServerService gattServerService,
                               Handler serviceHandler) {
        super(gattServer);
        // The client service serves as the Context for resources, audio, broadcasts and
        // preferences throughout this class.
        mGattClientService = gattServerService.getGattClientService();
        mServiceHandler = serviceHandler;
        // Resolved once from the configured resource id; onCharacteristicWriteRequest compares it
        // with the stored app control name to decide whether a GMIX_GBA_400 press acts.
        mMusicNameOfApplication =
                mGattClientService.getString(CasioLib
                        .getInstance()
                        .getConfig()
                        .mNameOfApplicationResId);
    }

    // =============================================================================================
    // プライベートコンストラクタ/メソッド
    // =============================================================================================

    /**
     * 音量を変更する
     * @param volumeEvent 音量操作イベント
     */
    private void changeVolume(VolumeEvent volumeEvent) {
        AudioManager audioManager =
                (AudioManager) mGattClientService.getSystemService(Context.AUDIO_SERVICE);

        // 現在の音量を取得
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // 指定された音量のイベントに合わせて、音量を算出する
        int volume = currentVolume;
        // Each press moves the music stream by one step and the result is clamped: current 0 with
        // MINUS gives -1, set to 0; current equal to the maximum with PLUS gives maximum + 1, set
        // back to the maximum.
        if (volumeEvent == VolumeEvent.PLUS) {
            volume = currentVolume + 1;
        } else {
            volume = currentVolume - 1;
        }

        if (volume < 0) {
            // 下限を越えたら、下限値を設定する
            volume = 0;
        } else {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (volume > maxVolume) {
                // 上限を越えたら、上限値を設定する
                volume = maxVolume;
            }
        }

        // 算出された音量を設定する
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

    }

    /**
     * ネームオブアプリケーションの値を作成する。
     *
     * @return ネームオブアプリケーションの値
     */
    private byte[] createNameOfApplicationValue() {
        // Read from preferences on every call, so a read request returns the current name rather
        // than the one in place when the service was registered.
        String value = CasioLibPrefs.getNameOfApplication(mGattClientService);
        Log.d(Log.Tag.BLUETOOTH, "createNameOfApplicationValue() value=" + value);
        return CasioLibUtil.getBytes(value);
    }

    /**
     * ボタン機能を実行する。
     *
     * @param buttonFunction ボタン機能
     */
    private void execButtonFunction(WatchInfo.ButtonFunction buttonFunction) {
        Log.d(Log.Tag.OTHER, "execButtonFunction =" + buttonFunction);
        switch (buttonFunction) {
            case PLAY_PAUSE:
                // ACTION_DOWN followed by ACTION_UP makes one complete press of the media key for
                // the receiving player.
                sendMusicIntent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                sendMusicIntent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                break;
            case NEXT:
                sendMusicIntent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                sendMusicIntent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                break;
            case BACK:
                sendMusicIntent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                sendMusicIntent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                break;
            case VOLUME_PLUS:
                changeVolume(VolumeEvent.PLUS);
                // notifyLastReceivedTrack goes through mMusicReceiver, which registerMusicReceiver
                // creates, so volume keys need requestRegisterService to have run.
                mMusicReceiver.notifyLastReceivedTrack();
                break;
            case VOLUME_MINUS:
                changeVolume(VolumeEvent.MINUS);
                mMusicReceiver.notifyLastReceivedTrack();
                break;
            case OPTIONS_DISPLAY:
                // OPTIONS_DISPLAY does nothing here, not even the track notification.
                break;
            default:
                // Any other function value only triggers the track notification.
                mMusicReceiver.notifyLastReceivedTrack();
                break;
        }
    }


    /**
     * 音楽コントローラの情報を取得するための内部クラスを登録する
     */
    private void registerMusicReceiver() {
        IntentFilter iF = new IntentFilter();
        // The receiver listens for the stock music player's play-state and metadata broadcasts.
        iF.addAction("com.android.music.playstatechanged");
        iF.addAction("com.android.music.metachanged");
        mMusicReceiver = new MusicReceiver(mGattClientService);
        // RECEIVER_EXPORTED lets broadcasts sent by other apps, such as a music player, reach the
        // receiver.
        ContextCompat.registerReceiver(mGattClientService, mMusicReceiver, iF, ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * 音楽コントローラに対してIntentを使って指示する
     *
     * @param action  Intentのアクション
     * @param keyCode 音楽コントローラに指示するためのキーコード
     */
    private void sendMusicIntent(int action, int keyCode) {
        KeyEvent mediaEvent = new KeyEvent(action, keyCode);
        Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, mediaEvent);
        // Sent as an ordered broadcast with no required receiver permission, so it reaches
        // ACTION_MEDIA_BUTTON receivers in priority order.
        mGattClientService.sendOrderedBroadcast(buttonIntent, null);
    }

    /**
     * 音楽コントローラの情報を取得するための内部クラスを削除する
     */
    private void unregisterMusicReceiver() {
        // Unregisters the receiver created by registerMusicReceiver, so this has to follow
        // requestRegisterService.
        mGattClientService.unregisterReceiver(mMusicReceiver);
    }

    // =============================================================================================
    // オーバーライドメソッド
    // =============================================================================================

    /*
     * (非 Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#close()
     */
    @Override
    public void close() {
        // 音楽コントローラの情報を取得するための内部クラスを削除する
        unregisterMusicReceiver();
    }

    /*
     * (非 Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#onCharacteristicReadRequest
     * (com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid,
     *  android.bluetooth.BluetoothDevice, int)
     */
    @Override
    public boolean onCharacteristicReadRequest(GattUuid serviceUuid,
                                               GattUuid uuid, BluetoothDevice device, int requestId) {
        byte[] value = null;

        // Only NAME_OF_APPLICATION of this service is answered; any other pair leaves value null
        // and returns false so the request counts as not handled here.
        if (serviceUuid == GattUuid.KEY_COMMANDER_SERVICE) {
            if (uuid == GattUuid.NAME_OF_APPLICATION) {
                // ネームオブアプリケーションの値を作成する
                value = createNameOfApplicationValue();
                // ネームオブアプリケーションが読み込まれたことを通知する
                mGattClientService.onReadNameOfApplication();
            }
        }

        if (value == null) {
            // 該当なし
            return false;
        }

        // Answered with GATT_SUCCESS and the whole value at offset 0.
        sendResponse(mGattClientService, device, requestId,
                BluetoothGatt.GATT_SUCCESS, 0, value);
        return true;
    }

    /*
     * (非 Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#onCharacteristicWriteRequest
     * (com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid,
     *  android.bluetooth.BluetoothDevice, int, boolean, int, byte[])
     */
    @Override
    public boolean onCharacteristicWriteRequest(GattUuid serviceUuid,
                                                GattUuid uuid, BluetoothDevice device, int requestId,
                                                boolean responseNeeded, int offset, byte[] value) {
        if (serviceUuid == GattUuid.KEY_COMMANDER_SERVICE) {
            if (uuid == GattUuid.KEY_CONTAINER) {

                // A key report needs at least two bytes, a profile byte and a button byte; null or
                // shorter writes get GATT_INVALID_ATTRIBUTE_LENGTH when a response is wanted and
                // still return true as handled.
                if (value == null || value.length <= OFFSET_KEY_ENUMERATION) {
                    if (responseNeeded) {
                        sendResponse(mGattClientService, device, requestId,
                                BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, offset, value);
                    }
                    return true;
                }

                // Decoding example: for value {0x00, 0x12}, 0x00 & 0x03 is 0 so the key category
                // applies, and 0x12 & 0x0F gives button value 2; a first byte of 0x01 skips button
                // handling but still gets a success response.
                Log.d(Log.Tag.BLUETOOTH, "receive onCharacteristicWriteRequest - value[0] =" + value[0]
                        + ", value[1] =" + value[1]);

                // プロファイルカテゴリがキーの場合
                if ((value[OFFSET_KEY_PROFILES] & KEY_PROFILES_CATEGORIES_MASK) == 0x00) {

                    // ボタン値からボタンを取得する
                    WatchInfo.Button button = WatchInfo.Button
                            .getButtonFromKeyCommanderServiceButtonValue(
                                    value[OFFSET_KEY_ENUMERATION] & KEY_BUTTON_MASK);
                    // An unknown button value yields null and no function runs, but the write is
                    // still acknowledged below.
                    if (button != null) {

                        // One key press runs the mapped function only for the connected watch
                        // client that sent it, using that watch's own button mapping.
                        for (ConnectWatchClient watchClient :
                                mGattClientService.getConnectWatchClientList()) {
                            if (!device.equals(watchClient.getDevice())) {
                                continue;
                            }

                            String current = CasioLibPrefs.getAppControlName(mGattClientService);
                            // A GMIX_GBA_400 acts only while the stored app control name equals
                            // the application name read in the constructor; otherwise its press is
                            // ignored.
                            if (watchClient.getDeviceType() == CasioLibUtil.DeviceType.GMIX_GBA_400
                                    && !mMusicNameOfApplication.equals(current)) {
                                continue;
                            }
                            WatchInfo watchInfo =
                                    mGattClientService.getWatchInfo(watchClient.getDevice());
                            WatchInfo.ButtonFunction buttonFunction = watchInfo.getButtonFunction(button);

                            execButtonFunction(buttonFunction);
                        }
                    }
                }

                // Every KEY_CONTAINER write of two or more bytes is acknowledged with GATT_SUCCESS
                // when a response is wanted, whether or not a function ran.
                if (responseNeeded) {
                    sendResponse(mGattClientService, device, requestId,
                            BluetoothGatt.GATT_SUCCESS, offset, value);
                }
                return true;
            }
        }

        // Writes to any other characteristic or service are left to the caller.
        return false;
    }

    /*
     * (非 Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#onDescriptorReadRequest
     * (com.dradania.casiolib.ble.common.BleConstants.GattUuid,
     *  com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid,
     *  android.bluetooth.BluetoothDevice, int)
     */
    @Override
    public boolean onDescriptorReadRequest(GattUuid serviceUuid,
                                           GattUuid characteristicUuid, GattUuid uuid,
                                           BluetoothDevice device, int requestId) {
        byte[] value = null;

        if (serviceUuid == GattUuid.KEY_COMMANDER_SERVICE) {
            if (characteristicUuid == GattUuid.NAME_OF_APPLICATION) {
                if (uuid == GattUuid.CCC) {
                    // The descriptor value lives in a static field, so every instance of this
                    // class reports the same value: the last one written or the default set at
                    // registration.
                    value = sNameOfApplicationCccDescVal;
                }
            }
        }

        if (value == null) {
            // 該当なし
            return false;
        }

        sendResponse(mGattClientService, device, requestId,
                BluetoothGatt.GATT_SUCCESS, 0, value);
        return true;
    }

    /*
     * (非 Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#onDescriptorWriteRequest
     * (com.dradania.casiolib.ble.common.BleConstants.GattUuid, com.dradania.casiolib.ble.common.BleConstants.GattUuid,
     *  com.dradania.casiolib.ble.common.BleConstants.GattUuid, android.bluetooth.BluetoothDevice, int, boolean, int, byte[])
     */
    @Override
    public boolean onDescriptorWriteRequest(GattUuid serviceUuid,
                                            GattUuid characteristicUuid, GattUuid uuid,
                                            BluetoothDevice device, int requestId, boolean responseNeeded,
                                            int offset, byte[] value) {
        if (serviceUuid == GattUuid.KEY_COMMANDER_SERVICE) {
            if (characteristicUuid == GattUuid.NAME_OF_APPLICATION) {
                if (uuid == GattUuid.CCC) {
                    // The stored value is derived from the written bytes and offset by
                    // CasioLibUtil.getSubByteArray, and later descriptor reads return it.
                    sNameOfApplicationCccDescVal = CasioLibUtil.getSubByteArray(offset, value);
                    if (responseNeeded) {
                        // The response echoes the received offset and value.
                        sendResponse(mGattClientService, device, requestId,
                                BluetoothGatt.GATT_SUCCESS, offset, value);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /*
     * (非 Javadoc)
     * @see com.dradania.casiolib.ble.server.GattServiceBase#requestRegisterService()
     */
    @Override
    public void requestRegisterService() {
        // Built anew on each registration: a primary service whose KEY_CONTAINER accepts writes
        // without response and whose NAME_OF_APPLICATION is read-only with a readable and writable
        // CCC descriptor.
        BluetoothGattService bluetoothGattService = new BluetoothGattService(
                GattUuid.KEY_COMMANDER_SERVICE.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic keyContainerCharacteristic = new BluetoothGattCharacteristic(
                GattUuid.KEY_CONTAINER.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // KEY_CONTAINER has no read property; its content matters only through the writes handled
        // in onCharacteristicWriteRequest.
        keyContainerCharacteristic.setValue(new byte[0]);

        BluetoothGattCharacteristic nameOfApplicationCharacteristic =
                new BluetoothGattCharacteristic(
                        GattUuid.NAME_OF_APPLICATION.getUuid(),
                        BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ);
        // The value set here is taken at registration; onCharacteristicReadRequest builds a fresh
        // one for each read it answers.
        nameOfApplicationCharacteristic.setValue(createNameOfApplicationValue());
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(
                GattUuid.CCC.getUuid(),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        // Resetting the static value makes each registration start from the default CCC value,
        // discarding anything written before.
        sNameOfApplicationCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
        descriptor.setValue(sNameOfApplicationCccDescVal);
        nameOfApplicationCharacteristic.addDescriptor(descriptor);

        bluetoothGattService.addCharacteristic(keyContainerCharacteristic);
        bluetoothGattService.addCharacteristic(nameOfApplicationCharacteristic);

        // The music receiver is registered right after the service is added; execButtonFunction's
        // track notifications and close depend on that registration.
        addService(mGattClientService, bluetoothGattService);

        // 音楽コントローラの情報を取得するための内部クラスを登録する
        registerMusicReceiver();
    }

    // ---------------------------------------------------------------------------------------------
    // プライベート列挙型
    // ---------------------------------------------------------------------------------------------

    /**
     * ブロードキーの音量操作イベント
     */
    private enum VolumeEvent {
        /**
         * Direction of a one-step change in changeVolume; any value other than PLUS is treated as
         * a decrease.
         */
        PLUS,
        MINUS
    }
}
