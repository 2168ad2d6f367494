/*
 * Wraps one RxBleClient for the Flutter side. Scans run until stopScan signals them. Each
 * connection subscription records its RxBleConnection under the device's MAC, so
 * readCharacteristic and writeCharacteristic can find it, and disconnect or release end those
 * subscriptions. Long-lived subscriptions go into one CompositeDisposable so that release can
 * dispose them together. Reads and writes on a MAC fail until setUpConnection has emitted a
 * connection for it.
 */
package com.dradania.ble.flutter_ble_app.ble.session.operation;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dradania.ble.flutter_ble_app.ble.application.callback.BleConnectCallback;
import com.dradania.ble.flutter_ble_app.ble.application.callback.BleNotifyCallback;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

/**
 * Scans, connects, reads and writes through one RxBleClient. Connections are kept by MAC address,
 * so reads and writes address a device that setUpConnection connected. Every result is delivered
 * on the main thread, where the Flutter channels must be used.
 */
public class RxBleOperator {
    private final RxBleClient client;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * A PublishSubject replays nothing, so stopScan ends only the scans subscribed at that moment;
     * a scan subscribed later runs until the next stopScan.
     */
    private final PublishSubject<Boolean> stopScanSignal = PublishSubject.create();
    /**
     * Filled when establishConnection emits and cleared when that subscription ends; reads and
     * writes look connections up only here.
     */
    private final Map<String, RxBleConnection> connections = new ConcurrentHashMap<>();
    /**
     * One subscription per MAC, used by disconnect; a newer one replaces it only after the stored
     * one is disposed.
     */
    private final Map<String, Disposable> connectionDisposables = new ConcurrentHashMap<>();
    private final Scheduler mainThread;

    public RxBleOperator(RxBleClient client) {
        this.client = client;
        Handler handler = new Handler(Looper.getMainLooper());
        // Each task is posted to the main looper's Handler, so observeOn(mainThread) moves
        // emissions onto the main thread.
        this.mainThread = Schedulers.from(handler::post);
    }

    public Observable<ScanResult> scan(ScanFilter filter) {
        return client.scanBleDevices(new ScanSettings.Builder().build(), filter)
                .takeUntil(stopScanSignal)
                .observeOn(mainThread);
    }

    public void stopScan() {
        stopScanSignal.onNext(true);
    }

    /**
     * Once release has disposed the composite, CompositeDisposable disposes anything added at once
     * instead of keeping it.
     */
    public void add(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Reports state changes on the main thread until release disposes this subscription;
     * disconnect does not stop it.
     */
    public void setUpConnectionState(RxBleDevice device, BleConnectCallback callback) {
        add(device.observeConnectionStateChanges()
                .observeOn(mainThread)
                .subscribe(state -> callback.onConnectResult(device, state),
                        error -> callback.onFailure(error, device)));
    }

    /**
     * Connects, reports each characteristic found, and turns on notification (or indication) for
     * each characteristic that offers it. A characteristic whose setup fails is reported to
     * onNotifyInitFailure and the connection stays; an error of the connection itself goes to
     * onFailure.
     */
    public void setUpConnection(RxBleDevice device, BleConnectCallback connectCallback, BleNotifyCallback notifyCallback) {
        String mac = device.getMacAddress();
        // A one-slot array lets the lambdas share the connection this subscription got, so
        // doFinally removes only its own map entry and not a newer one for the same MAC.
        RxBleConnection[] established = {null};
        Disposable connection = device.establishConnection(false)
                .doOnNext(rxBleConnection -> connections.put(mac, established[0] = rxBleConnection))
                .flatMap(rxBleConnection -> rxBleConnection.discoverServices()
                        .observeOn(mainThread)
                        .flatMapObservable(services -> {
                            List<Observable<byte[]>> notifications = new ArrayList<>();
                            for (BluetoothGattService service : services.getBluetoothGattServices()) {
                                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                    notifyCallback.onCharacteristicFound(characteristic.getUuid().toString());
                                    int properties = characteristic.getProperties();
                                    Observable<Observable<byte[]>> setup;
                                    // Notify is tested first, so a characteristic with both
                                    // properties gets a notification; one with neither is reported
                                    // but skipped.
                                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                        setup = rxBleConnection.setupNotification(characteristic);
                                    } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                        setup = rxBleConnection.setupIndication(characteristic);
                                    } else {
                                        continue;
                                    }
                                    // Each setup emits an inner value stream that flatMap unwraps.
                                    // A setup error is reported and swallowed here, so the merge
                                    // keeps the other characteristics and the connection alive.
                                    notifications.add(setup.flatMap(values -> values)
                                            .observeOn(mainThread)
                                            .onErrorResumeNext(error -> {
                                                notifyCallback.onNotifyInitFailure(error);
                                                return Observable.empty();
                                            }));
                                }
                            }
                            // With no notifiable characteristics the merge is empty and completes
                            // at once, yet the outer connection stream keeps the link open.
                            return Observable.merge(notifications);
                        }))
                .doFinally(() -> {
                    // Null when the connection failed before emitting, so this subscription put
                    // nothing in the map.
                    if (established[0] != null) {
                        connections.remove(mac, established[0]);
                    }
                })
                .observeOn(mainThread)
                .subscribe(bytes -> notifyCallback.onNotifyResult(new String(bytes, StandardCharsets.UTF_8)),
                        error -> connectCallback.onFailure(error, device));
        // For example, with two calls for one MAC while the first is still live, only the first is
        // stored here and the second is kept only in disposables.
        Disposable previous = connectionDisposables.get(mac);
        if (previous == null || previous.isDisposed()) {
            connectionDisposables.put(mac, connection);
        }
        add(connection);
    }

    /**
     * The map is checked when this method is called, not when the Single is subscribed; a MAC with
     * no connection gives an IllegalStateException.
     */
    public Single<byte[]> readCharacteristic(String mac, UUID uuid) {
        RxBleConnection connection = connections.get(mac);
        if (connection == null) {
            return Single.error(new IllegalStateException("Not connected: " + mac));
        }
        return connection.readCharacteristic(uuid).observeOn(mainThread);
    }

    public Single<byte[]> writeCharacteristic(String mac, UUID uuid, byte[] bytes) {
        RxBleConnection connection = connections.get(mac);
        if (connection == null) {
            return Single.error(new IllegalStateException("Not connected: " + mac));
        }
        return connection.writeCharacteristic(uuid, bytes).observeOn(mainThread);
    }

    public void disconnect(String mac) {
        // Disposing ends establishConnection, whose doFinally drops the map entry; delete then
        // takes it out of disposables without disposing it again.
        Disposable connection = connectionDisposables.remove(mac);
        if (connection != null) {
            connection.dispose();
            disposables.delete(connection);
        }
        // Removes the entry in any case, so later reads and writes on this MAC fail until a new
        // connection emits.
        connections.remove(mac);
    }

    public void release() {
        stopScan();
        for (String mac : connectionDisposables.keySet()) {
            disconnect(mac);
        }
        // Disposes what is left, such as connection-state watchers and subscriptions passed to
        // add.
        disposables.dispose();
    }
}
