/*
 * A HorizontalScrollView that, after its normal scroll handling, forwards each scroll-position
 * change to one registered SettingsScrollViewListener; Settings registers itself to snap its frame
 * strip.
 */
package jp.zenvilio.members.classesArtist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SettingsCustomScrollView extends HorizontalScrollView {
    private SettingsScrollViewListener scrollViewListener = null;

    public SettingsCustomScrollView(Context context) {
        super(context);
    }

    public SettingsCustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SettingsCustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; passing null stops reporting.
     */
    public void setScrollViewListener(SettingsScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Until a listener is set, changes are handled normally and reported to no one.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
