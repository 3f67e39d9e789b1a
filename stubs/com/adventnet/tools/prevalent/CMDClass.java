/*
 * Stand-in for the maker's licence tool's command-line reader (com.adventnet.tools.prevalent.CMDClass): not rebuilt;
 * licence files are the tool's own format, which this program does not read.
 */
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass {

    /** The users that a licence file is for; no file is read. */
    public Vector getUserList(String licenseFilePath) throws Exception {
        throw new Exception("The licence file " + licenseFilePath + " is not read: the licence tool is not part of this program");
    }
}
