/*
 * Parses a CSV import file row by row through a commons-csv parser over the given reader, with
 * comments off, handing each row's fields as a vector; close closes the reader.
 */
package com.calvodex.servicedesk.imports;

import java.io.Reader;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;

/** Reads the rows of a CSV import file, with its delimiter and quote; empty lines and leading spaces may be skipped. */
public class ImportCSVReader implements ImportFileReader {

    private final Reader reader;
    private final CSVParser parser;

    public ImportCSVReader(Reader reader, char delimiter, char quote, boolean ignoreEmptyLines, boolean ignoreLeadingSpaces) {
        CSVStrategy strategy = new CSVStrategy(delimiter, quote, CSVStrategy.COMMENTS_DISABLED);
        strategy.setIgnoreEmptyLines(ignoreEmptyLines);
        strategy.setIgnoreLeadingWhitespaces(ignoreLeadingSpaces);
        // The reader is kept only so close can shut it; the parser reads from it.
        this.reader = reader;
        this.parser = new CSVParser(reader, strategy);
    }

    @Override
    public Vector getAllFieldsInLine() throws Exception {
        // The parser gives null past the last line, which ends the caller's loop.
        String[] line = parser.getLine();
        return line == null ? null : new Vector<>(Arrays.asList(line));
    }

    @Override
    public void close() throws Exception {
        reader.close();
    }
}
