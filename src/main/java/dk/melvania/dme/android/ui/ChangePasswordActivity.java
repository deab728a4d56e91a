/*
 * Lets a logged-in user change the password. The three text fields are checked when OK is pressed,
 * and a valid entry is sent to the password service on a worker thread. After the service call
 * returns, the local key is re-encrypted from the old user to a new user object that carries the
 * new password, and that object replaces the global user. Field errors clear as soon as the user
 * types, and a progress dialog covers the background work until it ends.
 */
package dk.melvania.dme.android.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import dk.melvania.dme.G;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.data.User;
import dk.melvania.dme.security.ChangePasswordService;
import dk.melvania.dme.ui.DmeOnClickListener;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

public class ChangePasswordActivity extends DmeActivity
{
	private EditText txtOldPassword;
	private EditText txtNewPassword;
	private EditText txtConfirmNewPassword;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		// If the helper moves to the main screen after a crash, setup stops here before any view
		// is inflated.
		if(G.instance.getStatus().moveToMainScreenIfCrashed(this)) return;
		setContentView(R.layout.login_password_change);

		txtOldPassword = (EditText)findViewById(R.id.oldPassword);
		txtNewPassword = (EditText)findViewById(R.id.newPassword);
		txtConfirmNewPassword = (EditText)findViewById(R.id.confirmNewPassword);

		Button btnOk = (Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new OnOkClickListener());

		// Each watcher clears the error on its own field; the two new-password fields also clear
		// each other's, since a mismatch error marks both.
		txtOldPassword.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				txtOldPassword.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{				
			}

			@Override
			public void afterTextChanged(Editable s)
			{				
			}			
		});

		txtNewPassword.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				txtNewPassword.setError(null);
				txtConfirmNewPassword.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{				
			}

			@Override
			public void afterTextChanged(Editable s)
			{				
			}			
		});

		txtConfirmNewPassword.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				txtNewPassword.setError(null);
				txtConfirmNewPassword.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{				
			}

			@Override
			public void afterTextChanged(Editable s)
			{				
			}			
		});

		// Registers this screen as the current activity; other code, such as the traffic logger,
		// looks it up to run work on its UI thread.
		GApp.instance.setCurrentActivity(this);
	}
	
	private class OnOkClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			validateInput();			
		}		
	}
	
	/**
	 * Checks run in order and stop at the first failure, which sets an error on the field and
	 * focuses it; e.g. a correct old password with an empty confirmation field fails only the
	 * third check.
	 */
	private void validateInput()
	{
		txtOldPassword.setError(null);
		txtNewPassword.setError(null);
		txtConfirmNewPassword.setError(null);
		
		// Inputs are trimmed, so leading or trailing spaces never reach the comparison or the new
		// password.
		String oldPassword = txtOldPassword.getText().toString().trim();
		String newPassword = txtNewPassword.getText().toString().trim();
		String confirmPassword = txtConfirmNewPassword.getText().toString().trim();
		
		// Compared against the password held by the current in-memory user.
		if(StringUtil.isNullOrEmpty(oldPassword) || !G.instance.getUser().getPassword().equals(oldPassword))
		{
			txtOldPassword.setError(GApp.instance.getString(R.string.qtn_old_password_incorrect));
			txtOldPassword.requestFocus();
			return;
		}
		if(StringUtil.isNullOrEmpty(newPassword))
		{
			txtNewPassword.setError(GApp.instance.getString(R.string.qtn_new_password_cannot_be_empty));
			txtNewPassword.requestFocus();
			return;
		}
		if(StringUtil.isNullOrEmpty(confirmPassword))
		{
			txtConfirmNewPassword.setError(GApp.instance.getString(R.string.qtn_new_password_cannot_be_empty));
			txtConfirmNewPassword.requestFocus();
			return;
		}
		// A mismatch marks both fields but moves no focus.
		if(!newPassword.equals(confirmPassword))
		{
			txtNewPassword.setError(GApp.instance.getString(R.string.qtn_new_passwords_different));
			txtConfirmNewPassword.setError(GApp.instance.getString(R.string.qtn_new_passwords_different));
			return;
		}

		changePassword(newPassword);
	}

	private void changePassword(final String newPassword)
	{
		final ProgressDialog progressDialog = android.app.ProgressDialog.show(ChangePasswordActivity.this, null, GApp.instance.getString(R.string.sendingRequest));
		Thread t = new Thread(new Runnable()
		{			
			@Override
			public void run()
			{
				try
				{
					// The server change comes first; if this call throws, the re-encryption and
					// user swap below do not run.
					new ChangePasswordService().changePassword(newPassword);

					// change local keystore password for the user.
					User oldUser = G.instance.getUser();
					// The new user keeps the old name with the new password; the old user object
					// is still passed to reEncryptKey as the source of the key.
					User user = new User(oldUser.getName(), newPassword);
					G.instance.getEncryption().reEncryptKey(oldUser, user);
					// Marked logged in before it is published as the global user.
					user.setLoggedIn(true);
					G.instance.setUser(user);

					// The dialog is shown from the UI thread; acknowledging it closes the screen.
					ChangePasswordActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							progressDialog.cancel();
							G.instance.getUserNotification().displayMessage(ChangePasswordActivity.this, "", GApp.instance.getString(R.string.qtn_password_changed), new DmeOnClickListener()
							{
								@Override
								public void onClick(Object sender, int which)
								{
									finish();
								}
							});
						}
					});
				}
				catch (Exception e)
				{
					// The error message goes to the shared status and the screen stays open for
					// another attempt.
					G.instance.getStatus().setStatus(e.getMessage(), true, 60);
				}
				finally
				{
					// Runs after both success and failure, so the dialog is dismissed even if the
					// service throws.
					progressDialog.cancel();
				}
			}
		});
		t.start();
	}
}
