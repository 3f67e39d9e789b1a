package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;

import javax.transaction.TransactionManager;

/**
 * Runs work in one database transaction: committed when it ends normally, rolled back when it throws.
 * Inside a transaction that is already open the work joins it.
 */
public class SDTxHandler {

    public interface Transaction {
        void execute() throws Exception;
    }

    /** What a failed transaction's caller does with its failure, once the work is rolled back. */
    public interface ErrorHandler {
        void handle(Exception e);
    }

    /** Runs the work in a transaction; a failure is rolled back and handed to the error handler. */
    public static void runInTransaction(Transaction transaction, ErrorHandler errorHandler) {
        try {
            runInTransaction(transaction);
        } catch (Exception e) {
            errorHandler.handle(e);
        }
    }

    public static void runInTransaction(Transaction transaction) throws Exception {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        if (relationalAPI.isInTransaction()) {
            transaction.execute();
            return;
        }
        // through the data layer's transaction manager, so that the API calls the work makes join it
        TransactionManager manager = DataAccess.getTransactionManager();
        manager.begin();
        boolean done = false;
        try {
            transaction.execute();
            done = true;
        } finally {
            if (done) {
                manager.commit();
            } else {
                manager.rollback();
            }
        }
    }
}
