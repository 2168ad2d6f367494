/*
 * Lets other apps register an "app control" name by broadcast intent, and keeps the watch's
 * key-commander destination and the local prefs in step with that name.
 * onReceiveActionRegisterAppControl checks the name, stores it in the database and can switch the
 * watch to it at once. switchAppControl either writes the destination to the watch or broadcasts a
 * request to the owning package. When the watch reports a new destination, the features-service
 * listener filters banned names, saves the result to prefs and passes it to the registered
 * listeners. close must be called to detach that listener from the features service.
 */
package com.dradania.casiolib.ble.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dradania.casiolib.application.AppControlInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppControlServer implements ICasioLibServer {

    private final Context mContext;

    private final ConnectWatchClient mConnectWatchClient;
    private final BluetoothGattWrapper mBluetoothGatt;
    private final CasioLibUtil.DeviceType mDeviceType;

    private final CasioLibDBHelper mDbHelper;

    private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
    /**
     * Runs when the watch reports a new key-commander destination, and turns that value into the
     * app control name that is saved and sent to listeners.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

        @Override
        public void onChangedDestinationOfKeyCommander(String destination) {
            Log.d(Log.Tag.BLUETOOTH, "onChangedDestinationOfKeyCommander CWFS/DKC=" + destination);
            mBluetoothGatt.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_APP_CONTROL);
            String appControlName = destination;
            // This app's own name is checked first, so it is kept even if it matches a banned
            // name; any other banned value such as "Music" becomes null.
            if (!CasioLibPrefs.getNameOfApplication(mContext).equals(destination)) {
                for (final String banAppName : BAN_APP_NAMES) {
                    if (banAppName.equals(destination)) {
                        appControlName = null;
                    }
                }
            }
            // On GMIX_GBA_400 the name is not saved to prefs, but listeners are still told.
            if (mDeviceType != CasioLibUtil.DeviceType.GMIX_GBA_400) {
                CasioLibPrefs.setAppControlName(mContext, appControlName);
            }
            notifyOnChangedAppControlName(appControlName);
        }
    };

    private final Runnable mNotifyOnChangedDestinationOfKeyCommanderTask = null;

    /**
     * Names may only use printable ASCII, from space (0x20) to tilde (0x7E), and at most 18 UTF-16
     * chars.
     */
    private static final int APP_NAME_ENABLE_LOWER_CHRACODE = ' ';
    private static final int APP_NAME_ENABLE_UPPER_CHRACODE = '~';
    private static final int APP_NAME_MAX_LENGTH = 18;
    private static final String[] BAN_APP_NAMES = {"NAP", "Not Found", "Music", "MUSIC", "-----"};

    private final List<IAppControlServerListener> mListeners;
    private final Handler mHandler;

    /**
     * These are suffixes; getIntentString puts the host package name in front, so package
     * "com.example" gives "com.example.intent.action.APP_CONTROL_CHANGED".
     */
    private static final String ACTION_APP_CONTROL_CHANGED = ".intent.action.APP_CONTROL_CHANGED";
    private static final String ACTION_ERROR_REGISTER_APP_CONTROL = ".intent.action.ERROR_REGISTER_APP_CONTROL";
    private static final String ACTION_REGISTER_APP_CONTROL = ".intent.action.REGISTER_APP_CONTROL";
    private static final String ACTION_REQUEST_CHANGE_CONTROL = ".intent.action.REQUEST_CHANGE_CONTROL";
    private static final String ACTION_REQUEST_REGISTER_APP_CONTROL = ".intent.action.REQUEST_REGISTER_APP_CONTROL";

    private static final String EXTAR_CAUSE = ".intent.extra.CAUSE";
    private static final String EXTAR_CHANGE_CONTROL = ".intent.extra.CHANGE_CONTROL";
    private static final String EXTRA_APP_COTROL_NAME = ".intent.extra.APP_COTROL_NAME";
    private static final String EXTRA_PACKAGE_NAME = ".intent.extra.PACKAGE_NAME";

    /**
     * Sent in the CAUSE extra of the error broadcast so the requesting app can tell why
     * registration failed.
     */
    private static final int CAUSE_INVALID_APP_CONTROL_NAME = 1;
    private static final int CAUSE_ALREADY_REGISTERD_OTHER_APP = 2;
    private static final int CAUSE_CANNOT_CHANGE_CONTROL_DISCONNECT_WATCH = 3;

    public AppControlServer(final Context context, final ConnectWatchClient client,
            final BluetoothGattWrapper bluetoothGatt, final Handler handler) {
        mContext = context;
        mConnectWatchClient = client;
        mBluetoothGatt = bluetoothGatt;
        mDbHelper = CasioLib.getInstance().getDBHelper();

        // The service can be null; every later use of it checks for null, so the listener is only
        // attached when it exists.
        mCasioWatchFeaturesService = client.getCasioWatchFeaturesService();
        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
        mDeviceType = client.getDeviceType();

        mListeners = new ArrayList<IAppControlServerListener>();

        mHandler = handler;
    }

    public void addListener(final IAppControlServerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void close() {

        // Detaches the watch listener so that destination changes are no longer handled after
        // closing.
        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }

        if (mNotifyOnChangedDestinationOfKeyCommanderTask != null) {
            mHandler.removeCallbacks(mNotifyOnChangedDestinationOfKeyCommanderTask);
        }
    }

    @Override
    public void onFinishedConfiguration(ConnectWatchClient.ConnectType type, int status) {

    }

    /**
     * {@link #EXTRA_PACKAGE_NAME}, {@link #EXTRA_APP_COTROL_NAME}, {@link #EXTAR_CHANGE_CONTROL}を設定したIntentを受け取り、アプリ制御を登録します.
     *
     * @param intent 登録要求のIntent
     */
    public void onReceiveActionRegisterAppControl(final Intent intent) {

        final String packageName = intent.getStringExtra(getExtraKeyPackageName(mContext));
        final String appControlName = intent
                .getStringExtra(getExtraKeyAppControlName(mContext));
        final boolean isChangeControl = intent.getBooleanExtra(
                getExtraKeyChangeControl(mContext), false);

        // With no package name there is no target for the error broadcast, so the request is
        // dropped silently.
        if (packageName == null) {
            return;
        }
        // A null, empty, too long, non-ASCII or banned name is rejected before anything is stored.
        if (!isEnableAppName(appControlName)) {
            sendBroadcastErrorRegisterAppControl(mContext, packageName,
                    CAUSE_INVALID_APP_CONTROL_NAME);
            return;
        }

        final AppControlInfo info = new AppControlInfo();
        info.setPackageName(packageName);
        info.setAppName(appControlName);
        // Owner 1 marks the app as taking control itself; switchAppControl later writes such names
        // straight to the watch instead of asking the app.
        info.setOwner(isChangeControl ? 1 : 0);
        // A false result from the database is reported as the name already belonging to another
        // app.
        if (!registerAppControl(info)) {
            sendBroadcastErrorRegisterAppControl(mContext, packageName,
                    CAUSE_ALREADY_REGISTERD_OTHER_APP);
            return;
        }

        // The server comes from the client, not from this instance; if it is null a change request
        // fails with cause 3, but the database entry made above stays.
        final AppControlServer appControlServer = mConnectWatchClient
                .getAppControlServer();

        if (isChangeControl) {
            if (appControlServer == null) {
                sendBroadcastErrorRegisterAppControl(mContext, packageName,
                        CAUSE_CANNOT_CHANGE_CONTROL_DISCONNECT_WATCH);
            } else {
                appControlServer.switchAppControlDirect(appControlName);
            }
        }

        if (appControlServer != null) {
            appControlServer.notifyOnRegisterAppControl(appControlName);
        }
    }

    public void removeListener(final IAppControlServerListener listener) {
        mListeners.remove(listener);
    }

    public void switchAppControl(final String appControlName) {

        // A null name or this app's own name needs no registered owner, so it is written to the
        // watch at once.
        if (appControlName == null
                || appControlName.equals(CasioLibPrefs.getNameOfApplication(mContext))) {
            switchAppControlDirect(appControlName);

        } else {
            // An unregistered name has no entry here and is ignored.
            final AppControlInfo info = mDbHelper.getAppControlInfo(appControlName);
            if (info != null) {
                // For owner 0 the owning package is asked by broadcast to request the change
                // itself.
                if (info.getOwner() == 0) {
                    sendBroadcastRequestChangeControl(info);
                } else {
                    switchAppControlDirect(appControlName);
                }
            }
        }
    }

    private void notifyOnChangedAppControlName(final String newAppControlName) {
        // Iterates over a copy so that a listener can add or remove listeners during the callback
        // without breaking the loop.
        final List<IAppControlServerListener> listeners = new ArrayList<IAppControlServerListener>(
                mListeners);
        for (final IAppControlServerListener listener : listeners) {
            listener.onChangedAppControlName(newAppControlName);
        }
    }

    /**
     * アプリ制御名の登録をリスナーへ通知します.
     *
     * @param newAppControlName 登録されたアプリ制御名
     */
    private void notifyOnRegisterAppControl(final String newAppControlName) {
        final List<IAppControlServerListener> listeners = new ArrayList<IAppControlServerListener>(
                mListeners);
        for (final IAppControlServerListener listener : listeners) {
            listener.onRegisterAppControl(newAppControlName);
        }
    }

    /**
     * Uses the singleton's database helper because it is static and cannot reach mDbHelper.
     */
    private static boolean registerAppControl(final AppControlInfo info) {
        final CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        return dbHelper.insertOrUpdateAppControlInfo(info);
    }

    private void sendBroadcastAppControlChanged(final String appControlName) {
        final Intent intent = new Intent(getActionAppControlChanged(mContext));
        intent.putExtra(getExtraKeyAppControlName(mContext), appControlName);
        mContext.sendBroadcast(intent);
    }

    private static void sendBroadcastErrorRegisterAppControl(final Context context,
            final String packageName, final int cause) {
        final Intent intent = new Intent(getActionErrorRegisterAppControl(context));
        // setPackage sends the error only to the app that made the request.
        intent.setPackage(packageName);
        intent.putExtra(getExtraKeyCause(context), cause);
        context.sendBroadcast(intent);
    }

    private void sendBroadcastRequestChangeControl(final AppControlInfo info) {
        final Intent intent = new Intent(getActionRequestChangeControl(mContext));
        // The app name is carried as an intent category, and the broadcast goes only to the owning
        // package.
        intent.addCategory(info.getAppName());
        intent.setPackage(info.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private void sendBroadcastRequestRegisterAppControl(final String appControlName) {
        final Intent intent = new Intent(getActionRequestRegisterAppControl(mContext));
        intent.addCategory(appControlName);
        mContext.sendBroadcast(intent);
    }

    private void switchAppControlDirect(final String appControlName) {

        final RemoteCasioWatchFeaturesService casioWatchFeaturesService = mCasioWatchFeaturesService;
        // Copied into a local variable and checked for null, since the watch may lack this
        // service; in that case the switch is only logged.
        if (casioWatchFeaturesService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            return;
        }

        casioWatchFeaturesService.writeCasioDestinationOfKeyCommander(appControlName, true);
    }

    private static String getActionAppControlChanged(final Context context) {
        return getIntentString(context, ACTION_APP_CONTROL_CHANGED);
    }

    private static String getActionErrorRegisterAppControl(final Context context) {
        return getIntentString(context, ACTION_ERROR_REGISTER_APP_CONTROL);
    }

    public static String getActionRegisterAppControl(final Context context) {
        return getIntentString(context, ACTION_REGISTER_APP_CONTROL);
    }

    private static String getActionRequestChangeControl(final Context context) {
        return getIntentString(context, ACTION_REQUEST_CHANGE_CONTROL);
    }

    private static String getActionRequestRegisterAppControl(final Context context) {
        return getIntentString(context, ACTION_REQUEST_REGISTER_APP_CONTROL);
    }

    private static String getExtraKeyAppControlName(final Context context) {
        return getIntentString(context, EXTRA_APP_COTROL_NAME);
    }

    private static String getExtraKeyCause(final Context context) {
        return getIntentString(context, EXTAR_CAUSE);
    }

    private static String getExtraKeyChangeControl(final Context context) {
        return getIntentString(context, EXTAR_CHANGE_CONTROL);
    }

    private static String getExtraKeyPackageName(final Context context) {
        return getIntentString(context, EXTRA_PACKAGE_NAME);
    }

    /**
     * Scopes each action and extra key to the host package by simple concatenation.
     */
    private static String getIntentString(final Context context, final String action) {
        return context.getPackageName() + action;
    }

    private static boolean isEnableAppName(final String appControlName) {
        if (appControlName == null) {
            return false;
        }
        final int length = appControlName.length();

        // length counts UTF-16 units, so a name is limited to 18 of those units.
        if (length <= 0 || APP_NAME_MAX_LENGTH < length) {
            return false;
        }
        // Steps by code point so that a surrogate pair is read as one character and fails the
        // range check as a whole; "Café" fails at é.
        for (int offset = 0; offset < length; offset = appControlName
                .offsetByCodePoints(offset, 1)) {
            final int codePoint = appControlName.codePointAt(offset);
            if (codePoint < APP_NAME_ENABLE_LOWER_CHRACODE
                    || APP_NAME_ENABLE_UPPER_CHRACODE < codePoint) {
                return false;
            }
        }

        // The ban check matches case exactly, so "MUSIC" and "Music" are both listed while "music"
        // passes.
        for (final String banAppName : BAN_APP_NAMES) {
            if (banAppName.equals(appControlName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the same array that validation and the watch-side filter both use.
     */
    public static String[] getBanAppNames() {
        return BAN_APP_NAMES;
    }

    /**
     * Callbacks for a destination change coming from the watch (may be null) and for a new
     * registration arriving by intent.
     */
    public interface IAppControlServerListener {

        void onChangedAppControlName(final String appControlName);

        void onRegisterAppControl(final String appControlName);

    }

}
