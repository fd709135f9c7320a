package jp.zenvilio.members.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part under Robolectric, as Android does it for this app: starts the process (providers, permissions), starts the
 * activities and services the app asks for, idles the main looper with a bounded wait for background work, and tells
 * what is on the screen. Shared by the start example and the tests.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public Activity top;
    public final List<Activity> activities = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    /** Activity intents no activity of the app handles (an outside browser, the market, settings...). */
    public final List<Intent> outside = new ArrayList<>();

    /** The app's process as Android starts it: the manifest's providers created, its permissions granted as a user allowed them. */
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        if (info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        }
    }

    public Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts an activity the way Android does, and makes it the one on top; services started before it run first. */
    @SuppressWarnings("unchecked")
    public Activity launch(Intent intent) throws Exception {
        while (startService()) {
            // services already started
        }
        ComponentName component = resolve(intent);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        top = controller.get();
        activities.add(top);
        idle();
        return top;
    }

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Runs what the app started since the last step: services first, then activities. False when nothing was. */
    public boolean step() throws Exception {
        if (startService()) {
            return true;
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            if (resolve(next) == null) {
                outside.add(next);
            } else {
                launch(next);
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private boolean startService() throws Exception {
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null || service.getComponent() == null) {
            return false;
        }
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
        services.add(Robolectric.buildService(type, service).create().startCommand(0, 1).get());
        idle();
        return true;
    }

    /** Idles the main looper until it and the AsyncTask pool stay idle for half a second, at most ten seconds. */
    public void idle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(100);
        }
    }

    /** What a user sees: the activity on top, its visible texts, the dialogs shown and the URL each WebView loaded. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        out.append("activity: ").append(top == null ? "none" : top.getClass().getName())
                .append(top != null && top.isFinishing() ? " (finishing)" : "").append('\n');
        if (top != null) {
            collect(top.getWindow().getDecorView(), out);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("dialog:\n");
                collect(dialog.getWindow().getDecorView(), out);
            }
        }
        for (Intent intent : outside) {
            out.append("  outside: ").append(intent).append('\n');
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            out.append("  webview: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the screen of the activity on top into target/screens/NAME.png. */
    public File screenshot(String name) throws Exception {
        View root = top.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }

    /**
     * As step(), but inside the app's running task, as Android does: an activity of a singleTask or singleTop class
     * already running gets the intent through onNewIntent; any other starts on top, not as the task's root.
     */
    @SuppressWarnings("unchecked")
    public boolean stepInTask() throws Exception {
        if (startService()) {
            return true;
        }
        Intent next = shadowOf(app).peekNextStartedActivity();
        ComponentName component = next == null ? null : resolve(next);
        if (component == null) {
            return step();
        }
        shadowOf(app).getNextStartedActivity();
        if (app.getPackageManager().getActivityInfo(component, 0).launchMode != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE) {
            for (Activity running : activities) {
                if (!running.isFinishing() && running.getClass().getName().equals(component.getClassName())) {
                    androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(running, next);
                    top = running;
                    idle();
                    return true;
                }
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(component.getClassName()), next);
        shadowOf(controller.get()).setIsTaskRoot(false);
        top = controller.setup().get();
        activities.add(top);
        idle();
        return true;
    }

    /** As on Android, whose URLConnection has no content handlers: getContent() gives the response stream for any type (images too). */
    public static void androidUrlContent() {
        try {
            java.net.URLConnection.setContentHandlerFactory(type -> new java.net.ContentHandler() {
                @Override
                public Object getContent(java.net.URLConnection connection) throws java.io.IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set once per process
        }
    }

    /** The phone's cameras (back 0, front 1; sensors turned 90 and 270 degrees) and media player (each media file 1 s long). */
    public void phone() {
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90 + 180 * facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Time passing for the user: the main looper's clock goes ms forward, then idle(). */
    public void pass(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    /** The display gives each shown TextureView under view its surface, and tells the view's listener. */
    public void surfaces(View view) {
        if (view instanceof TextureView && view.isShown() && ((TextureView) view).getSurfaceTexture() == null) {
            TextureView texture = (TextureView) view;
            SurfaceTexture surface = new SurfaceTexture(false);
            texture.setSurfaceTexture(surface);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * The camera of a zxing scanner view sees a QR code of text: the screen's views get their surfaces, and the next
     * frame the app asks the camera for (one-shot) is an NV21 image with the code in its middle.
     */
    public void cameraSees(BarcodeView view, String text) throws Exception {
        surfaces(view.getRootView());
        CameraManager manager = null;
        Camera.PreviewCallback asked = null;
        for (int i = 0; i < 200 && asked == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            manager = view.getCameraInstance() == null ? null : ReflectionHelpers.callInstanceMethod(view.getCameraInstance(), "getCameraManager");
            if (manager != null && manager.getCamera() != null) {
                asked = ReflectionHelpers.getField(shadowOf(manager.getCamera()), "previewCallback");
            }
        }
        if (asked == null) {
            throw new IllegalStateException("the app asked the camera for no frame");
        }
        ReflectionHelpers.setField(shadowOf(manager.getCamera()), "previewCallback", null);
        int width = manager.getNaturalPreviewSize().width;
        int height = manager.getNaturalPreviewSize().height;
        int side = Math.min(width, height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    frame[(y + (height - side) / 2) * width + x + (width - side) / 2] = 0;
                }
            }
        }
        asked.onPreviewFrame(frame, manager.getCamera());
        idle();
    }

    /** Hands the result of a finished activity back to the activity that started it for a result, as Android does. */
    public void returnResult(Activity caller, Activity finished) throws InterruptedException {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }
}
