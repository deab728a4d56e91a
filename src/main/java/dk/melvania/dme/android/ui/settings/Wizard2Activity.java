package dk.melvania.dme.android.ui.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dk.melvania.dme.G;
import dk.melvania.dme.android.ui.DmeActivity;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dmemail.R;

/**
 * The new-user wizard, shown on the desktop after the first login of a user. It welcomes the user
 * and offers the quick unlock (swipe pattern, when the profile allows it) and the settings.
 */
public class Wizard2Activity extends DmeActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard2);
		setTitle(R.string.qtn_wizard_title);

		TextView txtWelcome = (TextView) findViewById(R.id.txtWizardWelcome);
		txtWelcome.setText(getString(R.string.qtn_wizard_welcome, StringUtil.nullToEmpty(G.instance.getUser().getName())));

		Button btnSwipe = (Button) findViewById(R.id.btnWizardSwipe);
		boolean swipeEnabled = G.instance.getSettings().getSwipeSettings().getSwipeEnabled().getValue()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
		btnSwipe.setVisibility(swipeEnabled ? View.VISIBLE : View.GONE);
		btnSwipe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				G.instance.getCommandHandler().invokeCommandFromUI(2059);
				finish();
			}
		});

		((Button) findViewById(R.id.btnWizardSettings)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				G.instance.getCommandHandler().invokeCommandFromUI(2015);
				finish();
			}
		});

		((Button) findViewById(R.id.btnWizardFinish)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
