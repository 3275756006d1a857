/*
 * Exercises the Api against the BackendServer: each test resets the globals, takes the shared Api
 * and records every finished-call event in order, then waits on that list for the replies it
 * expects.
 */
package org.obdato.memberguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdato.memberguide.utils.Api;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	private Api api;
	private final List<Api.ApiCallFinishedEvent> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestSupport.resetGlobals();
		api = Globals.getApi(RuntimeEnvironment.getApplication());
		api.addOnApiCallFinishedListener(events::add);
	}

	@Test
	public void loginErrorsMapToAuthErrorAndTimeout() throws Exception {
		// A wrong last name for a known id comes back as AUTH_ERROR.
		api.login(7, "100001", "Brown");
		assertTrue(TestSupport.waitFor(() -> !events.isEmpty()));
		assertEquals(Enums.DATA_RESULT.AUTH_ERROR, events.get(0).getDataResult());

		events.clear();
		// With the server stopped the request cannot connect, which the Api reports as TIMEOUT
		// under the caller's id; the finally restarts the server for later tests.
		BackendServer.stop();
		try {
			api.login(8, "100001", "Smith");
			assertTrue(TestSupport.waitFor(() -> !events.isEmpty()));
			assertEquals(Enums.DATA_RESULT.TIMEOUT, events.get(0).getDataResult());
			assertEquals(8, events.get(0).getUniqueId());
		} finally {
			BackendServer.start();
		}
	}

	@Test
	public void anIdInNoTopicGivesNullInsteadOfWalkingForever() throws Exception {
		// Non-null starting values, so the null checks prove each call returned null rather than
		// never being reached.
		Node[] found = { new Node("", 0, null), new Node("", 0, null) };
		Thread walk = new Thread(() -> {
			found[0] = api.gettopics(99);
			found[1] = api.gettopics(api.gettopics(0), 99);
		});
		// A daemon thread with a bounded join lets the test fail, not hang, if the walk loops.
		walk.setDaemon(true);
		walk.start();
		walk.join(5000);
		assertFalse(walk.isAlive());
		assertNull(found[0]);
		assertNull(found[1]);
	}

	@Test
	public void aCategoryWithNoBenefitsFiresAParseError() throws Exception {
		api.login(1, "100001", "Smith");
		assertTrue(TestSupport.waitFor(() -> !events.isEmpty()));
		api.getBenefits(2, "no-such-category");
		assertTrue(TestSupport.waitFor(() -> events.size() == 2));
		assertEquals(Enums.DATA_RESULT.PARSE_ERROR, events.get(1).getDataResult());
	}

	@Test
	public void dataWrittenToDiskLandsInItsSubdirectory() {
		assertTrue(api.writeDataToDisk("a.txt", "view", "x"));
		// The second argument names the folder under cache in the files dir.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache/view/a.txt").isFile());
	}

	@Test
	public void aReplyIsHandledThoughACollectionComesBeforeTheLoopersTurn() throws Exception {
		api.login(1, "100001", "Smith");
		// Polls up to 100 times at 50 ms, about 5 s, until the main looper has work queued, that
		// is until the reply has started to arrive.
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(50);
		Thread.sleep(500); // the reply's messages are all posted
		// The collection runs before the looper is idled, so the reply reaches the listener only
		// if the response handler is still strongly held.
		System.gc();
		assertTrue(TestSupport.waitFor(() -> !events.isEmpty()));
		assertEquals(Enums.DATA_RESULT.GOOD, events.get(0).getDataResult());
	}
}
