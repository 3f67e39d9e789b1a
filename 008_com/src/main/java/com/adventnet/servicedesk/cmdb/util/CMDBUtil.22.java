package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds CI history views in the API JSON shape and merges them with user and department history.
 */
public class CMDBUtil {
	
	private static Logger logger;
	
	/**
	 * Merges two newest-first lists into one newest-first list. Entries with equal times are
	 * combined into a single entry. The CI side is read for the CI of this user, with 0 as its
	 * time argument.
	 */
	public JSONArray getUDAndCIHistory(Long operationTime, Long id, Boolean isUser) throws Exception{
		
		JSONArray toReturn = new JSONArray();
		
		JSONArray udArray = getUserDeptHistory(operationTime, id, isUser);
		
		JSONObject jObj = getCompletedCIHistory(0L, getCIIDForUser(id), true);
		JSONArray ciArray = new JSONArray();
		
		if (jObj.has("CIData")){
			ciArray = jObj.getJSONArray("CIData");
		}
		
		int udLen = udArray.length();
		int ciLen = ciArray.length();
		
		int udIndex = 0;
		int ciIndex = 0;
		
		if (udLen > 0 && ciLen > 0){
		
			// A later time goes first, so user entry 900 is emitted before CI entry 800.
			while (true){
				
				JSONObject udObj = udArray.getJSONObject(udIndex);
			
				JSONObject ciObj = ciArray.getJSONObject(ciIndex);
				
				Long udTime = udObj.getJSONObject("time").getLong("value");
				Long ciTime = ciObj.getLong("time");
				
				if (udTime > ciTime){
					
					toReturn.put(udObj);
					
					if (udIndex < (udLen - 1)){
						udIndex++;
					}
					else {
						// The index is advanced before breaking so the tail loops below do not
						// emit this entry a second time.
						udIndex++;
						break;
					}
					
				}
				else if (udTime.equals(ciTime)){
					
					ciObj = convertTOAPIFormat(ciObj);
					
					if (udObj.has("diff")&&!udObj.isNull("diff")){
						
						JSONArray diff = udObj.getJSONArray("diff");
						JSONArray ciDiff = ciObj.getJSONArray("diff");
						
						// For role operations the CI diff is kept as its own entry, placed just
						// before the user entry, instead of being appended to it.
						if (udObj.has("operation_name")&&!udObj.isNull("operation_name")&&udObj.getString("operation_name").contains("Role")) {
							
							toReturn.put(ciObj);
						}
						
						else {
						
							for (int index = 0; index < ciDiff.length(); index++){
								diff.put(ciDiff.get(index));
							}
							
							udObj.put("diff", diff);
						}
					}
					else {
						// If the user entry has no diff, it takes the CI diff as its own.
						udObj.put("diff", ciObj.getJSONArray("diff"));
					}
					
					toReturn.put(udObj);
					
					udIndex++;
					ciIndex++;
					
					// Once either list is used up, the tail loops append what is left of the
					// other.
					if (udIndex >= udLen || ciIndex >= ciLen){
						break;
					}
					
				}
				else {
					toReturn.put(convertTOAPIFormat(ciObj));
					
					if (ciIndex < (ciLen - 1)){
						ciIndex++;
					}
					else {
						ciIndex++;
						break;
					}
				}
			}
		}
		
		for (int i = udIndex; i < udLen; i++){
			toReturn.put(udArray.get(i));
		}
		
		for (int i = ciIndex; i < ciLen; i++){
			toReturn.put(convertTOAPIFormat(ciArray.getJSONObject(i)));
		}
		
		return toReturn; 
	}
	
	public JSONArray getCIHistoryInAPIFormat(Long operationTime, Long id) throws Exception{
		
		JSONArray toReturn = new JSONArray();
		
		JSONObject jObj = getCompletedCIHistory(operationTime, id);
		
		if (jObj.has("CIData")){
			JSONArray ciArray = jObj.getJSONArray("CIData");
			
			for (int i = 0; i < ciArray.length(); i++){
				toReturn.put(convertTOAPIFormat(ciArray.getJSONObject(i)));
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Every CI entry is reported as "UPDATED". The client time is built in the zone of the current
	 * user, not the zone of the entry's author.
	 */
	public JSONObject convertTOAPIFormat(JSONObject jObj) throws Exception{
		
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		JSONObject toReturn = new JSONObject();
		
		toReturn.put("id", jObj.get("id"));
		JSONObject time = new JSONObject();
		time.put("display_value", jObj.get("operationTime"));
		time.put("value", jObj.get("time"));
		toReturn.put("time", time);
		jObj.getString("operation");
		toReturn.put( "operation", "UPDATED" );
		toReturn.put("operation_name", getI18NOperatioName("Updated", userID));
		JSONObject client_time_Obj = getClientTimeObj(userID, Long.valueOf(jObj.getLong("time")));
		toReturn.put("client_time", client_time_Obj);
		toReturn.put("className", "sdp-glyph sdp-glyph-edit2");
		
		toReturn.put("diff", jObj.get("diff"));
		
		JSONObject updatedBy = new JSONObject();
		updatedBy.put("id", jObj.get("userid"));
		updatedBy.put("name", jObj.get("userName"));
		toReturn.put("by", updatedBy);
		toReturn.put("editMode", jObj.get("editMode"));
		
		return toReturn;
	}
	
	/**
	 * Returns null for any operation not listed here.
	 */
	private String getI18NOperatioName (String operation, final Long userID) throws Exception{
		
		SDResourceBundle bnd = new SDResourceBundle(userID);
		String toReturn = null;
		if("Updated".equals(operation)){
			toReturn =  bnd.getString("sdp.requests.history.updated");
		}
		else if("Added".equals(operation)){
			toReturn = bnd.getString("sdp.requests.history.created");
		}
		else if("Deleted".equals(operation)){
			toReturn = bnd.getString("sdp.itil.propview.deleted");
		}
		else if("Site associated".equals(operation)){
			toReturn = bnd.getString("sdp.user.history.site.associated");
		}
		else if("Site dissociated".equals(operation)){
			toReturn = bnd.getString("sdp.user.history.site.dissociated");
		}
		else if("Role associated".equals(operation)){
			toReturn = bnd.getString("sdp.user.history.role.associated");
		}
		else if("Role dissociated".equals(operation)){
			toReturn = bnd.getString("sdp.user.history.role.dissociated");
		}
		else if("Support Group associated".equals(operation)){
			toReturn = bnd.getString("sdp.user.history.support.group.associated");
		}
		else if("Support Group dissociated".equals(operation)){
			toReturn = bnd.getString("sdp.user.history.support.group.dissociated");
		}
		return toReturn;
	}
	
	private JSONObject getClientTimeObj(Long userID, Long time) throws Exception{
		
		ServiceDeskUtil.getInstance();
		String dateFormat = ServiceDeskUtil.getDateFormatForUser(userID);
		final String date = getClientTime(userID,time,"N/A",dateFormat);
		final String timeInHr = getClientTime(userID,time,"N/A","HH:mm");
		JSONObject client_time_Object = new JSONObject();
		client_time_Object.put("date", date);
		client_time_Object.put("time", timeInHr);
			
		return client_time_Object;
	}
	
	/**
	 * Returns defaultValue when time is null, zero or negative. A blank format falls back to the
	 * user's date format.
	 */
	public static String getClientTime(Long userId, Long time, String defaultValue, String timeFormat) throws Exception {
		if(time!=null && time>0){
			String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
	        TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
	        GregorianCalendar gC = new GregorianCalendar(stm);
			gC.setTime(new Date(time));
			if(timeFormat== null|| timeFormat.trim().equals("")){
				timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
			}
			logger.log(Level.FINE, "timeFormat is "+timeFormat);
			// Locale.US keeps month and day names the same for every user. The time zone comes
			// from the user instead.
			SimpleDateFormat format = new SimpleDateFormat(timeFormat,Locale.US);
			format.setTimeZone(stm);
			return format.format(gC.getTime());
        } 
        return defaultValue;
	}
	
	public void constructDOForCIhistoryInfo(AddCIForm form, Long cIId) throws Exception
	{
		String editMode =null;
		// Only the first matching source is used, so a CSV flag wins over the API, AD and LDAP
		// flags. The values are resource keys.
		if (form.isDataFromCSVFile()) {
			editMode = "sdp.history.csv.import";
		} else if (form.getIsDataFromApi()) {
			editMode = "sdp.admin.api.key.head";
		} else if (form.isDataFromADImport()) {
			editMode = "sdp.history.AD.import";
		} else if (form.isDataFromLDAPImport()) {
			editMode = "sdp.history.LDAP.import";
		} else {
			editMode = "sdp.history.manual" ;
		}
		DataObject ciHistoryDO=CMDBUtil.getInstance().constructDOForCIHistory(cIId, editMode, null);
		Object ciHistoryId=CMDBUtil.getInstance().getCIHistoryId(ciHistoryDO);
		form.setCiHisDetailsDO(ciHistoryDO);
		form.setCiHistoryId(ciHistoryId);
	}
	
    /**
     * Moves every history row of the child CI onto the parent, then records a "reconcile" entry
     * that names both IDs.
     */
    public void changeCIHisInfoToAnotherCI(Long parentCiId, Long childCiId) throws Exception {
        UpdateQuery uquery = new UpdateQueryImpl("CIHistory");
		// comparator 0: equal
		Criteria cri = new Criteria(Column.getColumn("CIHistory", "CIID"), childCiId, 0);
		uquery.setCriteria(cri);
		uquery.setUpdateColumn("CIID", parentCiId);
		ResourcesUtil.getInstance().update(uquery);
	    ArrayList array = new ArrayList();
	    array.add(parentCiId);
        array.add(childCiId);
        handleAddDeleteCIhistory(null, null, parentCiId, "reconcile", 1, null,array, null);
    }
    
	Hashtable tableHash = new Hashtable();
	
}
