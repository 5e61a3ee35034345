/*
 * Checks that the splash activity hands over to the game in three ways: the intro video
 * completing, a touch on the video, and the activity coming back from a pause. assertOpensMain
 * reads the next activity the application started. It requires that activity to be MainActivity
 * and the splash to be finishing.
 */
package com.pelnedor.android.immortalis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.pelnedor.android.OnHost;
import com.pelnedor.android.immortalis.lib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends OnHost {

	private static void assertOpensMain(SplashActivity splash) {
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void introCompletionOpensTheGame() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		VideoView video = (VideoView) splash.findViewById(R.id.videoView);
		// The video is the intro raw resource, addressed by package name and resource id.
		assertEquals("android.resource://com.pelnedor.android.immortalis/" + R.raw.introaeria,
				shadowOf(video).getVideoURIString());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertOpensMain(splash);
	}

	@Test
	public void touchSkipsTheIntro() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// A full down, move and up sequence at (10, 10) is sent to the video view.
			splash.findViewById(R.id.videoView).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
		}
		assertOpensMain(splash);
		// No second start follows, so the touch sequence opens the game once.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void returningFromPauseOpensTheGame() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Setup alone starts nothing; only the pause and resume open the game.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		splash.pause().resume();
		assertOpensMain(splash.get());
	}
}
