/*
 * Shows every item of a ListAdapter as a vertical stack of child views, with optional dividers
 * between them and no scrolling or view reuse. setAdapter moves the shared data-set observer to
 * the new adapter and rebuilds. Any change or invalidation the adapter reports rebuilds the whole
 * list again. The divider drawable and height come from the XML divider and dividerHeight
 * attributes or from the setters, and they only take effect at the next rebuild.
 */
package jp.zenvilio.members.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class AdaptableLinearLayout extends LinearLayout{

    private ListAdapter mAdapter;
    
    /**
     * Transparent when built from code; a null value disables dividers.
     */
    private Drawable mDivider;
    
    /**
     * Divider height in pixels, 1 by default; zero or less disables dividers.
     */
    private int mDividerHeight;

    /**
     * A single observer that rebuilds on every notification; it is registered with at most one
     * adapter at a time.
     */
    private DataSetObserver mObserver;
    
    public AdaptableLinearLayout(Context context) {
        super(context);
        mDivider = new ColorDrawable(Color.TRANSPARENT);
        mDividerHeight = 1;
        mObserver = new DataSetObserver() {

            @Override
            public void onChanged() {
                reCreateList();
            }

            @Override
            public void onInvalidated() {
                reCreateList();
            }
            
        };
        init();
    }
    
    public AdaptableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDivider = new ColorDrawable(Color.TRANSPARENT);
        mDividerHeight = 1;
        mObserver = new DataSetObserver() {

            @Override
            public void onChanged() {
                reCreateList();
            }

            @Override
            public void onInvalidated() {
                reCreateList();
            }
            
        };
        loadAttribute(context, attrs);
        init();
    }
    
    private void loadAttribute(Context context, AttributeSet attrs) {
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                    android.R.attr.divider, android.R.attr.dividerHeight });
            // getDrawable returns null when the XML sets no divider, so inflated views without
            // that attribute get no dividers.
            mDivider = a.getDrawable(0);
            // Keeps the 1 px default when dividerHeight is absent.
            mDividerHeight = a.getDimensionPixelSize(1, mDividerHeight);
            a.recycle();
        }
    }
    
    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }
    
    public void setAdapter(ListAdapter adapter) {
        // Unregister first so the old adapter's changes stop rebuilding this layout.
        if (null != mAdapter) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // A null adapter leaves the layout empty and registers nothing.
        reCreateList();
        if (null != mAdapter) {
            mAdapter.registerDataSetObserver(mObserver);
        }
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }
    
    /**
     * No rebuild is triggered; the new divider appears only after the next setAdapter call or data
     * change.
     */
    public void setDivider(Drawable divider) {
        mDivider = divider;
    }

    public Drawable getDivider() {
        return mDivider;
    }
    
    public void setDividerHeight(int dividerHeight) {
        mDividerHeight = dividerHeight;
    }
    
    public int getDividerHeight() {
        return mDividerHeight;
    }
    
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    private void reCreateList() {
        removeAllViews();
        // Example: a transparent divider with height 1 draws; a null divider or a height of 0
        // skips dividers entirely.
        boolean isEnableDraw = !(null == mDivider || 0 >= mDividerHeight);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, mDividerHeight);
        if (null != mAdapter) {
            int count = mAdapter.getCount();
            for (int i=0; i<count; i++) {
                // convertView is always null, so the adapter creates a new view for each item on
                // every rebuild.
                View child = mAdapter.getView(i, null, this);
                addView(child);
                if (isEnableDraw) {
                    View divider = new View(getContext());
                    // setBackground exists from API 16; older devices use setBackgroundDrawable.
                    // The same drawable instance goes on every divider.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        divider.setBackground(mDivider);
                    } else {
                        divider.setBackgroundDrawable(mDivider);
                    }
                    // Dividers go only between items: with 3 items, they follow indexes 0 and 1
                    // but not 2.
                    if (i != count - 1) {
                        addView(divider, llp);
                    }
                }
            }
        }
    }
}
