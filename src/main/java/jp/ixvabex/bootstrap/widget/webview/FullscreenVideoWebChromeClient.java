/*
 * Lets a WebView show video full screen. When the WebView hands over a custom view, the view is
 * wrapped in a black holder that absorbs touches and added on top of the activity's decor view.
 * The window then gets FLAG_FULLSCREEN and the requested orientation changes. Hiding undoes each
 * of these steps, tells the WebView through its callback, and restores the orientation saved at
 * show time. A non-null mCustomView marks that a view is shown, so only one view is shown at a
 * time and hiding twice does nothing. Any key event on the decor view, or a call to
 * finishFullscreen, ends full screen.
 */
package jp.ixvabex.bootstrap.widget.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * FullScreen で動画表示できるようにするための WebChromeClient
 */
public class FullscreenVideoWebChromeClient extends WebChromeClient {

    /**
     * 親ウィンドウの参照
     */
    private Activity mActivity = null;

    // Flash用カスタムView
    private View mCustomView;
    // フルスクリーンにする時の受け取り先
    private FullscreenHolder mFullscreenContainer;
    // フルスクリーンを解除する時に返す先
    private CustomViewCallback mCustomViewCallback;
    // 画面回転のロック状態を戻す際に使うやつ
    private int mOriginalOrientation;

    public FullscreenVideoWebChromeClient(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * FullScreen表示コールバック
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Honeycomb以前の場合はサポートしない
        onShowCustomView(view, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, callback);
    }

    /**
     * FullScreen表示コールバック
     */
    @SuppressLint("NewApi")
    @Override
    public void onShowCustomView(View view, int requestedOrientation,
                                 CustomViewCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // サポートしないのでreturnする
            return;
        }

        // 既に表示済みの場合
        //  * このクライアントでは同時に一つしかフルスクリーン化できないため、新しい View は即座に非表示扱いにする
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // 元の画面回転の設定を保存する
        mOriginalOrientation = mActivity.getRequestedOrientation();

        // The decor view is cast to FrameLayout so the holder can be added over the whole window,
        // above the activity's content.
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        decor.setOnKeyListener(new View.OnKeyListener() {
            // Any key event that reaches the decor view ends full screen; returning false leaves
            // the key to be dispatched as usual.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // キーが押された時
                onHideCustomView();
                return false;
            }
        });

        mFullscreenContainer = new FullscreenHolder(mActivity);
        mFullscreenContainer.addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decor.addView(mFullscreenContainer,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCustomView = view;
        setFullscreen(true);
        mCustomViewCallback = callback;
        // The orientation is applied last; through the two-argument overload it is sensor
        // landscape.
        mActivity.setRequestedOrientation(requestedOrientation);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            // 既に非表示の場合は何もしない
            return;
        }
        // Runs while mCustomView is still set, so setFullscreen restores the status bar on the
        // custom view rather than on the content view.
        setFullscreen(false);
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        // Lets the WebView take the video back from this client.
        mCustomViewCallback.onCustomViewHidden();
        // Restores the orientation that was saved when the view was shown.
        mActivity.setRequestedOrientation(mOriginalOrientation);
    }

    /**
     * Check for Fullscreen
     *
     * @return true : fullscreen false : not fullscreen
     */
    public boolean isFullscreen() {
        // The holder exists only between a show that passed its checks and the next hide.
        return mFullscreenContainer != null;
    }

    /**
     * Finish Fullscreen
     */
    public void finishFullscreen() {
        onHideCustomView();
    }

    /**
     * フルスクリーン切り替え
     * @param enabled true でフルスクリーンにする
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setFullscreen(boolean enabled) {

        // Set Fullscreen
        Window win = mActivity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Only the FLAG_FULLSCREEN bit changes: OR sets it, AND with its complement clears it, and
        // other window flags stay as they were.
        final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (enabled) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (mCustomView != null) {
                    mCustomView.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
                } else {
                    mActivity.findViewById(android.R.id.content).setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
                }
            }
        }
        // Writing the changed params back is what applies them to the window.
        win.setAttributes(winParams);

    }

    /**
     * フルスクリーンの時に表示するための View
     * - 黒背景にすることで実装上の違いを緩和
     * - 全体を塗りつぶすことで裏にあるViewをタッチできなくする
     */
    private static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }
}
