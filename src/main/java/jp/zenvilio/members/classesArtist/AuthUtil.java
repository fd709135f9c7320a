/*
 * Builds the device's UID and AID identifiers and makes blocking HTTP calls for the version check,
 * the review mode and the login check. The constructor runs CreateUID and then CreateAID.
 * CreateUID reads the UID from preferences, or makes a new one as an MD5 of the IMEI or of a
 * random seed and saves it. The AID is an MD5 of the UID plus a key, so it changes whenever the
 * UID does. Each static network method builds its own Apache HttpClient request, with the
 * api_timeout_millisec resource as both connect and read timeout. The login response is parsed
 * into a HashMap held on NpfApplication, which loginCheck returns.
 */
package jp.zenvilio.members.classesArtist;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.util.EmtgPreferenceHelper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// 認証取得用クラス

public class AuthUtil {

    /**
     * Holds either the UID read from preferences, reused as stored, or a freshly made 32-character
     * lowercase hex MD5.
     */
    private String mUID = "";		// UID
    /**
     * MD5 of mUID plus AID_KEY, so 32 hex characters; it is set only by CreateAID and does not
     * follow later changes to mUID on its own.
     */
    private String mAID = "";		// AID
    /**
     * mStatus becomes -1 when the IMEI could not be read (no permission, nothing returned or a
     * throw). Otherwise it keeps its initial 0.
     */
    private int mStatus = 0;	// STATUS
    /**
     * Used for preferences, the permission check and the telephony service, so it must be set
     * before CreateUID runs.
     */
    private Context context;

    private static final String PREFERENCES_SUFFIX = ".preferences";

    /**
     * Algorithm names passed to hash; they must be names MessageDigest.getInstance accepts, or
     * hash returns an empty string.
     */
    public static final String CHANGE_MD5 = "MD5";
    public static final String CHANGE_SHA256 = "SHA-256";

    // CONSTRUCTOR
    public AuthUtil(Context context) {
        // Assigned first because CreateUID reads preferences and system services through it.
        this.context = context;

        // CreateUID must come first: the AID hashes mUID, and with the order swapped it would hash
        // the empty initial UID plus the key.
        CreateUID();
        CreateAID();
    }

    // GET UID
    public String getmUID() {
        return mUID;
    }

    // GET AID
    public String getmAID() {
        return mAID;
    }

    // GET STATUS
    public int getStatus() {
        return mStatus;
    }

    // GET SEQNO
    public String getSeqno() {
        // These getters read static fields on NpfApplication that every instance shares, so they
        // return whatever the last parse left there, not anything this instance fetched.
        return NpfApplication.AuthUtil_seqno;
    }

    // GET RETCODE
    public String getRetcode() {
        return NpfApplication.AuthUtil_retcode;
    }

    // GET REASON
    public String getReason() {
        return NpfApplication.AuthUtil_reason;
    }

    // GET DUEDATE
    public String getDuedate() {
        return NpfApplication.AuthUtil_duedate;
    }

    // UID生成
    private void CreateUID() {

        // SharedPreferenceからUIDを取得する
        mUID = EmtgPreferenceHelper.getEmtgUid(context);

        // 既存のuidを取得出来なかった場合(インスタンス未登録の場合)
        if (mUID.equals("") || mUID.equals("37e215c3e6421b00edd81cfc39ddce5f")) {

            // A UID is regenerated only when the stored one is empty or equals the fixed value
            // checked above; any other stored value is kept untouched and mStatus stays 0.
            try {

                // Without READ_PHONE_STATE the IMEI cannot be read either, and the random fallback
                // below makes the UID.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // getDeviceId can return null or an empty string, and both count as a failure;
                    // a SecurityException or any other throw is caught below with the same result.
                    String imei = tm.getDeviceId();

                    if (imei == null || imei.equals("")) {
                        // IMEI取得失敗
                        mStatus = -1;
                    } else {
                        // IMEI取得成功
                        mStatus = 0;
                        // The IMEI path is deterministic: the same IMEI with the same UID_KEY
                        // always yields the same 32-hex UID, even after the preference is cleared.
                        mUID = hash(imei + WidgettaConstants.UID_KEY, AuthUtil.CHANGE_MD5);

                        // UIDをSharedPreferenceに保存
                        EmtgPreferenceHelper.saveEmtgUid(context, mUID);
                    }
                } else {
                    // IMEI取得不可
                    mStatus = -1;
                }
            } catch (Exception e) {
                // IMEI取得例外発生
                mStatus = -1;
                // After any failure mStatus is -1, and the block below still produces and saves a
                // random UID, so mUID is never left empty.
                e.printStackTrace();
            }

            // IMEI取得失敗時
            if (mStatus == -1) {
                // ランダムUID生成
                String tmp = UUID.randomUUID().toString();
                // The seed joins a UUID string, a random double such as "0.73…", and the time in
                // the form yyyyMMdd-HHmmss (15 characters). Hashing it gives a 32-hex UID shaped
                // like the IMEI-based one.
                Random rd = new Random();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                Date current = new Date(System.currentTimeMillis());
                String DateLog = sdf.format(current);

                tmp = tmp + rd.nextDouble() + DateLog;
                // Saving it means later instances read this value back and skip regeneration;
                // without the save, every launch would produce a different UID and AID.
                mUID = hash(tmp + WidgettaConstants.UID_KEY, AuthUtil.CHANGE_MD5);

                // UIDをSharedPreferenceに保存
                EmtgPreferenceHelper.saveEmtgUid(context, mUID);
            }
        }
    }
    // AID生成
    public void CreateAID() {
        // Static Key とUIDからAID生成
        mAID = hash(mUID + WidgettaConstants.AID_KEY, AuthUtil.CHANGE_MD5);
    }
    // Hash変換
    public static final String hash(String original, String change_kind){

        // Returns the lowercase hex form of the digest, two characters per byte: 32 characters for
        // MD5 and 64 for SHA-256.
        MessageDigest md;
        StringBuilder md5Sb = null;
        try {
            md = MessageDigest.getInstance(change_kind);
            md5Sb = new StringBuilder();
            md.reset();
            // getBytes uses the platform default charset, so the same text can hash differently on
            // platforms whose default charset differs.
            md.update(original.getBytes());
            byte[] digest = md.digest();

            for(int i = 0; i < digest.length; i++){

                // The 0xff mask turns the signed byte into 0 to 255, so byte -1 becomes 255 and
                // gives "ff". Byte 10 gives "a", which the check below pads to "0a", so each byte
                // contributes exactly two characters.
                String hexString =  Integer.toHexString(0xff & digest[i]);
                if(hexString.length() == 1){
                    md5Sb.append("0");
                }
                md5Sb.append(hexString);
            }

        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name yields an empty string rather than an exception, and
            // callers such as CreateUID would then store that empty value.
            return "";
        }

        return md5Sb.toString();
    }

    // バージョンチェック
    public static String versionCheck(Context mContext, String strUserAgent) {
        // The result is "-2" for any exception (no network, missing package info, timeout), "0"
        // for a non-200 status, and otherwise the response body decoded as text.
        String strReturn = "-2";

        try {
            // 現在のバージョン情報の取得
            PackageManager pm = mContext.getPackageManager();
            // versionName from the package info is what goes to the server in the "v" header.
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);

            // 現在のバージョンの取得
            String strNowVersion = pi.versionName;

            // 最新バージョン取得
            // 最新バージョン取得URLを指定
            HttpGet httpget = new HttpGet(WidgettaConstants.VERSION_CHECK_URL);

            // リクエスト ヘッダに現在のVersionを追加
            httpget.setHeader("v", strNowVersion);

            // Both timeouts come from the same integer resource, in milliseconds; the user agent
            // is applied to the client through these params.
            HttpParams params = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(params, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
            HttpConnectionParams.setSoTimeout(params, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
            HttpProtocolParams.setUserAgent(params, strUserAgent);

            // HttpClientを生成
            DefaultHttpClient httpClient = new DefaultHttpClient(params);

            // Versionチェックへアクセス
            HttpResponse response = httpClient.execute(httpget);
            // The body is read before the connection manager is shut down, because shutdown
            // releases the connection. The status is checked only afterwards, from the response
            // object already held.
            byte[] bret = EntityUtils.toByteArray(response.getEntity());
            httpClient.getConnectionManager().shutdown();

            // HTTPステータスコードが、OK以外の時
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //  ダウンロードチェックエラー
                Log.e("Connection.download", "download failed");

                // アップデートチェックエラー判定
                strReturn = "0";
            } else {
                // The body is decoded as UTF-8 whatever charset the response declares.
                strReturn = new String(bret, "UTF-8");
            }
        } catch (Exception e) {
            // VersionCheckエラー判定
            strReturn = "-2";
        }

        return strReturn;
    }

    /**
     * レビューモードの取得
     */
    public static void getReviewMode(Context context, String userAgent) {
        // Nothing is returned; the only outcome is the value passed to Utility.saveReviewStatus. A
        // non-200 status or any exception leaves the previously saved review status as it was.
        try {

            // 現在のバージョン情報の取得
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // 現在のバージョンの取得
            String version = pi.versionName;

            // URLにappIDとバージョンを埋め込む
            String app_id = NpfApplication.getStringResource(R.string.app_id);
            // The api_getreview resource is a format string whose two slots are filled in order
            // with app_id and then version.
            String strAuthUrl = String.format(NpfApplication.getStringResource(R.string.api_getreview), app_id, version);

            // レビューモード取得URLを指定
            HttpGet httpGet = new HttpGet(strAuthUrl);

            // リクエスト ヘッダに現在のVersionを追加
            httpGet.setHeader("v", version);

            HttpParams params = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(params, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
            HttpConnectionParams.setSoTimeout(params, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
            HttpProtocolParams.setUserAgent(params, userAgent);

            // HttpClientを生成
            DefaultHttpClient httpClient = new DefaultHttpClient(params);

            // レビューモード取得APIへアクセス
            HttpResponse response = httpClient.execute(httpGet);

            // HTTPステータスコードが、OK以外の時
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //  ダウンロードチェックエラー
                Log.e("Connection.download", "download failed");
            } else {
                byte[] bret = EntityUtils.toByteArray(response.getEntity());
                String strReturnXML = new String(bret, "UTF-8");

                XmlPullParser perser = Xml.newPullParser();
                perser.setInput(new StringReader(strReturnXML));

                // flag is true only between the start and end tags of review_flg, so text anywhere
                // else is ignored.
                int eventType = perser.getEventType();
                boolean flag = false;
                while(eventType != XmlPullParser.END_DOCUMENT){

                    // 文書の開始・終了以外のイベントの場合
                    if(eventType != XmlPullParser.START_DOCUMENT && eventType != XmlPullParser.END_DOCUMENT){

                        switch(eventType){

                            // 開始タグの場合
                            case XmlPullParser.START_TAG:

                                // 項目名
                                String name = perser.getName();
                                // 項目名が一致の場合
                                if(name.equals("review_flg")){
                                    flag = true;
                                }
                                break;

                            case XmlPullParser.END_TAG:

                                if(perser.getName().equals("review_flg")){
                                    flag = false;
                                }
                                break;

                            case XmlPullParser.TEXT:

                                if(flag){
                                    // Text such as "1" in <review_flg>1</review_flg> saves 1.
                                    // Non-numeric or whitespace-padded text makes parseInt throw,
                                    // which the outer catch swallows, ending the parse. If several
                                    // review_flg elements appear, the last one saved wins.
                                    Utility.saveReviewStatus(context, Integer.parseInt(perser.getText()));
                                }
                                break;
                        }
                    }

                    // 次のイベントを取得
                    eventType = perser.next();
                }
            }
        } catch (Exception e) {
            // getReviewModeエラー
        }

    }

    /**
     * ログインチェック
     */
    public static HashMap<String, String> loginCheck(Context context, String userAgent, String uid, String aid, String email, String password) {

        // The shared map is replaced at the start of every call, so after a failed call
        // NpfApplication holds an empty map even though null is returned.
        NpfApplication.AuthUtil_xmlHm = new HashMap<>();

        // キャリアID取得
        String carrierId = WidgettaUtil.getCarrierId(context);

        // 戻る際のフラグ
        boolean gobackflag = false;

        // Returns null on a non-200 status or any exception. Otherwise it returns the map with
        // whichever of seqno, retcode, reason and duedate the response held, possibly none,
        // because XML errors are caught inside xmlParser.
        try {

            String strAuthUrl = WidgettaConstants.getLoginCheckUrl(carrierId);
            URI url = new URI(strAuthUrl);

            HttpPost httpPost = new HttpPost(url);

            // The UID and AID travel as request headers, while email and password go in the
            // form-encoded body under the names "email" and "passwd".
            httpPost.setHeader("X-SMARTPHONE-UID", uid);
            httpPost.setHeader("X-SMARTPHONE-AID", aid);

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
            HttpConnectionParams.setSoTimeout(params, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));

            HttpProtocolParams.setUserAgent(params, userAgent);
            // The timeouts and user agent are attached to the request's params, because the client
            // below is built without any params of its own.
            httpPost.setParams(params);

            // クライアント作成
            DefaultHttpClient httpClient = new DefaultHttpClient();

            // ポストデータ作成
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            postParams.add(new BasicNameValuePair("email", email));
            postParams.add(new BasicNameValuePair("passwd", password));
            httpPost.setEntity(new UrlEncodedFormEntity(postParams));

            // ログインチェックAPIへPostを発行
            HttpResponse response = httpClient.execute(httpPost);
            // HTTPステータスコードが、OK以外の時
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                //  エラー
                Log.e("Connection.download", "download failed");
                gobackflag = true;
            } else {
                byte[] bret = EntityUtils.toByteArray(response.getEntity());
                ByteArrayInputStream xmlIn = new ByteArrayInputStream(bret);

                // XMLパース
                XmlPullParser perser = Xml.newPullParser();
                // No charset is given, so InputStreamReader decodes the body with the platform
                // default charset.
                perser.setInput(new InputStreamReader(xmlIn));

                AuthUtil.xmlParser(perser);

            }
        } catch (Exception e) {
            // Connectionエラー
            gobackflag = true;
        }

        if (gobackflag) {
            return null;
        }

        return NpfApplication.AuthUtil_xmlHm;
    }

    // XMLパース
    private static void xmlParser(XmlPullParser perser) {
        // For each of the four tag names, the walk steps one event into the element and stores the
        // text only if that event is TEXT. An empty element such as <reason></reason> therefore
        // leaves its key absent.
        try {
            // XmlPullParserのイベントを取得
            int eventType = perser.getEventType();

            // XML終端まで繰り返す
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // 開始タグ
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        // 開始タグの名前を取得
                        String strTagName = perser.getName();
                        if (strTagName.equals("seqno")) {
                            // 一つ飛ばし次のイベントへ
                            perser.next();
                            if (perser.getEventType() == XmlPullParser.TEXT) {
                                NpfApplication.AuthUtil_xmlHm.put("seqno", perser.getText());
                            }
                        } else if (strTagName.equals("retcode")) {
                            // 一つ飛ばし次のイベントへ
                            perser.next();
                            if (perser.getEventType() == XmlPullParser.TEXT) {
                                NpfApplication.AuthUtil_xmlHm.put("retcode", perser.getText());
                            }
                        } else if (strTagName.equals("reason")) {
                            // 一つ飛ばし次のイベントへ
                            perser.next();
                            if (perser.getEventType() == XmlPullParser.TEXT) {
                                NpfApplication.AuthUtil_xmlHm.put("reason", perser.getText());
                            }
                        } else if (strTagName.equals("duedate")) {
                            // 一つ飛ばし次のイベントへ
                            perser.next();
                            if (perser.getEventType() == XmlPullParser.TEXT) {
                                NpfApplication.AuthUtil_xmlHm.put("duedate", perser.getText());
                            }
                        }
                        break;
                    }
                }
                // 次のイベントを取得
                System.out.println("");
                // After a match has stepped into the text, this next call moves on to the end tag,
                // which the switch ignores.
                eventType = perser.next();
            }
        } catch (XmlPullParserException e) {
            // A parse error ends the walk, but keys stored before the error stay in the shared
            // map.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 子要素の値をセットする(テキストノード)
    private static void setNodeData(XmlPullParser perser, String strNodeName) {
        // The parser must sit on the start tag of strNodeName, because exactly one event is read
        // ahead. Names are matched ignoring case. retcode, reason and duedate are also copied into
        // the NpfApplication fields that getRetcode, getReason and getDuedate return, while seqno
        // goes only into the map.
        try {
            int iEventType = 0;
            iEventType = perser.next();
            if (iEventType == XmlPullParser.TEXT) {
                if (strNodeName.equalsIgnoreCase("seqno")) {
                    NpfApplication.AuthUtil_xmlHm.put("seqno", perser.getText());
                } else if (strNodeName.equalsIgnoreCase("retcode")) {
                    NpfApplication.AuthUtil_xmlHm.put("retcode", perser.getText());
                    NpfApplication.AuthUtil_retcode = perser.getText();
                } else if (strNodeName.equalsIgnoreCase("reason")) {
                    NpfApplication.AuthUtil_xmlHm.put("reason", perser.getText());
                    NpfApplication.AuthUtil_reason = perser.getText();
                } else if (strNodeName.equalsIgnoreCase("duedate")) {
                    NpfApplication.AuthUtil_xmlHm.put("duedate", perser.getText());
                    NpfApplication.AuthUtil_duedate = perser.getText();
                }
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
