package jp.zenvilio.members.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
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
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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
     * frame the app asks the camera for (one-shot) is an NV21 image with the code in its middle, told on the camera's
     * own thread. A null text: the camera gives no frame data.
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
        BitMatrix code = new QRCodeWriter().encode(text == null ? "-" : text, BarcodeFormat.QR_CODE, side, side);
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
        Camera.PreviewCallback callback = asked;
        Camera camera = manager.getCamera();
        Thread cameraThread = new Thread(() -> callback.onPreviewFrame(text == null ? null : frame, camera));
        cameraThread.start();
        cameraThread.join();
        idle();
    }

    /** Where the app opened database cursors it has not closed (Robolectric's CloseGuard keeps each open one). */
    public static List<String> openCursors() {
        List<String> open = new ArrayList<>();
        for (Throwable opened : ShadowCloseGuard.getErrors()) {
            if (String.valueOf(opened.getMessage()).contains("Cursor.close")) {
                Arrays.stream(opened.getStackTrace()).filter(frame -> frame.getClassName().startsWith("jp.zenvilio.members"))
                        .findFirst().ifPresent(frame -> open.add(frame.toString()));
            }
        }
        return open;
    }

    /** Hands the result of a finished activity back to the activity that started it for a result, as Android does. */
    public void returnResult(Activity caller, Activity finished) throws InterruptedException {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    private int startId;
    /** The widgets on the home screen. */
    public final List<Integer> widgets = new ArrayList<>();

    /**
     * Runs the services started since the last call as Android does: one instance of a service, a new start of a running
     * one only calls its onStartCommand; an IntentService's work is waited for (at most 30 s), and it ends once it stopped
     * itself. Services the app stopped are destroyed.
     */
    @SuppressWarnings("unchecked")
    public void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = running(intent.getComponent());
            if (service == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                services.add(service = Robolectric.buildService(type, intent).create().get());
            }
            service.onStartCommand(intent, 0, ++startId);
            for (long end = System.currentTimeMillis() + 30000; service instanceof IntentService
                    && !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            if (service instanceof IntentService) {
                destroy(service);
            }
            idle();
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            destroy(running(intent.getComponent()));
        }
    }

    private Service running(ComponentName component) {
        for (Service service : services) {
            if (service.getClass().getName().equals(component.getClassName())) {
                return service;
            }
        }
        return null;
    }

    /** Destroys a running service (null: none), as Android does when it stops. */
    public void destroy(Service service) {
        if (service != null && services.remove(service)) {
            service.onDestroy();
        }
    }

    /** Fires the alarms set for a service, as the alarm manager does when their time comes, and runs what they start. */
    public void fireAlarm(Class<? extends Service> type) throws Exception {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (type.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarm.operation.send();
            }
        }
        runServices();
    }

    /** Idles the main looper until a condition holds (background work the app waits for), at most 20 s. */
    public void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in 20 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The view the app-widget host shows for a widget, once it fits a condition (the app updates it in the background). */
    public View widget(int id, Predicate<View> shown) throws InterruptedException {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        until(() -> shown.test(manager.getViewFor(id)));
        return manager.getViewFor(id);
    }

    /** Adds a widget of a provider to the home screen as the app-widget host does, and runs the services it starts. */
    public int addWidget(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        if (manager.getAppWidgetIds(new ComponentName(app, provider)).length == 0) {
            // Android enables each provider at its first widget; Robolectric only the first provider
            ReflectionHelpers.setStaticField(ShadowAppWidgetManager.class, "isWidgetsEnabled", false);
        }
        int id = shadowOf(manager).createWidget(provider, layout);
        widgets.add(id);
        runServices();
        return id;
    }

    /** Removes a widget (the last of its provider) as the app-widget host does, and runs what that starts or stops. */
    public void removeWidget(int id) throws Exception {
        widgets.remove((Integer) id);
        AppWidgetProvider provider = shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(id);
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        runServices();
    }
}
