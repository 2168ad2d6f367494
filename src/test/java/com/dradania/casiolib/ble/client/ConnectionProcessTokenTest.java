package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The queue that lets one watch job at a time use the link (ConnectWatchClient tokens). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionProcessTokenTest {
    private ServiceController<GattClientService> service;
    private ConnectWatchClient client;
    private final List<String> ran = new ArrayList<>();
    private final List<ConnectionProcessToken> held = new ArrayList<>();

    @Before
    public void setUp() {
        service = Robolectric.buildService(GattClientService.class).create();
        client = new ConnectWatchClient(service.get(),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:10"));
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private ConnectionProcessTokenTask task(final String name) {
        return new ConnectionProcessTokenTask() {
            @Override
            public void run(ConnectionProcessToken token) {
                ran.add(name);
                held.add(token);
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Releases the token of the last task that ran and lets the next one start. */
    private void releaseLast() {
        held.remove(held.size() - 1).releaseToken();
        idle();
    }

    @Test
    public void queuedTokenIsReplacedInPlaceAndTokensRunOneAtATimeInOrder() {
        client.requestConnectionProcessToken(ConnectionProcessTokenType.WATCH_DATA_WRITER, task("writer"));
        idle();
        assertEquals(List.of("writer"), ran);
        client.requestConnectionProcessToken(ConnectionProcessTokenType.CONVOY_DATA_RECEIVE_SERVER, task("convoy1"));
        client.requestConnectionProcessToken(ConnectionProcessTokenType.WATCH_DATA_FOR_LOG_RECEIVER, task("log"));
        // A queued token of the same type is replaced where it stands; the newest task wins.
        client.requestConnectionProcessToken(ConnectionProcessTokenType.CONVOY_DATA_RECEIVE_SERVER, task("convoy2"));
        // The same type as the running token is appended, not replaced.
        client.requestConnectionProcessToken(ConnectionProcessTokenType.WATCH_DATA_WRITER, task("writer2"));
        // A sub name makes another token.
        client.requestConnectionProcessToken(ConnectionProcessTokenType.WATCH_DATA_FOR_LOG_RECEIVER, "b", task("logB"));
        idle();
        assertEquals("nothing starts while a token runs", List.of("writer"), ran);
        assertTrue(client.isContainConnectionProcessToken(ConnectionProcessTokenType.WATCH_DATA_FOR_LOG_RECEIVER, "b"));
        assertFalse(client.isContainConnectionProcessToken(ConnectionProcessTokenType.WATCH_DATA_FOR_LOG_RECEIVER, "c"));

        for (int i = 0; i < 4; i++) {
            releaseLast();
        }
        assertEquals(List.of("writer", "convoy2", "log", "writer2", "logB"), ran);
        // Releasing twice starts nothing more.
        ConnectionProcessToken last = held.get(0);
        last.releaseToken();
        last.releaseToken();
        idle();
        assertEquals(5, ran.size());
        assertFalse(client.isContainConnectionProcessToken(ConnectionProcessTokenType.WATCH_DATA_FOR_LOG_RECEIVER, "b"));
    }

    @Test
    public void appSettingTokenIsHeldOnceAndBuzzerYieldsToARunningTransfer() {
        ConnectionProcessToken appSetting = client.getConnectionProcessTokenFromAppSetting();
        assertSame(appSetting, client.getConnectionProcessTokenFromAppSetting());
        assertTrue(client.isContainConnectionProcessToken(ConnectionProcessTokenType.APP_SETTING, null));
        // Not connected: the app-setting token does not hold the queue back.
        client.requestConnectionProcessToken(ConnectionProcessTokenType.WATCH_DATA_WRITER, task("writer"));
        idle();
        assertEquals(List.of("writer"), ran);
        assertNull("a running transfer refuses the buzzer",
                client.getConnectionProcessTokenForSynchronousBuzzerIfEnable());
        releaseLast();
        appSetting.releaseToken();
        idle();
        assertFalse(client.isContainConnectionProcessToken(ConnectionProcessTokenType.APP_SETTING, null));

        ConnectionProcessToken buzzer = client.getConnectionProcessTokenForSynchronousBuzzerIfEnable();
        assertSame(buzzer, client.getConnectionProcessTokenForSynchronousBuzzerIfEnable());
        client.requestConnectionProcessToken(ConnectionProcessTokenType.WATCH_DATA_WRITER, task("writer2"));
        idle();
        assertEquals("the buzzer holds the link", List.of("writer"), ran);
        buzzer.releaseToken();
        idle();
        assertEquals(List.of("writer", "writer2"), ran);
    }
}
