package jp.zenvilio.members.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host part: the real TabActivity instead of Robolectric's fake. */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivity {
}
