package com.adventnet.servicedesk.util;

/**
 * A module's helper for the attachments of its records (e.g. the assets' AssetAttachmentUtil: the joins from
 * SDeskAttachment to the module's link table and the link rows). No caller reaches a helper through this type yet.
 */
public interface AttachmentUtilInterface {
}
