package com.calvodex.servicedesk.imports;

import java.util.Vector;

/** Reads the rows of an import file, one at a time. */
public interface ImportFileReader extends AutoCloseable {

    /** The fields of the next row; null after the last. */
    Vector getAllFieldsInLine() throws Exception;

    @Override
    void close() throws Exception;
}
