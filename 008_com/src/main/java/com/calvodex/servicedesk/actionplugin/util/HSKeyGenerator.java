/*
 * Issues one-time handshake keys as uppercase random UUID strings and keeps each key's issue time
 * in a static map shared by all callers. validateKey accepts a key only while it is less than
 * three minutes (180000 ms) old, and removes it whether it passes or has expired. getKey issues a
 * key and then sweeps expired entries out of the map; generateKey only adds.
 */
package com.calvodex.servicedesk.actionplugin.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class HSKeyGenerator {
	
	private static HSKeyGenerator instance = null;
	/**
	 * Maps each issued key to its issue time in epoch milliseconds.
	 */
	private static HashMap<String, Long> keyMap = new HashMap<String, Long>();

	public synchronized static HSKeyGenerator getInstance() {
		if (instance == null) {
			instance = new HSKeyGenerator();
		}
		return instance;
	}

	public static String generateKey() {
		Long cT = System.currentTimeMillis();
		
		UUID idOne = UUID.randomUUID();
		String key = idOne.toString().toUpperCase();
		keyMap.put(key, cT);
		
		return key;
	}
	
	public static String getKey() {
		String key = generateKey();
		
		Set<String> keySet = keyMap.keySet();
		Iterator<String> keyIter = keySet.iterator();
		
		Set<String> removalSet = new HashSet<String>();
		
		while (keyIter.hasNext()) {
			String nextKey = keyIter.next();
			Long nextTime = keyMap.get(nextKey);
			Long cT = System.currentTimeMillis();
			// 60 * 3 * 1000 = 180000 ms. An entry issued at t=0 is swept by a call at t=180001 or
			// later; the key issued just above is never swept by this pass.
			if (nextTime + (60 * 3 * 1000) < cT) {
				removalSet.add(nextKey);
			}
		}
		
		if ( !removalSet.isEmpty() ) {
			// Keys are gathered first and removed after the loop, because removing from a HashMap
			// while its key iterator is running throws ConcurrentModificationException.
			keyMap.keySet().removeAll(removalSet);
		}
		
		return key;
	}
	
	public static boolean validateKey(String key) {
		Long ct = System.currentTimeMillis();
		
		if (keyMap.containsKey(key)) {
			Long genTime = keyMap.get(key);
			// The check is strict. A key issued at 1000 passes while ct < 181000 and is rejected
			// at 181000 exactly.
			if (ct < (genTime + (60 * 3 * 1000))) {
				keyMap.remove(key);
				return true;
			}
			keyMap.remove(key);
			return false;
		}		
		// A key that was never issued, was already used or was swept gives false.
		return false;
	}
}
