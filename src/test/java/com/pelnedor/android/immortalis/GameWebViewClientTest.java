/*
 * Drives the web view client of a started game directly, feeding it URLs and page events. Each
 * test checks what the client loads, the intents it starts, the stored preferences, the clipboard,
 * the tracker logs, the sounds and the dialogs. Every test starts from a fresh game set up in
 * startTheGame. loadedAfter is the common probe: it asserts what shouldOverrideUrlLoading returns
 * and reports any URL the client loaded in response. The last tests cover three pieces on their
 * own: the JavaScript gateway, which routes the same links without the view, the URL parser and
 * the error dialog.
 */
package com.pelnedor.android.immortalis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.pelnedor.android.OnHost;
import com.pelnedor.android.immortalis.lib.R;
import com.pelnedor.android.util.GameProperties;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

public class GameWebViewClientTest extends OnHost {

	private MainActivity main;
	private WebView view;
	/**
	 * The client is the one the activity installed on its web view, taken from the shadow, not a
	 * new instance.
	 */
	private GameWebViewClient client;

	@Before
	public void startTheGame() throws Exception {
		main = startGame().get();
		view = (WebView) main.findViewById(R.id.webView);
		client = (GameWebViewClient) shadowOf(view).getWebViewClient();
		// Each call removes one started activity, so the loop empties the queue left by startup
		// and tests see only the activities they cause.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
	}

	private String loadedAfter(String url, boolean allowed) {
		view.loadUrl("about:blank");
		assertEquals(allowed, client.shouldOverrideUrlLoading(view, url));
		String loaded = shadowOf(view).getLastLoadedUrl();
		return loaded.equals("about:blank") ? null : loaded;
	}

	@Test
	public void loginPagesReloadSignedWithTheSocialId() throws Exception {
		String gameUrl = GameProperties.getInstance().getProperty("game.url");
		// The login path is not loaded as is. The client reloads it as gameUrl plus login/login/
		// with social_id, urlpara and app_version, and urlpara login/login is encoded as
		// login%2Flogin.
		String login = loadedAfter(gameUrl + "login/", true);
		Map<String, String> register = last(server().received("login/register"));
		assertEquals(gameUrl + "login/login/?social_id="
				+ java.net.URLEncoder.encode(register.get("social_id"), "UTF-8")
				+ "&urlpara=login%2Flogin&app_version=1.0", login);
		// That reload carries an OAuth Authorization header signed with HMAC-SHA1.
		String auth = shadowOf(view).getLastAdditionalHttpHeaders().get("Authorization");
		assertTrue(auth.startsWith("OAuth "));
		assertTrue(auth.contains("oauth_signature_method=\"HMAC-SHA1\""));
		assertTrue(auth.contains("oauth_signature=\""));
		// A login page under account/ is loaded unchanged.
		assertEquals(gameUrl + "account/login/", loadedAfter(gameUrl + "account/login/", true));
	}

	@Test
	public void trackingLinksReachTheMarketingTracker() {
		// Each pair is a link and the event name it must produce. Every link is handled without
		// loading anything and logs that event once under each of the three tracker tags.
		String[][] links = { { "track-register:", "character_complete" },
				{ "track-tutorial:", "tutorial_complete" }, { "track-tutorial-skip:", "tutorial_skip" },
				{ "track://level_10", "level_10" } };
		for (String[] link : links) {
			assertNull(loadedAfter(link[0], true));
			assertEquals(1, logged("MobileAppTracker", "\"event\":\"" + link[1] + "\""));
			assertEquals(1, logged("AppEventsLogger", link[1] + " "));
			assertEquals(1, logged("FlurryAgent", link[1]));
		}
		// ignite: is taken over and loads nothing.
		assertNull(loadedAfter("ignite:", true));
	}

	@Test
	public void linksToTheDeviceAndOutsideApps() {
		assertNull(loadedAfter("refid://friend42", true));
		SharedPreferences prefs = main.getSharedPreferences(
				GameProperties.getInstance().getProperty("user.pref.key"), 0);
		assertEquals("friend42", prefs.getString("refuid", null));

		// The value after code= in a paste link goes to the clipboard.
		assertNull(loadedAfter("paste://code=ABC123", true));
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Mail links start a SENDTO intent with the same URI instead of being loaded.
		assertNull(loadedAfter("mailto:support@gamehost.example", true));
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@gamehost.example", mail.getDataString());

		// The url parameter of a browser link becomes the data of a VIEW intent, so the page opens
		// outside the game.
		assertNull(loadedAfter("browser://?url=https://gamehost.example/news?id=7", true));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://gamehost.example/news?id=7", browser.getDataString());

		assertNull(loadedAfter("linepaste:///hello", true));
	}

	@Test
	public void swallowedLinksDoNothing() {
		// the web view opens twitter itself
		assertNull(loadedAfter("https://twitter.com/immortalis", false));
		// These schemes are taken over, yet none loads a page, and as the final check shows none
		// starts an activity.
		String[] links = { "readresources://list", "appspeed://1", "getscriptresults:///x", "hitconversion:///x" };
		for (String link : links) {
			assertNull(loadedAfter(link, true));
		}
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void facebookPagesGetTheBackButtonOtherLinksLoadWithHeaders() {
		View back = main.findViewById(R.id.back_button);
		// An outside social page is left to the web view (false). The client shows the back button
		// and pushes the view down by a top margin of 64.
		assertNull(loadedAfter("https://m.facebook.com/immortalis", false));
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(64, ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin);
		back.performClick();
		// Back goes two history entries back through JavaScript, then hides the button and sets
		// the margin to 0.
		assertEquals("javascript:window.history.go(-2);", shadowOf(view).getLastLoadedUrl());
		assertEquals(View.GONE, back.getVisibility());
		assertEquals(0, ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin);

		// The button is made visible again so the next game page load can be seen to hide it.
		back.setVisibility(View.VISIBLE);
		String page = GameProperties.getInstance().getProperty("game.url") + "mypage";
		SoundPool pool = ReflectionHelpers.getField(Sound.getInstance(), "mSoundPool");
		// This is the shadow pool's live list of plays, taken before the steps below, so its size
		// counts the plays they cause.
		List<?> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
		client.onPageFinished(view, page);
		assertEquals(page, loadedAfter(page, true));
		assertEquals(View.GONE, back.getVisibility());
		// Game pages are loaded by the client itself with a User-Agent header of Android.
		assertEquals("Android", shadowOf(view).getLastAdditionalHttpHeaders().get("User-Agent"));
		assertEquals(page + "?p=2", loadedAfter(page + "?p=2", true));
		// the click sound plays once per page
		assertEquals(1, played.size());
	}

	@Test
	public void pageLoadShowsTheDialogAndAnErrorOffersRetry() {
		String page = GameProperties.getInstance().getProperty("game.url") + "mypage";
		// Starting a page shows a loading dialog, and finishing the page closes that dialog.
		client.onPageStarted(view, page, null);
		android.app.Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		client.onPageFinished(view, page);
		assertFalse(loading.isShowing());

		// An error replaces the page with local data holding the error text and opens the network
		// error dialog. Retry reloads the failed URL once the looper runs.
		client.onReceivedError(view, -2, "host lookup", page);
		assertTrue(shadowOf(view).getLastLoadData().data.contains("webview error"));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		ShadowAlertDialog shadow = shadowOf(error);
		assertEquals(main.getString(R.string.error_network_title), shadow.getTitle());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, shadowOf(view).getLastLoadedUrl());

		// After a second error, the dialog's negative button finishes the activity.
		client.onReceivedError(view, -2, "host lookup", page);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void javascriptGatewayHandlesLinksWithoutTheView() {
		// The gateway is attached as a JavaScript interface when a game page starts.
		client.onPageStarted(view, GameProperties.getInstance().getProperty("game.url") + "mypage", null);
		JavascriptGateway gateway = (JavascriptGateway) shadowOf(view).getJavascriptInterface("JavascriptGateway");
		// proxy returns true for each link it handles, with the same effects as the client:
		// tracker event, stored refuid, config dialog, VIEW intent and sound effect.
		assertTrue(gateway.proxy("track://gateway_event"));
		assertEquals(1, logged("MobileAppTracker", "\"event\":\"gateway_event\""));
		assertTrue(gateway.proxy("refid://viaGateway"));
		assertEquals("viaGateway", main.getSharedPreferences(
				GameProperties.getInstance().getProperty("user.pref.key"), 0).getString("refuid", null));
		assertTrue(gateway.proxy("config:"));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.chkAudio) != null);
		assertTrue(gateway.proxy("browser://?url=https://immortalis.example/events/summer"));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://immortalis.example/events/summer", browser.getDataString());
		SoundPool pool = ReflectionHelpers.getField(Sound.getInstance(), "mSoundPool");
		List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
		Map<String, Integer> se = ReflectionHelpers.getField(Sound.getInstance(), "mSePool");
		// se=1 plays the pool id that mSePool maps from key 1.
		assertTrue(gateway.proxy("sound:?se=1"));
		assertEquals(1, played.size());
		assertEquals(se.get("1").intValue(), played.get(0).soundId);
		// a link that needs the view fails inside
		assertFalse(gateway.proxy("https://m.facebook.com/immortalis"));
		// pages of other sites don't get the gateway
		client.onPageStarted(view, "https://m.facebook.com/immortalis", null);
		// Starting an outside page removes the interface.
		assertNull(shadowOf(view).getJavascriptInterface("JavascriptGateway"));
	}

	@Test
	public void urlParserRebuildsTheUrlItRead() {
		// getParamValue decodes a percent-encoded & in a query value to a&b. makeUrl writes it
		// back as %26, so the URL comes out as it went in.
		UrlParser link = new UrlParser("http://gamehost.example/shop?item=a%26b");
		assertEquals("a&b", link.getParamValue("item"));
		assertEquals("http://gamehost.example/shop?item=a%26b", link.makeUrl());
	}

	@Test
	public void errorDialogOffersRetryUnlessDisabled() {
		// showDialog returns true once shown, and by default the positive retry button is visible.
		ErrorDialog dialog = new ErrorDialog(main, R.string.error_network_title, R.string.error_network_message);
		assertTrue(dialog.showDialog());
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.error_network_message), shadowOf(shown).getMessage());
		assertEquals(View.VISIBLE, shown.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		dialog.dismiss();
		assertFalse(shown.isShowing());

		ErrorDialog noRetry = new ErrorDialog(main, R.string.error_network_title, R.string.error_network_message);
		// With retry disabled the positive button is GONE and only the quit button remains.
		noRetry.enableRetryButton(false);
		noRetry.showDialog();
		AlertDialog quitOnly = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, quitOnly.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(main.getString(R.string.error_quit_button),
				quitOnly.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}
}
