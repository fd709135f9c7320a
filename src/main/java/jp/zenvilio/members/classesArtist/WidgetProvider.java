/*
 * Provider for the main widget. It keeps WIDGET_FLAG and SCREEN_ON_FLAG in the "WidgetPreference"
 * file, which it shares with WidgetService, where the service's screen receiver writes
 * SCREEN_ON_FLAG. onEnabled marks the widget present and starts WidgetService. On unlock or on a
 * widget update broadcast, onReceive restarts the service and re-registers both alarm schedules
 * only while the widget is present and the screen flag is "0", then resets the screen flag.
 * onDisabled clears both flags, stops the service and removes WidgetService from both schedules.
 */
package jp.zenvilio.members.classesArtist;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import jp.zenvilio.members.NpfApplication;

/**
 * Widget Provider
 */
public class WidgetProvider extends AppWidgetProvider {
    private static final String TAG = WidgetProvider.class.getName();
    private static final String FILE_NAME = "WidgetPreference";
    /**
     * Reloaded in every callback rather than relied on from an earlier call.
     */
    private SharedPreferences preference;

    public WidgetProvider(){
        super();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // "1" tells onReceive that a widget exists, so a restart is allowed.
        editor.putString("WIDGET_FLAG", "1");
        editor.putString("SCREEN_ON_FLAG", "0");
        editor.commit();

        // Service Start
        context.startService(new Intent(context, WidgetService.class));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.v(TAG, "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches to onEnabled, onUpdate or onDisabled first, so flags written
        // there are already stored when the check below runs.
        super.onReceive(context, intent);
        // ロック解除またはウィジェット更新
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) ||
                intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

            // スクリーンON着たあと変化がないばあいのみサービス再起動
            preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            String widgetFlag = preference.getString("WIDGET_FLAG", "0");
            String screenOnFlag = preference.getString("SCREEN_ON_FLAG", "0");
            // A "1" means WidgetService's screen receiver recorded a screen-on since the last
            // reset, so no restart happens. A "0" means it did not, so the service is started
            // again.
            if(widgetFlag.equals("1") && screenOnFlag.equals("0")) {
                NpfApplication.createUserAgent();
                Log.v(TAG, "Restart Service");
                // Service Start
                context.startService(new Intent(context, WidgetService.class));

                NpfApplication.createUserAgent();
                // Registers WidgetService in both alarm sets: the main alarm first fires about 3 s
                // from now and the news alarm fires immediately.
                Utility.scheduleMain(context, WidgetService.class, true);
                Utility.scheduleNews(context, WidgetService.class, true);
            }
            // スクリーン状態Off
            preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preference.edit();
            // Reset on every unlock or update, so the next check starts from "0" again.
            editor.putString("SCREEN_ON_FLAG", "0");
            editor.commit();
        }
    }

    @Override
    public void onDisabled(Context context) {
        Log.v(TAG, "onDisabled");
        // プリファレンスをOff
        preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("WIDGET_FLAG", "0");
        editor.putString("SCREEN_ON_FLAG", "0");
        editor.commit();
        context.stopService(new Intent(context, WidgetService.class));
        // Only WidgetService is removed from the sets; if another class, such as
        // WidgetServiceSmall, is still registered, the alarms stay set.
        Utility.scheduleMain(context, WidgetService.class, false);
        Utility.scheduleNews(context, WidgetService.class, false);
        super.onDisabled(context);
    }

}
