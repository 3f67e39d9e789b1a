package com.adventnet.mspdesk.util;

import java.util.Map;

/**
 * The MSP edition's customer accounts: the accounts a user may work with. The edition comes with
 * the MSP licence, which this program does not have (as MSPFactory's account util), so there is no
 * instance to hand out.
 */
public abstract class AccountUtil {

    public static AccountUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The accounts, id to name, that the user may work with. */
    public abstract Map getAllAccounts(Long userId) throws Exception;
}
