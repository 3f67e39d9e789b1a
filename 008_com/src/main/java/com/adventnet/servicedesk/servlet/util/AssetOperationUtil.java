/*
 * Looks up assets in the Resources table by RESOURCENAME. getAssetId and isAssetExist each load
 * the whole name-to-RESOURCEID list into a Hashtable on every call and then do one lookup in it.
 * getAssetType instead queries just the given name, joining through ComponentDefinition to
 * ComponentType to read the type name. Errors in the two map lookups are logged and give null or
 * false, while getAssetType's query failures propagate to the caller.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Hashtable;
import java.util.Iterator;

public class AssetOperationUtil {
	
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(AssetOperationUtil.class.getName());
	private static AssetOperationUtil assetOperationUtil = null;
    private AssetOperationUtil(){}
	/**
	 * Lazily builds the shared instance under the class lock.
	 */
	public static synchronized AssetOperationUtil getInstance() throws Exception {
    	if(assetOperationUtil==null){
    		assetOperationUtil = new AssetOperationUtil();
    	}
        return assetOperationUtil;
    }	
	
	
	/**
	 * @param String:assetName
	 * @return Long : assetId
	 */
	public Long getAssetId(String assetName) {
		
		Long id = null;
		Hashtable allAssets = new Hashtable();
		
		try {
			// Assumes the map values are Long; a name that is absent gives null, and a null
			// assetName makes Hashtable.get throw NullPointerException, which the catch turns into
			// a null result.
			allAssets=DBUtilities.getInstance().getKeyValueListAsHashtable("Resources",null,"RESOURCENAME","RESOURCEID");
			id = (Long) allAssets.get(assetName);
		
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE,
	                   "Exception while getting the Entire Asset List : "+e);
			e.printStackTrace();
		
		}
		
		// Writes the lookup result, including null, to standard output.
		System.out.println("ASSET ID RETURNED FOR   "+assetName+"   is.........   " +id);
		return id;
	}
	
	
	/**
	 * @param String:assetName
	 * @return String : assetType
	 */
	public String getAssetType(String assetName) throws Exception{


	String assetType = null;
	// The query and DataAccessUtil.get run outside the try, so their exceptions reach the caller
	// through the throws clause.
	SelectQuery sqi = new SelectQueryImpl (Table.getTable("Resources"));
	sqi.addSelectColumn(new Column("Resources", "RESOURCEID"));
	sqi.addSelectColumn(new Column("Resources", "COMPONENTID"));
	sqi.setCriteria (new Criteria (Column.getColumn ("Resources", "RESOURCENAME"), assetName, 0));

	// Resources is joined to ComponentDefinition on COMPONENTID and on to ComponentType on
	// COMPONENTTYPEID, so the type name is read from the ComponentType rows.
	Join join = new Join("Resources","ComponentDefinition", new String[] { "COMPONENTID"}, new String[] { "COMPONENTID"}, 2);
	Join join1= new Join("ComponentDefinition","ComponentType", new String[] { "COMPONENTTYPEID"}, new String[] { "COMPONENTTYPEID"},2);
	
	sqi.addJoin(join);
	sqi.addJoin(join1);
	
	sqi.addSelectColumn(new Column("ComponentDefinition","COMPONENTID"));
	sqi.addSelectColumn(new Column("ComponentDefinition","COMPONENTTYPEID"));		
	sqi.addSelectColumn(new Column("ComponentType","COMPONENTTYPEID"));		
	sqi.addSelectColumn(new Column("ComponentType","COMPONENTTYPENAME"));	
	
	 DataObject dobj = DataAccessUtil.getInstance().get(sqi);  

	System.out.println("DATA OBJECT in getAssetType is    "+dobj);	
	try {

		Iterator i = dobj.getRows("ComponentType");
		// If several ComponentType rows come back, the last one iterated wins; none leaves
		// assetType null.
		while(i.hasNext()){
			Row row = (Row)i.next();
			assetType = (String)row.get("COMPONENTTYPENAME");
		}
	} catch (Exception e) {
		logger.log(java.util.logging.Level.SEVERE,
			   "Exception occured : " + e);
		e.printStackTrace();
	}

	System.out.println("Asset NAME given is    "+assetName+"   and  assetType returned is  " +assetType);
	return assetType;
	}
	
	/**
	 * @param String:assetName
	 * @return boolean : isAssetExist
	 */
	public boolean isAssetExist(String assetName) {
		
		boolean assetExist = false; 
		Hashtable allAssets = new Hashtable();
		
		try {
			// Same full-table load as getAssetId; a null assetName makes containsKey throw
			// NullPointerException, caught below so the result stays false.
			allAssets=DBUtilities.getInstance().getKeyValueListAsHashtable("Resources",null,"RESOURCENAME","RESOURCEID");
			if( allAssets.containsKey(assetName))
			{
				assetExist = true;
			}
		
		} catch (Exception e) {
			logger.log(java.util.logging.Level.SEVERE,
				   "Exception while checking is asset exixt : "+e);
			e.printStackTrace();
		
		}
		
		return assetExist;
	}
	

}
