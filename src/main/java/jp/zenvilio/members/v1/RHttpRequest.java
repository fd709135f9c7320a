/*
 * Sends one HTTP POST or GET through the Apache HttpClient, built from a DocRHttpRequest, and
 * wraps the raw response in a DocRHttpResponse. The other methods then read that response's body,
 * its headers or its Set-Cookie value. Failures are reported by returning null and recording a
 * negative code in mnRequestStatus, which the instance keeps for later reads. The body and header
 * helpers act only on a 200 status.
 */
package jp.zenvilio.members.v1;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.v1.doc.DocRHttpRequest;
import jp.zenvilio.members.v1.doc.DocRHttpRequest.StHttpHeader;
import jp.zenvilio.members.v1.doc.DocRHttpResponse;

import org.apache.http.Header;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class RHttpRequest {
  public static final int RHTTPREQUEST_REQUEST_TYPE_POST = 0;
  public static final int RHTTPREQUEST_REQUEST_TYPE_GET = 1;
  public static final int REQUEST_STATUS_OK = 200;
  public static final int REQUEST_STATUS_UNKNOW_PAGE = 404;
  public static final int REQUEST_STATUS_UNSUPPORT_ENCODING = -9997;
  public static final int REQUEST_STATUS_NO_NETWORK = -9995;
  /**
   * This code and REQUEST_STATUS_CONNECT_TIMEOUT are both -9999, so mnRequestStatus has the same
   * value after either kind of timeout.
   */
  public static final int REQUEST_STATUS_SOCKET_TIMEOUT = -9999;
  public static final int REQUEST_STATUS_CONNECT_TIMEOUT = -9999;
  public static final int REQUEST_STATUS_IOEXCEPTION = -9996;
  
  /**
   * Only failure paths write this field; a successful request leaves whatever value it already
   * held, starting with REQUEST_STATUS_IOEXCEPTION.
   */
  public int mnRequestStatus = REQUEST_STATUS_IOEXCEPTION;
  public RHttpRequest()
  {
  }
  
  /**
   * Type 0 sends a POST; any other value sends a GET.
   */
  public DocRHttpResponse RHttpRequestExecute(DocRHttpRequest in_csRequest, int in_nRequestType)
  {
    DocRHttpResponse csRetResponse = new DocRHttpResponse(in_csRequest.mcsContext, in_csRequest.mstrRequestURL);
    DefaultHttpClient csHttpclient = new DefaultHttpClient();
    HttpParams csParam = new BasicHttpParams();
    // The same resource value limits both connecting and waiting for data.
    csParam.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
    csParam.setIntParameter(HttpConnectionParams.SO_TIMEOUT, NpfApplication.getIntegerResource(R.integer.api_timeout_millisec));
    
    try {
      if(RHTTPREQUEST_REQUEST_TYPE_POST == in_nRequestType)
      {
        HttpPost csHttppost = new HttpPost(in_csRequest.mstrRequestURL);
        
        // mstrCookie must be non-null; an empty string means no Cookie header is sent.
        if(in_csRequest.mstrCookie.length() > 0)
        {
          csHttppost.addHeader("Cookie", in_csRequest.mstrCookie);
        }
        // addHeader appends, so a header repeating a name already present is sent alongside it,
        // not in its place.
        for(StHttpHeader stHederList : in_csRequest.m_stHederList ){
        	 csHttppost.addHeader(stHederList.m_strkey, stHederList.m_strValue);
        }
        if(in_csRequest.maryNameValue !=null)
        {
        	 // The form body is sent UTF-8 encoded and only when a name/value list is present;
        	 // otherwise the POST has no body.
        	 csHttppost.setEntity(new UrlEncodedFormEntity(in_csRequest.maryNameValue, HTTP.UTF_8));
        }
        
        csHttppost.setParams(csParam);
        csRetResponse.mhttpResponse =  csHttpclient.execute(csHttppost);
      }
      else
      {
        HttpGet csHttpget = new HttpGet(in_csRequest.mstrRequestURL);
        if(in_csRequest.mstrCookie.length() > 0)
        {
          csHttpget.addHeader("Cookie", in_csRequest.mstrCookie);
        }
        // Only GET sends this extra single header; it is skipped when m_strKey is empty.
        if(in_csRequest.m_strKey.length() > 0)
        {
        	csHttpget.addHeader(in_csRequest.m_strKey,in_csRequest.m_strValue);
        }
        for(StHttpHeader stHederList : in_csRequest.m_stHederList ){
       	 csHttpget.addHeader(stHederList.m_strkey, stHederList.m_strValue);
        }
        csHttpget.setParams(csParam);
        csRetResponse.mhttpResponse = csHttpclient.execute(csHttpget);
      }
      // The response entity is left unread; GetStringFromResponseInfo consumes it later.
      return csRetResponse;

    } catch (ConnectTimeoutException e) {
    	mnRequestStatus = RHttpRequest.REQUEST_STATUS_CONNECT_TIMEOUT;
    	e.printStackTrace();
    	
    } catch (SocketTimeoutException e){
    	mnRequestStatus = RHttpRequest.REQUEST_STATUS_SOCKET_TIMEOUT;
    	e.printStackTrace();
    	
    } catch (UnsupportedEncodingException e) {
      mnRequestStatus = RHttpRequest.REQUEST_STATUS_UNSUPPORT_ENCODING;
      e.printStackTrace();
      
    } catch (IOException e) {
      mnRequestStatus = RHttpRequest.REQUEST_STATUS_IOEXCEPTION;
      e.printStackTrace();
    }

    // Reached only after one of the caught exceptions; any other exception propagates to the
    // caller.
    return null;
  }
  
  
  public String GetStringFromResponseInfo(DocRHttpResponse in_csResponse)
  {
    if(null == in_csResponse)
    {
      // A null response, as returned after a failed request, gives an empty string.
      return "";
    }
    
    // Any status other than 200 also yields an empty string, so an error body is never returned.
    if(in_csResponse.mhttpResponse.getStatusLine().getStatusCode() == REQUEST_STATUS_OK){
      try {
        ByteArrayOutputStream csStream = new ByteArrayOutputStream();
        in_csResponse.mhttpResponse.getEntity().writeTo(csStream);
        // ByteArrayOutputStream.toString decodes with the platform default charset, not the
        // charset the response declares.
        String strData = csStream.toString();
        if(null != strData)
        {
          return strData;
        }
      } catch (IOException e) {
        mnRequestStatus = REQUEST_STATUS_IOEXCEPTION;
        e.printStackTrace();
      }
    }
    
    return "";
  }
  
  public Header GetCookieFromResponseInfo(DocRHttpResponse in_csResponse)
  {
    String[] arrName = {"Set-Cookie"};
    // With one name, the returned array has one slot; it holds the first Set-Cookie header, stays
    // null when there is none, and the array itself is null for a non-200 status.
    Header[] arrHeader = GetHeaderFromResponseInfo(in_csResponse,arrName);
    Header csHeader = null;
    
    if(null != arrHeader && 0 < arrHeader.length)
    {
      csHeader = arrHeader[0];
    }

    return csHeader;
  }
  
  public void SetCookieFromResponseInfo(DocRHttpResponse in_csResponse)
  {
    Header csCookie = GetCookieFromResponseInfo(in_csResponse);
    
    // createInstance must run before getInstance is used on CookieSyncManager.
    CookieSyncManager.createInstance(in_csResponse.mcsContext);
    if(null != csCookie)
    {
      CookieManager.getInstance().setCookie(in_csResponse.mstrRequestURL, csCookie.getValue());
      // sync pushes the cookie just set into persistent cookie storage.
      CookieSyncManager.getInstance().sync();
    }
  }
  
  public Header[] GetHeaderFromResponseInfo(DocRHttpResponse in_csResponse , String []Arrname)
  {
    if (in_csResponse.mhttpResponse.getStatusLine().getStatusCode() == REQUEST_STATUS_OK){


    // One slot per requested name: asking for {"Set-Cookie"} from a response with two such headers
    // returns an array of length 1 holding the first, and any unmatched slot remains null.
    Header[] arrHeader = new Header[Arrname.length];
    int nCounter = 0;
    Header[] header = in_csResponse.mhttpResponse.getAllHeaders();

    for (Header h : header) {
      // Names are compared ignoring case, as HTTP header names are case-insensitive.
      String strName =  h.getName();
      
      for(String strInputName : Arrname)
      {
        // 同名ヘッダが複数ある場合は配列に収まる分だけ保持する
        if(strInputName.equalsIgnoreCase(strName) && nCounter < arrHeader.length)
        {
          arrHeader[nCounter] = h;
          nCounter++;
        }
      }
    }
    
    return arrHeader;
    }
    
    // null for any non-200 status, which GetCookieFromResponseInfo treats as no cookie.
    return null;
  }
}
