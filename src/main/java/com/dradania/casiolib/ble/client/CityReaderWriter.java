/*
 * Reads HT and WT city settings for a watch and writes WT cities, HT/WT swaps and the HT
 * daylight-saving setting. The getters never contact the watch: they choose a
 * DstWatchStateValuesCreator decoder from DeviceType flags and decode the RemoteValueCache. Each
 * write, and readWTCity, first asks the client for a named connection process token. It then
 * drives a per-call Handler on the service's main looper through fixed steps: write the
 * transaction start, read the DST watch state, build DstWatchStateValues, write them, write the
 * transaction end, and report true. A failure message or a null build ends the run with false, and
 * the finish callback releases the token before passing the result on.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Message;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

/**
 * 時計の HT 都市・WT 都市情報を読み書きする Class です。
 */
public final class CityReaderWriter {
    /**
     * HT 都市を取得します。
     * @param aConnectWatchClient 接続中の ConnectWatchClient
     * @return 都市情報を返却します。
     */
    public static DSTCityInfo getHTCity(ConnectWatchClient aConnectWatchClient) {
        // Delegates to the private overload with the client's cached remote values and its device
        // type. If the client's device type is null, the private overload logs an error and
        // returns null rather than throwing.
        return getHTCity(aConnectWatchClient.getRemoteValueCache(), aConnectWatchClient.getDeviceType());
    }

    /**
     * WT 都市を取得します。
     * @param aConnectWatchClient 接続中の ConnectWatchClient
     * @return 都市情報を返却します。
     */
    public static DSTCityInfo getWTCity(ConnectWatchClient aConnectWatchClient) {
        // Returns the first WT city, because the two-argument private overload fixes the WT number
        // at 1. This gives the same result as getWTCity(aConnectWatchClient, 1).
        return getWTCity(aConnectWatchClient.getRemoteValueCache(), aConnectWatchClient.getDeviceType());
    }

    /**
     * HT 都市と WT 都市を入れ替えます。<br>
     * 結果は IWriteCallback の onWrite へ返します。
     * @param aService GattClientService
     * @param aConnectWatchClient 接続中の ConnectWatchClient
     * @param aCallback 結果を返却する callback
     */
    public static void writeReplaceHTWT(
            GattClientService aService,
            ConnectWatchClient aConnectWatchClient,
            IWriteCallback aCallback) {
        // Forwards WT number 0 to the four-argument overload. That number reaches only the WT5 and
        // WT2 builders; every other device branch in the swap flow ignores it.
        writeReplaceHTWT(aService, aConnectWatchClient, aCallback, 0);
    }

    /**
     * 指定した都市を WT 都市に設定します。<br>
     * 結果は IWriteCallback の onWrite へ返します。
     * @param aService GattClientService
     * @param aConnectWatchClient 接続中の ConnectWatchClient
     * @param callback 結果を返却する callback
     * @param aCityInfo 指定した都市
     * @param aDSTSetting 指定したサマータイムの設定
     */
    public static void writeWTCity (
            final GattClientService aService,
            final ConnectWatchClient aConnectWatchClient,
            IWriteCallback callback, final CityInfo aCityInfo,
            final DSTCityInfo.DSTSetting aDSTSetting) {
        // Runs under the WRITE_WT token, the same name the WT5CityInfo overload uses. The body
        // starts only once the client grants the token, and every way out of it must call
        // aFinishCallback so the token is handed back.
        requestConnectionProcessToken(TOKEN_NAME_WRITE_WT, aConnectWatchClient, callback, new IConnectionProcessTokenRunnable() {
            @Override
            public void run(final IWriteCallback aFinishCallback) {
                // The device type is read when the token task runs, not when this method is
                // called. If it is null, the task finishes with false at once, which also releases
                // the token, and nothing is sent to the watch.
                final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
                if (deviceType == null) {
                    Log.e(Log.Tag.BLUETOOTH, "CityReaderWriter.writeWTCity() deviceType is null");
                    aFinishCallback.onWrite(false);
                    return;
                }
                // Maps the setting onto two flags. DST_ON gives aDstOn=true and aAuto=false; AUTO
                // gives aDstOn=false and aAuto=true; any other value, including null, leaves both
                // false.
                final boolean aDstOn = (aDSTSetting == DSTCityInfo.DSTSetting.DST_ON);
                final boolean aAuto = (aDSTSetting == DSTCityInfo.DSTSetting.AUTO);
                // A new Handler per operation keeps deviceType, the flags and aFinishCallback
                // private to this run. Binding it to the service's main looper makes every step
                // below run on that thread, in arrival order, whatever thread the Bluetooth
                // listeners report on.
                Handler handler = new Handler(aService.getMainLooper()) {
                    /**
                     * 通信のコールバック処理
                     *
                     * @param aMessage 通信結果のメッセージ
                     */
                    @Override
                    public void handleMessage(Message aMessage) {

                        // Steps arrive in this order: transaction start written (1), DST watch
                        // state read (3, 4 or 7), values written (5), transaction end written (2).
                        // Only the end message reports success; a failure at any step arrives as
                        // MSG_FAILED (99).
                        switch (aMessage.what) {
                            case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                                // Chooses the read. A client without multiple support gets the
                                // raw-byte read. Otherwise, three-letter-code types use the QW3599
                                // reader and all other types use the general reader. Each read
                                // reports back to this same handler.
                                if (!aConnectWatchClient.isEnableMultiple()) {
                                    readWfsDstWatchState(aConnectWatchClient, this);
                                } else if (deviceType.isUseCityNameThreeLetterCode()) {
                                    readWfsDstWatchStateReaderOnQW3599(aConnectWatchClient, this);
                                } else {
                                    readWfsDstWatchStateReader(aConnectWatchClient, this);
                                }
                                break;

                            case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                                aFinishCallback.onWrite(true);
                                break;

                            // The first matching device flag picks the builder for the raw bytes.
                            // City name on DST settings is tested before three-letter code, so a
                            // type with both flags uses the 5427 builder. Only the QW3599 and
                            // general builders also receive the service and the client.
                            case MSG_FINISH_READ_DST_WATCH_STATE: {
                                byte[] writeRawBytes = (byte[]) aMessage.obj;
                                DstWatchStateValuesCreator.DstWatchStateValues values;
                                if (deviceType.isUseCityNameOnDstSettings()) {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOn5427(
                                            writeRawBytes, aCityInfo, aDstOn, aAuto);
                                } else if (deviceType.isUseCityNameThreeLetterCode()) {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599(
                                            aService, aConnectWatchClient, writeRawBytes, aCityInfo, aDstOn, aAuto);
                                } else {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetWT(
                                            aService, aConnectWatchClient, writeRawBytes, aCityInfo, aDstOn, aAuto);
                                }
                                // A null build means no values could be made. The run finishes
                                // with false and nothing further is written to the watch.
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(aConnectWatchClient, this, values);
                                break;
                            }

                            // The general reader itself is the message payload. The multiple
                            // builder takes the values that reader collected and applies aCityInfo
                            // with the same two flags.
                            case MSG_FINISH_READ_DST_WATCH_STATE_READER: {
                                DstWatchStateValuesCreator.DstWatchStateValuesReader writeRawValues
                                        = (DstWatchStateValuesCreator.DstWatchStateValuesReader) aMessage.obj;
                                DstWatchStateValuesCreator.DstWatchStateValues values = DstWatchStateValuesCreator
                                        .getDstWatchStateValuesSetWTOnMultiple(aService, aConnectWatchClient,
                                                writeRawValues, aCityInfo, aDstOn, aAuto);
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(aConnectWatchClient, this, values);
                                break;
                            }

                            // The same step for the QW3599 reader, which is reached only when the
                            // client supports multiple and the type uses three-letter city names.
                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599: {
                                DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599 writeRawValues
                                        = (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599) aMessage.obj;
                                DstWatchStateValuesCreator.DstWatchStateValues values = DstWatchStateValuesCreator
                                        .getDstWatchStateValuesSetWTOnQW3599Multiple(aService, aConnectWatchClient,
                                                writeRawValues, aCityInfo, aDstOn, aAuto);
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(aConnectWatchClient, this, values);
                                break;
                            }

                            // Closes the transaction with operation byte 1, the same byte used to
                            // open it at the bottom of this task. The resulting END message is
                            // what reports success.
                            case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:
                                writeDstTransaction(aConnectWatchClient, this, false, (byte) 1);
                                break;

                            // A failed read or write, or a missing Watch Features Service, ends up
                            // here. The run finishes with false and the token is released.
                            case MSG_FAILED:
                                Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                                aFinishCallback.onWrite(false);
                                break;
                        }
                    }
                };
                // Starts the chain by writing the transaction start. Nothing else happens until
                // that write's listener posts START or FAILED to this handler.
                writeDstTransaction(aConnectWatchClient, handler, true, (byte) 1);
            }
        });
    }

    /**
     * HT 都市を取得します。
     * @param aWatchInfo 対象の WatchInfo
     * @return 都市情報を返却します。
     */
    public static DSTCityInfo getHTCity(WatchInfo aWatchInfo) {
        // A null WatchInfo returns null with an error log instead of throwing.
        if (aWatchInfo == null) {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getHTCity(WatchInfo) aWatchInfo=null");
            return null;
        }
        // Looks up the device type from the stored device name, so no connected client is needed.
        // A name that getDeviceType cannot match gives null, and this method then returns null.
        CasioLibUtil.DeviceType device = CasioLibUtil.DeviceType.getDeviceType(aWatchInfo.getDeviceName());
        if (device == null) {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getHTCity(WatchInfo) deviceType=null");
            return null;
        }
        return getHTCity(aWatchInfo.getRemoteValueCache(), device);
    }

    /**
     * WT 都市を取得します。
     * @param aConnectWatchClient 接続中の ConnectWatchClient
     * @param aWTNum 取得する対象の WT 都市番号
     * @return 都市情報を返却します。
     */
    public static DSTCityInfo getWTCity(ConnectWatchClient aConnectWatchClient, int aWTNum) {
        // Passes aWTNum through unchanged. The number only matters for WT5 or WT2 device types;
        // the private overload drops it for every other type.
        return getWTCity(aConnectWatchClient.getRemoteValueCache(), aConnectWatchClient.getDeviceType(), aWTNum);
    }
    /**
     * HT 都市と指定した WT 都市を入れ替えます。<br>
     * 結果は IWriteCallback の onWrite へ返します。
     * @param aService GattClientService
     * @param aConnectWatchClient 接続中の ConnectWatchClient
     * @param callback 結果を返却する callback
     * @param aWTCityNum 対象の WT 都市番号
     */
    public static void writeReplaceHTWT(
            final GattClientService aService,
            final ConnectWatchClient aConnectWatchClient,
            IWriteCallback callback,
            final int aWTCityNum) {
        // Swaps the HT and WT cities under the REPLACE_HTWT token. It follows the same start,
        // read, build, write, end chain as writeWTCity, but with operation byte 2 and the swap
        // builders.
        requestConnectionProcessToken(TOKEN_NAME_REPLACE_HTWT, aConnectWatchClient, callback, new IConnectionProcessTokenRunnable() {
            @Override
            public void run(final IWriteCallback aFinishCallback) {
                // A null device type finishes at once with false, which releases the token before
                // any transaction is opened.
                final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
                if (deviceType == null) {
                    Log.e(Log.Tag.BLUETOOTH, "CityReaderWriter.writeReplaceHTWT() deviceType is null");
                    aFinishCallback.onWrite(false);
                    return;
                }
                // Per-run handler on the main looper. It captures deviceType and aWTCityNum for
                // the builders in the read cases below.
                Handler handler = new Handler(aService.getMainLooper()) {
                    /**
                     * 通信のコールバック処理
                     *
                     * @param aMessage 通信結果のメッセージ
                     */
                    @Override
                    public void handleMessage(Message aMessage) {
                        switch (aMessage.what) {
                            case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                                // The read choice differs from writeWTCity. A WT2 type with
                                // multiple support gets the WT2 reader, and that test comes before
                                // the three-letter-code test, so a type with both flags uses the
                                // WT2 reader.
                                if (!aConnectWatchClient.isEnableMultiple()) {
                                    readWfsDstWatchState(aConnectWatchClient, this);
                                } else if (deviceType.isUseWT2City()) {
                                    readWfsDstWatchStateReaderOnWT2City(aConnectWatchClient, this);
                                } else if (deviceType.isUseCityNameThreeLetterCode()) {
                                    readWfsDstWatchStateReaderOnQW3599(aConnectWatchClient, this);
                                } else {
                                    readWfsDstWatchStateReader(aConnectWatchClient, this);
                                }
                                break;

                            case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                                aFinishCallback.onWrite(true);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE: {
                                byte[] writeRawBytes = (byte[]) aMessage.obj;
                                DstWatchStateValuesCreator.DstWatchStateValues values;
                                // Builder order decides the case when a type has several flags.
                                // WT5 wins over WT2, both win over three-letter code, and that
                                // wins over city name on DST settings; a type with none of these
                                // uses the general builder. Only the WT5 and WT2 builders take
                                // aWTCityNum, for example 0 when called through the three-argument
                                // overload.
                                if (deviceType.isUseWT5City()) {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT5City(
                                            aService, aConnectWatchClient, writeRawBytes, aWTCityNum);
                                } else if (deviceType.isUseWT2City()) {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2City(
                                            aService, aConnectWatchClient, writeRawBytes, aWTCityNum);
                                } else if (deviceType.isUseCityNameThreeLetterCode()) {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599(
                                            aService, aConnectWatchClient, writeRawBytes);
                                } else if (deviceType.isUseCityNameOnDstSettings()) {
                                    // The 5427 swap builder works from the raw bytes alone,
                                    // without the service, the client or a city number.
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOn5427(writeRawBytes);
                                } else {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWT(aService, aConnectWatchClient, writeRawBytes);
                                }
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(aConnectWatchClient, this, values);
                                break;
                            }

                            // With the general reader, the swap builder gets only the reader's
                            // collected values; no city number is passed.
                            case MSG_FINISH_READ_DST_WATCH_STATE_READER: {
                                DstWatchStateValuesCreator.DstWatchStateValuesReader writeRawValues
                                        = (DstWatchStateValuesCreator.DstWatchStateValuesReader) aMessage.obj;
                                DstWatchStateValuesCreator.DstWatchStateValues values
                                        = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnMultiple(
                                        aService, aConnectWatchClient, writeRawValues);
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(aConnectWatchClient, this, values);
                                break;
                            }

                            // The WT2 reader path passes aWTCityNum, so the builder is told which
                            // WT city to swap with HT.
                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_WT2CITY: {
                                DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City writeRawValues
                                        = (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City) aMessage.obj;
                                DstWatchStateValuesCreator.DstWatchStateValues values
                                        = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple(
                                        aService, aConnectWatchClient, writeRawValues, aWTCityNum);
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(aConnectWatchClient, this, values);
                                break;
                            }

                            // The QW3599 reader path, like the QW3599 raw-byte path, takes no city
                            // number.
                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599: {
                                DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599 writeRawValues
                                        = (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599) aMessage.obj;
                                DstWatchStateValuesCreator.DstWatchStateValues values
                                        = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple(
                                        aService, aConnectWatchClient, writeRawValues);
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(aConnectWatchClient, this, values);
                                break;
                            }

                            case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:
                                // Ends the transaction with operation byte 2, matching the start
                                // written at the bottom of this task.
                                writeDstTransaction(aConnectWatchClient, this, false, (byte) 2);
                                break;

                            case MSG_FAILED:
                                Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                                aFinishCallback.onWrite(false);
                                break;
                        }
                    }
                };
                // Opens the swap transaction with operation byte 2; the handler above takes over
                // from the START message.
                writeDstTransaction(aConnectWatchClient, handler, true, (byte) 2);
            }
        });
    }

    /**
     * 指定した複数の都市を WT 都市に設定します。<br>
     * 結果は IWriteCallback の onWrite へ返します。
     *
     * @param aService   GattClientService
     * @param client 接続中の ConnectWatchClient
     * @param callback  結果を返却する callback
     * @param aWT5CityInfo 指定した WT 都市情報
     */
    public static void writeWTCity(
            final GattClientService aService,
            final ConnectWatchClient client,
            IWriteCallback callback,
            final WT5CityInfo aWT5CityInfo) {
        // Writes several WT cities in one transaction under the WRITE_WT token. The DST settings
        // of aWT5CityInfo are read when the token task runs, but its CityInfo fields are read only
        // when the read result arrives. Changes to those fields before that point end up in what
        // is written.
        requestConnectionProcessToken(TOKEN_NAME_WRITE_WT, client, callback, new IConnectionProcessTokenRunnable() {
            @Override
            public void run(final IWriteCallback aFinishCallback) {
                // Takes all ten flags from aWT5CityInfo before the device type check, each pair
                // using the same mapping. For example, mDSTSetting3 == AUTO gives aDstOn3=false
                // and aAuto3=true, and a null setting gives false for both.
                final boolean aDstOn1 = (aWT5CityInfo.mDSTSetting1 == DSTCityInfo.DSTSetting.DST_ON);
                final boolean aAuto1 = (aWT5CityInfo.mDSTSetting1 == DSTCityInfo.DSTSetting.AUTO);
                final boolean aDstOn2 = (aWT5CityInfo.mDSTSetting2 == DSTCityInfo.DSTSetting.DST_ON);
                final boolean aAuto2 = (aWT5CityInfo.mDSTSetting2 == DSTCityInfo.DSTSetting.AUTO);
                final boolean aDstOn3 = (aWT5CityInfo.mDSTSetting3 == DSTCityInfo.DSTSetting.DST_ON);
                final boolean aAuto3 = (aWT5CityInfo.mDSTSetting3 == DSTCityInfo.DSTSetting.AUTO);
                final boolean aDstOn4 = (aWT5CityInfo.mDSTSetting4 == DSTCityInfo.DSTSetting.DST_ON);
                final boolean aAuto4 = (aWT5CityInfo.mDSTSetting4 == DSTCityInfo.DSTSetting.AUTO);
                final boolean aDstOn5 = (aWT5CityInfo.mDSTSetting5 == DSTCityInfo.DSTSetting.DST_ON);
                final boolean aAuto5 = (aWT5CityInfo.mDSTSetting5 == DSTCityInfo.DSTSetting.AUTO);
                // The null check comes after the flags are built, so a null device type still
                // finishes with false and releases the token without any traffic to the watch.
                final CasioLibUtil.DeviceType deviceType = client.getDeviceType();
                if (deviceType == null) {
                    Log.e(Log.Tag.BLUETOOTH, "CityReaderWriter.writeWTCity(WT5CityInfo) deviceType is null");
                    aFinishCallback.onWrite(false);
                    return;
                }
                // Per-run handler on the service's main looper. It holds the ten flags and the
                // device type for the read cases.
                Handler handler = new Handler(aService.getMainLooper()) {
                    /**
                     * 通信のコールバック処理
                     * @param aMessage 通信結果のメッセージ
                     */
                    @Override
                    public void handleMessage(Message aMessage) {
                        // Logs every message code, so the step sequence (1, then 3/4/6/7, then 5,
                        // then 2, or 99) can be followed in the debug log.
                        Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter.writeWTCity(WT5CityInfo)=>handleMessage() what=" + aMessage.what);
                        switch (aMessage.what) {
                            case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                                // Same read choice as the swap flow: raw bytes without multiple
                                // support, then WT2, then three-letter code, then the general
                                // reader.
                                if (!client.isEnableMultiple()) {
                                    readWfsDstWatchState(client, this);
                                } else if (deviceType.isUseWT2City()) {
                                    readWfsDstWatchStateReaderOnWT2City(client, this);
                                } else if (deviceType.isUseCityNameThreeLetterCode()) {
                                    readWfsDstWatchStateReaderOnQW3599(client, this);
                                } else {
                                    readWfsDstWatchStateReader(client, this);
                                }
                                break;

                            case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                                aFinishCallback.onWrite(true);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE: {
                                byte[] writeRawBytes = (byte[]) aMessage.obj;
                                // Starts as null because only two device kinds are handled on the
                                // raw-byte path. WT5 types use all five pairs and WT2 types use
                                // only the first two. Any other type leaves values null, and the
                                // run finishes with false below.
                                DstWatchStateValuesCreator.DstWatchStateValues values = null;
                                if (deviceType.isUseWT5City()) {
                                    values = DstWatchStateValuesCreator
                                            .getDstWatchStateValuesSetWTOnWT5City(aService, client, writeRawBytes,
                                                    aWT5CityInfo.mCityInfo1, aDstOn1, aAuto1,
                                                    aWT5CityInfo.mCityInfo2, aDstOn2, aAuto2,
                                                    aWT5CityInfo.mCityInfo3, aDstOn3, aAuto3,
                                                    aWT5CityInfo.mCityInfo4, aDstOn4, aAuto4,
                                                    aWT5CityInfo.mCityInfo5, aDstOn5, aAuto5);
                                } else if (deviceType.isUseWT2City()) {
                                    values = DstWatchStateValuesCreator
                                            .getDstWatchStateValuesSetWTOnWT2City(aService, client, writeRawBytes,
                                                    aWT5CityInfo.mCityInfo1, aDstOn1, aAuto1,
                                                    aWT5CityInfo.mCityInfo2, aDstOn2, aAuto2);
                                }
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(client, this, values);
                                break;
                            }

                            // The general reader path applies only the first city and its flags;
                            // pairs 2 to 5 are not passed on.
                            case MSG_FINISH_READ_DST_WATCH_STATE_READER: {
                                DstWatchStateValuesCreator.DstWatchStateValuesReader writeRawValues
                                        = (DstWatchStateValuesCreator.DstWatchStateValuesReader) aMessage.obj;
                                DstWatchStateValuesCreator.DstWatchStateValues values = DstWatchStateValuesCreator
                                        .getDstWatchStateValuesSetWTOnMultiple(aService, client,
                                                writeRawValues, aWT5CityInfo.mCityInfo1, aDstOn1, aAuto1);
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(client, this, values);
                                break;
                            }

                            // The WT2 reader path writes the first two pairs, city 1 and city 2
                            // with their flags.
                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_WT2CITY: {
                                DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City writeRawValues
                                        = (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City)aMessage.obj;
                                DstWatchStateValuesCreator.DstWatchStateValues values = DstWatchStateValuesCreator
                                        .getDstWatchStateValuesSetWTOnWT2CityMultiple(aService, client,
                                                writeRawValues, aWT5CityInfo.mCityInfo1, aDstOn1, aAuto1, aWT5CityInfo.mCityInfo2, aDstOn2, aAuto2);
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(client, this, values);
                                break;
                            }

                            // The QW3599 reader path applies only the first pair, as the
                            // single-city writeWTCity does.
                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599: {
                                DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599 writeRawValues
                                        = (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599) aMessage.obj;
                                DstWatchStateValuesCreator.DstWatchStateValues values = DstWatchStateValuesCreator
                                        .getDstWatchStateValuesSetWTOnQW3599Multiple(aService, client,
                                                writeRawValues, aWT5CityInfo.mCityInfo1, aDstOn1, aAuto1);
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(client, this, values);
                                break;
                            }

                            case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:
                                // Operation byte 1, the same as the single-city writeWTCity, for
                                // both opening and closing the transaction.
                                writeDstTransaction(client, this, false, (byte) 1);
                                break;

                            case MSG_FAILED:
                                Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                                aFinishCallback.onWrite(false);
                                break;
                        }
                    }
                };
                writeDstTransaction(client, handler, true, (byte) 1);
            }
        });
    }

    /**
     * WT 都市を取得します。
     * @param aWatchInfo 対象の WatchInfo
     * @return 都市情報を返却します。
     */
    public static DSTCityInfo getWTCity(WatchInfo aWatchInfo) {
        // Mirrors getHTCity(WatchInfo). A null WatchInfo or an unmatched device name gives null;
        // otherwise the first WT city is decoded from the WatchInfo's cache.
        if (aWatchInfo == null) {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getWTCity(WatchInfo) aWatchInfo=null");
            return null;
        }
        CasioLibUtil.DeviceType device = CasioLibUtil.DeviceType.getDeviceType(aWatchInfo.getDeviceName());
        if (device == null) {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getWTCity(WatchInfo) deviceType=null");
            return null;
        }
        return getWTCity(aWatchInfo.getRemoteValueCache(), device);
    }

    /**
     * インスタンス化不可
     */
    private CityReaderWriter() {
    }
    /**
     * HT 都市を取得します。
     * @param aRemoteValueCache 読出し値のキャッシュ
     * @param aDeviceType 時計のデバイスタイプ
     * @return 都市情報を返却します。
     */
    private static DSTCityInfo getHTCity(RemoteValueCache aRemoteValueCache, CasioLibUtil.DeviceType aDeviceType) {
        // Both public getHTCity paths end here, so a null device type from a client or a name
        // lookup returns null at this point.
        if (aDeviceType == null) {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getHTCity(RemoteValueCache, DeviceType) aDeviceType=null");
            return null;
        }
        // Two decoders are possible. City name on DST settings selects the 5427 decoder and every
        // other type gets the 5429 decoder; both also receive the type's
        // isUseDstWatchStateAutoDstRep flag.
        if (aDeviceType.isUseCityNameOnDstSettings()) {
            return DstWatchStateValuesCreator.getHTDSTCityInfoOn5427(aRemoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
        } else {
            return DstWatchStateValuesCreator.getHTDSTCityInfoOn5429(aRemoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
        }
    }

    /**
     * WT 都市を取得します。
     * @param aWatchInfo 対象の WatchInfo
     * @param aWTNum 取得する対象の WT 都市番号
     * @return 都市情報を返却します。
     */
    public static DSTCityInfo getWTCity(WatchInfo aWatchInfo, int aWTNum) {
        // Same checks as getWTCity(WatchInfo), but the requested WT number is passed on instead of
        // 1.
        if (aWatchInfo == null) {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getWTCity(WatchInfo, int) aWatchInfo=null");
            return null;
        }
        CasioLibUtil.DeviceType device = CasioLibUtil.DeviceType.getDeviceType(aWatchInfo.getDeviceName());
        if (device == null) {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getWTCity(WatchInfo, int) deviceType=null");
            return null;
        }
        return getWTCity(aWatchInfo.getRemoteValueCache(), device, aWTNum);
    }
    /**
     * 1 番目の WT 都市を取得します。
     * @param aRemoteValueCache 読出し値のキャッシュ
     * @param aDeviceType 時計のデバイスタイプ
     * @return 都市情報を返却します。
     */
    private static DSTCityInfo getWTCity(RemoteValueCache aRemoteValueCache, CasioLibUtil.DeviceType aDeviceType) {
        // Fixes the WT number at 1 for the callers that ask for the WT city without giving a
        // number.
        return getWTCity(aRemoteValueCache, aDeviceType, 1);
    }
    /**
     * WT 都市を取得します。
     * @param aRemoteValueCache 読出し値のキャッシュ
     * @param aDeviceType 時計のデバイスタイプ
     * @param aWTNum 取得する対象の WT 都市番号
     * @return 都市情報を返却します。
     */
    private static DSTCityInfo getWTCity(RemoteValueCache aRemoteValueCache, CasioLibUtil.DeviceType aDeviceType, int aWTNum) {
        // Every WT getter passes through here, so this is the single place where a null device
        // type becomes a null result.
        if (aDeviceType == null) {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getWTCity(RemoteValueCache, DeviceType, int) aDeviceType=null");
            return null;
        }
        // Only WT5 and WT2 types use aWTNum; both share the 5City decoder, and this method does
        // not limit the number to the type's city count. For other types the number is dropped, so
        // getWTCity(watchInfo, 3) on a 5427-style type returns the same city as number 1.
        if (aDeviceType.isUseWT5City() || aDeviceType.isUseWT2City()) {
            return DstWatchStateValuesCreator.getWTDSTCityInfo5City(aWTNum, aRemoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
        } else if (aDeviceType.isUseCityNameOnDstSettings()) {
            return DstWatchStateValuesCreator.getWTDSTCityInfoOn5427(aRemoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
        } else {
            return DstWatchStateValuesCreator.getWTDSTCityInfoOn5429(aRemoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
        }
    }
    /**
     * 接続処理トークンの名前
     */
    private static final String TOKEN_NAME_READ_WT = "READ_WT";
    /**
     * Token names are paired with the CITY_READER_WRITER token type. Both writeWTCity overloads
     * share WRITE_WT, and readWTCity checks READ_WT to refuse a second read while one is held.
     */
    private static final String TOKEN_NAME_WRITE_WT = "WRITE_WT";
    private static final String TOKEN_NAME_REPLACE_HTWT = "REPLACE_HTWT";
    private static final String TOKEN_NAME_WRITE_HT_DST = "WRITE_HT_DST";

    /**
     * Message codes shared by every flow's Handler: the listeners post them and each handler
     * switches on them. Only their distinctness matters. The numbers do not follow the step order,
     * since 5 is the values write, which comes after the reads 3, 4, 6 and 7.
     */
    private static final int MSG_FINISH_WRITE_DST_TRANSACTION_START = 1;
    private static final int MSG_FINISH_WRITE_DST_TRANSACTION_END = 2;

    /**
     * Code 3 carries a copied byte array, while 4, 6 and 7 carry the reader object that did the
     * reading.
     */
    private static final int MSG_FINISH_READ_DST_WATCH_STATE = 3;
    private static final int MSG_FINISH_READ_DST_WATCH_STATE_READER = 4;
    private static final int MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_WT2CITY = 6;
    private static final int MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599 = 7;
    /**
     * Its payload is the Boolean from isDstStateHTDstOn of the values just written.
     */
    private static final int MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES = 5;
    /**
     * Posted by the service lookups when the Watch Features Service is missing, and by every
     * listener on a status other than GATT_SUCCESS.
     */
    private static final int MSG_FAILED = 99;
    /**
     * 接続処理トークン取得後に実行される処理です。
     */
    public static interface IConnectionProcessTokenRunnable {
        /**
         * 処理を終えるときには必ず aFinishCallback を呼び出します。
         * @param aFinishCallback 終了コールバック
         */
        void run(IWriteCallback aFinishCallback);
    }

    /**
     * 処理結果を返すコールバックです。
     */
    public static interface IWriteCallback {
        /**
         * @param results 処理の成否
         */
        void onWrite(boolean results);
    }

    /**
     * 接続処理トークンを要求し、取得できたら処理本体を実行します。<br>
     * 終了コールバックが呼ばれたときにトークンを解放し、結果を aCallback へ返します。
     *
     * @param aName             トークンの名前
     * @param client            接続中の ConnectWatchClient
     * @param aCallback         結果を返却する callback
     * @param aRunnable         処理本体
     */
    private static void requestConnectionProcessToken (String aName,
                                                       final ConnectWatchClient client,
                                                       final IWriteCallback aCallback,
                                                       final IConnectionProcessTokenRunnable aRunnable) {
        // This log and the one in run() bracket any wait for the token.
        Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter requestConnectionProcessToken() post name=" + aName);
        // All city operations request the same token type and differ only by name. The task body
        // runs once the client grants the token.
        client.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.CITY_READER_WRITER, aName, new ConnectWatchClient.ConnectionProcessTokenTask() {
            @Override
            public void run(final ConnectWatchClient.ConnectionProcessToken aToken) {
                Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter requestConnectionProcessToken() run name=" + aName);
                // aRunnable receives a wrapper instead of aCallback, so it cannot report a result
                // without also releasing the token.
                aRunnable.run(new IWriteCallback() {
                    @Override
                    public void onWrite(boolean aResult) {
                        // The token is released before the caller hears the result, so a caller
                        // that starts another city operation from onWrite is not blocked by a
                        // token this run still holds.
                        aToken.releaseToken();
                        aCallback.onWrite(aResult);
                    }
                });
            }
        });
    }

    /**
     * DST Watch State の読み出しを開始します。
     *
     * @param aGattClient 接続中の ConnectWatchClient
     * @param aHandler 結果の報告先の Handler
     */
    public static void readWfsDstWatchState(final ConnectWatchClient aGattClient, final Handler aHandler) {
        // Public entry used by the flows' handlers; it forwards to the private request, which
        // posts MSG_FINISH_READ_DST_WATCH_STATE or MSG_FAILED to aHandler.
        requestReadWFSDstWatchState(aGattClient, aHandler);
    }

    /**
     * DstWatchStateValuesReader による読み出しを開始します。
     *
     * @param aGattClient 接続中の ConnectWatchClient
     * @param aHandler 結果の報告先の Handler
     */
    public static void readWfsDstWatchStateReader(final ConnectWatchClient aGattClient, final Handler aHandler) {
        // Forwards the request. Success posts MSG_FINISH_READ_DST_WATCH_STATE_READER with the
        // reader as payload; failure posts MSG_FAILED.
        requestReadWFSDstWatchStateReader(aGattClient, aHandler);
    }

    /**
     * DstWatchStateValuesReaderOnQW3599 による読み出しを開始します。
     *
     * @param client 接続中の ConnectWatchClient
     * @param aHandler 結果の報告先の Handler
     */
    public static void readWfsDstWatchStateReaderOnQW3599(
            final ConnectWatchClient client, final Handler aHandler) {
        // Forwards the request. Success posts MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599
        // with the reader as payload.
        requestReadWFSDstWatchStateReaderOnQW3599(client, aHandler);
    }

    /**
     * DstWatchStateValuesReaderOnWT2City による読み出しを開始します。
     *
     * @param client 接続中の ConnectWatchClient
     * @param aHandler 結果の報告先の Handler
     */
    public static void readWfsDstWatchStateReaderOnWT2City(
            final ConnectWatchClient client, final Handler aHandler) {
        // Forwards the request. Success posts MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_WT2CITY
        // with the reader as payload.
        requestReadWFSDstWatchStateReaderOnWT2City(client, aHandler);
    }

    /**
     * DST Transaction の書き込みを開始します。
     *
     * @param aGattClient 接続中の ConnectWatchClient
     * @param aHandler 結果の報告先の Handler
     * @param aIsStart true：開始、false：終了
     * @param aOperation 操作の種類
     */
    public static void writeDstTransaction(final ConnectWatchClient aGattClient,
                                            final Handler aHandler,
                                            final boolean aIsStart,
                                            final byte aOperation) {
        // Forwards the request. A successful write posts START when aIsStart is true and END
        // otherwise, so one handler can tell the two apart.
        requestWriteDstTransaction(aGattClient, aHandler, aIsStart, aOperation);
    }

    /**
     * DST Watch State の書き込みを開始します。
     *
     * @param aGattClient 接続中の ConnectWatchClient
     * @param aHandler 結果の報告先の Handler
     * @param aDstWatchStateValues 書き込む値
     */
    public static void writeDstWatchStateValues(final ConnectWatchClient aGattClient,
                                                 final Handler aHandler,
                                                 final DstWatchStateValuesCreator.DstWatchStateValues aDstWatchStateValues) {
        // Forwards the request. A successful write posts MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES,
        // which the handlers answer by closing the transaction.
        requestWriteDstWatchStateValues(aGattClient, aHandler, aDstWatchStateValues);
    }

    /**
     * WT 都市情報を時計から読み出します。<br>
     * 同じ処理が要求中の場合は何もしません。結果は IWriteCallback の onWrite へ返します。
     *
     * @param aService GattClientService
     * @param aConnectWatchClient 接続中の ConnectWatchClient
     * @param callback 結果を返却する callback
     */
    public static void readWTCity(
            final GattClientService aService,
            final ConnectWatchClient aConnectWatchClient,
            IWriteCallback callback) {
        // If the client already holds a READ_WT token of this type, this method returns at once.
        // The callback is not called in that case, so the caller gets no result for this request.
        if (aConnectWatchClient.isContainConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.CITY_READER_WRITER, TOKEN_NAME_READ_WT)) {
            Log.e(Log.Tag.BLUETOOTH, "CityReaderWriter readWTCity() cancel request. process is requesting.");
            return;
        }
        requestConnectionProcessToken(TOKEN_NAME_READ_WT, aConnectWatchClient, callback, new IConnectionProcessTokenRunnable() {
            @Override
            public void run(final IWriteCallback aFinishCallback) {
                // A null device type finishes with false, which releases the READ_WT token so a
                // later readWTCity is not refused.
                if (aConnectWatchClient.getDeviceType() == null) {
                    Log.e(Log.Tag.BLUETOOTH, "CityReaderWriter.readWTCity() deviceType is null");
                    aFinishCallback.onWrite(false);
                    return;
                }
                // Per-run handler on the main looper for the read flow.
                Handler handler = new Handler(aService.getMainLooper()) {
                    /**
                     * 通信のコールバック処理
                     *
                     * @param aMessage 通信結果のメッセージ
                     */
                    @Override
                    public void handleMessage(Message aMessage) {
                        switch (aMessage.what) {
                            case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                                // Only two readers are used here. Without multiple support it is
                                // the raw-byte read; with it, the general reader, whatever the
                                // other device flags say.
                                if (!aConnectWatchClient.isEnableMultiple()) {
                                    readWfsDstWatchState(aConnectWatchClient, this);
                                } else {
                                    readWfsDstWatchStateReader(aConnectWatchClient, this);
                                }
                                break;

                            case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                                aFinishCallback.onWrite(true);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE: {
                                byte[] writeRawBytes = (byte[]) aMessage.obj;
                                // Even this read ends in a write. The builder turns what was read
                                // into values that are written back inside the same transaction,
                                // and success is reported only after the END message.
                                DstWatchStateValuesCreator.DstWatchStateValues values
                                        = DstWatchStateValuesCreator.getDstWatchStateValuesReadWT(
                                        aService, aConnectWatchClient, writeRawBytes);
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(aConnectWatchClient, this, values);
                                break;
                            }

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER: {
                                DstWatchStateValuesCreator.DstWatchStateValuesReader writeRawValues
                                        = (DstWatchStateValuesCreator.DstWatchStateValuesReader) aMessage.obj;
                                // The multiple-read builder works from the general reader's
                                // collected values instead of raw bytes.
                                DstWatchStateValuesCreator.DstWatchStateValues values
                                        = DstWatchStateValuesCreator.getDstWatchStateValuesReadWTOnMultiple(
                                        aService, aConnectWatchClient, writeRawValues);
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(aConnectWatchClient, this, values);
                                break;
                            }

                            case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:
                                // Closes the read transaction with operation byte 4, matching its
                                // start.
                                writeDstTransaction(aConnectWatchClient, this, false, (byte) 4);
                                break;

                            case MSG_FAILED:
                                Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                                aFinishCallback.onWrite(false);
                                break;
                        }
                    }
                };
                // Opens the read transaction with operation byte 4; the handler above continues
                // from START.
                writeDstTransaction(aConnectWatchClient, handler, true, (byte) 4);
            }
        });
    }

    /**
     * Watch Features Service から DST Watch State を読み出します。
     *
     * @param aGattClient 接続中の ConnectWatchClient
     * @param aHandler 結果の報告先の Handler
     */
    private static void requestReadWFSDstWatchState(final ConnectWatchClient aGattClient, final Handler aHandler) {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSDstWatchState");
        // A missing Watch Features Service fails the step at once through MSG_FAILED, which the
        // handler turns into a false result.
        final RemoteCasioWatchFeaturesService service = aGattClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            aHandler.sendEmptyMessage(MSG_FAILED);
            return;
        }

        // DST Watch State 読出しリスナー
        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase aListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadDstWatchState(int aResult, byte[] aValue) {
                // 監視リストから除外する
                service.removeListener(this);

                // Only a GATT_SUCCESS status forwards data. Any other status is posted as a
                // failure and no bytes are passed on.
                if (aResult == BluetoothGatt.GATT_SUCCESS) {
                    // Copies the value so the handler, which runs later on the main looper, works
                    // on its own array instead of the listener's.
                    Message msg = aHandler.obtainMessage(MSG_FINISH_READ_DST_WATCH_STATE, Arrays.copyOf(aValue, aValue.length));
                    aHandler.sendMessage(msg);
                } else {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        };

        // DST Watch State 読出し要求を開始
        service.addListener(aListener);
        // The listener is added before the read is issued, so the reply cannot come back while
        // nothing is listening.
        service.readCasioDstWatchState();
    }

    /**
     * DstWatchStateValuesReader で DST Watch State の各値を読み出します。
     *
     * @param aGattClient 接続中の ConnectWatchClient
     * @param aHandler 結果の報告先の Handler
     */
    private static void requestReadWFSDstWatchStateReader(final ConnectWatchClient aGattClient,
                                                          final Handler aHandler) {
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSDstWatchStateReader");

        // A new reader per request. It becomes the message payload, so the builder sees exactly
        // the values this reader collected.
        DstWatchStateValuesCreator.DstWatchStateValuesReader reader =
                new DstWatchStateValuesCreator.DstWatchStateValuesReader(aGattClient);

        // 読み出し完了時に Reader を結果として通知する
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int aResult) {
                if (aResult == BluetoothGatt.GATT_SUCCESS) {
                    // The reader object, not a copy of its values, is posted; the handler casts it
                    // back to DstWatchStateValuesReader.
                    Message msg = aHandler.obtainMessage(MSG_FINISH_READ_DST_WATCH_STATE_READER, reader);
                    aHandler.sendMessage(msg);
                } else {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });
    }

    /**
     * DstWatchStateValuesReaderOnQW3599 で DST Watch State の各値を読み出します。
     *
     * @param client 接続中の ConnectWatchClient
     * @param aHandler 結果の報告先の Handler
     */
    private static void requestReadWFSDstWatchStateReaderOnQW3599(
            final ConnectWatchClient client, final Handler aHandler) {
        Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter.requestReadWFSDstWatchStateReaderOnQW3599()");

        // A new QW3599 reader per request, posted to the handler as the payload when reading
        // succeeds.
        DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599 reader =
                new DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599(client);

        // 読み出し完了時に Reader を結果として通知する
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int aResult) {
                Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter.requestReadWFSDstWatchStateReaderOnQW3599()=>onReadDstWatchStateValues status=" + aResult);
                // Any status other than GATT_SUCCESS becomes MSG_FAILED, and the reader is not
                // passed on.
                if (aResult == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = aHandler.obtainMessage(MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599, reader);
                    aHandler.sendMessage(msg);
                } else {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });
    }

    /**
     * DstWatchStateValuesReaderOnWT2City で DST Watch State の各値を読み出します。
     *
     * @param client 接続中の ConnectWatchClient
     * @param aHandler 結果の報告先の Handler
     */
    private static void requestReadWFSDstWatchStateReaderOnWT2City(
            final ConnectWatchClient client, final Handler aHandler) {
        Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter.requestReadWFSDstWatchStateReaderOnWT2City()");

        // A new WT2 reader per request, posted to the handler as the payload when reading
        // succeeds.
        DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City reader =
                new DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City(client);

        // 読み出し完了時に Reader を結果として通知する
        reader.requestReadWfs(new DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener() {
            @Override
            public void onReadDstWatchStateValues(int aResult) {
                Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter.requestReadWFSDstWatchStateReaderOnWT2City()=>onReadDstWatchStateValues status=" + aResult);
                if (aResult == BluetoothGatt.GATT_SUCCESS) {
                    // The handler casts this payload back to DstWatchStateValuesReaderOnWT2City,
                    // so code and payload type must stay paired.
                    Message msg = aHandler.obtainMessage(MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_WT2CITY, reader);
                    aHandler.sendMessage(msg);
                } else {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });
    }

    /**
     * Watch Features Service に DST Transaction を書き込みます。
     *
     * @param aGattClient 接続中の ConnectWatchClient
     * @param aHandler 結果の報告先の Handler
     * @param aIsStart Transaction の開始なら true、終了なら false
     * @param aOperation 操作の種類
     */
    private static void requestWriteDstTransaction(final ConnectWatchClient aGattClient,
                                                   final Handler aHandler,
                                                   final boolean aIsStart,
                                                   final byte aOperation) {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteDstTransaction");
        // Without the Watch Features Service, the transaction step fails at once with MSG_FAILED.
        final RemoteCasioWatchFeaturesService service = aGattClient.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            aHandler.sendEmptyMessage(MSG_FAILED);
            return;
        }

        // DST Transaction 書き込みコールバック
        RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase aListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDstTransaction(int aResult) {
                // The listener is removed first, so later transaction writes on the same service
                // do not reach this run's handler.
                service.removeListener(this);
                if (aResult == BluetoothGatt.GATT_SUCCESS) {
                    // 開始・終了に応じた完了を通知する
                    aHandler.sendEmptyMessage(aIsStart ? MSG_FINISH_WRITE_DST_TRANSACTION_START : MSG_FINISH_WRITE_DST_TRANSACTION_END);
                } else {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        };

        // DST Transaction 書き込み要求を Watch Features Service へ出す
        service.addListener(aListener);
        // The start is written as 0x00 and the end as 0x01, each with the flow's operation byte.
        // For example, writeHTDst sends (0x00, 3) and later (0x01, 3).
        service.writeCasioDstTransaction(aIsStart ? (byte)0x00 : (byte)0x01, aOperation);
    }

    /**
     * 指定された DST Watch State を書き込みます。
     *
     * @param aGattClient 接続中の ConnectWatchClient
     * @param aHandler 結果の返却先の Handler
     * @param aDstWatchStateValues  DST Watch State 書き込み用の Value
     */
    private static void requestWriteDstWatchStateValues(final ConnectWatchClient aGattClient,
                                                        final Handler aHandler,
                                                        final DstWatchStateValuesCreator.DstWatchStateValues aDstWatchStateValues) {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteDstWatchStateValues");

        // The values object performs the write itself against the client, and its listener reports
        // one combined status.
        aDstWatchStateValues.requestWriteWfs(aGattClient,
                new DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener() {

                    @Override
                    public void onWriteDstWatchStateValues(int aResult) {
                        if (aResult == BluetoothGatt.GATT_SUCCESS) {
                            // The payload is the Boolean from isDstStateHTDstOn, autoboxed into
                            // the message obj.
                            Message msg = aHandler.obtainMessage(MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES,
                                    aDstWatchStateValues.isDstStateHTDstOn());
                            aHandler.sendMessage(msg);
                        } else {
                            // A failed values write posts MSG_FAILED, so the transaction end is
                            // not written.
                            aHandler.sendEmptyMessage(MSG_FAILED);
                        }
                    }
                });
    }

    /**
     * HT 都市のサマータイム設定を書き込みます。<br>
     * 結果は IWriteCallback の onWrite へ返します。
     *
     * @param aService            GattClientService
     * @param aConnectWatchClient 接続中の ConnectWatchClient
     * @param callback            結果を返却する callback
     * @param aDSTSetting         HT 都市のサマータイム設定
     */
    public static void writeHTDst(
            final GattClientService aService,
            final ConnectWatchClient aConnectWatchClient,
            IWriteCallback callback,
            final DSTCityInfo.DSTSetting aDSTSetting) {
        // Writes the HT daylight-saving setting under the WRITE_HT_DST token, using the same chain
        // as the other writes with operation byte 3.
        requestConnectionProcessToken(TOKEN_NAME_WRITE_HT_DST, aConnectWatchClient, callback, new IConnectionProcessTokenRunnable() {
            @Override
            public void run(final IWriteCallback aFinishCallback) {
                final CasioLibUtil.DeviceType deviceType = aConnectWatchClient.getDeviceType();
                if (deviceType == null) {
                    Log.e(Log.Tag.BLUETOOTH, "CityReaderWriter.writeHTDst() deviceType is null");
                    aFinishCallback.onWrite(false);
                    return;
                }
                // Same mapping as writeWTCity: DST_ON gives aDstOn only, AUTO gives aAuto only,
                // and anything else gives neither.
                final boolean aDstOn = (aDSTSetting == DSTCityInfo.DSTSetting.DST_ON);
                final boolean aAuto = (aDSTSetting == DSTCityInfo.DSTSetting.AUTO);
                // Per-run handler on the service's main looper, capturing deviceType and the two
                // flags.
                Handler handler = new Handler(aService.getMainLooper()) {
                    /**
                     * 通信のコールバック処理
                     */
                    @Override
                    public void handleMessage(Message aMessage) {
                        switch (aMessage.what) {
                            case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                                // Same read choice as the swap flow: raw bytes without multiple
                                // support, then the WT2, QW3599 or general reader.
                                if (!aConnectWatchClient.isEnableMultiple()) {
                                    readWfsDstWatchState(aConnectWatchClient, this);
                                } else if (deviceType.isUseWT2City()) {
                                    readWfsDstWatchStateReaderOnWT2City(aConnectWatchClient, this);
                                } else if (deviceType.isUseCityNameThreeLetterCode()) {
                                    readWfsDstWatchStateReaderOnQW3599(aConnectWatchClient, this);
                                } else {
                                    readWfsDstWatchStateReader(aConnectWatchClient, this);
                                }
                                break;

                            case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                                aFinishCallback.onWrite(true);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE: {
                                byte[] writeRawBytes = (byte[]) aMessage.obj;
                                DstWatchStateValuesCreator.DstWatchStateValues values;
                                // Builder order is WT5, WT2, city name on DST settings, then the
                                // general builder. Unlike writeReplaceHTWT, there is no
                                // three-letter-code raw-byte builder, so such a type without
                                // multiple support uses the general one.
                                if (deviceType.isUseWT5City()) {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnWT5City(
                                            aService, aConnectWatchClient, writeRawBytes, aDstOn, aAuto);
                                } else if (deviceType.isUseWT2City()) {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnWT2City(
                                            aService, aConnectWatchClient, writeRawBytes, aDstOn, aAuto);
                                } else if (deviceType.isUseCityNameOnDstSettings()) {
                                    // The 5427 builder takes only the raw bytes and the two flags.
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOn5427(writeRawBytes, aDstOn, aAuto);
                                } else {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst(aService, aConnectWatchClient, writeRawBytes, aDstOn, aAuto);
                                }
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(aConnectWatchClient, this, values);
                                break;
                            }

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER: {
                                DstWatchStateValuesCreator.DstWatchStateValuesReader writeRawValues
                                        = (DstWatchStateValuesCreator.DstWatchStateValuesReader) aMessage.obj;
                                // With the general reader, the builder applies the flags to the
                                // reader's collected values.
                                DstWatchStateValuesCreator.DstWatchStateValues values
                                        = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnMultiple(
                                        aService, aConnectWatchClient, writeRawValues, aDstOn, aAuto);
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(aConnectWatchClient, this, values);
                                break;
                            }

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_WT2CITY: {
                                DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City writeRawValues
                                        = (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City) aMessage.obj;
                                // The WT2 reader goes to the HT DST builder named for two cities.
                                DstWatchStateValuesCreator.DstWatchStateValues values
                                        = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple(
                                        aService, aConnectWatchClient, writeRawValues, aDstOn, aAuto);
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(aConnectWatchClient, this, values);
                                break;
                            }

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599: {
                                DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599 writeRawValues
                                        = (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599) aMessage.obj;
                                // The QW3599 reader goes to its own HT DST builder with the same
                                // two flags.
                                DstWatchStateValuesCreator.DstWatchStateValues values
                                        = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnQW3599Multiple(
                                        aService, aConnectWatchClient, writeRawValues, aDstOn, aAuto);
                                if (values == null) {
                                    aFinishCallback.onWrite(false);
                                    break;
                                }
                                writeDstWatchStateValues(aConnectWatchClient, this, values);
                                break;
                            }

                            case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:
                                // Closes the transaction with operation byte 3, matching the start
                                // written below.
                                writeDstTransaction(aConnectWatchClient, this, false, (byte) 3);
                                break;

                            // Finishes with false, without the warning log the other flows write.
                            case MSG_FAILED:
                                aFinishCallback.onWrite(false);
                                break;
                        }
                    }
                };
                // Opens the transaction with operation byte 3; the handler above takes over from
                // START.
                writeDstTransaction(aConnectWatchClient, handler, true, (byte) 3);
            }
        });
    }

    /**
     * 複数の WT 都市それぞれの都市情報とサマータイム設定です。
     */
    public static class WT5CityInfo {

        /**
         * 1 番目の都市情報
         */
        public CityInfo mCityInfo1;

        /**
         * 1 番目のサマータイム設定
         */
        public DSTCityInfo.DSTSetting mDSTSetting1;

        /**
         * 2 番目の都市情報
         */
        public CityInfo mCityInfo2;

        /**
         * 2 番目のサマータイム設定
         */
        public DSTCityInfo.DSTSetting mDSTSetting2;

        /**
         * 3 番目の都市情報
         */
        public CityInfo mCityInfo3;

        /**
         * 3 番目のサマータイム設定
         */
        public DSTCityInfo.DSTSetting mDSTSetting3;

        /**
         * 4 番目の都市情報
         */
        public CityInfo mCityInfo4;

        /**
         * 4 番目のサマータイム設定
         */
        public DSTCityInfo.DSTSetting mDSTSetting4;

        /**
         * 5 番目の都市情報
         */
        public CityInfo mCityInfo5;

        /**
         * 5 番目のサマータイム設定
         */
        public DSTCityInfo.DSTSetting mDSTSetting5;
    }
}
