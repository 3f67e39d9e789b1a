/*
 * Stand-in for the maker's search service agent (see OPIndexAgentAPI): the index's backup, its
 * documents as one JSON file (index.json) in an AES zip (zip4j, served) in the backup folder, and
 * its restore from such a backup.
 */
package com.adventnet.zoho.agent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;

public class MEOPBackUpAndRestoreAgentAPI {

    private static final Logger LOGGER = Logger.getLogger(MEOPBackUpAndRestoreAgentAPI.class.getName());

    private static final String ENTRY = "index.json";

    /** Writes the account's index into the folder; false when it is locked or can't be written. */
    public static boolean backup(String account, String folder, String password) {
        if (!OPLockUtil.lockAccount(account)) {
            return false;
        }
        try {
            File json = File.createTempFile("index", ".json");
            Files.write(json.toPath(), new JSONObject(OPIndexAgentAPI.DOCUMENTS).toString().getBytes(StandardCharsets.UTF_8));
            ZipParameters parameters = new ZipParameters();
            parameters.setFileNameInZip(ENTRY);
            if (password != null && !password.isEmpty()) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
            }
            try (ZipFile zip = new ZipFile(new File(folder, "index.zip"), password == null || password.isEmpty() ? null : password.toCharArray())) {
                zip.addFile(json, parameters);
            } finally {
                json.delete();
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The search index's backup failed", e);
            return false;
        } finally {
            OPLockUtil.unLockAccount(account);
        }
    }

    /** Puts the account's index back as the backup in the folder holds it. */
    public static void restore(String account, String folder, String password) throws Exception {
        File dir = Files.createTempDirectory("index").toFile();
        try (ZipFile zip = new ZipFile(new File(folder, "index.zip"), password == null || password.isEmpty() ? null : password.toCharArray())) {
            zip.extractFile(ENTRY, dir.getPath());
            JSONObject documents = new JSONObject(new String(Files.readAllBytes(new File(dir, ENTRY).toPath()), StandardCharsets.UTF_8));
            OPIndexAgentAPI.DOCUMENTS.clear();
            for (String key : documents.keySet()) {
                OPIndexAgentAPI.DOCUMENTS.put(key, documents.getJSONObject(key));
            }
        } finally {
            org.apache.commons.io.FileUtils.deleteQuietly(dir);
        }
    }
}
