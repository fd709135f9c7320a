/*
 * Shows a modal alert dialog with a title, a message, a positive button and an optional negative
 * button, and keeps at most one such dialog in a FragmentManager, using the class name as the tag.
 * The static show first dismisses any dialog found under that tag. It then builds a new fragment,
 * puts the texts into its arguments and the listeners straight into fields, adds it allowing state
 * loss, and runs the pending transactions at once. When the framework builds the dialog,
 * onCreateDialog reads the arguments back. The showConfirm and showDialog helpers fill in the
 * title and the fragment manager, and they pass no cancel listener.
 */
package jp.ixvabex.bootstrap.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import jp.zenvilio.members.R;

public class IxvabexConfirmDialogFragment extends DialogFragment {

    /**
     * These fields are copied from the arguments in onCreateDialog and are only read while the
     * dialog is being built.
     */
    private int mTitleId;
    private String mMessage;

    /**
     * Both buttons report clicks to this one listener; its which argument,
     * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, tells them apart.
     */
    private DialogInterface.OnClickListener mOnClickListener;
    private DialogInterface.OnCancelListener mOnCancelListener;

    private int mPositiveButtonTextId;
    private int mNegativeButtonTextId;

    public static void show(FragmentManager fm,
                            int titleId,
                            String message,
                            int positiveButtonTextId,
                            int negativeButtonTextId,
                            DialogInterface.OnClickListener onClickListener,
                            DialogInterface.OnCancelListener onCancelListener) {
        // Removing the previous dialog first means a second call to show replaces the first dialog
        // instead of stacking another one under the same tag.
        dismiss(fm);

        IxvabexConfirmDialogFragment dialog = createInstance(
                titleId,
                message,
                positiveButtonTextId,
                negativeButtonTextId,
                onClickListener,
                onCancelListener);


        dialog.show(fm, IxvabexConfirmDialogFragment.class.getName());
        // Runs the add now, so a following dismiss or show finds this fragment by its tag rather
        // than missing a transaction that is still queued.
        fm.executePendingTransactions();
    }

    public static void dismiss(FragmentManager fm) {
        if (fm == null) {
            return;
        }
        Fragment fragment = fm.findFragmentByTag(IxvabexConfirmDialogFragment.class.getName());
        // The instanceof check also fails for null, so nothing happens when no dialog is showing.
        if (fragment instanceof IxvabexConfirmDialogFragment) {

            ((IxvabexConfirmDialogFragment) fragment).dismissAllowingStateLoss();
            // Applies the removal immediately, so show can add the new dialog under the same tag.
            fm.executePendingTransactions();
        }
    }

    private static IxvabexConfirmDialogFragment createInstance(
            int titleId,
            String message,
            int positiveButtonTextId,
            int negativeButtonTextId,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {

        IxvabexConfirmDialogFragment dialog = new IxvabexConfirmDialogFragment();
        // The texts are kept in the arguments, which a re-created fragment gets back; the
        // listeners belong to the screen that showed the dialog and are not kept.
        Bundle arguments = new Bundle();
        arguments.putInt("titleId", titleId);
        arguments.putString("message", message);
        arguments.putInt("positiveButtonTextId", positiveButtonTextId);
        arguments.putInt("negativeButtonTextId", negativeButtonTextId);
        dialog.setArguments(arguments);
        dialog.mOnCancelListener = onCancelListener;
        dialog.mOnClickListener = onClickListener;
        // With cancelable set to false, the back key and touches outside the dialog do not close
        // it; it closes through its buttons or through dismiss.
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Commits with commitAllowingStateLoss, so showing the dialog after the activity has saved
        // its state does not throw; the add may then be missing from that saved state.
        manager.beginTransaction()
                .add(this, tag)
                .commitAllowingStateLoss();
    }


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        mTitleId = getArguments().getInt("titleId");
        mMessage = getArguments().getString("message");
        mPositiveButtonTextId = getArguments().getInt("positiveButtonTextId");
        mNegativeButtonTextId = getArguments().getInt("negativeButtonTextId");

        // Honeycomb and later use the Holo light theme, and older versions use the builder's
        // default theme; the two builders are otherwise the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Honeycomb

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity(),
                    AlertDialog.THEME_HOLO_LIGHT
            ){

                @Override
                public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
                    // A text id of 0 means no negative button: the call is skipped and the builder
                    // is returned unchanged, so negativeButtonTextId 0 gives a dialog with only
                    // the positive button.
                    if(textId == 0) {
                        return this;
                    }
                    return super.setNegativeButton(textId, listener);
                }
            };
            dialog = builder
                    .setTitle(mTitleId)
                    .setMessage(mMessage)
                    .setPositiveButton(mPositiveButtonTextId, mOnClickListener)
                    .setNegativeButton(mNegativeButtonTextId, mOnClickListener)
                    .create();

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()){

                @Override
                public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
                    if(textId == 0) {
                        return this;
                    }
                    return super.setNegativeButton(textId, listener);
                }
            };
            dialog = builder
                    .setTitle(mTitleId)
                    .setMessage(mMessage)
                    .setPositiveButton(mPositiveButtonTextId, mOnClickListener)
                    .setNegativeButton(mNegativeButtonTextId, mOnClickListener)
                    .create();
        }

        return dialog;
    }

    /**
     * Forwards the cancel to the listener passed to show; the helper methods pass null, and then
     * nothing happens.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    public static void showConfirm(FragmentActivity activity, int textId,
                                   int positiveButtonTextId, int negativeButtonTextId,
                                   DialogInterface.OnClickListener clickListener) {

        // Resolves the message resource to text, then hands it to the String overload.
        String message = activity.getResources().getString(textId);

        showConfirm(activity, message,
                positiveButtonTextId, negativeButtonTextId, clickListener);

    }

    public static void showConfirm(FragmentActivity activity, String message,
                                   int positiveButtonTextId, int negativeButtonTextId,
                                   DialogInterface.OnClickListener clickListener) {

        // The title is always dialog_title_confirm for both showConfirm overloads.
        showDialog(activity, R.string.dialog_title_confirm,
                message, positiveButtonTextId, negativeButtonTextId, clickListener);

    }

    public static void showDialog(FragmentActivity activity, int titleId, String message,
                                  int positiveButtonTextId, int negativeButtonTextId,
                                  DialogInterface.OnClickListener clickListener) {

        // A null or empty message shows nothing, and any dialog already showing stays open because
        // dismiss is not called.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        IxvabexConfirmDialogFragment.show(activity.getSupportFragmentManager(),
                titleId,
                message,
                positiveButtonTextId, negativeButtonTextId,
                clickListener,
                null);
    }
}
