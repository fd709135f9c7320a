/*
 * Draws its text turned 90 degrees so it reads down a column, and fits its size to the column's
 * length. onMeasure sizes the view one font height wide and as tall as the text's bounds, and
 * onDraw draws with the paint captured there. After each layout, and on later setText calls,
 * updateShrinkView turns the padded height into a length budget, gets a line count and pixel size
 * from calcTextViewSetting, applies both and notifies any listener.
 */
package jp.zenvilio.members.widget.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import jp.zenvilio.members.R;

/**
 * 
 * 縦書きするTextView
 *
 */
public class VerticalAutoShrinkTextView extends TextView {

	private static final int DEFAULT_MAX_TEXTSIZE = 100;

	private static final int DEFAULT_MIN_TEXTSIZE = 0;

	private static final int DEFAULT_MAX_ROWCOUNT = 1;

	private static final float DEFAULT_WORDWRAP_RATIO = 0.80f;

	private int mMaxTextSize = DEFAULT_MAX_TEXTSIZE;

	private int mMinTextSize = DEFAULT_MIN_TEXTSIZE;

	private int mMaxRowCount = DEFAULT_MAX_ROWCOUNT;

	private float mWordWrapRatio = DEFAULT_WORDWRAP_RATIO;

	private OnTextResizeListener mListener = null;

	/** 2度目以降の外部からの表示による表示変更以外の変更を除外するためのフラグ */
	private boolean mAfterFirstLayout;

	private Rect mBounds = new Rect();

	private TextPaint mTextPaint;

	/**
	 * Kept because onDraw sets the paint color itself on every draw.
	 */
	private int mColor;

	public VerticalAutoShrinkTextView(Context context) {
		super(context);
		mColor = getCurrentTextColor();
	}

	public VerticalAutoShrinkTextView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		mColor = getCurrentTextColor();
		// Only this constructor, and the two-argument one through it, reads styled attributes; the
		// one-argument constructor keeps the defaults.
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CustomView, defaultStyle, 0);
		// R.styleable.CustomView 内の属性インデックス
		mMaxTextSize = arr.getDimensionPixelSize(3, mMaxTextSize);
		mMaxRowCount = arr.getInt(2, mMaxRowCount);
		mMinTextSize = arr.getDimensionPixelSize(4, mMinTextSize);
		mWordWrapRatio = arr.getFloat(5, mWordWrapRatio);
		arr.recycle();
	}

	public VerticalAutoShrinkTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		mColor = color;
	}

	/**
	 * Result of calcTextViewSetting: the value for setMaxLines and a text size in pixels.
	 */
	protected static class TextViewSetting {
		/** 行数 */
		public int lines;

		/** フォントサイズ */
		public int textSizePixel;
	}

	/**
	 * TextViewを特定サイズで分割表示する設定を取得する
	 * 
	 * @param text 分割する文字列
	 * @param width 最大の幅サイズ
	 * @param maxTextSize 変化する最大の文字サイズ
	 * @param maxLines 最大の行数
	 * @param minTextSize 変化する最小の文字サイズ
	 * @return 行数と文字サイズの設定
	 */
	public static TextViewSetting calcTextViewSetting(String text, int width, int maxTextSize, int maxLines, int minTextSize) {

		TextViewSetting result = new TextViewSetting();

		// テキストの配置長さを設定
		Paint checkPaint = new Paint();

		// 開始サイズからの換算式による計算ぶん
		int setTextSize = maxTextSize;
		// 絶対的なサイズ計測値(常に最大サイズで計算する)
		checkPaint.setTextSize(setTextSize);
		// A fresh Paint, so the view's typeface and other paint settings play no part in the
		// measurement.
		float applyWidth = checkPaint.measureText(text);

		if (applyWidth > width * maxLines) {
			// Scales in proportion: text 900px long at size 100, with width 200 and 3 lines, gives
			// 100*200*3/900 = 66. A width of 0 gives 0, before the minimum is applied.
			setTextSize = (int) (setTextSize * width * maxLines / applyWidth);
		}

		// Rows are counted from the width at maxTextSize, not the reduced size: 900/200 + 1 = 5,
		// capped at 3. A width of 0 (an empty view) counts as 1.
		result.lines = Math.min(maxLines, ((int) applyWidth / Math.max(width, 1)) + 1);
		result.textSizePixel = Math.max(setTextSize, minTextSize);

		return result;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// Before the first layout the height is still 0, so shrinking waits for onLayout.
		if (mAfterFirstLayout) {
			updateShrinkView();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateShrinkView();
		mAfterFirstLayout = true;
	}

	public void setOnTextResizeListener(OnTextResizeListener listener) {
		mListener = listener;
	}

	private void updateShrinkView() {
		// The text runs vertically, so the padded height is the line length: 500px with 20px of
		// padding at ratio 0.8 gives 384.
		int viewSize = (int) ((getHeight() - getPaddingTop() - getPaddingBottom()) * mWordWrapRatio);
		TextViewSetting setting = calc(viewSize);
		setMaxLines(setting.lines);
		// テキストサイズ変更
		setTextSize(TypedValue.COMPLEX_UNIT_PX, setting.textSizePixel);
		if (mListener != null) {
			mListener.onTextResized();
		}
	}

	protected TextViewSetting calc(int screenWidth) {
		return calcTextViewSetting(getText().toString(), screenWidth, mMaxTextSize, mMaxRowCount, mMinTextSize);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sets mTextPaint for onDraw, so drawing needs a measure first. The specs are ignored:
		// width is the font's line height, height the text's bounding width.
		mTextPaint = getPaint();
		FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		int width = (int) (fontMetrics.bottom - fontMetrics.top);
		mTextPaint.getTextBounds(getText().toString(), 0, getText().length(), mBounds);
		int height = mBounds.width();
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mTextPaint.setColor(mColor);
		// After the turn the text runs downward; y = -descent puts the lowest parts of the glyphs
		// on the view's left edge.
		canvas.rotate(90);
		canvas.drawText(getText().toString(), 0, -mTextPaint.descent(), mTextPaint);
	}

	public interface OnTextResizeListener {
		public void onTextResized();
	}
}
