// Stand-in for the Flutter engine's plugin registry (the engine is not served): add attaches a plugin to the
// engine, and to the activity when one is attached.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public final class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityPluginBinding activityBinding;

    public PluginRegistry(Context applicationContext, FlutterEngine engine) {
        binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, engine);
    }

    public void add(FlutterPlugin plugin) {
        if (has(plugin.getClass())) return;
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public boolean has(Class<? extends FlutterPlugin> type) {
        return get(type) != null;
    }

    public FlutterPlugin get(Class<? extends FlutterPlugin> type) {
        for (FlutterPlugin p : plugins) if (p.getClass() == type) return p;
        return null;
    }

    /**
     * Flutter's registry first detaches plugins from an activity that is already attached; this
     * one replaces the binding without calling onDetachedFromActivity.
     */
    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin p : plugins) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onAttachedToActivity(activityBinding);
        }
    }

    public void detachFromActivity() {
        if (activityBinding == null) return;
        activityBinding = null;
        for (FlutterPlugin p : plugins) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onDetachedFromActivity();
        }
    }

    public void removeAll() {
        detachFromActivity();
        for (FlutterPlugin p : plugins) p.onDetachedFromEngine(binding);
        plugins.clear();
    }
}
