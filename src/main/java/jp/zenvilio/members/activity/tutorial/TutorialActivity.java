/*
 * Shows a full-screen tutorial page in a web view and leaves for the next screen as soon as the
 * page tries to navigate. An optional launch Uri comes in through the start intent and is kept
 * across recreation in the saved state bundle. That Uri picks the destination: the splash screen
 * with the Uri when present, otherwise the main tab host. A fixed retry URL reloads the tutorial
 * instead of leaving.
 */
package jp.zenvilio.members.activity.tutorial;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.AbstractBaseActivity;
import jp.zenvilio.members.activity.MainTabHostActivity;
import jp.zenvilio.members.activity.SplashActivity;
import jp.zenvilio.members.activity.web.CustomWebView;
import jp.zenvilio.members.activity.web.CustomWebViewClient;
import jp.zenvilio.members.util.PreferenceHelper;

public class TutorialActivity extends AbstractBaseActivity {

    /**
     * Key used both for the intent extra and for the saved-state entry, so onCreate can read the
     * Uri from either source.
     */
    private static final String ARG_URI = "ARG_URI";

    /**
     * The Uri is passed as a parcelable extra; a null Uri later sends the user to the main tab
     * host instead of the splash screen.
     */
    public static void start(final AbstractBaseActivity activity, final Uri uri) {
        final Intent intent = new Intent(activity.getApplicationContext(), TutorialActivity.class);
        intent.putExtra(TutorialActivity.ARG_URI, uri);
        activity.startActivity(intent);
    }


    private CustomWebView mWebView;
    private Uri           mUri = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // A saved bundle wins over the intent, so a recreated activity keeps its earlier Uri;
        // onSaveInstanceState writes nothing for a null Uri, so that case restores null.
        if (savedInstanceState != null) {
            mUri = savedInstanceState.getParcelable(ARG_URI);
        } else {
            final Intent intent = getIntent();
            if (intent != null) {
                mUri = intent.getParcelableExtra(ARG_URI);
            }
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mWebView = (CustomWebView) findViewById(R.id.tutorial_custom_webview);
        // The client is installed before the first onLoadWebView call, so the initial load and
        // every later navigation pass through the override below.
        mWebView.setWebViewClient(new CustomWebViewClient(this) {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Only an exact string match counts as a retry; it reloads the tutorial URL and
                // consumes the navigation.
                if (Uri.parse(url).toString().equals("myapp:///retryloadingpage")) {
                    TutorialActivity.this.onLoadWebView();
                    return true;
                } else {
                    // Any other URL ends the tutorial: the viewed flag is saved before the next
                    // screen starts.
                    PreferenceHelper.saveTutorialViewed(TutorialActivity.this, true);
                    if (mUri != null) {
                        // 起動時のUriはスプラッシュ画面の遷移先へ
                        SplashActivity.start(TutorialActivity.this, mUri);
                    } else {
                        final Intent intentRoot = new Intent(TutorialActivity.this, MainTabHostActivity.class);
                        TutorialActivity.this.startActivity(intentRoot);
                    }
                    // Finishing drops the tutorial from the back stack; returning true stops the
                    // web view from loading the URL itself.
                    TutorialActivity.this.finish();
                    return true;
                }
            }
        });

        onLoadWebView();
    }

    @Override
    public void onLoadWebView() {
        if (mWebView == null) {
            return;
        }
        mWebView.loadUrl(NpfApplication.getStringResource(R.string.act_tutorial_url));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mUri != null) {
            outState.putParcelable(ARG_URI, mUri);
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation through the base class instead of leaving directly.
        this.finishWithConfirm();
    }

    @Override
    protected boolean isAndroidBackButtonEnable() {
        return true;
    }
}
