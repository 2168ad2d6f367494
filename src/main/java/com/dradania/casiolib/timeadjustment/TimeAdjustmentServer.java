/*
 * Watches the device clock for a daylight-saving switch or a time zone change and writes the
 * current time to the watch when either one happens. onFinishedConfiguration registers two
 * receivers. One runs on each minute tick, recomputes inDaylightTime and compares the result with
 * its previous value. The other runs on time zone broadcasts and compares zone IDs. On a change,
 * either receiver calls sendTimeData, which first unregisters both receivers through close and
 * then writes command 0 through the connection's current-time service. close and the receivers
 * share the two receiver fields, where null means not registered.
 */
package com.dradania.casiolib.timeadjustment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator;
import com.dradania.casiolib.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.TimeZone;

public class TimeAdjustmentServer implements ICasioLibServer {

  private final Context mContext;
  private final ConnectWatchClient mConnectWatchClient;
  private final CasioLibUtil.DeviceType mDeviceType;
  /**
   * Non-null only while registered with mContext; close relies on this to unregister each receiver
   * at most once.
   */
  private BroadcastReceiver mDSTBroadcastReceiver = null;
  private BroadcastReceiver mTimeZoneBroadcastReceiver = null;

  // Constructor
  public TimeAdjustmentServer(
      Context context, ConnectWatchClient connectWatchClient) {
    mContext = context;
    mConnectWatchClient = connectWatchClient;
    mDeviceType = connectWatchClient.getDeviceType();
  }

  /**
   * Looks up the city for TimeCorrectInfo's default zone. For city number 65533 it asks the zone
   * itself at TimeCorrectInfo's current date. Otherwise it uses the city's summer-time rule for
   * this device type.
   */
  private boolean inDaylightTime() {
    final TimeZone deviceTimeZone = TimeCorrectInfo.getInstance().getDefaultTimeZone();

    final CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(deviceTimeZone);
    final boolean inDaylightTime;
    // city number 65533: fall back to the time zone's own DST rule
    if (cityInfo.getCityNo() == 65533) {
      inDaylightTime =
          TimeCorrectInfo.getInstance().getDefaultTimeZone()
              .inDaylightTime(TimeCorrectInfo.getInstance().currentDate());
    } else {
      inDaylightTime = cityInfo.isSummerTime(mDeviceType);
    }

    return inDaylightTime;
  }

  /**
   * Unregisters both receivers before writing, so no further change is reported until
   * onFinishedConfiguration registers them again. If the service is null, nothing is written and
   * the receivers still stay unregistered.
   */
  private void sendTimeData(byte cmd) {
    Log.d(Log.Tag.USER, "sendTimeData : " + cmd);

    close();

    final RemoteCasioCurrentTimeService currentTimeService =
        mConnectWatchClient.getCasioCurrentTimeService();

    if (currentTimeService != null) {
        currentTimeService.writeCurrentTime(cmd, 1);
    }
  }

  /*
   * Worker
   */

  public class DSTBroadcastReceiver extends BroadcastReceiver {
    /**
     * Captured when the receiver is constructed during onFinishedConfiguration, so the first tick
     * compares against the state at registration time.
     */
    private boolean mIsDaylightTime = inDaylightTime(); // init.

    @Override
    public void onReceive(Context context, Intent intent) {
      final boolean prev = mIsDaylightTime;
      mIsDaylightTime = inDaylightTime(); // update.

      Log.d(Log.Tag.OTHER, "update inDaylightTime. before=" + prev + ", after=" + mIsDaylightTime);
      // A flip in either direction sends. For example, before=false and after=true sends; false
      // and false does not.
      if (prev != mIsDaylightTime) {
        sendTimeData((byte) 0);
      }
    }
  }

  public class TimeZoneBroadcastReceiver extends BroadcastReceiver {
    /**
     * Initial zone read at construction, which is the baseline for the first time zone broadcast.
     */
    private TimeZone mTimeZone = TimeCorrectInfo.getDeviceTimeZone(); // init.

    @Override
    public void onReceive(Context context, Intent intent) {
      final TimeZone prev = mTimeZone;
      mTimeZone = TimeCorrectInfo.getDeviceTimeZone(); // update.

      // If either zone is null nothing is compared or sent, but mTimeZone has already been
      // updated, so the next broadcast compares against the new value.
      if (prev != null && mTimeZone != null) {
        final String prevId = prev.getID();
        final String currentId = mTimeZone.getID();
        Log.d(Log.Tag.OTHER, "update TimeZone. before=" + prevId + ", after=" + currentId);

        // Compares IDs rather than TimeZone objects, so a re-read of the same zone ID does not
        // trigger a send.
        if (!prevId.equals(currentId)) {
          sendTimeData((byte) 0);
        }
      }
    }
  }

  /*
   * ICasioLibServer
   */

  @Override
  public void close() {
    // unregister for DST update
    if (mDSTBroadcastReceiver != null) { // already registered
      // Clearing the field after unregistering makes a second close skip this receiver.
      mContext.unregisterReceiver(mDSTBroadcastReceiver);
      mDSTBroadcastReceiver = null;
    }

    // unregister for TimeZone update
    if (mTimeZoneBroadcastReceiver != null) { // already registered
      mContext.unregisterReceiver(mTimeZoneBroadcastReceiver);
      mTimeZoneBroadcastReceiver = null;
    }
  }

  @Override
  public void onFinishedConfiguration(
      ConnectWatchClient.ConnectType connectType, int subscribedMask) {
    // register for DST update
    final IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
    // ACTION_TIME_TICK is broadcast once a minute, so daylight-saving state is effectively polled
    // every minute.
    mDSTBroadcastReceiver = new DSTBroadcastReceiver();
    ContextCompat.registerReceiver(mContext, mDSTBroadcastReceiver, filter, 2);

    // register for TimeZone update
    final IntentFilter timeZoneFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
    mTimeZoneBroadcastReceiver = new TimeZoneBroadcastReceiver();
    ContextCompat.registerReceiver(mContext, mTimeZoneBroadcastReceiver, timeZoneFilter, 2);
  }
}
