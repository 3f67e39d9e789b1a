/*
 * Pluggable transaction contract. beginTxn wraps a javax.transaction Transaction in an
 * SDTransaction, which the caller hands back to commitTxn and endTxn. The shared TXNMGR is fetched
 * once from DataAccess when the interface is initialised.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.persistence.DataAccess;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public interface TxnInterface {
    public static final TransactionManager TXNMGR = DataAccess.getTransactionManager();
    class SDTransaction{
        private Transaction txn = null;
        /**
         * Starts false; it is public so an implementation can record whether the commit went
         * through.
         */
        public boolean isCommitSuccess = false;

        public SDTransaction(Transaction txn){
            this.txn = txn;
        }

        public Transaction getTransactionObj(){
            return this.txn;
        }
    }
    public SDTransaction beginTxn() throws Exception;
    public void commitTxn(SDTransaction sdTransaction) throws Exception;
    public void endTxn(SDTransaction sdTransaction);
}
