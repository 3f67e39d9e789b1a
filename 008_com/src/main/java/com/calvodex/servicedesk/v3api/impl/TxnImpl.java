/*
 * Starts, commits and ends transactions through TXNMGR, wrapping each in an SDTransaction. Callers
 * begin, optionally commit, then call endTxn, which rolls back anything not committed.
 */
package com.calvodex.servicedesk.v3api.impl;

import com.calvodex.sdpod.v3api.interfaces.TxnInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.Transaction;

public class TxnImpl implements TxnInterface{
    private static Logger logger = Logger.getLogger(TxnImpl.class.getName());
	public SDTransaction beginTxn() throws Exception{
		TXNMGR.begin();
		Transaction txn = TXNMGR.getTransaction();
		return new SDTransaction(txn);
	}
	/**
	 * Commits, and marks success, only while the transaction is active; a null wrapper throws.
	 */
	public void commitTxn(SDTransaction txn) throws Exception{
		if(txn != null){
			Transaction txnObj = txn.getTransactionObj();
			if(txnObj.getStatus() == Status.STATUS_ACTIVE ){
				txnObj.commit();
				txn.isCommitSuccess = true;
			}
		}
		else{
			throw new Exception("Commit called with empty transaction.");
		}
	}
	public void endTxn(SDTransaction txn){
			if(txn != null){
				Transaction txnObj = txn.getTransactionObj();
				try {
						// Rollback runs when the transaction is still active or was never marked
						// committed, and its errors are only logged, so endTxn never throws.
						if(txnObj.getStatus() == Status.STATUS_ACTIVE || !txn.isCommitSuccess) {
							txnObj.rollback();								
						}
				} catch (Exception ex) {
					logger.log(Level.WARNING,"Exception while ending the transaction",ex);
				}
			}

	}
}
