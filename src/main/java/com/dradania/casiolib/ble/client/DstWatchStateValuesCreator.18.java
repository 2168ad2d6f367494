package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DstWatchStateValuesCreator
{
  /**
   * Exposes the HT DST flags decoded from the DST Watch State value, plus the entry point for
   * writing values back.
   */
  public abstract static class DstWatchStateValues
  {
    // =================================
    // Constants
    // =================================
    /**
     * Indicates Watch No. for HT.
     */
    protected static final int WATCH_NO_HT = 0;
    /**
     * Indicates Watch No. for WT.
     */
    protected static final int WATCH_NO_WT = 1;

    /**
     * Indicates;
     * DST State (DST Auto Rep) of HT is enabled/disabled.
     * @return  boolean "true" means Auto Rep enabled.
     * @return  boolean "false" means Auto Rep disabled.
     */
    public abstract boolean isDstStateHTAuto();

    /**
     * Indicates;
     * DST (DST On) of HT is enabled/disabled.
     * @return  boolean "true" means DST on.
     * @return  boolean "false" means DST off.
     */
    public abstract boolean isDstStateHTDstOn();

    /**
     * Indicates request Write WFS to update values.
     * @param connectWatchClient
     * @param listener
     */
    public abstract void requestWriteWfs(ConnectWatchClient connectWatchClient, 
        IOnWriteDstWatchStateValuesListener listener);
  }  // end of DstWatchStateValues

  /**
   * Interface.
   * Listener for requesting "Write DST Watch State values".
   */
  public interface IOnWriteDstWatchStateValuesListener
  {
    /**
     * Indicates DST Watch State values are written.
     */
    public void onWriteDstWatchStateValues(int status);
  }

  /**
   * Interface.
   * Listener for requesting "Read DST Watch State values".
   */
  public interface IOnReadDstWatchStateValuesListener {
    /**
     * Indicates;
     * Result of reading DST Watch State values.
     */
    public void onReadDstWatchStateValues(int status);
  }
  
  /**
   * Collects the results of one multiple read request, then calls its listener once, either on
   * success or on the first failure.
   */
  public static final class DstWatchStateValuesReader extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase
  {
    // =================================
    // Members
    // =================================
  
    /**
     * Listener for requesting "Read DST Watch State values".
     */
    private IOnReadDstWatchStateValuesListener mListener = null;

    private byte[] mDstWatchStateValue = null;
    private final List<byte[]> mDstWatchStateValueList;

    private final List<byte[]> mDstSettingValueList;

    private final ConnectWatchClient mConnectWatchClient;
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    public DstWatchStateValuesReader(ConnectWatchClient connectWatchClient)
    {
      mConnectWatchClient = connectWatchClient;
      mWatchFeaturesService = connectWatchClient.getCasioWatchFeaturesService();

      // Copy-on-write lists let callbacks add entries while other code iterates, without
      // ConcurrentModificationException.
      mDstWatchStateValueList = new CopyOnWriteArrayList<byte[]>();
      mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
    }

    /**
     * This returns the live list, not a snapshot. Entries added later are visible to the caller.
     */
    public static List getDstSettingValueList(DstWatchStateValuesReader reader)
    {
      return reader.mDstSettingValueList;
    }

    public static byte[] getDstWatchStateValue(DstWatchStateValuesReader reader)
    {
      return reader.mDstWatchStateValue;
    }

    @Override
    public void onReadDstSetting(int status, byte[] byValueDstSetting)
    {
      Log.d(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader onReadDstSetting()"
          + " status=" + status
          + ", value=" + CasioLibUtil.toHexString(byValueDstSetting));

      if (status == 0)
      {
        // The value is copied so later changes to the caller's buffer do not reach the stored
        // list. A null value is stored as an empty array, so the list never holds null.
        byte[] result = byValueDstSetting == null ? new byte[0] : Arrays.copyOf(byValueDstSetting, byValueDstSetting.length);
        mDstSettingValueList.add(result);
      }

      notifyOnReadIfNeeded(status);
    }

    @Override
    public void onReadDstWatchState(int status, byte[] byValueDstWatchState)
    {
      Log.d(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader onReadDstWatchState()"
          + " status=" + status
          + ", value=" + CasioLibUtil.toHexString(byValueDstWatchState));

      if (status == 0)
      {
        byte[] result = byValueDstWatchState == null ? new byte[0] : Arrays.copyOf(byValueDstWatchState, byValueDstWatchState.length);
        // The latest successful value replaces any earlier one, while the list below keeps every
        // value. Each gets its own copy, so changing one does not change the other.
        mDstWatchStateValue = result;
        mDstWatchStateValueList.add(byValueDstWatchState == null ? new byte[0] : Arrays.copyOf(byValueDstWatchState, byValueDstWatchState.length));
      }

      notifyOnReadIfNeeded(status);
    }

    /**
     * On success this waits until the counts are reached. Any non-zero status detaches and reports
     * that status at once, even if some values were already stored. mListener is never cleared, so
     * a reader serves one request only, and later calls to requestReadWfs get status 6.
     */
    private void notifyOnReadIfNeeded(int status)
    {
      if (status == 0)
      {
        // Success is reported only once at least one DST Watch State result and at least two DST
        // Setting results have arrived, which matches the three entries requested in
        // requestReadWfs. Changing the request's entries means changing these thresholds too, or
        // the listener is never called.
        if (!mDstWatchStateValueList.isEmpty() && mDstSettingValueList.size() >= 2)
        {
          // The reader detaches before notifying, so results that arrive after completion no
          // longer reach this reader or its lists.
          mWatchFeaturesService.removeListener(this);
          mListener.onReadDstWatchStateValues(status);
        }
      }
      else
      {
        mWatchFeaturesService.removeListener(this);
        mListener.onReadDstWatchStateValues(status);
      }
    }

    /**
     * Indicates request Read(Notify) WFS to get data.
     * @param listener
     */
    public void requestReadWfs(IOnReadDstWatchStateValuesListener listener)
    {
      // A second request on the same reader is refused with status 6 and does not disturb the
      // request already running.
      if (mListener != null)
      {
        Log.w(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader already read request.");
        listener.onReadDstWatchStateValues(6);
        return;
      }

      if (mWatchFeaturesService == null)
      {
        Log.w(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader WatchFeaturesService is null.");
        listener.onReadDstWatchStateValues(6);
        return;
      }

      RemoteCasioMultipleAllFeaturesServer multipleAllFeaturesService = mConnectWatchClient.getCasioMultipleAllFeaturesServer();
      if (multipleAllFeaturesService == null)
      {
        Log.w(Log.Tag.BLUETOOTH, "DstWatchSateValuesReader Multiple all features server is null.");
        listener.onReadDstWatchStateValues(6);
        return;
      }

      // The listener is stored and this reader registered before readRequest is sent, so a result
      // delivered right away is not lost, and notifyOnReadIfNeeded always has a listener to call.
      mListener = listener;
      mWatchFeaturesService.addListener(this);

      RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter params = new RemoteCasioMultipleAllFeaturesServer.MultipleRequestParameter()
      .add((byte) 29)
      .add((byte) 30)
      .add((byte) 30);

      multipleAllFeaturesService.readRequest(params);
    }
  }  // end of DstWatchStateValuesReader

  /**
   * Class implementation for DstWatchStateValues on Multiple.
   */
  public static final class DstWatchStateValuesOnMultiple extends DstWatchStateValues
  {

    // =================================
    // Members
    // =================================
  
    private final List<byte[]> mDstSettingValueList;
    private final List<byte[]> mCityNameValueList;
  
    private final List<byte[]> mLocationAndRadioInformationValueList;
  
    private byte[] mSettingForSensorValue = null;
    private byte[] mSettingForUserProfileValue = null;
    private byte[] mTideDataValue = null;

    private final DstWatchStateSettings mSettings;
    private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple> mReadDstSettingsListener;

    // For Multiple.
    private byte[] mDstWatchStateValue = null;
    /**
     * Fixed at construction and never updated when settings are later added or cleared.
     */
    private final int mWtSize;

    // =================================
    // Constructors
    // =================================
    public DstWatchStateValuesOnMultiple(DstWatchStateValuesReader reader,
        DstWatchStateSettings settings, OnReadDstSettingsListenerBase listener, AccessorMarker marker)
    {
      this(reader, settings, listener);
    }

    /**
     * Creates new instance of DstWatchStateValuesOnMultiple
     * from the values read by the reader.
     */
    private DstWatchStateValuesOnMultiple(DstWatchStateValuesReader reader,
        DstWatchStateSettings settings, OnReadDstSettingsListenerBase<DstWatchStateValuesOnMultiple> listener)
    {
      mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
      mCityNameValueList = new CopyOnWriteArrayList<byte[]>();

      mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();

      mSettings = settings;
      mReadDstSettingsListener = listener;

      // The number of DST Setting values read, minus one. For example, two settings give 1. An
      // empty list gives -1.
      mWtSize = DstWatchStateValuesReader.getDstSettingValueList(reader).size() - 1;
      
      // This shares the reader's array reference rather than copying it, so the reader and this
      // instance see the same bytes.
      mDstWatchStateValue = DstWatchStateValuesReader.getDstWatchStateValue(reader);
      // Settings are added in the order the reader received them, so index 0 is the first DST
      // Setting result.
      for (byte[] value : (List<byte[]>) DstWatchStateValuesReader.getDstSettingValueList(reader))
      {
        addDstSettingValue(value);
      }
    }

    // =================================
    // Accessors
    // =================================
    public static List getCityNameValueList(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mCityNameValueList;
    }

    public static List getDstSettingValueList(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mDstSettingValueList;
    }

    public static byte[] getDstWatchStateValue(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mDstWatchStateValue;
    }

    public static List getLocationAndRadioInformationValueList(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mLocationAndRadioInformationValueList;
    }

    public static OnReadDstSettingsListenerBase getReadDstSettingsListener(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mReadDstSettingsListener;
    }

    public static byte[] getSettingForSensorValue(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mSettingForSensorValue;
    }

    public static byte[] getSettingForUserProfileValue(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mSettingForUserProfileValue;
    }

    public static DstWatchStateSettings getSettings(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mSettings;
    }

    public static byte[] getTideDataValue(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mTideDataValue;
    }

    public static int getWtSize(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.mWtSize;
    }

    public static void setSettingForSensorValue(DstWatchStateValuesOnMultiple multiple, byte[] value)
    {
      multiple.mSettingForSensorValue = value;
    }

    public static void setSettingForUserProfileValue(DstWatchStateValuesOnMultiple multiple, byte[] value)
    {
      multiple.mSettingForUserProfileValue = value;
    }

    public static void setTideDataValue(DstWatchStateValuesOnMultiple multiple, byte[] value)
    {
      multiple.mTideDataValue = value;
    }

    public static void accessAddCityNameValue(DstWatchStateValuesOnMultiple multiple, byte[] value)
    {
      multiple.addCityNameValue(value);
    }

    public static void accessAddLocationAndRadioInformationValue(DstWatchStateValuesOnMultiple multiple, byte[] value)
    {
      multiple.addLocationAndRadioInformationValue(value);
    }

    public static void accessClearCityNameValue(DstWatchStateValuesOnMultiple multiple)
    {
      multiple.clearCityNameValue();
    }

    public static void accessClearLocationAndRadioInformationValue(DstWatchStateValuesOnMultiple multiple)
    {
      multiple.clearLocationAndRadioInformationValue();
    }

    public static void accessDump(DstWatchStateValuesOnMultiple multiple)
    {
      multiple.dump();
    }

    public static boolean accessIsDstStateWTDstOn(DstWatchStateValuesOnMultiple multiple)
    {
      return multiple.isDstStateWTDstOn();
    }
  
    // =================================
    // Methods (private)
    // =================================
    private void addCityNameValue(byte[] value)
    {
      mCityNameValueList.add(value);
    }
  
    private void addDstSettingValue(byte[] value)
    {
      mDstSettingValueList.add(value);
    }
    
    private void addLocationAndRadioInformationValue(byte[] value)
    {
      mLocationAndRadioInformationValueList.add(value);
    }

    private void clearCityNameValue()
    {
      mCityNameValueList.clear();
    }
    
    private void clearLocationAndRadioInformationValue()
    {
      mLocationAndRadioInformationValueList.clear();
    }

    private void dump()
    {
      Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for Multiple ---");
      Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValue));
      
      int dstSettingSize = mDstSettingValueList.size();
      for (int i = 0; i < dstSettingSize; i++)
      {
        Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValueList.get(i)));
        // City names are printed only when their count equals the DST Setting count, so the two
        // lists pair by index.
        if (mCityNameValueList.size() == dstSettingSize)
        {
          Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValueList.get(i)));
        }
      }

      int radioInfoSize = mLocationAndRadioInformationValueList.size();
      for (int i = 0; i < radioInfoSize; i++)
      {
        Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValueList.get(i)));
      }

      if (mSettingForSensorValue != null)
        Log.d(Log.Tag.BLUETOOTH, "   Setting for Sensor: " + CasioLibUtil.toHexString(mSettingForSensorValue));

      if (mSettingForUserProfileValue != null)
        Log.d(Log.Tag.BLUETOOTH, "   Setting for User Profile: " + CasioLibUtil.toHexString(mSettingForUserProfileValue));

      if (mTideDataValue != null)
        Log.d(Log.Tag.BLUETOOTH, "   TIDE Data: " + CasioLibUtil.toHexString(mTideDataValue));
    }

    /**
     * Indicates;
     * DST State (DST On) of WT is enabled/disabled.
     * @return  boolean "true" means DST on.
     * @return  boolean "false" means DST off.
     */
    private boolean isDstStateWTDstOn()
    {
      // The WT flag is read at index 3 of the DST Watch State value, where HT uses index 2.
      return DstWatchStateValuesCreator.isDstStateDstOn2(mDstWatchStateValue, 3);
    }


    // (public, abstract override)
    /**
     * Indicates request Write WFS to update values.
     * @param connectWatchClient
     * @param listener
     */
    @Override
    public void requestWriteWfs(ConnectWatchClient connectWatchClient, 
        final IOnWriteDstWatchStateValuesListener listener) 
    {
      // The write starts by reading settings from the watch through the stored listener base,
      // which receives this instance.
      mReadDstSettingsListener.requestReadFromWatch(connectWatchClient, this);
    }

    /**
     * Indicates;
     * DST State (DST Auto Rep) of HT is enabled/disabled.
     * @return  boolean "true" means Auto Rep enabled.
     * @return  boolean "false" means Auto Rep disabled.
     */
    @Override
    public boolean isDstStateHTAuto()
    {
      // The Auto Rep result also depends on mSettings.mUseAutoRep, not only on the stored bytes.
      return DstWatchStateValuesCreator.isDstStateAuto(mDstWatchStateValue, 2, mSettings.mUseAutoRep);
    }

    /**
     * Indicates;
     * DST (DST On) of HT is enabled/disabled.
     * @return  boolean "true" means DST on.
     * @return  boolean "false" means DST off.
     */
    @Override
    public boolean isDstStateHTDstOn()
    {
      return DstWatchStateValuesCreator.isDstStateDstOn2(mDstWatchStateValue, 2);
    }

  }  // end of DstWatchStateValuesOnMultiple

  /**
   * Keeps a list of DST Watch State values, each holding two Watch No. slots, and looks up flags
   * and city numbers by Watch No.
   */
  public static final class DstWatchStateValuesOnQW3599 extends DstWatchStateValues
  {

    /**
     * Indicates Watch No. for HT (three-letter code) on QW-3599.
     */
    protected static final int WATCH_NO_HT_THREE_LETTER_CODE = 6;
    /**
     * Indicates Watch No. for WT1 on QW-3599.
     */
    protected static final int WATCH_NO_WT1 = 1;
    /**
     * Indicates Watch No. for WT1 (three-letter code) on QW-3599.
     */
    protected static final int WATCH_NO_WT1_THREE_LETTER_CODE = 7;

    // =================================
    // Members
    // =================================
  
    private final List<byte[]> mDstWatchStateValueList;
    private final List<byte[]> mDstSettingValueList;
    private final List<byte[]> mCityNameValueList;
  
    private final List<byte[]> mLocationAndRadioInformationValueList;
  
    private final DstWatchStateSettings mSettings;
    private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599> mReadDstSettingsListener;
    
    // =================================
    // Constructors
    // =================================

    public DstWatchStateValuesOnQW3599(byte[] byDstWatchStateValue,
        DstWatchStateSettings settings, OnReadDstSettingsListenerBase listener, AccessorMarker marker)
    {
      this(byDstWatchStateValue, settings, listener);
    }

    /**
     * Creates new instance of DstWatchStateValues
     * for QW-3599 BLE.
     */
    private DstWatchStateValuesOnQW3599(byte[] byDstWatchStateValue,
        DstWatchStateSettings settings, OnReadDstSettingsListenerBase<DstWatchStateValuesOnQW3599> listener)
    {
      mDstWatchStateValueList = new CopyOnWriteArrayList<byte[]>();
      // The list starts with exactly the value passed in, before any further values are added.
      mDstWatchStateValueList.add(byDstWatchStateValue);

      mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
      mCityNameValueList = new CopyOnWriteArrayList<byte[]>();

      mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();

      mSettings = settings;
      mReadDstSettingsListener = listener;
    }

    // =================================
    // Accessors
    // =================================
    public static List getCityNameValueList(DstWatchStateValuesOnQW3599 qw)
    {
      return qw.mCityNameValueList;
    }

    public static List getDstSettingValueList(DstWatchStateValuesOnQW3599 qw)
    {
      return qw.mDstSettingValueList;
    }

    public static List getDstWatchStateValueList(DstWatchStateValuesOnQW3599 qw)
    {
      return qw.mDstWatchStateValueList;
    }

    public static List getLocationAndRadioInformationValueList(DstWatchStateValuesOnQW3599 qw)
    {
      return qw.mLocationAndRadioInformationValueList;
    }

    public static OnReadDstSettingsListenerBase getReadDstSettingsListener(DstWatchStateValuesOnQW3599 qw)
    {
      return qw.mReadDstSettingsListener;
    }

    public static DstWatchStateSettings getSettings(DstWatchStateValuesOnQW3599 qw)
    {
      return qw.mSettings;
    }

    public static void accessAddCityNameValue(DstWatchStateValuesOnQW3599 qw, byte[] value)
    {
      qw.addCityNameValue(value);
    }

    public static void accessAddDstSettingValue(DstWatchStateValuesOnQW3599 qw, byte[] value)
    {
      qw.addDstSettingValue(value);
    }

    public static void accessAddDstWatchStateValue(DstWatchStateValuesOnQW3599 qw, byte[] value)
    {
      qw.addDstWatchStateValue(value);
    }

    public static void accessAddLocationAndRadioInformationValue(DstWatchStateValuesOnQW3599 qw, byte[] value)
    {
      qw.addLocationAndRadioInformationValue(value);
    }

    public static void accessClearCityNameValue(DstWatchStateValuesOnQW3599 qw)
    {
      qw.clearCityNameValue();
    }

    public static void accessClearDstSettingValue(DstWatchStateValuesOnQW3599 qw)
    {
      qw.clearDstSettingValue();
    }

    public static void accessClearDstWatchStateValue(DstWatchStateValuesOnQW3599 qw)
    {
      qw.clearDstWatchStateValue();
    }

    public static void accessClearLocationAndRadioInformationValue(DstWatchStateValuesOnQW3599 qw)
    {
      qw.clearLocationAndRadioInformationValue();
    }

    public static void accessDump(DstWatchStateValuesOnQW3599 qw)
    {
      qw.dump();
    }

    public static byte accessGetNextWatchNoFromListSize(DstWatchStateValuesOnQW3599 qw, int dstStateValueListSize)
    {
      return qw.getNextWatchNoFromListSize(dstStateValueListSize);
    }

    // =================================
    // Methods (private, internal)
    // =================================

    /**
     * Gets the next Watch No. from current list size.
     * @return the Watch No. (HT or WT1), or -1 if out of range.
     */
    private byte getNextWatchNoFromListSize(int dstStateValueListSize)
    {
      // Only sizes from WATCH_NO_HT to WATCH_NO_WT1 map to a Watch No. Size 0 gives 0 (HT) and 1
      // gives 1 (WT1). A size of 2 or more, or a negative size, gives -1. The three-letter-code
      // numbers 6 and 7 are never returned here.
      if ((dstStateValueListSize >= WATCH_NO_HT) && (dstStateValueListSize <= WATCH_NO_WT1))
      {
        return (byte) dstStateValueListSize;
      }
      else
      {
        return (byte) -1;
      }
    }

    /**
     * Indicates;
     * DST State (DST On) of specified watch is enabled/disabled.
     * @return  boolean "true" means DST on.
     * @return  boolean "false" means DST off.
     */
    public boolean isDstStateDstOn(int watchNo)
    {
      // Each DST Watch State value carries two Watch No. slots. Slot 0 pairs with DST flag index 2
      // and slot 1 with index 3. The first value in list order whose slot matches decides the
      // result. If no slot matches, the result is false.
      for (byte[] mDstWatchStateValue : mDstWatchStateValueList)
      {
        if (readDstWatchStateWatchNo(mDstWatchStateValue, 0) == watchNo)
        {
          return isDstStateDstOn2(mDstWatchStateValue, 2);
        }
        if (readDstWatchStateWatchNo(mDstWatchStateValue, 1) == watchNo)
        {
          return isDstStateDstOn2(mDstWatchStateValue, 3);
        }
      }
      return false;
    }

    /**
     * Gets the CityNo value of specified watch.
     * @param watchNo
     * @return city no, or -1 if not found.
     */
    public int getCityNo(int watchNo)
    {
      // Slot 0 pairs with city index 4 and slot 1 with city index 6. The first match in list order
      // wins, and -1 means no slot holds the watch.
      for (byte[] mDstWatchStateValue : mDstWatchStateValueList)
      {
        if (readDstWatchStateWatchNo(mDstWatchStateValue, 0) == watchNo)
        {
          return readDstWatchStateCityNo(mDstWatchStateValue, 4);
        }
        if (readDstWatchStateWatchNo(mDstWatchStateValue, 1) == watchNo)
        {
          return readDstWatchStateCityNo(mDstWatchStateValue, 6);
        }
      }
      return -1;
    }

    // =================================
    // Methods (private)
    // =================================
    private void addCityNameValue(byte[] value)
    {
      mCityNameValueList.add(value);
    }
  
    private void addDstSettingValue(byte[] value)
    {
      mDstSettingValueList.add(value);
    }

    private void addDstWatchStateValue(byte[] value)
    {
      mDstWatchStateValueList.add(value);
    }
    
    private void addLocationAndRadioInformationValue(byte[] value)
    {
      mLocationAndRadioInformationValueList.add(value);
    }

    private void clearCityNameValue()
    {
      mCityNameValueList.clear();
    }
    
    private void clearDstSettingValue()
    {
      mDstSettingValueList.clear();
    }

    private void clearDstWatchStateValue()
    {
      mDstWatchStateValueList.clear();
    }

    private void clearLocationAndRadioInformationValue()
    {
      mLocationAndRadioInformationValueList.clear();
    }

    private void dump()
    {
      Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for QW-3599 ---");
      for (byte[] mDstWatchStateValue : mDstWatchStateValueList)
      {
        Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHexString(mDstWatchStateValue));
      }
      for (byte[] mDstSettingValue : mDstSettingValueList)
      {
        Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHexString(mDstSettingValue));
      }
      for (byte[] mLocationAndRadioInformationValue : mLocationAndRadioInformationValueList)
      {
        Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHexString(mLocationAndRadioInformationValue));
      }
      for (byte[] mCityNameValue : mCityNameValueList)
      {
        Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHexString(mCityNameValue));
      }
    }

    /**
     * Indicates;
     * DST State (DST Auto Rep) of HT is enabled/disabled.
     * @return  boolean "true" means Auto Rep enabled.
     * @return  boolean "false" means Auto Rep disabled.
     */
    @Override
    public boolean isDstStateHTAuto()
    {
      // Only slot 0 is checked for HT, so an HT entry held in slot 1 is not seen here and the
      // default applies.
      for (byte[] mDstWatchStateValue : mDstWatchStateValueList)
      {
        if (readDstWatchStateWatchNo(mDstWatchStateValue, 0) == WATCH_NO_HT)
        {
          return isDstStateAuto(mDstWatchStateValue, 2, mSettings.mUseAutoRep);
        }
      }
      // Auto Rep counts as enabled when no value carries HT in slot 0.
      return true;  // default when HT is not found
    }

    /**
     * Indicates;
     * DST (DST On) of HT is enabled/disabled.
     * @return  boolean "true" means DST on.
     * @return  boolean "false" means DST off.
     */
    @Override
    public boolean isDstStateHTDstOn()
    {
      return isDstStateDstOn(WATCH_NO_HT);
    }

    /**
     * Indicates request Write WFS to update values.
     * @param connectWatchClient
     * @param listener
     */
    @Override
    public void requestWriteWfs(final ConnectWatchClient connectWatchClient, 
        final IOnWriteDstWatchStateValuesListener listener)
    {
      final String methodName = "DstWatchStateValuesOnQW3599.requestWriteWfs()";
      Log.d(Log.Tag.BLUETOOTH, methodName);

      final RemoteCasioWatchFeaturesService watchFeaturesService
      = connectWatchClient.getCasioWatchFeaturesService();
      if (watchFeaturesService == null)
      {
        Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
        // Status 6 is the same value the reader uses to refuse a request.
        listener.onWriteDstWatchStateValues(6);
        return;
      }
    
      // This one-shot listener removes itself on the first DST Watch State result. Only an empty
      // or null value ends the write here, passing the status through to the listener. Any other
      // value continues by reading settings, and the write listener is not called from this point.
      watchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase()
      {
        @Override
        public void onReadDstWatchState(int status, byte[] byValueDstWatchState)
        {
          watchFeaturesService.removeListener(this);
          byte[] result = (byValueDstWatchState == null) ? new byte[0] : Arrays.copyOf(byValueDstWatchState, byValueDstWatchState.length);
          Log.d(Log.Tag.BLUETOOTH, methodName + "::onReadDstWatchState(status=" + status
              + ", byValueDstWatchState=" + CasioLibUtil.toHexString(result)
          + ")");
          if (result.length == 0)
          {
            listener.onWriteDstWatchStateValues(status);
            return;
          }
          mReadDstSettingsListener.requestReadFromWatch(connectWatchClient, DstWatchStateValuesOnQW3599.this);
        }
      });
      // The read is issued only after the listener is added, so its response cannot arrive
      // unobserved.
      watchFeaturesService.readCasioDstWatchState();
    }

  }  // end of DstWatchStateValuesOnQW3599
}
