/*
 * Checks MainActivity under Robolectric against MemoHost's HTTP server, which each test starts
 * before and stops after. Each test launches the activity through launch, which can first store a
 * link in the "UserInfo" preferences. It then clicks buttons and menu items and reads the views,
 * toasts, started intents and preferences that result. Steps that go over the network are awaited
 * by pumping the main looper until the toast count rises.
 */
package com.priratec.speechnotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.util.*;
import memohost.MemoHost;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

/** MainActivity's jobs as Robolectric runs it, with the memohost.example stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * failedRequestsCloseTheirDialogs replaces this field, so stopServer stops whichever server is
	 * current.
	 */
	private static HttpServer server;
	private static final String RESULTS = RecognizerIntent.EXTRA_RESULTS;
	private MainActivity activity;
	private ShadowActivity shadow;

	/**
	 * MemoHost keeps links and notes in memory, so a fresh server per test keeps one test's links
	 * out of another.
	 */
	@Before
	public void startServer() throws Exception {
		server = MemoHost.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * The link is written before the activity is built, so its setup reads it; null writes
	 * nothing, which the tests use for the first-launch path.
	 */
	private void launch(String storedLink) {
		if (storedLink != null)
			userInfo().edit().putString("link", storedLink).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadow = shadowOf(activity);
	}

	private static SharedPreferences userInfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	private TextView view(int id) {
		return activity.findViewById(id);
	}

	/** Runs the main looper until more than `before` toasts showed; returns the last. */
	private static String awaitToast(int before) throws InterruptedException {
		// Polls every 20 ms for up to 15 s; idle() runs work posted to the main thread, so toasts
		// raised from request callbacks appear. Passing the count read before the action makes it
		// wait for a new toast, e.g. awaitToast(1) waits for the second.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.shownToastCount() > before)
				return ShadowToast.getTextOfLatestToast();
			Thread.sleep(20);
		}
		throw new AssertionError("no toast");
	}

	@Test
	public void screenOpensWithButtonsHintAndMenu() {
		launch("abc12");
		// Joins the three button labels and the note's hint into one string so one assertion shows
		// all four.
		assertEquals("Speak Post Clear Click on the button above to record a note", view(R.id.button3).getText()
				+ " " + view(R.id.button1).getText() + " " + view(R.id.button2).getText() + " "
				+ view(R.id.editText1).getHint());
		// RoboMenu lets onCreateOptionsMenu be called directly; the titles are checked in position
		// order 0 to 2.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		assertEquals("Get new link, Visit my link, Share my link", menu.getItem(0).getTitle() + ", "
				+ menu.getItem(1).getTitle() + ", " + menu.getItem(2).getTitle());
	}

	@Test
	public void speakFillsNoteWithFirstPhraseOrToastsHeardNothing() {
		launch("abc12");
		view(R.id.button3).performClick();
		// The request is captured so the result can be fed back to the same intent.
		Intent asked = shadow.getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH + " free_form Listening", asked.getAction() + " "
				+ asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL) + " "
				+ asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		ArrayList<String> heard = new ArrayList<>(List.of("buy milk", "by milk"));
		// With two alternatives, the note takes only the first, "buy milk".
		shadow.receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RESULTS, heard));
		assertEquals("buy milk", view(R.id.editText1).getText().toString());
		// An empty result list gives the "Heard nothing" toast instead of changing the note.
		shadow.receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RESULTS, new ArrayList<>()));
		assertEquals("Heard nothing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void postRefusesOneLetterAndClearEmptiesNote() {
		launch("abc12");
		// The toast is read right away without awaiting, so this check expects the one-letter
		// refusal to come without a network round trip.
		view(R.id.editText1).setText("a");
		view(R.id.button1).performClick();
		assertEquals("Too short", ShadowToast.getTextOfLatestToast());
		view(R.id.button2).performClick();
		assertEquals("", view(R.id.editText1).getText().toString());
	}

	@Test
	public void visitAndShareOpenStoredLink() {
		launch("abc12");
		shadow.clickMenuItem(R.id.visit_link);
		Intent visit = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://memohost.example/v/abc12",
				visit.getAction() + " " + visit.getDataString());
		shadow.clickMenuItem(R.id.share_link);
		Intent share = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " text/plain http://memohost.example/v/abc12",
				share.getAction() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void firstLaunchStoresLinkAndGetNewLinkReplacesIt() throws Exception {
		launch(null);
		// No link was stored, so the first-launch request is the first toast, hence awaitToast(0).
		String toast = awaitToast(0), link = userInfo().getString("link", "");
		assertEquals("New link: http://memohost.example/v/" + link, toast);
		// Both the link and its hash must be stored; posts send the hash.
		assertFalse(link.isEmpty() || userInfo().getString("hash", "").isEmpty());
		shadow.clickMenuItem(R.id.get_new_link);
		// Passes 1 because the first-launch toast was already counted.
		awaitToast(1);
		assertNotEquals(link, userInfo().getString("link", ""));
	}

	@Test
	public void postShowsOnLinkPageAndWrongHashFails() throws Exception {
		launch(null);
		// Waits for the first link so the post goes to a link the server knows.
		awaitToast(0);
		view(R.id.editText1).setText("Buy <milk> & bread");
		view(R.id.button1).performClick();
		assertEquals("Successfully posted", awaitToast(1));
		URL page = new URL("http://memohost.example/v/" + userInfo().getString("link", ""));
		// The page escapes &, < and >, so finding the entities shows the text arrived unchanged
		// through the request.
		assertTrue(new String(page.openStream().readAllBytes()).contains("Buy &lt;milk&gt; &amp; bread"));

		// The server holds a different hash for the link, so it replies with an error, which the
		// app shows as a failure toast.
		userInfo().edit().putString("hash", "wrong").commit();
		view(R.id.button1).performClick();
		assertEquals("Failed. Server error.", awaitToast(2));
	}

	@Test
	public void failedRequestsCloseTheirDialogs() throws Exception {
		// Swaps in a server on port 80 that answers every path with 500 and no body, so every
		// request fails; stop(0) must free the port first.
		server.stop(0);
		server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		launch(null);
		view(R.id.editText1).setText("Buy milk");
		view(R.id.button1).performClick();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Up to 250 rounds of 20 ms, about 5 s, stopping early once no dialog is showing.
		for (int i = 0; i < 250 && dialogs.stream().anyMatch(Dialog::isShowing); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Expects exactly two dialogs, from the first-launch request and the post, both closed
		// after their requests failed.
		assertEquals("[false, false]", dialogs.stream().map(Dialog::isShowing).toList().toString());
	}
}
