package com.adventnet.servicedesk.asset.util;

import java.util.Set;

/**
 * The MSP edition's attachments util, which no file of the tree held: the core AssetAttachmentUtil with the
 * attachments an account (or sub-account) shares with all of its records. The edition comes with the MSP licence,
 * which this program does not have (as the edition's AccountUtil), so there is no instance to hand out.
 */
public abstract class MSPAssetAttachmentUtil extends AssetAttachmentUtil {

    protected MSPAssetAttachmentUtil() throws Exception {
        super();
    }

    public static MSPAssetAttachmentUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** Marks the attachments of the module (account, subaccount) as its global ones. */
    public abstract void addAsGlobalAttachments(String module, Set<Long> attachmentIds) throws Exception;
}
