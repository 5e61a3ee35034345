/*
 * Shows an intro video from the app's raw resources, then starts MainActivity and finishes. The
 * switch happens when the video completes, on a touch-down, when setting up playback throws, or
 * when the activity resumes after being paused, so a splash that was interrupted is not replayed.
 */
package com.pelnedor.android.immortalis;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.pelnedor.android.immortalis.lib.R;
import com.pelnedor.android.util.Util;

public class SplashActivity extends Activity {

	private static final String TAG = "SplashActivity";

	public Uri aeriaVideo = null;
	public Uri pokelaboVideo = null;

	private VideoView videoView = null;

	private boolean mIsPaused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mIsPaused = false;

		Log.i(TAG, "onCreate");

		// Any exception while setting up the layout or the video skips straight to the main
		// screen.
		try {
			splashPlayer();
		} catch (Exception e) {
			jumpMain();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back from a pause skips the rest of the video instead of showing it again.
		if (mIsPaused) {
			mIsPaused = false;
			jumpMain();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means the splash never stays behind other screens in the back stack.
		finish();
	}

	public void splashPlayer() {
		setContentView(R.layout.splash);

		videoView = (VideoView) findViewById(R.id.videoView);

		aeriaVideo = Uri.parse("android.resource://" + getPackageName() + "/"
				+ R.raw.introaeria);

		videoView.setVideoURI(aeriaVideo);

		videoView.setOnCompletionListener(new AeriaIntroCompletionListener());

		videoView.start();

		videoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// a touch (down, moves, up) skips once, on its down
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.i(TAG, "skip intro!");
					((VideoView) v).stopPlayback();
					// stopPlayback comes first, so the completion listener cannot fire and call
					// jumpMain a second time.
					jumpMain();
				}
				return true;
			}
		});
	}

	/**
	 * Changes the screen density before launching MainActivity, then finishes so that the splash
	 * is not returned to.
	 */
	public void jumpMain() {
		Util.changeScreenDensity(this);
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Stops playback and drops the view's drawing cache before moving on to the main screen.
	 */
	private class AeriaIntroCompletionListener implements
			MediaPlayer.OnCompletionListener {
		public void onCompletion(MediaPlayer mp) {
			Log.i(TAG, "aeria intro completed!");
			videoView.stopPlayback();
			videoView.destroyDrawingCache();
			jumpMain();
		}
	}
}
