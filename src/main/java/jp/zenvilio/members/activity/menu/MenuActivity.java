/*
 * Hosts an EmtgWebViewFragment showing the menu page behind a progress overlay, which is hidden by
 * whichever comes first: the helper's pageLoaded callback registered in onStart, or a 20-second
 * fallback posted on progressHandler. An ARG_URI extra, when present, reaches the fragment as the
 * string argument mUri. Back is handed to the fragment's helper, and the instance is published in
 * NpfApplication.mMenuActivity.
 */
package jp.zenvilio.members.activity.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.quatedor.emtghelperlib.EmtgHelperInterface;
import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.AbstractBaseActivity;
import jp.zenvilio.members.activity.EmtgWebViewFragment;

public class MenuActivity extends AbstractBaseActivity {
    EmtgWebViewFragment emtgWebViewFragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        NpfApplication.mMenuActivity = this;
        setContentView(R.layout.activity_menu);

        setProgressOverlayVisible(true);

        // 20 * 1000 milliseconds is 20 seconds; this fallback hides the overlay even if no page
        // load is ever reported.
        progressHandler.postDelayed(disappearProgressByForce, 20 * 1000);

        emtgWebViewFragment = new EmtgWebViewFragment();
        Intent intent = getIntent();
        if(intent != null) {
            Uri uri = intent.getParcelableExtra("ARG_URI");
            if (uri != null) {
                Bundle bundle = new Bundle();
                bundle.putString("mUri", uri.toString());
                emtgWebViewFragment.setArguments(bundle);
            }
        }

        //add the fragment that contains the WebView
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.emtg_menu_webview_fragment, emtgWebViewFragment);
        transaction.commit();
    }


    @Override
    public void onStart(){
        super.onStart();

        // Once a page loads, the overlay is hidden and the pending 20-second fallback is removed,
        // so it cannot fire later.
        emtgWebViewFragment.emtgHelper.setOnLoadInterface(new EmtgHelperInterface.OnLoadInterface() {
            @Override
            public void pageLoaded() {
                setProgressOverlayVisible(false);
                progressHandler.removeCallbacks(disappearProgressByForce);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Parses the menu tab URL from string resources and hands it to the fragment to load.
     */
    public void onLoadWebView(Context context) {
        Uri uri = Uri.parse(NpfApplication.getStringResource(R.string.tab_act_menu_tab_url));
        emtgWebViewFragment.onLoadWebView(uri);
    }

    @Override
    public void onBackPressed() {
        // emtgWebViewFragment is assigned in onCreate; while it is null, Back does nothing.
        if(emtgWebViewFragment == null){
            return;
        }
        // The helper goes back in the page's history itself; it returns true when none is left,
        // and then Back asks whether to finish.
        if(emtgWebViewFragment.emtgHelper.goBack()) {
            finishWithConfirm();
        }
    }

    @Override
    protected boolean isAndroidBackButtonEnable() {
        return true;
    }
    
    /**
     * Created without a Looper argument, so posted callbacks run on the thread that builds the
     * activity.
     */
    private final Handler progressHandler = new Handler();

    private Runnable disappearProgressByForce = new Runnable() {
		@Override
		public void run() {
	        setProgressOverlayVisible(false);
		}
	};
}
