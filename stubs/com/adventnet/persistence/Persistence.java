/*
 * Stand-in for the maker's data platform (persistence): the reads and writes of the data layer.
 * PersistenceImpl is the implementation; BeanUtil hands it out under the names the code looks up.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.SQLException;
import java.util.List;

public interface Persistence extends ReadOnlyPersistence {
    DataObject constructDataObject() throws DataAccessException;

    /** Writes the new rows of the DataObject; generated keys come back into the rows. */
    DataObject add(DataObject dataObject) throws DataAccessException;

    /** Writes the rows added, updated and deleted in the DataObject since it was read. */
    DataObject update(DataObject dataObject) throws DataAccessException;

    /** Returns the number of rows changed. */
    int update(UpdateQuery updateQuery) throws DataAccessException;

    void delete(Criteria criteria) throws DataAccessException;

    void delete(Row row) throws DataAccessException;

    void delete(DeleteQuery deleteQuery) throws DataAccessException;

    DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException;

    DataObject getCompleteData(Row row) throws DataAccessException;

    DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException;

    DataObject getForPersonality(String personalityName, List instances) throws DataAccessException;

    DataObject getForPersonality(String personalityName, Row instance) throws DataAccessException;

    DataObject getForPersonalities(List personalities, Criteria criteria) throws DataAccessException;

    DataObject getForPersonalities(List personalities, List instances) throws DataAccessException;

    DataObject getForPersonalities(List personalities, Row instance) throws DataAccessException;

    DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Row instance) throws DataAccessException;

    DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, List instances) throws DataAccessException;

    DataObject getForPersonalities(List personalities, List deepRetrievedPersonalities, Criteria criteria) throws DataAccessException;

    List getPersonalities(Row instance) throws DataAccessException;

    void createTables(String moduleName) throws DataAccessException, SQLException;

    void createTables(List tableDefinitions) throws DataAccessException, SQLException;

    void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException, SQLException;

    void dropTables(String moduleName) throws DataAccessException, SQLException;

    void dropTable(String tableName) throws DataAccessException, SQLException;

    void alterTable(AlterTableQuery alterTableQuery) throws DataAccessException, SQLException;
}
