package jp.zenvilio.members.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host part: the real ActivityGroup (and its LocalActivityManager) instead of Robolectric's fake. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
