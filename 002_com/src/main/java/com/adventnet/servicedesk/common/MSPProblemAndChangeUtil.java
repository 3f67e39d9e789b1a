package com.adventnet.servicedesk.common;

/**
 * The MSP edition's problem and change util, which no file of the tree held: the core ProblemAndChangeUtil with the
 * customer account of a problem. The edition comes with the MSP licence, which this program does not have (as the
 * edition's AccountUtil), so there is no instance to hand out.
 */
public abstract class MSPProblemAndChangeUtil extends ProblemAndChangeUtil {

    public static MSPProblemAndChangeUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The customer account of the problem. */
    public abstract Long getProblemAccountID(Long problemId) throws Exception;
}
