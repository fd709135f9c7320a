/*
 * Drives the app under Robolectric against a StandInServer on port 18080 to check push handling
 * from the first start onward. Each test gets its own Host, whose app context feeds the
 * notification manager that push reads back from. startToHome walks a first start through splash
 * and tutorial into the tab host. push starts the messaging service with a data intent and drains
 * Host.step before looking up the posted notification. open then launches that notification's
 * content intent, and the dialog it shows leads on to the home tab, the tutorial or nowhere,
 * depending on the app's state and the button pressed.
 */
package jp.zenvilio.members.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.MainTabHostActivity;
import jp.zenvilio.members.activity.SplashActivity;
import jp.zenvilio.members.activity.tutorial.TutorialActivity;
import jp.zenvilio.members.classesArtist.JavaScriptUtil;
import jp.zenvilio.members.classesArtist.Utility;
import jp.zenvilio.members.host.Host;
import server.StandInServer;

/** Pushes: the token registered at the first start, a notice and its dialog, a kit message, the vibration setting. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The page every notice links to; it must sit on the same port, 18080, that startServer binds,
     * or the home tab would load a URL nothing serves.
     */
    private static final String PAGE = "http://127.0.0.1:18080/site/sub.html";
    private final Host host = new Host();
    /**
     * Field initialisers run in order, so host must already exist here; app and manager are taken
     * from that one host for the whole test.
     */
    private final Context app = host.app;
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Serves files from stubs/server/data, resolved against the working directory; it is
        // started before host.start so it is already listening when the host starts.
        server = new StandInServer(18080, new File("stubs/server/data"));
        server.start();
        host.start();
    }

    @After
    public void stopServer() {
        // Each test builds a new server on port 18080, so the previous one has to be stopped here
        // for the next to bind.
        server.stop();
    }

    /** The first start: splash, tutorial, then a link out of the tutorial to the tab host on Home. */
    private void startToHome() throws Exception {
        // One step after the launcher intent is expected to move the splash on to the tutorial;
        // assertTrue fails the test if nothing was pending.
        host.launch(host.launcherIntent());
        assertTrue(host.step());
        WebView web = host.top.findViewById(R.id.tutorial_custom_webview);
        // Calling the tutorial page's WebViewClient directly with home_url acts like the user
        // following a link to Home inside the tutorial.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, app.getString(R.string.home_url));
        while (host.step()) {
            // the tab host and what it starts
        }
    }

    /** A data message as Play services delivers it; the notification it posted under that id. */
    private Notification push(int id, String... data) throws Exception {
        // The Firebase messaging action, made explicit with setClass so it reaches
        // NpfFirebaseMessagingService rather than being resolved by filters.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, NpfFirebaseMessagingService.class);
        // data holds key, value pairs, so it must have an even length; push(7, "message", "Hello",
        // "url", PAGE, "id", "7") puts three extras.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        app.startService(message);
        while (host.step()) {
            // the services started so far, the messaging service last
        }
        return shadowOf(manager).getNotification(id);
    }

    private Activity open(Notification notification) throws Exception {
        // Launching the saved intent behind the content PendingIntent stands for tapping the
        // notification; the activity it starts is returned.
        return host.launch(shadowOf(notification.contentIntent).getSavedIntent());
    }

    private String homePage() {
        // Only valid once host.top is the tab host; otherwise the cast throws ClassCastException.
        Activity home = ((MainTabHostActivity) host.top).getCurrentActivity();
        return shadowOf((WebView) home.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void firstStartRegistersTheIssuedTokenOnce() throws Exception {
        // The first launch and one step are enough for the token to be issued and sent before any
        // tutorial interaction.
        host.launch(host.launcherIntent());
        assertTrue(host.step());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, Utility.getDeviceToken(app));
        assertEquals(token, Utility.getRegistrationId(app));
        // Exactly one registration reached the server and it carries the same token the app stored
        // as both its device token and registration id.
        assertEquals(List.of(token), List.copyOf(server.registrations().values()));

        // Clearing the server's record before a second launch shows the second start sends
        // nothing, so the token is registered once only.
        server.registrations().clear();
        host.launch(host.launcherIntent());
        assertTrue(host.step());
        assertTrue(server.registrations().isEmpty());
    }

    @Test
    public void noticeDetailOnAColdStartOpensHomeOnItsUrlAndReportsThePush() throws Exception {
        startToHome();
        // The notification id 7 is also the push's "id" extra, which is what the server later
        // records as opened.
        Notification notice = push(7, "message", "Hello", "url", PAGE, "id", "7");
        assertEquals(app.getString(R.string.notification_channel_id), notice.getChannelId());
        assertEquals(app.getString(R.string.information_from, app.getString(R.string.app_name)),
                notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Activity dialog = open(notice);
        assertEquals("Hello", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        // Detail from the dialog starts the app from scratch because startToHome's task was left
        // behind by the launch of the dialog.
        dialog.findViewById(R.id.dialog_detail_button).performClick();
        while (host.step()) {
            // splash, then the tab host
        }
        assertEquals(PAGE, homePage());
        assertEquals(List.of("7"), server.openedPushIds());
    }

    @Test
    public void noticeDetailWhileTheAppRunsReachesHomeThroughOnNewIntent() throws Exception {
        startToHome();
        // Kept so assertSame can show the running tab host was reused and given the URL, not
        // replaced by a new one.
        Activity tabs = host.top;
        open(push(8, "message", "Hi", "url", PAGE, "id", "8")).findViewById(R.id.dialog_detail_button).performClick();
        // stepInTask is used here instead of step, so the splash runs inside the existing task and
        // hands control back to the running tab host.
        while (host.stepInTask()) {
            // splash inside the task, then the running tab host
        }
        assertSame(tabs, host.top);
        assertEquals(PAGE, homePage());
        assertEquals(List.of("8"), server.openedPushIds());
    }

    @Test
    public void onANewInstallCloseOpensNothingAndDetailReportsThePushBeforeTheTutorial() throws Exception {
        // No startToHome: the app has never started, so this is the new-install case.
        Notification notice = push(9, "message", "Welcome", "url", PAGE, "id", "9");
        open(notice).findViewById(R.id.dialog_close_button).performClick();
        assertTrue(host.top.isFinishing());
        // After Close finishes the dialog nothing else is pending, so no screen of the app was
        // opened.
        assertFalse(host.step());

        // The same notification is opened again, so its content intent can be used more than once.
        open(notice).findViewById(R.id.dialog_detail_button).performClick();
        while (host.step()) {
            // splash, then the tutorial of a first start
        }
        assertTrue(host.top instanceof TutorialActivity);
        assertEquals(List.of("9"), server.openedPushIds());
    }

    @Test
    public void kitMessageIsTitledWithTheAppNameAndStartsTheAppNormally() throws Exception {
        // A kit message carries "emtg" = "kit" and its text under "body" instead of "message", and
        // is posted under id 1.
        Notification kit = push(1, "emtg", "kit", "body", "Kit news");
        assertEquals(app.getString(R.string.app_name), kit.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Kit news", kit.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(open(kit) instanceof SplashActivity);
        // On a device that has not started before, the splash the kit message opens moves on to
        // the tutorial in one step.
        assertTrue(host.step());
        assertTrue(host.top instanceof TutorialActivity);
    }

    @Test
    public void vibrationSettingDecidesWhetherANoticeVibrates() throws Exception {
        startToHome();
        WebView home = ((MainTabHostActivity) host.top).getCurrentActivity().findViewById(R.id.webView);
        ((JavaScriptUtil) shadowOf(home).getJavascriptInterface("emtgbrowsingutil")).showPushSettingDialog();
        assertTrue(host.step());
        TextView vibration = host.top.findViewById(R.id.vibration_toggle_button);

        // The first click turns vibration off and the second turns it back on; each push is
        // checked against the channel the manager holds under that notice's channel id.
        vibration.performClick();
        Notification quiet = push(10, "message", "Quiet", "url", PAGE, "id", "10");
        assertFalse(manager.getNotificationChannel(quiet.getChannelId()).shouldVibrate());

        vibration.performClick();
        Notification loud = push(11, "message", "Loud", "url", PAGE, "id", "11");
        assertTrue(manager.getNotificationChannel(loud.getChannelId()).shouldVibrate());
    }
}
