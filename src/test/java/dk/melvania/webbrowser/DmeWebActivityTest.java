package dk.melvania.webbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import dk.melvania.bridge.api.PluginResult;
import dk.melvania.dme.TestApp;
import dk.melvania.dme.android.email.Mailbox;
import dk.melvania.dme.android.email.viewer.ui.EmailViewerActivity;
import dk.melvania.dme.android.email.ui.EmailComposerActivity;
import dk.melvania.dme.csl.GatewayClient;
import dk.melvania.dme.data.Blocks;
import dk.melvania.dme.renvaren.RenvarenViewer;
import dk.melvania.dmemail.R;
import dk.melvania.stubs.natives.ShadowGatewayClient;
import dk.melvania.stubs.natives.tgv.TGVEngine;

/**
 * The AppBox from the desktop's More tab: the gateway client (its stand-in) launches the web app
 * the server serves at the user's gateway entry point. Robolectric's web view runs no script and
 * loads no page: the test plays the engine (page loads, links followed) and the page's script
 * (calls of the bridge dmeBridge.exec, whose answer goes back to the page).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DmeWebActivityTest {
	private TestApp app;
	private String entryPoint;
	private ActivityController<DmeWebActivity> box;

	@Before
	public void start() throws Exception {
		app = new TestApp();
		entryPoint = app.server.url() + "/appbox";
		app.server.user(TestApp.USER).setting("profile.appbox_enable", "1", Blocks.LOCKED);
		app.server.user(TestApp.USER).setting("profile.g_on_entry_point", entryPoint, Blocks.LOCKED);
	}

	@After
	public void stop() {
		if (box != null && !box.get().isDestroyed()) box.pause().stop().destroy();
		app.close();
	}

	@Test
	public void moreTabOpensTheSplashThenTheLaunchedWebApp() throws Exception {
		DmeWebActivity activity = openAppBox();
		DmeWebView pad = webView(activity);
		assertEquals(entryPoint, shadowOf(pad).getLastLoadedUrl());
		// the launch pad's skin: the sidebar with its home button, no browser bar
		assertEquals(View.GONE, activity.findViewById(R.id.web_view_toolbar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sidebar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay_home).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.overlay_favorite).getVisibility());
	}

	@Test
	public void linkInAMailOpensInTheAppBoxBrowser() throws Exception {
		String agenda = entryPoint + "?app=agenda";
		app.server.user(TestApp.USER).setting("profile.allow_links_appbox", "1", Blocks.LOCKED);
		Mailbox.mail(app.server.user(TestApp.USER), "m1", "folder_id", "1", "subject", "Agenda", "sender", "Bob <bob@x.dk>",
				"recipients", "anna@dme.dk", "sentDate", "2026-12-01T09:30", "body", "See " + agenda, "read_mark", "0");
		app.loggedIn().findViewById(R.id.linear_mailbox).performClick();
		app.idle();
		ListView list = app.current.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		EmailViewerActivity viewer = app.next(EmailViewerActivity.class);
		WebView body = viewer.findViewById(R.id.body);
		assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, agenda));

		Intent intent = app.waitFor(() -> shadowOf(viewer).getNextStartedActivity());
		box = Robolectric.buildActivity(DmeWebActivity.class, intent).setup();
		DmeWebActivity activity = box.get();
		DmeWebView web = webView(activity);
		assertEquals(agenda, shadowOf(web).getLastLoadedUrl());
		// the gateway launched its link browser: the browser bar, no sidebar
		assertEquals(View.VISIBLE, activity.findViewById(R.id.web_view_toolbar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.sidebar).getVisibility());
	}

	@Test
	public void browsingGoesBackForwardReloadsStopsAndReturnsHome() throws Exception {
		DmeWebActivity activity = openAppBox();
		DmeWebView pad = webView(activity);
		String notes = launch(pad, "notes");
		DmeWebView web = webView(activity);
		assertEquals(notes, shadowOf(web).getLastLoadedUrl());
		// a launched web app has the browser bar and no sidebar
		assertEquals(View.VISIBLE, activity.findViewById(R.id.web_view_toolbar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.sidebar).getVisibility());

		String page2 = notes + "&page=2";
		follow(web, page2);
		ImageView back = activity.findViewById(R.id.secure_browser_back_button);
		assertEquals(R.drawable.secure_browser_back_button, shadowOf(back.getDrawable()).getCreatedFromResId());
		back.performClick();
		assertEquals(notes, web.getUrl());
		activity.findViewById(R.id.secure_browser_reload_button).performClick();
		assertEquals(notes, shadowOf(web).getLastLoadedUrl());
		activity.findViewById(R.id.secure_browser_forward_button).performClick();
		assertEquals(page2, web.getUrl());

		// a load in progress shows the progress bar and stop in place of reload
		shadowOf(web).getWebViewClient().onPageStarted(web, page2, null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.top_progress_bar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.secure_browser_reload_button).getVisibility());
		activity.findViewById(R.id.secure_browser_stop_button).performClick();
		shadowOf(web).getWebViewClient().onPageFinished(web, page2);
		assertEquals(View.GONE, activity.findViewById(R.id.top_progress_bar).getVisibility());

		// start loads the launch's own page
		activity.findViewById(R.id.navigation_start_button).performClick();
		assertEquals(notes, web.getUrl());

		// back through the history, then to the launch pad window, then the AppBox closes
		back.performClick();
		back.performClick();
		assertEquals(pad, webView(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sidebar).getVisibility());
		activity.findViewById(R.id.overlay_home).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void favoriteButtonAddsTheNamedPageToTheGateway() throws Exception {
		DmeWebActivity activity = openAppBox();
		String notes = launch(webView(activity), "notes");
		DmeWebView web = webView(activity);
		activity.findViewById(R.id.navigation_favorite_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(dialog).getView();
		assertEquals(web.getTitle(), name.getText().toString());

		// an empty name is refused and the dialog asks again
		name.setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
		assertEquals(activity.getString(R.string.qtn_filename_cannot_be_empty), ShadowToast.getTextOfLatestToast());
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("My notes");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();

		String[] favourite = gateway().favourites().get(web.getGatewayClientCommandId());
		assertEquals("My notes", favourite[0]);
		assertEquals(notes, favourite[1]);
	}

	@Test
	public void dmefileLinkOpensTheFileInTheViewer() throws Exception {
		app.server.user(TestApp.USER).setting("profile.renvaren_enable", "1", Blocks.LOCKED);
		DmeWebView pad = webView(openAppBox());
		File file = new File(GatewayClient.getInstance().getSecurePath(), "My report.txt");
		Files.write(file.toPath(), "Quarter".getBytes());

		follow(pad, "dmefile://" + file.getPath().replace(" ", "%20"));
		assertEquals(entryPoint, pad.getUrl());
		Intent view = shadowOf(app.current).peekNextStartedActivity();
		assertEquals(RenvarenViewer.class.getName(), view.getComponent().getClassName());
		assertEquals(file.getPath(), view.getData().getPath());
		assertTrue(view.getBooleanExtra("editable", false));
		assertTrue(view.getBooleanExtra("save_as_enabled", false));
		// the viewer runs and its engine has the file
		assertFalse(app.next(RenvarenViewer.class).isFinishing());
		app.waitFor(() -> file.getPath().equals(ReflectionHelpers.getStaticField(TGVEngine.class, "documentPath")));
	}

	@Test
	public void dmefileLinkWithTheViewerLockedByTheAdministratorLoadsNoDocument() throws Exception {
		app.server.user(TestApp.USER).setting("profile.renvaren_enable", "0", Blocks.LOCKED);
		DmeWebView pad = webView(openAppBox());
		File file = new File(GatewayClient.getInstance().getSecurePath(), "report.txt");
		Files.write(file.toPath(), "Quarter".getBytes());

		follow(pad, "dmefile://" + file.getPath());
		assertTrue(app.next(RenvarenViewer.class).isFinishing());
		assertEquals(app.context.getString(R.string.qtn_locked_by_administrator), ShadowToast.getTextOfLatestToast());
		assertNull(ReflectionHelpers.getStaticField(TGVEngine.class, "documentPath"));
	}

	@Test
	public void pageCallsThePluginsAndGetsTheirResults() throws Exception {
		DmeWebView pad = webView(openAppBox());
		String args = "[\"notes\",\"a.txt\"]";
		for (String service : new String[] { "dme", "file", "filetransfer" }) {
			// forwarded to the gateway, which answers the callback later: no result yet, kept open
			JSONObject result = exec(pad, service, "getFile", args);
			assertEquals(PluginResult.Status.NO_RESULT.ordinal(), result.getInt("status"));
			assertTrue(result.getBoolean("keepCallback"));
			List<String[]> calls = gateway().pluginCalls();
			String[] call = calls.get(calls.size() - 1);
			assertEquals(pad.getGatewayClientCommandId() + " " + service + " getFile " + args + " cb",
					String.join(" ", call));
		}
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec(pad, "DME.PIM", "getFile", args).getInt("status"));
		assertEquals(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION.ordinal(), exec(pad, "calendar", "getFile", args).getInt("status"));
	}

	@Test
	public void webAppComposesAndSendsMail() throws Exception {
		DmeWebView pad = webView(openAppBox());
		JSONArray mail = new JSONArray("[\"bo@example.com\",\"\",\"\",\"Minutes\",\"See the notes\",1,[]]");
		assertEquals(PluginResult.Status.OK.ordinal(), exec(pad, "DME.PIM", "composeMail", mail.toString()).getInt("status"));
		EmailComposerActivity composer = app.next(EmailComposerActivity.class);
		assertEquals("bo@example.com", ((TextView) composer.findViewById(R.id.edTo)).getText().toString().trim());
		assertEquals("Minutes", ((TextView) composer.findViewById(R.id.edSubject)).getText().toString());
		assertEquals("See the notes", ((TextView) composer.findViewById(R.id.edBody)).getText().toString());

		// sendMail puts the mail in the outbox and starts the email sync, which sends it
		mail.put(3, "Sent from the web app");
		assertEquals(PluginResult.Status.OK.ordinal(), exec(pad, "DME.PIM", "sendMail", mail.toString()).getInt("status"));
		app.waitForCommands();
		String sent = String.join("", app.server.user(TestApp.USER).collection("mail").items().values());
		assertTrue(sent, sent.contains("Sent from the web app") && sent.contains("bo@example.com"));
	}

	@Test
	public void closingTheAppBoxWipesCookiesAndBrowserFiles() throws Exception {
		DmeWebActivity activity = openAppBox();
		DmeWebView pad = webView(activity);
		android.webkit.CookieManager.getInstance().setCookie(entryPoint, "session=42");
		File appRoot = app.context.getFilesDir().getParentFile();
		File cache = new File(appRoot, "app_webview/Cache/data_0");
		File database = new File(appRoot, "app_database/notes.db");
		for (File file : new File[] { cache, database }) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[] { 1 });
		}

		activity.findViewById(R.id.overlay_back).performClick();
		assertTrue(activity.isFinishing());
		box.pause().stop().destroy();
		assertTrue(shadowOf(pad).wasDestroyCalled());
		assertNull(android.webkit.CookieManager.getInstance().getCookie(entryPoint));
		assertFalse(cache.exists());
		assertFalse(database.exists());
	}

	@Test
	public void aTitleTheGatewayPostsAsTheAppBoxClosesIsDropped() throws Exception {
		openAppBox();
		// the gateway goes offline on its own thread; the title it posts waits for the main thread
		GatewayClient.getInstance().asyncStop();
		gatewayCallbacksPosted();
		box.pause().stop().destroy();
		app.idle();
	}

	@Test
	public void aLaunchTheGatewayPostsAsTheAppBoxClosesIsDropped() throws Exception {
		DmeWebView pad = webView(openAppBox());
		exec(pad, "dme", "launch", new JSONArray().put(entryPoint + "?app=notes").toString());
		gatewayCallbacksPosted();
		box.pause().stop().destroy();
		app.idle();
	}

	/** Logs in, and opens the AppBox from the More tab: the splash until the gateway launches */
	private DmeWebActivity openAppBox() throws Exception {
		app.loggedIn();
		app.current.findViewById(R.id.linear_more).performClick();
		app.idle();
		app.current.findViewById(R.id.linear_appbox).performClick();
		Intent intent = app.waitFor(() -> shadowOf(app.current).getNextStartedActivity());
		assertEquals(DmeWebActivity.class.getName(), intent.getComponent().getClassName());
		box = Robolectric.buildActivity(DmeWebActivity.class, intent).create();
		DmeWebActivity activity = box.get();
		assertEquals(activity.getString(R.string.LoadingMsg), ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_icon).getVisibility());
		box.start().postCreate(null).resume().visible();
		app.current = activity;
		return activity;
	}

	/** The web view of the window in front, once the gateway has launched it */
	private DmeWebView webView(DmeWebActivity activity) throws Exception {
		ViewGroup windows = activity.findViewById(R.id.web_view);
		return app.waitFor(() -> {
			for (int i = 0; i < windows.getChildCount(); i++) {
				if (windows.getChildAt(i) instanceof DmeWebView) return (DmeWebView) windows.getChildAt(i);
			}
			return null;
		});
	}

	/** The page calls the bridge; what exec answers goes back to the page's script */
	private JSONObject exec(DmeWebView page, String service, String action, String args) throws Exception {
		DmeWebView.Bridge bridge = (DmeWebView.Bridge) shadowOf(page).getJavascriptInterface(DmeWebView.BRIDGE_NAME);
		return new JSONObject(bridge.exec(service, action, args, "cb"));
	}

	/** The launch pad starts a web app of the server through the gateway ("dme" launch) */
	private String launch(DmeWebView pad, String name) throws Exception {
		String url = entryPoint + "?app=" + name;
		exec(pad, "dme", "launch", new JSONArray().put(url).toString());
		app.waitFor(() -> webView((DmeWebActivity) app.current) != pad);
		loaded(webView((DmeWebActivity) app.current), url);
		return url;
	}

	/** The engine has loaded the page: it is in the history, and later loads run the page callbacks */
	private void loaded(DmeWebView web, String url) {
		ShadowWebView engine = shadowOf(web);
		engine.pushEntryToHistory(url);
		engine.performSuccessfulPageLoadClientCallbacks();
	}

	/** The user follows a link on the page: the engine loads it unless the app takes it */
	private void follow(DmeWebView web, String url) {
		if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
			web.loadUrl(url);
			shadowOf(web).pushEntryToHistory(url);
			app.idle();
		}
	}

	/** The gateway's thread has passed on what it had to the app, which posts to the main thread */
	private void gatewayCallbacksPosted() throws Exception {
		((ExecutorService) ReflectionHelpers.getField(GatewayClient.getInstance(), "execService")).submit(() -> {}).get();
	}

	private ShadowGatewayClient gateway() {
		return Shadow.extract(GatewayClient.getInstance());
	}
}
