/*
 * Plays background music through one MediaPlayer and short effects through a SoundPool, shared as
 * a lazily created singleton. initialize parses an XML sound descriptor. If the descriptor's
 * version is newer than the bundled "game.sound.version", a background task first downloads every
 * listed file from "game.url" and then calls loadSound; otherwise loadSound runs at once.
 * loadSound maps each effect id to a SoundPool sample and each music id to a file path or an asset
 * path, then starts the default track. playBGM, playSE and startPlayer read the activity and audio
 * manager that initialize stores, so initialize must come first.
 */
package com.pelnedor.android.immortalis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.pelnedor.android.immortalis.lib.R;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.HTTPRequest;
import com.pelnedor.android.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

final class Sound implements MediaPlayer.OnCompletionListener,
		OnAudioFocusChangeListener {
	private static final String TAG = "Sound";

	// the volume the BGM plays at, and returns to after a duck
	private static final float BGM_VOLUME = 0.9f;

	// BGM プレイヤー
	private MediaPlayer mPlayer = null;

	// SE プレイヤー
	private SoundPool mSoundPool = null;

	/**
	 * Extra plays left for a track started with a non-negative loop count. Example: loop 3 stores
	 * 2, and completions seen at 2, 1 and 0 each restart the track, so it plays four times before
	 * onCompletion reaches its -1 branches.
	 */
	private Integer mNumberOfLoop = -1;

	// Sound Management
	private Integer mCurrent = 0;
	/**
	 * mCurrent holds the id of the track started last, with 0 meaning none, and playBGM ignores a
	 * request for that same id. mAfter is a track to switch to once the counted plays run out,
	 * with 0 meaning none.
	 */
	private Integer mAfter = 0;

	// Preferences for BGM, ...
	private Map<String, Boolean> mConfig = new HashMap<String, Boolean>();

	// Lists of resources for BGM and SE
	private Map<String, Integer> mSePool = new HashMap<String, Integer>();
	private Map<String, String> mBgmPool = new HashMap<String, String>();

	private AssetManager mAssetManager = null;

	private SoundDownloadTask mSoundDownload = null;
	private Activity mActivity = null;
	private AudioManager mAudioManager = null;
	private OnAudioFocusChangeListener mAFChangeListener = null;

	/**
	 * releasePlayer clears this, so the next getInstance builds a fresh object, which needs
	 * initialize again.
	 */
	private static Sound sSound = null;

	/**
	 * Parses the descriptor as soon as it is built. isSuccessful reports whether parsing reached
	 * the end of the document without an exception.
	 */
	private class SoundDescriptor {
		private float mVersion = 0.0f;
		private Map<String, String> mBgm = new HashMap<String, String>();
		private Map<String, String> mSe = new HashMap<String, String>();
		private boolean mSuccess = false;

		public SoundDescriptor(String xmlDesc) {
			mSuccess = parseXmlDesc(xmlDesc);
		}

		public boolean isSuccessful() {
			return mSuccess;
		}

		public float getVersion() {
			return mVersion;
		}

		public Map<String, String> getBgm() {
			return mBgm;
		}

		public Map<String, String> getSe() {
			return mSe;
		}

		/**
		 * Only start tags are read: "bgm" and "se" add an id-to-source entry, and "sound" sets the
		 * version. A repeated id keeps the last source seen. A "sound" tag without a version makes
		 * Float.parseFloat throw, so the method returns false, possibly with the maps partly
		 * filled.
		 */
		private boolean parseXmlDesc(String xmlDesc) {
			if (xmlDesc == null) {
				return false;
			}

			XmlPullParser parser = Xml.newPullParser();

			try {
				parser.setInput(new StringReader(xmlDesc));
				int type = parser.getEventType();
				while (type != XmlPullParser.END_DOCUMENT) {
					// Text and end events can have a null name, so the name is checked before the
					// tag is compared.
					if (parser.getName() != null
							&& XmlPullParser.START_TAG == type) {
						if (parser.getName().equals("bgm")) {
							mBgm.put(parser.getAttributeValue(null, "id"),
									parser.getAttributeValue(null, "source"));
						} else if (parser.getName().equals("se")) {
							mSe.put(parser.getAttributeValue(null, "id"),
									parser.getAttributeValue(null, "source"));
						} else if (parser.getName().equals("sound")) {
							mVersion = Float.parseFloat(parser
									.getAttributeValue(null, "version"));
						}
					}
					type = parser.next();
				}
				return true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return false;
			}
		}
	}

	/**
	 * Downloads every music file and then every effect file named in the descriptor, then loads
	 * sounds on the UI thread. Each URL is "game.url" plus the source, saved under the source's
	 * file name. An exception ends the remaining downloads, but onPostExecute still runs
	 * loadSound.
	 */
	private class SoundDownloadTask extends AsyncTask<String, Void, Void> {
		private static final String TAG = "SoundDownloadTask";

		private Activity mActivityContext = null;
		private ProgressDialog mProgressDialog = null;
		private SoundDescriptor mSoundDescriptor = null;

		public SoundDownloadTask(Activity context, SoundDescriptor desc) {
			mActivityContext = context;
			mSoundDescriptor = desc;
		}

		/**
		 * The last two arguments make the dialog indeterminate and not cancelable, so it blocks
		 * input until onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			// プログレスダイアログの表示
			mProgressDialog = ProgressDialog
					.show(mActivityContext,
							mActivityContext
									.getString(R.string.dialog_in_progress),
							mActivityContext
									.getString(R.string.dialog_load_message),
							true, false);
		}

		@Override
		protected Void doInBackground(String... xml) {
			Log.i(TAG, "Loading Sounds...");
			String gameUrl = GameProperties.getInstance().getProperty("game.url");

			try {
				Map<String, String> bgmMap = mSoundDescriptor.getBgm();
				Map<String, String> seMap = mSoundDescriptor.getSe();
				HTTPRequest http = new HTTPRequest(mActivityContext);
				Iterator<String> bgmIter = bgmMap.keySet().iterator();
				while (bgmIter.hasNext()) {
					String key = bgmIter.next();
					String source = bgmMap.get(key);
					String filename = Util.getFileNameFromPath(source);
					Log.d(TAG, "Saving " + filename);
					http.fileDownload(gameUrl + source, filename);
				}

				Iterator<String> seIter = seMap.keySet().iterator();
				while (seIter.hasNext()) {
					String key = seIter.next();
					String source = seMap.get(key);
					String filename = Util.getFileNameFromPath(source);
					Log.d(TAG, "Saving " + filename);
					http.fileDownload(gameUrl + source, filename);
				}

				// XXX Debug
				String[] files = mActivityContext.fileList();
				for (int i = 0; i < files.length; i++) {
					Log.d(TAG, "Saved file: " + files[i]);
				}
			} catch (Exception e) {
				Log.d(TAG, e.getMessage(), e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// プログレスダイアログを閉じる
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			// Cleared so that onDestroy does not cancel a task that has already finished.
			mSoundDownload = null;
			loadSound(mSoundDescriptor);
		}
	}

	public static synchronized Sound getInstance() {
		if (sSound == null) {
			sSound = new Sound();
		}
		return sSound;
	}

	/**
	 * The player is created once, with this object as its completion listener. A missing
	 * preference defaults to "true", so it is enabled; any stored string other than "true"
	 * disables it.
	 */
	private Sound() {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(Sound.this);
			mPlayer.reset();
		}

		boolean enableBgm = Boolean.valueOf(GameProperties.getInstance()
				.getProperty("user.pref.sound.bgm", "true"));
		boolean enableSe = Boolean.valueOf(GameProperties.getInstance()
				.getProperty("user.pref.sound.eff", "true"));

		mConfig.put("user.pref.sound.bgm", enableBgm);
		mConfig.put("user.pref.sound.eff", enableSe);

		Log.d(TAG, "BGM" + enableBgm);
		Log.d(TAG, "SE" + enableSe);
	}

	/**
	 * The audio manager and focus listener are set up before loadSound can run, because loadSound
	 * calls playBGM, which requests focus. mAssetManager is set only when the descriptor parses.
	 */
	public void initialize(Activity activity, String xmlDesc) {
		mActivity = activity;
		mAudioManager = (AudioManager) mActivity
				.getSystemService(Context.AUDIO_SERVICE);

		mAFChangeListener = new OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
				// GAIN restores full volume and resumes playback if it is stopped. Both kinds of
				// loss pause the music. A duck drops the volume to 0.1 only while music is
				// playing.
				switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					// restore the volume after a duck and resume playback
					mPlayer.setVolume(BGM_VOLUME, BGM_VOLUME);
					if (!mPlayer.isPlaying()) {
						Log.v("SoundDebug", "Audio Gained");
						startPlayer();
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					// stop playback
					Log.v("SoundDebug", "Audio Lost");
					pausePlayer();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					Log.v("SoundDebug", "Audio Lost Transient");
					pausePlayer();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					Log.v("SoundDebug", "Audio Duck");
					if (mPlayer.isPlaying()) {
						mPlayer.setVolume(0.1f, 0.1f);
					}
					break;
				}
			}
		};

		String value = GameProperties.getInstance().getProperty(
				"game.sound.version");
		// A missing bundle version counts as 0, so any positive descriptor version triggers a
		// download. With a bundle at 1.0, a descriptor version of 1.2 downloads first, and 1.0
		// loads straight away.
		final float bundleVersion = value != null ? Float.valueOf(value) : 0;
		SoundDescriptor descriptor = new SoundDescriptor(xmlDesc);
		if (descriptor.isSuccessful()) {
			Resources resources = activity.getResources();
			mAssetManager = resources.getAssets();
			float latestVersion = descriptor.getVersion();
			if (latestVersion > bundleVersion) {
				try {
					mSoundDownload = new SoundDownloadTask(activity, descriptor);
					mSoundDownload.execute();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					if (mSoundDownload != null) {
						mSoundDownload.cancel(true);
						mSoundDownload = null;
					}
				}
			} else {
				loadSound(descriptor);
			}
		} else {
			Log.e(TAG, "Cannot read sound descriptor.  No sound loaded");
		}
	}

	/**
	 * Cancels a pending download, gives up audio focus and releases both players. After this the
	 * singleton is cleared and this object cannot play anything.
	 */
	public void onDestroy() {
		Log.i(TAG, "onDestroy");

		if (mSoundDownload != null) {
			mSoundDownload.cancel(true);
		}
		if (mAudioManager != null) {
			mAudioManager.abandonAudioFocus(mAFChangeListener);
		}

		releasePlayer();
	}

	/**
	 * Nothing plays when the activity's "audioState" preference is false, because focus is then
	 * never requested. mCurrent is updated before the BGM preference check, so with music disabled
	 * the id is still recorded. An id with no entry gives a null path, and constructing a File
	 * from it throws an exception that the catch logs.
	 */
	public void playBGM(int bgm, Integer loop) {
		SharedPreferences settings = mActivity
				.getPreferences(Context.MODE_PRIVATE);
		Boolean audioState = settings.getBoolean("audioState", true);

		int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

		if (audioState) {
			result = mAudioManager.requestAudioFocus(mAFChangeListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
		}

		try {
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				if (mCurrent != bgm) {
					mCurrent = bgm;

					String path = mBgmPool.get(String.valueOf(bgm));
					Log.d(TAG, "BGM path: " + path);
					File file = new File(path);

					if (mConfig.get("user.pref.sound.bgm")) {
						mPlayer.reset();
						// A downloaded file on disk is used first. Otherwise the stored path is
						// opened as an asset, and the descriptor can be closed once the data
						// source has been set.
						if (file.exists()) {
							Log.d(TAG, "Play BGM 1: " + path);
							mPlayer.setDataSource(path);
						} else {
							Log.d(TAG, "Play BGM 2: " + path);
							AssetFileDescriptor assetFd = mAssetManager
									.openFd(path);
							mPlayer.setDataSource(assetFd.getFileDescriptor(),
									assetFd.getStartOffset(),
									assetFd.getLength());
							assetFd.close();
						}
						// A negative loop count makes the player loop by itself, so no completion
						// fires. A non-negative count plays once and lets onCompletion restart it.
						if (loop < 0) {
							mPlayer.setLooping(true);
						} else if (loop >= 0) {
							mNumberOfLoop = loop - 1;
							mPlayer.setLooping(false);
						} else {
							mPlayer.setLooping(false);
						}
						// prepare is synchronous here, so start only runs once the source is ready
						// to play.
						mPlayer.prepare();
						mPlayer.setVolume(BGM_VOLUME, BGM_VOLUME);
						mPlayer.start();

					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Plays an effect under the same focus check as the music. Ids that loadSound did not load are
	 * ignored, and an effect plays once at full volume and normal rate.
	 */
	public void playSE(int se) {
		SharedPreferences settings = mActivity
				.getPreferences(Context.MODE_PRIVATE);
		Boolean audioState = settings.getBoolean("audioState", true);
		int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

		if (audioState) {
			result = mAudioManager.requestAudioFocus(mAFChangeListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
		}

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			if (mConfig.get("user.pref.sound.eff")) {

				String seId = String.valueOf(se);
				Log.d(TAG, "playSE seId:" + seId);

				if (mSePool.containsKey(seId)) {
					int soundId = mSePool.get(seId);
					mSoundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
				}
			}
		}
	}

	public void setAfterBGM(Integer bgm) {
		mAfter = bgm;
	}

	/**
	 * When the count is used up and no follow-up is set, mCurrent is reset so that the same id can
	 * be started again. A follow-up is played with loop 0, which plays it once, and is then
	 * cleared. While the count is at 0 or above, the track restarts and the count drops by one.
	 */
	public void onCompletion(MediaPlayer mp) {
		if (mNumberOfLoop < 0 && mAfter == 0) {
			mCurrent = 0;
		} else if (mNumberOfLoop < 0 && mAfter > 0) {
			playBGM(mAfter, 0);
			mAfter = 0;
		} else if (mNumberOfLoop >= 0) {
			if (!mPlayer.isPlaying() && mPlayer != null) {
				mPlayer.start();
			}
			mNumberOfLoop = mNumberOfLoop - 1;
		}
	}

	/**
	 * Pauses without touching audio focus, which startPlayer then requests again before it
	 * resumes.
	 */
	public void pausePlayer() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	public void startPlayer() {
		SharedPreferences settings = mActivity
				.getPreferences(Context.MODE_PRIVATE);
		Boolean audioState = settings.getBoolean("audioState", true);

		int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

		if (audioState) {
			result = mAudioManager.requestAudioFocus(mAFChangeListener,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
		}

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			if (mPlayer != null && !mPlayer.isPlaying()) {
				mPlayer.start();
			}
		}
	}

	public void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		if (sSound != null) {
			sSound = null;
		}
	}

	private void loadSound(SoundDescriptor descriptor) {
		// Load SE into the sound pool and register BGM paths
		Map<String, String> bgmMap = descriptor.getBgm();
		Map<String, String> seMap = descriptor.getSe();

		if (mSoundPool != null) {
			mSoundPool.release();
		}

		mSoundPool = new SoundPool(seMap.size(), AudioManager.STREAM_MUSIC, 0);

		Log.d(TAG, "SE Files : " + seMap.size());

		String path;
		String fname;
		Iterator<String> iter = seMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String resPath = GameProperties.getInstance().getProperty(
					"game.resource.path");
			fname = Util.getFileNameFromPath(seMap.get(key));
			path = resPath + fname;
			Log.d(TAG, "loadSound mSePool path: " + path);
			File file = new File(path);

			if (file.exists()) {
				int soundId = mSoundPool.load(path, 1);
				mSePool.put(key, soundId);
				Log.d(TAG, "Loaded " + path + " as " + soundId);
			} else {
				try {
					String assetFilePath = "se/" + fname;
					Log.d(TAG, "loadSound mSePool assetFilePath: "
							+ assetFilePath);
					AssetFileDescriptor fd = mAssetManager
							.openFd(assetFilePath);
					int soundId = mSoundPool.load(fd, 1);
					mSePool.put(key, soundId);
					fd.close();
					Log.d(TAG, "Loaded " + fname + " as " + soundId);
				} catch (IOException e) {
					Log.d(TAG, "Cannot load " + fname);
				}
			}
		}

		Log.d(TAG, "BGM Files : " + bgmMap.size());
		iter = bgmMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String resPath = GameProperties.getInstance().getProperty(
					"game.resource.path");
			fname = Util.getFileNameFromPath(bgmMap.get(key));
			path = resPath + fname;
			File file = new File(path);

			if (file.exists()) {
				mBgmPool.put(key, path);
				Log.d(TAG, "loadSound BGM Founded 1: " + path);
			} else {
				String bgmPath = "bgm/" + fname;
				mBgmPool.put(key, bgmPath);
				Log.d(TAG, "loadSound BGM Founded 2: " + bgmPath);
			}
		}

		// The default track is "game.sound.bgm" when that property is set, otherwise id 1.
		String soundBgmProp = GameProperties.getInstance().getProperty(
				"game.sound.bgm", null);
		int soundBgm = 1;
		if (soundBgmProp != null) {
			soundBgm = Integer.valueOf(soundBgmProp);
		}

		// Play the default BGM, looping
		playBGM(soundBgm, -1);
	}

	public void onAudioFocusChange(int focusChange) {
		// Focus changes are handled by mAFChangeListener
	}
}
