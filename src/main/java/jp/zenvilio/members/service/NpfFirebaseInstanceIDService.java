/*
 * When Firebase issues a new instance token, reads it from FirebaseInstanceId, logs it, and stores
 * it twice: once through EmtgPreferenceHelper with the service as context, and once through
 * Utility with the application context.
 */
package jp.zenvilio.members.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.zenvilio.members.classesArtist.Utility;
import jp.zenvilio.members.util.EmtgPreferenceHelper;

public class NpfFirebaseInstanceIDService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		Log.d("NPF", "__onTokenRefresh__");
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d("NPF", "token:" + refreshedToken);

		EmtgPreferenceHelper.saveDeviceToken(this, refreshedToken);
		Utility.saveDeviceToken(getApplicationContext(), refreshedToken);

	}
}
