/*
 * Background service whose worker thread handles each intent by building a DownloadNews from the
 * application context and running its full download, parse and store cycle.
 */
package jp.zenvilio.members.classesArtist;

import android.app.IntentService;
import android.content.Intent;

public class DownloadNewsService extends IntentService {

	public DownloadNewsService() {
		super("DownloadNewsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		DownloadNews downloadNews = new DownloadNews(getApplicationContext());
		downloadNews.downloadContents();
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
