package dk.melvania.dme.android.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import dk.melvania.dme.G;
import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.android.ui.Login;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

/**
 * The first-setup wizard, opened by the login when no valid server path is set. It asks for the
 * server address and, in the full version, the S/MIME password. RESULT_OK returns "URL" and
 * "smime_password".
 */
public class Wizard1Activity extends DmeActivity
{
	public static final String EXTRA_URL = "URL";

	private EditText edServerUrl;
	private EditText edSmimePassword;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard1);
		setTitle(R.string.qtn_wizard_title);

		edServerUrl = (EditText) findViewById(R.id.edWizardServerUrl);
		edServerUrl.setText(G.instance.getSettings().getMain().getServerUrl().getValue());
		edSmimePassword = (EditText) findViewById(R.id.edWizardSmimePassword);
		if (!G.instance.isFullVersion)
		{
			edSmimePassword.setVisibility(View.GONE);
			findViewById(R.id.txtWizardSmimePassword).setVisibility(View.GONE);
		}

		((Button) findViewById(R.id.btnWizardNext)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				onNext();
			}
		});
	}

	@Override
	public boolean isSupported()
	{
		return false;
	}

	private void onNext()
	{
		String url = edServerUrl.getText().toString().trim();
		if (StringUtil.isNullOrEmpty(url))
		{
			edServerUrl.setError(getString(R.string.qtn_server_entry_invalid));
			edServerUrl.requestFocus();
			return;
		}
		try
		{
			ServerUrl.getServerRootUrl(url);
		}
		catch (Exception e)
		{
			DmeToast.makeText(this, getString(R.string.qtn_server_entry_invalid)).show();
			edServerUrl.requestFocus();
			return;
		}
		Intent result = new Intent();
		result.putExtra(EXTRA_URL, url);
		result.putExtra(Login.SMIME_PASSWORD, edSmimePassword.getText().toString());
		setResult(RESULT_OK, result);
		finish();
	}
}
