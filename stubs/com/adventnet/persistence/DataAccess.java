/*
 * Stand-in for the maker's data platform (persistence): the static entry to the data layer
 * (reads and writes go to PersistenceImpl) and its JTA transaction manager, which binds one
 * database connection to the thread from begin to commit or rollback (suspend takes the transaction
 * off the thread, resume puts it back; its synchronizations are called around its end).
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DataAccess {
    private static final Persistence P = PersistenceImpl.getInstance();
    private static final TransactionManager TXN = new ThreadTransactionManager();

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return P.get(query);
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return P.get(tableName, criteria);
    }

    public static DataObject get(String tableName, Row instance) throws DataAccessException {
        return P.get(tableName, instance);
    }

    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        return P.get(tableNames, criteria);
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return P.add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return P.update(dataObject);
    }

    public static int update(UpdateQuery updateQuery) throws DataAccessException {
        return P.update(updateQuery);
    }

    public static void delete(Criteria criteria) throws DataAccessException {
        P.delete(criteria);
    }

    public static void delete(Row row) throws DataAccessException {
        P.delete(row);
    }

    public static void delete(com.adventnet.ds.query.DeleteQuery deleteQuery) throws DataAccessException {
        P.delete(deleteQuery);
    }

    public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        return P.fillGeneratedValues(dataObject);
    }

    /** The primary key columns of the table's rows that match the criteria. */
    public static DataObject getPrimaryKeys(String tableName, Criteria criteria) throws DataAccessException {
        return P.get(PersistenceImpl.primaryKeyQuery(tableName, criteria));
    }

    public static List getDominantPersonalities(Row instance) throws DataAccessException {
        return P.getPersonalities(instance);
    }

    public static boolean isInstanceOf(Row instance, String personalityName) throws DataAccessException {
        return P.getPersonalities(instance).contains(personalityName);
    }

    public static boolean isInstanceOf(Row instance, List personalities) throws DataAccessException {
        List<?> own = P.getPersonalities(instance);
        for (Object p : personalities) {
            if (own.contains(p)) {
                return true;
            }
        }
        return false;
    }

    public static void addDataDictionary(DataDictionary dataDictionary) throws DataAccessException {
        PersistenceImpl.addDataDictionary(dataDictionary);
    }

    public static TransactionManager getTransactionManager() {
        return TXN;
    }

    /** Transactions of the data layer: one per thread, over RelationalAPI's thread connection. */
    private static final class ThreadTransactionManager implements TransactionManager {
        private final ThreadLocal<ThreadTransaction> current = new ThreadLocal<>();

        @Override
        public void begin() throws NotSupportedException, SystemException {
            if (current.get() != null) {
                throw new NotSupportedException("A transaction is already open on this thread");
            }
            try {
                RelationalAPI.getInstance().beginTransaction();
            } catch (SQLException e) {
                throw (SystemException) new SystemException(e.getMessage()).initCause(e);
            }
            current.set(new ThreadTransaction(this));
        }

        void end(boolean commit) throws SystemException {
            ThreadTransaction t = current.get();
            if (t == null) {
                throw new IllegalStateException("No transaction is open on this thread");
            }
            if (commit) {
                for (Synchronization s : t.synchronizations) {
                    s.beforeCompletion();
                }
            }
            current.remove();
            try {
                RelationalAPI.getInstance().endTransaction(commit);
                t.status = commit ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK;
            } catch (SQLException e) {
                t.status = Status.STATUS_UNKNOWN;
                throw (SystemException) new SystemException(e.getMessage()).initCause(e);
            } finally {
                for (Synchronization s : t.synchronizations) {
                    s.afterCompletion(t.status);
                }
            }
        }

        @Override
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
            ThreadTransaction t = current.get();
            if (t != null && t.status == Status.STATUS_MARKED_ROLLBACK) {
                end(false);
                throw new RollbackException("The transaction was marked for rollback");
            }
            end(true);
        }

        @Override
        public void rollback() throws SystemException {
            end(false);
        }

        @Override
        public int getStatus() {
            ThreadTransaction t = current.get();
            return t == null ? Status.STATUS_NO_TRANSACTION : t.status;
        }

        @Override
        public Transaction getTransaction() {
            return current.get();
        }

        @Override
        public void setRollbackOnly() {
            ThreadTransaction t = current.get();
            if (t == null) {
                throw new IllegalStateException("No transaction is open on this thread");
            }
            t.status = Status.STATUS_MARKED_ROLLBACK;
        }

        /** A transaction of this stand-in has no time limit, so the time asked for has nothing to lengthen. */
        @Override
        public void setTransactionTimeout(int seconds) {
        }

        /** Takes the thread's transaction, with its connection, off the thread; null when none is open. */
        @Override
        public Transaction suspend() {
            ThreadTransaction t = current.get();
            if (t == null) {
                return null;
            }
            current.remove();
            t.connection = RelationalAPI.getInstance().suspendTransaction();
            return t;
        }

        @Override
        public void resume(Transaction transaction) throws InvalidTransactionException, SystemException {
            if (!(transaction instanceof ThreadTransaction) || ((ThreadTransaction) transaction).connection == null) {
                throw new InvalidTransactionException("Not a suspended transaction of the data layer");
            }
            if (current.get() != null) {
                throw new IllegalStateException("A transaction is already open on this thread");
            }
            ThreadTransaction t = (ThreadTransaction) transaction;
            try {
                RelationalAPI.getInstance().resumeTransaction(t.connection);
            } catch (SQLException e) {
                throw (SystemException) new SystemException(e.getMessage()).initCause(e);
            }
            t.connection = null;
            current.set(t);
        }
    }

    private static final class ThreadTransaction implements Transaction {
        private final ThreadTransactionManager manager;
        final List<Synchronization> synchronizations = new ArrayList<>();
        int status = Status.STATUS_ACTIVE;
        java.sql.Connection connection;

        ThreadTransaction(ThreadTransactionManager manager) {
            this.manager = manager;
        }

        /**
         * Commits whatever transaction is open on the calling thread, which need not be this one.
         * With this one suspended and none open, it fails with IllegalStateException; if the
         * thread has opened another since, it commits that one. A JTA Transaction's commit
         * completes the transaction the object represents, on any thread.
         */
        @Override
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
            manager.commit();
        }

        /**
         * Rolls back the thread's open transaction in the same way, which need not be this one,
         * unlike JTA, where it ends the transaction this object represents.
         */
        @Override
        public void rollback() throws SystemException {
            manager.rollback();
        }

        @Override
        public void setRollbackOnly() {
            status = Status.STATUS_MARKED_ROLLBACK;
        }

        @Override
        public int getStatus() {
            return status;
        }

        /**
         * Enlists nothing and returns false, unlike a JTA Transaction, which joins the resource to
         * the transaction and returns true when it succeeds. A resource handed here takes no part
         * in commit or rollback, which act only on the thread's database connection.
         */
        @Override
        public boolean enlistResource(XAResource resource) {
            return false;
        }

        /**
         * Likewise delists nothing and returns false, where JTA ends the resource's part in the
         * transaction and returns true when it succeeds.
         */
        @Override
        public boolean delistResource(XAResource resource, int flag) {
            return false;
        }

        @Override
        public void registerSynchronization(Synchronization synchronization) throws RollbackException {
            if (status == Status.STATUS_MARKED_ROLLBACK) {
                throw new RollbackException("The transaction is marked for rollback");
            }
            if (status != Status.STATUS_ACTIVE) {
                throw new IllegalStateException("The transaction is no longer active");
            }
            synchronizations.add(synchronization);
        }
    }
}
