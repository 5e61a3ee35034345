/*
 * Application subclass that, after the base properties setup, initializes the MarketingTracker
 * singleton and returns it as the tracker.
 */
package com.pelnedor.android.immortalis;

public class ImmortalisAppDe extends ImmortalisApp {
	
	@Override
	public void onCreate() {
		super.onCreate();
		MarketingTracker.initialize(this);
	}
	
	@Override
	public IMarketingTracker getMarketingTracker() {
		return MarketingTracker.getInstance();
	}
}
