/*
 * Starts MemoHost's HTTP server, builds and shows MainActivity under Robolectric, then for ten
 * seconds pumps the main looper every 50 ms, printing new toasts and every activity the screen
 * started.
 */
package com.priratec.speechnotes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import memohost.MemoHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The start, not a test: shows MainActivity with the stand-in up for ten seconds, printing toasts and intents. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		HttpServer server = MemoHost.start();
		ShadowActivity activity = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
		// `shown` keeps the toast count from the last pass, so each rise prints once; only the
		// latest text prints, so two toasts in one pass print just the second.
		for (long shown = 0, end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.shownToastCount() > shown)
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			shown = ShadowToast.shownToastCount();
			for (Intent i; (i = activity.getNextStartedActivity()) != null;)
				System.out.println("Started: " + i);
			Thread.sleep(50);
		}
		server.stop(0);
	}
}
