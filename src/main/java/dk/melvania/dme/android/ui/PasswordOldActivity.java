package dk.melvania.dme.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

/**
 * Asks for the previous password when the server accepted a password that the local key is not
 * encrypted with (the password was changed elsewhere). Input extras: "PASSWORD" (the new password)
 * and "TITLE". The result (RESULT_OK) holds "OLD_PASSWORD" as entered and "PASSWORD" unchanged;
 * an empty old password means the local data cannot be opened and is started anew.
 */
public class PasswordOldActivity extends DmeActivity
{
	public static final String EXTRA_PASSWORD = "PASSWORD";
	public static final String EXTRA_OLD_PASSWORD = "OLD_PASSWORD";
	public static final String EXTRA_TITLE = "TITLE";

	private EditText edOldPassword;
	private String password;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_old);

		Bundle extras = getIntent().getExtras();
		password = extras != null ? StringUtil.nullToEmpty(extras.getString(EXTRA_PASSWORD)) : "";
		String title = extras != null ? extras.getString(EXTRA_TITLE) : null;
		if (StringUtil.isNullOrEmpty(title))
			title = getString(R.string.qtn_old_password);
		setTitle(title);
		((TextView) findViewById(R.id.txtOldPasswordTitle)).setText(title);

		edOldPassword = (EditText) findViewById(R.id.edOldPassword);
		Button btnOk = (Button) findViewById(R.id.btnOldPasswordOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				onOk();
			}
		});
		Button btnCancel = (Button) findViewById(R.id.btnOldPasswordCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void onOk()
	{
		Intent result = new Intent();
		result.putExtra(EXTRA_OLD_PASSWORD, edOldPassword.getText().toString().trim());
		result.putExtra(EXTRA_PASSWORD, password);
		setResult(RESULT_OK, result);
		finish();
	}
}
