package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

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

/** Multi-read DST readers and the Convoy write sequence, on the watch features service. */
@RunWith(RobolectricTestRunner.class)
public class WatchFeaturesSequenceTest {
    private ServiceController<GattClientService> controller;
    private final List<String> writes = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private RecordingFeatures features;
    private ConnectWatchClient client;

    /** Records the writes instead of sending them; the watch's write results are played by the test. */
    private final class RecordingFeatures extends RemoteCasioWatchFeaturesService {
        RecordingFeatures(GattClientService service) {
            super(null, DeviceType.GW_B5600, service, new Handler(Looper.getMainLooper()));
        }

        @Override
        public void writeCasioConvoy(byte[] data) {
            writes.add("convoy " + Arrays.toString(data));
        }

        @Override
        public void writeCasioDataRequestSP(byte command, byte category, int size) {
            writes.add("sp " + command + " " + category + " " + size);
        }
    }

    @Before
    public void setUp() {
        controller = Robolectric.buildService(GattClientService.class).create();
        features = new RecordingFeatures(controller.get());
        final RemoteCasioMultipleAllFeaturesServer[] multiple = new RemoteCasioMultipleAllFeaturesServer[1];
        client = new ConnectWatchClient(controller.get(),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:30")) {
            @Override
            public RemoteCasioWatchFeaturesService getCasioWatchFeaturesService() {
                return features;
            }

            @Override
            public RemoteCasioMultipleAllFeaturesServer getCasioMultipleAllFeaturesServer() {
                if (multiple[0] == null) {
                    multiple[0] = new RemoteCasioMultipleAllFeaturesServer(this);
                }
                return multiple[0];
            }
        };
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void result(GattUuid characteristic, int status) {
        features.onCharacteristicWrite(GattUuid.CASIO_WATCH_FEATURES_SERVICE, characteristic, status, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RemoteGattServiceBase.WRITE_COMMAND_MARGIN));
    }

    @Test
    public void convoyWritesEachChunkThenTheEndRequestAndReportsOnce() {
        features.writeConvoyData((byte) 7, List.of(new byte[] {1, 2, 3}, new byte[] {4, 5}), results::add);
        assertEquals(List.of("sp 0 7 5"), writes);
        result(GattUuid.CASIO_DATA_REQUEST_SP, 0);
        result(GattUuid.CASIO_CONVOY, 0);
        result(GattUuid.CASIO_CONVOY, 0);
        assertEquals(List.of("sp 0 7 5", "convoy [1, 2, 3]", "convoy [4, 5]", "sp 4 7 5"), writes);
        assertEquals(List.of(), results);
        result(GattUuid.CASIO_DATA_REQUEST_SP, 0);
        result(GattUuid.CASIO_DATA_REQUEST_SP, 0);
        assertEquals(List.of(true), results);

        // A failed chunk ends the transfer at once, and only once.
        writes.clear();
        features.writeConvoyData((byte) 8, List.of(new byte[] {1}, new byte[] {2}), results::add);
        result(GattUuid.CASIO_DATA_REQUEST_SP, 0);
        result(GattUuid.CASIO_CONVOY, 6);
        result(GattUuid.CASIO_CONVOY, 0);
        assertEquals(List.of("sp 0 8 2", "convoy [1]"), writes);
        assertEquals(List.of(true, false), results);
    }

    @Test
    public void readersReportSuccessOnceAfterEveryReadAndAFailureAtOnce() {
        DstWatchStateValuesReaderOnWT2City wt2 = new DstWatchStateValuesReaderOnWT2City(client);
        wt2.requestReadWfs(results::add);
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
        wt2.onReadCityName(0, null);
        assertEquals(List.of("second 6", 0), results);
        assertEquals(2, DstWatchStateValuesReaderOnWT2City.getCityNameValueList(wt2).size());

        results.clear();
        DstWatchStateValuesReaderOnQW3599 qw = new DstWatchStateValuesReaderOnQW3599(client);
        qw.requestReadWfs(results::add);
        qw.onReadDstWatchState(0, v);
        qw.onReadLocationAndRadioInformation(0, v);
        qw.onReadLocationAndRadioInformation(0, v);
        qw.onReadDstSetting(0, v);
        qw.onReadCityName(0, v);
        assertEquals(List.of(), results);
        qw.onReadDstSetting(0, v);
        assertEquals(List.of(0), results);

        results.clear();
        DstWatchStateValuesReaderOnQW3599 failing = new DstWatchStateValuesReaderOnQW3599(client);
        failing.requestReadWfs(results::add);
        failing.onReadDstWatchState(0, v);
        failing.onReadDstSetting(3, null);
        assertEquals(List.of(3), results);
        assertEquals(1, DstWatchStateValuesReaderOnQW3599.getDstWatchStateValueList(failing).size());
    }
}
