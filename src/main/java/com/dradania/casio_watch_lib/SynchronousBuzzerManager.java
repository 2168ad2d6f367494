/*
 * Bridges the Flutter method channel to the watch library's synchronous buzzer features. A lazily
 * created singleton answers calls that receiveMethod dispatches by name. It stores enable flags,
 * volumes and the chosen sound in preferences, and keeps user music lists in the library database.
 * Sounds travel to and from Flutter as maps with SoundType, Name and URL keys, where SoundType is
 * the name of a SynchronousBuzzerSoundType constant. Buzzer type travels as the enum constant name
 * on the channel and as the byte 0, 1 or 2 toward the library, converted by the paired
 * convertSynchronousBuzzerType methods. The instance also registers as an extra BLE event listener
 * and forwards buzzer start and stop notifications to Flutter as events.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.SoundListInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.synchronousbuzzer.SynchronousBuzzerServer;
import com.dradania.casiolib.synchronousbuzzer.SynchronousBuzzerSoundPlayer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SynchronousBuzzerManager implements IOnExtraBleEventListener {

    /**
     * Its constant names are what Flutter sends and receives as the Type string, so renaming a
     * constant changes the channel protocol.
     */
    public enum SynchronousBuzzerType {
        Timer,
        Alarm,
        AutoLap,
    }

    /**
     * Constant names are written as the SoundType value, and setMusicSynchronousBuzzerInfoList
     * reads them back with valueOf, so stored and sent strings must match these names exactly.
     */
    public enum SynchronousBuzzerSoundType {
        Preset,
        Music,
    }

    // 取得したタイプの変換(timer=0, alarm=1, auto-lap=2)
    public SynchronousBuzzerType convertSynchronousBuzzerType(byte type) {
        // Any value other than 0 or 1 falls to AutoLap, so an unexpected byte such as 5 is
        // reported as AutoLap rather than rejected.
        switch (type) {
            case 0: return SynchronousBuzzerType.Timer;
            case 1: return SynchronousBuzzerType.Alarm;
            default: return SynchronousBuzzerType.AutoLap;
        }
    }

    // 渡すタイプの変換
    public byte convertSynchronousBuzzerType(SynchronousBuzzerType type) {
        // Inverse of the byte overload for 0 to 2: Timer gives 0, Alarm gives 1 and AutoLap gives
        // 2, so a round trip keeps the type.
        switch (type) {
            case Timer: return 0;
            case Alarm: return 1;
            default: return 2;
        }
    }

    /**
     * Service shared with the BLE library; it serves as the context for preferences, sound-name
     * lookups and URI checks.
     */
    GattClientService mService;

    /**
     * Lazily created by getInstance and reused for every later call.
     */
    private static SynchronousBuzzerManager instance;
    private SynchronousBuzzerManager() {
        // Library's service must already be set when getInstance is first called, because the
        // listener is registered on it right away.
        mService = Library.getInstance().mService;

        // This registration is what makes onSynchronousBuzzerStateChanged fire; it happens once,
        // since the constructor runs only when the instance is first created.
        mService.addOnExtraBleEventListener(this);
    }

    public static SynchronousBuzzerManager getInstance() {
        if (instance == null) {
            instance = new SynchronousBuzzerManager();
        }

        return instance;
    }

    /**
     * Gives each buzzer type its own database music list; any type other than Timer or Alarm uses
     * the auto-lap list.
     */
    public CasioLibDBHelper.MusicType convertMusicType(SynchronousBuzzerType type) {
        switch (type) {
            case Timer: return CasioLibDBHelper.MusicType.SYNCHRONOUS_BUZZER_TIMER;
            case Alarm: return CasioLibDBHelper.MusicType.SYNCHRONOUS_BUZZER_ALARM;
            default: return CasioLibDBHelper.MusicType.SYNCHRONOUS_BUZZER_AUTO_LAP;
        }
    }

    /**
     * Lists the built-in sounds for a type byte; each entry is tagged Preset and named with the
     * flag false, whereas music entries pass true.
     */
    private List<HashMap> getPresetSynchronousBuzzerInfoList(byte type) {
        List<HashMap> result = new ArrayList<>();

        for (String url : SynchronousBuzzerSoundPlayer.getSoundList(type)) {
            HashMap data = new HashMap<>();
            data.put("SoundType", SynchronousBuzzerSoundType.Preset.toString());
            data.put("Name", SynchronousBuzzerSoundPlayer.getSoundName(mService, url, false, type));
            data.put("URL", url);
            result.add(data);
        }

        return result;
    }

    /**
     * Reads the stored music list for the type and keeps only entries whose URI still passes
     * isValidMusicUri; for example, a stored list of three with one no longer valid returns two.
     */
    private List<HashMap> getMusicSynchronousBuzzerInfoList(SynchronousBuzzerType type) {
        List<HashMap> list = new ArrayList<>();

        boolean refreshed = false;
        for (SoundListInfo info : CasioLib.getInstance().getDBHelper().getMusicList(convertMusicType(type))) {
            // 一覧を構築するときに改めて選択状態が正当かをチェックする
            if (!SynchronousBuzzerSoundPlayer.isValidMusicUri(mService, info.getFileName())) {
                Log.d(Log.Tag.OTHER, "Invalid data uri=" + info.getFileName());
                // Records that the stored list no longer matches what is returned, so it is
                // rewritten below.
                refreshed = true;
                continue;
            }
            String name = SynchronousBuzzerSoundPlayer.getSoundName(mService, info.getFileName(), true, convertSynchronousBuzzerType(type));

            HashMap data = new HashMap<>();
            data.put("SoundType", SynchronousBuzzerSoundType.Music.toString());
            data.put("Name", name);
            data.put("URL", info.getFileName());

            list.add(data);
        }

        if (refreshed) {
            // Persisting the filtered list also resets the selected sound to the default when the
            // selection was one of the dropped entries.
            setMusicSynchronousBuzzerInfoList(type, list);
        }

        return list;
    }

    // 1つのユーザー設定音楽を取得する。setedUrlが未指定の場合は設定された値を取得する
    private HashMap getSynchronousBuzzerInfo(byte type, String setedUrl) {
        String url = null;
        String name = null;

        if (setedUrl == null) {
            // 設定情報から復元する。
            String soundName = CasioLibPrefs.getSynchronousBuzzerSoundName(mService, type);
            if (!SynchronousBuzzerSoundPlayer.isValidMusicUri(mService, soundName)) {
                // An invalid saved URI is treated the same as having nothing saved.
                soundName = null;
            }

            url = soundName;
            if (url != null) {
                name = SynchronousBuzzerSoundPlayer.getSoundName(mService, soundName, true, type);
            }

            // 存在しない場合はデフォルト音源設定
            if (name == null) {
                url = SynchronousBuzzerSoundPlayer.getDefaultSound(type);
                name = SynchronousBuzzerSoundPlayer.getSoundName(mService, url, true, type);
            }
        } else {
            String convertedUri = CasioWatchLibUtil.convertUri(mService.getApplicationContext(), setedUrl);
            if (convertedUri == null) {
                // 変換に失敗
                url = null;
                name = null;
            } else {
                url = convertedUri;
                name = SynchronousBuzzerSoundPlayer.getSoundName(mService, url, true, type);
            }
        }

        if (name != null) {
            HashMap result = new HashMap<>();
            // SoundType is derived from the URL itself: a URI counts as Music and anything else as
            // Preset.
            result.put("SoundType", (CasioLibUtil.isUri(url) ? SynchronousBuzzerSoundType.Music : SynchronousBuzzerSoundType.Preset).toString());
            result.put("Name", name);
            result.put("URL", url);

            return result;
        }

        return null;
    }

    /**
     * Replaces the stored music list for the type with the given maps, each needing string Name
     * and URL values, then checks whether the current selection survived.
     */
    private void setMusicSynchronousBuzzerInfoList(SynchronousBuzzerType type, List<HashMap> infoList) {
        boolean includeCurrentUri = false;
        List<SoundListInfo> saving = new ArrayList<>();

        byte typeByte = convertSynchronousBuzzerType(type);

        // Fetched before the list is saved; its URL and SoundType decide the reset below.
        HashMap currentInfo = getSynchronousBuzzerInfo(typeByte, null);

        for (HashMap map : infoList) {
            saving.add(new SoundListInfo((String)map.get("Name"), (String)map.get("URL")));
            // OR-accumulates over all entries, so one match anywhere in the list is enough, while
            // an empty list leaves it false.
            includeCurrentUri |= ((String)currentInfo.get("URL")).equals(map.get("URL"));
        }

        CasioLib.getInstance().getDBHelper().saveMusicList(convertMusicType(type), saving);

        // 選択している場合で選択している音楽の情報が無い場合は設定をデフォルトに戻す。
        if ((SynchronousBuzzerSoundType.valueOf((String)currentInfo.get("SoundType")) == SynchronousBuzzerSoundType.Music) && !includeCurrentUri) {
            CasioLibPrefs.setSynchronousBuzzerSoundName(mService, typeByte, SynchronousBuzzerSoundPlayer.getDefaultSound(typeByte));
        }
    }


    /**
     * Dispatches a Flutter call by name. Data is a bare type-name string for IsEnable,
     * GetPresetSynchronousBuzzerInfoList, GetMusicSynchronousBuzzerInfoList and
     * GetSynchronousBuzzerVolume, and a map with a Type key for the other calls. Unknown names
     * answer notImplemented.
     */
    public void receiveMethod(String method, Object data, MethodChannel.Result result) {
        if (method.equals("Stop")) {
            HashMap<String, Object> map = (HashMap<String, Object>)data;
            String identifier = (String)map.get("Identifier");
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String)map.get("Type"));

            stop(identifier, convertSynchronousBuzzerType(type));

            result.success(null);
        }
        else if (method.equals("IsEnable")) {
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String)data);
            result.success(CasioLibPrefs.isSynchronousBuzzerEnabled(mService, convertSynchronousBuzzerType(type)));
        }
        else if (method.equals("SetEnable")) {
            HashMap<String, Object> map = (HashMap<String, Object>)data;
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String)map.get("Type"));
            boolean enable = (boolean)map.get("Enable");
            CasioLibPrefs.setSynchronousBuzzerEnabled(mService, convertSynchronousBuzzerType(type), enable);
            result.success(null);
        }
        else if (method.equals("GetSynchronousBuzzerInfo")) {
            HashMap<String, String> map = (HashMap<String, String>)data;
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf(map.get("Type"));

            // A null or absent URL key returns the saved selection; a given URL is resolved and
            // returned without being saved.
            result.success(getSynchronousBuzzerInfo(convertSynchronousBuzzerType(type), map.get("URL")));
        }
        else if (method.equals("SetSynchronousBuzzerInfo")) {
            HashMap<String, Object> map = (HashMap<String, Object>)data;
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String)map.get("Type"));
            HashMap<String, String> info = (HashMap<String, String>)map.get("Info");

            // Only the URL of the Info map is stored; Name and SoundType are recomputed when the
            // info is read back.
            CasioLibPrefs.setSynchronousBuzzerSoundName(mService, convertSynchronousBuzzerType(type), info.get("URL"));
            result.success(null);
        }
        else if (method.equals("GetPresetSynchronousBuzzerInfoList")) {
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String)data);
            result.success(getPresetSynchronousBuzzerInfoList(convertSynchronousBuzzerType(type)));
        }
        else if (method.equals("GetMusicSynchronousBuzzerInfoList")) {
            result.success(getMusicSynchronousBuzzerInfoList(SynchronousBuzzerType.valueOf((String)data)));
        }
        else if (method.equals("SetMusicSynchronousBuzzerInfoList")) {
            HashMap<String, Object> map = (HashMap<String, Object>)data;
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String)map.get("Type"));
            List<HashMap> infoList = (List<HashMap>)map.get("InfoList");

            setMusicSynchronousBuzzerInfoList(type, infoList);
            result.success(null);
        }
        else if (method.equals("GetSynchronousBuzzerVolume")) {
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String)data);

            // Volume is stored as an integer in thousandths and returned as a fraction, e.g. a
            // stored 750 becomes 0.75.
            result.success((double)CasioLibPrefs.getSynchronousBuzzerVolume(mService, convertSynchronousBuzzerType(type) ) / 1000.0);
        }
        else if (method.equals("SetSynchronousBuzzerVolume")) {
            HashMap<String, Object> map = (HashMap<String, Object>)data;
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String)map.get("Type"));
            // The int cast truncates, so 0.4567 is stored as 456 and reads back as 0.456.
            int volume = (int)((double)((double)map.get("Volume")) * 1000.0);

            CasioLibPrefs.setSynchronousBuzzerVolume(mService, convertSynchronousBuzzerType(type), volume);
            result.success(null);
        }
        else if (method.equals("IsPlaying")) {
            HashMap<String, String> map = (HashMap<String, String>)data;

            String identifier = (String)map.get("Identifier");
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf(map.get("Type"));

            boolean playing = isPlaying(identifier, convertSynchronousBuzzerType(type));

            result.success(playing);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Asks the connected watch's buzzer server to stop the given type; if the watch is not
     * connected or has no server, it logs a warning and does nothing, while receiveMethod still
     * reports success.
     */
    private void stop(String identifier, byte type) {
        ConnectingWatch watch = BleManager.getInstance().getConnectingWatch(identifier);
        if (watch == null) {
            Log.w(Log.Tag.OTHER, "SynchronousBuzzerManager Stop() not connect device. identifier=" + identifier);
            return;
        }

        SynchronousBuzzerServer server = watch.mConnectWatchClient.getSynchronousBuzzerServer();
        if (server == null) {
            Log.w(Log.Tag.OTHER, "SynchronousBuzzerManager Stop() server is null. identifier=" + identifier);
            return;
        }

        server.requestStopAtApp(type);
    }

    /**
     * Same lookup as stop; a missing watch or server reads as not playing rather than as an error.
     */
    private boolean isPlaying(String identifier, byte type) {
        ConnectingWatch watch = BleManager.getInstance().getConnectingWatch(identifier);
        if (watch == null) {
            Log.w(Log.Tag.OTHER, "SynchronousBuzzerManager isPlaying() not connect device. identifier=" + identifier);
            return false;
        }

        SynchronousBuzzerServer server = watch.mConnectWatchClient.getSynchronousBuzzerServer();
        if (server == null) {
            Log.w(Log.Tag.OTHER, "SynchronousBuzzerManager isPlaying() server is null. identifier=" + identifier);
            return false;
        }

        return server.isPlayingSound(type);
    }

    /**
     * Of the listener callbacks this class implements, only onSynchronousBuzzerStateChanged has a
     * body; the others are empty.
     */
    @Override
    public void onNotificationChanged() {
    }

    @Override
    public void onLiveCheckRequest() {

    }

    @Override
    public void onSetLiveCheckResult(boolean success) {

    }

    @Override
    public void onUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> connecedTimes, int historyCount, boolean isAppliMode) {

    }

    @Override
    public void onSetRewriteStepCountData(long todayDate, List<Integer> hourlyStepCountData) {

    }

    @Override
    public void onAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType changeTimeZoneType, CityInfo info) {

    }

    @Override
    public void onRewriteStepCountDataRequest() {

    }

    @Override
    public void onGtsUpdated(boolean needBleOff) {

    }

    @Override
    public void onFixedKindsOfConnection(final BluetoothDevice device, final Calendar reserveTime, final int sersorSendInterval, final boolean requestChangeMode) {

    }

    @Override
    public void onSynchronousBuzzerStateChanged(final BluetoothDevice device, boolean isStart, byte synchronousBuzzerType) {
        // Watch info comes from the service for the notifying device and is turned into the
        // channel map by BleManager.
        final WatchInfo watch = mService.getWatchInfo(device);

        HashMap event = new HashMap<>();
        event.put("Watch", BleManager.getInstance().watchMap(watch));
        event.put("Start", isStart);
        // The byte goes through the same conversion as Flutter calls, so Flutter sees Timer, Alarm
        // or AutoLap.
        event.put("Type", convertSynchronousBuzzerType(synchronousBuzzerType).toString());

        invokeEvent("SynchronousBuzzerStateUpdated", event);
    }

    @Override
    public void onScheduleTimerScheduleUpdated(BluetoothDevice device, boolean isStart) {

    }

    private void invokeEvent(String name, HashMap<String, Object> map) {
        // Event names are prefixed with the simple class name, e.g.
        // SynchronousBuzzerManager.SynchronousBuzzerStateUpdated.
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + name, map);
    }
}
