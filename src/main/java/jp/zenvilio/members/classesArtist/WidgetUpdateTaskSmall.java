/*
 * Renders the small widget on each run. It reads three one-shot flags from default preferences:
 * background, news and main image. It rebuilds a base RemoteViews and a news sub-view, then pushes
 * them to AppWidgetManager. Whenever a flag is set, that step loads its data and clears the flag,
 * so other code requests work by setting it. News and main image are exclusive within a run, and
 * news wins. Results persist in fields between runs: bitmaps, the news text, the news index and a
 * tick counter. The counter drives the ticker's slide layouts and advances to the next item every
 * 11 runs. The button methods move the index and restart that counter.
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

public class WidgetUpdateTaskSmall implements Runnable {

    private static final String TAG = "jp.zenvilio.members.classesArtist." +
            "WidgetUpdateTaskSmall";
	private Context ctx;

	private AppWidgetManager manager;
	private ComponentName thisWidget;
    private Resources resources;
	private String packageName;
	private Intent settingIntent;
	private int layoutId;
    private int layoutId_news_prev_in;
    private int layoutId_news_next_in;
    private int layoutId_news_next_out;
	/**
	 * Kept across runs; each run re-applies it because every update replaces the whole widget
	 * content, even when the background flag is off.
	 */
	private Bitmap backgroundImg = null;

    private List<Map<String, String>> newsList;
	/**
	 * Index into newsList of the item on screen; the button methods wrap it around both ends.
	 */
	private int newsIndexTop = 0;
	private Intent prevIntent;
	private Intent nextIntent;
	private String PREV_BUTTON_ACTION = "PREV_BUTTON_ACTION";
	private String NEXT_BUTTON_ACTION = "NEXT_BUTTON_ACTION";
    /**
     * These three keep the last shown news between runs and start with the placeholder shown until
     * news is loaded.
     */
    private String date1 = "";
    private String title1 = "Now Loading･･･";
    private String url1 = "";
	/**
	 * False until a first count-1 run has passed; while false, that run skips auto-advance, so the
	 * first item, or one chosen by a button, gets a full cycle.
	 */
	private boolean initFlg = false;
	/**
	 * Set by setNewsBottomButton; makes the next count-1 run use the slide-in-from-previous
	 * layout, then is cleared.
	 */
	private boolean prevPageFlg = false;
    private Bitmap mainImg = null;
    private List<Map<String, String>> mainImgList; //札サイズ画像
    private int autoNewsCount = 0;
    private boolean QVGAFlag = false;
    private int BUFFER_SIZE = 1024;
    private BitmapFactory.Options option;
    private BitmapFactory.Options optionBack;

    private SharedPreferences sharedPreferences;
    private DatabaseGet dbGet;

	public WidgetUpdateTaskSmall(Context context, ComponentName componentName,
			Resources resources) {
		this.ctx = context;
		this.manager = AppWidgetManager.getInstance(context);
		this.thisWidget = componentName;
		this.packageName = componentName.getPackageName();
		this.layoutId = R.layout.widget_main_small;
        this.layoutId_news_prev_in = R.layout.widget_news_prev_in;
        this.layoutId_news_next_in = R.layout.widget_news_next_in_small;
        this.layoutId_news_next_out = R.layout.widget_news_next_out_small;
        this.resources = resources;
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // A screen counts as QVGA if either side is 240 px or less; for example, 240x320 fails the
        // width test and gets the smaller title text.
        if(disp.getWidth()>240 && disp.getHeight()>240 ){	//Is HVGA over
            this.QVGAFlag = false;
        }else{ //Is QVGA
            this.QVGAFlag = true;
        }

		this.autoNewsCount = 0;

		// BitmapFactory オプションを設定(リソース読込用)
		option = new BitmapFactory.Options();
		// Full-size decoding for the countdown digit images in getCountImg.
		option.inScaled = false;
		option.inPreferredConfig = Bitmap.Config.ARGB_8888;
		option.inPurgeable = false;
		option.inInputShareable = false;
		option.inDither = true;
        // BitmapFactory オプションを設定(外部読込用)
        optionBack = new BitmapFactory.Options();
        optionBack.inScaled = false;
        optionBack.inPreferredConfig = Bitmap.Config.ARGB_8888;
        optionBack.inPurgeable = false;
        optionBack.inInputShareable = false;
        optionBack.inDither = true;
        // Halves each side, so a 1080x1920 frame decodes to 540x960, cutting ARGB_8888 memory from
        // about 8.3 MB to about 2.1 MB.
        optionBack.inSampleSize = 2;    // 縦横を1/2にする

        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Exposed through a static field so other code can reach the same preferences object.
        NpfApplication.WidgetUpdateTaskSmall_sharedPreferences = sharedPreferences;

        dbGet = new DatabaseGet(context);

        // 設定ボタン
		settingIntent = new Intent(this.ctx, Settings.class);
		settingIntent.putExtra(ctx.getString(R.string.widget_size_no), 2);
        // インテントの設定(←)
		this.prevIntent = new Intent();
		this.prevIntent.setAction(this.PREV_BUTTON_ACTION);

		// インテントの設定(→)
		this.nextIntent = new Intent();
		this.nextIntent.setAction(this.NEXT_BUTTON_ACTION);
	}

	public void run() {
        try {

            // The defaults are false, so a missing key means that step is skipped.
            boolean back = sharedPreferences.getBoolean(
                    ctx.getString(R.string.widget_update_back_small), false);
            boolean news = sharedPreferences.getBoolean(
                    ctx.getString(R.string.widget_update_news_small), false);
            boolean main = sharedPreferences.getBoolean(
                    ctx.getString(R.string.widget_update_main_small), false);

            // ベースレイアウト生成(HOME)
            RemoteViews views = new RemoteViews(packageName, layoutId);
            // news表示部を生成(NEWS)
            RemoteViews views1 = new RemoteViews(packageName, layoutId_news_next_in);
            //0.news
            if (this.newsList != null && this.newsList.size() > 0) {
                this.autoNewsCount++;

                if (!this.prevPageFlg) {	//next direction
                    // The next-in layout is attached at count 1 and next-out at count 11; runs 2
                    // to 10 attach no news sub-view.
                    if (this.autoNewsCount == 1) {
                        //view出現
                        views1 = new RemoteViews(packageName, layoutId_news_next_in);
                        views.removeAllViews(R.id.news_layout);
                        views.addView(R.id.news_layout, views1);
                    } else if (this.autoNewsCount == 11) {
                        //view消す
                        views1 = new RemoteViews(packageName, layoutId_news_next_out);
                        views.removeAllViews(R.id.news_layout);
                        views.addView(R.id.news_layout, views1);
                    }
                } else {	//prev direction
                    if (this.autoNewsCount == 1) {
                        //view出現
                        views1 = new RemoteViews(packageName, layoutId_news_prev_in);
                        views.removeAllViews(R.id.news_layout);
                        views.addView(R.id.news_layout, views1);
                        // The previous direction is honoured only for this one count-1 run; later
                        // cycles slide in from next again.
                        this.prevPageFlg = false;
                    }
                }

                // Trace: at first initFlg is false, so run 1 only sets it; runs 2 to 11 count up
                // and the counter resets; the following run is count 1 with initFlg true, so the
                // index advances and news is forced to reload.
                if (this.autoNewsCount == 1 && this.initFlg) {
                    setNewsBottomButtonAuto();
                    news = true;
                } else {
                    this.initFlg = true;
                }

                // Resetting after the 11th run makes each item last 11 runs.
                if (this.autoNewsCount >= 11) {
                    this.autoNewsCount = 0;
                }
            }

            //アプリ起動--------------------------------------------------------------------
            Intent intent = new Intent(this.ctx, EmtgAppMainActivity.class);
            intent.putExtra(ctx.getString(R.string.splash_flg), true);
            // Request codes 10, 11 and 12 differ so the three PendingIntents stay distinct;
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same code.
            PendingIntent mainPending = PendingIntent.getActivity(ctx, 10, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.logo, mainPending);

            //設定--------------------------------------------------------------------
            PendingIntent settingPending = PendingIntent.getActivity(ctx, 11,
                    settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.setting, settingPending);

            //1.背景
            if (back) {
                // Three bundled frame names map to drawables only when their enable string is "1";
                // any other name is read as a file in app-private storage, and an empty name uses
                // bg_a.
                String frameName = sharedPreferences.getString(
                        ctx.getString(R.string.widgetframe_key_small), ""); //背景画像

                if (frameName != null && frameName.length() > 0) {
                    if (frameName.equals(" frame1_small")
                            && ctx.getString(R.string.frame1_enable).equals("1")) {    //配布
                        backgroundImg = BitmapFactory.decodeResource(resources,
                                R.drawable.bg_a, optionBack);
                    } else if (frameName.equals(" frame2_small")
                            && ctx.getString(R.string.frame2_enable).equals("1")) {    //配布
                        backgroundImg = BitmapFactory.decodeResource(resources,
                                R.drawable.bg_b, optionBack);
                    } else if (frameName.equals(" frame3_small")
                            && ctx.getString(R.string.frame3_enable).equals("1")) {    //配布
                        backgroundImg = BitmapFactory.decodeResource(resources,
                                R.drawable.bg_c, optionBack);
                    } else{
                        try {
                            // A missing file throws FileNotFoundException, which is caught here
                            // and falls back to bg_a; undecodable content makes decodeStream
                            // return null, so no background is set.
                            FileInputStream frameInput = ctx.openFileInput(frameName);
                            backgroundImg = BitmapFactory.decodeStream(
                                    frameInput, null, optionBack );
                            frameInput.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            backgroundImg = BitmapFactory.decodeResource(resources,
                                    R.drawable.bg_a, optionBack);
                        }
                    }
                } else {
                    backgroundImg = BitmapFactory.decodeResource(resources,
                            R.drawable.bg_a, optionBack);
                }
                // 背景画像の更新flagをfalse
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Cleared so the decode happens once per request rather than every 500 ms.
                editor.putBoolean(ctx.getString(R.string.widget_update_back_small), false);
                editor.commit();
            }

            //3.news
            if (news) {
                getNews();
                if (newsList != null && newsList.size() > 0) {

                    // The reloaded list may be shorter than before, so an index past its end
                    // restarts at the first item.
                    if (newsIndexTop >= this.newsList.size()) {
                        newsIndexTop = 0;
                    }

                    date1 = this.newsList.get(newsIndexTop).get(ctx.getString(R.string.news_date)) + " "
                            + this.newsList.get(newsIndexTop).get(ctx.getString(R.string.news_category));
                    title1 = this.newsList.get(newsIndexTop).get(ctx.getString(R.string.news_title));
                    url1 = this.newsList.get(newsIndexTop).get(ctx.getString(R.string.news_link));

                    // An item with an empty title is replaced by the placeholder, so the ticker
                    // never shows a blank line.
                    if (title1.length() <= 0) {
                        date1 = "";
                        title1 = "Now Loading･･･";
                        url1 = "";
                    }
                }else{
                    date1 = "";
                    title1 = "Now Loading･･･";
                    url1 = "";
                }

                // news取得及び表示位置更新flagをfalse
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(ctx.getString(R.string.widget_update_news_small), false);
                editor.commit();
            }

            //4.main
            else if (main) {
                getContents();
                if (mainImgList != null && mainImgList.size() > 0) {
                    //表示するmain画像の番号を取得
                    int index = getMainImgIndex();

                    // main画像の準備が出来た場合
                    if (index < Integer.MAX_VALUE) {
                        if (index < mainImgList.size()) {
                            String image_name = mainImgList.get(index).get(ctx.getString(R.string.main_img));

                            if (image_name != null && image_name.length() > 0) {
                                try {
                                    FileInputStream fileInputStream = ctx.openFileInput(image_name);
                                    // On IOException, mainImg keeps its previous bitmap.
                                    mainImg = new BitmapDrawable(new BufferedInputStream(
                                            fileInputStream, BUFFER_SIZE)).getBitmap();
                                    fileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // main画像の更新flagをfalse
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(ctx.getString(R.string.widget_update_main_small), false);
                editor.commit();
            }

            // 対象画像に背景を設定
            if (backgroundImg != null) {
                views.setImageViewBitmap(R.id.widget_back, backgroundImg);
            }

            if (date1 != null && date1.length() > 0) {
                views1.setTextViewText(R.id.news_top_date, date1);
                views1.setTextColor(R.id.news_top_date,
                        NpfApplication.getColorResource(R.color.widget_date));
            }

            if (title1 != null && title1.length() > 0) {
                views1.setTextViewText(R.id.news_top_title, title1);
                views1.setTextColor(R.id.news_top_title,
                        NpfApplication.getColorResource(R.color.widget_news));
                if(this.QVGAFlag){ // QVGA
                    // setTextSize(float) takes sp, so QVGA titles are drawn at 13 sp.
                    views1.setFloat(R.id.news_top_title, "setTextSize", 13);
                }
            }

            // news内リンク
            if (url1 != null && url1.length() > 0) {
                Intent newsTopIntent = new Intent(ctx, EmtgAppMainActivity.class);
                newsTopIntent.putExtra(ctx.getString(R.string.widget_url), url1);
                PendingIntent newsTopPending = PendingIntent.getActivity(ctx, 12,
                        newsTopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.news_top, newsTopPending);
            }

            if (mainImg != null) {
                views.setImageViewBitmap(R.id.main_img,	mainImg);
            }

            // 画面更新対象IDを設定
            manager.updateAppWidget(thisWidget, views);
        }catch (Exception e) {
            Log.e(TAG, "task error", e);
            // widgetの更新flagをfalse
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(ctx.getString(R.string.widget_update_back_small), false);
            editor.putBoolean(ctx.getString(R.string.widget_update_news_small), false);
            editor.putBoolean(ctx.getString(R.string.widget_update_main_small), false);
            editor.commit();
        }
	}

	public void getNews(){
        newsList = dbGet.getNews();
    }

	public void getContents(){
		mainImgList = dbGet.getMainImg();
	}

	/**
	 * main画像取得
	 *
	 * @return main画像配列の番号
	 */
    public int getMainImgIndex(){
        // Picks the entry whose start time is most recent but already past. For example, with now
        // 12:00 and starts 10:00, 11:30 and 13:00, the differences are 2 h, 30 min and negative,
        // so the 11:30 entry wins. Entries that fail to parse, or start exactly now, are skipped;
        // on equal times the earlier entry is kept.
        int reflectIndex = Integer.MAX_VALUE;
        long nowTimeMsec = Calendar.getInstance().getTime().getTime();
        long mostNewTime = Long.MAX_VALUE;
        Date d = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for(int i = 0; i < this.mainImgList.size(); i++){
            String text = this.mainImgList.get(i).get(ctx.getString(R.string.main_start_date));
            d = null;
            try {
                d = sdf.parse(text);
            } catch (ParseException e) {}
            if(d != null){
                long targetTimeMsec = d.getTime();
                long diff = nowTimeMsec-targetTimeMsec;
                if(diff > 0){	// 対象データは時間が来ているというチェック
                    if(diff < mostNewTime){
                        reflectIndex = i;
                        mostNewTime = diff;
                    }
                }
            }
        }
        return reflectIndex;
    }

    /**
     * カウントダウン画像取得
     *
     * @param countdown_map    カウントダウンイベントの情報 map
     * @param idoru_map_list   全アイドルの情報 list
     */
    public int[] getCountdownImgIndex(Map<String, String> countdown_map, List<Map<String, String>> idoru_map_list) {
        // Chooses an entry by detail_start_date the same way as getMainImgIndex, then counts whole
        // days from today's midnight to the event date. An event 23 days ahead gives {index, 23,
        // 2, 3}. The result is null if nothing has started or the event date fails to parse.
        int reflectIndex = Integer.MAX_VALUE;
        Date now = Calendar.getInstance().getTime();
        long nowTimeMsec = now.getTime();

        long mostNewTime = Long.MAX_VALUE;
        Date d = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for(int i = 0; i < idoru_map_list.size(); i++){
            String text = idoru_map_list.get(i).get(ctx.getString(R.string.detail_start_date));
            d = null;
            try {
                d = sdf.parse(text);
            } catch (ParseException e) {}
            if(d != null){
                long targetTimeMsec = d.getTime();
                long diff = nowTimeMsec-targetTimeMsec;
                if(diff > 0){	// 対象アイドルデータは時間が来ているというチェック
                    if(diff < mostNewTime){
                        reflectIndex = i;
                        mostNewTime = diff;
                    }
                }
            }
        }

        // 対象データが見つかった場合
        int[] img = null;
        if(reflectIndex < Integer.MAX_VALUE){
            // 現在の年月日取得
            long dateOnlyMsec = new Date(now.getYear(), now.getMonth(), now.getDate(), 0, 0, 0).getTime();

            //カウントダウンイベント開始日の取得
            d = null;
            String eventDate = countdown_map.get(ctx.getString(R.string.countdown_event_date));
            SimpleDateFormat sdfEvent = new SimpleDateFormat("yyyy-MM-dd");
            try {
                d = sdfEvent.parse(eventDate);
            } catch (ParseException e) {}

            if( d!=null ){
                long diffTime = d.getTime() - dateOnlyMsec;
                // 86400000 is the number of milliseconds in a day (24*60*60*1000); integer
                // division drops any remainder.
                long diffDay = diffTime / 86400000;

                img = new int[4];
                img[0] = reflectIndex;  //count of idoru
                img[1] = (int) diffDay; //countdown day
                // The cast applies before the division and modulo, splitting for example 23 into
                // tens 2 and units 3.
                img[2] = (int) diffDay / 10;    //countdown 十の位
                img[3] = (int) diffDay % 10;    //countdown 一の位
            }
        }
        return img;
    }

    /**
     * カウントダウン画像取得
     *
     * @param num カウント
     */
    public Bitmap getCountImg(int num) {
        Bitmap img = null;
        // Maps 0 to 9 onto digit drawables; any other value returns null.
        switch(num){
            case 0 : img = BitmapFactory.decodeResource(resources, R.drawable.num_0, option); break;
            case 1 : img = BitmapFactory.decodeResource(resources, R.drawable.num_1, option); break;
            case 2 : img = BitmapFactory.decodeResource(resources, R.drawable.num_2, option); break;
            case 3 : img = BitmapFactory.decodeResource(resources, R.drawable.num_3, option); break;
            case 4 : img = BitmapFactory.decodeResource(resources, R.drawable.num_4, option); break;
            case 5 : img = BitmapFactory.decodeResource(resources, R.drawable.num_5, option); break;
            case 6 : img = BitmapFactory.decodeResource(resources, R.drawable.num_6, option); break;
            case 7 : img = BitmapFactory.decodeResource(resources, R.drawable.num_7, option); break;
            case 8 : img = BitmapFactory.decodeResource(resources, R.drawable.num_8, option); break;
            case 9 : img = BitmapFactory.decodeResource(resources, R.drawable.num_9, option); break;
        }
        return img;
    }

	/**
	 * Steps the index forward with wrap-around, so with 5 items index 4 becomes 0; a one-item list
	 * keeps index 0. It then zeroes the counter and initFlg, so the next run replays the slide-in
	 * without auto-advancing past the chosen item.
	 */
	public void setNewsTopButton(){
		if(this.newsList != null){

			if(this.newsList.size()>1){
				if(this.newsIndexTop >= this.newsList.size()-1){
					this.newsIndexTop = 0;
				}else{
					this.newsIndexTop++;
				}
			}

			this.autoNewsCount = 0;
			this.initFlg = false;
		}
	}

	/**
	 * Steps the index back with wrap-around, so with 5 items index 0 becomes 4. It resets the
	 * cycle like setNewsTopButton and sets prevPageFlg so the item slides in from the previous
	 * side.
	 */
	public void setNewsBottomButton(){
		if(this.newsList != null){

			if(this.newsList.size()>1){
				if(this.newsIndexTop <= 0){
					this.newsIndexTop = this.newsList.size()-1;
				}else{
					this.newsIndexTop--;
				}
			}

			this.autoNewsCount = 0;
			this.initFlg = false;
			this.prevPageFlg = true;
		}
	}

	/**
	 * Same forward wrap as setNewsTopButton but leaves the counter and flags alone, because run
	 * calls it in the middle of a cycle.
	 */
	public void setNewsBottomButtonAuto(){
		if(this.newsList != null){
			if(this.newsList.size()>1){
				if(this.newsIndexTop >= this.newsList.size()-1){
					this.newsIndexTop = 0;
				}else{
					this.newsIndexTop++;
				}
			}
		}
	}
}
