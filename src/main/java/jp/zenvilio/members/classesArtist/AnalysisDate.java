/*
 * Converts an RFC-822-style date string, as used in RSS pubDate, into "yyyy/MM/dd", and returns an
 * empty string when parsing fails.
 */
package jp.zenvilio.members.classesArtist;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AnalysisDate
{
	
	   /**
	    * Locale.US is needed so that English day and month names parse whatever the device
	    * language is.
	    */
	   private static final DateFormat inputPubDate      = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	   /**
	    * The output uses the default locale and time zone, so the printed day can differ from the
	    * day in the input's own offset.
	    */
	   private static final DateFormat output            = new SimpleDateFormat("yyyy/MM/dd");

	public static String analysisPubDate(String date)
	{
        // SimpleDateFormat is not thread-safe; one lock on the input format guards both shared
        // formatters.
        synchronized (inputPubDate) {
            try {
                final Date dat = inputPubDate.parse(date);
                return output.format(dat);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Unparseable input is logged and turned into "", so callers must handle an empty result.
        return "";
	}

}
