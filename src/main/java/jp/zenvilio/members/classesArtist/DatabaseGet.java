/*
 * Reads the contents database for display: news, banners, countdowns and their details, main
 * images and backgrounds. Each method opens its own DatabaseHelper and runs one query. It copies
 * columns by position into maps keyed by string resources, and closes the cursor and database in a
 * finally block. Column positions follow the create order in DatabaseHelper, with index 0 being
 * the id, which is skipped.
 */
package jp.zenvilio.members.classesArtist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.zenvilio.members.R;

public class DatabaseGet {

    /**
     * Used both to open the database and to resolve the string-resource keys of the returned maps.
     */
    private Context context;

    public DatabaseGet(Context context) {
        this.context = context;
    }

    // お知らせ取得
    public List<Map<String, String>> getNews() {

        // Returns at most 10 rows, newest first, with date compared as text, because the column is
        // declared text.
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT").append(" *").append(" FROM newsTable")
                .append(" ORDER BY date DESC").append(" LIMIT 10;");

        /** データベース用意 */
        DatabaseHelper helper = new DatabaseHelper(context);

        // A new helper is made on each call; its synchronized open stops this read from racing
        // another first open of the file.
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cur = db.rawQuery(sql.toString(), null);

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        try {

            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {

                    Map<String, String> map = new HashMap<String, String>();

                    // Index 0 is the id. Indexes 1 to 4 are title, date, category and link in
                    // newsTable's create order, so reordering that table would silently shift
                    // these values.
                    String title = cur.getString(1);
                    String date = cur.getString(2);
                    String category = cur.getString(3);
                    String link = cur.getString(4);

                    // Keys are resolved from string resources, so readers must look values up with
                    // the same resource ids.
                    map.put(context.getString(R.string.news_title), title);
                    map.put(context.getString(R.string.news_date), date);
                    map.put(context.getString(R.string.news_category), category);
                    map.put(context.getString(R.string.news_link), link);

                    list.add(map);
                }
            }

        } finally {
            // The cursor and database are closed even if getString throws, so each call leaves
            // nothing open.
            cur.close();
            db.close();
        }

        // An empty table gives an empty list, not null.
        return list;
    }

    // バナー画像取得
    public List<Map<String, String>> getBanner() {

        StringBuilder sql = new StringBuilder();
        // Every banner row is returned; with no ORDER BY, SQLite does not fix the row order.
        sql.append(" SELECT").append(" *").append(" FROM bannerTable;");

        /** データベース用意 */
        DatabaseHelper helper = new DatabaseHelper(context);

        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cur = db.rawQuery(sql.toString(), null);

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        try {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    Map<String, String> map = new HashMap<String, String>();

                    // Index 1 is img and index 2 is url, after the skipped id.
                    String img = cur.getString(1);
                    String url = cur.getString(2);

                    map.put(context.getString(R.string.banner_img), img);
                    map.put(context.getString(R.string.banner_url), url);

                    list.add(map);
                }

            }

        } finally {
            cur.close();
            db.close();
        }

        return list;
    }

    // カウントダウン
    public Map<String, String> getCountdown(String position, String date) {

        // The window includes its start and excludes its end: with a start_date of "A" and an
        // end_date of "C", a date of "A" matches but "C" does not. All three are compared as text.
        String pos = " WHERE position = ?";
        String start = " AND start_date <= ?";
        String end = " AND end_date > ?";

        /** データベース用意 */
        DatabaseHelper helper = new DatabaseHelper(context);

        SQLiteDatabase db = helper.getReadableDatabase();

        // Values are bound as parameters. String.valueOf turns a null argument into the text
        // "null", which then matches no real position or date.
        Cursor cur = db.rawQuery(" SELECT * FROM countDownTable" + pos + start
                + end + ";", new String[]{String.valueOf(position), String.valueOf(date), String.valueOf(date)});

        Map<String, String> map = new HashMap<String, String>();

        try {

            if (cur.getCount() > 0) {
                // Only the first matching row is read. If several rows overlap the date, the query
                // does not decide which one comes first.
                if (cur.moveToNext()) {
                    String title = cur.getString(1);
                    String eventDate = cur.getString(2);
                    String fileName = cur.getString(3);
                    String detailPosition = cur.getString(4);
                    String startDate = cur.getString(5);
                    String endDate = cur.getString(6);

                    map.put(context.getString(R.string.countdown_title), title);
                    map.put(context.getString(R.string.countdown_event_date),
                            eventDate);
                    map.put(context.getString(R.string.countdown_file),
                            fileName);
                    map.put(context.getString(R.string.countdown_position),
                            detailPosition);
                    map.put(context.getString(R.string.countdown_start_date),
                            startDate);
                    map.put(context.getString(R.string.countdown_end_date),
                            endDate);
                }
            }
        } finally {
            cur.close();
            db.close();
        }

        // With no match the map is empty, not null.
        return map;
    }

    // カウントダウン詳細
    public List<Map<String, String>> getCountdownDetail(String position,
                                                        String w_start, String w_end) {

        String pos = " WHERE position = ?";
        // w_start_date and w_end_date must equal the arguments exactly as text, so callers have to
        // pass the same strings that were stored.
        String start = " AND w_start_date = ?";
        String end = " AND w_end_date = ?";

        /** データベース用意 */
        DatabaseHelper helper = new DatabaseHelper(context);

        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cur = db.rawQuery(
                " SELECT * FROM countDownDetailTable" + pos + start + end + ";",
                new String[]{String.valueOf(position), String.valueOf(w_start), String.valueOf(w_end)});

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        try {

            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {

                    Map<String, String> map = new HashMap<String, String>();

                    // Indexes 1 to 4 are position, img, url and start_date. The w_start_date and
                    // w_end_date columns (5 and 6) are filtered on but not returned.
                    String detailPosition = cur.getString(1);
                    String img = cur.getString(2);
                    String url = cur.getString(3);
                    String startDate = cur.getString(4);

                    map.put(context.getString(R.string.detail_position),
                            detailPosition);
                    map.put(context.getString(R.string.detail_img), img);
                    map.put(context.getString(R.string.detail_url), url);
                    map.put(context.getString(R.string.detail_start_date),
                            startDate);

                    list.add(map);
                }
            }

        } finally {
            cur.close();
            db.close();
        }

        return list;
    }

    //メイン画像
    public List<Map<String, String>> getMainImg() {
        StringBuilder sql = new StringBuilder();
        // Every row of mainImgTable is returned, in no fixed order.
        sql.append(" SELECT").append(" *").append(" FROM mainImgTable;");

        /** データベース用意 */

        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cur = db.rawQuery(sql.toString(), null);
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    Map<String, String> map = new HashMap<String, String>();
                    // Index 1 is start_date and index 2 is img.
                    String startDate = cur.getString(1);
                    String img = cur.getString(2);

                    map.put(context.getString(R.string.main_start_date), startDate);
                    map.put(context.getString(R.string.main_img), img);

                    list.add(map);
                }
            }

        } finally {
            cur.close();
            db.close();
        }

        return list;
    }

    //背景画像
    public List<Map<String, String>> getBackground() {
        StringBuilder sql = new StringBuilder();
        // Every row of backgroundTable is returned, in no fixed order.
        sql.append(" SELECT").append(" *").append(" FROM backgroundTable");

        /** データベース用意 */

        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cur = db.rawQuery(sql.toString(), null);
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    Map<String, String> map = new HashMap<String, String>();
                    // Index 1 is name and index 2 is img.
                    String name = cur.getString(1);
                    String img = cur.getString(2);

                    map.put(context.getString(R.string.background_name), name);
                    map.put(context.getString(R.string.background_img), img);

                    list.add(map);
                }
            }

        } finally {
            cur.close();
            db.close();
        }

        return list;
    }
}
