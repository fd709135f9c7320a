/*
 * Shrinks the text size after each layout until one line of text fits the view. It measures the
 * line height (|top| + |descent|) and the text width with a copy of the view's paint, lowers the
 * size one pixel at a time and applies the result in pixels. The fit test differs by platform
 * level, and the size never ends below 10px.
 */
package jp.zenvilio.members.widget.textview;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 
 * フォントサイズを自動で調節してくれるTextView
 * 複数行のテキストに対応していない
 *
 */
public class SingleLineResizeTextView2 extends TextView {

	public SingleLineResizeTextView2(Context context) {
		super(context);
	}

	public SingleLineResizeTextView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after every layout, so the size is rechecked whenever the bounds change. It always
		// ends in setTextSize, even when nothing shrank.
		resize();
	}

	private void resize() {
		// From Ice Cream Sandwich on, resizeForAndroid4X is used; the two paths differ only in <
		// versus <= in the fit test.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			resizeForAndroid4X();
			return;
		}
		final int height = getHeight();
		final int width = getWidth();
		float paintHeight = 0f;
		float textWidth = 0f;

		float textSize = getTextSize();
		// A copy, so trial sizes never change the paint the view draws with.
		Paint paint = new Paint(getPaint());
		paint.setTextSize(textSize);
		FontMetrics fontMetrics = paint.getFontMetrics();
		paintHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.descent);
		textWidth = paint.measureText(getText().toString());

		// For example, from 24px the loop tries 23, 22, ... and stops at the first size whose
		// height and width both fit.
		while (height < paintHeight || width < textWidth) {
			final float minTextSize = 10f;
			// If the size started at or below 10px and still does not fit, it is set to 10px,
			// which can raise it.
			if (minTextSize >= textSize) {
				// これ以上下げない
				textSize = minTextSize;
				break;
			}
			textSize--;
			paint.setTextSize(textSize);
			fontMetrics = paint.getFontMetrics();
			paintHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.descent);
			textWidth = paint.measureText(getText().toString());
		}

		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

	}

	private void resizeForAndroid4X() {
		final int height = getHeight();
		final int width = getWidth();
		float paintHeight = 0f;
		float textWidth = 0f;

		float textSize = getTextSize();
		Paint paint = new Paint(getPaint());
		paint.setTextSize(textSize);
		FontMetrics fontMetrics = paint.getFontMetrics();
		paintHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.descent);
		textWidth = paint.measureText(getText().toString());

		// A measurement equal to the view's size counts as not fitting here, so the text must be
		// strictly smaller than the view.
		while (height <= paintHeight || width <= textWidth) {
			final float minTextSize = 10f;
			if (minTextSize >= textSize) {
				// これ以上下げない
				textSize = minTextSize;
				break;
			}
			textSize--;
			paint.setTextSize(textSize);
			fontMetrics = paint.getFontMetrics();
			paintHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.descent);
			textWidth = paint.measureText(getText().toString());
		}

		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

	}
}
