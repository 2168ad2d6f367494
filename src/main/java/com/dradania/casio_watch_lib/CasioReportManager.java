/*
 * Collects assert and exception reports, from Dart calls on the method channel and from Java
 * callers of the public report methods, and hands them to one registered listener on a single
 * background thread. receiveMethod routes channel calls to the map handlers or the test routines.
 * The public reportAssert and reportException build a prefixed title and a space-joined detail,
 * then reach the private overloads that queue the listener callback. registerListener also hooks
 * the native report manager so its reports reach the same listener, and unregisterListener
 * detaches both.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.NativeReportManager;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("unchecked")
public class CasioReportManager {

    /**
     * Receiver of reports: onReportValue gets assert reports with a stack trace string, and
     * onReportError gets exception reports with the exception, which may be null.
     */
    public interface ICasioReportListener {
        void onReportValue(String title, String value, String stackTrace);
        void onReportError(String title, String value, Exception e);
    }

    private static final String TAG = "CasioReportManager";
    private static CasioReportManager sInstance;

    private static final String CASIO_WATCH_LIB_ASSERT_TITLE   = "casio_watch_lib - Assert - ";
    private static final String CASIO_WATCH_LIB_EXCEPTION_TITLE = "casio_watch_lib - Exception - ";
    private static final String WATCHES_ASSERT_TITLE = "WATCHES - Assert - ";
    private static final String WATCHES_EXCEPTION_TITLE = "WATCHES - Exception - ";

    /**
     * Current receiver, or null when none is registered; written under the class lock by register
     * and unregister, and read without it by the report methods and the queued tasks.
     */
    private ICasioReportListener mListener;

    private static final String KEY_MAP_TITLE = "Title";
    private static final String KEY_MAP_DETAIL = "Detail";
    private static final String KEY_MAP_EXCEPTION = "Exception";
    private static final String KEY_MAP_OPTIONAL_MESSAGE = "OptionalMessage";
    private static final String KEY_MAP_STACK_TRACE = "StackTrace";
    private static final String KEY_MAP_CLASS_NAME = "ClassName";
    private static final String KEY_MAP_METHOD_NAME = "MethodName";
    private static final String KEY_MAP_CONDITION = "Condition";
    /**
     * One worker thread, so listener callbacks run off the caller's thread, in the order they were
     * submitted.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private ICasioReportListener getListener() {
        return mListener;
    }

    private CasioReportManager() {
    }

    /**
     * Lazily creates the shared instance; synchronized so two first callers cannot each build one.
     */
    public static synchronized CasioReportManager getInstance() {
        if (sInstance == null) {
            sInstance = new CasioReportManager();
        }
        return sInstance;
    }

    /**
     * Queues onReportError on the executor, and queues nothing while no listener is set. The task
     * reads the listener again because it may be unregistered before the task runs.
     */
    private void reportError(String title, String detail, Exception e) {
        Log.d(Log.Tag.OTHER, "CasioReportManager reportError() title="+title+" errorValue="+detail+" exception="+e);
        if (mListener == null) {
            return;
        }

        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ICasioReportListener listener = getListener();
                if (listener != null) {
                    listener.onReportError(title, detail, e);
                }
            }
        });
    }

    /**
     * Works like reportError but delivers through onReportValue with the stack trace string.
     */
    private void reportAssert(String title, String detail, String stackTrace) {
        Log.d(Log.Tag.OTHER, "CasioReportManager reportAssert() title="+title+" errorValue="+detail+" stackTrace="+stackTrace);
        if (mListener == null) {
            return;
        }

        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ICasioReportListener listener = getListener();
                if (listener != null) {
                    listener.onReportValue(title, detail, stackTrace);
                }
            }
        });
    }

    private void testPreAlphaAssert(boolean flag) {
        NativeReportManager.getInstance().testPreAlphaAssert(flag);
    }

    private void testPreAlphaException() {
        NativeReportManager.getInstance().testPreAlphaException();
    }

    /**
     * Sends six asserts, setting one more trailing argument to null each time, to exercise the
     * null handling in reportAssert; with flag true none is reported.
     */
    private void testWatchLibAssert(boolean flag) {
        String title1 = "casio_watch_lib_assert";
        String clazz1 = "BleManager";
        String method1 = "testMethodA";
        String detail1 = "testDetail";
        String trace1 = "testStackTrace";
        reportAssert(flag, title1, clazz1, method1, detail1, trace1);
        reportAssert(flag, title1, clazz1, method1, detail1, null);
        reportAssert(flag, title1, clazz1, method1, null, null);
        reportAssert(flag, title1, clazz1, null, null, null);
        reportAssert(flag, title1, null, null, null, null);
        reportAssert(flag, null, null, null, null, null);
    }

    /**
     * Sends six exception reports, setting one more trailing argument to null each time; all but
     * the first carry a null exception.
     */
    private void testWatchLibException() {
        String title2 = "casio_watch_lib_exception";
        String clazz2 = "BleManager";
        String method2 = "testMethodA";
        String detail2 = "testDetail";
        Exception e = new Exception("test_casio_watch_lib_exception");
        reportException(title2, clazz2, method2, detail2, e);
        reportException(title2, clazz2, method2, detail2, null);
        reportException(title2, clazz2, method2, null, null);
        reportException(title2, clazz2, null, null, null);
        reportException(title2, null, null, null, null);
        reportException(null, null, null, null, null);
    }

    /**
     * A null map is ignored. A missing Title shows as the text null after the prefix, because
     * string concatenation prints null.
     */
    private void watchesAssertMap(HashMap<String, Object> map) {
        if (map != null) {
            String title = (String) map.get(KEY_MAP_TITLE);
            String optionalMessage = (String) map.get(KEY_MAP_OPTIONAL_MESSAGE);
            String stackTrace = (String) map.get(KEY_MAP_STACK_TRACE);
            String prefix = WATCHES_ASSERT_TITLE;
            reportAssert(prefix+title, optionalMessage, stackTrace);
        }
    }

    private void watchesExceptionMap(HashMap<String, Object> map) {
        if (map != null) {
            String title = (String) map.get(KEY_MAP_TITLE);
            String detail = (String) map.get(KEY_MAP_DETAIL);
            String ex = (String) map.get(KEY_MAP_EXCEPTION);
            Exception e = null;
            // Non-empty Exception text is wrapped in a new Exception whose stack trace is this
            // line's, not the place where the error arose; missing or empty text leaves e null.
            if (ex != null && !ex.isEmpty()) {
                e = new Exception(ex);
            }
            String prefix = WATCHES_EXCEPTION_TITLE;
            reportError(prefix+title, detail, e);
        }
    }

    /**
     * Answers success(null) after the handler returns and notImplemented for unknown names. A
     * wrong argument type makes a cast throw ClassCastException to the caller before any result is
     * sent.
     */
    public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
        if (method.equals("WatchesException")) {
            watchesExceptionMap((HashMap<String, Object>) arguments);
            result.success(null);
        } else if (method.equals("WatchesAssert")) {
            watchesAssertMap((HashMap<String, Object>) arguments);
            result.success(null);
        } else if (method.equals("TestWatchLibException")) {
            testWatchLibException();
            result.success(null);
        } else if (method.equals("TestWatchLibAssert")) {
            testWatchLibAssert((boolean)arguments);
            result.success(null);
        } else if (method.equals("TestPreAlphaException")) {
            testPreAlphaException();
            result.success(null);
        } else if (method.equals("TestPreAlphaAssert")) {
            testPreAlphaAssert((boolean)arguments);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Reports only when flag is false, meaning the checked condition failed. Detail joins clazz,
     * method and detail with spaces and skips null or empty parts. With title x, clazz BleManager,
     * method null and detail d, the title is the assert prefix plus x and the detail is
     * "BleManager d"; with clazz empty and method m, the detail is " m" with a leading space.
     */
    public void reportAssert(boolean flag, String title, String clazz, String method, String detail, String stackTrace) {
        if (flag) {
            return;
        }


        StringBuilder sb = new StringBuilder();
        sb.append(CASIO_WATCH_LIB_ASSERT_TITLE);
        if (title != null && !title.isEmpty()) {
            sb.append(title);
        }

        StringBuilder detailSb = new StringBuilder();
        if (clazz != null && !clazz.isEmpty()) {
            detailSb.append(clazz);
        }
        if (method != null && !method.isEmpty()) {
            detailSb.append(" "+method);
        }
        if (detail != null && !detail.isEmpty()) {
            detailSb.append(" "+detail);
        }
        // A null stack trace is sent as an empty string, so the listener gets no null from this
        // path.
        if (stackTrace == null) {
            stackTrace = "";
        }
        reportAssert(sb.toString(), detailSb.toString(), stackTrace);
    }

    /**
     * Builds the title and detail as reportAssert does, but always reports and passes e on even
     * when it is null.
     */
    public void reportException(String title, String clazz, String method, String detail, Exception e) {
        StringBuilder sb = new StringBuilder();
        sb.append(CASIO_WATCH_LIB_EXCEPTION_TITLE);
        if (title != null && !title.isEmpty()) {
            sb.append(title);
        }

        StringBuilder detailSb = new StringBuilder();
        if (clazz != null && !clazz.isEmpty()) {
            detailSb.append(clazz);
        }
        if (method != null && !method.isEmpty()) {
            detailSb.append(" "+method);
        }
        if (detail != null && !detail.isEmpty()) {
            detailSb.append(" "+detail);
        }

        reportError(sb.toString(), detailSb.toString(), e);
    }

    /**
     * Stores the listener and registers a bridge with the native report manager that forwards
     * native reports straight to the same listener, on the native side's calling thread rather
     * than through the executor.
     */
    public synchronized void registerListener(ICasioReportListener listener) {
        Log.d(Log.Tag.OTHER, "CasioReportManager registerListener() listener="+listener);
        mListener = listener;
        NativeReportManager.getInstance().registerListener(new NativeReportManager.INativeReportListener() {
            @Override
            public void onReportError(String title, String detail, Exception e) {
                Log.d(Log.Tag.OTHER, "CasioReportManager onReportError() title="+title+" errorValue="+detail+" exception="+e);
                listener.onReportError(title, detail, e);
            }

            @Override
            public void onReportValue(String title, String detail, String stackTrace) {
                Log.d(Log.Tag.OTHER, "CasioReportManager onReportValue() title="+title+" errorValue="+detail+" stackTrace="+stackTrace);
                listener.onReportValue(title, detail, stackTrace);
            }
        });
    }

    /**
     * Clearing the listener drops later reports and makes queued tasks skip delivery; the native
     * bridge is detached as well.
     */
    public synchronized void unregisterListener() {
        Log.d(Log.Tag.OTHER, "CasioReportManager unregisterListener()");
        mListener = null;
        NativeReportManager.getInstance().unregisterListener();
    }
}
