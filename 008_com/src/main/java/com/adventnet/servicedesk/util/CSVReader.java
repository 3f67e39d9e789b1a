package com.adventnet.servicedesk.util;

import com.calvodex.servicedesk.imports.ImportCSVReader;

import java.io.EOFException;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Reads the lines of a CSV file (comma-separated, double-quoted, empty lines skipped) one by one; past
 * the last line it throws EOFException, which the import loops stop at. The first line may be read as the
 * headers, and each line after it by its headers.
 */
public class CSVReader extends ImportCSVReader {

    private Vector headers;

    public CSVReader(Reader reader) {
        super(reader, ',', '"', true, true);
    }

    /** With its own delimiter and quote, and whether empty lines and leading spaces are skipped. */
    public CSVReader(Reader reader, char delimiter, char quote, boolean ignoreEmptyLines, boolean ignoreLeadingSpaces) {
        super(reader, delimiter, quote, ignoreEmptyLines, ignoreLeadingSpaces);
    }

    @Override
    public Vector getAllFieldsInLine() throws Exception {
        Vector fields = super.getAllFieldsInLine();
        if (fields == null) {
            throw new EOFException("No more lines");
        }
        return fields;
    }

    /** Reads the first line: its headers as the keys, in their order (each with its column's place). */
    public HashMap getCSVHeaders() throws Exception {
        headers = getAllFieldsInLine();
        HashMap map = new LinkedHashMap();
        for (int i = 0; i < headers.size(); i++) {
            map.put(headers.get(i), String.valueOf(i));
        }
        return map;
    }

    /** Reads the next line: its values by their headers, empty where the line is short. */
    public HashMap getNextRow() throws Exception {
        if (headers == null) {
            getCSVHeaders();
        }
        Vector fields = getAllFieldsInLine();
        HashMap row = new LinkedHashMap();
        for (int i = 0; i < headers.size(); i++) {
            row.put(headers.get(i), i < fields.size() && fields.get(i) != null ? fields.get(i) : "");
        }
        return row;
    }
}
