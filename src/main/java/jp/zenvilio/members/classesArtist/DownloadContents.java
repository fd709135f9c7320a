/*
 * Downloads a contents XML feed for a widget and caches its banner, countdown and main-image data
 * in a local database and private files. downloadContents drives one run as a fixed sequence:
 * fetch the XML into a private file, compare its update stamps with those in SharedPreferences,
 * parse the file again to download the referenced images or ZIPs, rewrite the changed tables in
 * one transaction, then delete stale cached files. Every step reads and writes shared instance
 * fields (update flags, parsed row lists, downloaded-name lists and the failure flag missFlg), so
 * the steps must run in this order on a single instance. A failed attempt is retried, and a run
 * that still fails calls Utility.scheduleMain.
 */
package jp.zenvilio.members.classesArtist;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DownloadContents {

    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * url is the contents feed address, user_agent is the suffix added to the HTTP client's
     * default agent, and uid/aid are the optional hashed identity headers; the constructor fills
     * all four.
     */
    private String url = "",user_agent = "",uid = "",aid = "";
    private String downloadURLImage = "";
    /**
     * Shared failure flag: any step that catches an error sets it, and downloadContents skips the
     * remaining steps of an attempt once it is true.
     */
    private boolean missFlg = false;
    /**
     * Section marker set while parsing: 1 after a depth-2 "banner" tag, 2 after "count_down", 3
     * after "image". It stays set until the next such tag.
     */
    private int dataNo = 0;
    /**
     * Rows parsed by downloadData and written by the insert methods; each map's keys are the XML
     * child tag names.
     */
    private List<Map<String, String>> insertListBanner;
    private List<Map<String, String>> insertListCountDown;
    private List<Map<String, String>> insertListCountDownDetail;
    private List<Map<String, String>> insertListImage;
    /**
     * The map for the row currently being parsed; a new map is created at each row's start tag and
     * added to its list at the matching end tag.
     */
    private Map<String, String> insertMapBanner;
    private Map<String, String> insertMapCountDown;
    private Map<String, String> insertMapCountDownDetail;
    private Map<String, String> insertMapImage;
    /**
     * Per-section "needs refresh" flags set by checkUpdate; they gate parsing, table rewrites and
     * file cleanup for their section.
     */
    private boolean bannerUpdateFlg = false ,countdownUpdateFlg = false ,mainUpdateFlg = false;
    private String xmlFileName = "contents.xml";
    /**
     * Local file names saved during the current attempt; the deleteFile methods keep these and
     * remove other files with the same prefix.
     */
    private List<String> downloadBannerList,downloadCountdownList,downloadMainList;
    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, two characters per
     * byte. A byte under 16 gets a leading zero, so 0x0A becomes "0a" rather than "a", and the
     * result is always 32 characters.
     */
    static public String md5(String str) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(str.getBytes());
        byte[] d = md.digest();

        for(int i=0; i<d.length; i++) {
            int v = d[i] & 0xFF;
            if(v < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v & 0xFF));
        }

        return sb.toString();
    }

    /**
     * Builds the request URL, the user agent and the identity hashes once, so downloadContents and
     * its helpers can reuse them on every attempt.
     */
    public DownloadContents(Context context){
        this.context = context;
        String service_id = this.context.getString(R.string.service_id);
        String artist_id = this.context.getString(R.string.artist_id);
        this.downloadURLImage = WidgettaConstants.WIDGET_BASE_URL;
        // The URL path carries the service and artist ids from resources and a fixed banner_limit
        // of 2.
        this.url = WidgettaConstants.WIDGET_CONTENTS_URL + "service_id/" + service_id + "/artist_id/" +artist_id + "/banner_limit/2/";

        String base_user_agent = NpfApplication.getNormalUserAgent();
        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();
        String appver = "";
        try {

            // If the package lookup fails, appver stays empty and the agent ends with a bare "/".
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            appver = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.user_agent = base_user_agent + " " + context.getString(R.string.user_agent) + "/" + appver;
        String device_id = null;

        // The device id is read only when READ_PHONE_STATE is granted; otherwise it stays null and
        // both hashes stay empty.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            device_id = phoneMgr.getDeviceId();
        }

        if(device_id != null){
            try {
                // uid hashes the device id with a fixed suffix, and aid hashes uid with another
                // suffix. If MD5 is unavailable, both keep their empty initial values.
                uid = md5(device_id + "UID_SALT_PLACEHOLDER");
                aid = md5(uid + "AID_SALT_PLACEHOLDER");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }else{
            uid = "";
            aid = "";
        }
    }

    /**
     * Runs one full refresh, retrying failed attempts. The widget_update_main_way preference is
     * true while a run is in progress. On success, widget_update_main and widget_update_main_small
     * are set to true; otherwise a reschedule is requested.
     */
    public void downloadContents(){
        // Locks on the Context, so runs that share the same Context object cannot interleave their
        // file and database work.
        synchronized (this.context){
        // sharedPreferences is assigned here, and checkUpdate reads it, so checkUpdate must not
        // run before this method.
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putBoolean(this.context.getString(R.string.widget_update_main_way),true);
        editor.commit();
        int retryCount = 0;
        do{
            retryCount++;
            // Each attempt starts clean: the failure flag and the lists of files saved in this
            // attempt are reset.
            missFlg = false;

            downloadBannerList = new ArrayList<String>();
            downloadCountdownList = new ArrayList<String>();
            downloadMainList = new ArrayList<String>();

            // The steps depend on each other in order: checkUpdate and downloadData read the file
            // written by downloadXML, downloadData needs the flags set by checkUpdate, and
            // insertDB writes the lists that downloadData filled.
            if(!missFlg)downloadXML();
            if(!missFlg)checkUpdate();
            if(!missFlg)downloadData();
            if(!missFlg)insertDB();
            // Stale-file cleanup runs only after a successful insert, so the files named by the
            // old table rows stay on disk if anything failed.
            if(!missFlg){
                deleteFileBanner();deleteFileCountdown();deleteFileMain();
            }
            editor = this.sharedPreferences.edit();
            // Persisting the flag on every attempt lets the next checkUpdate force a refresh even
            // when the stamps it saved earlier already match.
            editor.putBoolean(this.context.getString(R.string.contents_miss_flg),missFlg);
            editor.commit();
        } while (retryCount <= 3 && missFlg);
        editor = this.sharedPreferences.edit();
        editor.putBoolean(this.context.getString(R.string.widget_update_main_way),false);
        // The widget update flags are raised only on success; on failure the last good data stays
        // in place.
        if(!missFlg){
            editor.putBoolean(this.context.getString(R.string.widget_update_main),true);
            editor.putBoolean(this.context.getString(R.string.widget_update_main_small),true);
        }else{
            Utility.scheduleMain(this.context, DownloadContents.class, true);
        }
        editor.commit();
        }
    }

    /**
     * Fetches the feed and copies the response body into the private file contents.xml,
     * overwriting any earlier copy. Any network, URI or I/O error sets missFlg.
     */
    private void downloadXML(){
        try{
            HttpClient httpClient = new DefaultHttpClient();
            HttpParams params = httpClient.getParams();
            // The configured agent is appended to the client's default agent rather than replacing
            // it.
            String defaultUserAgent = params.getParameter(HttpProtocolParams.USER_AGENT).toString();
            defaultUserAgent = defaultUserAgent + " " + user_agent;
            params.setParameter(HttpProtocolParams.USER_AGENT,defaultUserAgent);
            HttpGet httpGet = new HttpGet();
            URI uri = new URI(url);
            uri.getPath();
            httpGet.setURI(uri);
            // The identity headers are sent only when both hashes are non-empty, which means a
            // device id was available and hashing worked.
            if(uid.length() > 0 && aid.length() > 0){
                httpGet.setHeader("X_SMARTPHONE_UID", uid);
                httpGet.setHeader("X_SMARTPHONE_AID", aid);
            }
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream in = httpEntity.getContent();
            FileOutputStream fileOutputStream = context.openFileOutput(xmlFileName, Context.MODE_PRIVATE);
            int	size = 10*1024;
            byte[] buf=new byte[size];
            while(true)
            {
                int	len = in.read(buf);
                if(len==-1)
                    break;
                fileOutputStream.write(buf, 0, len);
            }
            fileOutputStream.close();
            in.close();

        } catch (ClientProtocolException protocolException) {
            missFlg = true;protocolException.printStackTrace();
        }catch (IOException e) {
            missFlg = true;e.printStackTrace();
        }catch (URISyntaxException e) {
            missFlg = true;e.printStackTrace();
        }
    }
    /**
     * Reads contents.xml and sets one update flag per section by comparing each "update" stamp
     * with the value stored in SharedPreferences. A section is refreshed when its stamp changed,
     * or when it is unchanged but the previous attempt failed. Each new stamp is stored back right
     * away.
     */
    private void checkUpdate(){
        try{
            FileInputStream fileInput = context.openFileInput(xmlFileName);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(fileInput, "UTF-8");
            int eventType = xmlPullParser.getEventType();
            String countUpdate = "";
            // The failure flag persisted by the previous attempt. When it is true, an unchanged
            // stamp still forces an update.
            boolean lastMissFlg = sharedPreferences.getBoolean(this.context.getString(R.string.contents_miss_flg),false);
            // The root element is depth 1, sections are depth 2 and their direct children are
            // depth 3, so the depth checks below tell the section headers apart from their stamps.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:break;
                    case XmlPullParser.START_TAG:
                        int depth = xmlPullParser.getDepth();
                        String name = xmlPullParser.getName();
                        if(depth == 2 && name.equals("banner")){
                            this.dataNo = 1;
                        }else if(depth == 2 && name.equals("count_down")){
                            this.dataNo = 2;
                        }else if(depth == 2 && name.equals("image")){
                            this.dataNo = 3;
                        }
                        // A depth-3 "update" tag inside the banner section holds the banner stamp.
                        // A stored empty string is the default, so the first run with a non-empty
                        // stamp always refreshes.
                        if(depth == 3 && this.dataNo == 1 && name.equals("update")){
                            String update = xmlPullParser.nextText();
                            String oldUpdate = sharedPreferences.getString(this.context.getString(R.string.banner_update),"");
                            if(!update.equals(oldUpdate)){
                                this.bannerUpdateFlg = true;
                            }else{
                                this.bannerUpdateFlg = false;
                                if(lastMissFlg)this.bannerUpdateFlg = true;
                            }
                            // The new stamp is saved before any data is downloaded; if a later
                            // step fails, only the persisted miss flag still forces the refresh on
                            // the next attempt.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(this.context.getString(R.string.banner_update), update);
                            editor.commit();
                        }else if(depth == 3 && this.dataNo == 2 && name.equals("update")){
                            // Countdown stamps are concatenated instead of compared one by one.
                            // For example, stamps "A" and "B" become "AB", so a change to any of
                            // them changes the combined value, which is compared after the whole
                            // document is parsed.
                            countUpdate += xmlPullParser.nextText();
                        }else if(depth == 3 && this.dataNo == 3 && name.equals("update")){
                            String update = xmlPullParser.nextText();
                            String oldUpdate = sharedPreferences.getString(this.context.getString(R.string.main_update),"");
                            if(!update.equals(oldUpdate)){
                                this.mainUpdateFlg = true;
                            }else{
                                this.mainUpdateFlg = false;
                                if(lastMissFlg)this.mainUpdateFlg = true;
                            }
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(this.context.getString(R.string.main_update),update);
                            editor.commit();
                        }
                        break;
                    case XmlPullParser.END_TAG:break;
                    default:break;
                }
                eventType = xmlPullParser.next();
            }
            fileInput.close();
            String oldCountUpdate = sharedPreferences.getString(this.context.getString(R.string.countdown_update),"");
            if(!countUpdate.equals(oldCountUpdate)){
                this.countdownUpdateFlg = true;
            }else{
                this.countdownUpdateFlg = false;
                if(lastMissFlg)this.countdownUpdateFlg = true;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(this.context.getString(R.string.countdown_update), countUpdate);
            editor.commit();
        } catch (ClientProtocolException protocolException) {
            missFlg = true;protocolException.printStackTrace();
        } catch (IOException e) {
            missFlg = true;e.printStackTrace();
        } catch (XmlPullParserException e) {
            missFlg = true;e.printStackTrace();
        }
    }
    /**
     * Parses contents.xml again and builds the row lists for each section. Fields are kept only
     * for sections whose update flag is set, and image or ZIP references are replaced by the names
     * of the downloaded local files. One HttpClient and HttpGet are reused for every download in
     * this pass.
     */
    @SuppressLint("WorldReadableFiles")
    private void downloadData(){
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        String defaultUserAgent = params.getParameter(HttpProtocolParams.USER_AGENT).toString();
        defaultUserAgent = defaultUserAgent + " " + user_agent;
        params.setParameter(HttpProtocolParams.USER_AGENT,defaultUserAgent);
        HttpGet httpGet = new HttpGet();
        this.insertListBanner = new ArrayList<Map<String, String>>();
        this.insertListCountDown = new ArrayList<Map<String, String>>();
        this.insertListCountDownDetail = new ArrayList<Map<String, String>>();
        this.insertListImage = new ArrayList<Map<String, String>>();
        this.insertMapBanner = new HashMap<String, String>();
        this.insertMapCountDown = new HashMap<String, String>();
        this.insertMapCountDownDetail = new HashMap<String, String>();
        this.insertMapImage = new HashMap<String, String>();
        // Resetting the marker makes the section detection start from scratch rather than continue
        // from checkUpdate's last section.
        this.dataNo = 0;
        try{
            FileInputStream fileInput = context.openFileInput(xmlFileName);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(fileInput, "UTF-8");
            int eventType = xmlPullParser.getEventType();
            String tagName="";
            // These mark which element's children are being read: a banner list item, the
            // count_down element itself, a countdown detail, or an image list item.
            boolean rootFlgBanner=false,cdFlg=false,cdDetailFlg=false,rootFlgImage=false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                int tagDepth = 0;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagDepth = xmlPullParser.getDepth();
                        tagName = xmlPullParser.getName();
                        if(tagDepth == 2 && tagName.equals("banner")){
                            this.dataNo = 1;
                        }else if(tagDepth == 2 && tagName.equals("count_down")){
                            this.dataNo = 2;
                        }else if(tagDepth == 2 && tagName.equals("image")){
                            this.dataNo = 3;
                        }
                        if(tagDepth == 3 && this.dataNo == 1 && tagName.equals("list")){
                            this.insertMapBanner = new HashMap<String, String>();
                            rootFlgBanner = true;
                        }else if(tagDepth == 2 && this.dataNo == 2 && tagName.equals("count_down")){
                            this.insertMapCountDown = new HashMap<String, String>();
                            cdFlg = true;
                        }else if(tagDepth == 3 && this.dataNo == 2 && tagName.equals("detail")){
                            this.insertMapCountDownDetail = new HashMap<String, String>();
                            cdDetailFlg = true;
                        }else if(tagDepth == 3 && this.dataNo == 3 && tagName.equals("list")){
                            this.insertMapImage = new HashMap<String, String>();
                            rootFlgImage = true;
                        }
                        // nextText is always called so the parser moves past the field, even when
                        // the section is not being refreshed and the value is thrown away.
                        if(tagDepth == 4 && rootFlgBanner){
                            String tagText = xmlPullParser.nextText();
                            if(this.bannerUpdateFlg){
                                if(tagText.length()<=0){
                                    tagText = "";
                                }
                                if(tagName.equals("img")){
                                    // A banner img URL is replaced by the name of the local copy,
                                    // such as "bnr_x.png", or left as the URL when it is not under
                                    // the banner download path.
                                    tagText = downloadImage(tagText,tagText,httpClient,httpGet,"bnr");
                                }
                                this.insertMapBanner.put(tagName, tagText);
                            }
                        }else if(tagDepth == 3 && cdFlg && !tagName.equals("detail") && !tagName.equals("update")){
                            String tagText = xmlPullParser.nextText();
                            if(this.countdownUpdateFlg){
                                if(tagText.length()<=0){
                                    tagText = "";
                                }
                                if(tagName.equals("file")){
                                    // A countdown file is a ZIP: its entries are extracted, and
                                    // the stored value becomes the archive's last path segment
                                    // without a prefix.
                                    tagText = downloadImage(tagText,tagText,httpClient,httpGet,"countdown");
                                }
                                this.insertMapCountDown.put(tagName, tagText);
                            }
                        }else if(tagDepth == 4 && cdDetailFlg){
                            String tagText = xmlPullParser.nextText();
                            if(this.countdownUpdateFlg){
                                if(tagText.length()<=0){
                                    tagText = "";
                                }
                                this.insertMapCountDownDetail.put(tagName, tagText);
                            }
                        }else if(tagDepth == 4 && rootFlgImage){
                            String tagText = xmlPullParser.nextText();
                            if(this.mainUpdateFlg){
                                if(tagText.length()<=0){
                                    tagText = "";
                                }
                                if(tagName.equals("img")){
                                    tagText = downloadImage(tagText,tagText,httpClient,httpGet,"img");
                                }
                                this.insertMapImage.put(tagName, tagText);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = xmlPullParser.getName();
                        if(tagName.equals("list") && rootFlgBanner){
                            if(this.insertMapBanner != null && this.insertMapBanner.size() > 0){
                                this.insertListBanner.add(this.insertMapBanner);
                            }
                            rootFlgBanner = false;
                        }else if(tagName.equals("count_down") && cdFlg){
                            if(this.insertMapCountDown != null && this.insertMapCountDown.size() > 0){
                                this.insertListCountDown.add(this.insertMapCountDown);
                            }
                            cdFlg = false;
                        }else if(tagName.equals("detail") && cdDetailFlg){
                            // The detail row copies title, position, start_date and end_date from
                            // the enclosing count_down row, so those fields have to come before
                            // the detail element in the document. The dates are stored under
                            // w_start_date and w_end_date.
                            if(this.insertMapCountDown != null && this.insertMapCountDown.size() > 0){
                                String title = this.insertMapCountDown.get("title").toString();
                                String position = this.insertMapCountDown.get("position").toString();
                                String start = this.insertMapCountDown.get("start_date").toString();
                                String end = this.insertMapCountDown.get("end_date").toString();

                                this.insertMapCountDownDetail.put("title",title);
                                this.insertMapCountDownDetail.put("position",position);
                                this.insertMapCountDownDetail.put("w_start_date",start);
                                this.insertMapCountDownDetail.put("w_end_date",end);
                            }
                            // Unlike the other sections, a detail row is added even when it is
                            // empty.
                            this.insertListCountDownDetail.add(this.insertMapCountDownDetail);
                            cdDetailFlg = false;
                        }else if(tagName.equals("list") && rootFlgImage){
                            if(this.insertMapImage != null && this.insertMapImage.size() > 0){
                                this.insertListImage.add(this.insertMapImage);
                            }
                            rootFlgImage = false;
                        }
                        break;
                    case XmlPullParser.START_DOCUMENT:break;
                    case XmlPullParser.END_DOCUMENT:break;
                    default: break;
                }
                // A failed download sets missFlg inside the switch; parsing stops at once so the
                // attempt can be retried.
                if(this.missFlg){fileInput.close();return;}
                eventType = xmlPullParser.next();
            }
            fileInput.close();
        } catch (ClientProtocolException protocolException) {
            missFlg = true;protocolException.printStackTrace();
        } catch (IOException e) {
            missFlg = true;e.printStackTrace();
        } catch (XmlPullParserException e) {
            missFlg = true;e.printStackTrace();
        }


    }

    /**
     * Downloads a file referenced by a section and returns the name to store in its row. URLs
     * outside the base URL plus dir are returned unchanged. Successful banner and image downloads
     * are recorded so the cleanup methods keep them. Errors set missFlg, and the name built so far
     * is returned.
     */
    private String downloadImage(String Url,String insertFileName,HttpClient httpClient,HttpGet httpGet,String dir){
        String img_url = "";
        String fileName = "";
        try{
            img_url = Url;
            // Only URLs that start with the base URL followed by the section directory are
            // downloaded; any other URL is returned unchanged.
            if(!img_url.startsWith(this.downloadURLImage + dir))return insertFileName;
            String[] pArray = insertFileName.split("/");
            if(pArray.length < 0) return insertFileName;
            // The local name comes from the last path segment; for example, ".../img/a/b.png"
            // gives "b.png".
            fileName = pArray[pArray.length - 1];
            // A countdown ZIP is extracted by downloadZIP, which records its own entry names, so
            // no single file is written here.
            if(dir.equals("countdown")){
                downloadZIP(img_url,httpClient,httpGet);
            }else{
                // The dir prefix keeps sections apart in the shared files directory: "b.png" under
                // "img" becomes "img_b.png", the prefix deleteFileMain looks for.
                fileName = dir + "_" +fileName;
                URI uri = new URI(img_url);
                uri.getPath();
                httpGet.setURI(uri);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream in = httpEntity.getContent();
                // openFileOutput with MODE_PRIVATE replaces any existing file of the same name.
                FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                int	size = 10*1024;
                byte[] buf=new byte[size];
                while(true)
                {
                    int	len = in.read(buf);
                    if(len==-1)
                        break;
                    fileOutputStream.write(buf, 0, len);
                }
                fileOutputStream.close();
                in.close();
                if(dir.equals("bnr")){
                    this.downloadBannerList.add(fileName);
                }else if(dir.equals("img")){
                    this.downloadMainList.add(fileName);
                }
            }
        } catch (URISyntaxException e) {
            missFlg = true;e.printStackTrace();
        } catch (ClientProtocolException protocolException) {
            missFlg = true;protocolException.printStackTrace();
        }catch (IOException e) {
            missFlg = true;e.printStackTrace();
        }
        return fileName;
    }

    /**
     * Rewrites every flagged table inside one transaction. Any exception sets missFlg, and because
     * setTransactionSuccessful is then never reached, endTransaction rolls back all of the deletes
     * and inserts together.
     */
    private void insertDB(){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try{
            if(bannerUpdateFlg){
                this.insertBanner(db);
            }
            // Both countdown tables share countdownUpdateFlg, so they are always replaced
            // together.
            if(countdownUpdateFlg){
                this.insertCountDown(db);
            }
            if(countdownUpdateFlg){
                this.insertCountDownDetail(db);
            }
            if(mainUpdateFlg){
                this.insertMainImg(db);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            missFlg = true;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Empties bannerTable and inserts one row per parsed banner. The resource string used as the
     * column name is also used as the map key, so it must equal the XML child tag name.
     */
    private void insertBanner(SQLiteDatabase db){
        try {
            db.delete("bannerTable", null, null);
        } finally {
            // An empty list leaves the table empty, for example when the feed has no banner items.
            for(int i = 0 ;i <this.insertListBanner.size(); i++){
                Map<String,String> tempMap = this.insertListBanner.get(i);
                ContentValues values = new ContentValues();
                values.put(this.context.getString(R.string.banner_img), tempMap.get(this.context.getString(R.string.banner_img)));
                values.put(this.context.getString(R.string.banner_url), tempMap.get(this.context.getString(R.string.banner_url)));
                db.insert("bannerTable", null, values);
            }
        }
    }

    /**
     * Replaces countDownTable with the parsed countdown rows. Each column is read from the map
     * under the same resource-string key; a missing key stores null.
     */
    private void insertCountDown(SQLiteDatabase db){
        try{
            db.delete("countDownTable", null, null);
        } finally {
            for(int i = 0 ;i <this.insertListCountDown.size(); i++){
                Map<String,String> tempMap = this.insertListCountDown.get(i);
                ContentValues values = new ContentValues();
                values.put(this.context.getString(R.string.countdown_title), tempMap.get(this.context.getString(R.string.countdown_title)));
                values.put(this.context.getString(R.string.countdown_event_date), tempMap.get(this.context.getString(R.string.countdown_event_date)));
                values.put(this.context.getString(R.string.countdown_file), tempMap.get(this.context.getString(R.string.countdown_file)));
                values.put(this.context.getString(R.string.countdown_position), tempMap.get(this.context.getString(R.string.countdown_position)));
                values.put(this.context.getString(R.string.countdown_start_date), tempMap.get(this.context.getString(R.string.countdown_start_date)));
                values.put(this.context.getString(R.string.countdown_end_date), tempMap.get(this.context.getString(R.string.countdown_end_date)));
                db.insert("countDownTable", null, values);
            }
        }
    }

    /**
     * Replaces countDownDetailTable with one row per detail element, including the title, position
     * and window dates copied over in downloadData.
     */
    private void insertCountDownDetail(SQLiteDatabase db){
        try{
            db.delete("countDownDetailTable", null, null);
        } finally {
            for(int i = 0 ;i <this.insertListCountDownDetail.size(); i++){
                Map<String,String> tempMap = this.insertListCountDownDetail.get(i);
                ContentValues values = new ContentValues();
                values.put(this.context.getString(R.string.detail_position), tempMap.get(this.context.getString(R.string.detail_position)));
                // The "countdown_" prefix matches the names downloadZIP gives extracted entries,
                // so the stored name points to the local file. A missing value becomes
                // "countdown_null".
                String img_name = "countdown" + "_" + tempMap.get(this.context.getString(R.string.detail_img));
                values.put(this.context.getString(R.string.detail_img), img_name);
                values.put(this.context.getString(R.string.detail_url), tempMap.get(this.context.getString(R.string.detail_url)));
                values.put(this.context.getString(R.string.detail_start_date), tempMap.get(this.context.getString(R.string.detail_start_date)));
                values.put(this.context.getString(R.string.detail_w_start_date), tempMap.get(this.context.getString(R.string.detail_w_start_date)));
                values.put(this.context.getString(R.string.detail_w_end_date), tempMap.get(this.context.getString(R.string.detail_w_end_date)));
                db.insert("countDownDetailTable", null, values);
            }
        }
    }
    /**
     * Replaces mainImgTable with the parsed image rows, storing each start date and the local
     * image name returned by downloadImage.
     */
    private void insertMainImg(SQLiteDatabase db){
        try{
            db.delete("mainImgTable", null, null);
        } finally {
            for(int i = 0 ;i <this.insertListImage.size(); i++){
                Map<String,String> tempMap = this.insertListImage.get(i);
                ContentValues values = new ContentValues();
                values.put(this.context.getString(R.string.main_start_date), tempMap.get(this.context.getString(R.string.main_start_date)));
                values.put(this.context.getString(R.string.main_img), tempMap.get(this.context.getString(R.string.main_img)));

                db.insert("mainImgTable", null, values);
            }
        }
    }

    /**
     * When banners were refreshed, deletes every private file starting with "bnr_" that this
     * attempt did not save, which drops images from earlier feeds.
     */
    public void deleteFileBanner(){
        if(this.bannerUpdateFlg){
            String[] fileList = this.context.fileList();
            for (String str : fileList) { // 中身をすべて処理する
                boolean deleteFlg = true;
                for(String tempFile : this.downloadBannerList){
                    if(str.equals(tempFile)){
                        deleteFlg = false;break;
                    }
                }
                // The prefix check keeps other sections' files and contents.xml from being
                // deleted.
                if(deleteFlg && str.startsWith("bnr_")){
                    this.context.deleteFile(str);
                }
            }
        }
    }

    /**
     * Same cleanup for the "countdown_" files, keeping only the entries extracted from this
     * attempt's ZIPs.
     */
    public void deleteFileCountdown(){
        if(this.countdownUpdateFlg){
            String[] fileList = this.context.fileList();
            for (String str : fileList) { // 中身をすべて処理する
                boolean deleteFlg = true;
                for(String tempFile : this.downloadCountdownList){
                    if(str.equals(tempFile)){
                        deleteFlg = false;break;
                    }
                }
                if(deleteFlg && str.startsWith("countdown_")){
                    this.context.deleteFile(str);
                }
            }
        }
    }

    /**
     * Same cleanup for the "img_" files, keeping the main images downloaded in this attempt.
     */
    public void deleteFileMain(){
        if(this.mainUpdateFlg){
            String[] fileList = this.context.fileList();
            for (String str : fileList) { // 中身をすべて処理する
                boolean deleteFlg = true;
                for(String tempFile : this.downloadMainList){
                    if(str.equals(tempFile)){
                        deleteFlg = false;break;
                    }
                }
                if(deleteFlg && str.startsWith("img_")){
                    this.context.deleteFile(str);
                }
            }
        }
    }
    /**
     * Streams a ZIP from the URL and writes each entry into the files directory as "countdown_"
     * plus the entry name, recording each name for deleteFileCountdown. Errors set missFlg.
     */
    @SuppressLint("WorldReadableFiles")
    private void downloadZIP(String img_url,HttpClient httpClient,HttpGet httpGet) {
        try {
            URI uri = new URI(img_url);
            uri.getPath();
            httpGet.setURI(uri);
            HttpResponse response = httpClient.execute(httpGet);

            HttpEntity httpEntity = response.getEntity();
            InputStream in = httpEntity.getContent();
            ZipInputStream zis = new ZipInputStream(in);
            ZipEntry zipEntry = null;

            while ((zipEntry = zis.getNextEntry()) != null) {
                String fileName = "countdown" + "_" + zipEntry.getName();
                File baseDir = context.getFilesDir();
                File outFile = new File(baseDir.toString() + "/" + fileName);
                // Entries whose resolved path would fall outside the files directory, for example
                // names containing "../", are skipped rather than written.
                if (!outFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }
                // The false argument truncates an existing file, so each extracted entry fully
                // replaces its earlier copy.
                FileOutputStream fos = new FileOutputStream(outFile, false);
                byte[] buf = new byte[1024];
                int size = 0;
                // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                // copies exactly one entry.
                while ((size = zis.read(buf, 0, buf.length)) > -1) {
                    fos.write(buf, 0, size);
                }
                fos.close();
                zis.closeEntry();
                // The name is recorded only after the entry is fully written.
                this.downloadCountdownList.add(fileName);
            }
            // Closing reads the rest of the response (the ZIP's directory), which frees the client's one connection
            zis.close();
        } catch (URISyntaxException e) {
            missFlg = true;e.printStackTrace();
        } catch (ClientProtocolException protocolException) {
            missFlg = true;protocolException.printStackTrace();
        }catch (IOException e) {
            missFlg = true;e.printStackTrace();
        }
    }
}
