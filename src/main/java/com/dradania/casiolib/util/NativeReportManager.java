package com.dradania.casiolib.util;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * FW error notification manager class
 */
public class NativeReportManager {

    /**
     * Allow FW error notification
     */
    public interface INativeReportListener {

        /**
         * Notification of report value from FW (Trace)
         * @param title report title
         * @param value error value
         * @param stackTrace Java stack trace
         */
        void onReportValue(String title, String value, String stackTrace);

        /**
         * (JNI side processing) Notification of Java exception that occurred during FW error notification
         * @param title Report title
         * @param error error value
         * @param exception java exception
         */
        void onReportError(String title, String error, Exception exception);
    }

    private static final String TAG = "NativeReportManager"; // Log tag

    private static final String NATIVE_EXCEPTION_TITLE = "PreAlpha_Native.Droid - Exception - "; //FW exception title
    private static final String NATIVE_ASSERT_TITLE = "PreAlpha_Native.Droid - Assert - "; //FW error title

    private volatile INativeReportListener mListener = null; // notification listener
    private ExecutorService mExecutor; // Executor

    /**
     * There is one shared instance, created lazily by getInstance().
     */
    private static NativeReportManager sInstance = null; // singleton object

    /**
     * Private constructor for the singleton.
     */
    private NativeReportManager() {
        // A single worker thread delivers listener callbacks one at a time in submission order.
        // This class never shuts it down.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * singleton object acquisition
     * @return instance
     */
    public static synchronized NativeReportManager getInstance() {
        if (sInstance == null) {
            sInstance = new NativeReportManager();
        }
        return sInstance;
    }

    /**
     * Register for notifications
     * @param listener FW notification listener
     */
    public synchronized void registerListener(INativeReportListener listener) {
        Log.d(Log.Tag.OTHER, TAG + " registerListener() listener=" + listener);
        // Only one listener is kept, and registering a new one replaces the previous one.
        mListener = listener;
    }

    /**
     * Unregister notification
     */
    public synchronized void unregisterListener() {
        Log.d(Log.Tag.OTHER, TAG + " unregisterListener()");
        mListener = null;
    }

    /**
     * Notify asynchronously on an executor thread
     * @param title Report title
     * @param value Notification value
     * @param stackTrace Java stackTrace information
     */
    private void reportAssert(final String title, final String value, final String stackTrace) {
        Log.d(Log.Tag.OTHER, TAG + " reportAssert() title=" + title + " errorValue=" + value + " stackTrace=" + stackTrace);

        // Reports made while no listener is registered are dropped, not queued.
        if (mListener == null) {
            return;
        }

        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // The listener is checked again on the worker thread because it may be
                // unregistered between submit and run.
                INativeReportListener listener = mListener;
                if (listener != null) {
                    listener.onReportValue(title, value, stackTrace);
                }
            }
        });

    }

    /**
     * Notify asynchronously on an executor thread
     * @param title Report title
     * @param error Error value
     * @param exception Exception to report
     */
    private void reportError(final String title, final String error, final Exception exception) {
        Log.d(Log.Tag.OTHER, TAG + " reportError() title=" + title + " errorValue=" + error + " exception=" + exception);

        if (mListener == null) {
            return;
        }

        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                INativeReportListener listener = mListener;
                if (listener != null) {
                    listener.onReportError(title, error, exception);
                }
            }
        });
    }

    /**
     * FW error notification
     * notification of value only at condition false
     * @param condition asserted condition
     * @param component component name appended to the title
     * @param className class name
     * @param methodName method name
     * @param detail detail text
     * @param stackTrace stack trace, null is reported as empty
     */
    public void reportAssert(boolean condition, String component, String className, String methodName, String detail, String stackTrace) {

        // Only a false condition produces a report. A true condition returns here with nothing
        // logged.
        if (condition) {
            return;
        }

        // A null or empty component leaves the title ending in "- ". Otherwise the component is
        // appended directly after it.
        StringBuilder titleStr = new StringBuilder();
        titleStr.append(NATIVE_ASSERT_TITLE);
        if (component != null && !component.isEmpty()) {
            titleStr.append(component);
        }

        StringBuilder valueStr = new StringBuilder();
        // The value is className, methodName and detail joined by spaces, for example "Foo bar
        // detail". If className is missing, the value starts with a space, as in " bar detail".
        if (className != null && !className.isEmpty()) {
            valueStr.append(className);
        }

        if (methodName != null && !methodName.isEmpty()) {
            valueStr.append(" ");
            valueStr.append(methodName);
        }

        if (detail != null && !detail.isEmpty()) {
            valueStr.append(" ");
            valueStr.append(detail);
        }

        // The listener always receives a non-null stack trace, with null mapped to "".
        if (stackTrace == null) {
            stackTrace = "";
        }

        reportAssert(titleStr.toString(), valueStr.toString(), stackTrace);

    }

    /**
     * FW exception notification
     * @param component component name appended to the title
     * @param className class name
     * @param methodName method name
     * @param detail detail text
     * @param exception exception to report
     */
    public void reportException(String component, String className, String methodName, String detail, Exception exception) {

        StringBuilder titleStr = new StringBuilder();
        titleStr.append(NATIVE_EXCEPTION_TITLE);
        if (component != null && !component.isEmpty()) {
            titleStr.append(component);
        }

        StringBuilder valueStr = new StringBuilder();
        if (className != null && !className.isEmpty()) {
            valueStr.append(className);
        }

        if (methodName != null && !methodName.isEmpty()) {
            valueStr.append(" ");
            valueStr.append(methodName);
        }

        if (detail != null && !detail.isEmpty()) {
            valueStr.append(" ");
            valueStr.append(detail);
        }

        // Unlike the stack trace in reportAssert, the exception is passed on as given and may be
        // null.
        reportError(titleStr.toString(), valueStr.toString(), exception);

    }

    // Debug code.
    public void testPreAlphaException() {
        // The anonymous classes are used only for their enclosing class and method, which give
        // this class's name and the current method name.
        final Class classObj = new Object() {
        }.getClass();
        String className = classObj.getEnclosingClass().getName();
        final Method method = new Object() {
        }.getClass().getEnclosingMethod();
        String methodName = method.getName();

        // Each call leaves one more trailing argument null, to exercise every fallback in the
        // title and value building.
        reportException("GattServerService", className, methodName, "detail", new Exception("test"));
        reportException("GattServerService", className, methodName, "detail", null);
        reportException("GattServerService", className, methodName, null, null);
        reportException("GattServerService", className, null, null, null);
        reportException("GattServerService", null, null, null, null);
        reportException(null, null, null, null, null);
    }

    /**
     * With condition true, none of these calls reports anything.
     */
    public void testPreAlphaAssert(boolean condition) {
        final Class classObj = new Object() {
        }.getClass();
        String className = classObj.getEnclosingClass().getName();
        final Method method = new Object() {
        }.getClass().getEnclosingMethod();
        String methodName = method.getName();

        reportAssert(condition, "GattServerService", className, methodName, "detail", "testStackTrace");
        reportAssert(condition, "GattServerService", className, methodName, "detail", null);
        reportAssert(condition, "GattServerService", className, methodName, null, null);
        reportAssert(condition, "GattServerService", className, null, null, null);
        reportAssert(condition, "GattServerService", null, null, null, null);
        reportAssert(condition, null, null, null, null, null);
    }
}
