/*
 * Shows a dialog in a custom theme that displays the given version and closes when its close
 * button is pressed.
 */
package jp.zenvilio.members.classesArtist;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.zenvilio.members.R;

public class AppInfoDialog extends Dialog {

	public AppInfoDialog(Context context, String version) {
		super(context, R.style.Theme_CustomDialog);
		setContentView(R.layout.app_info);

		Button closeBt = (Button) findViewById(R.id.app_info_close_bt);
		// The button only dismisses the dialog; nothing is returned to the caller.
		closeBt.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppInfoDialog.this.dismiss();
			}
		});

		TextView appVerSion = (TextView) findViewById(R.id.app_ver);
		// The text reads "Version " followed by the string as given, so a null version shows as
		// "Version null".
		appVerSion.setText("Version " + version);

	}
}
