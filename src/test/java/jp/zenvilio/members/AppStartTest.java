/*
 * Drives the app from a launcher or deep-link intent through the Host, which starts each screen in
 * turn as step is called, while a StandInServer answers the app's requests. Each test first
 * reaches the tutorial. It then leaves the tutorial through a link given to the tutorial web
 * view's client and steps until step returns false, so everything the tab host starts has run
 * before the asserts. homePage reads the URL last loaded by the current tab's web view. The
 * server's registrations show that push registration reached it.
 */
package jp.zenvilio.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.zenvilio.members.activity.MainTabHostActivity;
import jp.zenvilio.members.activity.tutorial.TutorialActivity;
import jp.zenvilio.members.host.Host;
import server.StandInServer;

/** The app's start as a new user sees it: splash, tutorial, then the tab host on the Home page. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Host host = new Host();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Every URL asserted in these tests names port 18080, and the server is given the
        // stubs/server/data directory.
        server = new StandInServer(18080, new File("stubs/server/data"));
        server.start();
        host.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Activity startToTutorial() throws Exception {
        host.launch(host.launcherIntent());
        // A launcher start passes the splash in one step, and on a first start that step must end
        // on the tutorial.
        assertTrue(host.step());
        assertTrue(host.top instanceof TutorialActivity);
        return host.top;
    }

    @Test
    public void firstStartShowsTheTutorialPage() throws Exception {
        Activity tutorial = startToTutorial();
        WebView web = tutorial.findViewById(R.id.tutorial_custom_webview);
        // Only the start of the URL is checked, so any query the tutorial appends to
        // act_tutorial_url still passes.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(tutorial.getString(R.string.act_tutorial_url)));
    }

    @Test
    public void leavingTheTutorialByALinkReachesHomeWithPushRegistered() throws Exception {
        Activity tutorial = startToTutorial();
        WebView web = tutorial.findViewById(R.id.tutorial_custom_webview);
        // A link to home_url is how the tutorial is left, and the client is called directly rather
        // than through a loaded page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tutorial.getString(R.string.home_url));
        while (host.step()) {
            // the tab host and what it starts
        }
        // The first Home after install loads first_install_url, not home_url.
        assertEquals(tutorial.getString(R.string.first_install_url), homePage());
        assertFalse(server.registrations().isEmpty());

        // the next start of the installed app opens Home on home_url
        host.launch(host.launcherIntent());
        while (host.step()) {
            // the tab host and what it starts
        }
        assertEquals(tutorial.getString(R.string.home_url), homePage());
    }

    @Test
    public void aNewInstallStartedByATicketLinkShowsOneTutorialThenTheLinksPageOnTab2() throws Exception {
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.zenvilio.members://emtg/ticketsdk/openwebview/?ticket=1")));
        while (host.step()) {
            // the splash's routing
        }
        // The deep link on a fresh install must stack the tutorial once, however many times the
        // splash routes.
        assertEquals(1, host.activities.stream().filter(a -> a instanceof TutorialActivity).count());
        WebView web = host.top.findViewById(R.id.tutorial_custom_webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, host.app.getString(R.string.home_url));
        while (host.step()) {
            // the splash's routing, the tab host and what it starts
        }
        MainTabHostActivity tabs = (MainTabHostActivity) host.top;
        assertEquals(2, tabs.getTabHost().getCurrentTab());
        WebView ticket = tabs.getCurrentActivity().findViewById(R.id.webViewFragment);
        assertEquals("http://127.0.0.1:18080/ticketsdk/openwebview/?ticket=1", shadowOf(ticket).getLastLoadedUrl());
    }

    private String homePage() {
        // Fails the test unless the stepping ended on the tab host, and reads the web view of the
        // activity in the selected tab.
        assertTrue(host.top instanceof MainTabHostActivity);
        Activity home = ((MainTabHostActivity) host.top).getCurrentActivity();
        return shadowOf((WebView) home.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
