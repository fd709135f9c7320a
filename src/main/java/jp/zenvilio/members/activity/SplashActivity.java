/*
 * Splash screen that gathers launch data, checks permissions and routes to the next screen. Push
 * URL, id and boot flag come from extras; the URI comes from the intent data or from an extra.
 * Once permissions are granted, SplashTask syncs a local whitelist table with the server,
 * registers the FCM token and reports the boot. startNextActivityAndFinish picks the tutorial, a
 * tab of MainTabHostActivity or the QR scanner. It can be reached from onCreate, from SplashTask
 * and from onPostExecute, but finish() makes every call after the first return early.
 */
package jp.zenvilio.members.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import jp.zenvilio.members.AppConfig;
import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.ar.QRScanActivity;
import jp.zenvilio.members.activity.tutorial.TutorialActivity;
import jp.zenvilio.members.classesArtist.ApiPush;
import jp.zenvilio.members.classesArtist.DatabaseHelper;
import jp.zenvilio.members.classesArtist.DownloadWhiteList;
import jp.zenvilio.members.classesArtist.Utility;
import jp.zenvilio.members.classesArtist.dao.WhiteListDao;
import jp.zenvilio.members.classesArtist.entity.WhiteListEntity;
import jp.zenvilio.members.util.PreferenceHelper;

/**
 * スプラッシュ画面
 */
public class SplashActivity extends AbstractBaseActivity {

    /** 画面遷移引数参照用 */
    private static final String ARG_URI = "ARG_URI";

    /** Uri */
    private Uri mUri = null;

    /** Push message */
    private String mPushMessage = null;

    /** widget url */
    private String mPushUrl = null;

    /** Push ID */
    private int mPushId = 0;

    /** boot notification */
    private boolean mBootNotification = false;

    /** Loader ID */
    private static final int LOADER_ID_CHECK_LOGIN = 1;
    /** Permission ID */
    private static final int REQUEST_PERMISSION_ID = 170;

    /** タイマー */
    private Timer mTimer;

    /**
     * 呼び出しメソッド.
     */
    public static void start(AbstractBaseActivity activity, Uri uri) {
        // The URI travels as a Parcelable extra, which getUri reads when the intent has no data.
        Intent intent = new Intent(activity.getApplicationContext(), SplashActivity.class);
        intent.putExtra(ARG_URI, uri);
        activity.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // setIntent makes getUri read the new intent; the push fields keep their onCreate values.
        setIntent(intent);

        // Requesting permissions again ends in splash(), which starts a new SplashTask.
        mUri = getUri();

        requestPermissions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // ステータスバーの非表示
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // UserAgentが設定されていなければ生成処理を実行します.
        ensureUserAgent();

        // Read before the isTaskRoot check, so the early-routing path below still forwards the
        // push.
        mPushUrl = getIntent().getStringExtra(getString(R.string.widget_url));
        mBootNotification = getIntent().getBooleanExtra(getString(R.string.boot_notification), false);
        mPushId = getIntent().getIntExtra(getString(R.string.boot_push_id), 0);

        mUri = getUri();

        // When this activity is not the root of its task, layout, permissions and SplashTask are
        // skipped and it routes at once, so bootApi does not run on that path.
        if (!isTaskRoot())
        {
            startNextActivityAndFinish();
            return;
        }

        // Layoutをセット
        setContentView(R.layout.activity_splash);

        // Pushで起動した場合にPush IDを取得
        if (getIntent() != null && getIntent().getExtras() != null) {
            // Same key and default as above, so the value matches the earlier read.
            mPushId = getIntent().getIntExtra(getString(R.string.boot_push_id), 0);
        }
        // The conditions are joined with &&, so the dialog appears only when all three permissions
        // are denied. Otherwise requestPermissions asks only for the missing ones.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED&&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED&&
                ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            // 必須権限が許可されていません。アプリを終了します。
            showConfirm(R.string.dialog_title_finish_insufficient_privileges,
                    R.string.dialog_button_ok,
                    R.string.push_dialog_button_close2,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Any button other than positive leads to the exit dialog; positive
                            // asks again.
                            if (which != DialogInterface.BUTTON_POSITIVE) {
                                finishWithConfirmInsufficientPrivileges();
                            } else {
                                requestPermissions();
                            }
                        }
                    });
        } else {
            requestPermissions();
        }

        // A URI routes at once, without waiting for SplashTask. SplashTask still runs its sync, and
        // startNextActivityAndFinish routes only once.
        if (mUri != null) {
            // Routing here finishes the activity, so later calls from SplashTask return early.
            startNextActivityAndFinish();
        }

        // ARログを送信
        final NpfApplication app = NpfApplication.getInstance();
        // Queued AR event logs are sent only when at least one exists.
        if (app.getAREventLogs().size() > 0) {
            app.sendARLogs();
        }
    }

    /**
     * Deep-link data wins over the Parcelable extra. With no intent, the result is null and
     * routing falls to the default branch.
     */
    private Uri getUri(){
        Intent intent = getIntent();
        if (intent == null) {
            // ライフサイクルの関係で矯正的にアプリをバックグランドから復帰させた場合, 値が取れない
            return null;
        }

        if (intent.getData() != null) {
            // ディープリンクで起動した場合
            return intent.getData();
        } else {
            // Parcelableで起動した場合
            return intent.getParcelableExtra(ARG_URI);
        }
    }

    /**
     * パーミッション要求の結果を受け取る
     *
     * specify @SuppressLint("Override") , as called by sub library.
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Example: grantResults of granted, denied stops at i = 1, shows the exit dialog and skips
        // splash. An empty array skips the loop and continues to splash.
        int i;

        if (requestCode == REQUEST_PERMISSION_ID && grantResults != null) {
            for (i = 0; grantResults.length > i; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    finishWithConfirmInsufficientPrivileges();
                    return;
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        splash();
    }

    protected void requestPermissions() {
        // Below API 23, permissions are granted at install, so the splash runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            splash();
        } else {

            List<String> requestPermissions = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(android.Manifest.permission.READ_PHONE_STATE);

            }

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(android.Manifest.permission.GET_ACCOUNTS);
            }

            // Only missing permissions are requested. The answer arrives in
            // onRequestPermissionsResult under REQUEST_PERMISSION_ID.
            if (requestPermissions.size() > 0) {
                // Dangerous Permission

                String[] array_permissions = new String[requestPermissions.size()];
                array_permissions = requestPermissions.toArray(array_permissions);

                try {
                    ActivityCompat.requestPermissions(this, array_permissions, REQUEST_PERMISSION_ID);
                } catch (Exception ee) {
                }
            } else {
                // All three are already granted, so no dialog is needed.
                splash();
            }

        }
    }

    public void finishWithConfirmInsufficientPrivileges() {
        // アプリを終了することを案内するダイアログを表示
        showConfirm(R.string.dialog_title_finish_insufficient_privileges,
                R.string.dialog_button_app_settings_open,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than positive asks for the permissions again.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            requestPermissions();
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            // The "package:" URI with this app's name opens its own details screen
                            // in Settings.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            // Settings opens in a separate task, and this activity finishes.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onPause() {

        super.onPause();

        // Removes the login-check loader and any pending transition timer while the screen is
        // paused.
        getSupportLoaderManager().destroyLoader(LOADER_ID_CHECK_LOGIN);

        stopDelayedTransition();
    }

    /**
     * 次画面へ遷移しActivityを完了する
     */
    private void startNextActivityAndFinish() {

        // 遷移済み
        if (isFinishing()) {
            // This guard makes routing happen once. Example: a URI launch on an existing install
            // routes in onCreate; the call queued 200 ms later by SplashTask then returns here.
            return;
        }

        // With the tutorial enabled and not yet viewed, only the URI is handed on; push data is
        // not passed.
        if(AppConfig.NPF_TUTORIAL_ENABLE != 0) {
            if (!PreferenceHelper.getTutorialViewed(this)) {
                TutorialActivity.start(this, mUri);
                finish();
                return;
            }
        }

        // Checked in order: push URL, ticket scheme (path contains "ticketsdk"), AR setting scheme
        // (authority contains "showARSettingDialog"), then the home tab.
        if ( !TextUtils.isEmpty(mPushUrl) ) {
            // PUSHから呼び出し
            MainTabHostActivity.start(this, mUri, MainTabHostActivity.TabIdentity.Tab00, mPushUrl, mPushId, mBootNotification);
            // Cleared after handing off so a second call does not send the same push again. The
            // push id stays for SplashTask's bootApi, which may run after this.
            mPushUrl = null;
            mBootNotification = false;
            finish();
        } else if (mUri != null &&
                mUri.getScheme().equals("jp.zenvilio.members") &&
                mUri.getPath().contains("ticketsdk")) {
            // Ticketスキームから呼び出し
            MainTabHostActivity.start(this, mUri, MainTabHostActivity.TabIdentity.Tab02);
            finish();
        } else if (mUri != null &&
                mUri.getScheme().equals("jp.zenvilio.members") &&
                mUri.getAuthority().contains("showARSettingDialog")) {
            // AR設定スキームから呼び出し
            startActivity(new Intent(this, QRScanActivity.class));
            finish();
        } else {
            // メイン画面へ遷移
            MainTabHostActivity.start(this, mUri, MainTabHostActivity.TabIdentity.Tab00);
            finish();
        }
    }

    /**
     * Can run more than once (from onNewIntent and from the permission flows), and each call
     * starts a new SplashTask.
     */
    private void splash()
    {
        // ホワイトリストを同期し画面遷移
        new SplashTask().execute();

        // Runs right after the task starts and does not wait for it.
        NpfApplication.getInstance().checkVideoProfile();
    }

    /** 遷移用待機Timerが存在すれば停止する */
    private void stopDelayedTransition() {
        // Cancels the timer only if one exists.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private class SplashTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;

        public void setContext(Context context) {
            mContext = context;
        }

        /**
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts.
            super.onPreExecute();

            // ユーザーエージェント取得処理.
            NpfApplication.getUserAgent();
        }

        /**
         * 処理実行.
         *
         * @param params パラメータ
         * @return 実行結果
         * @see android.os.AsyncTask#doInBackground(Object[])
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Existing installs route from here after 200 ms (on the UI thread), before the whitelist
            // sync. New installs route in onPostExecute, after the sync, FCM registration and boot
            // call. Either is skipped when onCreate has already routed a URI.
            try {
                // 新規インストールでない場合のみ実行
                if (!Utility.getNewInstall(getApplicationContext())) {
                    Thread.sleep(200);

                    // ユーザーエージェント取得処理
                    NpfApplication.getUserAgent();

                    // 画面遷移はUIスレッドで
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startNextActivityAndFinish();
                        }
                    });
                }

                // ホワイトリスト同期
                Date localUpdate = Utility.getWhiteListUpdate(getApplicationContext());
                // A null server date skips the sync and keeps the local table.
                Date serverUpdate = DownloadWhiteList.whiteListUpdate(SplashActivity.this);
                if (serverUpdate != null) {
                    // Example: local time earlier than server time means a newer list exists, so
                    // it is downloaded.
                    if (localUpdate.getTime() < serverUpdate.getTime()) {
                        // The list is fetched before the table is touched: an empty list (a failed
                        // fetch) keeps the local table and date, so the next start tries again.
                        List<WhiteListEntity> whiteList = DownloadWhiteList.getWhiteList(getApplicationContext());
                        if (!whiteList.isEmpty()) {
                            SQLiteDatabase db = new DatabaseHelper(SplashActivity.this).getWritableDatabase();
                            WhiteListDao dao = new WhiteListDao(db);
                            // The table is cleared and filled with the whole new list in one pass,
                            // then closed.
                            dao.deleteAll();
                            for (WhiteListEntity entity : whiteList) {
                                dao.insert(entity);
                            }
                            db.close();
                            // 最終更新日を格納
                            Utility.saveWhiteListUpdate(getApplicationContext(), Calendar.getInstance().getTime());
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure in the sync is logged, and FCM registration and the boot call still
                // run below.
                Log.e("WidgettaSplashActivity", "whitelist sync error.", e);
            }

            // FCMトークン登録
            registerFCM(getApplicationContext());
            // 起動通知
            bootApi(getApplicationContext(), mPushId);

            return null;
        }

        /**
         * 処理結果を反映.
         *
         * @param result 実行結果
         * @see android.os.AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the sync, registration and boot call.
            try {
                super.onPostExecute(result);

                // 新規インストールの場合ここで次画面へ遷移
                if (Utility.getNewInstall(getApplicationContext())) {
                    startNextActivityAndFinish();
                }
            } catch (Exception e) {
                Log.e("SplashActivity", "error.", e);
                // 新規インストールの場合ここで次画面へ遷移
                if (Utility.getNewInstall(getApplicationContext())) {
                    startNextActivityAndFinish();
                }
            }
        }
    }

    /**
     * 起動通知API
     * @param context
     * @param push_id
     */
    protected void bootApi(Context context, int push_id) {
        // Only a positive id is reported. Example: push_id 0 makes no call, but the stored push id
        // and URL are still reset.
        if (push_id > 0) {
            ApiPush.boot(context, push_id);
        }
        Utility.savePushId(context, 0);
        Utility.savePushUrl(context, "");
    }

    /**
     * FCM登録（初回）
     * @param context
     */
    protected void registerFCM(Context context) {
        String deviceToken = Utility.getDeviceToken(context);
        String registrationId = Utility.getRegistrationId(context);
        // Registers only when no registration id is stored. On success the device token is saved
        // as that id; on failure nothing is saved, so the next launch tries again.
        if (registrationId == null || "".equals(registrationId)) {
            if (ApiPush.regist(context, deviceToken)) {
                Utility.saveRegistrationId(context, deviceToken);
            }
        }
    }

}
