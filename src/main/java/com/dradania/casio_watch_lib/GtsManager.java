/*
 * Serves Flutter calls for the global time sync settings and forwards time callbacks from the BLE
 * service as events. The enabled flags are read from CasioLibPrefs. Each setter writes both the
 * preference and the running service. The constructor registers the singleton as an
 * extra-BLE-event listener on Library's service. Only onGtsUpdated and onAppTimeZoneChanged emit
 * anything, both under "GtsManager.OnTimeUpdated"; the other callbacks have empty bodies.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.plugin.common.MethodChannel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class GtsManager implements IOnExtraBleEventListener {

    private static GtsManager instance = null;
    public static GtsManager getInstance(){
        if( instance == null ) {
            instance = new GtsManager();
        }
        return instance;
    }

    private GtsManager() {
        // Library's service must exist when the singleton is first built, or this call throws
        // NullPointerException.
        Library.getInstance().mService.addOnExtraBleEventListener(this);
    }

    private void invokeEvent(String methodName, HashMap arguments) {
        CasioWatchLibPlugin.invokeEvent(this.getClass().getSimpleName() + "." + methodName, arguments);
    }

    private void invokeEvent(String methodName) {
        CasioWatchLibPlugin.invokeEvent(this.getClass().getSimpleName() + "." + methodName, null);
    }

    public void receiveMethod(String method, Object arg, MethodChannel.Result result) {
        if (method.equals("Enabled")) {
            Context context = CasioWatchLibPlugin.getApplicationContext();
            boolean enabled = CasioLibPrefs.isGlobalTimeSyncEnabled(context);
            result.success(enabled);
            return;
        }

        if (method.equals("SetEnabled")) {
            Context context = CasioWatchLibPlugin.getApplicationContext();
            boolean enabled = (boolean)arg;
            CasioLibPrefs.setGlobalTimeSyncEnabled(context, enabled);
            // Pushes the new value to the running service as well as persisting it.
            Library.getInstance().mService.setGlobalTimeSyncEnabled(enabled);

            result.success(null);
            return;
        }

        if (method.equals("EnabledTestMode")) {
            Context context = CasioWatchLibPlugin.getApplicationContext();
            boolean enabled = CasioLibPrefs.isGlobalTimeSyncTestEnabled(context);
            result.success(enabled);
            return;
        }

        if (method.equals("SetEnabledTestMode")) {
            Context context = CasioWatchLibPlugin.getApplicationContext();
            boolean enabled = (boolean)arg;
            CasioLibPrefs.setGlobalTimeSyncTestEnabled(context, enabled);
            // Same persist-then-push pair as SetEnabled, for the test-mode flag.
            Library.getInstance().mService.setGlobalTimeSyncTestEnabled(enabled);

            result.success(null);
            return;
        }

        if (method.equals("EnabledLocationNotification")) {
            // 常に false を返す
            result.success(false);
            return;
        } else if (method.equals("SetEnabledLocationNotification")) {
            // 何もしない
            result.success(null);
            return;
        }

        // テキストを組み立て
        if (method.equals("DumpLogs")) {
            String dump = dumpLogs();
            result.success(dump);
            return;
        }

        if (method.equals("StartUpdate")) {
            // time correction :: request
            Library.getInstance().mService.requestUpdateTimeCorrectInfoForDemoMode();
            result.success(null);
            return;
        }
        result.notImplemented();
    }

    /**
     * Appends fixed settings lines after TimeCorrectInfo's dump text, separated by the platform
     * line separator; the numbers are literals, not read from settings.
     */
    private String dumpLogs() {
        String crlf = System.getProperty("line.separator");
        StringBuilder base = new StringBuilder( TimeCorrectInfo.getInstance().getDumpText() );
        base.append(crlf);
        base.append("--- Accurate Time Logs ---").append(crlf);
        base.append("Enabled=true").append(crlf);
        base.append("Delay=180").append(crlf);
        base.append("Hold=20160").append(crlf);
        base.append("Period=180").append(crlf);
        base.append("Send=10080").append(crlf);
        return base.toString();
    }

    @Override
    public void onGtsUpdated(boolean isAmbiguous) {
        invokeEvent("OnTimeUpdated");
    }

    @Override
    public void onAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType changeTimeZoneType, CityInfo cityInfo) {
        HashMap map = new HashMap();
        String type = "ChangeUnknown";
        switch (changeTimeZoneType) {
            case CHANGE:
                type = "Change";
                break;
            case CHANGE_CITY:
                type = "ChangeCity";
                break;
        }
        map.put("Type",type);
        map.put("CityNo", cityInfo.getCityNo());
        invokeEvent("OnTimeUpdated", map);
    }

    @Override
    public void onUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> loadedLogs, int deviceCreateType, boolean isAmbiguous) {

    }

    @Override
    public void onScheduleTimerScheduleUpdated(BluetoothDevice foundDevice, boolean isTemporary) {

    }

    @Override
    public void onSetRewriteStepCountData(long pairingKey, List<Integer> indexList) {

    }

    @Override
    public void onRewriteStepCountDataRequest() {

    }

    @Override
    public void onNotificationChanged() {

    }

    @Override
    public void onSynchronousBuzzerStateChanged(BluetoothDevice foundDevice, boolean isSyncBuzzerAnnounced, byte isBuzzerAnnounced) {

    }

    @Override
    public void onFixedKindsOfConnection(BluetoothDevice device, Calendar calendar, int kindsOfConnection, boolean isAmbiguous) {

    }

    @Override
    public void onLiveCheckRequest() {

    }

    @Override
    public void onSetLiveCheckResult(boolean result) {

    }
}
