package com.calvodex.servicedesk.security;

/** The service desk's checks on the names and paths that users give. */
public class SecurityUtil {

    private static final SecurityUtil INSTANCE = new SecurityUtil();

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The name without what could lead a path out of its folder: the separators "/" and "\", the
     * parent step ".." and NUL, so "../../conf/a.xml" becomes "confa.xml". Null stays null.
     */
    public String removeDirectoryTraversalChars(String name) {
        if (name == null) {
            return null;
        }
        String cleaned = name.replace("\0", "").replace("/", "").replace("\\", "");
        while (cleaned.contains("..")) {
            cleaned = cleaned.replace("..", "");
        }
        return cleaned;
    }
}
