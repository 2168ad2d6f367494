/*
 * Asks a bundled HTML page's script for the country and reports it as a country type.
 * requestCountry creates a WebView on the service, loads the asset page, and once the page has
 * finished loading calls its getCountry() through a javascript: URL. The page answers through the
 * bridge object named androidInstance. One task serves as both the result path and a 5-second
 * timeout scheduled on the service: a script answer cancels the timer and runs the task with the
 * mapped type, while the timer firing runs it with UNKNOWN.
 */
package com.dradania.casiolib.location;

import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.OneTimeRunnable;

import java.util.concurrent.TimeUnit;

public class MaxmindCountryAccessor {
    private static final String HTML_URL = "file:///android_asset/html/maxmind.html";
    /**
     * Five seconds expressed as int milliseconds, 5000.
     */
    private static final int TIMEOUT = (int)TimeUnit.SECONDS.toMillis(5);

    private MaxmindCountryAccessor() {
    }

    public static void runScript(WebView aWebView) {
        startScript(aWebView);
    }

    public static void requestCountry(
            GattClientService aService,
            final CountryJudgmentServer.IOnCountryTypeResultListener aListener
    ) {
        Log.d(Log.Tag.OTHER, "MaxmindCountryAccessor requestCountry");

        WebView webView = new WebView(aService);
        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public void onPageFinished (WebView aView,
                                                                 String aUrl){
                                         // Waiting for onPageFinished makes sure the page's
                                         // getCountry function is defined before it is called.
                                         runScript(webView);
                                     }
                                 }
        );

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);

        TimeoutAndJsCallbackTask task = new TimeoutAndJsCallbackTask(aService, aListener);
        // The timer is scheduled before the bridge is added and the page is loaded, so it also
        // covers the early return below.
        aService.schedule("private/country_maxmind_timeout", task, TIMEOUT);

        // With this preference set, no page is loaded, so the only result is UNKNOWN from the
        // timer after 5000 ms.
        if (CasioLibPrefs.isScheduleTimerLogMode(aService)) return;

        // The name must match the object that the page's script calls back into.
        webView.addJavascriptInterface(new JsInterface(task), "androidInstance");
        webView.loadUrl(HTML_URL);
    }

    private static void startScript(WebView aWebView) {
        Log.d(Log.Tag.OTHER, "MaxmindCountryAccessor startScript");
        aWebView.loadUrl("javascript:getCountry();");
    }

    /**
     * Ends the request either through onResultWithCountry from the script bridge or through the
     * service timer calling run(), and in both cases reports mCountryType to the listener in
     * runTask.
     */
    public static final class TimeoutAndJsCallbackTask extends OneTimeRunnable {
        private final GattClientService mService;
        private final CountryJudgmentServer.IOnCountryTypeResultListener mListener;
        /**
         * Stays UNKNOWN unless a script answer arrives, so this is what the listener gets when the
         * timer fires first.
         */
        private CountryJudgmentServer.CountryType mCountryType = CountryJudgmentServer.CountryType.UNKNOWN;

        public TimeoutAndJsCallbackTask(
                GattClientService aService,
                CountryJudgmentServer.IOnCountryTypeResultListener aListener
        ) {
            mService = aService;
            mListener = aListener;
        }

        public void onResultWithCountry(CountryJudgmentServer.CountryType aCountryType) {
            // The key must be the same string used when scheduling, or the timer is not cancelled.
            mService.cancel("private/country_maxmind_timeout");
            mCountryType = aCountryType;

            // Called from the WebView's bridge thread, so in this path the listener runs on that
            // thread rather than on the service's timer.
            run();
        }

        @Override
        public void runTask() {
            Log.d(Log.Tag.OTHER, "MaxmindCountryAccessor TimeoutAndJsCallbackTask runTask countryType=" + mCountryType);
            mListener.onCountryTypeResult(mCountryType);
        }
    }

    public static final class JsInterface {
        private final TimeoutAndJsCallbackTask mCallback;

        public JsInterface(TimeoutAndJsCallbackTask aCallback) {
            mCallback = aCallback;
        }

        @JavascriptInterface
        public void onLoadCountry(String aCountryCode) {
            // OTH is passed as the fallback argument; UNKNOWN reaches the listener only through
            // the timeout path.
            CountryJudgmentServer.CountryType countryType = CountryJudgmentServer.CountryType.getCountryTypeFromCountryCode(aCountryCode, CountryJudgmentServer.CountryType.OTH);
            Log.d(Log.Tag.OTHER, "MaxmindCountryAccessor onLoadCountry result=" + aCountryCode + ", countryType=" + countryType);
            mCallback.onResultWithCountry(countryType);
        }
    }
}
