/*
 * Draws an ImageView through a rounded-rectangle clip with a fixed 20px corner radius, rebuilt
 * whenever the size changes.
 */
package jp.zenvilio.members.widget.urlimageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 
 * 
 * 画像の角丸をする画像を表示するWidget
 * 角丸の半径は固定
 * 
 *
 */
public class OvalImageView extends ImageView {
	
	/**
	 *  Canvas用のPathフィールド 
	 */
	private Path mOvalPath = new Path();

	@SuppressLint("NewApi")
	public OvalImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Drawn in software, where clipPath is supported on every platform level.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	/**
	 * There is no one-argument constructor, so the view is built from a layout or with an
	 * AttributeSet.
	 */
	public OvalImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// 以前のサイズのパスを破棄する
		mOvalPath.reset();
		// The same 20px radius is used at any size; the rectangle spans the whole view from (0,0)
		// to (w,h).
		mOvalPath.addRoundRect(new RectF(0, 0, w, h), 20f, 20f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.clipPath(mOvalPath);
		super.onDraw(canvas);
	}

}
