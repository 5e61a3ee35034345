/*
 * Checks that MAT callbacks are posted to the server's insert path once a uid is known. The first
 * test lets the started game get the uid through getUID, then sends each callback type and reads
 * the insert. The second test points a new response at a closed port and checks that no insert is
 * recorded.
 */
package com.pelnedor.android.immortalis.mat;

import static org.junit.Assert.assertEquals;

import com.pelnedor.android.OnHost;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.UserID;

import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class IMMMatResponseTest extends OnHost {

	private static int inserts() throws Exception {
		return server().received("MATApi/insertMATAndroid").size();
	}

	private static JSONObject lastInsert() throws Exception {
		return new JSONObject(last(server().received("MATApi/insertMATAndroid")).get("json"));
	}

	@Test
	public void callbacksAreForwardedOnceTheGameGaveAUid() throws Exception {
		startGame();
		String uuid = UserID.getUUID(RuntimeEnvironment.getApplication());
		// The getUID request carries the device UUID in the in field of its JSON.
		assertEquals(uuid, new JSONObject(last(server().received("MATApi/getUID")).get("json")).getString("in"));
		// refUid is a static field filled after that request, so the test waits for it.
		waitFor(() -> ReflectionHelpers.getStaticField(IMMMatResponse.class, "refUid") != null);
		String uid = ReflectionHelpers.getStaticField(IMMMatResponse.class, "refUid");

		String host = GameProperties.getInstance().getProperty("game.url");
		IMMMatResponse response = new IMMMatResponse(uuid, host,
				GameProperties.getInstance().getProperty("game.url.imm.mat"), RuntimeEnvironment.getApplication());
		String[] types = { "success", "fail", "queue" };
		for (String type : types) {
			final int before = inserts();
			JSONObject event = new JSONObject().put("event", "test_" + type);
			if (type.equals("success")) {
				response.didSucceedWithData(event);
			} else if (type.equals("fail")) {
				response.didFailWithError(event);
			} else {
				response.enqueuedActionWithRefId("ref1");
			}
			waitFor(() -> inserts() > before);
			JSONObject insert = lastInsert();
			assertEquals(uid, insert.getString("uid"));
			assertEquals(type, insert.getString("msg_type"));
			// Each insert carries that uid and the callback type. The message is the event's JSON
			// text, or queued message for an enqueued action.
			assertEquals(type.equals("queue") ? "queued message" : event.toString(), insert.getString("msg"));
		}
	}

	@Test
	public void nothingIsPostedBeforeAUidIsKnown() throws Exception {
		// Binding to port 0 takes a free port, and closing it leaves a port that refuses
		// connections.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		int before = inserts();
		IMMMatResponse response = new IMMMatResponse("device", "http://127.0.0.1:" + closed.getLocalPort() + "/",
				"MATApi/", RuntimeEnvironment.getApplication());
		// The pause lets any work started by the constructor run before the callbacks are sent.
		Thread.sleep(300);
		waitFor(() -> true);
		response.didSucceedWithData(new JSONObject().put("event", "early"));
		response.enqueuedActionWithRefId("ref");
		Thread.sleep(300);
		// After a further pause the insert count is still the baseline.
		assertEquals(before, inserts());
	}
}
