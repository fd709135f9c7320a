/*
 * Opens tab 2 of the tab host, whose web view carries a Cordova bridge, and calls EmtgHelperPlugin
 * actions through TicketTabsTest.exec. exec returns each callback as "true value" or "false
 * message". The first test walks every action with values present: each set echoes what it stored,
 * and the matching get returns it. The phone number comes back encrypted, so the test decrypts it.
 * The second test leaves values unset or empty and checks each error text, including an unknown
 * action and a locale without a language.
 */
package jp.zenvilio.members.activity;

import static jp.zenvilio.members.activity.TicketTabsTest.exec;
import static jp.zenvilio.members.activity.TicketTabsTest.web;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.quatedor.emtghelperlib.EmtgHelperPlugin;
import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.host.Host;
import jp.zenvilio.members.util.EmtgPreferenceHelper;
import server.StandInServer;

/** The page's calls to EmtgHelperPlugin through the Cordova bridge of tab 2, and what each answers. */
@RunWith(RobolectricTestRunner.class)
public class EmtgHelperPluginTest {
    private final Host host = new Host();
    private StandInServer server;
    private MainTabHostActivity tabs;
    private WebView web;

    @Before
    public void start() throws Exception {
        server = new StandInServer(18080, new File("stubs/server/data"));
        server.start();
        host.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void openTab2() throws Exception {
        tabs = (MainTabHostActivity) host.launch(new Intent(host.app, MainTabHostActivity.class));
        // A single ACTION_UP touch on the tab's view switches tabs, and idling then lets the tab's
        // activity start and load.
        tabs.getTabWidget().getChildTabViewAt(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        host.idle();
        web = web(tabs.getCurrentActivity());
    }

    @Test
    public void eachCallAnswersWhatThePluginSays() throws Exception {
        // what the home tab's start saves once per process (here the process outlives a test)
        NpfApplication.createCustomPartUserAgent();
        openTab2();
        // The number is set on the tab activity's TelephonyManager before getPhoneNumber runs;
        // without it the plugin answers the null error checked in the other test.
        shadowOf((TelephonyManager) tabs.getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("09012345678");
        Context app = host.app;
        assertEquals("true emtg://page/x", exec(web, "getEventName", "[\"emtg://page/x\"]"));
        assertEquals("true done", exec(web, "playSound", "[\"success\", \"done\"]"));
        // playSound answers its second argument and plays a tone chosen by its first, and success
        // gives TONE_PROP_ACK.
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals("true 1.0", exec(web, "getScale", "[]"));
        assertEquals("true [\"0\",\"0\"]", exec(web, "getRange", "[]"));
        assertEquals("true " + Locale.getDefault().getLanguage(), exec(web, "getLanguageCode", "[]"));
        // The token answered must match the FirebaseInstanceId token read at the same point.
        assertEquals("true " + FirebaseInstanceId.getInstance().getToken(), exec(web, "getDeviceToken", "[]"));
        assertEquals("true jp.zenvilio.members", exec(web, "getUrlScheme", "[]"));
        assertEquals("true zvmembers", exec(web, "getProjectCode", "[]"));
        // Each set answers the value it stored and the following get returns it, so each pair must
        // run in this order.
        assertEquals("true S-9", exec(web, "setLoginSessionId", "[\"S-9\"]"));
        assertEquals("true S-9", exec(web, "getLoginSessionId", "[]"));
        assertEquals("true U-9", exec(web, "setOemUserId", "[\"U-9\"]"));
        assertEquals("true U-9", exec(web, "getOemUserId", "[]"));
        // The AID is compared with whatever is stored under EMTG_APP_AID in the EmtgPreferences
        // file.
        assertEquals("true " + app.getSharedPreferences("EmtgPreferences", 0).getString(EmtgHelperPlugin.EMTG_APP_AID, null),
                exec(web, "getAppAid", "[]"));
        assertEquals("true " + EmtgPreferenceHelper.getEmtgUid(app), exec(web, "getAppUid", "[]"));
        assertEquals("true [1,2]", exec(web, "setStampLogs", "[\"[1,2]\"]"));
        assertEquals("true [1,2]", exec(web, "getStampLogs", "[]"));
        assertEquals("true " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                exec(web, "getAppVersion", "[]"));

        // the device's number, encrypted with the key text given: IV (16 characters) in front of the Base64 cipher text
        String sealed = exec(web, "getPhoneNumber", "[]").substring(5);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is the 32-byte SHA-256 digest of the key text, so this is AES-256 in CBC mode.
        // The IV is the first 16 characters taken as UTF-8 bytes.
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(EmtgHelperPlugin.EMTG_AES_KEY.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(sealed.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
        assertEquals("09012345678", new String(cipher.doFinal(Base64.decode(sealed.substring(16), Base64.DEFAULT)), StandardCharsets.UTF_8));
    }

    @Test
    public void missingValuesAnswerTheirErrors() throws Exception {
        openTab2();
        // Nothing is set in this test before these calls, so each get finds its value missing.
        assertEquals("false Phone number is null", exec(web, "getPhoneNumber", "[]"));
        assertEquals("false Login session id is null", exec(web, "getLoginSessionId", "[]"));
        // An empty string counts as missing, so the set fails with its own message.
        assertEquals("false Login session id is null, set failed", exec(web, "setLoginSessionId", "[\"\"]"));
        assertEquals("false Oem user id is null", exec(web, "getOemUserId", "[]"));
        assertEquals("false Oem user id is null, set failed", exec(web, "setOemUserId", "[\"\"]"));
        assertEquals("false stampLogs is null", exec(web, "getStampLogs", "[]"));
        // getEventName given an empty argument array has no URL to read.
        assertEquals("false Failed to parse parameters", exec(web, "getEventName", "[]"));
        assertEquals("false Invalid action: getNothing", exec(web, "getNothing", "[]"));
        Locale locale = Locale.getDefault();
        // Locale.ROOT has no language, so the plugin answers the null-language error, and the old
        // default is put back for later tests in this process.
        Locale.setDefault(Locale.ROOT);
        assertEquals("false Language code is null", exec(web, "getLanguageCode", "[]"));
        Locale.setDefault(locale);
    }
}
