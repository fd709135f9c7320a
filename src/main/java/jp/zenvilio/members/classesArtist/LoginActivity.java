/*
 * Login screen that is started for a result. Pressing send runs validateCheck, which trims both
 * fields and shows a single alert naming every empty one. When both fields are filled, the screen
 * returns them as extras with RESULT_OK and finishes. validateCheck also stores the trimmed values
 * in email and passwd, which the click handler then reads.
 */
package jp.zenvilio.members.classesArtist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import jp.zenvilio.members.R;

/**
 * ログイン画面
 * 
 */
public class LoginActivity extends Activity {
	/**
	 * メールアドレス
	 */
	private EditText mailAddressEt;
	/**
	 * パスワード
	 */
	private EditText passwordEt;
	/**
	 * メールアドレス
	 */
	private String email = "";
	/**
	 * パスワード
	 */
	private String passwd = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.login);
		this.setDispItems();
	}

	/**
	 * 初期化処理
	 */
	private void setDispItems() {
		mailAddressEt = (EditText) findViewById(R.id.mail_address);
		passwordEt = (EditText) findViewById(R.id.password);

		// 送信ボタンが押下されたとき
		final Button sendBt = (Button) findViewById(R.id.login_send_bt);
		sendBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fills email and passwd as a side effect, so the extras below hold the trimmed
				// input.
				if (validateCheck()) {
					// バリデーションOKの時

					final Intent data = new Intent();
					data.putExtra("intent_key_email", email);
					data.putExtra("intent_key_passwd", passwd);

					// This is the only path that sets a result; leaving the screen any other way
					// gives RESULT_CANCELED with no data.
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
	}

	/**
	 * バリデーションチェック
	 * @return　true:バリデーションOK   false:バリデーションNG
	 */
	private boolean validateCheck() {
		String errMsg = "";
		boolean val = true;

		// メールアドレスのチェック
		email = mailAddressEt.getText().toString().trim();
		// Because of the trim, input made only of spaces counts as empty.
		if ("".equals(email)) {
			errMsg = getString(R.string.input_mail_address);
			val = false;
		}

		// パスワードのチェック
		passwd = passwordEt.getText().toString().trim();
		if ("".equals(passwd)) {
			// Adds a newline only when a message already exists, so two empty fields give "mail
			// message\npassword message".
			if (!"".equals(errMsg))
				errMsg = errMsg + "\n";
			errMsg = errMsg + getString(R.string.input_password);
			val = false;
		}

		// errMsg is non-empty exactly when val is false, so at most one dialog is shown per press.
		if (!"".equals(errMsg)) {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			// ダイアログのタイトルを設定します
			dialog.setTitle(getString(R.string.input_error));
			// ダイアログのメッセージを設定します
			dialog.setMessage(errMsg);
			dialog.setPositiveButton(getString(R.string.close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// ダイアログを表示します
			dialog.show();
		}
		return val;
	}

	/** テキストボックスの入力文字を半角英数字に制限 **/
	class EtFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Accepts an inserted chunk only if every character is an ASCII letter or digit;
			// otherwise the whole chunk is dropped, so pasting "ab-1" inserts nothing.
			if (source.toString().matches("^[a-zA-Z0-9]+$")) {
				return source;
			} else {
				return "";
			}
		}
	}
}
