/*
 * Runs the AR QR scanner end to end under Robolectric with native graphics. Before each test a
 * server is started on port 18080 over the files in stubs/server/data, then the host in phone
 * mode, and openScanner reaches the scanner through its deep link. Tests then hand the scanner's
 * BarcodeView a code with cameraSees, let time pass, and check the views, the player read from the
 * alpha movie view, the stored AR event logs, dialogs and what the server received. The server is
 * stopped after every test so the next one can bind the same port.
 */
package jp.zenvilio.members.activity.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import jp.quatedor.emtghelperlib.EmtgHelper;
import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.classesArtist.DatabaseHelper;
import jp.zenvilio.members.classesArtist.dao.VideoProfileDao;
import jp.zenvilio.members.classesArtist.entity.AREventLogsEntity;
import jp.zenvilio.members.host.Host;
import jp.zenvilio.members.host.JpegYuvImage;
import jp.zenvilio.members.util.PreferenceHelper;
import server.StandInServer;

/** The AR scanner opened by its deep link, on a phone whose camera sees the test's QR codes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = JpegYuvImage.class)
public class QRScanTest {
    /**
     * JUnit builds a new instance for each test, so this host and its state, such as top,
     * activities and outside, never carry over between tests.
     */
    private final Host host = new Host();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // A new server each test, so settings a test changes, such as setVideoProfile, do not
        // reach the next test.
        server = new StandInServer(18080, new File("stubs/server/data"));
        server.start();
        host.start();
        host.phone();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A user past the tutorial opens the deep link; the splash (which fetches the video profile) routes to the scanner. */
    private QRScanActivity openScanner() throws Exception {
        // Saved before the launch so the splash already sees a user past the tutorial when it
        // routes.
        PreferenceHelper.saveTutorialViewed(host.app, true);
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.zenvilio.members://showARSettingDialog")));
        // Steps until step returns false, so the splash and the activity it starts have both run
        // before the top activity is checked; the cast below is safe only after this assertion.
        while (host.step()) {
            // the splash and the scanner it opens
        }
        assertTrue(host.top instanceof QRScanActivity);
        return (QRScanActivity) host.top;
    }

    private BarcodeView scanner() {
        // Reads the decorated view on whichever activity is on top at the moment of the call.
        return ((DecoratedBarcodeView) host.top.findViewById(R.id.decoratedBarcodeView)).getBarcodeView();
    }

    private MediaPlayer player() {
        // The player is read by reflection from the field named mediaPlayer, so renaming that
        // field breaks every playback check.
        return ReflectionHelpers.getField(host.top.findViewById(R.id.alphaMovieView), "mediaPlayer");
    }

    private void click(int id) throws Exception {
        // Idling after the click lets the work the click posts run before the caller asserts.
        host.top.findViewById(id).performClick();
        host.idle();
    }

    /** The AR event logs stored, as "event:title:cid". */
    private String events() {
        // Each log is written as event:title:cid plus a space, and the last space is trimmed; no
        // logs give the empty string, while the open log and one start of sample_42 give "1::
        // 2:sample:42".
        StringBuilder out = new StringBuilder();
        for (AREventLogsEntity log : NpfApplication.getInstance().getAREventLogs()) {
            out.append(log.getEvent()).append(':').append(log.getTitle()).append(':').append(log.getCid()).append(' ');
        }
        return out.toString().trim();
    }

    /** Checks the error dialog shows the message, then closes it. */
    private void closeError(int message) throws Exception {
        // The latest dialog may be one that was already closed, which the isShowing check catches.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.app.getString(message), shadowOf(dialog).getMessage().toString());
        // The positive button closes the dialog; idling runs what its handler posts before the
        // next scan.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // At most 50 idle rounds, checking before each; a condition that turns true after the
        // third idle stops the loop at three, and one still false after 50 fails the assert below.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            host.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void deepLinkAsksForTheCameraAndADenialOffersTheAppSettings() throws Exception {
        // Denied before the scanner opens, so its check fails and it must ask; the shadow records
        // that request.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        QRScanActivity activity = openScanner();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        // Robolectric does not answer permission requests, so the denial is delivered by hand with
        // the request code the activity used.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        closeError(R.string.dialog_title_finish_insufficient_privileges_camera);
        while (host.step()) {
            // the system's permission requests, then the settings page
        }
        // Only the last intent sent outside is checked, whatever the loop sent before it.
        Intent settings = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is package: followed by this app's package name, the settings page of this app.
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aColdStartByTheLinkOpensOneScanner() throws Exception {
        openScanner();
        // Counts every QRScanActivity in host.activities, not just the top one, so a second
        // scanner started by the link fails here.
        assertEquals(1, host.activities.stream().filter(a -> a instanceof QRScanActivity).count());
        // One log only: event 1 with empty title and cid.
        assertEquals("1::", events());
    }

    @Test
    public void listedActiveVideoPlaysLoopingAndEachStartIsLogged() throws Exception {
        openScanner();
        host.cameraSees(scanner(), "sample_42");
        // 3.5 s on a video of 1 s leaves room for at least two starts, as the pattern below needs.
        host.pass(3500);
        assertEquals(View.VISIBLE, host.top.findViewById(R.id.alphaMovieView).getVisibility());
        assertEquals(View.GONE, host.top.findViewById(R.id.qrFrameView).getVisibility());
        // 1 s long: still playing, having started again after each end
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        // The open log, then two or more starts of title sample, cid 42; the tail repeats for
        // however many restarts fit in the time; the events string is the failure message.
        assertTrue(events(), events().matches("1:: 2:sample:42 2:sample:42( 2:sample:42)*"));
        // Playing and logging must leave no database cursor open.
        assertEquals(List.of(), Host.openCursors());
    }

    @Test
    public void unknownOrInactiveCodesShowErrorsAndScanAgainWithTheServerProfileDeciding() throws Exception {
        // The window's end 31/12/2019 is read day first, so the profile is closed on any later
        // run.
        server.setVideoProfile("*", "sample", "01/01/2019 00:00:00", "31/12/2019 23:59:59");
        openScanner();
        // The profile is fetched during the splash, so the test waits until its rows for sample
        // are stored before scanning.
        waitFor(() -> !new VideoProfileDao(new DatabaseHelper(host.app).getReadableDatabase()).findAll("sample").isEmpty());

        host.cameraSees(scanner(), "sample");  // active in the JSON, not in the server's profile
        closeError(R.string.barcode_date_not_active);
        host.cameraSees(scanner(), "expired_7");  // the JSON's dates are past
        closeError(R.string.barcode_date_not_active);
        host.cameraSees(scanner(), "unknown");
        closeError(R.string.barcode_not_found);
        // The frame still shows after three errors, so no video was started.
        assertEquals(View.VISIBLE, host.top.findViewById(R.id.qrFrameView).getVisibility());
        // One or more open logs and no event 2, since none of the three codes played.
        assertTrue(events(), events().matches("1::( 1::)*"));
    }

    @Test
    public void switchTogglesTheCamerasAndCloseStopsTheVideo() throws Exception {
        openScanner();
        host.cameraSees(scanner(), "sample_42");
        host.pass(2500);

        click(R.id.switch_camera_btn);
        // The camera is reopened after the click returns, so the test waits for the last opened id
        // to change rather than checking at once.
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT);
        click(R.id.switch_camera_btn);
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK);

        click(R.id.close_btn);
        // Close stops the player and adds event 3 for the same video straight after its last
        // start.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player()).getState());
        assertTrue(events(), events().endsWith("2:sample:42 3:sample:42"));
        assertTrue(host.top.isFinishing());
    }

    @Test
    public void closeUploadsTheEventLogsOfAnOemUser() throws Exception {
        // With an OEM user id set, close uploads the logs, which the server holds under the key
        // t6.
        new EmtgHelper(host.app).setValueOemUserId("oem|t6|x");
        openScanner();
        // The quote in the cid must survive JSON encoding: sample_4"2 is logged with title sample
        // and cid 4"2.
        host.cameraSees(scanner(), "sample_4\"2");
        host.pass(1500);
        click(R.id.close_btn);

        // Waits until the local event logs are empty after the close.
        waitFor(() -> events().isEmpty());
        List<String> received = server.eventLogs().get("t6");
        // The first record is matched as raw text, fixing key order cid, title, event, date, with
        // empty cid and title for the open log.
        assertTrue(received.get(0), received.get(0).matches("\\{\"cid\":\"\",\"title\":\"\",\"event\":1,\"date\":\"[0-9/ :]+\"}"));
        // The last two records are the final start and the close; how many starts come before them
        // depends on the loops in 1.5 s.
        JSONObject started = new JSONObject(received.get(received.size() - 2));
        JSONObject closed = new JSONObject(received.get(received.size() - 1));
        assertEquals("4\"2 sample 2", started.getString("cid") + " " + started.getString("title") + " " + started.getInt("event"));
        assertEquals("4\"2 sample 3", closed.getString("cid") + " " + closed.getString("title") + " " + closed.getInt("event"));
    }

    @Test
    public void logsOfAUserWithoutOemIdStayUntilTheNextSplashUploadsThem() throws Exception {
        openScanner();
        click(R.id.close_btn);
        // Without an OEM id the close log 3 stays next to the open log and nothing reaches the
        // server.
        assertTrue(events(), events().matches("1:: 3::"));
        assertTrue(server.eventLogs().isEmpty());
        int stored = NpfApplication.getInstance().getAREventLogs().size();

        // A second launcher start runs the splash again, which sends every stored log under the
        // empty key, one record per log.
        host.launch(host.launcherIntent());
        waitFor(() -> events().isEmpty());
        assertEquals(stored, server.eventLogs().get("").size());
    }

    @Test
    public void takePhotoSavesTheCameraFrameWithTheVideoOverItToPictures() throws Exception {
        openScanner();
        host.cameraSees(scanner(), "sample_42");
        host.pass(2500);

        click(R.id.take_photo_btn);
        // The photo takes the next camera frame, which this call supplies with the code photo.
        host.cameraSees(scanner(), "photo");
        // Saved under public Pictures in a folder named after the app, as exactly one .jpg file.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                host.app.getString(R.string.app_name)).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        int[] pixels = new int[photo.getWidth() * photo.getHeight()];
        photo.getPixels(pixels, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
        // portrait, as the phone is held, with the camera's code readable in it
        assertTrue(photo.getHeight() > photo.getWidth());
        // Decoding the saved image gives back photo, so the camera frame is in the picture under
        // the video.
        assertEquals("photo", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(photo.getWidth(), photo.getHeight(), pixels)))).getText());

        // the camera then fails to give the next photo's frame
        click(R.id.take_photo_btn);
        // A null frame makes the capture fail, and its message is shown as is in a dialog.
        host.cameraSees(scanner(), null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No preview data received", shadowOf(dialog).getMessage().toString());
    }
}
