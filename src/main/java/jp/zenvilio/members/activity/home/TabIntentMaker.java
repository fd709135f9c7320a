/*
 * Builds intents for the home tab on top of the base intent from makeTabIntent; the push variant
 * adds the received message and URL as extras, and both set ARGS_ACTIVITY_MODE to PUSHED when the
 * calling activity reports it is already resumed.
 */
package jp.zenvilio.members.activity.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.zenvilio.members.activity.AbstractBaseActivity;

public class TabIntentMaker {
	public static final String        ST_TYPE   = "ST_TYPE";
	public static final String        ST_START  = "ST_START";
	public static final String        ST_START_CONTENT_RELOAD = "ST_START_CONTENT_RELOAD";
   	public static final String        ST_START_WITH_URL_PUSH  = "ST_START_WITH_URL_PUSH";

	public static final String        IS_RESUMED = "IS_RESUMED";

	static private Intent makeTabIntent(Context context){
		return null;
	}	
		
	static public Intent makeIntentForHomeActStart(AbstractBaseActivity act, Uri uri, boolean contentsReload){
		Intent intent = makeTabIntent(act);
 		if(act.getIsResume()){
 			//if activity is already resumed, it should be "PUSHED" mode.
 			intent.putExtra("ARGS_ACTIVITY_MODE", AbstractBaseActivity.ActivityMode.PUSHED);
 		}
		return intent;
	}

	static public Intent makeIntentHomeActStartWithContentsReload(AbstractBaseActivity act){
		return null;
	}

	//from Push received
	static public Intent makeIntentForHomeActStartWithUrlFromPush(AbstractBaseActivity act, String message, String url){
		// A null message or url is left out instead of stored, so the receiver sees that extra as
		// absent.
		Intent intent = makeTabIntent(act);
		if (message != null) {
			intent.putExtra("ARG_MESSAGE", message);
		}
		if (url != null) {
			intent.putExtra("ARG_URL", url);
		}
 		if(act.getIsResume()){
 			//if activity is already resumed, it should be "PUSHED" mode.
 			intent.putExtra("ARGS_ACTIVITY_MODE", AbstractBaseActivity.ActivityMode.PUSHED);
 		}
		return intent;
	}
}
