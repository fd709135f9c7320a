/*
 * A pager fragment that inflates the layout whose resource id is held in layoutId, without
 * attaching it to the container.
 */
package jp.zenvilio.members.activity.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TutorialPage extends Fragment {

    private int layoutId;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }
}
