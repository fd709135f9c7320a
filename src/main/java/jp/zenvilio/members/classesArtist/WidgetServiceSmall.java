/*
 * Keeps the small home-screen widget refreshing while this service lives. onCreate sets the
 * background-update flag in default preferences, builds a WidgetUpdateTaskSmall and schedules it
 * every 500 ms. The resulting future is stored in a static field of NpfApplication, so a later
 * onCreate adds no second schedule while one is still stored. onCreate also registers two
 * receivers: one records screen on/off in a private preference file, and one re-raises the
 * main-image flag each minute. onDestroy must undo both registrations and clear that static
 * future, or the next onCreate would not schedule the task again.
 */
package jp.zenvilio.members.classesArtist;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;

public class WidgetServiceSmall extends Service {

    private static final String TAG = WidgetProvider.class.getName();
    private SharedPreferences preference;
    private ComponentName component;

    private ScheduledThreadPoolExecutor executor;
    private WidgetUpdateTaskSmall updateTask;
    /**
     * Milliseconds between task runs; the task advances its news item every 11 runs, so one item
     * stays for about 5.5 s.
     */
    private final long REPEAT_INTERVAL_IMG = 500;
    private BroadcastReceiver screenReceiver;
    private static final String FILE_NAME = "WidgetPreference";
    /**
     * Static, so every instance of the service shares one receiver; it gets ACTION_TIME_TICK once
     * a minute after onCreate registers it.
     */
    private static BroadcastReceiver clockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Both reads default to true, so when either key is missing nothing is written.
            boolean newsFlag = sharedPreferences.getBoolean(
                    context.getString(R.string.widget_update_main_way), true);
            boolean imgFlag = sharedPreferences.getBoolean(
                    context.getString(R.string.widget_update_main_small), true);
            // When both flags are false, only the main-image flag is set back to true, so the next
            // task run reloads the main image.
            if (!newsFlag && !imgFlag) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(context.getString(R.string.widget_update_main_small), true);
                editor.commit();
            }
        }
    };

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; the service is used only through start requests.
		return null;
	}

    @Override
    public int onStartCommand(final Intent incomingIntent, final int flags, final int startId) {
        // If the process is killed, the system recreates the service and redelivers the last
        // intent, so onCreate runs again and re-registers everything.
        return START_REDELIVER_INTENT;
    }

    public void onCreate() {

        super.onCreate();

        // Identifies WidgetProviderSmall; the task passes it to AppWidgetManager, which updates
        // every widget of that provider.
        component = new ComponentName(this, WidgetProviderSmall.class);
        // 背景画像の更新flagをtrue
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Makes the task's first run decode the background image.
        editor.putBoolean(getString(R.string.widget_update_back_small), true);
        editor.commit();

        //Activity生成時にタイマーをセット

        executor = new ScheduledThreadPoolExecutor(2);

        updateTask = new WidgetUpdateTaskSmall(
                WidgetServiceSmall.this, component,
                getResources());

        // The static future survives across service instances; while it is non-null, no new
        // schedule is made and the task built above never runs.
        if (NpfApplication.WidgetServiceSmall_scheduledFuture == null) {
            if (executor != null) {
                // Initial delay 0, so the widget draws as soon as the service starts.
                NpfApplication.WidgetServiceSmall_scheduledFuture = executor.scheduleAtFixedRate(updateTask, 0L, REPEAT_INTERVAL_IMG,
                        TimeUnit.MILLISECONDS);
            }
        }

        //画面スリープ対応
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        this.screenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String strAction = intent.getAction();
                Log.v("ScreenReceiver", "onReceive: " + strAction);
                //画面ON
                if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
                    preference = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putString("SCREEN_ON_FLAG_SMALL", "1");
                    editor.commit();
                    //画面OFF
                } else if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
                    preference = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putString("SCREEN_ON_FLAG_SMALL", "0");
                    editor.commit();
                }
            }
        };
        // Registered on the application context; onDestroy must unregister through that same
        // context.
        this.getApplicationContext().registerReceiver(screenReceiver, theFilter);


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        // Tick broadcasts are delivered only to receivers registered at runtime, as here.
        this.getApplicationContext().registerReceiver(clockReceiver, intentFilter);

        // start service
        Utility.scheduleMain(getApplicationContext(), WidgetServiceSmall.class, true);
        Utility.scheduleNews(getApplicationContext(), WidgetServiceSmall.class, true);
    }

    //Activityが破棄時にタイマーを止める
    public void onDestroy() {
        Log.v(TAG, "onDestory");
        // Unregistering through a different context, or twice, throws IllegalArgumentException.
        Context context = this.getApplicationContext();

        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
        }
        if (clockReceiver != null) {
            context.unregisterReceiver(clockReceiver);
        }

        if (NpfApplication.WidgetServiceSmall_scheduledFuture != null) {
            // cancel(true) also interrupts a run in progress; nulling the field lets the next
            // onCreate schedule again.
            NpfApplication.WidgetServiceSmall_scheduledFuture.cancel(true);
            NpfApplication.WidgetServiceSmall_scheduledFuture = null;
        }
        executor.shutdown();

    }
}
