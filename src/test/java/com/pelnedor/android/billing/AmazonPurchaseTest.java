/*
 * Drives Amazon in-app purchases through the game's WebView. Each test starts an Amazon build,
 * waits until billing is supported, then either completes a paid purchase, checked by the game
 * server's update_gc_amazon posts and the tracking log, or checks the item data request made on
 * resume and the failure of a buy that isn't paid.
 */
package com.pelnedor.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.pelnedor.android.OnHost;
import com.pelnedor.android.iab.IABManager;
import com.pelnedor.android.immortalis.MainActivity;
import com.pelnedor.android.immortalis.lib.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AmazonPurchaseTest extends OnHost {

	private static final String SKU = "com.pelnedor.immortalis.5";

	private MainActivity main;

	@Before
	public void startAnAmazonBuild() throws Exception {
		setting("game.billing", "amazon");
		ActivityController<MainActivity> controller = startGame();
		waitFor(() -> IABManager.getInstance().isBillingSupported());
		// the store answers the requests of the next resume
		controller.pause().resume();
		// Runs the store callbacks queued by the resume.
		shadowOf(Looper.getMainLooper()).idle();
		main = controller.get();
	}

	private void buy() {
		WebView view = (WebView) main.findViewById(R.id.webView);
		// Feeds the page's purchase link to the WebView client as a navigation would; itemid names
		// the SKU bought.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "purchaseitem://buy?_cmdid=3&itemid=" + SKU);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void paidPurchaseIsCreditedAndTracked() throws Exception {
		PurchasingManager.setPaid(SKU);
		// Counting before the buy lets the wait detect the new update post, whatever the server
		// has already received.
		final int before = server().received("purchaseandroid/update_gc_amazon").size();
		buy();
		waitFor(() -> server().received("purchaseandroid/update_gc_amazon").size() > before);
		Map<String, String> update = last(server().received("purchaseandroid/update_gc_amazon"));
		assertEquals(SKU, update.get("sku"));
		assertEquals("true", update.get("sandbox"));
		assertTrue(update.get("current_userID").startsWith("amzn1.account."));
		assertTrue(update.get("purchase_token").length() > 0);
		// Exactly one tracking line, with order id amazon and the SKU's price of 19.99 USD.
		assertEquals(1, logged("MarketingTracker", "orderId: amazon, packageName: " + main.getPackageName()
				+ ", productId: " + SKU + ", price: 19.99, currency: USD"));
	}

	@Test
	public void itemDataIsAskedOnResumeAndAnUnpaidPurchaseFails() throws Exception {
		// Each SKU ending 1 to 7 is logged unavailable once, from the data request made on resume.
		for (int i = 1; i <= 7; i++) {
			assertEquals(1, logged("AmazonObserver", "Unavailable SKU:com.pelnedor.immortalis." + i));
		}
		buy();
		assertEquals("Network connectivity error. Please try again later.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}
}
