/*
 * Resolves "${GV.group.variable}" placeholders in text against a global-variable tree built from
 * the GlobalVariable and GlobalVariableGroup tables and cached under "Global_Variables". replace
 * scans the input, getValueToReplaceForGV extracts the names for each match, and getValue looks
 * them up. When nothing matches, the placeholder text is left as it was. validatevariables
 * separately checks that variable names in a request are unique.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalVariablesUtil {
	
	private static final Logger LOGGER = Logger.getLogger(GlobalVariablesUtil.class.getName());
	
	public static String replace(String input,boolean toConvertEncrypt,boolean encode)throws Exception{
		JSONObject gvJSON = getGVJoinJSON();
		// Group 2 captures the group name and group 3 the variable name, both made only of word
		// characters.
		Pattern gvPat=Pattern.compile("(\\$\\{GV\\.(\\w+)\\.(\\w+)\\})");//for searching a variable
		String preparedString="";
		StringBuilder sb= new StringBuilder(); 
		int prevMatchPosn=0;
		if(input==null) {
			return null;
		}
		// The shortest placeholder, "${GV.a.b}", has 9 characters, so inputs of 6 or fewer skip
		// scanning and are copied whole below.
		if(input!=null && input.length()>6){
			Matcher matcher=gvPat.matcher(input);
			int matchPosn=0;
			// Each search starts at the end of the previous match, and the text between matches is
			// copied verbatim.
			while(matcher.find(prevMatchPosn))
			{
				matchPosn=matcher.start();
				if(matchPosn!=prevMatchPosn) {
					sb.append(input.substring(prevMatchPosn, matchPosn));
				}
				String toReplace=matcher.group();
				String replacedString=getValueToReplaceForGV(toReplace,gvJSON,toConvertEncrypt,encode);
				sb.append(replacedString);
				prevMatchPosn=matcher.end();
			}
		}
		// Appends the tail after the last match. With no match, prevMatchPosn is still 0 and the
		// whole input is copied.
		preparedString= sb.append(input.substring(prevMatchPosn, input.length())).toString();
		return preparedString;
	}
	
	public static String getValueToReplaceForGV(String toReplace,JSONObject gvJSON,boolean encryptConv,boolean encode) throws Exception {
		// For "${GV.Team.Email}", toSearch is "Team.Email", giving groupName "Team" and
		// variableName "Email".
		String toSearch=toReplace.substring(toReplace.indexOf(".")+1, toReplace.contains("}") ? toReplace.indexOf("}"):toReplace.length());
		String groupName = toSearch.substring(0, toSearch.indexOf("."));
		String variableName = toSearch.substring(toSearch.lastIndexOf(".")+1);
		toReplace = getValue(groupName,variableName,toReplace,gvJSON,encryptConv,encode);
		return toReplace;
	}
	
	public static String getValue(String groupName, String variableName, String toReplace,JSONObject gvJSON,boolean encryptConv,boolean encode)
			throws Exception {
		// When the passed tree has no non-empty group map, the tree is fetched again through the
		// cache.
		if (gvJSON.has("global_variable_group") && gvJSON.getJSONObject("global_variable_group").length() > 0) {
			gvJSON = gvJSON.getJSONObject("global_variable_group");
		} else {
			gvJSON = getGVJoinJSON();
			gvJSON = gvJSON.getJSONObject("global_variable_group");
		}
		Iterator gvIter = gvJSON.keys();
		while (gvIter.hasNext()) {
			String group = gvIter.next().toString();
			// Keys have the form "name_id", for example "Team_12", so only the part before the
			// first underscore is compared. Group names must match exactly, while variable names
			// match ignoring case.
			String grpName = group.split("_")[0];
			if (grpName.equals(groupName)) {
				Iterator varIter = gvJSON.getJSONObject(group).keys();
				while (varIter.hasNext()) {
					String variable = varIter.next().toString();
					String varName = variable.split("_")[0];
					if (varName.equalsIgnoreCase(variableName)) {
						String varVal = toReplace;
						// Encrypted variables are stored as {"val","is_encrypted"} objects, and
						// their decrypted value is substituted only when encryptConv is true;
						// otherwise the placeholder text is kept. Plain values are always
						// substituted.
						if (gvJSON.getJSONObject(group).get(variable) instanceof JSONObject) {
							if (encryptConv) {
								varVal = gvJSON.getJSONObject(group).getJSONObject(variable).get("val").toString();
							}
						} else {
							varVal = gvJSON.getJSONObject(group).get(variable).toString();
						}
						// HTML encoding applies to whatever is returned here, including a
						// placeholder that was kept.
						if (encode) {
							varVal = XSSEncoder.getInstance().encodeHTML(varVal);
						}
						LOGGER.log(Level.INFO,"GV_REPLACE done for {0} at {1}", new Object[]{toReplace,String.valueOf(System.currentTimeMillis())});
						return varVal;
					}
				}
			}
		}
		return toReplace;
	} 
   
	/**
	 * With a diff, the result is true when the variables are untouched; old names are read only
	 * for non-ADD operations. Without a diff, an empty list in the bean is rejected. Every entry's
	 * name must be unique, where an entry with only an id takes its name from the old list.
	 */
	public static boolean validatevariables(Map<String, FieldDiff> diff,EntityBeanObject currentBean,APIRequest apiRequest) {
		JSONArray oldvariables = new JSONArray();
		JSONArray newvariables = new JSONArray();
		if(diff != null) {
			if(!diff.containsKey("variables")) {
				return true;
			}
			newvariables = (JSONArray) diff.get("variables").getNewValue();
			if(!apiRequest.operation.equals(EntityOperation.ADD)) {
				oldvariables = (JSONArray) diff.get("variables").getOldValue();
			}
		}
		else {
			newvariables = currentBean.getJSONArray("variables");
			if(newvariables.length() == 0) {
				return false;
			}
		}
		
		HashSet<String> var_names = new HashSet<>();
		for(Object v : newvariables) {
			JSONObject var = (JSONObject)v;
			// Example: new [{"name":"a"},{"id":"7"}] with old id 7 named "a" adds "a" twice and
			// returns false. Two id-only entries missing from the old list both resolve to "" and
			// also collide.
			if((var.has("name") && !var_names.add(var.getString("name"))) ||(( var.has("id") && !var.has("name")) && !var_names.add(variableName(oldvariables, var.getString("id"))))) {
				return false;
			}
		}
		
		return true;
	}
    
	public static JSONObject getGVJoinJSON() throws Exception {
		// The cache holds nothing until the tree is built, so the first call reads both tables and
		// stores the result against both table names.
		JSONObject gvJSON = (JSONObject) CacheUtil.getFromCache("Global_Variables");
		if (gvJSON == null) {
			gvJSON = new JSONObject().put("global_variable_group", new JSONObject());
			DataObject gvDataObj = DataAccessUtil.getInstance().get("GlobalVariable", (Criteria) null);
			DataObject groupObj = DataAccessUtil.getInstance().get("GlobalVariableGroup", (Criteria) null);
			Iterator varIter = gvDataObj.getRows("GlobalVariable");
			while(varIter.hasNext()) {
				Row currentVarRow=(Row)varIter.next();
				String module=currentVarRow.getString("MODULE");
				String moduleId=currentVarRow.get("GROUPID").toString();
				String varName=currentVarRow.getString("VARIABLEKEY");
				String varVal=currentVarRow.getString("VARIABLEVALUE");
				String varId=currentVarRow.get("VARIABLEID").toString();
				Boolean isEncrypted = (Boolean)currentVarRow.get("IS_ENCRYPTED");
				if(isEncrypted) {
					// Values are decrypted before caching, so every consumer of the tree sees
					// plain text.
					varVal = CryptoUtil.decrypt(varVal);
				}
				// "GV" rows go under "global_variable_group", keyed "groupName_groupId" and then
				// "key_variableId". Rows of other modules go under a top-level key named after the
				// module, then by GROUPID and variable key, holding the value, the id and the
				// encryption flag.
				if("GV".equals(module)) {
					varName=varName+"_"+varId;
					// Only the group rows filtered on this variable's GROUPID are visited.
					Iterator grpIter=groupObj.getRows("GlobalVariableGroup",new Criteria(Column.getColumn("GlobalVariableGroup", "GROUPID"), moduleId, 0 ));
					while(grpIter.hasNext()) {
						Row currGrpRow=(Row)grpIter.next();
						String grpKey=currGrpRow.getString("NAME")+"_"+moduleId;
						if(!gvJSON.getJSONObject("global_variable_group").has(grpKey)) {
							gvJSON.getJSONObject("global_variable_group").put(grpKey, new JSONObject().put(varName,isEncrypted ? new JSONObject().put("val", varVal).put("is_encrypted", isEncrypted) :varVal));
						} else {
							gvJSON.getJSONObject("global_variable_group").getJSONObject(grpKey).put(varName,isEncrypted ? new JSONObject().put("val", varVal).put("is_encrypted", isEncrypted) :varVal);
						}
					}
				} else {
					if(!gvJSON.has(module)) {
						gvJSON.put(module, new JSONObject());
					}
					if(!(gvJSON.getJSONObject(module).has(moduleId))) {
						gvJSON.getJSONObject(module).put(moduleId,new JSONObject().put(varName, new JSONObject().put("value", varVal).put("id", varId).put("is_encrypted", isEncrypted)));
					} else {
						gvJSON.getJSONObject(module).getJSONObject(moduleId).put(varName, new JSONObject().put("value", varVal).put("id", varId).put("is_encrypted", isEncrypted));
					}
				}
			}
			CacheUtil.addToCache("Global_Variables",gvJSON, Arrays.asList("GlobalVariableGroup","GlobalVariable"));
		}
		return gvJSON;
	}
	
	/**
	 * Returns the name of the first old entry whose "id" equals id, or "" when none matches.
	 */
	public static String variableName(JSONArray oldVar,String id) {
		for(Object v : oldVar) {
			JSONObject var = (JSONObject)v;
			if(var.getString("id").equals(id)) {
				return var.getString("name");
			}
		}
		return "";
	}
}
