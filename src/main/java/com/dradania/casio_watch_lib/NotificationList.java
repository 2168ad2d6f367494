/*
 * Exposes a notification log to Flutter. receiveMethod answers ClearAllData and
 * GetNotificationInfoList, and the latter turns each NotificationInfo into a map with fixed string
 * keys. The single instance registers with the library service for extra BLE events but reacts
 * only to onNotificationChanged. It forwards that as an empty
 * NotificationList.UpdateNotificationInfoList event, a signal for Dart to fetch the list again.
 * Every other listener callback does nothing.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.notification.NotificationDataForPreAlpha;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class NotificationList implements IOnExtraBleEventListener {
    // singleton instance
    private static NotificationList instance = null;

    /**
     * Registration happens once, when getInstance first builds the instance, so Library's service
     * must already exist by then.
     */
    private NotificationList() {
        Library.getInstance().mService.addOnExtraBleEventListener(this);
    }

    public static NotificationList getInstance() {
        Log.d("DEBUG: ", "getInstance:");
        if(instance == null)
            instance = new NotificationList();

        return instance;
    }

    /**
     * Takes the library's list at call time and maps each entry in order through
     * notificationInfoMap. An empty source list gives an empty ArrayList, not null.
     */
    private ArrayList<HashMap> getNotificationInfoList() {
        List<NotificationDataForPreAlpha.NotificationInfo> infoList = NotificationDataForPreAlpha.getInstance().getNotificationInfoList();
        ArrayList<HashMap> ret = new ArrayList<HashMap>();

        for(NotificationDataForPreAlpha.NotificationInfo notificationInfo : infoList) {
            ret.add(notificationInfoMap(notificationInfo));
        }

        return ret;
    }

    /**
     * The prefix comes from the runtime simple class name, so events arrive as
     * "NotificationList.<method>".
     */
    private void invokeEvent(String method, HashMap map) {
        CasioWatchLibPlugin.invokeEvent(this.getClass().getSimpleName() + "." + method, map);
    }

    /**
     * The empty payload carries no data; Dart must call GetNotificationInfoList to see what
     * changed.
     */
    private void notifyUpdateNotificationInfoList() {
        HashMap<String, Object> args = new HashMap<String, Object>();
        invokeEvent("UpdateNotificationInfoList", args);
    }

    /**
     * Copies nine fields under fixed keys. Each value is passed as stored, so its Java type
     * decides how the channel encodes it.
     */
    public HashMap notificationInfoMap(NotificationDataForPreAlpha.NotificationInfo notificationInfo) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("PackageName", notificationInfo.mPackageName);
        map.put("Category", notificationInfo.mCategory);
        map.put("Flags", notificationInfo.mFlags);
        map.put("Title", notificationInfo.mTitle);
        map.put("OSPostTime", notificationInfo.mOSPostTime);
        map.put("AppReceivePostTime",  notificationInfo.mAppReceivePostTime);
        map.put("AppReceiveRemoveTime", notificationInfo.mAppReceiveRemoveTime);
        map.put("NotifyWatchPostTime", notificationInfo.mNotifyWatchPostTime);
        map.put("NotifyWatchRemoveTime", notificationInfo.mNotifyWatchRemoveTime);

        return map;
    }

    // region IOnExtraBleEventListener
    @Override
    public void onLiveCheckRequest()                                                                                                    {}

    @Override
    public void onSetLiveCheckResult(boolean success)                                                                                   {}

    @Override
    public void onUpdateTimeConnectionLogHistory(BluetoothDevice bluetoothDevice, List<Calendar> pastLogs, int kind, boolean isImmediately)           {}

    @Override
    public void onFixedKindsOfConnection(BluetoothDevice bluetoothDevice, Calendar calendar, int kind, boolean isForce)                {}

    @Override
    public void onSetRewriteStepCountData(long stepCount, List<Integer> list)                   {}

    @Override
    public void onRewriteStepCountDataRequest()                                                                                     {}

    @Override
    public void onAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType type, CityInfo cityInfo)                       {}

    @Override
    public void onGtsUpdated(boolean isSuccess)                                                                                       {}

    @Override
    public void onScheduleTimerScheduleUpdated(BluetoothDevice bluetoothDevice, boolean success)                                        {}

    @Override
    public void onSynchronousBuzzerStateChanged(BluetoothDevice bluetoothDevice, boolean enabled, byte param)                           {}

    @Override
    public void onNotificationChanged() {
        // The only listener callback with an effect.
        notifyUpdateNotificationInfoList();
    }
    // endregion

    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        // ClearAllData replies null once the library call returns.
        if(method.equals("ClearAllData")) {
            NotificationDataForPreAlpha.getInstance().clearAllData();
            result.success(null);
        } else if(method.equals("GetNotificationInfoList")) {
            Log.d("DEBUG: ", "receiveMethod: GetNotificationInfoList");
            try {
                // Any exception while building the list is logged and answered with a null
                // success. Dart therefore sees null, not an error, and must treat null as a failed
                // fetch.
                result.success(getNotificationInfoList());
            } catch(Exception ex) {
                Log.e("ERROR: ", "receiveMethod: GetNotificationInfoList: " + ex);
                result.success(null);
            }
        } else {
            result.notImplemented();
        }
    }

}
