/*
 * Checks which BLE advertisements ManualScanConnector and NordicBleFirmScanConnector pass to their
 * callbacks, and that their scans stop. setUp grants the scan and connect permissions, enables the
 * shadow adapter and creates a GattClientService for the connectors to run in. Each test starts a
 * connector, finds the scan it registered by comparing the shadow scanner's active scans before
 * and after, then feeds hand-built ScanResults straight into that scan's ScanCallback. Connector
 * work runs on background loopers as well as the main one, so every step idles them all before
 * asserting.
 */
package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

/** Which scan results reach the scan connectors and their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ScanFilterTest {
    private ServiceController<GattClientService> controller;
    private GattClientService service;
    private BluetoothAdapter adapter;
    /**
     * What the connectors' callbacks received, as the name alone or as "address name".
     */
    private final List<String> found = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        controller = Robolectric.buildService(GattClientService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * A new list on each call, so callers may removeAll from it without touching the shadow
     * scanner's state.
     */
    private List<ScanCallback> activeScans() {
        List<ScanCallback> callbacks = new ArrayList<>();
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            callbacks.add(scan.scanCallback());
        }
        return callbacks;
    }

    private ScanResult result(String address, String name) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Flags structure: length 2, type 0x01, value 0x06.
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        if (name != null) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            // Length byte counts the type byte too; "CASIO GW-B5600" has 14 bytes, so the byte is
            // 15.
            record.write(bytes.length + 1);
            // Type 0x09 is the Complete Local Name; a null name leaves a record with flags only.
            record.write(0x09);
            record.write(bytes, 0, bytes.length);
        }
        // RSSI -60 and timestamp 0.
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.toByteArray()), -60, 0);
    }

    /**
     * Idles the main looper, then only the loopers whose thread names end with the two suffixes
     * below, where the connectors' scan work runs.
     */
    private static void idleScanThread() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().endsWith(":ble-handler-thread")
                    || looper.getThread().getName().endsWith("-ScheduledTaskService")) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void onlySupportedWatchNamesReachTheScanCallback() {
        List<ScanCallback> before = activeScans();
        ManualScanConnector connector = new ManualScanConnector(service,
                (device, name, rssi, record) -> found.add(name), new Handler(Looper.getMainLooper()));
        connector.setMode(ScanConnectorBase.Mode.SCAN, null);
        idleScanThread();
        List<ScanCallback> scans = activeScans();
        // Removing scans that were active before leaves only the one this connector started.
        scans.removeAll(before);
        assertEquals(1, scans.size());
        String[] names = {"CASIO GW-B5600", "CASIO GBD-H1000\0\0", "CASIO GW-B5600-1", "GW-B5600",
                "CASIO XYZ-100", "Casio gw-b5600", null};
        for (String name : names) {
            // Every result uses the same address, and two still reach the callback, so a repeated
            // address is not filtered out.
            scans.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("AA:BB:CC:DD:EE:20", name));
        }
        // Whole name "CASIO " + a listed model, NULs ignored; the model must also be a known device type.
        assertEquals(List.of("CASIO GW-B5600", "CASIO GBD-H1000\0\0"), found);

        // STOP must remove the connector's scan from the active set.
        connector.setMode(ScanConnectorBase.Mode.STOP, null);
        idleScanThread();
        assertTrue(activeScans().stream().noneMatch(scans::contains));
    }

    @Test
    public void firmwareConnectorTakesOnlyTheUpdateAddressAndNameAndTimesOut() {
        final List<String> timeouts = new ArrayList<>();
        NordicBleFirmScanConnector connector = new NordicBleFirmScanConnector(service,
                new NordicBleFirmScanConnector.INordicScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, String name, int rssi, byte[] record) {
                        found.add(device.getAddress() + " " + name);
                    }

                    @Override
                    public void onTimeout() {
                        timeouts.add("timeout");
                    }
                });
        List<ScanCallback> before = activeScans();
        BluetoothDevice watch = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        // RECONNECT with the watch's device makes the connector look for that watch's update
        // device.
        connector.setMode(ScanConnectorBase.Mode.RECONNECT, List.of(watch));
        idleScanThread();
        List<ScanCallback> scans = activeScans();
        scans.removeAll(before);
        assertEquals(1, scans.size());
        // The update device advertises at the watch's address plus one, under a fixed name.
        scans.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("AA:BB:CC:DD:EE:FF", "GSR-H1000-FWUP"));
        // AA:BB:CC:DD:EE:FF plus one carries into the next byte, giving AA:BB:CC:DD:EF:00; this
        // address fails only because its name is not the update name.
        scans.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("AA:BB:CC:DD:EF:00", "CASIO GSR-H1000"));
        scans.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("AA:BB:CC:DD:EF:00", "GSR-H1000-FWUP"));
        // Only the result matching both address and name gets through; the watch's own address is
        // rejected even with the right name.
        assertEquals(List.of("AA:BB:CC:DD:EF:00 GSR-H1000-FWUP"), found);
        // Until the timeout the reconnect list still holds the watch.
        assertEquals(List.of(watch), connector.getReconnectDeviceList());

        // After 60 s the scan stops and the callback hears of it.
        assertTrue(service.hasTask("private/scan_timeout_for_nordic_ble_firm"));
        // Delivers that timeout as the system would deliver the start command, instead of waiting
        // 60 s.
        service.onStartCommand(new Intent().setType("private/scan_timeout_for_nordic_ble_firm"), 0, 1);
        // the stop runs on the scan thread: wait for it, bounded
        for (int i = 0; i < 200 && !(timeouts.size() == 1 && activeScans().stream().noneMatch(scans::contains)); i++) {
            idleScanThread();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(List.of("timeout"), timeouts);
        // The timeout leaves the connector stopped with its reconnect list emptied.
        assertEquals(ScanConnectorBase.Mode.STOP, connector.getMode());
        assertTrue(connector.getReconnectDeviceList().isEmpty());
        assertTrue(activeScans().stream().noneMatch(scans::contains));
    }
}
