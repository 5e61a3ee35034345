/*
 * Tests Security's nonce and signature handling. A nonce is fetched from the game server and is 0
 * on an error answer or without an activity; purchase data signatures are verified with an RSA
 * public key decoded from Base64.
 */
package com.pelnedor.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.util.Base64;

import com.pelnedor.android.OnHost;
import com.pelnedor.android.billing.google.Security;
import com.pelnedor.android.util.UserID;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SecurityTest extends OnHost {

	private static final String DATA = "{\"orderId\":\"GPA.1\",\"productId\":\"com.pelnedor.immortalis.1\"}";

	@Test
	public void nonceComesFromTheGameServer() throws Exception {
		// Starts the game server on the port named by game.url, where generateNonce posts.
		server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Security.setActivity(activity);
		assertNotEquals(0, Security.generateNonce());
		assertEquals(UserID.getUUID(activity), last(server().received("purchaseandroid/start")).get("uuid"));

		// A loopback server on a free port answers every path with status 200 and an error_code
		// JSON body.
		HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		refusing.createContext("/", exchange -> {
			byte[] body = "{\"error_code\":3,\"message\":\"store closed\"}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		refusing.start();
		try {
			// Points game.url at that server so the nonce request gets the error answer.
			setting("game.url", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
			assertEquals(0, Security.generateNonce());
		} finally {
			refusing.stop(0);
		}
		// Without an activity no nonce is produced.
		Security.setActivity(null);
		assertEquals(0, Security.generateNonce());
	}

	@Test
	public void signaturesAreCheckedWithThePublicKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		// The public key is passed in DEFAULT Base64, which breaks lines every 76 characters.
		PublicKey key = Security.generatePublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(DATA.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

		assertTrue(Security.verify(key, DATA, signature));
		// Replacing '1' with '2' changes the order and product ids, so the signature no longer
		// matches.
		assertFalse(Security.verify(key, DATA.replace('1', '2'), signature));
		// '*' is outside the Base64 alphabet, so the signature can't be decoded and verify returns
		// false.
		assertFalse(Security.verify(key, DATA, "not*base64"));
		try {
			// Valid Base64 that is not an encoded key is rejected with IllegalArgumentException.
			Security.generatePublicKey("bm90IGEga2V5");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// verifyPurchase returns null for missing data and for an empty signature.
		assertNull(Security.verifyPurchase(null, signature));
		assertNull(Security.verifyPurchase("{\"nonce\":42}", ""));
	}
}
