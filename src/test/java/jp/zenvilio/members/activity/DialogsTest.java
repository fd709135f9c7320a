package jp.zenvilio.members.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ixvabex.bootstrap.fragment.IxvabexConfirmDialogFragment;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.home.HomeActivity;
import jp.zenvilio.members.activity.web.PushNotificationWebActivity;
import jp.zenvilio.members.classesArtist.EmtgAppMainActivity;
import jp.zenvilio.members.host.Host;
import server.StandInServer;

/** The push dialog and the confirm/alert dialogs, shown from a running screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final Host host = new Host();
    private StandInServer server;
    private AbstractBaseActivity screen;

    @Before
    public void startScreen() throws Exception {
        server = new StandInServer(18080, new File("stubs/server/data"));
        server.start();
        host.start();
        // The cast fails the test unless HomeActivity is an AbstractBaseActivity, whose dialog
        // methods every test here calls.
        screen = (AbstractBaseActivity) host.launch(new Intent(host.app, HomeActivity.class));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static AlertDialog shown() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // A click may post work to the main looper, and idling runs that work before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushDialogWithoutUrlHasOneButton() throws Exception {
        screen.showPushDialog("Hello", null);
        AlertDialog dialog = shown();
        assertTrue(host.describe().contains("Hello"));
        assertEquals(screen.getString(R.string.push_dialog_button_close), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // With no URL there is nothing to detail, so the negative button is hidden rather than
        // labelled.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // Closing the dialog starts no screen, so no step is left to take.
        assertFalse(host.step());
    }

    @Test
    public void pushDialogDetailOpensThePushWebScreen() throws Exception {
        String url = "http://127.0.0.1:18080/site/help.html";
        screen.showPushDialog("Hello", url);
        AlertDialog dialog = shown();
        assertEquals(screen.getString(R.string.push_dialog_button_detail), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.step());
        assertTrue(host.top instanceof PushNotificationWebActivity);
        // The detail button opens the URL in PushNotificationWebActivity, which appends the
        // language parameter, lang=en here.
        assertEquals(url + "?lang=en", shadowOf((WebView) host.top.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void pushDialogDetailOpensAMarkedLinkOutsideWithoutTheMark() throws Exception {
        screen.showPushDialog("Hello", "http://127.0.0.1:18080/site/a.html?x=1&_normalbrowse_=1");
        press(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.step());
        // A URL marked with _normalbrowse_=1 leaves the app instead, with the marker stripped:
        // ?x=1&_normalbrowse_=1 becomes ?x=1 in the outside intent.
        assertEquals("http://127.0.0.1:18080/site/a.html?x=1", host.outside.get(0).getDataString());
    }

    @Test
    public void confirmReplacesAnAlertAndTellsTheButton() {
        final List<Integer> pressed = new ArrayList<>();
        DialogInterface.OnClickListener listener = (dialog, which) -> pressed.add(which);
        screen.showAlert(R.string.alert_message_network_error, listener);
        AlertDialog alert = shown();
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        screen.showConfirm("Sure?", R.string.dialog_button_yes, R.string.dialog_button_no, listener);
        AlertDialog confirm = shown();
        // The confirm dismisses the alert that was showing, and only one confirm dialog fragment
        // is left in the fragment manager.
        assertFalse(alert.isShowing());
        assertEquals(1, screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof IxvabexConfirmDialogFragment).count());
        assertEquals(View.VISIBLE, confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        // The listener receives the pressed button's which value, BUTTON_NEGATIVE here, exactly
        // once.
        assertEquals(java.util.Arrays.asList(DialogInterface.BUTTON_NEGATIVE), pressed);

        screen.showConfirm("", R.string.dialog_button_yes, R.string.dialog_button_no, listener);
        // An empty message shows no dialog, so the newest dialog is still the confirm closed
        // above.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theArtistSitesFinishConfirmShowsItsTextsAgainWhenTheScreenIsRecreated() {
        ActivityController<EmtgAppMainActivity> controller = Robolectric.buildActivity(EmtgAppMainActivity.class).setup();
        // This finish confirm belongs to an activity built by Robolectric directly, outside the
        // Host.
        controller.get().finishWithConfirm();
        controller.recreate(); // a rotation
        // After the recreate, the dialog must come back with the same message and button text.
        AlertDialog again = shown();
        assertEquals(screen.getString(R.string.dialog_title_finish), ((TextView) again.findViewById(android.R.id.message)).getText().toString());
        assertEquals(screen.getString(R.string.dialog_button_yes), again.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }
}
