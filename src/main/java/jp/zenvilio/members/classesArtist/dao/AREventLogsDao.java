/*
 * Reads, appends and clears rows of the ar_event_logs table through a SQLiteDatabase handed in by
 * the caller, mapping each row to and from an AREventLogsEntity. The caller owns the database, and
 * this class neither opens nor closes it. Reads catch and log their errors, while insert and
 * delete pass straight to the database.
 */
package jp.zenvilio.members.classesArtist.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.zenvilio.members.classesArtist.entity.AREventLogsEntity;

public class AREventLogsDao {

    private static final String TAG = "AREventLogsDao";
    private static final String TABLE = "ar_event_logs";
    private static final String COLUMN_CID = "cid";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_EVENT = "event";
    private static final String COLUMN_DATE = "date";

    /**
     * Shared by all three methods and must be open whenever any of them is called.
     */
    private SQLiteDatabase db;

    public AREventLogsDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * すべてのARイベントのログを取得
     * @return すべてのARイベントのログリスト
     */
    public List<AREventLogsEntity> findAll() {

        List<AREventLogsEntity> entityList = new ArrayList<>();

        try {

            String[] columns = {COLUMN_CID, COLUMN_TITLE, COLUMN_EVENT, COLUMN_DATE};
            // No selection and no ordering are given, so every row comes back in whatever order
            // SQLite returns it.
            Cursor cursor = db.query(TABLE, columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                AREventLogsEntity entity = new AREventLogsEntity();
                // Indexes 0 to 3 follow the order of the columns array above, so that array and
                // these reads must change together.
                entity.setCid(cursor.getString(0));
                entity.setTitle(cursor.getString(1));
                entity.setEvent(cursor.getInt(2));
                entity.setDate(cursor.getString(3));
                entityList.add(entity);
            }
            cursor.close();

        } catch (Exception e) {
            // On any failure the list built so far is returned, which is empty if the query itself
            // failed.
            Log.e(TAG, "exception.", e);
        }

        return entityList;
    }

    /**
     * ARイベントの新しいログを挿入
     * @param entity ARイベントのログ
     */
    public void insert(AREventLogsEntity entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CID, entity.getCid());
        values.put(COLUMN_TITLE, entity.getTitle());
        values.put(COLUMN_EVENT, entity.getEvent());
        values.put(COLUMN_DATE, entity.getDate());
        db.insert(TABLE, null, values);
    }

    /**
     * すべてARイベントのlogを削除
     */
    public void deleteAll() {
        // A null where clause removes every row.
        db.delete(TABLE, null, null);
    }

}
