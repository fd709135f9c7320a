/*
 * Background service for the main widget. onCreate raises a backup-update flag, runs a
 * WidgetUpdateTask every 500 ms on an executor, registers receivers for screen on/off, battery
 * changes and the minute clock tick on the application context, and registers itself in both alarm
 * schedules. Start commands with the previous or next action call into the task and raise the
 * widget_update_news flag. The screen receiver writes the SCREEN_ON_FLAG that WidgetProvider
 * reads, and the animation future is kept on NpfApplication so that only one loop runs. onDestroy
 * unregisters the receivers, cancels that future and shuts down the executor.
 */
package jp.zenvilio.members.classesArtist;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;

public class WidgetService extends Service {
    private static final String TAG = WidgetProvider.class.getName();
    private static final String FILE_NAME = "WidgetPreference";
    /**
     * Period of the animation task, in milliseconds.
     */
    private final long REPEAT_INTERVAL_IMG = 500;
    /**
     * Matched in onStartCommand against the action of the incoming intent.
     */
    private String PREV_BUTTON_ACTION = "PREV_BUTTON_ACTION";
    private String NEXT_BUTTON_ACTION = "NEXT_BUTTON_ACTION";
    private ScheduledThreadPoolExecutor executor;
    private WidgetUpdateTask updateTask;
    private ComponentName component;
    private SharedPreferences preference;
    private BroadcastReceiver screenReceiver;
    /**
     * バッテリ残量受信
     */
    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // These fields live in one static receiver instance; synchronized (this) keeps one battery
        // update from overwriting them while another is computing the percentage.
        int scale = 100;
        int level = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {

                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                    // バッテリ値登録
                    SharedPreferences.Editor sp_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    // Saved as a whole percentage with integer division; level 45 with scale 100
                    // gives 45, and level 120 with scale 200 gives 60.
                    sp_editor.putInt(context.getString(R.string.battery), level * 100 / scale);
                    sp_editor.putBoolean(context.getString(R.string.battery_change), true);
                    sp_editor.commit();
                }

            }
        }
    };


    /**
     * On each minute tick, if both widget_update_main_way and widget_update_main are false, sets
     * widget_update_main to true. A missing key counts as true, so nothing is written before
     * either has been saved.
     */
    private static BroadcastReceiver clockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the default preferences, the same store as the battery values and update
            // flags.
            SharedPreferences prefUpdateMain = PreferenceManager.getDefaultSharedPreferences(context);
            // どちらかがONなら何もしない
            if (prefUpdateMain.getBoolean(context.getString(R.string.widget_update_main_way), true)
                    || prefUpdateMain.getBoolean(context.getString(R.string.widget_update_main), true)) {
                return;
            }
            // 明示的にON
            SharedPreferences.Editor ed = prefUpdateMain.edit();
            ed.putBoolean(context.getString(R.string.widget_update_main), true);
            ed.commit();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // 画像表示ウィジェット情報を取得
        component = new ComponentName(this, WidgetProvider.class);

        // バックアップ更新フラグ
        SharedPreferences.Editor sp_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Written with commit() before the update task is created, so the flag is already stored
        // when the task first runs.
        sp_editor.putBoolean(this.getString(R.string.widget_update_back), true);
        sp_editor.commit();

        // Two threads are available for scheduled work.
        executor = new ScheduledThreadPoolExecutor(2);
        // タスクを生成
        Resources res = getResources();
        updateTask = new WidgetUpdateTask(this, component, res);
        // 画像アニメーション
        if (NpfApplication.WidgetService_scheduledFuture == null && executor != null) {
            // The first run starts with no delay, then one every REPEAT_INTERVAL_IMG (500 ms) at a
            // fixed rate.
            NpfApplication.WidgetService_scheduledFuture = executor.scheduleAtFixedRate(updateTask, 0, REPEAT_INTERVAL_IMG, TimeUnit.MILLISECONDS);
        }

        // スクリーンON/OFF受信用意
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.v("ScreenReceiver", "onReceive: " + action);
                // A "1" on screen-on tells WidgetProvider.onReceive to skip the restart on the
                // next unlock.
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    // スクリーンプリファレンスを On
                    preference = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putString("SCREEN_ON_FLAG", "1");
                    editor.commit();
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    // スクリーンプリファレンスを Off
                    preference = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putString("SCREEN_ON_FLAG", "0");
                    editor.commit();
                }
            }
        };

        // スクリーンON OFF　取得
        getApplicationContext().registerReceiver(screenReceiver, filter);

        // バッテリ残量 受信
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // batteryReceiver is static, so the same instance is registered here and unregistered in
        // onDestroy.
        this.getApplicationContext().registerReceiver(batteryReceiver, batteryFilter);

        // clockイベント
        IntentFilter clockFilter = new IntentFilter();
        clockFilter.addAction(Intent.ACTION_TIME_TICK);
        // ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered in
        // code, as here.
        this.getApplicationContext().registerReceiver(clockReceiver, clockFilter);
        // 定期更新の予約
        Utility.scheduleMain(getApplicationContext(), WidgetService.class, true);
        Utility.scheduleNews(getApplicationContext(), WidgetService.class, true);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action != null) {
            // The previous button maps to setNewsTopButton and the next button to
            // setNewsBottomButton on the shared task.
            if (action.equals(PREV_BUTTON_ACTION)) {
                updateTask.setNewsTopButton();
            } else if (action.equals(NEXT_BUTTON_ACTION)) {
                updateTask.setNewsBottomButton();
            }
            // Either button also sets widget_update_news to true; other actions change no flag.
            if (action.equals(PREV_BUTTON_ACTION) || action.equals(NEXT_BUTTON_ACTION)) {
                SharedPreferences.Editor sp_editor =
                        PreferenceManager.getDefaultSharedPreferences(this).edit();
                sp_editor.putBoolean(this.getString(R.string.widget_update_news), true);
                sp_editor.commit();
            }
        }
        // 再作成時は最後のインテントを再配信する
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestory");
        Context appContext = this.getApplicationContext();
        // スクリーン検知　開放
        if (screenReceiver != null) {
            // Unregistered on the application context, the same context used to register it.
            appContext.unregisterReceiver(screenReceiver);
        }
        // バッテリー　解放
        if (batteryReceiver != null) {
            appContext.unregisterReceiver(batteryReceiver);
        }
        // clockイベント
        if (clockReceiver != null) {
            appContext.unregisterReceiver(clockReceiver);
        }

        if (NpfApplication.WidgetService_scheduledFuture != null) {
            // cancel(true) may interrupt a run in progress, and clearing the reference lets a
            // later onCreate schedule a new loop.
            NpfApplication.WidgetService_scheduledFuture.cancel(true);
            NpfApplication.WidgetService_scheduledFuture = null;
        }
        // Stops the pool from taking new tasks; the one periodic task has already been cancelled.
        executor.shutdown();
    }
}
