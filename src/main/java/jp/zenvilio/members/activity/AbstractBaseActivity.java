/*
 * Base activity that themes itself from an ActivityMode passed in its launching intent, turns on
 * cookies, lets content draw under a half-transparent status bar, and asks EmtgHelper for a
 * delayed stamp ticket on every resume. The startActivity overloads pass the mode to the next
 * screen, and finish() uses the same mode to pick the exit animation. Subclasses change behaviour
 * by overriding small boolean hooks (isBackButtonShow, isWebView, showDivider, isLeftMenuEnable),
 * which setNavigationBarResource and dispatchKeyEvent read. All dialog overloads end in the static
 * showDialog, which shows an IxvabexConfirmDialogFragment only when the message is not empty.
 */
package jp.zenvilio.members.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.quatedor.emtghelperlib.EmtgHelper;
import jp.ixvabex.bootstrap.fragment.IxvabexConfirmDialogFragment;
import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.web.PushNotificationWebActivity;
import jp.zenvilio.members.util.LinkUrlUtil;
import jp.zenvilio.members.util.PreferenceHelper;

public class AbstractBaseActivity extends FragmentActivity {
    /**
     * When a request with this code returns RESULT_OK, onActivityResult sets the force-reload
     * preference.
     */
    protected static final int REQUEST_CODE_DISTRIBUTION = 257;
    /**
     * Any result with this code sets the static mIsMyAppCall, whatever the result code is.
     */
    public static final int REQUEST_CODE_MYAPP_CALL = 258;

    public static final String ARG_MESSAGE = "ARG_MESSAGE";
    public static final String ARG_MESSAGEID = "ARG_MESSAGEID";
    public static final String ARG_URL = "ARG_URL";

    /**
     * Intent extra key that holds the serializable ActivityMode enum; onCreate reads it.
     */
    public static final String ARGS_ACTIVITY_MODE = "ARGS_ACTIVITY_MODE";

    /**
     * Passing this as textOnRightButton leaves the forward button's visibility and text as the
     * layout defines them.
     */
    protected static final int NAVIGATIONBAR_BUTTON_DEFAULT = 0;

    public enum ActivityMode {
        DEFAULT,
        MODAL,
        PUSHED,
    }

    /**
     * Static, so all instances share it; onActivityResult sets it to true for
     * REQUEST_CODE_MYAPP_CALL, and nothing in this class sets it back to false.
     */
    public static boolean mIsMyAppCall = false;
    /**
     * Stays DEFAULT when the intent has no mode extra; it chooses the theme in onCreate, the exit
     * animation in finish, and whether the navigation bar hides the forward button.
     */
    private ActivityMode mActivityMode = ActivityMode.DEFAULT;
    /**
     * Created lazily the first time setProgressOverlayVisible is called, then reused.
     */
    private View mProgressOverlay = null;
    /**
     * True from onResume until onPause; it starts as true so that starts made before the first
     * onResume still carry a mode.
     */
    private boolean mIsResume = true;


    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.hasExtra(ARGS_ACTIVITY_MODE))
            mActivityMode = (ActivityMode) intent.getSerializableExtra(ARGS_ACTIVITY_MODE);

        // The theme must be set before super.onCreate, because the window and decor built there
        // take their style from it.
        switch (mActivityMode) {
            case MODAL:
                setTheme(R.style.ModalActivity);
                break;
            case PUSHED:
                setTheme(R.style.PushedActivity);
                break;
            case DEFAULT:
            default:
                break;
        }

        super.onCreate(savedInstanceState);

        // 遷移前のALERTダイアログが開いたまま残らないよう閉じる
        IxvabexConfirmDialogFragment.dismiss(getSupportFragmentManager());

        // The sync manager has to be created with the application context before getInstance is
        // used; onDestroy stops the sync that starts here.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieSyncManager.getInstance().startSync();
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        android.webkit.CookieManager.getInstance().removeExpiredCookie();


        // Lets the layout extend under the status bar; layouts that contain status_bar_margin_area
        // fill that space through setStatusBackground.
        findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The semi-transparent status bar colour is only set on API 21 and above, because
            // setStatusBarColor does not exist on older versions.
            getWindow().setStatusBarColor(Color.parseColor("#80000000"));
        }

        // The helper is replaced with a new one on every onResume, so this instance only lasts
        // until the first resume.
        emtgHelper = new EmtgHelper(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResume = true;
        //デイドリーチケット獲得
        emtgHelper = new EmtgHelper(getApplicationContext());
        String url = getString(R.string.emtg_api_domain_http) + "/api/stamp_ticket_delay_for_app/" + getString(R.string.ProjectCode);
        emtgHelper.setValueProjectCode(getString(R.string.ProjectCode));
        emtgHelper.stampTicketsDelay(url);

    }

    /**
     * setNavigationBarResource reads this hook; returning false makes the divider INVISIBLE, so it
     * still keeps its space in the layout.
     */
    protected boolean showDivider() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResume = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * When this returns false, dispatchKeyEvent swallows the back key; by default it follows
     * isBackButtonShow, which is false, so back is blocked unless a subclass overrides one of
     * them.
     */
    protected boolean isAndroidBackButtonEnable() {
        return isBackButtonShow();
    }

    /**
     * Also makes the navigation bar's left button visible even when the caller did not ask for it.
     */
    protected boolean isBackButtonShow() {
        return false;
    }

    /**
     * Returning true makes setNavigationBarResource treat the screen like a MODAL one and hide the
     * forward button.
     */
    protected boolean isWebView() {
        return false;
    }

    public boolean getIsResume() {
        return this.mIsResume;
    }

    /**
     * Holds only one listener: setting a new one replaces the old one, and setting null turns the
     * callback off.
     */
    private OnActivityResultListener mOnActivityResultListener = null;

    public void setActivityResultListener(OnActivityResultListener listener) {
        mOnActivityResultListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base handling runs first; after it the listener receives every result, including the
        // two request codes handled here.
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_CODE_DISTRIBUTION) && (resultCode == RESULT_OK)) {
            PreferenceHelper.setRequiredForceReload(this, true);
        } else if (requestCode == REQUEST_CODE_MYAPP_CALL) {
            mIsMyAppCall = true;
        }
        if (mOnActivityResultListener != null) {
            mOnActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public interface OnActivityResultListener {
        abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    @Override
    public void finish() {
        super.finish();
        // The animation is overridden right after super.finish so that the exit mirrors the entry:
        // MODAL slides down, PUSHED slides out to the right, and DEFAULT keeps the system
        // animation.
        switch (mActivityMode) {
            case MODAL:
                overridePendingTransition(R.anim.glpgslib_ios_slide_dont_move, R.anim.glpgslib_ios_slide_out_down);
                break;
            case PUSHED:
                overridePendingTransition(R.anim.glpgslib_ios_slide_in_left, R.anim.glpgslib_ios_slide_out_right);
                break;
            case DEFAULT:
            default:
                break;
        }

    }

    /**
     * Hook that returns false by default; no code in this class reads it.
     */
    protected boolean isFinishAnimation() {
        return false;
    }

    /**
     * 最終画面でのBACK時にアプリケーションを終了するか否かのダイアログを表示させる
     */
    public void finishWithConfirm() {
        showConfirm(R.string.dialog_title_finish, R.string.dialog_button_yes, R.string.dialog_button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button does anything: it saves the finished flag and, on API
                // 21 and above, finishes the activity and removes its task; on older versions only
                // the flag is saved.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    PreferenceHelper.saveAppFinishedFlag(AbstractBaseActivity.this, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    }
                }
            }
        });
    }

    /**
     * The mode extra is attached only while the activity is resumed; if it is not, the target
     * still starts but falls back to DEFAULT mode.
     */
    public final void startActivity(Intent intent, ActivityMode activityMode) {
        if (mIsResume) {
            intent.putExtra(ARGS_ACTIVITY_MODE, activityMode);
        }
        super.startActivity(intent);
    }

    /**
     * Unlike the startActivity overload, nothing is started at all while the activity is not
     * resumed, so the caller gets no result.
     */
    public final void startActivityForResult(Intent intent, ActivityMode activityMode, int requestCode) {
        if (mIsResume) {
            intent.putExtra(ARGS_ACTIVITY_MODE, activityMode);
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * A null or empty URL is ignored; otherwise the URL is sent as an ACTION_VIEW intent to
     * whatever app handles it.
     */
    public void startBrowser(String pURL, boolean useWebview) {
        if (TextUtils.isEmpty(pURL))
            return;

        if (!useWebview) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pURL));
            startActivity(intent);
            return;
        }
        startBrowser(pURL, false);
    }

    public void showPushDialog(String pMessage, String pURL) {
        // With no URL the dialog has one close button and no listener; with a URL it gets two
        // buttons, and only a BUTTON_NEGATIVE result opens the link.
        if (TextUtils.isEmpty(pURL)) {
            // 一つボタン
            showDialog(R.string.push_dialog_title_confirm, pMessage, R.string.push_dialog_button_close, 0, null);
        } else {
            showDialog(R.string.push_dialog_title_confirm, pMessage,
                    R.string.push_dialog_button_close2, R.string.push_dialog_button_detail,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEUTRAL:
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // 外部ブラウザようのフラグがたっていたら開く
                                    if (LinkUrlUtil.hasExternalLinkFlag(pURL)) {
                                        startBrowser(LinkUrlUtil.removeExternalLinkFlag(pURL), false);
                                    } else {
                                        PushNotificationWebActivity.start(AbstractBaseActivity.this, pURL);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * Returns true when the URL had the external-link flag and was handed off to a browser; false
     * tells the caller to handle the URL itself.
     */
    public boolean startBrowerIfNeed(String pURL) {
        if (LinkUrlUtil.hasExternalLinkFlag(pURL)) {
            startBrowser(LinkUrlUtil.removeExternalLinkFlag(pURL), true);
            return true;
        }
        return false;
    }

    /**
     * The static overloads let any FragmentActivity show the same confirm dialog; the message
     * resource is resolved with that activity's resources.
     */
    public static void showConfirm(FragmentActivity activity, int message, int firstButtonTextId, int secondButtonTextId,
                                   DialogInterface.OnClickListener listener) {
        String pMessage = activity.getResources().getString(message);
        showConfirm(activity, pMessage, firstButtonTextId, secondButtonTextId, listener);
    }

    public static void showConfirm(FragmentActivity activity, String pMessage, int firstButtonTextId,
                                   int secondButtonTextId, DialogInterface.OnClickListener listener) {
        showDialog(activity, R.string.dialog_title_confirm, pMessage, firstButtonTextId, secondButtonTextId, listener);
    }

    public void showConfirm(int message, int firstButtonTextId, int secondButtonTextId, DialogInterface.OnClickListener listener) {
        showConfirm(this, message, firstButtonTextId, secondButtonTextId, listener);
    }

    public void showConfirm(String pMessage, int firstButtonTextId, int secondButtonTextId, DialogInterface.OnClickListener listener) {
        showDialog(R.string.dialog_title_confirm, pMessage, firstButtonTextId, secondButtonTextId, listener);
    }

    /**
     * The message is resolved through NpfApplication instead of this activity; the dialog uses the
     * error title and a single OK button (0 as the second id).
     */
    public void showAlert(int message, DialogInterface.OnClickListener listener) {
        String pMessage = NpfApplication.getStringResource(message);
        showDialog(R.string.dialog_title_error, pMessage, R.string.dialog_button_ok, 0, listener);
    }

    public void showAlert(String message, DialogInterface.OnClickListener listener) {
        showDialog(R.string.dialog_title_error, message, R.string.dialog_button_ok, 0, listener);
    }

    /**
     * A message id of 0 or below shows nothing, so callers can pass 0 to skip the dialog.
     */
    public void showDialog(int titleId, int message, int firstButtonTextId, int secondButtonTextId,
                           DialogInterface.OnClickListener listener) {

        if (message > 0) {
            showDialog(titleId, NpfApplication.getStringResource(message), firstButtonTextId, secondButtonTextId, listener);
        }
    }

    /**
     * Every dialog overload ends here; a null or empty message shows nothing, and the second
     * button id is passed on unchanged (callers use 0 for one-button dialogs).
     */
    public static void showDialog(FragmentActivity activity, int titleId, String message, int firstButtonTextId, int secondButtonTextId,
                                  DialogInterface.OnClickListener listener) {

        if (!TextUtils.isEmpty(message)) {
            IxvabexConfirmDialogFragment.show(activity.getSupportFragmentManager(), titleId, message, firstButtonTextId, secondButtonTextId, listener, null);
        }
    }

    public void showDialog(int titleId, String message, int firstButtonTextId, int secondButtonTextId,
                           DialogInterface.OnClickListener listener) {
        showDialog(this, titleId, message, firstButtonTextId, secondButtonTextId, listener);
    }

    /**
     * Each shorter overload fills in a default and calls the next one: no left button, the default
     * right button, the forward button enabled, not transparent, and then the default colours.
     */
    protected void setNavigationBarResource(int title_resource_id) {

        setNavigationBarResource(title_resource_id, false, 0);
    }

    protected void setNavigationBarResource(int title_resource_id, boolean is_left_button_visible, int textOnRightButton) {
        setNavigationBarResource(title_resource_id, is_left_button_visible, textOnRightButton, false);
    }

    protected void setNavigationBarResource(int title_resource_id, boolean is_left_button_visible, int textOnRightButton,
                                           boolean forwardButtonTextDisabled) {
        setNavigationBarResource(title_resource_id, is_left_button_visible, textOnRightButton, forwardButtonTextDisabled, false);
    }

    protected void setNavigationBarResource(int title_resource_id, boolean is_left_button_visible, int textOnRightButton,
                                           boolean forwardButtonTextDisabled, boolean isTransParent) {
        // Default colours: the title-text colour resource, a white background, and gray for the
        // back button tint.
        int colorTxt = ContextCompat.getColor(this, R.color.color_title_text);
        int colorBack = Color.WHITE;
        int colorCancel = ContextCompat.getColor(this, R.color.color_new_gray_70);
        setNavigationBarResource(title_resource_id, is_left_button_visible, textOnRightButton, forwardButtonTextDisabled, isTransParent, colorTxt, colorBack, colorCancel);
    }

    /**
     * A null view is ignored; an ImageView has its drawable tinted, and a TextView has its left
     * compound drawable (index 0) and its text coloured.
     */
    protected void setBackButtonColor(int color, View v) {
        if (v != null) {
            if (v instanceof ImageView) {
                ImageView barBackButtonImg = (ImageView) v;
                barBackButtonImg.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            } else if (v instanceof TextView) {
                TextView barBackButtonText = (TextView) v;
                barBackButtonText.getCompoundDrawables()[0].setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                barBackButtonText.setTextColor(color);
            }
        }
    }

    /**
     * Returns early when the layout has no navigation_bar; if it has one, every child id looked up
     * below must exist, because the views are used without null checks.
     */
    protected void setNavigationBarResource(int title_resource_id, boolean is_left_button_visible, int textOnRightButton,
                                           boolean forwardButtonTextDisabled, boolean isTransParent, int colorTxt, int colorBack, int colorCancel) {
        View nav_bar_child_view = findViewById(R.id.navigation_bar);
        // パターンによってbarのレイアウトがない可能性へ対応
        if (nav_bar_child_view == null) {
            return;
        }

        TextView title = (TextView) nav_bar_child_view.findViewById(R.id.nav_bar_title);
        title.setText(title_resource_id);
        title.setTextColor(colorTxt);

        title.setGravity(Gravity.CENTER);

        // 返却ボタン（左側）
        TextView toBackLeftButtonText = (TextView) nav_bar_child_view.findViewById(R.id.nav_bar_left_button);
        setBackButtonColor(colorCancel, toBackLeftButtonText);
        // The left button is shown if the caller asks for it or the subclass's isBackButtonShow
        // hook returns true.
        if (is_left_button_visible || isBackButtonShow()) {
            toBackLeftButtonText.setVisibility(View.VISIBLE);
        }
        else
            toBackLeftButtonText.setVisibility(View.GONE);


        // ×ボタン
        ImageButton cancelButton = (ImageButton) nav_bar_child_view.findViewById(R.id.nav_bar_right_button_close);
        LinearLayout imageButtonframe = (LinearLayout) nav_bar_child_view.findViewById(R.id.nav_bar_Image_button_frame);

        // 決定ボタン（右側）TextView
        TextView toForwardButtonTextView = (TextView) nav_bar_child_view.findViewById(R.id.nav_bar_right_button_forward);
        View vDivider = nav_bar_child_view.findViewById(R.id.vDevider);
        vDivider.setVisibility(showDivider() ? View.VISIBLE : View.INVISIBLE);

        // 各プロジェクトの透過NavigationBarの色に合わせて下さい
        toForwardButtonTextView.setTextColor(colorTxt);
        nav_bar_child_view.setBackgroundColor(colorBack);
        // Gives the status-bar margin area the same colour as the bar so they look like one
        // surface.
        setStatusBackground(colorBack);

        // Modal screens and web view screens never show the forward button, whatever
        // textOnRightButton is.
        boolean isModal = mActivityMode.equals(ActivityMode.MODAL) || isWebView();

        if (isModal) {
            toForwardButtonTextView.setVisibility(View.GONE);
        } else {
            // 決定ボタンのテキストを表示する場合.
            if (textOnRightButton != NAVIGATIONBAR_BUTTON_DEFAULT) {
                // NAVIGATIONBAR_BUTTON_DEFAULTの場合はVisibilityをいじらない（初期値出現しっぱなし）こととする
                toForwardButtonTextView.setVisibility(View.VISIBLE);
                toForwardButtonTextView.setText(textOnRightButton);
            }
        }
        // The image-button frame follows the isLeftMenuEnable hook; GONE removes it from the
        // layout.
        if (isLeftMenuEnable() == true) {
            imageButtonframe.setVisibility(View.VISIBLE);
        } else {
            imageButtonframe.setVisibility(View.GONE);
        }

        // 選択ボタンがdisableモードかチェック.
        if (forwardButtonTextDisabled) {
            // disableの場合は非表示にするのではなく見えないだけ.
            // ナビゲーションバーの位置を調整するためビューが消えるとダメ.
            toForwardButtonTextView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Hook that is true by default; it controls the image-button frame and whether
     * onImageButtonClick goes on.
     */
    protected boolean isLeftMenuEnable() {
        return true;
    }

    /**
     * ステータスバーの透過部分のビューの色をセット.
     *
     * @param color セットするカラー
     */
    protected void setStatusBackground(int color) {
        View statusBackground = findViewById(R.id.status_bar_margin_area);
        if (statusBackground != null) {
            statusBackground.setBackgroundColor(color);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes both the down and the up event of the back key, so super never
        // handles back while it is disabled.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (isAndroidBackButtonEnable() == false)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Both navigation-bar buttons only call finish, so the mode's exit animation applies to them.
     */
    public void onNavigationBarLeftButtonClick(View v) {
        finish();
    }

    public void onNavigationBarRightButtonClick(View v) {
        finish();
    }

    public void onImageButtonClick(View v) {
        if (isLeftMenuEnable() == false) {
            return;
        }


    }

    /**
     * The first call inflates the overlay and adds it on top of the content root; later calls only
     * toggle its visibility, and GONE hides it without removing it.
     */
    public void setProgressOverlayVisible(boolean bVisible) {
        if (mProgressOverlay == null) {
            mProgressOverlay = View.inflate(this, R.layout.view_progress_overlay, null);
            ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
            contentView.addView(mProgressOverlay);
        }

        mProgressOverlay.setVisibility(bVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The user counts as logged in when a non-empty UUID is stored in preferences.
     */
    protected boolean isLoggedIn() {
        return !TextUtils.isEmpty(PreferenceHelper.getUuid(this));
    }

    /**
     * Reads the default WebView user agent only once and saves it; later calls find it stored and
     * skip the WebView. Because a WebView is created here, this must run on the UI thread.
     */
    protected void ensureUserAgent() {
        if (TextUtils.isEmpty(PreferenceHelper.getUserAgent(this))) {
            WebView webView = new WebView(this);
            String userAgent = webView.getSettings().getUserAgentString();
            webView.destroy();
            PreferenceHelper.saveUserAgent(this, userAgent);
        }
    }

    //エンタメ用ヘルパー
    private EmtgHelper emtgHelper;

    /**
     * Empty hook that subclasses override to reload their web content.
     */
    public void onLoadWebView(){}

}
