/*
 * Keeps a local SQLite store of cached watch events and DEX delivery records, with insert, query,
 * update and delete calls over five tables: stamp, watch-data completion, mission-log events, DEX
 * purchase-day info and DEX deliveries. Callers share one instance from getInstance. Each data
 * method opens the database through SQLiteOpenHelper, which on first open runs onCreate, onUpgrade
 * or onDowngrade to bring the schema to version 9. The three event caches share a pattern of a
 * numeric date_time plus an event_kind from EventKind, where -1 (NONE) widens reads and one update
 * to every kind. DEX delivery rows carry text timestamps in yyyyMMddHHmmss form plus status and
 * source codes that drive listing and cleanup, and each data method catches SQLException itself
 * and returns 0, null or a list instead of throwing.
 */
package com.dradania.casio_watch_lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Class CWLDBHelper.
 */
public final class CWLDBHelper extends SQLiteOpenHelper {

    /** The Constant DATABASE_NAME. */
    public static final String DATABASE_NAME = "CasioWatchLib.db";

    /** The Constant DATABASE_VERSION. */
    public static final int DATABASE_VERSION = 9;


    /**
     * The Class EventKind.
     * TR-WatchDataCompleteイベントの種類
     */
    public static final class EventKind {

        /** TR-Comp ProductNotifySpecial, ProductNotifyDatapack. */
        public static final int DIGITAL_ATTENTION 						= 0x2;

        /** TR-WatchDataComp TimeAndPlaceLog, LapMemoryLog, SplitMemoryLog. */
        public static final int TIME_AND_PLACE 							= 0x1;

        /** TR-WatchDataComp WorldTime. */
        public static final int WATCHDATA_TR_COMP 						= 0x3;

        /** TR-WatchDataComp MissionRecord, TrainingLog, CompetitionLog, NortificationMessage. */
        public static final int MISSION_LOG_EVENT 						= 0x4;

        /** DEX購入日情報. */
        public static final int DEX_PURCHASES_DAY = 0x5;

        /** 無操作による自動停止イベント. */
        public static final int STEP_TRACKER_AUTO_STOPPED 				= 0x6;

        /** TR-Comp StampInfo Location PreservationLocationFinish. */
        public static final int PRESERVATION_LOCATION_FINISH 			= 0x7;

        /** 該当なし. */
        public static final int NONE 									= -1;


    }

    /**
     * The Class DexDeliverySource.
     * DEX配信元の種類
     */
    public static final class DexDeliverySource {

        /** AEM配信. */
        public static final int AEM 									= 0;

        /** SMC配信. */
        public static final int SMC 									= 1;
    }

    /**
     * The Class DexCategory.
     * DEXのカテゴリ種別
     *  値		名称		        説明
         1	    Tour		        お楽しみスポットや旬なニュースなど、街の情報を紹介。
         2	    Discover		    トピックの読み物やちょっとしたお得など、街の気になる記事を表示。
         3	    Event-Info		    期間限定イベントやキャンペーン。スタジアムや、ポイントアップ期間など。
         4	    New Product		    新商品やお知らせ。「広告」のアナウンスやチュートリアル的な記事。
         5	    Sustainable	        環境活動。ECOなど、SDGsに関する記事。

         100	Birthday	        社員やアンバサダーのお誕生日であることをお伝えするコンテンツ
         101	Anniversary		    自社ウィンドーサーフィンチームの出場大会結果や、トップメッセージをお伝えするコンテンツ

     */
    public static final class DexCategory {

        /** お楽しみスポットや旬なニュースなど、街の情報を紹介。 */
        public static final int TOUR                                    = 1;

        /** discover トピックの読み物やちょっとしたお得など、街の気になる記事を表示。. */
        public static final int DISCOVER 								= 2;

        /** event info 期間限定の期間限定イベントやキャンペーン。スタジアムや、ポイントアップ期間など。. */
        public static final int EVENT_INFO 								= 3;

        /** new product 新商品のお知らせ。「広告」。「新しくこんな機能が使えるようになりました」的なチュートリアルの記事も。. */
        public static final int NEW_PRODUCT 							= 4;

        /** 環境活動。ECOなど、SDGsに関する記事。. */
        public static final int SUSTAINABLE 							= 5;

        /** 社員やアンバサダーのお誕生日であることをお伝えするコンテンツ. */
        public static final int BIRTHDAY                                = 100;

        /** 自社ウィンドーサーフィンチームの出場大会結果や、トップメッセージをお伝えするコンテンツ. */
        public static final int ANNIVERSARY                             = 101;

    }

    /**
     * The table DexDelivery.
     */
    public static final class DexDelivery implements BaseColumns {

        /** The Constant TABLE_NAME. */
        public static final String TABLE_NAME = "tb_dex_delivery";

        /** The Constant NOTICE_ID. */
        public static final String NOTICE_ID = "notice_id";

        /** The Constant DATE_TIME. */
        public static final String DATE_TIME = "date_time";

        /** The Constant PROCESSED_DATE_TIME. */
        public static final String PROCESSED_DATE_TIME = "pro_date_time";

        /** The Constant PUBLISHED_DATE_TIME. */
        public static final String PUBLISHED_DATE_TIME = "pub_date_time";

        /** The Constant UNPUBLISHED_DATE_TIME. */
        public static final String UNPUBLISHED_DATE_TIME = "unpub_date_time";

        /** The Constant CATEGORY. */
        public static final String CATEGORY = "category";

        /** The Constant STATUS_FLAG. */
        public static final String STATUS_FLAG = "status_flag";

        /** The Constant DELIVERY_SOURCE. */
        public static final String DELIVERY_SOURCE = "delivery_source";

        /** The Constant TITLE. */
        public static final String TITLE = "title";

        /** The Constant TEXT_DATA. */
        public static final String TEXT_DATA = "text_data";

        /** The Constant BIN_DATA. */
        public static final String BIN_DATA = "bin_data";

    }

    /**
     * The table DexPurchasesDayInfo.
     */
    public static final class DexPurchasesDayInfo implements BaseColumns {

        /** The Constant TABLE_NAME. */
        public static final String TABLE_NAME = "tb_dex_purchases_day_cache";

        /** The Constant DATE_TIME. */
        public static final String DATE_TIME = "date_time";

        /** The Constant EVENT_KIND. */
        public static final String EVENT_KIND = "event_kind";

        /** The Constant INCREMENT_ID. */
        public static final String INCREMENT_ID = "increment_id";

        /** The Constant WATCH_NAME. */
        public static final String WATCH_NAME = "watch_name";

    }

    /**
     * The table StampCache.
     */
    public static final class StampCache implements BaseColumns {

        /** The Constant TABLE_NAME. */
        public static final String TABLE_NAME = "tb_stamp_cache";

        /** The Constant DATE_TIME. */
        public static final String DATE_TIME = "date_time";

        /** The Constant EVENT_KIND. */
        public static final String EVENT_KIND = "event_kind";

        /** The Constant EVENT_NAME. */
        public static final String EVENT_NAME = "event_name";

        /** The Constant ORIGINAL_DATA. */
        public static final String ORIGINAL_DATA = "original_data";

        /** The Constant DELAYED_DATA. */
        public static final String DELAYED_DATA = "delayed_data";

    }

    /**
     * The table WatchDataTRCompCache.
     */
    public static final class WatchDataTRCompCache implements BaseColumns {

        /** The Constant TABLE_NAME. */
        public static final String TABLE_NAME = "tb_watchdata_tr_comp_cache";

        /** The Constant DATE_TIME. */
        public static final String DATE_TIME = "date_time";

        /** The Constant EVENT_KIND. */
        public static final String EVENT_KIND = "event_kind";

        /** The Constant EVENT_NAME. */
        public static final String EVENT_NAME = "event_name";

        /** The Constant TEXT_DATA. */
        public static final String TEXT_DATA = "text_data";

        /** The Constant DELAYED_DATA. */
        public static final String DELAYED_DATA = "delayed_data";

        /** The Constant BIN_DATA. */
        public static final String BIN_DATA = "bin_data";
    }

    /**
     * The table MissionLogEventCache.
     */
    public static final class MissionLogEventCache implements BaseColumns {

        /** The Constant TABLE_NAME. */
        public static final String TABLE_NAME = "tb_mission_log_event_cache";

        /** The Constant DATE_TIME. */
        public static final String DATE_TIME = "date_time";

        /** The Constant EVENT_KIND. */
        public static final String EVENT_KIND = "event_kind";

        /** The Constant ORIGINAL_DATA. */
        public static final String ORIGINAL_DATA = "original_data";

        /** The Constant DELAYED_DATA. */
        public static final String DELAYED_DATA = "delayed_data";

    }

    /** The Constant CREATE_ENTRIES_STAMP. */
    private static final String CREATE_ENTRIES_STAMP = "CREATE TABLE IF NOT EXISTS " + StampCache.TABLE_NAME + " ("
            + StampCache._ID + " INTEGER PRIMARY KEY,"
            + StampCache.DATE_TIME + " INTEGER,"
            + StampCache.EVENT_KIND + " INTEGER,"
            + StampCache.EVENT_NAME + " TEXT,"
            + StampCache.ORIGINAL_DATA + " TEXT,"
            + StampCache.DELAYED_DATA + " TEXT"
            + ")";

    /** The Constant CREATE_INDEX_STAMP. */
    private static final String CREATE_INDEX_STAMP = "CREATE INDEX IF NOT EXISTS IDX1 ON " + StampCache.TABLE_NAME + " ("
            + StampCache.DATE_TIME
            + "," + StampCache.EVENT_KIND
            + ")";

    /** The Constant DELETE_ENTRIES_STAMP. */
    private static final String DELETE_ENTRIES_STAMP = "DROP TABLE IF EXISTS " + StampCache.TABLE_NAME;

    /** The Constant CREATE_ENTRIES_WATCHDATA_TR_COMP. */
    private static final String CREATE_ENTRIES_WATCHDATA_TR_COMP = "CREATE TABLE IF NOT EXISTS " + WatchDataTRCompCache.TABLE_NAME + " ("
            + WatchDataTRCompCache._ID + " INTEGER PRIMARY KEY,"
            + WatchDataTRCompCache.DATE_TIME + " INTEGER,"
            + WatchDataTRCompCache.EVENT_KIND + " INTEGER,"
            + WatchDataTRCompCache.EVENT_NAME + " TEXT,"
            + WatchDataTRCompCache.TEXT_DATA + " TEXT,"
            + WatchDataTRCompCache.DELAYED_DATA + " TEXT,"
            + WatchDataTRCompCache.BIN_DATA + " BLOB"
            + ")";

    /** The Constant CREATE_INDEX_WATCHDATA_TR_COMP. */
    private static final String CREATE_INDEX_WATCHDATA_TR_COMP = "CREATE INDEX IF NOT EXISTS "
            + WatchDataTRCompCache.TABLE_NAME + "_IDX1 ON " + WatchDataTRCompCache.TABLE_NAME + " ("
            + WatchDataTRCompCache.DATE_TIME + ","
            + WatchDataTRCompCache.EVENT_KIND + ")";

    /** The Constant DELETE_ENTRIES_WATCHDATA_TR_COMP. */
    private static final String DELETE_ENTRIES_WATCHDATA_TR_COMP = "DROP TABLE IF EXISTS " + WatchDataTRCompCache.TABLE_NAME;

    /** The Constant CREATE_ENTRIES_MISSION_LOG_EVENT_CACHE. */
    private static final String CREATE_ENTRIES_MISSION_LOG_EVENT_CACHE =
            "CREATE TABLE IF NOT EXISTS " + MissionLogEventCache.TABLE_NAME + " ("
            + MissionLogEventCache._ID + " INTEGER PRIMARY KEY,"
            + MissionLogEventCache.DATE_TIME + " INTEGER,"
            + MissionLogEventCache.EVENT_KIND + " INTEGER,"
            + MissionLogEventCache.ORIGINAL_DATA + " TEXT,"
            + MissionLogEventCache.DELAYED_DATA + " TEXT"
            + ")";

    /** The Constant CREATE_INDEX_MISSION_LOG_EVENT_CACHE. */
    private static final String CREATE_INDEX_MISSION_LOG_EVENT_CACHE =
            "CREATE INDEX IF NOT EXISTS " + MissionLogEventCache.TABLE_NAME + "_IDX1 ON " + MissionLogEventCache.TABLE_NAME + " ("
            + MissionLogEventCache.DATE_TIME
            + "," + MissionLogEventCache.EVENT_KIND
            + ")";

    /** The Constant DELETE_ENTRIES_MISSION_LOG_EVENT_CACHE. */
    private static final String DELETE_ENTRIES_MISSION_LOG_EVENT_CACHE =
            "DROP TABLE IF EXISTS " + MissionLogEventCache.TABLE_NAME;

    /** The Constant CREATE_ENTRIES_DEX_DELIVERY. */
    private static final String CREATE_ENTRIES_DEX_DELIVERY = "CREATE TABLE IF NOT EXISTS " + DexDelivery.TABLE_NAME + " ("
            + DexDelivery._ID + " INTEGER PRIMARY KEY,"
            + DexDelivery.NOTICE_ID + " TEXT,"
            + DexDelivery.DATE_TIME + " TEXT,"
            + DexDelivery.PROCESSED_DATE_TIME + " TEXT,"
            + DexDelivery.PUBLISHED_DATE_TIME + " TEXT,"
            + DexDelivery.UNPUBLISHED_DATE_TIME + " TEXT,"
            + DexDelivery.CATEGORY + " INTEGER,"
            + DexDelivery.DELIVERY_SOURCE + " INTEGER,"
            + DexDelivery.STATUS_FLAG + " INTEGER,"
            + DexDelivery.TITLE + " TEXT,"
            + DexDelivery.TEXT_DATA + " TEXT,"
            + DexDelivery.BIN_DATA + " BLOB"
            + ")";

    /** The Constant CREATE_INDEX1_DEX_DELIVERY. */
    private static final String CREATE_INDEX1_DEX_DELIVERY =
            "CREATE UNIQUE INDEX IF NOT EXISTS " + DexDelivery.TABLE_NAME + "_IDX1 ON "
                    + DexDelivery.TABLE_NAME + " (" + DexDelivery.NOTICE_ID + ")";

    /** The Constant CREATE_INDEX2_DEX_DELIVERY. */
    private static final String CREATE_INDEX2_DEX_DELIVERY =
            "CREATE INDEX IF NOT EXISTS " + DexDelivery.TABLE_NAME + "_IDX2 ON "
                    + DexDelivery.TABLE_NAME + " (" + DexDelivery.PUBLISHED_DATE_TIME + ")";

    /** The Constant CREATE_INDEX3_DEX_DELIVERY. */
    private static final String CREATE_INDEX3_DEX_DELIVERY =
            "CREATE INDEX IF NOT EXISTS " + DexDelivery.TABLE_NAME + "_IDX3 ON "
                    + DexDelivery.TABLE_NAME + " (" + DexDelivery.STATUS_FLAG + ")";

    /** The Constant CREATE_INDEX4_DEX_DELIVERY. */
    private static final String CREATE_INDEX4_DEX_DELIVERY =
            "CREATE INDEX IF NOT EXISTS " + DexDelivery.TABLE_NAME + "_IDX4 ON "
                    + DexDelivery.TABLE_NAME + " (" + DexDelivery.UNPUBLISHED_DATE_TIME + ")";

    /** The Constant DELETE_ENTRIES_DEX_DELIVERY. */
    private static final String DELETE_ENTRIES_DEX_DELIVERY =
            "DROP TABLE IF EXISTS " + DexDelivery.TABLE_NAME;

    /** The Constant CREATE_ENTRIES_DEX_PURCHASES_DAY. */
    private static final String CREATE_ENTRIES_DEX_PURCHASES_DAY = "CREATE TABLE IF NOT EXISTS " + DexPurchasesDayInfo.TABLE_NAME + " ("
            + DexPurchasesDayInfo._ID + " INTEGER,"
            + DexPurchasesDayInfo.DATE_TIME + " TEXT,"
            + DexPurchasesDayInfo.EVENT_KIND + " INTEGER,"
            + DexPurchasesDayInfo.INCREMENT_ID + " TEXT PRIMARY KEY,"
            + DexPurchasesDayInfo.WATCH_NAME + " TEXT"
            + ")";

    /** The Constant CREATE_INDEX_DEX_PURCHASES_DAY. */
    private static final String CREATE_INDEX_DEX_PURCHASES_DAY = "CREATE INDEX IF NOT EXISTS "
            + DexPurchasesDayInfo.TABLE_NAME + "_IDX1 ON " + DexPurchasesDayInfo.TABLE_NAME + " ("
            + DexPurchasesDayInfo.DATE_TIME + ","
            + DexPurchasesDayInfo.EVENT_KIND + ")";

    /** The Constant DELETE_ENTRIES_DEX_PURCHASES_DAY. */
    private static final String DELETE_ENTRIES_DEX_PURCHASES_DAY = "DROP TABLE IF EXISTS " + DexPurchasesDayInfo.TABLE_NAME;

    /** The m db helper. */
    private static CWLDBHelper mDBHelper;

    /**
     * Instantiates a new CWLDBHelper.
     *
     * @param context the context
     */
    private CWLDBHelper(final Context context) {
        // A null cursor factory selects the default cursor. The framework compares
        // DATABASE_VERSION (9) with the version stored in the database file to decide whether
        // onCreate, onUpgrade or onDowngrade runs when the database is first opened.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d(Tag.OTHER, "CasioDBHelper Constractor!");
    }

    /**
     * Gets the single instance of CWLDBHelper.
     *
     * @param context the context
     * @return single instance of CWLDBHelper
     */
    public static synchronized CWLDBHelper getInstance(final Context context) {
        // The class lock makes concurrent first calls build only one helper. Only the context from
        // the very first call is kept; context arguments on later calls are ignored.
        if (mDBHelper == null) {
            mDBHelper = new CWLDBHelper(context);
        }
        return mDBHelper;
    }

    /* (非 Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {

        Log.d(Tag.OTHER, "CasioDBHelper onCreate!");

        // All thirteen statements share one try block, so an SQLException from any of them skips
        // every statement after it. The IF NOT EXISTS clauses turn each statement into a no-op
        // when its table or index already exists, which is what lets onUpgrade call this method on
        // a populated database without losing rows.
        try {
            // キャッシュテーブルの作成
            db.execSQL(CREATE_ENTRIES_STAMP);
            // The index covers date_time and event_kind, the two columns that every stamp query,
            // delete and update below filters on.
            db.execSQL(CREATE_INDEX_STAMP);

            db.execSQL(CREATE_ENTRIES_WATCHDATA_TR_COMP);
            db.execSQL(CREATE_INDEX_WATCHDATA_TR_COMP);

            db.execSQL(CREATE_ENTRIES_MISSION_LOG_EVENT_CACHE);
            db.execSQL(CREATE_INDEX_MISSION_LOG_EVENT_CACHE);

            // In this table the primary key is the text column increment_id, so _id is an ordinary
            // integer column and not the rowid alias. replaceDexPurchasesDay depends on
            // increment_id being the key so that it can overwrite a row.
            db.execSQL(CREATE_ENTRIES_DEX_PURCHASES_DAY);
            db.execSQL(CREATE_INDEX_DEX_PURCHASES_DAY);

            db.execSQL(CREATE_ENTRIES_DEX_DELIVERY);
            // This index is unique on notice_id, so a second insert with an existing notice id
            // breaks the constraint and getDexDelivery can find at most one row per notice id.
            db.execSQL(CREATE_INDEX1_DEX_DELIVERY);
            // The published, status_flag and unpublished indices match the columns that
            // getDexDeliveryList, the delete methods and deleteDexDeliveryIfNeed compare against.
            db.execSQL(CREATE_INDEX2_DEX_DELIVERY);
            db.execSQL(CREATE_INDEX3_DEX_DELIVERY);
            db.execSQL(CREATE_INDEX4_DEX_DELIVERY);

        } catch (final SQLException e) {
            // The failure is only printed, so onCreate returns normally and the framework still
            // records version 9. A table that failed here is next attempted only when onCreate
            // runs again, for example from onUpgrade.
            e.printStackTrace();
        }
    }


    /* (非 Javadoc)
     * バージョンのアップグレードを行う
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d(Tag.OTHER, "CasioDBHelper onUpgrade! oldVersion=" + oldVersion + " newVersion=" + newVersion);
        // 旧バージョン6からの場合、既存のDEXテーブルを破棄して作り直す
        if (oldVersion == 6) {
            try {
                Log.d(Tag.OTHER, "CasioDBHelper onUpgrade! Delete DexDelivery!");
                // Coming from version 6, the whole delivery table is dropped along with its rows
                // and indices. The onCreate call at the end then rebuilds it with the current
                // columns, including delivery_source.
                db.execSQL(DELETE_ENTRIES_DEX_DELIVERY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Versions 7 and 8 keep their delivery rows and only gain the delivery_source column.
        // DEFAULT 0 gives every existing row the AEM code, which deleteDexDeliveryIfNeed removes
        // as soon as that row's status_flag is 0.
        if (oldVersion >= 7 &&
                oldVersion <= 8) {
            try {
                // ADD COLUMN has no IF NOT EXISTS form, so execSQL throws on a table that already
                // has the column. The surrounding catch keeps that from stopping the final
                // onCreate call.
                final String addColumnSql = "ALTER TABLE " + DexDelivery.TABLE_NAME + " ADD COLUMN " + DexDelivery.DELIVERY_SOURCE + " INTEGER DEFAULT 0";
                Log.d(Tag.OTHER, "CasioDBHelper onUpgrade! Update DexDelivery! sql=" + addColumnSql);
                db.execSQL(addColumnSql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This runs for every version pair, including versions older than 6. It creates any table
        // or index that is still missing and leaves existing tables and their rows untouched.
        onCreate(db);
    }

    /* (非 Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onDowngrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws. Routing to onUpgrade instead means a file
        // with a stored version above 9 matches neither the 6 nor the 7–8 branch, so it only gets
        // missing tables created.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * タイムスタンプキャッシュを挿入する
     *
     * @param dateTime データ生成日時(ミリ秒)
     * @param eventKind イベント種別（TYPE_～）
     * @param eventName イベント名称（CCL_MSG(event_name)）
     * @param originalData オリジナルデータ
     * @param delayedData 遅延データ
     * @return RowId
     */
    public long insertStampCache(final long dateTime, final int eventKind, final String eventName,
                                 final String originalData, final String delayedData) {

        // ret stays 0 only when getWritableDatabase throws an SQLException. SQLiteDatabase.insert
        // reports a failed insert itself by returning -1, and otherwise returns the new row id.
        long ret = 0;
        try {
            // Once the database is open, the helper hands back the same open database on later
            // calls, so repeating this call in every method does not reopen the file.
            final SQLiteDatabase db = getWritableDatabase();
            final ContentValues initialValues = new ContentValues();

            initialValues.put(StampCache.DATE_TIME, dateTime);
            initialValues.put(StampCache.EVENT_KIND, eventKind);
            initialValues.put(StampCache.EVENT_NAME, eventName);
            initialValues.put(StampCache.ORIGINAL_DATA, originalData);
            initialValues.put(StampCache.DELAYED_DATA, delayedData);

            // _id is INTEGER PRIMARY KEY, so the returned row id is the new row's _id. That value
            // is what deleteStampCache(int) and updateStampCache(int, ...) expect.
            ret = db.insert(StampCache.TABLE_NAME, null, initialValues);
        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * タイムスタンプキャッシュ削除する
     *
     * @param id ID(_ID)
     * @return 削除行数 (エラーは 0)
     */
    public int deleteStampCache(final int id) {
        int ret = 0;
        try {
            Log.d(Tag.OTHER, "aId=" + id);
            final SQLiteDatabase db = getWritableDatabase();

            // _id is the primary key, so this matches at most one row and returns 1, or 0 when no
            // row has that id.
            final String where = StampCache._ID + "=?";
            final String[] whereArgs = {String.valueOf(id)};
            ret = db.delete(StampCache.TABLE_NAME, where, whereArgs);

        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * タイムスタンプキャッシュ削除する
     *
     * @param startTime 開始時刻
     * @param endTime 終了時刻
     * @param eventKind イベント種別
     * @return 削除行数 (エラーは 0)
     */
    public int deleteStampCache(final long startTime, final long endTime, final int eventKind) {
        int ret = 0;
        try {
            Log.d(Tag.OTHER, "startTime=" + startTime + " endTime=" + endTime + " eventKind=" + eventKind);
            final SQLiteDatabase db = getWritableDatabase();

            // Both bounds are inclusive. The arguments are bound as strings, but the date_time and
            // event_kind columns have INTEGER affinity, so SQLite compares them as numbers. For
            // example, start 1000, end 2000 and kind 1 removes kind-1 rows stamped 1000 through
            // 2000. Here -1 is compared literally, so EventKind.NONE only matches rows whose
            // stored kind is -1.
            final String where = StampCache.EVENT_KIND + "=? AND " + StampCache.DATE_TIME + ">=? AND " + StampCache.DATE_TIME + "<=?";
            final String[] whereArgs = {String.valueOf(eventKind), String.valueOf(startTime), String.valueOf(endTime)};
            Log.d(Tag.OTHER, "deleteStampCahce where=" + where + " whereArgs=" + whereArgs);
            ret = db.delete(StampCache.TABLE_NAME, where, whereArgs);

        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * タイムスタンプキャッシュを全て削除する
     *
     * @return 削除行数 (エラーは 0)
     * @deprecated deleteAllCache を使用する。
     */
    @Deprecated
    public int deleteAllStampCahce() {
    	// This empties all five tables through deleteAllCache, not only the stamp cache.
    	return deleteAllCache();
    }
    
    /**
     * 全キャッシュを全て削除する
     * 
     * @return 削除行数 エラーは 0
     */
    public int deleteAllCache() {
    	int ret = 0;
    	try {
    		final SQLiteDatabase db = getWritableDatabase();
    		// A delete with a null where clause removes every row and returns how many it removed.
    		// The five deletes run one after another with no transaction, so if one throws, the
    		// tables already emptied stay empty and ret holds only their summed counts.
    		ret = db.delete(StampCache.TABLE_NAME, null, null);
    		ret += db.delete(WatchDataTRCompCache.TABLE_NAME, null, null);
    		ret += db.delete(MissionLogEventCache.TABLE_NAME, null, null);
    		ret += db.delete(DexPurchasesDayInfo.TABLE_NAME, null, null);
            // The DEX delivery table is cleared too, so the total counts delivery records as well
            // as cache rows.
            ret += db.delete(DexDelivery.TABLE_NAME, null, null);
    	} catch (final SQLException e) {
            e.printStackTrace();
        }
    	return ret;
    }

    /**
     * タイムスタンプキャッシュを更新する
     *
     * @param aId 該当ID
     * @param dateTime データ生成日時(ミリ秒)
     * @param eventKind イベント種別（TYPE_～）
     * @param eventName イベント名称（CCL_MSG(event_name)）
     * @param originalData オリジナルデータ
     * @param delayedData 遅延データ
     * @return 更新行数 (エラーは 0)
     */
    public int updateStampCache(final int aId, final long dateTime, final int eventKind,
                                final String eventName, final String originalData, final String delayedData) {

        int ret = 0;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            final ContentValues initialValues = new ContentValues();

            initialValues.put(StampCache.DATE_TIME, dateTime);
            initialValues.put(StampCache.EVENT_KIND, eventKind);
            initialValues.put(StampCache.EVENT_NAME, eventName);
            initialValues.put(StampCache.ORIGINAL_DATA, originalData);
            initialValues.put(StampCache.DELAYED_DATA, delayedData);

            final String where = StampCache._ID + "=?";
            final String[] whereArgs = {String.valueOf(aId)};
            // All five data columns of the row with this _id are overwritten, and a null string is
            // stored as SQL NULL. The count is 1 on a match and 0 when the id is absent.
            ret = db.update(StampCache.TABLE_NAME, initialValues, where, whereArgs);

        }catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * タイムスタンプキャッシュを更新する
     *
     * @param dateTime データ生成日時(ミリ秒)
     * @param eventKind イベント種別（TYPE_～）（EventKind.NONEで全種別）
     * @param delayedData 遅延データ
     * @return 更新行数 (エラーは 0)
     */
    public int updateStampCache(final long dateTime, final int eventKind, final String delayedData) {

        int ret = 0;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            String where;
            String[] whereArgs;

            final ContentValues initialValues = new ContentValues();

            // Only delayed_data is written, and the matched rows keep every other column.
            initialValues.put(StampCache.DELAYED_DATA, delayedData);

            // EventKind.NONE (-1) acts as a wildcard here: every row with exactly this date_time
            // gets the new delayed_data whatever its kind. Several rows can change at once, so the
            // returned count can be above 1.
            if (eventKind == EventKind.NONE) {
                where = StampCache.DATE_TIME + "=?";
                whereArgs = new String[1];
                whereArgs[0] = String.valueOf(dateTime);
            } else {
                where = StampCache.EVENT_KIND + "=? AND " + StampCache.DATE_TIME + "=?";
                whereArgs = new String[2];
                whereArgs[0] = String.valueOf(eventKind);
                whereArgs[1] = String.valueOf(dateTime);
            }
            Log.d(Tag.OTHER, "updateStampCache where=" + where);
            for (int i = 0; i < whereArgs.length; i++) {
                Log.d(Tag.OTHER, "updateStampCache whereArgs[" + i + "]=" + whereArgs[i]);
            }
            ret = db.update(StampCache.TABLE_NAME, initialValues, where, whereArgs);
            Log.d(Tag.OTHER, "updateStampCache ret=" + ret);
        }catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 指定範囲内のタイムスタンプキャッシュをList形式で取得する
     *
     * @param startTime 検索開始時間(ミリ秒)
     * @param endTime 検索終了時間(ミリ秒)
     * @return 当てはまるRowデータ
     */
    public List<StampCacheRecord> getStampCacheList(final long startTime, final long endTime) {
    	// Passing EventKind.NONE selects the branch in the three-argument overload that drops the
    	// event_kind test.
    	return getStampCacheList(startTime, endTime, EventKind.NONE);
    }

    /**
     * 指定範囲内のタイムスタンプキャッシュをList形式で取得する
     *
     * @param startTime 検索開始時間(ミリ秒)
     * @param endTime 検索終了時間(ミリ秒)
     * @param eventKind イベント種別（CWLDBHelper.EventKind）
     * @return 当てはまるRowデータ
     */
    public List<StampCacheRecord> getStampCacheList(final long startTime, final long endTime, final int eventKind) {

        final List<StampCacheRecord> ret = new ArrayList<StampCacheRecord>();
        Cursor cur = null;
        try {
            String where;
            String[] whereArgs;
            final String[] columns = null;
            final String groupBy = null;
            final String having = null;
            // Rows come back oldest first by date_time. Rows that share a date_time have no set
            // order among themselves.
            final String orderBy = StampCache.DATE_TIME + " asc";

            // -1 is a sentinel for "any kind", so rows stored with kind -1 cannot be selected on
            // their own. Any other value adds an equality test on event_kind. Both range bounds
            // are inclusive: start 1000 and end 2000 return rows stamped 1000 and 2000.
            if(eventKind == EventKind.NONE){
                where = StampCache.DATE_TIME + ">=? AND " + StampCache.DATE_TIME + "<=?";
                whereArgs = new String[2];
                whereArgs[0] = String.valueOf(startTime);
                whereArgs[1] = String.valueOf(endTime);
            }else{
                where = StampCache.EVENT_KIND + "=? AND " + StampCache.DATE_TIME + ">=? AND " + StampCache.DATE_TIME + "<=?";
                whereArgs = new String[3];
                whereArgs[0] = String.valueOf(eventKind);
                whereArgs[1] = String.valueOf(startTime);
                whereArgs[2] = String.valueOf(endTime);
            }
            Log.d(Tag.OTHER, "getStampCashList where=" + where + " whereArgs=" + whereArgs);

            final SQLiteDatabase db = getReadableDatabase();
            // Null columns, groupBy and having mean every column is returned and no rows are
            // grouped.
            cur = db.query(StampCache.TABLE_NAME, columns, where, whereArgs, groupBy, having, orderBy);

            Log.d(Tag.OTHER, "cur=" + cur);

            // No matching rows gives an empty list, never null. An SQLException during reading
            // returns whatever rows were added before it.
            while (cur.moveToNext()) {
                final StampCacheRecord record = new StampCacheRecord();
                // Each column index is looked up by name, so the mapping does not depend on the
                // order of columns in the table.
                record.mId = cur.getLong(cur.getColumnIndex(StampCache._ID));
                record.mDateTime = cur.getLong(cur.getColumnIndex(StampCache.DATE_TIME));
                record.mEventKind = cur.getInt(cur.getColumnIndex(StampCache.EVENT_KIND));
                record.mEventName = cur.getString(cur.getColumnIndex(StampCache.EVENT_NAME));
                record.mOriginalData = cur.getString(cur.getColumnIndex(StampCache.ORIGINAL_DATA));
                record.mDelayedData = cur.getString(cur.getColumnIndex(StampCache.DELAYED_DATA));

                ret.add(record);
            }

        } catch (final SQLException e) {
            e.printStackTrace();
        } finally {
            // Closing the cursor in finally releases it even when reading a row throws.
            if (cur != null) {
                cur.close();
            }
        }

        return ret;
    }


    /**
     * DEX配信履歴を挿入する
     *
     * @param noticeId DEXのノーティスID
     * @param dateTIme データ生成日時(ミリ秒)
     * @param processedDateTime 処理日時（yyyyMMddHHmmss）
     * @param publishedDateTime 公開日時（yyyyMMddHHmmss）
     * @param unpublishedDateTime 非公開日時（yyyyMMddHHmmss）
     * @param category カテゴリ
     * @param deliverySource 配信元
     * @param stateFlag 状態フラグ
     * @param title タイトル
     * @param textData テキストデータ
     * @param binData バイナリデータ
     * @return RowId
     */
    public long insertDexDelivery(final String noticeId, final String dateTIme, final String processedDateTime, final String publishedDateTime
            , final String unpublishedDateTime, final int category, final int deliverySource, final int stateFlag
            , final String title, final String textData, final byte[] binData) {

        long ret = 0;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            final ContentValues initialValues = new ContentValues();

            initialValues.put(DexDelivery.NOTICE_ID, noticeId);
            initialValues.put(DexDelivery.DATE_TIME, dateTIme);
            initialValues.put(DexDelivery.PROCESSED_DATE_TIME, processedDateTime);
            // Every time column in this table is TEXT. With the fixed-width yyyyMMddHHmmss format,
            // string order matches time order, and the comparisons in getDexDeliveryList and the
            // delete methods rely on that.
            initialValues.put(DexDelivery.PUBLISHED_DATE_TIME, publishedDateTime);
            initialValues.put(DexDelivery.UNPUBLISHED_DATE_TIME, unpublishedDateTime);
            initialValues.put(DexDelivery.CATEGORY, category);
            initialValues.put(DexDelivery.DELIVERY_SOURCE, deliverySource);
            initialValues.put(DexDelivery.STATUS_FLAG, stateFlag);
            initialValues.put(DexDelivery.TITLE, title);
            initialValues.put(DexDelivery.TEXT_DATA, textData);
            initialValues.put(DexDelivery.BIN_DATA, binData);

            // If noticeId already exists, the unique index on notice_id rejects the row and insert
            // returns -1; nothing is overwritten.
            ret = db.insert(DexDelivery.TABLE_NAME, null, initialValues);
        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * 　DEXの配信履歴を取得する
     *
     * @param noticeId NoticeID
     * @return 当てはまるRowデータ
     */
    public DexDeliveryRecord getDexDelivery(final String noticeId) {

        // ret stays null when no row matches or when the query throws an SQLException.
        DexDeliveryRecord ret = null;
        Cursor cur = null;
        try {
            final String where = DexDelivery.NOTICE_ID + "=?";
            final String[] whereArgs = {noticeId};

            Log.d(Tag.OTHER, "getDexDelivery where=" + where);
            Log.d(Tag.OTHER, "getDexDelivery whereArgs=" + whereArgs[0]);

            final String[] columns = null;
            final String groupBy = null;
            final String having = null;
            final String orderBy = null;

            final SQLiteDatabase db = getReadableDatabase();
            cur = db.query(DexDelivery.TABLE_NAME, columns, where, whereArgs, groupBy, having, orderBy);

            Log.d(Tag.OTHER, "cur=" + cur);

            // notice_id is unique, so this loop runs at most once and ret is that single row.
            while(cur.moveToNext()){
                final DexDeliveryRecord record = new DexDeliveryRecord();
                ret = record;
                record.mId = cur.getLong(cur.getColumnIndex(DexDelivery._ID));
                record.mNoticeId = cur.getString(cur.getColumnIndex(DexDelivery.NOTICE_ID));
                record.mTitle = cur.getString(cur.getColumnIndex(DexDelivery.TITLE));
                record.mDateTime = cur.getString(cur.getColumnIndex(DexDelivery.DATE_TIME));
                record.mProcessedDateTime = cur.getString(cur.getColumnIndex(DexDelivery.PROCESSED_DATE_TIME));
                record.mPublishedDateTime = cur.getString(cur.getColumnIndex(DexDelivery.PUBLISHED_DATE_TIME));
                record.mUnpublishedDateTime = cur.getString(cur.getColumnIndex(DexDelivery.UNPUBLISHED_DATE_TIME));
                record.mCategory = cur.getInt(cur.getColumnIndex(DexDelivery.CATEGORY));
                record.mDeliverySource = cur.getInt(cur.getColumnIndex(DexDelivery.DELIVERY_SOURCE));
                record.mStatusFlag = cur.getInt(cur.getColumnIndex(DexDelivery.STATUS_FLAG));
                record.mTextData = cur.getString(cur.getColumnIndex(DexDelivery.TEXT_DATA));
                record.mBinData = cur.getBlob(cur.getColumnIndex(DexDelivery.BIN_DATA));
            }
        } catch (final SQLException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return ret;
    }

    /**
     * 　DEXの配信履歴をListにして取得する(ステータスフラグが2以下のもの)
     *
     * @param nowTime 現在時刻
     * @return 当てはまるRowデータ
     */
    public List<DexDeliveryRecord> getDexDeliveryList(final String nowTime) {

        final List<DexDeliveryRecord> ret = new ArrayList<DexDeliveryRecord>();
        Cursor cur = null;
        try {
            // The query selects rows whose status_flag is at most 2 and whose publication time is
            // not later than nowTime. The 2 is bound as text but compared numerically, because of
            // the column's INTEGER affinity. published_date_time is TEXT, so nowTime must use the
            // same 14-digit form for the string comparison to follow time order.
            final String where = DexDelivery.STATUS_FLAG + "<=? AND " + DexDelivery.PUBLISHED_DATE_TIME + "<=?";
            final String[] whereArgs = {String.valueOf(2), nowTime};

            Log.d(Tag.OTHER, "getDexDeliveryList where=" + where);
            for (int i = 0; i < whereArgs.length; i++) {
                Log.d(Tag.OTHER, "getDexDeliveryList whereArgs=" + whereArgs[i]);
            }

            final String[] columns = null;
            final String groupBy = null;
            final String having = null;
            // This seven-argument query call takes no separate limit, so the LIMIT rides at the
            // end of the ORDER BY text. The result is at most 10 rows, with the newest publication
            // first.
            final String orderBy = DexDelivery.PUBLISHED_DATE_TIME + " desc limit 10";

            final SQLiteDatabase db = getReadableDatabase();
            cur = db.query(DexDelivery.TABLE_NAME, columns, where, whereArgs, groupBy, having, orderBy);

            Log.d(Tag.OTHER, "cur=" + cur);

            // The fields are filled the same way as in getDexDelivery, but each row is collected
            // instead of only one being kept.
            while(cur.moveToNext()){
                final DexDeliveryRecord record = new DexDeliveryRecord();
                record.mId = cur.getLong(cur.getColumnIndex(DexDelivery._ID));
                record.mNoticeId = cur.getString(cur.getColumnIndex(DexDelivery.NOTICE_ID));
                record.mTitle = cur.getString(cur.getColumnIndex(DexDelivery.TITLE));
                record.mDateTime = cur.getString(cur.getColumnIndex(DexDelivery.DATE_TIME));
                record.mProcessedDateTime = cur.getString(cur.getColumnIndex(DexDelivery.PROCESSED_DATE_TIME));
                record.mPublishedDateTime = cur.getString(cur.getColumnIndex(DexDelivery.PUBLISHED_DATE_TIME));
                record.mUnpublishedDateTime = cur.getString(cur.getColumnIndex(DexDelivery.UNPUBLISHED_DATE_TIME));
                record.mCategory = cur.getInt(cur.getColumnIndex(DexDelivery.CATEGORY));
                record.mDeliverySource = cur.getInt(cur.getColumnIndex(DexDelivery.DELIVERY_SOURCE));
                record.mStatusFlag = cur.getInt(cur.getColumnIndex(DexDelivery.STATUS_FLAG));
                record.mTextData = cur.getString(cur.getColumnIndex(DexDelivery.TEXT_DATA));
                record.mBinData = cur.getBlob(cur.getColumnIndex(DexDelivery.BIN_DATA));

                ret.add(record);
            }
        } catch (final SQLException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return ret;
    }


    /**
     * DEX配信履歴を削除する
     *
     * @param unpublishedDatetime 非公開日時
     * @return 削除行数 (エラーは 0)
     */
    public int deleteDexDelivery(final String unpublishedDatetime) {
        int ret = 0;
        try {

            Log.d(Tag.OTHER, "dateTime=" + unpublishedDatetime);
            final SQLiteDatabase db = getWritableDatabase();

            // The comparison is strict, so a row whose unpublished_date_time equals the argument
            // is kept. A NULL unpublished_date_time never satisfies <, so such rows are also kept.
            final String where = DexDelivery.UNPUBLISHED_DATE_TIME + "<?";

            final String[] whereArgs = {String.valueOf(unpublishedDatetime)};

            Log.d(Tag.OTHER, "deleteDexDelivery where=" + where + " whereArgs=" + whereArgs[0]);

            ret = db.delete(DexDelivery.TABLE_NAME, where, whereArgs);

        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * DEX配信履歴を削除する　(ステータスフラグ指定版）
     *
     * @param statusFlag ステータスフラグ。
     * @return 削除行数 (エラーは 0)
     */
    public int deleteDexDelivery(final int statusFlag) {
        int ret = 0;
        try {

            Log.d(Tag.OTHER, "statusFlag=" + statusFlag);
            final SQLiteDatabase db = getWritableDatabase();

            // This is an exact match on status_flag. Passing 1, for example, removes every row
            // marked 1 whatever its source or dates.
            final String where = DexDelivery.STATUS_FLAG + "=?";

            final String[] whereArgs = {String.valueOf(statusFlag)};

            Log.d(Tag.OTHER, "deleteDexDelivery where=" + where + " whereArgs=" + whereArgs);

            ret = db.delete(DexDelivery.TABLE_NAME, where, whereArgs);

        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * DEX配信履歴を全て削除する
     *
     * @return 削除行数 (エラーは 0)
     */
    public int deleteAllDexDelivery() {
        int ret = 0;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            // A null where clause removes every delivery row and leaves the other four tables
            // alone.
            ret = db.delete(DexDelivery.TABLE_NAME, null, null);
        } catch (final SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * DEX購入日情報を全て削除する
     *
     * @return 削除行数 (エラーは 0)
     */
    public int deleteAllDexInfo() {
        int ret = 0;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            // Only the purchase-day table is emptied.
            ret = db.delete(DexPurchasesDayInfo.TABLE_NAME, null, null);
        } catch (final SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * DEX配信履歴を更新する。配信履歴などの更新
     *
     * @param id 該当ID
     * @param dateTIme データ生成日時(ミリ秒)
     * @param publishedDateTime 公開日時（yyyyMMddHHmmss）
     * @param unpublishedDateTime 非公開日時（yyyyMMddHHmmss）
     * @param category カテゴリ
     * @param deliverySource 配信元
     * @param title タイトル
     * @return 更新行数 (エラーは 0)
     */
    public int updateDexDelivery(final long id, final String dateTIme, final String publishedDateTime, final String unpublishedDateTime, final int category, final int deliverySource, final String title) {
        int ret = 0;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            final ContentValues initialValues = new ContentValues();

            // Only these six columns are rewritten. notice_id, processed_date_time, status_flag,
            // text_data and bin_data keep their stored values.
            initialValues.put(DexDelivery.DATE_TIME, dateTIme);
            initialValues.put(DexDelivery.PUBLISHED_DATE_TIME, publishedDateTime);
            initialValues.put(DexDelivery.UNPUBLISHED_DATE_TIME, unpublishedDateTime);
            initialValues.put(DexDelivery.CATEGORY, category);
            initialValues.put(DexDelivery.DELIVERY_SOURCE, deliverySource);
            initialValues.put(DexDelivery.TITLE, title);

            // _id is the primary key, so the count is 1 when the id exists and 0 otherwise.
            final String where = DexDelivery._ID + "=?";
            final String[] whereArgs = {String.valueOf(id)};
            ret = db.update(DexDelivery.TABLE_NAME, initialValues, where, whereArgs);



        }catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * DEX配信履歴を更新する。状態フラグと処理日時を更新する
     *
     * @param id 該当ID
     * @param stateFlag 状態フラグ
     * @param processedDateTime 処理日時（yyyyMMddHHmmss）
     * @return 更新行数 (エラーは 0)
     */
    public int updateDexDelivery(final long id, final int stateFlag, final String processedDateTime) {
        int ret = 0;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            final ContentValues initialValues = new ContentValues();
            // deleteDexDeliveryIfNeed reads these two columns. A row set to status 1 here becomes
            // removable once its processed time falls before the cutoff passed there, and a row
            // set to 0 is removed at once if its source is AEM.
            initialValues.put(DexDelivery.PROCESSED_DATE_TIME, processedDateTime);
            initialValues.put(DexDelivery.STATUS_FLAG, stateFlag);
            final String where = DexDelivery._ID + "=?";
            final String[] whereArgs = {String.valueOf(id)};
            ret = db.update(DexDelivery.TABLE_NAME, initialValues, where, whereArgs);

        }catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * TR-WatchDataCompleteタイムスタンプキャッシュを挿入する
     *
     * @param dateTime データ生成日時(ミリ秒)
     * @param eventKind イベント種別（TYPE_～）
     * @param eventName イベント名称（CCL_MSG(event_name)）
     * @param textData 元データ
     * @param delayedData 遅延ステータス
     * @param binData バイナリデータ
     * @return RowId
     */
    public long insertWatchDataTRCompCache(final long dateTime, final int eventKind, final String eventName,
                                           final String textData, final String delayedData, final byte[] binData){

        long ret = 0;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            final ContentValues initialValues = new ContentValues();

            initialValues.put(WatchDataTRCompCache.DATE_TIME, dateTime);
            initialValues.put(WatchDataTRCompCache.EVENT_KIND, eventKind);
            initialValues.put(WatchDataTRCompCache.EVENT_NAME, eventName);
            initialValues.put(WatchDataTRCompCache.TEXT_DATA, textData);
            initialValues.put(WatchDataTRCompCache.DELAYED_DATA, delayedData);
            initialValues.put(WatchDataTRCompCache.BIN_DATA, binData);

            // As in the stamp table, _id is INTEGER PRIMARY KEY, so the returned row id equals the
            // new _id; -1 means insert failed.
            ret = db.insert(WatchDataTRCompCache.TABLE_NAME, null, initialValues);
        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * TR-WatchDataCompleteタイムスタンプキャッシュを更新する
     *
     * @param dateTime データ生成日時(ミリ秒)
     * @param delayedData 遅延データ
     * @return 更新行数 (エラーは 0)
     */
    public int updateWatchDataTRCompCache(final long dateTime, final String delayedData) {

        int ret = 0;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            String where;
            String[] whereArgs;

            final ContentValues initialValues = new ContentValues();

            initialValues.put(WatchDataTRCompCache.DELAYED_DATA, delayedData);

            where = WatchDataTRCompCache.DATE_TIME + "=?";
            whereArgs = new String[1];
            // The match is on date_time alone, with no kind filter, so every cached row sharing
            // that timestamp gets the new delayed_data.
            whereArgs[0] = String.valueOf(dateTime);

            Log.d(Tag.OTHER, "updateWatchDataTRCompCache where=" + where + " whereArgs=" + whereArgs);

            ret = db.update(WatchDataTRCompCache.TABLE_NAME, initialValues, where, whereArgs);
            Log.d(Tag.OTHER, "updateWatchDataTRCompCache ret=" + ret);

        }catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 指定範囲内のTR-WatchDataCompleteタイムスタンプキャッシュをList形式で取得する
     *
     * @param startTime 検索開始時間(ミリ秒)
     * @param endTime 検索終了時間(ミリ秒)
     * @param eventKind イベント種別（CWLDBHelper.EventKind）
     * @return 当てはまるRowデータ
     */
    public List<WatchDataTRCompCacheRecord> getWatchDataTRCompCacheList(final long startTime, final long endTime, final int eventKind) {

        final List<WatchDataTRCompCacheRecord> ret = new ArrayList<WatchDataTRCompCacheRecord>();
        Cursor cur = null;
        try {
            String where;
            String[] whereArgs;
            final String[] columns = null;
            final String groupBy = null;
            final String having = null;
            final String orderBy = WatchDataTRCompCache.DATE_TIME + " asc";

            // EventKind.NONE drops the kind test. Any other kind adds an equality test, and both
            // time bounds are inclusive.
            if(eventKind == EventKind.NONE) {
                where = WatchDataTRCompCache.DATE_TIME + ">=? AND " + WatchDataTRCompCache.DATE_TIME + "<=?";
                whereArgs = new String[2];
                whereArgs[0] = String.valueOf(startTime);
                whereArgs[1] = String.valueOf(endTime);
            }else{
                where = WatchDataTRCompCache.EVENT_KIND + "=? AND " + WatchDataTRCompCache.DATE_TIME + ">=? AND "
                        + WatchDataTRCompCache.DATE_TIME + "<=?";
                whereArgs = new String[3];
                whereArgs[0] = String.valueOf(eventKind);
                whereArgs[1] = String.valueOf(startTime);
                whereArgs[2] = String.valueOf(endTime);
            }
            Log.d(Tag.OTHER, "getDivingStopWatchCashList where=" + where + " whereArgs=" + whereArgs);

            final SQLiteDatabase db = getReadableDatabase();
            cur = db.query(WatchDataTRCompCache.TABLE_NAME, columns, where, whereArgs, groupBy, having, orderBy);

            Log.d(Tag.OTHER, "cur=" + cur);

            while (cur.moveToNext()) {
                final WatchDataTRCompCacheRecord record = new WatchDataTRCompCacheRecord();
                record.mId = cur.getLong(cur.getColumnIndex(WatchDataTRCompCache._ID));
                record.mDateTime = cur.getLong(cur.getColumnIndex(WatchDataTRCompCache.DATE_TIME));
                record.mEventKind = cur.getInt(cur.getColumnIndex(WatchDataTRCompCache.EVENT_KIND));
                record.mEventName = cur.getString(cur.getColumnIndex(WatchDataTRCompCache.EVENT_NAME));
                record.mTextData = cur.getString(cur.getColumnIndex(WatchDataTRCompCache.TEXT_DATA));
                record.mDelayedData = cur.getString(cur.getColumnIndex(WatchDataTRCompCache.DELAYED_DATA));
                // bin_data is read as a byte array alongside the text columns, so each record
                // carries both forms of the cached data.
                record.mBinData = cur.getBlob(cur.getColumnIndex(WatchDataTRCompCache.BIN_DATA));

                ret.add(record);
            }
        } catch (final SQLException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return ret;
    }

    /**
     * 指定範囲内のTR-WatchDataCompleteタイムスタンプキャッシュを削除する
     *
     * @param startTime 開始時刻
     * @param endTime 終了時刻
     * @param eventKind イベント種別
     * @return 削除行数 (エラーは 0)
     */
    public int deleteWatchDataTRCompCache(final long startTime, final long endTime, final int eventKind) {
        int ret = 0;
        try {
            Log.d(Tag.OTHER, "startTime=" + startTime + " endTime=" + endTime + " eventKind=" + eventKind);
            final SQLiteDatabase db = getWritableDatabase();

            // All three conditions must hold, and -1 is compared literally, so EventKind.NONE
            // deletes only rows whose stored kind is -1.
            final String where = WatchDataTRCompCache.EVENT_KIND + "=? AND " + WatchDataTRCompCache.DATE_TIME + ">=? AND " + WatchDataTRCompCache.DATE_TIME + "<=?";
            final String[] whereArgs = {String.valueOf(eventKind), String.valueOf(startTime), String.valueOf(endTime)};
            Log.d(Tag.OTHER, "deleteWatchDataTRCompCahce where=" + where + " whereArgs=" + whereArgs);
            ret = db.delete(WatchDataTRCompCache.TABLE_NAME, where, whereArgs);

        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * TR-MissionLogEventタイムスタンプキャッシュを挿入する
     *
     * @param dateTime データ生成日時(ミリ秒)
     * @param eventKind イベント種別（TYPE_～）
     * @param originalData オリジナルデータ
     * @param delayedData 遅延データ
     * @return RowId
     */
    public long insertMissionLogEventCache(final long dateTime, final int eventKind,
                                        final String originalData, final String delayedData){

        long ret = 0;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            final ContentValues initialValues = new ContentValues();

            initialValues.put(MissionLogEventCache.DATE_TIME, dateTime);
            initialValues.put(MissionLogEventCache.EVENT_KIND, eventKind);
            initialValues.put(MissionLogEventCache.ORIGINAL_DATA, originalData);
            initialValues.put(MissionLogEventCache.DELAYED_DATA, delayedData);

            // The returned row id equals the new _id, since _id is INTEGER PRIMARY KEY; -1 means
            // insert failed.
            ret = db.insert(MissionLogEventCache.TABLE_NAME, null, initialValues);
        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * TR-MissionLogEventタイムスタンプキャッシュを更新する
     *
     * @param dateTime データ生成日時(ミリ秒)
     * @param delayedData 遅延データ
     * @return 更新行数 (エラーは 0)
     */
    public int updateMissionLogEventCache(final long dateTime, final String delayedData) {

        int ret = 0;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            String where;
            String[] whereArgs;

            final ContentValues initialValues = new ContentValues();

            initialValues.put(MissionLogEventCache.DELAYED_DATA, delayedData);

            where = MissionLogEventCache.DATE_TIME + "=?";
            whereArgs = new String[1];
            // The match is on date_time only, so every mission-log row with this exact timestamp
            // is updated, whatever its kind.
            whereArgs[0] = String.valueOf(dateTime);

            Log.d(Tag.OTHER, "updateMissionLogEventCache where=" + where + " whereArgs=" + whereArgs);

            ret = db.update(MissionLogEventCache.TABLE_NAME, initialValues, where, whereArgs);
            Log.d(Tag.OTHER, "updateMissionLogEventCache ret=" + ret);

        }catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * 指定範囲内のTR-MissionLogEventタイムスタンプキャッシュをList形式で取得する
     *
     * @param startTime 検索開始時間(ミリ秒)
     * @param endTime 検索終了時間(ミリ秒)
     * @param eventKind イベント種別（CWLDBHelper.EventKind）
     * @return 当てはまるRowデータ
     */
    public List<MissionLogEventCacheRecord> getMissionLogEventCacheList(final long startTime, final long endTime, final int eventKind) {

        final List<MissionLogEventCacheRecord> ret = new ArrayList<MissionLogEventCacheRecord>();
        Cursor cur = null;
        try {
            String where;
            String[] whereArgs;
            final String[] columns = null;
            final String groupBy = null;
            final String having = null;
            final String orderBy = MissionLogEventCache.DATE_TIME + " asc";

            // -1 selects all kinds within the inclusive range, and any other value also requires
            // event_kind to equal it.
            if(eventKind == EventKind.NONE){
                where = MissionLogEventCache.DATE_TIME + ">=? AND " + MissionLogEventCache.DATE_TIME + "<=?";
                whereArgs = new String[2];
                whereArgs[0] = String.valueOf(startTime);
                whereArgs[1] = String.valueOf(endTime);
            }else{
                where = MissionLogEventCache.EVENT_KIND + "=? AND " + MissionLogEventCache.DATE_TIME + ">=? AND "
                        + MissionLogEventCache.DATE_TIME + "<=?";
                whereArgs = new String[3];
                whereArgs[0] = String.valueOf(eventKind);
                whereArgs[1] = String.valueOf(startTime);
                whereArgs[2] = String.valueOf(endTime);
            }
            Log.d(Tag.OTHER, "getMissionLogEventCashList where=" + where + " whereArgs=" + whereArgs);

            final SQLiteDatabase db = getReadableDatabase();
            cur = db.query(MissionLogEventCache.TABLE_NAME, columns, where, whereArgs, groupBy, having, orderBy);

            Log.d(Tag.OTHER, "cur=" + cur);

            while (cur.moveToNext()) {
                final MissionLogEventCacheRecord record = new MissionLogEventCacheRecord();
                record.mId = cur.getLong(cur.getColumnIndex(MissionLogEventCache._ID));
                record.mDateTime = cur.getLong(cur.getColumnIndex(MissionLogEventCache.DATE_TIME));
                record.mEventKind = cur.getInt(cur.getColumnIndex(MissionLogEventCache.EVENT_KIND));
                record.mOriginalData = cur.getString(cur.getColumnIndex(MissionLogEventCache.ORIGINAL_DATA));
                record.mDelayedData = cur.getString(cur.getColumnIndex(MissionLogEventCache.DELAYED_DATA));

                ret.add(record);
            }

        } catch (final SQLException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return ret;
    }

    /**
     * 指定範囲内のTR-MissionLogEventタイムスタンプキャッシュを削除する
     *
     * @param startTime 開始時刻
     * @param endTime 終了時刻
     * @param eventKind イベント種別
     * @return 削除行数 (エラーは 0)
     */
    public int deleteMissionLogEventCache(final long startTime, final long endTime, final int eventKind) {
        int ret = 0;
        try {
            Log.d(Tag.OTHER, "startTime=" + startTime + " endTime=" + endTime + " eventKind=" + eventKind);
            final SQLiteDatabase db = getWritableDatabase();

            // The kind, the start and the end must all match. The bounds are inclusive, and
            // EventKind.NONE is compared as the literal -1.
            final String where = MissionLogEventCache.EVENT_KIND + "=? AND " + MissionLogEventCache.DATE_TIME + ">=? AND " + MissionLogEventCache.DATE_TIME + "<=?";
            final String[] whereArgs = {String.valueOf(eventKind), String.valueOf(startTime), String.valueOf(endTime)};
            Log.d(Tag.OTHER, "deleteMissionLogEventCache where=" + where + " whereArgs=" + whereArgs);
            ret = db.delete(MissionLogEventCache.TABLE_NAME, where, whereArgs);

        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }
    /**
     * 不要になったDexDeliveryを削除する
     *
     * @param nowTime 現在日付
     * @param unPublishedTime 処理済みのものを削除する基準日時
     * @return 削除行数
     */
    public int deleteDexDeliveryIfNeed(final String nowTime, final String unPublishedTime) {
        int ret = 0;
        try {

            Log.d(Tag.OTHER, "nowDateTime=" + nowTime + " delDateTime=" + unPublishedTime);

            final SQLiteDatabase db = getWritableDatabase();

            // Any one of three OR'd conditions deletes a row: status 0 from the AEM source;
            // unpublished time before nowTime; or status 1 with a processed time before
            // unPublishedTime. The AEM code and the flags 0 and 1 are written straight into the
            // SQL. So an SMC row at status 0 survives until its unpublished time passes, while an
            // AEM row at status 0 goes on the first call.
            final String where = "(" + DexDelivery.STATUS_FLAG + "=0 AND " + DexDelivery.DELIVERY_SOURCE + "=" + DexDeliverySource.AEM + ")"
                    + " OR " + DexDelivery.UNPUBLISHED_DATE_TIME + "<?" + " OR (" + DexDelivery.STATUS_FLAG + "=1 AND " + DexDelivery.PROCESSED_DATE_TIME + "<?)";

            // The order matters: nowTime fills the first ? (unpublished test) and unPublishedTime
            // fills the second (processed test).
            final String[] whereArgs = {String.valueOf(nowTime), String.valueOf(unPublishedTime)};

            Log.d(Tag.OTHER, "deleteDexDelivery where=" + where + " whereArgs=" + Arrays.toString(whereArgs));

            ret = db.delete(DexDelivery.TABLE_NAME, where, whereArgs);

        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;

    }

    /**
     * DexPurchasesDay情報を全てList形式で取得する
     *
     * @param eventKind イベント種別
     * @return 当てはまるRowデータ
     */
    public List<DexPurchasesDayInfoRecord> getDexPurchasesDayList(int eventKind) {

        final List<DexPurchasesDayInfoRecord> ret = new ArrayList<DexPurchasesDayInfoRecord>();
        Cursor cur = null;
        try {
            final SQLiteDatabase db = getReadableDatabase();

            final String[] columns = null;
            final String where = null;
            final String[] whereArgs = null;
            final String groupBy = null;
            final String having = null;
            final String orderBy = null;

            // With every filter and ordering argument null, the query returns every row of the
            // table in no set order.
            cur = db.query(DexPurchasesDayInfo.TABLE_NAME, columns, where, whereArgs, groupBy, having, orderBy);

            Log.d(Tag.OTHER, "cur=" + cur);

            // Move to the first row, then loop over the row count. With zero rows the loop body
            // never runs, so a failed moveToFirst on an empty cursor does not affect the result.
            cur.moveToFirst();
            for(int i=0; i < cur.getCount(); i++) {
                final DexPurchasesDayInfoRecord record = new DexPurchasesDayInfoRecord();
                // replaceDexPurchasesDay never writes _id, and here _id is not the rowid alias, so
                // rows written by that method have no value stored in this column.
                record.mId = cur.getLong(cur.getColumnIndex(DexPurchasesDayInfo._ID));
                record.mDateTime = cur.getString(cur.getColumnIndex(DexPurchasesDayInfo.DATE_TIME));
                record.mEventKind = cur.getInt(cur.getColumnIndex(DexPurchasesDayInfo.EVENT_KIND));
                // These defaults stand whenever increment_id is null or cannot be split, so a
                // record always has a key and a non-null identifier.
                record.mIncrementKey = 0;
                record.mIdentifier = "";
                // increment_id は「連番_識別子」の形式
                String incrementId = cur.getString(cur.getColumnIndex(DexPurchasesDayInfo.INCREMENT_ID));
                if(incrementId != null) {
                    int indexOfUnderScore = incrementId.indexOf("_");
                    // > 0 requires at least one character before the first underscore. "12_W1"
                    // splits into key 12 and identifier "W1", while "_W1" or "12" with no
                    // underscore keeps key 0 and identifier "".
                    if(indexOfUnderScore > 0) {
                        String incrementKey = incrementId.substring(0, indexOfUnderScore);
                        if(incrementKey != null) {
                            // The prefix is read as a signed decimal int, the same form
                            // replaceDexPurchasesDay writes, so "-5_x" gives -5.
                            record.mIncrementKey = Integer.parseInt(incrementKey);
                        }
                        int fullLen = incrementId.length();
                        // The split happens only at the first underscore, so "3_a_b" gives
                        // identifier "a_b". "3_" has nothing after the underscore and keeps the
                        // empty identifier.
                        if(fullLen > indexOfUnderScore + 1) {
                            record.mIdentifier = incrementId.substring(indexOfUnderScore + 1, fullLen);
                        }
                    }
                }
                record.mWatchName = cur.getString(cur.getColumnIndex(DexPurchasesDayInfo.WATCH_NAME));

                ret.add(record);
                // The cursor advances only after a record is added, so each iteration of the
                // counted loop reads a different row.
                cur.moveToNext();
            }
        } catch (final SQLException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return ret;
    }

    /**
     * DEX情報を挿入する
     *
     * @param dateTIme データ生成日時(ミリ秒)
     * @param eventKind イベント種別
     * @param incrementKey 連番
     * @param identifier 識別子
     * @param watchName 時計名
     * @return アップデートしたrowid
     */
    public long replaceDexPurchasesDay(final String dateTIme, final int eventKind, final int incrementKey, final String identifier, final String watchName) {

        long ret = 0;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            final ContentValues initialValues = new ContentValues();

            initialValues.put(DexPurchasesDayInfo.DATE_TIME, dateTIme);
            initialValues.put(DexPurchasesDayInfo.EVENT_KIND, eventKind);
            // The key is built as key, underscore, identifier, the inverse of the split in
            // getDexPurchasesDayList: 12 and "W1" give "12_W1". String concatenation turns a null
            // identifier into the text "null".
            String incrementId = Integer.valueOf(incrementKey).toString() + "_" + identifier;
            initialValues.put(DexPurchasesDayInfo.INCREMENT_ID, incrementId);
            initialValues.put(DexPurchasesDayInfo.WATCH_NAME, watchName);

            // replace runs INSERT OR REPLACE, so a row with the same increment_id is deleted and
            // the new values are inserted in its place. The new row id is returned, or -1 if the
            // replace fails.
            ret = db.replace(DexPurchasesDayInfo.TABLE_NAME, null, initialValues);
        } catch (final SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

}
