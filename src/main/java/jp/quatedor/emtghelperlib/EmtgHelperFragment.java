package jp.quatedor.emtghelperlib;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterface;

/**
 * The helper's web view. EmtgHelper.openWebView sets the fields below before the fragment is
 * added; the page reaches the plugin under the service name "EmtgHelperPlugin".
 */
public class EmtgHelperFragment extends Fragment {

    public static final String PLUGIN_SERVICE = "EmtgHelperPlugin";

    /**
     * What openWebView was given; a negative scale means none.
     */
    public float scale = -1f;
    public Point range = new Point(0, 0);

    EmtgHelper helper;
    EmtgHelperPlugin plugin;
    String url;
    Map<String, String> headers;

    WebView webView;
    private ExecutorService threadPool;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A copy the FragmentManager restored has no helper; it stays empty until openWebView
        // replaces it.
        if (helper == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.webview_fragment_layout, container, false);
        webView = (WebView) view.findViewById(R.id.webViewFragment);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                helper.pageLoaded();
            }
        });

        threadPool = Executors.newCachedThreadPool();
        CordovaBridge bridge = new CordovaBridge(new CordovaInterface() {
            @Override
            public Activity getActivity() {
                return EmtgHelperFragment.this.getActivity();
            }

            @Override
            public ExecutorService getThreadPool() {
                return threadPool;
            }
        }, webView);
        bridge.addPlugin(PLUGIN_SERVICE, plugin);

        load();
        return view;
    }

    /**
     * Loads url once the view exists; before that onCreateView does.
     */
    void load() {
        if (webView != null) {
            webView.loadUrl(url, headers);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
            threadPool.shutdown();
        }
        super.onDestroyView();
    }
}
