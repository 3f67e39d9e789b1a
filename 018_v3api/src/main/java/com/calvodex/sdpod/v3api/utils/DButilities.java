/*
 * Runs framework select queries and copies the results into plain Java values: one number, a list
 * of rows, or rows keyed by a primary-key column. Each query method gets its connection from
 * getConnection, which picks a read-only connection for client list reads. Each closes the data
 * set and connection in a finally block through safeClose. The shared instance comes from the
 * configured API interface implementation.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DButilities 
{
	private static DButilities dbUtilities = null;
	private static final Logger LOGGER = Logger.getLogger(DButilities.class.getName());
	
	public static DButilities getInstance() 
	{
		// Fetched on first use and cached in the static field for later calls.
		if(dbUtilities == null)
		{
			dbUtilities = ApiInterfaceUtil.getApiInterfaceImpl().getDBUtilitiesInstance();
		}	
		return dbUtilities;
	}
	
	private boolean isReadOperationFromClient(APIRequest apiRequest)
	{
		// Read-only applies only when a request exists, may begin a transaction, came from a
		// client, is a GET and has no entity id.
		return apiRequest != null && apiRequest.canBeginTxn() && apiRequest.requestPolicy.fromClient && EntityOperation.GET.equals(apiRequest.operation) && apiRequest.entityId == null;
	}
	
	private Connection getConnection() throws SQLException
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(isReadOperationFromClient(apiRequest))
		{
			return ApiInterfaceUtil.getApiInterfaceImpl().getROConnection();
		}
		else
		{
			return ApiInterfaceUtil.getApiInterfaceImpl().getConnection();
		}
	}
	
	private DataSet executeQuery(SelectQuery selQuery, Connection connection) throws SQLException, QueryConstructionException
	{
		return RelationalAPI.getInstance().executeQuery(selQuery, connection);		
	}
	
	public String getSelectQueryAsString(Query selQuery) 
	{
		// Returns an empty string when the query cannot be turned into SQL, after logging a
		// warning.
		String sqlString = "";
		try 
		{
			sqlString = RelationalAPI.getInstance().getSelectSQL(selQuery);
		} 
		catch (QueryConstructionException e) 
		{
			LOGGER.log(Level.WARNING,e,()->String.format("QueryConstruction as string failed %s", e.getMessage()));
		}		
		
		return sqlString;
	}
	
	public static void safeClose(DataSet ds, ResultSet rs, Statement stmt, Connection conn) 
	{
		if(ds != null) 
		{
			try { ds.close(); } catch(Exception e) { }
		}
		
		if(rs != null) 
		{
			try { rs.close(); } catch(Exception e) { }
		}
		
		if(stmt != null)
		{
			try { stmt.close(); } catch(Exception e) { }
		}
		if(conn != null)
		{
			try { conn.close(); } catch(Exception e) { }
		}
	}

	public long executeAndGetCountFromDB(SelectQuery sqImpl, int col) throws Exception 
	{
		Connection c = null;
		DataSet ds = null;
		long value = 0;
		try
		{
			c = getConnection();		
			ds = executeQuery(sqImpl, c);
			if(ds.next() && ds.getValue(col) != null){
				value = Long.parseLong((ds.getValue(col))+"");
			}				
		}
		finally
		{
			safeClose(ds, null, null, c);
		}
		
		
		return value;
	}

	public List<Object[]> executeAndGetValueFromDB(SelectQuery sqImpl, boolean withHeader) throws Exception 
	{
		ArrayList<Object[]> toRet = new ArrayList<>();
		Connection c = null;
		DataSet ds = null;
		try
		{
			c = getConnection();		
			ds = executeQuery(sqImpl, c);
			int colCount = ds.getColumnCount();
			
			// With withHeader, the first element holds the column names; each later element is one
			// data row, in result order.
			if(withHeader) {
				Object[] row = new Object[colCount];
				for (int i = 0; i < colCount; i++) {
					row[i] = ds.getColumnName(i+1);
				}
				toRet.add(row);
			}
			while(ds.next()){
				Object[] row = new Object[colCount];
				for (int i = 0; i < ds.getColumnCount(); i++) {
					row[i] = ds.getValue(i+1);
				}
				toRet.add(row);
			}				
		}
		finally
		{
			safeClose(ds, null, null, c);
		}
		return toRet;
	}
	
	public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery sqImpl, String pkColumnName) throws Exception
	{
		Connection c = null;
		DataSet ds = null;
		Map<Long, Object[]> returnMap = new LinkedHashMap<>();
		try
		{
			int pkColumnIndex = -1;
			c = getConnection();		
			ds = executeQuery(sqImpl, c);
			int colCount = ds.getColumnCount();
			
			Object[] row = new Object[colCount];
			for (int i = 0; i < colCount; i++) {
				String colName = ds.getColumnName(i+1);
				row[i] = colName;
				if(pkColumnName.equals(colName)){
				    pkColumnIndex = i;
                                }
			}
			returnMap.put(0L, row);
			while(ds.next()){
				  row = new Object[colCount];
				  for (int i = 0; i < ds.getColumnCount(); i++) {
					    row[i] = ds.getValue(i+1);
				  }
				  Long pkVal = (Long) row[pkColumnIndex];
				  returnMap.put(pkVal, row);
			}				
		}finally{
			safeClose(ds, null, null, c);
		}
		return returnMap;
	}
}
