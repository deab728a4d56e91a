package dk.melvania.dme.android.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import dk.melvania.dme.data.DmeLogger;
import dk.melvania.dme.util.FileUtil;
import dk.melvania.dmemail.R;

import java.io.File;

/**
 * The log viewer (command 2020). It shows the user log; the menu switches to the full log,
 * copies both logs to the external dme folder or clears them.
 */
public class Log extends DmeActivity
{
	private static final int MENU_USER_LOG = 1;
	private static final int MENU_FULL_LOG = 2;
	private static final int MENU_COPY = 3;
	private static final int MENU_CLEAR = 4;

	private static final String COPY_FOLDER = "dme";
	private static final String COPY_LOG = "dm_log.txt";
	private static final String COPY_USER_LOG = "userlog.txt";

	private TextView txtLog;
	private boolean showFullLog = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log);
		setTitle(R.string.qtn_log);
		txtLog = (TextView) findViewById(R.id.txtLog);
		showLog();
	}

	private void showLog()
	{
		String text = showFullLog ? DmeLogger.getLogText() : DmeLogger.getUserLogText();
		txtLog.setText(text == null || text.length() == 0 ? getString(R.string.qtn_log_empty) : text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_USER_LOG, 1, R.string.qtn_log_user);
		menu.add(0, MENU_FULL_LOG, 2, R.string.qtn_log_full);
		menu.add(0, MENU_COPY, 3, R.string.qtn_log_copy);
		menu.add(0, MENU_CLEAR, 4, R.string.qtn_log_clear);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_USER_LOG:
				showFullLog = false;
				showLog();
				return true;
			case MENU_FULL_LOG:
				showFullLog = true;
				showLog();
				return true;
			case MENU_COPY:
				copyLogs();
				return true;
			case MENU_CLEAR:
				DmeLogger.deleteLogs();
				showLog();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void copyLogs()
	{
		try
		{
			File folder = new File(FileUtil.getExternalDeviceStorageDir(), COPY_FOLDER);
			folder.mkdirs();
			File log = new File(folder, COPY_LOG);
			File userLog = new File(folder, COPY_USER_LOG);
			DmeLogger.copyLog(log);
			DmeLogger.copyUserLog(userLog);
			DmeToast.makeText(this, getString(R.string.qtn_log_copied, folder.getAbsolutePath())).show();
		}
		catch (Exception e)
		{
			DmeToast.makeText(this, e.toString()).show();
		}
	}
}
