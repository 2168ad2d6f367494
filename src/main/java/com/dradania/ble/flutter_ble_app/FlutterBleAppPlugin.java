/*
 * Bridges the Flutter method channel "flutter_ble_lib" to the BleCenterHandler BLE singleton,
 * which is built on RxAndroidBle. onMethodCall dispatches each method name to scanning,
 * connecting, reading, writing or a state query. Results go back either through the call's Result
 * or as named events sent by the shared MessageToFlutterHandler. Scan hits fill two parallel
 * lists, deviceList and bleDeviceList, whose indexes must match, because Connect and RequestState
 * find a position in one list and read the other. Connection callbacks on this object keep
 * connectingList in step, and engine attachment must come before any call.
 */
package com.dradania.ble.flutter_ble_app;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.dradania.ble.flutter_ble_app.ble.BLEPeripheral;
import com.dradania.ble.flutter_ble_app.ble.MessageToFlutterHandler;
import com.dradania.ble.flutter_ble_app.ble.application.BleCenterHandler;
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleConnectCallback;
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleNotifyCallback;
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleReadCallback;
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleScanCallback;
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleWriteCallback;
import com.dradania.ble.flutter_ble_app.ble.handler.ScanningStreamHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

public final class FlutterBleAppPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, BleConnectCallback, BleNotifyCallback {
  private static MethodChannel mainChannel;
  private static final ScanningStreamHandler scanningStreamHandler = new ScanningStreamHandler();

  /**
   * Shared by every callback here through Companion and set on each engine attach. Any
   * sendToFlutter call made before it is set would throw NullPointerException.
   */
  public static MessageToFlutterHandler messageToFlutterHandler;
  /**
   * These are static, so the handler instance created in onAttachedToEngine sees the context and
   * activity stored by the lifecycle callbacks of whichever instance the embedding attaches.
   */
  private static Context context;
  private static Activity activity;
  /**
   * This is the object registered as the method-call handler, and the device lists live on it. It
   * stays null until onAttachedToEngine runs.
   */
  private static FlutterBleAppPlugin methodCallHandlerInstance;
  /**
   * Scanned devices, appended in the same scan callback as bleDeviceList, so index i in both lists
   * names the same scan result. Connect and RequestState depend on that pairing.
   */
  private List<RxBleDevice> deviceList = new ArrayList<>();
  /**
   * Name and MAC pairs that match deviceList by index. This list is searched whenever Flutter
   * names a device by deviceName and identifier.
   */
  private List<BLEPeripheral> bleDeviceList = new ArrayList<>();
  /**
   * Devices that reported CONNECTED and have not since reported DISCONNECTED or been removed by
   * Disconnect.
   */
  private List<RxBleDevice> connectingList = new ArrayList<>();
  public static final Companion Companion = new Companion();

  public final List<RxBleDevice> getDeviceList() {
    return this.deviceList;
  }

  /**
   * Replacing one scan list without the other breaks the index pairing that Connect and
   * RequestState rely on.
   */
  public final void setDeviceList(List<RxBleDevice> list) {
    this.deviceList = list;
  }

  public final List<BLEPeripheral> getBleDeviceList() {
    return this.bleDeviceList;
  }

  public final void setBleDeviceList(List<BLEPeripheral> list) {
    this.bleDeviceList = list;
  }

  public final List<RxBleDevice> getConnectingList() {
    return this.connectingList;
  }

  public final void setConnectingList(List<RxBleDevice> list) {
    this.connectingList = list;
  }

  /**
   * Tears down the BLE central through deinit, passing the activity's application context, or null
   * when no activity is attached. Companion.disconnectAll reaches this method on the handler
   * instance.
   */
  public final void disconnectAll() {
    System.out.print((Object) "discoonectAll");
    BleCenterHandler instance = BleCenterHandler.getInstance();
    Context currentActivity = activity;
    instance.deinit(currentActivity != null ? currentActivity.getApplicationContext() : null);
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext();
    mainChannel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "flutter_ble_lib");
    EventChannel event = new EventChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "flutter_ble_lib/scanningEvents");
    methodCallHandlerInstance = new FlutterBleAppPlugin();
    mainChannel.setMethodCallHandler(methodCallHandlerInstance);

    Companion.setMessageToFlutterHandler(new MessageToFlutterHandler(flutterPluginBinding.getFlutterEngine().getDartExecutor(), activity));
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    // Also runs again on reattach after configuration changes, so the stored activity follows the
    // current one.
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    // A null activity makes disconnectAll and onConnectResult pass a null context. Setup throws if
    // it then has a permission to request.
    activity = null;
  }

  /**
   * Collects runtime permissions that are still missing; checkSelfPermission returns 0
   * (PERMISSION_GRANTED) when a permission is held. Only coarse location is checked, so the list
   * has zero or one entry. Throws if context was never set by onAttachedToEngine.
   */
  private List<String> needPermissions() {
    List<String> metaList = new ArrayList<>();

    Context ctx = context;
    Intrinsics.checkNotNull(ctx);

    if (ContextCompat.checkSelfPermission(ctx, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
      metaList.add("android.permission.ACCESS_COARSE_LOCATION");
    }

    return metaList;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Starts a scan, optionally filtered by service UUID; devices with manufacturer data are reported to Flutter.
    Function1 startScanWithUuid = new Function1() {
      // Receives the serviceUUID argument or null. Null leaves the filter empty, so every
      // advertiser is scanned. A malformed UUID string makes ParcelUuid.fromString throw before
      // the scan starts.
      public Object invoke(Object uuid) {
        String serviceUUID = (String) uuid;
        ScanFilter.Builder builder = new ScanFilter.Builder();
        if (serviceUUID != null) {
          builder.setServiceUuid(ParcelUuid.fromString(serviceUUID));
        }

        BleCenterHandler.getInstance().scan(new BleScanCallback() {
          @Override
          public void onFailure(Throwable error) {
          }

          @Override
          public void onResult(ScanResult scanResult) {
            if (scanResult != null) {
              String deviceName = scanResult.getBleDevice().getName();
              String identifier = scanResult.getBleDevice().getMacAddress();
              // Only results carrying manufacturer-specific data under key 0 pass. Results without
              // it are dropped without being stored or reported.
              byte[] manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData(0);
              if (manufacturerData != null) {
                // The manufacturer bytes are decoded as UTF-8 into uniqueId, and invalid byte
                // sequences become replacement characters rather than failing.
                String uniqueID = new String(manufacturerData, Charsets.UTF_8);
                Map deviceMap = MapsKt.mapOf(new Pair[]{TuplesKt.to("deviceName", deviceName), TuplesKt.to("identifier", identifier), TuplesKt.to("uniqueId", uniqueID)});
                // Both lists are appended together to keep their indexes paired. There is no
                // duplicate check, so a device seen repeatedly is appended once per result, and
                // index searches find its first entry.
                FlutterBleAppPlugin.this.getDeviceList().add(scanResult.getBleDevice());
                FlutterBleAppPlugin.this.getBleDeviceList().add(new BLEPeripheral(deviceName, identifier));
                Companion.getMessageToFlutterHandler().sendToFlutter("findDevice", deviceMap);
              }
            }

          }
        }, builder.build());
        return Unit.INSTANCE;
      }
    };
    // Each branch replies to result at most once. Several branches reply before their asynchronous
    // work starts, and a null method name gets no reply.
    if (call.method != null) {
      switch (call.method) {
        // Both advertise methods only acknowledge with null and do nothing else.
        case "StartAdvertise":
          result.success(null);
          break;
        case "StopAdvertise":
          result.success(null);
          return;
        // Replies first, then stops the current scan and starts a fresh one with the new
        // serviceUUID filter.
        case "RestartScan": {
          result.success("");
          BleCenterHandler.getInstance().stopScan();
          new ScanFilter.Builder();
          startScanWithUuid.invoke((String) call.argument("serviceUUID"));
          return;
        }
        case "Disconnect": {
          String disconnectedDeviceName = call.argument("deviceName");
          String disconnectedIdentifier = call.argument("identifier");
          // Index search over connectingList matching both name and MAC, where -1 means no match.
          // For example, with [A, B] and a request for B, the loop ends at index 1.
          int disconnectedIndex = 0;
          Iterator<RxBleDevice> iterator = this.connectingList.iterator();

          while (true) {
            if (!iterator.hasNext()) {
              disconnectedIndex = -1;
              break;
            }

            RxBleDevice device = iterator.next();
            if (Intrinsics.areEqual(device.getName(), disconnectedDeviceName) && Intrinsics.areEqual(device.getMacAddress(), disconnectedIdentifier)) {
              break;
            }

            ++disconnectedIndex;
          }

          // A device that never connected is reported as state 2 (disconnected) straight away. A
          // known device is disconnected by MAC, and its own DISCONNECTED callback reports the
          // state later.
          if (disconnectedIndex < 0) {
            Map values_map = MapsKt.mapOf(new Pair[]{TuplesKt.to("state", 2), TuplesKt.to("deviceName", disconnectedDeviceName), TuplesKt.to("identifier", disconnectedIdentifier)});
            Companion.getMessageToFlutterHandler().sendToFlutter("connectStateChange", values_map);
          } else if (disconnectedIdentifier != null) {
            BleCenterHandler.getInstance().disconnect(disconnectedIdentifier);
          }

          // Matching entries leave connectingList in either case, so a later RequestState falls
          // back to the scan lists.
          CollectionsKt.removeAll(this.connectingList, new Function1() {
            public Object invoke(Object item) {
              RxBleDevice it = (RxBleDevice) item;
              return Intrinsics.areEqual(it.getName(), disconnectedDeviceName) && Intrinsics.areEqual(it.getMacAddress(), disconnectedIdentifier);
            }
          });
          result.success(null);
          return;
        }
        // Replies on this call's result with the value decoded as UTF-8, null for null bytes, or
        // the string Failed on error. Throws before reading if seqNo is missing.
        case "bleReadRequest": {
          String uuid = call.argument("uuid");
          Object seqNo = call.argument("seqNo");
          Intrinsics.checkNotNull(seqNo);
          ((Number) seqNo).intValue();
          String deviceName = call.argument("deviceName");
          String identifier = call.argument("identifier");
          BLEPeripheral id = new BLEPeripheral(deviceName, identifier);
          BleCenterHandler.getInstance().readAction(uuid, id, new BleReadCallback() {
            @Override
            public void onFailure(Throwable error) {
              String reslt = "Failed";
              result.success(reslt);
            }

            @Override
            public void onResult(byte[] bytes) {
              String reslt = bytes != null ? new String(bytes, Charsets.UTF_8) : null;
              result.success(reslt);
            }
          });
          return;
        }
        // Finds the device by name and MAC in bleDeviceList and uses that index into deviceList.
        // For example, a match at index 2 connects deviceList.get(2), so only scanned devices can
        // be connected.
        case "Connect": {
          String deviceName = call.argument("deviceName");
          String identifier = call.argument("identifier");
          int reConnectIndex = 0;
          Iterator<BLEPeripheral> iterator = this.bleDeviceList.iterator();

          while (true) {
            if (!iterator.hasNext()) {
              reConnectIndex = -1;
              break;
            }

            BLEPeripheral peripheral = iterator.next();
            if (Intrinsics.areEqual(peripheral.getDeviceName(), deviceName) && Intrinsics.areEqual(peripheral.getIdentifier(), identifier)) {
              break;
            }

            ++reConnectIndex;
          }

          // An unscanned device gets state 0 on connectStateChange, the same code onFailure sends
          // for a failed connection.
          if (reConnectIndex < 0) {
            BLEPeripheral reConnectDevice = new BLEPeripheral(deviceName, identifier);
            Map values_map = MapsKt.mapOf(new Pair[]{TuplesKt.to("state", 0), TuplesKt.to("deviceName", reConnectDevice.getDeviceName()), TuplesKt.to("identifier", reConnectDevice.getIdentifier())});
            Companion.getMessageToFlutterHandler().sendToFlutter("connectStateChange", values_map);
            result.success(null);
            return;
          }

          RxBleDevice reConnect = this.deviceList.get(reConnectIndex);
          // This object receives both the connection and notify callbacks. The reply below only
          // acknowledges the request, and the state arrives later through onConnectResult.
          BleCenterHandler.getInstance().connectByDevice(reConnect, this, this);
          result.success(null);
          return;
        }
        // Deinitialises with the context stored at engine attach, whereas disconnectAll uses the
        // activity's application context.
        case "Release":
          BleCenterHandler.getInstance().deinit(context);
          result.success(true);
          return;
        case "GetConnectedAddresses": {
          // Returns only the MAC addresses of the devices BleCenterHandler lists as connected, in
          // its order.
          List<BluetoothDevice> devices = BleCenterHandler.getInstance().getConnectedDevices(context);
          List<String> addresses = new ArrayList<>();

          for (BluetoothDevice device : devices) {
            String address = device.getAddress();
            addresses.add(address);
          }

          result.success(addresses);
          return;
        }
        // Waits for the write and replies true on success or false on failure. The value is sent
        // as its UTF-8 bytes.
        case "bleWriteRequest": {
          String writeValue = call.argument("value");
          String uuid = call.argument("uuid");
          Integer seqNo = (Integer) call.argument("seqNo");
          String deviceName = call.argument("deviceName");
          String identifier = call.argument("identifier");
          BLEPeripheral idServiceUUID = new BLEPeripheral(deviceName, identifier);
          // A null value skips the write entirely and replies false.
          if (writeValue == null) {
            result.success(false);
            return;
          }

          BleCenterHandler.getInstance().writeAction(writeValue.getBytes(Charsets.UTF_8), uuid, idServiceUUID, new BleWriteCallback() {
            @Override
            public void onResult(String value) {
              result.success(true);
            }

            @Override
            public void onFailure(Throwable error) {
              result.success(false);
            }
          });
          return;
        }
        // Acknowledges at once with null, then reports the outcome as a writeRequestResult event.
        // The event carries flag, uuid and the caller's seqNo, so Flutter can match it to this
        // request.
        case "BleWrite": {
          String writeValue = call.argument("value");
          final Object uuidToFlutter1 = call.argument("uuid");
          final Object seqNo = call.argument("seqNo");
          String deviceName = call.argument("deviceName");
          String identifier = call.argument("identifier");
          BLEPeripheral idWriteNoRes = new BLEPeripheral(deviceName, identifier);
          result.success(null);
          // A null value stops here after the acknowledgement, so no writeRequestResult event is
          // sent for it.
          if (writeValue == null) {
            return;
          }

          BleCenterHandler.getInstance().writeAction(writeValue.getBytes(Charsets.UTF_8), (String) uuidToFlutter1, idWriteNoRes, new BleWriteCallback() {
            @Override
            public void onResult(String value) {
              Map values_map = MapsKt.mapOf(new Pair[]{TuplesKt.to("flag", true), TuplesKt.to("uuid", uuidToFlutter1), TuplesKt.to("seqNo", seqNo)});
              Companion.getMessageToFlutterHandler().sendToFlutter("writeRequestResult", values_map);
            }

            @Override
            public void onFailure(Throwable error) {
              Map values_map = MapsKt.mapOf(new Pair[]{TuplesKt.to("flag", false), TuplesKt.to("uuid", uuidToFlutter1), TuplesKt.to("seqNo", seqNo)});
              Companion.getMessageToFlutterHandler().sendToFlutter("writeRequestResult", values_map);
            }
          });
          return;
        }
        // The outcome of this write is only logged, and nothing about its success or failure is
        // sent back to Flutter.
        case "BleWriteNoRes": {
          String writeValue = call.argument("value");
          String uuidToFlutter = call.argument("uuid");
          String deviceName = call.argument("deviceName");
          String identifier = call.argument("identifier");
          BLEPeripheral id = new BLEPeripheral(deviceName, identifier);
          if (writeValue == null) {
            return;
          }

          BleCenterHandler.getInstance().writeAction(writeValue.getBytes(Charsets.UTF_8), uuidToFlutter, id, new BleWriteCallback() {
            @Override
            public void onResult(String bytes) {
              Log.i("writeActionResult", bytes != null ? bytes : "");
            }

            @Override
            public void onFailure(Throwable throwable) {
              String failureMsg = throwable != null ? throwable.getMessage() : null;
              Log.i("writeActionResultFailed", failureMsg != null ? failureMsg : "");
            }
          });
          return;
        }
        // Replies before scanning starts; scan hits arrive later as findDevice events.
        case "StartScan": {
          result.success("");
          String serviceUUID = (String) call.argument("serviceUUID");
          startScanWithUuid.invoke(serviceUUID);
          return;
        }
        // The value, or Failed, is sent as a readResultChange event echoing uuid and seqNo. seqNo
        // must be present and numeric, or the call throws before reading.
        case "Read": {
          final Object uuid = call.argument("uuid");
          Object seqNoArgument = call.argument("seqNo");
          Intrinsics.checkNotNull(seqNoArgument);
          final int seqNo = ((Number) seqNoArgument).intValue();
          String deviceName = call.argument("deviceName");
          String identifier = call.argument("identifier");
          BLEPeripheral target = new BLEPeripheral(deviceName, identifier);

          BleCenterHandler.getInstance().readAction((String) uuid, target, new BleReadCallback() {
            @Override
            public void onFailure(Throwable error) {
              String reslt = "Failed";
              Map values_map = MapsKt.mapOf(new Pair[]{TuplesKt.to("uuid", uuid), TuplesKt.to("data", reslt), TuplesKt.to("seqNo", seqNo)});
              Companion.getMessageToFlutterHandler().sendToFlutter("readResultChange", values_map);
            }

            @Override
            public void onResult(byte[] bytes) {
              String reslt = bytes != null ? new String(bytes, Charsets.UTF_8) : null;
              Map values_map = MapsKt.mapOf(new Pair[]{TuplesKt.to("uuid", uuid), TuplesKt.to("data", reslt), TuplesKt.to("seqNo", seqNo)});
              Companion.getMessageToFlutterHandler().sendToFlutter("readResultChange", values_map);
            }
          });
          return;
        }
        // Clears both scan lists together to keep their pairing. connectingList is left as is, so
        // connected devices stay tracked.
        case "Clean":
          this.deviceList.clear();
          this.bleDeviceList.clear();
          result.success(null);
          return;
        // Requests any missing permission with request code 0 but initialises without waiting for
        // the user's answer. An attached activity is required when a permission is missing.
        case "Setup": {
          List<String> permissions = needPermissions();

          if (!permissions.isEmpty()) {
            Activity currentActivity = activity;
            Intrinsics.checkNotNull(currentActivity);
            ActivityCompat.requestPermissions(currentActivity, permissions.toArray(new String[0]), 0);
          }

          Log.d("BleCenterHandler", "BleCenterHandler.getInstance().initRxBle(context)");
          BleCenterHandler.getInstance().initRxBle(context);
          String reconnect = (String) call.argument("reconnect");
          // Any non-null reconnect string, even an empty one, starts a scan filtered by
          // serviceUUID.
          if (reconnect != null) {
            startScanWithUuid.invoke((String) call.argument("serviceUUID"));
          }

          result.success(true);
          return;
        }
        // Replies null and takes no further action. Notification values reach Flutter only through
        // onNotifyResult.
        case "Notification": {
          String uuid = call.argument("uuid");
          result.success(null);
          return;
        }
        case "getPlatformVersion":
          result.success("Android " + Build.VERSION.RELEASE);
          return;
        // Answers 1 for connecting, 2 for connected, 0 for disconnected and 3 for disconnecting.
        // This numbering differs from connectStateChange events, where 1 means connected and 2
        // means disconnected.
        case "RequestState": {
          String deviceName = call.argument("deviceName");
          String identifier = call.argument("identifier");

          // A match in connectingList answers from its live state. No match is signalled by
          // throwing, which sends control to the catch below.
          try {
            for (RxBleDevice item : this.connectingList) {
              if (Intrinsics.areEqual(item.getName(), deviceName) && Intrinsics.areEqual(item.getMacAddress(), identifier)) {
                RxBleConnection.RxBleConnectionState connectionState = item.getConnectionState();
                if (connectionState == RxBleConnection.RxBleConnectionState.CONNECTING) {
                  result.success(1);
                } else if (connectionState == RxBleConnection.RxBleConnectionState.CONNECTED) {
                  result.success(2);
                } else if (connectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                  result.success(0);
                } else if (connectionState == RxBleConnection.RxBleConnectionState.DISCONNECTING) {
                  result.success(3);
                } else {
                  throw new IllegalArgumentException("targetDevice not contains connectingDeviceList");
                }
                return;
              }
            }

            throw new NoSuchElementException("Collection contains no element matching the predicate.");
          } catch (Exception e) {
            // Not in the connecting list: fall back to the state of the scanned device.
            int peripheralIndex = 0;
            // Uses the same name-and-MAC index search as Connect, and the found index reads
            // deviceList through the paired lists. A device that was never scanned answers 0.
            Iterator<BLEPeripheral> iterator = this.bleDeviceList.iterator();

            while (true) {
              if (!iterator.hasNext()) {
                peripheralIndex = -1;
                break;
              }

              BLEPeripheral peripheral = iterator.next();
              if (Intrinsics.areEqual(peripheral.getDeviceName(), deviceName) && Intrinsics.areEqual(peripheral.getIdentifier(), identifier)) {
                break;
              }

              ++peripheralIndex;
            }

            if (peripheralIndex < 0) {
              result.success(0);
              break;
            }

            // In this fallback, DISCONNECTED and any other unlisted state both answer 0.
            RxBleConnection.RxBleConnectionState connectionState = this.deviceList.get(peripheralIndex).getConnectionState();
            if (connectionState == RxBleConnection.RxBleConnectionState.CONNECTING) {
              result.success(1);
            } else if (connectionState == RxBleConnection.RxBleConnectionState.CONNECTED) {
              result.success(2);
            } else if (connectionState == RxBleConnection.RxBleConnectionState.DISCONNECTING) {
              result.success(3);
            } else {
              result.success(0);
            }
          }
          break;
        }
        case "StopScan":
          result.success("");
          BleCenterHandler.getInstance().stopScan();
          return;
        // An unknown method name gets notImplemented, which Flutter raises on the Dart side as
        // MissingPluginException.
        default:
          result.notImplemented();
          break;
      }
    }

  }

  /**
   * Runs for each connection state change reported for connectByDevice. Every call first sends
   * addLastConnectDeviceName and stops scanning, even for CONNECTING and DISCONNECTING, which
   * change nothing else.
   */
  @Override
  public void onConnectResult(RxBleDevice rxBleDevice, RxBleConnection.RxBleConnectionState rxBLEConnectionState) {
    String deviceName = rxBleDevice.getName();
    String macAddress = rxBleDevice.getMacAddress();
    BLEPeripheral peripheral = new BLEPeripheral(deviceName, macAddress);
    Map addLastConnectDeviceName_map = MapsKt.mapOf(new Pair[]{TuplesKt.to("deviceName", peripheral.getDeviceName()), TuplesKt.to("identifier", peripheral.getIdentifier())});
    Companion.getMessageToFlutterHandler().sendToFlutter("addLastConnectDeviceName", addLastConnectDeviceName_map);
    BleCenterHandler.getInstance().stopScan();
    switch (rxBLEConnectionState) {
      case CONNECTING:
      case DISCONNECTING:
        break;
      case CONNECTED: {
        // Added without a duplicate check, so a repeated CONNECTED adds a second entry, while a
        // DISCONNECTED removes only one.
        this.connectingList.add(rxBleDevice);
        Map connectedMap = MapsKt.mapOf(new Pair[]{TuplesKt.to("state", 1), TuplesKt.to("deviceName", peripheral.getDeviceName()), TuplesKt.to("identifier", peripheral.getIdentifier())});
        Companion.getMessageToFlutterHandler().sendToFlutter("connectStateChange", connectedMap);
        break;
      }
      case DISCONNECTED: {
        this.connectingList.remove(rxBleDevice);
        BleCenterHandler handler = BleCenterHandler.getInstance();
        BluetoothDevice bluetoothDevice = rxBleDevice.getBluetoothDevice();
        Context currentActivity = activity;
        // The cache refresh receives a null context when no activity is attached.
        handler.refreshDeviceCache(bluetoothDevice, currentActivity != null ? currentActivity.getApplicationContext() : null);
        Map disconnectedMap = MapsKt.mapOf(new Pair[]{TuplesKt.to("state", 2), TuplesKt.to("deviceName", peripheral.getDeviceName()), TuplesKt.to("identifier", peripheral.getIdentifier())});
        Companion.getMessageToFlutterHandler().sendToFlutter("connectStateChange", disconnectedMap);
        return;
      }
      default:
        // Reached only for an enum value outside the four handled ones.
        throw new NoWhenBranchMatchedException();
    }
  }

  /**
   * A connection failure is reported as state 0, matching Connect's reply for an unscanned device.
   * connectingList is not changed.
   */
  @Override
  public void onFailure(Throwable error, RxBleDevice rxBleDevice) {
    String deviceName = rxBleDevice.getName();
    String macAddress = rxBleDevice.getMacAddress();
    BLEPeripheral failedDevice = new BLEPeripheral(deviceName, macAddress);
    Map update_map = MapsKt.mapOf(new Pair[]{TuplesKt.to("state", 0), TuplesKt.to("deviceName", failedDevice.getDeviceName()), TuplesKt.to("identifier", failedDevice.getIdentifier())});
    Companion.getMessageToFlutterHandler().sendToFlutter("connectStateChange", update_map);
  }

  /**
   * Each discovered characteristic UUID is forwarded as its own onCharacteristicDiscover event.
   */
  @Override
  public void onCharacteristicFound(String characteristicUUID) {
    Companion.getMessageToFlutterHandler().sendToFlutter("onCharacteristicDiscover", characteristicUUID);
  }

  /**
   * Notification payloads are forwarded as strings on getNotification.
   */
  @Override
  public void onNotifyResult(String notifyValue) {
    Companion.getMessageToFlutterHandler().sendToFlutter("getNotification", notifyValue);
  }

  @Override
  public void onNotifyInitFailure(Throwable error) {
  }

  /**
   * Static holder for the shared message handler and a disconnect entry point; its only instance
   * is the public Companion field.
   */
  public static final class Companion {
    private Companion() {
    }

    public final MessageToFlutterHandler getMessageToFlutterHandler() {
      return FlutterBleAppPlugin.messageToFlutterHandler;
    }

    public final void setMessageToFlutterHandler(MessageToFlutterHandler handler) {
      FlutterBleAppPlugin.messageToFlutterHandler = handler;
    }

    /**
     * Throws NullPointerException if called before onAttachedToEngine has created the handler
     * instance.
     */
    public final void disconnectAll() {
      methodCallHandlerInstance.disconnectAll();
    }
  }
}
