/*
 * Stand-in for the maker's module framework's console of its commands: a line on the standard output.
 */
package com.adventnet.mfw;

public class ConsoleOut {

    public static void println(String line) {
        System.out.println(line);
    }
}
