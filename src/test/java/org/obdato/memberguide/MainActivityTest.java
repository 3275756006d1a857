/*
 * Checks the home screen after a login through TestSupport.openHome: the What's New list and item
 * pages, the three contact tabs, events and link handling, starring into My Items, and how a page
 * uses its cache and the drawer's status text. Most checks pass TestSupport.open an action and the
 * title expected, then read the node view that shows the page. Several stop and restart the
 * BackendServer to force timeouts or a lost session.
 */
package org.obdato.memberguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdato.memberguide.utils.Api;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** The home screen's jobs, through MainActivity as the login opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity main;
	private View nodeView;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetGlobals();
		main = TestSupport.openHome("100001", "Smith");
		// The pages checked here are looked up inside this one container, so the helpers below
		// search within it.
		nodeView = main.findViewById(R.id.nodeView);
	}

	private boolean shown(int id) {
		return nodeView.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * A row counts as starred when its star image was made from the platform's big star-on
	 * drawable; any other drawable counts as not starred.
	 */
	private static boolean starred(NodeLinkRelativeLayout row) {
		ImageView star = row.findViewById(R.id.star);
		return shadowOf(star.getDrawable()).getCreatedFromResId() == android.R.drawable.btn_star_big_on;
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopDrawers();
	}

	@Test
	public void whatsNewListsItemsAndOpensThemWithImageAndMarker() throws Exception {
		// What's New is the tab selected when home opens.
		assertTrue(main.findViewById(R.id.whatsNewButton).isSelected());
		assertEquals(List.of("New Member Card", "Market Report Released"), TestSupport.rowTitles(main));
		TextView description = TestSupport.links(main).get(0).findViewById(R.id.descriptionText);
		assertEquals("Your digital member card is now in the app.", description.getText().toString());

		TestSupport.open(main, () -> TestSupport.links(main).get(0).performClick(), "New Member Card");
		// A nonzero width shows the title was laid out, not just set.
		assertTrue(nodeView.findViewById(R.id.titleText).getWidth() > 0);
		assertNotNull(((ImageView) nodeView.findViewById(R.id.contentImage)).getDrawable());
		// The first item shows the new marker while the second, below, shows the modified one
		// instead, so each marker follows its item's server flag.
		assertTrue(shown(R.id.newText));
		assertTrue(shadowOf((WebView) nodeView.findViewById(R.id.contentWebView)).getLastLoadData().data.contains("digital member card"));

		TestSupport.open(main, () -> main.backButtonClick(null), "What's New");
		TestSupport.open(main, () -> TestSupport.links(main).get(1).performClick(), "Market Report Released");
		assertFalse(shown(R.id.newText));
		assertTrue(shown(R.id.modifiedText));
	}

	@Test
	public void contactTabsShowTheAssociationsWithTheirLinks() throws Exception {
		TestSupport.open(main, () -> main.showNational(null), "National Association");
		assertTrue(main.findViewById(R.id.nationalButton).isSelected());
		assertTrue(shadowOf((WebView) nodeView.findViewById(R.id.contactWebView)).getLastLoadData().data.contains("500 Main Street"));
		nodeView.findViewById(R.id.twitterImage).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The icon opens the association's Twitter link with a plain view intent.
		assertEquals("http://twitter.example/national", view.getDataString());

		TestSupport.open(main, () -> main.showState(null), "State Association of Illinois");
		assertTrue(main.findViewById(R.id.stateButton).isSelected());
		assertFalse(main.findViewById(R.id.nationalButton).isSelected());
		TestSupport.open(main, () -> main.showLocal(null), "Chicago Local Board");
		assertTrue(main.findViewById(R.id.localButton).isSelected());
		// The local board's page hides the Twitter icon while the Facebook one shows, so the icons
		// are shown one by one, not as a group.
		assertFalse(shown(R.id.twitterImage));
		assertTrue(shown(R.id.facebookImage));
	}

	@Test
	public void eventsListOpensAnEventPage() throws Exception {
		TestSupport.open(main, () -> main.showEventsClick(null), "Events");
		assertEquals(List.of("Annual Conference", "Legislative Meetings"), TestSupport.rowTitles(main));
		TestSupport.open(main, () -> TestSupport.links(main).get(0).performClick(), "Annual Conference");
		assertTrue(shadowOf((WebView) nodeView.findViewById(R.id.contentWebView)).getLastLoadData().data.contains("Three days"));

		// A link in the content opens in any app that views it when the named browser is missing.
		shadowOf(main.getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric fails any start no activity resolves, so the only
		// view handler is this other package's; the link must still open through it.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "other.browser";
		browser.activityInfo.name = "other.browser.View";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.example/")), browser);
		WebView web = nodeView.findViewById(R.id.contentWebView);
		// True means the page took the link itself instead of letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://link.example/"));
		assertEquals("http://link.example/", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void thePageHearsOnlyItsOwnRequestsAndOnlyWhileShown() throws Exception {
		Api api = Globals.getApi(main);
		// A fresh id tells this call's event apart from the page's own requests.
		int id = Globals.getNextUniqueId();
		List<Enums.DATA_RESULT> results = new ArrayList<>();
		api.addOnApiCallFinishedListener(evt -> { if (evt.getUniqueId() == id) results.add(evt.getDataResult()); });
		// Content id 999 ends in TIMEOUT here, yet the drawer still reads newest content, so the
		// page ignored an event that was not its own.
		api.getContent(id, 999);
		assertTrue(TestSupport.waitFor(() -> !results.isEmpty()));
		assertEquals(Enums.DATA_RESULT.TIMEOUT, results.get(0));
		assertEquals("Viewing newest content.", TestSupport.drawerText(main));

		((ViewGroup) nodeView.getParent()).removeView(nodeView);
		Field listeners = Api.class.getDeclaredField("onApiCallFinishedListenerList");
		listeners.setAccessible(true);
		assertFalse(((List<?>) listeners.get(api)).contains(((NodeViewLinearLayout) nodeView).apiFinishListener));
	}

	@Test
	public void myItemsAreStarredAndAStarFlagsOnTheServer() throws Exception {
		TestSupport.open(main, () -> main.showMyItems(null), "My Items");
		assertEquals(List.of("Market Data", "Annual Conference"), TestSupport.rowTitles(main));
		for (NodeLinkRelativeLayout row : TestSupport.links(main))
			assertTrue(starred(row));

		TestSupport.open(main, () -> main.showWhatsNew(null), "What's New");
		NodeLinkRelativeLayout row = TestSupport.links(main).get(0);
		assertFalse(starred(row));
		row.findViewById(R.id.star).performClick();
		// Another call is issued right after the star click so its reply can arrive first; the row
		// must still wait for its own flag reply.
		Globals.getApi(main).gettopics(0, Globals.getNextUniqueId()); // another call's reply comes first
		// The spinner shows while the flag request is out, and the star returns once it finishes.
		assertTrue(row.findViewById(R.id.progressSpinner).getVisibility() == View.VISIBLE);
		assertTrue(TestSupport.waitFor(() -> starred(row)));
		assertTrue(row.findViewById(R.id.star).getVisibility() == View.VISIBLE);

		TestSupport.open(main, () -> main.showMyItems(null), "My Items");
		// The newly starred item joins the end of My Items.
		assertEquals(List.of("Market Data", "Annual Conference", "New Member Card"), TestSupport.rowTitles(main));
		NodeLinkRelativeLayout marketData = TestSupport.links(main).get(0);
		marketData.findViewById(R.id.star).performClick();
		assertTrue(TestSupport.waitFor(() -> !starred(marketData)));
		TestSupport.open(main, () -> main.showMyItems(null), "My Items");
		// Unflagging removes the item on the next load and keeps the others in order.
		assertEquals(List.of("Annual Conference", "New Member Card"), TestSupport.rowTitles(main));
	}

	@Test
	public void aFailedFlagLeavesTheStarAsItWas() throws Exception {
		// The second row of the default What's New list, which starts unstarred.
		NodeLinkRelativeLayout row = TestSupport.links(main).get(1);
		BackendServer.stop();
		// A restart drops the server's sessions, so the flag request gets 401 and the star must
		// come back unchanged.
		BackendServer.start(); // the session is gone: the server answers 401
		row.findViewById(R.id.star).performClick();
		assertTrue(TestSupport.waitFor(() -> row.findViewById(R.id.star).getVisibility() == View.VISIBLE));
		assertFalse(starred(row));
	}

	@Test
	public void aCachedPageShowsFirstAndANewerServerCopyWaitsForATap() throws Exception {
		main.showNational(null);
		// First visit with nothing cached: the drawer shows loading until the server copy arrives.
		assertEquals("Loading ...", TestSupport.drawerText(main));
		assertTrue(TestSupport.waitFor(() -> "Viewing newest content.".equals(TestSupport.drawerText(main))));
		Api api = Globals.getApi(main);

		// Same time stamp in the cache as on the server: the drawer ends on the newest content.
		main.showNational(null);
		// Second visit: the cached copy shows at once while the server is asked; equal time stamps
		// end on newest content.
		assertEquals("Seeking newer content", TestSupport.drawerText(main));
		assertTrue(TestSupport.waitFor(() -> "Viewing newest content.".equals(TestSupport.drawerText(main))));

		// CONTACT.13 is the cache key the National page was stored under; backdating its time
		// stamp to 1 makes the server copy newer.
		Node cached = (Node) api.loadFromCache("CONTACT.13");
		cached.setmDateModified("1");
		api.serializeObject(cached, "CONTACT.13");
		main.showNational(null);
		assertTrue(TestSupport.waitFor(() -> "Found newer content: click to view.".equals(TestSupport.drawerText(main))));
		// The page keeps showing the cached copy until the drawer is tapped.
		assertEquals("1", ((NodeViewLinearLayout) nodeView).getCurrentlyDisplayedNode().getmDateModified());
		main.findViewById(R.id.drawer).performClick();
		// Tapping swaps in the server copy with its later time stamp.
		assertEquals("Viewing newest content.", TestSupport.drawerText(main));
		assertEquals("1700000000", ((NodeViewLinearLayout) nodeView).getCurrentlyDisplayedNode().getmDateModified());
	}

	@Test
	public void withTheServerDownACachedPageStillShows() throws Exception {
		TestSupport.open(main, () -> main.showNational(null), "National Association");
		BackendServer.stop();
		try {
			// The page was cached just before, so with the server down it stays shown and only the
			// drawer reports the timeout.
			main.showNational(null);
			assertTrue(TestSupport.waitFor(() -> "Timeout.".equals(TestSupport.drawerText(main))));
			assertEquals("National Association", TestSupport.title(nodeView));
			assertTrue(shown(R.id.contactWebView));
		} finally {
			BackendServer.start();
		}
	}
}
