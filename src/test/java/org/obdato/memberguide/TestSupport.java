package org.obdato.memberguide;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.obdato.memberguide.utils.Api;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Shared setup for the Robolectric tests and the launcher. */
public class TestSupport {

	/**
	 * Robolectric keeps statics from test to test: the singletons and the stand-in start afresh.
	 * The last test's Api loses its listeners first, so a reply still on its way (a spider step,
	 * say) starts no call through the shared HTTP client, whose cookie store each call resets.
	 */
	public static void resetGlobals() throws Exception {
		// The field names must match the private statics of Globals, or getDeclaredField throws
		// NoSuchFieldException.
		Field api = Globals.class.getDeclaredField("api");
		api.setAccessible(true);
		if (api.get(null) != null)
			((Api) api.get(null)).clearListenerList();
		// A restart drops the server's sessions and stored choices, so no test sees another's
		// login or card.
		BackendServer.stop();
		BackendServer.start();
		for (String name : new String[] { "nodeTree", "miniNodeTree", "api", "spider", "history", "tracker", "jsonTopics", "UUID" }) {
			Field f = Globals.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper, its clock going with real time, until the condition holds (20 s at most). */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round advances the looper clock 50 ms, then sleeps 50 ms so background replies can
		// post; 400 rounds give about 20 s of real time. The condition is checked before the
		// sleep, so one already true returns after a single idle.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** The texts of the shown text views, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// A view that is not shown hides its whole subtree, so its children are not visited.
		if (v.getVisibility() != View.VISIBLE)
			return out;
		// Empty texts add nothing; Button and EditText count, being TextViews.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	private static final List<MainActivity> homes = new ArrayList<>();
	private static volatile long lastReply;

	/**
	 * Runs the looper until no Api reply has come for 300 ms. A page asks for some views twice,
	 * and a late reply ends any listener that removes itself on its first event (a star's, the
	 * card's): a test acts only once the screen is quiet, as a person would.
	 */
	public static void settle() throws InterruptedException {
		// 300_000_000 ns is 300 ms of real time since the last reply.
		waitFor(() -> System.nanoTime() - lastReply > 300_000_000L);
	}

	/**
	 * Stops the drawer's hide timer and slide thread of each home screen the test opened: they
	 * post to the main looper from their own threads, and a post landing while Robolectric sets up
	 * the next test fails it. Each test class calls this after its tests.
	 */
	public static void stopDrawers() throws Exception {
		Field slide = MainActivity.class.getDeclaredField("drawerSlideThread");
		slide.setAccessible(true);
		for (MainActivity main : homes) {
			((DrawerRelativeLayout) main.findViewById(R.id.drawer)).defuseTimebomb();
			MainActivity.DrawerSlideThread thread = (MainActivity.DrawerSlideThread) slide.get(main);
			thread.pause();
			// A bounded wait: a thread that has not ended within 1 s is left, and the loop goes on
			// to the next screen.
			thread.join(1000);
		}
		// Emptied so the next test touches no activity of a finished one.
		homes.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs the member in through the login screen (no seeding question) and opens home as it does. */
	public static MainActivity openHome(String id, String lastName) throws Exception {
		// Set before the activity starts, so the login skips the seeding question.
		Globals.setHasSeenSeedCacheMessage(true, RuntimeEnvironment.getApplication());
		SplashScreenActivity login = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		((TextView) login.findViewById(R.id.idText)).setText(id);
		((TextView) login.findViewById(R.id.nameText)).setText(lastName);
		login.findViewById(R.id.loginButton).performClick();
		if (!waitFor(() -> shadowOf(login).peekNextStartedActivity() != null))
			throw new AssertionError("login did not open home");
		Intent home = shadowOf(login).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		// Kept for stopDrawers to shut down after the test.
		homes.add(main);
		// Every reply stamps lastReply, which settle waits on.
		Globals.getApi(main).addOnApiCallFinishedListener(evt -> lastReply = System.nanoTime());
		// The result is not checked here; settle still follows.
		waitFor(() -> "Viewing newest content.".equals(drawerText(main)));
		settle();
		return main;
	}

	public static String drawerText(MainActivity main) {
		return ((TextView) main.findViewById(R.id.statusText)).getText().toString();
	}

	/** The rows of the shown list. */
	public static List<NodeLinkRelativeLayout> links(MainActivity main) {
		ViewGroup holder = main.findViewById(R.id.linkHolder);
		List<NodeLinkRelativeLayout> rows = new ArrayList<>();
		for (int i = 0; i < holder.getChildCount(); i++)
			rows.add((NodeLinkRelativeLayout) holder.getChildAt(i));
		return rows;
	}

	public static List<String> rowTitles(MainActivity main) {
		List<String> titles = new ArrayList<>();
		for (NodeLinkRelativeLayout row : links(main))
			titles.add(title(row));
		return titles;
	}

	/** The views of one type among the holder's children, in order. */
	public static <T extends View> List<T> children(ViewGroup holder, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (int i = 0; i < holder.getChildCount(); i++)
			if (type.isInstance(holder.getChildAt(i)))
				found.add(type.cast(holder.getChildAt(i)));
		return found;
	}

	/** The title text of a list row or of the page. */
	public static String title(View row) {
		return ((TextView) row.findViewById(R.id.titleText)).getText().toString();
	}

	/** Opens a page and waits until the server's copy is shown. */
	public static void open(MainActivity main, Runnable action, String title) throws InterruptedException {
		action.run();
		// Both must match: the title alone can hold before the server's reply has been shown.
		if (!waitFor(() -> title.equals(title(main.findViewById(R.id.nodeView)))
				&& "Viewing newest content.".equals(drawerText(main))))
			throw new AssertionError("page not shown: " + title + ", drawer: " + drawerText(main));
		settle();
	}
}
