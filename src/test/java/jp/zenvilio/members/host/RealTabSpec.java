package jp.zenvilio.members.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host part: the real TabHost.TabSpec instead of Robolectric's fake. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
