package com.dradania.ble.flutter_ble_app.ble.handler;

import io.flutter.plugin.common.EventChannel;

/**
 * Stream handler for the "flutter_ble_lib/scanningEvents" channel: it holds the sink of the
 * current listener, or null when nobody listens.
 */
public class ScanningStreamHandler implements EventChannel.StreamHandler {
    private EventChannel.EventSink eventSink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }
}
