/*
 * Serves tide port data and tide-setting writes to Flutter through a lazily created singleton
 * whose receiveMethod dispatches by call name. Port data comes from the library's 4-component and
 * 60-component tide lists. portList flattens both lists into summary maps, while the per-port
 * lookups add time zone and DST values derived from each port's coordinates, plus that list's tide
 * values. For a settings write, the channel call is answered with success regardless. The outcome
 * reaches Flutter as a TideManager.WriteTideAppSettingsResponse event, raised at once when no
 * watch is connected, or otherwise from a finish listener.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.WatchDataWriter;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.portdata.Port4ComponentTideInfo;
import com.dradania.casiolib.portdata.Port60ComponentTideInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TideManager {

    /**
     * Lazily created by getInstance and reused for every later call.
     */
    private static TideManager instance;
    public static TideManager getInstance() {
        if (instance == null) {
            instance = new TideManager();
        }

        return instance;
    }

    /**
     * 4-component ports come first, then 60-component ports; both kinds use the same six keys, so
     * Flutter receives one uniform list.
     */
    private List<HashMap> portList() {
        List<HashMap> list = new ArrayList<>();

        for (Port4ComponentTideInfo info : CasioLib.getInstance().getPort4ComponentTideInfoList()) {
            HashMap add = new HashMap<>();
            add.put("PortID", info.getId());
            add.put("PortName", info.getPortName());
            add.put("Country", info.getCountry());
            add.put("Area", info.getArea());
            add.put("Latitude", info.getLatitude());
            add.put("Longitude", info.getLongitude());

            list.add(add);
        }

        for (Port60ComponentTideInfo info : CasioLib.getInstance().getPort60ComponentTideInfoList()) {
            HashMap add = new HashMap<>();
            add.put("PortID", info.getId());
            add.put("PortName", info.getPortName());
            add.put("Country", info.getCountry());
            add.put("Area", info.getArea());
            add.put("Latitude", info.getLatitude());
            // 60-component ports report their app-side longitude here, the same value
            // getPort60ComponentTide uses for the time zone lookup.
            add.put("Longitude", info.getLongitudeApp());

            list.add(add);
        }

        return list;
    }

    /**
     * Returns null when the DST ID data cannot be loaded; it is loaded for the GPW_2000 device
     * type on every call, independent of any connected watch.
     */
    private static CityInfo getTzLibInfo(double latitude, double longitude) {
        DstIdData dstIdData = DstIdData.load(CasioWatchLibPlugin.getApplicationContext(), CasioLibUtil.DeviceType.GPW_2000);
        if (dstIdData == null) {
            return null;
        }

        return CityInfo.createCityInfoFromTzLib(null, latitude, longitude, dstIdData);
    }

    /**
     * Linear search that returns the first port with the given ID, or null if none matches. The
     * map holds location, time zone and DST fields, followed by this list's tide constants and
     * monthly values.
     */
    private HashMap getPort4ComponentTide(int portID) {
        for (Port4ComponentTideInfo info : CasioLib.getInstance().getPort4ComponentTideInfoList()) {
            if (portID == info.getId()) {

                // Looked up per call, so each request reloads the DST ID data.
                CityInfo dstInfo = getTzLibInfo(info.getLatitude(), info.getLongitude());

                HashMap result = new HashMap<>();
                result.put("ListNo", 2);
                result.put("PortID", portID);
                result.put("PortName", info.getPortName());
                result.put("Country", info.getCountry());
                result.put("Area", info.getArea());
                result.put("Latitude", info.getLatitude());
                // The 4-component data has a single longitude, so the watch and app longitudes
                // carry the same value.
                result.put("LongitudeWatch", info.getLongitude());
                result.put("LongitudeApp", info.getLongitude());
                // When the DST data could not be loaded, all three time zone fields are present
                // with null values rather than omitted.
                result.put("TimeZone", dstInfo == null ? null : dstInfo.getTimeZone(null));
                result.put("DstDiff", dstInfo == null ? null : dstInfo.getDstDiff(null));
                result.put("DstRule", dstInfo == null ? null : dstInfo.getDstRule(null));
                result.put("Z0", info.getZ0());
                result.put("GraphPattern", info.getGraphPattern());
                result.put("m2g", info.getValue_m2g());
                result.put("m2h", info.getValue_m2h());
                result.put("s2g", info.getValue_s2g());
                result.put("s2h", info.getValue_s2h());
                result.put("k1g", info.getValue_k1g());
                result.put("k1h", info.getValue_k1h());
                result.put("o1g", info.getValue_o1g());
                result.put("o1h", info.getValue_o1h());
                result.put("f4", info.getValue_f4());
                result.put("F4", info.getValue_F4());
                result.put("f6", info.getValue_f6());
                result.put("F6", info.getValue_F6());
                result.put("Jan", info.getValue_Jan());
                result.put("Feb", info.getValue_Feb());
                result.put("Mar", info.getValue_Mar());
                result.put("Apr", info.getValue_Apr());
                result.put("May", info.getValue_May());
                result.put("June", info.getValue_June());
                result.put("July", info.getValue_July());
                result.put("Aug", info.getValue_Aug());
                result.put("Sep", info.getValue_Sep());
                result.put("Oct", info.getValue_Oct());
                result.put("Nov", info.getValue_Nov());
                result.put("Dec", info.getValue_Dec());
                result.put("Jan_b", info.getValue_Jan_b());
                result.put("Feb_b", info.getValue_Feb_b());
                result.put("Mar_b", info.getValue_Mar_b());
                result.put("Apr_b", info.getValue_Apr_b());
                result.put("May_b", info.getValue_May_b());
                result.put("June_b", info.getValue_June_b());
                result.put("July_b", info.getValue_July_b());
                result.put("Aug_b", info.getValue_Aug_b());
                result.put("Sep_b", info.getValue_Sep_b());
                result.put("Oct_b", info.getValue_Oct_b());
                result.put("Nov_b", info.getValue_Nov_b());
                result.put("Dec_b", info.getValue_Dec_b());
                // Jan_2_b is always sent as 0.0 and is not read from the port.
                result.put("Jan_2_b", 0.0);

                // TimeDiff2 is multiplied by 60, e.g. a value of 9 is sent as 540.
                result.put("TimeDiff2", info.getTimeDiff2()*60);

                return result;
            }
        }

        return null;
    }

    /**
     * Same search and location fields as the 4-component lookup, but the watch and app longitudes
     * come from separate getters, and the tide values are HcA, HcP and HcT.
     */
    private HashMap getPort60ComponentTide(int portID) {
        for (Port60ComponentTideInfo info : CasioLib.getInstance().getPort60ComponentTideInfoList()) {
            if (portID == info.getId()) {
                // The app longitude, not the watch longitude, decides the time zone.
                CityInfo dstInfo = getTzLibInfo(info.getLatitude(), info.getLongitudeApp());

                HashMap result = new HashMap<>();
                result.put("PortName", info.getPortName());
                result.put("ListNo", 2);
                result.put("PortID", portID);
                result.put("PortName", info.getPortName());
                result.put("Country", info.getCountry());
                result.put("Area", info.getArea());
                result.put("Latitude", info.getLatitude());
                result.put("LongitudeWatch", info.getLongitude());
                result.put("LongitudeApp", info.getLongitudeApp());
                result.put("TimeZone", dstInfo == null ? null : dstInfo.getTimeZone(null));
                result.put("DstDiff", dstInfo == null ? null : dstInfo.getDstDiff(null));
                result.put("DstRule", dstInfo == null ? null : dstInfo.getDstRule(null));
                result.put("Z0", info.getZ0());
                result.put("GraphPattern", info.getGraphPattern());
                result.put("HcA", info.getValue_HcA());
                result.put("HcP", info.getValue_HcP());
                result.put("HcT", info.getValue_HcT());

                return result;
            }
        }

        return null;
    }

    /**
     * Expects the map to hold Identifier as a string, AppHarborID as an int and Data as a byte
     * array.
     */
    private void writeTideAppSettings(HashMap<String, Object> data) {
        String identifier = (String)data.get("Identifier");
        int appHarborID = (int)data.get("AppHarborID");
        byte[] updateData = (byte[])data.get("Data");

        ConnectingWatch watch = BleManager.getInstance().getConnectingWatch(identifier);
        if (watch == null) {
            // With no connected watch, a failed write is reported straight away with a null Watch
            // entry.
            OnWriteTideAppSettingsResponse(watch, false);
            return;
        }

        WatchDataWriter writer = new WatchDataWriter(BleManager.getInstance().mService, watch.mConnectWatchClient, null);
        // The listener carries this manager and the watch, so the finish callback can report which
        // watch the result belongs to.
        writer.writeTideData(appHarborID, updateData, new OnRemoteRssiChangedListener(this, watch));
    }

    /**
     * Turns IOnFinishListener completion into the WriteTideAppSettingsResponse event via
     * dispatchWriteTideAppSettingsResponse.
     */
    public class OnRemoteRssiChangedListener implements IOnFinishListener {
        TideManager mParent;
        ConnectingWatch mWatch;

        public OnRemoteRssiChangedListener(TideManager parent, ConnectingWatch watch) {
            mParent = parent;
            mWatch = watch;
        }

        @Override
        public void onFinish(boolean successRegister) {
            dispatchWriteTideAppSettingsResponse(mParent, mWatch, successRegister);
        }
    }

    private void OnWriteTideAppSettingsResponse(ConnectingWatch watch, boolean successRegister) {
        HashMap event = new HashMap<>();
        // Watch is null only when no connected watch was found; otherwise BleManager maps it from
        // the watch's info.
        event.put("Watch", watch == null ? null : BleManager.getInstance().watchMap(watch.mWatchInfo));
        event.put("Success", successRegister);
        invokeEvent("WriteTideAppSettingsResponse", event);
    }

    /**
     * Static entry point that lets the listener reach the private event method on a given manager.
     */
    public static void dispatchWriteTideAppSettingsResponse(TideManager manager, ConnectingWatch connectingWatch, boolean successRegister) {
        manager.OnWriteTideAppSettingsResponse(connectingWatch, successRegister);
    }

    /**
     * Port lookups take the port ID as an int, PortList ignores its argument, and
     * WriteTideAppSettings takes a map; unknown names answer notImplemented.
     */
    public void receiveMethod(String name, Object data, MethodChannel.Result result) {
        if (name.equals("GetPort4ComponentTide")) {
            result.success(getPort4ComponentTide((int)data));
        }
        else if (name.equals("GetPort60ComponentTide")) {
            result.success(getPort60ComponentTide((int)data));
        }
        else if (name.equals("PortList")) {
            result.success(portList());
        }
        else if (name.equals("WriteTideAppSettings")) {
            HashMap<String, Object> map = (HashMap<String, Object>)data;

            writeTideAppSettings(map);
            // Success here says nothing about the write itself; its outcome comes through the
            // response event.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private void invokeEvent(String name, HashMap<String, Object> map) {
        // Event names get the simple class name as a prefix, e.g.
        // TideManager.WriteTideAppSettingsResponse.
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + name, map);
    }
}
