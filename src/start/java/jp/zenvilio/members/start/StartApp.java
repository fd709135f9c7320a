package jp.zenvilio.members.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.tutorial.TutorialActivity;
import jp.zenvilio.members.classesArtist.DownloadContentsService;
import jp.zenvilio.members.classesArtist.DownloadNewsService;
import jp.zenvilio.members.host.Host;
import server.StandInServer;

/**
 * The app's start under Robolectric, as Android would do it for a user who allowed its permissions:
 * starts the stand-in server, launches the launcher activity and then each activity and service the app starts,
 * printing the screen after each step and saving it under target/screens/.
 * Options (system properties): link=URI (a deep link that starts the app), leave=true (the tutorial left by a tap on
 * its link, as a user does once; a link then opens again in the running app), push=key=value,key=value (a push's data),
 * widget=true (each widget of the manifest added, its scheduled downloads run, saved as PNG).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Host host = new Host();
    private int screen;

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(18080, new File("stubs/server/data"));
        server.start();
        try {
            host.start();
            String link = System.getProperty("link", "");
            boolean leave = Boolean.getBoolean("leave");
            host.launch(link.isEmpty() ? host.launcherIntent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            show("launch");
            runAll();
            if (leave && host.top instanceof TutorialActivity) {
                WebView tutorial = host.top.findViewById(R.id.tutorial_custom_webview);
                System.out.println("== tap: a link on the tutorial page ==");
                shadowOf(tutorial).getWebViewClient().shouldOverrideUrlLoading(tutorial, host.app.getString(R.string.home_url));
                runAll();
            }
            if (leave && !link.isEmpty()) {
                host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                show("link opened");
                runAll();
            }
            String push = System.getProperty("push", "");
            if (!push.isEmpty()) {
                push(push);
            }
            if (Boolean.getBoolean("widget")) {
                widgets();
            }
        } finally {
            server.stop();
        }
    }

    private void runAll() throws Exception {
        for (int i = 0; i < 20 && host.stepInTask(); i++) {
            show("step");
        }
    }

    private void show(String what) throws Exception {
        System.out.println("== " + what + " ==\n" + host.describe());
        if (host.top != null) {
            System.out.println("  screen: " + host.screenshot(String.format("%02d-%s", ++screen, host.top.getClass().getSimpleName())));
        }
    }

    /** A push as the messaging service gets it, then its notification opened as a tap would. */
    private void push(String data) throws Exception {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(host.app.getPackageName());
        for (String pair : data.split(",")) {
            String[] kv = pair.split("=", 2);
            message.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
        }
        // Play services delivers it to the app's service that handles the action.
        android.content.pm.ServiceInfo service = host.app.getPackageManager().resolveService(message, 0).serviceInfo;
        host.app.startService(message.setClassName(service.packageName, service.name));
        runAll();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("== notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            host.launch(shadowOf(notification.contentIntent).getSavedIntent());
            show("push opened");
            runAll();
            View detail = host.top.findViewById(R.id.dialog_detail_button);
            if (detail != null) {
                System.out.println("== tap: " + ((TextView) detail).getText() + " ==");
                detail.performClick();
                runAll();
            }
        }
    }

    /** Each widget of the manifest added to the home screen, its schedule's downloads run, the widget's views applied and saved. */
    private void widgets() throws Exception {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.activityInfo.loadXmlMetaData(host.app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            while (xml.next() != XmlResourceParser.START_TAG) {
                // to <appwidget-provider>
            }
            ComponentName provider = new ComponentName(host.app, info.activityInfo.name);
            int id = host.addWidget(Class.forName(provider.getClassName()).asSubclass(AppWidgetProvider.class),
                    xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
            host.fireAlarm(DownloadContentsService.class);
            host.fireAlarm(DownloadNewsService.class);
            View view = host.widget(id, v -> v.findViewById(R.id.news_top_title) != null
                    && !((TextView) v.findViewById(R.id.news_top_title)).getText().toString().startsWith("Now"));
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File("target/screens/widget-" + provider.getShortClassName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== widget " + provider.getClassName() + " ==\n  screen: " + file);
        }
    }
}
