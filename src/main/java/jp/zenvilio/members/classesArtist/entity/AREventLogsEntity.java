/*
 * Holds one ar_event_logs row for AREventLogsDao: a cid, an event title, an integer event kind and
 * a start time kept as text. It has plain getters and setters and makes no checks.
 */
package jp.zenvilio.members.classesArtist.entity;

/**
 * ar_event_logsとDB Entity
 */

public class AREventLogsEntity {

    /**
     * Read from and written to the cid column.
     */
    private String mCid;

    /**
     * イベント名
     */
    private String mTitle;

    /**
     * イベントログ種類
     */
    private int mEvent;

    /**
     * イベント起動時間
     */
    private String mDate;

    public void setCid(String cid) {
        mCid = cid;
    }

    public String getCid() {
        return mCid;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setEvent(int event) {
        mEvent = event;
    }

    public int getEvent() {
        return mEvent;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getDate() {
        return mDate;
    }
}
