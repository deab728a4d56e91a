package dk.melvania.dme.renvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.email.EmailController;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.android.filebrowser.Attachments;
import dk.melvania.dme.security.SecureFileStore;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.natives.tgv.TGVEngine;
import dk.melvania.stubs.printer.NetworkPrinter;

/** The document viewer, opened on a mail's attachment, with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RenvarenViewerTest {
	private static final String LASERJET = "MFG:HP;MDL:LaserJet 400;CMD:PCL,PJL,POSTSCRIPT;";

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

	@Test
	public void cancelledTouchesLeaveTheDisplayTakingNewOnes() throws Exception {
		Attachments.seed(app.server.user(TestApp.USER));
		RenvarenViewer viewer = Attachments.view(app, Attachments.open(app, app.loggedIn(), "Report"), 0);
		View display = (View) ReflectionHelpers.getField(viewer, "tgvDisplay");
		for (int i = 0; i < 10; i++) {
			touch(display, MotionEvent.ACTION_DOWN, 100, 100);
			touch(display, MotionEvent.ACTION_CANCEL, 100, 100);
		}
		touch(display, MotionEvent.ACTION_DOWN, 100, 100);
		touch(display, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 200);
		touch(display, MotionEvent.ACTION_MOVE, 100, 100, 300, 300);
		app.idle();
		assertEquals(2 * 65536, (int) ReflectionHelpers.getField(viewer, "zoomLevel"));
	}

	@Test
	public void theEnginesRequestsAreAnsweredByTheUser() throws Exception {
		Attachments.seed(app.server.user(TestApp.USER));
		RenvarenViewer viewer = Attachments.view(app, Attachments.open(app, app.loggedIn(), "Report"), 0);

		// A text prompt cancelled, a cell edited
		key(viewer, KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON);
		app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TGVEngine.editCell("");
		enter("42");
		// The clipboard's text
		ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("", "copied"));
		TGVEngine.paste();
		app.idle();
		// A picture taken with the camera, into the app's temporary folder, and one from the gallery
		Uri picture = Attachments.gallery(new File(app.context.getCacheDir(), "photo.jpg"))[0];
		TGVEngine.insertImage(true);
		app.idle();
		Intent capture = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals("content", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
		assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
		try (OutputStream out = app.context.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		assertTrue(new File(app.context.getCacheDir(), "tmpimage.jpg").length() > 0);
		shadowOf(viewer).receiveResult(capture, Activity.RESULT_OK, null);
		TGVEngine.insertImage(false);
		app.idle();
		Intent chooser = shadowOf(viewer).getNextStartedActivityForResult().intent;
		shadowOf(viewer).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(Arrays.asList("string 1 null", "cell 0 42", "clipboard 0 copied",
				"image 0 " + new File(app.context.getCacheDir(), "image1.jpg"), "image 0 /cpcontent/item1.jpg"), TGVEngine.answers);
	}

	@Test
	public void aNewSpreadsheetIsEditedAndSavedIntoTheDocumentsFolder() throws Exception {
		Attachments.seed(app.server.user(TestApp.USER));
		Attachments.add(app, Attachments.newMail(app, app.loggedIn()), 3);
		enter("budget");
		RenvarenViewer viewer = app.next(RenvarenViewer.class);
		TGVEngine.editCell("");
		enter("42");
		key(viewer, KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON);
		File saved = new File(app.context.getCacheDir(), "saved");
		assertTrue(SecureFileStore.decryptFile(SecureFileStore.getDocumentsRenvarenPath() + "/budget.xlsx", saved.getPath()));
		String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("PK") && text.endsWith("42"));
	}

	@Test
	public void sendingTheDocumentOpensTheComposerWithIt() throws Exception {
		Attachments.seed(app.server.user(TestApp.USER));
		RenvarenViewer viewer = Attachments.view(app, Attachments.open(app, app.loggedIn(), "Report"), 0);
		assertTrue(TGVEngine.email("bob@x.dk", "The report"));
		app.idle();
		EmailComposerActivity composer = app.next(EmailComposerActivity.class);
		assertEquals("bob@x.dk", ((TextView) composer.findViewById(R.id.edTo)).getText().toString());
		assertEquals("The report", ((TextView) composer.findViewById(R.id.edSubject)).getText().toString());
		assertEquals("report.docx", EmailController.instance.item.getAttachments().get(0).getName());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void searchForPrintersReportsThePrinterThatAnswersAtTheAddress() throws Exception {
		try (NetworkPrinter printer = new NetworkPrinter("127.0.0.1", "lp1", "HP LaserJet 400", LASERJET)) {
			System.setProperty("snmp.port", String.valueOf(printer.snmpPort()));
			Attachments.seed(app.server.user(TestApp.USER));
			Attachments.view(app, Attachments.open(app, app.loggedIn(), "Report"), 0);
			TGVEngine.searchPrinters("127.0.0.1");
			app.waitFor(() -> TGVEngine.answers.size() == 1);
			TGVEngine.searchPrinters("127.0.0.2");
			app.waitFor(() -> TGVEngine.answers.size() == 2);
			assertEquals(Arrays.asList("printers 0 127.0.0.1@HP LaserJet 400", "printers 0 null"), TGVEngine.answers);
		}
	}

	@Test
	public void printSendsThePagesToThePrinterJobAfterJob() throws Exception {
		try (NetworkPrinter printer = new NetworkPrinter("127.0.0.1", "lp1", "HP LaserJet 400", LASERJET)) {
			System.setProperty("snmp.port", String.valueOf(printer.snmpPort()));
			Attachments.seed(app.server.user(TestApp.USER));
			Attachments.view(app, Attachments.open(app, app.loggedIn(), "Report"), 0);
			TGVEngine.searchPrinters("127.0.0.1");
			app.waitFor(() -> TGVEngine.answers.size() == 1);
			for (int job = 1; job <= 2; job++) {
				assertTrue(TGVEngine.print(1));
				int answers = 1 + job;
				app.waitFor(() -> TGVEngine.answers.size() == answers);
				assertEquals("print 0 null", TGVEngine.answers.get(job));
				// The three pages, rendered by the engine, arrive as pictures
				String sent = new String(printer.takeJob(5000), StandardCharsets.ISO_8859_1);
				assertEquals(4, sent.split("@PJL ENTER LANGUAGE=JPEG", -1).length);
			}
			// The spool folders of the jobs are cleaned, none is left beside the spool folder
			File spool = app.context.getDir("spool", Context.MODE_PRIVATE);
			assertEquals(0, spool.getParentFile().list((folder, name) -> name.matches("app_spool\\d+")).length);
		}
	}

	@Test
	public void helpShowsTheBundledPagesUntilBack() throws Exception {
		Attachments.seed(app.server.user(TestApp.USER));
		RenvarenViewer viewer = Attachments.view(app, Attachments.open(app, app.loggedIn(), "Report"), 0);
		TGVEngine.help();
		app.idle();
		WebView help = viewer.findViewById(R.id.web);
		assertEquals("file:///android_asset/help/index.html", shadowOf(help).getLastLoadedUrl());
		try (InputStream page = viewer.getAssets().open("help/index.html")) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Document viewer help</h1>"));
		}
		key(viewer, KeyEvent.KEYCODE_BACK, 0);
		assertNull(viewer.findViewById(R.id.web));
		assertFalse(viewer.isFinishing());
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
