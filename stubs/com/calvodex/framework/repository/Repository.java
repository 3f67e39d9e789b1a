/*
 * Stand-in for the maker's repository framework (com.calvodex.framework.repository.Repository): the base
 * of a module's repository, its reads and writes through the data layer in the thread's transaction.
 * The framework tells a module's listeners of an add, update or delete; the *WithoutNotify forms skip
 * that. This stand-in has no such listeners, so both forms write alike.
 */
package com.calvodex.framework.repository;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

public class Repository {

    public DataObject createNewEmptyDataObject() throws Exception {
        return PersistenceImpl.getInstance().constructDataObject();
    }

    public DataObject getDataObject(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public DataObject getDataObject(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    public DataObject addWithoutNotify(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws Exception {
        return DataAccess.update(query);
    }

    public int updateWithoutNotify(UpdateQuery query) throws Exception {
        return DataAccess.update(query);
    }

    public void delete(Criteria criteria) throws Exception {
        DataAccess.delete(criteria);
    }

    public void deleteWithoutNotify(Criteria criteria) throws Exception {
        DataAccess.delete(criteria);
    }

    /** The data object with the values that the database generates (ids) filled in before it is added. */
    public DataObject preGenerateDO(DataObject dataObject) throws Exception {
        return DataAccess.fillGeneratedValues(dataObject);
    }

    /** The id of the server's own user, who performs what no signed-in user does. */
    public Long getSystemUserID() throws Exception {
        return ServiceDeskUtil.getInstance().getSystemUser();
    }

    public void beginTransaction() throws Exception {
        DataAccess.getTransactionManager().begin();
    }

    public void commitTransaction() throws Exception {
        DataAccess.getTransactionManager().commit();
    }

    /** Rolls back the thread's transaction, if one is open. */
    public void rollbackTransaction() throws Exception {
        TransactionManager manager = DataAccess.getTransactionManager();
        if (manager.getStatus() != Status.STATUS_NO_TRANSACTION) {
            manager.rollback();
        }
    }
}
