package dk.melvania.dme.android.data;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.google.inject.Injector;
import com.google.inject.Stage;

import dk.melvania.dme.DmeBuildInfo;
import dk.melvania.dme.G;
import dk.melvania.dme.android.calendar.CalendarProviderAndroid;
import dk.melvania.dme.android.calendar.RoomAndResourceProviderAndroid;
import dk.melvania.dme.android.email.EmailProvider;
import dk.melvania.dme.android.email.folders.EmailFolderProviderAndroid;
import dk.melvania.dme.android.ui.GAppNotification;
import dk.melvania.dme.android.ui.Login;
import dk.melvania.dme.cmd.DmeCommand;
import dk.melvania.dme.module.AddressbookModule;
import dk.melvania.dme.module.OutOfOfficeModule;
import dk.melvania.dme.module.ToDoModule;

import java.util.LinkedList;

import roboguice.RoboGuice;

/**
 * The DME application. It builds the Guice injector (RoboGuice's default module plus the DME
 * modules), creates the global G instance, and keeps the current activity, the app database and
 * the command queue.
 */
public class GApp extends Application {

	public static final String DATABASE_NAME = "dme.db";
	private static final int DATABASE_VERSION = 1;

	public static GApp instance;

	/** Told about every change of the current activity (StatusMessageAndroid registers itself) */
	public GAppNotification gAppNotification;

	private Injector injector;
	private Activity currentActivity;
	private DatabaseHelper databaseHelper;
	private SQLiteDatabase db;
	private final LinkedList<DmeCommand> commands = new LinkedList<DmeCommand>();
	private boolean initialized;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Stage.DEVELOPMENT builds the singletons on first use: several of them reach G, which is
		// created after the injector.
		injector = RoboGuice.setBaseApplicationInjector(this, Stage.DEVELOPMENT,
				RoboGuice.newDefaultRoboModule(this),
				new AddressbookModule(),
				new ToDoModule(),
				new OutOfOfficeModule());
		registerActivityLifecycleCallbacks(new DmeLifecycleHandler());
		new GAndroid(true, DmeBuildInfo.DEBUG_VERSION);
	}

	public Injector getInjector() {
		return injector;
	}

	public synchronized Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity activity) {
		boolean changed;
		synchronized (this) {
			changed = currentActivity != activity;
			currentActivity = activity;
		}
		if (changed && gAppNotification != null) {
			gAppNotification.onActivityChanged(activity);
		}
	}

	/**
	 * An activity of DME came to the front: the auto-logout timer stops, and logs out at once if
	 * the logout time ran out while DME was in the background.
	 */
	public void onActivityResume() {
		if (!isInitialized()) {
			DmeRunner.runDme();
		}
		G.instance.getLogoutTimer().stop();
	}

	/**
	 * An activity of DME left the front: the auto-logout timer starts for a logged-in user. The
	 * next resumed activity stops it again.
	 */
	public void onActivityPause() {
		if (G.instance.getUser().isLoggedIn()) {
			G.instance.getLogoutTimer().start();
		}
	}

	/** The command queue, shared by every DmeCommandHandler */
	public LinkedList<DmeCommand> getCommands() {
		return commands;
	}

	public Class<? extends Activity> getLoginScreenClass() {
		return Login.class;
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}

	public synchronized void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/** The app database, opened (and its tables created) on first use */
	public synchronized SQLiteDatabase getDb() {
		if (db == null || !db.isOpen()) {
			if (databaseHelper == null) {
				databaseHelper = new DatabaseHelper(this);
			}
			db = databaseHelper.getWritableDatabase();
		}
		return db;
	}

	/** Closes the app database; the next getDb opens it again */
	public synchronized void closeDb() {
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		databaseHelper = null;
		db = null;
	}

	public NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}

	public ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * The tables of the app database. Every statement is "IF NOT EXISTS", so a table that a
	 * newer version adds is created on the next open.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			createTables(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			if (!db.isReadOnly()) {
				createTables(db);
			}
		}

		private static void createTables(SQLiteDatabase db) {
			execAll(db, SettingsCollectionProviderAndroid.getCreate());
			execAll(db, SyncTableProviderAndroid.getCreate());
			execAll(db, EmailProvider.getCreate());
			execAll(db, EmailFolderProviderAndroid.getCreate());
			execAll(db, CalendarProviderAndroid.getCreate());
			execAll(db, RoomAndResourceProviderAndroid.getCreate());
			execAll(db, AttachmentProviderAndroid.getCreate());
		}

		private static void execAll(SQLiteDatabase db, String[] statements) {
			for (String sql : statements) {
				db.execSQL(sql);
			}
		}
	}
}
