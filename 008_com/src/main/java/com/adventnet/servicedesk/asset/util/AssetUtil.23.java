package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AutoAssignForm;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Lookups of departments, sites, products and licences by id or name, plus the bulk auto-assign of
 * asset owners that streams progress as script snippets.
 */
public class AssetUtil {
    private static Logger logger;
   
	/**
	 * Both filters are optional: a null or non-positive userId or siteId adds no condition. With
	 * both absent, no criteria is set.
	 */
	public DataObject getUserDepartment(Long userId, Long siteId) throws Exception {
        String[] columns = {"DEPTID"};
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UserDepartment"));
        
        Join join = new Join("UserDepartment","DepartmentDefinition",columns,columns,Join.LEFT_JOIN);
		
        sqImpl.addJoin(join);
        // Join to the organization of the department's site
        String[] siteColumn1 = {"SITEID"};
       	String[] siteColumn2 = {"ORG_ID"};
    	// The department's SITEID is matched to SDOrganization.ORG_ID. The LEFT join keeps
    	// departments that have no organization row.
    	Join join_SiteDetails = new Join("DepartmentDefinition","SDOrganization",siteColumn1,siteColumn2,Join.LEFT_JOIN);
    	sqImpl.addJoin(join_SiteDetails);
    	
    	Criteria cri = null;
		
		if(userId!=null && userId>0) {
			cri = new Criteria(Column.getColumn("UserDepartment","USERID"),userId,QueryConstants.EQUAL);
		} 
		if(siteId!=null && siteId>0) {
			if(cri==null){
				cri = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),siteId,QueryConstants.EQUAL);
			} else {
				// When both ids are given, the two conditions are ANDed.
				cri = cri.and(Column.getColumn("DepartmentDefinition","SITEID"),siteId,QueryConstants.EQUAL);
			}
		}
		sqImpl.setCriteria(cri);
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization","*"));
		return DataAccessUtil.getInstance().get(sqImpl);
    }
    
    /**
     * Returns at most one entry: the first department of the user, mapped to "deptName, siteName"
     * or just deptName when the site is not in the sites map. For example, "Finance" at site
     * "Berlin" gives "Finance, Berlin". A null userId applies no user filter.
     */
    public Hashtable getDepartmentId(Long userId) throws Exception {    	
		Hashtable hash = new Hashtable();
    	DataObject userDeptDO = getUserDepartment(userId,null);
    	if(userDeptDO.containsTable("DepartmentDefinition")) {
			Map sites = getAllSites();
    		Row deptRow = userDeptDO.getFirstRow("DepartmentDefinition");
    		Long deptId = (Long)deptRow.get("DEPTID");
			Long siteId = (Long)deptRow.get("SITEID");
			String deptName = (String)deptRow.get("DEPTNAME");
			hash.put(deptId,sites.get(siteId)==null?deptName:(deptName+", "+sites.get(siteId))); 		
    	}
		return hash;
    }
    
   
    /**
     * True when at least one resource of type "Asset" is associated to the given resource through
     * ResourceAssociation.ASSTTORESOURCEID. The inner joins leave out resources without a full
     * component, component type and resource type chain.
     */
    public boolean isAssetAttached(Long resourceId) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
		String[] componentId = {"COMPONENTID"};
		Join join = new Join("Resources","ComponentDefinition",componentId,componentId,Join.INNER_JOIN);
		
		sqImpl.addJoin(join);
		
		String[] componentTypeId = {"COMPONENTTYPEID"};
		Join join_componentType = new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,Join.INNER_JOIN);
		
		sqImpl.addJoin(join_componentType);
		
		String[] resourceTypeId = {"RESOURCETYPEID"};
		Join join_resourceType = new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,Join.INNER_JOIN);
		
		sqImpl.addJoin(join_resourceType);
		
		String[] rId = {"RESOURCEID"};
		Join join_resourceAssociation = new Join("Resources","ResourceAssociation",rId,rId,Join.INNER_JOIN);
		
		sqImpl.addJoin(join_resourceAssociation);
		
		Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"),resourceId,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",QueryConstants.EQUAL));
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("Resources","*"));
		
		DataObject resourceAsstDO = DataAccessUtil.getInstance().get(sqImpl);
		
		if(resourceAsstDO.containsTable("Resources")) {
			return true;
		} else {
			return false;
		}
	}
    /**
     * Returns null when the user has no department row.
     */
    public Long getDepartmentIdForUser(Long userId) throws Exception {
    	Long deptId = null;
    	String[] columns = {"DEPTID"};
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UserDepartment"));
    	Join join = new Join("UserDepartment","DepartmentDefinition",columns,columns,Join.LEFT_JOIN);
    	sqImpl.addJoin(join);
    	sqImpl.setCriteria(new Criteria(Column.getColumn("UserDepartment","USERID"),userId,QueryConstants.EQUAL));
    	sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
    	DataObject userDeptDO = DataAccessUtil.getInstance().get(sqImpl);
    	if(userDeptDO.containsTable("DepartmentDefinition")) {
    		// Only the first department of the user is taken.
    		Row deptRow = userDeptDO.getFirstRow("DepartmentDefinition");
    		deptId = (Long)deptRow.get("DEPTID");
    	}
    	return deptId;
    }
    
    /**
     * Exact name match. When several departments share the name, the first row's id is returned.
     * Returns null when none match.
     */
    public Long getDepartmentId(String deptName) throws Exception {
    	Long deptId = null;
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
    	sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
    	sqImpl.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"),deptName,QueryConstants.EQUAL));
    	DataObject deptDO = DataAccessUtil.getInstance().get(sqImpl);
    	if(deptDO.containsTable("DepartmentDefinition")) {
    		Row deptRow = deptDO.getFirstRow("DepartmentDefinition");
    		deptId = (Long)deptRow.get("DEPTID");
    	}
    	
    	return deptId;
    }
    
    /**
     * Returns null when no department matches both names.
     */
    public Long getDepartmentId(String deptName, String siteName) throws Exception {
    	Long deptId = null; 
    	DataObject deptDO = this.getDepartmentDO(deptName, siteName);
    	if(deptDO.containsTable("DepartmentDefinition")) {
    		Row deptRow = deptDO.getFirstRow("DepartmentDefinition");
    		deptId = (Long)deptRow.get("DEPTID");
    	}
    	return deptId;
    }
    
    /**
     * The site name is compared with SDOrganization.NAME, reached through the site's SITEID being
     * equal to ORG_ID.
     */
    public DataObject getDepartmentDO(String deptName, String siteName) throws Exception{
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
    	sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
    	sqImpl.addSelectColumn(Column.getColumn("SiteDefinition","*"));
    	sqImpl.addSelectColumn(Column.getColumn("SDOrganization","*"));
    
    	String[] siteIdd = {"SITEID"};
        String[] Dept_Site_Id = {"SITEID"};
        
        // Joining Dept Definition and SiteDefintion
        Join join1 = new Join("DepartmentDefinition","SiteDefinition",Dept_Site_Id,siteIdd,Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        
        String[] siteId = {"SITEID"};
        String[] org_Id = {"ORG_ID"};
        
       // Joining Site Definition and SD Organization   
        Join join2 = new Join("SiteDefinition","SDOrganization",siteId,org_Id,Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
       
        
       // Setting the criteria for Dept Name and Site Name , for getting Dept Id.
       Criteria cr1 = new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"),deptName,QueryConstants.EQUAL,false);
       Criteria cr2 = new Criteria(Column.getColumn("SDOrganization","NAME"),siteName,QueryConstants.EQUAL,false);
       Criteria cr = cr1.and(cr2);
       sqImpl.setCriteria(cr);
       DataObject deptDO = DataAccessUtil.getInstance().get(sqImpl); 
       
       return deptDO;
    }
    
 /**
  * Returns null when the department does not exist or has no site.
  */
 public Long getSiteIdForDepartment(Long deptId) throws Exception {
    	Long siteId = null;
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
    	sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
    	sqImpl.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptId,QueryConstants.EQUAL));
    	DataObject siteDO = DataAccessUtil.getInstance().get(sqImpl);
    	if(siteDO.containsTable("DepartmentDefinition")) {
    		Row deptRow = siteDO.getFirstRow("DepartmentDefinition");
    		siteId = (Long)deptRow.get("SITEID");
    	}
    	return siteId;
    } 
    public Long getSiteId(String siteName) throws Exception {
    	
    	return CommonAssetUtil.getInstance().getSiteId(siteName);
    }
 
  /**
   * Rows with a blank id or no userId_<id> parameter are skipped silently. They count as neither
   * success nor failure and send no count update, but the progress width still advances for them.
   */
  public void startAssign(PrintWriter out, HttpServletRequest request) throws Exception {
		DataObject resLocDO = null;
    	String deptStr = null;
	Long wsIdLong = null, inUseStateId = null, previousSite=null, currentUser = null;
	String[] wsIds = null;
	String output = null;
    	AutoAssignForm aaForm = null;
		int successCount = 0, failureCount = 0;
		if(request.getAttribute("FORM") !=null ) {
    		aaForm = (AutoAssignForm)request.getAttribute("FORM");
		}
    	if(aaForm !=null ) {
    		wsIds = aaForm.getCheckbox();
			Boolean userSiteToAsset = aaForm.getRetainUserSiteToAsset();
			logger.log(Level.INFO, "Auto Assign retain the assets as it is : {0}", !userSiteToAsset);
			// The location snapshot is read once for all selected ids, before any row is updated,
			// so each asset's previous site is its site from before this run.
			if(!userSiteToAsset) {
				Criteria cr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), (Object[]) wsIds, QueryConstants.IN);
				//Getting the information before updating the asset. 
				resLocDO = DataAccessUtil.getInstance().get("ResourceLocation", cr);
			}
			
			output = "<script>setTotalCount(\""+wsIds.length+"\");</script>";
			flushData(out, output);
    		ResourcesUtil.getInstance().constructDataObject();
    		for(int i = 0; i < wsIds.length; i++) {
    			try {
					String wsId = wsIds[i];
					/**
					 * When no existing user is chosen for the asset, a new user is added
					 * from the given user name as a part of the bulk execution.
					 */
					String userId = request.getParameter("userId_"+wsId);
					if(wsId != null && !"".equals(wsId.trim()) && userId != null) {
						Long deptId = null;
						// A blank userId or "-1" means no existing user was chosen. A new user is
						// then created from userName_<id>, and deptId stays null on that path.
						if(!"".equals(userId.trim()) && !"-1".equals(userId.trim())) {
							Long userIdLong = new Long(userId);
							deptId = getInstance().getDepartmentIdForUser(userIdLong);
						}
						else {
							userId = null;
							String userName = request.getParameter("userName_"+wsId);
							if(userName != null && !userName.equals("")) {
								
									JSONObject userInputData = new JSONObject();
									userInputData.put("dataFrom", "autoassignowner");
									userInputData.put("name", userName);
									
									APIRequest apiRequest = null;
									// With MDH an "orguser" is added only if the caller holds the
									// CreateRequester role. Without MDH a "user" is added. MDH
									// without the role throws, and the row's catch counts it as a
									// failure.
									if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")) {
									
										apiRequest = SDPAPIUtil.invokeAPICall("orguser", null,EntityOperation.ADD,userInputData, null,null, null, false, false, false, MDHThreadLocal.getUserId(), true,null,true);
									
									}
									else if(!MDHSettings.getInstance().isMDHSetup()) {
										apiRequest = SDPAPIUtil.invokeAPICall("user", null,EntityOperation.ADD,userInputData, null,null, null, false, false, false, MDHThreadLocal.getUserId(), true,null,true);
									}
									else {
										logger.log(Level.INFO, "User Add failed in AssetUtil");
										throw new Exception("User cannot be added");
									}
									JSONObject status = apiRequest.er.getResultJSON(EntityOperation.ADD);

									if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
										throw new Exception("Exception occured while adding User : "+userInputData.get("name").toString()+"So, User cannot be added");
									}
									
									JSONObject userResponseJSON;
									// The result key matches the entity that was added, so
									// "orguser" is tried first and "user" second.
									userResponseJSON = (JSONObject) status.opt("orguser");
									if(userResponseJSON == null) {
										userResponseJSON = (JSONObject) status.opt("user");
									}
									userId = userResponseJSON.optString("id");
								
							}
						}
						deptStr = null;
						if(deptId != null) {
							deptStr = deptId + "";
						}
						currentUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
						wsIdLong = new Long(wsId);
						// An asset is counted as a success only when a user or a department is
						// set. A row with neither is not counted as a failure.
						if(userId != null || deptStr != null) {			
							inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
							// When the user's site is not retained, the asset's previous site from
							// the snapshot is passed along. Otherwise the shorter overload is
							// used.
							if(!userSiteToAsset) {
								previousSite = null;
								Criteria cr = new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"),wsIdLong, QueryConstants.EQUAL);
								// Looks up this asset's SITEID in the snapshot. previousSite stays
								// null when the asset had no location row.
								if(resLocDO!=null&resLocDO.containsTable("ResourceLocation") && resLocDO.getValue("ResourceLocation", "SITEID", cr)!=null) {
									previousSite = (Long)resLocDO.getValue("ResourceLocation", "SITEID", cr);
								}
								String assetSite = previousSite!=null? previousSite.toString() : null;
								this.handleOwnerChange(wsIdLong, inUseStateId, userId, deptStr, assetSite, false, null, null, currentUser,previousSite,null);
							} else {
								this.handleOwnerChange(wsIdLong, inUseStateId, userId, deptStr, false, null, null, currentUser);
							}
							successCount++;
						}
						
						output = "<script>setSuccessCount(\""+successCount+"\");</script>";
						flushData(out, output);
					}
				} catch (Exception e) {
					// Each row's exception is caught here so the remaining rows are still
					// processed.
					e.printStackTrace();
					failureCount++;
					output = "<script>setFailureCount(\""+failureCount+"\");</script>";
					flushData(out, output);
				} finally {
					// Runs in finally so the bar moves even when a row fails or is skipped.
					// Integer division: with 3 ids the widths are 33, 66 and 100.
					int width  = (((i+1)*100)/wsIds.length);
					output = "<script>setWidth(\""+width+"\");</script>";
					flushData(out, output);
				}
    		}
			// For example, 2 successes out of 3 ids gives "2/3". Failed and skipped rows make up
			// the difference.
			String countStr = successCount+"/"+wsIds.length;
			String finalop = "<script>parent.assignDone(\""+countStr+"\");</script>";
			flushData(out, finalop);
    	}
    }
  
  /**
   * The flush after each snippet lets the client see progress while the loop runs. A null writer
   * writes nothing.
   */
  private void flushData(PrintWriter printWriter, String output){
	  if(printWriter!=null) {
		  printWriter.write(output);
		  printWriter.flush();
	  }
  }
  
  /**
   * Returns the last AD import time as Date.toString(), or null when the parameter row is missing,
   * its value is "0", or reading it throws.
   */
  public String isADUsersImported() {
	  String result = null;
	  try {
		  Criteria crit = new Criteria(Column.getColumn("ADConfig", "PARAMETER"),"LAST_IMPORTED_AT",QueryConstants.EQUAL);
		  DataObject importDO = DataAccessUtil.getInstance().get("ADConfig", crit);
		  if(!importDO.isEmpty()) {
			  String importTimeStr = (String)importDO.getFirstValue("ADConfig", "PARAMVALUE");
			  if(!"0".equals(importTimeStr.trim())) {
				  // The stored value is read as milliseconds since the epoch.
				  result = new Date(new Long(importTimeStr)).toString();
			  }
		  }
		  logger.log(Level.INFO, "Result for  Last AD Import : {0}", result);
	  } catch(Exception e) {
		  logger.log(Level.INFO, "Exception while getting Last AD Import Info : {0}", e.getMessage());
		  e.printStackTrace();
	  }
	  return result;
  }
  
  /**
   * All joins are LEFT joins, so a product is returned even without depreciation, vendor or
   * software rows. A null productID sets no criteria. An empty result throws ServiceDeskException
   * with the ER_NO_DATA_EXISTS code.
   */
  public DataObject getProductDetails(Long productID) throws Exception{
		logger.entering("ProductDefAction","getProductDetails",productID);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition","MANUFACTURERNAME"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition","PARTNO"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition","COMMENTS"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition","COST"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition","IMAGES"));
		sq.addSelectColumn(Column.getColumn("ComponentDepreciation","*"));
		sq.addSelectColumn(Column.getColumn("DepreciationDetails","*"));
		sq.addSelectColumn(Column.getColumn("DepreciationType","*"));
		sq.addSelectColumn(Column.getColumn("ComponentVendor","*"));
		sq.addSelectColumn(Column.getColumn("SDOrganization","*"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinitionComputer","COMPONENTID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinitionComputer","COMPUTERGROUPID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","COMPONENTID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"));
		sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
		sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
		sq.addSelectColumn(Column.getColumn("ComponentType","*"));
		String[] componentId = {"COMPONENTID"};
		Join compDep = new Join("ComponentDefinition", "ComponentDepreciation",componentId,componentId, Join.LEFT_JOIN);
		sq.addJoin(compDep);
		
		String[] depId = {"DEPRECIATIONID"};
		Join depDetail = new Join("ComponentDepreciation", "DepreciationDetails",depId,depId,Join.LEFT_JOIN);
		sq.addJoin(depDetail);
		
		String[] depriciationTypeId = {"DEPRECIATIONTYPEID"};
		Join depTypeJoin = new Join("DepreciationDetails","DepreciationType",depriciationTypeId,depriciationTypeId,Join.LEFT_JOIN);
		sq.addJoin(depTypeJoin);
		
		//Join for COMPUTERS goes here
		Join wsTypeJoin = new Join("ComponentDefinition", "ComponentDefinitionComputer",componentId,componentId, Join.LEFT_JOIN);
			sq.addJoin(wsTypeJoin);
		
		//Join for SOFTWARELICENSES goes here
		Join compDefSWJoin=new Join("ComponentDefinition","ComponentDefinitionSoftware",componentId,componentId, Join.LEFT_JOIN);
			sq.addJoin(compDefSWJoin);
			
		//Join for getting ProductType
		String[] componentTypeId = {"COMPONENTTYPEID"};
		Join componentTypeJoin = new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,Join.LEFT_JOIN);
		sq.addJoin(componentTypeJoin);
		
		String[] softwareId = {"SOFTWAREID"};
		Join swJoin = new Join("ComponentDefinitionSoftware", "SoftwareList",softwareId,softwareId, Join.LEFT_JOIN);
		sq.addJoin(swJoin);
		
		Join compVendorJoin = new Join("ComponentDefinition","ComponentVendor", componentId, componentId, Join.LEFT_JOIN);
		sq.addJoin(compVendorJoin);
		String []vendorId = {"VENDORID"};
		Join vendorDefJoin = new Join("ComponentVendor","VendorDefinition", vendorId, vendorId, Join.LEFT_JOIN);
		sq.addJoin(vendorDefJoin);
		String []sdorgId = {"ORG_ID"};
		// The vendor's organization row is the one whose ORG_ID equals VENDORID.
		Join vendorSDOrgJoin = new Join("VendorDefinition", "SDOrganization", vendorId,sdorgId,Join.LEFT_JOIN);
		sq.addJoin(vendorSDOrgJoin);
		
		if(productID!=null) {
			Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),productID,QueryConstants.EQUAL);
			sq.setCriteria(criteria);
		}
		DataObject prodDO = DataAccessUtil.getInstance().get(sq);
		
		if(!prodDO.isEmpty() && prodDO.containsTable("ComponentDefinition")) {
			logger.exiting("ProductDefAction","getProductDetails",prodDO);
			return prodDO;
		} else {
			ServiceDeskException sde = new ServiceDeskException("Product does not exist.");
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
	}
  
  /**
   * True when a SoftwareLicenses row exists for the resource.
   */
  public boolean isSWLicense(Long resourceId) throws Exception {
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
    	
    	Criteria c = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		
		sqImpl.setCriteria(c);
		sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		DataObject dO= DataAccessUtil.getInstance().get(sqImpl);
		if(dO.containsTable("SoftwareLicenses")) {
			return true;
		} else {
			return false;
		}
    }
}
