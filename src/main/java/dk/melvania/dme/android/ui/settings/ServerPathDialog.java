package dk.melvania.dme.android.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import dk.melvania.dme.ServerUrl;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.android.ui.DmeToast;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

/**
 * Edits the server path (the login name "serverpath" opens it). Input extra "URL" is the current
 * path; on OK the entered path is returned in "URL" with RESULT_OK.
 */
public class ServerPathDialog extends DmeActivity
{
	public static final String EXTRA_URL = "URL";

	private EditText edServerPath;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_path);
		setTitle(R.string.qtn_server_path);

		edServerPath = (EditText) findViewById(R.id.edServerPath);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			edServerPath.setText(StringUtil.nullToEmpty(extras.getString(EXTRA_URL)));

		((Button) findViewById(R.id.btnServerPathOk)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				onOk();
			}
		});
		((Button) findViewById(R.id.btnServerPathCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public boolean isSupported()
	{
		return false;
	}

	private void onOk()
	{
		String url = edServerPath.getText().toString().trim();
		try
		{
			// Throws for a path that cannot be a server root
			ServerUrl.getServerRootUrl(url);
		}
		catch (Exception e)
		{
			DmeToast.makeText(this, getString(R.string.qtn_server_entry_invalid)).show();
			return;
		}
		Intent result = new Intent();
		result.putExtra(EXTRA_URL, url);
		setResult(RESULT_OK, result);
		finish();
	}
}
