/*
 * Keeps lists of URLs in the whitelist table, grouped by an integer type. findAll returns one
 * type's rows ordered by id, insert adds a URL under a type, and deleteAll empties the table. All
 * three work on the caller's open SQLiteDatabase.
 */
package jp.zenvilio.members.classesArtist.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.zenvilio.members.classesArtist.entity.WhiteListEntity;

/**
 * whitelist table操作 class
 */

public class WhiteListDao {

    private static final String TAG = "WhiteListDao";
    private static final String TABLE = "whitelist";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_TYPE = "type";

    private SQLiteDatabase db;

    public WhiteListDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * typeでwhitelist のデータ(すべて「URL」)を取得
     * @param type 種類
     * @return URLリスト
     */
    public List<WhiteListEntity> findAll(int type) {

        List<WhiteListEntity> entityList = new ArrayList<>();

        try {

            String[] columns = {COLUMN_ID, COLUMN_URL, COLUMN_TYPE};

            String selection = COLUMN_TYPE + " = ?";
            // The type is bound as text, so type 2 is passed as "2", and SQLite applies the
            // column's affinity when it compares.
            String[] selectionArgs = {String.valueOf(type)};
            // Ordering by id keeps the order of the returned list the same from one call to the
            // next.
            String orderBy = "id";

            Cursor cursor = db.query(TABLE, columns, selection, selectionArgs, null, null, orderBy);
            while (cursor.moveToNext()) {
                WhiteListEntity entity = new WhiteListEntity();
                entity.setId(cursor.getInt(0));
                entity.setUrl(cursor.getString(1));
                entity.setType(cursor.getInt(2));
                entityList.add(entity);
            }
            cursor.close();

        } catch (Exception e) {
            // On error the rows read before it are returned, which is an empty list if the query
            // failed.
            Log.e(TAG, "exception.", e);
        }

        return entityList;
    }

    /**
     * URLデータ挿入
     * @param entity URLデータ
     */
    public void insert(WhiteListEntity entity) {
        ContentValues values = new ContentValues();
        // The id is not written, so its value comes from the table definition and the entity's own
        // id plays no part in an insert.
        values.put(COLUMN_URL, entity.getUrl());
        values.put(COLUMN_TYPE, entity.getType());
        db.insert(TABLE, null, values);
    }

    /**
     * すべてURLデータを削除
     */
    public void deleteAll() {
        // Removes the URLs of every type, not just one.
        db.delete(TABLE, null, null);
    }
}
