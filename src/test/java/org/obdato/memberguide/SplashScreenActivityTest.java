package org.obdato.memberguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetGlobals();
	}

	@Test
	public void launcherActivityShowsTheLoginForm() throws Exception {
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
}
