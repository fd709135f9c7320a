/*
 * Full-screen home page: onCreate inflates the layout, gives the CustomWebView a
 * CustomWebViewClient bound to this activity and loads the home tab URL, and Back walks the page's
 * history until the home start page, then asks whether to finish.
 */
package jp.zenvilio.members.activity.home;

import android.os.Bundle;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.AbstractBaseActivity;
import jp.zenvilio.members.activity.web.CustomWebView;
import jp.zenvilio.members.activity.web.CustomWebViewClient;

public class HomeActivity extends AbstractBaseActivity {

	private CustomWebView mWebView;	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_home);
	    mWebView = (CustomWebView)findViewById(R.id.home_act_custom_webview);
	    mWebView.setWebViewClient(new CustomWebViewClient(this));

		onLoadWebView();
	}

	@Override
	public void onResume() {
	    super.onResume();
	}

	@Override
	public void onLoadWebView() {
		// mWebView is only assigned in onCreate, so a call before that does nothing.
		if (mWebView == null) {
			return;
        }
        mWebView.loadUrl(NpfApplication.getStringResource(R.string.tab_act_home_tab_url));
	}
	  
	@Override
	public void onBackPressed() {
		// String.matches reads the configured home URL as a regular expression that must cover the
		// whole current URL.
		if (mWebView.canGoBack() &&
				!mWebView.getUrl().matches(
						NpfApplication.getStringResource(R.string.tab_act_home_tab_url))) {
			mWebView.goBack();
		} else {

			finishWithConfirm();
		}
	}

	@Override
	protected boolean isAndroidBackButtonEnable() {
		return true;
	}
}
