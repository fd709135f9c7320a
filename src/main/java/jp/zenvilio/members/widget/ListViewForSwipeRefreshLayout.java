/*
 * ListView whose visibility calls to setVisibility can never change, because the override does
 * nothing and never reaches ListView.
 */
package jp.zenvilio.members.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewForSwipeRefreshLayout extends ListView {

    public ListViewForSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ListViewForSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewForSwipeRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVisibility(int visibility) {
        // 可視状態の変更は無視する
    }
}
