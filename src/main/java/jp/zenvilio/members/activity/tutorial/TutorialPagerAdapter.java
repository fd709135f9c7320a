/*
 * A fragment pager adapter that tells its view pager there are exactly four tutorial pages.
 */
package jp.zenvilio.members.activity.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TutorialPagerAdapter extends FragmentPagerAdapter {
    /**
     * Count returned by getCount for every call.
     */
    private static final int PAGE_COUNT = 4;

    public TutorialPagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(final int position) {
        throw new RuntimeException();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
