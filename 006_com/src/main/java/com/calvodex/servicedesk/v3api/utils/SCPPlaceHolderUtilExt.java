/*
 * Supplies placeholder values for API fields through a lazily built singleton. For sales-rep
 * users, getUserAccount returns a JSON array of the account ids mapped to the logged-in user, or
 * null when there are none. For other users it returns the parent's result. getVendorId reads the
 * first VendorDefinition row once and keeps its VENDORID in a static field shared by all callers.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class SCPPlaceHolderUtilExt extends MSPPlaceHolderUtilExt{
	
	private static Logger logger=Logger.getLogger(SCPPlaceHolderUtilExt.class.getName());
	/**
	 * A value of -1 means the id is not loaded yet; it stays -1 if the lookup throws, so the next
	 * call queries again.
	 */
	private static long vendorid = -1L;
	
	/**
	 * The holder class is initialised on the first getInstance call; if the constructor throws,
	 * the error is logged and instance stays null.
	 */
	private static class ObjectHolder{
        public static SCPPlaceHolderUtilExt instance=null;
        static{
            try{
            	instance=new SCPPlaceHolderUtilExt();
            } catch (Exception e) {
            	logger.log(Level.SEVERE,"Unable to instantiate class for SCPPlaceHolderUtilExt:",e);
			}
        }
    }
	
	public static SCPPlaceHolderUtilExt getInstance() {
        return ObjectHolder.instance;
    }

	@Override
	public Object getUserAccount(Field field) {
		JSONArray returnArr = new JSONArray();
		try {
			if (ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
				Long userId = SDPAPIUtil.getLoggedInUser();
				Set<Long> salesRepAccounts = AccountUtil.getInstance().getSalesRepAccounts(userId).keySet();
				for(Long accId: salesRepAccounts) {
					returnArr.put(accId);
				}
				// An empty account set becomes null, so callers see "no accounts" as an absent
				// value rather than an empty array.
				returnArr = returnArr.isEmpty() ? null : returnArr;
			} else {
				returnArr = (JSONArray) super.getUserAccount(field);
			}
		} catch (Exception e) {
			logger.severe("Error while fetching requester getUserAccount user_account");
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
		return returnArr;
	}
	
	public Object getVendorId(){
		try{
			// Lazily load and cache the default vendor id
			if(vendorid==-1L){
				SelectQuery sql=new SelectQueryImpl(Table.getTable("VendorDefinition"));
				sql.addSelectColumn(Column.getColumn("VendorDefinition", "*"));
				DataObject defaultVendorDO=DataAccessUtil.getInstance().get(sql);
				// Whichever row the query returns first is treated as the default vendor, because
				// the query has no filter or ordering.
				Row defaultVendorRow=defaultVendorDO.getFirstRow("VendorDefinition");
				vendorid = (Long) defaultVendorRow.get("VENDORID");
			}
		}catch(Exception e){
			logger.severe("Error while fetching default vendor id");
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
		return vendorid;
	}
}
