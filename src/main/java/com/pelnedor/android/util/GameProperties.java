/*
 * Keeps the game's settings in one shared Properties object loaded from the assets file.
 * initialize always builds a fresh instance, getInstance(Context) builds one only when none
 * exists, and getInstance() returns the current one, which is null before either has run.
 * reinitialize reloads the file, then overrides game.url and game.environment with the
 * branch-switch choices saved in the preferences named by the user.pref.key setting.
 */
package com.pelnedor.android.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelnedor.android.branchswitch.BranchSwitchActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's settings, read from assets/game.properties.
 */
public class GameProperties {

	private static final String FILE_NAME = "game.properties";

	/**
	 * Every static method that reads or replaces this is synchronized on the class.
	 */
	private static GameProperties sInstance = null;

	private final Properties mProperties = new Properties();

	/**
	 * A missing or unreadable file is only logged, leaving no settings but the resource-path
	 * default.
	 */
	private GameProperties(Context context) {
		try {
			InputStream in = context.getAssets().open(FILE_NAME);
			try {
				mProperties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LogUtil.e(this, "Cannot read " + FILE_NAME, e);
		}
		// A path from the file is kept; otherwise the app's files directory is used, with a
		// trailing slash.
		if (mProperties.getProperty("game.resource.path") == null) {
			// downloaded resources are saved in the app's files
			mProperties.setProperty("game.resource.path", context.getFilesDir().getAbsolutePath() + "/");
		}
	}

	public static synchronized void initialize(Application app) {
		sInstance = new GameProperties(app);
	}

	/**
	 * Loads the settings again and applies the host, branch and environment
	 * chosen on the branch-switch screen.
	 */
	public static synchronized void reinitialize(Application app) {
		initialize(app);
		SharedPreferences prefs = app.getSharedPreferences(sInstance.getProperty("user.pref.key"), Context.MODE_PRIVATE);
		String host = prefs.getString(BranchSwitchActivity.SELECTED_HOST, null);
		String branch = prefs.getString(BranchSwitchActivity.SELECTED_BRANCH, null);
		String environment = prefs.getString(BranchSwitchActivity.SELECTED_ENVIRONMENT, null);
		if (host != null && host.length() > 0) {
			String url = "http://" + host + "/";
			if (branch != null && branch.length() > 0) {
				url = url + branch + "/";
			}
			sInstance.mProperties.setProperty("game.url", url);
		}
		// Unlike the host, an empty environment is still applied; only a missing one keeps the
		// file's value.
		if (environment != null) {
			sInstance.mProperties.setProperty("game.environment", environment);
		}
	}

	public static synchronized GameProperties getInstance() {
		return sInstance;
	}

	public static synchronized GameProperties getInstance(Context context) {
		if (sInstance == null) {
			// Only the first call creates the instance; later contexts are ignored.
			sInstance = new GameProperties(context.getApplicationContext());
		}
		return sInstance;
	}

	public String getProperty(String key) {
		return mProperties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return mProperties.getProperty(key, defaultValue);
	}
}
