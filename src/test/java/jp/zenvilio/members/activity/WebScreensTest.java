package jp.zenvilio.members.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.tutorial.TutorialActivity;
import jp.zenvilio.members.host.Host;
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
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void tutorialOnFirstLaunchRetriesLeavesAndAsksBeforeExit() throws Exception {
        host.launch(host.launcherIntent());
        assertTrue(host.step());
        Activity tutorial = host.top;
        assertTrue(tutorial instanceof TutorialActivity);
        WebView web = tutorial.findViewById(R.id.tutorial_custom_webview);
        String url = tutorial.getString(R.string.act_tutorial_url) + "?lang=en";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        web.loadUrl("http://127.0.0.1:18080/site/help.html");
        assertFalse(client(web).shouldOverrideUrlLoading(web, "myapp:///retryloadingpage"));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        tutorial.onBackPressed();
        host.idle();
        assertTrue(host.describe(), host.describe().contains(tutorial.getString(R.string.dialog_title_finish)));
        dialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertFalse(tutorial.isFinishing());

        assertTrue(client(web).shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/site/home.html"));
        assertTrue(PreferenceHelper.getTutorialViewed(tutorial));
        assertTrue(tutorial.isFinishing());
        assertTrue(host.step());
        assertTrue(host.top instanceof MainTabHostActivity);
    }
}
