/*
 * Flutter entry point that routes each call on the main method channel to a singleton handler and
 * sends events to Dart over the event channel. A call name such as ClassName.method is split at
 * the dot: the first part picks the handler, and the second is passed on with the arguments and
 * the result. Static fields hold the application context and the current event sink. Every plugin
 * instance shares them, as do the static helpers that other classes call to start the library,
 * connect a device or send an event.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CasioWatchLibPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /**
   * Sink set when Dart starts listening and cleared on cancel; while it is null, events are
   * dropped.
   */
  static EventChannel.EventSink events;
  /**
   * Set by initLibrary and again on engine attachment; read by the static helpers and by
   * getApplicationContext.
   */
  static Context applicationContext;

  /**
   * Gets the connect client for the device from the library's GATT service, and marks it
   * associated and sets its device before calling connect.
   */
  public static void connectFromAssociate(BluetoothDevice device) {
    GattClientService service = Library.getInstance().mService;
    ConnectWatchClient client = service.getConnectWatchClient(device);
    client.setIsAssociated(true);
    client.setDevice(device);
    client.connect();
  }

  public static Context getApplicationContext() { return applicationContext; }

  private static BluetoothDevice getBluetoothDevice(String address) {
    BluetoothManager bluetoothManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothDevice device = null;
    try {
      // getRemoteDevice accepts only upper-case addresses, so the address is upper-cased first. A
      // malformed address throws IllegalArgumentException, which is logged and leaves null.
      device = bluetoothManager.getAdapter().getRemoteDevice(address.toUpperCase());
    } catch (IllegalArgumentException e) {
      Log.d(Log.Tag.OTHER, "getBluetoothDevice getRemoteDevice:" + e);
    }
    return device;
  }

  /**
   * Looks up watch info for each address, sorts by getConnectedTime and returns the earliest one's
   * address. The list must be non-empty because index 0 is read.
   */
  private static String getFirstConnectedWatchAddress(List<String> addresses) {
    GattClientService service = Library.getInstance().mService;

    List<WatchInfo> infoList = new ArrayList<>();
    for (String address:addresses) {
      BluetoothDevice device = getBluetoothDevice(address);
      infoList.add(service.getWatchInfo(device));
    }
    infoList.sort(Comparator.comparing(WatchInfo::getConnectedTime));
    return infoList.get(0).getDevice().getAddress();
  }

  /**
   * Stores the context and starts the library. For the example app's package, it also turns off
   * the loggable check and lets air data use external storage.
   */
  public static void initLibrary(Context context) {
    applicationContext = context;
    if (context.getPackageName().equals("com.dradania.casio_watch_lib_example")) {
      Log.setCheckLoggable(false);
      AirDataConfig.setUseExternalStorage(true);
    }
    Library.getInstance().init();
  }

  /**
   * Wraps name and args in a map under keys name and args and posts it to the main looper, because
   * Flutter event sinks must be called on the platform main thread. Without a listening sink, the
   * event is only logged.
   */
  public static void invokeEvent(String name, Map args) {
    HashMap event = new HashMap();
    event.put("args", args);
    event.put("name", name);
    if (events != null) {
      Log.d(Log.Tag.OTHER, "EventChannel event:" + name);
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          // Reads the sink again on the main thread, because onCancel may have cleared it after
          // the post.
          EventChannel.EventSink sink = events;
          if (sink != null) {
            sink.success(event);
          }
        }
      });
    } else {
      Log.d(Log.Tag.OTHER, "EventChannel not listen yet");
    }
  }

  /**
   * Calls getInstance on each handler in this order. For lazily built singletons, as the report
   * manager and self-test class are, this creates them now rather than on their first channel
   * call.
   */
  public static void onLibraryInitCompleted() {
    GtsManager.getInstance();
    LocationManager.getInstance();
    CityData.getInstance();
    BleManager.getInstance();
    RegisteredWatch.getInstance();
    FindMeManager.getInstance();
    WatchDataManager.getInstance();
    DigitalAttention.getInstance();
    PPLAuthenticate.getInstance();
    ScheduleTimerManager.getInstance();
    LocationAndHeightManager.getInstance();
    DexServiceManager.getInstance();
    LocationBackground.getInstance();
    SynchronousBuzzerManager.getInstance();
    CasioReportManager.getInstance();
    CasioSOTest.getInstance();
  }

  public static void updateAssociate(BluetoothDevice device) {
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    // Each attachment sets a new plugin instance as the channel handler, and all instances share
    // the static context and sink.
    applicationContext = flutterPluginBinding.getApplicationContext();
    final MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "casio_watch_lib");
    channel.setMethodCallHandler(new CasioWatchLibPlugin());

    final EventChannel event = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "casio_watch_lib_event");
    event.setStreamHandler( new EventChannel.StreamHandler() {   @Override
    public void onListen(Object args, EventChannel.EventSink eventSink) {
      Log.d(Log.Tag.OTHER, "EventChannel onListen");
      events = eventSink;
    }
      @Override
      public void onCancel(Object arguments) {
        events = null;
      }
    });

  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    Log.d(Log.Tag.OTHER, "onMethodCall:" + call.method);
    try {
      // BleManager.scan splits into BleManager and scan, and for A.b.c only b is used as the
      // method. A name without a dot makes index 1 throw ArrayIndexOutOfBoundsException, which the
      // catch below returns as an error.
      String clazz = call.method.split("[.]")[0];
      String method = call.method.split("[.]")[1];
      if (clazz.equals("Library")) {
        Library.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("GtsManager")) {
        GtsManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("LocationManager")) {
        LocationManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("CityData") || (clazz.equals("City") )) {
        CityData.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("BleManager")) {
        BleManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("RegisteredWatch")) {
        RegisteredWatch.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("ConnectingWatch")) {
        // These calls carry a map: Identifier picks the connecting watch, and Arguments go to it.
        // An unknown identifier answers success(null) without running anything.
        String id = (String) ((HashMap<String, Object>) call.arguments).get("Identifier");
        Object args = ((HashMap<String, Object>) call.arguments).get("Arguments");
        ConnectingWatch connectingWatch = BleManager.getInstance().getConnectingWatch(id);
        if (connectingWatch != null) {
          connectingWatch.receiveMethod(method, args, result);
        } else {
          result.success(null);
        }
      } else if (clazz.equals("AirDataManager")) {
        AirDataManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("FindMeManager")) {
        FindMeManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("WatchDataManager")) {
        WatchDataManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("NotificationManager")) {
        NotificationManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("TideManager")) {
        TideManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("WatchStatus")) {
        WatchStatusManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("DigitalAttention")) {
        DigitalAttention.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("PPLAuthenticate")) {
        PPLAuthenticate.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("ScheduleTimerManager")) {
        ScheduleTimerManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("LocationAndHeightManager")) {
        LocationAndHeightManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("LocationAndHeightSet")) {
        LocationAndHeightSet.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("LocationAndHeightSettingsAndroid")) {
        LocationAndHeightSettingsAndroid.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("DexServiceManager")) {
        DexServiceManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("LocationBackground")) {
        LocationBackground.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("WorkoutTimerList")) {
        WorkoutTimerList.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("Profile")) {
        Profile.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("AdvertiseParameterManager")) {
        AdvertiseParameterManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("ConnectionParameterManager")) {
        ConnectionParameterManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("NotificationList")) {
        NotificationList.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("TimeAdjustmentStatusManager")) {
        TimeAdjustmentStatusManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("StatusData")) {
        StatusData.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("BluetoothApiSettings")) {
        BluetoothApiSettings.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("SynchronousBuzzerManager")) {
        SynchronousBuzzerManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("CasioReportManager")) {
        CasioReportManager.getInstance().receiveMethod(method, call.arguments, result);
      } else if (clazz.equals("CasioSOTest")) {
        CasioSOTest.getInstance().receiveMethod(method, call.arguments, result);
      } else {
        result.notImplemented();
      }
    } catch (Exception e) {
      // Any exception from the split, a cast or a handler becomes an error with code MethodCall,
      // carrying the exception message and the exception as details.
      result.error("MethodCall", e.getMessage() , e);
    }
  }

}
