/*
 * A RelativeLayout form of the URL image widget: an inner ImageView stretched with FIT_XY, an
 * optional placeholder drawable from styled attributes, and a small spinner on top while loading.
 * setUrl shows the spinner and hands the ImageView to UrlImageProvider. The shared callback hides
 * the spinner and, on failure, shows the fallback resource. Unlike UrlImageView, the current image
 * is not cleared, so the placeholder or previous image stays until the new one arrives.
 */
package jp.zenvilio.members.widget.urlimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import jp.zenvilio.members.R;
import jp.zenvilio.members.widget.urlimageview.UrlImageProvider.ImageProvideCallback;

/**
 * 
 * URLで指定した画像を取得して表示するWidget
 *
 * 固定のレイアウトとして作成しているためカスタマイズしたい場合
 * 処理をこのクラスで追加する必要があるのでUrlImageViewを使った方が便利
 * 
 *
 */
public class UrlImageView2 extends RelativeLayout {
	
	private int mNoImageResourceId;
	
	protected ImageView mImageView;
	
	private ProgressBar mProgressBar;
	
	/**
	 * Runs synchronously inside request on a cache hit, so mProgressBar must exist before setUrl
	 * is called; the constructors create it.
	 */
	private final ImageProvideCallback mCallback = new ImageProvideCallback() {
		
		@Override
		public void onProvidTaskFinished(boolean success) {
			if(!success){
				mImageView.setImageResource(mNoImageResourceId);
			}
			mProgressBar.setVisibility(GONE);
		}
	};
	
	private int mDefaultImageWhiteLoading;
	
	Drawable mImageDefault;
	
	public UrlImageView2(Context context) {
		super(context);
		// Every constructor ends in initializeSubViews; with null attrs the placeholder attribute
		// is skipped.
		initializeSubViews(context, null, 0);
	}
	
	public UrlImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeSubViews(context, attrs, 0);
	}
	
	public UrlImageView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeSubViews(context, attrs, defStyle);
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
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		this.setLayoutParams(params);
		// FIT_XY stretches the image to the given size without keeping its aspect ratio.
		mImageView.setScaleType(ScaleType.FIT_XY);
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
		// Set before the request, since the callback reads it and may run before request returns.
		mNoImageResourceId = failImageId;
		mProgressBar.setVisibility(VISIBLE);
		UrlImageProvider.request(mImageView, imageUrl, mCallback);
	}
	
	protected void setContentImageView(Context context, AttributeSet attrs, int defStyle){
		mImageView = new ImageView(context);
		mImageView.setScaleType(ScaleType.FIT_XY);
		
		if(attrs != null) {
			// The drawable read here stays as the image until a download replaces it.
			TypedArray arr = context.obtainStyledAttributes(attrs,
					R.styleable.UrlImageView2, defStyle, 0);
			// R.styleable.UrlImageView2 の先頭の属性（読み込み中の画像）
			Drawable image = arr.getDrawable(0);
			if (image != null) {
				mImageView.setImageDrawable(image);
			}
			arr.recycle();
		}
		
		RelativeLayout.LayoutParams imageViewParams = new LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT
				);
		// Pins the image to the left edge; with MATCH_PARENT on both axes it already fills the
		// layout.
		imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
		addView(mImageView, imageViewParams);
	}
	
	private void initializeSubViews(Context context, AttributeSet attrs, int defStyle) {
		setContentImageView(context, attrs, defStyle);
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgressBar.setVisibility(GONE);
		RelativeLayout.LayoutParams progressBarParams = new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		// The spinner has no placement rules, so it sits at the top-left, and it is added last, so
		// it draws over the image.
		addView(mProgressBar, progressBarParams);
	}


	
}
