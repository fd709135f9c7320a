/*
 * Binds the activity_qrscan layout to typed fields for its seven named views, among them the
 * barcode view, the alpha movie view and the camera buttons. The layout has no binding variables,
 * so the dirty flags only track a single full rebind, and executeBindings does nothing but clear
 * them. Instances come from the static inflate and bind methods. bind first checks the root's
 * layout tag, and the constructor then maps the view tree into an array whose slots are assigned
 * to the fields.
 */
package jp.zenvilio.members.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.ar.lib.AlphaMovieView;

public class ActivityQrscanBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.contener_view, 1);
        sViewsWithIds.put(R.id.decoratedBarcodeView, 2);
        sViewsWithIds.put(R.id.alphaMovieView, 3);
        sViewsWithIds.put(R.id.bottomView, 4);
        sViewsWithIds.put(R.id.switch_camera_btn, 5);
        sViewsWithIds.put(R.id.take_photo_btn, 6);
        sViewsWithIds.put(R.id.close_btn, 7);
    }
    /**
     * Starts with every bit set; invalidateAll in the constructor resets it to the single bit that
     * means a full rebind.
     */
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    public final AlphaMovieView alphaMovieView;
    @NonNull
    public final LinearLayout bottomView;
    @NonNull
    public final ImageButton closeBtn;
    @NonNull
    public final RelativeLayout contenerView;
    @NonNull
    public final DecoratedBarcodeView decoratedBarcodeView;
    @NonNull
    private final RelativeLayout mboundView0;
    @NonNull
    public final ImageButton switchCameraBtn;
    @NonNull
    public final ImageButton takePhotoBtn;

    public ActivityQrscanBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // 8 is the slot count, the root plus the seven ids above; for example, bindings[3] holds
        // the view whose id is alphaMovieView.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.alphaMovieView = (AlphaMovieView) bindings[3];
        this.bottomView = (LinearLayout) bindings[4];
        this.closeBtn = (ImageButton) bindings[7];
        this.contenerView = (RelativeLayout) bindings[1];
        this.decoratedBarcodeView = (DecoratedBarcodeView) bindings[2];
        this.mboundView0 = (RelativeLayout) bindings[0];
        // Clears the root's layout tag now that the views have been mapped.
        this.mboundView0.setTag(null);
        this.switchCameraBtn = (ImageButton) bindings[5];
        this.takePhotoBtn = (ImageButton) bindings[6];
        // Attaches this binding to the root view so that it can be found from that view later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                mDirtyFlags = 0x1L;
        }
        // Schedules executeBindings to run.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // The flags stay nonzero from invalidateAll until executeBindings clears them.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // There are no variables, so any id is accepted and nothing is stored.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so a change never calls for a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Reading and clearing the flags under the lock is all this method does, because the
            // layout has nothing to bind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    @NonNull
    public static ActivityQrscanBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityQrscanBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // Goes through DataBindingUtil with this layout's id, which inflates the layout and
        // returns this binding type.
        return DataBindingUtil.<ActivityQrscanBinding>inflate(inflater, jp.zenvilio.members.R.layout.activity_qrscan, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityQrscanBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityQrscanBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and then goes through bind, so the tag check still applies.
        return bind(inflater.inflate(jp.zenvilio.members.R.layout.activity_qrscan, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityQrscanBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityQrscanBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Rejects any view that was not inflated from this layout, such as a different layout's
        // root, and puts the actual tag in the exception message.
        if (!"layout/activity_qrscan_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityQrscanBinding(bindingComponent, view);
    }
}
