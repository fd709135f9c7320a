package jp.zenvilio.members.activity.ticket;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import jp.quatedor.emtghelperlib.EmtgHelperInterface;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.AbstractBaseActivity;
import jp.zenvilio.members.activity.EmtgWebViewFragment;

public class MyTicketActivity extends AbstractBaseActivity {
	EmtgWebViewFragment emtgWebViewFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myticket);

		// Overlay stays until the page reports loaded or the 20-second fallback below fires (20 *
		// 1000 ms).
		setProgressOverlayVisible(true);

		progressHandler.postDelayed(disappearProgressByForce, 20 * 1000);

		//load WebView
		emtgWebViewFragment = new EmtgWebViewFragment();
		Intent intent = getIntent();
		// The fragment only gets a "mUri" argument when the intent carries an ARG_URI extra;
		// otherwise it has no arguments.
		if (intent != null) {
			Uri uri = intent.getParcelableExtra("ARG_URI");
			if(uri != null){
				Bundle bundle = new Bundle();
				bundle.putString("mUri", uri.toString());
				emtgWebViewFragment.setArguments(bundle);
			}
		}

		//add the fragment that contains the WebView
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.emtgwebview_fragment, emtgWebViewFragment);
		transaction.commit();
	}


	/**
	 * override onStart
	 */
	@Override
	public void onStart(){
		super.onStart();
		// Set on every start, after onCreate committed the fragment.
		emtgWebViewFragment.emtgHelper.setOnLoadInterface(new EmtgHelperInterface.OnLoadInterface() {
			@Override
			public void pageLoaded() {
				setProgressOverlayVisible(false);
				progressHandler.removeCallbacks(disappearProgressByForce);
			}
		});
	}

	/**
	 * override onPause
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * webview呼び出し 通常起動
	 */
	@Override
	public void onLoadWebView() {
		emtgWebViewFragment.onLoadWebView();
	}

	/**
	 * URL指定 webview呼び出し
	 *
	 * @param uri 読み込むURI
	 */
	public void onLoadWebView(Uri uri) {
		emtgWebViewFragment.onLoadWebView(uri);
	}

	/**
	 * バックボタン
	 **/
	@Override
	public void onBackPressed() {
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
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every back key event, down and up alike, is consumed here; its release goes to
		// onBackPressed, so the page's history comes first.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				onBackPressed();
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All activity results are forwarded to the fragment's helper.
		emtgWebViewFragment.emtgHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isAndroidBackButtonEnable() {
		return true;
	}

	private final Handler progressHandler = new Handler();

	/**
	 * Fallback that hides the overlay if no page load is reported in time.
	 */
	private Runnable disappearProgressByForce = new Runnable() {
		@Override
		public void run() {
			setProgressOverlayVisible(false);
		}
	};

}
