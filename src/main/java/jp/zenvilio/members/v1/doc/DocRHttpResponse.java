/*
 * Pairs a context and request URL with the HttpResponse received for it; mhttpResponse stays null
 * until a caller assigns it.
 */
package jp.zenvilio.members.v1.doc;

import android.content.Context;

import org.apache.http.HttpResponse;

public class DocRHttpResponse {

    public DocRHttpResponse(final Context context, final String strUrl) {
        mcsContext = context;
        mstrRequestURL = strUrl;
    }

    public Context mcsContext = null;

    public HttpResponse mhttpResponse = null;

    public String mstrRequestURL = "";

}
