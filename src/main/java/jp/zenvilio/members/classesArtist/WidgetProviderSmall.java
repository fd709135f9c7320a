/*
 * Provider for the small widget. It mirrors WidgetProvider but uses its own WIDGET_FLAG_SMALL and
 * SCREEN_ON_FLAG_SMALL keys in the same "WidgetPreference" file, so both widgets are tracked there
 * independently. onEnabled marks the widget present and starts WidgetServiceSmall. On unlock,
 * onReceive restarts that service and registers it in both alarm schedules only while the widget
 * flag is "1" and the screen flag is "0", then resets the screen flag. onDisabled clears both
 * keys, stops the service and unregisters it from both schedules.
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
 * 小サイズ Widget Provider
 */
public class WidgetProviderSmall extends AppWidgetProvider {
    private static final String TAG = WidgetProviderSmall.class.getName();
    private static final String FILE_NAME = "WidgetPreference";
    /**
     * Reloaded in every callback rather than relied on from an earlier call.
     */
    private SharedPreferences preference;

    public WidgetProviderSmall() {
        super();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // "1" marks the small widget as present for the check in onReceive.
        editor.putString("WIDGET_FLAG_SMALL", "1");
        editor.putString("SCREEN_ON_FLAG_SMALL", "0");
        editor.commit();

        // Service Start
        context.startService(new Intent(context, WidgetServiceSmall.class));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.v(TAG, "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlike WidgetProvider, only ACTION_USER_PRESENT triggers the restart check here; widget
        // update broadcasts go to super.onReceive alone.
        super.onReceive(context, intent);
        // ロック解除
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

            // スクリーンON着たあと変化がないばあいのみサービス再起動
            preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            String widgetFlag = preference.getString("WIDGET_FLAG_SMALL", "0");
            String screenOnFlag = preference.getString("SCREEN_ON_FLAG_SMALL", "0");
            // A restart happens only while the small widget exists and its screen flag is still
            // "0".
            if (widgetFlag.equals("1") && screenOnFlag.equals("0")) {
                Log.v(TAG, "Restart Service");
                NpfApplication.createUserAgent();
                // Service Start
                context.startService(new Intent(context, WidgetServiceSmall.class));

                NpfApplication.createUserAgent();
                // Registers WidgetServiceSmall in both alarm sets next to any other registrant;
                // the main alarm restarts about 3 s from now and the news alarm fires immediately.
                Utility.scheduleMain(context, WidgetServiceSmall.class, true);
                Utility.scheduleNews(context, WidgetServiceSmall.class, true);
            }
            // スクリーン状態Off
            preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preference.edit();
            // Reset on every unlock, so the next check starts from "0".
            editor.putString("SCREEN_ON_FLAG_SMALL", "0");
            editor.commit();
        }
    }

    @Override
    public void onDisabled(Context context) {
        Log.v(TAG, "onDisabled");

        // プリファレンスをOff
        preference = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("WIDGET_FLAG_SMALL", "0");
        editor.putString("SCREEN_ON_FLAG_SMALL", "0");
        editor.commit();
        context.stopService(new Intent(context, WidgetServiceSmall.class));
        // Removing WidgetServiceSmall cancels the alarms only when no other class, such as
        // WidgetService, is still registered.
        Utility.scheduleMain(context, WidgetServiceSmall.class, false);
        Utility.scheduleNews(context, WidgetServiceSmall.class, false);
        super.onDisabled(context);
    }
}
