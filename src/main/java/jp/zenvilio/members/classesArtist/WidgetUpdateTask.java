/*
 * Builds the home-screen widget's RemoteViews and pushes them with
 * AppWidgetManager.updateAppWidget each time run executes. Update flags in shared preferences
 * decide which sections are refreshed: the background, the news line, or the main image with its
 * two footer slots, each showing a countdown or a banner. Data comes from DatabaseGet, and images
 * come from app-private files or drawable resources. Text, bitmaps, the news index and the
 * rotation counter live in fields, so a run that refreshes nothing re-applies what earlier runs
 * loaded. The news navigation methods change the index and flags that the next run reads.
 */
package jp.zenvilio.members.classesArtist;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;

/**
 * Its fields carry state from one run to the next, so cached images and news rotation only build
 * up when the same instance is run repeatedly.
 */
public class WidgetUpdateTask implements Runnable {
	private static final String TAG = WidgetUpdateTask.class.getName();
    
	private Context ctx;
	private AppWidgetManager manager;
	private ComponentName thisWidget;
	private String packageName;
	private int layoutId;
	/**
	 * These three layouts are swapped into news_layout as the news content: next_in on rotation
	 * count 1, next_out on count 11, and prev_in on count 1 after setNewsBottomButton.
	 */
	private int layoutId_news_prev_in;
	private int layoutId_news_next_in;
	private int layoutId_news_next_out;
	private Resources resources;
	private DatabaseGet dbGet;
	/**
	 * These stay null until run refreshes news (getNews) or main content (getContents); run and
	 * the navigation methods null-check them.
	 */
	private List<Map<String, String>> newsList, bannerList;
	private List<Map<String, String>> countdownDetailLeftList, countdownDetailRightList, mainImgList;
	private Map<String,String> countdownLeftMap, countdownRightMap;
	private Intent settingIntent, prevIntent, nextIntent;
	private Bitmap backgroundImg = null;
	private Bitmap batteryBitmap = null;
	/**
	 * -1 means no level has been read yet; the level and icon are only drawn when it lies in
	 * 0..100.
	 */
	private int battery = -1;
	/**
	 * Position in newsList of the item shown; the navigation methods wrap it, and run resets it to
	 * 0 when a smaller list leaves it out of range.
	 */
	private int newsIndexTop = 0;
	/**
	 * The date, title and link of the shown news item are kept here so that runs without a news
	 * refresh can still apply them to the freshly built views.
	 */
	private String date1 = "";
	private String title1 = "Now Loading･･･";
	private String url1 = "";
	/**
	 * These actions tell the prev and next service intents apart; both PendingIntents use request
	 * code 0, and a differing action keeps them from matching as one.
	 */
	private String PREV_BUTTON_ACTION = "PREV_BUTTON_ACTION";
	private String NEXT_BUTTON_ACTION = "NEXT_BUTTON_ACTION";
	private Bitmap newsBottomButton = null;
	/**
	 * False until one run with news has passed since a reset; only when true does reaching count 1
	 * advance the news automatically.
	 */
	private boolean initFlg = false;
	/**
	 * Set by setNewsBottomButton and cleared on the next count-1 run after it has picked the
	 * prev_in layout.
	 */
	private boolean prevPageFlg = false;
	/**
	 * option is used for resource images such as icons and digits, optionBack for backgrounds;
	 * both decode at full size in ARGB_8888.
	 */
	private BitmapFactory.Options option,optionBack;
	
	private Bitmap mainImg = null;
	private Bitmap countdownImgLeft = null;
	private Bitmap countLeftBitmapLeft = null;
	private Bitmap countRightBitmapLeft = null;
	
	private Bitmap countdownImgRight = null;
	private Bitmap countLeftBitmapRight = null;
	private Bitmap countRightBitmapRight = null;
	private int countdownRestNoLeft = 0;	//0:カウントダウン画像表示（数字あり）、1:カウントダウン画像表示（数字なし）、２：当日・それ以降
	private int countdownRestNoRight = 0;
	private String countdownUrlLeft = "";
	private String countdownUrlRight = "";
	private Bitmap bannerLeftImg = null;
	private String bannerLeftUrl = "";
	private Bitmap bannerRightImg = null;
	private String bannerRightUrl = "";
	
	private static final int BUFFER_SIZE = 1024;									//キャッシュから取得する為のバッファ
	/**
	 * Counts runs that had news loaded, from 1 to 11, and then wraps to 0; setNewsTopButton and
	 * setNewsBottomButton reset it.
	 */
	private int autoNewsCount = 0;
	/**
	 * When true, the news title is shrunk to text size 13 in run.
	 */
	private boolean QVGAFlag = false;
	
	/**
	 * Only prepares the helpers, options and intents here; no data is loaded until run sees an
	 * update flag.
	 */
	public WidgetUpdateTask(Context ctx,ComponentName thisWidget, Resources resources) {
		this.ctx = ctx;
		this.manager = AppWidgetManager.getInstance(ctx);
		this.thisWidget = thisWidget;
		this.packageName = thisWidget.getPackageName();
		layoutId			= R.layout.widget_main;
		layoutId_news_prev_in	= R.layout.widget_news_prev_in;
		layoutId_news_next_in	= R.layout.widget_news_next_in;
		layoutId_news_next_out	= R.layout.widget_news_next_out;
		this.resources = resources;
		
		// The size test uses raw pixels of the default display, so a 240x320 screen counts as
		// small because its width is 240.
		Display display = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display.getWidth() <= 240 || display.getHeight() <= 240) {	//QVGA（H240*W240）
			QVGAFlag = true;
		}
		
		autoNewsCount = 0;
		
		option = new BitmapFactory.Options();
		option.inScaled = false;                         	// 画像を縮小表示しないオプション
		option.inPreferredConfig = Bitmap.Config.ARGB_8888;
		option.inPurgeable = false;
		option.inInputShareable = false;
		option.inDither = true;	//粗い補正処理
		
		optionBack = new BitmapFactory.Options();
		optionBack.inScaled = false;                         	// 画像を縮小表示しないオプション
		optionBack.inPreferredConfig = Bitmap.Config.ARGB_8888;
		optionBack.inPurgeable = false;
		optionBack.inInputShareable = false;
		optionBack.inDither = true;	//粗い補正処理
		
		// This assigns a static field on NpfApplication, and every preference read and write in
		// this class goes through it.
		NpfApplication.WidgetUpdateTask_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		dbGet = new DatabaseGet(ctx);
		settingIntent = new Intent(ctx,Settings.class);
		// The settings screen is told it was opened from the widget size numbered 1.
		settingIntent.putExtra(ctx.getString(R.string.widget_size_no), 1);
		prevIntent = new Intent(ctx, WidgetService.class);
		prevIntent.setAction(PREV_BUTTON_ACTION);
		nextIntent = new Intent(ctx, WidgetService.class);
		nextIntent.setAction(NEXT_BUTTON_ACTION);
	}
	
	/**
	 * Refreshes only the sections whose flags are set, rebuilds the whole RemoteViews from the
	 * fields, and pushes it; any exception clears all three update flags and skips the push for
	 * that run.
	 */
	@Override
	public void run() {
		try {
			
			// These are local snapshots; each is cleared in preferences once its section is done,
			// and updateNews can also be forced on by the auto-rotation below.
			boolean updateBack = NpfApplication.WidgetUpdateTask_sharedPreferences.getBoolean(ctx.getString(R.string.widget_update_back), false);
			boolean updateNews = NpfApplication.WidgetUpdateTask_sharedPreferences.getBoolean(ctx.getString(R.string.widget_update_news), false);
			boolean updateMain = NpfApplication.WidgetUpdateTask_sharedPreferences.getBoolean(ctx.getString(R.string.widget_update_main), false);
			
			// A new RemoteViews is built on every run, so every section is re-applied from fields,
			// not only the sections that changed.
			RemoteViews views = new RemoteViews(packageName, layoutId);
			// views1 only reaches the widget when it is added into news_layout, which happens on
			// count 1 and, when moving forward, on count 11; on other runs the text set on it
			// later is not part of views.
			RemoteViews views1 = new RemoteViews(packageName, layoutId_news_next_in);
			
			//ニュースが取得出来ていれば、適時ニュースをさせる
			if(newsList != null && newsList.size() > 0){
				// Worked cycle with initFlg false: count 1 sets initFlg and shows the current
				// item, counts 2 to 11 do nothing else, and 11 wraps to 0. The next count 1 then
				// advances the item and forces a news refresh, so the item changes every 11 runs.
				autoNewsCount++;
				if(!prevPageFlg){
					if(autoNewsCount == 1){						//最初だけ遷移アニメを飛ばせるように
						views.removeAllViews(R.id.news_layout);		//一旦空にして別のレイアウトを突っ込む
						views.addView(R.id.news_layout, views1);	//次のニュースを入れ込む（アニメーション用にRemoteViewが違う）
						
					}else if(autoNewsCount == 11){				//最後だけローテーションが同じになるように上アニメーション
						views1 = new RemoteViews(packageName, layoutId_news_next_out);
						
						views.removeAllViews(R.id.news_layout);
						views.addView(R.id.news_layout, views1);
					}
				}else{											//ダウンボタンが押されていたら下アニメーション
					// Going back only changes the layout on count 1; count 11 uses next_out
					// because prevPageFlg has been cleared by then.
					if(autoNewsCount == 1){
						views1 = new RemoteViews(packageName, layoutId_news_prev_in);
						
						views.removeAllViews(R.id.news_layout);
						views.addView(R.id.news_layout, views1);
						
						prevPageFlg = false;
					}
				}
				
				if(autoNewsCount == 1 && initFlg){
					setNewsBottomButtonAuto();
					updateNews = true;
				}
				else{
					initFlg = true;
				}
				// Wrapping at 11 makes the next run count 1 again, which starts the next rotation.
				if(autoNewsCount >= 11){
					autoNewsCount = 0;
				}
			}
			
			//メインアプリ実行
			Intent intent = new Intent(ctx, EmtgAppMainActivity.class);
			// Each activity PendingIntent uses its own request code (0, 1, 2, 4, 5, 6, 7), because
			// FLAG_UPDATE_CURRENT would otherwise make intents that match overwrite each other's
			// extras.
			intent.putExtra(ctx.getString(R.string.splash_flg) , true);
			views.setOnClickPendingIntent(R.id.logo, PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			//設定
			//設定画面へ遷移（別のIntentで、Activityを起動させる必要がある） 
			views.setOnClickPendingIntent(R.id.setting, PendingIntent.getActivity(ctx, 1, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			//バッテリーアイコン差し替え
			
			Boolean gotBatteryFlg = NpfApplication.WidgetUpdateTask_sharedPreferences.getBoolean(ctx.getString(R.string.battery_change), false);
			
			// The battery icon is decoded again only when the battery_change flag is set;
			// otherwise the level and bitmap from an earlier run are redrawn.
			if(gotBatteryFlg){
				//電池残量セット
				battery = NpfApplication.WidgetUpdateTask_sharedPreferences.getInt(ctx.getString(R.string.battery), -1);
				// The thresholds are not evenly spaced: 85 gives battery090, 19 gives battery020
				// and 10 gives battery000.
				if(battery >= 0){
					
					if(battery >= 91){
						batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery100, option);
					}else if(battery >= 81){
						batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery090, option);
					}else if(battery >= 61){
						batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery080, option);
					}else if(battery >= 41){
						batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery060, option);
					}else if(battery >= 20){
						batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery040, option);
					}else if(battery >= 11){
						batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery020, option);
					}else if(battery >= 0){
						batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery000, option);
					}else{
						batteryBitmap = BitmapFactory.decodeResource(resources, R.drawable.battery000, option);
					}
					
					//バッテリー変更フラグをリセット
					SharedPreferences.Editor editPrefs = NpfApplication.WidgetUpdateTask_sharedPreferences.edit();
					// The flag is cleared only when a level of 0 or more was stored, so a stored
					// -1 leaves it set for later runs.
					editPrefs.putBoolean(ctx.getString(R.string.battery_change), false);
					editPrefs.commit();
				}
			}
			
			
			//ウィジェット背景切替
			if(updateBack){
				// An empty or missing key gives bg_a. The keys " frame1" to " frame3", leading
				// space included, pick bundled images only when the matching enable string is "1";
				// any other key is opened as a file name in app-private storage.
				String key = NpfApplication.WidgetUpdateTask_sharedPreferences.getString(ctx.getString(R.string.widgetframe_key), "");
				if(key != null && key.length() > 0){
					if(key.equals(" frame1") && ctx.getString(R.string.frame1_enable).equals("1")){
						backgroundImg = BitmapFactory.decodeResource(resources, R.drawable.bg_a, optionBack);
						// Fits the image inside 329x217 while keeping its aspect ratio, and only
						// ever shrinks it. For example, 400x200 gives div 1.2158 and a result of
						// 329x164, while 300x200 stays as it is.
						float div = Math.max( backgroundImg.getWidth()  / 329.0f, backgroundImg.getHeight() / 217.0f );
						if(div > 1){
							int width = (int) (backgroundImg.getWidth() / div);
							int height = (int) (backgroundImg.getHeight() / div);
							backgroundImg = Bitmap.createScaledBitmap(backgroundImg, width, height, true);
						}
					}
					else if(key.equals(" frame2") && ctx.getString(R.string.frame2_enable).equals("1")){
						backgroundImg = BitmapFactory.decodeResource(resources, R.drawable.bg_b, optionBack);
						float div = Math.max( backgroundImg.getWidth()  / 329.0f, backgroundImg.getHeight() / 217.0f );
						if(div > 1){
							int width = (int) (backgroundImg.getWidth() / div);
							int height = (int) (backgroundImg.getHeight() / div);
							backgroundImg = Bitmap.createScaledBitmap(backgroundImg, width, height, true);
						}
					}
					else if(key.equals(" frame3") && ctx.getString(R.string.frame3_enable).equals("1")){
						backgroundImg = BitmapFactory.decodeResource(resources, R.drawable.bg_c, optionBack);
						float div = Math.max( backgroundImg.getWidth()  / 329.0f, backgroundImg.getHeight() / 217.0f );
						if(div > 1){
							int width = (int) (backgroundImg.getWidth() / div);
							int height = (int) (backgroundImg.getHeight() / div);
							backgroundImg = Bitmap.createScaledBitmap(backgroundImg, width, height, true);
						}
					}else{
						try {
							//保存済みの背景画像ファイルを読み込む（無ければデフォルト画像）
							FileInputStream fis = ctx.openFileInput(key);
							// If the file cannot be decoded, decodeStream returns null, getWidth
							// then throws, and the outer catch clears all three flags without
							// updating the widget.
							backgroundImg = BitmapFactory.decodeStream(fis, null, optionBack);
							fis.close();
							
							float div = Math.max( backgroundImg.getWidth()  / 329.0f, backgroundImg.getHeight() / 217.0f );
							if(div > 1){
								int width = (int) (backgroundImg.getWidth() / div);
								int height = (int) (backgroundImg.getHeight() / div);
								backgroundImg = Bitmap.createScaledBitmap(backgroundImg, width, height, true);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							// A missing background file falls back to bg_a, the same image used
							// for an empty key.
							backgroundImg = BitmapFactory.decodeResource(resources, R.drawable.bg_a, optionBack);
							float div = Math.max( backgroundImg.getWidth()  / 329.0f, backgroundImg.getHeight() / 217.0f );
							if(div > 1){
								int width = (int) (backgroundImg.getWidth() / div);
								int height = (int) (backgroundImg.getHeight() / div);
								backgroundImg = Bitmap.createScaledBitmap(backgroundImg, width, height, true);
							}
						}
					}
				}else{
					backgroundImg = BitmapFactory.decodeResource(resources, R.drawable.bg_a, optionBack);
					float div = Math.max( backgroundImg.getWidth()  / 329.0f, backgroundImg.getHeight() / 217.0f );
					if(div > 1){
						int width = (int) (backgroundImg.getWidth() / div);
						int height = (int) (backgroundImg.getHeight() / div);
						backgroundImg = Bitmap.createScaledBitmap(backgroundImg, width, height, true);
					}
				}
				
				// Cleared only after a bitmap has been produced, so the new background persists in
				// the field for later runs.
				SharedPreferences.Editor editPrefs = NpfApplication.WidgetUpdateTask_sharedPreferences.edit();
				editPrefs.putBoolean(ctx.getString(R.string.widget_update_back), false);
				editPrefs.commit();
			}
			
			//ニュースデータが更新されていれば、又はアプリが正常に立ち上がっていれば、ニュースを表示
			if(updateNews){
				//ニュースデータ内容取得
				getNews();
				
				// For example, if the list shrinks from 5 items to 3 while the index is 4, the
				// index is reset to 0 instead of reading past the end.
				if(newsList != null && newsList.size() > 0){
					if(newsIndexTop >= newsList.size()){
						newsIndexTop = 0;
					}
					// A missing date or category value turns into the text "null" through string
					// concatenation.
					date1 = newsList.get(newsIndexTop).get(ctx.getString(R.string.news_date)) +" "+ newsList.get(newsIndexTop).get(ctx.getString(R.string.news_category));
					title1 = newsList.get(newsIndexTop).get(ctx.getString(R.string.news_title));
					url1	= newsList.get(newsIndexTop).get(ctx.getString(R.string.news_link));
					// An empty title counts as having no news and restores the loading placeholder
					// with no link.
					if(title1.length() <= 0){
						date1 = "";
						title1 = "Now Loading･･･";
						url1 = "";
					}
				}else{
					date1 = "";
					title1 = "Now Loading･･･";
					url1 = "";
				}
				
				SharedPreferences.Editor editPrefs = NpfApplication.WidgetUpdateTask_sharedPreferences.edit();
				editPrefs.putBoolean(ctx.getString(R.string.widget_update_news), false);
				editPrefs.commit();
				
			}else if(updateMain){
				//コンテンツデータ内容と画像データ取得
				getContents();
				// Each slot flag stays true only if a countdown image was loaded; any failure
				// along the way hands that slot to a banner.
				boolean countFlgLeft = true;
				boolean countFlgRight = true;
				//右バナーに使うバナーの配列場所（左にバナーを読み込めたら次のバナー）
				int bannerIndex = 0;
				
				//メイン画像を、ループとして表示
				if(mainImgList != null && mainImgList.size() > 0){
					// Integer.MAX_VALUE means no row has started yet, and that case falls back to
					// the loading image.
					int mainIndex = getMainImgIndex();
					if(mainIndex < Integer.MAX_VALUE && mainIndex < mainImgList.size()){
						String path =mainImgList.get(mainIndex).get(ctx.getString(R.string.main_img));
						if(path != null && path.length() > 0 ){
							try {
								FileInputStream fis = ctx.openFileInput(path);
								//BitmapDrawableを取得
								mainImg = new BitmapDrawable(new BufferedInputStream(fis, BUFFER_SIZE)).getBitmap();
								// On an IOException, mainImg keeps whatever image an earlier run
								// loaded.
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}else{
							mainImg = BitmapFactory.decodeResource(resources, R.drawable.loading_battery, option);
						}
					}else{
						mainImg = BitmapFactory.decodeResource(resources, R.drawable.loading_battery, option);
					}
				}else{
					mainImg = BitmapFactory.decodeResource(resources, R.drawable.loading_battery, option);
				}
				
				//カウントダウンデータがあれば、カウントダウンデータの中から一番近いものと比べてその画像を表示
				if(countdownLeftMap != null && countdownLeftMap.size() > 0 && countdownDetailLeftList != null && countdownDetailLeftList.size() > 0){
					//イベントの場所取得（０：詳細イベントの場所、１：イベントまでの日数、２：日にちの十の位、３：日にちの１の位）
					int[] indexNoArr = getCountdownImgIndex(countdownLeftMap, countdownDetailLeftList);
					// Null comes back when no detail row has started yet or the event date cannot
					// be parsed; either case sends the slot to the banner fallback.
					if(indexNoArr != null && indexNoArr.length > 3){
						int detailIndex		= indexNoArr[0];
						int days			= indexNoArr[1];
						int d10i			= indexNoArr[2];
						int d1i				= indexNoArr[3];
						
						if(detailIndex < Integer.MAX_VALUE && detailIndex < countdownDetailLeftList.size()){
							String path =countdownDetailLeftList.get(detailIndex).get(ctx.getString(R.string.detail_img));
							String url	=countdownDetailLeftList.get(detailIndex).get(ctx.getString(R.string.detail_url));
							if(path != null && path.length() > 0 ){
								try {
									FileInputStream fis = ctx.openFileInput(path);
									//BitmapDrawableを取得
									countdownImgLeft = new BitmapDrawable(new BufferedInputStream(fis, BUFFER_SIZE)).getBitmap();
									fis.close();
									// bannerLeftImg is cleared so that only the countdown image is
									// left for this slot.
									bannerLeftImg = null;
									
									countdownUrlLeft = url;
									//数字画像取得
									if(days >= 0){
										// Worked cases: 23 days gives digit images 2 and 3 in mode
										// 0; 7 days gives mode 0 with the tens image null; 0 days
										// gives mode 1 with no digits; and a negative count takes
										// mode 2 below.
										if(d10i == 0 && d1i == 0){
											countdownRestNoLeft = 1;						//当日・それ以降の先を表示
										}else{
											countdownRestNoLeft = 0;						//指定日にち以降のカウントダウンモードで表示
											if(d10i > 0){
												countLeftBitmapLeft	= getCountImg(d10i);
											}else{
												countLeftBitmapLeft	= null;
											}
											countRightBitmapLeft	= getCountImg(d1i);
										}
									}else{
										countdownRestNoLeft = 2;							//2：当日・それ以降の表示に（デフォルト）
									}
								} catch (IOException e) {
									e.printStackTrace();
									countFlgLeft = false;
								}
							}else{
								countFlgLeft = false;
							}
						}else{
							countFlgLeft = false;
						}
					}else{
						countFlgLeft = false;
					}
				}else{
					countFlgLeft = false;
				}
				
				// The left banner always uses the first banner row.
				if(!countFlgLeft){
					if(bannerList != null && bannerList.size() > 0){
						Map<String, String> map = bannerList.get(0);
						if(map != null && map.size() > 0){
							String path	=map.get(ctx.getString(R.string.banner_img));
							String url	=map.get(ctx.getString(R.string.banner_url));
							
							if(path != null && path.length() > 0 ){
								try {
									FileInputStream fis = ctx.openFileInput(path);
									//BitmapDrawableを取得
									bannerLeftImg = new BitmapDrawable(new BufferedInputStream(fis, BUFFER_SIZE)).getBitmap();
									fis.close();
									bannerLeftUrl = url;
									countdownImgLeft = null;
									bannerIndex = 1;
									
								} catch (IOException e) {
									e.printStackTrace();
								}
							}else{
								// An empty path or missing banner data shows the loading_banner
								// placeholder with no link.
								bannerLeftImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
								bannerLeftUrl = "";
								countdownImgLeft = null;
							}
						}else{
							bannerLeftImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
							bannerLeftUrl = "";
							countdownImgLeft = null;
						}
					}else{
						bannerLeftImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
						bannerLeftUrl = "";
						countdownImgLeft = null;
					}
				}
				
				//カウントダウンデータがあれば、カウントダウンデータの中から一番近いものと比べてその画像を表示
				if(countdownRightMap != null && countdownRightMap.size() > 0 && countdownDetailRightList != null && countdownDetailRightList.size() > 0){
					//イベントの場所取得（０：詳細イベントの場所、１：イベントまでの日数、２：日にちの十の位、３：日にちの１の位）
					int[] indexNoArr = getCountdownImgIndex(countdownRightMap, countdownDetailRightList);
					// Mirrors the left slot, using the right countdown data and the right-side
					// fields.
					if(indexNoArr != null && indexNoArr.length > 3){
						int detailIndex		= indexNoArr[0];
						int days			= indexNoArr[1];
						int d10i			= indexNoArr[2];
						int d1i				= indexNoArr[3];
						
						if(detailIndex < Integer.MAX_VALUE && detailIndex < countdownDetailRightList.size()){
							String path =countdownDetailRightList.get(detailIndex).get(ctx.getString(R.string.detail_img));
							String url	=countdownDetailRightList.get(detailIndex).get(ctx.getString(R.string.detail_url));
							if(path != null && path.length() > 0 ){
								try {
									FileInputStream fis = ctx.openFileInput(path);
									//BitmapDrawableを取得
									countdownImgRight = new BitmapDrawable(new BufferedInputStream(fis, BUFFER_SIZE)).getBitmap();
									fis.close();
									bannerRightImg = null;
									
									countdownUrlRight = url;
									//数字画像取得
									if(days >= 0){
										if(d10i == 0 && d1i == 0){
											countdownRestNoRight = 1;						//当日・それ以降の先を表示
										}else{
											countdownRestNoRight = 0;						//指定日にち以降のカウントダウンモードで表示
											if(d10i > 0){
												countLeftBitmapRight	= getCountImg(d10i);
											}else{
												countLeftBitmapRight	= null;
											}
											countRightBitmapRight	= getCountImg(d1i);
										}
									}else{
										countdownRestNoRight = 2;							//2：当日・それ以降の表示に（デフォルト）
									}
								} catch (IOException e) {
									e.printStackTrace();
									countFlgRight = false;
								}
							}else{
								countFlgRight = false;
							}
						}else{
							countFlgRight = false;
						}
					}else{
						countFlgRight = false;
					}
				}else{
					countFlgRight = false;
				}
				
				if(!countFlgRight){
					
					// Example: with one banner and the left slot using it, bannerIndex is 1, which
					// is not less than the size of 1, so the right slot gets the placeholder. If
					// the left slot showed a countdown instead, the right slot also tries banner
					// 0.
					if(bannerList != null){
						if(bannerList.size() > bannerIndex){
							Map<String, String> map = bannerList.get(bannerIndex);
							if(map != null && map.size() > 0){
								String path	=map.get(ctx.getString(R.string.banner_img));
								String url	=map.get(ctx.getString(R.string.banner_url));
								
								if(path != null && path.length() > 0 ){
									try {
										FileInputStream fis = ctx.openFileInput(path);
										//BitmapDrawableを取得
										bannerRightImg = new BitmapDrawable(new BufferedInputStream(fis, BUFFER_SIZE)).getBitmap();
										fis.close();
										bannerRightUrl = url;
										
										countdownImgRight = null;
									} catch (IOException e) {
										e.printStackTrace();
									}
								}else{
									bannerRightImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
									bannerRightUrl = "";
									countdownImgRight = null;
								}
							}else{
								bannerRightImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
								bannerRightUrl = "";
								countdownImgRight = null;
							}
						}else{
							bannerRightImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
							bannerRightUrl = "";
							countdownImgRight = null;
						}
					}else{
						bannerRightImg = BitmapFactory.decodeResource(resources, R.drawable.loading_banner, option);
						bannerRightUrl = "";
						countdownImgRight = null;
					}
				}
				
				// This flag is cleared only on the main branch; when news and main are both
				// flagged, news wins this run and main stays pending for a later run.
				SharedPreferences.Editor editPrefs = NpfApplication.WidgetUpdateTask_sharedPreferences.edit();
				editPrefs.putBoolean(ctx.getString(R.string.widget_update_main), false);
				editPrefs.commit();
			}
			
			//ウィジェット背景セット
			if(backgroundImg != null){
				// Everything from here on draws from fields, so a section left alone this run
				// shows what an earlier run loaded.
				views.setImageViewBitmap(R.id.widget_back,backgroundImg);
			}
			//バッテリーをセット
			if(battery >= 0 && battery <= 100 && batteryBitmap != null){
				views.setTextViewText(R.id.battery_text, battery + "%");
				views.setImageViewBitmap(R.id.battery_img, batteryBitmap);
			}
			//ニュース内容をセット
			if(date1 != null && date1.length() > 0){
				// Setting a color each time is needed because views1 is a fresh RemoteViews built
				// from its XML layout.
				views1.setTextViewText(R.id.news_top_date, date1);
				views1.setTextColor(R.id.news_top_date, NpfApplication.getColorResource(R.color.widget_date));
			}
			if(title1 != null && title1.length() > 0){
				views1.setTextViewText(R.id.news_top_title, title1);
				views1.setTextColor(R.id.news_top_title, NpfApplication.getColorResource(R.color.widget_news));
				
				// A float of 13 passed to TextView.setTextSize is read as scaled pixels.
				if(QVGAFlag){
					views1.setFloat(R.id.news_top_title, "setTextSize", 13);
				}
			}
			
			//メインアプリ実行
			if(url1 != null && url1.length() > 0){
				// With no link, news_top gets no click action in this update.
				Intent intent2 = new Intent(ctx, EmtgAppMainActivity.class);
				intent2.putExtra(ctx.getString(R.string.widget_url), url1);
				views.setOnClickPendingIntent(R.id.news_top, PendingIntent.getActivity(ctx, 2, intent2, PendingIntent.FLAG_UPDATE_CURRENT));
			}
			
			views.setImageViewResource(R.id.news_next, R.drawable.news_down);
			
			// Prev and next are wired only once news has loaded; otherwise the arrows do nothing.
			if(newsList != null && newsList.size() > 0){
				views.setOnClickPendingIntent(R.id.news_prev, PendingIntent.getService(ctx, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				views.setOnClickPendingIntent(R.id.news_next, PendingIntent.getService(ctx, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
			
			if(mainImg != null){
				// Fits within 171x171: 342x256 gives scale 2 and 171x128. The scaled bitmap
				// replaces the field, so later runs find scale at most 1 and do not scale it
				// again.
				float scale = Math.max( mainImg.getWidth() / 171.0f, mainImg.getHeight() / 171.0f );
				if(scale > 1){
					int width = (int) (mainImg.getWidth() / scale);
					int height = (int) (mainImg.getHeight() / scale);
					mainImg = Bitmap.createScaledBitmap(mainImg, width, height, true);
				}
				views.setImageViewBitmap(R.id.main_img, mainImg);
			}
			
			// A countdown image takes priority over a banner in the same slot; each branch shows
			// its own container and hides the other.
			if(countdownImgLeft != null){
				views.setImageViewBitmap(R.id.countdown_left_img, countdownImgLeft);
				//リンク
				if(countdownUrlLeft != null && countdownUrlLeft.length() > 0){
					Intent intent2 = new Intent(ctx, EmtgAppMainActivity.class);
					intent2.putExtra(ctx.getString(R.string.widget_url), countdownUrlLeft);
					views.setOnClickPendingIntent(R.id.footer_button_left, PendingIntent.getActivity(ctx, 4, intent2, PendingIntent.FLAG_UPDATE_CURRENT));
				}
				
				views.setViewVisibility(R.id.banner_left, View.GONE);
				views.setViewVisibility(R.id.countdown_left, View.VISIBLE);
				if(countdownRestNoLeft == 1){
	        		views.setViewVisibility(R.id.appointed_day_left, View.VISIBLE);
					views.setViewVisibility(R.id.countdown_left_text_layout, View.GONE);
	        	}else if(countdownRestNoLeft == 0){
	        		views.setViewVisibility(R.id.countdown_left_text_layout, View.VISIBLE);
					views.setViewVisibility(R.id.appointed_day_left, View.GONE);
					
					if(countLeftBitmapLeft != null){
						views.setImageViewBitmap(R.id.countdown_left_date_left, countLeftBitmapLeft);
						views.setViewVisibility(R.id.countdown_left_date_left, View.VISIBLE);
					}else{
						// INVISIBLE keeps the tens position's space in the layout, which GONE
						// would not, so single-digit counts show only the ones image.
						views.setViewVisibility(R.id.countdown_left_date_left, View.INVISIBLE);
					}
					if(countRightBitmapLeft != null){
						views.setImageViewBitmap(R.id.countdown_left_date_right, countRightBitmapLeft);
					}
				}else if(countdownRestNoLeft == 2){
					// Mode 2 shows the event image alone, with both the day marker and the digits
					// hidden.
					views.setViewVisibility(R.id.appointed_day_left, View.INVISIBLE);
					views.setViewVisibility(R.id.countdown_left_text_layout, View.GONE);
				}
			}else if(bannerLeftImg != null){
				views.setImageViewBitmap(R.id.banner_left_img, bannerLeftImg);
				//リンク
				if(bannerLeftUrl != null && bannerLeftUrl.length() > 0){
					Intent intent2 = new Intent(ctx, EmtgAppMainActivity.class);
					intent2.putExtra(ctx.getString(R.string.widget_url), bannerLeftUrl);
					views.setOnClickPendingIntent(R.id.footer_button_left, PendingIntent.getActivity(ctx, 5, intent2, PendingIntent.FLAG_UPDATE_CURRENT));
				}
				
				views.setViewVisibility(R.id.banner_left, View.VISIBLE);
				views.setViewVisibility(R.id.countdown_left, View.GONE);
			}
			
			// The right slot follows the same rules as the left, using its own views and request
			// codes 6 and 7.
			if(countdownImgRight != null){
				views.setImageViewBitmap(R.id.countdown_right_img, countdownImgRight);
				
				//リンク
				if(countdownUrlRight != null && countdownUrlRight.length() > 0){
					Intent intent2 = new Intent(ctx, EmtgAppMainActivity.class);
					intent2.putExtra(ctx.getString(R.string.widget_url), countdownUrlRight);
					views.setOnClickPendingIntent(R.id.footer_button_right, PendingIntent.getActivity(ctx, 6, intent2, PendingIntent.FLAG_UPDATE_CURRENT));
				}
				
				views.setViewVisibility(R.id.banner_right, View.GONE);
				views.setViewVisibility(R.id.countdown_right, View.VISIBLE);
				if(countdownRestNoRight == 1){
	        		views.setViewVisibility(R.id.appointed_day_right, View.VISIBLE);
					views.setViewVisibility(R.id.countdown_right_text_layout, View.GONE);
	        	}else if(countdownRestNoRight == 0){
	        		views.setViewVisibility(R.id.countdown_right_text_layout, View.VISIBLE);
					views.setViewVisibility(R.id.appointed_day_right, View.GONE);
					
					if(countLeftBitmapRight != null){
						views.setImageViewBitmap(R.id.countdown_right_date_left, countLeftBitmapRight);
						views.setViewVisibility(R.id.countdown_right_date_left, View.VISIBLE);
					}else{
						views.setViewVisibility(R.id.countdown_right_date_left, View.INVISIBLE);
					}
					if(countRightBitmapRight != null){
						views.setImageViewBitmap(R.id.countdown_right_date_right, countRightBitmapRight);
					}
				}else if(countdownRestNoRight == 2){
					views.setViewVisibility(R.id.appointed_day_right, View.INVISIBLE);
					views.setViewVisibility(R.id.countdown_right_text_layout, View.GONE);
				}
			}else if(bannerRightImg != null){
				views.setImageViewBitmap(R.id.banner_right_img, bannerRightImg);
				//リンク
				if(bannerRightUrl != null && bannerRightUrl.length() > 0){
					Intent intent2 = new Intent(ctx, EmtgAppMainActivity.class);
					intent2.putExtra(ctx.getString(R.string.widget_url), bannerRightUrl);
					views.setOnClickPendingIntent(R.id.footer_button_right, PendingIntent.getActivity(ctx, 7, intent2, PendingIntent.FLAG_UPDATE_CURRENT));
				}
				
				views.setViewVisibility(R.id.banner_right, View.VISIBLE);
				views.setViewVisibility(R.id.countdown_right, View.GONE);
			}
			
			// updateAppWidget with the ComponentName replaces the views of every instance of this
			// widget provider.
			manager.updateAppWidget(thisWidget, views);
		} catch(final Exception e) {
			Log.e(TAG, "task error", e);
			SharedPreferences.Editor editPrefs = NpfApplication.WidgetUpdateTask_sharedPreferences.edit();
			editPrefs.putBoolean(ctx.getString(R.string.widget_update_back), false);
			editPrefs.putBoolean(ctx.getString(R.string.widget_update_news), false);
			editPrefs.putBoolean(ctx.getString(R.string.widget_update_main), false);
			editPrefs.commit();
		}
	}
	
	//ニュースを取得
	public void getNews(){
		//ニュースデータ内容と画像データ取得
		newsList = dbGet.getNews();
	}
	
	//コンテンツ情報を取得
	public void getContents(){
		//バナーデータ内容と画像データ取得
		bannerList = dbGet.getBanner();
		//カウントダウンデータ内容と画像データ取得
		Date date = new Date();
		// now is formatted in the device's default time zone and passed as text to both countdown
		// queries, where "0" feeds the left slot and "1" the right.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		countdownLeftMap = dbGet.getCountdown("0", now);
		// When no countdown row comes back, the detail list from an earlier call is kept, but run
		// checks the map size before using that list.
		if(countdownLeftMap.size() > 0){
			String start_time = countdownLeftMap.get(ctx.getString(R.string.countdown_start_date));
			String end_time = countdownLeftMap.get(ctx.getString(R.string.countdown_end_date));
			countdownDetailLeftList = dbGet.getCountdownDetail("0" , start_time, end_time);
		}
		countdownRightMap = dbGet.getCountdown("1", now);
		if(countdownRightMap.size() > 0){
			String start_time = countdownRightMap.get(ctx.getString(R.string.countdown_start_date));
			String end_time = countdownRightMap.get(ctx.getString(R.string.countdown_end_date));
			countdownDetailRightList = dbGet.getCountdownDetail("1" , start_time, end_time);
		}
		
		//メイン画像データ内容と画像データ取得
		mainImgList = dbGet.getMainImg();
	}
	
	//カレンダーからメインイメージの配列場所を取得
	public int getMainImgIndex(){
		//開始日時が現在時刻より前で一番近いものの配列場所（無ければInteger.MAX_VALUE）
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Picks the row whose start time is latest but still strictly before now. With starts at
		// 10:00, 12:00 and 15:00 and now at 13:00, the gaps are 3h, 1h and negative, so index 1
		// wins. Ties keep the earlier row, and unparseable starts are skipped.
		long nowDate = Calendar.getInstance().getTime().getTime();	//時間をミリ秒にして！！
		int index = Integer.MAX_VALUE;
		long distance = Long.MAX_VALUE;								//今の時間とシステム時間との差
		for(int i = 0; i < mainImgList.size(); i++){
			String startStr = mainImgList.get(i).get(ctx.getString(R.string.main_start_date));
			Date startDate = null;
			try {
				startDate = sdf.parse(startStr);
			} catch (ParseException e) {
				// 解析できない日付は対象外
			}
			if(startDate != null){
				long start = startDate.getTime();
				
				if((nowDate - start) > 0){
					if((nowDate - start) < distance){
						distance = nowDate - start;
						index = i;
					}
				}
			}
		}
		
		return index;
	}
	
	//カレンダーから、作成すべきカウントダウンイメージの場所を取得(0：詳細イベントの場所、１：イベントまでの日数、２：日にちの十の位、３：日にちの１の位)
	public int[] getCountdownImgIndex(Map<String, String> map , List<Map<String, String>> detailList){
		//開始日時が現在時刻より前で一番近い詳細イベントを探す
		int[] indexNoArr = null;
		
		// The detail row is chosen the same way as in getMainImgIndex; the days count comes from
		// the map's event date, not from the detail row.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date tempDate = Calendar.getInstance().getTime();
		long nowDate = tempDate.getTime();	//時間をミリ秒にして！！
		int index = Integer.MAX_VALUE;
		long distance = Long.MAX_VALUE;								//今の時間とシステム時間との差
		
		//先に詳細日にち表示用のイベントを取得
		for(int i = 0; i < detailList.size(); i++){
			String startStr = detailList.get(i).get(ctx.getString(R.string.detail_start_date));
			Date startDate = null;
			try {
				startDate = sdf.parse(startStr);
			} catch (ParseException e) {
				// 解析できない日付は対象外
			}
			if(startDate != null){
				long start = startDate.getTime();
				
				if((nowDate - start) > 0){
					if((nowDate - start) < distance){
						distance = nowDate - start;
						index = i;
					}
				}
			}
		}
		int timei10 = 0;
		int timei1 = 0;
		
		// Days are measured only when some detail row has already started; otherwise the method
		// returns null.
		if(index < Integer.MAX_VALUE){
			// This deprecated constructor builds today's local midnight, so the difference is
			// taken between two midnights.
			Date infoDate = new Date(tempDate.getYear(),tempDate.getMonth(),tempDate.getDate(),0,0,0);	//カレンダーから今日の日にちを取得
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
			String mainText = map.get(ctx.getString(R.string.countdown_event_date));
			Date mainDate = null;
			try {
				mainDate = sdf2.parse(mainText);
			} catch (ParseException e) {
				// 解析できない日付は対象外
			}
			
			//イベントの日にちと今日の日にちの差を求める
			if(mainDate != null){
				/** 日付の差分を算出 */
			    long diffTime =   mainDate.getTime() - infoDate.getTime() ;
			    // Milliseconds in 24 hours; dividing truncates, so a span shortened by a
			    // daylight-saving change yields one day less, and an event dated yesterday gives
			    // -1.
			    long day = 1000 * 60 * 60 * 24;
			    
			    int diffDay = (int)(diffTime / day);
				
				// Two digit images show at most 99 days.
				int timei = Math.min(diffDay, 99);
				
				
				// The digits follow Java integer division and remainder. For example, 23 days
				// gives tens 2 and ones 3, and 7 days gives tens 0. A negative day count also
				// gives a negative ones digit, but callers treat days < 0 as mode 2 and do not
				// use the digits.
				timei10 = timei / 10;
				// Element 1 holds the capped count, so an event 150 days away is reported as 99,
				// with digits 9 and 9.
				timei1 = timei % 10;
				indexNoArr = new int[4];
				indexNoArr[0] = index;
				indexNoArr[1] = timei;
				indexNoArr[2] = timei10;
				indexNoArr[3] = timei1;
			}
		}
		
		return indexNoArr;
	}
	
	//カウント画像取得
	public Bitmap getCountImg(int num){
		// Maps 0 to 9 to their digit drawables and returns null for any other value, such as a
		// negative ones digit.
		Bitmap bm = null;
		switch(num){
        	case 1:	bm = BitmapFactory.decodeResource(resources, R.drawable.num_1, option);
        			break;
        	case 2:	bm = BitmapFactory.decodeResource(resources, R.drawable.num_2, option);
					break;
        	case 3:	bm = BitmapFactory.decodeResource(resources, R.drawable.num_3, option);
					break;
        	case 4:	bm = BitmapFactory.decodeResource(resources, R.drawable.num_4, option);
					break;
        	case 5:	bm = BitmapFactory.decodeResource(resources, R.drawable.num_5, option);
					break;
        	case 6:	bm = BitmapFactory.decodeResource(resources, R.drawable.num_6, option);
					break;
        	case 7:	bm = BitmapFactory.decodeResource(resources, R.drawable.num_7, option);
					break;
        	case 8:	bm = BitmapFactory.decodeResource(resources, R.drawable.num_8, option);
					break;
        	case 9:	bm = BitmapFactory.decodeResource(resources, R.drawable.num_9, option);
					break;
        	case 0:	bm = BitmapFactory.decodeResource(resources, R.drawable.num_0, option);
					break;
        	default:
        			break;
		}
		return bm;
	}
	
	/**
	 * Moves forward with wrap-around: with 4 items, index 3 goes to 0. Lists of 0 or 1 item keep
	 * the index. Resetting the counter and initFlg makes the next run count 1 with the next_in
	 * layout and no extra automatic step.
	 */
	public void setNewsTopButton(){
		//次のニュースへ
		if(newsList != null){
    		if(newsList.size() > 1){
    			if(newsIndexTop >= (newsList.size() - 1)){
    				newsIndexTop = 0;
    			}else{
    				newsIndexTop++;
    			}
    		}
    		autoNewsCount = 0;
    		initFlg = false;
			
		}
	}
	
	/**
	 * Moves back with wrap-around: with 4 items, index 0 goes to 3. prevPageFlg makes the next
	 * count-1 run use the prev_in layout.
	 */
	public void setNewsBottomButton(){
		//前のニュースへ戻る
		if(newsList != null){
    		if(newsList.size() > 1){
    			if(newsIndexTop <= 0){
    				newsIndexTop = newsList.size() - 1;
    			}else{
    				newsIndexTop--;
    			}
    		}
    		autoNewsCount = 0;
    		initFlg = false;
    		prevPageFlg = true;
    	}
	}
	
	/**
	 * Called by run at count 1 once a cycle has passed; it only advances the index, and leaves the
	 * counter and flags alone because run is in the middle of counting. run then forces the news
	 * refresh that re-reads the text.
	 */
	public void setNewsBottomButtonAuto(){
		//自動でニュースが進む
		if(newsList != null){
			if(newsList.size() > 1){
				if(newsIndexTop >= (newsList.size() - 1)){
					newsIndexTop = 0;
				}else{
					newsIndexTop++;
				}
			}
			
		}
	}
	
}
