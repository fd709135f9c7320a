/*
 * Sets a TextView's left padding before each measure, based on whether its text fits the screen.
 * Text wider than the screen width minus the padding dimension on both sides gets that dimension
 * as left padding; other text gets no padding.
 */
package jp.zenvilio.members.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.zenvilio.members.R;

public class TextViewCenterTitle extends TextView {
	public int mDeviceWidth;
	public int mPaddingLeft;
	boolean mIsNeedPadding = false;

	public TextViewCenterTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public TextViewCenterTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();

	}

	public TextViewCenterTitle(Context context) {
		super(context);
		Init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mPaddingLeft = getContext().getResources().
				getDimensionPixelOffset(R.dimen.header_title_padding);
		// For example, a 1080 px screen with 32 px padding leaves 1016 px, so a title measuring
		// 1100 px gets 32 px of left padding.
		int usableWidth = mDeviceWidth - mPaddingLeft * 2;
		// Add left padding when the title is wider than the screen minus both side paddings
		if(getPaint().measureText(getText().toString())>usableWidth){
			// Both branches force top, right and bottom padding to zero, overriding padding from
			// layout attributes.
			setPadding(mPaddingLeft,0,0,0);	
		}else{
			mIsNeedPadding = false;
			setPadding(0,0,0,0);	
		}
		// Padding is set before the superclass measures, so the measured size includes it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	private void Init(){
		mPaddingLeft = getContext().getResources().
				getDimensionPixelOffset(R.dimen.header_title_padding);
		// The system display width is used rather than the parent's width, and it is read only at
		// construction.
		mDeviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
	}
}
