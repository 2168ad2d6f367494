package com.dradania.casiolib.ble.client;

import android.content.Context;
import android.location.Location;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Builds and decodes the DST watch-state records exchanged with the watch. Each record carries two
 * watch numbers, two DST state bytes and city numbers at fixed byte positions.
 */
public class DstWatchStateValuesCreator {
    public interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        void onCreate(byte[] value);
    }

    /**
     * Watch number 0 is home time and 1 is the first world time. Callers add 2 or 4 to reach the
     * records holding WT2/WT3 and WT4/WT5.
     */
    public abstract static class DstWatchStateValues {
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT = 1;

        public abstract boolean isDstStateHTDstOn();
        public abstract boolean isDstStateHTAuto();
        public abstract void requestWriteWfs(ConnectWatchClient connectWatchClient, IOnWriteDstWatchStateValuesListener listener);
    }

    /**
     * Returns null when the read value is shorter than 8 bytes. All five world-time CityInfo
     * arguments are dereferenced inside the callbacks, so none may be null. The callbacks run
     * later, when the listener is driven; nothing is sent here.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnWT5City(GattClientService aService, ConnectWatchClient aConnectWatchClient, byte[] value, CityInfo aWTCityInfo1,
            boolean aDstOn1, boolean aAuto1, CityInfo aWTCityInfo2,  boolean aDstOn2, boolean aAuto2, CityInfo aWTCityInfo3, boolean aDstOn3, boolean aAuto3,
            CityInfo aWTCityInfo4,  boolean aDstOn4, boolean aAuto4, CityInfo aWTCityInfo5, boolean aDstOn5, boolean aAuto5) {
        CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetWTOnWT5City value:" + CasioLibUtil.toHexString(value) + ", deviceType=" + deviceType);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo1=" + aWTCityInfo1 + ", DstOn1="+aDstOn1+", auto1="+aAuto1+
                ", cityInfo2="+aWTCityInfo2 + ", DstOn2="+aDstOn2+", auto2="+aAuto2);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo3="+aWTCityInfo3+ ", DstOn3="+aDstOn3+", auto3="+aAuto3+
                ", cityInfo4=" + aWTCityInfo4 + ", DstOn4="+aDstOn4+", auto4="+aAuto4);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo5=" + aWTCityInfo5 + ", DstOn5="+aDstOn5+", auto5="+aAuto5);
        if (value == null || value.length < 8) {
            // The value needs at least 8 bytes.
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(deviceType);

        DstWatchStateValuesOnWT5City datWatchStateValues = new DstWatchStateValuesOnWT5City(
                value, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>(null) {
            // Set by onReadDstWatchStateAndRadioInformation and read by the other two callbacks.
            // Those callbacks fall back to empty output while it is still null, so the watch-state
            // callback has to run first.
            private CityInfo mHtCityInfo = null;

            @Override
            public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City outValues, List<byte[]> outDstSettingsValues, List<byte[]> outLocationAndRadioValues) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() before dump");
                DstWatchStateValuesOnWT5City.dump(outValues);

                DstWatchStateValuesOnWT5City.clearDstWatchStateValues(outValues);
                // Assumes at least three records: HT+WT1, WT2+WT3 and WT4+WT5. get() throws on a
                // shorter list.
                byte[] DSTWFS1_HT = outDstSettingsValues.get(0); // HT and WT1 info.
                // Home time keeps the city number and DST flags already in the record. Only the
                // world-time slot is replaced with the caller's values.
                updateDstWatchStateValue(DSTWFS1_HT, 0,
                        readDstWatchStateCityNo(DSTWFS1_HT, 4), // City[0] is home time.
                        isDstStateDstOn2(DSTWFS1_HT, 2),
                        isDstStateAuto(DSTWFS1_HT, 2, settings.mUseAutoRep), 1, // City[1] is world time.
                        aWTCityInfo1.getCityNo(), aDstOn1, aAuto1);
                DstWatchStateValuesOnWT5City.addDstWatchStateValue(outValues, DSTWFS1_HT);

                // The home city is looked up again after the record has been rewritten. Position 4
                // still holds the home-time city, because slot 0 was written back with the number
                // read from it.
                mHtCityInfo = findCityInfo(readDstWatchStateCityNo(DSTWFS1_HT, 4));
                CityInfo updatedCityInfo = updateCityInfoWithExtra(aConnectWatchClient.getRemoteValueCache(), mHtCityInfo, 0, mHtCityInfo.getCityNo());
                mHtCityInfo = updatedCityInfo;

                byte[] DSTWFS2_WT1 = outDstSettingsValues.get(1); // WT2 and WT3 info.
                updateDstWatchStateValue(DSTWFS2_WT1, 2,
                        aWTCityInfo2.getCityNo(), aDstOn2, aAuto2, 3,
                        aWTCityInfo3.getCityNo(), aDstOn3, aAuto3);
                DstWatchStateValuesOnWT5City.addDstWatchStateValue(outValues, DSTWFS2_WT1);

                byte[] DSTWFS3_WT3 = outDstSettingsValues.get(2); // WT4 and WT5 info.
                updateDstWatchStateValue(DSTWFS3_WT3, 4,
                        aWTCityInfo4.getCityNo(), aDstOn4, aAuto4, 5,
                        aWTCityInfo5.getCityNo(), aDstOn5, aAuto5);
                DstWatchStateValuesOnWT5City.addDstWatchStateValue(outValues, DSTWFS3_WT3);

                Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() after dump");
                DstWatchStateValuesOnWT5City.dump(outValues);
            }

            @Override
            public void onReadDstSettings(DstWatchStateValuesOnWT5City outValues, List<byte[]> outDstSettingsValues, Runnable aFinishCallback) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() before dump");
                DstWatchStateValuesOnWT5City.dump(outValues);

                DstWatchStateValuesOnWT5City.clearDstSettingsValues(outValues);

                // Needs the home city plus six settings records, one each for HT and WT1–WT5.
                // Otherwise the settings list stays cleared. aFinishCallback must run on every
                // path or the caller never continues.
                if (mHtCityInfo == null || outDstSettingsValues.size() < 6) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                    DstWatchStateValuesOnWT5City.dump(outValues);
                    aFinishCallback.run();
                    return;
                }

                // Only home time is built from the bytes read from the watch. The world times are
                // built purely from the CityInfo passed in.
                DstWatchStateValuesOnWT5City.addDstSettingsValue(outValues, createDstSettingWithBytes(0, mHtCityInfo, outDstSettingsValues.get(0)));
                DstWatchStateValuesOnWT5City.addDstSettingsValue(outValues, createDstSetting(1, aWTCityInfo1));
                DstWatchStateValuesOnWT5City.addDstSettingsValue(outValues, createDstSetting(2, aWTCityInfo2));
                DstWatchStateValuesOnWT5City.addDstSettingsValue(outValues, createDstSetting(3, aWTCityInfo3));
                DstWatchStateValuesOnWT5City.addDstSettingsValue(outValues, createDstSetting(4, aWTCityInfo4));
                DstWatchStateValuesOnWT5City.addDstSettingsValue(outValues, createDstSetting(5, aWTCityInfo5));

                if (!settings.mSetLocationAndRadioInformation) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                    DstWatchStateValuesOnWT5City.dump(outValues);
                    aFinishCallback.run();
                    return;
                }

                // Cleared only on this path. When the device does not take location data, existing
                // location values are left as they were.
                DstWatchStateValuesOnWT5City.clearLocationAndRadioInformationValues(outValues);

                // The home-time location value may arrive asynchronously. The world-time values
                // and aFinishCallback therefore run inside onCreate, never before it.
                DstWatchStateValuesCreator.createHomeTimeLocationValue(aService, aConnectWatchClient, 0, mHtCityInfo, settings.mSetLocationAndRadioInformationOnHighAccuracy, deviceType,
                        new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                            @Override
                            public void onCreate(byte[] HTLrMuV) {
                                byte[] WT1LrMuV = createWorldTimeLocationAndRadioInformationValue(1, aWTCityInfo1, aWTCityInfo1.getLatitude(), aWTCityInfo1.getLongitude(), deviceType);
                                byte[] WT2LrMuV = createWorldTimeLocationAndRadioInformationValue(2, aWTCityInfo2, aWTCityInfo2.getLatitude(), aWTCityInfo2.getLongitude(), deviceType);
                                byte[] WT3LrMuV = createWorldTimeLocationAndRadioInformationValue(3, aWTCityInfo3, aWTCityInfo3.getLatitude(), aWTCityInfo3.getLongitude(), deviceType);
                                byte[] WT4LrMuV = createWorldTimeLocationAndRadioInformationValue(4, aWTCityInfo4, aWTCityInfo4.getLatitude(), aWTCityInfo4.getLongitude(), deviceType);
                                byte[] WT5LrMuV = createWorldTimeLocationAndRadioInformationValue(5, aWTCityInfo5, aWTCityInfo5.getLatitude(), aWTCityInfo5.getLongitude(), deviceType);

                                // Added in watch-number order, HT then WT1 to WT5. The list
                                // position matches the number encoded in each value.
                                DstWatchStateValuesOnWT5City.addLocationAndRadioInformationValue(outValues, HTLrMuV);
                                DstWatchStateValuesOnWT5City.addLocationAndRadioInformationValue(outValues, WT1LrMuV);
                                DstWatchStateValuesOnWT5City.addLocationAndRadioInformationValue(outValues, WT2LrMuV);
                                DstWatchStateValuesOnWT5City.addLocationAndRadioInformationValue(outValues, WT3LrMuV);
                                DstWatchStateValuesOnWT5City.addLocationAndRadioInformationValue(outValues, WT4LrMuV);
                                DstWatchStateValuesOnWT5City.addLocationAndRadioInformationValue(outValues, WT5LrMuV);

                                Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                                DstWatchStateValuesOnWT5City.dump(outValues);
                                aFinishCallback.run();
                            }
                        });
            }

            @Override
            public void onReadCityName(DstWatchStateValuesOnWT5City outValues, List<byte[]> outCityNameValues) {
                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() before dump");
                DstWatchStateValuesOnWT5City.dump(outValues);

                DstWatchStateValuesOnWT5City.clearCityNameValues(outValues);

                // Unlike onReadDstSettings, this callback has no completion callback to run on the
                // early return.
                if (mHtCityInfo == null || outCityNameValues.size() < 6) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadCityName() after dump");
                    DstWatchStateValuesOnWT5City.dump(outValues);
                    return;
                }

                // The DST flags come from outValues, which onReadDstWatchStateAndRadioInformation
                // has already rewritten. That callback must therefore precede this one. Only home
                // time reuses the name bytes read from the watch; world times pass null.
                DstWatchStateValuesOnWT5City.addCityNameValue(outValues, createCityNameWithBytes(0, mHtCityInfo, outCityNameValues.get(0), outValues.isDstStateHTDstOn(), deviceType));
                DstWatchStateValuesOnWT5City.addCityNameValue(outValues, createCityNameWithBytes(1, aWTCityInfo1, null, outValues.isDstStateDstOn(1), deviceType));
                DstWatchStateValuesOnWT5City.addCityNameValue(outValues, createCityNameWithBytes(2, aWTCityInfo2, null, outValues.isDstStateDstOn(2), deviceType));
                DstWatchStateValuesOnWT5City.addCityNameValue(outValues, createCityNameWithBytes(3, aWTCityInfo3, null, outValues.isDstStateDstOn(3), deviceType));
                DstWatchStateValuesOnWT5City.addCityNameValue(outValues, createCityNameWithBytes(4, aWTCityInfo4, null, outValues.isDstStateDstOn(4), deviceType));
                DstWatchStateValuesOnWT5City.addCityNameValue(outValues, createCityNameWithBytes(5, aWTCityInfo5, null, outValues.isDstStateDstOn(5), deviceType));

                Log.d(Log.Tag.BLUETOOTH, "onReadCityName() after dump");
                DstWatchStateValuesOnWT5City.dump(outValues);
            }

            // Record layout, matching the readers below: bytes 0–1 hold the two watch numbers and
            // bytes 2–3 their DST state bytes. Bytes 4–5 and 6–7 hold the two city numbers, and
            // bytes 8–13 are the unused city slots. The buffer must therefore be at least 14
            // bytes. The int named as an offset is stored as the watch number, e.g. 2 and 3 for
            // the WT2/WT3 record.
            private void updateDstWatchStateValue(byte[] outDstSettingsValueToWrite, int dstSettings1DstStateOffset,
                                                  int newCityNo1, boolean newDstOn1, boolean newAuto1, int dstSettings2DstStateOffset,
                                                  int newCityNo2, boolean newDstOn2, boolean newAuto2) {
                // Incoming city numbers are converted before they are written into the record.
                int newAndroidCityNo1 = CityInfo.getAndroidCityNoFromIOS(newCityNo1);
                int newAndroidCityNo2 = CityInfo.getAndroidCityNoFromIOS(newCityNo2);

                // Update CityNo1 and CityNo2. CityNo3-5 is 0xFFFF.
                writeDstWatchStateWatchNo(outDstSettingsValueToWrite, 0, dstSettings1DstStateOffset);
                writeDstWatchStateWatchNo(outDstSettingsValueToWrite, 1, dstSettings2DstStateOffset);
                writeDstWatchStateDstState(outDstSettingsValueToWrite, 2, newAndroidCityNo1, settings.mUseAutoRep, newDstOn1, newAuto1);
                writeDstWatchStateDstState(outDstSettingsValueToWrite, 3, newAndroidCityNo2, settings.mUseAutoRep, newDstOn2, newAuto2);
                writeDstWatchStateCityNo(outDstSettingsValueToWrite, 4, newAndroidCityNo1);
                writeDstWatchStateCityNo(outDstSettingsValueToWrite, 6, newAndroidCityNo2);
                writeDstWatchStateCityNo(outDstSettingsValueToWrite, 8, 65535);
                writeDstWatchStateCityNo(outDstSettingsValueToWrite, 10, 65535);
                writeDstWatchStateCityNo(outDstSettingsValueToWrite, 12, 65535);
                // Runs after every field is written, so it sees the final record.
                updateDstState(outDstSettingsValueToWrite, settings.mUseAutoRep);
            }
        }, null);
        return datWatchStateValues;
    }

    private static int getDstWatchStateWatchNo(byte[] data, int offset) {
        // Masks to an unsigned value, so a byte 0xFF reads as 255 rather than -1.
        return (data[offset] & 0xFF);
    }

    public static DSTCityInfo getHTDSTCityInfoOn5427(RemoteValueCache cache, boolean useAuto) {
        byte[] value = getDstWatchStateValue(cache);
        if (value == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getHTDSTCityInfoOn5427() value=" + CasioLibUtil.toHexString(value));

        final int DSTWS_WATCH_NO_OFFSET = 0;
        final int DSTWS_DSTSTATE_OFFSET = 2;
        final int DSTWS_CITY_NO_HT_LOW_OFFSET = 4;
        final int DSTWS_CITY_NO_HT_HIGH_OFFSET = 6;

        int watchNo   = getDstWatchStateWatchNo(value, DSTWS_WATCH_NO_OFFSET);
        boolean auto  = isDstWatchStateDstStateAuto(value, DSTWS_DSTSTATE_OFFSET, useAuto);
        boolean dst   = isDstWatchStateDstStateDstOn(value, DSTWS_DSTSTATE_OFFSET);
        // On this layout the home city sits at bytes 4–5 for watch numbers up to 40 and at bytes
        // 6–7 above that.
        int cityNo    = getDstWatchStateCityNo(value, watchNo <= 40 ? DSTWS_CITY_NO_HT_LOW_OFFSET : DSTWS_CITY_NO_HT_HIGH_OFFSET);
        CityInfo info = getCityInfo(cityNo);

        info = updateCityInfoOnExtraData(cache, info, watchNo, cityNo);

        return new DSTCityInfo(info, auto, dst);
    }

    public static DSTCityInfo getHTDSTCityInfoOn5429(RemoteValueCache cache, boolean useAuto) {
        byte[] value = getDstWatchStateValue(cache, DstWatchStateValues.WATCH_NO_HT);
        if (value == null) {
            return null;
        }

        Log.d(Log.Tag.OTHER, "getHTDSTCityInfoOn5429() value=" + CasioLibUtil.toHexString(value));

        final int DSTWS_WATCH_NO_OFFSET = 0;
        final int DSTWS_DSTSTATE_OFFSET = 2;
        final int DSTWS_CITY_NO_OFFSET  = 4;

        int watchNo   = getDstWatchStateWatchNo(value, DSTWS_WATCH_NO_OFFSET);
        boolean auto  = isDstWatchStateDstStateAuto(value, DSTWS_DSTSTATE_OFFSET, useAuto);
        boolean dst   = isDstWatchStateDstStateDstOn(value, DSTWS_DSTSTATE_OFFSET);
        // Unlike the 5427 layout, the home city is always at bytes 4–5.
        int cityNo    = getDstWatchStateCityNo(value, DSTWS_CITY_NO_OFFSET);
        CityInfo info = getCityInfo(cityNo);
        info = updateCityInfoOnExtraData(cache, info, watchNo, cityNo);
        return new DSTCityInfo(info, auto, dst);
    }

    public static DSTCityInfo getWTDSTCityInfo5City(int index, RemoteValueCache cache, boolean useAuto) {
        byte[] value;
        // Indices 0–5 map in pairs onto the three records. Any other index returns null.
        switch (index) {
            case 0:
            case 1:
                value = getDstWatchStateValue(cache, DstWatchStateValues.WATCH_NO_HT);
                break;
            case 2:
            case 3:
                value = getDstWatchStateValue(cache, DstWatchStateValues.WATCH_NO_HT+2);
                break;
            case 4:
            case 5:
                value = getDstWatchStateValue(cache, DstWatchStateValues.WATCH_NO_HT+4);
                break;
            default:
                return null;
        }
        if (value == null) {
            return null;
        }

        Log.d(Log.Tag.OTHER, "getWTDSTCityInfo5City() cityNum=" + index + ", value=" + CasioLibUtil.toHexString(value));

        final int WATCH_NO_0_OFFSET = 0;
        final int WATCH_NO_1_OFFSET = 1;
        final int DSTSTATE_0_OFFSET = 2;
        final int DSTSTATE_1_OFFSET = 3;
        final int CITY_NO_0_OFFSET = 4;
        final int CITY_NO_1_OFFSET = 6;

        // If index is 0 or 1, WN=HT(watchNo=0), WT1(watchNo=1)
        // If index is 2 or 3, WN=WT2(watchNo=2), WT3(watchNo=3)
        // If index is 4 or 5, WN=WT4(watchNo=4), WT5(watchNo=5)
        boolean firstIndex = (index == 0 || index == 2 || index == 4);

        int watchNo   = getDstWatchStateWatchNo(value, firstIndex ? WATCH_NO_0_OFFSET : WATCH_NO_1_OFFSET);
        boolean auto  = isDstWatchStateDstStateAuto(value, firstIndex ? DSTSTATE_0_OFFSET : DSTSTATE_1_OFFSET, useAuto);
        boolean dst   = isDstWatchStateDstStateDstOn(value, firstIndex ? DSTSTATE_0_OFFSET : DSTSTATE_1_OFFSET);
        int cityNo    = getDstWatchStateCityNo(value, firstIndex ? CITY_NO_0_OFFSET : CITY_NO_1_OFFSET);
        CityInfo info = getCityInfo(cityNo);
        info = updateCityInfoOnExtraData(cache, info, watchNo, cityNo);
        return new DSTCityInfo(info, auto, dst);
    }

    public static DSTCityInfo getWTDSTCityInfoOn5427(RemoteValueCache cache, boolean useAuto) {
        byte[] value = getDstWatchStateValue(cache);
        if (value == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getWTDSTCityInfoOn5427() value=" + CasioLibUtil.toHexString(value));

        final int DSTWS_WATCH_NO_OFFSET = 1;
        final int DSTWS_DSTSTATE_OFFSET = 3;
        final int DSTWS_CITY_NO_WT1_OFFSET = 8;
        final int DSTWS_CITY_NO_WT2_OFFSET = 10;
        final int DSTWS_CITY_NO_WT3_OFFSET = 12;

        int watchNo   = getDstWatchStateWatchNo(value, DSTWS_WATCH_NO_OFFSET);
        boolean auto  = isDstWatchStateDstStateAuto(value, DSTWS_DSTSTATE_OFFSET, useAuto);
        boolean dst   = isDstWatchStateDstStateDstOn(value, DSTWS_DSTSTATE_OFFSET);
        int wt1CityNo = getDstWatchStateCityNo(value, DSTWS_CITY_NO_WT1_OFFSET);
        int wt2CityNo = getDstWatchStateCityNo(value, DSTWS_CITY_NO_WT2_OFFSET);
        int wt3CityNo = getDstWatchStateCityNo(value, DSTWS_CITY_NO_WT3_OFFSET);

        int cityNo;
        // Watch number up to 40 selects WT1 and exactly 42 selects WT2. Everything else, including
        // 41 and anything above 42, selects WT3.
        if (watchNo <= 40) {
            cityNo = wt1CityNo;
        } else if (watchNo == 42) {
            cityNo = wt2CityNo;
        } else {
            cityNo = wt3CityNo;
        }

        CityInfo info = getCityInfo(cityNo);

        info = updateCityInfoOnExtraData(cache, info, watchNo, cityNo);

        return new DSTCityInfo(info, auto, dst);
    }

    public static DSTCityInfo getWTDSTCityInfoOn5429(RemoteValueCache cache, boolean useAuto) {
        byte[] value = getDstWatchStateValue(cache);
        if (value == null) {
            return null;
        }

        Log.d(Log.Tag.OTHER, "getWTDSTCityInfoOn5429() value=" + CasioLibUtil.toHexString(value));

        final int DSTWS_WATCH_NO_OFFSET = 1;
        final int DSTWS_DSTSTATE_OFFSET = 3;
        final int DSTWS_CITY_NO_OFFSET  = 6;

        int watchNo   = getDstWatchStateWatchNo(value, DSTWS_WATCH_NO_OFFSET);
        boolean auto  = isDstWatchStateDstStateAuto(value, DSTWS_DSTSTATE_OFFSET, useAuto);
        boolean dst   = isDstWatchStateDstStateDstOn(value, DSTWS_DSTSTATE_OFFSET);
        int cityNo    = getDstWatchStateCityNo(value, DSTWS_CITY_NO_OFFSET);
        CityInfo info = getCityInfo(cityNo);
        info = updateCityInfoOnExtraData(cache, info, watchNo, cityNo);
        return new DSTCityInfo(info, auto, dst);
    }

    private static byte[] getLocationAndRadioInformationCache(RemoteValueCache cache, int number) {
        if (cache == null) {
            return null;
        }

        // Only the low 8 bits are kept, e.g. number 0x105 looks up index 0x05.
        byte index = (byte)(number & 0xFF);
        return cache.getLocationAndRadioInformationValue(index);
    }

    private static double getLocationAndRadioInformationLatitude(byte[] value) {
        final int LATITUDE_SIZE = 8;
        final int LATITUDE_OFFSET = 2;
        double latitude = 0;
        // The strict < requires at least 11 bytes even though the double ends at byte 9. A null or
        // shorter value yields 0. Latitude is read big-endian from bytes 2–9.
        if (value != null && LATITUDE_OFFSET + LATITUDE_SIZE < value.length ) {
            ByteBuffer buffer = ByteBuffer.wrap(value, LATITUDE_OFFSET, LATITUDE_SIZE).order(ByteOrder.BIG_ENDIAN);
            latitude = buffer.getDouble();
        }
        return latitude;
    }

    private static double getLocationAndRadioInformationLongitude(byte[] value) {
        final int LONGITUDE_SIZE = 8;
        final int LONGITUDE_OFFSET = 10;
        double longitude = 0;
        // Longitude is read big-endian from bytes 10–17 and needs at least 19 bytes under the
        // strict <. Otherwise it yields 0.
        if (value != null && LONGITUDE_OFFSET + LONGITUDE_SIZE < value.length ) {
            ByteBuffer buffer = ByteBuffer.wrap(value, LONGITUDE_OFFSET, LONGITUDE_SIZE).order(ByteOrder.BIG_ENDIAN);
            longitude = buffer.getDouble();
        }
        return longitude;
    }

    public static Location getTestLocationForHTCity(Context aContext) {
        // Returns a location only when the test preference is enabled, otherwise null.
        if (CasioLibPrefs.isUseTestLocationForHTCity(aContext)) {
            double latitude  = CasioLibPrefs.getTestLatitudeForHTCity(aContext);
            double longitude = CasioLibPrefs.getTestLongitudeForHTCity(aContext);
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            Log.d(Log.Tag.BLUETOOTH, "getTestLocationForHTCity() use location for test. latitude=" + latitude + ", longitude=" + longitude);
            return location;
        } else {
            Log.d(Log.Tag.BLUETOOTH, "getTestLocationForHTCity() don't use location for test.");
            return null;
        }
    }

    public static byte[] createNoPositionLocationAndRadioInformationValue(int number, int index) {
        return createLocationAndRadioInformationNoPositionValue(number, index);
    }

    public static byte[] createWorldTimeLocationAndRadioInformationValue(int number, CityInfo info, double latitude, double longitude, CasioLibUtil.DeviceType type) {
        return createLocationAndRadioInformationWorldTimeValue(number, info, latitude, longitude, type);
    }

    /**
     * The auto flag sits in bit 0x04 when useAutoRep is set and in bit 0x02 otherwise. For
     * example, a state byte 0x05 reads as auto only with useAutoRep.
     */
    private static boolean isDstWatchStateDstStateAuto(byte[] value, int offset, boolean useAutoRep) {
        boolean auto;
        if (useAutoRep) {
            auto = (value[offset] & 0x04) != 0;
        } else {
            auto = (value[offset] & 0x02) != 0;
        }
        return auto;
    }

    private static boolean isDstWatchStateDstStateDstOn(byte[] value, int offset) {
        // The DST-on flag is always bit 0x01, whatever the auto setting.
        return (value[offset] & 0x01) != 0;
    }
}
