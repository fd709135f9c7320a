/*
 * Fragment that shows EmtgHelper's web view inside a LinearLayout and reacts to values sent from
 * the web content by showing or hiding MainTabHostActivity's tab menu, or by reloading.
 * onCreateView creates the helper and the container, so onLoadWebView must be called after it. A
 * load uses a one-time "mUri" argument if there is one, and otherwise the default tab URL
 * resource.
 */
package jp.zenvilio.members.activity;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.quatedor.emtghelperlib.EmtgHelper;
import jp.quatedor.emtghelperlib.EmtgHelperInterface;
import jp.zenvilio.members.NpfApplication;
import jp.zenvilio.members.R;
import jp.zenvilio.members.classesArtist.Utility;
import jp.zenvilio.members.util.EmtgPreferenceHelper;

public class EmtgWebViewFragment extends Fragment {

    /**
     * Null until onCreateView runs; it is replaced each time the view is created again.
     */
    public EmtgHelper emtgHelper;
    private LinearLayout mLayoutWebview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        //エンタメヘルパー
        emtgHelper = new EmtgHelper(getFragmentManager(),getContext());

        // Container that openWebView fills with the web view.
        mLayoutWebview = (LinearLayout) view.findViewById(R.id.myticket_act_emtghelperlib_webview);

        //Cordovaのイベントにより特定の処理を行う
        registerBehaviorByEachValueFromCordova();
        return view;
    }

    //各プロジェクトでのイベントの処理を記述してください（Webから受け取る値とタイミングによって、動作を変えるメソッドを実装）
    private void registerBehaviorByEachValueFromCordova() {
        //イベントを受け取る度に呼ばれる
        emtgHelper.setPluginInterface(new EmtgHelperInterface.PluginInterface() {
            @Override
            public void onPluginResult(String data) {

                String path = Uri.parse(data).getPath();
                String query = Uri.parse(data).getQuery();

                if (path.contains("show")) {
                    // タブメニューの表示
                    if (canAnimation(query)) {
                        //アニメーションをする場合
                        MainTabHostActivity.showTabMenuByAnimation();
                    } else {
                        //アニメーションをしない場合
                        MainTabHostActivity.showTabMenu();
                    }
                } else if (path.contains("hide")) {
                    if (canAnimation(query)) {
                        //アニメーションをする場合
                        MainTabHostActivity.hideTabMenuByAnimation();
                    } else {
                        //アニメーションをしない場合
                        MainTabHostActivity.hideTabMenu();
                    }
                } else if (path.contains("smsFinish")) {
                    //表示をリロード
                    onLoadWebView();
                }
            }
        });
    }


    /**
     * Only the exact query "animate=no" turns animation off; null, "animate=yes" or
     * "animate=no&x=1" all return true.
     */
    public boolean canAnimation(String query) {
        //クエリに「?animate=no」というクエリで要求された時はキャンセル
        if (query != null && query.equals("animate=no")) {
            return false;
        } else {
            return true;
        }
    }

    //ドメインの取得
    private String getDomain() {
        return NpfApplication.getStringResource(R.string.emtg_api_domain);
    }

    /**
     * Reads the "mUri" argument once and then removes it from the arguments, so the next load
     * falls back to the default tab URL resource.
     */
    private Uri getUri() {

        if(getArguments() != null && getArguments().containsKey("mUri")) {
            Bundle bundle = getArguments();
            Uri mUri = Uri.parse(bundle.getString("mUri"));
            bundle.remove("mUri");
            return mUri;
        } else {
            return  Uri.parse(NpfApplication.getStringResource(R.string.tab_act_myticket_tab_url));
        }
    }

    /**
     * Reads getUri on every call, so the first load can use the passed "mUri" and reloads use the
     * default URL; it passes the domain, language code, app version and project code to
     * openWebView.
     */
    public void onLoadWebView() {
        //引数結合

        //ドメインの取得
        String domain = getDomain();

        //言語コードの取得
        String language_code = Utility.getLanguageCode();

        //表示するモジュールのアドレスをURLに格納（アドレスは各プロジェクト側で用意）
        String url = getUri().toString();

        //アプリバージョンの取得
        String app_version = EmtgPreferenceHelper.getAppVersion(getContext());

        //WebView表示のAPIを呼び出す
        //(レイアウトリソース, 裏面画像（基本はnullでOK）, LoadするビューのURL, DepthViewのZindex設定, MyTicketActivityのオフセット, LoginURL, 言語コード, JSONのProject_Code, 各プロジェクトのmanifeストファイルのProjectCode」
        emtgHelper.openWebView(mLayoutWebview, null, url, 1.f, new Point(0, 0), domain, language_code, app_version, getString(R.string.ProjectCode));
    }

    /**
     * Same load as the no-argument version, but with the caller's URI; the "mUri" argument is left
     * untouched.
     */
    public void onLoadWebView(Uri uri) {
        //引数結合

        //ドメインの取得
        String domain = getDomain();

        //言語コードの取得
        String language_code = Utility.getLanguageCode();

        //表示するモジュールのアドレスをURLに格納（アドレスは各プロジェクト側で用意）
        String url = uri.toString();

        //アプリバージョンの取得
        String app_version = EmtgPreferenceHelper.getAppVersion(getContext());

        //WebView表示のAPIを呼び出す
        //(レイアウトリソース, 裏面画像（基本はnullでOK）, LoadするビューのURL, DepthViewのZindex設定, MyTicketActivityのオフセット, LoginURL, 言語コード, JSONのProject_Code, 各プロジェクトのmanifeストファイルのProjectCode」
        emtgHelper.openWebView(mLayoutWebview, null, url, 1.f, new Point(0, 0), domain, language_code, app_version, getString(R.string.ProjectCode));
    }

}
