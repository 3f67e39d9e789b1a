package com.adventnet.servicedesk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes rows (maps by column) as CSV files under a module's folder of the attachments: each file started with
 * initializeObject gets its header line, then write appends rows; getFileMap gives every file started, by name
 * with its path.
 */
public class CSVWriteUtil {

    private final HashMap fileMap = new HashMap();
    private final boolean continueFile;
    private File file;
    private ArrayList headers;

    public CSVWriteUtil() {
        this(false);
    }

    /** continueFile: a file that is already there is written on after its rows, not started again. */
    public CSVWriteUtil(boolean continueFile) {
        this.continueFile = continueFile;
    }

    /** Starts the file (name.csv in the module's folder) with its header line. */
    public void initializeObject(String fileName, String module, ArrayList headers) throws IOException {
        initializeObject(fileName, module, headers, headers);
    }

    /** As above, with the header line's titles apart from the keys that the rows' values are read by. */
    public void initializeObject(String fileName, String module, ArrayList titles, ArrayList keys) throws IOException {
        File folder = new File(ServiceDeskUtil.getInstance().getAttachmentPath(), module);
        folder.mkdirs();
        this.file = new File(folder, fileName + ".csv");
        this.headers = keys;
        if (!(continueFile && file.isFile())) {
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                out.write(line(titles));
            }
        }
        fileMap.put(file.getName(), file.getAbsolutePath());
    }

    /** Appends the rows: each a map whose values are read by the headers. */
    public void write(ArrayList rows) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            for (Object row : rows) {
                ArrayList values = new ArrayList();
                for (Object header : headers) {
                    values.add(((Map) row).get(header));
                }
                out.write(line(values));
            }
        }
    }

    public HashMap getFileMap() {
        return fileMap;
    }

    /** The values as a CSV line: each quoted where it holds a comma, quote or line break. */
    private static String line(ArrayList values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i) == null ? "" : values.get(i).toString();
            if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            line.append(i == 0 ? "" : ",").append(value);
        }
        return line.append("\r\n").toString();
    }
}
