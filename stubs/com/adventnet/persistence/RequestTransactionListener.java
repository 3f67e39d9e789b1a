/*
 * Stand-in for the maker's persistence host's end of a request (web.xml listener): a transaction of the data layer
 * that the request's code left open on its thread is rolled back when the request ends, so that the pooled thread
 * serves its next request without it.
 */
package com.adventnet.persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.transaction.Status;

public class RequestTransactionListener implements ServletRequestListener {

    private static final Logger LOGGER = Logger.getLogger(RequestTransactionListener.class.getName());

    @Override
    public void requestDestroyed(ServletRequestEvent event) {
        try {
            if (DataAccess.getTransactionManager().getStatus() != Status.STATUS_NO_TRANSACTION) {
                LOGGER.log(Level.WARNING, "A transaction left open by the request is rolled back");
                DataAccess.getTransactionManager().rollback();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The transaction left open by the request could not be rolled back", e);
        }
    }
}
