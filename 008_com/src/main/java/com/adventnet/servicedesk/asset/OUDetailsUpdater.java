package com.adventnet.servicedesk.asset;

/**
 * Told of each organizational unit that a directory's enumeration finds (OUImporter's OUImportUpdater writes it
 * to the client as a node of the tree): its name, its key, its parent's key, its directory path and whether it
 * is imported already.
 */
public interface OUDetailsUpdater {

    void addChildNode(String displayName, String nodeKey, String parent, String adsPath, boolean isImported);
}
