/*
 * Makes blocking HTTP calls to the push-notification server on the calling thread. setting and
 * boot send GET requests with a push flag, and regist POSTs a registration id. Each call sends UID
 * and AID headers from AuthUtil plus the app's User-Agent, uses the timeout from an integer
 * resource, and shuts down its own client after the response. A non-200 status or any exception
 * gives false. setting and regist also need an XML body whose retcode element reads "1", which
 * simpleResponse checks. boot accepts any 200 response.
 */
package jp.zenvilio.members.classesArtist;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;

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
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApiPush {

    /**
     * This is the retcode text that simpleResponse treats as success.
     */
    private static final String RESULT_OK = "1";

    private static final String TAG = "DownloadPush";
    
    /**
     * setting returns true only for a 200 response whose XML contains a retcode element equal to
     * "1".
     */
    public static boolean setting(Context context, boolean enablePush) {
        Log.d(TAG, "setting start");
        boolean result = false;
        try {
            // The boolean is sent to the server as 1 for enabled and 0 for disabled.
            String url = getSettingUrl(enablePush ? 1 : 0);
            Log.d(TAG, "url: " + url);
            AuthUtil auth = new AuthUtil(context);
            HttpGet httpGet = new HttpGet(url);
            // The device identifiers from AuthUtil go in custom headers on every request.
            httpGet.setHeader("X-SMARTPHONE-UID", auth.getmUID());
            httpGet.setHeader("X-SMARTPHONE-AID", auth.getmAID());
            httpGet.setHeader("User-Agent", NpfApplication.getUserAgent());
            Log.d(TAG, "userAgent: " + NpfApplication.getUserAgent());

            HttpParams params = new BasicHttpParams();
            // The same resource value in milliseconds is used for both the connect timeout and the
            // socket read timeout.
            params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
            params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));

            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            
            if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                Log.e(TAG, "push setting failed.");
                // The connection manager is shut down on this early return as well, so each
                // client's connections are released whichever way the call ends.
                httpClient.getConnectionManager().shutdown();
                return result;
            }
            // The whole body is read into memory before shutdown, because the parser runs after
            // the connection is closed.
            byte[] response = EntityUtils.toByteArray(httpResponse.getEntity());
            httpClient.getConnectionManager().shutdown();
            
            InputStream in = new ByteArrayInputStream(response);
            XmlPullParser parser = Xml.newPullParser();
            // The reader uses the platform default charset, not a charset declared by the
            // response.
            parser.setInput(new InputStreamReader(in));

            result = simpleResponse(parser);
            Log.e(TAG, "push setting success.");
        } catch (Exception e) {
            // Any exception, including network, timeout or header errors, is logged and gives
            // false rather than reaching the caller.
            Log.d(TAG, "boot exception.", e);
        } 

        Log.d(TAG, "boot end");
        return result;
    }
    
    /**
     * boot takes the flag as an int and passes it to the URL builder unchanged.
     */
    public static boolean boot(Context context, int enablePush) {
        Log.d(TAG, "boot start");
        boolean result = false;
        try {
            String url = getBootUrl(enablePush);
            Log.d(TAG, "url: " + url);
            AuthUtil auth = new AuthUtil(context);
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("X-SMARTPHONE-UID", auth.getmUID());
            httpGet.setHeader("X-SMARTPHONE-AID", auth.getmAID());
            httpGet.setHeader("User-Agent", NpfApplication.getUserAgent());
            Log.d(TAG, "userAgent: " + NpfApplication.getUserAgent());
            
            HttpParams params = new BasicHttpParams();
            params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
            params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));

            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            
            if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                Log.e(TAG, "push boot failed.");
                httpClient.getConnectionManager().shutdown();
                return result;
            }
            // The body is read and then ignored; for boot only the status code counts.
            @SuppressWarnings("unused")
            byte[] response = EntityUtils.toByteArray(httpResponse.getEntity());
            httpClient.getConnectionManager().shutdown();

            // Success here means only that the server answered 200.
            result = true;
            Log.e(TAG, "push boot success.");
        } catch (Exception e) {
            Log.d(TAG, "boot exception.", e);
        } 

        Log.d(TAG, "boot end");
        return result;
    }

    /**
     * Scans the event stream until the first retcode start tag whose text is "1":
     * "<retcode>1</retcode>" gives true, while "<retcode>0</retcode>" keeps scanning and ends in
     * false at END_DOCUMENT.
     */
    private static boolean simpleResponse(XmlPullParser parser) {
        try {
            for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()){
                if(eventType == XmlPullParser.START_TAG
                        && "retcode".equals(parser.getName())
                        && RESULT_OK.equals(parser.nextText())){
                    return true;
                }
            }
        } catch (XmlPullParserException e) {
            // Malformed XML is logged and counts as failure.
            Log.e(TAG, "XmlPullParserException exception.", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException.", e);
        }
        return false;
    }

    /**
     * regist POSTs the registration id as a form field with type "gcm" and succeeds on the same
     * retcode rule as setting.
     */
    public static boolean regist(Context context, String registrationId) {
        boolean result = false;
        try {
            AuthUtil auth = new AuthUtil(context);
            String url = getRegistUrl();
            Log.d(TAG, "url: " + url);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("X-SMARTPHONE-UID", auth.getmUID());
            httpPost.setHeader("X-SMARTPHONE-AID", auth.getmAID());
            httpPost.setHeader("User-Agent", NpfApplication.getUserAgent());
            Log.d(TAG, "userAgent: " + NpfApplication.getUserAgent());
            HttpParams params = new BasicHttpParams();
            params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
            params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));

            List<NameValuePair> requestParams = new ArrayList<NameValuePair>(1);
            requestParams.add(new BasicNameValuePair("registration_id", registrationId));
            requestParams.add(new BasicNameValuePair("type", "gcm"));
            Log.d(TAG, "type: gcm");
            
            // The parameters are sent form-urlencoded, as registration_id=...&type=gcm.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(requestParams);
            httpPost.setEntity(entity);
            
            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            
            if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                Log.e(TAG, "registrationId regist failed.");
                httpClient.getConnectionManager().shutdown();
                return result;
            }
            byte[] response = EntityUtils.toByteArray(httpResponse.getEntity());
            httpClient.getConnectionManager().shutdown();
            
            InputStream in = new ByteArrayInputStream(response);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new InputStreamReader(in));

            result = simpleResponse(parser);
        } catch (Exception e) {
            // Any exception during the request or parsing gives false.
            Log.d(TAG, "regist exception.", e);
        } 
        return result;
    }

    /**
     * The URLs come from WidgettaConstants; this class adds no parameters of its own.
     */
    private static String getSettingUrl(int enablePush) {
        return WidgettaConstants.getPushSettingUrl(enablePush);
    }

    private static String getBootUrl(int enablePush) {
        return WidgettaConstants.getPushBootUrl(enablePush);
    }

    private static String getRegistUrl() {
        return WidgettaConstants.PUSH_REGIST_URL;
    }
}
