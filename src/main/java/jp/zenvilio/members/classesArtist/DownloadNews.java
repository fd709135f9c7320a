/*
 * Fetches the news feed at the news_url string resource, saves a raw copy to a private file,
 * parses its item entries into maps and replaces the rows of newsTable with them. downloadContents
 * runs downloadXML, downloadData and insertDB in that order, and they share state through instance
 * fields. missFlg stops the later steps once one step fails, and insertListNews carries the parsed
 * items from the parser to the database step. The cycle is retried while it fails. It then either
 * sets widget refresh flags in shared preferences or passes the retry to Utility.scheduleNews.
 */
package jp.zenvilio.members.classesArtist;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.zenvilio.members.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DownloadNews {

	// URL
	private String url = "";
	// 保存するファイル名
	private String fileName = "contents.xml";
	// エラーフラグ
	private boolean missFlg = false;
	// ダウンロードして保存するファイルのファイル名リスト
	private List<String> downloadFileNameList;
	// DB挿入リスト
	private List<Map<String, String>> insertListNews;
	// DB挿入マップ
	private Map<String, String> insertMapNews;
	/**
	 * This is the context passed in by the caller; it resolves every string resource and is the
	 * lock in downloadContents.
	 */
	private Context context;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public DownloadNews(Context context){
		this.context = context;
		url = this.context.getString(R.string.news_url);
	}
	
	public void downloadContents(){
		// Locking on the context keeps runs that share this context object from overlapping their
		// writes to the file and the table.
		synchronized (context) {
		
			int methodCount = 0;
			// Each pass resets missFlg and stops at the first failing step; methodCount is 1, 2,
			// 3, then 4 after the passes, so the condition allows at most four passes.
			do {
				missFlg = false;
				downloadFileNameList = new ArrayList<String>();

				if (!missFlg) {
					downloadXML();
				}
				if (!missFlg) {
					downloadData();
				}
				if (!missFlg) {
					insertDB();
				}
				methodCount++;
			} while (methodCount <= 3 && missFlg);
			
			// This is true only if the last pass finished all three steps; both widget preference
			// keys are then set to true.
			if (!missFlg) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(context.getString(R.string.widget_update_news), true);
				editor.putBoolean(context.getString(R.string.widget_update_news_small), true);
				editor.commit();
			} else {
				// After four failed passes the next attempt is handed to Utility.scheduleNews for
				// this class.
				Utility.scheduleNews(context, DownloadNews.class, true);
			}
		}
	}
	
	/**
	 * xmlファイルのダウンロード
	 */
	@SuppressLint("WorldReadableFiles")
	private void downloadXML(){
		
		HttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet();

        try {
			URI uri = new URI(url);
			uri.getPath();
			getRequest.setURI(uri);
			HttpResponse response = client.execute(getRequest);
			HttpEntity entity = response.getEntity();
			InputStream entityStream = entity.getContent();
			// 保存用ファイルを開く
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			// The body is copied in 10 KB chunks until read returns -1; MODE_PRIVATE replaces any
			// earlier contents.xml.
			byte[] buf = new byte[10240];
			while (true) {
				// ファイルを読み込む
				int len = entityStream.read(buf);
				if (len == -1) {
					break;
				}
				// 保存する
				fos.write(buf, 0, len);
			}
			fos.close();
			entityStream.close();
			downloadFileNameList.add(fileName);
		} catch (URISyntaxException e1) {
			missFlg = true;
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			missFlg = true;
			e.printStackTrace();
		} catch (IOException e) {
			missFlg = true;
			e.printStackTrace();
		}
	}
	
	/**
	 * データ解析
	 */
	@SuppressLint("WorldReadableFiles")
	private void downloadData(){
		
		HttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet();
		// Fresh collections on each pass keep items from an earlier failed pass out of the insert.
		insertListNews = new ArrayList<Map<String,String>>();
		insertMapNews = new HashMap<String, String>();

		try {
			// The feed is requested again and parsed straight from the response stream; the file
			// written by downloadXML is not read here.
			URI uri = new URI(url);
			uri.getPath();
			getRequest.setURI(uri);
			HttpResponse response = client.execute(getRequest);
			HttpEntity entity = response.getEntity();
			InputStream entityStream = entity.getContent();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			factory.setFeature(Xml.FEATURE_RELAXED, true);
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(entityStream, "UTF-8");
			int eventType = xpp.getEventType();
			boolean itemFlg = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nameStr = "";
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					int depth = xpp.getDepth();
					nameStr = xpp.getName();
					// getDepth counts the root element as 1, so in an rss > channel > item layout
					// an item sits at depth 3 and its fields at depth 4. Item tags at other depths
					// are ignored.
					if (depth == 3 && nameStr.equals("item")) {
						insertMapNews = new HashMap<String, String>();
						itemFlg = true;
					}
					// nextText leaves the parser on the child's end tag, and a child with nested
					// elements makes it throw, which fails the pass. A tag name repeated within
					// one item keeps only its last value.
					if (depth == 4 && itemFlg) {
						String value = decodeHTML(xpp.nextText()).trim();
						if (value.length() <= 0) {
							value = "";
						}
						insertMapNews.put(nameStr, value);
					}
					break;
				case XmlPullParser.END_TAG:
					nameStr = xpp.getName();
					if (itemFlg && nameStr.equals("item")) {
						insertListNews.add(insertMapNews);
						itemFlg = false;
					}
					break;
				default:
					break;
				}
				if (missFlg) {
					break;
				}
				eventType = xpp.next();
			}
			entityStream.close();
		} catch (ClientProtocolException e) {
			missFlg = true;
			e.printStackTrace();
		} catch (IOException e) {
			missFlg = true;
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			missFlg = true;
			e.printStackTrace();
		} catch (URISyntaxException e1) {
			missFlg = true;
			e1.printStackTrace();
		}
	}
	
	/**
	 * データベースへの挿入処理
	 */
	private void insertDB(){
		
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbhelper.getWritableDatabase();

		db.beginTransaction();

		try {
			// ニュースの挿入
			if (insertListNews.size() > 0) {
				insertNews(db);
			}
			// Any exception skips this call, so endTransaction rolls back the delete and the
			// inserts, and the pass is retried.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			missFlg = true;
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * ニュースの挿入
	 * @param db データベース
	 */
	private void insertNews(SQLiteDatabase db){
		ContentValues values;
		try {
			// If the delete throws, the finally block still runs the inserts, but the exception
			// then reaches insertDB, which rolls them back.
			db.delete("newsTable", null, null);
		} finally {
			for (int i = 0; i < insertListNews.size(); i++) {
				Map<String, String> valueMap = insertListNews.get(i);
				values = new ContentValues();
				// Column names are the same string resources used as map keys, so feed tag names
				// must match them. pubDate is read by its literal tag name.
				values.put(context.getString(R.string.news_title), valueMap
						.get(context.getString(R.string.news_title)));
				values.put(context.getString(R.string.news_date),
						AnalysisDate.analysisPubDate(valueMap.get("pubDate")));
				if (valueMap.get(context.getString(R.string.news_category)) == null) {
					values.put(context.getString(R.string.news_category),
							"");
				} else {
					values.put(context.getString(R.string.news_category),
							valueMap.get(context.getString(R.string.news_category)));
				}
				values.put(context.getString(R.string.news_link),
						valueMap.get(context.getString(R.string.news_link)));
				db.insert("newsTable", null, values);
			}
		}
	}
	
	/**
	 * 拡張子を取得する
	 * @param filename ファイル名
	 * @return 拡張子
	 */
	public static String getSuffix(String filename) {
		if (filename == null) {
			return null;
		}
		// This takes the text after the last dot: "a.tar.gz" gives "gz", while "name." and "name"
		// both give "".
		int point = filename.lastIndexOf(".");
		if (point != -1) {
			return filename.substring(point + 1);
		}
		return "";
	}

	/**
	 * HTMLをデコードするメソッド
	 * 
	 * @param str
	 *            ストリング型 文字列
	 * @return HTMLがエンコードされていた文字列をデコードしたものを返す
	 */
	public String decodeHTML(String str) {
		String result = str;
		result = result.replace("&gt;", ">");
		result = result.replace("&lt;", "<");
		result = result.replace("&quot;", "\"");
		result = result.replace("&#039;", "'");
		result = result.replace("&ensp;", " ");
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
		result = result.replace("&amp;", "&");
		return result;
	}

}
