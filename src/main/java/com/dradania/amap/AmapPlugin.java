/*
 * Converts GPS coordinates to the AMap coordinate system for Dart code over the "amap" method
 * channel. Dart sends a flat list of numbers under "points". Each consecutive pair is wrapped in a
 * DPoint, converted by CoordinateConverter, and returned as latitude then longitude in the same
 * order. The context the converter needs comes either from the legacy registrar path or from
 * attaching to an engine.
 */
package com.dradania.amap;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.ArrayList;
import java.util.List;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

public class AmapPlugin implements FlutterPlugin, MethodCallHandler {
  private Context mContext;

  public AmapPlugin() {
  }

  public AmapPlugin(Context context) {
    mContext = context;
  }

  /**
   * Legacy registration path: it supplies the context through the constructor instead of
   * onAttachedToEngine.
   */
  public static void registerWith(Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "amap");
    channel.setMethodCallHandler(new AmapPlugin(registrar.context()));
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    mContext = flutterPluginBinding.getApplicationContext();
    final MethodChannel channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "amap");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    mContext = null;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("convert")) {
      List<Double> resultPoints = new ArrayList<>();
      if (call.hasArgument("points")) {
        // flat list of coordinate pairs
        List<Double> value = (List<Double>) call.argument("points");

        // Integer division pairs up the values, so an odd trailing value is ignored: 5 values give
        // 2 pairs and 4 results. An empty list yields an empty result.
        int num = value.size() / 2;
        CoordinateConverter converter = (new CoordinateConverter(mContext))
                .from(CoordinateConverter.CoordType.GPS);
        for (int i = 0; i < num; i++) {
          try {
            DPoint source = converter.coord(
                    new DPoint(value.get(i * 2), value.get(i * 2 + 1))
            ).convert();
            resultPoints.add(source.getLatitude());
            resultPoints.add(source.getLongitude());
          } catch (Exception e) {
            resultPoints.add(0.0);
            resultPoints.add(0.0);
            e.printStackTrace();
          }
        }
      }
      // A missing "points" argument still succeeds, with an empty list.
      result.success(resultPoints);
    } else {
      result.notImplemented();
    }
  }
}
