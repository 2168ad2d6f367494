/*
 * Forwards events from native Bluetooth code to Dart over the method channel named
 * flutter_ble_lib/receive. The constructor builds that channel from the given messenger and keeps
 * the activity. Callers then use sendToFlutter with an event name and payload, which go to
 * invokeMethod unchanged. onMethodCall has an empty body, so it neither handles nor answers any
 * call it receives.
 */
package com.dradania.ble.flutter_ble_app.ble;

import android.app.Activity;
import android.content.Context;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MessageToFlutterHandler implements MethodChannel.MethodCallHandler {
    private Activity mActivity;
    private MethodChannel mChannel;
    private Context context;

    public MessageToFlutterHandler(BinaryMessenger messenger, Activity activity) {
        mChannel = new MethodChannel(messenger, "flutter_ble_lib/receive");
        mActivity = activity;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
    }

    /**
     * Only the eight names in the switch are forwarded; any other name falls through and is
     * dropped without a log line. A null methodName throws NullPointerException at the switch.
     * Every case except readResultChange and androidGetData logs params.toString() first, so a
     * null params throws in those cases before anything reaches Dart.
     */
    public void sendToFlutter(String methodName, Object params) {
        switch (methodName) {
            case "readResultChange":
                Log.i("", "");
                mChannel.invokeMethod(methodName, params);
                break;
            case "getNotification":
                Log.i("getNotification", params.toString());
                mChannel.invokeMethod(methodName, params);
                break;
            case "findDevice":
                Log.i("sendDeviceToFlutter", params.toString());
                mChannel.invokeMethod(methodName, params);
                break;
            case "onCharacteristicDiscover":
                Log.i("onCharacteristicDiscover", params.toString());
                mChannel.invokeMethod(methodName, params);
                break;
            case "writeRequestResult":
                Log.i("writeRequestResult", params.toString());
                 mChannel.invokeMethod(methodName, params);
                break;
            case "androidGetData":
                mChannel.invokeMethod(methodName, params);
                break;
            case "connectStateChange":
                Log.i("connectStateChange", params.toString());
                mChannel.invokeMethod(methodName, params);
                break;
            case "addLastConnectDeviceName":
                Log.i("addLastConnectDeviceName", params.toString());
                mChannel.invokeMethod(methodName, params);
                break;
        }
    }
}
