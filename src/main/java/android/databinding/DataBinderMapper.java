package android.databinding;

import android.view.View;

import jp.zenvilio.members.BR;
import jp.zenvilio.members.R;
import jp.zenvilio.members.databinding.ActivityQrscanBinding;

/**
 * What the data-binding compiler generates for this app, used by DataBindingUtil and
 * ViewDataBinding of the data-binding library: maps the one binding layout, activity_qrscan, to
 * ActivityQrscanBinding.
 */
class DataBinderMapper {

    /**
     * The app's minSdkVersion; 14 or more makes bindings keep their tag under R.id.dataBinding.
     */
    static final int TARGET_MIN_SDK = 19;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_qrscan) {
            return ActivityQrscanBinding.bind(view, bindingComponent);
        }
        return null;
    }

    /**
     * No binding layout has merge as its root, so none binds several views.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if ("layout/activity_qrscan_0".equals(tag)) {
            return R.layout.activity_qrscan;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        if (id == BR._all) {
            return "_all";
        }
        return null;
    }
}
