/*
 * Stand-in for the reporting service's client library (a host, not rebuilt): no reporting service
 * is reachable from here, so a table's address is built as the library builds it and every call on
 * the service's data is refused.
 */
package com.adventnet.zoho.client.report;

import java.util.Map;

public class ReportClient {

    /** The address of a table of a user's reporting database. */
    public String getURI(String userEmail, String databaseName, String tableName) {
        return "/api/" + userEmail + "/" + databaseName + "/" + tableName;
    }

    public void updateData(String tableURI, Map columnValues, String criteria, Map config) throws ServerException {
        throw refused(tableURI);
    }

    public void deleteData(String tableURI, String criteria, Map config) throws ServerException {
        throw refused(tableURI);
    }

    private static ServerException refused(String tableURI) {
        return new ServerException(7103, "No reporting service is reachable for " + tableURI);
    }
}
