/*
 * Hosts four tabs (home, sub, ticket, menu) in a TabActivity and routes launch data to them.
 * Callers use start() to leave a URI, a target tab and push data in static fields and then start
 * this activity. onCreate reads those fields when it builds the tab intents, selects the pending
 * tab, and wires taps on the tab buttons to reload pages. onTabChanged passes pending push data to
 * the home tab and a pending URI to the ticket tab, clearing each after use. onNewIntent repeats
 * that routing for an instance that already exists, and static methods show or hide the tab bar.
 */
package jp.zenvilio.members.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.menu.MenuActivity;
import jp.zenvilio.members.activity.ticket.MyTicketActivity;
import jp.zenvilio.members.classesArtist.EmtgAppMainActivity;
import jp.zenvilio.members.classesArtist.EmtgAppSubActivity;
import jp.zenvilio.members.util.PreferenceHelper;

/**
 * 下部タブメニューバー
 */
public class MainTabHostActivity extends TabActivity implements TabHost.OnTabChangeListener, EmtgAppMainActivity.OnLoginListener, EmtgAppSubActivity.OnLoginListener {

    /**
     * Extra key for the URI; start() and the tab intents both put the URI under it.
     */
    private static String ARG_URI = "ARG_URI";

    /**
     * Pending launch data is kept in statics because start() sets it before this activity exists.
     * The tab intents built in onCreate read it; the push fields are cleared by the home tab's
     * intent, mUri by onTabChanged once tab 2 has loaded it.
     */
    private static Uri mUri;
    private static String mPushUrl;
    /**
     * Extra key for the push URL, paired with mPushUrl.
     */
    private static String ARG_PUSH_URL = "widget_url";

    private static boolean mBootNotification;
    private static String ARG_PUSH_BOOT_NOTIFICATION = "boot_notification";

    private static int mPushId;
    private static String ARG_PUSH_ID = "pushId";

    // タブメニューバーのタイトル, アイコン, 表示対象クラス
    private static TabHost mTabHost;

    /**
     * Assigned in onCreate from the tab that is current right after the first addTab; onTabChanged
     * sets it again if it is null.
     */
    private EmtgAppMainActivity mHomeActivity;
    /**
     * Stays null until tab 1 is first selected, because that tab's activity does not exist before
     * then.
     */
    private EmtgAppSubActivity mSubActivity;

    /**
     * Set by onTabChanged and cleared after each tap, so a tap handler can tell a tab switch from
     * a tap on the tab already shown. Example: home shown, tap home: no change event fires, so the
     * flag is false and the page reloads; tap home from the menu tab: the flag is true, so there
     * is no extra reload.
     */
    private Boolean TabChangedFlg = false;

    /**
     * Called by the home and sub activities. It points the pending URI at the login page and
     * selects the ticket tab, whose onTabChanged branch loads it and clears mUri.
     */
    @Override
    public void onLogin() {
        Log.d("npf", "showLogin");
        mUri = Uri.parse(NpfApplication.getStringResource(R.string.url_npf_open_login));
        mTabHost.setCurrentTab(TabIdentity.Tab02.getIndex());
    }

    /**
     * Each index must match the order of the addTab calls in onCreate. The tag serves both as the
     * TabSpec tag and as the tag of the indicator view.
     */
    public enum TabIdentity {
        Tab00(0, "ACT_TAB_ID00"),
        Tab01(1, "ACT_TAB_ID01"),
        Tab02(2, "ACT_TAB_ID02"),
        Tab03(3, "ACT_TAB_ID03"),
        ;

        private final int index;
        private final String tag;

        TabIdentity(int index, String tag) {
            this.index = index;
            this.tag = tag;
        }

        public int getIndex() {
            return index;
        }

        public String getTag() {
            return tag;
        }

        /**
         * Linear scan. An unknown tag or a null tag returns null, because equals(null) is false.
         */
        public static TabIdentity getByTag(String tag) {
            for (TabIdentity type : values()) {
                if (type.getTag().equals(tag)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Tab to select the next time onCreate runs. start() sets it, onCreate consumes it, and
     * onPause stores the current tab when it is null. onNewIntent also uses it as a gate.
     */
    private static TabIdentity mTabIdentity;


    /**
     * 起動メソッド
     */
    public static void start(AbstractBaseActivity activity) {

        // Leaves every static field as it is, so a tab recorded by onPause is selected again if
        // onCreate runs.
        Intent intent = new Intent(activity.getApplicationContext(), MainTabHostActivity.class);
        activity.startActivity(intent);
    }

    public static void start(Activity activity) {

        Intent intent = new Intent(activity.getApplicationContext(), MainTabHostActivity.class);
        activity.startActivity(intent);
    }

    public static void start(AbstractBaseActivity activity, Uri uri, TabIdentity tabIdentity) {
        Intent intent = new Intent(activity.getApplicationContext(), MainTabHostActivity.class);
        intent.putExtra(ARG_URI, uri);
        // Stored in statics as well as in the extra, because onCreate's tab intents and
        // onNewIntent read the statics.
        mUri = uri;
        mTabIdentity = tabIdentity;
        activity.startActivity(intent);
    }

    public static void start(AbstractBaseActivity activity, Uri uri, TabIdentity tabIdentity, String url, int id, boolean bootNotification) {
        Intent intent = new Intent(activity.getApplicationContext(), MainTabHostActivity.class);
        intent.putExtra(ARG_URI, uri);
        mUri = uri;
        intent.putExtra(ARG_PUSH_URL, url);
        intent.putExtra(ARG_PUSH_BOOT_NOTIFICATION, bootNotification);
        intent.putExtra(ARG_PUSH_ID, id);
        // The push fields stay set until makeIntentForMainActivityTab consumes them, either in
        // onCreate or in onTabChanged for the home tab.
        mPushUrl = url;
        mBootNotification = bootNotification;
        mPushId = id;
        mTabIdentity = tabIdentity;
        activity.startActivity(intent);
    }

    /*
     * ActivityGroup上にActivityを展開するメソッド
     */

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // ステータスバー設定
        View decorView = findViewById(android.R.id.content);
        // Content lays out under the status bar; the two window flags below let the bar colour
        // show.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // API 21以上のステータスバー設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, so older devices keep the default bar.
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_status_bar));
        }

        // コンテンツエリアの見た目を構築
        setContentView(R.layout.activity_tab);

        // タブの見た目を構築
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);

        // ACT0
        mTabHost.addTab(makeTab(TabIdentity.Tab00.getTag(),
                R.string.tab_act_home_00_label, R.drawable.tab_icon_selector_00,
                makeIntentForMainActivityTab()));

        // ACT1
        mTabHost.addTab(makeTab(TabIdentity.Tab01.getTag(),
                R.string.tab_act_home_01_label, R.drawable.tab_icon_selector_01,
                new Intent(this, EmtgAppSubActivity.class)));

        // ACT2
        mTabHost.addTab(makeTab(TabIdentity.Tab02.getTag(),
                R.string.tab_act_home_02_label, R.drawable.tab_icon_selector_02,
                makeIntentForMyTicketTab()));

        // ACT3
        mTabHost.addTab(makeTab(TabIdentity.Tab03.getTag(),
                R.string.tab_act_home_03_label, R.drawable.tab_icon_selector_03,
                new Intent(this, MenuActivity.class)));

        // タブ切り替えリスナー
        mTabHost.setOnTabChangedListener(this);

        // Valid only because no other tab has been selected yet. Registering the listener routes
        // the home tab's login requests to onLogin.
        mHomeActivity = (EmtgAppMainActivity)getCurrentActivity();
        mHomeActivity.setOnLoginListener(this);

        // Runs after the change listener is set, so onTabChanged fires for the selected tab; Tab02
        // with a URI, for example, loads it at once. Clearing the field lets onPause record
        // whichever tab the user ends on.
        if (mTabIdentity != null) {
            mTabHost.setCurrentTab(mTabIdentity.getIndex());
            mTabIdentity = null;
        }

        // Must follow all four addTab calls, because it looks up tab widget children 0 to 3 by
        // index.
        reloadPageWhenPressingSelectedIcon();
    }

    private void reloadPageWhenPressingSelectedIcon() {
        for (TabIdentity tabIdentity : TabIdentity.values()) {
            // Child order in the TabWidget matches TabIdentity indices, because the tabs were
            // added in that order.
            mTabHost.getTabWidget().getChildAt(tabIdentity.getIndex()).setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // The tag is set in makeTab.
                    String tabTag = (String)view.getTag();

                    // Only ACTION_UP is acted on and consumed, so the switch happens here by tag
                    // rather than through the widget's own click. Other actions return false and
                    // reach the view as normal.
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // Tag -> Index
                        mTabHost.setCurrentTabByTag(tabTag);

                        // The ticket tab reloads on every tap, whether or not the tab changed.
                        if(tabTag.equals(TabIdentity.Tab02.getTag())) {
                            MyTicketActivity activity = (MyTicketActivity) getCurrentActivity();
                            activity.onLoadWebView();
                        }
                        // Home and sub reload only on a tap on the tab already shown; after a real
                        // switch, TabChangedFlg is true.
                        if(tabTag.equals(TabIdentity.Tab00.getTag()) && !TabChangedFlg)
                        {
                            mHomeActivity.loadPages("");
                        }
                        if(tabTag.equals(TabIdentity.Tab01.getTag()) && !TabChangedFlg)
                        {
                            mSubActivity.loadPages("");
                        }
                        if(tabTag.equals(TabIdentity.Tab03.getTag()))
                        {
                            // The menu tab reloads through the activity held in NpfApplication on
                            // every tap.
                            NpfApplication.mMenuActivity.onLoadWebView(getApplicationContext());
                        }
                        TabChangedFlg = false;
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            });
        }
    }


    /** タブの表示項目を追加 Tabの情報を指定 */
    private TabHost.TabSpec makeTab(String tag, int labelId, int drawableId, Intent content) {

        // Inflated with no parent, because the TabSpec takes the view as its indicator.
        LayoutInflater mInflater = LayoutInflater.from(mTabHost.getContext());
        View tabIndicatorView = mInflater.inflate(R.layout.layout_tab, null);

        ImageView imageView = (ImageView) tabIndicatorView.findViewById(R.id.tab_button_img);
        imageView.setImageResource(drawableId);

        TextView textView = (TextView) tabIndicatorView.findViewById(R.id.tab_button_text);
        textView.setText(labelId);

        // The spec tag is the enum tag, so setCurrentTabByTag and the string checks in
        // onTabChanged match on it.
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag)
                .setIndicator(tabIndicatorView)
                .setContent(content);

        // アイコンをタッチした場合にページをリロードする処理
        tabIndicatorView.setTag(tag);

        return tabSpec;
    }

    /**
     * Consumes the pending push data. Example: after a push launch the intent carries the URL
     * and id, and the statics go back to null, false and 0, so the push is handled once. mUri is
     * left for tab 2.
     */
    private Intent makeIntentForMainActivityTab() {

        Intent intent = new Intent(this, EmtgAppMainActivity.class);

        // mUri goes to the home tab as well, but only the ticket tab's path clears it.
        intent.putExtra(ARG_URI, mUri);
        intent.putExtra(ARG_PUSH_URL, mPushUrl);
        intent.putExtra(ARG_PUSH_BOOT_NOTIFICATION, mBootNotification);
        intent.putExtra(ARG_PUSH_ID, mPushId);

        mPushUrl = null;
        mBootNotification = false;
        mPushId = 0;

        return intent;
    }

    /**
     * Leaves mUri for onTabChanged, which loads it when tab 2 is selected (on a cold start by
     * onCreate).
     */
    private Intent makeIntentForMyTicketTab() {

        Intent intent = new Intent(this, MyTicketActivity.class);

        intent.putExtra(ARG_URI, mUri);

        return intent;
    }


    /*
     * 画面遷移やタブ移動のための処理
     */

    /**
     * タブを変更したとき
     */
    @Override
    public void onTabChanged(String s) {

        // Read and cleared by the tab-button touch handler.
        TabChangedFlg = true;
        if (s.equals(TabIdentity.Tab00.getTag())) {

            if (mHomeActivity == null) {
                mHomeActivity = (EmtgAppMainActivity) getCurrentActivity();
            }
            // When set, push data has arrived since onCreate, which had already consumed the
            // earlier data. Building the intent clears the statics, so receivedPush gets each push
            // once.
            if ( mPushUrl != null ) {
                mHomeActivity.receivedPush(makeIntentForMainActivityTab());
            }
        }
        else if (s.equals(TabIdentity.Tab01.getTag())) {

            // Created lazily on the first visit; the login listener is attached at the same time.
            if (mSubActivity == null) {
                mSubActivity = (EmtgAppSubActivity) getCurrentActivity();
                mSubActivity.setOnLoginListener(this);
            }

        }
        else if (s.equals(TabIdentity.Tab02.getTag())) {

            // The URI is cleared after loading, so later visits to the tab do not load it again.
            if (mUri != null) {
                MyTicketActivity myTicketActivity = (MyTicketActivity)getCurrentActivity();
                myTicketActivity.onLoadWebView(mUri);
                mUri = null;
            }

        }
        else if (s.equals(TabIdentity.Tab03.getTag())) {

        }

    }

    /*
     * アプリ終了フラグ
     */
    @Override
    public void onRestart() {

        super.onRestart();
        // The exit flag comes from preferences; finishAndRemoveTask needs API 21, so older devices
        // keep the activity.
        if (PreferenceHelper.getAppFinishedFlag(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            }
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // A tab already set by start() is kept; otherwise the current tab is recorded for the next
        // onCreate.
        if (mTabIdentity == null) {
            mTabIdentity = TabIdentity.getByTag(mTabHost.getCurrentTabTag());
        }
    }

    /**
     * Static, so it works through the shared mTabHost and needs onCreate to have run. The
     * visibility check makes repeated calls do nothing.
     */
    public static void hideTabMenu() {
        TabWidget tabWidget = mTabHost.getTabWidget();
        if (tabWidget.getVisibility() == View.VISIBLE) {
            tabWidget.setVisibility(View.GONE);
        }
    }

    public static void hideTabMenuByAnimation() {
        TabWidget tabWidget = mTabHost.getTabWidget();
        if (tabWidget.getVisibility() == View.VISIBLE) {
            // Animates only when the bar is visible, so a hidden bar is not animated again.
            tabWidget.startAnimation(AnimationUtils.loadAnimation(tabWidget.getContext(), R.anim.slide_out_down));
            tabWidget.setVisibility(View.GONE);
        }
    }

    public static void showTabMenu() {
        TabWidget tabWidget = mTabHost.getTabWidget();
        if (tabWidget.getVisibility() == View.GONE) {
            tabWidget.setVisibility(View.VISIBLE);
        }
    }

    public static void showTabMenuByAnimation() {
        TabWidget tabWidget = mTabHost.getTabWidget();
        // Slides in only from GONE, so repeated calls start no new animation.
        if (tabWidget.getVisibility() == View.GONE) {
            tabWidget.startAnimation(AnimationUtils.loadAnimation(tabWidget.getContext(), R.anim.slide_in_up));
            tabWidget.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if(intent == null)
        {
            return;
        }
        // start() and onPause both set this field, so it is normally non-null when an intent
        // arrives.
        if(mTabIdentity == null)
        {
            return;
        }

        if(mPushUrl != null)
        {
            // If home is already current, setCurrentTab fires no change event, so onTabChanged is
            // called directly; otherwise the switch itself calls it.
            if(mTabHost.getCurrentTabTag().equals(TabIdentity.Tab00.getTag()))
            {
                onTabChanged(TabIdentity.Tab00.tag);
            }
            else
            {
                mTabHost.setCurrentTab(TabIdentity.Tab00.getIndex());
            }

        }
        if(mUri != null)
        {
            if(mTabHost.getCurrentTabTag().equals(TabIdentity.Tab02.getTag()))
            {
                // The Handler is bound to the main thread, so onTabChanged runs there one second
                // later and loads mUri into the ticket tab.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onTabChanged(TabIdentity.Tab02.tag);
                    }
                }, 1000);
            }
            else
            {
                // Switching to tab 2 fires onTabChanged, which loads and clears mUri.
                mTabHost.setCurrentTab(TabIdentity.Tab02.getIndex());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only logs; no state is added to the bundle.
        Log.d("TAG_MainTabHost", "onSaveInstanceState:");
    }
}
