/*
 * Creates and upgrades the local SQLite file holding display contents, the web whitelist, user
 * settings, event logs and video profiles. onCreate builds the full current schema in one pass.
 * onUpgrade adds only the tables each older version lacks, so both paths end with the same set of
 * tables. The two opening methods share one class-wide lock.
 */
package jp.zenvilio.members.classesArtist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * File name of the database in the app's storage; every helper instance opens this same file.
     */
    private static final String DB_NAME = "contentsdb";
    /**
     * Raising this makes the next open call onUpgrade with the old and new numbers. Any new table
     * must be added both to onCreate and to a matching onUpgrade block, or upgraded installs will
     * lack it.
     */
    private static final int DB_VER = 4;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
    }

    /**
     * Opens one at a time across helpers: the splash screen opens the file on the main thread while
     * its tasks open it in the background, and two first opens would both run onCreate.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (DatabaseHelper.class) {
            return super.getWritableDatabase();
        }
    }

    /**
     * The read path takes the same class-wide lock, because a first read-only open can also create
     * or upgrade the file.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        synchronized (DatabaseHelper.class) {
            return super.getReadableDatabase();
        }
    }

    /* (非 Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // ニュース情報テーブル

        String createNewsTable = "";
        // Column order matters: DatabaseGet reads these tables by position, with 1 = title, 2 =
        // date, 3 = category and 4 = link here.
        createNewsTable += "create table newsTable (";
        createNewsTable += " id integer primary key autoincrement";
        createNewsTable += ",title text not null";
        createNewsTable += ",date text not null";
        createNewsTable += ",category text not null";
        createNewsTable += ",link text not null";
        createNewsTable += ")";

        db.execSQL(createNewsTable);

        // バナー情報テーブル
        String createBannerTable = "";
        // img then url, read by DatabaseGet at indexes 1 and 2.
        createBannerTable += "create table bannerTable (";
        createBannerTable += " id integer primary key autoincrement";
        createBannerTable += ",img text not null";
        createBannerTable += ",url text not null";
        createBannerTable += ")";

        db.execSQL(createBannerTable);

        // カウントダウン情報テーブル
        String createCountDownTable = "";
        // Positions 1 to 6 are title, event_date, file, position, start_date and end_date, in the
        // order getCountdown reads them.
        createCountDownTable += "create table countDownTable (";
        createCountDownTable += " id integer primary key autoincrement";
        createCountDownTable += ",title text not null";
        createCountDownTable += ",event_date text not null";
        createCountDownTable += ",file text not null";
        createCountDownTable += ",position text not null";
        createCountDownTable += ",start_date text not null";
        createCountDownTable += ",end_date text not null";
        createCountDownTable += ")";

        db.execSQL(createCountDownTable);

        // カウントダウン詳細情報テーブル
        String createCountDownDetailTable = "";
        // w_start_date and w_end_date are used only as exact-match filters by getCountdownDetail.
        createCountDownDetailTable += "create table countDownDetailTable (";
        createCountDownDetailTable += " id integer primary key autoincrement";
        createCountDownDetailTable += ",position text not null";
        createCountDownDetailTable += ",img text not null";
        createCountDownDetailTable += ",url text not null";
        createCountDownDetailTable += ",start_date text not null";
        createCountDownDetailTable += ",w_start_date text not null";
        createCountDownDetailTable += ",w_end_date text not null";
        createCountDownDetailTable += ")";

        db.execSQL(createCountDownDetailTable);

        //メイン画像
        String mainImgTable = "";
        mainImgTable += "create table mainImgTable (";
        mainImgTable += " id integer primary key autoincrement";
        mainImgTable += ",start_date text not null";
        mainImgTable += ",img text not null";
        mainImgTable += ")";

        db.execSQL(mainImgTable);

        //背景画像
        String backgroundTable = "";
        backgroundTable += "create table backgroundTable (";
        backgroundTable += " id integer primary key autoincrement";
        backgroundTable += ",name text not null";
        backgroundTable += ",img text not null";
        backgroundTable += ")";

        db.execSQL(backgroundTable);

        // ウェブアクセス許可リスト作成
        String create_whitelist = "";
        // Unlike the content tables above, these columns allow NULL.
        create_whitelist += "create table whitelist (";
        create_whitelist += " id INTEGER PRIMARY KEY AUTOINCREMENT";
        create_whitelist += ",url TEXT";
        create_whitelist += ",type INTEGER";
        create_whitelist += ");";
        db.execSQL(create_whitelist);

        // 設定保存
        String create_user_settings = "";
        create_user_settings += "create table user_settings (";
        create_user_settings += " key text primary key not null";
        create_user_settings += ",value text not null";
        create_user_settings += ")";
        db.execSQL(create_user_settings);
        // A fresh install seeds version_up 0 and new_install 1. The upgrade path seeds the
        // opposite values, which lets the app tell the two cases apart.
        db.execSQL("insert into user_settings(key, value) values('version_up', '0');");
        db.execSQL("insert into user_settings(key, value) values('new_install', '1');");

        // ARイベントログテーブル
        String create_ar_event_log = "";
        create_ar_event_log += "create table ar_event_logs (";
        create_ar_event_log += " id INTEGER PRIMARY KEY AUTOINCREMENT";
        create_ar_event_log += ",cid TEXT";
        create_ar_event_log += ",title TEXT";
        create_ar_event_log += ",event INTEGER";
        create_ar_event_log += ",date TEXT)";
        db.execSQL(create_ar_event_log);

        // 動画プロファイルテーブル
        String create_video_profile_table = "";
        create_video_profile_table += "create table video_profile (";
        create_video_profile_table += " id INTEGER PRIMARY KEY AUTOINCREMENT";
        create_video_profile_table += ",video_name TEXT";
        create_video_profile_table += ",start_date TEXT";
        create_video_profile_table += ",end_date TEXT)";
        db.execSQL(create_video_profile_table);

    }

    /* (非 Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Version1 to Version2
        if (oldVersion == 1) {

            // ウェブアクセス許可リスト作成
            String create_whitelist = "";
            // This block runs only when coming from version 1. A plain create table fails if the
            // table already exists, so every block relies on the old version lacking its tables.
            create_whitelist += "create table whitelist (";
            create_whitelist += " id INTEGER PRIMARY KEY AUTOINCREMENT";
            create_whitelist += ",url TEXT";
            create_whitelist += ",type INTEGER";
            create_whitelist += ");";
            db.execSQL(create_whitelist);
        }

        // VERSION2TO3
        // 設定保存
        if ((2 >= oldVersion && newVersion >= 3)) {

            // This runs for an old version of 1 or 2 when the target is at least 3. For example,
            // upgrading from 1 to 4 runs all three blocks in order and ends with the same tables
            // onCreate builds.
            String create_user_settings = "";
            create_user_settings += "create table user_settings (";
            create_user_settings += " key text primary key not null";
            create_user_settings += ",value text not null";
            create_user_settings += ")";
            db.execSQL(create_user_settings);
            // Seeds version_up 1 and new_install 0, the reverse of onCreate, marking this database
            // as upgraded rather than new.
            db.execSQL("insert into user_settings(key, value) values('version_up', '1');");
            db.execSQL("insert into user_settings(key, value) values('new_install', '0');");
        }

        // VERSION3TO4
        if (3 >= oldVersion && newVersion >= 4) {

            // ARイベントログテーブル
            String create_ar_event_log = "";
            // This runs for any old version up to 3 when the target is at least 4, so coming from
            // 3 adds only these two tables.
            create_ar_event_log += "create table ar_event_logs (";
            create_ar_event_log += " id INTEGER PRIMARY KEY AUTOINCREMENT";
            create_ar_event_log += ",cid TEXT";
            create_ar_event_log += ",title TEXT";
            create_ar_event_log += ",event INTEGER";
            create_ar_event_log += ",date TEXT)";
            db.execSQL(create_ar_event_log);

            // 動画プロファイルテーブル
            String create_video_profile_table = "";
            create_video_profile_table += "create table video_profile (";
            create_video_profile_table += " id INTEGER PRIMARY KEY AUTOINCREMENT";
            create_video_profile_table += ",video_name TEXT";
            create_video_profile_table += ",start_date TEXT";
            create_video_profile_table += ",end_date TEXT)";
            db.execSQL(create_video_profile_table);

        }
    }

}
