/*
 * Fetches two small XML documents over HTTP and parses them with XmlPullParser: a list of allowed
 * URL entries and the time of its last update. Each public method reads the whole response into
 * memory, shuts the client down, and then gives a parser over those bytes to a private parse
 * method. Failures are logged instead of thrown, so getWhiteList returns an empty list and
 * whiteListUpdate returns null.
 */
package jp.zenvilio.members.classesArtist;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.classesArtist.entity.WhiteListEntity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DownloadWhiteList {
	
	private static final String TAG = "DownloadWhiteList";
	
	public static List<WhiteListEntity> getWhiteList(final Context context) {
		List<WhiteListEntity> whiteList = new ArrayList<WhiteListEntity>();
		
		try {
			// Both timeouts come from the api_timeout_millisec integer resource; the helper calls
			// below write the same two parameters again with that value.
			HttpGet request = new HttpGet(WidgettaConstants.WHITELIST_URL);
			HttpParams httpParams = new BasicHttpParams();
			httpParams.setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT,
					NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
			httpParams.setIntParameter(
					HttpConnectionParams.SO_TIMEOUT,
					NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
			HttpConnectionParams.setSoTimeout(httpParams,
					NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
			HttpConnectionParams.setConnectionTimeout(httpParams,
					NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			
			HttpResponse httpResponse = httpClient.execute(request);
			// Any status other than 200 shuts the client down and returns the still-empty list.
			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e("Connection.download", "download whitelist failed");
				httpClient.getConnectionManager().shutdown();
				return whiteList;
			}
			
			// The body is buffered before shutdown, so parsing no longer needs the connection; the
			// reader decodes it with the platform default charset.
			byte[] buff = EntityUtils.toByteArray(httpResponse.getEntity());
			httpClient.getConnectionManager().shutdown();
			ByteArrayInputStream input = new ByteArrayInputStream(buff);
			XmlPullParser xmlPullParser = android.util.Xml.newPullParser();
			xmlPullParser.setInput(new InputStreamReader(input));
			
			whiteList = whiteListXmlParser(xmlPullParser);
		} catch (Exception ex) {
			Log.d(TAG, "getWhiteList exception.", ex);
		}
		
		return whiteList;
	}
	
	public static Date whiteListUpdate(final Context context) {
		Date whiteListLastUpdate = null;
		
		try {
			HttpGet request = new HttpGet(WidgettaConstants.WHITELIST_UPDATE_URL);
			HttpParams httpParams = new BasicHttpParams();
			httpParams.setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT,
					NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
			httpParams.setIntParameter(
					HttpConnectionParams.SO_TIMEOUT,
					NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
			// These calls set the same parameters as the lines above, so this request uses 3000 ms
			// for both timeouts instead of the resource value.
			HttpConnectionParams.setSoTimeout(httpParams, 3000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			
			HttpResponse httpResponse = httpClient.execute(request);
			if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e("Connection.download", "download whitelist update failed");
				httpClient.getConnectionManager().shutdown();
				return whiteListLastUpdate;
			}
			
			byte[] buff = EntityUtils.toByteArray(httpResponse.getEntity());
			httpClient.getConnectionManager().shutdown();
			ByteArrayInputStream input = new ByteArrayInputStream(buff);
			XmlPullParser xmlPullParser = android.util.Xml.newPullParser();
			xmlPullParser.setInput(new InputStreamReader(input));
			
			whiteListLastUpdate = whiteListLastUpdateXmlParser(xmlPullParser);
		} catch (Exception ex) {
			Log.d(TAG, "whiteListUpdate exception.", ex);
		}
		
		return whiteListLastUpdate;
	}
	
	/**
	 * Builds one WhiteListEntity per item: an item start tag creates it, url and type tags fill
	 * it, and the item end tag adds it. Tags are matched by name at any depth. A url or type tag
	 * before the first item finds entity null, and that NullPointerException escapes to the
	 * caller's catch. A parse or read error ends the loop and returns the items closed so far.
	 */
	private static List<WhiteListEntity> whiteListXmlParser(final XmlPullParser xmlPullParser) {
		List<WhiteListEntity> result = new ArrayList<WhiteListEntity>();

		try {
			WhiteListEntity entity = null;

			String nameStr = "";
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					nameStr = xmlPullParser.getName();
					if ("item".equals(nameStr)) {
						entity = new WhiteListEntity();
					} else if ("url".equals(nameStr)) {
						entity.setUrl(xmlPullParser.nextText());
					} else if ("type".equals(nameStr)) {
						int type = 0;
						try {
							type = Integer.parseInt(xmlPullParser.nextText());
						} catch (NumberFormatException nfe) {
							// 数値でなければ0とする
						}

						entity.setType(type);
					}
					break;
				case XmlPullParser.END_TAG:
					if ("item".equals(xmlPullParser.getName())) {
						result.add(entity);
					}
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException ex) {
			Log.e(TAG, "XmlPullParserException exception.", ex);
		} catch (IOException iox) {
			Log.e(TAG, "IOException.", iox);
		}

		return result;
	}
	
	/**
	 * Keeps the value of the last date tag, parsed with the pattern yyyy-MM-dd HH:mm:ss in the
	 * default time zone; a date that fails to parse resets the value to null.
	 */
	private static Date whiteListLastUpdateXmlParser(XmlPullParser xmlPullParser) {
		Date result = null;
		
		try {
			// 解析が最後まで終わった場合のみ結果とする
			Date parsed = null;
			String nameStr = "";
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (XmlPullParser.START_TAG == eventType) {
					String dateString = null;
					nameStr = xmlPullParser.getName();
					if ("date".equals(nameStr)) {
						xmlPullParser.next();
						// An empty date tag is followed by its end tag rather than TEXT, so it
						// leaves the previous value unchanged.
						if (xmlPullParser.getEventType() == XmlPullParser.TEXT) {
							dateString = xmlPullParser.getText();
						}
					}
					if (dateString != null) {
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							parsed = format.parse(dateString);
						} catch (ParseException ex) {
							Log.e(TAG, "ParseException. dateString: " + dateString, ex);
							parsed = null;
						}
					}
				}
				eventType = xmlPullParser.next();
			}
			result = parsed;
		} catch (XmlPullParserException ex) {
			Log.e(TAG, "XmlPullParserException exception.", ex);
		} catch (IOException iox) {
			Log.e(TAG, "IOException.", iox);
		}
		
		return result;
	}
}
