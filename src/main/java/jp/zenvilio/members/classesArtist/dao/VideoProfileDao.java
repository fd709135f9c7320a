/*
 * Stores validity windows for videos in the video_profile table, where each row holds a video name
 * with start and end strings mapped to VideoProfileEntity. Rows can be read in two ways, all of
 * them or only those matching one name, and both build entities the same way. insert adds a row,
 * update rewrites rows by name, and deleteAll empties the table. The SQLiteDatabase is supplied by
 * the caller, who keeps it open.
 */
package jp.zenvilio.members.classesArtist.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.zenvilio.members.classesArtist.entity.VideoProfileEntity;

/**
 * ビデオtable操作class
 */

public class VideoProfileDao {

    private static final String TAG = "VideoProfileDao";
    private static final String TABLE = "video_profile";
    /**
     * The entity's title is stored in the video_name column.
     */
    private static final String COLUMN_TITLE = "video_name";
    private static final String COLUMN_START = "start_date";
    private static final String COLUMN_END = "end_date";

    private SQLiteDatabase db;

    public VideoProfileDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * すべてのビデオのlog情報を取得
     * @return すべてのビデオのlog情報リスト
     */
    public List<VideoProfileEntity> findAll() {

        List<VideoProfileEntity> entityList = new ArrayList<>();

        try {

            String[] columns = {COLUMN_TITLE, COLUMN_START, COLUMN_END};
            // Uses the same mapping as the filtered query below, with column indexes following the
            // order of the columns array.
            Cursor cursor = db.query(TABLE, columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                VideoProfileEntity entity = new VideoProfileEntity();
                entity.setTitle(cursor.getString(0));
                entity.setStart(cursor.getString(1));
                entity.setEnd(cursor.getString(2));
                entityList.add(entity);
            }
            cursor.close();

        } catch (Exception e) {
            // Failures are logged and whatever list was built so far is returned.
            Log.e(TAG, "exception.", e);
        }

        return entityList;
    }

    /**
     * 指定ビデオlog情報を取得
     * @param title title
     * @return 指定ビデオlog情報リスト
     */
    public List<VideoProfileEntity> findAll(String title) {

        List<VideoProfileEntity> entityList = new ArrayList<>();

        try {

            String[] columns = {COLUMN_TITLE, COLUMN_START, COLUMN_END};
            // The title is bound as an argument rather than concatenated, so quotes in a name need
            // no escaping.
            String whereClause = COLUMN_TITLE + "=?";
            String[] whereArgs = {title};
            // Several rows may share a name, so a list is returned, and it is empty when none
            // match.
            Cursor cursor = db.query(TABLE, columns, whereClause, whereArgs, null, null, null);
            while (cursor.moveToNext()) {
                VideoProfileEntity entity = new VideoProfileEntity();
                entity.setTitle(cursor.getString(0));
                entity.setStart(cursor.getString(1));
                entity.setEnd(cursor.getString(2));
                entityList.add(entity);
            }
            cursor.close();

        } catch (Exception e) {
            Log.e(TAG, "exception.", e);
        }

        return entityList;
    }

    /**
     * ログ挿入
     * @param entity log
     */
    public void insert(VideoProfileEntity entity) {
        // Nothing here checks for an existing row with this title, so inserting the same name
        // twice gives two rows unless the table's definition forbids it.
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, entity.getTitle());
        values.put(COLUMN_START, entity.getStart());
        values.put(COLUMN_END, entity.getEnd());
        db.insert(TABLE, null, values);
    }

    /**
     * logを更新
     * @param entity ビデオlog
     */
    public void update(VideoProfileEntity entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, entity.getTitle());
        values.put(COLUMN_START, entity.getStart());
        values.put(COLUMN_END, entity.getEnd());
        // The new title is also the match key, so only rows already carrying this name are changed
        // and the name itself is never altered here. When no row matches, nothing is written.
        // String.valueOf turns a null title into the text "null".
        String[] whereArgs = {String.valueOf(entity.getTitle())};
        db.update(TABLE, values,COLUMN_TITLE + "=?", whereArgs);
    }

    /**
     * ビデオlog をすべて削除
     */
    public void deleteAll() {
        // A null where clause removes every row.
        db.delete(TABLE, null, null);
    }
}
