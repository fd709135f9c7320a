/*
 * Detects and strips a query flag on a URL.
 */
package jp.zenvilio.members.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * A URL carrying the query parameter _normalbrowse_=1 is to be opened in the external browser.
 */
public final class LinkUrlUtil {

	private static final String EXTERNAL_LINK_KEY = "_normalbrowse_";
	private static final String EXTERNAL_LINK_VALUE = "1";

	private LinkUrlUtil() {
	}

	/**
	 * 外部ブラウザ用のフラグがあるかどうか
	 */
	public static boolean hasExternalLinkFlag(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		Uri uri = Uri.parse(url);
		// getQueryParameter throws on an opaque URI such as mailto:, so only hierarchical ones are
		// read; "?x=2&_normalbrowse_=1" gives true, "_normalbrowse_=true" false.
		return uri.isHierarchical() && EXTERNAL_LINK_VALUE.equals(uri.getQueryParameter(EXTERNAL_LINK_KEY));
	}

	/**
	 * 外部ブラウザ用のフラグを除いたURL。他のクエリはそのまま残す
	 */
	public static String removeExternalLinkFlag(String url) {
		Uri uri = Uri.parse(url);
		// The query is rebuilt grouped by name in first-seen order, so
		// "?a=1&b=3&a=2&_normalbrowse_=1" becomes "?a=1&a=2&b=3".
		Uri.Builder builder = uri.buildUpon().clearQuery();
		for (String name : uri.getQueryParameterNames()) {
			if (EXTERNAL_LINK_KEY.equals(name)) {
				continue;
			}
			for (String value : uri.getQueryParameters(name)) {
				builder.appendQueryParameter(name, value);
			}
		}
		return builder.build().toString();
	}
}
