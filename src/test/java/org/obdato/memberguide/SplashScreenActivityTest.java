/*
 * Drives the login screen through Robolectric against the backend server that each test restarts.
 * Helpers fill the two fields and click, then poll the main looper with TestSupport.waitFor for
 * the reply's effects: a started home intent, a toast, or an alert dialog. The saved member, the
 * seed-cache flag and the per-context Api are shared between the screen and the assertions.
 * ShadowAlertDialog and ShadowToast only keep the latest record, so a test resets them before it
 * checks whether a new one appeared.
 */
package org.obdato.memberguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	/**
	 * Robolectric's application, used as the context for saving and reading the member and the
	 * global flags.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Without this, a singleton or Api listener left by the previous test could answer this
		// test's login.
		TestSupport.resetGlobals();
	}

	private static SplashScreenActivity start() {
		// setup() runs create, start and resume, so the views exist and any automatic login of a
		// saved member has begun.
		return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
	}

	private static void logIn(Activity a, String id, String lastName) {
		((EditText) a.findViewById(R.id.idText)).setText(id);
		((EditText) a.findViewById(R.id.nameText)).setText(lastName);
		// The reply comes back asynchronously, so callers poll for its effects rather than
		// checking straight after the click.
		a.findViewById(R.id.loginButton).performClick();
	}

	private static boolean homeStarted(Activity a) throws InterruptedException {
		// The wait only peeks, so the intent stays queued while polling. getNextStartedActivity
		// then consumes it, and a later peek on the same activity sees only a further start. If
		// the wait times out, the && stops before the get, which would return null.
		return TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null)
				&& MainActivity.class.getName().equals(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static AlertDialog waitForDialog() throws InterruptedException {
		// After waitFor's 20 s bound this returns null, and the caller's next use of the dialog
		// fails the test.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void saveMember(String id, String lastName) {
		Person p = new Person();
		p.setmId(id);
		p.setmLastName(lastName);
		// Stores the member where Person.getFromSaved reads it, which the splash screen checks
		// when it starts.
		Person.save(p, app);
	}

	@Test
	public void launcherActivityShowsTheLoginForm() throws Exception {
		// Resolving the launcher intent checks that the manifest makes the splash screen the app's
		// entry point.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		assertEquals(SplashScreenActivity.class.getName(), launcher.activityInfo.name);

		Activity a = Robolectric.buildActivity(SplashScreenActivity.class, main).setup().get();
		assertTrue(a.findViewById(R.id.idText) instanceof EditText);
		assertTrue(a.findViewById(R.id.nameText) instanceof EditText);
		Button login = a.findViewById(R.id.loginButton);
		assertEquals("Log in", login.getText().toString());
		assertTrue(login.isEnabled());
	}

	@Test
	public void goodLoginOpensHomeWithTheMemberSaved() throws Exception {
		// Marks the seed-cache question as already seen, so a good login goes straight to home.
		Globals.setHasSeenSeedCacheMessage(true, app);
		SplashScreenActivity a = start();
		logIn(a, "100001", "Smith");
		assertTrue(homeStarted(a));
		assertTrue(a.isFinishing());
		// The first name, state id and commercial status come from the server's reply for 100001,
		// not from the form.
		Person saved = Person.getFromSaved(app);
		assertEquals("Jane", saved.getmFirstName());
		assertEquals(2001, saved.getmStateId());
		assertTrue(saved.ismCommercialStatus());
	}

	@Test
	public void wrongOrEmptyLoginShowsTheFailToastAndEnablesTheForm() throws Exception {
		SplashScreenActivity a = start();
		Button button = a.findViewById(R.id.loginButton);
		// The activity is reused for a wrong last name and then for empty fields. Each pass
		// therefore relies on the previous pass having re-enabled the button.
		for (String[] input : new String[][] { { "100001", "Brown" }, { "", "" } }) {
			ShadowToast.reset();
			logIn(a, input[0], input[1]);
			// The button is disabled at the click itself, before any reply arrives.
			assertFalse(button.isEnabled());
			assertTrue(TestSupport.waitFor(button::isEnabled));
			assertEquals(a.getString(R.string.splash_login_fail), ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(a).peekNextStartedActivity());
		assertNull(Person.getFromSaved(app));
	}

	@Test
	public void savedMemberLogsInByItself() throws Exception {
		Globals.setHasSeenSeedCacheMessage(true, app);
		saveMember("100002", "Jones");
		SplashScreenActivity a = start();
		assertEquals("100002", ((EditText) a.findViewById(R.id.idText)).getText().toString());
		assertTrue(homeStarted(a));
	}

	@Test
	public void offlineOnlyTheSavedMemberEntersOfflineMode() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline to the screen.
		shadowOf(cm).setActiveNetworkInfo(null);

		SplashScreenActivity a = start();
		logIn(a, "100001", "Smith");
		AlertDialog notAvailable = waitForDialog();
		assertEquals(a.getString(R.string.offline_mode_not_available_message), shadowOf(notAvailable).getMessage().toString());
		notAvailable.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog's button posted, so the form is enabled before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.findViewById(R.id.loginButton).isEnabled());

		saveMember("100001", "Smith");
		ShadowAlertDialog.reset();
		// The check right after the click has no wait: with a saved member, a mismatched offline
		// login fails at once with a toast and no dialog.
		logIn(a, "100001", "Smyth");
		assertEquals(a.getString(R.string.splash_login_fail), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(a.findViewById(R.id.loginButton).isEnabled());

		// Only the exact id and last name of the saved member get the offline-mode dialog, and OK
		// opens home.
		logIn(a, "100001", "Smith");
		AlertDialog offline = waitForDialog();
		assertEquals(a.getString(R.string.using_offline_mode_message), shadowOf(offline).getMessage().toString());
		offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(homeStarted(a));
	}

	@Test
	public void firstGoodLoginAsksOnceToSeedTheCache() throws Exception {
		SplashScreenActivity a = start();
		logIn(a, "100002", "Jones");
		AlertDialog question = waitForDialog();
		assertEquals(a.getString(R.string.spider_cache_dialog_message), shadowOf(question).getMessage().toString());
		assertNull(shadowOf(a).peekNextStartedActivity());
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(homeStarted(a));

		// The seen-flag stored by the No answer survives into the second activity, so this login
		// shows no dialog.
		ShadowAlertDialog.reset();
		SplashScreenActivity again = start();
		logIn(again, "100002", "Jones");
		assertTrue(homeStarted(again));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void yesRunsTheSpiderAndHomeOpensOnItsFirstReply() throws Exception {
		SplashScreenActivity a = start();
		logIn(a, "100002", "Jones");
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(homeStarted(a));
		// Polling the spider's report shows the spider kept running after home had already opened.
		assertTrue(TestSupport.waitFor(() -> Globals.getSpider(a).mReport.contains("Contact: National Association")));

		// The Yes listener removed itself: a later reply starts no second home screen.
		int id = Globals.getNextUniqueId();
		// A one-element array, so the lambda can set it. The |= keeps it true once the reply with
		// this id has come.
		boolean[] replied = { false };
		Globals.getApi(a).addOnApiCallFinishedListener(evt -> replied[0] |= evt.getUniqueId() == id);
		Globals.getApi(a).getContact(id, 13);
		assertTrue(TestSupport.waitFor(() -> replied[0]));
		// homeStarted consumed the first home intent, so null here means no second start.
		assertNull(shadowOf(a).peekNextStartedActivity());
	}
}
