package org.obdato.memberguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		api.login(7, "100001", "Brown");
		assertTrue(TestSupport.waitFor(() -> !events.isEmpty()));
		assertEquals(Enums.DATA_RESULT.AUTH_ERROR, events.get(0).getDataResult());

		events.clear();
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
}
