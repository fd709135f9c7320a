package jp.zenvilio.members.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.google.analytics.tracking.android.GoogleAnalytics;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import jp.zenvilio.members.AppConfig;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.feed.NewsActivity;
import jp.zenvilio.members.activity.home.HomeActivity;
import jp.zenvilio.members.activity.web.DefaultWebActivity;
import jp.zenvilio.members.activity.web.PrivilegeActivity;
import jp.zenvilio.members.classesArtist.DatabaseHelper;
import jp.zenvilio.members.classesArtist.WidgettaSplashActivity;
import jp.zenvilio.members.classesArtist.dao.WhiteListDao;
import jp.zenvilio.members.activity.tutorial.TutorialActivity;
import jp.zenvilio.members.host.DebuggingWebView;
import jp.zenvilio.members.host.Host;
import jp.zenvilio.members.util.EmtgPreferenceHelper;
import jp.zenvilio.members.util.PreferenceHelper;
import server.StandInServer;

/** The tutorial, the web screens and the web view client, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    private final Host host = new Host();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(18080, new File("stubs/server/data"));
        server.start();
        host.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    private static void dialogButton(int which) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tutorialOnFirstLaunchRetriesLeavesAndAsksBeforeExit() throws Exception {
        host.launch(host.launcherIntent());
        // Tries up to 20 steps, idling between them, until one of them starts a screen.
        for (int i = 0; i < 20 && !host.step(); i++) {
            host.idle(); // the splash's sync
        }
        Activity tutorial = host.top;
        assertTrue(tutorial instanceof TutorialActivity);
        WebView web = tutorial.findViewById(R.id.tutorial_custom_webview);
        String url = tutorial.getString(R.string.act_tutorial_url) + "?lang=en";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        web.loadUrl("http://127.0.0.1:18080/site/help.html");
        // The retry scheme is consumed and reloads the tutorial URL in place of the help page.
        assertTrue(client(web).shouldOverrideUrlLoading(web, "myapp:///retryloadingpage"));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // Back on the tutorial asks before leaving, and the negative button keeps it open.
        tutorial.onBackPressed();
        host.idle();
        assertTrue(host.describe(), host.describe().contains(tutorial.getString(R.string.dialog_title_finish)));
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(tutorial.isFinishing());

        // A link to home.html leaves the tutorial. It stores that the tutorial was seen and
        // finishes, and the next step starts the tab host.
        assertTrue(client(web).shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/site/home.html"));
        assertTrue(PreferenceHelper.getTutorialViewed(tutorial));
        assertTrue(tutorial.isFinishing());
        assertTrue(host.step());
        assertTrue(host.top instanceof MainTabHostActivity);
    }

    private Activity home() throws Exception {
        return host.launch(new Intent(host.app, HomeActivity.class));
    }

    private static java.util.Map<String, String> lastHit(Context context) {
        // The newest hit is the last one in the tracker's list; its &cd entry holds the screen
        // name.
        java.util.List<java.util.Map<String, String>> hits = GoogleAnalytics.getInstance(context).getTracker(AppConfig.GA_ID).getHits();
        return hits.get(hits.size() - 1);
    }

    private static String fetch(String url, String user, String password) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
        }
        // Gives the status code, followed by the WWW-Authenticate header only on 401. That yields
        // 401Basic realm="privilege" without credentials and 200 with the right ones.
        return c.getResponseCode() + (c.getResponseCode() == 401 ? c.getHeaderField("WWW-Authenticate") : "");
    }

    @Test
    public void defaultWebScreenFollowsItsPages() throws Exception {
        Activity home = home();
        String url = "http://127.0.0.1:18080/site/help.html";
        DefaultWebActivity.start((AbstractBaseActivity) home, url);
        assertTrue(host.step());
        Activity web = host.top;
        assertTrue(web instanceof DefaultWebActivity);
        WebView view = web.findViewById(R.id.webview);
        // Web screens append the language to the URL they load, ?lang=en here.
        assertEquals(url + "?lang=en", shadowOf(view).getLastLoadedUrl());

        client(view).onPageStarted(view, url, null);
        // Each page start reports its URL to Analytics as the screen name.
        assertEquals(url, lastHit(web).get("&cd"));
        client(view).onPageStarted(view, url + "?hardware_accelerated=0", null);
        // hardware_accelerated=0 in a URL switches the web view to software rendering.
        assertEquals(View.LAYER_TYPE_SOFTWARE, view.getLayerType());
        client(view).onPageStarted(view, "http://127.0.0.1:18080/site/" + web.getString(R.string.link_regist_complete) + ".html", null);
        // The registration-complete page hides the left nav button.
        assertEquals(View.INVISIBLE, web.findViewById(R.id.nav_bar_left_button).getVisibility());
        client(view).onPageStarted(view, "http://127.0.0.1:18080/landscape/map.html", null);
        // A page under /landscape/ hands the orientation to the sensor and turns on zoom.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, web.getRequestedOrientation());
        assertTrue(view.getSettings().supportZoom());
        client(view).onPageFinished(view, url);
        // The web view becomes visible only some time after the page finishes, so 200 ms of looper
        // time pass first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, view.getVisibility());

        // a page that failed, then the next page the user opens
        client(view).onPageStarted(view, url + "?gone", null);
        client(view).onReceivedError(view, -2, "no host", url + "?gone");
        client(view).onPageFinished(view, url + "?gone");
        // A failed load shows the network error alert once that page finishes.
        assertTrue(host.describe().contains(web.getString(R.string.alert_message_network_error)));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        client(view).onPageStarted(view, url, null);
        client(view).onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, view.getVisibility());
        // After the alert is closed, the next good page shows the web view again with no error
        // alert.
        assertFalse(host.describe().contains(web.getString(R.string.alert_message_network_error)));

        shadowOf(view).setCanGoBack(true);
        web.findViewById(R.id.toolbar_back).performClick();
        web.findViewById(R.id.toolbar_reload).performClick();
        // The toolbar's back and reload buttons each call the web view once.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals(1, shadowOf(view).getReloadInvocations());

        String movie = web.getString(R.string.url_fook_webview_movie) + "clip.mp4";
        assertTrue(client(view).shouldOverrideUrlLoading(view, movie));
        assertTrue(host.step());
        assertEquals("video/*", host.outside.get(0).getType());

        shadowOf(view).setCanGoBack(false);
        shadowOf(view).getWebChromeClient().onShowCustomView(new View(web), () -> { });
        // Full-screen video forces landscape. Back then leaves full screen and returns to sensor
        // orientation instead of finishing, even with no history.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, web.getRequestedOrientation());
        web.onBackPressed();
        assertFalse(web.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, web.getRequestedOrientation());
    }

    @Test
    public void privilegeScreenAnswersTheBasicAuthChallenge() throws Exception {
        Activity home = home();
        String url = "http://127.0.0.1:18080/privilege/?lang=en";
        // The screen reports itself to Analytics as ticket_privilege and loads the given URL with
        // ?lang=en.
        PrivilegeActivity.start((AbstractBaseActivity) home, "http://127.0.0.1:18080/privilege/", "c1");
        assertTrue(host.step());
        Activity web = host.top;
        assertTrue(web instanceof PrivilegeActivity);
        assertEquals("ticket_privilege", lastHit(web).get("&cd"));
        WebView view = web.findViewById(R.id.webview);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        client(view).onPageStarted(view, url, null);
        // Without credentials, the server challenges with the privilege realm.
        assertEquals("401Basic realm=\"privilege\"", fetch(url, null, null));
        final String[] answer = new String[2];
        client(view).onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answer[0] = user;
                answer[1] = password;
            }
        }, "127.0.0.1", "privilege");
        assertEquals("200", fetch(url, answer[0], answer[1]));
        // another host asking gets no credentials
        final boolean[] cancelled = new boolean[1];
        client(view).onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                throw new AssertionError("credentials handed to another host");
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, "example.com", "privilege");
        // The challenge from the other host is cancelled rather than left pending.
        assertTrue(cancelled[0]);
        // A short pause separates page start from page finish before the timing hit, sent under
        // the same name, is checked.
        Thread.sleep(5);
        client(view).onPageFinished(view, url);
        assertEquals("ticket_privilege", lastHit(web).get("&utc"));
    }

    @Test
    public void webScreenOfflineAlertsAndCloses() throws Exception {
        Activity home = home();
        // A null active network makes the app treat itself as offline.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DefaultWebActivity.start((AbstractBaseActivity) home, "http://127.0.0.1:18080/site/help.html");
        assertTrue(host.step());
        assertTrue(host.describe().contains(home.getString(R.string.alert_message_network_error)));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Offline, the screen shows the network alert on start and closes once the alert is
        // dismissed.
        assertTrue(host.top.isFinishing());
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void homeAndNewsShowTheirTabPages() throws Exception {
        // Reset before Home starts, so the FALSE checked below can only come from Home turning
        // contents debugging off.
        DebuggingWebView.contentsDebugging = null;
        Activity home = home();
        assertEquals(Boolean.FALSE, DebuggingWebView.contentsDebugging);
        assertEquals(home.getString(R.string.tab_act_home_tab_url) + "?lang=en",
                shadowOf((WebView) home.findViewById(R.id.home_act_custom_webview)).getLastLoadedUrl());
        Activity news = host.launch(new Intent(host.app, NewsActivity.class));
        assertEquals(news.getString(R.string.tab_act_news_tab_url) + "?lang=en",
                shadowOf((WebView) news.findViewById(R.id.news_act_custom_webview)).getLastLoadedUrl());
    }

    @Test
    public void widgetSplashSyncsRegistersReportsAndFinishes() throws Exception {
        // The boot push id 7 is passed as an int extra and reaches the server as the text 7.
        Intent intent = new Intent(host.app, WidgettaSplashActivity.class).putExtra(host.app.getString(R.string.boot_push_id), 7);
        Activity splash = host.launch(intent);
        // Idles up to 20 times, until the splash finishes on its own.
        for (int i = 0; i < 20 && !splash.isFinishing(); i++) {
            host.idle();
        }
        assertTrue(splash.isFinishing());
        assertEquals(java.util.Arrays.asList("7"), server.openedPushIds());
        assertFalse(server.registrations().isEmpty());
        SQLiteDatabase db = new DatabaseHelper(splash).getReadableDatabase();
        // The sync also fills the white list, so findAll(1) must return rows.
        assertFalse(new WhiteListDao(db).findAll(1).isEmpty());
    }

    @Test
    public void aWidgetSplashWithoutThePhoneStatePermissionRegistersUnderItsOwnRandomUid() throws Exception {
        // With READ_PHONE_STATE denied, the splash makes its own id.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity splash = host.launch(new Intent(host.app, WidgettaSplashActivity.class));
        host.until(splash::isFinishing);
        String uid = EmtgPreferenceHelper.getEmtgUid(host.app);
        assertEquals(32, uid.length());
        // The generated uid, 32 characters long, is the last segment of the registration key.
        assertTrue(server.registrations().keySet().iterator().next().endsWith("/" + uid));
    }

    @Test
    public void webViewClientRoutesTicketSdkOutsideLinksAndSchemes() throws Exception {
        Activity home = home();
        WebView view = home.findViewById(R.id.home_act_custom_webview);
        assertTrue(client(view).shouldOverrideUrlLoading(view, "http://127.0.0.1:18080/site/a.html?x=1&_normalbrowse_=1"));
        assertTrue(client(view).shouldOverrideUrlLoading(view, "mailto:fan@example.com"));
        assertTrue(client(view).shouldOverrideUrlLoading(view, "http://127.0.0.1:18080/ticketsdk/openwebview/list"));
        while (host.step()) {
            // the tab host and its tabs
        }
        // Compared as sets, so the order in which the two outside intents were sent does not
        // matter.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("mailto:fan@example.com", "http://127.0.0.1:18080/site/a.html?x=1&_normalbrowse_=1")),
                host.outside.stream().map(Intent::getDataString).collect(java.util.stream.Collectors.toSet()));
        assertTrue(host.top instanceof MainTabHostActivity);
        assertEquals(2, ((MainTabHostActivity) host.top).getTabHost().getCurrentTab());
        assertEquals(Uri.parse("myapp:///ticketsdk/list"), host.top.getIntent().getParcelableExtra("ARG_URI"));

        // a scheme no installed app handles
        shadowOf(host.app).checkActivities(true);
        // With checkActivities on, an intent that nothing resolves fails, and the app shows
        // no_app_install instead.
        assertTrue(client(view).shouldOverrideUrlLoading(view, "other-scheme://x"));
        assertTrue(host.describe().contains(home.getString(R.string.no_app_install)));
    }

    @Test
    public void webViewClientOfflineShowsTheErrorPageOfTheLanguage() throws Exception {
        Activity home = home();
        WebView view = home.findViewById(R.id.home_act_custom_webview);
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client(view).onPageStarted(view, "http://127.0.0.1:18080/site/tab_home.html", null);
        // Offline, the web view is hidden as soon as a page starts.
        assertEquals(View.GONE, view.getVisibility());
        // The error page follows the default locale at the time of the error. finally puts US back
        // so that later tests keep their lang=en URLs.
        Locale.setDefault(Locale.JAPAN);
        try {
            client(view).onReceivedError(view, -2, "offline", "http://127.0.0.1:18080/site/tab_home.html");
        } finally {
            Locale.setDefault(Locale.US);
        }
        assertTrue(host.describe().contains(home.getString(R.string.alert_message_network_error)));
        // Japanese gives error_ja.html with lang=ja, and the next line fails unless that asset
        // exists.
        assertEquals("file:///android_asset/www/error_ja.html?lang=ja", shadowOf(view).getLastLoadedUrl());
        home.getAssets().open("www/error_ja.html").close();
        client(view).onPageFinished(view, "file:///android_asset/www/error_ja.html");
        // Once the error page finishes, the web view is shown again.
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
