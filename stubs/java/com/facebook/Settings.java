/*
 * Stand-in for the Facebook SDK 3, an ad service that no registry here
 * serves: its settings, here only the logging behaviours asked for.
 */
package com.facebook;

import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

public final class Settings {

	private static final Set<LoggingBehavior> sLoggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

	private Settings() {}

	public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
		sLoggingBehaviors.add(behavior);
		Log.i("Settings", "logging " + sLoggingBehaviors);
	}
}
