/*
 * Shows the app's own version name as its text, set once at construction. Every constructor calls
 * init, which reads the package info and writes, for example, "Version 1.2" when the version name
 * is 1.2. If the package cannot be found, the stack trace is printed and the text stays as the
 * constructor left it.
 */
package jp.ixvabex.bootstrap.widget.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * アプリのバージョン表示
 */
public class AppVersionView extends TextView {
    public AppVersionView(Context context) {
        super(context);
        init();
    }

    public AppVersionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppVersionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        PackageManager pm = getContext().getPackageManager();
        try {
            // パッケージのバージョン取得
            PackageInfo packageInfo = pm.getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            String version = packageInfo.versionName;
            setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
