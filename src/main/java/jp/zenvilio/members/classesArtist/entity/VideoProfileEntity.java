/*
 * Holds one video_profile row for VideoProfileDao and can tell whether the current moment falls
 * inside the row's start to end window.
 */
package jp.zenvilio.members.classesArtist.entity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.zenvilio.members.activity.ar.utils.DateUtils;

/**
 * video_profileとDB Entity
 */

public class VideoProfileEntity {

    /**
     * ビデオtitle
     */
    private String mTitle;

    /**
     * ビデオ有効開始時間
     */
    private String mStart;

    /**
     * ビデオ有効終了時間
     */
    private String mEnd;

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setStart(String start) {
        mStart = start;
    }

    public String getStart() {
        return mStart;
    }

    public void setEnd(String end) {
        mEnd = end;
    }

    public String getEnd() {
        return mEnd;
    }

    /**
     * Renders the current time with the day/month/year pattern and passes it to
     * DateUtils.toCalendar in the same way as the stored start and end, so all three go through
     * the same conversion and the current time is cut to whole seconds. Both bounds are exclusive,
     * so a moment exactly equal to start or end is reported as inactive.
     */
    public boolean checkActiveDate() {
        Calendar now = DateUtils.toCalendar(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        Calendar startDate = DateUtils.toCalendar(getStart());
        Calendar endDate = DateUtils.toCalendar(getEnd());

        return now.after(startDate) && now.before(endDate);
    }

}
