/*
 * Tests the branch-switch screen and its hand-off to the game. The environment and language
 * buttons fill the host and branch fields, and connecting returns to MainActivity with the chosen
 * host, branch and environment. Saved choices are applied by GameProperties.reinitialize, and a
 * build with game.branchswitch.enabled opens the screen first, then loads the game from the typed
 * host with old cookies gone.
 */
package com.pelnedor.android.branchswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.pelnedor.android.OnHost;
import com.pelnedor.android.immortalis.MainActivity;
import com.pelnedor.android.immortalis.lib.R;
import com.pelnedor.android.util.GameProperties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BranchSwitchTest extends OnHost {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void environmentAndLanguageFillHostAndBranchAndConnectReturns() {
		BranchSwitchActivity screen = Robolectric.buildActivity(BranchSwitchActivity.class).setup().get();
		EditText host = (EditText) screen.findViewById(R.id.text_host);
		EditText branch = (EditText) screen.findViewById(R.id.text_branch);
		// The dev button sets the development host and branch trunk.
		screen.findViewById(R.id.dev).performClick();
		assertEquals(BranchSwitchActivity.DEV_URL, host.getText().toString());
		assertEquals("trunk", branch.getText().toString());
		// Environment and language combine: test then fr gives the French test host and no branch.
		screen.findViewById(R.id.test).performClick();
		screen.findViewById(R.id.fr).performClick();
		assertEquals(BranchSwitchActivity.TEST_URL_FR, host.getText().toString());
		assertEquals("", branch.getText().toString());
		// de then qa gives the German QA host and branch releases/active.
		screen.findViewById(R.id.de).performClick();
		screen.findViewById(R.id.qa).performClick();
		assertEquals("immde.mobile-qa.gamehost.example", host.getText().toString());
		assertEquals("releases/active", branch.getText().toString());

		// A typed host replaces the one the buttons filled; the branch field keeps its value.
		host.setText("127.0.0.1:8080");
		// Called directly with no view, in place of a click.
		screen.connectToBranch(null);
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("127.0.0.1:8080", back.getStringExtra(BranchSwitchActivity.EXTRA_HOST));
		assertEquals("releases/active", back.getStringExtra(BranchSwitchActivity.EXTRA_BRANCH));
		assertEquals("qa", back.getStringExtra(BranchSwitchActivity.EXTRA_ENVIRONMENT));
		assertTrue(back.getBooleanExtra(BranchSwitchActivity.EXTRA_RETURN_FROM_BRANCH_SWITCH, false));
		// The screen finishes itself after starting the game.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void reinitializeAppliesTheSavedChoice() {
		String prefKey = GameProperties.getInstance().getProperty("user.pref.key");
		app.getSharedPreferences(prefKey, 0).edit()
				.putString(BranchSwitchActivity.SELECTED_HOST, "127.0.0.1:9000")
				.putString(BranchSwitchActivity.SELECTED_BRANCH, "trunk")
				.putString(BranchSwitchActivity.SELECTED_ENVIRONMENT, "dev").commit();
		GameProperties.reinitialize(app);
		// Saved host and branch are joined into game.url with slashes.
		assertEquals("http://127.0.0.1:9000/trunk/", GameProperties.getInstance().getProperty("game.url"));
		assertEquals("dev", GameProperties.getInstance().getProperty("game.environment"));
		// An empty saved branch drops the branch segment from the URL.
		app.getSharedPreferences(prefKey, 0).edit().putString(BranchSwitchActivity.SELECTED_BRANCH, "").commit();
		GameProperties.reinitialize(app);
		assertEquals("http://127.0.0.1:9000/", GameProperties.getInstance().getProperty("game.url"));
	}

	@Test
	public void testBuildsStartOnTheScreenAndConnectToTheChosenHost() throws Exception {
		server();
		device();
		setting("game.branchswitch.enabled", "true");
		// Only create is run, since the activity finishes at once and opens the switch screen.
		MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(first.isFinishing());
		Intent open = shadowOf(first).getNextStartedActivity();
		assertEquals(BranchSwitchActivity.class.getName(), open.getComponent().getClassName());

		BranchSwitchActivity screen = Robolectric.buildActivity(BranchSwitchActivity.class, open).setup().get();
		((EditText) screen.findViewById(R.id.text_host)).setText("localhost:8080");
		// An old session cookie for the chosen host, which connecting must clear.
		CookieManager.getInstance().setCookie("http://localhost:8080/", "session=old");
		screen.connectToBranch(null);
		// reloaded settings are the test build's again
		setting("game.branchswitch.enabled", "true");
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		// The typed host with no branch becomes game.url, and the environment is test.
		assertEquals("http://localhost:8080/", GameProperties.getInstance().getProperty("game.url"));
		assertEquals("test", GameProperties.getInstance().getProperty("game.environment"));
		final WebView game = (WebView) main.findViewById(R.id.webView);
		waitFor(() -> shadowOf(game).getLastLoadedUrl() != null);
		// The game page is the host's index path.
		assertEquals("http://localhost:8080/index", shadowOf(game).getLastLoadedUrl());
		assertTrue(!CookieManager.getInstance().getCookie("http://localhost:8080/").contains("session=old"));
	}
}
