package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.util.UUID;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/** Where the service desk keeps uploaded files, and how long a link to one stays valid. */
public class FileInfoUtil {

    /** The server's root folder, ending with the separator. */
    public static final String HOME_DIR = SDDataManager.getInstance().getRootDir() + File.separator;

    /** A link to a file is valid for an hour unless its entity sets otherwise. */
    static final long DEFAULT_FILE_TOKEN_VALIDITY = 60 * 60 * 1000L;

    /** The time a link made now stops being valid. */
    public static Long getDefaultExpiryTimeForFileToken() {
        return System.currentTimeMillis() + DEFAULT_FILE_TOKEN_VALIDITY;
    }

    /**
     * A path, in the media folder of the module, that no file has: the file's name after a unique
     * prefix. With createFolder the folder is made.
     */
    public static String constructFilePathWithUniqueName(String module, String fileName, boolean createFolder) {
        File folder = new File(HOME_DIR + "mediaFiles", module);
        if (createFolder) {
            folder.mkdirs();
        }
        return new File(folder, UUID.randomUUID().toString().replace("-", "") + "_" + new File(fileName).getName()).getPath();
    }
}
