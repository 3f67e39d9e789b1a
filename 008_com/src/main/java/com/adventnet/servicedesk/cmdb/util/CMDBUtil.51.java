package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.DateTime;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMDBUtil {

  private static Logger logger;
  /**
   * Throws a ServiceDeskException with ER_NO_DATA_EXISTS when no department has this id. The
   * request is used only to pick the language of that message.
   */
  public DataObject getDepartmentDetails(Long departmentID,HttpServletRequest request) throws Exception {
    logger.entering("DepartmentDefAction", "getDepartmentDetails", departmentID);

    SelectQuery sq = new SelectQueryImpl(new Table("DepartmentDefinition"));
    String[] col1 = {"DEPTHEADID"};
    String[] col2 = {"USER_ID"};

    // Left join of the department head onto AaaUser
    Join j1 = new Join("DepartmentDefinition", "AaaUser", col1, col2, 1);
    sq.addJoin(j1);
    Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentID, 0);
    sq.setCriteria(criteria);
    sq.addSelectColumn(new Column("DepartmentDefinition", "*"));
    sq.addSelectColumn(new Column("AaaUser", "*"));
    DataObject depDO = DataAccessUtil.getInstance().get(sq);
    if(depDO.isEmpty()){
      ServiceDeskException sde = new ServiceDeskException(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.deletedepartment.failure.nodata"));
      sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
      throw sde;
    }
    logger.exiting("DepartmentDefAction", "getDepartmentDetails", depDO);
    return depDO;
  }

  private void deletePortalDepartmentEntries(Long departmentID)throws Exception {
    // The caller's portal and user are saved first, because the loop below switches both
    // thread-local values for each portal.
    Long oldHelpdeskID=MDHThreadLocal.getHelpdesk();
    Long oldUserID=MDHThreadLocal.getUserId();

    try {
      DataObject helpdeskDO=MDHSettings.getInstance().getHelpDeskDetailsDOCache();
      // Nothing is deleted when there is no portal list or no department id.
      if(helpdeskDO !=null && helpdeskDO.containsTable("HelpDeskDetails")&& departmentID != null){
        Long helpdeskId                                = null;
        Row helpdeskRow                               = null;
        Criteria cri = null;
        Long ownedBy = null;
        Long ciID=null;
        for(Iterator it=helpdeskDO.getRows("HelpDeskDetails");it.hasNext();){
          helpdeskRow                               = (Row)it.next();
          helpdeskId                                = (Long)helpdeskRow.get("ID");
          cri                                       = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId, 0);
          ownedBy                                   = (Long)(helpdeskDO.getRow("HelpDeskOwners", cri).get("OWNEDBY"));
          logger.log(Level.INFO,"debug:jar --> helpdeskId "+helpdeskId);
          // Switch to the portal and its owner before deleting the department's CI there
          MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
          MDHThreadLocal.setUserId(ownedBy);
          ciID = CMDBUtil.getInstance().getCIIDForDepartment(departmentID);
          logger.log(Level.INFO, "DEBUG : ciDO to delete for Dept- {0}",ciID);
          Criteria deleteCICri = new Criteria(Column.getColumn("CI", "CIID"), ciID, 0);
          logger.log(Level.INFO, "DEBUG : deleteCICri to delete for Dept- {0}",deleteCICri);
          ResourcesUtil.getInstance().delete(deleteCICri);

        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally{

      // Restores the caller's portal and user even after a failure; otherwise the thread keeps the
      // context of the last portal visited.
      MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
      MDHThreadLocal.setUserId(oldUserID);
    }


  }
  /**
   * Tells whether fields that need the Org Admin right can be enabled
   * for the logged in user.
   * @return true if the fields can be enabled
   */
  public boolean canAllowOrgAdminFields(){
      // Allowed for any request that is not from the web, for any setup that is not MDH, and
      // otherwise only for an organization admin.
      return !MDHThreadLocal.isRequestFromWeb() || !MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().isOrganizationAdmin();
  }


  public boolean canAllowPortalAdminFields(){
		try {
			// Outside an MDH setup the fields are always allowed. An exception from these checks
			// denies them.
			if(!MDHSettings.getInstance().isMDHSetup()){
				return true;
			}
			return MDHSettings.getInstance().isPortalOwner() || (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || (!MDHThreadLocal.isRequestFromWeb() && !MDHSettings.getInstance().isMDHSetup())) ;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

      }

  
  /**
   * Custom fields are matched to mainColumns by display name. Each matched key is removed from
   * mainColumns, so the caller's map keeps only the entries that are not user custom fields.
   */
  public JSONObject replaceValueForUDFValues(Map mainColumns,String templateName) throws Exception{
		String urlPath = "/custom_templates/"+CustomModuleUtil.getCustomTemplateId("User")+"/fields";
    	NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
      	APIRequest apiCFGetResponse = SDPAPIUtil.invokeAPICall("custom_field", null, EntityOperation.GET, null, navInfo, false, null);
		JSONArray apiCFResultJSONArray =apiCFGetResponse.er.getResultJSON(EntityOperation.GET).getJSONArray("fields");
		JSONObject userUDFJSON = new JSONObject();
		for(int i =0; i < apiCFResultJSONArray.length(); i++){
    		JSONObject customField = apiCFResultJSONArray.getJSONObject(i);
			String  api_name = (String)customField.get("api_name");
			String display_name = (String)customField.get("display_name");
			String field_type = (String)customField.get("field_type");
			Object value =null;
			if(mainColumns.containsKey(display_name)){
				value = mainColumns.get(display_name);
				if("Numeric".equals(field_type)){
					// Numeric values are sent as strings, so the map value must already be a
					// String.
					userUDFJSON.put(api_name,(String)mainColumns.get(display_name));
				}else if("Date/Time".equals(field_type)){
					// Dates must be given as yyyy-MM-dd, for example 2020-01-31. Other formats
					// throw before any conversion.
					String dateFormat = "yyyy-MM-dd";
					if(!DateTime.isValidDateFormat(value.toString(), dateFormat)){
						throw new Exception("Date value should be provided in the format " + dateFormat);
					}
					Long dataValueL = DateTime.dateInLong(value.toString(), dateFormat);
					// When the date cannot be converted, the field is left out, but its key is
					// still removed below.
					if(dataValueL != null){
						JSONObject dateObj = new JSONObject();
						dateObj.put("value", dataValueL);
						userUDFJSON.put(api_name, dateObj);
					}
				}else{
					userUDFJSON.put(api_name,(String)value);			
				}
				mainColumns.remove(display_name);
			}
		}
		return userUDFJSON;
	}
  
  /**
   * Returns null when the cached data has no Relationship table or no row matches the criteria.
   */
  public Long getRelationShipID(Criteria cri) throws Exception {
      Long toReturn = null;
      DataObject dObj = getRelationShipDOFromCache();
      if (dObj != null && dObj.containsTable("Relationship")) {
          Row row = dObj.getRow("Relationship", cri);
          if (row != null) {
              toReturn = (Long) row.get("RELATIONSHIPID");
          }
      }
      return toReturn;
  }

  public DataObject getRelationShipDOFromCache() throws Exception {
      List tableNames = new ArrayList();
      tableNames.add("Relationship");
      // On a cache miss the whole Relationship table is read with no criteria and cached under
      // RELATIONSHIP_DO for later calls.
      DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("RELATIONSHIP_DO", tableNames, true);
      if (dObj == null) {
          SelectQuery sql = (SelectQuery)QueryConstructor.get(tableNames, (Criteria)null);
          dObj = DataAccessUtil.getInstance().get(sql);
          CacheManager.getCacheRepository().addToCache("RELATIONSHIP_DO", (Object)dObj, tableNames);
      }
      return dObj;
  }
  public void handleSoftwareDeleteInCIHis(String[] selectedList) throws Exception {

    // Each entry must be a numeric CI id; Long.parseLong throws on anything else.
    Long[] selectedIds = new Long[selectedList.length];
    int i=0;
    for(String ciid : selectedList){
      selectedIds[i++] = Long.parseLong(ciid);
    }
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
    sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
    sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
    String[] softwareid = {"SOFTWAREID"};
    Join sftIdJoin = new Join("SoftwareInfo","SoftwareList",softwareid ,softwareid ,1);
    sql.addJoin(sftIdJoin);
    Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "CIID"), selectedIds, 8);
    sql.setCriteria(cri);

    DataObject dObj = DataAccessUtil.getInstance().get(sql);

    if(dObj != null && !dObj.isEmpty() &&  dObj.containsTable("SoftwareInfo") && dObj.containsTable("SoftwareList")){
      List<Long> wkList = new ArrayList<Long>( );
      Iterator itr = dObj.getRows("SoftwareInfo");
      while(itr.hasNext()){
        wkList.add((Long)((Row) itr.next()).get("WORKSTATIONID"));
      }
      // Distinct workstation ids, keeping their order
      wkList = new ArrayList<Long>(new LinkedHashSet<Long>(wkList));
      // One history entry is written per workstation, holding all its software names joined by
      // commas, for example "Editor,Browser".
      for(Long wkId : wkList){
        String softwareNames = null;
        Iterator iterator = dObj.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wkId, 0), sftIdJoin);
        while (iterator.hasNext()) {
          Long sftId = (Long) ((Row) iterator.next()).get("SOFTWAREID");
          Row row = dObj.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), sftId, 0));
          if (softwareNames == null) {
            softwareNames = (String) row.get("SOFTWARENAME");
          } else {
            softwareNames += "," + (String) row.get("SOFTWARENAME");
          }
        }
        // Workstations with no matching software name get no history entry.
        if(softwareNames != null){
          ArrayList array = new ArrayList();
          array.add(softwareNames);
          CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, CMDBUtil.getInstance().getConfigurationItemID(wkId), "SoftwareInfo", 3, null, array, null);
        }
      }
    }
  }
  public boolean isValidAttachment(Long ciid, Long attachmentId) throws Exception 
  {
  	// True only when one DocumentAttachments row links both this CI and this attachment.
  	Criteria ciAttachmentCriteria = new Criteria(Column.getColumn("DocumentAttachments", "CIID"), ciid , 0);
  	ciAttachmentCriteria = ciAttachmentCriteria.and(new Criteria(Column.getColumn("DocumentAttachments", "ATTACHMENTID"), attachmentId , 0));
  	DataObject ciAttachmentDO = DataAccessUtil.getInstance().get("DocumentAttachments", ciAttachmentCriteria);
  	return !(ciAttachmentDO == null  || ciAttachmentDO.isEmpty());
  }
 
  }
