/*
 * Tests the home-screen widgets against a StandInServer that serves a per-test copy of
 * stubs/server/data, so a test can rewrite widget.txt or server files without touching the
 * originals. A widget is added through Host, the contents and news download alarms are fired, and
 * host.widget waits until the drawn widget view meets a predicate before it is inspected. The
 * helpers at the end read preferences, scheduled alarms, app files and bitmaps, and compare
 * pictures by decoding the server's files or the app's drawables the same way the widget does.
 * Teardown removes every widget and destroys every service before stopping the server, so no
 * schedule or service carries into the next test.
 */
package jp.zenvilio.members.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

import jp.zenvilio.members.R;
import jp.zenvilio.members.classesArtist.DatabaseGet;
import jp.zenvilio.members.classesArtist.DownloadContentsService;
import jp.zenvilio.members.classesArtist.DownloadNewsService;
import jp.zenvilio.members.classesArtist.EmtgAppMainActivity;
import jp.zenvilio.members.classesArtist.Settings;
import jp.zenvilio.members.classesArtist.WidgetProvider;
import jp.zenvilio.members.classesArtist.WidgetProviderSmall;
import jp.zenvilio.members.classesArtist.WidgetService;
import jp.zenvilio.members.classesArtist.WidgetServiceSmall;
import jp.zenvilio.members.host.Host;
import server.StandInServer;

/** The home-screen widgets, their settings and the contents, news and background downloads on their schedule. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    /**
     * Base URL of the server's site; the URLs the widget taps carry must start with it.
     */
    private static final String SERVER = "http://127.0.0.1:18080/site/";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();
    private StandInServer server;
    /**
     * Root of the copied server data; widget.txt and the file directory live here.
     */
    private Path data;

    @Before
    public void start() throws Exception {
        data = folder.getRoot().toPath();
        // Files.walk visits a directory before its contents, so each target directory exists
        // before files are copied into it.
        try (Stream<Path> files = Files.walk(Path.of("stubs/server/data"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                // The walk's first path is the root itself, which resolves to data, a folder that
                // already exists; REPLACE_EXISTING lets that copy succeed instead of throwing.
                Files.copy(from, data.resolve(Path.of("stubs/server/data").relativize(from).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The server reads the copy, so read, write and Files.copy on data change what the app
        // downloads next.
        server = new StandInServer(18080, data.toFile());
        server.start();
        host.start();
    }

    @After
    public void stop() throws Exception {
        // Always removes the first entry until the list is empty, so each removeWidget call must
        // drop its widget from host.widgets or this loop would not end.
        while (!host.widgets.isEmpty()) {
            host.removeWidget(host.widgets.get(0));
        }
        while (!host.services.isEmpty()) {
            host.destroy(host.services.get(0));
        }
        // null after failedDownloadsRetryOnTheScheduleThreeMinutesLater, which has already stopped
        // its server.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void largeWidgetShowsFrameBatteryNewsPictureAndSlotsAndItsTapsOpenTheApp() throws Exception {
        // Stored before the widget is added, so the first draw already uses it; the test expects
        // the bg_b background from this value.
        prefs().edit().putString("widgetframe", " frame2").commit();
        int id = host.addWidget(WidgetProvider.class, R.layout.widget_main);
        // Adding one widget schedules two alarms, the contents and the news downloads.
        assertEquals(2, alarms().size());
        host.app.sendBroadcast(battery(85));
        host.fireAlarm(DownloadContentsService.class);
        host.fireAlarm(DownloadNewsService.class);
        // host.widget waits until the predicate holds and returns the drawn widget view; text
        // returns "" for a missing view, so the predicate can run on an early, partial draw.
        View v = host.widget(id, w -> text(w, R.id.news_top_title).equals("Welcome to the members app")
                && image(w, R.id.main_img).sameAs(served("img/main1.png")) && text(w, R.id.battery_text).equals("85%"));
        assertEquals(SERVER + "news/1.html", tap(v, R.id.news_top).getStringExtra("widget_url")); // shown 5.5 s
        assertEquals("2024/04/01 Info", text(v, R.id.news_top_date));
        assertTrue(image(v, R.id.widget_back).sameAs(drawable(R.drawable.bg_b, 1)));
        // The battery image goes by level: 85 % shows battery090, while 15 % in
        // batteryScreenAndTimeTickBroadcastsReachTheWidget shows battery020.
        assertTrue(image(v, R.id.battery_img).sameAs(drawable(R.drawable.battery090, 1)));
        // left: the count-down (its event day is past), right: the first banner
        assertEquals(View.VISIBLE, v.findViewById(R.id.countdown_left).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.appointed_day_left).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.banner_right).getVisibility());
        assertTrue(image(v, R.id.banner_right_img).sameAs(served("bnr/banner1.png")));

        Intent logo = tap(v, R.id.logo);
        assertEquals(EmtgAppMainActivity.class.getName(), logo.getComponent().getClassName());
        // The logo opens the main activity with splash_flg set, so the app starts through its
        // splash.
        assertTrue(logo.getBooleanExtra("splash_flg", false));
        assertEquals(SERVER + "event.html", tap(v, R.id.footer_button_left).getStringExtra("widget_url"));
        assertEquals(SERVER + "banner1.html", tap(v, R.id.footer_button_right).getStringExtra("widget_url"));
        assertEquals(Settings.class.getName(), tap(v, R.id.setting).getComponent().getClassName());

        // Waiting for the title to change on its own shows the news rotates automatically;
        // news_next then moves back to the Welcome item once runServices has let the service act.
        host.widget(id, w -> text(w, R.id.news_top_title).startsWith("Spring")); // automatic advance
        v.findViewById(R.id.news_next).performClick();
        host.runServices();
        host.widget(id, w -> text(w, R.id.news_top_title).startsWith("Welcome"));

        host.removeWidget(id);
        // Removing the last widget cancels both download alarms and stops WidgetService.
        assertTrue(alarms().isEmpty());
        assertFalse(host.services.stream().anyMatch(s -> s instanceof WidgetService));
    }

    @Test
    public void smallWidgetShowsItsFrameNewsAndPicture() throws Exception {
        // The small widget keeps its own frame under widgetframe_small.
        prefs().edit().putString("widgetframe_small", " frame3_small").commit();
        int id = host.addWidget(WidgetProviderSmall.class, R.layout.widget_main_small);
        assertEquals(2, alarms().size());
        host.fireAlarm(DownloadContentsService.class);
        host.fireAlarm(DownloadNewsService.class);
        View v = host.widget(id, w -> text(w, R.id.news_top_title).equals("Welcome to the members app")
                && image(w, R.id.main_img).sameAs(served("img/main1.png")));
        assertEquals(SERVER + "news/1.html", tap(v, R.id.news_top).getStringExtra("widget_url"));
        // The small widget's pictures are decoded at sample 2, half size, so the expected drawable
        // is decoded the same way.
        assertTrue(image(v, R.id.widget_back).sameAs(drawable(R.drawable.bg_c, 2)));
        assertTrue(tap(v, R.id.logo).getBooleanExtra("splash_flg", false));
        // The settings screen learns it was opened from the small widget through widget_size_no 2.
        assertEquals(2, tap(v, R.id.setting).getIntExtra("widget_size_no", 0));
        // After the picture is drawn no descriptor for img_main1.png is still open in this
        // process.
        assertEquals(0, openFiles("img_main1.png"));

        // Looked up before removal so the service can still be inspected once the widget and its
        // service are gone.
        Service service = host.services.stream().filter(s -> s instanceof WidgetServiceSmall).findFirst().get();
        host.removeWidget(id);
        assertTrue(alarms().isEmpty());
        // The service's private executor field is read by reflection; removal must leave it shut
        // down.
        assertTrue(((ExecutorService) ReflectionHelpers.getField(service, "executor")).isShutdown());
    }

    /** How many files of that name this process holds open. */
    private static long openFiles(String name) throws Exception {
        // Linux only: each entry of /proc/self/fd is a symlink to whatever that descriptor has
        // open.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().endsWith("/" + name);
                } catch (Exception closed) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void countDownShowsTheDaysLeftAsDigitsAndTheEventDayItself() throws Exception {
        // Dates are built from today so the count-down stays 23 days off and the second event
        // falls on the day the test runs.
        String days23 = LocalDate.now().plusDays(23).toString(), today = LocalDate.now().toString();
        // Each count_down line sets a slot (0, 1), a zip, the event date, a start, an end and a
        // title; each detail line after it gives an image, a start and a link.
        write("count_down|0|countdown1.zip|" + days23 + "|2020-01-01 00:00:00|2100-01-01 00:00:00|Tour\n"
                + "detail|cd1.png|2020-01-01 00:00:00|" + SERVER + "tour.html\n"
                + "count_down|1|countdown1.zip|" + today + "|2020-01-01 00:00:00|2100-01-01 00:00:00|Live\n"
                + "detail|cd2.png|2020-01-01 00:00:00|" + SERVER + "live.html\n");
        int id = host.addWidget(WidgetProvider.class, R.layout.widget_main);
        host.fireAlarm(DownloadContentsService.class);
        View v = host.widget(id, w -> w.findViewById(R.id.countdown_right).getVisibility() == View.VISIBLE);
        assertTrue(image(v, R.id.countdown_left_date_left).sameAs(drawable(R.drawable.num_2, 1)));
        // 23 days left is drawn as two digit images, num_2 then num_3.
        assertTrue(image(v, R.id.countdown_left_date_right).sameAs(drawable(R.drawable.num_3, 1)));
        assertEquals(View.VISIBLE, v.findViewById(R.id.appointed_day_right).getVisibility());
        // On the event day itself the right slot shows its appointed-day view and hides the
        // count-down text.
        assertEquals(View.GONE, v.findViewById(R.id.countdown_right_text_layout).getVisibility());
        assertEquals(SERVER + "live.html", tap(v, R.id.footer_button_right).getStringExtra("widget_url"));

        // an event further off than two digits tell
        write(read().replace(days23, LocalDate.now().plusDays(123).toString()));
        host.fireAlarm(DownloadContentsService.class);
        // 123 days left does not fit two digits, so both digits show 9.
        v = host.widget(id, w -> image(w, R.id.countdown_left_date_left).sameAs(drawable(R.drawable.num_9, 1)));
        assertTrue(image(v, R.id.countdown_left_date_right).sameAs(drawable(R.drawable.num_9, 1)));
    }

    @Test
    public void contentsDownloadReplacesChangedSectionsOnlyAndDropsStaleFiles() throws Exception {
        host.addWidget(WidgetProvider.class, R.layout.widget_main);
        host.fireAlarm(DownloadContentsService.class);
        DatabaseGet db = new DatabaseGet(host.app);
        // Local names join the server's section and file name: bnr/banner2.png is stored as
        // bnr_banner2.png.
        assertEquals("bnr_banner2.png", db.getBanner().get(1).get("img"));
        assertEquals("img_main1.png", db.getMainImg().get(0).get("img"));
        Map<String, String> countDown = db.getCountdown("0", "2024-01-01 00:00:00");
        assertEquals("Anniversary", countDown.get("title"));
        // Details are fetched by the start and end dates of the count-down found for slot 0.
        List<Map<String, String>> details = db.getCountdownDetail("0", countDown.get("start_date"), countDown.get("end_date"));
        assertEquals("countdown_cd2.png", details.get(1).get("img"));
        assertTrue(files().containsAll(List.of("bnr_banner1.png", "bnr_banner2.png", "img_main1.png", "countdown_cd1.png", "countdown_cd2.png")));

        // the server's banners change; its image section does not
        Files.copy(data.resolve("file/bnr/banner1.png"), data.resolve("file/bnr/banner3.png"));
        write(read().replace("banner2.png|" + SERVER + "banner2", "banner3.png|" + SERVER + "banner3"));
        // Deleting the local picture shows whether the next download fetches the image section
        // again.
        host.app.deleteFile("img_main1.png");
        host.fireAlarm(DownloadContentsService.class);
        // The second banner now carries the changed link, so the banner section was read again.
        assertEquals(SERVER + "banner3.html", db.getBanner().get(1).get("url"));
        assertTrue(files().contains("bnr_banner3.png"));
        assertFalse(files().contains("bnr_banner2.png"));
        // The image section's stamp did not change, so its file is not downloaded again and stays
        // deleted.
        assertFalse(files().contains("img_main1.png")); // unchanged stamp: not fetched again
    }

    @Test
    public void newsDownloadKeepsTheServersItemsAndShowsTheNewestTen() throws Exception {
        StringBuilder news = new StringBuilder();
        // Days 10 to 21 give twelve items in server order, oldest first.
        for (int day = 10; day < 22; day++) {
            news.append("news|Mon, ").append(day).append(" Jun 2024 12:00:00 +0000|Info|Item ").append(day).append("|").append(SERVER).append("n.html\n");
        }
        write(news.toString());
        host.addWidget(WidgetProvider.class, R.layout.widget_main);
        host.fireAlarm(DownloadNewsService.class);
        List<Map<String, String>> shown = new DatabaseGet(host.app).getNews();
        assertEquals(10, shown.size());
        // Only the newest ten are kept, newest first; "Mon, 21 Jun 2024 12:00:00 +0000" is shown
        // as 2024/06/21.
        assertEquals("Item 21", shown.get(0).get("title"));
        assertEquals("2024/06/21", shown.get(0).get("date"));

        write("news|Tue, 02 Jul 2024 12:00:00 +0000|Live|Only one|" + SERVER + "n.html\n");
        host.fireAlarm(DownloadNewsService.class);
        // A download with one item leaves exactly one, so the previous twelve are not kept
        // alongside it.
        assertEquals(1, new DatabaseGet(host.app).getNews().size());
    }

    @Test
    public void failedDownloadsRetryOnTheScheduleThreeMinutesLater() throws Exception {
        host.addWidget(WidgetProvider.class, R.layout.widget_main);
        server.stop();
        // Set to null so stop() does not stop it a second time.
        server = null;
        // Taken before the alarms fire, so each new trigger must fall between now and the current
        // time, plus 180000 ms, three minutes.
        long now = System.currentTimeMillis();
        host.fireAlarm(DownloadContentsService.class);
        host.fireAlarm(DownloadNewsService.class);
        for (ScheduledAlarm alarm : alarms()) {
            assertTrue(alarm.triggerAtTime >= now + 180000 && alarm.triggerAtTime <= System.currentTimeMillis() + 180000);
        }
        // 6 * 3600000 ms is six hours; the retry changes only the next trigger, not the repeat
        // interval.
        assertEquals(6 * 3600000L, alarm(DownloadContentsService.class).interval);
        // A failed contents download is also recorded as a miss in the default preferences.
        assertTrue(prefs().getBoolean("contents_miss_flg", false));
    }

    @Test
    public void settingsListFramesAndBackgroundsAndSaveTheChoiceAndInterval() throws Exception {
        int id = host.addWidget(WidgetProvider.class, R.layout.widget_main);
        // Opening the settings through the widget's setting tap carries the extras that tap sets.
        Activity settings = host.launch(tap(host.widget(id, w -> true), R.id.setting));
        LinearLayout line = settings.findViewById(R.id.line);
        // until polls, because the backgrounds arrive from the server after the screen opens.
        host.until(() -> line.getChildCount() == 5); // three frames, two backgrounds of the server
        assertTrue(files().containsAll(List.of("back_back1.png", "back_back2.png")));
        // The view with id 1000 starts highlighted with a white background at alpha 150, and the
        // view with id 1003 starts without one.
        assertEquals(Color.argb(150, 255, 255, 255), ((ColorDrawable) line.findViewById(1000).getBackground()).getColor());
        assertNull(line.findViewById(1003).getBackground());

        // touch sends a bare ACTION_UP; the choice it selects is saved as back_back1.png.
        touch(line.findViewById(1003));
        touch(settings.findViewById(R.id.fifteen_text));
        // Taken before the save, so a trigger shifted by the full new interval must come at or
        // after now plus one hour.
        long now = System.currentTimeMillis();
        settings.findViewById(R.id.setting_save).performClick();
        assertEquals("back_back1.png", prefs().getString("widgetframe", ""));
        // The fifteen_text choice is stored as "0" and gives a repeat interval of 3600000 ms, one
        // hour.
        assertEquals("0", prefs().getString("frequency", ""));
        assertTrue(settings.isFinishing());
        ScheduledAlarm contents = alarm(DownloadContentsService.class);
        assertEquals(3600000L, contents.interval);
        assertTrue(contents.triggerAtTime >= now + 3600000); // shifted by the new interval
        // Saving only schedules the redraw; runServices lets it happen so the new background can
        // be seen.
        host.runServices();
        host.widget(id, w -> image(w, R.id.widget_back).sameAs(served("bgimg/back1.png")));

        // "update" refreshes now
        settings = host.launch(new Intent(host.app, Settings.class));
        settings.findViewById(R.id.setting_update).performClick();
        // Update asks for confirmation; its positive button triggers the refresh.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // The contents alarm moves to within three seconds and the news alarm to now or earlier.
        assertTrue(alarm(DownloadContentsService.class).triggerAtTime <= System.currentTimeMillis() + 3000);
        assertTrue(alarm(DownloadNewsService.class).triggerAtTime <= System.currentTimeMillis());
    }

    @Test
    public void aBackgroundTheServerCannotGiveIsAMissNotAPicture() throws Exception {
        // Deleting back2.png on the server means the second background cannot be downloaded.
        Files.delete(data.resolve("file/bgimg/back2.png"));
        int id = host.addWidget(WidgetProvider.class, R.layout.widget_main);
        Activity settings = host.launch(tap(host.widget(id, w -> true), R.id.setting));
        LinearLayout line = settings.findViewById(R.id.line);
        // Three children means only the frames are listed, with no background at all.
        host.until(() -> line.getChildCount() == 3); // the three frames only
        assertTrue(prefs().getBoolean("background_miss_flg", false));
        assertFalse(files().contains("back_back2.png"));
    }

    @Test
    public void smallWidgetsSettingsSaveAndRedrawTheSmallWidgetOnly() throws Exception {
        int large = host.addWidget(WidgetProvider.class, R.layout.widget_main);
        int small = host.addWidget(WidgetProviderSmall.class, R.layout.widget_main_small);
        Activity settings = host.launch(tap(host.widget(small, w -> true), R.id.setting));
        LinearLayout line = settings.findViewById(R.id.line);
        host.until(() -> line.getChildCount() == 5);
        touch(line.findViewById(1003));
        settings.findViewById(R.id.setting_save).performClick();
        assertEquals("back_back1.png", prefs().getString("widgetframe_small", ""));
        // Saving from the small widget's settings writes only the small key and leaves widgetframe
        // unset.
        assertFalse(prefs().contains("widgetframe"));
        host.runServices();
        // The small widget decodes at sample 2, so the expected bitmap is decoded at sample 2 as
        // well.
        host.widget(small, w -> image(w, R.id.widget_back).sameAs(served("bgimg/back1.png", 2)));
        // The large widget keeps its default bg_a background.
        assertTrue(image(host.widget(large, w -> true), R.id.widget_back).sameAs(drawable(R.drawable.bg_a, 1)));
    }

    @Test
    public void batteryScreenAndTimeTickBroadcastsReachTheWidget() throws Exception {
        int id = host.addWidget(WidgetProvider.class, R.layout.widget_main);
        host.app.sendBroadcast(battery(15));
        host.widget(id, w -> text(w, R.id.battery_text).equals("15%") && image(w, R.id.battery_img).sameAs(drawable(R.drawable.battery020, 1)));

        // The screen flags live in a separate preferences file, not in the default preferences.
        SharedPreferences screen = host.app.getSharedPreferences("WidgetPreference", Context.MODE_PRIVATE);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.idle();
        assertEquals("1", screen.getString("SCREEN_ON_FLAG", ""));
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT)); // the service runs: no restart
        host.idle();
        // With the widget service already running, the user-present broadcast starts no service;
        // it only resets the flag.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals("0", screen.getString("SCREEN_ON_FLAG", ""));

        // once a minute the main picture is read again
        host.fireAlarm(DownloadContentsService.class);
        host.widget(id, w -> image(w, R.id.main_img).sameAs(served("img/main1.png")));
        // Overwrites the local main picture with the bytes of banner2.png, so a reread is visible.
        try (java.io.FileOutputStream out = host.app.openFileOutput("img_main1.png", Context.MODE_PRIVATE)) {
            out.write(Files.readAllBytes(data.resolve("file/bnr/banner2.png")));
        }
        // A time tick makes the widget read the file again, and the picture becomes banner2.png.
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        host.widget(id, w -> image(w, R.id.main_img).sameAs(served("bnr/banner2.png")));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    private List<ScheduledAlarm> alarms() {
        // Every alarm the app has scheduled and not cancelled, read from the shadow of the
        // AlarmManager.
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private ScheduledAlarm alarm(Class<?> service) {
        // Picks the first alarm whose PendingIntent targets the given service; get throws
        // NoSuchElementException if there is none.
        return alarms().stream().filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                .equals(service.getName())).findFirst().get();
    }

    private static Intent battery(int level) {
        // With a scale of 100 the level is the percentage the widget shows.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    private List<String> files() {
        // Names of the files in the app's private files directory.
        return List.of(host.app.fileList());
    }

    private String read() throws Exception {
        // widget.txt at the root of the copy is the file the tests edit to change what the server
        // hands out.
        return new String(Files.readAllBytes(data.resolve("widget.txt")), StandardCharsets.UTF_8);
    }

    private void write(String widgetTxt) throws Exception {
        Files.write(data.resolve("widget.txt"), widgetTxt.getBytes(StandardCharsets.UTF_8));
    }

    /** The activity a tap on a widget's view starts. */
    private Intent tap(View widget, int id) {
        // The click runs the view's PendingIntent; getNextStartedActivity then removes that intent
        // from the shadow's queue and returns it.
        widget.findViewById(id).performClick();
        return shadowOf(host.app).getNextStartedActivity();
    }

    private static void touch(View view) {
        // A lone ACTION_UP at (0, 0) and time 0 is the whole touch these views are given.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String text(View widget, int id) {
        TextView text = widget.findViewById(id);
        // A missing view reads as "" so a predicate can run on a widget drawn only in part.
        return text == null ? "" : text.getText().toString();
    }

    private static Bitmap image(View widget, int id) {
        // Throws if the view holds anything other than a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    private Bitmap served(String file) {
        return served(file, 1);
    }

    private Bitmap served(String file, int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // Decodes the server's copy of a file, so a comparison matches what was served.
        return BitmapFactory.decodeFile(data.resolve("file/" + file).toString(), options);
    }

    private Bitmap drawable(int id, int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without inScaled = false the resource would be scaled to the screen's density and no
        // longer match the widget's bitmap.
        options.inScaled = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeResource(host.app.getResources(), id, options);
    }
}
