package dk.melvania.dme.renvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.filebrowser.Attachments;
import dk.melvania.stubs.natives.tgv.TGVEngine;

/** The document viewer, opened on a mail's attachment, with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RenvarenViewerTest {
	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void documentLoadsWithItsPagesAndPageZoomAndSearchReachTheEngine() throws Exception {
		Attachments.seed(app.server.user(TestApp.USER));
		Activity attachments = Attachments.open(app, app.loggedIn(), "Report");
		RenvarenViewer viewer = Attachments.view(app, attachments, 0);

		// Loaded from the secure store: the splash is gone, the document has three pages
		assertNull(ReflectionHelpers.getField(viewer, "loadingScreen"));
		assertEquals(3, (int) ReflectionHelpers.getField(viewer, "numPages"));

		key(viewer, KeyEvent.KEYCODE_PAGE_DOWN, 0);
		assertEquals(2, TGVEngine.page());

		// Two fingers moving apart zoom to twice the size
		View display = (View) ReflectionHelpers.getField(viewer, "tgvDisplay");
		touch(display, MotionEvent.ACTION_DOWN, 100, 100);
		touch(display, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 200);
		touch(display, MotionEvent.ACTION_MOVE, 100, 100, 300, 300);
		app.idle();
		assertEquals(2 * 65536, (int) ReflectionHelpers.getField(viewer, "zoomLevel"));

		// Search asks for the text and shows its page
		key(viewer, KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON);
		enter("budget");
		assertEquals(3, TGVEngine.page());

		key(viewer, KeyEvent.KEYCODE_BACK, 0);
		assertTrue(viewer.isFinishing());
	}

	/** Types the text into the dialog in front and presses OK */
	private void enter(String text) throws Exception {
		AlertDialog dialog = app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
		editText(dialog.getWindow().getDecorView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	private static EditText editText(View view) {
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private void key(Activity viewer, int code, int meta) {
		viewer.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
		viewer.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
		app.idle();
	}

	/** A touch of one or two fingers at x,y pairs */
	private static void touch(View view, int action, int... xy) {
		int fingers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
