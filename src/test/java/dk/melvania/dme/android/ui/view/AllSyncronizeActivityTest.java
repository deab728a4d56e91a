package dk.melvania.dme.android.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.data.DmePreferences;
import dk.melvania.dme.android.data.GApp;
import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.data.Blocks;
import dk.melvania.dmemail.R;

/** Synchronize all, from the desktop's More tab, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AllSyncronizeActivityTest {
	private static final String[] KINDS = { "email", "calendar", "contacts", "todo" };

	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
	}

	@After
	public void stop() {
		app.close();
	}

	private static View view(Activity activity, String name, String kind) {
		return activity.findViewById(activity.getResources().getIdentifier(name + "_" + kind, "id", activity.getPackageName()));
	}

	private static String last(List<String> list) {
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	@Test
	public void tickedKindsSyncOneAfterTheOther() throws Exception {
		// The profile enforces the to-do sync
		app.server.user(TestApp.USER).setting("profile.todo_sync_enable", "1", Blocks.LOCKED);
		Activity desktop = app.loggedIn();
		desktop.findViewById(R.id.linear_more).performClick();
		app.idle();
		desktop.findViewById(R.id.all_sync_container).performClick();
		AllSyncronizeActivity sync = app.next(AllSyncronizeActivity.class);
		for (String kind : KINDS) view(sync, "check", kind).performClick();
		long tapped = System.currentTimeMillis();
		sync.findViewById(R.id.txtsyncall).performClick();

		// Only the mail sync is queued; the others wait for its end
		synchronized (GApp.instance.getCommands()) {
			for (DmeCommand command : GApp.instance.getCommands()) assertEquals(1003, command.commandId);
		}
		// One kind runs at a time, in order, until the to-dos end
		List<String> running = new ArrayList<String>();
		app.waitFor(() -> {
			for (String kind : KINDS) {
				if (view(sync, "progressBar", kind).getVisibility() == View.VISIBLE && !kind.equals(last(running))) running.add(kind);
				assertEquals(View.GONE, view(sync, "decline", kind).getVisibility());
			}
			return view(sync, "accept", "todo").getVisibility() == View.VISIBLE;
		});
		assertEquals("email", running.get(0));
		List<String> inOrder = new ArrayList<String>(Arrays.asList(KINDS));
		inOrder.retainAll(running);
		assertEquals(inOrder, running);
		for (String kind : KINDS) assertEquals(View.VISIBLE, view(sync, "accept", kind).getVisibility());

		long[] ends = new long[4];
		String[] keys = { DmePreferences.LAST_SYNC_EMAIL, DmePreferences.LAST_SYNC_CALENDAR, DmePreferences.LAST_SYNC_CONTACT, DmePreferences.LAST_SYNC_TODO };
		for (int i = 0; i < 4; i++) ends[i] = DmePreferences.getDmePreferences().getLong(keys[i], 0);
		assertFalse(Arrays.toString(ends), ends[0] < tapped || ends[1] < ends[0] || ends[2] < ends[1] || ends[3] < ends[2]);
	}
}
