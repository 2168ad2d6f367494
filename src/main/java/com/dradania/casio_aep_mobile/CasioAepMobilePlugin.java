/*
 * Bridges Flutter method and event channels to the Adobe Mobile SDK on Android. Attaching to the
 * engine first runs a one-time static setup. That setup reads the host app's label and version,
 * registers the SDK extensions and starts MobileCore with a launch environment ID read from a
 * string resource. After that, Dart calls are dispatched by method name. State and action tracking
 * merge page data from PageNameManager with the app name, app version, events and caller contexts.
 * Static fields hold the setup flag, the foreground flag and the app name and version, which all
 * plugin instances share. Each event-channel listen delivers the current privacy status once and
 * then ends the stream.
 */
package com.dradania.casio_aep_mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Assurance;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.Lifecycle;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.MobilePrivacyStatus;
import com.adobe.marketing.mobile.Signal;
import com.adobe.marketing.mobile.UserProfile;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import app.pagename.PageNameManager;

public class CasioAepMobilePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware {

  /**
   * Becomes true only inside the MobileCore.start callback, after configureWithAppID has run.
   * Until then every init call repeats the setup.
   */
  private static boolean initialized = false;
  /**
   * Starts true, so trackState works before any lifecycle call. The static lifecycle methods and
   * the channel methods "lifecycleStart" and "lifecyclePause" toggle it, and trackState drops
   * events while it is false.
   */
  private static boolean onForeground = true;
  /**
   * These defaults are overwritten in init by the package label and versionName, and they stay as
   * they are if the package lookup fails. Both values are added as appname and appver to every
   * tracked state and action.
   */
  private static String mAppName = "CASIO AEP Mobile Plugin Example";
  private static String mVerName = "0.1(1234A) Dummy";

  private MethodChannel methodChannel;
  private EventChannel eventChannel;
  /**
   * Set while an activity is attached and null between detach and reattach; getContext hands it to
   * PageNameManager.
   */
  private Activity activity;

  public CasioAepMobilePlugin() {
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    Log.d("CasioAepMobilePlugin", "onAttachedToEngine");
    onAttachedToEngine(binding.getApplicationContext(), binding.getBinaryMessenger());
  }

  private void onAttachedToEngine(Context context, BinaryMessenger messenger) {
    // Runs before the channels are created, so SDK setup has already begun when the first Dart
    // call can arrive.
    init((Application) context.getApplicationContext());

    methodChannel = new MethodChannel(messenger, "casio_aep_mobile_method");
    methodChannel.setMethodCallHandler(this);

    eventChannel = new EventChannel(messenger, "casio_aep_mobile_event");
    eventChannel.setStreamHandler(this);
  }

  private static void init(Application application) {
    if(!initialized) {
      try {
        PackageManager packageManager = application.getPackageManager();
        String packageName = application.getPackageName();
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        mAppName = applicationInfo.loadLabel(packageManager).toString();
        mVerName = packageInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        Log.e("CasioAepMobilePlugin", "init", e);
      }

      final String launchEnvironmentId;
      // getIdentifier looks the resource up by name at runtime, so the host app supplies it, and
      // it returns 0 when no string resource of that name exists.
      int resourceId = application.getResources().getIdentifier("aep_launch_environment_id", "string", application.getPackageName());
      if(resourceId == 0) {
        Log.w("CasioAepMobilePlugin", "need string resource `aep_launch_environment_id`");
      }

      // The application must be set before the extensions are registered and before start.
      MobileCore.setApplication(application);
      MobileCore.setLogLevel(LoggingMode.WARNING);
      try {
        // register the SDK extensions
        Analytics.registerExtension();
        UserProfile.registerExtension();
        Identity.registerExtension();
        Lifecycle.registerExtension();
        Signal.registerExtension();
        Assurance.registerExtension();
        Log.d("CasioAepMobilePlugin", "end registerExtension");
        // If the resource is missing, the extensions are still registered, but start and
        // configuration never run and initialized stays false.
        if (0 != resourceId) {
          launchEnvironmentId = application.getString(resourceId);
          Log.d("CasioAepMobilePlugin", "Launch Environment ID:" + launchEnvironmentId);
          // An empty value is only logged; MobileCore is not started.
          if(launchEnvironmentId.length() == 0) {
            Log.w("CasioAepMobilePlugin", "need valid value for string resource `aep_launch_environment_id`");
          } else {
            // configureWithAppID runs inside the start callback, i.e. once the SDK has started,
            // and only then is initialized flipped. launchEnvironmentId is final so the anonymous
            // callback can capture it.
            MobileCore.start(new AdobeCallback() {
              @Override
              public void call(Object o) {
                MobileCore.configureWithAppID(launchEnvironmentId);
                CasioAepMobilePlugin.setInitialized(true);
              }
            });
          }
        }
      } catch(Exception e) {
        // Any exception from registration or start is logged and swallowed, so the caller still
        // goes on to register the channels.
        Log.e("CasioAepMobilePlugin", "catch Exception", e);
      }
    }
  }

  public static void setInitialized(boolean value) {
    CasioAepMobilePlugin.initialized = value;
  }

  /**
   * Static entry point for host code outside the channel. It sets the application again before
   * starting lifecycle, and the contexts are passed as additional lifecycle data.
   */
  public static void lifecycleStart(Application application, HashMap<String, String> contexts) {
    MobileCore.setApplication(application);
    MobileCore.lifecycleStart(contexts);
    onForeground = true;
  }

  /**
   * Counterpart of lifecycleStart; afterwards trackState ignores calls until the next start.
   */
  public static void lifecyclePause() {
    MobileCore.lifecyclePause();
    onForeground = false;
  }

  /**
   * Returns with only a warning when the app is in the background or the page ID is unknown, so
   * the caller cannot tell a dropped event from a sent one.
   */
  private void trackState(String pageID, String __events__, HashMap<String, String> contexts) {
    if(!onForeground) {
      Log.w("CasioAepMobilePlugin", "trackState - pageID[" + pageID + "] ... not on foreground.");
      return;
    }
    PageNameManager pageNameManager = PageNameManager.getInstance(getContext());
    @SuppressWarnings("unchecked")
    HashMap<String,String> data = (HashMap<String, String>)pageNameManager.getPageInfo(pageID).clone();
    // The presence of the screen-name key is what counts as a defined page ID.
    if(!data.containsKey("mobileapp.pageinfo.screenname")) {
      Log.w("CasioAepMobilePlugin", "trackState - pageID[" + pageID + "] is not defined.");
      return;
    }
    // Later puts override earlier ones. App name and version override page info, and caller
    // contexts override everything, e.g. Contexts {"appver":"x"} replaces the real version.
    data.put("appname", mAppName);
    data.put("appver", mVerName);

    if(__events__ != null) {
      // The events key is added only when events were given.
      data.put("&&events", __events__);
    }
    if(contexts != null) {
      for(String key: contexts.keySet()) {
        data.put(key, contexts.get(key));
      }
    }
    // The page ID itself is sent as the state name.
    MobileCore.trackState(pageID, data);
  }

  /**
   * Same merge as trackState, but it sends regardless of onForeground and uses actionName as the
   * action. The events key is always set, since onMethodCall passes only non-empty events.
   */
  private void trackAction(String pageID, String actionName, String __events__, HashMap<String, String> contexts) {
    PageNameManager pageNameManager = PageNameManager.getInstance(getContext());
    @SuppressWarnings("unchecked")
    HashMap<String,String> data = (HashMap<String, String>)pageNameManager.getPageInfo(pageID).clone();
    if(!data.containsKey("mobileapp.pageinfo.screenname")) {
      Log.w("CasioAepMobilePlugin", "trackAction - pageID[" + pageID + "] is not defined.");
      return;
    }
    data.put("appname", mAppName);
    data.put("appver", mVerName);

    data.put("&&events", __events__);
    if(contexts != null) {
      for(String key: contexts.keySet()) {
        data.put(key, contexts.get(key));
      }
    }
    MobileCore.trackAction(actionName, data);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    Log.d("CasioAepMobilePlugin", "onMethodCall(" + call.method + ")");
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else
    if (call.method.equals("getMobileCoreExtensionVersion")) {
      result.success(MobileCore.extensionVersion());
    } else
    if (call.method.equals("getMobileCoreLogLevel")) {
      LoggingMode logLevel = MobileCore.getLogLevel();
      // Maps the SDK level to the string codes "0" to "3" (ERROR to VERBOSE), the same codes
      // setMobileCoreLogLevel accepts. Any other level is returned by its enum name.
      switch (logLevel) {
        case ERROR:
          result.success("0");
          break;
        case WARNING:
          result.success("1");
          break;
        case DEBUG:
          result.success("2");
          break;
        case VERBOSE:
          result.success("3");
          break;
        default:
          result.success(MobileCore.getLogLevel().toString());
          break;
      }
    } else
    if (call.method.equals("setMobileCoreLogLevel")) {
      String logLevel = call.argument("LogLevel");
      // A null or empty level replies with error code "LogLevel" and no details. An unknown code
      // such as "4" replies with the same error, carrying the code as details.
      if(logLevel == null || logLevel.length() == 0) {
        Log.e("CasioAepMobilePlugin", "LogLevel");
        result.error( "LogLevel", "LogLevel", null);
      } else {
        switch (logLevel) {
          case "0":
            MobileCore.setLogLevel(LoggingMode.ERROR);
            result.success(null);
            break;
          case "1":
            MobileCore.setLogLevel(LoggingMode.WARNING);
            result.success(null);
            break;
          case "2":
            MobileCore.setLogLevel(LoggingMode.DEBUG);
            result.success(null);
            break;
          case "3":
            MobileCore.setLogLevel(LoggingMode.VERBOSE);
            result.success(null);
            break;
          default:
            Log.e("CasioAepMobilePlugin", "LogLevel");
            result.error("LogLevel", "LogLevel", logLevel);
            break;
        }
      }
    } else
    if (call.method.equals("getMobileCorePrivacyStatus")) {
      // Replies null; the actual status reaches Dart through the event channel.
      result.success(null);
    } else
    if (call.method.equals("setMobileCorePrivacyStatus")) {
      String privacyStatus = call.argument("PrivacyStatus");
      if(privacyStatus == null || privacyStatus.length() == 0) {
        Log.e("CasioAepMobilePlugin", "PrivacyStatus");
        result.error("PrivacyStatus", "PrivacyStatus", null);
      } else {
        // Codes "0", "1" and "2" map to OPT_IN, OPT_OUT and UNKNOWN, the same codes the event
        // channel emits.
        switch (privacyStatus) {
          case "0":
            MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_IN);
            result.success(null);
            break;
          case "1":
            MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_OUT);
            result.success(null);
            break;
          case "2":
            MobileCore.setPrivacyStatus(MobilePrivacyStatus.UNKNOWN);
            result.success(null);
            break;
          default:
            Log.e("CasioAepMobilePlugin", "PrivacyStatus");
            result.error("PrivacyStatus", "PrivacyStatus", null);
            break;
        }
      }
    } else
    if (call.method.equals("getAnalyticsExtensionVersion")) {
      result.success(Analytics.extensionVersion());
    } else
    if (call.method.equals("getUserProfileExtensionVersion")) {
      result.success(UserProfile.extensionVersion());
    } else
    if (call.method.equals("getIdentityExtensionVersion")) {
      result.success(Identity.extensionVersion());
    } else
    if (call.method.equals("setLifecycleExtensionVersion")) {
      result.success(Lifecycle.extensionVersion());
    } else
    if (call.method.equals("trackState")) {
      String pageID = call.argument("PageID");
      String __events__ = call.argument("Events");
      // Unchecked generic read of the Dart map; it may be null, which trackState allows.
      HashMap<String, String> contexts = call.argument("Contexts");
      // Only PageID is required here. Success is replied even when trackState drops the event.
      if(pageID == null || pageID.length() == 0) {
        Log.e("CasioAepMobilePlugin", "PageID");
        result.error("PageID", "PageID", null);
      } else {
        trackState(pageID, __events__, contexts);
        result.success(null);
      }
    } else
    if (call.method.equals("trackAction")) {
      String pageID = call.argument("PageID");
      String actionName = call.argument("ActionName");
      String __events__ = call.argument("Events");
      HashMap<String, String> contexts = call.argument("Contexts");
      // All three arguments are required and checked in this order, so only the first missing one
      // is reported.
      if(pageID == null || pageID.length() == 0) {
        Log.e("CasioAepMobilePlugin", "PageID");
        result.error( "PageID", "PageID", null);
      } else if(actionName == null || actionName.length() == 0) {
        Log.e("CasioAepMobilePlugin", "ActionName");
        result.error( "ActionName", "ActionName", null);
      } else if(__events__ == null || __events__.length() == 0) {
        Log.e("CasioAepMobilePlugin", "Events");
        result.error( "Events", "Events", null);
      } else {
        trackAction(pageID, actionName, __events__, contexts);
        result.success(null);
      }
    } else
    if (call.method.equals("trackLocation")) {
      result.notImplemented();
    } else
    if (call.method.equals("lifecycleStart")) {
      // Unlike the static lifecycleStart, this variant does not set the application again.
      onForeground = true;
      HashMap<String, String> contexts = call.argument("Contexts");
      MobileCore.lifecycleStart(contexts);
      result.success(null);
    } else
    if (call.method.equals("lifecyclePause")) {
      onForeground = false;
      MobileCore.lifecyclePause();
      result.success(null);
    } else
    if (call.method.equals("getExperienceCloudId")) {
      // The SDK may invoke the callback off the main thread, while Flutter channel replies must be
      // made on the platform main thread.
      Identity.getExperienceCloudId(new AdobeCallback<String>() {
        @Override
        public void call(String id) {
          // deliver the result on the main thread
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              result.success(id);
            }
          });
        }
      });
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    Log.d("CasioAepMobilePlugin", "onListen()");
    // Requests the current status once; the observer emits a single event and closes the stream.
    MobileCore.getPrivacyStatus(createMobilePrivacyStatusObserver(events));
  }

  @Override
  public void onCancel(Object arguments) {
    // Nothing was registered in onListen, so there is nothing to remove.
    Log.d("CasioAepMobilePlugin", "onCancel()");
  }

  private AdobeCallback<MobilePrivacyStatus> createMobilePrivacyStatusObserver(EventChannel.EventSink aEventSink) {
    // Copied into a final local so the anonymous classes can capture it.
    final EventChannel.EventSink eventSink = aEventSink;
    return new AdobeCallback<MobilePrivacyStatus>() {
      @Override
      public void call(MobilePrivacyStatus mobilePrivacyStatus) {
        Log.d("CasioAepMobilePlugin", "AdobeCallback<MobilePrivacyStatus>.call(" + mobilePrivacyStatus + ")");
        // deliver the events on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
        switch (mobilePrivacyStatus) {
          case OPT_IN:
            eventSink.success("0");
            break;
          case OPT_OUT:
            eventSink.success("1");
            break;
          case UNKNOWN:
            eventSink.success("2");
            break;
          default:
            eventSink.error("MobilePrivacyStatus", String.format("Unexpected value: %s", mobilePrivacyStatus), null);
            break;
        }
        // Ends the stream after one success or error, so Dart must listen again to get a fresh
        // status.
        eventSink.endOfStream();
          }
        });
      }
    };
  }

  private void setActivity(Activity activity) {
    this.activity = activity;
  }

  private Activity getActivity() {
    return this.activity;
  }

  private Context getContext() {
    // Returns null while no activity is attached.
    return getActivity();
  }


  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    Log.d("CasioAepMobilePlugin", "onAttachedToActivity");
    setActivity(binding.getActivity());
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    Log.d("CasioAepMobilePlugin", "onReattachedToActivityForConfigChanges");
    setActivity(binding.getActivity());
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    Log.d("CasioAepMobilePlugin", "onDetachedFromActivityForConfigChanges");
    // Cleared during a configuration change; onReattachedToActivityForConfigChanges sets it again.
    setActivity(null);
  }

  @Override
  public void onDetachedFromActivity() {
    Log.d("CasioAepMobilePlugin", "onDetachedFromActivity");
    setActivity(null);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    Log.d("CasioAepMobilePlugin", "onDetachedFromEngine");
    // Only the channel references are dropped. The static state, including initialized, survives,
    // so a later attach after a successful start skips SDK setup.
    methodChannel = null;
    eventChannel = null;
  }
}
