package com.adventnet.servicedesk.notification.util;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/** A file's bytes as Base64 text, for an image put inline into a mail or a printed page. */
public class Base64FileEncoder {

    public static String encodeFile(String path) throws Exception {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
    }
}
