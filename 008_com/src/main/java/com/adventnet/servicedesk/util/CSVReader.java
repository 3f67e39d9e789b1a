package com.adventnet.servicedesk.util;

import com.calvodex.servicedesk.imports.ImportCSVReader;

import java.io.EOFException;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads the lines of a CSV file (comma-separated, double-quoted, empty lines skipped) one by one; past
 * the last line it throws EOFException, which the import loops stop at.
 */
public class CSVReader extends ImportCSVReader {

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
}
