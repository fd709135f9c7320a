/*
 * Fetches the artist's background list from a widget XML feed, downloads each referenced image
 * into private app storage, replaces the rows of backgroundTable in SQLite and deletes stale
 * "back_" image files. downloadContents drives each pass: downloadData parses the feed and,
 * through maping and downloadImage, fills a list of maps; insertDB writes that list; deleteFile
 * prunes old files. The steps share state through fields: missFlg stops the later steps once any
 * step fails, backgroundUpdateFlg decides whether rows and files are touched, and
 * downloadFileNameList records which images to keep. The outcome of each pass is stored in shared
 * preferences so that the next pass can force a refresh.
 */
package jp.zenvilio.members.classesArtist;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.ByteArrayInputStream;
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
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DownloadBackground {

    private Context context;

    private String url = "";
    private String userAgent = "";
    /**
     * Prefix that an img value must start with to be downloaded; any other value is stored
     * unchanged.
     */
    private String downloadURLImage = "";

    /**
     * Set by any failing step of the current pass; each later step and the XML loop check it, and
     * downloadContents saves it and retries while it is true.
     */
    private boolean missFlg = false;

    /**
     * True when the feed's update value differs from the saved one, or when the previous pass
     * missed; it gates image downloads, row replacement and file pruning.
     */
    private boolean backgroundUpdateFlg = false;

    /**
     * Becomes 1 once the root background element is seen; list and update elements are handled
     * only after that.
     */
    private int dataNo = 0;

    /**
     * One map per list element, keyed by child tag name; rebuilt at each downloadData call and
     * read by insertBackground.
     */
    private List<Map<String, String>> insertListBackground;
    private Map<String, String> insertMapBackground;

    /**
     * Image files written in the current pass; deleteFile keeps exactly these among the "back_"
     * files.
     */
    private List<String> downloadFileNameList;

    private SharedPreferences sharedPreferences;


    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public DownloadBackground(Context context) {
        this.context = context;

        String serviceID = this.context.getString(R.string.service_id);
        String artistID = this.context.getString(R.string.artist_id);

        // 画像ダウンロードURLセット
        this.downloadURLImage = WidgettaConstants.WIDGET_BASE_URL + "bgimg/" + "service_id/" + serviceID + "/";

        // ダウンロードURLセット
        this.url = WidgettaConstants.WIDGET_BACKGROUND_URL + "service_id/" + serviceID + "/artist_id/" + artistID + "/";

        String appVersion = "";

        PackageManager manager = this.context.getPackageManager();
        try {
            appVersion = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package lookup fails, appVersion stays empty and the agent ends in a bare slash.
        this.userAgent = this.context.getString(R.string.user_agent) + "/" + appVersion;

    }


    /**
     * コンテンツダウンロード
     */
    synchronized public void downloadContents() {

        // プリファレンス取得
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        // count is incremented before the check, so passes run with count 1 to 4: retries follow
        // the first, second and third misses, and there are at most four passes.
        int count = 0;
        do {
            count++;

            // missしたかどうかのフラグ初期化
            missFlg = false;

            // 初期化
            this.downloadFileNameList = new ArrayList<String>();

            if (!missFlg) {
                // データダウンロード
                downloadData();
            }

            if (!missFlg) {
                // DBに登録
                insertDB();
            }

            if (!missFlg) {
                // 不要画像を削除
                deleteFile();
            }

            // missしたかどうかのフラグをセット
            SharedPreferences.Editor e = sharedPreferences.edit();
            // Committed after every pass; downloadData reads it at the start of the next pass or
            // the next call, to force a refresh even when the update value is unchanged.
            e.putBoolean(this.context.getString(R.string.background_miss_flg), missFlg);
            e.commit();

            // missしたら3回までリトライ
        } while (count <= 3 && missFlg);
    }


    /** 
     * データダウンロード
     */
    @SuppressLint("WorldReadableFiles") 
    private void downloadData() {
        // リクエスト処理
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();
        // The app agent is appended to the client's default agent rather than replacing it.
        String originalAgent = httpParams.getParameter("http.useragent").toString();
        httpParams.setParameter("http.useragent", originalAgent + " " + this.userAgent);

        HttpGet httpGet = new HttpGet();
        String enc = "UTF-8";
        this.insertListBackground = new ArrayList<Map<String, String>>();
        this.insertMapBackground = new HashMap<String, String>();
        String tag = "";
        String localTag = "";
        // 前回のダウンロードが失敗していたかどうか
        boolean lastMissFlg = this.sharedPreferences.getBoolean(this.context.getString(R.string.background_miss_flg), false);
        boolean listFlg = false;

        try {
            // URI取得
            URI uri = new URI(this.url);
            uri.getPath();

            // リクエスト取得
            httpGet.setURI(uri);
            HttpResponse httpResponce = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponce.getEntity();
            // Read whole first: the images below are fetched through the same client and its one connection
            InputStream inputStream = new ByteArrayInputStream(EntityUtils.toByteArray(httpEntity));

            // XmlPullParserの利用
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, enc);

            // イベントの種類を示す定数を返す
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                // START_TAG: 開始タグを読み込んだ.
                case XmlPullParser.START_TAG:

                    int countTag = parser.getDepth();
                    tag = parser.getName();

                    // Depth 1 is the root element.
                    if (countTag == 1 && tag.equals("background")) {
                        this.dataNo = 1;
                    }

                    if (countTag == 2 && this.dataNo == 1 && tag.equals("list")) {
                        listFlg = true;
                        this.insertMapBackground = new HashMap<String, String>();
                    } else if (countTag == 2 && this.dataNo == 1 && tag.equals("update")) {
                        // nextText returns the element text and leaves the parser on its end tag,
                        // so the loop's next() continues after it.
                        localTag = parser.nextText();

                        String oldLocalTag = sharedPreferences.getString(this.context.getString(R.string.background_update), "");

                        // Example: saved "v1", feed "v2" gives an update; saved and feed both "v2"
                        // with lastMissFlg true still gives an update.
                        if (!localTag.equals(oldLocalTag)) {
                            // Updateタグの値が変更されていたら更新
                            this.backgroundUpdateFlg = true;
                        } else {
                            this.backgroundUpdateFlg = false;
                            if (lastMissFlg) {
                                this.backgroundUpdateFlg = true;
                            }
                        }
                        // updateタグの値をプリファレンスに保存
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Saved at once, before any image is fetched; if an image later fails, the
                        // unchanged value would skip the next update, which is why the stored miss
                        // flag forces one.
                        editor.putString(this.context.getString(R.string.background_update), localTag);
                        editor.commit();
                    }

                    // Children of a list element. The update flag is read here, so the update
                    // element must come before the list elements for it to govern this response.
                    if (countTag == 3 && listFlg) {
                        localTag = parser.nextText();
                        if (this.backgroundUpdateFlg) {
                            maping(tag, localTag, httpClient, httpGet);
                        }
                    }

                    break;

                // END_TAG: 終了タグを読み込んだ.
                case XmlPullParser.END_TAG:
                    tag = parser.getName();

                    if (listFlg && tag.equals("list")) {
                        // ArrayListに保持
                        if (this.insertMapBackground != null && this.insertMapBackground.size() > 0) {
                            this.insertListBackground.add(insertMapBackground);
                        }

                        // フラグをfalseに
                        listFlg = false;
                    }

                    break;
                }

                // Stops parsing after a failed image, so no further downloads happen in this pass.
                if (missFlg) {
                    break;
                }

                eventType = parser.next();
            }

        } catch (ClientProtocolException e) {
            // Each catch marks a miss and returns; the finally block still runs.
            missFlg = true;
            e.printStackTrace();
            return;
        } catch (IOException e) {
            missFlg = true;
            e.printStackTrace();
            return;
        } catch (XmlPullParserException e) {
            missFlg = true;
            e.printStackTrace();
            return;
        } catch (URISyntaxException e) {
            missFlg = true;
            e.printStackTrace();
            return;
        } finally {
            // Releases the client's connections on both the success and the failure paths.
            httpClient.getConnectionManager().shutdown();
        }
    }


    /**
     * マッピング
     * @param tag マッピング対象のタグ
     * @param localTag XMLの値
     * @param httpClient HTTPクライアント
     * @param httpGet HTTPゲット
     */
    private void maping(String tag, String localTag, HttpClient httpClient, HttpGet httpGet) {

        localTag = localTag.length() > 0 ? localTag : "";

        // Only img values are replaced, by the local file name that downloadImage returns.
        if (tag.equals("img")) {
            localTag = downloadImage(tag, localTag, httpClient, httpGet);
        }

        // Keys are raw XML tag names; insertBackground looks them up through the background_name
        // and background_img strings, so those strings must equal the feed's tag names.
        this.insertMapBackground.put(tag, localTag);
    }


    /**
     * 画像ダウンロード
     * @param tag マッピング対象のタグ
     * @param localTag 対象のローカルタグ
     * @param httpClient ＨＴＴＰクライアント
     * @param httpGet HTTPゲット
     */
    private String downloadImage(String tag, String localTag, HttpClient httpClient, HttpGet httpGet) {

        try {

            String fileName = "";

            // Only URLs under this service's bgimg prefix are fetched; for any other value it is
            // returned unchanged and no file is recorded.
            if (localTag.startsWith(this.downloadURLImage)) {

                String[] split = localTag.split("/");

                if (split.length < 0) {
                    return localTag;
                }

                // Example: ".../bgimg/service_id/12/sky.png" splits to last segment "sky.png",
                // giving "back_sky.png".
                fileName = split[split.length - 1];
                fileName = "back_" + fileName;

                // ダウンロードに失敗した場合もファイル名を返す
                String imageURL = localTag;
                // Assigned before the request, so the failure paths still return the file name.
                localTag = fileName;

                // URI取得
                URI uri = new URI(imageURL);
                uri.getPath();

                // リクエストへセット
                httpGet.setURI(uri);

                // リクエスト取得
                HttpResponse httpResponce = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponce.getEntity();
                // An error answer is a miss, not an image
                if (httpResponce.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    // Consuming the body frees the client's connection so later images can use it.
                    EntityUtils.consume(httpEntity);
                    missFlg = true;
                    return localTag;
                }
                InputStream inputStream = httpEntity.getContent();

                // ファイル出力開始
                FileOutputStream fileOutputStream = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);

                int size = 0;
                // Copies in 10 KB chunks until read returns -1.
                byte[] buf = new byte[1024 * 10];
                while ((size = inputStream.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, size);
                }
                fileOutputStream.close();
                inputStream.close();

                // ダウンロード済みファイル名を保持
                this.downloadFileNameList.add(fileName);
            }

        } catch (URISyntaxException e) {
            missFlg = true;
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            missFlg = true;
            e.printStackTrace();
        } catch (IOException e) {
            missFlg = true;
            e.printStackTrace();
        }

        return localTag;
    }


    /**
     * DB登録
     */
    private void insertDB() {
        DatabaseHelper helper = new DatabaseHelper(this.context);
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();

        // トランザクション開始
        sqLiteDatabase.beginTransaction();

        try {
            // Without an update the empty transaction is still marked successful, so the pass
            // counts as a success.
            if (this.backgroundUpdateFlg) {
                // データベースの削除と登録
                insertBackground(sqLiteDatabase);
            }

            // コミット
            sqLiteDatabase.setTransactionSuccessful();

        } catch (Exception e) {
            // setTransactionSuccessful is not reached, so endTransaction rolls back and the old
            // rows remain.
            missFlg = true;
        } finally {
            // トランザクション終了
            sqLiteDatabase.endTransaction();
            sqLiteDatabase.close();

            // Widget refresh flags are set whenever this step did not miss, including passes where
            // nothing changed.
            if (!missFlg) {
                // ウィジェットアップデートフラグをセット
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(this.context.getString(R.string.widget_update_back), true);
                editor.putBoolean(this.context.getString(R.string.widget_update_back_small), true);
                editor.commit();
            }
        }
    }


    /**
     * 背景挿入
     * @param sqLiteDatabase SQLiteデータベース
     */
    private void insertBackground(SQLiteDatabase sqLiteDatabase) {

        Map<String, String> map = null;

        // The inserts run in finally, so they are attempted even if the delete throws; that
        // exception then reaches insertDB, which rolls back.
        try {
            // 古い情報削除
            sqLiteDatabase.delete("backgroundTable", null, null);

        } finally {

            // 新しい情報登録
            for (int i = 0; i < this.insertListBackground.size(); i++) {
                map = this.insertListBackground.get(i);

                ContentValues contentValues = new ContentValues();

                // A map lacking a key puts a null value for that column.
                contentValues.put(this.context.getString(R.string.background_name), map.get(this.context.getString(R.string.background_name)));
                contentValues.put(this.context.getString(R.string.background_img), map.get(this.context.getString(R.string.background_img)));

                sqLiteDatabase.insert("backgroundTable", null, contentValues);
            }
        }
    }


    /** 
     * 不要画像を削除
     */
    public void deleteFile() {
        // Files are pruned only in passes that replaced the rows.
        if (this.backgroundUpdateFlg) {

            int isDelete = 0;

            // 既に保存されてあるファイルリストを取得
            String[] saveFileName = this.context.fileList();

            // Example: stored back_a.png, back_b.png and settings.xml, with back_a.png downloaded;
            // back_b.png is deleted and the other two stay.
            for (String target : saveFileName) {
                isDelete = 0;
                // Download確認
                for (String fileName : this.downloadFileNameList) {
                    if (target.equals(fileName)) {
                        isDelete = 1;
                        break;
                    }
                }

                if (isDelete == 1) {
                    continue;
                }

                // ファイルが一致しない場合は削除
                if (target.startsWith("back_")) {
                    this.context.deleteFile(target);
                }
            }
        }
    }
}
