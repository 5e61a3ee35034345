/*
 * Application base that loads GameProperties when the process starts and requires each subclass to
 * supply the marketing tracker.
 */
package com.pelnedor.android.immortalis;

import android.app.Application;

import com.pelnedor.android.util.GameProperties;

public abstract class ImmortalisApp extends Application {
	
	@Override
	public void onCreate() {
		GameProperties.initialize(this);
	}
	
	public abstract IMarketingTracker getMarketingTracker();
}
