// Stand-in for the Flutter engine's v1 PluginRegistry (the engine is not served).
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();

        Context context();

        Activity activity();
    }
}
