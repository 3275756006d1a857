/*
 * Tests topic navigation, benefits, search and the page tools on the home screen, each test first
 * opening home for a member through TestSupport.openHome. Pages are opened through
 * TestSupport.open, which runs the click and waits until the page title matches and the drawer
 * shows the newest content. It then lets late replies settle before the test asserts. Topics are
 * reached from the home menu holder or from TopicsDialog, rows are found by title, and the history
 * kept in Globals is checked as back steps through it. The email test reads the send intent that
 * home queued.
 */
package org.obdato.memberguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Topics from the menu and the dialog, benefits, search, and the page tools. */
@RunWith(RobolectricTestRunner.class)
public class TopicsSearchAndToolsTest {
	private MainActivity main;
	/**
	 * The page view of the current home screen, set again whenever home is called.
	 */
	private View nodeView;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetGlobals();
	}

	private void home(String id, String lastName) throws Exception {
		main = TestSupport.openHome(id, lastName);
		nodeView = main.findViewById(R.id.nodeView);
	}

	private static List<TopicMenuItemRelativeLayout> topicItems(ViewGroup holder) {
		// Keeps only the topic item views among the holder's children, skipping any other views in
		// it.
		return TestSupport.children(holder, TopicMenuItemRelativeLayout.class);
	}

	private static List<String> titles(List<TopicMenuItemRelativeLayout> items) {
		List<String> titles = new ArrayList<>();
		for (TopicMenuItemRelativeLayout item : items)
			titles.add(item.getNode().getmTitle());
		return titles;
	}

	private NodeLinkRelativeLayout row(String title) {
		for (NodeLinkRelativeLayout row : TestSupport.links(main))
			if (TestSupport.title(row).equals(title))
				return row;
		// The failure message lists the rows that were shown, to tell a wrong page from a missing
		// row.
		throw new AssertionError("no row " + title + " in " + TestSupport.rowTitles(main));
	}

	private TopicsDialog openDialog() {
		main.showTopicsClick(null);
		// The dialog is the latest one Robolectric recorded, which the click just opened.
		return (TopicsDialog) ShadowDialog.getLatestDialog();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopDrawers();
	}

	@Test
	public void topicsAreGatedByDesignationAndCommercialStatus() throws Exception {
		home("100002", "Jones");
		// Member 100002 sees four topics, and 100001 also sees Commercial and ABR. The menu holder
		// and the dialog must list the same topics in the same order.
		List<String> plain = List.of("Resources", "Education", "News & Networking", "Benefits");
		assertEquals(plain, titles(topicItems(main.findViewById(R.id.topicsHolder))));
		assertEquals(plain, titles(topicItems(openDialog().findViewById(R.id.topicHolder))));

		// Clearing the saved member keeps the splash screen from logging the first member in by
		// itself.
		Person.clearSaved(main);
		main = TestSupport.openHome("100001", "Smith");
		List<String> all = List.of("Resources", "Education", "News & Networking", "Benefits", "Commercial", "ABR");
		assertEquals(all, titles(topicItems(main.findViewById(R.id.topicsHolder))));
		assertEquals(all, titles(topicItems(openDialog().findViewById(R.id.topicHolder))));
	}

	@Test
	public void aTopicFromTheMenuListsItsSubtopics() throws Exception {
		home("100001", "Smith");
		TestSupport.open(main, () -> topicItems(main.findViewById(R.id.topicsHolder)).get(0).performClick(), "Resources");
		assertEquals(List.of("Market Data", "Legal Resources", "Research Library"), TestSupport.rowTitles(main));
		TestSupport.open(main, () -> row("Legal Resources").performClick(), "Legal Resources");
		// The shadow WebView records the last loadData call, so the page's HTML can be searched.
		assertTrue(shadowOf((WebView) nodeView.findViewById(R.id.contentWebView)).getLastLoadData().data.contains("contracts"));
	}

	@Test
	public void theTopicAdapterShowsAndReusesItsItemViews() {
		// The adapter is built straight from two nodes, with no server involved.
		List<Node> topics = List.of(new Node("Resources", 1, Enums.NODE_TYPE.TOPIC), new Node("Education", 7, Enums.NODE_TYPE.TOPIC));
		TopicMenuArrayAdapter adapter = new TopicMenuArrayAdapter(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, topics);
		View row = adapter.getView(0, null, null);
		assertEquals("Resources", ((TopicMenuItemRelativeLayout) row).getNode().getmTitle());
		// Passing the first view back as convertView returns that same view, rebound to the second
		// node's title.
		assertEquals(row, adapter.getView(1, row, null));
		assertEquals("Education", ((TextView) row.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void aTopicFromTheDialogOpensItsPage() throws Exception {
		home("100001", "Smith");
		TopicsDialog dialog = openDialog();
		// Index 5 is ABR, the last of the six topics this member sees.
		TestSupport.open(main, () -> topicItems(dialog.findViewById(R.id.topicHolder)).get(5).performClick(), "ABR");
		assertEquals(List.of("Buyer Representation"), TestSupport.rowTitles(main));
	}

	@Test
	public void benefitsListCategoriesThenBenefitsThenTheOffer() throws Exception {
		home("100001", "Smith");
		// Index 3 is Benefits, whose first level lists 7 categories.
		TestSupport.open(main, () -> topicItems(main.findViewById(R.id.topicsHolder)).get(3).performClick(), "Benefits");
		assertEquals(7, TestSupport.rowTitles(main).size());
		TestSupport.open(main, () -> row("Travel").performClick(), "Travel");
		assertEquals(List.of("Car Rental Discount", "Hotel Savings"), TestSupport.rowTitles(main));
		TestSupport.open(main, () -> row("Hotel Savings").performClick(), "Hotel Savings");
		assertTrue(shadowOf((WebView) nodeView.findViewById(R.id.offerWebView)).getLastLoadData().data.contains("partner hotels"));
		assertTrue(shadowOf((WebView) nodeView.findViewById(R.id.contactWebView)).getLastLoadData().data.contains("travel@"));
	}

	@Test
	public void inlineSearchShowsResultsWithDescriptionsAndTypes() throws Exception {
		home("100001", "Smith");
		EditText search = main.findViewById(R.id.searchText);
		search.setText("market");
		// The search action on the keyboard runs the search, and the results open as a page titled
		// Search.
		TestSupport.open(main, () -> search.onEditorAction(EditorInfo.IME_ACTION_SEARCH), "Search");
		assertEquals(List.of("Market Data", "Market Report Released", "Print Marketing Savings"), TestSupport.rowTitles(main));
		NodeLinkRelativeLayout benefit = row("Print Marketing Savings");
		assertEquals("Benefit", ((TextView) benefit.findViewById(R.id.typeText)).getText().toString());
		assertEquals("Print Marketing Savings for members.", ((TextView) benefit.findViewById(R.id.descriptionText)).getText().toString());
		// Search results carry a type label, and a benefit row also shows its description.
		assertEquals(View.VISIBLE, benefit.findViewById(R.id.descriptionText).getVisibility());
		assertEquals("Content", ((TextView) row("Market Data").findViewById(R.id.typeText)).getText().toString());
		TestSupport.open(main, () -> benefit.performClick(), "Print Marketing Savings");
	}

	@Test
	public void dialogSearchSearchesTheTypedTerm() throws Exception {
		home("100001", "Smith");
		TopicsDialog dialog = openDialog();
		EditText field = dialog.findViewById(R.id.searchEntryText);
		field.setText("conference");
		TestSupport.open(main, () -> field.onEditorAction(EditorInfo.IME_ACTION_SEARCH), "Search");
		assertEquals(List.of("Meetings", "Annual Conference"), TestSupport.rowTitles(main));
		assertEquals("Event", ((TextView) row("Annual Conference").findViewById(R.id.typeText)).getText().toString());
	}

	@Test
	public void backKeyAndBackButtonWalkTheHistory() throws Exception {
		home("100001", "Smith");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		TestSupport.open(main, () -> topicItems(main.findViewById(R.id.topicsHolder)).get(0).performClick(), "Resources");
		TestSupport.open(main, () -> row("Market Data").performClick(), "Market Data");
		// Three entries: the starting What's New page, Resources and Market Data.
		assertEquals(3, Globals.getHistory().size());

		// onKeyDown returns true when back was handled by a step through the history.
		TestSupport.open(main, () -> assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back)), "Resources");
		TestSupport.open(main, () -> main.backButtonClick(null), "What's New");
		assertEquals(1, Globals.getHistory().size());
		// The button never pops the last entry; the key leaves it to the system.
		TestSupport.open(main, () -> main.backButtonClick(null), "What's New");
		assertEquals(1, Globals.getHistory().size());
		// At one entry the key pops nothing and leaves What's New shown.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, Globals.getHistory().size());
		assertEquals("What's New", TestSupport.title(nodeView));
	}

	@Test
	public void readOnOpensTheDescriptionAndBackClosesIt() throws Exception {
		home("100001", "Smith");
		TestSupport.open(main, () -> topicItems(main.findViewById(R.id.topicsHolder)).get(1).performClick(), "Education");
		View readOn = nodeView.findViewById(R.id.readOnText);
		assertEquals(View.VISIBLE, readOn.getVisibility());
		// Read on hides the link list. Back first closes the description and stays on the page.
		readOn.performClick();
		assertEquals(View.GONE, nodeView.findViewById(R.id.linkHolder).getVisibility());
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, nodeView.findViewById(R.id.linkHolder).getVisibility());
		assertEquals("Education", TestSupport.title(nodeView));

		readOn.performClick();
		// Opening another page while the description is open shows its link list again.
		TestSupport.open(main, () -> topicItems(main.findViewById(R.id.topicsHolder)).get(0).performClick(), "Resources");
		assertEquals(View.VISIBLE, nodeView.findViewById(R.id.linkHolder).getVisibility());
	}

	@Test
	public void upAndDownMoveThroughSiblingsAndWrapRound() throws Exception {
		home("100001", "Smith");
		TestSupport.open(main, () -> topicItems(main.findViewById(R.id.topicsHolder)).get(0).performClick(), "Resources");
		TestSupport.open(main, () -> row("Market Data").performClick(), "Market Data");
		// Up from Market Data, the first sibling, wraps to Research Library, the last. Down from
		// there wraps back to Market Data, then goes on to Legal Resources.
		TestSupport.open(main, () -> nodeView.findViewById(R.id.upButton).performClick(), "Research Library");
		TestSupport.open(main, () -> nodeView.findViewById(R.id.downButton).performClick(), "Market Data");
		TestSupport.open(main, () -> nodeView.findViewById(R.id.downButton).performClick(), "Legal Resources");
	}

	@Test
	public void emailSendsThePageUnderItsBreadcrumb() throws Exception {
		home("100001", "Smith");
		TestSupport.open(main, () -> topicItems(main.findViewById(R.id.topicsHolder)).get(0).performClick(), "Resources");
		// Topic pages hide the email button, and content pages show it.
		assertFalse(nodeView.findViewById(R.id.emailButton).getVisibility() == View.VISIBLE);
		TestSupport.open(main, () -> row("Market Data").performClick(), "Market Data");
		nodeView.findViewById(R.id.emailButton).performClick();
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The subject is the app's name followed by the breadcrumb, joined by " > ".
		assertEquals("Acme\u00ae Member Guide > Resources > Market Data", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Monthly sales"));

		((NodeViewLinearLayout) nodeView).getCurrentlyDisplayedNode().setmDescriptionLong("null"); // a page with no text
		nodeView.findViewById(R.id.emailButton).performClick();
		// A description of the literal text "null" gives an empty mail body.
		assertEquals("", shadowOf(main).getNextStartedActivity().getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}
}
