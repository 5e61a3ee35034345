/*
 * Checks the Sound singleton through its private fields, read by reflection. It covers background
 * music started and looping at game start, links that play effects and change the music, and the
 * config dialog's audio switch. It also covers audio focus ducking and release, and a sound layout
 * whose files are downloaded into the app's files directory before they are played.
 */
package com.pelnedor.android.immortalis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.pelnedor.android.OnHost;
import com.pelnedor.android.immortalis.lib.R;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class SoundTest extends OnHost {

	/**
	 * The return type is inferred at each call, so a wrong type fails as ClassCastException where
	 * the value is assigned.
	 */
	private static <T> T field(String name) {
		return ReflectionHelpers.getField(Sound.getInstance(), name);
	}

	@Test
	public void linksPlayTheLayoutsSoundsAndConfigSwitchesThem() throws Exception {
		MainActivity main = startGame().get();
		WebView view = (WebView) main.findViewById(R.id.webView);
		GameWebViewClient client = (GameWebViewClient) shadowOf(view).getWebViewClient();
		MediaPlayer bgm = field("mPlayer");
		Map<String, Integer> se = field("mSePool");
		assertEquals(State.STARTED, shadowOf(bgm).getState());
		assertTrue(bgm.isLooping());

		client.shouldOverrideUrlLoading(view, "sound:?se=1");
		SoundPool pool = field("mSoundPool");
		List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
		// se=1 plays the pool id that mSePool maps from key 1.
		assertEquals(se.get("1").intValue(), played.get(0).soundId);

		client.shouldOverrideUrlLoading(view, "sound:?bgm=2&loop=3");
		// bgm=2 with loop=3 makes track 2 current with mNumberOfLoop at 2 and the player not
		// looping, yet still playing.
		assertEquals(2, ((Integer) field("mCurrent")).intValue());
		assertEquals(2, ((Integer) field("mNumberOfLoop")).intValue());
		assertFalse(bgm.isLooping());
		assertEquals(State.STARTED, shadowOf(bgm).getState());

		client.shouldOverrideUrlLoading(view, "config:");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The checkbox starts checked. Each click writes audioState to the activity's preferences
		// and pauses or restarts the music.
		CheckBox audio = (CheckBox) dialog.findViewById(R.id.chkAudio);
		assertTrue(audio.isChecked());
		audio.performClick();
		assertFalse(main.getPreferences(0).getBoolean("audioState", true));
		assertEquals(State.PAUSED, shadowOf(bgm).getState());
		audio.performClick();
		assertTrue(main.getPreferences(0).getBoolean("audioState", false));
		assertEquals(State.STARTED, shadowOf(bgm).getState());
		dialog.findViewById(R.id.btnCancel).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void focusGainUndoesTheDuckAndDestroyGivesFocusBack() throws Exception {
		ActivityController<MainActivity> main = startGame();
		MediaPlayer bgm = field("mPlayer");
		AudioManager audio = (AudioManager) main.get().getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// Ducking drops the music to volume 0.1, and regaining focus sets it to 0.9.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(bgm).getLeftVolume(), 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(0.9f, shadowOf(bgm).getLeftVolume(), 0);
		main.pause().stop().destroy();
		// Destroying the activity abandons focus with the same listener it requested focus with.
		assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void newerLayoutDownloadsItsSounds() throws Exception {
		// The server and device are set up for a plain activity, so Sound is initialized without
		// starting the game.
		server();
		device();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Sources are relative paths. The files are saved under the files directory by their last
		// segment, so bgm/bgm1.mp3 becomes bgm1.mp3.
		Sound.getInstance().initialize(activity, "<sound version=\"2.0\"><bgm id=\"1\" source=\"bgm/bgm1.mp3\"/>"
				+ "<se id=\"1\" source=\"se/se1.wav\"/></sound>");
		final Map<String, String> bgmPool = field("mBgmPool");
		// The pool is filled only after the download, so the test waits until mBgmPool holds id 1.
		waitFor(() -> bgmPool.containsKey("1"));

		String files = activity.getFilesDir().getAbsolutePath() + "/";
		// The saved effect has the same length as the asset file.
		assertEquals(new File("src/main/assets/se/se1.wav").length(), new File(files + "se1.wav").length());
		assertEquals(files + "bgm1.mp3", bgmPool.get("1"));
		MediaPlayer bgm = field("mPlayer");
		// The music then plays from the saved file, and playSE(1) plays the saved effect's path.
		assertEquals(DataSource.toDataSource(files + "bgm1.mp3"), shadowOf(bgm).getDataSource());
		Sound.getInstance().playSE(1);
		SoundPool pool = field("mSoundPool");
		assertTrue(shadowOf(pool).wasPathPlayed(files + "se1.wav"));
	}
}
