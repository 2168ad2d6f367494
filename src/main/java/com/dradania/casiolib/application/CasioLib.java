/*
 * Process-wide singleton that holds the library's shared objects. init must run first: it stores
 * the application context and config, builds the find-me handler, analytics, database helper, air
 * data and DST setting, registers the activity lifecycle callbacks, and cancels pending work
 * tagged LLEDownload and CEPDownload. checkAccessTime then uses the stored last-access times for
 * CEP and LLE data to decide how each download worker is enqueued. The tide lists are loaded
 * lazily on first request, and until init runs the getters return null.
 */
package com.dradania.casiolib.application;

import android.app.Application;
import android.content.Context;

import androidx.work.WorkManager;

import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.ServerCheckService;
import com.dradania.casiolib.airdata.cep.CEPDownloadWorker;
import com.dradania.casiolib.airdata.lle.LLEDownloadWorker;
import com.dradania.casiolib.analytics.Analytics;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.phonefinder.FindMeHandler;
import com.dradania.casiolib.portdata.Port4ComponentTideInfo;
import com.dradania.casiolib.portdata.Port60ComponentTideInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class CasioLib
{
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final CasioLib   INSTANCE = new CasioLib();

    public static final String  FOLDER_NAME = "casiolib";

    /**
     * Set by init; checkAccessTime returns early while it is null, and the tide loaders pass it to
     * load.
     */
    private Context mApplicationContext;
    private Analytics mAnalytics;
    private AirData mAirData;
    private CasioLibActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    private CasioLibConfig mConfig;

    /**
     * Guarded by mCasioLibDBHelperLock because deleteDBData swaps it for a new helper.
     */
    private CasioLibDBHelper    mCasioLibDBHelper = null;
    private final Object        mCasioLibDBHelperLock = new Object();

    /**
     * Volatile so the double-checked loading in the getters publishes a fully built list; one lock
     * serves both lists.
     */
    private volatile List<Port4ComponentTideInfo>    mPort4ComponentTideInfoList = null;
    private volatile List<Port60ComponentTideInfo>   mPort60ComponentTideInfoList = null;
    private final Object                    mPortComponentTideInfoListLock = new Object();

    private FindMeHandler mFindMeHandler = null;
    private DstAutoRepEnable mDstAutoRepEnable;

    private CasioLib()
    {
    }

    public static CasioLib getInstance()
    {
        return INSTANCE;
    }

    /**
     * Preconditions: aContext.getApplicationContext() must be an Application instance, and
     * mPresetSoundFileNames must have at least one entry, because index 0 is read.
     */
    public void init(Context aContext, CasioLibConfig aConfig) {
        Log.d(Log.Tag.OTHER, "CasioLib.init()");
        Application application = (Application) aContext.getApplicationContext();
        mApplicationContext = application;
        mConfig = aConfig;

        CasioLibPrefs.setFirstTimeBootDate(aContext);

        mFindMeHandler = new FindMeHandler(application, aConfig.mPresetSoundFileNames[0]);

        mAnalytics = new Analytics(application);
        mAnalytics.init(aConfig.mGoogleAnalyticsTrackingId);

        CasioLibUtil.createNotificationChannels(application);

        // On a repeated init, the existing helper is kept, but the find-me handler, analytics and
        // AirData are rebuilt.
        synchronized (mCasioLibDBHelperLock) {
            if (mCasioLibDBHelper == null) {
                mCasioLibDBHelper = new CasioLibDBHelper(aContext);
            }
        }

        mAirData = new AirData();
        mAirData.init(aContext);

        // Registers only once, so a repeated init does not add a second set of lifecycle
        // callbacks.
        if (mActivityLifecycleCallbacks == null) {
            mActivityLifecycleCallbacks = new CasioLibActivityLifecycleCallbacks(application);
            application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }

        mDstAutoRepEnable = DstAutoRepEnable.load(application);

        // Drops any pending work under these two tags; checkAccessTime is where the CEP and LLE
        // workers are enqueued again.
        WorkManager.getInstance(application).cancelAllWorkByTag("LLEDownload");
        WorkManager.getInstance(application).cancelAllWorkByTag("CEPDownload");
    }

    public void setConfig(CasioLibConfig aConfig) {
        mConfig = aConfig;
    }

    /**
     * Calls before init fail because mFindMeHandler is still null.
     */
    public void showFindMe(boolean writeDatabase) {
        mFindMeHandler.showFindMe(writeDatabase);
    }

    public void hideFindMe() {
        mFindMeHandler.hideFindMe();
    }

    /**
     * Runs the server check, then makes the same scheduling decision twice, first for CEP and then
     * for LLE, each from its own stored access time and last access timestamp.
     */
    public void checkAccessTime() {
        Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime() mApplicationContext=" + mApplicationContext);

        if (mApplicationContext == null) {
            return;
        }
        final Context context = mApplicationContext.getApplicationContext();

        final long deviceCurrentTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();
        final Calendar deviceCurrentCalendar = TimeCorrectInfo.getDeviceCalendar(deviceCurrentTimeMillis);

        {
            ServerCheckService.checkAccessTime(mApplicationContext);

            //CEP
            int utcAccessTime = CasioLibPrefs.getCEPDataServerAccessTime(context);
            long lastAccessDateTime = CasioLibPrefs.getCEPDataServerLastAccessTime(context);
            Calendar utcLastAccessDateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            // A value of zero or less means there has been no access yet; clear() resets the
            // calendar to the epoch.
            if (lastAccessDateTime <= 0) {
                utcLastAccessDateTime.clear();
            } else {
                utcLastAccessDateTime.setTimeInMillis(lastAccessDateTime);
            }

            Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime(CEP) utcAccessTime=" + CasioLibUtil.msecToHHMMSSmsString(utcAccessTime));
            Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime(CEP) utcLastAccessDateTime=" + AirDataConfig.toTimeString(lastAccessDateTime, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(lastAccessDateTime) + ")");
            Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime(CEP) localCurrentDateTime=" + AirDataConfig.toTimeString(deviceCurrentTimeMillis, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(deviceCurrentTimeMillis) + ")");

            //CEPダウンロード
            if ((lastAccessDateTime <= 0) || (utcLastAccessDateTime.after(deviceCurrentCalendar)))
            {
                int randomTime = CasioLibUtil.getRandomTimeForUtc1to4();
                CasioLibPrefs.setCEPDataServerAccessTime(context, randomTime);

                //ワーカーでダウンロードする　First UTC
                CEPDownloadWorker.enqueueRepeatWork(context, TimeCorrectInfo.getCommonCalendarUTC(), "First");
            }
            else {
                // Example: a last access at 10:00 yesterday and a current time of 12:00 today give
                // 26 hours, which is over one day, so the worker is enqueued without a calendar; a
                // gap of 20 hours takes the "not First" path.
                long interval = deviceCurrentCalendar.getTimeInMillis() - utcLastAccessDateTime.getTimeInMillis();

                if (interval > TimeUnit.DAYS.toMillis(1)){//前回からの差分が1日を超えている
                    //ワーカーでダウンロードする　1日を超えている
                    CEPDownloadWorker.enqueueRepeatWork(context);
                }
                else{
                    // ワーカーでダウンロードする　not First  UTC
                    CEPDownloadWorker.enqueueRepeatWork(context, TimeCorrectInfo.getCommonCalendarUTC(), "not First");
                }
            }

            //LLE
            int utcAccessTimeLLE = CasioLibPrefs.getLLEDataServerAccessTime(context);
            // LLE uses the same logic as CEP but with its own preference values and worker.
            long lastAccessDateTimeLLE = CasioLibPrefs.getLLEDataServerLastAccessTime(context);
            Calendar utcLastAccessDateTimeLLE = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            if (lastAccessDateTimeLLE <= 0) {
                utcLastAccessDateTimeLLE.clear();
            } else {
                utcLastAccessDateTimeLLE.setTimeInMillis(lastAccessDateTimeLLE);
            }

            Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime(LLE) utcAccessTime=" + CasioLibUtil.msecToHHMMSSmsString(utcAccessTimeLLE));
            Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime(LLE) utcLastAccessDateTime=" + AirDataConfig.toTimeString(lastAccessDateTimeLLE, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(lastAccessDateTimeLLE) + ")");
            Log.d(Log.Tag.OTHER, "CasioLib.checkAccessTime(LLE) localCurrentDateTime=" + AirDataConfig.toTimeString(deviceCurrentTimeMillis, AirDataConfig.TIMEZONE_UTC) + " (=" + AirDataConfig.toTimeString(deviceCurrentTimeMillis) + ")");

            //LLEダウンロード
            if ((lastAccessDateTimeLLE <= 0) || (utcLastAccessDateTimeLLE.after(deviceCurrentCalendar)))
            {
                int randomTimeLLE = CasioLibUtil.getRandomTimeForUtc1to4();
                CasioLibPrefs.setLLEDataServerAccessTime(context, randomTimeLLE);

                //ワーカーでダウンロードする　First UTC
                LLEDownloadWorker.enqueueRepeatWork(context, TimeCorrectInfo.getCommonCalendarUTC(), "First");
            }
            else {
                // The result is compared against one day in the same way as the CEP interval.
                long intervalLLE = deviceCurrentCalendar.getTimeInMillis() - utcLastAccessDateTimeLLE.getTimeInMillis();

                if (intervalLLE > TimeUnit.DAYS.toMillis(1)){//前回からの差分が1日を超えている
                    //ワーカーでダウンロードする　1日を超えている
                    LLEDownloadWorker.enqueueRepeatWork(context);
                }
                else{
                    // ワーカーでダウンロードする　not First  UTC
                    LLEDownloadWorker.enqueueRepeatWork(context, TimeCorrectInfo.getCommonCalendarUTC(), "not First");
                }
            }
        }
    }

    public CasioLibActivityLifecycleCallbacks getActivityLifecycleCallbacks()
    {
        return mActivityLifecycleCallbacks;
    }

    public Analytics getAnalytics() {
        return mAnalytics;
    }
    public CasioLibConfig getConfig() {
        return mConfig;
    }
    public FindMeHandler getFindMeHandler() {return mFindMeHandler;}

    public AirData getAirData()
    {
        return mAirData;
    }

    /**
     * Locked so that a caller never reads the field while deleteDBData is replacing it.
     */
    public CasioLibDBHelper getDBHelper()
    {
        synchronized (mCasioLibDBHelperLock)
        {
            return mCasioLibDBHelper;
        }
    }

    public DstAutoRepEnable getDstAutoRepEnable()
    {
        return mDstAutoRepEnable;
    }

    /**
     * Double-checked locking: the unlocked read skips the lock once the list is loaded. If load
     * returns null, it is retried on the next call. mApplicationContext must already be set by
     * init.
     */
    public List<Port4ComponentTideInfo> getPort4ComponentTideInfoList()
    {
        if (mPort4ComponentTideInfoList == null)
        {
            synchronized (mPortComponentTideInfoListLock)
            {
                if (mPort4ComponentTideInfoList == null)
                {
                    mPort4ComponentTideInfoList = Port4ComponentTideInfo.load(mApplicationContext);
                }
            }
        }
        return mPort4ComponentTideInfoList;
    }

    public List<Port60ComponentTideInfo> getPort60ComponentTideInfoList()
    {
        if (mPort60ComponentTideInfoList == null)
        {
            synchronized (mPortComponentTideInfoListLock)
            {
                if (mPort60ComponentTideInfoList == null)
                {
                    mPort60ComponentTideInfoList = Port60ComponentTideInfo.load(mApplicationContext);
                }
            }
        }
        return mPort60ComponentTideInfoList;
    }

    public void showOverlay()
    {
    }

    public void closeOverlay()
    {
    }

    public void updateOverlayCloseTime()
    {
    }

    /**
     * Holds the lock across both deleting and replacing. The nested getDBHelper call re-enters the
     * same monitor, which Java allows, and other callers wait until the new helper is in place.
     */
    public void deleteDBData() {

        synchronized (mCasioLibDBHelperLock) {
            getDBHelper().deleteAllData();
            mCasioLibDBHelper = new CasioLibDBHelper(mApplicationContext);
        }

    }
}
