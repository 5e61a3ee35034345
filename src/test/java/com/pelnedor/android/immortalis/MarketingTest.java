/*
 * Counts tracker log lines to check what the marketing tracker sends. The tests cover app_resume
 * on start, on each resume and on a later launch, then purchase and tutorial events, and whether
 * the SDK start follows the marketing.hasoffers.enabled setting.
 */
package com.pelnedor.android.immortalis;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.pelnedor.android.OnHost;
import com.pelnedor.android.util.GameProperties;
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
		// The text logged per resume holds the locale label, the device UUID and version 1.0.
		String open = "app_resume locale=Immortalis - EN - And userID=" + user + " version=1.0";
		// Startup logs app_resume twice. A pause and resume adds one, giving 3, and a second
		// launch adds two more, giving 5.
		assertEquals(2, logged("AppEventsLogger", open));
		assertEquals(2, logged("FlurryAgent", "app_resume"));
		assertEquals(2, logged("MobileAppTracker", "\"event\":\"app_resume\""));
		main.pause().resume();
		assertEquals(3, logged("AppEventsLogger", open));
		assertEquals(3, logged("MobileAppTracker", "\"event\":\"app_resume\""));
		// a later launch reads the version as well
		startGame();
		assertEquals(5, logged("AppEventsLogger", open));
		// The launch stores the version name 1.0 in the user preferences.
		assertEquals("1.0", RuntimeEnvironment.getApplication().getSharedPreferences(
				GameProperties.getInstance().getProperty("user.pref.key"), 0).getString("version_name_update", null));
	}

	@Test
	public void trackerTakesPricesTutorialNamesAndResultsAsTheyCome() throws Exception {
		MainActivity main = startGame().get();
		MarketingTracker tracker = MarketingTracker.getInstance();
		// A tutorial name built at runtime as no_skip is tracked as a completion.
		tracker.trackTutorialCompletion(new StringBuilder("no_").append("skip").toString());
		assertEquals(1, logged("MobileAppTracker", "\"event\":\"tutorial_complete\""));
		tracker.trackPurchase("com.pelnedor.immortalis.1", "4.99");
		assertEquals(1, logged("AppEventsLogger", "purchase 4.99 USD"));
		// Without a price the purchase is logged as 0 USD.
		tracker.trackPurchase("com.pelnedor.immortalis.1");
		assertEquals(1, logged("AppEventsLogger", "purchase 0 USD"));
		// a cancelled purchase brings no data
		main.onActivityResult(1001, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void hasOffersStartsOnlyWhenEnabled() throws Exception {
		String init = "init advertiser YOUR_HASOFFERS_ADVERTISER_ID key YOUR_HASOFFERS_KEY";
		startGame();
		assertEquals(1, logged("MarketingTracker", "Starting HasOffers"));
		int inits = logged("MobileAppTracker", init);
		// The activity is only built, not set up, and serves as the context for the direct SDK
		// starts.
		Activity main = Robolectric.buildActivity(MainActivity.class).get();
		setting("marketing.hasoffers.enabled", "false");
		MarketingTracker.getInstance().fireOffMarketingSDK(main);
		// With the setting false the init line count stays the same; with it true one more init is
		// logged.
		assertEquals(inits, logged("MobileAppTracker", init));
		setting("marketing.hasoffers.enabled", "true");
		MarketingTracker.getInstance().fireOffMarketingSDK(main);
		assertEquals(inits + 1, logged("MobileAppTracker", init));
	}
}
