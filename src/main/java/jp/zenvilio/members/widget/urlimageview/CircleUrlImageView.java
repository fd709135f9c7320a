/*
 * Shows the downloaded image cut to a circle. The child views are drawn through a circular clip
 * path rebuilt on each size change, and the image is center-cropped to fill it.
 */
package jp.zenvilio.members.widget.urlimageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 画像を丸く表示する画像を表示するWidget
 * 
 *
 */
public class CircleUrlImageView extends UrlImageView {
	
	private Path mCirclePath = new Path();

	public CircleUrlImageView(Context context) {
		super(context);
		// Drawn in a software layer, where clipPath is supported on every platform level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setHardwareAccelerationOff();
		}
	}

	public CircleUrlImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setHardwareAccelerationOff();
		}
	}
	
	/**
	 * Switches this view to a software layer, turning off hardware
	 * acceleration for it.
	 */
	@SuppressLint("NewApi")
	private void setHardwareAccelerationOff() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// 以前のサイズのパスを破棄する
		mCirclePath.reset();
		// Centered, with radius half the width: at 100x80 the circle has radius 50, and its top
		// and bottom are cut off by the view's bounds. Odd sizes round down by integer division.
		mCirclePath.addCircle(w/2, h/2, w/2, Path.Direction.CW);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.clipPath(mCirclePath);
		super.dispatchDraw(canvas);
	}
	
	@Override
	protected void setContentImageView(Context context) {
		super.setContentImageView(context);
		// This runs from the superclass constructor, before this class's own fields are
		// initialized.
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

}
