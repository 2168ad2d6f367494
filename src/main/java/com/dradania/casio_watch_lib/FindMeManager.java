/*
 * Bridges Flutter to the phone-finder sound: the sound played when the watch triggers find-me, its
 * volume, the user's list of music sounds, and preview playback. The chosen sound and the volume
 * live in CasioLibPrefs, and the music list lives in the CasioLib database. FindMeInfo is the map
 * shape (SoundType, Name, URL) exchanged with Flutter. The constructor registers the singleton as
 * a FindMeHandler listener. Handler state changes and local play/stop then both surface as a
 * FindMeStateUpdated event, with InternalTrigger telling them apart.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.SoundListInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.phonefinder.FindMeHandler;
import com.dradania.casiolib.phonefinder.PhoneFinderSoundPlayer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FindMeManager implements FindMeHandler.IFindMeStateListener {
    GattClientService mService = Library.getInstance().mService;

    private static FindMeManager instance = null;
    public static FindMeManager getInstance(){
        if( instance == null ) {
            instance = new FindMeManager();
        }
        return instance;
    }

    /**
     * Private, so listener registration happens only through getInstance building the instance.
     */
    private FindMeManager() {
        FindMeHandler findMeHandler = CasioLib.getInstance().getFindMeHandler();
        findMeHandler.addListener(this);
    }

    /**
     * The player started by play, or null when no preview is running; stop resets, releases and
     * clears it.
     */
    private PhoneFinderSoundPlayer mPlayingPlayer = null;

    private void invokeEvent(String methodName, HashMap arguments) {
        // Prefixes the class's simple name, giving event names such as
        // "FindMeManager.FindMeStateUpdated".
        CasioWatchLibPlugin.invokeEvent(this.getClass().getSimpleName() + "." + methodName, arguments);
    }

    public enum FindMeSoundType {
        Preset,
        Music
    }

    public class FindMeInfo {
        FindMeSoundType soundType;
        String name;
        String url;

        public FindMeInfo(FindMeSoundType soundType, String name, String url) {
            this.soundType = soundType;
            this.name = name;
            this.url = url;
        }

        /**
         * "SoundType" must be exactly "Preset" or "Music". valueOf throws IllegalArgumentException
         * for other text and NullPointerException if the key is absent.
         */
        public FindMeInfo(HashMap map) {
            this.soundType = FindMeSoundType.valueOf((String)map.get("SoundType"));
            this.name = (String)map.get("Name");
            this.url = (String)map.get("URL");
        }

        public HashMap toHashMap() {
            HashMap map = new HashMap();
            // toString yields the constant name, so this map feeds back into the map constructor
            // unchanged.
            map.put("SoundType", soundType.toString());
            map.put("Name", name);
            map.put("URL", url);
            return map;
        }
    }

    /**
     * Returns the handler's default sound file name, used as the preset fallback whenever a stored
     * or selected music sound is not usable.
     */
    private String getDefaultSoundUrl() {
        return CasioLib.getInstance().getFindMeHandler().getDefaultSoundFileName();
    }

    public void receiveMethod(String method, Object arg, MethodChannel.Result result) {
        // 現在設定されているファイルを返す
        if (method.equals("FindMeInfo")) {
            FindMeInfo info = findMeInfo();
            result.success(info.toHashMap());
            return;
        }

        if (method.equals("SetFindMeInfo")) {
            FindMeInfo info = new FindMeInfo( (HashMap) arg);
            // Only the URL is stored; findMeInfo recomputes the name and type from it on the next
            // read.
            CasioLibPrefs.setPhoneFinderSoundName( mService, info.url );
            result.success(null);
            return;
        }

        // プリセットしてある音源一覧
        if (method.equals("PresetFindMeInfoList")) {
            ArrayList<HashMap> array = presetFindMeInfoList();
            result.success(array);
            return;
        }

        // DB に登録してある音源一覧
        if (method.equals("MusicFindMeInfoList")) {
            ArrayList<HashMap> array = musicFindMeInfoList();
            result.success(array);
            return;
        }

        if (method.equals("SetMusicFindMeInfoList")) {
            setMusicFindMeInfoList( (ArrayList<HashMap>) arg );
            result.success(null);
            return;
        }

        if (method.equals("FindMeVolume")) {
            // The stored integer maps to 0.5 + stored / 2000, so stored -1000 gives 0.0, 0 gives
            // 0.5 and 1000 gives 1.0.
            double vol = (double) CasioLibPrefs.getPhoneFinderVolume( mService );
            vol = vol / 1000.0;
            vol = vol / 2;
            vol += 0.5;
            result.success( vol );
            return;
        }

        if (method.equals("SetFindMeVolume")) {
            // Inverse of FindMeVolume, truncated toward zero: 0.75 stores 500 and 0.0 stores
            // -1000. arg must arrive as a Double; an Integer would make this cast throw
            // ClassCastException.
            double vol = (double) arg;
            vol -= 0.5;
            vol = vol * 2;
            vol *= 1000;
            int vvol = (int)vol;
            CasioLibPrefs.setPhoneFinderVolume(mService, vvol);
            result.success(null);
            return;
        }

        if (method.equals("GetFindMeInfo")) {
            String type = (String)arg;
            HashMap map = getFindMeInfo( type );
            result.success(map);
            return;
        }

        if (method.equals("Play")) {
            String uri = (String)arg;
            play(uri);
            result.success(null);
            return;
        }

        if (method.equals("Stop")) {
            stop();
            result.success(null);
            return;
        }
        result.notImplemented();
    }

    /**
     * The stored name is used only if isValidMusicUri accepts it and getSoundName returns a name;
     * otherwise the default sound replaces it. The type is decided afterwards from the final file
     * name: Music if CasioLibUtil.isUri accepts it, otherwise Preset.
     */
    private FindMeInfo findMeInfo() {
        String fileName = CasioLibPrefs.getPhoneFinderSoundName( mService );
        // 無効なファイル
        if( !PhoneFinderSoundPlayer.isValidMusicUri(mService, fileName)) {
            fileName = null;
        }
        // 有効な音楽ファイル
        String name = null;
        if( fileName != null ) {
            name = PhoneFinderSoundPlayer.getSoundName(mService, fileName, true);
        }
        // プリセットされている音
        if( name == null ) {
            fileName = getDefaultSoundUrl();
            name = PhoneFinderSoundPlayer.getSoundName( mService, fileName, true );
        }
        FindMeSoundType soundType;
        if( CasioLibUtil.isUri( fileName ) ) {
            soundType = FindMeSoundType.Music;
        } else {
            soundType = FindMeSoundType.Preset;
        }

        return new FindMeInfo( soundType, name, fileName );
    }

    private HashMap getFindMeInfo(String type) {
        // Converts the Flutter-side string through CasioWatchLibUtil.convertUri and returns null,
        // which Flutter receives as-is, when no URL or no sound name results.
        String url = CasioWatchLibUtil.convertUri(mService.getApplicationContext(), type);
        Log.d(Log.Tag.OTHER, "getFindMeInfo url:"+url);
        String name = url == null ? null : PhoneFinderSoundPlayer.getSoundName(mService, url, true );
        Log.d(Log.Tag.OTHER, "getFindMeInfo name:"+name);
        if( name != null ) {
            FindMeSoundType soundType;
            if( CasioLibUtil.isUri( url ) ) {
                soundType = FindMeSoundType.Music;
            } else {
                soundType = FindMeSoundType.Preset;
            }
            FindMeInfo info = new FindMeInfo(soundType, name, url);
            return info.toHashMap();
        }
        return null;
    }

    private void notifyOnFindMeStateUpdated(boolean start, boolean internalTrigger) {
        HashMap params = new HashMap();
        params.put("Start", start);
        params.put("InternalTrigger", internalTrigger);
        invokeEvent("FindMeStateUpdated", params);
    }

    @Override
    public void onChangedFindMeState(boolean alarm) {
        // Changes coming from FindMeHandler are sent with InternalTrigger true; play and stop send
        // false.
        notifyOnFindMeStateUpdated(alarm, true);
    }

    private void play(String url) {
        // Stopping first releases any previous player and emits a stop event, so each play sends a
        // Start false event followed by a Start true event.
        this.stop();
        this.mPlayingPlayer = new PhoneFinderSoundPlayer(mService, mService.getAssets());
        this.mPlayingPlayer.playSound(mService, url, -1);
        this.notifyOnFindMeStateUpdated(true, false);
    }

    /**
     * Sends the stop event and calls hideFindMe even when no preview player exists.
     */
    private void stop() {
        if (this.mPlayingPlayer != null) {
            this.mPlayingPlayer.reset(mService);
            this.mPlayingPlayer.release();
            this.mPlayingPlayer = null;
        }
        this.notifyOnFindMeStateUpdated(false, false);
        CasioLib.getInstance().hideFindMe();
    }

    /**
     * One Preset entry per file from PhoneFinderSoundPlayer.getSoundList, in that order.
     */
    private ArrayList<HashMap> presetFindMeInfoList() {
        ArrayList<HashMap> array = new ArrayList<>();
        for (String url : PhoneFinderSoundPlayer.getSoundList()) {
            String name = PhoneFinderSoundPlayer.getSoundName(mService,url, false);
            FindMeInfo info = new FindMeInfo(FindMeSoundType.Preset, name, url);
            array.add(info.toHashMap());
        }
        return array;
    }

    // DB からサウンドを取り出しリストとして返す
    // 無効なサウンドがあった場合は除外したリストで DB を更新する
    private ArrayList<HashMap> musicFindMeInfoList() {
        ArrayList<HashMap> array = new ArrayList<>();
        List<SoundListInfo> soundListInfo = CasioLib.getInstance().getDBHelper().getMusicList(CasioLibDBHelper.MusicType.PHONE_FINDER);
        boolean deletedInfo = false;
        for (SoundListInfo info : soundListInfo) {
            Log.d(Log.Tag.OTHER, "musicFindMeInfoList:" + info.getFileName());
            // Entries failing isValidMusicUri are left out of the returned list and mark the
            // stored list for rewriting.
            if( PhoneFinderSoundPlayer.isValidMusicUri(mService, info.getFileName())) {
                String name = PhoneFinderSoundPlayer.getSoundName(mService, info.getFileName(), true);
                FindMeInfo findMeInfo = new FindMeInfo(FindMeSoundType.Music, name, info.getFileName());
                array.add(findMeInfo.toHashMap());
            } else {
                deletedInfo = true;
            }
        }
        if( deletedInfo ) {
            // Persists the filtered list through setMusicFindMeInfoList, which also re-checks
            // whether the selected sound is still listed.
            this.setMusicFindMeInfoList( array );
        }
        return array;
    }

    /**
     * Replaces the whole PHONE_FINDER music list in the database with the entries of arg, in
     * order.
     */
    private void setMusicFindMeInfoList( ArrayList<HashMap> arg ) {
        FindMeInfo selectedInfo = this.findMeInfo();
        ArrayList<SoundListInfo> infoList = new ArrayList<>();
        boolean containSelectedInfo = false;
        for (HashMap arrayItem : arg) {
            FindMeInfo info = new FindMeInfo(arrayItem);
            infoList.add(new SoundListInfo(info.name, info.url));
            // Records whether the current selection's URL appears anywhere in the new list.
            containSelectedInfo |= selectedInfo.url.equals(info.url);
        }
        CasioLib.getInstance().getDBHelper().saveMusicList(CasioLibDBHelper.MusicType.PHONE_FINDER, infoList);
        // 選択中の音楽がリストから消えたらデフォルト(プリセット)に設定し直す
        if( selectedInfo.soundType == FindMeSoundType.Music && !containSelectedInfo ) {
            CasioLibPrefs.setPhoneFinderSoundName( mService, this.getDefaultSoundUrl() );
        }
        return;
    }
}
