/*
 * Checks the More screen reached from home: setup logs in, opens the tools tab, clicks More and
 * builds MoreActivity from the intent that click started. The tests walk the item list in
 * itemHolder, whose entries change as a sub-page opens, and read the toasts and dialogs each item
 * leaves.
 */
package org.obdato.memberguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The More screen: About, Feedback, and the cache tools. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
	private MoreActivity more;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetGlobals();
		MainActivity main = TestSupport.openHome("100001", "Smith");
		main.showTools(null);
		// Advances the main looper by a second so whatever showTools posted within that second has
		// run before the More button is clicked.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		main.findViewById(R.id.moreButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		more = Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
	}

	private List<MoreItem> items() {
		return TestSupport.children(more.findViewById(R.id.itemHolder), MoreItem.class);
	}

	private String text(int id) {
		return ((TextView) more.findViewById(id)).getText().toString();
	}

	private boolean back() {
		// Calls onKeyDown directly and returns whether the screen took the key.
		return more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopDrawers();
	}

	@Test
	public void aboutShowsItsTextAndBackReturnsToTheMenu() {
		assertEquals(List.of("About", "Feedback", "Cache Tools"), TestSupport.texts(more.findViewById(R.id.itemHolder)));
		items().get(0).performClick();
		assertEquals(more.getString(R.string.more_menu_about_header), text(R.id.headerText));
		assertEquals(more.getString(R.string.more_menu_about_text), text(R.id.instructionText));
		// On a sub-page back is taken and the three-item menu returns.
		assertTrue(back());
		assertEquals(3, items().size());
		// Sent through dispatchKeyEvent as a full press, down then up, as the system would.
		more.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		more.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(more.isFinishing()); // on the menu the key closes the screen
	}

	@Test
	public void feedbackOpensTheMarketAndAMailToTheFeedbackAddress() {
		// Feedback replaces the list: item 0 now opens the store page, item 1 a mail.
		items().get(1).performClick();
		items().get(0).performClick();
		Intent market = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=org.obdato.memberguide", market.getDataString());
		items().get(1).performClick();
		Intent mail = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:feedback@app-server.example?subject="));

		// With no store or mail app the user is told so.
		shadowOf(more.getApplication()).checkActivities(true);
		// With checkActivities on and nothing registered, both starts fail and a toast says why.
		items().get(0).performClick();
		assertEquals("No app store on this device.", ShadowToast.getTextOfLatestToast());
		items().get(1).performClick();
		assertEquals("No app here can send email.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void seedingRunsTheSpiderToItsReportAndClearCountsEachKind() throws Exception {
		items().get(2).performClick();
		assertEquals(more.getString(R.string.more_menu_cache_tools_header), text(R.id.headerText));
		// A long press on the header starts the spider, which ends in its report dialog.
		more.findViewById(R.id.headerText).performLongClick();
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Spider Completion Report")));
		String report = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(report.contains("Contact: Chicago Local Board"));
		assertTrue(report.contains("Added 2 Events."));
		assertTrue(report.contains("Added benefit: Hotel Savings"));
		assertTrue(report.contains("Topic  Retrieved: Resources > Market Data"));
		assertTrue(report.contains("Topic  Retrieved: ABR > Buyer Representation")); // the walk's last topic
		assertTrue(report.contains("Added benefit: Errors and Omissions Coverage")); // the last category's
		MiniNode benefits = Globals.getMiniNodeTree(more).getRootBenefit();
		// Seven benefit categories, each linked back to the root and each first benefit linked
		// back to its category, so the rebuilt tree keeps its parents.
		assertEquals(7, benefits.getSubNodes().size());
		for (MiniNode category : benefits.getSubNodes()) {
			assertTrue(category.getParentnodeid() == benefits);
			assertTrue(category.getSubNodes().get(0).getParentnodeid() == category);
		}

		// After seeding, clearing must report a nonzero count for each kind.
		items().get(0).performClick();
		String cleared = ShadowToast.getTextOfLatestToast();
		for (String kind : new String[] { "Benefit", "View", "Content", "Contact" })
			assertFalse(kind, cleared.contains(kind + ": 0\n"));
		// A second clear finds nothing left.
		items().get(0).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("0 total files deleted."));
	}
}
