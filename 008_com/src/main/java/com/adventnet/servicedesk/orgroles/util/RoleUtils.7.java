package com.adventnet.servicedesk.orgroles.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleUtils {

    private static Logger logger=Logger.getLogger(RoleUtils.class.getName());
    private SDResourceBundle bnd;

    
    /**
     * Maps each contact email to its AaaUser USER_ID. A null or empty list adds no criteria, so
     * every user is read. If two users share an email, the last row read wins. Users without an
     * AaaUserContactInfo row are left out.
     */
    private Map<String, Long> getUserIdList(List<String> userNameList) throws Exception {
    		Map<String,Long> userIdMap = new HashMap<>();
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
			String[] baseTableColumns1={"USER_ID"};
			String[] referencedTableColumns1 = {"USER_ID"};
			Join join1 = new Join("AaaUser", "AaaUserContactInfo", baseTableColumns1, referencedTableColumns1, 1);
			sqImpl.addJoin(join1);
			String[] baseTableColumns2={"CONTACTINFO_ID"};
			String[] referencedTableColumns2 = {"CONTACTINFO_ID"};
			Join join2=new Join("AaaUserContactInfo", "AaaContactInfo", baseTableColumns2, referencedTableColumns2, 1);
			sqImpl.addJoin(join2);
			if (userNameList != null && userNameList.size() > 0) {
				sqImpl.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),userNameList.toArray(new String[userNameList.size()]),8,false));
			}
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
			sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
			DataObject dO = DataAccessUtil.getInstance().get(sqImpl);
			if (dO.containsTable("AaaUser")) {
				Iterator i = dO.getRows("AaaUser");
				while (i.hasNext()) {
					Row aaaUserRow = (Row) i.next();
					// Users without a link row are skipped, so the contact-info lookup below only
					// runs when a link exists.
					Row intermediateRow = dO.getRow("AaaUserContactInfo", aaaUserRow,join1);
					if (intermediateRow != null) {
						Row aaaContactInfoRow = dO.getRow("AaaContactInfo", intermediateRow, join2);
						userIdMap.put((String)aaaContactInfoRow.get("EMAILID"), (Long)aaaUserRow.get("USER_ID"));
					}
				}
			}
			return userIdMap;
		}

    
    /**
     * sType selects the search. 1 searches sites, regions or departments, depending on eType. 2
     * searches users by first name, optionally with ",email". 3 searches by email and 4 by
     * landline. Any other sType returns null. Exceptions are printed, not thrown, so the caller
     * may get null or a partly filled result.
     */
    public JSONObject searchAutoComplete(int sType,String eType,String partialText,int count){
    	JSONObject result=null;
    	logger.log(Level.FINE," in searchAutoComplete ");
        try{
            int countSoFar=0;
            switch(sType){
               case 1:
                   result = new JSONObject();
                   result.put("entities", new JSONArray());
                   if(eType.equalsIgnoreCase("SITE")){
                	   // An empty search text puts the "no site" choice, with id -1, at the top of
                	   // the list, ahead of the real sites.
                	   if(partialText.isEmpty()) { //no siteid -1
                		   JSONObject innerJson = new JSONObject();
                		   innerJson.put("id", -1L);
                		   innerJson.put("name", bnd.getString("sdp.admin.technician.addtechnician.nosite"));
                		   result.append("entities", innerJson);
                	   }
                	   Map<Long,String> sites = ServiceDeskUtil.getInstance().getAllMatchingSites(true,count,partialText);
                	   for(Long id : sites.keySet()){
                		   JSONObject innerJson = new JSONObject();
                		   innerJson.put("id", String.valueOf(id));
                		   innerJson.put("name", sites.get(id));
                		   result.append("entities", innerJson);
                	   }
                   } else if(eType.equalsIgnoreCase("REGION")){
                	   DataObject regionDO = getRegionDOFromCache();
                	   Criteria c = new Criteria(Column.getColumn("RegionDefinition", "REGIONNAME"), partialText, 12,false);
                       
                       Iterator it = null;
		               if(partialText != null){
		            		it = regionDO.getRows("RegionDefinition",c);
		               } else {
		            		it = regionDO.getRows("RegionDefinition");
		               }
		               // countSoFar starts at 0. A count of 0 therefore returns no rows, and a
		               // negative count never matches, so every matching row is returned.
		               while(it.hasNext() && countSoFar != count){
		            	   Row r = (Row) it.next();
		            	   JSONObject innerJson = new JSONObject();
		            	   innerJson.put("id", String.valueOf((Long)r.get("REGIONID")));
		            	   innerJson.put("name", r.get("REGIONNAME"));
		            	   result.append("entities", innerJson);
		            	   countSoFar++;
		               }
                   } else if(eType.equalsIgnoreCase("DEPARTMENT")){
                	   DataObject departmentDO = ServiceDeskUtil.getInstance().getDepartmentDO();
                	   // Appending " , " guarantees that split(",") yields at least two parts, so
                	   // index 1 never fails. For example, "Sales" becomes "Sales , ", giving
                	   // deptText "Sales" and siteText "". "Sales,Pune" gives "Sales" and "Pune".
                	   // Text after a second comma is ignored.
                	   partialText = partialText+" , ";
                	   String deptText = partialText.split(",")[0].trim();
                	   String siteText = partialText.split(",")[1].trim();
                	   
                	   Criteria c1 = null;
                	   c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptText, 12,false);
                	   if(!(siteText.isEmpty())){
                		   Long[] siteIds = getMatchingSiteIds(siteText);
                		   c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds, 8));
                	   }
                	   Iterator it = null;
                	   if(partialText != null){
                		   it = departmentDO.getRows("DepartmentDefinition",c1);
                	   } else {
                		   it = departmentDO.getRows("DepartmentDefinition");
                	   }
                	   while(it.hasNext() && countSoFar != count){
                		   Row r = (Row) it.next();
                		   // The site name is looked up separately for each department row
                		   // returned.
                		   String associatedSite = ServiceDeskUtil.getInstance().getSiteName((Long)r.get("SITEID"));
                		   JSONObject innerJson = new JSONObject();
                		   innerJson.put("id", String.valueOf((Long)r.get("DEPTID")));
                		   innerJson.put("name", r.get("DEPTNAME"));
                		   innerJson.put("association", associatedSite);
	            		   result.append("entities", innerJson);
	            		   countSoFar++;
                	   }
                   }
            		break;            
               case 2:
            	   result = new JSONObject();
                   result.put("entities", new JSONArray());
                   // Same padding as the department search. "john" gives userText "john" and an
                   // empty mailText. "john,acme" adds a filter that keeps only user ids whose
                   // contact details match "acme".
                   partialText = partialText + " , ";
                   String userText = partialText.split(",")[0].trim();  
                   String mailText = partialText.split(",")[1].trim();  
                   
                   Criteria c1 = null;
                   c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userText, 12,false);
                   if(!(mailText.isEmpty())){
                	   Long[] userIds = getMatchingUserIds(mailText);
                	   c1 = c1.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds, 8));
                   }
            	   DataObject dobj = getAaaUserDOWithCriteria(c1,count);
            	   if(dobj.containsTable("AaaUser")){
	            	   Iterator it = dobj.getRows("AaaUser");
	            	   while(it.hasNext()){
	            		   Row r = (Row) it.next();
	            		   DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache((Long)r.get("USER_ID"));
		            	   // Users whose cached record has no contact info are left out. Because
		            	   // of this, fewer than count entries can come back even when count rows
		            	   // matched.
		            	   if (usrDO.containsTable("AaaContactInfo")) {
		            		   JSONObject innerJson = new JSONObject();
		            		   innerJson.put("id", String.valueOf((Long)r.get("USER_ID")));
		            		   innerJson.put("name", (String)r.get("FIRST_NAME")); 
		            		   innerJson.put("is_vip_user", usrDO.getFirstValue("SDUser", "ISVIPUSER"));
		            		   String email = (String)usrDO.getFirstValue("AaaContactInfo", "EMAILID");
		            		   innerJson.put("association", email);
		            		   result.append("entities", innerJson);
		            	   }
	            		   
	            	   }
	            	   
            	   }
            	   break;
               case 3:
            	   result = new JSONObject();
                   result.put("entities", new JSONArray());
            	   // This join is used only to move from a contact row to its user-link row inside
            	   // the fetched DataObject. It is not added to any query.
            	   Join j = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2);
            	   Criteria c = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), partialText, 12,false);
            	   dobj = getContactInfoDOWithCriteria(c,count);
            	   if(dobj.containsTable("AaaUserContactInfo")){
	            	   Iterator it = dobj.getRows("AaaContactInfo");
	            	   while(it.hasNext()){
	            		   Row rr = (Row) it.next();
	            		   Row r = dobj.getRow("AaaUserContactInfo",rr,j);
	            		   String email = (String)rr.get("EMAILID");
	            		   // Contact rows without an email are skipped, so they do not produce
	            		   // entries with a null name.
	            		   if(email == null) {
	            			   continue;
	            		   }
	            		   JSONObject innerJson = new JSONObject();
	            		   innerJson.put("id", String.valueOf((Long)r.get("USER_ID")));
	            		   innerJson.put("name", email);
	            		   result.append("entities", innerJson);
	            	   }
            	   }
            	   break;
               case 4:
            	   result = new JSONObject();
                   result.put("entities", new JSONArray());
            	   j = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2);
            	   c = new Criteria(Column.getColumn("AaaContactInfo", "LANDLINE"), partialText, 12,false);
            	   dobj = getContactInfoDOWithCriteria(c,count);
            	   if(dobj.containsTable("AaaContactInfo")){
	            	   Iterator it = dobj.getRows("AaaContactInfo");
	            	   while(it.hasNext()){
	            		   Row rr = (Row) it.next();
	            		   Row r = dobj.getRow("AaaUserContactInfo",rr,j);
	            		   String phone = (String)rr.get("LANDLINE");
	            		   // Contact rows without a landline are skipped in the same way.
	            		   if(phone == null) {
	            			   continue;
	            		   }
	            		   JSONObject innerJson = new JSONObject();
	            		   innerJson.put("id", String.valueOf((Long)r.get("USER_ID")));
	            		   innerJson.put("name", phone);
	            		   result.append("entities", innerJson);
	            	   }
            	   }
            	   break;
                default:
                    break;
            }
            
            
        }catch(Exception e){
        	e.printStackTrace();
        }
        return result;
    }
    
    public DataObject getContactInfoDOWithCriteria(Criteria c, int count) {
    	logger.log(Level.FINE," in getContactInfoDOWithCriteria ");
		DataObject result=null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaContactInfo"));
			
			Join j1 = new Join("AaaContactInfo", "AaaUserContactInfo",
					new String[] { "CONTACTINFO_ID" },
					new String[] { "CONTACTINFO_ID" }, 2);
			sql.addJoin(j1);
			if(c!=null){
				sql.setCriteria(c);
			}
			// A count of zero or less leaves the query unbounded.
			if(count > 0){
				sql.setRange(new Range(0,count));
			}
			sql.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
			sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
			
			result = DataAccessUtil.getInstance().get(sql);
			

		} catch (Exception e) {
			e.printStackTrace();

		}
		return result;
	}
    
    /**
     * Resolves the users who hold roleId for the requester's department, site or region, for the
     * whole organisation, or for a queue. The role's entity type decides which applies.
     * queueIDForroupRoles is read only for GROUP roles. An unrecognised entity type returns an
     * empty list.
     */
    public ArrayList<Long> getOrgRoleUserFor(Long reqId, Long roleId, Long queueIDForroupRoles) throws Exception{
    	logger.log(Level.FINE," in getOrgRoleUserFor with reqId "+reqId+ " and roleId "+ roleId);
    	DataObject roleObj = getRoleDOFromCache();
    	ArrayList<Long> approverList = new ArrayList<Long>();
    	String entity = getEntityName(roleId);
    	if(entity.equalsIgnoreCase("DEPARTMENT")){
    		Long entityValue = DBUtilities.getInstance().getDepartmentOfRequester(reqId);
    		Criteria c1 = new Criteria(Column.getColumn("DeptRoleToUserMapping", "DEPTID"), entityValue, 0);
        	Criteria c2 = new Criteria(Column.getColumn("DeptRoleToUserMapping", "ORGROLEID"), roleId, 0);
        	Iterator it = roleObj.getRows("DeptRoleToUserMapping",c1.and(c2));
        	while(it.hasNext()){
        		Row r = (Row) it.next();
        		approverList.add((Long)r.get("USERID"));
        	}
    	} else if(entity.equalsIgnoreCase("SITE")){
    		Long siteId =ServiceDeskUtil.getInstance().getRequesterSite(reqId);
    		//-1 indicates site is not present for that user
    		if(siteId == -1L){
    			siteId= null;
    		}
    		Criteria c1 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"), siteId, 0);
        	Criteria c2 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"), roleId, 0);
        	Iterator it = roleObj.getRows("SiteRoleToUserMapping",c1.and(c2));
        	while(it.hasNext()){
        		Row r = (Row) it.next();
        		approverList.add((Long)r.get("USERID"));
        	}
    	} else if(entity.equalsIgnoreCase("REGION")){
    		// getRegionIdFromSite returns -1 when the site is unknown or the lookup throws. In
    		// that case -1 is the region id used in the criteria.
    		Long regionId = getRegionIdFromSite(ServiceDeskUtil.getInstance().getRequesterSite(reqId));
    		Criteria c1 = new Criteria(Column.getColumn("RegionRoleToUserMapping", "REGIONID"), regionId, 0);
        	Criteria c2 = new Criteria(Column.getColumn("RegionRoleToUserMapping", "ORGROLEID"), roleId, 0);
        	Iterator it = roleObj.getRows("RegionRoleToUserMapping",c1.and(c2));
        	while(it.hasNext()){
        		Row r = (Row) it.next();
        		approverList.add((Long)r.get("USERID"));
        	}
    	} else if(entity.equalsIgnoreCase("ORG")){
        	Criteria c2 = new Criteria(Column.getColumn("OrganizationRoleToUserMapping", "ORGROLEID"), roleId, 0);
        	Iterator it = roleObj.getRows("OrganizationRoleToUserMapping",c2);
        	while(it.hasNext()){
        		Row r = (Row) it.next();
        		approverList.add((Long)r.get("USERID"));
        	}
    	} else if(entity.equalsIgnoreCase("GROUP")){
    		Criteria c1 = new Criteria(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"), queueIDForroupRoles, 0);
        	Criteria c2 = new Criteria(Column.getColumn("QueueRoleToUserMapping", "ORGROLEID"), roleId, 0);
        	Iterator it = roleObj.getRows("QueueRoleToUserMapping",c1.and(c2));
        	while(it.hasNext()){
        		Row r = (Row) it.next();
        		approverList.add((Long)r.get("USERID"));
        	}
    	}
    	return approverList;
    }

    /**
     * Returns -1 when the site row is missing, when the site table is absent, or on any exception.
     * If the row's REGIONID is null, null is returned.
     */
    public Long getRegionIdFromSite(Long siteId){
    	logger.log(Level.FINE," in getRegionIdFromSite "+siteId);
    	try{
	    	DataObject siteDo = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
	    	if (siteDo.containsTable("SiteDefinition")) {
	    		Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
	    		Row r = siteDo.getRow("SiteDefinition", c);
	    		if (r != null) {
	    			return (Long) r.get("REGIONID");
	    		}
	    	}
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    	return -1L;
    }
        
    /**
     * Builds one JSON block per associated-entity type, each listing its roles. Roles without a
     * RoleDefinition row are skipped. Block order follows the HashMap, so it is not stable.
     */
    public JSONObject getOrgRoleDropDownDefn() {
    	logger.log(Level.FINE," in getOrgRoleDropDownDefn ");
    	JSONObject result = new JSONObject();
    	Map<String,JSONObject> defnMap = new HashMap<String,JSONObject>();
    	try {
    		DataObject roleDO = getRoleDOFromCache();
    		if (roleDO.containsTable("OrgRoles")) {
    			Iterator it = null;
    			// Only roles whose ASSOCIATEDENTITY is compared with "GROUP" under this comparator
    			// are listed.
    			it = roleDO.getRows("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), "GROUP", 3));
    			Join j = new Join("OrgRoles", "RoleDefinition", new String[] { "ORGROLEID" }, new String[] { "ROLEID" }, 2);

    			while (it.hasNext()) {
    				JSONObject roleDetail = new JSONObject();
    				Row rr = (Row) it.next();
    				Row r = roleDO.getRow("RoleDefinition", rr, j);
    				if (r != null) {
    					roleDetail.put("id", r.get("ROLEID"));
    					roleDetail.put("name", r.get("ROLENAME"));
    					roleDetail.put("description", rr.get("DESCRIPTION"));
    					String eType = (String)rr.get("ASSOCIATEDENTITY");
    					JSONObject eMap = defnMap.get(eType);
    					if(eMap == null){
    						eMap = new JSONObject();
    						defnMap.put(eType,eMap);
    					}
    					eMap.append("orgrole_details", roleDetail);
    				}
    			}
    			for(String key : defnMap.keySet()){
    				JSONObject innerJson = defnMap.get(key);
    				innerJson.put("orgrole_type", key);
    				result.append("orgroles", innerJson);
    			}
    		}
    	} catch(Exception e){
    		e.printStackTrace();
    	}
		return result;
    }
    
    /**
     * A cache miss, or an empty cached DataObject, reloads RegionDefinition from the database and
     * caches it against that table. If the load throws, null is returned.
     */
    public DataObject getRegionDOFromCache(){
		DataObject regionDO=null;
		logger.log(Level.FINE," in getRegionDOFromCache ");
		try{
			// The cache key and the table name are the same string.
			regionDO=(DataObject) CacheUtil.getFromCache("RegionDefinition");
			if(regionDO!=null && !regionDO.isEmpty()){
				logger.log(Level.FINE," got regionDO from existing cache!! ");
			}
			else{
				SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("RegionDefinition"));
				sql.addSelectColumn(Column.getColumn("RegionDefinition", "*"));	
				regionDO=DataAccessUtil.getInstance().get(sql);
				List tableNames=new ArrayList();
				tableNames.add("RegionDefinition");
				CacheUtil.addToCache("RegionDefinition", regionDO, tableNames);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return regionDO;
    }
    
    public DataObject getAaaUserDOWithCriteria(Criteria c,int count){
		DataObject userDO=null;
		logger.log(Level.FINE," in getAaaUserDOFromCache ");
		try{
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("AaaUser"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
			Join j1 = new Join("AaaUser","SDUser",new String[]{"USER_ID"},
					new String[]{"USERID"},2);
			sql.addJoin(j1);

			Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"),Integer.valueOf(2),5);
			cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE",
					0));
			// The per-helpdesk user criteria is added unless both hold: this is an MDH setup and
			// the current user has the SDOrgAdmin role. That is exactly the case that takes the
			// getAllHelpdeskData path below, so the two conditions must stay in step.
			if(!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
				cri = cri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
			}

			Range range =new Range(0,count);
			sql.setRange(range);
			// The caller's criteria is dereferenced here, so c must not be null. The range is
			// always applied, unlike getContactInfoDOWithCriteria, which skips it when count is
			// zero or less.
			sql.setCriteria(c.and(cri));
			sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
			if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
				userDO=MDHSettings.getInstance().getAllHelpdeskData(sql);
			}
			else{
				userDO=DataAccessUtil.getInstance().get(sql);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return userDO;
    }
    
    /**
     * Matches on SDOrganization NAME in the cached site data. When nothing matches, an empty array
     * is returned.
     */
    public Long[] getMatchingSiteIds(String siteText) throws Exception
    {
    	logger.log(Level.FINE," in getMatchingSiteIds ");
    	List<Long> siteIds = new ArrayList<Long>();
    	DataObject siteDO = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
    	Criteria c = new Criteria(Column.getColumn("SDOrganization", "NAME"), siteText, 12,false);
    	Iterator it = siteDO.getRows("SDOrganization", c);
    	while(it.hasNext()){
    		Row r = (Row)it.next();
    		siteIds.add((Long)r.get("ORG_ID"));
    	}
    	return siteIds.toArray(new Long[siteIds.size()]);
    }
    
}
