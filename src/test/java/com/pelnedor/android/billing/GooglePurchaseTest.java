/*
 * Drives Google Play purchases through the game's WebView and the billing service bound in
 * device(). A buy posts a purchase request and launches the store's intent sender with request
 * code 1001; the test then feeds the store's result to onActivityResult and checks the game
 * server's posts, the dialog and the tracking log. Other tests cover a cancelled buy, crediting an
 * owned purchase on connect, and buys when the store can't be bound or has no service.
 */
package com.pelnedor.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.PlayStoreBillingService;
import com.pelnedor.android.OnHost;
import com.pelnedor.android.iab.IABManager;
import com.pelnedor.android.immortalis.MainActivity;
import com.pelnedor.android.immortalis.lib.R;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class GooglePurchaseTest extends OnHost {

	private static final String SKU = "com.pelnedor.immortalis.3";
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	private static void buy(MainActivity main) {
		WebView view = (WebView) main.findViewById(R.id.webView);
		// The SKU is priced 4.99 USD in the tracking checks below.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "purchaseitem://buy?_cmdid=7&itemid=" + SKU);
	}

	private static int updates() throws Exception {
		// Counts the credit posts the game server has received so far, so a test can compare
		// before and after.
		return server().received("purchaseandroid/update_gc").size();
	}

	@Test
	public void paidPurchaseIsCreditedConsumedAndTracked() throws Exception {
		MainActivity main = startGame().get();
		// Marks the SKU paid for this package before its buy result is taken.
		PlayStoreBillingService.setPaid(main.getPackageName(), SKU);
		Intent paid = PlayStoreBillingService.buyResult(SKU);

		buy(main);
		// The purchase screen is launched through an intent sender with request code 1001, the
		// code its result is handed back under.
		assertEquals(1001, shadowOf(main).getLastIntentSenderRequest().requestCode);
		Map<String, String> request = last(server().received("purchaseandroid/purchase_request"));
		assertEquals(SKU, request.get("product_id"));
		assertEquals(1, logged("MobileAppTracker", "\"event\":\"checkout_initiated\",\"advertiser_id\""));
		assertEquals(1, logged("FlurryAgent", "checkout_initiated {USD=4.99"));

		final WebView view = (WebView) main.findViewById(R.id.webView);
		// Hands the store's paid result back as the purchase screen would.
		shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, paid);
		// the page is refreshed once the server credited the purchase
		waitFor(() -> "javascript:refreshFunc();".equals(shadowOf(view).getLastLoadedUrl()));
		Map<String, String> update = last(server().received("purchaseandroid/update_gc"));
		assertEquals(paid.getStringExtra("INAPP_PURCHASE_DATA"), update.get("purchase_data"));
		assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), update.get("signature"));
		// request_history_id equals the count of purchase_request posts received, so it matches
		// the latest request.
		assertEquals(String.valueOf(server().received("purchaseandroid/purchase_request").size()),
				update.get("request_history_id"));
		Map<String, String> log = last(server().received("purchaseandroid/update_purchase_request"));
		// Status 0 is logged for the paid purchase; the cancelled test expects 1.
		assertEquals("0", log.get("status"));

		assertEquals(SKU + " was added to your account.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// A fresh buy result for the SKU now carries RESPONSE_CODE 1, the value the owned-purchase
		// test also waits for once the purchase is consumed.
		assertEquals(1, PlayStoreBillingService.buyResult(SKU).getIntExtra("RESPONSE_CODE", 0));
		// The order id is read from the purchase data JSON that the store returned.
		String orderId = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
		assertEquals(1, logged("GoogleBillingObserver", "purchaseResult. productId: " + SKU));
		assertEquals(1, logged("MarketingTracker", "orderId: " + orderId));
		assertEquals(1, logged("AppEventsLogger", "purchase_completed USD=4.99"));
		assertEquals(1, logged("MobileAppTracker", "\"event\":\"purchase\""));
		assertEquals(1, logged("MobileAppTracker", "\"event\":\"purchase_no_validation\""));
	}

	@Test
	public void cancelledBuyCreditsNothing() throws Exception {
		MainActivity main = startGame().get();
		buy(main);
		// Taken after the buy, so only credit posts caused by the cancelled result could change
		// it.
		int before = updates();
		final int logs = server().received("purchaseandroid/update_purchase_request").size();
		shadowOf(main).callOnActivityResult(1001, Activity.RESULT_CANCELED, PlayStoreBillingService.buyResult(SKU));
		// Waits for the request-log post, then checks its status and that no credit post was
		// added.
		waitFor(() -> server().received("purchaseandroid/update_purchase_request").size() > logs);
		assertEquals("1", last(server().received("purchaseandroid/update_purchase_request")).get("status"));
		assertEquals(before, updates());
	}

	@Test
	public void ownedPurchasesAreCreditedOnConnecting() throws Exception {
		PlayStoreBillingService.setPaid(RuntimeEnvironment.getApplication().getPackageName(), SKU);
		final int before = updates();
		startGame();
		// Connecting alone credits the owned SKU and consumes it, with no buy.
		waitFor(() -> updates() > before && PlayStoreBillingService.buyResult(SKU).getIntExtra("RESPONSE_CODE", 0) == 1);
		assertEquals(SKU, new JSONObject(last(server().received("purchaseandroid/update_gc"))
				.get("purchase_data")).getString("productId"));
	}

	@Test
	public void withoutThePlayStoreBuyingShowsTheBillingDialog() throws Exception {
		// Binding the in-app billing service by its action now fails.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND);
		MainActivity main = startGame().get();
		buy(main);
		// The billing dialog is recognised by its OK button.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnBillingOK) != null);
	}

	@Test
	public void aBuyThatNoServiceStartsShowsNotAvailable() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = startGame().get();
		// the Play Store connects without a billing service
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "none"), null);
		IABManager.getInstance().init(main, null);
		shadowOf(Looper.getMainLooper()).idle();
		buy(main);
		// No purchase screen is launched; the not-available dialog shows instead.
		assertNull(shadowOf(main).getLastIntentSenderRequest());
		assertEquals(main.getString(R.string.dialog_billing_not_available_message),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}
}
