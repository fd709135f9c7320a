package jp.zenvilio.members.activity.ar.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date text of the video data, in the form dd/MM/yyyy HH:mm:ss.
 */
public class DateUtils {

    private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

    /**
     * Returns null when the text does not parse.
     */
    public static Calendar toCalendar(String date) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(DATE_FORMAT).parse(date));
            return calendar;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
