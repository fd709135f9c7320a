/*
 * SwipeRefreshLayout that decides whether a pull-down may start a refresh by asking a
 * ListFragment's list view whether it can still scroll up.
 */
package jp.zenvilio.members.widget;

import android.content.Context;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private ListFragment mListFragment;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
        mListFragment = null;
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mListFragment = null;
    }

    public void setListFragment(ListFragment listFragment) {
        mListFragment = listFragment;
    }

    @Override
    public boolean canChildScrollUp() {
        // With no fragment set, the child is reported as never able to scroll up, so a pull at any
        // position can start a refresh.
        if (mListFragment != null) {
            // -1 checks scrolling toward the top; this is true until the first row is fully shown.
            // The fragment's list view must already exist.
            return mListFragment.getListView().canScrollVertically(-1);
        } else {
            return false;
        }
    }
}
