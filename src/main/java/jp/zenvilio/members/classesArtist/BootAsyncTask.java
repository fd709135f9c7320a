/*
 * Runs the boot-time push API call off the main thread; it acts only when executed with exactly
 * one argument greater than zero, and otherwise does nothing.
 */
package jp.zenvilio.members.classesArtist;

import android.content.Context;
import android.os.AsyncTask;

public class BootAsyncTask extends AsyncTask<Integer, Void, Void> {

    private Context context;

    public BootAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        int intBootType = 0;
        if (params != null && params.length == 1) {
            intBootType = params[0];
        }

        if (intBootType > 0) {
            // 起動時API実行
            ApiPush.boot(context, intBootType);
        }

        return null;

    }
}
