/*
 * Runs on the IntentService worker thread: for each intent it builds a DownloadContents from the
 * application context and calls its downloadContents once.
 */
package jp.zenvilio.members.classesArtist;

import android.app.IntentService;
import android.content.Intent;

public class DownloadContentsService extends IntentService {

	public DownloadContentsService() {
		super("DownloadContentsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DownloadContents downloadContents = new DownloadContents(getApplicationContext());
		downloadContents.downloadContents();
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
