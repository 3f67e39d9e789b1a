package com.adventnet.servicedesk.kbase.util;

import java.util.Set;

/**
 * The MSP edition's solutions, which no file of the tree held: the SCP edition's SCPSolutionUtil extends it, and
 * the rest of what it calls is the core SolutionUtil's. Its own member comes with the MSP licence, which this
 * program does not have: it refuses, as the edition's AccountUtil does.
 */
public class MSPSolutionUtil extends SolutionUtil {

    /** The ids of the solutions that the account's requesters reach. */
    public Set getSolutionsForAccount(Long accountId) throws Exception {
        throw new IllegalStateException("The MSP edition is not licensed");
    }
}
