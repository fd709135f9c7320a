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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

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

    /** Idles the main looper until it stays idle for half a second, at most ten seconds. */
    public void idle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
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

    /** Hands the result of a finished activity back to the activity that started it for a result, as Android does. */
    public void returnResult(Activity caller, Activity finished) throws InterruptedException {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }
}
