package jp.zenvilio.members.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.cordova.CordovaBridge;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.web.PushNotificationWebActivity;
import jp.zenvilio.members.classesArtist.Utility;
import jp.zenvilio.members.host.Host;
import jp.zenvilio.members.util.PreferenceHelper;
import server.StandInServer;

/** Tabs 2 and 3: the EmtgHelper library's pages, the page's events, NPF login, stamp tickets, Back and the ticket deep link. */
@RunWith(RobolectricTestRunner.class)
public class TicketTabsTest {
    private final Host host = new Host();
    private StandInServer server;
    private MainTabHostActivity tabs;

    @Before
    public void start() throws Exception {
        server = new StandInServer(18080, new File("stubs/server/data"));
        server.start();
        host.start();
    }

    @After
    public void stop() {
        server.stop();
        // the tab the app keeps for its next start in this process (Back and deep links leave one): a new process next
        ReflectionHelpers.setStaticField(MainTabHostActivity.class, "mTabIdentity", null);
    }

    private void launchTabs() throws Exception {
        // Starts straight into the tab host, without the splash or the tutorial.
        tabs = (MainTabHostActivity) host.launch(new Intent(host.app, MainTabHostActivity.class));
    }

    /** A tap on a tab's icon, as the finger lifts. */
    private Activity tap(int tab) throws Exception {
        // Only the lifting ACTION_UP is dispatched, and idling lets the tab's activity start
        // before it is returned.
        tabs.getTabWidget().getChildTabViewAt(tab).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        host.idle();
        return tabs.getCurrentActivity();
    }

    /**
     * Package-visible so EmtgHelperPluginTest can reach the same web view of a tab activity.
     */
    static WebView web(Activity tab) {
        return tab.findViewById(R.id.webViewFragment);
    }

    /**
     * Shared by every exec call in the process, so each callback id is new: after two earlier
     * calls, getScale gets the id getScale3.
     */
    private static int calls;

    /** What the page's cordova.exec gets back in its callback: "true value" or "false message". */
    static String exec(WebView web, String action, String args) throws Exception {
        // The answer arrives as evaluated JavaScript starting with cordova.callbackFromNative and
        // the id. The loop waits for that text for up to 200 rounds of 10 ms, about 2 seconds,
        // idling the main looper each round so posted answers run.
        String id = action + ++calls;
        ((CordovaBridge) shadowOf(web).getJavascriptInterface("_cordovaNative")).exec("EmtgHelperPlugin", action, id, args);
        String prefix = "cordova.callbackFromNative(\"" + id + "\", ";
        String js = "";
        for (int i = 0; i < 200 && !js.startsWith(prefix); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            js = String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
        }
        // The text after the prefix, less its last two characters, is read as a JSON array, and
        // its first two items joined by a space give answers such as true done.
        JSONArray result = new JSONArray("[" + js.substring(prefix.length(), js.length() - 2) + "]");
        return result.get(0) + " " + result.get(1);
    }

    private static boolean overlayShown(Activity tab) {
        ViewGroup content = tab.findViewById(android.R.id.content);
        // The overlay is the content view's last child, drawn above the page, and it stays visible
        // while the page loads.
        return content.getChildAt(content.getChildCount() - 1).getVisibility() == View.VISIBLE;
    }

    private void back() throws Exception {
        // Both halves of the key press are sent, and idling lets any dialog or finish they cause
        // take effect.
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.idle();
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the newest one is closed, so assertNull means
        // nothing is open.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void tabs2And3ShowTheHelperPagesAndDropTheOverlayWhenLoaded() throws Exception {
        launchTabs();
        Activity ticket = tap(2);
        WebView web = ticket.findViewById(R.id.myticket_act_emtghelperlib_webview).findViewById(R.id.webViewFragment);
        assertEquals(ticket.getString(R.string.tab_act_myticket_tab_url), shadowOf(web).getLastLoadedUrl());
        assertEquals(Utility.getLanguageCode(), shadowOf(web).getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertTrue(overlayShown(ticket));
        // On tab 2, finishing the page drops the overlay at once.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertFalse(overlayShown(ticket));

        Activity menu = tap(3);
        assertEquals(menu.getString(R.string.tab_act_menu_tab_url), shadowOf(web(menu)).getLastLoadedUrl());
        assertTrue(overlayShown(menu));
        // Tab 3 gets no page-finished call, so only 20 seconds of looper time passing takes its
        // overlay away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(overlayShown(menu));
    }

    @Test
    public void pageEventsShowOrHideTheTabBarAndSmsFinishReloads() throws Exception {
        launchTabs();
        WebView web = web(tap(2));
        View bar = tabs.getTabWidget();
        assertEquals("true emtg://tabbar/hide", exec(web, "getEventName", "[\"emtg://tabbar/hide\"]"));
        assertEquals(View.GONE, bar.getVisibility());
        // Hiding the bar animates it once.
        assertEquals(1, shadowOf(bar).getAnimations().size());
        exec(web, "getEventName", "[\"emtg://tabbar/show?animate=no\"]");
        assertEquals(View.VISIBLE, bar.getVisibility());
        // animate=no shows the bar without a new animation, so the count stays at 1.
        assertEquals(1, shadowOf(bar).getAnimations().size());

        web.loadUrl("http://127.0.0.1:18080/emtg/sms.html");
        // smsFinish on the SMS page sends the web view back to the tab's own URL.
        exec(web, "getEventName", "[\"emtg://page/smsFinish\"]");
        assertEquals(tabs.getString(R.string.tab_act_myticket_tab_url), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void appLoginOnHomeOpensTheNpfLoginInTab2AndItsIdsGoToTheEmtgHost() throws Exception {
        launchTabs();
        WebView home = tap(0).findViewById(R.id.webView);
        // A Home page starting at home_url with the #app_login: fragment switches the tab host to
        // tab 2 and opens the NPF login there.
        shadowOf(home).getWebViewClient().onPageStarted(home, tabs.getString(R.string.home_url) + "#app_login:", null);
        host.idle();
        Activity ticket = tabs.getCurrentActivity();
        assertEquals(2, tabs.getTabHost().getCurrentTab());
        WebView web = web(ticket);
        assertEquals(tabs.getString(R.string.url_npf_open_login), shadowOf(web).getLastLoadedUrl());

        assertEquals("true S-1", exec(web, "setLoginSessionId", "[\"S-1\"]"));
        assertEquals("true U-1", exec(web, "setOemUserId", "[\"U-1\"]"));
        // The ids stored through the plugin go out as the loginsessionid and oemuserid headers on
        // the next web screen's load.
        PushNotificationWebActivity.start((AbstractBaseActivity) ticket, tabs.getString(R.string.my_page_url));
        host.step();
        WebView page = host.top.findViewById(R.id.webview);
        assertEquals("S-1", shadowOf(page).getLastAdditionalHttpHeaders().get("loginsessionid"));
        assertEquals("U-1", shadowOf(page).getLastAdditionalHttpHeaders().get("oemuserid"));
    }

    @Test
    public void stampLogsGoToTheServerOnTheNextResumeOnce() throws Exception {
        launchTabs();
        WebView web = web(tap(2));
        exec(web, "setOemUserId", "[\"U-2\"]");
        exec(web, "setStampLogs", "[\"[{\\\"stamp\\\":1}]\"]");
        resume();
        // The server keys stamp logs by project code and OEM user id, as ProjectCode/U-2 here.
        List<String> kept = server.stampLogs().get(tabs.getString(R.string.ProjectCode) + "/U-2");
        assertEquals(1, kept.size());
        assertTrue(kept.get(0), kept.get(0).contains("stamp"));
        // Polls for up to about 2 seconds until the plugin answers false for stamp logs, that is,
        // until the sent logs are cleared.
        for (int i = 0; i < 200 && !exec(web, "getStampLogs", "[]").startsWith("false"); i++) {
            Thread.sleep(10);
        }
        resume();
        // With nothing stored, a second resume must send nothing more. resume therefore waits its
        // full 2 seconds, since the count never changes.
        assertEquals(1, kept.size());
    }

    /** The app leaves the screen and comes back; waits for what the resume sent. */
    private void resume() throws Exception {
        // Entries are counted over all keys, so any new entry ends the wait. With none, the wait
        // runs 200 rounds of 10 ms.
        int before = server.stampLogs().values().stream().mapToInt(List::size).sum();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabs);
        for (int i = 0; i < 200 && server.stampLogs().values().stream().mapToInt(List::size).sum() == before; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void backWalksThePageHistoryThenConfirmsTheExit() throws Exception {
        launchTabs();
        Activity ticket = tap(2);
        WebView web = web(ticket);
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:18080/emtg/ticket1.html");
        back();
        // With two history entries, the first Back goes back one page and shows no dialog.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(dialog());
        back();
        // The second Back does not go back again; it asks to finish instead.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(shadowOf(dialog()).getMessage().toString().equals(tabs.getString(R.string.dialog_title_finish)));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        // The negative button keeps the tab open.
        assertFalse(ticket.isFinishing());

        Activity menu = tap(3);
        back();
        assertFalse(menu.isFinishing());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // On tab 3 the first Back already asks to finish. Yes sets the app-finished flag and
        // finishes the tab's activity.
        assertTrue(PreferenceHelper.getAppFinishedFlag(tabs));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void ticketDeepLinkOpensItsPageOnTab2FromAColdStartAndWhileRunning() throws Exception {
        // With the tutorial marked as seen, the splash goes straight on to the tab host.
        PreferenceHelper.saveTutorialViewed(host.app, true);
        Uri cold = Uri.parse("jp.zenvilio.members://emtg/ticketsdk/openwebview/?ticket=1");
        host.launch(new Intent(Intent.ACTION_VIEW, cold));
        while (host.stepInTask()) {
            // splash, then the tab host
        }
        tabs = (MainTabHostActivity) host.top;
        assertEquals(2, tabs.getTabHost().getCurrentTab());
        assertEquals("http://127.0.0.1:18080/ticketsdk/openwebview/?ticket=1", shadowOf(web(tabs.getCurrentActivity())).getLastLoadedUrl());

        tap(0);
        Uri running = Uri.parse("jp.zenvilio.members://emtg/ticketsdk/openwebview/?ticket=2");
        // While the tab host runs with tab 0 selected, a second link must reuse that same tab
        // host, not stack a new one, and select tab 2 again.
        host.launch(new Intent(Intent.ACTION_VIEW, running));
        while (host.stepInTask()) {
            // splash, then the running tab host
        }
        assertTrue(host.top == tabs);
        assertEquals(2, tabs.getTabHost().getCurrentTab());
        assertEquals("http://127.0.0.1:18080/ticketsdk/openwebview/?ticket=2", shadowOf(web(tabs.getCurrentActivity())).getLastLoadedUrl());
    }
}
