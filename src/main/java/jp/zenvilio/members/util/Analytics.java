/*
 * Sends Google Analytics hits through one shared Tracker, exposed only as static helpers. The
 * enums hold the fixed strings. Screen and ScreenWithId give screen names, the latter as a prefix
 * joined with an id. Event and EventWithLabel give category and action with a value of 1, and
 * Timing gives category, name and label. Every send first calls getTracker, which builds the
 * tracker from AppConfig.GA_ID on the first call and keeps it in a static field.
 */
package jp.zenvilio.members.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import jp.zenvilio.members.AppConfig;

public final class Analytics
{
    private static final boolean DEBUG = false;

    /**
     * Screen enum.
     */
    public enum Screen
    {
        LOGIN("login"),
        TOP("top"),
        MYLIST("mylist"),
        TICKET_PRIVILEGE("ticket_privilege"),
        MYTICKET("myTicket"),
        TICKET("ticket"),
        TICKET_DETAIL("ticket_detail"),
        TICKET_SEND("ticket_send"),
        NOTICE("notice"),
        MENU("menu"),
        STAMP_CHECK("stamp_check"),
        VERSION("version"),
        NEW_FEED("newsFeed")
        ;

        /**
         * Sent as the "&cd" screen name by sendScreen.
         */
        private String mName;

        Screen(final String name)
        {
            mName = name;
        }
    }
    public enum ScreenWithId
    {
        ARTIST_TOP("top_"),
        ARTIST_DETAIL("detail_")
        ;

        /**
         * Joined with the caller's id, so ARTIST_TOP with id "12" is reported as "top_12".
         */
        private String mNamePrefix;

        ScreenWithId(final String namePrefix)
        {
            mNamePrefix = namePrefix;
        }
    }

    /**
     * Event enum.
     */
    public enum Event
    {
        LAUNCH_DEFAULT("launch", "default", ""),
        LOGIN_LOGIN("login", "login", ""),
        LOGIN_FAQ("login", "faq", ""),
        CHECK_START("stamp_check", "start", ""),
        CHECK_RESTART("stamp_check", "restart", ""),
        CHECK_CANCEL("stamp_check", "cancel", ""),
        CHECK_FINISH_SUCCESS("stamp_check", "finish", "success"),
        CHECK_FINISH_FAILURE("stamp_check", "finish", "failure"),
        CHECK_FINISH_TOUCH("stamp_check", "finish", "no_touch")
        ;

        /**
         * Every event from these constants carries the value 1.
         */
        private final long mValue = 1L;
        private String mCategory;
        private String mAction;
        private String mLabel;

        Event(final String category, final String action, final String label)
        {
            mCategory = category;
            mAction = action;
            mLabel = label;
        }
    }
    /**
     * Unlike Event, the label is supplied per call to sendEvent, not fixed in the constant.
     */
    public enum EventWithLabel
    {
        LAUNCH_NOTIFICATION("launch", "notification"),
        HOME_BANNER("home", "banner"),
        TICKET_SHOW("ticket", "show"),
        TICKET_STAMP("ticket", "stamp"),
        UPLOAD_START("web", "start_upload"),
        UPLOAD_COMPLETE("web", "complete_upload"),
        DISTRIBUTE_START_FROM_LIST("distribute", "start_from_list"),
        DISTRIBUTE_START_FROM_TICKET("distribute", "start_from_ticket"),
        DISTRIBUTE_SEND_WITH_LINE("distribute", "send_with_line"),
        DISTRIBUTE_SEND_WITH_MAIL("distribute", "send_with_mail"),
        FEED_EXPAND("feed", "expand"),
        FEED_LINK("feed", "link"),
        FEED_IMAGE("feed", "image"),
        FEED_MOVIE("feed", "movie"),
        ;

        private final long mValue = 1L;
        private String mCategory;
        private String mAction;

        EventWithLabel(final String category, final String action)
        {
            mCategory = category;
            mAction = action;
        }
    }


    /**
     * Sent by sendTiming along with the measured duration. Every constant uses "loadtime" as its
     * name.
     */
    public enum Timing
    {
        HOME("home", "loadtime", ""),
        TICKET("ticket", "loadtime", "today"),
        DETAIL("ticket_detail", "loadtime", "today"),
        PRIVILEGE("ticket_privilege", "loadtime", "")
        ;

        private String mCategory;
        private String mName;
        private String mLabel;

        Timing(final String category, final String name, final String label)
        {
            mCategory = category;
            mName = name;
            mLabel = label;
        }
    }


    /**
     * Created on first use by getTracker and reused for every later send.
     */
    private static Tracker sTracker;

    /**
     * Private so the class cannot be instantiated, leaving only the static helpers.
     */
    private Analytics()
    {
        super();
    }


    /**
     * スクリーン送信.
     *
     * @param context Context
     * @param screen Screen
     */
    public static void sendScreen(final Context context, final Screen screen)
    {
        final Tracker tracker = getTracker(context);
        // "&cd" is the screen-name field. It is set on the shared tracker, so it stays in place
        // for later hits until another screen call replaces it.
        tracker.set("&cd", screen.mName); // Screen Namesに登録されているスクリーン名
        tracker.send(MapBuilder.createAppView().build());
    }

    public static void sendScreenWithId(final Context context, final ScreenWithId screen, String id)
    {
        // IDがない場合は送らない
        if(TextUtils.isEmpty(id))
        {
            return;
        }

        final Tracker tracker = getTracker(context);
        tracker.set("&cd", screen.mNamePrefix + id); // Screen Namesに登録されているスクリーン名
        tracker.send(MapBuilder.createAppView().build());
    }

    public static void sendWebScreen(final Context context, final String screen)
    {
        final Tracker tracker = getTracker(context);
        // The name is used verbatim, for screens that have no enum constant.
        tracker.set("&cd", screen);
        tracker.send(MapBuilder.createAppView().build());
    }


    /**
     * イベント送信.
     *
     * @param context Context
     * @param event Event
     */
    public static void sendEvent(final Context context, final Event event)
    {
        // Uses the constant's fixed label, which is "" for most events.
        sendEvent(context, event.mCategory, event.mAction, event.mLabel, event.mValue);
    }
    public static void sendEvent(final Context context, final EventWithLabel event, final String label)
    {
        // A null label drops the event entirely. An empty string is still sent.
        if(label != null)
        {
            sendEvent(context, event.mCategory, event.mAction, label, event.mValue);
        }
    }

    public static void sendTiming(final Context context, final Timing timing, final long duration)
    {
        // durationが0より大きい値の場合送信
        if(duration > 0)
        {
            Tracker tracker = getTracker(context);
            // createTiming takes category, interval, name and label in that order, so the duration
            // goes second.
            final MapBuilder builder = MapBuilder.createTiming(timing.mCategory, duration, timing.mName, timing.mLabel);
            tracker.send(builder.build());
        }
    }

    private static void sendEvent(final Context context,
                                  final String category,
                                  final String action,
                                  final String label,
                                  final long value)
    {
        final Tracker tracker = getTracker(context);

        // Shared path for both public sendEvent overloads, which differ only in where the label
        // comes from.
        final MapBuilder builder = MapBuilder.createEvent(category, action, label, value);
        tracker.send(builder.build());
    }

    private static Tracker getTracker(final Context context)
    {
        // Only the first call's context is used; later calls return the same tracker whatever
        // context they pass.
        if (sTracker == null)
        {
            final GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
            sTracker = ga.getTracker(AppConfig.GA_ID);
        }
        return sTracker;
    }
}
