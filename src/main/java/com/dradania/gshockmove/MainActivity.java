/*
 * Connects Flutter to Android permission, notification-access and battery-optimization checks
 * through one method channel. It also forwards lifecycle events to two plugins. Most calls answer
 * at once with a boolean. Permission requests and the battery-optimization exemption answer later.
 * For permission requests, each request installs a fresh mHandler that holds the pending Result
 * and replies through a message. That message is posted directly when no dialog is needed, or from
 * onRequestPermissionsResult after the dialog. The battery-optimization exemption keeps its Result
 * in a field until onActivityResult runs.
 */
package com.dradania.gshockmove;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.dradania.ble.flutter_ble_app.FlutterBleAppPlugin;
import com.dradania.casio_aep_mobile.CasioAepMobilePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;

import kotlin.concurrent.ThreadsKt;

public final class MainActivity extends FlutterActivity {

    // region constants
    private final int multiple_request_code = 42;
    private final int file_read_request_code = 1001;
    /**
     * Lets onRequestPermissionsResult tell the Bluetooth permission dialog apart from the phone
     * permission dialog.
     */
    private final int ble_request_code = 2001;
    /**
     * Passed to startActivityForResult for the battery-optimization screen, and matched again in
     * onActivityResult to answer the stored Result.
     */
    private final int ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_CODE = 32;

    /**
     * Must equal the channel name opened on the Dart side. The strings below are the method names
     * the channel handler dispatches on.
     */
    private final String channel = "com.dradania.gshockmove/notification_listener";
    private final String granted = "granted";
    private final String openIntent = "open_intent";
    private final String checkPhoneState = "check_phone_state";
    private final String checkContacts = "check_contacts";
    private final String checkReadLog = "check_read_log";
    private final String grantPhonePermissions = "grant_phone_permissions";
    private final String checkAudioPickerPermission = "check_audio_picker_permission";
    private final String isBLEPermissionsRequired = "is_ble_permissions_required";
    private final String grantBLEPermissions = "grant_ble_permissions";
    private final String checkBLEConnectPermission = "check_ble_connect_permission";
    private final String checkBLEScanPermission = "check_ble_scan_permission";
    private final String nativeUnhandledError = "native_unhandled_error";
    private final String nativeANRError = "native_anr_error";
    // endregion

    private Handler mHandler = new Handler();
    /**
     * Pending reply for ignore_battery_optimizations. It stays open while the system screen is
     * shown and is completed in onActivityResult.
     */
    private MethodChannel.Result ignoreBatteryOptimizationsResult;

    /**
     * True when this app's package name is among the enabled notification listeners.
     */
    private final boolean isNLServiceRunning() {
        // getEnabledListenerPackages lists the packages of every enabled notification listener, so
        // a match means one of this app's listener services has notification access.
        return NotificationManagerCompat.getEnabledListenerPackages(this).contains(this.getPackageName());
    }

    private final void openIntent() {
        // Only launches the settings screen. The channel replies true straight after launching,
        // not after the user chooses, so Dart has to call granted again to learn the outcome.
        this.startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    private final boolean checkReadPhoneState() {
        int result = this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private final boolean checkReadContacts() {
        int result = this.checkSelfPermission(Manifest.permission.READ_CONTACTS);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private final boolean checkReadCallLog() {
        int result = this.checkSelfPermission(Manifest.permission.READ_CALL_LOG);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks only for the phone, call-log and contacts permissions still missing, all in one dialog
     * under multiple_request_code. For example, if READ_CONTACTS alone is missing, the array holds
     * just that one entry.
     */
    private final void requestsPhonePermissions() {
        // 権限が付与されているかを確認する。
        final String[] permissions = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS };

        // 未許可を集める。
        ArrayList<String> requestParam = new ArrayList<>();
        for (String permission : permissions) {
            if ((checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {
                requestParam.add(permission);
            }
        }
        // 未許可があればダイアログを出す。
        if (requestParam.size() > 0) {
            final String[] array = requestParam.toArray(new String[0]);
            requestPermissions(array, multiple_request_code);
        }
        // 補足：すべて許可済みなら、許可ダイアログは出ない
        else {
            // No dialog means Android never calls onRequestPermissionsResult. This message stands
            // in for that callback so the pending Flutter call still gets its reply.
            mHandler.sendMessage(mHandler.obtainMessage());
        }
    }

    private final boolean checkAudioPickerPermission() {
        //ファイル読み。
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Follows the same pattern as requestsPhonePermissions but for BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT. Before Android 12 the handler is posted to right away, because these
     * permissions are not requested at runtime there.
     */
    private final void requestsBlePermissions() {
        if (!isBlePermissionsRequired()) {
            mHandler.sendMessage(mHandler.obtainMessage());
        } else {
            final String[] permissions = {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
            final ArrayList<String> requestParam = new ArrayList<>();
            for (final String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestParam.add(permission);
                }
            }
            if (requestParam.size() > 0) {
                final String[] array = requestParam.toArray(new String[0]);
                requestPermissions(array, ble_request_code);
            } else {
                mHandler.sendMessage(mHandler.obtainMessage());
            }
        }
    }

    private final boolean checkBleScanPermission() {
        // Reports true below Android 12, where BLUETOOTH_SCAN does not need a runtime grant.
        return !isBlePermissionsRequired() || checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }

    private final boolean checkBleConnectPermission() {
        return !isBlePermissionsRequired() || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private final boolean isBlePermissionsRequired() {
        // Android 12 (API 31, S) made Bluetooth scan and connect runtime permissions. Every BLE
        // check and request here branches on this test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }
        return false;
    }

    private final String ignoreBatteryOptimizations = "ignore_battery_optimizations";
    private final String isIgnoreBatteryOptimizations = "is_ignore_battery_optimizations";

    private final boolean isIgnoringBatteryOptimizations() {
        final PowerManager powerManager = getSystemService(PowerManager.class);
        // Returns true once the user has exempted this package from battery optimization, for
        // example through the screen opened by ignore_battery_optimizations.
        return powerManager.isIgnoringBatteryOptimizations(this.getPackageName());
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Plugins are registered before the app channel is created, so both share the same engine
        // messenger.
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        final MethodChannel methodChannelObj = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), channel);
        final MainActivity activity = this;

        // Each branch that returns a value replies to result at once. The grant_* branches and
        // ignore_battery_optimizations reply later. The two native_* branches start failure paths
        // instead of sending a value.
        methodChannelObj.setMethodCallHandler((@NonNull MethodCall call, @NonNull MethodChannel.Result result) -> {
            if (call.method.equals(activity.granted)) {
                final boolean value = activity.isNLServiceRunning();
                result.success(value);
            } else if (call.method.equals(activity.openIntent)) {
                activity.openIntent();
                result.success(true);
            } else if (call.method.equals(activity.grantPhonePermissions)) {
                // mHandler has to be replaced before the request starts, so the message sent later
                // reaches this call's result. handleMessage ignores the message and replies true
                // whether or not anything was granted, so Dart has to re-check with the check_*
                // methods.
                mHandler = new Handler(activity.getMainLooper()) {
                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        result.success(true);
                    }
                };
                activity.requestsPhonePermissions();
            } else if (call.method.equals(activity.checkPhoneState)) {
                final boolean value = activity.checkReadPhoneState();
                result.success(value);
            } else if (call.method.equals(activity.checkContacts)) {
                final boolean value = activity.checkReadContacts();
                result.success(value);
            } else if (call.method.equals(checkReadLog)) {
                final boolean value = activity.checkReadCallLog();
                result.success(value);
            } else if (call.method.equals(checkAudioPickerPermission)) {
                final boolean value = activity.checkAudioPickerPermission();
                result.success(value);
            } else if (call.method.equals(grantBLEPermissions)) {
                // Same deferred-reply setup as grant_phone_permissions, tied to the Bluetooth
                // request.
                mHandler = new Handler(activity.getMainLooper()) {
                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        result.success(true);
                    }
                };
                activity.requestsBlePermissions();
            } else if (call.method.equals(isBLEPermissionsRequired)) {
                result.success(activity.isBlePermissionsRequired());
            } else if (call.method.equals(checkBLEScanPermission)) {
                result.success(activity.checkBleScanPermission());
            } else if (call.method.equals(checkBLEConnectPermission)) {
                result.success(activity.checkBleConnectPermission());
            } else if (call.method.equals(nativeUnhandledError)) {
                // ネイティブ側で未処理例外を発生させる。
                ThreadsKt.thread(true, false, null, null, -1, () -> { throw new NumberFormatException(); });
                // The thread started just above throws NumberFormatException off the main thread.
                // This line then also throws on the thread that is handling the channel call.
                throw new IllegalStateException();
            } else if (call.method.equals(nativeANRError)) {
                /*
                    main スレッドをブロックすることで、
                    ANR を無理矢理発生させるためのもの。
                */
                new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { while (true) {} } });
            } else if (call.method.equals(isIgnoreBatteryOptimizations)) {
                final boolean isIgnoreBatteryOptimizations = activity.isIgnoringBatteryOptimizations();
                result.success(isIgnoreBatteryOptimizations);
            } else if (call.method.equals(ignoreBatteryOptimizations)) {
                final Intent i = new Intent();
                i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The package: URI names this app as the one the system dialog should exempt.
                i.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(i, ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_CODE);
                // Saved so onActivityResult can answer once the user leaves the settings screen.
                activity.ignoreBatteryOptimizationsResult = result;
            } else {
                result.notImplemented();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_CODE) {
            if (ignoreBatteryOptimizationsResult != null) {
                // Replies with the exemption state read afresh, not with resultCode, so the answer
                // is correct whether the user accepted or backed out. The null check covers
                // results that arrive when no call is pending.
                ignoreBatteryOptimizationsResult.success(isIgnoringBatteryOptimizations());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells the plugin the app went to the background. onResume sends the matching start.
        CasioAepMobilePlugin.lifecyclePause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after creation.
        CasioAepMobilePlugin.lifecycleStart(this.getApplication(), null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes every BLE connection the plugin holds once the activity is destroyed.
        FlutterBleAppPlugin.Companion.disconnectAll();
        System.out.print("onDestroy");
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        // Each known request code only wakes mHandler and never reads grantResults, so whichever
        // handler was installed last answers. Any other code goes to FlutterActivity so plugins
        // can still get their own permission results.
        if (requestCode == multiple_request_code) {
            mHandler.sendMessage(mHandler.obtainMessage());
        } else if (requestCode == file_read_request_code) {
            mHandler.sendMessage(mHandler.obtainMessage());
        } else if (requestCode == ble_request_code) {
            mHandler.sendMessage(mHandler.obtainMessage());
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
