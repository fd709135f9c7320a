/*
 * Settings screen for a home-screen widget of one of two sizes, chosen by the widget_size_no
 * intent extra. The user picks a background frame from a horizontal strip and an update interval
 * from five toggle images, then saves both to the default shared preferences. onCreate reads the
 * current frame and interval, shows a spinner and starts frameGetTask. That task's worker step
 * builds the parallel imageName and imageBitmap lists from built-in drawables and downloaded
 * files, and its main-thread step turns them into tappable thumbnails. onScrollChanged, the
 * strip's touch listener and autoScroll share three flags to snap the strip to 130-pixel steps
 * once movement settles, and rightHandler and leftHandler animate that snap.
 */
package jp.zenvilio.members.classesArtist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;

/**
 * Implements SettingsScrollViewListener so the custom scroll view can report each offset change to
 * onScrollChanged below.
 */
public class Settings extends Activity implements SettingsScrollViewListener{

	/**
	 * プログレスダイアログ
	 */
	private ProgressDialog progressDialog;

	/**
	 * 更新間隔
	 */
	private static final long INTERVALS[] = {
		60L*60L*1000L, 60L*60L*1000L*3L, 60L*60L*1000L*6L, 60L*60L*1000L*12L, 60L*60L*1000L*24L,
	};

	/**
	 * 背景画像オプション
	 */
	private BitmapFactory.Options optionBack;

	/**
	 * フレーム選択のスクロールビューとレイアウト
	 */
	private SettingsCustomScrollView frameScroll;
	/**
	 * Row inside frameScroll that receives one inflated settings_frame view per image in
	 * onPostExecute.
	 */
	private LinearLayout line;

	/**
	 * 開始時の選択フレーム
	 */
	private String frameBegin = "";

	/**
	 * 選択フレーム
	 */
	private String frameSelect = "";

	/**
	 * スクロールビュー判定用フラグ
	 */
	private boolean tabTouchFlag = false;
	/**
	 * Set while a snap is being started or run, so the scroll events it causes do not schedule
	 * another settle check; cleared on each new ACTION_DOWN.
	 */
	private boolean tabAutoScrollFlag = false;
	/**
	 * Set by the delayed settle check when the strip stopped moving while a finger was still down,
	 * so the next ACTION_UP starts the snap instead.
	 */
	private boolean tabTouchAndScrollFlag = false;

	/**
	 * 表示用テキスト
	 */
	private ImageView oneHourText;
	/**
	 * These five views show the 1h, 3h, 6h, 12h and 24h choices, in
	 * INTERVALS order.
	 */
	private ImageView threeHourText;
	private ImageView sixHourText;
	private ImageView twelveHourText;
	private ImageView twentyFourHourText;

	/**
	 * アップデート
	 */
	private ImageView settingUpdate;

	/**
	 * 保存
	 */
	private ImageView settingSave;

	/**
	 * ArrayList
	 */
	private final List<String> imageName = new ArrayList<String>();
	/**
	 * Parallel to imageName: entry i is the bitmap for name i, and both are appended together so a
	 * thumbnail id of 1000+i maps back to its name.
	 */
	private final List<Bitmap> imageBitmap = new ArrayList<Bitmap>();
	private List<FrameLayout> viewList = new ArrayList<FrameLayout>();
	/**
	 * Every frame thumbnail, used to clear all highlights before marking the touched one.
	 */
	private List<ImageView> imageList = new ArrayList<ImageView>();

	/**
	 * 選択更新頻度
	 */
	private int intervalBegin = 2;
	/**
	 * Index into INTERVALS of the current choice; intervalBegin keeps the stored value so save can
	 * tell whether it changed.
	 */
	private int intervalSelect = 0;

	/**
	 * ウィジェットの種類
	 */
	private int widgetSizeNo = 1;

	/**
	 * 更新間隔指定中のタッチ
	 */
    View.OnTouchListener intervalTouchListener = new View.OnTouchListener() {
    	// Returning true for every action consumes ACTION_DOWN, which Android requires before the
    	// same view receives the later ACTION_UP where the choice is made.
    	public boolean onTouch(View v, MotionEvent event) {
        	switch (event.getAction()) {
        	case MotionEvent.ACTION_DOWN:
        		break;
        	case MotionEvent.ACTION_UP:
    			// Each of the five checks turns the touched view on and the other four off, so
    			// exactly one shows on; the index set follows INTERVALS order, e.g. the view with
    			// id hour_text gives 2, six hours.
    			if (v.getId()== R.id.fifteen_text) {
    				oneHourText.setImageResource(R.drawable.setting_1h_on);
    				intervalSelect = 0;
    			} else {
    				oneHourText.setImageResource(R.drawable.setting_1h_off);
    			}

    			if (v.getId()== R.id.thirty_text) {
    				threeHourText.setImageResource(R.drawable.setting_3h_on);
    				intervalSelect = 1;
    			} else {
    				threeHourText.setImageResource(R.drawable.setting_3h_off);
    			}

    			if (v.getId()== R.id.hour_text) {
    				sixHourText.setImageResource(R.drawable.setting_6h_on);
    				intervalSelect = 2;
    			} else {
    				sixHourText.setImageResource(R.drawable.setting_6h_off);
    			}

    			if (v.getId()== R.id.three_hour_text) {
    				twelveHourText.setImageResource(R.drawable.setting_12h_on);
    				intervalSelect = 3;
    			} else {
    				twelveHourText.setImageResource(R.drawable.setting_12h_off);
    			}

    			if (v.getId()== R.id.six_hour_text) {
    				twentyFourHourText.setImageResource(R.drawable.setting_24h_on);
    				intervalSelect = 4;
    			} else {
    				twentyFourHourText.setImageResource(R.drawable.setting_24h_off);
    			}
        		break;
        	}
        	return true;
        }
    };

	/**
	 * nowX is the step position of the snap animation and to is its target; beforeX is the
	 * previous target, which autoScroll compares with the new offset to pick a direction.
	 */
	private int nowX=0;
	private int to=0;
	private int beforeX=0;
	/**
	 * Milliseconds between animation steps of the snap handlers.
	 */
	private final int REPEAT_INTERVAL=3;
	private final int MESSAGE_WHAT =100;

	/**
	 * 右スライド
	 */
	private Handler rightHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Moves 40 pixels per message until within 40 of the target, then scrolls to the
			// target itself; e.g. nowX 300 and to 390 step to 340, then 380, then finish at 390.
			if (to > nowX+40){
				nowX += 40;
				frameScroll.smoothScrollTo(nowX, 0);
				rightHandler.sendMessageDelayed(obtainMessage(), REPEAT_INTERVAL);
			} else {
				frameScroll.smoothScrollTo(to, 0);
			}
		}
	};

	/**
	 * 左スライド
	 */
	private Handler leftHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Mirror of rightHandler for leftward snaps: e.g. nowX 390 and to 260 step to 350,
			// 310, 270, then finish at 260.
			if (to < nowX - 40){
				nowX -= 40;
				frameScroll.smoothScrollTo(nowX, 0);
				leftHandler.sendMessageDelayed(obtainMessage(), REPEAT_INTERVAL);
			} else {
				frameScroll.smoothScrollTo(to, 0);
			}
		}
	};


	/**
	 * アクティビティ起動時
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);


		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);

		// 1 selects the full-size widget and 2 the small one; any other value loads no frames,
		// saves no frame and starts no service below.
		widgetSizeNo = getIntent().getIntExtra(getString(R.string.widget_size_no), 1);

		// 共有プロパティ
		NpfApplication.Settings_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// 背景用画像オプション
		optionBack = new BitmapFactory.Options();
		// Decoding options shared by every thumbnail: no density scaling, full ARGB colour, and an
		// inSampleSize above 1 so the decoder returns a subsampled, smaller bitmap.
		optionBack.inScaled = false;
		optionBack.inPreferredConfig = Bitmap.Config.ARGB_8888;
		optionBack.inPurgeable = false;
		optionBack.inInputShareable = false;
		optionBack.inDither = true;
		optionBack.inSampleSize = 3;


		// プログレスバー表示
		progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage(getString(R.string.retrieving_image_data));
	    progressDialog.setIndeterminate(false);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    // Stays up until onPostExecute adds the first thumbnail, or until onUserLeaveHint
	    // dismisses it.
	    progressDialog.show();

	    // 共有プロパティから選択中の背景を取得
	    if(widgetSizeNo == 1){
	    	// The stored frame name, e.g. the default " frame1" with its leading space, must equal
	    	// an imageName entry exactly for that thumbnail to start highlighted.
	    	frameBegin = NpfApplication.Settings_sharedPreferences.getString(getString(R.string.widgetframe_key), " frame1");
	    } else if(widgetSizeNo == 2) {
	    	frameBegin = NpfApplication.Settings_sharedPreferences.getString(getString(R.string.widgetframe_key_small), " frame1_small");
	    }
	    frameSelect = frameBegin;

	    // 共有プロパティから更新頻度を取得
	    intervalBegin = Integer.valueOf(NpfApplication.Settings_sharedPreferences.getString(getString(R.string.frequency_key), "2"));
	    // The frequency is stored as a string holding an INTERVALS index, default "2" for six
	    // hours.
	    intervalSelect = intervalBegin;

	    // ライン
	    line = (LinearLayout)this.findViewById(R.id.line);

	    // 背景スクロール
		frameScroll = (SettingsCustomScrollView)findViewById(R.id.widget_frame_Scroll);
		// Tracks whether a finger is down on the strip; returning false leaves the scrolling
		// itself to HorizontalScrollView.
		frameScroll.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					tabTouchFlag = true;
					tabAutoScrollFlag = false;
					break;
				case MotionEvent.ACTION_UP:
					tabTouchFlag = false;
					// A scroll that settled while the finger was still down is snapped here on
					// release, since the delayed check in onScrollChanged only flagged it.
					if (tabTouchAndScrollFlag && !tabAutoScrollFlag){
						tabAutoScrollFlag = true;
						autoScroll(frameScroll.getScrollX());
					}
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				}
				return false;
			}
		});
		// Routes each scroll offset change to onScrollChanged below.
		frameScroll.setScrollViewListener(this);



		// 背景画像
		new frameGetTask().execute();



		// 更新間隔用のテキスト
		oneHourText = (ImageView)findViewById(R.id.fifteen_text);
		// The same listener serves all five interval views and tells them apart by id.
		oneHourText.setOnTouchListener(intervalTouchListener);

		threeHourText = (ImageView)findViewById(R.id.thirty_text);
		threeHourText.setOnTouchListener(intervalTouchListener);

		sixHourText = (ImageView)findViewById(R.id.hour_text);
		sixHourText.setOnTouchListener(intervalTouchListener);

		twelveHourText = (ImageView)findViewById(R.id.three_hour_text);
		twelveHourText.setOnTouchListener(intervalTouchListener);

		twentyFourHourText = (ImageView)findViewById(R.id.six_hour_text);
		twentyFourHourText.setOnTouchListener(intervalTouchListener);

		// 更新間隔の開始時表記
		switch (intervalBegin){
        // Only the starting choice is switched on here; an index outside 0 to 4 leaves all five
        // off.
        case 0:
        	oneHourText.setImageResource(R.drawable.setting_1h_on);
        	break;
        case 1:
        	threeHourText.setImageResource(R.drawable.setting_3h_on);
        	break;
        case 2:
        	sixHourText.setImageResource(R.drawable.setting_6h_on);
        	break;
        case 3:
        	twelveHourText.setImageResource(R.drawable.setting_12h_on);
        	break;
        case 4:
        	twentyFourHourText.setImageResource(R.drawable.setting_24h_on);
        	break;
        }

	    // アップデート
		settingUpdate = (ImageView)findViewById(R.id.setting_update);
		settingUpdate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				updateNow();
			}
		});

	    // 保存
		settingSave = (ImageView)findViewById(R.id.setting_save);
		settingSave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				save();
			}
		});

	}


	/************************************************************************
	 * 背景画像バイナリ取得
	 ************************************************************************/
	public boolean getFrameArray(){

		// リソースへの参照
		Resources resources = this.getResources();
		// getFrameArray runs on frameGetTask's worker thread: it decodes each built-in frame whose
		// enable string is "1", runs the background download, then decodes every file the database
		// lists, appending names and bitmaps in that order.
		Bitmap bitmap;
		List<Map<String,String>> contetsList = new ArrayList<Map<String,String>>();

		if(widgetSizeNo == 1) {
			// デフォルト背景
			if( NpfApplication.getStringResource(R.string.frame1_enable).equals("1") ){
				bitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_a, optionBack);
				imageName.add(" frame1");
				imageBitmap.add(bitmap);
			}
			if( NpfApplication.getStringResource(R.string.frame2_enable).equals("1") ){
				bitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_b, optionBack);
				imageName.add(" frame2");
				imageBitmap.add(bitmap);
			}
			if( NpfApplication.getStringResource(R.string.frame3_enable).equals("1") ){
				bitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_c, optionBack);
				imageName.add(" frame3");
				imageBitmap.add(bitmap);
			}
			// ダウンロード
			// この時点ではダウンロードだけ行い、バナーは表示しない
			DownloadBackground downloadBackground = new DownloadBackground(this);
			downloadBackground.downloadContents();
			// 増えたバナーを取得
			DatabaseGet dataReceive = new DatabaseGet(this);
			contetsList = dataReceive.getBackground();
		} else if(widgetSizeNo == 2) {
			if( NpfApplication.getStringResource(R.string.frame1_enable).equals("1") ){
				bitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_a, optionBack);
				// The small widget reuses the same drawables under names ending in _small, so the
				// small-frame key matches these entries.
				imageName.add(" frame1_small");
				imageBitmap.add(bitmap);
			}
			if( NpfApplication.getStringResource(R.string.frame2_enable).equals("1") ){
				bitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_b, optionBack);
				imageName.add(" frame2_small");
				imageBitmap.add(bitmap);
			}
			if( NpfApplication.getStringResource(R.string.frame3_enable).equals("1") ){
				bitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_c, optionBack);
				imageName.add(" frame3_small");
				imageBitmap.add(bitmap);
			}
			// ダウンロード
			// この時点ではダウンロードだけ行い、バナーは表示しない
			DownloadBackground downloadBackground = new DownloadBackground(this);
			downloadBackground.downloadContents();
			// 増えたバナーを取得
			DatabaseGet dataReceive = new DatabaseGet(this);
			contetsList = dataReceive.getBackground();
		}

		// バナーのインスタンス作成
		for(int i =0; i<contetsList.size(); i++){

			// Each map holds the stored file name under the background_img key, and the file is
			// opened from the app's private files by that name.
			String backgroundImgName = contetsList.get(i).get(getString(R.string.background_img));

			FileInputStream fis;
			try {
				// A file that cannot be opened or read is skipped with only a stack trace, keeping
				// imageName and imageBitmap the same length.
				fis = openFileInput(backgroundImgName);
				bitmap = BitmapFactory.decodeStream(fis,null,optionBack);
				fis.close();

				imageName.add(backgroundImgName);
				imageBitmap.add(bitmap);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Returns true on every path, so onPostExecute always draws.
		return true;
	}

	/**
	 * スクロール時の移動量算出
	 */
	@Override
	public void onScrollChanged(SettingsCustomScrollView scrollView, int x, int y, int oldX, int oldY) {

		// Cleared on every offset change; only the delayed check below sets it again.
		tabTouchAndScrollFlag = false;

		if (!tabAutoScrollFlag){
			// Each scroll event outside a snap records the offset and, 50 ms later, compares it
			// with the current one; a change under 20 pixels either way counts as settled.
			final int final_x = frameScroll.getScrollX();
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					int offset = final_x - frameScroll.getScrollX();

					if ((-20 < offset) && (offset < 20)){
						// With the finger up the snap starts now; with it still down, ACTION_UP
						// starts it via tabTouchAndScrollFlag. tabAutoScrollFlag is checked again
						// because several checks from earlier events may be pending.
						if (!tabTouchFlag) {
							if (!tabAutoScrollFlag){
								tabAutoScrollFlag = true;
								frameScroll.smoothScrollTo(frameScroll.getScrollX(), 0);
								autoScroll(frameScroll.getScrollX());
							}
						} else {
							tabTouchAndScrollFlag = true;
						}
					}
				}
			}, 50);
		}
	}

	/**
	 * スクロール開始時
	 */
	public void autoScroll(int xx){

		// Picks the nearest 130-pixel step in the direction of travel and animates to it.
		// Direction compares xx with the previous target beforeX, and the loop splits a positive
		// xx into whole steps tabNo and a remainder from 1 to 130.
		String direction = "";
		to=0;

		if (beforeX <= xx){
			direction="right";
		} else {
			direction="left";
		}
		int tabNo = 0;
		while (xx-130 > 0){
			xx-=130;
			tabNo+=1;
		}

		// Moving right, a remainder over 20 snaps forward one step; moving left, only a remainder
		// over 110 does. E.g. xx 300 going right gives tabNo 2 and remainder 40, so to = 130 +
		// 2*130 = 390.
		if(direction.equals("right")){
			if(xx>20){
				to=130;
			}else{
				to=0;
			}
		}else if(direction.equals("left")){
			if(xx>110){
				to=130;
			}else{
				to=0;
			}
		}

		nowX = frameScroll.getScrollX();
		to += tabNo*130;

		// Only this first message is sent from here; the handler for the direction then re-posts
		// itself until the target is reached.
		Message message = new Message();
		message.what = MESSAGE_WHAT;

		if(direction.equals("right")){
			rightHandler.sendMessageDelayed(message, REPEAT_INTERVAL);
		} else if(direction.equals("left")) {
			leftHandler.sendMessageDelayed(message, REPEAT_INTERVAL);
		}

		// Remembered so the next snap's direction is judged against this target.
		beforeX = to;
	 }

	/**
	 * 戻るボタンでの終了
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		 switch (event.getKeyCode()) {
		 case KeyEvent.KEYCODE_BACK:
			 finish();
			 moveTaskToBack(true);
			 if(widgetSizeNo == 1){
				 startService(new Intent(this, WidgetService.class));
			 } else if(widgetSizeNo == 2) {
				 startService(new Intent(this, WidgetServiceSmall.class));
			 }
			 break;
		 default:
			 return super.onKeyDown(keyCode, event);
		 }
			 return super.onKeyDown(keyCode, event);
	}

	/**
	 * ホームボタンでの終了
	 */
	@Override
	public void onUserLeaveHint() {

		// プログレスダイアログ
		if (progressDialog != null && progressDialog.isShowing()){
			// Dismissed before finishing so the spinner does not outlive the activity.
			progressDialog.dismiss();
		}

		// アプリ終了
		finish();
		// Leaving this way restarts the widget service for this size, as back and save do, but
		// without moving the task to the back.
		if(widgetSizeNo == 1){
			startService(new Intent(this, WidgetService.class));
		} else if(widgetSizeNo == 2) {
			startService(new Intent(this, WidgetServiceSmall.class));
		}
	}

	/**
	 * 今すぐアップデート
	 */
	public void updateNow(){
		// Asks for confirmation; only Yes calls Utility.scheduleMain and scheduleNews with true
		// for the service of this widget size, and the No listener is empty, so the dialog just
		// closes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirm_update));
		builder.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Toast.makeText(Settings.this, R.string.start_update, Toast.LENGTH_LONG).show();
				if (widgetSizeNo == 1){
					Utility.scheduleMain(getApplicationContext(), WidgetService.class, true);
					Utility.scheduleNews(getApplicationContext(), WidgetService.class, true);
				} else if (widgetSizeNo == 2){
					Utility.scheduleMain(getApplicationContext(), WidgetServiceSmall.class, true);
					Utility.scheduleNews(getApplicationContext(), WidgetServiceSmall.class, true);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.dialog_button_no), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * 共有プロパティに保存
	 */
	public void save(){

		// 共有プロパティ(編集)
		SharedPreferences.Editor editor = NpfApplication.Settings_sharedPreferences.edit();

		// フレーム
		if (widgetSizeNo == 1){
			// Stores the frame name exactly as it appears in imageName, under the key for this
			// widget size.
			editor.putString(getString(R.string.widgetframe_key), String.valueOf(frameSelect));
		} else if (widgetSizeNo == 2){
			editor.putString(getString(R.string.widgetframe_key_small), String.valueOf(frameSelect));
		}

		// 更新頻度
		editor.putString(getString(R.string.frequency_key), String.valueOf(intervalSelect));

		// バックグランドアップデート
		editor.putBoolean(getString(R.string.widget_update_back), true);
		// Both update-back flags are set whichever widget size is being edited.
		editor.putBoolean(getString(R.string.widget_update_back_small), true);

		// 保存
		editor.commit();

		// 今回と保存情報が異なるようなら…
		if (intervalBegin != intervalSelect){
			// タイマー
			Utility.scheduleMain(this.getApplicationContext(), Settings.class, true);
		}

		Toast.makeText(this, getString(R.string.data_save), Toast.LENGTH_LONG).show();

		// アプリ終了
		finish();
		moveTaskToBack(true);
		if(widgetSizeNo == 1){
			startService(new Intent(this, WidgetService.class));
		} else if(widgetSizeNo == 2){
			startService(new Intent(this, WidgetServiceSmall.class));
		}
	}

	/**
	 * アップデート時間のGetter(起動)
	 * @return アップデート間隔
	 */
	public static final long getUpdateInterval(Context con){
		// 共有プロパティ取得
		NpfApplication.Settings_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
		// Reads the stored index: e.g. "3" gives INTERVALS[3] = 12 * 3,600,000 = 43,200,000 ms,
		// and a non-numeric value falls back to one hour. It also reassigns
		// NpfApplication.Settings_sharedPreferences from the given context.
		Long ansLong;
		try{
			int ans = Integer.valueOf( NpfApplication.Settings_sharedPreferences.getString(con.getString(R.string.frequency_key), "2"));
			ansLong = INTERVALS[ans];
		}catch(NumberFormatException e){
			ansLong = 60L*60L*1000L;
		}
		return ansLong;
	}


	//*********************************************************************************
    //	バックグランドで更新、スレッド起動
    //*********************************************************************************
    private class frameGetTask extends AsyncTask<String, Integer, Integer>{

    	/**
    	 * バックグランドで処理実行
    	 */
		@Override
		protected synchronized Integer doInBackground(String... params) {
			// getFrameArray fills the shared lists off the main thread, and onPostExecute reads
			// them only after this returns.
			boolean isSuccess = getFrameArray();
			if(isSuccess){
				return 1;
			} else {
				return 0;
			}
		}

		/**
		 * doInBackgroundの戻り値を使って、メインスレッドで処理
		 * イメージの配列を吐き出す
		 */
		@Override
		protected void onPostExecute(Integer result){
			// うまくいってるようだったら
			if (result == 1){
				// 各フレームを描画
				for (int i = 0; i<imageBitmap.size(); i++){

					// Inflates one settings_frame per bitmap in list order; the one whose name
					// equals the stored frame starts with a translucent white background.
					View inView = getLayoutInflater().inflate(R.layout.settings_frame, null);
					FrameLayout frameLayout = (FrameLayout)inView.findViewById(R.id.imageline);
					final ImageView image = (ImageView)inView.findViewById(R.id.imageview);
					if (imageName.get(i).equals(frameBegin)) {
						image.setBackgroundColor(Color.argb(150, 255, 255, 255));
					}
					// The id 1000+i lets the touch listener find this image's name in imageName.
					image.setId(1000+i);

					image.setImageBitmap(imageBitmap.get(i));
					image.setOnTouchListener(new View.OnTouchListener(){

						public boolean onTouch(View v, MotionEvent event) {
							switch(event.getAction()){
							case MotionEvent.ACTION_DOWN:
								tabTouchFlag = true;
								tabAutoScrollFlag = false;
								break;
							case MotionEvent.ACTION_MOVE:
								break;
							case MotionEvent.ACTION_UP:
								tabTouchFlag = false;
								// On release every thumbnail is cleared, this one is highlighted,
								// and its name becomes frameSelect, which save writes.
								for (int i = 0; i<imageList.size(); i++){
									(imageList.get(i)).setBackgroundColor(Color.TRANSPARENT);
								}
								image.setBackgroundColor(Color.argb(150, 255, 255, 255));
								frameSelect = imageName.get(image.getId()-1000);
								break;
							}
							return true;
						}
					});

					line.addView(inView);
					viewList.add(frameLayout);
					imageList.add(image);

					// プログレスバー消費
					if (progressDialog != null && progressDialog.isShowing()){
						// Dismissed inside the loop, so the spinner closes as soon as the first
						// thumbnail is added.
						progressDialog.dismiss();
					}
				}
			}
		}
    }



}
