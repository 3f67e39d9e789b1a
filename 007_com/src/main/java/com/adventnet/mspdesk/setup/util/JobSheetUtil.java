package com.adventnet.mspdesk.setup.util;

/**
 * The MSP edition's job sheets (the work done for an account's requests, confirmed for billing), which no file of
 * the tree held: the SCP edition's SCPWorkOrderAPIUtil asks whether a request's job sheet is confirmed. The edition
 * comes with the MSP licence, which this program does not have (as the edition's AccountUtil), so there is no
 * instance to hand out.
 */
public abstract class JobSheetUtil {

    public static JobSheetUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** Whether the request's job sheet is confirmed. */
    public abstract boolean isJobSheetConfirmedForRequest(Long workOrderId) throws Exception;
}
