/*
 * A broadcast receiver whose onReceive accepts the context and intent it is given and returns
 * without acting on either.
 */
package jp.zenvilio.members.classesArtist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageReceiver extends BroadcastReceiver {

	private static final String TAG = "PackageReceiver";

	@Override
	public void onReceive(final Context context, final Intent intent) {
	}
}
