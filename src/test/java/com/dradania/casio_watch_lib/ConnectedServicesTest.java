package com.dradania.casio_watch_lib;

import static com.dradania.casio_watch_lib.CwlChannel.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.location.LocationManager;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.OnExtraBleEventListenerBase;
import com.dradania.standin.WatchStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The casiolib services that work for a connected watch, each through the path the app uses: the watch
 * stand-in is connected from the channel (scan, ConnectWatch, post-connect setup) and then plays its side.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectedServicesTest {
    private static final String MAC = "AA:BB:CC:DD:EE:09";
    private CwlChannel channel;
    private WatchStandIn watch;

    @Before
    public void start() throws Exception {
        CwlChannel.bluetoothOn();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        channel = new CwlChannel();
    }

    @After
    public void stop() {
        if (watch != null) {
            channel.forget(watch, MAC);
        }
    }

    @Test
    public void findMeFromTheWatchPlaysUntilTheWatchStopsIt() {
        watch = channel.connect("GW-B5600", MAC);
        watch.notify(WatchStandIn.ALL_FEATURES, new byte[]{10, 2}); // find-me alert level: high
        channel.until(() -> CasioLib.getInstance().getFindMeHandler().isPlaying(), "find-me playing");
        watch.notify(WatchStandIn.ALL_FEATURES, new byte[]{10, 0}); // no alert
        channel.until(() -> !CasioLib.getInstance().getFindMeHandler().isPlaying(), "find-me stopped");
    }

    @Test
    public void synchronousBuzzerPlaysAndStopsWithTheWatch() {
        watch = channel.connect("GW-B5600", MAC);
        channel.call("SynchronousBuzzerManager.SetEnable", map("Identifier", MAC, "Type", "Alarm", "Enable", true));
        HashMap<String, Object> alarm = map("Identifier", MAC, "Type", "Alarm");
        watch.notify(WatchStandIn.ALL_FEATURES, new byte[]{76, 0, 1}); // synchronous buzzer: start, alarm
        channel.until(() -> (Boolean) channel.call("SynchronousBuzzerManager.IsPlaying", alarm), "buzzer playing");
        // the watch reports the start again while it sounds: the sound restarts and still holds the link
        GattClientService service = Library.getInstance().mService;
        List<Boolean> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        service.addOnExtraBleEventListener(new OnExtraBleEventListenerBase() {
            @Override
            public void onSynchronousBuzzerStateChanged(BluetoothDevice device, boolean state, byte type) {
                states.add(state);
            }
        });
        watch.notify(WatchStandIn.ALL_FEATURES, new byte[]{76, 0, 1});
        channel.until(() -> states.equals(List.of(false, true)), "buzzer restarted");
        assertTrue(service.getConnectWatchClient(watch.getDevice())
                .isContainConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.SYNCHRONOUS_BUZZER, null));
        watch.notify(WatchStandIn.ALL_FEATURES, new byte[]{76, 1, 1}); // stop
        channel.until(() -> !(Boolean) channel.call("SynchronousBuzzerManager.IsPlaying", alarm), "buzzer stopped");
    }

    @Test
    public void locationIndicatorCommandsFromTheWatchAreAnswered() {
        watch = channel.connect("GW-B5600", MAC);
        watch.notify(WatchStandIn.ALL_FEATURES, new byte[]{53, 2}); // distance and azimuth, none saved yet
        channel.until(() -> !written(53).isEmpty(), "answer to command 2");
        assertArrayEquals(new byte[]{2, 3, 0, 0, 0, 0, 0, 0}, written(53).get(0)); // 3: no saved location
        watch.notify(WatchStandIn.ALL_FEATURES, new byte[]{53, 0}); // save the current location
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.76);
        fix.setAccuracy(5);
        channel.until(() -> {
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
            return written(53).size() > 1;
        }, "answer to command 0");
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, written(53).get(1));
    }

    @Test
    public void altitudeCorrectionIsWrittenAndTheWatchAnswerCompletesIt() {
        watch = channel.connect("GW-B5600", MAC);
        // the watch takes the correction and reports it done a moment later, as a watch answers after the write's
        // round trip (an answer at once may reach the phone before it has closed the write): result 0 for the altimeter
        watch.whenWritten(WatchStandIn.ALL_FEATURES, new byte[]{54}, () -> new android.os.Handler(Looper.getMainLooper())
                .postDelayed(() -> watch.notify(WatchStandIn.ALL_FEATURES, new byte[]{54, 0, 1}), 100));
        channel.call("LocationAndHeightManager.StartCorrectAltimeter", map("Identifier", MAC, "Altitude", 300));
        channel.until(() -> channel.hasEvent("LocationAndHeightManager.OnCorrectAltimeterCompleted"), "altimeter completed");
        assertArrayEquals(new byte[]{0, 1, 0x2C, 0x01}, written(54).get(0)); // 300 m
        assertEquals(map("Identifier", MAC, "Success", true), channel.lastEvent("LocationAndHeightManager.OnCorrectAltimeterCompleted"));
    }

    @Test
    public void notificationManagerSettingsAreReadFromAndWrittenToTheWatch() {
        watch = channel.connect("GBD-H1000", MAC);
        // the watch's notification manager: command 0x30 (read), then its settings, max text sizes 32
        byte[] onWatch = {0x30, 0, 0, 0, 0, 0, 0, 0, 0x0F, 32, 0, 32, 0, 32, 0, 32, 0};
        watch.seedAllFeatures(0x3D, onWatch);
        channel.call("NotificationManager.ReadNotificationManager", MAC);
        channel.until(() -> channel.hasEvent("NotificationManager.UpdateNotificationManagerResponse"), "read");
        Map<String, Object> read = channel.lastEvent("NotificationManager.UpdateNotificationManagerResponse");
        assertEquals(true, read.get("Success"));
        assertEquals("GBD_H1000", ((Map) read.get("Watch")).get("WatchModel"));
        assertArrayEquals(onWatch, (byte[]) read.get("Value"));

        byte[] changed = {0x31, 0, 0, 0, 0, 0, 0, 0, 0x03, 16, 0, 16, 0, 16, 0, 16, 0};
        int before = written(0x3D).size();
        channel.call("NotificationManager.WriteNotificationManager", map("Identifier", MAC, "Value", changed));
        channel.until(() -> channel.hasEvent("NotificationManager.WriteNotificationManagerResponse"), "write");
        assertEquals(true, channel.lastEvent("NotificationManager.WriteNotificationManagerResponse").get("Success"));
        assertArrayEquals(changed, written(0x3D).get(before));

        // Away from the watch, a written value is kept for it and read back from there with the phone's
        // language: byte 1 not Arabic, bytes 2-5 the order of character sets (Korean: KS, JIS, traditional,
        // simplified).
        watch.disconnect();
        channel.until(() -> !"Connected".equals(channel.lastEvent("BleManager.ConnectionStateUpdated").get("ConnectionState")), "Disconnected");
        java.util.Locale phone = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.KOREA);
        try {
            channel.call("NotificationManager.WriteNotificationManager", map("Identifier", MAC, "Value", changed));
            channel.call("NotificationManager.ReadNotificationManager", MAC);
            CwlChannel.idle();
            assertArrayEquals(new byte[]{0x31, 0, 3, 2, 1, 0, 0, 0, 0x03, 16, 0, 16, 0, 16, 0, 16, 0},
                    (byte[]) channel.lastEvent("NotificationManager.UpdateNotificationManagerResponse").get("Value"));
        } finally {
            java.util.Locale.setDefault(phone);
        }
        assertEquals(before + 1, written(0x3D).size());
    }

    /** The records the phone wrote for an all-features class, class byte dropped, oldest first. */
    private List<byte[]> written(int featureClass) {
        List<byte[]> records = new ArrayList<>();
        for (byte[] value : watch.written(WatchStandIn.ALL_FEATURES)) {
            if (value[0] == (byte) featureClass) {
                records.add(java.util.Arrays.copyOfRange(value, 1, value.length));
            }
        }
        return records;
    }
}
