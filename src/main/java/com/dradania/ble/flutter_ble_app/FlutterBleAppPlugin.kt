/*
 * Bridges the "flutter_ble_lib" method channel to the BleCenterHandler singleton for scanning,
 * connecting, reading and writing, and pushes outcomes back to Dart through
 * MessageToFlutterHandler.sendToFlutter. Registration (onAttachedToEngine or registerWith) stores
 * context, channel and the message handler in the companion and installs a fresh plugin instance
 * as the call handler, so the device lists that onMethodCall uses live on that instance. Scan
 * results fill deviceList and bleDeviceList side by side, and Connect finds an index in one list
 * and reads the other at that index. Connection callbacks reach the same instance because it
 * passes itself to connectByDevice, which keeps connectingList current for RequestState and
 * Disconnect. Many calls answer result at once and report the outcome later as events such as
 * connectStateChange, readResultChange or writeRequestResult.
 */
package com.dradania.ble.flutter_ble_app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import androidx.core.app.b_2
import androidx.core.content.a_2
import com.dradania.ble.flutter_ble_app.ble.BLEPeripheral
import com.dradania.ble.flutter_ble_app.ble.MessageToFlutterHandler
import com.dradania.ble.flutter_ble_app.ble.application.BleCenterHandler
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleConnectCallback
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleNotifyCallback
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleReadCallback
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleScanCallback
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleWriteCallback
import com.dradania.ble.flutter_ble_app.ble.handler.ScanningStreamHandler
import i2.f0_2
import i2.g0_2
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import s2.c_2
import s2.e_2

/**
 * Serves both as the plugin entry point and as the method call handler, and receives connect and
 * notify callbacks for the devices it connects.
 */
class FlutterBleAppPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    BleConnectCallback, BleNotifyCallback {
    /**
     * One entry per reported scan result, so a device seen twice appears twice. It is cleared only
     * by Clean, and its indices must stay aligned with bleDeviceList because Connect and
     * RequestState look an index up there and read it here.
     */
    var deviceList = mutableListOf<g0_2>()
    /**
     * Name and identifier pairs added in the same step as deviceList, so entry i here describes
     * deviceList[i].
     */
    var bleDeviceList = mutableListOf<BLEPeripheral>()
    /**
     * Filled by onConnectResult on CONNECTED and emptied by DISCONNECTED or Disconnect. A device
     * reported connected twice is added twice.
     */
    var connectingList = mutableListOf<g0_2>() //接続が完了しているデバイス一覧
    /**
     * Returns an empty list when coarse location is already granted, otherwise that single
     * permission. context must be set by registration first, or the !! throws.
     */
    private fun needPermissions(): List<String> {
        val needPermissionList = ArrayList<String>()

        //位置情報が未許可の場合、配列に追加。
        if (a_2.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            needPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        return needPermissionList
    }

    /**
     * Passes null to deinit when no activity is attached, because of the safe call on activity.
     */
    fun disconnectAll() {
        print("discoonectAll")
        var instance = BleCenterHandler.getInstance()

        instance.deinit(activity?.getApplicationContext());
    }

    /**
     * Stored in the companion, so every plugin instance sees the latest activity.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Runs on the engine path; registerWith does the same setup for the registrar path, and both
     * write the shared companion fields.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext;
        mainChannel = MethodChannel(
            flutterPluginBinding.getFlutterEngine().dartExecutor,
            "flutter_ble_lib"
        );
        EventChannel(
            flutterPluginBinding.getFlutterEngine().dartExecutor,
            "flutter_ble_lib/scanningEvents"
        )
        // The channel's calls go to this new instance, not to the one the engine attached, so its
        // lists are the ones that scanning and connecting fill.
        methodCallHandlerInstance = FlutterBleAppPlugin()
        mainChannel.setMethodCallHandler(methodCallHandlerInstance)
        // Gets whatever activity the companion holds at this moment.
        messageToFlutterHandler =  MessageToFlutterHandler(
            flutterPluginBinding.getFlutterEngine().dartExecutor,
            activity)
    }

    /**
     * Forwards the characteristic string unchanged as onCharacteristicDiscover.
     */
    override fun onCharacteristicFound(characteristic: String?) {
        messageToFlutterHandler.sendToFlutter("onCharacteristicDiscover", characteristic)

    }

    /**
     * Every connection state change first reports the device as the last one connected and stops
     * any running scan, whatever the new state is.
     */
    override fun onConnectResult(rxBleDevice: g0_2, rxBLEConnectionState: f0_2.a_2) {
        val bleDevice = BLEPeripheral(rxBleDevice.name, rxBleDevice.d())
        messageToFlutterHandler.sendToFlutter(
            "addLastConnectDeviceName",
            mapOf("deviceName" to bleDevice.deviceName, "identifier" to bleDevice.identifier)
        )
        BleCenterHandler.getInstance().stopScan()
        // In connectStateChange, 1 means connected and 2 means disconnected. States other than
        // CONNECTED and DISCONNECTED map to null and send no state event.
        val connectResultMap: Map<String, Any?>? = when (rxBLEConnectionState) {
            f0_2.a_2.CONNECTED -> {
                // Gives RequestState and Disconnect something to find for this device.
                connectingList.add(rxBleDevice)
                mapOf(
                    "state" to 1, "deviceName" to bleDevice.deviceName,
                    "identifier" to bleDevice.identifier
                )
            }
            f0_2.a_2.DISCONNECTED -> {
                // List.remove drops only the first equal entry, so one disconnect removes one
                // duplicate.
                connectingList.remove(rxBleDevice)
                // Passes rxBleDevice.b() and the application context, which is null when no
                // activity is attached.
                BleCenterHandler.getInstance().refreshDeviceCache(
                    rxBleDevice.b(),
                    activity?.getApplicationContext()
                );
                mapOf(
                    "state" to 2, "deviceName" to bleDevice.deviceName,
                    "identifier" to bleDevice.identifier
                )
            }
            else -> null
        }
        // Sent only for the two handled states.
        connectResultMap?.let { messageToFlutterHandler.sendToFlutter("connectStateChange", it) }
    }

    /**
     * Cleared so that later activity!! calls in Setup throw instead of using a stale activity.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * The stored activity is left as is until onReattachedToActivityForConfigChanges replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }


    /**
     * State 0 in connectStateChange marks a failed connection. The same code is sent by Connect
     * when the device was never scanned.
     */
    override fun onFailure(e: Throwable?, rxBleDevice: g0_2) {
        val bleDevice = BLEPeripheral(rxBleDevice.name, rxBleDevice.d())
        messageToFlutterHandler.sendToFlutter(
            "connectStateChange",
            mapOf("state" to 0, "deviceName" to bleDevice.deviceName, "identifier" to bleDevice.identifier)
        )
    }

    /**
     * Dispatches on call.method. Handlers that start an asynchronous operation either answer
     * result right away and report later through sendToFlutter, or answer result from the callback
     * itself.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // serviceUuid が指定されていればそのサービスで絞り込んでスキャンする
        fun startScan(serviceUuid: String?) {
            // A new builder on each scan, so a service filter from an earlier scan never carries
            // over.
            val builder = c_2.b_2()

            serviceUuid?.let {
                // ParcelUuid.fromString throws IllegalArgumentException for a malformed UUID
                // string, which ends this method call before the scan starts.
                builder.j(ParcelUuid.fromString(it))
            }

            // onFailure is empty, so a scan error sends nothing to Flutter.
            BleCenterHandler.getInstance().scan(
                object : BleScanCallback {
                    override fun onFailure(e: Throwable?) {}

                    // Results whose c(0) is null are dropped entirely: they are not stored and not
                    // reported.
                    override fun onResult(scanResult: e_2?) {
                        if (scanResult != null) {
                            val peripheralName = scanResult.a().name;
                            val identifier = scanResult.a().d();
                            val manufactureData =
                                scanResult.b().c(0);
                            // メーカーデータ(ID 0)を uniqueId として通知する
                            if (manufactureData != null) {
                                // Decodes the raw bytes with g5.c_2.b as they are, with no length
                                // or format check.
                                val uniqueId = String(manufactureData, charset = g5.c_2.b)
                                val deviceScanInfo: Map<String, Any> = mapOf(
                                    "deviceName" to peripheralName, "identifier" to identifier,
                                    "uniqueId" to uniqueId
                                )
                                // Both lists are appended in this order in one step, which keeps
                                // their indices aligned.
                                deviceList.add(scanResult.a())
                                bleDeviceList.add(BLEPeripheral(peripheralName, identifier))
                                messageToFlutterHandler.sendToFlutter("findDevice", deviceScanInfo)
                            }
                        }
                    }
                }, builder.a()
            )
        }

        when (call.method) {
            "getPlatformVersion" -> {
                // For example, a device on release 13 answers "Android 13".
                result.success("Android ${Build.VERSION.RELEASE}");
            }
            "Setup" -> {
                val needPermissions = needPermissions()
                if (needPermissions.isNotEmpty()) {
                    // Passes the missing permissions with request code 0. Needs an attached
                    // activity, or the !! throws.
                    b_2.g(activity!!, needPermissions.toTypedArray(), 0)
                }
                Log.d("BleCenterHandler", "BleCenterHandler.getInstance().initRxBle(context)");
                BleCenterHandler.getInstance().initRxBle(context);
                // Any non-null reconnect argument, whatever its value, starts a scan right after
                // initialisation.
                if (call.argument<String>("reconnect") != null) {
                    startScan(call.argument<String>("serviceUUID"))
                }
                result.success(true)
            }
            "StartScan" -> {
                // Answers before scanning, so Dart learns of scan results only through findDevice
                // events.
                result.success("")
                startScan(call.argument<String>("serviceUUID"))
            }
            "StartAdvertise" -> {
                // Android では何もしない
                result.success(null)
            }
            "StopAdvertise" -> {
                // Android では何もしない
                result.success(null)
            }
            "RestartScan" -> {
                result.success("")
                // Stopping first avoids two scans running at once. The new scan uses a fresh
                // builder with the given serviceUUID.
                BleCenterHandler.getInstance().stopScan();
                c_2.b_2();

                startScan(call.argument<String>("serviceUUID"))
            }
            "StopScan" -> {
                result.success("")
                BleCenterHandler.getInstance().stopScan()
            }
            // スキャン済みデバイスから探して接続する。見つからなければ state 0 を通知する
            "Connect" -> {
                val deviceName = call.argument<String>("deviceName")
                val identifier = call.argument<String>("identifier");
                // Both name and identifier must match. With duplicates the earliest scan entry
                // wins; for example, a device scanned at positions 2 and 5 connects through
                // deviceList[2].
                val targetDeviceIndex = bleDeviceList.indexOfFirst { bleDevice ->
                    return@indexOfFirst bleDevice.deviceName == deviceName && bleDevice.identifier == identifier
                }
                // A device that was never scanned, or was removed by Clean, gets state 0 and no
                // connection attempt.
                if (targetDeviceIndex < 0) {
                    val bleDevice = BLEPeripheral(deviceName, identifier)
                    val connectResultMap: Map<String, Any?> = mapOf(
                        "state" to 0,
                        "deviceName" to bleDevice.deviceName,
                        "identifier" to bleDevice.identifier
                    )

                    messageToFlutterHandler.sendToFlutter("connectStateChange", connectResultMap)

                } else {
                    // Valid only because bleDeviceList and deviceList are appended and cleared
                    // together.
                    val findDevice = deviceList[targetDeviceIndex]
                    // Passes this plugin as both callbacks, so onConnectResult and onNotifyResult
                    // run on the instance that owns the lists.
                    BleCenterHandler.getInstance().connectByDevice(findDevice,this,this)
                }
                result.success(null)
                }
            "RequestState" -> {
                val deviceName = call.argument<String>("deviceName")
                val identifier = call.argument<String>("identifier");
                try {
                    // first throws NoSuchElementException when nothing matches, and the catch
                    // below then falls back to the scanned list.
                    val targetDevice = connectingList.first { target ->
                        return@first target.name == deviceName
                                && target.d() == identifier
                    }
                    // RequestState uses its own codes: 0 disconnected, 1 connecting, 2 connected,
                    // 3 disconnecting. These differ from the codes in connectStateChange.
                    val connectState = targetDevice.c()
                    when (connectState) {
                        f0_2.a_2.CONNECTING -> {
                            result.success(1)
                        }
                        f0_2.a_2.CONNECTED -> {
                            result.success(2)
                        }
                        f0_2.a_2.DISCONNECTED -> {
                            result.success(0)
                        }
                        f0_2.a_2.DISCONNECTING -> {
                            result.success(3)
                        }
                        else -> {
                            // Caught just below, so an unknown state also falls back to the
                            // scanned list lookup.
                            throw IllegalArgumentException("targetDevice not contains connectingDeviceList")
                        }
                    }
                } catch (e: Exception) {
                    // 接続中一覧に無ければスキャン済み一覧から状態を取得する
                    val targetDeviceIndex = bleDeviceList.indexOfFirst { target ->
                        return@indexOfFirst target.deviceName == deviceName
                                && target.identifier == identifier
                    }
                    // null when the device was never scanned, which the else branch reports as 0.
                    val connectState = if (targetDeviceIndex >= 0) {
                        deviceList[targetDeviceIndex].c()
                    } else null
                    when (connectState) {
                        f0_2.a_2.CONNECTING -> {
                            result.success(1)
                        }
                        f0_2.a_2.CONNECTED -> {
                            result.success(2)
                        }
                        f0_2.a_2.DISCONNECTING -> {
                            result.success(3)
                        }
                        else -> {
                            result.success(0)
                        }
                    }
                }
            }

            "Disconnect" -> {
                val deviceName = call.argument<String>("deviceName")
                val identifier = call.argument<String>("identifier")
                // Both name and the d() value must match the call's arguments.
                val targetIndex = connectingList.indexOfFirst { bleDevice ->
                    bleDevice.name == deviceName && bleDevice.d() == identifier
                }
                // A device that is not connected is reported as state 2, which connectStateChange
                // uses for disconnected, without calling BleCenterHandler.
                if (targetIndex < 0) {
                    val connectResultMap: Map<String, Any?> =
                        mapOf(
                            "state" to 2,
                            "deviceName" to deviceName,
                            "identifier" to identifier
                        )
                    messageToFlutterHandler.sendToFlutter(
                        "connectStateChange",
                        connectResultMap
                    )
                } else {
                    // A null identifier skips the disconnect call but still clears matching
                    // entries below.
                    if (identifier != null) {
                        BleCenterHandler.getInstance().disconnect(
                            identifier
                        )
                    }
                }
                // Removes every duplicate of the device at once, even before any DISCONNECTED
                // callback arrives.
                connectingList.removeAll {
                    return@removeAll it.name == deviceName && it.d() == identifier
                }
                result.success(null)
            }
            "Read" -> {
                //値を取得しreadResultChangeを通知する
                val uuid = call.argument<String>("uuid")
                // seqNo is required; a missing value makes the !! throw. Number covers whichever
                // numeric type the channel decodes it to.
                val seqNo = call.argument<Number>("seqNo")!!.toInt()
                val deviceName = call.argument<String>("deviceName")
                val identifier = call.argument<String>("identifier")
                val bleDevice = BLEPeripheral(deviceName, identifier)

                // The outcome is reported only as a readResultChange event carrying the same uuid
                // and seqNo, so Dart can match it to the request.
                BleCenterHandler.getInstance().readAction(uuid, bleDevice, object : BleReadCallback {
                    override fun onFailure(e: Throwable?) {
                        //read失敗時もreadResultChangeを通知する
                        messageToFlutterHandler.sendToFlutter(
                            "readResultChange",
                            mapOf(
                                "uuid" to uuid,
                                "data" to "Failed",
                                "seqNo" to seqNo
                            )
                        )
                    }

                    // A null byte array is sent as a null data value, unlike a failure, which
                    // sends the text "Failed".
                    override fun onResult(bytes: ByteArray?) {
                        val data =
                            if (bytes != null) String(bytes, g5.c_2.b) else null
                        messageToFlutterHandler.sendToFlutter(
                            "readResultChange",
                            mapOf(
                                "uuid" to uuid, "data" to data,
                                "seqNo" to seqNo
                            )
                        )
                    }
                })
            }
            //Notification
            "Notification" -> {
                // Reads the argument and answers null without subscribing.
                val uuid = call.argument<String>("uuid")
                // uuid を受け取るのみで何もしない
                result.success(null)
            }
            "BleWrite" -> {
                val identifier = call.argument<String>("identifier");
                val payload = call.argument<String>("value")
                val uuid = call.argument<String>("uuid")
                // May be null; it is echoed back in writeRequestResult as it is.
                val seqNo = call.argument<Int>("seqNo")
                val deviceName = call.argument<String>("deviceName")
                val bleDevice = BLEPeripheral(deviceName, identifier)
                // With no value nothing is written and no writeRequestResult is sent, but the call
                // is still answered with null.
                if (payload != null) {
                    BleCenterHandler.getInstance().writeAction(
                        payload.toByteArray(g5.c_2.b),
                        uuid,
                        bleDevice, object : BleWriteCallback {
                            override fun onFailure(e: Throwable?) {
                                Log.i("", e?.message)
                                messageToFlutterHandler.sendToFlutter(
                                    "writeRequestResult",
                                    mapOf(
                                        "flag" to false, "uuid" to uuid,
                                        "seqNo" to seqNo
                                    )
                                )
                            }

                            override fun onResult(data: String?) {
                                Log.i("", data)
                                messageToFlutterHandler.sendToFlutter(
                                    "writeRequestResult",
                                    mapOf(
                                        "flag" to true, "uuid" to uuid,
                                        "seqNo" to seqNo
                                    )
                                )
                            }
                        }
                    )
                }
                result.success(null)
            }
            "BleWriteNoRes" -> {
                val identifier = call.argument<String>("identifier");
                val payload = call.argument<String>("value")
                val uuid = call.argument<String>("uuid")
                val deviceName = call.argument<String>("deviceName")
                val bleDevice = BLEPeripheral(deviceName, identifier)
                if (payload != null) {
                    // Uses the same writeAction as BleWrite; success and failure are only logged,
                    // never sent to Flutter.
                    BleCenterHandler.getInstance().writeAction(
                        payload.toByteArray(g5.c_2.b),
                        uuid,
                        bleDevice, object : BleWriteCallback {
                            override fun onFailure(e: Throwable?) {
                                Log.i("", e?.message)
                            }

                            override fun onResult(data: String?) {
                                Log.i("", data)
                            }
                        }
                    )

                }
            }
            "GetConnectedAddresses" -> {
                // Answers with the address of each device that getConnectedDevices returns, which
                // includes connections not made by this plugin.
                val connectedDevices = BleCenterHandler.getInstance().getConnectedDevices(context)

                var addressList = ArrayList<String>()

                for (connectedDevice in connectedDevices) {
                    val address = connectedDevice.address
                    addressList.add(address)
                }

                result.success(addressList)
            }
            "Release" -> {
                // deinit gets the application context from registration, unlike disconnectAll,
                // which uses the activity's.
                BleCenterHandler.getInstance().deinit(context);
                result.success(true)
            }
            "bleReadRequest" -> {
                val uuid = call.argument<String>("uuid")
                val seqNo = call.argument<Number>("seqNo")!!.toInt()
                val deviceName = call.argument<String>("deviceName")
                val identifier = call.argument<String>("identifier")
                val bleDevice = BLEPeripheral(deviceName, identifier)

                // The call is answered from the callback, so Dart's future completes only when the
                // read ends. A failure answers the text "Failed", and an empty result answers
                // null.
                BleCenterHandler.getInstance().readAction(uuid, bleDevice, object : BleReadCallback {
                    override fun onFailure(e: Throwable?) {
                        result.success("Failed")
                    }

                    override fun onResult(bytes: ByteArray?) {
                        val data: String? =
                            if (bytes != null) String(bytes, g5.c_2.b) else null
                        result.success(data)
                    }
                })
            }

            "bleWriteRequest" -> {
                val identifier = call.argument<String>("identifier");
                var payload = call.argument<String>("value");
                val uuid = call.argument<String>("uuid")
                val seqNo = call.argument<Int>("seqNo")
                val deviceName = call.argument<String>("deviceName")
                val bleDevice = BLEPeripheral(deviceName, identifier)
                // Answers true or false from the write callback; a missing value answers false at
                // once without writing.
                if (payload != null) {
                    BleCenterHandler.getInstance().writeAction(
                        payload.toByteArray(g5.c_2.b),
                        uuid,
                        bleDevice, object : BleWriteCallback {
                            override fun onFailure(e: Throwable?) {
                                result.success(false)
                            }

                            override fun onResult(data: String?) {
                                result.success(true)
                            }
                        }
                    )
                } else {
                    result.success(false)
                }
            }
            "Clean" -> {
                // Only scan results are cleared; connectingList is kept, so RequestState and
                // Disconnect still see connected devices.
                deviceList.clear()
                bleDeviceList.clear()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Notification setup errors are not reported to Flutter.
     */
    override fun onNotifyInitFailure(e: Throwable?) {
    }

    /**
     * Each notification string is forwarded unchanged as getNotification.
     */
    override fun onNotifyResult(notification: String?) {
        messageToFlutterHandler.sendToFlutter(
            "getNotification", notification
        )
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Shared by every plugin instance; the registration that ran last sets these fields.
     */
    companion object {

        private lateinit var mainChannel: MethodChannel
        private var context: Context? = null
        private var activity: Activity? = null
        var myregistrar: PluginRegistry.Registrar? = null

        private val scanningStreamHandler = ScanningStreamHandler();
        private lateinit var methodCallHandlerInstance: FlutterBleAppPlugin;
        /**
         * Requires a prior registration, or the lateinit handler instance throws
         * UninitializedPropertyAccessException.
         */
        fun disconnectAll() {
            methodCallHandlerInstance.disconnectAll()
        }



        /**
         * Registrar path setup, mirroring onAttachedToEngine but taking the activity directly from
         * the registrar.
         */
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            myregistrar = registrar;

            context = registrar.context();
            activity = registrar.activity();

            mainChannel =
                MethodChannel(registrar.messenger(), "flutter_ble_lib")

            EventChannel(registrar.messenger(), "flutter_ble_lib/scanningEvents")


            methodCallHandlerInstance = FlutterBleAppPlugin()
            mainChannel.setMethodCallHandler(methodCallHandlerInstance)

            messageToFlutterHandler =  MessageToFlutterHandler(registrar.messenger(),activity)


        }

        /**
         * Set during registration; any callback or handler that sends an event before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var messageToFlutterHandler: MessageToFlutterHandler
    }
}
