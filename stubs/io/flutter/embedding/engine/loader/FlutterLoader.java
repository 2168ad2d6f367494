// Stand-in for the Flutter engine's FlutterLoader (the engine is not served): the asset key of a package's asset.
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    public String getLookupKeyForAsset(String asset, String packageName) {
        return "flutter_assets/packages/" + packageName + "/" + asset;
    }
}
