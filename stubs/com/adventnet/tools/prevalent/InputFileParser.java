/*
 * Stand-in for the maker's licence tool's reader of a licence file (com.adventnet.tools.prevalent.InputFileParser):
 * not rebuilt. Licence files are the licence tool's own format, which this program does not read: a file handed to
 * it is refused.
 */
package com.adventnet.tools.prevalent;

public class InputFileParser {

    public InputFileParser(String licenseFilePath) throws Exception {
        throw new Exception("The licence file " + licenseFilePath + " is not read: the licence tool is not part of this program");
    }

    /** The licence data read; no file is read, so there is none to hand out. */
    public DataClass getDataClass() {
        throw new IllegalStateException("No licence data");
    }
}
