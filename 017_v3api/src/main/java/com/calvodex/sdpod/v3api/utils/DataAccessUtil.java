/*
 * Routes database work to one of three persistence services, each fetched from ApiInterfaceUtil
 * again on every call. Writes, deletes and schema changes go to the writable persistence. The get
 * and getForPersonality(ies) reads go to the read-only persistence, and the getFromCache reads go
 * to the cached one. A few calls skip these services and use the static DataAccess API instead.
 * Callers reach the class through getInstance; beyond that shared instance it holds no state.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.sql.SQLException;
import java.util.List;

public class DataAccessUtil {

	/**
	 * Shared instance, created lazily by getInstance.
	 */
	private static DataAccessUtil dataAccessUtil = null;

	/**
	 * The null check and assignment are not synchronized, so concurrent first calls may each
	 * construct an instance; instances hold no state of their own.
	 */
	public static DataAccessUtil getInstance(){
		if (dataAccessUtil == null) {
			dataAccessUtil = new DataAccessUtil();
		}
		return dataAccessUtil;
	}

	/**
	 * Looks up the writable persistence on each call rather than keeping it. A DataAccessException
	 * from the lookup is rethrown as is and any other exception is wrapped in one, so callers
	 * handle a single exception type.
	 */
	private Persistence getPersistence() throws DataAccessException{
		try{
			return ApiInterfaceUtil.getApiInterfaceImpl().getPersistence();
		}catch(com.adventnet.persistence.DataAccessException de){
			throw de;
		}catch(Exception de){
			throw new com.adventnet.persistence.DataAccessException(de);
		}
	}

	/**
	 * Same lookup and wrapping as getPersistence, but for the read-only persistence behind the
	 * get, getForPersonality(ies), getPersonalities and getCompleteData methods.
	 */
	private Persistence getReadOnlyPersistence() throws DataAccessException{
		try{
			return ApiInterfaceUtil.getApiInterfaceImpl().getReadOnlyPersistence();
		}catch(com.adventnet.persistence.DataAccessException de){
			throw de;
		}catch(Exception de){
			throw new com.adventnet.persistence.DataAccessException(de);
		}
	}

	/**
	 * Same pattern for the cached persistence used by getFromCache; its ReadOnlyPersistence type
	 * allows only reads through it.
	 */
	private ReadOnlyPersistence getCachedPersistence() throws DataAccessException{
		try{
			return ApiInterfaceUtil.getApiInterfaceImpl().getCachedPersistence();
		}catch(com.adventnet.persistence.DataAccessException de){
			throw de;
		}catch(Exception de){
			throw new com.adventnet.persistence.DataAccessException(de);
		}
	}

	/**
	 * Inserts through the writable persistence and returns the DataObject that the persistence's
	 * add gives back.
	 */
	public DataObject add(DataObject dataObject) throws DataAccessException{
		return this.getPersistence().add(dataObject);
	}

	/**
	 * Obtains a new DataObject from the writable persistence.
	 */
	public DataObject constructDataObject() throws DataAccessException{
		return this.getPersistence().constructDataObject();
	}

	/**
	 * The three delete overloads remove rows by a Criteria, a single Row or a DeleteQuery, all
	 * through the writable persistence.
	 */
	public void delete(Criteria condition) throws DataAccessException{
		this.getPersistence().delete(condition);
	}

	public void delete(Row row) throws DataAccessException{
		this.getPersistence().delete(row);
	}

	public void delete(DeleteQuery deleteQuery) throws DataAccessException{
		this.getPersistence().delete(deleteQuery);
	}

	/**
	 * Sets the range of the query and adds the sort columns after those it has.
	 */
	public static void setRangeWithSort(Query query, Range range, SortColumn... sortColumns){
		// This method is static and touches no persistence; it only changes the passed query, so
		// it has an effect only if it is called before the query is run.
		query.setRange(range);
		// With no sort columns the varargs array is empty, and only the range is set.
		for (SortColumn sortColumn : sortColumns) {
			query.addSortColumn(sortColumn);
		}
	}

	/**
	 * Each get overload passes its arguments unchanged to the read-only persistence. The overloads
	 * differ in taking one table name or a list of them, and in filtering by a Row, a list of rows
	 * or a Criteria.
	 */
	public DataObject get(String tableName,Row instance) throws DataAccessException{
		return this.getReadOnlyPersistence().get(tableName,instance);
	}

	public DataObject get(String tableName,List instances) throws DataAccessException{
		return this.getReadOnlyPersistence().get(tableName,instances);
	}

	public DataObject get(String tableName,Criteria condition) throws DataAccessException{
		return this.getReadOnlyPersistence().get(tableName,condition);
	}

	public DataObject get(List tableNames,Criteria condition) throws DataAccessException{
		return this.getReadOnlyPersistence().get(tableNames,condition);
	}

	public DataObject get(List tableNames,List instances) throws DataAccessException{
		return this.getReadOnlyPersistence().get(tableNames,instances);
	}

	public DataObject get(List tableNames,Row instance) throws DataAccessException{
		return this.getReadOnlyPersistence().get(tableNames,instance);
	}

	/**
	 * Passes the required and the optional table lists, with the criteria, through together.
	 */
	public DataObject get(List tableNames,List optionalTableNames,Criteria condition) throws DataAccessException{
		return this.getReadOnlyPersistence().get(tableNames,optionalTableNames,condition);
	}

	/**
	 * Runs the SelectQuery as given, including any range and sort columns already set on it.
	 */
	public DataObject get(SelectQuery condition) throws DataAccessException{
		return this.getReadOnlyPersistence().get(condition);
	}

	/**
	 * The getFromCache overloads mirror the get overloads one for one but read from the cached
	 * persistence instead of the read-only one.
	 */
	public DataObject getFromCache(String tableName,Row instance) throws DataAccessException{
		return this.getCachedPersistence().get(tableName,instance);
	}

	public DataObject getFromCache(String tableName,List instances) throws DataAccessException{
		return this.getCachedPersistence().get(tableName,instances);
	}

	public DataObject getFromCache(String tableName,Criteria condition) throws DataAccessException{
		return this.getCachedPersistence().get(tableName,condition);
	}

	public DataObject getFromCache(List tableNames,Criteria condition) throws DataAccessException{
		return this.getCachedPersistence().get(tableNames,condition);
	}

	public DataObject getFromCache(List tableNames,List instances) throws DataAccessException{
		return this.getCachedPersistence().get(tableNames,instances);
	}

	public DataObject getFromCache(List tableNames,Row instance) throws DataAccessException{
		return this.getCachedPersistence().get(tableNames,instance);
	}

	public DataObject getFromCache(List tableNames,List optionalTableNames,Criteria condition) throws DataAccessException{
		return this.getCachedPersistence().get(tableNames,optionalTableNames,condition);
	}

	public DataObject getFromCache(SelectQuery condition) throws DataAccessException{
		return this.getCachedPersistence().get(condition);
	}

	/**
	 * Personality reads also use the read-only persistence, and their arguments are passed on
	 * unchanged.
	 */
	public DataObject getForPersonalities(List personalities,Criteria condition) throws DataAccessException{
		return this.getReadOnlyPersistence().getForPersonalities(personalities,condition);
	}

	public DataObject getForPersonalities(List personalities,List instances) throws DataAccessException{
		return this.getReadOnlyPersistence().getForPersonalities(personalities,instances);
	}

	public DataObject getForPersonalities(List personalities,Row instance) throws DataAccessException{
		return this.getReadOnlyPersistence().getForPersonalities(personalities,instance);
	}

	/**
	 * The deepRetrievedPersonalities overloads add a second personality list alongside the first,
	 * filtered by a Row, a list of rows or a Criteria.
	 */
	public DataObject getForPersonalities(List personalities,List deepRetrievedPersonalities,Row instance) throws DataAccessException{
		return this.getReadOnlyPersistence().getForPersonalities(personalities,deepRetrievedPersonalities,instance);
	}

	public DataObject getForPersonalities(List personalities,List deepRetrievedPersonalities,List instances) throws DataAccessException{
		return this.getReadOnlyPersistence().getForPersonalities(personalities,deepRetrievedPersonalities,instances);
	}

	public DataObject getForPersonalities(List personalities,List deepRetrievedPersonalities,Criteria condition) throws DataAccessException{
		return this.getReadOnlyPersistence().getForPersonalities(personalities,deepRetrievedPersonalities,condition);
	}

	/**
	 * The single-personality variants take one personality name instead of a list.
	 */
	public DataObject getForPersonality(String personalyName,Criteria condition) throws DataAccessException{
		return this.getReadOnlyPersistence().getForPersonality(personalyName,condition);
	}

	public DataObject getForPersonality(String personalityName,List instances) throws DataAccessException{
		return this.getReadOnlyPersistence().getForPersonality(personalityName,instances);
	}

	public DataObject getForPersonality(String personalityName,Row instance) throws DataAccessException{
		return this.getReadOnlyPersistence().getForPersonality(personalityName,instance);
	}

	/**
	 * Returns the personality list for a row as the read-only persistence reports it.
	 */
	public List getPersonalities(Row instance) throws DataAccessException{
		return this.getReadOnlyPersistence().getPersonalities(instance);
	}

	/**
	 * Fetches the complete data for the given row through the read-only persistence.
	 */
	public DataObject getCompleteData(Row row) throws DataAccessException{
		return this.getReadOnlyPersistence().getCompleteData(row);
	}

	/**
	 * This method, the isInstanceOf and getDominantPersonalities methods and addDataDictionary
	 * call the static DataAccess API directly, bypassing the persistence services that
	 * ApiInterfaceUtil supplies.
	 */
	public DataObject getPrimaryKeys(String tableName,Criteria condition) throws DataAccessException{
		return DataAccess.getPrimaryKeys(tableName,condition);
	}

	public boolean isInstanceOf(Row instance,List personalities) throws DataAccessException{
		return DataAccess.isInstanceOf(instance,personalities);
	}

	/**
	 * Checks against a single personality name; the overload above takes a list.
	 */
	public boolean isInstanceOf(Row instance,String personalityName) throws DataAccessException{
		return DataAccess.isInstanceOf(instance,personalityName);
	}

	/**
	 * Updates go through the writable persistence. The UpdateQuery overload returns the number of
	 * rows changed.
	 */
	public DataObject update(DataObject dataObject) throws DataAccessException{
		return this.getPersistence().update(dataObject);
	}

	public int update(UpdateQuery updateQuery) throws DataAccessException{
		return this.getPersistence().update(updateQuery);
	}

	public List getDominantPersonalities(Row instance) throws DataAccessException{
		return DataAccess.getDominantPersonalities(instance);
	}

	/**
	 * Asks the writable persistence to fill generated values into the data object and returns its
	 * result.
	 */
	public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException{
		return this.getPersistence().fillGeneratedValues(dataObject);
	}

	/**
	 * The schema methods from here on also go through the writable persistence and may throw
	 * SQLException as well as DataAccessException.
	 */
	public void dropTables(String moduleName) throws DataAccessException,SQLException{
		this.getPersistence().dropTables(moduleName);
	}

	public void createTables(String moduleName) throws DataAccessException,SQLException{
		this.getPersistence().createTables(moduleName);
	}

	/**
	 * Creates every table in the list in one call, where the overload above creates the tables of
	 * a module.
	 */
	public void createTables(List tables) throws DataAccessException,SQLException{
		this.getPersistence().createTables(tables);
	}

	public void createTable(String moduleName,TableDefinition tableDefinition) throws DataAccessException,SQLException{
		this.getPersistence().createTable(moduleName,tableDefinition);
	}

	/**
	 * Applies an AlterTableQuery through the writable persistence.
	 */
	public void alterTable(AlterTableQuery alterTableQuery) throws DataAccessException,SQLException{
		this.getPersistence().alterTable(alterTableQuery);
	}

	public void dropTable(String tableName) throws DataAccessException,SQLException{
		this.getPersistence().dropTable(tableName);
	}

	public void addDataDictionary(DataDictionary dataDictionary) throws DataAccessException{
		DataAccess.addDataDictionary(dataDictionary);
	}
}
