// Stand-in for the BLE watch, a device this machine lacks (the README names it). It is test support under
// src/test, not stubs/, because it is built on Robolectric's Bluetooth shadows (ShadowBluetoothAdapter,
// ShadowBluetoothLeScanner, ShadowBluetoothDevice, ShadowBluetoothGatt, ShadowBluetoothGattServer,
// ShadowBluetoothManager), which exist only on the test class path: it runs only under Robolectric, the host
// of the tests and of the start. No watch logic: the project's code does the work.
//
// What it is, seen from the phone:
// - found by a scan: advertise() hands every LE scan (BluetoothLeScanner, or the adapter's startLeScan), once
//   a second until a phone connects, a result with flags, the 16-bit service 0x1802, the complete local
//   name "CASIO <model>" (any model that com.dradania.casiolib.util.CasioLibUtil.DeviceType knows, e.g.
//   "GW-B5600" or "GBD-H1000") and manufacturer specific data under company id 0 holding the caller's bytes;
// - accepts GATT connections (connectGatt, then CONNECTED) and bonding (createBond() bonds at once);
// - offers the services and characteristics that casiolib/ble/client discovers: GAP (device name), Immediate
//   Alert, Link Loss, Tx Power, More Alert Notification and the CASIO Alert Notification, Phone Alert Status,
//   Current Time, Immediate Alert, Virtual Server and Watch Features services; per model: the older models
//   (DIRECT_MODELS, e.g. STB-1000, whose configuration handlers read and write each characteristic) have no
//   all-features characteristics (Read Request / All Features, their multiple forms); the others have them
//   (hasAllFeatures()), and the phone then reaches every setting through them;
// - answers a read with the bytes seeded with seed(...) or last written; keeps every write (written(...));
//   sends a notification or indication with notify(...) to each link that enabled it; the all-features
//   read request (a class byte written to Read Request for All Features, maybe followed by unit bytes) is
//   answered on All Features with the class byte and the newest record seeded with seedAllFeatures(...) or
//   written there for that class (that starts with the unit bytes), or with class 0xFF (no such record)
//   when it has none; whenWritten(...) seeds a reaction to a write (a
//   notification, a disconnect), so that a caller can play the watch's side of a data-request or convoy
//   transfer. Nothing else is answered on its own. The multiple all-features protocol is not played: the code
//   uses it only when Watch Condition, as seeded, gives an MTU of 185 or more; below that it sends single
//   requests.
// - as a client of the phone's GATT server (ble/server: Data Request SP, Convoy), it writes with
//   writeToPhone(...), subscribes with subscribeToPhone(...) and keeps what the phone notifies or indicates
//   (fromPhone(...)), each confirmed at once;
// - disconnect() drops every link from the watch's side and takes the watch out of range (connection
//   attempts go unanswered); advertise() makes it reappear.
// Four shadows below complete Robolectric's: BondingDevice (the BOND_STATE_CHANGED broadcasts),
// RefreshingGatt (BluetoothGatt.refresh()), PhoneBluetoothManager and PhoneGattServer (the phone's GATT
// server, whose shadow cannot notify). List them in @Config(shadows) or in robolectric.properties:
//   shadows=com.dradania.standin.WatchStandIn$BondingDevice,com.dradania.standin.WatchStandIn$RefreshingGatt,\
//     com.dradania.standin.WatchStandIn$PhoneBluetoothManager,com.dradania.standin.WatchStandIn$PhoneGattServer
// Use: with the adapter on and the permissions granted,
//   WatchStandIn watch = new WatchStandIn("GW-B5600", "AA:BB:CC:DD:EE:01", "W-0001".getBytes(UTF_8));
//   watch.seedAllFeatures(0x13, basicSettings); watch.advertise();   ... and watch.disconnect() at the end.
package com.dradania.standin;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

public final class WatchStandIn {
    public static final UUID CCC = uuid(0x2902);
    public static final UUID WATCH_FEATURES_SERVICE = uuid(0x26eb000d);
    public static final UUID READ_REQUEST_FOR_ALL_FEATURES = uuid(0x26eb002c);
    public static final UUID ALL_FEATURES = uuid(0x26eb002d);

    private static final int RW = PROPERTY_READ | PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE;
    private static final int RWN = RW | PROPERTY_NOTIFY;
    /** Service, then its characteristics as (UUID prefix, properties) pairs; prefixes as in BleConstants. */
    private static final int[][] GATT_TABLE = {
            {0x1800, 0x2A00, PROPERTY_READ},
            {0x1802, 0x2A06, PROPERTY_WRITE_NO_RESPONSE},
            {0x1803, 0x2A06, RW},
            {0x1804, 0x2A07, PROPERTY_READ},
            {0x26eb001a, 0x26eb001b, RW, 0x26eb001c, RW, 0x26eb001d, RW},
            {0x26eb0000, 0x2A46, RW, 0x2A44, RWN, 0x2A47, RW, 0x2A48, RW, 0x2A45, RW},
            {0x26eb0001, 0x2A3F, RW, 0x2A41, RW, 0x2A40, RWN},
            {0x26eb0002, 0x2A2B, RW, 0x2A0F, RW},
            {0x26eb0005, 0x2A06, RWN},
            {0x26eb0007, 0x26eb0008, RW, 0x26eb0009, RWN | PROPERTY_INDICATE, 0x26eb000a, RWN | PROPERTY_INDICATE},
            {0x26eb000d, 0x26eb000e, RW, 0x26eb000f, RWN, 0x26eb0011, RW, 0x26eb0013, RW, 0x26eb0015, RW,
                    0x26eb0017, RW, 0x26eb001e, RWN, 0x26eb0020, RWN, 0x26eb0022, RW, 0x26eb0023, RWN,
                    0x26eb0024, RWN, 0x26eb0025, RW, 0x26eb0026, RW, 0x26eb0027, RW, 0x26eb0028, RW,
                    0x26eb0029, RW, 0x26eb002a, RW, 0x26eb002b, RW, 0x26eb002c, RW, 0x26eb002d, RWN,
                    0x26eb002e, RW, 0x26eb002f, RWN, 0x26eb0030, RW},
    };
    /** Models whose watch has no all-features characteristics: each setting is read and written directly. */
    private static final Set<String> DIRECT_MODELS = Set.of("GB-5600A", "GB-6900A", "GB-5600B", "GB-6900B",
            "GB-X6900B", "STB-1000", "GBA-400", "EQB-500", "EQB-510", "ECB-500", "SHB-100", "SHB-200", "EQB-600",
            "EQB-700");
    /** Watch Features characteristics 0xffffff24 .. 0xffffff5b and 0xffffff80 .. 0xffffff84. */
    private static final int[][] WATCH_FEATURES_RANGES = {{0xffffff24, 0xffffff5b}, {0xffffff80, 0xffffff84}};

    /** The watches by address, so that the phone's GATT server reaches the one it notifies. */
    private static final Map<String, WatchStandIn> WATCHES = new ConcurrentHashMap<>();

    private final String name;
    private final byte[] manufacturerData;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, List<byte[]>> writes = new ConcurrentHashMap<>();
    /** All-features records by class, newest first; a record of a class with units starts with its unit. */
    private final Map<Byte, List<byte[]>> allFeatures = new ConcurrentHashMap<>();
    private final List<Object[]> reactions = new CopyOnWriteArrayList<>();
    private final Map<BluetoothGatt, Relay> links = new ConcurrentHashMap<>();
    private final Map<UUID, List<byte[]>> fromPhone = new ConcurrentHashMap<>();
    private int requestId;
    /** The air: what the watch sends reaches the phone on this thread, in order. */
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "watch stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private volatile ScanResult advertisement;
    private ScheduledFuture<?> advertising;
    /** In range: from its making or advertise() to disconnect(); a watch out of range takes no connection. */
    private volatile boolean present = true;

    public WatchStandIn(String model, String address, byte[] manufacturerData) {
        this.name = "CASIO " + model;
        this.manufacturerData = manufacturerData.clone();
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setCreatedBond(true);
        shadow.setGattConnectionInterceptor(this::accept);
        WATCHES.put(address, this);
        for (int[] row : GATT_TABLE) {
            BluetoothGattService service = new BluetoothGattService(uuid(row[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < row.length; i += 2) {
                if (!(DIRECT_MODELS.contains(model) && row[i] >= 0x26eb002c && row[i] <= 0x26eb002f)) {
                    add(service, row[i], row[i + 1]);
                }
            }
            if (row[0] == 0x26eb000d) {
                for (int[] range : WATCH_FEATURES_RANGES) {
                    for (int prefix = range[0]; prefix <= range[1]; prefix++) {
                        add(service, prefix, RWN);
                    }
                }
            }
            services.add(service);
        }
        seed(uuid(0x2A00), name.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the watch has the all-features characteristics (Read Request for All Features, All Features). */
    public boolean hasAllFeatures() {
        return services.stream().anyMatch(service -> service.getCharacteristic(ALL_FEATURES) != null);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Starts advertising, once a second until a phone connects or disconnect() is called: every LE scan
     * (BluetoothLeScanner, or BluetoothAdapter.startLeScan) running now or started later finds the watch.
     */
    public void advertise() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        writeAd(record, 0x01, new byte[]{0x06});
        writeAd(record, 0x03, new byte[]{0x02, 0x18});
        writeAd(record, 0x09, name.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[manufacturerData.length + 2];
        System.arraycopy(manufacturerData, 0, data, 2, manufacturerData.length); // company id 0, little-endian
        writeAd(record, 0xFF, data);
        stopAdvertising();
        present = true;
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement);
        advertiseOnce();
        Handler main = new Handler(Looper.getMainLooper());
        advertising = air.scheduleAtFixedRate(() -> main.post(this::advertiseOnce), 1, 1, TimeUnit.SECONDS);
    }

    private void advertiseOnce() {
        ScanResult result = advertisement;
        if (result == null) {
            return;
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            if (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, result.getRssi(), result.getScanRecord().getBytes());
        }
    }

    private void stopAdvertising() {
        if (advertising != null) {
            advertising.cancel(false);
            advertising = null;
        }
        if (advertisement != null) {
            removeScanResult(advertisement);
            advertisement = null;
        }
    }

    public void seed(UUID characteristic, byte[] value) {
        find(characteristic).setValue(value.clone());
    }

    /** Seeds the record that a read request for the given all-features class is answered with. */
    public void seedAllFeatures(int featureClass, byte[] value) {
        record((byte) featureClass, value.clone());
    }

    private void record(byte featureClass, byte[] value) {
        allFeatures.computeIfAbsent(featureClass, k -> new CopyOnWriteArrayList<>()).add(0, value);
    }

    /**
     * After each write to the characteristic that starts with prefix, runs the reaction on the watch's
     * thread: e.g. {@code () -> watch.notify(...)}, or {@code watch::disconnect} for a watch that drops the
     * link when told to.
     */
    public void whenWritten(UUID characteristic, byte[] prefix, Runnable reaction) {
        reactions.add(new Object[]{characteristic, prefix.clone(), reaction});
    }

    /** The values written to a characteristic, oldest first. */
    public List<byte[]> written(UUID characteristic) {
        return writes.getOrDefault(characteristic, new ArrayList<>());
    }

    public byte[] value(UUID characteristic) {
        return find(characteristic).getValue();
    }

    public boolean isConnected() {
        return !links.isEmpty();
    }

    /** Sends value to every link that enabled notification or indication of the characteristic. */
    public void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic target = find(characteristic);
        byte[] copy = value.clone();
        air.execute(() -> {
            target.setValue(copy);
            for (Map.Entry<BluetoothGatt, Relay> link : links.entrySet()) {
                if (link.getValue().enabled.contains(characteristic)) {
                    link.getValue().app.onCharacteristicChanged(link.getKey(), target, copy);
                }
            }
        });
    }

    /**
     * Drops every link from the watch's side and stops advertising; advertise() brings it back. Call it
     * when a test ends, so that no advertisement outlives the test.
     */
    public void disconnect() {
        stopAdvertising();
        present = false;
        air.execute(() -> {
            for (BluetoothGatt gatt : links.keySet()) {
                ShadowBluetoothGatt shadow = shadowOf(gatt);
                shadow.notifyDisconnection(device.getAddress());
                ended(gatt);
            }
        });
    }

    /** The watch, as a client of the phone's GATT server, writes value to one of its characteristics. */
    public void writeToPhone(UUID characteristic, byte[] value) {
        byte[] copy = value.clone();
        air.execute(() -> {
            for (BluetoothGattServer server : PhoneBluetoothManager.SERVERS) {
                BluetoothGattCharacteristic target = phoneCharacteristic(server, characteristic);
                if (target != null) {
                    shadowOf(server).getGattServerCallback()
                            .onCharacteristicWriteRequest(device, ++requestId, target, false, true, 0, copy);
                }
            }
        });
    }

    /** The watch turns on notification and indication of a characteristic of the phone's GATT server. */
    public void subscribeToPhone(UUID characteristic) {
        air.execute(() -> {
            for (BluetoothGattServer server : PhoneBluetoothManager.SERVERS) {
                BluetoothGattCharacteristic target = phoneCharacteristic(server, characteristic);
                if (target != null && target.getDescriptor(CCC) != null) {
                    shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(device, ++requestId,
                            target.getDescriptor(CCC), false, true, 0, new byte[]{3, 0});
                }
            }
        });
    }

    /** What the phone's GATT server notified or indicated to the watch on a characteristic, oldest first. */
    public List<byte[]> fromPhone(UUID characteristic) {
        return fromPhone.getOrDefault(characteristic, new ArrayList<>());
    }

    private static BluetoothGattCharacteristic phoneCharacteristic(BluetoothGattServer server, UUID characteristic) {
        for (BluetoothGattService service : server.getServices()) {
            if (service.getCharacteristic(characteristic) != null) {
                return service.getCharacteristic(characteristic);
            }
        }
        return null;
    }

    /** Waits until everything the watch has sent so far has reached the phone. */
    public void flush() {
        try {
            air.submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void accept(BluetoothGatt gatt) {
        if (!present) {
            return; // out of range: the phone's connection attempt times out
        }
        stopAdvertising();
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & (PROPERTY_NOTIFY | PROPERTY_INDICATE)) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        Relay relay = new Relay(shadow.getGattCallback());
        shadow.setGattCallback(relay);
        links.put(gatt, relay);
        // The link comes up once the phone's connectGatt has returned (the message that called it has
        // ended), as over the air, and not inside the call.
        Looper caller = Looper.myLooper();
        Runnable connect = () -> air.execute(() -> {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class))
                    .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(device.getAddress());
            for (BluetoothGattServer server : PhoneBluetoothManager.SERVERS) {
                shadowOf(server).notifyConnection(device);
            }
        });
        if (caller == null) {
            connect.run();
        } else {
            new Handler(caller).post(connect);
        }
    }

    /** A link ended; with the last one the watch also leaves the phone's GATT servers and its connected list. */
    private void ended(BluetoothGatt gatt) {
        if (links.remove(gatt) == null || !links.isEmpty()) {
            return;
        }
        for (BluetoothGattServer server : PhoneBluetoothManager.SERVERS) {
            shadowOf(server).notifyDisconnection(device);
        }
        try {
            Field field = ShadowBluetoothManager.class.getDeclaredField("bleDevices");
            field.setAccessible(true);
            Method deviceOf = Class.forName(ShadowBluetoothManager.class.getName() + "$BleDevice").getDeclaredMethod("device");
            deviceOf.setAccessible(true);
            List<?> connected = (List<?>) field.get(null);
            for (Object entry : new ArrayList<>(connected)) {
                if (device.equals(deviceOf.invoke(entry))) {
                    connected.remove(entry);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the phone wrote: kept, then answered only as the all-features protocol or a seeded reaction says. */
    private void received(UUID characteristic, byte[] value) {
        writes.computeIfAbsent(characteristic, k -> new CopyOnWriteArrayList<>()).add(value);
        if (value.length > 0 && characteristic.equals(ALL_FEATURES)) {
            record(value[0], Arrays.copyOfRange(value, 1, value.length));
        } else if (value.length > 0 && characteristic.equals(READ_REQUEST_FOR_ALL_FEATURES)) {
            byte[] unit = Arrays.copyOfRange(value, 1, value.length); // a request may name a unit after the class
            byte[] record = allFeatures.getOrDefault(value[0], new ArrayList<>()).stream().filter(r -> r.length >= unit.length
                    && Arrays.equals(unit, Arrays.copyOf(r, unit.length))).findFirst().orElse(null);
            byte[] reply = new byte[record == null ? 1 : record.length + 1];
            reply[0] = record == null ? (byte) 0xFF : value[0];
            if (record != null) {
                System.arraycopy(record, 0, reply, 1, record.length);
            }
            notify(ALL_FEATURES, reply);
        }
        for (Object[] reaction : reactions) {
            byte[] prefix = (byte[]) reaction[1];
            if (reaction[0].equals(characteristic) && value.length >= prefix.length
                    && Arrays.equals(prefix, Arrays.copyOf(value, prefix.length))) {
                ((Runnable) reaction[2]).run();
            }
        }
    }

    private BluetoothGattCharacteristic find(UUID characteristic) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic found = service.getCharacteristic(characteristic);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("No characteristic " + characteristic);
    }

    private void removeScanResult(ScanResult result) {
        try {
            Field field = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            field.setAccessible(true);
            ((Set<?>) field.get(shadowOf(adapter.getBluetoothLeScanner()))).remove(result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void add(BluetoothGattService service, int prefix, int properties) {
        BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(uuid(prefix), properties, PERMISSION_READ | PERMISSION_WRITE);
        if ((properties & (PROPERTY_NOTIFY | PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, PERMISSION_READ | PERMISSION_WRITE));
        }
        characteristic.setValue(new byte[0]);
        service.addCharacteristic(characteristic);
    }

    private static void writeAd(ByteArrayOutputStream record, int type, byte[] data) {
        record.write(data.length + 1);
        record.write(type);
        record.write(data, 0, data.length);
    }

    /** The watch's UUIDs: a 0x26ebXXXX prefix on the maker's base, anything else on the Bluetooth base. */
    public static UUID uuid(int prefix) {
        String base = prefix >>> 16 == 0x26eb ? "-b012-49a8-b1f8-394fb2032b0f" : "-0000-1000-8000-00805f9b34fb";
        return UUID.fromString(String.format("%08x", prefix) + base);
    }

    /**
     * Passes the shadow's GATT callbacks on to the phone's callback, later on the air thread as Android
     * does (the shadow calls back at once, inside the phone's request), and lets the watch see writes.
     */
    private final class Relay extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final Set<UUID> enabled = ConcurrentHashMap.newKeySet();

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ended(gatt);
            }
            air.execute(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            air.execute(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            air.execute(() -> app.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                int status) {
            air.execute(() -> app.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            air.execute(() -> {
                app.onCharacteristicWrite(gatt, characteristic, status);
                received(characteristic.getUuid(), value);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            byte[] value = descriptor.getValue();
            if (value != null && value.length > 0 && value[0] != 0) {
                enabled.add(characteristic);
            } else {
                enabled.remove(characteristic);
            }
            air.execute(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            air.execute(() -> app.onDescriptorRead(gatt, descriptor, status, value));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            air.execute(() -> app.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            air.execute(() -> app.onReadRemoteRssi(gatt, rssi, status));
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            air.execute(() -> app.onPhyUpdate(gatt, txPhy, rxPhy, status));
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            air.execute(() -> app.onPhyRead(gatt, txPhy, rxPhy, status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            air.execute(() -> app.onReliableWriteCompleted(gatt, status));
        }
    }

    /** Keeps the GATT servers that the phone opens, so that the watch can use them as a client. */
    @Implements(BluetoothManager.class)
    public static class PhoneBluetoothManager extends ShadowBluetoothManager {
        static final List<BluetoothGattServer> SERVERS = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected BluetoothGattServer openGattServer(Context context, BluetoothGattServerCallback callback, int transport) {
            BluetoothGattServer server = super.openGattServer(context, callback, transport);
            SERVERS.add(server);
            return server;
        }

        @Resetter
        public static void reset() {
            ShadowBluetoothManager.reset();
            SERVERS.clear();
            WATCHES.clear();
        }
    }

    /** The phone's GATT server notifies or indicates a watch: the watch keeps the value, then confirms it. */
    @Implements(BluetoothGattServer.class)
    public static class PhoneGattServer extends ShadowBluetoothGattServer {
        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                boolean confirm, byte[] value) {
            WatchStandIn watch = WATCHES.get(device.getAddress());
            if (watch == null || !watch.isConnected()) {
                return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
            }
            watch.fromPhone.computeIfAbsent(characteristic.getUuid(), k -> new CopyOnWriteArrayList<>()).add(value.clone());
            watch.air.execute(() -> getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS));
            return BluetoothStatusCodes.SUCCESS;
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                boolean confirm) {
            return notifyCharacteristicChanged(device, characteristic, confirm, characteristic.getValue())
                    == BluetoothStatusCodes.SUCCESS;
        }
    }

    /**
     * BluetoothGatt's hidden refresh() (clears the phone's cache of the watch's services), which the
     * shadow lacks: list this shadow in @Config(shadows) and it succeeds.
     */
    @Implements(BluetoothGatt.class)
    public static class RefreshingGatt extends ShadowBluetoothGatt {
        @Implementation
        protected boolean refresh() {
            return true;
        }
    }

    /**
     * Bonding as the watch accepts it: list this shadow in @Config(shadows) and createBond() also sends
     * the BOND_STATE_CHANGED broadcasts (BONDING, then BONDED) that the phone waits for.
     */
    @Implements(BluetoothDevice.class)
    public static class BondingDevice extends ShadowBluetoothDevice {
        @Override
        @Implementation
        protected boolean createBond() {
            boolean started = super.createBond();
            if (started) {
                bondStateChanged(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
                bondStateChanged(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
            }
            return started;
        }

        private void bondStateChanged(int previous, int state) {
            Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, realDevice());
            intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
            intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }

        private BluetoothDevice realDevice() {
            try {
                Field field = ShadowBluetoothDevice.class.getDeclaredField("realBluetoothDevice");
                field.setAccessible(true);
                return (BluetoothDevice) field.get(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
