package com.pelnedor.android.immortalis;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.pelnedor.android.OnHost;
import com.pelnedor.android.util.UserID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MarketingTest extends OnHost {

	@Test
	public void startAndResumeAreSentToEachTracker() throws Exception {
		ActivityController<MainActivity> main = startGame();
		String user = UserID.getUUID(RuntimeEnvironment.getApplication());
		String open = "app_resume locale=Immortalis - EN - And userID=" + user + " version=1.0";
		assertEquals(2, logged("AppEventsLogger", open));
		assertEquals(2, logged("FlurryAgent", "app_resume"));
		assertEquals(2, logged("MobileAppTracker", "\"event\":\"app_resume\""));
		main.pause().resume();
		assertEquals(3, logged("AppEventsLogger", open));
		assertEquals(3, logged("MobileAppTracker", "\"event\":\"app_resume\""));
	}

	@Test
	public void hasOffersStartsOnlyWhenEnabled() throws Exception {
		String init = "init advertiser YOUR_HASOFFERS_ADVERTISER_ID key YOUR_HASOFFERS_KEY";
		startGame();
		assertEquals(1, logged("MarketingTracker", "Starting HasOffers"));
		int inits = logged("MobileAppTracker", init);
		Activity main = Robolectric.buildActivity(MainActivity.class).get();
		setting("marketing.hasoffers.enabled", "false");
		MarketingTracker.getInstance().fireOffMarketingSDK(main);
		assertEquals(inits, logged("MobileAppTracker", init));
		setting("marketing.hasoffers.enabled", "true");
		MarketingTracker.getInstance().fireOffMarketingSDK(main);
		assertEquals(inits + 1, logged("MobileAppTracker", init));
	}
}
