package com.adventnet.servicedesk.asset.util;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The keys that let a browser open a web remote session: one is issued with each connection that
 * passed its checks (WebRemoteAction, WebRemoteAPIServlet) and the gateway's handshake
 * (HandshakeManager) accepts it once.
 */
public class SessionTrackerUtil {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Set<String> ISSUED_KEYS = Collections.synchronizedSet(new HashSet<String>());

	public static String generateUniqueRDPConnectKey() {
		byte[] bytes = new byte[24];
		String key;
		do {
			RANDOM.nextBytes(bytes);
			key = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		} while (!ISSUED_KEYS.add(key));
		return key;
	}

	/** True for a key that was issued and not used yet; the key is used up. */
	public static boolean validateRDPConnectKey(String key) {
		return key != null && ISSUED_KEYS.remove(key);
	}
}
