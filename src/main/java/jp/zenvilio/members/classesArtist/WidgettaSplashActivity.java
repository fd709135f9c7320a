/*
 * Shows a full-screen splash layout while a background task keeps the stored URL whitelist and
 * push registration current, then closes itself. onCreate reads an optional push id from the
 * launch extras into pushId and starts SplashTask. The task waits two seconds and replaces the
 * stored whitelist when the server reports a newer update time than the saved one. It then
 * registers for push if no registration id is stored and reports the push id through bootApi.
 * Finally, onPostExecute finishes the activity on the main thread.
 */
package jp.zenvilio.members.classesArtist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.classesArtist.dao.WhiteListDao;
import jp.zenvilio.members.classesArtist.entity.WhiteListEntity;

/**
 * スプラッシュＡＣＴＩＶＩＴＹ
 *
 */
public class WidgettaSplashActivity extends Activity {
    private static final String TAG = "WidgettaSplashActivity";
    /**
     * Push id delivered in the launch extras. It stays 0 when none is given, and bootApi calls the
     * boot API only for values above 0.
     */
    private int pushId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate start");

        // タイトルを非表示
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全画面表示（ステータスバーを非表示）
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash_full);

        // Push通知push_id取得処理
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // getInt returns 0 when the key is absent, so a normal launch leaves pushId at 0.
                pushId = extras.getInt(getString(R.string.boot_push_id));
            }
        }

        // スプラッシュ処理開始
        splash();
        Log.d(TAG, "onCreate end");
    }

    /**
     * 「スプラッシュ」処理
     */
    private void splash() {
        // The task does the waiting and network work off the main thread, then finishes this
        // activity in onPostExecute.
        new SplashTask().execute();
    }

    private class SplashTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts, so the user agent lookup
            // happens there.
            super.onPreExecute();
            // UA情報取得
            NpfApplication.getUserAgent();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // ２秒Sleep
            try {
                // Holds the splash for at least two seconds. An interruption is only logged, and
                // the sync continues.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.e(TAG, "sleep exception.", e);
            }

            // Any exception in the sync, including a failed lookup or date comparison, is caught
            // below, so registration and the boot call still run.
            try {
                // 前回のホワイトリスト更新日時を取得
                Date before = Utility.getWhiteListUpdate(getApplicationContext());

                // サーバ側のホワイトリスト更新日時を取得
                Date urlUpdate = DownloadWhiteList.whiteListUpdate(WidgettaSplashActivity.this);

                // もしアップデートがあればダウンロード
                if (urlUpdate != null && before.getTime() < urlUpdate.getTime()) {
                    // The list is downloaded before the table is touched. An empty list (a failed
                    // download) keeps the old rows and the saved update time, so the next launch
                    // tries again.
                    List<WhiteListEntity> whiteList = DownloadWhiteList.getWhiteList(getApplicationContext());
                    if (!whiteList.isEmpty()) {
                        DatabaseHelper dbh = new DatabaseHelper(WidgettaSplashActivity.this);
                        SQLiteDatabase db = dbh.getWritableDatabase();
                        WhiteListDao whiteListDao = new WhiteListDao(db);
                        // Replaces the table wholesale: every old row is deleted, then each
                        // downloaded entry is inserted.
                        whiteListDao.deleteAll();

                        for (WhiteListEntity data : whiteList) {
                            whiteListDao.insert(data);
                        }

                        // After closing, the saved update time is the device clock at the end of
                        // this sync, not the server's urlUpdate, so the next launch compares the
                        // server time against this local time.
                        db.close();

                        // ホワイトリスト更新時間更新
                        Utility.saveWhiteListUpdate(getApplicationContext(), Calendar.getInstance().getTime());
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "whitelist sync error.", e);
            }
            // Both run on the background thread after the whitelist step, whether or not that step
            // succeeded.
            registerFCM(getApplicationContext());
            bootApi(getApplicationContext(), pushId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Finishing here ends the splash only once all background work is done. An
                // exception at this point is logged and not rethrown.
                super.onPostExecute(result);
                // スプラッシュＡＣＴＩＶＩＴＹを終了
                WidgettaSplashActivity.this.finish();
            } catch (Exception e) {
                Log.e(TAG, "error.", e);
            }
        }
    }

    protected void bootApi(Context context, int pushId) {
        // Only a positive id is reported to the boot API.
        if (pushId > 0) {
            ApiPush.boot(context, pushId);
        }

        // The stored push id and URL are reset on every launch, whether or not a boot call was
        // made.
        Utility.savePushId(context, 0);
        Utility.savePushUrl(context, "");
    }

    protected void registerFCM(Context context) {
        String deviceToken = Utility.getDeviceToken(context);
        String registrationId = Utility.getRegistrationId(context);
        // Registration happens only while no registration id is stored. On success the device
        // token itself is saved as that id, so later launches skip the call, while a failed call
        // leaves it empty to be retried on the next launch.
        if (registrationId == null || "".equals(registrationId)) {
            boolean ret = ApiPush.regist(context, deviceToken);
            if (ret) {
                Utility.saveRegistrationId(context, deviceToken);
            }
        }
    }
}
