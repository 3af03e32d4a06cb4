/*
 * The host's part, played for the start command and the tests with Robolectric as the Android host:
 * a new process, the API replacement server, the launcher activity resolved from the manifest, the
 * Tab's current tab content started with the Tab as its parent, services and activities the app
 * asked to start, results handed back, the main looper idled. It never stands in for the app's code.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.calberia.walletini.logic.APIRequestService;
import com.calberia.walletini.logic.DatabaseHelper;
import com.calberia.walletini.views.Tab;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import apiserver.ApiServer;

public abstract class AppHost {

	protected static ApiServer server;
	private static AppHost current;
	private final Map<String, Activity> tabContents = new HashMap<String, Activity>();

	/** Starts the API replacement server once and points the app at it, before the app's classes load. */
	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = ApiServer.start(0);
			System.setProperty("walletini.server", "http://127.0.0.1:" + server.getPort());
		}
	}

	/** Each test is a fresh install in a new process, against a server holding its seed data. */
	@Before
	public void newProcess() throws Exception {
		current = this;
		HostGeocoder.answer(null);
		server.reset();
		resetStatics();
	}

	private void resetStatics() throws Exception {
		setStatic(OpenHelperManager.class, "helper", null);
		setStatic(OpenHelperManager.class, "instanceCount", 0);
		setStatic(Class.forName("com.calberia.walletini.logic.HTTPResponsesManager"), "instance", null);
		setStatic(Class.forName("com.calberia.walletini.logic.HTTPResponsesManager"), "databaseHelper", null);
		setStatic(Class.forName("com.calberia.walletini.logic.FacebookManager"), "instance", null);
		setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
		Class<?> downloader = Class.forName("com.calberia.walletini.logic.WalletiniImageDownloader");
		setStatic(downloader, "instance", null);
		setStatic(downloader, "databaseHelper", OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class));
	}

	/** A new start of the app in a new process, keeping what it stored. */
	protected void restartProcess() throws Exception {
		// Only the statics that resetStatics names start over, and the same Application gets
		// onCreate again; in a real new process on Android, every class's statics and the
		// Application object would be new.
		tabContents.clear();
		resetStatics();
		RuntimeEnvironment.getApplication().onCreate();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity the manifest names as launcher, as the launcher would. */
	protected Tab startApp() throws Exception {
		return startApp(null);
	}

	protected Tab startApp(Intent extras) throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		if (extras != null)
			launch.putExtras(extras).setData(extras.getData());
		Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		settle();
		return (Tab) launcher;
	}

	/** The activity of the Tab's current tab, started from its tab spec intent with the Tab as parent. */
	protected Activity currentTab(Tab tab) {
		Activity content = tabContent(tab.tabHost);
		shadowOf(tab).setCurrentActivity(content);
		settle();
		return content;
	}

	/** Called by HostTabHost when a tab is selected: its activity starts then, as in a TabActivity. */
	static void tabChanged(TabHost tabHost) {
		boolean hasTabs = tabHost.getCurrentTabTag() != null;
		if (current != null && hasTabs && tabHost.getContext() instanceof Tab)
			current.tabContent(tabHost);
	}

	private Activity tabContent(TabHost tabHost) {
		TabHost.TabSpec spec = shadowOf(tabHost).getCurrentTabSpec();
		String key = System.identityHashCode(tabHost) + spec.getTag();
		Activity content = tabContents.get(key);
		if (content == null) {
			content = create(shadowOf(spec).getContentAsIntent(), (Activity) tabHost.getContext());
			tabContents.put(key, content);
		}
		return content;
	}

	/** Creates, starts and resumes the activity an intent names, with an optional parent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T start(Intent intent, Activity parent) {
		T activity = create(intent, parent);
		settle();
		return activity;
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T create(Intent intent, Activity parent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			if (parent != null)
				shadowOf(controller.get()).setParent(parent);
			return (T) controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts what the activity last asked to start (or the application context, for null). */
	protected <T extends Activity> T startNext(Activity from) {
		// Nothing the app starts runs by itself here, unlike on Android: the test starts it, with
		// no parent.
		Intent next = from == null ? shadowOf(app()).getNextStartedActivity() : shadowOf(from).getNextStartedActivity();
		if (next == null)
			throw new AssertionError("nothing was started");
		return start(next, null);
	}

	/** Hands a finished activity's result back to the activity that started it for a result. */
	protected void returnResult(Activity child, Activity parent) {
		// On Android the caller gets onActivityResult by itself when the child finishes; here the
		// test must hand the result over.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle();
	}

	/** Runs the started services and the main looper until nothing is left to do. */
	protected void settle() {
		int quiet = 0;
		// The loop stops after three rounds in a row with no work, 25 ms apart, or after 400
		// rounds, where a device keeps running; anything posted after that waits for the next
		// settle.
		for (int round = 0; round < 400 && quiet < 3; round++) {
			boolean worked = false;
			Intent service;
			while ((service = shadowOf(app()).getNextStartedService()) != null) {
				// Each started service's intent is handled right here on the test thread, in start
				// order; on Android an IntentService handles it on its own worker thread.
				Robolectric.buildIntentService(APIRequestService.class, service).handleIntent();
				worked = true;
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				worked = true;
			}
			quiet = worked ? 0 : quiet + 1;
			if (!worked) {
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/* What a test reads on the screen and does on it */

	/** A list's row, as the list builds it when the row scrolls into view. */
	protected static android.view.View row(android.widget.ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** A list's row as it is on the screen. */
	protected static android.view.View shown(android.widget.ListView list, int position) {
		android.view.View view = list.getChildAt(position - list.getFirstVisiblePosition());
		org.junit.Assert.assertNotNull("row " + position + " is not on the screen", view);
		return view;
	}

	protected static String text(android.view.View view, int id) {
		return ((android.widget.TextView) view.findViewById(id)).getText().toString();
	}

	protected static String latestDialogMessage() {
		return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The user's Yes to the latest question. */
	protected void yes() {
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Starts what the activity last started for a result, checking its request code. */
	protected <T extends Activity> T next(Activity from, int requestCode) {
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		org.junit.Assert.assertNotNull("nothing was started for a result", started);
		org.junit.Assert.assertEquals(requestCode, started.requestCode);
		return start(started.intent, null);
	}

	/** The server's answer to a call that a user makes from another device (the server's own JSON-RPC). */
	protected static com.google.gson.JsonObject api(String email, String password, String method, Object... params) {
		com.google.gson.JsonObject login = server.call(request("login", email, password, "", "android"));
		Object[] all = new Object[params.length + 2];
		all[0] = login.get("UserID").getAsString();
		all[1] = login.get("AuthToken").getAsString();
		System.arraycopy(params, 0, all, 2, params.length);
		return server.call(request(method, all));
	}

	private static com.google.gson.JsonObject request(String method, Object... params) {
		com.google.gson.JsonObject request = new com.google.gson.JsonObject();
		request.addProperty("method", method);
		request.add("params", new com.google.gson.Gson().toJsonTree(params));
		return request;
	}

	/** The user's part: logs in from the Wallet's coachmark; returns the Wallet. */
	protected Activity logIn(Tab tab, String email, String password) {
		Activity wallet = currentTab(tab);
		wallet.findViewById(com.calberia.walletini.R.id.coachmarkLogin).performClick();
		Activity login = startNext(null);
		((android.widget.EditText) login.findViewById(com.calberia.walletini.R.id.emailField)).setText(email);
		((android.widget.EditText) login.findViewById(com.calberia.walletini.R.id.passwordField)).setText(password);
		login.findViewById(com.calberia.walletini.R.id.loginButton).performClick();
		settle();
		return wallet;
	}
}
