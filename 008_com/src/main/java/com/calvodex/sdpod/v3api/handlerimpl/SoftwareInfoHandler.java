/*
 * Handles software installation records, each naming a software entry and a workstation. For
 * restricted users, list queries are joined through the workstation's resource to its location and
 * filtered by site. A bean that names a workstation is checked against the user's site mapping
 * before the inherited authorization runs. Listing under a parent leaves out suite installations.
 * Adding a managed software installation also queues a softwareci sub request, and each delete
 * records the software's name on the request before the inherited delete runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareInfoHandler extends DefaultEntityHandler {
    public SoftwareInfoHandler(Entity entity){
		super(entity);
    }
  
    /**
     * Returns true for users without restricted access to Assets. For a workstation with a site,
     * it returns true only if UserSiteMapping has a row for this user and that site. For a
     * workstation without a site, it returns true only if the user holds the Resources not in any
     * site role. Any exception yields false.
     */
    public boolean restrictedAccessValidation(Long wsId) {
        try {
            Object wsSiteId = SoftwareUtil.getInstance().getWorkstationSite(wsId);
            ServiceDeskUtil sdeskUtil= ServiceDeskUtil.getInstance();
            Long userId = sdeskUtil.getUserId();
            boolean restrictedAccess=false;
            restrictedAccess=sdeskUtil.isRestrictedAccess("Assets", userId);
            if(!restrictedAccess){
                return true;
            }
            if(wsSiteId != null) {
					// The user must be mapped to the workstation's site
					SelectQuery qry = new SelectQueryImpl(Table.getTable("UserSiteMapping")); 
					String[] siteID = {"SITEID"};
					Join join = new Join("UserSiteMapping", "SiteDefinition", siteID, siteID, 2);
					qry.addJoin(join);
					Criteria cri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0)
							   .and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), wsSiteId, 0));
					qry.setCriteria(cri);
					qry.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
					DataObject dobj = DataAccessUtil.getInstance().get(qry);
					if(dobj.containsTable("UserSiteMapping")){
						return true;
            		}
            		else {
				    	return false;
            		}
			}
            else {
            	boolean isNotinanySiteRole=ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site");
            	if(!isNotinanySiteRole){
            		return false;
            	}
				return true;						
			}		
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while authorization in software Info validation", e);
            return false;
        }
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    	if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
    		// Each join starts from the table the previous one added: SoftwareInfo to SystemInfo,
    		// then SystemInfo.WORKSTATIONID to Resources.RESOURCEID, then Resources to
    		// ResourceLocation. This puts the workstation's location in the query before
    		// addSiteCriteria runs.
    		String[] wsId = {"WORKSTATIONID"};
    		Join softwareInfoJoin = new Join("SoftwareInfo", "SystemInfo", wsId, wsId, 1);
			query.addJoin(softwareInfoJoin);
    		String[] rId = {"RESOURCEID"};
       		Join resourceJoin = new Join("SystemInfo", "Resources", wsId, rId, 1);
			query.addJoin(resourceJoin);
    		Join resourceLocationJoin = new Join("Resources", "ResourceLocation", rId, rId, 1);
			query.addJoin(resourceLocationJoin);
    		ServiceDeskUtil.getInstance().addSiteCriteria(query,null, ServiceDeskUtil.getInstance().getUserId());
    	}
    }

   @Override
   public boolean isAuthorized(AuthInfo authInfo,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest){
       try {
         // Only beans carrying a workstation are site-checked; a failed check returns false
         // without consulting the inherited authorization.
         if(eob != null && eob.has("workstation")) {
       		JSONObject wsObj = (JSONObject) eob.getJSONObject("workstation");
       		Long wsId = wsObj.getLong("id");
       		if(!restrictedAccessValidation(wsId))
       		{
                return false;
       		}
         }
         return super.isAuthorized(authInfo,definedRoles,eob,apiRequest);
       }
       catch (Exception e) {
           // Any exception, such as a workstation object without an id making getLong throw, is
           // logged and denies access.
           LOGGER.log(Level.INFO, "Exception while authorization in software info", e);
           return false;
       }
   }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria criteria = super.getFilterCriteria(sq,input,navigationInfo);
        if(navigationInfo != null) {
            Long parentID = navigationInfo.getParentId();
            // Only listings under a parent with an id get the ISSUITEINSTALLATION condition with
            // Boolean.FALSE, ANDed onto the inherited filter or used alone.
            if(parentID != null) {
				if(criteria != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE, 0));
				}
				else {
					criteria = new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE, 0);
				}
			}
        }
        return criteria;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject toReturnDO = super.convertToDO(apiRequest);
		JSONObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        // The input must carry software.id; SOFTWARETYPEID is read from that software's
        // SoftwareList row and compared with the Managed type id.
        Long softwareID=inputJSON.getJSONObject("software").getLong("id");
        Long softwareTypeID=(Long)DBUtilities.getInstance().getResultObject("SoftwareList", new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),softwareID,0),"SOFTWARETYPEID");
        // Managed software installations also get a software CI sub request
        if(softwareTypeID.equals(new SoftwareRepository().getSoftwareTypeId("Managed"))) {
            Long wsID=inputJSON.getJSONObject("workstation").getLong("id");
            // The sub request reuses the whole installation JSON as input for the softwareci
            // entity, with a null id and the request's fromClient flag.
            InputData refEntityData = new InputData(inputJSON,Entity.getByName("softwareci"),(Long) null,apiRequest.requestPolicy.fromClient);
            apiRequest.addSubRequest(null, refEntityData,true);
        }
        return toReturnDO;
    }
    
    @Override
    public void handleDelete(DataObject entityDO,APIRequest apiRequest,EntityBeanObject entityJSON) throws DataAccessException,Exception {
    	// The installation id is mapped to its software id so the software's name can be looked
    	// up.
    	Long id=(Long) entityDO.getFirstRow("SoftwareInfo").getLong("SOFTWAREINFOID");
        id = CMDBApiUtil.getInstance().getSoftwareIDfromSoftwareInfoID(id);
        String name = CommonAssetUtil.getInstance().getSoftwareName(id);
        // Names accumulate across deletes handled with the same request: the first call creates
        // the list and later calls append, so deleting two installations leaves two names under
        // softwarenames.
        Object softwareName=apiRequest.getTransientValue("softwarenames");
		ArrayList list= new ArrayList();
		if(softwareName!=null) {
		list=(ArrayList) softwareName;
		}
		list.add(name);
		apiRequest.setTransientValue("softwarenames", list);
        super.handleDelete(entityDO,apiRequest,entityJSON);
    }
}
