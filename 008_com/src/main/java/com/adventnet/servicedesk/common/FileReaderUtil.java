package com.adventnet.servicedesk.common;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import com.adventnet.servicedesk.ServiceDeskException;

/** Reads configuration files. */
public class FileReaderUtil {

    public JSONObject getFileAsJsonObject(String path) throws ServiceDeskException {
        return getFileAsJsonObject(new File(path));
    }

    /** The file's content as a JSON object; a file that can't be read or isn't JSON is refused. */
    public JSONObject getFileAsJsonObject(File file) throws ServiceDeskException {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new ServiceDeskException("Cannot read " + file + " as JSON", e);
        }
    }
}
