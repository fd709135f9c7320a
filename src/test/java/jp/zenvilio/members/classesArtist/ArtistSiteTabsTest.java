/*
 * Runs tabs 0 and 1 of the artist-site browser from a new user's first launch. Before each test a
 * server on port 18080 serves the site, and start passes the tutorial by following its link to
 * home.html before returning the tab host. Tests tap tabs, pass URLs and touches to the current
 * tab's web view client and touch listener, and call the page's emtgbrowsingutil interface
 * straight, then check pages, dialogs, stored preferences and what the server received. settle
 * waits for queued AsyncTasks and idles the host; the teardown does that and runs every started
 * IntentService's queue before the server stops, so no background work spills into the next test.
 */
package jp.zenvilio.members.classesArtist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.MainTabHostActivity;
import jp.zenvilio.members.host.Host;
import server.StandInServer;

/** Tabs 0 and 1, the artist-site browser, as a new user reaches them: the app's first start, then the tab host. */
@RunWith(RobolectricTestRunner.class)
public class ArtistSiteTabsTest {
    /**
     * Site root on the server started below; pages are compared as full URLs built from it.
     */
    private static final String SITE = "http://127.0.0.1:18080/site/";
    private final Host host = new Host();
    private StandInServer server;
    /**
     * Replaced each time a test restarts the app with start, so tab() reads the newest tab host.
     */
    private MainTabHostActivity tabs;

    @Before
    public void firstStart() throws Exception {
        server = new StandInServer(18080, new File("stubs/server/data"));
        server.start();
        host.start();
        tabs = start(true);
    }

    /** The app's background work ends within its test: its AsyncTasks and the work of the services it started. */
    @After
    public void stopServer() throws Exception {
        // Settled before the server stops so pending requests still reach it; each IntentService
        // works on its own looper, which is idled here so its work ends in this test.
        settle();
        for (Service service : host.services) {
            serviceWork(service);
        }
        server.stop();
    }

    private static void serviceWork(Service service) {
        if (service instanceof IntentService) {
            // The service's looper is read through the field named mServiceLooper and idled,
            // running the intents queued on it; other services are left alone.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
    }

    /** The launcher start; a first one goes through the tutorial, left by its link to Home. */
    private MainTabHostActivity start(boolean first) throws Exception {
        host.launch(host.launcherIntent());
        if (first) {
            // One step brings up the tutorial; passing home.html to its client acts as the user
            // following the link that ends it.
            host.step();
            WebView tutorial = host.top.findViewById(R.id.tutorial_custom_webview);
            shadowOf(tutorial).getWebViewClient().shouldOverrideUrlLoading(tutorial, SITE + "home.html");
        }
        // Steps while step returns true, then settles, so the tab host has finished its startup
        // tasks; the cast fails if anything else is on top.
        while (host.step()) {
            // what the app starts
        }
        settle();
        return (MainTabHostActivity) host.top;
    }

    private Activity tab() {
        // The activity in the selected tab; web(), page() and js() follow it, so they switch when
        // a tab is tapped.
        return tabs.getCurrentActivity();
    }

    private WebView web() {
        return tab().findViewById(R.id.webView);
    }

    private String page() {
        // The URL the shadow last recorded as loaded, which can differ from web().getUrl().
        return shadowOf(web()).getLastLoadedUrl();
    }

    /** A link tapped on the page; a page the web view then loads goes into its history, as its load would do. */
    private void open(String url) {
        // Only a URL the app chose to load is pushed: a link sent to the outside browser leaves
        // page() as it was and adds no history, and so would a load of the page already shown.
        String before = page();
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url);
        if (!page().equals(before)) {
            shadowOf(web()).pushEntryToHistory(page());
        }
    }

    private void tapTab(int index) throws Exception {
        // An ACTION_UP at (5, 5) on the tab's indicator selects it; tapping the selected tab again
        // is how the first test reloads a tab's home.
        tabs.getTabWidget().getChildAt(index).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
    }

    /**
     * The tab activity is itself the web view's touch listener, so events go straight to it with
     * the web view as the source.
     */
    private void touch(int action, float x, float y) {
        ((View.OnTouchListener) tab()).onTouch(web(), MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private JavaScriptUtil js() {
        // The object the page's script sees as emtgbrowsingutil, called here as the script would.
        return (JavaScriptUtil) shadowOf(web()).getJavascriptInterface("emtgbrowsingutil");
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    private void settle() throws Exception {
        // A no-op queued on the serial executor runs only after every task queued before it, so
        // its end marks theirs; after 10 s get throws a TimeoutException, and idling then runs
        // what the tasks posted to the main looper.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(10, TimeUnit.SECONDS);
        host.idle();
    }

    private static String dialogText(AlertDialog dialog, int id) {
        // Reads a text view by id inside the dialog, such as android.R.id.message for an
        // AlertDialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        host.idle();
    }

    @Test
    public void tabsShowTheirHomesReloadWhenTappedAgainAndShowLoadingAndErrors() throws Exception {
        // Tab 1 opens sub.html; tapping it again after help.html brings back sub.html, and tab 0
        // tapped twice ends on home.html.
        tapTab(1);
        assertTrue(tab() instanceof EmtgAppSubActivity);
        assertEquals(SITE + "sub.html", page());
        open(SITE + "help.html");
        assertEquals(SITE + "help.html", page());
        tapTab(1);
        assertEquals(SITE + "sub.html", page());
        tapTab(0);
        tapTab(0);
        assertEquals(SITE + "home.html", page());

        // The client is called straight: a start shows the progress dialog, a finish hides it, and
        // an error between start and finish leaves the black layer shown.
        WebViewClient client = shadowOf(web()).getWebViewClient();
        client.onPageStarted(web(), SITE + "help.html", null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(web(), SITE + "help.html");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, tab().findViewById(R.id.black_lay).getVisibility());
        client.onPageStarted(web(), SITE + "gone.html", null);
        client.onReceivedError(web(), -2, "no host", SITE + "gone.html");
        client.onPageFinished(web(), SITE + "gone.html");
        assertEquals(View.VISIBLE, tab().findViewById(R.id.black_lay).getVisibility());
    }

    @Test
    public void linksRouteByTheWhitelist() throws Exception {
        // A browser handling http VIEW intents is registered and activity checks turned on, so
        // each intent the app sends outside must resolve to some activity.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "browser.Main"));
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addDataScheme("http");
        http.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "browser.Main"), http);
        shadowOf(host.app).checkActivities(true);
        // The shadow keeps only pages pushed by hand, so the current page goes in first.
        shadowOf(web()).pushEntryToHistory(page());

        open(SITE + "help.html");
        open(SITE + "mypage.html");
        assertEquals(SITE + "mypage.html", web().getUrl());
        // Back moves the web view one entry, from mypage.html to help.html.
        tab().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(SITE + "help.html", web().getUrl());

        // Both ar/ on the site and an outside host go to the browser; the two data strings are
        // joined so the check holds whichever intent carries ar/.
        open(SITE + "ar/");
        open("http://example.com/");
        while (host.step()) {
            // the outside browser
        }
        assertEquals(2, host.outside.size());
        assertTrue((host.outside.get(0).getDataString() + host.outside.get(1).getDataString()).contains(SITE + "ar/"));
        // A scheme no activity handles shows the no_app_install message.
        open("other-scheme://x");
        assertEquals(host.app.getString(R.string.no_app_install), dialogText(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.message));

        // After a nohistory/ page, fb_login_finished.html with a query ends on help.html, the page
        // before it.
        open(SITE + "nohistory/a.html");
        assertEquals(SITE + "nohistory/a.html", page());
        open(SITE + "fb_login_finished.html?done=1");
        assertEquals(SITE + "help.html", page());
        assertEquals(java.util.List.of(), Host.openCursors());
    }

    @Test
    public void pullDownReloadsAndEdgeSwipesGoBackAndForwardUnlessNoFlick() throws Exception {
        // A pull at x 100 from y 10 to y 400 shows goneLl; lifting at the same spot reloads once.
        shadowOf(web()).pushEntryToHistory(page());
        open(SITE + "help.html");
        touch(MotionEvent.ACTION_DOWN, 100, 10);
        touch(MotionEvent.ACTION_MOVE, 100, 400);
        assertTrue(tab().findViewById(R.id.goneLl).getVisibility() == View.VISIBLE);
        touch(MotionEvent.ACTION_UP, 100, 400);
        assertEquals(1, shadowOf(web()).getReloadInvocations());

        // A touch from 5 px off the left edge moving right goes back to first_install.html; one
        // from 5 px off the right edge moving left goes forward to help.html.
        touch(MotionEvent.ACTION_DOWN, 5, 200);
        touch(MotionEvent.ACTION_UP, 300, 200);
        assertEquals(SITE + "first_install.html", web().getUrl());
        touch(MotionEvent.ACTION_DOWN, tab().getWindowManager().getDefaultDisplay().getWidth() - 5, 200);
        touch(MotionEvent.ACTION_UP, 10, 200);
        assertEquals(SITE + "help.html", web().getUrl());

        // With _noflick_=1 in the URL neither the pull nor the edge swipe acts: reloads stay at 1
        // and the URL stays the same.
        open(SITE + "help.html?_noflick_=1");
        touch(MotionEvent.ACTION_DOWN, 5, 10);
        touch(MotionEvent.ACTION_MOVE, 5, 400);
        touch(MotionEvent.ACTION_UP, 300, 400);
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        assertEquals(SITE + "help.html?_noflick_=1", web().getUrl());

        // a touch on tab 1 while its first page has not entered the history yet
        tapTab(1);
        // Clearing the shadow's field originalUrl leaves the web view with no URL, as before its
        // first page enters the history; the pull must still show goneLl.
        ReflectionHelpers.setField(shadowOf(web()), "originalUrl", null);
        touch(MotionEvent.ACTION_DOWN, 100, 10);
        touch(MotionEvent.ACTION_MOVE, 100, 400);
        assertEquals(View.VISIBLE, tab().findViewById(R.id.goneLl).getVisibility());
    }

    @Test
    public void firstInstallLandsOnceAndAVersionUpShowsItsDialog() throws Exception {
        // The first start lands on first_install.html, a later start on home.html.
        assertEquals(SITE + "first_install.html", page());
        tabs = start(false);
        assertEquals(SITE + "home.html", page());

        // the database of an install of version 2
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("contentsdb").getPath(), null, 0);
        // The three tables are dropped and the version set to 2 on the database opened read-write
        // (flags 0), so the next start opens a version 2 database.
        db.execSQL("drop table user_settings");
        db.execSQL("drop table ar_event_logs");
        db.execSQL("drop table video_profile");
        db.setVersion(2);
        db.close();
        tabs = start(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.version_up_description), dialogText(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SITE + "version_up.html", page());
    }

    @Test
    public void aRequiredUpdateOnResumeSendsToTheMarket() throws Exception {
        // With the server's versions set this way the resume check shows ver_info_1, and its
        // negative button opens the market URL.
        server.setVersion("2.0.0", "1.5.0");
        tabs = start(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.ver_info_1), dialogText(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        host.step();
        assertEquals(host.app.getString(R.string.market_url), host.outside.get(0).getDataString());
    }

    @Test
    public void versionStatusAnswersByTheServersVersions() {
        // The result follows the server's version pair alone: the default data give "0", 1.2.0
        // with 1.0.0 gives "1", and none as the second value gives "-1".
        assertEquals("0", AuthUtil.versionCheck(host.app, "ua"));
        server.setVersion("1.2.0", "1.0.0");
        assertEquals("1", AuthUtil.versionCheck(host.app, "ua"));
        server.setVersion("1.2.0", "none");
        assertEquals("-1", AuthUtil.versionCheck(host.app, "ua"));
    }

    private Activity loginForm(String email, String password) throws Exception {
        Activity home = tab();
        // the device's SIM, as telephony tells it
        shadowOf((TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("NTT DOCOMO");
        // The page's call starts the login activity, which one step brings to the top.
        js().showLoginDialog();
        host.step();
        Activity login = host.top;
        ((EditText) login.findViewById(R.id.mail_address)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_send_bt).performClick();
        // Only a login that finished passes its result back to the tab activity and settles; a
        // refused form stays on top and is returned as is.
        if (login.isFinishing()) {
            host.returnResult(home, login);
            settle();
        }
        return login;
    }

    @Test
    public void legacyLoginChecksTheServerSavesItAndLogsOut() throws Exception {
        // An empty address and a one-space password give one message naming both fields on two
        // lines, and the form stays open.
        Activity login = loginForm("", " ");
        assertTrue(login instanceof LoginActivity && !login.isFinishing());
        assertEquals(host.app.getString(R.string.input_mail_address) + "\n" + host.app.getString(R.string.input_password),
                dialogText(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.message));

        // The accepted login shows a dialog; after OK the address and the password's SHA-256 hash,
        // not the password, are stored in pref.
        loginForm("member@example.com", "pass1234");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("member@example.com", host.app.getSharedPreferences("pref", 0).getString("sp_key_email", ""));
        assertEquals(AuthUtil.hash("pass1234", "SHA-256"), host.app.getSharedPreferences("pref", 0).getString("sp_key_password", ""));
        assertTrue(js().isAppLoginEnable());
        assertEquals(SITE + "home.html", page());

        // The app_logout: link clears the stored address and turns app login off.
        open(SITE + "app_logout:");
        assertFalse(js().isAppLoginEnable());
        assertEquals("", host.app.getSharedPreferences("pref", 0).getString("sp_key_email", ""));
    }

    @Test
    public void aRefusedLoginShowsTheServersReason() throws Exception {
        // A refused login shows login_failed as the title and the server's own reason as the
        // message.
        loginForm("member@example.com", "wrong");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.login_failed), shadowOf(dialog).getTitle().toString());
        assertEquals("The e-mail address or password is incorrect.", dialogText(dialog, android.R.id.message));
        assertFalse(js().isAppLoginEnable());
    }

    private ToggleButton[] pushSettings() throws Exception {
        // The page opens the push settings screen; the toggles come back as push first, vibration
        // second.
        js().showPushSettingDialog();
        host.step();
        return new ToggleButton[]{host.top.findViewById(R.id.push_toggle_button), host.top.findViewById(R.id.vibration_toggle_button)};
    }

    @Test
    public void pushSettingsTellTheServer() throws Exception {
        // Starting off, the click turns push on, enables vibration and sends "1"; starting on, it
        // sends "0", so vibration is enabled only while push is on.
        ToggleButton[] toggles = pushSettings();
        boolean on = toggles[0].isChecked();
        toggles[0].performClick();
        settle();
        assertEquals(!on, toggles[0].isChecked());
        assertEquals(!on, toggles[1].isEnabled());
        assertTrue(server.pushSettings().containsValue(on ? "0" : "1"));

        // Each page call returns true, changes isPushEnable and sends the matching value.
        JavaScriptUtil js = js();
        assertTrue(js.enabledPush());
        assertTrue(js.isPushEnable());
        assertTrue(server.pushSettings().containsValue("1"));
        assertTrue(js.disabledPush());
        assertFalse(js.isPushEnable());
        assertTrue(server.pushSettings().containsValue("0"));
    }

    @Test
    public void aRefusedPushSettingRevertsTheToggle() throws Exception {
        ToggleButton[] toggles = pushSettings();
        boolean on = toggles[0].isChecked();
        // With the server stopped the change fails, the toggle goes back and the general error
        // dialog shows.
        server.stop();
        toggles[0].performClick();
        settle();
        assertEquals(on, toggles[0].isChecked());
        assertEquals(host.app.getString(R.string.error_dialog_message),
                dialogText(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.message));
    }

    @Test
    public void thePageAsksForAppInfoFromItsOwnThread() throws Exception {
        JavaScriptUtil js = js();
        // Called from a new thread as a page's script would be; after join, idling runs what the
        // call posted, so the dialog is there.
        Thread pageThread = new Thread(js::showAppInfoDialog);
        pageThread.start();
        pageThread.join();
        host.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AppInfoDialog);
        assertEquals("Version 1.0.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.app_ver)).getText().toString());
        assertFalse(js.isAppLoginEnable());
        assertEquals(host.app.getString(R.string.app_native_javascript_version), js.returnAppNativeJavascriptVersion());
    }

    /** Runs the download service the link started, to the end of its work. */
    private void download() throws Exception {
        // One step starts the service the link asked for, and idling the last started service's
        // looper writes the file before the test reads it.
        host.step();
        serviceWork(host.services.get(host.services.size() - 1));
    }

    @Test
    public void imageLinksDownloadAndSaveTheImage() throws Exception {
        byte[] image = Files.readAllBytes(new File("stubs/server/data/www/site/wallpaper/sample.jpg").toPath());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), host.app.getString(R.string.app_name));
        // Both link forms, downloadContents[...] and download.php?file=, save the same bytes, so
        // the folder holds exactly two files, each equal to the source image.
        open(SITE + "download.html?downloadContents[sample.jpg]");
        download();
        assertArrayEquals(image, Files.readAllBytes(new File(saved, "sample.jpg").toPath()));
        open(SITE + "download.php?file=sample.jpg");
        download();
        File[] files = saved.listFiles();
        assertEquals(2, files.length);
        for (File file : files) {
            assertArrayEquals(image, Files.readAllBytes(file.toPath()));
        }
    }
}
