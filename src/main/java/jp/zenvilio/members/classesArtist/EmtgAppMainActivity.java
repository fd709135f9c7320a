/*
 * Runs the app's main screen as one WebView, stored in a static field of NpfApplication so other
 * code can reach it. onCreate reads the launch extras, sets up preferences and the WebView, seeds
 * the urlHist back stack, then passes the start URL to createInitDialog. createInitDialog chooses
 * between a version-up prompt, a first-install redirect, an in-app load or an external viewer.
 * WVClient takes over every link: download patterns go to ImageDownloadService, artist-site links
 * are pushed onto urlHist and loaded through loadPages, and other links leave the app. Login is
 * requested through OnLoginListener; a result under REQ_CD_LOGIN is checked in the background,
 * which decides whether the credentials and cookie are kept.
 */
package jp.zenvilio.members.classesArtist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quatedor.emtghelperlib.EmtgHelper;
import jp.ixvabex.bootstrap.fragment.IxvabexConfirmDialogFragment;
import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.SplashActivity;
import jp.zenvilio.members.util.PreferenceHelper;

public class EmtgAppMainActivity extends FragmentActivity implements View.OnTouchListener{

	private static final String TAG = "EmtgAppMainActivity";
	public  String             version = "";
	public  PackageInfo        pInfo;
	/**
	 * Y of the last ACTION_DOWN taken while the page was scrolled to the top; it is the baseline
	 * for pull-to-reload.
	 */
	private float              motionDistance = 0;
	/**
	 * Set once a pull-down passes the threshold in ACTION_MOVE; ACTION_UP consumes it and reloads
	 * the page.
	 */
	private boolean            reloadFlg = false;
	/**
	 * Horizontal start of the current swipe; toX holds its end, set on ACTION_UP.
	 */
	private float              fromX = 0;
	private float              toX = 0;
	/**
	 * Last URL given to loadPages; an empty value is replaced by HOME_URL.
	 */
	private String             loadPageUrl = "";
	/**
	 * Cookie string read for HOME_URL after a successful login; while login is enabled, loadPages
	 * sets it on each target URL.
	 */
	public  String             loginCookie = "";
	/**
	 * Request code for the splash activity; when that activity returns, onActivityResult resumes
	 * the start flow.
	 */
	private int                REQ_CD_SPLASH = 100;
	/**
	 * Loaded from preferences, then replaced by what the login form returns; loginOk stores it
	 * with a hash of passwd.
	 */
	private String             email = "";
	private String             passwd = "";
	/**
	 * Preferences editor created in getPreferences; every credential write and clear goes through
	 * it, so getPreferences must run before any login result arrives.
	 */
	private SharedPreferences.Editor edit;
	/**
	 * Pull-to-refresh banner, slid in by udFromTop during a pull and hidden by onPageStarted.
	 */
	public   LinearLayout      goneLl;
	private  TranslateAnimation          udFromTop;
	private  TranslateAnimation          udToTop;
	public   TextView                    prevUpdateDate;
	private AlertDialog.Builder dlg;
	private LinearLayout blackLay;
	private TranslateAnimation toBottom;
	private TranslateAnimation fromBottom;
	private int dispHeight;
	/**
	 * The app's own back stack of visited URLs, with the last entry as the current page;
	 * backAction pops it in step with WebView.goBack.
	 */
	private List<String> urlHist = new ArrayList<String>();
	/**
	 * URLs popped by backAction, newest last; a leftward edge swipe replays them, and every
	 * loadPages call empties the list.
	 */
	private List<String> forwardList = new ArrayList<String>();
	/**
	 * Set by onReceivedError and read and reset by the next onPageFinished, which then shows the
	 * error overlay.
	 */
	private boolean           ioErrorFlg = false;
	private SharedPreferences pref;
	private   boolean         splashFlg = false;
	/**
	 * Set when a push launch arrives; the next finished page clears the WebView's history once.
	 */
	private   boolean		  clearHistoryFlg = false;
	private   EmtgHelper      emtgHelper;
	private OnLoginListener onLoginlistener;		//ログイン用フォーム表示のためのイベントリスナーオブジェクト
	/**
	 * True while a login form requested by an app_login: URL is pending, so schemeAction2 does not
	 * open it twice; cleared when the login result returns.
	 */
	private boolean			  loginShowFlg = false;
	/**
	 * Start URL from the launch extras; it is emptied for launches from recents or ACTION_VIEW so
	 * that the home page is used.
	 */
	private String widgetUrl;

	/**
	 * Must be called before any page reaches an app_login: URL, because createLoginForm calls the
	 * listener directly.
	 */
	public void setOnLoginListener(OnLoginListener listener) {
		onLoginlistener = listener;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this instance in a static application field; receivedPush registers it again
		// for pushes that arrive while the activity is running.
		NpfApplication.EmtgAppMainActivity_instance = this;

		//User Agent
		NpfApplication.createUserAgent();

		//プッシュからの受け取り
		Intent intent = this.getIntent();
		splashFlg = intent.getBooleanExtra(this.getString(R.string.splash_flg), false);
		widgetUrl = intent.getStringExtra(this.getString(R.string.widget_url));
		// For a launch from recents or an ACTION_VIEW launch, the stored widget URL is discarded,
		// so the first page falls back to HOME_URL below.
		if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			splashFlg = true;
			widgetUrl = "";
		} else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
			splashFlg = true;
			widgetUrl = "";
		}

		// Hardware acceleration is requested only above API 10.
		if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED ,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// The window feature must be requested before setContentView, or the platform rejects it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.main);

		// setWebview must run before setWebViewUserAgent and any loadPages call, since both read
		// the static WebView it stores.
		catchException();
		getPreferences();
		setWebview();

		// Example: with no widget URL the stack starts as [HOME_URL], so the back key always has a
		// base entry.
		String url = WidgettaConstants.HOME_URL;
		if (widgetUrl != null && !"".equals(widgetUrl)) {
			url = widgetUrl;
		}
		urlHist.add(url);

		// Built here because the login thread in onActivityResult reads its UID and AID.
		mAuthUtil = new AuthUtil(this);

		getPackageInfo();
		setWebViewUserAgent();
		getLayoutInfo();
		createInitDialog(this, url);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		receivedPush(intent);
	}

	/**
	 * Acts only when the intent is not a relaunch from recents and carries the boot_notification
	 * extra. It then reports the push id (default 0) through BootAsyncTask, marks the WebView
	 * history for clearing and reruns createInitDialog. An empty URL becomes null; if no
	 * version-up or first install is pending, createInitDialog then loads nothing and the current
	 * page stays.
	 */
	public void receivedPush(Intent intent) {
		NpfApplication.EmtgAppMainActivity_instance = this;
		if (intent == null) {
			return;
		}
		//プッシュからの起動（ブラウザからの起動では無い）
		int flags = intent.getFlags();
		if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
			String url = intent.getStringExtra(this.getString(R.string.widget_url));
			//プッシュ通知または強制通知の場合
			boolean bootNotification = intent.getBooleanExtra(this.getString(R.string.boot_notification), false);
			if (bootNotification) {
				int push_id = intent.getIntExtra(this.getString(R.string.boot_push_id), 0);
				BootAsyncTask bat = new BootAsyncTask(this.getApplicationContext());
				bat.execute(push_id);
				clearHistoryFlg = true;
				if (url != null && !"".equals(url)) {
					createInitDialog(this, url);
				} else {
					createInitDialog(this, null);
				}
			}
		}
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == REQ_CD_SPLASH) {
			createInitDialog(this, (widgetUrl == null) ? "" : widgetUrl);
		} else if(requestCode == WidgettaConstants.REQ_CD_LOGIN) {
			//ログイン用ダイアログアクティビティからの帰り
			loginShowFlg = false;
			if (data != null) {
				email = data.getExtras().getString("intent_key_email");
				passwd = data.getExtras().getString("intent_key_passwd");
				new AsyncTask<Void, Void, HashMap<String, String>>() {
					@Override
					protected HashMap<String, String> doInBackground(Void... params) {
						return AuthUtil.loginCheck(EmtgAppMainActivity.this, NpfApplication.getUserAgent(), mAuthUtil.getmUID(), mAuthUtil.getmAID(),
								email, AuthUtil.hash(passwd, "SHA-256"));
					}

					@Override
					protected void onPostExecute(HashMap<String, String> map) {
						createLoginResultDialog(map, false);
					}
				}.execute();
			}
		}
    }

	// ログイン結果処理
	private void createLoginResultDialog(HashMap<String, String> map, boolean silent) {

		if (map != null) {
			int ret = Integer.parseInt(map.get("retcode"));
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);

			if (ret < 0) {
				if (!silent) {
					// エラーのときのダイアログを表示
					alertDialogBuilder
							.setTitle(getString(R.string.login_failed));
					alertDialogBuilder.setMessage(map.get("reason"));
					alertDialogBuilder.setNegativeButton(getString(R.string.push_dialog_button_close2),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									loadPages(WidgettaConstants.HOME_URL);
								}
							});
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									if (ret < 0) {
										dialog.dismiss();
										loginNg();
									}
								}
							});
					alertDialogBuilder.show();
				} else {
					// 自動ログインのときのエラーダイアログ出さない
					edit.putString("sp_key_email", "");
					edit.putString("sp_key_password", "");
					edit.commit();
					NpfApplication.EmtgAppMainActivity_appLoginEnable = false;
					loadPages(WidgettaConstants.HOME_URL);
				}
			} else {
				if (!silent) {
					// 成功のときのダイアログを表示
					alertDialogBuilder
							.setTitle(getString(R.string.login_success));
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									loginOk();
								}
							});
					alertDialogBuilder.show();
				} else {
					// 自動ログインときの成功のダイアログなし
					loginOk();
				}
			}

		} else {
			// The WebView is hidden until the next page start shows it again, so the failed page
			// does not stay behind the dialog.
			NpfApplication.EmtgAppMainActivity_mainWv.setVisibility(View.INVISIBLE);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);

			alertDialogBuilder.setTitle(getString(R.string.login_failed));
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder
					.setMessage(getString(R.string.error_dialog_message));
			alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			alertDialogBuilder.show();
		}
	}

	// ログイン結果でOKの場合の処理
	private void loginOk() {
		edit.putString("sp_key_email", email);
		edit.putString("sp_key_password", AuthUtil.hash(passwd, "SHA-256"));
		edit.commit();

		NpfApplication.EmtgAppMainActivity_appLoginEnable = true;

		new RegisterTask().execute();

		loadPages(WidgettaConstants.HOME_URL);
		CookieManager cm = CookieManager.getInstance();
		loginCookie = cm.getCookie(WidgettaConstants.HOME_URL);
	}

	/**
	 * Clears the stored credentials, disables login, reloads the current page and opens the login
	 * form again.
	 */
	private void loginNg() {
		edit.putString("sp_key_email", "");
		edit.putString("sp_key_password", "");
		edit.commit();

		NpfApplication.EmtgAppMainActivity_appLoginEnable = false;
		NpfApplication.EmtgAppMainActivity_mainWv.reload();

		createLoginForm();
	}

	// ダイアログを表示するかどうかの判定
	protected boolean isDialog() {
		String isDialog = getString(R.string.dialog_flag);
		boolean flag = false;
		if (isDialog != null && !"".equals(isDialog)) {
			int dialogFlag = 0;
			try {
				dialogFlag = Integer.parseInt(isDialog);
			} catch (Exception e) {
			}
			if (dialogFlag == 1) {
				flag = true;
			} else {
				flag = false;
			}
		}
		return flag;
	}

	// アプリ起動時の最初のダイアログ表示
	protected void createInitDialog(final Context context, String url) {
		//バージョンアップか否か
		boolean versionUpFlag = Utility.getVersionUp(context);
		if (versionUpFlag) {
			Utility.saveNewInstall(context, false);
			Utility.saveVersionUp(context, false);
			if (isDialog()) {
				createVersionUpDialog(context, url);
			} else {
				String initRedirectUrl = this.getString(R.string.version_up_url);
				if (initRedirectUrl == null || "".equals(initRedirectUrl)) {
					loadInitUrl(context, url);
				} else {
					loadPages(initRedirectUrl);
				}
			}
		} else if (Utility.getNewInstall(context)) {
			Utility.saveNewInstall(context, false);
			Utility.saveVersionUp(context, false);
			createFirstInstallDialog(context, url);
		} else if (url != null) {
			if ("".equals(url)) {
				url = WidgettaConstants.HOME_URL;
			}
			// Artist-site URLs load in the WebView; any other URL is handed to an external viewer.
			if (WidgettaUtil.checkEmtgArtistSite(context, url)) {
				loadPages(url);
			} else {
				nomalWeb(url);
			}
		}
	}

	// 初回インストール
	protected void createFirstInstallDialog(final Context context, String url) {
		String initRedirectUrl = this.getString(R.string.first_install_url);
		if (initRedirectUrl == null || "".equals(initRedirectUrl)) {
			loadInitUrl(context, url);
		} else {
			loadPages(initRedirectUrl);
		}
	}

	/**
	 * An empty URL goes to loadPages, which turns it into HOME_URL; a non-artist URL opens
	 * externally.
	 */
	private void loadInitUrl(Context context, String url) {
		if (url == null || "".equals(url) || WidgettaUtil.checkEmtgArtistSite(context, url)) {
			loadPages(url);
		} else {
			nomalWeb(url);
		}
	}

	// アップデート時のダイアログ
	protected void createVersionUpDialog(final Context context, final String closeUrl) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(getString(R.string.version_up_title));
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage(getString(R.string.version_up_description));

		final String versionUpUrl = getString(R.string.version_up_url);
		if (versionUpUrl != null && !"".equals(versionUpUrl)) {
			alertDialogBuilder.setPositiveButton(getString(R.string.init_dialog_detail),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							loadPages(versionUpUrl);
						}
					});
		}

		alertDialogBuilder.setNegativeButton(getString(R.string.init_dialog_close),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadInitUrl(context, closeUrl);
					}
				});

		alertDialogBuilder.show();
	}

	// アプリバージョン情報ダイアログ
	private void createVersionDialog(String versionCheckCD) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.ver_info_title));
		alertDialogBuilder.setCancelable(false);

		if ("1".equals(versionCheckCD)) {
			// アップグレードあるけどアップデートするべき
			alertDialogBuilder.setMessage(getResources().getString(R.string.ver_info_2));
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ver_info_3), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			alertDialogBuilder.setNegativeButton(getResources().getString(R.string.ver_info_4), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 今はアプリ終了
							EmtgAppMainActivity.this.finish();
							// マーケットに飛ぶ
							Uri uri = Uri.parse(WidgettaConstants.MARKET_URL);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});

		} else if ("2".equals(versionCheckCD)) {
			// アップグレード必須
			alertDialogBuilder.setMessage(getResources().getString(R.string.ver_info_1));
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ver_info_5), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 今はアプリ終了
							EmtgAppMainActivity.this.finish();
						}
					});

			alertDialogBuilder.setNegativeButton(getResources().getString(R.string.ver_info_4), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 今はアプリ終了
							EmtgAppMainActivity.this.finish();
							// マーケットに飛ぶ
							Uri uri = Uri.parse(WidgettaConstants.MARKET_URL);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});

		} else if ("-1".equals(versionCheckCD)) {
			// 通信エラー
			alertDialogBuilder.setMessage(getResources().getString(R.string.ver_info_6));
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ver_info_5), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 今はアプリ終了
							EmtgAppMainActivity.this.finish();
						}
					});

		} else if ("-2".equals(versionCheckCD)) {
			// 特に何もしません
			return;
		}
		alertDialogBuilder.show();
	}

	/**
	 * Every explicit navigation empties forwardList, because forward swipes only make sense right
	 * after a back step. With login enabled, the saved cookie is set on the target URL and synced
	 * before loadUrl, so the request carries it. urlHist is not changed here.
	 */
	public void loadPages(String url) {
		forwardList = new ArrayList<String>();
		this.loadPageUrl = url;
		if ("".equalsIgnoreCase(this.loadPageUrl)) {
			this.loadPageUrl = WidgettaConstants.HOME_URL;
		}
		CookieManager cookieManager = CookieManager.getInstance();
		if (NpfApplication.EmtgAppMainActivity_appLoginEnable) {
			cookieManager.setCookie(loadPageUrl, loginCookie);
			CookieSyncManager csm = CookieSyncManager.getInstance();
			csm.sync();
		}
		NpfApplication.EmtgAppMainActivity_mainWv.loadUrl(loadPageUrl);
	}

	public void setWebViewUserAgent() {
		NpfApplication.EmtgAppMainActivity_mainWv.getSettings().setUserAgentString(NpfApplication.getUserAgent());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (urlHist.size() == 1) {
				urlHist.add(WidgettaConstants.HOME_URL);
			}
			backAction(urlHist.get(urlHist.size() - 1));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	private void backAction(String url) {
		backAction(url, true);
	}

	/**
	 * Works only while urlHist holds two or more entries. It moves the top entry to forwardList
	 * and pops it, then steps the WebView back, keeping both histories in step. Any exception is
	 * logged rather than thrown.
	 */
	private void backAction(String url, boolean forward) {
		try{
			if (urlHist.size() > 1) {
				String nowUrl = urlHist.get(urlHist.size() - 1);
				forwardList.add(nowUrl);
				urlHist.remove(urlHist.size() - 1);
				NpfApplication.EmtgAppMainActivity_mainWv.goBack();
			}
		} catch (Exception e) {
			Log.e(TAG, "back action exception.", e);
		}
	}
	/**
	 * Keeps in-page anchor jumps from adding entries. Example: with top "h/p", a finished "h/p#s2"
	 * has the same base, so the top becomes "h/p#s2".
	 */
	private void labelJumpCheck(String _url) {
		String[] splUrl = _url.split("#");
		if (splUrl.length > 1 && urlHist.size() > 0) {
			if (urlHist.get(urlHist.size() - 1).split("#")[0].equals(splUrl[0])) {
				urlHist.set(urlHist.size() - 1, _url);
			}
		}
	}

	/**
	 * Passes the URL, file name, extension, title and current user agent to ImageDownloadService,
	 * then confirms the start with a toast. The name and extension may be null.
	 */
	private  void getImageFile2(String _imageUrl, String _imageTitle, String _imageName, String _imageExtension) {
		Intent intent = new Intent(".ImageDownloadService");
		intent.setClass(getApplicationContext(), ImageDownloadService.class);
		intent.putExtra("image_url", _imageUrl);
		intent.putExtra("image_name", _imageName);
		intent.putExtra("image_extension", _imageExtension);
		intent.putExtra("image_title", _imageTitle);
		intent.putExtra("ua", NpfApplication.getUserAgent());

		startService(intent);
		Toast.makeText(getApplicationContext(), this.getString(R.string.download_start), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same as getImageFile2 but sends only the URL, the fixed title "Decomail" and the user agent.
	 */
	private void getImageFile(String _imageUrl) {
		Intent intent = new Intent(".ImageDownloadService");
		intent.setClass(getApplicationContext(), ImageDownloadService.class);
		intent.putExtra("image_url", _imageUrl);
		intent.putExtra("image_title", "Decomail");
		intent.putExtra("ua", NpfApplication.getUserAgent());

		startService(intent);
		Toast.makeText(getApplicationContext(), this.getString(R.string.download_start), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called on each page start. When the URL contains "app_login:", it opens the form once and
	 * then steps back, so the login URL does not stay current. It returns at once while a form is
	 * pending.
	 */
	private void schemeAction2(String _scheme) {
		if (loginShowFlg) {
			return;
		}
		Pattern p = Pattern.compile(".*app_login:.*");
		Matcher m = p.matcher(_scheme);
		if (m.matches()) {
			createLoginForm();
			loginShowFlg = true;
			if(urlHist.size() == 0){
				urlHist.add(WidgettaConstants.HOME_URL);
			}
			String url = urlHist.get(urlHist.size() - 1);
			backAction(url);
		}
	}

	/**
	 * Called for artist-site links. Because of the leading and trailing .*, the markers match
	 * anywhere in the URL: "…app_login:…" opens the form, "…app_logout:…" logs out, and anything
	 * else loads through loadPages.
	 */
	private void schemeAction(String _scheme) {
		Pattern p = Pattern.compile(".*app_login:.*");
		Matcher m = p.matcher(_scheme);
		if (m.matches()) {
			loginShowFlg = true;
			createLoginForm();
		} else {
			Pattern p2 = Pattern.compile(".*app_logout:.*");
			Matcher m2 = p2.matcher(_scheme);
			if (m2.matches()) {
				logout();
			} else {
				loadPages(_scheme);
			}
		}
	}

	/**
	 * On confirmation it saves the app-finished flag; finishAndRemoveTask runs only on API 21 and
	 * up, so older devices only save the flag.
	 */
	public void finishWithConfirm() {
		IxvabexConfirmDialogFragment.showConfirm(this, R.string.dialog_title_finish, R.string.dialog_button_yes,
				R.string.dialog_button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					PreferenceHelper.saveAppFinishedFlag(EmtgAppMainActivity.this, true);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// OS_5.0以上の場合
		                finishAndRemoveTask();
		            }
				}
			}
		});
	}

	/**
	 * Requires setOnLoginListener to have been called first.
	 */
	private void createLoginForm() {
		onLoginlistener.onLogin();
	}

	/**
	 * Clears the stored credentials and the login flag, then reloads home, so no cookie is set on
	 * that request.
	 */
	private void logout() {
		Toast.makeText(this, getString(R.string.logged_out), Toast.LENGTH_SHORT).show();
		edit.putString("sp_key_email", "");
		edit.putString("sp_key_password", "");
		edit.commit();

		NpfApplication.EmtgAppMainActivity_appLoginEnable = false;
		loadPages(WidgettaConstants.HOME_URL);
	}

	/**
	 * If no installed app can handle the URL, startActivity throws, and the user sees a dialog
	 * instead of a crash.
	 */
	private void nomalWeb(String _scheme) {
		try {
			Uri uri = Uri.parse(_scheme);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			showDialogNoAppMatchingScheme();
		}
	}

	public class DataForm {
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	private void showDialogNoAppMatchingScheme() {
		AlertDialog.Builder messageDialog = new AlertDialog.Builder(this);
		messageDialog.setMessage(getString(R.string.no_app_install));
		messageDialog.setPositiveButton("OK", null);
		messageDialog.show();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			fromX = event.getX();
			if(NpfApplication.EmtgAppMainActivity_mainWv.getScrollY() == 0){
				motionDistance = event.getY();
			}
			break;

		case MotionEvent.ACTION_UP:
			toX = event.getX();
			int webViewWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			if(reloadFlg){
				reloadFlg = false;
				NpfApplication.EmtgAppMainActivity_mainWv.reload();
			}
			if((fromX < toX) && (toX - fromX > 200)){
				// Example: a width of 1080 gives an edge of 90, so a swipe from x=60 to x=400 (340
				// px) triggers back when the WebView can go back.
				int edgeX = webViewWidth / 12;
				if ((fromX <= edgeX) && NpfApplication.EmtgAppMainActivity_mainWv.canGoBack() && isFlick()) {
					if(urlHist.size() == 0){
						urlHist.add(WidgettaConstants.HOME_URL);
					}
					String url = urlHist.get(urlHist.size() - 1);
					backAction(url, false);
				}
			}else if((toX < fromX) && (fromX - toX > 200)){
				int edgeX = webViewWidth - (webViewWidth / 12);
				// A forward swipe replays the newest forwardList entry: it is pushed back onto
				// urlHist and loaded directly, so forwardList is not emptied as it would be by
				// loadPages.
				if (fromX >= edgeX && forwardList.size() > 0 && isFlick()) {
					String url = forwardList.get(forwardList.size() - 1);
					urlHist.add(url);
					forwardList.remove(forwardList.size() - 1);
					NpfApplication.EmtgAppMainActivity_mainWv.loadUrl(url);
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			int reloadDistanceY = 300;
			if (NpfApplication.EmtgAppMainActivity_mainWv.getScrollY() == 0 && event.getY() > (motionDistance + reloadDistanceY) && isFlick()) {
				if (!goneLl.isShown()) {
					goneLl.setBackgroundColor(NpfApplication.getColorResource(R.color.webview_pulldown_refresh_background));
					goneLl.setVisibility(View.VISIBLE);
					goneLl.startAnimation(udFromTop);
				}
				reloadFlg = true;
			}
			break;

		default:
			break;
		}
		return false;
	}

	@SuppressLint("JavascriptInterface")
	public void setWebview() {
		NpfApplication.EmtgAppMainActivity_mainWv = (WebView)this.findViewById(R.id.webView);
		NpfApplication.EmtgAppMainActivity_mainWv.setWebViewClient(new WVClient());
		NpfApplication.EmtgAppMainActivity_mainWv.setWebChromeClient(new MyWebChromeClient());
		NpfApplication.EmtgAppMainActivity_mainWv.getSettings().setJavaScriptEnabled(true);
		NpfApplication.EmtgAppMainActivity_mainWv.addJavascriptInterface(new JavaScriptUtil(), "emtgbrowsingutil");
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
			// Plugin support is set only below API 18.
			NpfApplication.EmtgAppMainActivity_mainWv.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		NpfApplication.EmtgAppMainActivity_mainWv.setVerticalScrollbarOverlay(true);
		NpfApplication.EmtgAppMainActivity_mainWv.setHorizontalScrollBarEnabled(false);
		NpfApplication.EmtgAppMainActivity_mainWv.setOnTouchListener(this);

		NpfApplication.EmtgAppMainActivity_mainWv.getSettings().setAppCacheEnabled(true);
		// 1024 * 1024 * 8 = 8,388,608 bytes (8 MiB).
		NpfApplication.EmtgAppMainActivity_mainWv.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		NpfApplication.EmtgAppMainActivity_mainWv.getSettings().setAppCachePath("/data/data/"+ this.getPackageName() +"/cache");
		NpfApplication.EmtgAppMainActivity_mainWv.getSettings().setDatabaseEnabled(true);
		NpfApplication.EmtgAppMainActivity_mainWv.getSettings().setDatabasePath("/data/data/" + this.getPackageName() +"/database");
		NpfApplication.EmtgAppMainActivity_mainWv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		NpfApplication.EmtgAppMainActivity_mainWv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		NpfApplication.EmtgAppMainActivity_mainWv.getSettings().setSupportMultipleWindows(false);
		// 長押しで動作を禁止する
		NpfApplication.EmtgAppMainActivity_mainWv.setOnLongClickListener(new View.OnLongClickListener(){
			// Returning true marks the long press as handled, so the WebView's own long-press
			// behaviour does not run.
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		NpfApplication.EmtgAppMainActivity_mainWv.setBackgroundColor(Color.TRANSPARENT);
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
	}

	/**
	 * For a non-MAIN launch with splashFlg false, the start flow runs directly. Otherwise
	 * WidgettaSplashActivity starts for a result, carrying the push id (default 0), and its return
	 * resumes the flow under REQ_CD_SPLASH.
	 */
	private void showSplash() {
		if (!Intent.ACTION_MAIN.equals(getIntent().getAction()) && !splashFlg) {
			createInitDialog(this, widgetUrl);
		} else {
			//MAINアクション以外で開始した場合にはスプラッシュ出さない
			splashFlg = true;
			Intent intent2 = new Intent(this, WidgettaSplashActivity.class);
			if(getIntent() != null && getIntent().getExtras() != null){
				int pushId = getIntent().getIntExtra(this.getString(R.string.boot_push_id), 0);
				intent2.putExtra(this.getString(R.string.boot_push_id), pushId);
			}
			startActivityForResult(intent2, REQ_CD_SPLASH);
		}
	}

	/**
	 * Reads the saved email and the stored password value (loginOk stores a hash) from the private
	 * "pref" file, and keeps an editor for later writes.
	 */
	private void getPreferences() {
		pref = getSharedPreferences("pref", MODE_PRIVATE);
		email = pref.getString("sp_key_email", "");
		passwd = pref.getString("sp_key_password", "");
		edit = pref.edit();
	}

	/**
	 * The banner slides 40 px down into view in 200 ms, and back up with udToTop. The bottom
	 * animations are sized from the menu_header bitmap. Example: display height 1920 and bitmap
	 * height 120 give fromHeight 1800, so toBottom runs 1800→1920 and fromBottom runs 1970→1800,
	 * each over 500 ms.
	 */
	public void               getLayoutInfo(){
		udFromTop = new TranslateAnimation(0,0,-40,0);
		udFromTop.setDuration(200);
		udToTop   = new TranslateAnimation(0,0,0,-40);
		udToTop.setDuration(200);
		goneLl         = (LinearLayout) findViewById(R.id.goneLl);
		prevUpdateDate = (TextView)     findViewById(R.id.prev_update_date);
		prevUpdateDate.setText(WidgettaUtil.getDate());

		dispHeight = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		BitmapFactory.Options op = new BitmapFactory.Options();
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.menu_header, op);

		final int imageHeight = bm.getHeight();
		final int fromHeight = dispHeight - imageHeight;

		toBottom   = new TranslateAnimation(0,0,fromHeight, fromHeight + imageHeight);
		toBottom.setDuration(500);
		fromBottom = new TranslateAnimation(0,0,dispHeight + 50, fromHeight);
		fromBottom.setDuration(500);

		blackLay = (LinearLayout) findViewById(R.id.black_lay);
		// Error overlay starts hidden; onPageFinished shows it after a failed load.
		blackLay.setVisibility(View.GONE);
	}

	/**
	 * If the lookup fails, version keeps its initial "" and pInfo stays null.
	 */
	public void getPackageInfo(){
		//現在のversionNameを取得
		try {
			pInfo   = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
		Log.v(TAG, "onPause()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NpfApplication.EmtgAppMainActivity_mainWv.getSettings().setUserAgentString(null);
		NpfApplication.EmtgAppMainActivity_mainWv.destroy();
	}

	/**
	 * Registers the device token with ApiPush only when no registration id is saved yet, and saves
	 * the id only if the registration succeeds.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NpfApplication.getUserAgent();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String regId = Utility.getDeviceToken(getApplicationContext());
			Log.v(TAG, "Already registered");
			String registrationId = Utility.getRegistrationId(getApplicationContext());
			if ((registrationId == null || "".equals(registrationId))
					&& ApiPush.regist(getApplicationContext(), regId)) {
				// Application から regid を呼び出すための保存
				Utility.saveRegistrationId(getApplicationContext(), regId);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
				super.onPostExecute(result);
			}catch(Exception e){
				Log.e(TAG, "error." ,e);
			}
		}
	}

	/**
	 * Its only work is to set result to "" on the background thread; result is volatile so other
	 * threads see that write.
	 */
	public class ResumeAsyncTask extends AsyncTask<Void, Void, Void> {
		Context      context;
		public volatile String result = null;

		public ResumeAsyncTask(Context _context) {
			context = _context;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = "";
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {
		}
	}

	/**
	 * Leaves JavaScript alerts to the default WebChromeClient handling.
	 */
	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
			return super.onJsAlert(webView, url, message, result);
		}
	}

	private class WVClient extends WebViewClient {
		/**
		 * One progress dialog, created on the first page start and reused for every later load.
		 */
		private CustomProgressDialog dialog;

		@Override
		public void onLoadResource(WebView view, String url){
			WebSettings sets = view.getSettings();
			sets.setAppCacheEnabled(true);
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			String userName = NpfApplication.getStringResource(R.string.webview_basic_auth_id);
			String password = NpfApplication.getStringResource(R.string.webview_basic_auth_pass);
			if(userName.equals("") && password.equals("")) {
				handler.cancel();
			} else {
				handler.proceed(userName, password);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // A finished Facebook login returns to the page at the top of urlHist.
		    if (WidgettaUtil.checkFacebookLoginFinish(getApplicationContext(), url)) {
		    	view.loadUrl(urlHist.get(urlHist.size() - 1));
		    	return true;
		    } else if (WidgettaUtil.checkNoHistory(getApplicationContext(), url)) {
		    	view.loadUrl(url);
		    	return true;
		    }
			else if(url.split("download.php").length > 1){
				getImageFile2(url, "Decomail", null, null);
				return true;
			}
			// Example: "…downloadContents[img/wall/a1.png]" gives an image path of
			// "img/wall/a1.png", a name of "a1.png" and an extension of "png". The download URL is
			// the wallpaper_image_dl_url resource followed by the path. A name with no dot keeps
			// the extension "jpeg".
			if(url.split("downloadContents").length > 1){
				String[] splA = url.split("downloadContents");
				String[] splB = splA[1].split("\\[");
				if(splB.length > 1){
					String[] splC = splB[1].split("\\]");
					if(splC.length >= 1){
						String imageUrl    = splC[0];
						String imageName   = "";
						String imageExtension = "jpeg";
						String[] splD = splC[0].split("\\/");
						if(splD.length > 0){
							imageName = splD[splD.length - 1];
							String[] splE = splD[splD.length - 1].split("\\.");
							if(splE.length > 1){
								imageExtension = splE[splE.length - 1];
							}
						}
						String newUrl = NpfApplication.getStringResource(R.string.wallpaper_image_dl_url) + imageUrl;
						getImageFile2(newUrl, "Download Image",imageName, imageExtension);
						return true;
					}
				}
			}
			// Exterior pages of the artist site open externally. A link to the entry just below
			// the top of urlHist counts as back: with urlHist [A, B], tapping A pops B and calls
			// goBack. Any other link is pushed unless it equals the top, then dispatched by
			// schemeAction.
			if (WidgettaUtil.checkEmtgArtistSite(EmtgAppMainActivity.this, url)) {
				if (WidgettaUtil.checkEmtgExteriorSite(EmtgAppMainActivity.this, url)) {
					nomalWeb(url);
				} else {
					if(urlHist.size() > 1 && url.equals(urlHist.get(urlHist.size() - 2))){
						backAction(urlHist.get(urlHist.size() - 1));
					}else{
						if(urlHist.size() > 0 && !url.equals(urlHist.get(urlHist.size() - 1))){
							urlHist.add(url);
						}
						schemeAction(url);
					}
				}
			} else {
				nomalWeb(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    if (WidgettaUtil.checkFacebookLoginFinish(getApplicationContext(), url)) {
		    	view.loadUrl(urlHist.get(urlHist.size() - 1));
		    } else {
		    	try{
		    		NpfApplication.EmtgAppMainActivity_mainWv.setVisibility(View.VISIBLE);
		    		schemeAction2(url);
		    	 	goneLl.startAnimation(udToTop);
		    		goneLl.setVisibility(View.GONE);
		    	}catch(Exception e){
		    		 Log.e(TAG, "exception.", e);
		    	}
		    }
		    if (dialog == null) {
				dialog = new CustomProgressDialog(EmtgAppMainActivity.this);
			}
			dialog.show();

			final Handler handler = new Handler();
			final Runnable runnable = new Runnable() {
				public void run() {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			};
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					handler.removeCallbacks(runnable);
				}
			});
			handler.postDelayed(runnable, 500L);
			WebSettings sets = view.getSettings();
			sets.setAppCacheEnabled(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url){
			try{
				labelJumpCheck(url);
				if(ioErrorFlg){
					blackLay.setVisibility(View.VISIBLE);
					urlHist.remove(urlHist.size() - 1);
				}else{
					blackLay.setVisibility(View.GONE);
					ioErrorFlg = false;
				}
			}catch(Exception e){
				Log.e(TAG, "onPageFinished excetion.", e);
			}
			ioErrorFlg = false;
			if(clearHistoryFlg){
				view.clearHistory();
				clearHistoryFlg = false;
			}
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			ioErrorFlg = true;
			dlg = new AlertDialog.Builder(EmtgAppMainActivity.this);
			dlg.setTitle(EmtgAppMainActivity.this
					.getString(R.string.error_dialog_title));
			dlg.setMessage(EmtgAppMainActivity.this
					.getString(R.string.error_dialog_message));
			dlg.setPositiveButton(
					EmtgAppMainActivity.this
							.getString(R.string.error_dialog_positive_button),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dlg.show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

	/**
	 * Installs the handler as the default for every thread in the process.
	 */
	public void catchException() {
		try {
			Thread.setDefaultUncaughtExceptionHandler(new EMTGUncaughtExceptionHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Schedules SplashActivity through AlarmManager 1.5 s ahead in wall-clock time, then ends the
	 * process with exit code 2, so a crash leads to a relaunch. A new Intent has flags 0, so the
	 * PendingIntent is created with no flags.
	 */
	public class EMTGUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			Intent mStartActivity = new Intent(EmtgAppMainActivity.this, SplashActivity.class);
			int mPendingIntentId = 0;
			PendingIntent mPendingIntent = PendingIntent.getActivity(EmtgAppMainActivity.this, mPendingIntentId, mStartActivity, mStartActivity.getFlags());
			AlarmManager mgr = (AlarmManager)EmtgAppMainActivity.this.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1500 , mPendingIntent);
			System.exit(2);
		}
	}

	/**
	 * Gestures are off only when "_noflick_=1" appears after index 0 of the original URL. Example:
	 * "h/p?_noflick_=1" gives false; a null URL, or no marker, gives true.
	 */
	private boolean isFlick(){
		String url = NpfApplication.EmtgAppMainActivity_mainWv.getOriginalUrl();
		int isFlickFlag = (url == null) ? -1 : url.indexOf("_noflick_=1");
		return (isFlickFlag > 0) ? false : true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		CookieSyncManager csm = CookieSyncManager.getInstance();
		csm.startSync();

		ResumeAsyncTask task = new ResumeAsyncTask(this);
		task.execute();

		emtgHelper = new EmtgHelper(this.getApplicationContext());
		String host = this.getString(R.string.emtg_api_domain_http) + "/api/stamp_ticket_delay_for_app/" + this.getString(R.string.ProjectCode);
		emtgHelper.setValueProjectCode(this.getString(R.string.ProjectCode));
		emtgHelper.stampTicketsDelay(host);

		if (!Utility.getNewInstall(this.getApplicationContext())) {
			AsyncHttpRequest request = new AsyncHttpRequest(this);
			request.execute();
		}

	}

	/**
	 * Runs the version check in the background; any result other than "0" goes to
	 * createVersionDialog.
	 */
	public class AsyncHttpRequest extends AsyncTask<Void, Void, String> {
		private Activity mainActivity;

		public AsyncHttpRequest(Activity activity) {
			mainActivity = activity;
		}

		@Override
		protected String doInBackground(Void... params) {
			return AuthUtil.versionCheck(EmtgAppMainActivity.this, NpfApplication.getUserAgent());
		}

		@Override
		protected void onPostExecute(String result) {
			if (!"0".equals(result)) {
				createVersionDialog(result);
			}
		}
	}

	/**
	 * Implemented by the host that shows the login form when a page asks for it.
	 */
	public interface OnLoginListener {
		public void onLogin();
	}

	/**
	 * Created in onCreate; the login check reads its UID and AID.
	 */
	public AuthUtil mAuthUtil;
}
