package jp.zenvilio.members.classesArtist;

import android.app.Dialog;
import android.content.Context;

import jp.zenvilio.members.R;

/**
 * The loading indicator shown while a page of the web views loads.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.Theme_CustomProgressDialog);
		setContentView(R.layout.custom_progress_dialog);
	}
}
