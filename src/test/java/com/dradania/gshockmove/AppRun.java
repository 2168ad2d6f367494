package com.dradania.gshockmove;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does (Application, then MainActivity created, started, resumed) and plays the Dart side. */
public final class AppRun {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DartExecutor dart;

    public AppRun() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /** Sends a method call and runs the main looper until it is idle. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart.send(channel, method, arguments, reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** Listens on an event channel; the events arrive in the returned list. */
    public Events listen(String channel, Object arguments) {
        Events events = new Events();
        dart.listen(channel, arguments, events);
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    /** What a method call was answered with. */
    public static final class Reply implements MethodChannel.Result {
        public int count;
        public Object value;
        public String errorCode;
        public boolean notImplemented;

        @Override public void success(Object result) { count++; value = result; }

        @Override public void error(String code, String message, Object details) { count++; errorCode = code; }

        @Override public void notImplemented() { count++; notImplemented = true; }
    }

    /** What an event stream sent. */
    public static final class Events implements EventChannel.EventSink {
        public final List<Object> values = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();
        public boolean ended;

        @Override public void success(Object event) { values.add(event); }

        @Override public void error(String code, String message, Object details) { errors.add(code); }

        @Override public void endOfStream() { ended = true; }
    }
}
