/*
 * Starts the app the way the launcher would and walks it from the login screen to home, capturing
 * each screen as it goes. The steps after login run only when both member properties are set.
 * Before each capture, the test waits through TestSupport.waitFor for the posted work to land.
 */
package org.obdato.memberguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app: the backend stand-in, then the manifest's launcher activity in Robolectric.
 * Writes a PNG of each screen under target/ and prints its texts. With -Dmember.id and
 * -Dmember.lastname it logs in, answers the first-login question with No and shows home.
 * Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		// Turned off so long server replies are not logged in pieces during the run.
		Globals.DEBUG_MODE = false;
		TestSupport.resetGlobals();
		// Resolving a launcher intent scoped to this package finds whichever activity the manifest
		// marks as launcher.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> start = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(start, main).setup().get();
		// Runs work posted during setup so the first capture shows the finished layout.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		show(activity, "login");

		String id = System.getProperty("member.id");
		String lastName = System.getProperty("member.lastname");
		if (id == null || lastName == null)
			return;
		((EditText) activity.findViewById(R.id.idText)).setText(id);
		((EditText) activity.findViewById(R.id.nameText)).setText(lastName);
		activity.findViewById(R.id.loginButton).performClick();
		final Activity login = activity;
		// Waits for either the first-login question or a started activity; its result is not
		// checked, so a timeout falls through to the checks below.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null || shadowOf(login).peekNextStartedActivity() != null);
		// The latest dialog may be an older one already closed, hence the isShowing test.
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("Dialog: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() + " -> No");
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		}
		// getNextStartedActivity consumes the intent; null means the login did not move on.
		Intent next = shadowOf(login).getNextStartedActivity();
		if (next == null) {
			System.out.println("Still on the login screen.");
			show(login, "login-result");
			return;
		}
		Class<? extends Activity> home = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		// Built from the recorded intent so the home screen gets the same extras the login sent.
		activity = Robolectric.buildActivity(home, next).setup().get();
		final Activity shown = activity;
		TestSupport.waitFor(() -> TestSupport.texts(shown.getWindow().getDecorView()).contains("Viewing newest content."));
		show(activity, "home");
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Math.max keeps each side at least 1, because createBitmap rejects a zero size, which a
		// view that was never laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path, so the file lands under target in the working directory, the project
		// root when run through Maven.
		File png = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + png.getPath() + ")");
		for (String text : TestSupport.texts(root))
			System.out.println("  " + text);
	}
}
