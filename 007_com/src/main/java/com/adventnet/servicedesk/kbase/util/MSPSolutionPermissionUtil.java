package com.adventnet.servicedesk.kbase.util;

/**
 * The MSP edition's reach of the solutions, which no file of the tree held: the solutions' permissions, as the
 * SCP edition's SCPSolutionPermissionUtil extends them. Its own member (whether a requester's account reaches
 * a solution) comes with the MSP licence, which this program does not have: it refuses, as the edition's
 * AccountUtil does.
 */
public class MSPSolutionPermissionUtil extends SolutionPermissionUtil {

	protected MSPSolutionPermissionUtil() {
	}

	/** Whether the signed-in requester's account reaches the solution. */
	public boolean checkSolutionAvailability4User(Long solutionId) throws Exception {
		throw new IllegalStateException("The MSP edition is not licensed");
	}
}
