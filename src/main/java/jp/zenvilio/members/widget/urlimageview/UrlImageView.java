/*
 * A FrameLayout that shows an image loaded from a URL, with a small progress spinner over it.
 * setUrl clears the image, shows the spinner and hands the inner ImageView to UrlImageProvider
 * with one shared callback. That callback hides the spinner and, on failure, shows the remembered
 * fallback resource.
 */
package jp.zenvilio.members.widget.urlimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jp.zenvilio.members.widget.urlimageview.UrlImageProvider.ImageProvideCallback;

/**
 * URLで指定した画像を取得して表示するWidget
 *
 */
public class UrlImageView extends FrameLayout {
	
	/**
	 * Read by the callback, so each setUrl call sets it before the request can finish.
	 */
	private int mNoImageResourceId;
	
	protected ImageView mImageView;
	
	private ProgressBar mProgressBar;
	
	private final ImageProvideCallback mCallback = new ImageProvideCallback() {
		
		@Override
		public void onProvidTaskFinished(boolean success) {
			if(!success){
				// Uses the fallback id of the most recent setUrl call.
				mImageView.setImageResource(mNoImageResourceId);
			}
			mProgressBar.setVisibility(GONE);
		}
	};
	
	public UrlImageView(Context context) {
		super(context);
		initializeSubViews(context);
	}
	
	public UrlImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeSubViews(context);
	}

	/**
	 * 指定したサイズで画像を表示します。
	 * 表示開始時に 画像 取得状況をProgressBarでインジケータ表示します。
	 * 
	 * @param imageUrl 画像のURL
	 * @param failImageId 取得失敗時の画像ID
	 * @param width 表示する画像の幅
	 * @param height 表示する画像の高さ
	 */
	public void setUrlWithSize(String imageUrl, int failImageId, int width, int height) {
		setUrl(imageUrl, failImageId);
		// Replaces this view's layout params with LinearLayout params of the given size, after the
		// request has started.
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		this.setLayoutParams(params);
		mImageView.setScaleType(ScaleType.FIT_START);
	}

	/**
	 * 指定したサイズで画像を表示します。
	 * 画像の取得失敗時の画像は指定されていません。
	 * 表示開始時に 画像 取得状況をProgressBarでインジケータ表示します。
	 * 
	 * @param imageUrl 画像のURL
	 * @param width 表示する画像の幅
	 * @param height 表示する画像の高さ
	 */
	public void setUrlWithSize(String imageUrl, int width, int height) {
		setUrlWithSize(imageUrl, 0, width, height);
	}
	
	/**
	 * 画像を表示します。
	 * 画像の取得失敗時の画像は指定されていません。
	 * 表示開始時に 画像 取得状況をProgressBarでインジケータ表示します。
	 * @param imageUrl 画像のURL
	 */
	public void setUrl(String imageUrl){
		setUrl(imageUrl, 0);
	}
	
	/**
	 * 画像を表示します。
	 * 表示開始時に 画像 取得状況をProgressBarでインジケータ表示します。
	 * 
	 * @param imageUrl 画像のURL
	 * @param failImageId 取得失敗時の画像ID
	 */
	public void setUrl(String imageUrl, int failImageId){
		mNoImageResourceId = failImageId;
		// Cleared first so the old image does not show while the new one loads. On a cache hit,
		// request sets the new image straight away and the callback hides the spinner at once.
		mImageView.setImageDrawable(null);
		mProgressBar.setVisibility(VISIBLE);
		UrlImageProvider.request(mImageView, imageUrl, mCallback);
	}
	
	
	/**
	 * Called from the constructor, so an override runs before the subclass's field initializers;
	 * it must assign mImageView.
	 */
	protected void setContentImageView(Context context){
		mImageView = new ImageView(context);
		FrameLayout.LayoutParams imageViewParams = new LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				
				Gravity.LEFT);
		// Overrides the LEFT passed above with TOP|LEFT.
		imageViewParams.gravity = Gravity.TOP | Gravity.LEFT;
		addView(mImageView, imageViewParams);
	}
	
	private void initializeSubViews(Context context) {
		setContentImageView(context);
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgressBar.setVisibility(GONE);
		FrameLayout.LayoutParams progressBarParams = new LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.LEFT
				);
		// Added after the image view, so the spinner draws on top of it.
		addView(mProgressBar, progressBarParams);
	}


	
}
