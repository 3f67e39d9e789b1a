/*
 * Records CI history for network-info rows and keeps the parent resource's comma-joined IP and MAC
 * address columns in step after each change. afterDBEvent first resolves both a CI id and a
 * resource id from the navigation parent through CMDBUtil. Delete history is gathered across a
 * bulk request in the request's "historyDO" transient value and written at the last entity id,
 * while add history is written at once. Then, for top-level requests only, the Resources row whose
 * RESOURCEID is the navigation parent id is edited. An add appends the new address, an update
 * swaps the old one for the new, and a delete removes the old one.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NWEntityListener implements EntityListener {

	private static Logger logger = Logger.getLogger(NWEntityListener.class.getName());
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception 
	{
		
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		if(event.request.operation != null && event.request.operation == EntityOperation.DELETE) {
			Long resId = null;
			Long ciId = null;
			NavigationInfo nav = event.request.navigationInfo;
			// A parent in the "cmdb" group gives a CI id, so the resource id is looked up from it;
			// any other parent is taken as the resource id and the CI id is looked up instead.
			if(nav != null && "cmdb".equals(nav.getParentEntity().getGroup())) {
				ciId = nav.getParentId();
				resId = CMDBUtil.getInstance().getResourceID(ciId);
			} else {
				resId = nav.getParentId();
				ciId = CMDBUtil.getInstance().getCIIDForResourceId(resId);
			}
			InputData inp = event.request.inputData;
			Long entityIds[] = inp.getEntityIDs();
			JSONObject dObj = null;
			// The deleted record's values come from the old read-only bean, which is what the
			// history entry describes.
			dObj = event.old_ro_beanobj;
			Long operationTime = new Long(System.currentTimeMillis());
			
			// Holds the history gathered by earlier entities of the same bulk request;
			// populateCiHistory returns the data object that carries on.
			DataObject existingHistoryDO = (DataObject)event.request.getTransientValue("historyDO");
			existingHistoryDO=AssetApiUtil.populateCiHistory(ciId, operationTime, dObj,"NetworkInfo",existingHistoryDO,"Delete");
			
			if(!event.request.isBulkOperation())
	    	{
				ResourcesUtil.getInstance().add(existingHistoryDO);
			} else {
				// In a bulk delete the history is collected and saved once the last entity is processed
				if((inp.getCurrentEntityID() != null && inp.getCurrentEntityID().equals(entityIds[entityIds.length-1]))) {
					ResourcesUtil.getInstance().add(existingHistoryDO);
				} else {
					// Not the last entity yet, so the history is handed on to the next entity's
					// call through the request.
					event.request.setTransientValue("historyDO", existingHistoryDO);
				}
			}
		} else if(event.request.operation == EntityOperation.ADD){
			Long resId = null;
			Long ciId = null;
			NavigationInfo nav = event.request.navigationInfo;
			if(nav != null && "cmdb".equals(nav.getParentEntity().getGroup())) {
				ciId = nav.getParentId();
				resId = CMDBUtil.getInstance().getResourceID(ciId);
			} else {
				resId = nav.getParentId();
				ciId = CMDBUtil.getInstance().getCIIDForResourceId(resId);
			}
			InputData inp = event.request.inputData;
			Long entityIds[] = inp.getEntityIDs();
			JSONObject dObj=null;	
			dObj = event.new_beanobj;
			String entity = event.request.entity.toString();
			Long operationTime = new Long(System.currentTimeMillis());
			
			// Adds start from a new data object each time and never use the transient value, so
			// each insert's history is saved on its own.
			DataObject existingHistoryDO = ResourcesUtil.getInstance().constructDataObject();
			existingHistoryDO=AssetApiUtil.populateCiHistory(ciId, operationTime, dObj,"NetworkInfo",existingHistoryDO,"Insert");
			
			ResourcesUtil.getInstance().add(existingHistoryDO);
		}
		
		// Sub-requests skip the address sync, so only top-level requests touch the Resources
		// columns.
		if(!event.request.isSubRequest())
		{
			Long parentId = event.request.navigationInfo.getParentId();
			DataObject dob = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), parentId, 0));
			Row resourceRow = dob.getFirstRow("Resources");
			String ip_address = (String)resourceRow.get("IPADDRESSES");
			String mac_address = (String)resourceRow.get("MACADDRESSES");
			if(event.request.operation.equals(EntityOperation.ADD)) {
				// A null or empty column gets the new value alone, so no leading comma is written;
				// otherwise the value is appended, e.g. "a,b" plus "c" gives "a,b,c".
				if(ip_address != null && !ip_address.isEmpty()){
					ArrayList<String> ips = new ArrayList<>(Arrays.asList(ip_address.split(",")));
					ips.add(event.new_beanobj.optString("ip_address"));
					ips.toString();
					resourceRow.set("IPADDRESSES", String.join(",",ips));
				}
				else {
					resourceRow.set("IPADDRESSES", event.new_beanobj.optString("ip_address"));
				}
				if(mac_address != null && !mac_address.isEmpty()){
					ArrayList<String> mac_addr = new ArrayList<>(Arrays.asList(mac_address.split(",")));
					mac_addr.add(event.new_beanobj.optString("mac_address"));
					mac_addr.toString();
					resourceRow.set("MACADDRESSES", String.join(",",mac_addr));
				}
				else {
					resourceRow.set("MACADDRESSES", event.new_beanobj.optString("mac_address"));
				}
				dob.updateRow(resourceRow);
				ResourcesUtil.getInstance().update(dob);
			} else if(event.request.operation.equals(EntityOperation.UPDATE)) {
					// Each column gets the old value swapped for the new one through
					// getNetworkAddressAsList.
					ArrayList<String> ips = getNetworkAddressAsList(ip_address,"ip_address",event);
					ips.toString();
					resourceRow.set("IPADDRESSES", String.join(",",ips));
					ArrayList<String> mac_addr = getNetworkAddressAsList(mac_address,"mac_address",event);
					mac_addr.toString();
					resourceRow.set("MACADDRESSES", String.join(",",mac_addr));
					
					dob.updateRow(resourceRow);
					ResourcesUtil.getInstance().update(dob);
			} else if(event.request.operation.equals(EntityOperation.DELETE)) {
					// Removes only the first entry equal to the old value, e.g. "a,b,a" minus "a"
					// gives "b,a"; entries are split on "," with no trimming, so they must match
					// exactly.
					ArrayList<String> ips = new ArrayList<>(Arrays.asList(ip_address.split(",")));
	 				String ip = event.old_ro_beanobj.optString("ip_address");
					ips.remove(ips.indexOf(ip));
					ips.toString();
					resourceRow.set("IPADDRESSES", String.join(",",ips));
					ArrayList<String> mac_addr = new ArrayList<>(Arrays.asList(mac_address.split(",")));
					String mac = event.old_ro_beanobj.optString("mac_address");
					mac_addr.remove(mac_addr.indexOf(mac));
					mac_addr.toString();
					resourceRow.set("MACADDRESSES", String.join(",",mac_addr));
					dob.updateRow(resourceRow);
					ResourcesUtil.getInstance().update(dob);
				}

		}

	}

	/**
	 * Splits the stored list on ",", removes the first entry equal to the old bean's value for key
	 * and appends the new bean's value, so the new entry moves to the end: "a,b,c" with b replaced
	 * by d gives a, c, d.
	 */
	private ArrayList<String> getNetworkAddressAsList(String address,String key, EntityEvent event) {
		ArrayList<String> ips = new ArrayList<>(Arrays.asList(address.split(",")));
		String old_addr = event.old_ro_beanobj.optString(key);
		String new_addr = event.new_beanobj.optString(key);
		ips.remove(ips.indexOf(old_addr));
		ips.add(new_addr);
		return ips;
	}

	/**
	 * Returns false, so a failed delete gives no notification from this listener.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
