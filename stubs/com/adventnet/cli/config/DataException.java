/*
 * Stand-in for the platform's configuration-data exception (com.adventnet.cli.config), which no registry
 * serves: the failure of reading or writing configuration data, as its callers catch it.
 */
package com.adventnet.cli.config;

public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
