/*
 * Holds the inputs for one HTTP request as public fields: the target URL, form parameters, an
 * optional cookie, one optional key/value pair and a list of extra headers. Each constructor fills
 * a different subset of these. Fields a constructor leaves alone keep their initial values, so the
 * cookie stays "" unless a non-empty one is given. The header list is always a fresh list, which
 * may be empty.
 */
package jp.zenvilio.members.v1.doc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class DocRHttpRequest {

    /**
     * One request header as a key/value pair; both fields are public and can be reassigned after
     * construction.
     */
    public static class StHttpHeader {

        public String m_strkey;
        public String m_strValue;

        public StHttpHeader(String strkey, String strValue) {

            m_strkey = strkey;
            m_strValue = strValue;
        }
    }

    public Context mcsContext = null;
    public String mstrRequestURL = "";
    public List<NameValuePair> maryNameValue = null;
    public ArrayList<StHttpHeader> m_stHederList = null;

    public String mstrCookie = "";

    public String m_strKey = "";

    public String m_strValue = "";

    public DocRHttpRequest(final Context context, final String strUrl,
            final List<NameValuePair> paramLst, final String strCookie) {
        m_stHederList = new ArrayList<StHttpHeader>();

        mcsContext = context;
        mstrRequestURL = strUrl;
        // Only the reference is stored, so later changes the caller makes to paramLst show up
        // here.
        maryNameValue = paramLst;
        // Null and empty cookies are both ignored, which leaves mstrCookie at its initial "".
        if (strCookie != null) {
            if (strCookie.length() > 0) {
                mstrCookie = strCookie;
            }
        }
    }

    public DocRHttpRequest(final Context context, final String strUrl,
            final List<NameValuePair> paramLst, final String strCookie, final String strKey,
            final String strValue) {
        m_stHederList = new ArrayList<StHttpHeader>();

        mcsContext = context;
        mstrRequestURL = strUrl;
        maryNameValue = paramLst;
        if (strCookie != null) {
            if (strCookie.length() > 0) {
                mstrCookie = strCookie;
            }
        }

        // Stored as given, null included, with no check for emptiness as the cookie gets.
        m_strKey = strKey;
        m_strValue = strValue;
    }

    public DocRHttpRequest(final Context context, final String strUrl,
            final List<NameValuePair> paramLst, final ArrayList<StHttpHeader> sList) {
        m_stHederList = new ArrayList<StHttpHeader>();

        mcsContext = context;
        mstrRequestURL = strUrl;
        maryNameValue = paramLst;

        // Entries go into this object's own list, so later additions to sList don't reach it; a
        // null sList throws NullPointerException here. This constructor never sets a cookie.
        for (StHttpHeader sHeader : sList) {
            m_stHederList.add(sHeader);
        }
    }
}
