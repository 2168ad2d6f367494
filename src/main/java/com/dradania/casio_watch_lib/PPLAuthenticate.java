/*
 * Answers Flutter method-channel calls about a watch's serial, warranty details and module ID,
 * resolving the watch by identifier through BleManager. Most calls reply synchronously from stored
 * watch info or the paired-watch database. RequestAuthenticate instead starts a serial request
 * through the service's WatchSerialGetter and reports its outcome later as the
 * "PPLAuthenticate.AuthenticateFinished" event, emitted by GetSerialCallback, or at once if the
 * watch is unknown. Serial outcomes are sent as PPLSerialState ordinals: a null serial maps to
 * Incomplete, "NG" to Failed and anything else to Success.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.WatchSerialGetter;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class PPLAuthenticate {

    private static PPLAuthenticate instance = null;
    GattClientService mService;

    public PPLAuthenticate() {
        mService = Library.getInstance().mService;
    }

    public static PPLAuthenticate getInstance() {
        if (instance == null) {
            instance = new PPLAuthenticate();
        }
        return instance;
    }

    /**
     * A null call is tolerated and leaves identifier null, so branches that need a watch simply
     * find none.
     */
    public void receiveMethod(String name, Object call, MethodChannel.Result result) {
        HashMap arguments = (HashMap) call;
        String identifier = null;
        if (arguments != null) {
            identifier = (String) arguments.get("Identifier");
        }
        if (name.equals("GetSerial")) {
            // The result stays null when there is no identifier or no stored serial, rather than
            // returning a map with an empty value.
            HashMap res = null;
            if (identifier != null) {
                String serial = getSerial(identifier);
                if (serial != null) {
                    res = new HashMap();
                    res.put("Serial", serial);
                }
            }
            result.success(res);
        } else if (name.equals("GetProductWarrantyInfo")) {
            WatchInfo pairedWatchInfo = BleManager.getInstance().getWatchInfo(identifier);
            HashMap res = null;
            if (pairedWatchInfo != null) {
                res = new HashMap();
                // Each missing warranty field becomes an empty string, so every key is present
                // whenever the watch is known.
                res.put("ModelNameGlobal",
                        pairedWatchInfo.getModelNameGlobal() == null ? "" : pairedWatchInfo.getModelNameGlobal());
                res.put("WarrantyStartDate",
                        pairedWatchInfo.getWarrantyStartDate() == null ? "" : pairedWatchInfo.getWarrantyStartDate());
                res.put("WarrantyPeriod",
                        pairedWatchInfo.getWarrantyPeriod() == null ? "" : pairedWatchInfo.getWarrantyPeriod());
            }
            result.success(res);
        }
        else if (name.equals("GetSerialStatus")) {
            String serial = getSerial(identifier);
            HashMap res = new HashMap();
            if (serial == null) {
                // Ordinals follow declaration order, giving Incomplete 0, Failed 1 and Success 2.
                res.put("SerialStatus", com.dradania.casio_watch_lib.PPLSerialState.Incomplete.ordinal());
            } else if (serial.equals("NG")) {
                res.put("SerialStatus", com.dradania.casio_watch_lib.PPLSerialState.Failed.ordinal());
            } else {
                res.put("SerialStatus", com.dradania.casio_watch_lib.PPLSerialState.Success.ordinal());
            }
            result.success(res);
        } else if (name.equals("RequestAuthenticate")) {
            WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(identifier);
            // For an unknown watch, the Incomplete event fires synchronously, before the method
            // result is sent.
            if(watchInfo == null){
                HashMap res = new HashMap();
                res.put("Identifier", identifier);
                res.put("ResultStatus", com.dradania.casio_watch_lib.PPLSerialState.Incomplete.ordinal());
                invokeEvent("AuthenticateFinished", res);
            } else {
                // The callback carries the identifier so the later event can say which watch it
                // belongs to.
                mService.getWatchSerialGetter().request(
                        watchInfo.getDevice(),
                        new GetSerialCallback(this, identifier));
            }
            // Acknowledges the request only; the authentication result always arrives as the
            // AuthenticateFinished event.
            result.success(null);
        } else if (name.equals("GetModuleID")) {
            String moduleId = "";
            WatchInfo watchInfo = BleManager.getInstance().getWatchInfo(identifier);
            if (watchInfo != null) {
                BluetoothDevice device = watchInfo.getDevice();
                if (device != null) {
                    // Finds the paired-watch record whose BluetoothDevice equals this watch's
                    // device, and the first match wins. A missing watch, device, match or module
                    // ID all yield "".
                    for (WatchInfo pairingWatchInfo : CasioLib.getInstance().getDBHelper().getPairedWatchInfoList()) {
                        if (device.equals(pairingWatchInfo.getDevice())) {
                            String moduleId_temp = pairingWatchInfo.getModuleId();
                            moduleId = (moduleId_temp == null) ? "" : moduleId_temp;
                            break;
                        }
                    }
                }
            }

            HashMap res = new HashMap();
            res.put("ModuleID", moduleId);

            result.success(res);
        } else {
            result.notImplemented();
        }
    }

    //
    // local methods
    //

    private BluetoothDevice getBluetoothDevice(String identifier) {
        // Returns null when the identifier has no watch info or the info has no device.
        BleManager manager = BleManager.getInstance();
        WatchInfo watchInfo = manager.getWatchInfo(identifier);
        if (watchInfo == null) {
            return null;
        }
        BluetoothDevice bluetoothDevice = watchInfo.getDevice();
        if (bluetoothDevice == null) {
            return null;
        }
        return bluetoothDevice;
    }

    /**
     * Resolves the watch twice: by identifier through BleManager to get the device, then by device
     * through the service, whose info supplies the serial. A null at any step gives null.
     */
    private String getSerial(String identifier) {
        BluetoothDevice device = this.getBluetoothDevice(identifier);
        if (device != null) {
            WatchInfo watchInfo = this.mService.getWatchInfo(device);
            if (watchInfo != null) {
                String serial = watchInfo.getSerial();
                if (serial != null) {
                    return serial;
                }
            }
        }
        return null;
    }

    private void invokeEvent(String event, HashMap data) {
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + event, data);
    }

    /**
     * Static relay so the inner callback can emit events through the instance's private
     * invokeEvent.
     */
    public static void forwardEvent(PPLAuthenticate pplAuthenticate, String event, HashMap data) {
        pplAuthenticate.invokeEvent(event, data);
    }

    //
    // local class
    //

    public class GetSerialCallback implements WatchSerialGetter.OnGetSerialCallback {
        PPLAuthenticate _pplAuthenticate;
        String _identifier;

        public GetSerialCallback(PPLAuthenticate pplAuthenticate, String identifier) {
            _pplAuthenticate = pplAuthenticate;
            _identifier = identifier;
        }

        @Override
        public void onFinish(WatchSerialGetter.GetSerialResponse response) {
            HashMap productWarrantyInfo = new HashMap();
            productWarrantyInfo.put("ModelNameGlobal", response.mModelNameGlobal == null ? "" : response.mModelNameGlobal);
            productWarrantyInfo.put("WarrantyStartDate", response.mWarrantyStartDate == null ? "" : response.mWarrantyStartDate);
            productWarrantyInfo.put("WarrantyPeriod", response.mWarrantyPeriod == null ? "" : response.mWarrantyPeriod);

            HashMap res = new HashMap();
            res.put("Identifier", this._identifier);
            // The status is decided from mGetSerial using the same null and "NG" rules as
            // GetSerialStatus.
            if (response.mGetSerial == null) {
                res.put("ResultStatus", com.dradania.casio_watch_lib.PPLSerialState.Incomplete.ordinal());
            } else if (response.mGetSerial.equals("NG")) {
                res.put("ResultStatus", com.dradania.casio_watch_lib.PPLSerialState.Failed.ordinal());
            } else {
                res.put("ResultStatus", com.dradania.casio_watch_lib.PPLSerialState.Success.ordinal());
            }
            // The reported serial comes from mSavedSerial, not from mGetSerial, which decided the
            // status, and a null value becomes "".
            res.put("Serial", response.mSavedSerial != null ? response.mSavedSerial : "");
            res.put("ProductWarrantyInfo", productWarrantyInfo);
            // Emitted through the enclosing instance, so the event name becomes
            // "PPLAuthenticate.AuthenticateFinished".
            PPLAuthenticate.forwardEvent(PPLAuthenticate.this, "AuthenticateFinished", res);
        }
    }
}
