package jp.zenvilio.members.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host part: lets the real TabHost run instead of Robolectric's fake, so tab activities start. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
