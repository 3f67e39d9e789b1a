/*
 * Stand-in for the maker's web-client utilities (exceptions): an exception's stack trace as text.
 */
package com.adventnet.client.util.web;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
