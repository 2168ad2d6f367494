/*
 * Holds the parsed DST data and leap-second data, guarding every getter and both load methods with
 * one lock so that a reader never sees a set that is only partly replaced. The load methods must
 * run before the getters. The fields start null, and getCityInfoList and getUtcCityInfo
 * dereference the loader, so calling them before loadDstRuleData throws NullPointerException. The
 * lock is exposed so a caller can hold it across several getter calls and get values that all come
 * from one load.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;

import java.util.List;

/**
 * DST関連データの管理クラス
 */
public class DstInfo {

    //DST関連データの原子性を保証する為
    private final Object mDstFileLock = new Object();

    /** DSTバージョン情報 */
    private DstVersion mDstVersion = null;

    /** 都市リスト情報 */
    private CityInfo.Loader mCityListLoader = null;

    /** DSTルール */
    private DstRules mDstRules = null;

    /** DST設定 */
    private DstSelections mDstSelections = null;

    /** DSTRamadan */
    private DstRamadan mDstRamadan = null;

    /** うるう秒バージョン情報 */
    private LeapSecondVersion mLeapSecondVersion = null;

    /** うるう秒 */
    private LeapSecond mLeapSecond = null;

    /**
     * 都市リスト情報の取得
     * @return 都市リスト情報
     */
    public List<CityInfo> getCityInfoList() {
        // mCityListLoader is null until loadDstRuleData has run.
        synchronized (mDstFileLock) {
            return mCityListLoader.getCityInfoList();
        }
    }

    /** DST関連データ操作の同期用ロックオブジェクトを取得する
     * @return DST関連データ操作の同期用ロックオブジェクト、 null はありえない */
    public Object getDstFileLockObject() { return mDstFileLock; }

    /**
     * DSTRamadan の取得
     * @return DSTRamadan
     */
    public DstRamadan getDstRamadan() {
        // Returns null before loadDstRuleData. Reading under the lock gives a value from a
        // completed load, never one taken in the middle of a reload.
        synchronized (mDstFileLock) {
            return mDstRamadan;
        }
    }

    /**
     * DSTルールの取得
     * @return DSTルール
     */
    public DstRules getDstRules() {
        synchronized (mDstFileLock) {
            return mDstRules;
        }
    }

    /**
     * DST設定の取得
     * @return 読み込んだDST設定
     */
    public DstSelections getDstSelections() {
        synchronized (mDstFileLock) {
            return mDstSelections;
        }
    }

    /**
     * DSTバージョン情報の取得
     * @return 読み込んだDSTバージョン情報
     */
    public DstVersion getDstVersion() {
        synchronized (mDstFileLock) {
            return mDstVersion;
        }
    }

    /**
     * うるう秒情報のバージョン情報の取得
     * @return 読み込んだうるう秒のバージョン情報
     */
    public LeapSecondVersion getLeapSecondVersion() {
        synchronized (mDstFileLock) {
            return mLeapSecondVersion;
        }
    }
    
    /**
     * うるう秒情報の取得
     * @return うるう秒情報
     */
    public LeapSecond getLeapSecond() {
        synchronized (mDstFileLock) {
            return mLeapSecond;
        }
    }

    /**
     * UTCに該当する都市情報を取得
     * @return UTCに該当する都市情報
     */
    public CityInfo getUtcCityInfo() {
        synchronized (mDstFileLock) {
            return mCityListLoader.getUtcCityInfo();
        }
    }

    /** DSTルールデータをすべてロードする
     * @param context context */
    public void loadDstRuleData(final Context context) {
        // All five fields are replaced under one lock, so any reader holding it sees either the
        // whole old set or the whole new set. Each call creates a new Loader that replaces the
        // previous one.
        synchronized (mDstFileLock) {
            mDstVersion = DstVersion.loadDstVersion(context);
            mCityListLoader = new CityInfo.Loader(context);
            mCityListLoader.loadCityList();
            mDstRules = DstRules.loadDstRules(context, AirDataConfig.DstInfoFiles.DstRule.RULE);
            mDstSelections = DstSelections.loadDstSelections(context);
            mDstRamadan = DstRamadan.loadDstRamadan(context);
        }
    }

    /** うるう秒データをロードする
     * @param context context */
    public void loadLeapSecondData(final Context context) {
        synchronized (mDstFileLock) {
            mLeapSecondVersion = LeapSecondVersion.load(context);
            // Leap-second data is loaded with the preset flag of the version read on the line
            // above, so the version must be loaded first.
            mLeapSecond = LeapSecond.load(context, mLeapSecondVersion.isUsePreset());
        }
    }
}
