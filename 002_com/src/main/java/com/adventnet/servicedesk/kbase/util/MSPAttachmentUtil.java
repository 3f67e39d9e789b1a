package com.adventnet.servicedesk.kbase.util;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * The MSP edition's attachment visibility: which modules' attachments carry a visibility status and
 * who may see the restricted ones. The edition comes with the MSP licence, which this program does
 * not have (as the edition's AccountUtil and MSPFactory), so there is no instance to hand out.
 */
public abstract class MSPAttachmentUtil {

    public static MSPAttachmentUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** Whether the attachments of the module's records carry a visibility status. */
    public abstract boolean isVisibilityStatusAvailableModule(String entityName) throws Exception;

    /** Whether the user of the request may see attachments restricted from the account's users. */
    public abstract boolean canUserViewRestrictedAttachments(APIRequest apiRequest) throws Exception;
}
