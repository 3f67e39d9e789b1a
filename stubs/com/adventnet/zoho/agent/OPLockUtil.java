/*
 * Stand-in for the maker's search service agent (see OPIndexAgentAPI): an account's index locked
 * while its folder is copied.
 */
package com.adventnet.zoho.agent;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OPLockUtil {

    private static final Set<String> LOCKED = ConcurrentHashMap.newKeySet();

    /** False when the account's index is locked already. */
    public static boolean lockAccount(String account) {
        return LOCKED.add(account);
    }

    public static void unLockAccount(String account) {
        LOCKED.remove(account);
    }
}
