package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Stateless static helpers that wrap query, criteria and join construction.
 */
public class QueryUtil {
    /**
     * Util to create the criteria object
     * @param tablename table name of the entity
     * @param columname column name
     * @param value value of the criterion
     * @return Criteria object
     */
    public static Criteria getCriteria(String tablename, String columname, Object value)
{
// Delegates with comparator type 0. Callers needing another comparator use the int overload.
return getCriteria(tablename,columname,value,0);
}
public static Criteria getCriteria(String tablename,String columname,Object value,int type)
{
Criteria c = null;
c = new Criteria(Column.getColumn(tablename,columname),value,type);
return c;
}
public static Criteria getCriteria(String tablename,String columname,Object value,boolean casesensitive)
{
Criteria c = null;
// The comparator type is fixed at 0 here. Case sensitivity can only be chosen for that comparator
// through this overload.
c = new Criteria(new Column(tablename,columname),value,0,casesensitive);
return c;
}

/**
 * Util to create a Join
 * @param table1 table name to be joined
 * @param table2 table name to be joined
 * @param c join criteria
 * @param typeOfJoin type of join
 */
public static Join getJoin(String table1,String table2,Criteria c,int typeOfJoin)
{
Join j = null;
j = new Join(Table.getTable(table1),Table.getTable(table2),c,typeOfJoin);
return j;
}

public static Join getJoin(String table1,String table2,String tab1Column,String tab2Column,int typeOfJoin)
{
Join j = null;
// Joins on exactly one column per side. Each one-element array pairs tab1Column with tab2Column.
j = new Join(Table.getTable(table1),Table.getTable(table2),new String[] {tab1Column},new String[] {tab2Column},typeOfJoin);
return j;
}

    /**
     * Util to create the select query object
     * @param tableName table name to select the column
     * @param columnNames column names
     * @return SelectQuery object
     */
    public static SelectQuery getSelectColumnSelectQuery(String tableName, String... columnNames) {
        SelectQuery selectquery = new SelectQueryImpl(new Table(tableName));
        // With no column names passed, the query has its table but no select columns.
        for (String column : columnNames) {
            selectquery.addSelectColumn(new Column(tableName, column));
        }
        return selectquery;
    }

     /**
     * Util to create the select query object
     * @param tableName table name to select the column
     * @param columnName column name
     * @return SelectQuery object
     */
    public static SelectQuery getSelectColumnSelectQuery(String tableName, String columnName) {
        // For exactly one column Java picks this overload over the varargs one. The result is the
        // same query.
        SelectQuery selectquery = new SelectQueryImpl(new Table(tableName));
        selectquery.addSelectColumn(new Column(tableName, columnName)); 
        return selectquery;
    }
    
    
}
