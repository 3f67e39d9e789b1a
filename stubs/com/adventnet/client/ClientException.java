/*
 * Stand-in for the maker's web-client view framework (com.adventnet.client): a view's failure that a controller
 * may throw while its table is fetched (TableRetrieverAction.setRange).
 */
package com.adventnet.client;

public class ClientException extends Exception {
}
