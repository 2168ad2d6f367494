/*
 * Decides when to remind the user about watch time adjustment. checkAllWatches builds a window
 * from midnight eight days ago to now and reports NoWatch, SuccessAll, FailedOneOrMore or Error by
 * testing each paired watch's last adjustment time, taken from the database or else from
 * connection history. issueNotifyIfNeeded advances a persisted counter through isOverCheckCounter;
 * when the counter reaches 8 it is reset, a success or failure message is posted and a flag is set
 * that isAfterNotified returns once and then clears. The counter is guarded by mCheckCounterLock
 * and the flag by mIsAfterNotifiedLock, and receiveMethod maps method-channel calls onto these
 * operations.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TimeAdjustmentStatusManager {

  public enum TimeAdjustmentStatus {
    NotYet,
    NoWatch,
    SuccessAll,
    FailedOneOrMore,
    Error,
    Unknown,
  }

  private static final String TAG = "TimeAdjustStatusManager";

  private static TimeAdjustmentStatusManager instance;

  private final int CHECK_PERIOD_OF_COUNT;
  private final int CHECK_PERIOD_OF_DAYS;
  /**
   * Eight days in milliseconds is 691,200,000, which still fits in an int.
   */
  private final int CHECK_PERIOD_OF_MILLISECOND;
  /**
   * Days counted toward the next notification; isOverCheckCounter and resetCheckCounter change it
   * under mCheckCounterLock and also save it through CWLPrefs.
   */
  private int mCheckCounter;
  private final Object mCheckCounterLock;
  /**
   * Set after a notification is posted; isAfterNotified hands it out once and clears it.
   */
  private boolean mIsAfterNotified;
  private final Object mIsAfterNotifiedLock;

  private TimeAdjustmentStatusManager() {
    CHECK_PERIOD_OF_COUNT = 8;
    CHECK_PERIOD_OF_DAYS = 8;
    CHECK_PERIOD_OF_MILLISECOND = 1000 * 60 * 60 * 24 * CHECK_PERIOD_OF_DAYS;
    mCheckCounter = 0;
    mCheckCounterLock = new Object();
    mIsAfterNotified = false;
    mIsAfterNotifiedLock = new Object();

    checkAllWatches();

    // Restores the stored count so counting continues from what was saved earlier; a negative
    // stored value is replaced by 0 and saved again.
    mCheckCounter = CWLPrefs.getTimeAdjustmentCount(CasioWatchLibPlugin.getApplicationContext());

    if (mCheckCounter < 0)
    {
      resetCheckCounter();      
    }
  }

  private TimeAdjustmentStatus checkAllWatches() {
    long todayUnixTime = new Date().getTime();

    // When the clock reads less than eight days past the epoch the window start would fall before
    // the epoch, so the status is Error.
    if (CHECK_PERIOD_OF_MILLISECOND > todayUnixTime) {
      Log.d(Log.Tag.OTHER, TAG + "[checkAllWatches] Wrong date from system");
      return TimeAdjustmentStatus.Error;
    }

    final long end = todayUnixTime;
    Calendar calendar = Calendar.getInstance();
    // The start is midnight eight days back. For example, 15:00 on the 10th gives 00:00 on the
    // 2nd, so the window is a little over eight days long.
    calendar.setTime(new Date(todayUnixTime - CHECK_PERIOD_OF_MILLISECOND));
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    final long start = calendar.getTimeInMillis();

    return checkAllWatchesWithinRange(start, end);
  }

  private TimeAdjustmentStatus checkAllWatchesWithinRange(long start, long end) {
    if (!hasPairedWatch()) {
      return TimeAdjustmentStatus.NoWatch;
    }

    TimeAdjustmentStatus status = TimeAdjustmentStatus.SuccessAll;

    // Every paired watch is tested; if any one of them falls outside the window the result becomes
    // FailedOneOrMore.
    for (WatchInfo watchInfo : getPairedWatchInfoList()) {
      if (!isLastAdjustTimeWithinRange(watchInfo, start, end)) {
        status = TimeAdjustmentStatus.FailedOneOrMore;
      }
    }

    return status;
  }

  /**
   * diff: number of calendar days between the two dates in the system time zone
   */
  private long diff(Calendar checkCalendar, Calendar nowCalendar) {

    LocalDate localDate1 =
        checkCalendar.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();           
    LocalDate localDate2 =
        nowCalendar.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

    Log.d(Log.Tag.OTHER, TAG + " diff localDate1=" + localDate1 + " localDate2="+ localDate2);

    // Counts changes of calendar date rather than 24-hour spans: 23:59 yesterday to 00:01 today
    // gives 1, and a first date later than the second gives a negative value.
    long days = ChronoUnit.DAYS.between(localDate1, localDate2);

    return days;
  }

  public static TimeAdjustmentStatusManager getInstance() {
    // Created on first use; the constructor needs CasioWatchLibPlugin's application context to
    // load the saved count.
    if (null == instance) {
      instance = new TimeAdjustmentStatusManager();
    }

    return instance;
  }

  public static long getLastAdjustmentTime(WatchInfo watchInfo) {
    CasioLibDBHelper db = CasioLib.getInstance().getDBHelper();

    long lastTime = db.getLastAdjustmentTimeMillisecond(watchInfo);

    // When the database value is 0 (no stored time), the latest GTS time among connection-history
    // entries of the listed kinds is used; if no entry qualifies, 0 is returned.
    if (0 == lastTime) {
      List<WatchInfo.ConnectionHistory> histories = db.getConnectionHistoryList(watchInfo);

      for (WatchInfo.ConnectionHistory history : histories) {
        TimeCorrectInfo.GtsTime gtsTime = history.getGtsTime();

        // Only these connection kinds count as a time adjustment
        switch (history.getKinds()) {
          case 0:
          case 1:
          case 3:
          case 4:
          case 5:
          case 128:
          case 8:
          case 9:
          case 10:
          case 12:
          case 13:
          case 14: {
            if (lastTime < gtsTime.getTime()) {
              lastTime = gtsTime.getTime();
            }
            break;
          }
          default: {
            break;
          }
        }
      }
    }

    return lastTime;
  }



  private List<WatchInfo> getPairedWatchInfoList() {
    return CasioLib.getInstance().getDBHelper().getPairedWatchInfoList();
  }

  private boolean hasPairedWatch() {
    return !getPairedWatchInfoList().isEmpty();
  }

  private boolean isLastAdjustTimeWithinRange(WatchInfo watchInfo, long start, long end) {
    // An inverted range can never contain a time, so it is logged and counts as outside.
    if (start > end) {
      Log.d(Log.Tag.OTHER, TAG + "[isLastAdjustTimeWithinRange]" + " start=" + start + " > end=" + end);
      return false;
    }

    long lastTime = getLastAdjustmentTime(watchInfo);

    // A time of 0 means the watch has never been adjusted, so it counts as outside; both bounds
    // are inclusive.
    return ((0 != lastTime) && (start <= lastTime) && (lastTime <= end));
  }

  private boolean isOverCheckCounter(boolean isTest) {
    synchronized (mCheckCounterLock) {
      Context mContext = CasioWatchLibPlugin.getApplicationContext();
      
      long todayUnixTime = CWLPrefs.getLastTimeAdjustmentUnixTime(mContext);
      Calendar checkCalendar = Calendar.getInstance();
      checkCalendar.setTimeInMillis(todayUnixTime);

      Calendar nowCalendar = Calendar.getInstance();
      // Compares the calendar date of the time read from CWLPrefs with today's date in the system
      // time zone.
      int diff_day = (int)diff(checkCalendar, nowCalendar);
      
      Log.d(Log.Tag.OTHER, TAG + " isOverCheckCounter isTest=" + isTest + " mCheckCounter=" + mCheckCounter + " diff=" + diff_day);
            
      // A test call always counts. A call on the same date as the stored time (diff 0) leaves the
      // counter unchanged. A negative diff means the clock is now earlier than the stored time, so
      // counting restarts at 0.
      if (isTest || (diff_day > 0)) {
        mCheckCounter ++;
        
        CWLPrefs.setTimeAdjustmentCount(mContext, mCheckCounter, nowCalendar.getTimeInMillis());
      } else if (diff_day < 0) {
        resetCheckCounter();
      }
      
      // For example, counting up from 0 on eight separate days, the eighth call reaches 8 and
      // returns true; the caller then resets the counter.
      if (mCheckCounter >= CHECK_PERIOD_OF_COUNT) {
        return true;
      }
    }

    return false;
  }

  private void resetAfterNotified() {
    synchronized (mIsAfterNotifiedLock) {
      mIsAfterNotified = false;
    }
  }

  private void setAfterNotified() {
    synchronized (mIsAfterNotifiedLock) {
      mIsAfterNotified = true;
    }
  }

  private void setTimeAdjustmentNotificationEnabled(Map<String, Object> arguments) {
    // Unboxes the Enabled entry; a missing key or a value that is not a Boolean throws.
    boolean enabled = (boolean) arguments.get("Enabled");

    CasioLibPrefs.setTimeAdjustmentNotificationEnabled(Library.getInstance().mService, enabled);

    // Turning notifications off clears both the counter and the flag, so turning them back on
    // starts a fresh period.
    if (!enabled) {
      resetCheckCounter();
      resetAfterNotified();
    }
  }

  public int getCheckCounter() {
    return mCheckCounter;
  }

  /**
   * Re-evaluates every watch on each call and returns the enum constant name, such as SuccessAll.
   */
  public String getLatestResult() {
    return checkAllWatches().toString();
  }

  /**
   * isAfterNotified: returns the flag and clears it
   */
  public boolean isAfterNotified() {
    synchronized (mIsAfterNotifiedLock) {
      boolean result = mIsAfterNotified;
      mIsAfterNotified = false;
      return result;
    }
  }

  public void issueNotifyIfNeeded(boolean isTest) {
    Context mContext = CasioWatchLibPlugin.getApplicationContext();

    // Without a context, or with notifications disabled, nothing is evaluated and the counter
    // keeps its value.
    if (null == mContext) {
      Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] can not get application context");
      return;
    } else if (!CasioLibPrefs.getTimeAdjustmentNotificationEnabled(mContext)) {
      Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] time adjustment notification disabled");
      return;
    }

    TimeAdjustmentStatus status = checkAllWatches();

    Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] status=" + status.toString());

    // With no paired watch there is nothing to report, so counting restarts and the flag is
    // cleared.
    if (status.equals(TimeAdjustmentStatus.NoWatch)) {
      Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] Non Watch");
      resetCheckCounter();
      resetAfterNotified();
    } else {
      Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] before Counter=" + mCheckCounter);
      boolean isOver = isOverCheckCounter(isTest);
      Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] after  isOver=" + isOver + " Counter=" + mCheckCounter);
      
      if (isOver) {
        String notifyTitle;
        String notifyMessage;

        // The counter is reset before the message is chosen, so an Error status still starts a new
        // period, even though nothing is posted and the flag keeps its old value.
        resetCheckCounter();

        notifyTitle = mContext.getString(R.string.cwl_notification_timeAdjustPopTitle);

        if (status.equals(TimeAdjustmentStatus.SuccessAll)) {
          notifyMessage = mContext.getString(R.string.cwl_notification_timeAdjustAllSuccessPopText);
        } else if (status.equals(TimeAdjustmentStatus.FailedOneOrMore)) {
          notifyMessage = mContext.getString(R.string.cwl_notification_timeAdjustFailurePopText);
        } else {
          Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] Unknown status. status = " + status);
          return;
        }

        CasioLibUtil.notifyMessage(mContext, notifyTitle, notifyMessage, 8);
        Log.d(Log.Tag.OTHER, TAG + "[issueNotifyIfNeeded] notifyMessage title=" + notifyTitle + " message=" + notifyMessage);
        // Set only after a message is posted; the channel caller can read it once through
        // IsAfterNotified.
        setAfterNotified();
      } else {
        // Any call that stays below the threshold clears a flag left from an earlier notification.
        resetAfterNotified();
      }
    }
  }

  public void receiveMethod(String method, Object arguments, MethodChannel.Result result) {
    Context mContext = CasioWatchLibPlugin.getApplicationContext();

    // Each channel method name maps onto one operation of this class, and each case answers result
    // exactly once.
    switch (method) {
      case "GetStatus": {
        Log.d(Log.Tag.OTHER, TAG + "[receiveMethod] GetStatus");
        result.success(getLatestResult());
        break;
      }

      case "SetTimeAdjustmentNotificationEnabled": {
        setTimeAdjustmentNotificationEnabled((Map<String, Object>) arguments);
        result.success(null);
        break;
      }
      case "GetTimeAdjustmentNotificationEnabled": {
        result.success(CasioLibPrefs.getTimeAdjustmentNotificationEnabled(mContext));
        break;
      }
      case "IssueNotifyIfNeeded": {
        // Passes isTest as true, so every call from the channel advances the counter whatever the
        // date.
        issueNotifyIfNeeded(true);
        result.success(null);
        break;
      }
      case "IsAfterNotified": {
        result.success(isAfterNotified());
        break;
      }
      case "RestartCheck": {
        Log.d(Log.Tag.OTHER, TAG + "[receiveMethod] RestartCheck");
        resetCheckCounter();
        result.success(null);
        break;
      }
      // Returns the field as it is now, without taking mCheckCounterLock.
      case "GetCount": {
        result.success(getCheckCounter());
        break;
      }

      default: {
        Log.d(Log.Tag.OTHER, TAG + "[receiveMethod] Unknown method received. method name = " + method);
        result.notImplemented();
      }
    }
  }

  public void resetCheckCounter() {
    synchronized (mCheckCounterLock) {
      Context mContext = CasioWatchLibPlugin.getApplicationContext();

      Calendar nowCalendar = Calendar.getInstance();
      mCheckCounter = 0;

      // Saves 0 together with the current time, so the stored count matches the field.
      CWLPrefs.setTimeAdjustmentCount(mContext, mCheckCounter,nowCalendar.getTimeInMillis());
      Log.d(Log.Tag.OTHER, TAG + " resetCheckCounter mCheckCounter=" + mCheckCounter);

    }
  }

  /**
   * resetCounterIfNeeded: resets the counter when exactly one watch is paired
   */
  public void resetCounterIfNeeded() {
    int cnt = 0;
    List<WatchInfo> pairedWatchInfoList = getPairedWatchInfoList();

    for (WatchInfo watchInfo : pairedWatchInfoList) {

      Log.d(Log.Tag.OTHER, TAG + " resetCounterIfNeeded watchInfo.getDeviceName=" + watchInfo.getDeviceName() + 
       " getConnectedTime=" + watchInfo.getConnectedTime() + " isPaired=" + watchInfo.isPaired());

      // Counts only entries whose isPaired is true; with zero such entries, or two or more, the
      // counter is left alone.
      if (watchInfo.isPaired()) {
        cnt ++;
      }
    }
    Log.d(Log.Tag.OTHER, TAG + " resetCounterIfNeeded cnt=" + cnt);
    if (cnt == 1) {
      resetCheckCounter();
    }

  }

}
