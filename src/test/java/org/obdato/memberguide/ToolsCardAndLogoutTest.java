/*
 * Tests the tools slider, log out, and the member card screen, each starting from the home screen
 * of member 100001 that setUp opens through the login screen, with tearDown stopping the drawer
 * threads. The card tests build Card3DActivity from the intent the card button queued. They reach
 * its private CardGlRenderer through reflection and then drive it by hand with a proxy GL10 that
 * hands out texture ids and records the binding, winding and draw calls. Menu dialogs are picked
 * up through ShadowAlertDialog after a reset. The last tests call the Api's setCard and getCard
 * directly and match replies by their results.
 */
package org.obdato.memberguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdato.memberguide.Enums.CardType;
import org.obdato.memberguide.Enums.Designation;
import org.obdato.memberguide.utils.Api;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** The tools slider, the member card and log out. */
@RunWith(RobolectricTestRunner.class)
public class ToolsCardAndLogoutTest {
	/**
	 * Home screen of member 100001, opened afresh before each test.
	 */
	private MainActivity main;
	private View slider;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetGlobals();
		main = TestSupport.openHome("100001", "Smith");
		slider = main.findViewById(R.id.toolsSlider);
	}

	private static void animate() {
		// One second of looper time lets the slider's show and hide animations run to their end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void showSlider() {
		main.showTools(null);
		animate();
	}

	private Card3DActivity openCard() throws Exception {
		showSlider();
		slider.findViewById(R.id.cardButton).performClick();
		// Consumes the queued card intent, so the card activity is built with the extras home put
		// in it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		Card3DActivity card = Robolectric.buildActivity(Card3DActivity.class, intent).setup().get();
		// The wait ends once the front bitmap has been made while the front texture id is still
		// -1. No GL surface draws here until a test calls the renderer itself.
		if (!TestSupport.waitFor(() -> renderer(card).frontTextureId == -1 && field(renderer(card), "frontBitmap") != null))
			throw new AssertionError("card not drawn");
		return card;
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses. Any reflection
	 * failure becomes a test failure.
	 */
	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static CardGlRenderer renderer(Card3DActivity card) {
		return (CardGlRenderer) field(card, "renderer");
	}

	private static AlertDialog menuDialog(Card3DActivity card, int item) {
		// The reset makes the returned dialog the one this menu click opened, or null if it opened
		// none.
		ShadowAlertDialog.reset();
		shadowOf(card).clickMenuItem(item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopDrawers();
	}

	@Test
	public void toolsSliderShowsAndATapOnItsBackgroundHidesIt() {
		assertEquals(View.GONE, slider.getVisibility());
		showSlider();
		assertEquals(View.VISIBLE, slider.getVisibility());
		// A tap on the slider's background hides it again once the animation has run.
		slider.findViewById(R.id.background).performClick();
		animate();
		assertEquals(View.GONE, slider.getVisibility());

		showSlider();
		slider.findViewById(R.id.moreButton).performClick();
		assertEquals(MoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutEndsTheSessionAndClearsTheMember() throws Exception {
		showSlider();
		slider.findViewById(R.id.logoutButton).performClick();
		// Log out runs a server call first, so the return to login is awaited.
		assertTrue(TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		assertEquals(SplashScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(Person.getFromSaved(main));

		// A contact call after log out comes back AUTH_ERROR, so the server session itself has
		// ended, not just the local member.
		List<Enums.DATA_RESULT> results = new ArrayList<>();
		int id = Globals.getNextUniqueId();
		Globals.getApi(main).addOnApiCallFinishedListener(evt -> { if (evt.getUniqueId() == id) results.add(evt.getDataResult()); });
		Globals.getApi(main).getContact(id, 13);
		assertTrue(TestSupport.waitFor(() -> !results.isEmpty()));
		assertEquals(Enums.DATA_RESULT.AUTH_ERROR, results.get(0));
	}

	@Test
	public void aFailedLogOutReturnsToLoginAndKeepsTheMember() throws Exception {
		// Restarting the backend between login and log out makes the log out request fail. The
		// screen still returns to login, but the saved member stays.
		BackendServer.stop();
		BackendServer.start();
		showSlider();
		slider.findViewById(R.id.logoutButton).performClick();
		assertTrue(TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		assertEquals(SplashScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(Person.getFromSaved(main));
	}

	@Test
	public void theCardLoadsFromTheServerAndATapFlipsIt() throws Exception {
		Card3DActivity card = openCard();
		assertEquals("card-abr", Card.getFromSaved(card).getmCardBackground());
		CardGlRenderer renderer = renderer(card);
		// A shadow bitmap's description records the drawable it was decoded from, which shows
		// card-abr maps to drawable card_abr.
		assertTrue(shadowOf((Bitmap) field(renderer, "frontBitmap")).getDescription().contains("drawable/card_abr"));
		assertTrue(shadowOf((Bitmap) field(renderer, "backBitmap")).getDescription().contains("drawable/membercard_back"));

		List<String> calls = new ArrayList<>();
		int[] next = { 1 };
		// The proxy's glGenTextures writes 1, 2, 3 and so on into the id array at the offset
		// passed. The bind, winding and draw calls are logged with their last argument, and every
		// call returns null.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, args) -> {
			if (m.getName().equals("glGenTextures"))
				((int[]) args[1])[(Integer) args[2]] = next[0]++;
			if (m.getName().equals("glBindTexture") || m.getName().equals("glFrontFace") || m.getName().equals("glDrawArrays"))
				calls.add(m.getName() + " " + args[args.length - 1]);
			return null;
		});
		renderer.onSurfaceCreated(gl, null);
		renderer.onDrawFrame(gl);
		assertTrue(calls.contains("glBindTexture " + renderer.frontTextureId));
		// A frame ends by setting counter-clockwise winding for the front face, then drawing with
		// a last argument of 4.
		assertEquals("glFrontFace " + GL10.GL_CCW, calls.get(calls.size() - 2));
		assertEquals("glDrawArrays 4", calls.get(calls.size() - 1));
		int firstFront = renderer.frontTextureId;
		renderer.onSurfaceCreated(gl, null); // a new GL context, after a pause, holds no textures
		renderer.onDrawFrame(gl);
		// onSurfaceCreated generated textures again, so the front id moved to a higher number from
		// the counter.
		assertTrue(renderer.frontTextureId != firstFront);
		assertTrue(calls.contains("glBindTexture " + renderer.frontTextureId));

		// The tap starts a flip. After 30 frames the rotation rests at 180, the back texture is
		// bound and the winding turns clockwise.
		card.findViewById(R.id.glSurface).performClick();
		for (int i = 0; i < 30; i++)
			renderer.onDrawFrame(gl);
		assertEquals(180f, renderer.rotation, 0f);
		assertTrue(calls.contains("glBindTexture " + renderer.backTextureId));
		assertEquals("glFrontFace " + GL10.GL_CW, calls.get(calls.size() - 2));
	}

	@Test
	public void theCardWaitsForItsOwnReply() throws Exception {
		Card3DActivity card = openCard();
		Method getCard = Card3DActivity.class.getDeclaredMethod("callGetCard");
		getCard.setAccessible(true);
		// Calls the private callGetCard again, which shows a loading dialog until its reply.
		getCard.invoke(card);
		Dialog loading = ShadowDialog.getLatestDialog();
		Globals.getApi(card).gettopics(0, Globals.getNextUniqueId()); // another call's reply comes first
		assertTrue(TestSupport.waitFor(() -> !loading.isShowing()));
	}

	@Test
	public void thePictureDialogOffersTheMembersDesignsAndSavesTheChoice() throws Exception {
		Card3DActivity card = openCard();
		AlertDialog pictures = menuDialog(card, R.id.card_picture_edit);
		// Member 100001 is offered 6 designs. Item 1 saves card-flag and redraws the front from
		// drawable card_flag.
		assertEquals(6, pictures.getListView().getAdapter().getCount());
		shadowOf(pictures).clickOnItem(1);
		pictures.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.waitFor(() -> shadowOf((Bitmap) field(renderer(card), "frontBitmap")).getDescription().contains("card_flag")));
		assertEquals("card-flag", Card.getFromSaved(card).getmCardBackground());

		Person plain = Person.getFromSaved(card);
		// With no designations and no commercial status, the member is offered 4 designs instead
		// of 6.
		plain.setmDesignationList(new ArrayList<>());
		plain.setmCommercialStatus(false);
		Person.save(plain, card);
		AlertDialog offered = menuDialog(card, R.id.card_picture_edit);
		assertEquals(4, offered.getListView().getAdapter().getCount());
	}

	@Test
	public void aSaveTheServerRefusesShowsTheProblemDialog() throws Exception {
		Card3DActivity card = openCard();
		// After the restart the save fails. The wait compares by identity until a dialog other
		// than the picture dialog is the latest one.
		BackendServer.stop();
		BackendServer.start();
		AlertDialog pictures = menuDialog(card, R.id.card_picture_edit);
		pictures.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != pictures));
		assertEquals("There was a problem.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void setCardSendsTheChoiceThatTheNextGetCardReturns() throws Exception {
		Api api = Globals.getApi(main);
		List<Api.ApiCallFinishedEvent> events = new ArrayList<>();
		api.addOnApiCallFinishedListener(events::add);
		// Call 1 is accepted and call 2 gets SERVER_ERROR. getCard then returns the designations
		// from call 1, so the refused choice was not stored.
		api.setCard(1, CardType.HOUSES, List.of(Designation.GRI, Designation.CIPS));
		assertTrue(TestSupport.waitFor(() -> !events.isEmpty()));
		assertEquals(Enums.DATA_RESULT.GOOD, events.get(0).getDataResult());
		api.setCard(2, CardType.HOUSES, List.of(Designation.CRE));
		assertTrue(TestSupport.waitFor(() -> events.size() == 2));
		assertEquals(Enums.DATA_RESULT.SERVER_ERROR, events.get(1).getDataResult());

		Card card = new Card();
		// getCard fills the Card passed to it rather than returning one.
		api.getCard(3, Person.getFromSaved(main), card);
		assertTrue(TestSupport.waitFor(() -> events.size() == 3));
		assertEquals("card-houses", card.getmCardBackground());
		assertEquals(List.of(Designation.GRI, Designation.CIPS), card.getmCardDesignationList());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chosenDesignationsAreSavedAndDrawnOnWrappedLines() throws Exception {
		Card3DActivity card = openCard();
		assertFalse(hasTextRows((Bitmap) field(renderer(card), "frontBitmap")));
		AlertDialog designations = menuDialog(card, R.id.card__designation_edit);
		// The dialog lists 13 designations. Clicking all but items 0 and 2 leaves all 13 checked.
		assertEquals(13, designations.getListView().getAdapter().getCount());
		for (int i = 0; i < 13; i++)
			if (i != 0 && i != 2) // ABR and CRS are already checked
				shadowOf(designations).clickOnItem(i);
		designations.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.waitFor(() -> Card.getFromSaved(card).getmCardDesignationList().size() == 13
				&& hasTextRows((Bitmap) field(renderer(card), "frontBitmap"))));
	}

	/** Light text pixels where a second designation line stands (rows 198 to 208 of the 500x315 front). */
	private static boolean hasTextRows(Bitmap front) {
		// Scales layout rows 198 to 208 by 256/315, which gives bitmap rows 160 to 169 after
		// integer division. The mask passes a pixel only when each colour channel has its top two
		// bits set, that is each channel is 192 or more.
		for (int y = 198 * 256 / 315; y <= 208 * 256 / 315; y++)
			for (int x = 0; x < front.getWidth(); x++)
				if ((front.getPixel(x, y) & 0xC0C0C0) == 0xC0C0C0)
					return true;
		return false;
	}
}
