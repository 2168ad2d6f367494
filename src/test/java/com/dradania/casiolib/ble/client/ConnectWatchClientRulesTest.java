/*
 * Exercises, under Robolectric, the ConnectWatchClient token queue, its app-setting and
 * synchronous-buzzer tokens, the chunked Convoy write of RemoteCasioWatchFeaturesService, and when
 * two DST readers report. setUp creates a GattClientService, a features service that records its
 * writes into writes instead of sending them, and a client whose getters hand out that features
 * object. Each task records its name and keeps its token without releasing it, so the test alone
 * decides when the queue moves on. Idling the main looper runs any queued work, and the test plays
 * write results by calling onCharacteristicWrite itself.
 */
package com.dradania.casiolib.ble.client;

import static com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType.APP_SETTING;
import static com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType.CONVOY_DATA_RECEIVE_SERVER;
import static com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_FOR_LOG_RECEIVER;
import static com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The rules a watch link's jobs run on: the token queue, the multi-read DST readers, the Convoy write. */
@RunWith(RobolectricTestRunner.class)
public class ConnectWatchClientRulesTest {
    private ServiceController<GattClientService> controller;
    /**
     * Shared sink for task names, the booleans a Convoy transfer reports and the statuses readers
     * report; tests clear it between cases.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Tokens of the tasks that have run, in run order; releaseLast takes from the end.
     */
    private final List<ConnectionProcessToken> held = new ArrayList<>();
    private final List<String> writes = new ArrayList<>();
    private RemoteCasioWatchFeaturesService features;
    private ConnectWatchClient client;

    @Before
    public void setUp() {
        // The created service is passed as the context to both the features service and the
        // client.
        controller = Robolectric.buildService(GattClientService.class).create();
        // Records the writes instead of sending them; the test plays the watch's write results.
        features = new RemoteCasioWatchFeaturesService(null, DeviceType.GW_B5600, controller.get(),
                new Handler(Looper.getMainLooper())) {
            @Override
            public void writeCasioConvoy(byte[] data) {
                writes.add("convoy " + Arrays.toString(data));
            }

            @Override
            public void writeCasioDataRequestSP(byte command, byte category, int size) {
                // Recorded as "sp command category size", e.g. "sp 0 7 5" for command 0, category
                // 7 and 5 bytes.
                writes.add("sp " + command + " " + category + " " + size);
            }
        };
        // Overriding both getters makes the client's jobs reach the recording features object
        // instead of a real GATT service.
        client = new ConnectWatchClient(controller.get(),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:30")) {
            private RemoteCasioMultipleAllFeaturesServer multiple;

            @Override
            public RemoteCasioWatchFeaturesService getCasioWatchFeaturesService() {
                return features;
            }

            @Override
            public RemoteCasioMultipleAllFeaturesServer getCasioMultipleAllFeaturesServer() {
                // Made lazily and kept, so every call returns the same server bound to this
                // client.
                if (multiple == null) {
                    multiple = new RemoteCasioMultipleAllFeaturesServer(this);
                }
                return multiple;
            }
        };
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private ConnectionProcessTokenTask task(final String name) {
        // The token is kept, not released, so the queue stays blocked until the test releases it.
        return new ConnectionProcessTokenTask() {
            @Override
            public void run(ConnectionProcessToken token) {
                results.add(name);
                held.add(token);
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Releases the token of the last task that ran and lets the next one start. */
    private void releaseLast() {
        // Throws if no token is held; idling afterwards lets the next queued task start.
        held.remove(held.size() - 1).releaseToken();
        idle();
    }

    @Test
    public void queuedTokenIsReplacedInPlaceAndTokensRunOneAtATimeInOrder() {
        client.requestConnectionProcessToken(WATCH_DATA_WRITER, task("writer"));
        idle();
        client.requestConnectionProcessToken(CONVOY_DATA_RECEIVE_SERVER, task("convoy1"));
        client.requestConnectionProcessToken(WATCH_DATA_FOR_LOG_RECEIVER, task("log"));
        // A queued token of the same type is replaced where it stands; the newest task wins.
        client.requestConnectionProcessToken(CONVOY_DATA_RECEIVE_SERVER, task("convoy2"));
        // The same type as the running token is appended; a sub name makes another token.
        client.requestConnectionProcessToken(WATCH_DATA_WRITER, task("writer2"));
        // The sub name "b" makes this a token separate from the plain log token, so it queues
        // behind writer2.
        client.requestConnectionProcessToken(WATCH_DATA_FOR_LOG_RECEIVER, "b", task("logB"));
        idle();
        assertEquals("nothing starts while a token runs", List.of("writer"), results);
        // Queue after the requests is convoy2, log, writer2, logB; each release of the newest
        // token starts the next one in that order.
        for (int i = 0; i < 4; i++) {
            releaseLast();
        }
        assertEquals(List.of("writer", "convoy2", "log", "writer2", "logB"), results);
        // Releasing twice starts nothing more.
        held.get(0).releaseToken();
        // Releases logB's token; with the queue empty no sixth task runs.
        releaseLast();
        assertEquals(5, results.size());
        // A released token is no longer held by the client.
        assertFalse(client.isContainConnectionProcessToken(WATCH_DATA_FOR_LOG_RECEIVER, "b"));
    }

    @Test
    public void appSettingTokenIsHeldOnceAndBuzzerYieldsToARunningTransfer() {
        ConnectionProcessToken appSetting = client.getConnectionProcessTokenFromAppSetting();
        // Asking again while it is held returns the same token instead of a second one.
        assertSame(appSetting, client.getConnectionProcessTokenFromAppSetting());
        // Not connected: the app-setting token does not hold the queue back.
        client.requestConnectionProcessToken(WATCH_DATA_WRITER, task("writer"));
        idle();
        assertEquals(List.of("writer"), results);
        // Null means no buzzer token was granted.
        assertNull("a running transfer refuses the buzzer", client.getConnectionProcessTokenForSynchronousBuzzerIfEnable());
        releaseLast();
        // Only after both the writer and app-setting tokens are released does the buzzer get a
        // free link.
        appSetting.releaseToken();
        idle();
        assertFalse(client.isContainConnectionProcessToken(APP_SETTING, null));

        ConnectionProcessToken buzzer = client.getConnectionProcessTokenForSynchronousBuzzerIfEnable();
        // Like the app-setting token, a held buzzer token is returned again rather than
        // duplicated.
        assertSame(buzzer, client.getConnectionProcessTokenForSynchronousBuzzerIfEnable());
        client.requestConnectionProcessToken(WATCH_DATA_WRITER, task("writer2"));
        idle();
        assertEquals("the buzzer holds the link", List.of("writer"), results);
        buzzer.releaseToken();
        idle();
        assertEquals(List.of("writer", "writer2"), results);
    }

    private void result(GattUuid characteristic, int status) {
        // Plays the watch's reply to a write on the given characteristic; status 0 counts as
        // success.
        features.onCharacteristicWrite(GattUuid.CASIO_WATCH_FEATURES_SERVICE, characteristic, status, null);
        // Moves the main looper's clock on by WRITE_COMMAND_MARGIN, so work posted up to that
        // delay after the reply runs before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RemoteGattServiceBase.WRITE_COMMAND_MARGIN));
    }

    @Test
    public void convoyWritesEachChunkThenTheEndRequestAndReportsOnce() {
        // Chunks of 3 and 2 bytes give the size 5 announced in the first request, "sp 0 7 5".
        features.writeConvoyData((byte) 7, List.of(new byte[] {1, 2, 3}, new byte[] {4, 5}), results::add);
        assertEquals(List.of("sp 0 7 5"), writes);
        result(GattUuid.CASIO_DATA_REQUEST_SP, 0);
        result(GattUuid.CASIO_CONVOY, 0);
        result(GattUuid.CASIO_CONVOY, 0);
        // Each reply releases the next write: the start request, both chunks in order, then the
        // end request "sp 4 7 5".
        assertEquals(List.of("sp 0 7 5", "convoy [1, 2, 3]", "convoy [4, 5]", "sp 4 7 5"), writes);
        // Nothing is reported while the end request is still unanswered.
        assertEquals(List.of(), results);
        result(GattUuid.CASIO_DATA_REQUEST_SP, 0);
        result(GattUuid.CASIO_DATA_REQUEST_SP, 0);
        // By the time both extra replies are played, the callback has received true exactly once.
        assertEquals(List.of(true), results);

        // A failed chunk ends the transfer at once, and only once.
        writes.clear();
        features.writeConvoyData((byte) 8, List.of(new byte[] {1}, new byte[] {2}), results::add);
        result(GattUuid.CASIO_DATA_REQUEST_SP, 0);
        // Status 6 on the first chunk: the second chunk is never written and the callback gets
        // false.
        result(GattUuid.CASIO_CONVOY, 6);
        // A reply arriving after the failure adds neither a write nor a second report.
        result(GattUuid.CASIO_CONVOY, 0);
        assertEquals(List.of("sp 0 8 2", "convoy [1]"), writes);
        assertEquals(List.of(true, false), results);
    }

    @Test
    public void readersReportSuccessOnceAfterEveryReadAndAFailureAtOnce() {
        DstWatchStateValuesReaderOnWT2City wt2 = new DstWatchStateValuesReaderOnWT2City(client);
        wt2.requestReadWfs(results::add);
        // A second request while one is pending gets status 6 at once; the first request's
        // callback is kept.
        wt2.requestReadWfs(status -> results.add("second " + status));
        assertEquals(List.of("second 6"), results);
        // Two watch states, three location records, three DST settings, two city names.
        byte[] v = {1};
        for (int i = 0; i < 2; i++) {
            wt2.onReadDstWatchState(0, v);
            wt2.onReadLocationAndRadioInformation(0, v);
            wt2.onReadDstSetting(0, v);
        }
        wt2.onReadLocationAndRadioInformation(0, v);
        wt2.onReadDstSetting(0, v);
        wt2.onReadCityName(0, v);
        assertEquals(1, results.size());
        // A null value with status 0 still counts as a completed read, and this last city-name
        // read makes the first callback report 0.
        wt2.onReadCityName(0, null);
        assertEquals(List.of("second 6", 0), results);

        results.clear();
        // This reader expects one watch state, two location records, two DST settings and one city
        // name.
        DstWatchStateValuesReaderOnQW3599 qw = new DstWatchStateValuesReaderOnQW3599(client);
        qw.requestReadWfs(results::add);
        qw.onReadDstWatchState(0, v);
        qw.onReadLocationAndRadioInformation(0, v);
        qw.onReadLocationAndRadioInformation(0, v);
        qw.onReadDstSetting(0, v);
        qw.onReadCityName(0, v);
        // Five of six reads are in; the order they arrive in does not matter, since the last one
        // is a DST setting.
        assertEquals(List.of(), results);
        qw.onReadDstSetting(0, v);
        assertEquals(List.of(0), results);

        results.clear();
        DstWatchStateValuesReaderOnQW3599 failing = new DstWatchStateValuesReaderOnQW3599(client);
        failing.requestReadWfs(results::add);
        failing.onReadDstWatchState(0, v);
        // A failing status is reported at once without waiting for the remaining reads.
        failing.onReadDstSetting(3, null);
        assertEquals(List.of(3), results);
    }
}
