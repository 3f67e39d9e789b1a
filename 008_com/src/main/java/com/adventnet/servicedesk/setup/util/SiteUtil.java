/*
 * Manages sites: it creates sites and copies the default site's support groups and departments
 * into them as CI rows, reports which sites refer to other sites' settings, checks site references
 * that arrive in API input, and deletes or deactivates sites after moving the assets, users and
 * configurations tied to them. Callers obtain one shared instance through getInstance, whose
 * ResourcesUtil handle is used for direct criteria deletes and updates. preprocessSiteDelete,
 * handleSiteDelete and postprocessSiteDelete all take the same APIRequest; postprocessSiteDelete
 * reads the per-helpdesk findings that checkSiteAssociationInAllPortals (reached from
 * handleSiteDelete) left in MDHThreadLocal, so it must run later on the same thread. Many of the
 * multi-helpdesk steps switch the thread's helpdesk through MDHThreadLocal and restore it in
 * finally blocks, so shared thread state is left as it was found.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.json.JSONArray;
import org.json.JSONObject;

public class SiteUtil
{

    private static Logger logger = Logger.getLogger(SiteUtil.class.getName());

    /**
     * Cached shared instance, set once by getInstance. It may hold a subclass that ServiceDeskUtil
     * supplies under the "Site_Util" key, which is why calls such as addSiteDetails go through
     * getInstance() rather than this.
     */
    private static SiteUtil util = null;

    /**
     * Set once in the constructor. handleSiteDeletion, markSiteAsDeleted and
     * skipQueryInterceptorAndDeleteData use it to issue criteria-based deletes and updates.
     */
    private ResourcesUtil persistenceRemote = null;
    
    /**
     * Keys under which getSiteDetailsAndConfig stores the SETTINGDETAIL of configurations 1, 2 and
     * 4 for each site.
     */
    public static final String OPERATIONALHOURS_STRING_CONSTANT = "OH";
    
    public static final String HOLIDAYS_STRING_CONSTANT = "HOLI";

    public static final String REST_STRING_CONSTANT = "REST";
    
    /**
     * The three SETTINGDETAIL values. getCopyDefaultSettingsSites and
     * getCustomDefaultSettingsSites filter on "copy" and "custom". New site rows default to
     * "refer", except configuration 3, which defaults to "custom".
     */
    public static final String REFER_STRING_CONSTANT = "refer";

    public static final String COPY_STRING_CONSTANT = "copy";

    public static final String CUSTOM_STRING_CONSTANT = "custom";
    
    /**
     * Maps an entity name to a site module name. Several request-side entities share "SDP_REQUEST"
     * and the asset kinds share "Assets". The map is public, static and mutable, and it is filled
     * only by the static block below.
     */
    public static Map<String, String> entityVsSiteModule = new HashMap<>();

    /**
     * These two values both mark "not associated to any site". getUserSites adds key 0 for that
     * choice. validateAndGetSiteIdForAPI accepts an id of 0 from a requester whose own site is -1.
     */
    public static final long NOT_ASSOCIATED_TO_ANY_SITE_ZERO_CONSTANT = 0L;

    public static final long NOT_ASSOCIATED_TO_ANY_SITE_NEGATIVE_ONE_CONSTANT = -1L;

    /** The site entity's settings (its "settings" keys) by their configuration ids (SiteConfigSettings.CONFIGID). */
    public static final Map<Integer, String> SETTINGSMAP = new LinkedHashMap<>();
    
    static {
    	entityVsSiteModule.put("request","SDP_REQUEST");
    	entityVsSiteModule.put("requestsold","SDP_REQUEST");
    	entityVsSiteModule.put("draft","SDP_REQUEST");
    	entityVsSiteModule.put("sticky_note","SDP_REQUEST");
    	entityVsSiteModule.put("project","SDP_REQUEST");
    	entityVsSiteModule.put("project_template","SDP_REQUEST");
    	entityVsSiteModule.put("lifecycle","SDP_REQUEST");
    	entityVsSiteModule.put("worklog_timer","SDP_REQUEST");
    	entityVsSiteModule.put("request_note","SDP_REQUEST");
    	entityVsSiteModule.put("asset","Assets");
    	entityVsSiteModule.put("printer","Assets");
    	entityVsSiteModule.put("switch","Assets");
    	entityVsSiteModule.put("workstation","Assets");
    	entityVsSiteModule.put("router","Assets");
    	// Because this is a LinkedHashMap it iterates in configuration order, 1 to 7. It has no
    	// entry for 8, so getSiteRelatedSettingsDOForAddOperation never finds input for
    	// configuration 8, and that configuration always takes its default.
    	SETTINGSMAP.put(1, "operational_hours");
    	SETTINGSMAP.put(2, "holidays");
    	SETTINGSMAP.put(3, "departments");
    	SETTINGSMAP.put(4, "groups");
    	SETTINGSMAP.put(5, "business_rules");
    	SETTINGSMAP.put(6, "sla");
    	SETTINGSMAP.put(7, "technicians");
    }

    /**
     * To return the Instance of SiteUtil
     * 
     * @return
     * @throws Exception
     */
    public synchronized static SiteUtil getInstance( ) throws Exception
    {
        // The method is synchronized, so two threads cannot both see a null and build two
        // instances. An instance registered with ServiceDeskUtil takes precedence, and a plain
        // SiteUtil is created only when none is registered.
        if ( util == null )
        {
            // This call is made only for its effect. Its return value is discarded before the
            // static lookup on the next line.
            ServiceDeskUtil.getInstance();
            util = (SiteUtil) ServiceDeskUtil.getUtilClassInstance( "Site_Util", null );

            if ( util == null )
            {
                util = new SiteUtil();
            }
        }
        return util;
    }

    /**
     * @throws Exception
     */
    protected SiteUtil( ) throws Exception
    {
        // The constructor is protected, so getInstance or a registered subclass can create
        // instances.
        persistenceRemote = ResourcesUtil.getInstance();
    }

    public JSONObject getSiteAssocDetails(String[] siteID) throws Exception
	{
		 return null;
	}

    /**
     * This will return DEPTID if dept name and siteid already exist in the system.
     * If not exist it will add the department into the system and return the CI values.
     * 
     * @param deptName
     * @param siteId
     * @return Long
     * @throws Exception
     */
    private Long addDept( String deptName, String siteId ) throws Exception
    {
        // The existing department for this name and site is looked up first. A repeated call then
        // returns that department's id instead of adding a second department with the same name.
        Long deptId = getDepartmentID( deptName, siteId );
        if ( deptId != null )
        {
            return deptId;
        }
        // The department name is used as the CI name too, and the site id is passed as the form's
        // location. The CI type comes from the edited "Department" CI type.
        DepartmentDefForm userForm = new DepartmentDefForm();
        userForm.setDepartmentName( deptName );
        userForm.setCiName( deptName );
        userForm.setLocation( siteId );
        Long ciTypeId = CMDBUtil.getInstance().getCITypeId( CMDBUtil.getInstance().getEditedCIType( "Department" ) );
        userForm.setCiTypeId( ciTypeId.toString() );

        DataObject tempDO = CMDBUtil.getInstance().handleAddCI( userForm, false );

        // In an MDH setup only the DepartmentDefinition row from handleAddCI's result is kept, so
        // the CI rows it built are not stored here.
        if ( MDHSettings.getInstance().isMDHSetup() )
        {
            DataObject deptDoWOCI = DataAccessUtil.getInstance().constructDataObject();
            Row deptRow = tempDO.getRow( "DepartmentDefinition" );
            deptDoWOCI.addRow( deptRow );

            tempDO = deptDoWOCI;
        }
        // The stored DataObject returned by add carries the generated DEPTID. It is passed to
        // addPortalDepartmentEntries and then read for the return value.
        tempDO = ResourcesUtil.getInstance().add( tempDO );

        CMDBUtil.getInstance().addPortalDepartmentEntries( tempDO, ciTypeId );

        deptId = new Long( tempDO.getFirstValue( "DepartmentDefinition", "DEPTID" ).toString() );

        return deptId;
    }

    /**
     * Method to return DEPTID if dept name and site id exist in system.
     * 
     * @param deptName
     * @param siteId
     * @return Long
     * @throws Exception
     */
    private Long getDepartmentID( String deptName, String siteId ) throws Exception
    {
        // Only DEPTID is selected. The name is matched with the extra boolean flag and the site
        // with plain criteria. When several rows match, the first row's id is returned; when none
        // match, null is returned.
        SelectQueryImpl deptQuery = new SelectQueryImpl( Table.getTable( "DepartmentDefinition" ) );
        deptQuery.addSelectColumn( Column.getColumn( "DepartmentDefinition", "DEPTID" ) );

        Criteria deptSelCri = new Criteria( new Column( "DepartmentDefinition", "DEPTNAME" ), deptName, 0, false );
        deptSelCri = deptSelCri.and( new Criteria( new Column( "DepartmentDefinition", "SITEID" ), siteId, 0 ) );

        deptQuery.setCriteria( deptSelCri );

        DataObject depDO = DataAccessUtil.getInstance().get( deptQuery );

        if ( depDO.containsTable( "DepartmentDefinition" ) )
        {
            return new Long( depDO.getFirstValue( "DepartmentDefinition", "DEPTID" ).toString() );
        }
        else
        {
            return null;
        }
    }

    private void addResourceOwnerDetails( Criteria crt, Long deptId, Long userID, Long newSiteId, Long preSiteId ) throws Exception
    {
        // Loads ResourceOwner rows that match crt, together with their ResourceLocation and
        // Resources rows, so that each owner's current site and state can be read from the same
        // DataObject without further queries.
        SelectQuery sq = new SelectQueryImpl( Table.getTable( "ResourceOwner" ) );
        sq.addJoin( new Join( "ResourceOwner", "ResourceLocation", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1 ) );
        sq.addJoin( new Join( "ResourceOwner", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 2 ) );
        sq.setCriteria( crt );
        sq.addSelectColumn( Column.getColumn( "ResourceOwner", "*" ) );
        sq.addSelectColumn( Column.getColumn( "ResourceLocation", "*" ) );
        sq.addSelectColumn( Column.getColumn("Resources", "*"));

        DataObject daob = DataAccessUtil.getInstance().get( sq );
        Iterator assetIter = daob.getRows( "ResourceOwner" );
        
        while(assetIter.hasNext()){
        	Row resRow = (Row)assetIter.next();
        	Long resId = (Long)resRow.get("RESOURCEID");
            Long ownedUserId = (Long)resRow.get("USERID");
            Long assetSite = (Long) daob.getValue( "ResourceLocation","SITEID",new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resId, 0));
            // handleOwnerChange takes string ids, so each Long is converted here with null kept as
            // null.
            String userIdStr = (ownedUserId != null) ? ownedUserId.toString() : null;
            String deptIdStr = (deptId != null) ? deptId.toString() : null;
            String assetSiteStr = (assetSite != null) ? assetSite.toString() : null;
            String newSiteStr = (newSiteId != null) ? newSiteId.toString() : null;
            Long resStateId = (Long)daob.getValue("Resources", "RESOURCESTATEID", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resId, 0));
            // An asset still located at preSiteId moves to newSiteId; any other asset keeps its
            // own site. For example, with preSiteId 5 and newSiteId 9, an asset at site 5 gets "9"
            // and an asset at site 7 keeps "7". preSiteId must be non-null whenever the asset has
            // a site, because it is unboxed here.
            if ((assetSite != null) && ((preSiteId).longValue() == assetSite.longValue()))
            {
                AssetUtil.getInstance().handleOwnerChange(resId,resStateId,userIdStr, deptIdStr, newSiteStr, false, null, null,userID,preSiteId,"Ownership updated while deleting the site");
            }
            else
            {
                AssetUtil.getInstance().handleOwnerChange(resId,resStateId,userIdStr, deptIdStr, assetSiteStr, false, null, null,userID,preSiteId,"Ownership updated while deleting the site");
            }
        }

    }
    
    private void updateSiteChangeForLicenses(Long deletedSiteId, Long newSiteId) throws Exception
    {
    	// Each license of the deleted site is handled together with its downgrade licenses. The
    	// whole group is deallocated and then allocated to newSiteId. For example, license 10 with
    	// downgrades 11 and 12 is handled as [11, 12, 10].
    	List<Long> licenses = CommonAssetUtil.getInstance().getSiteLicenses(deletedSiteId);
    	if(licenses != null)
    	{
    		DataObject downgradeLicensesDO = CommonAssetUtil.getInstance().getDowngradeLicenses(licenses);
    		for (Long licenseId : licenses)
    		{
    			List<Long> downgradeLicenses = extractDowngradeLicenses(downgradeLicensesDO, licenseId);
    			downgradeLicenses.add(licenseId);
    			CommonAssetUtil.getInstance().deAllocateLicenses(downgradeLicenses);
    	    	// A null target is replaced by -2 before allocation. Once the value has been
    	    	// replaced, it stays -2 for the remaining licenses.
    	    	newSiteId = newSiteId == null ? -2L : newSiteId;
    			CommonAssetUtil.getInstance().allocateLicenseToSite(downgradeLicenses, newSiteId, true);
    		}
    	}
    }

	private List<Long> extractDowngradeLicenses(
			DataObject downgradeLicensesDO, Long licenseId) throws Exception
	{
		// Filters the already loaded DowngradeLicenses rows in memory by BASELICENSEID. It returns
		// a new, possibly empty, mutable list, to which the caller appends the base license.
		List<Long> downgradeLicenseIds = new ArrayList<Long>();
		Criteria criteria = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseId, 0);
		Iterator<Row> it = downgradeLicensesDO.getRows("DowngradeLicenses", criteria);
		
		while(it.hasNext())
		{
			downgradeLicenseIds.add((Long) ((Row)it.next()).get("DOWNGRADEDLICENSEID"));
		}
		return downgradeLicenseIds;
	}

    /**
     * delete all departments of the given site
     * 
     * @param siteID
     * @throws Exception
     * 
     */
    public void deleteSiteDepartments( Long siteID ) throws Exception
    {
        try
        {
        	// AssetUtil handles the department deletion for the whole site first, with a null
        	// department and the thread's current user. Only after that are the
        	// DepartmentDefinition rows removed one by one.
        	AssetUtil.getInstance().handleDepartmentDeletion(null,MDHThreadLocal.getUserId(), siteID, true, true);
            Criteria sitecrt = new Criteria( Column.getColumn( "DepartmentDefinition", "SITEID" ), siteID, 0 );
            // The keys of the returned map are read as department ids by converting each key with
            // toString.
            HashMap deptMap = ServiceDeskUtil.getInstance().getDeptSiteList( sitecrt );
            Set deptSet = deptMap.keySet();
            Iterator deptIter = deptSet.iterator();
            while ( deptIter.hasNext() )
            {
                Long deptID = new Long( deptIter.next().toString() );
                try
                {
                	// Each department is deleted on its own. A failure is logged and skipped, so
                	// the remaining departments of the site are still attempted.
                	skipQueryInterceptorAndDeleteData(new Criteria( Column.getColumn( "DepartmentDefinition", "DEPTID" ), new Long(deptID), 0 ));
                }
                catch ( Exception e )
                {
                    //eat if any exception
                    logger.log(Level.INFO,"Exception occurred while deleting department, DEPTID: "+deptID,e);
                    e.printStackTrace();
                }
            }
        }
        catch ( Exception e )
        {
            throw e;
        }

    }

    /**
     * delete all sla siteid's
     * 
     * @param siteID
     * @throws Exception
     */
    public void deleteSLASites( Long siteID, String[] siteIds ) throws Exception
    {
        // When both arguments are given, siteIds wins, because its criteria replaces the
        // single-site one.
        Criteria sitecrt = null;
        if ( siteID != null )
        {
            sitecrt = new Criteria( Column.getColumn( "SLADefinition", "SITEID" ), siteID, 0 );
        }
        if ( siteIds != null )
        {
            sitecrt = new Criteria( Column.getColumn( "SLADefinition", "SITEID" ), siteIds, 8 );
        }
        // The SLA rows are loaded across all helpdesks and saved with ISDELETED true before any
        // delete is tried. A row whose later delete fails therefore still stays flagged as
        // deleted.
        DataObject sladob = MDHSettings.getInstance().getAllHelpdeskData( "SLADefinition", sitecrt );
        sladob.set( "SLADefinition", "ISDELETED", true );
        MDHSettings.getInstance().updateAllHelpdeskData(sladob);
        Iterator slaIter = sladob.getRows( "SLADefinition" );
        while ( slaIter.hasNext() )
        {
            Row slaRow = (Row) slaIter.next();
            Long slaId = new Long( slaRow.get( "SLAID" ).toString() );
            try
            {
            	skipQueryInterceptorAndDeleteData(new Criteria( Column.getColumn( "SLADefinition", "SLAID" ), new Long(slaId), 0 ));
            }
            catch ( Exception e )
            {
                //eat if any exception
                logger.log(Level.INFO,"Exception occurred while making SLA ISDELETED true.",e);
                e.printStackTrace();
            }
        }

    }

    /**
     * delete group site
     * 
     * @param siteID
     * @throws Exception
     */
    public void deleteGroupSite( Long siteID, String[] siteIds ) throws Exception
    {
        // Uses the same criteria rule as deleteSLASites: siteIds overrides siteID. Unlike SLAs,
        // groups get no ISDELETED step before deletion.
        Criteria sitecrt = null;
        if ( siteID != null )
        {
            sitecrt = new Criteria( Column.getColumn( "QueueDefinition", "SITEID" ), siteID, 0 );
        }
        if ( siteIds != null )
        {
            sitecrt = new Criteria( Column.getColumn( "QueueDefinition", "SITEID" ), siteIds, 8 );
        }
        DataObject gpdob = MDHSettings.getInstance().getAllHelpdeskData( "QueueDefinition", sitecrt );

        Iterator gpIter = gpdob.getRows( "QueueDefinition" );
        while ( gpIter.hasNext() )
        {
            Row gpRow = (Row) gpIter.next();
            Long gpId = new Long( gpRow.get( "QUEUEID" ).toString() );
            try
            {
            	skipQueryInterceptorAndDeleteData(new Criteria( Column.getColumn( "QueueDefinition", "QUEUEID" ), new Long(gpId), 0 ));
            }
            catch ( Exception e )
            {
                //eat if any exception
                logger.log(Level.INFO,"Exception occurred while making SUPPORT GROUP ISDELETED true.",e);
                // The group-role association is removed only when the group row could not be
                // deleted.
                RoleUtils.getInstance().handleGroupRoleAssociationDeletion(gpId);
                e.printStackTrace();
            }
        }

    }

    /**
     * delete business rules of the given site
     * 
     * @param siteID
     * @throws Exception
     */
    public void deleteBRforTheGivenSite( Long siteID ) throws Exception
    {
    	handleBRDeletion(siteID);
    }

    /**
     * handle the site delete action
     * 
     * @param siteID
     * @throws Exception
     */
    public void handleSiteDeletion( Long siteID, Long userId ) throws Exception
    {
        // The SiteDefinition row is soft-deleted and the site's roles are removed only if the row
        // exists. The remaining steps run either way.
        Criteria criteria = new Criteria(Column.getColumn( "SiteDefinition", "SITEID" ), siteID, 0 );
        DataObject siteDO = DataAccessUtil.getInstance().get( "SiteDefinition", criteria );
        if ( siteDO.containsTable( "SiteDefinition" ) )
        {
            Row siteRow = siteDO.getFirstRow( "SiteDefinition" );
            siteRow.set( "ISDELETED", true );
            siteDO.updateRow( siteRow );
            ResourcesUtil.getInstance().update( siteDO );
            RoleUtils.getInstance().deleteSiteRoles(siteID);
        }
        // The set of technicians is taken while the site's UserSiteMapping rows still exist. Those
        // rows are deleted on the next step.
        Set uniqueAssocTech = UserAdminUtil.getInstance().checkUniqueSiteAssociationForTech((String[])null, siteID.toString() );
        persistenceRemote.delete( new Criteria(new Column( "UserSiteMapping", "SITEID" ), siteID, 0 ));
        // delete the site id only if no software licenses exist for it
        
        if((!AssetUtil.getInstance().isLicenseExist(siteID))){
            persistenceRemote.delete( new Criteria(new Column( "SDOrganization", "ORG_ID" ), siteID, 0 ));

        	// Technicians whose only site was this one are moved to the default site. This happens
        	// only when there are such technicians and the build is neither an asset build nor
        	// under an MSP license.
        	if(uniqueAssocTech.size() >0 && (!ServiceDeskUtil.getInstance().isAssetBuild()) && (!ServiceDeskUtil.getInstance().isMSPLicense())){
        		UserAdminUtil.getInstance().associtaeUsersWithDefaultSite(uniqueAssocTech.toArray());
    		}
        	
        	ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", "User : "+ userId + " Deleted the Site - Site ID : " + siteID, "" , 2, 3);
        }else{
            throw new Exception("Could not delete the site as some software licenses are available for this site.");
        }
    }

    /**
     * site delete action is performed based on record update and remove from table
     * 
     * @param siteID
     * @param siteIds
     * @throws Exception
     */
    public void deleteSite( Long siteID, Long userId, String[] siteIds ) throws Exception
    {
        // exp keeps the last failure. Each site is attempted in turn, and the stored exception is
        // rethrown only after every site has been processed, so one failing site does not stop the
        // others.
        Exception exp = null;
        logger.log( Level.FINE, "Inside deleteSite() - siteIds : {0}", Arrays.toString(siteIds));
        logger.log( Level.FINE, "Inside deleteSite() - siteID : {0}", siteID);
        try
        {
            // SLA and support-group removal is skipped in asset builds. Otherwise it runs once for
            // all the given ids before any site is handled individually.
            if(!ServiceDeskUtil.getInstance().isAssetBuild()){
                deleteSLASites( siteID, siteIds );
                deleteGroupSite( siteID, siteIds );
            }
            if ( siteIds != null )
            {
                for ( int i = 0; i < siteIds.length; i++ )
                {
                	try
                    {
                		handleSiteDeletion( new Long( siteIds[i] ),userId);
                    }
                         catch ( Exception e )
                         {
                                logger.log(Level.INFO,"Exception occurred while making deleting Site",e);
                                // A failed site deletion is recorded in the system log as the site
                                // moving to an inactive state.
                                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", "Selected siteid [" + siteIds[i] + "] moved to inactive state.", "-" , 2, 1);
                                //eat if any exception
                                exp=e;
                         }
                         // The preference cleanup runs whether or not the deletion above
                         // succeeded.
                         ServiceDeskUtil.getInstance().removeUserPreference("ADMIN_SITEPREFERENCE", siteIds[i].toString());
                         removeUserPreferenceInALLThePortal("ADMIN_USERSITEPREFERENCE", siteID);
                     }
                 
            }
            if ( siteID != null )
            {
            	try
                {
            		handleSiteDeletion( siteID,userId);
                }
                     catch ( Exception e )
                     {
                            logger.log(Level.INFO,"Exception occurred while making deleting Site",e);
                            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", "Selected siteid [" + siteID + "] moved to inactive state.", "-" , 2, 1);
                            //eat if any exception
                            exp=e;
                     }
            	ServiceDeskUtil.getInstance().removeUserPreference("ADMIN_SITEPREFERENCE", siteID.toString());
                removeUserPreferenceInALLThePortal("ADMIN_USERSITEPREFERENCE", siteID);
            }
        }
        catch ( Exception e )
        {
            // This catch is reached by failures outside the per-site try blocks, such as in the
            // SLA or group steps. It stores the failure so it is rethrown below.
            logger.log(Level.INFO,"Exception occured while deleting site : {0}", e.getMessage());
            exp = e;
        }
        if(exp!=null){
            throw exp;
        }
    }

    /**
     * re-activates the given site if it is marked as deleted
     * 
     * @param siteID
     * @throws Exception
     */
    public void autoActivateSite( Long siteID ) throws Exception
    {
        if ( siteID != null )
        {
            // The site list query is narrowed to the site's SiteConfigSettings rows whose CONFIGID
            // passes a comparator-1 test against 3. A null siteID does nothing.
            Criteria crt = new Criteria( Column.getColumn( "SiteDefinition", "SITEID" ), siteID, 0 );
            crt = crt.and( new Criteria( Column.getColumn( "SiteConfigSettings", "CONFIGID" ), 3, 1 ));
            
            DataObject sitedaob = DataAccessUtil.getInstance().get(
                    AdminSelectQueryUtil.getInstance().getSiteList( crt ) );
            
            if ( sitedaob.containsTable( "SiteDefinition" ) )
            {
                Boolean siteisDeleted = (Boolean) sitedaob.getFirstValue( "SiteDefinition", "ISDELETED" );
                // This unboxes ISDELETED, so the site row must have a non-null value. Only a
                // deleted site is changed: its loaded SiteConfigSettings rows are set to "refer"
                // and ISDELETED is cleared in one update.
                if ( siteisDeleted )
                {
                	sitedaob.set("SiteConfigSettings", "SETTINGDETAIL", "refer");
                    sitedaob.set( "SiteDefinition", "ISDELETED", false );
                    ResourcesUtil.getInstance().update( sitedaob );
                }
            }
        }
    }

    /**
     * returns the sites that are not deleted and not in the given list
     * 
     * @param sites
     * @return
     * @throws Exception
     */
    public DataObject getNotDeletedSites( String[] sites ) throws Exception
    {
        // Combines a comparator-9 match on the given ids with ISDELETED false. The results are
        // sorted by SDOrganization NAME in ascending order.
        Criteria sitecrt = new Criteria( Column.getColumn( "SiteDefinition", "SITEID" ), sites, 9 );
        sitecrt = sitecrt.and( new Criteria( Column.getColumn( "SiteDefinition", "ISDELETED" ), false, 0 ));

        SelectQuery sq = AdminSelectQueryUtil.getInstance().getSiteList( sitecrt );
        SortColumn sc = new SortColumn( Column.getColumn( "SDOrganization","NAME" ), true );
        sq.addSortColumn( sc );

        DataObject daob = DataAccessUtil.getInstance().get( sq );
        return daob;
    }

    /**
     * used to get departments in default site
     * 
     * @return
     * @throws Exception
     */
    public DataObject getDepartmentsInDefaultSite() throws Exception
    {
        // The default site is represented by a null SITEID.
        Criteria defaultSite = new Criteria( Column.getColumn( "DepartmentDefinition", "SITEID" ), null, 0 );
        return DataAccessUtil.getInstance().get( "DepartmentDefinition", defaultSite );
    }

    /**
     * used to get groups in default site
     * 
     * @return
     * @throws Exception
     */
    public DataObject getSupportGroupsInDefaultSite() throws Exception
    {

        return DataAccessUtil.getInstance().get( "QueueDefinition", getCriteriaForSupportGroupsInDefaultSite(null) );

    }
    
    private Criteria getCriteriaForSupportGroupsInDefaultSite(ArrayList eleGroup) throws Exception
    {
        // Default-site groups are those with a null SITEID. Only under an MSP license, and only
        // when a name list is given, are they further matched against those names with comparator
        // 9.
        Criteria defaultSite = new Criteria( Column.getColumn( "QueueDefinition", "SITEID" ), null, 0 );
        if (ServiceDeskUtil.getInstance().isMSPLicense() && eleGroup != null) {
        	defaultSite = defaultSite.and( new Criteria( Column.getColumn( "QueueDefinition", "QUEUENAME" ), eleGroup.toArray(), 9 ) );
        }
        return defaultSite;

    }
    
    private DataObject getSupportGroupsInDefaultSite(ArrayList eleGroup) throws Exception
    {

        return DataAccessUtil.getInstance().get( "QueueDefinition", getCriteriaForSupportGroupsInDefaultSite(eleGroup) );

    }
    
    /**	
     * This method return the ArrayList<SiteId> for the configID, where the definitions are referred 
     * from another Site (or) if they are defined at the same site (or) if they are copied from one
     * site to another
     * @return ArrayList<SiteId>
     * @throws Exception
     */
    public ArrayList getSitesForConfig(Integer configID, String siteType, Long siteReference) throws Exception{
    	ArrayList sitesList = new ArrayList();
    	// The SITECONFIGSETTINGS cache holds every non-deleted site joined with its
    	// SiteConfigSettings rows. It is built on the first miss and registered against both
    	// tables, and filtering then happens in memory instead of by query.
    	DataObject siteConfSettingDO = (DataObject)CacheUtil.getFromCache("SITECONFIGSETTINGS");
    	if( siteConfSettingDO == null ){
	        SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
	        sq.addJoin( new Join("SiteDefinition", "SiteConfigSettings", new String [] { "SITEID" }, new String[] { "SITEID" }, 1 ));
	        sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
	        sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
	        
	        Criteria crt = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0);
	        sq.setCriteria(crt);
	        siteConfSettingDO = DataAccessUtil.getInstance().get(sq);
	        
	        ArrayList tableNames = new ArrayList();
	        tableNames.add("SiteConfigSettings");
	        tableNames.add("SiteDefinition");
	        	        
	        CacheUtil.addToCache("SITECONFIGSETTINGS", siteConfSettingDO, tableNames);
    	}
        Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configID, 0);
        // A siteReference of -1 lists every site with the configuration, whatever its mode. Any
        // other value, including null, adds a filter on mode and reference. For example,
        // getCopyDefaultSettingsSites(3) matches configuration 3 rows in "copy" mode whose
        // REFER_TO_SITE_ID is null.
        Long showAllSites = -1L;
        if(!showAllSites.equals(siteReference)){
        	cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), siteType, 0));
        	cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteReference, 0));
        }
        
        Iterator itr = siteConfSettingDO.getRows("SiteConfigSettings", cri);
        while(itr.hasNext()){
        	Row r = (Row)itr.next();
        	sitesList.add(r.get("SITEID"));
        }
    	return sitesList;
    }
    
    /**	
     * This method return the ArrayList<SiteId>, for which the departments or Operational Hours or Holidays etc are 
     * replicated from the default site
     * @param configID
     * @return ArrayList<SiteId>
     * @throws Exception
     */
    public ArrayList getCopyDefaultSettingsSites(Integer configID) throws Exception{
    	return this.getSitesForConfig(configID, COPY_STRING_CONSTANT, null);
    }
    
    /**
     * This method returns the ArrayList<SiteId>, for which the departments or Operational Hours or Holidays etc are defined in the
     * corresponding Site.
     * @param configID
     * @return ArrayList<SiteId>
     * @throws Exception
     */
    public ArrayList getCustomDefaultSettingsSites(Integer configID) throws Exception{
    	return this.getSitesForConfig(configID, CUSTOM_STRING_CONSTANT, null);
    }
    
    private Criteria getDeptGroupSubqueryCriteria(Long citypeID,Long site)
            throws Exception
    {
        // The subquery selects the CINAMEs of the given CI type at the given site. The returned
        // criteria compares CI.CINAME with that list using comparator 9 and the extra false flag.
        // addCITypeForGrp applies it to default-site group CIs.
        SelectQuery sql = new SelectQueryImpl( Table.getTable( "CI" ) );
        sql.addSelectColumn(Column.getColumn("CI", "CINAME"));
        Criteria crit = new Criteria( Column.getColumn( "CI", "CITYPEID" ), citypeID, 0 );
        sql.setCriteria( crit.and( new Criteria( Column.getColumn( "CI", "SITEID"),site, 0 ) ) );
        
        DerivedColumn dColumn = new DerivedColumn("CINAME", sql);
        Criteria dCI = new Criteria(Column.getColumn("CI", "CINAME"), dColumn, 9, false);
        return dCI;
    }
    
    
    /**
     * used to perform CMDB operation for groups
     * 
     * @param form
     * @param siteId
     * @param operation
     * @throws Exception
     */
    public void addCITypeForGrp( SiteDefForm form, Long siteId, String operation ) throws Exception
    {
       
    	Long supportGroupType = CMDBUtil.getInstance().getCITypeId( CMDBUtil.getInstance().getEditedCIType( "Support Group" ) );
        ResourcesUtil pr = ResourcesUtil.getInstance();
        DataObject grpDO = pr.constructDataObject();

        ArrayList groupList = null;
        DataObject ciDO = null;
        
    	// On "update", the default-site Support Group CIs are loaded, narrowed by the name
    	// subquery against this site's group CIs. The result decides whether the update is turned
    	// into an add.
    	if ( "update".equals(operation))
        {
    		Table tb = Table.getTable( "CI" );
            SelectQueryImpl sqImpl = new SelectQueryImpl( tb );
            sqImpl.addSelectColumn(Column.getColumn("CI", "*"));
            Criteria siteCrit = new Criteria( Column.getColumn( "CI", "SITEID" ), null, 0 );
            Criteria grpCrit = siteCrit.and( new Criteria( Column.getColumn( "CI", "CITYPEID"), supportGroupType, 0 ) );
            grpCrit = grpCrit.and( getDeptGroupSubqueryCriteria(supportGroupType,siteId));
            sqImpl.setCriteria( grpCrit );
            ciDO = DataAccessUtil.getInstance().get( sqImpl );
    		// Under an MSP license the operation always becomes "add", and the found CI names
    		// become the group name list. If nothing was found, the list stays null, so no name
    		// filter is applied later. Without MSP, the operation becomes "add" only if some CI
    		// was found.
    		if (ServiceDeskUtil.getInstance().isMSPLicense())
    		{
    			logger.log(Level.FINE, "Site id is ::"+siteId);
    			if(!ciDO.isEmpty()) {
    				groupList = new ArrayList();
    				for (Iterator defGIt = ciDO.getRows( "CI" ); defGIt.hasNext();)
                    {
                        Row defGRow = (Row) defGIt.next();
                        groupList.add((String)defGRow.get( "CINAME" ));
                    }
    			}
    			operation = "add";
    			logger.log(Level.FINE, "operation :: "+operation);
    		} else if(!ciDO.isEmpty()) {
    			operation = "add";
    		}
    	}
    	
        // Groups are copied only when the form's groups setting is "copy" (case ignored) and the
        // operation is, or has become, "add".
        if ( "copy".equalsIgnoreCase(form.getGroupsSetting()) && "add".equals(operation) )
        {	
        	DataObject defaultGroups = null;
        	if (ServiceDeskUtil.getInstance().isMSPLicense()) {
        		defaultGroups = getSupportGroupsInDefaultSite(groupList);
        	} else {
        		defaultGroups = getSupportGroupsInDefaultSite();
        	}

            for ( Iterator defGIt = defaultGroups.getRows( "QueueDefinition" ); defGIt.hasNext(); )
            {
                Row defGRow = (Row) defGIt.next();
                String gName = (String) defGRow.get( "QUEUENAME" );
                String gDesc = (String) defGRow.get( "QUEUEDESCRIPTION" );
                // ciDO is set only on the update path. There, a default group is copied only if
                // its name is among the CIs found above. On a plain add, every default group is
                // copied.
                if (ciDO!= null) {
                	Row ciRow = ciDO.getRow("CI", new Criteria(Column.getColumn("CI", "CINAME"), gName, 0));
                	if (ciRow == null) {
                		continue;
                	}
                }
                
                Row ciRow = new Row( "CI" );
                ciRow.set( "CINAME", gName );
                ciRow.set( "DESCRIPTION", gDesc );
                ciRow.set( "SITEID", siteId );
                ciRow.set( "CITYPEID", supportGroupType );
                // Each copied group becomes three rows: the CI row, a row in the table for the
                // Support Group CI type, and a BaseElement row. The last two take the CI row's
                // CIID value, so all three share one id.
                String tableName = CMDBUtil.getInstance().getCITypeTableName( supportGroupType );

                Row supportGroupRow = new Row( tableName );
                supportGroupRow.set( "CIID", ciRow.get( "CIID" ) );
                
                Row baseElementRow = new Row( "BaseElement" );
                baseElementRow.set( "CIID", ciRow.get( "CIID" ) );
                
                grpDO.addRow( ciRow );
                grpDO.addRow( supportGroupRow );
                grpDO.addRow( baseElementRow );
            }
            // All copied groups are added in one call.
            pr.add( grpDO );
            }
     }

    /**
     * used to perform CMDB operation for department
     * 
     * @param form
     * @param siteId
     * @param operation
     * @throws Exception
     */
    public void addCITypeForDept( SiteDefForm form, Long siteId, String operation ) throws Exception
    {
        Long departmentType = CMDBUtil.getInstance().getCITypeId( CMDBUtil.getInstance().getEditedCIType( "Department" ) );
        ResourcesUtil pr = ResourcesUtil.getInstance();

        DataObject depDO = pr.constructDataObject();
        DataObject ciDO = null;

        // The names of department CIs already at the site are put into a case-insensitive TreeSet.
        // A default department whose name differs only in case is therefore skipped. For example,
        // if the site has "hr", the default "HR" is not copied.
        ArrayList deptList = getDepartmentCIListForSite(siteId, departmentType);
        Set deptSet = new TreeSet( String.CASE_INSENSITIVE_ORDER );
        deptSet.addAll( deptList );

        // Departments are copied only when the form's departments setting is "copy" (case ignored)
        // and the setup is not MDH.
        if ( "copy".equalsIgnoreCase(form.getDepartmentsSetting()) && !MDHSettings.getInstance().isMDHSetup()) {
        	
        	DataObject defaultDepartments = getDepartmentsInDefaultSite();
            for ( Iterator defDepIt = defaultDepartments.getRows( "DepartmentDefinition" ); defDepIt.hasNext(); )
            {
                Row defGRow = (Row) defDepIt.next();
                String dName = (String) defGRow.get( "DEPTNAME" );
                if ( !deptSet.contains( dName ) )
                {
                    String dDesc = (String) defGRow.get( "DEPTDESC" );
                    if (ciDO!= null) {
                    	Row ciRow = ciDO.getRow("CI", new Criteria(Column.getColumn("CI", "CINAME"), dName, 0));
                    	if (ciRow == null) {
                    		continue;
                    	}
                    }
                    // Each copied department becomes a CI row, a DepartmentCI row and a
                    // BaseElement row. All three share the CI row's CIID value, and they are
                    // stored together with one add at the end.
                    Row ciRow = new Row( "CI" );
                    ciRow.set( "CINAME", dName );
                    ciRow.set( "DESCRIPTION", dDesc );
                    ciRow.set( "SITEID", siteId );
                    ciRow.set( "CITYPEID", departmentType );

                    Row departmentCIRow = new Row( "DepartmentCI" );
                    departmentCIRow.set( "CIID", ciRow.get( "CIID" ) );
                    
                    Row baseElementRow = new Row( "BaseElement" );
                    baseElementRow.set( "CIID", ciRow.get( "CIID" ) );

                    depDO.addRow( ciRow );
                    depDO.addRow( baseElementRow );
                    depDO.addRow( departmentCIRow );

                }
            }
            pr.add( depDO );
        }
        
    }

    /**
     * used to return existing ci departments for a site
     * 
     * @param site
     * @param departmentType
     * @return
     * @throws Exception
     */
    private ArrayList<String> getDepartmentCIListForSite(Long site, Long departmentType) throws Exception{
    	// Returns the CINAMEs of the given CI type at the site. When no CI rows exist, the list is
    	// empty rather than null.
    	Table tb = Table.getTable( "CI" );
        SelectQueryImpl sqImpl = new SelectQueryImpl( tb );
        sqImpl.addSelectColumn(Column.getColumn("CI", "*"));
        Criteria siteCrit = new Criteria( Column.getColumn( "CI", "SITEID" ), site, 0 );
        Criteria depCrit = siteCrit.and( new Criteria( Column.getColumn( "CI", "CITYPEID"), departmentType, 0 ) );
        sqImpl.setCriteria( depCrit );
        DataObject ciDO = DataAccessUtil.getInstance().get( sqImpl );
        ArrayList<String> deptList = new ArrayList<String>();
        Iterator<Row> ciDeptIter = null;
        if (ciDO.containsTable("CI")){
        	ciDeptIter = ciDO.getRows( "CI" );
        	Row ciDeptRow = null;
        	String ciDeptName = null;
            while ( ciDeptIter.hasNext() )
            {
                ciDeptRow = ciDeptIter.next();
                ciDeptName = (String) ciDeptRow.get( "CINAME" );
                deptList.add( ciDeptName );
            }
        }
        return deptList;
    }

    public JSONObject getSiteReferModel() throws Exception
    {
        ArrayList tableNames = new ArrayList();
        tableNames.add( "SiteConfigSettings" );
        JSONObject siteReferJSON = null;
        // This is a double-checked read. The cache is tried without a lock, then again inside
        // synchronized(this), so only one thread rebuilds the model after a miss. The cache entry
        // is tied to the SiteConfigSettings table.
        siteReferJSON = (JSONObject)CacheUtil.getFromCache( "SITE_REFER_MODEL", tableNames,true );
        if( siteReferJSON == null )
        {	
        	synchronized(this)
        	{
        		siteReferJSON = (JSONObject)CacheUtil.getFromCache( "SITE_REFER_MODEL", tableNames,true );
        		if(siteReferJSON == null){
        			SelectQuery siteSQL = new SelectQueryImpl( Table.getTable( "SiteConfigSettings" ) );
        			siteSQL.addSelectColumn( Column.getColumn( "SiteConfigSettings", "SITEID" ) );
        			siteSQL.addSelectColumn( Column.getColumn( "SiteConfigSettings", "CONFIGID" ) );
        			siteSQL.addSelectColumn( Column.getColumn( "SiteConfigSettings", "SITECONFIGID" ) );
        			siteSQL.addSelectColumn( Column.getColumn( "SiteConfigSettings", "SETTINGDETAIL" ) );
        			siteSQL.addSelectColumn( Column.getColumn( "SiteConfigSettings", "REFER_TO_SITE_ID" ) );
        			// Reads configuration 7 rows (named "technicians" in SETTINGSMAP) in "refer"
        			// mode whose REFER_TO_SITE_ID passes a comparator-1 test against null.
        			Criteria crit = new Criteria( Column.getColumn( "SiteConfigSettings", "CONFIGID"), 7, 0 );
        			crit = crit.and( new Criteria( Column.getColumn( "SiteConfigSettings", "SETTINGDETAIL"), "refer", 0 ));
        			crit = crit.and( new Criteria( Column.getColumn( "SiteConfigSettings", "REFER_TO_SITE_ID"), null, 1 ));
        			siteSQL.setCriteria( crit );
        			DataObject siteDO = DataAccessUtil.getInstance().get( siteSQL );
        			logger.log(Level.FINE, "getSiteReferModel : siteDO::{0}", siteDO);
        			siteReferJSON = new JSONObject();
        			Iterator siteIter  = siteDO.getRows("SiteConfigSettings");
        			Row siteRow = null;
        			while(siteIter.hasNext()){
        				siteRow = ((Row)siteIter.next());
        				Long siteID = (Long)siteRow.get("SITEID");
        				Long siteReference = (Long)siteRow.get("REFER_TO_SITE_ID");

        				// Keys are site ids as strings and values are the referred site ids. For
        				// example, site 12 referring to site 4 gives {"12":4}.
        				siteReferJSON.put(siteID.toString(),siteReference);
        			}

        			CacheUtil.addToCache( "SITE_REFER_MODEL", siteReferJSON, tableNames );
        		}
        	}
        }
        logger.log(Level.FINE, "SITE_REFER_MODEL : {0}", siteReferJSON.toString());
        return siteReferJSON;

    }
    
    public void setFormReferSiteList(HttpServletRequest request) throws Exception
    {
        // The request supplies a single "id", a "mode" and an optional "checkbox" id list. The
        // sites being edited, bulk-edited or deleted are gathered so they can be removed from the
        // reference lists below.
        String siteID = request.getParameter( "id" );
        String mode = request.getParameter( "mode" );
        String [] siteIds = request.getParameterValues( "checkbox" );
        Set unwantedSiteSet = new HashSet();
        if(siteIds !=null && ("edit".equalsIgnoreCase(mode) || "bulkedit".equalsIgnoreCase(mode) || "delete".equalsIgnoreCase(mode) ))
        {
	        for (int i = 0 ; i<siteIds.length ; i++)
	        {
	        	try
	        	{
					// A checkbox value that is not a number is logged and skipped rather than
					// failing the whole request.
					unwantedSiteSet.add( new Long( siteIds[i]) );
				}
				catch (Exception e)
				{
					logger.log(Level.INFO,"Exception occurred in modifying stringarray to set:",e);
				}
	        }
        }
        else if( siteID !=null && "edit".equalsIgnoreCase(mode) )
        {
        	unwantedSiteSet.add(new Long( siteID ) );
        }
        
        // These are the candidate sites to refer to for configurations 1, 2 and 5. The gathered
        // ids are removed from each candidate set.
        Map operHourSiteReferMap = AdminOperationalUtil.getInstance().getSitesForSiteConfig( (Long)null, 1 );
        Map holiSiteReferMap = AdminOperationalUtil.getInstance().getSitesForSiteConfig( (Long)null, 2 );
        Map restSiteReferMap = AdminOperationalUtil.getInstance().getSitesForSiteConfig( (Long)null, 5 );
        operHourSiteReferMap.keySet().removeAll( unwantedSiteSet );
        holiSiteReferMap.keySet().removeAll( unwantedSiteSet );
        restSiteReferMap.keySet().removeAll( unwantedSiteSet );
        
        // A site id set as a request attribute is put back into its list with its name from
        // getAllSite(false). The three attributes are then removed so they do not carry over.
        if( request.getAttribute( "setSiteRefer" )!= null ){
            restSiteReferMap.put((Long)request.getAttribute( "setSiteRefer" ), ServiceDeskUtil.getInstance().getAllSite(false).get(request.getAttribute( "setSiteRefer" )) );
        }
        if( request.getAttribute( "setSiteReferOper" )!= null ){
        	operHourSiteReferMap.put((Long)request.getAttribute( "setSiteReferOper" ), ServiceDeskUtil.getInstance().getAllSite(false).get(request.getAttribute( "setSiteReferOper" )) );
        }
        if( request.getAttribute( "setSiteReferHoli" )!= null ){
        	holiSiteReferMap.put((Long)request.getAttribute( "setSiteReferHoli" ), ServiceDeskUtil.getInstance().getAllSite(false).get(request.getAttribute( "setSiteReferHoli" )) );
        }
        request.removeAttribute( "setSiteRefer" );
        request.removeAttribute( "setSiteReferOper" );
        request.removeAttribute( "setSiteReferHoli" );
        // Each map is turned into a list with 0 as the default entry before it is stored on the
        // request.
        request.setAttribute( "operHourSiteReferList", ServiceDeskUtil.getAsArrayListWithDefault(operHourSiteReferMap,0L ));
        request.setAttribute( "holiSiteReferList", ServiceDeskUtil.getAsArrayListWithDefault(holiSiteReferMap,0L ));
        request.setAttribute( "restSiteReferList", ServiceDeskUtil.getAsArrayListWithDefault(restSiteReferMap,0L) );
    }
    
    public List returnParentSiteList(List siteIds) throws Exception
    {
    	// Rows whose REFER_TO_SITE_ID matches the given ids are grouped by that column. The other
    	// columns are wrapped in MAX and re-aliased to their own names, so each group still reads
    	// back as one SiteConfigSettings row.
    	Criteria crt = new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteIds.toArray(), 8);
    	SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
    	Column siteConfigIdCol = new Column("SiteConfigSettings", "SITECONFIGID");
    	siteConfigIdCol = siteConfigIdCol.maximum();
    	siteConfigIdCol.setColumnAlias("SITECONFIGID");
    	siteConfigIdCol.setColumnName("SITECONFIGID");
    	siteConfigIdCol.setTableAlias("SiteConfigSettings");
    	sqImpl.addSelectColumn(siteConfigIdCol);
    	Column siteIdCol = new Column("SiteConfigSettings", "SITEID");
    	siteIdCol = siteIdCol.maximum();
    	siteIdCol.setColumnAlias("SITEID");
    	siteIdCol.setColumnName("SITEID");
    	siteIdCol.setTableAlias("SiteConfigSettings");
    	sqImpl.addSelectColumn(siteIdCol);
    	Column configIdCol = new Column("SiteConfigSettings", "CONFIGID");
    	configIdCol = configIdCol.maximum();
    	configIdCol.setColumnAlias("CONFIGID");
    	configIdCol.setColumnName("CONFIGID");
    	configIdCol.setTableAlias("SiteConfigSettings");
    	sqImpl.addSelectColumn(configIdCol);
    	Column siteReferCol = new Column("SiteConfigSettings", "REFER_TO_SITE_ID");
    	siteReferCol.setColumnAlias("REFER_TO_SITE_ID");
    	siteReferCol.setColumnName("REFER_TO_SITE_ID");
    	siteReferCol.setTableAlias("SiteConfigSettings");
    	sqImpl.addSelectColumn(siteReferCol);
    	sqImpl.addGroupByColumn(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"));
    	sqImpl.setCriteria(crt);
    	DataObject siteConfDO = DataAccessUtil.getInstance().get(sqImpl);
    	// The result holds one entry per distinct referred site found. If no row matches, it is
    	// null rather than an empty list. For example, given [4, 9] with three rows referring to 4
    	// and none to 9, the result is [4]. siteIds must be non-null.
    	List parentSitesList = null;
    	if (siteConfDO.containsTable("SiteConfigSettings"))
    	{
    		Iterator siteConfIter = siteConfDO.getRows("SiteConfigSettings");
    		parentSitesList = new ArrayList();
            while ( siteConfIter.hasNext() )
            {
                Row siteConfRow = (Row) siteConfIter.next();
                parentSitesList.add((Long) siteConfRow.get("REFER_TO_SITE_ID"));
            }
    	}
    	logger.log(Level.FINE, "parentSitesList - {0}", parentSitesList);
    	return parentSitesList;
    	
    }
    
    public JSONObject getReferSiteCountLink(List siteIds) throws Exception
    {
    	SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SDOrganization"));
    	sqImpl.addJoin(new Join("SDOrganization", "SiteConfigSettings", new String[] { "ORG_ID" }, new String[] { "SITEID" }, 2));
    	sqImpl.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
    	sqImpl.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
    	sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
    	// Only rows for configurations 1, 2 and 4 in "refer" mode that point at one of the given
    	// parents are read. The rows are sorted by parent and then by site name, so the child
    	// names come out in alphabetical order.
    	Criteria crt = new Criteria(Column.getColumn("SiteConfigSettings","REFER_TO_SITE_ID"), siteIds.toArray(),8);
    	crt = crt.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Object[] { 1,2,4 }, 8));
    	crt = crt.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 0, false));
    	sqImpl.setCriteria(crt);
    	SortColumn sc = new SortColumn(Column.getColumn("SiteConfigSettings","REFER_TO_SITE_ID"),true);
    	SortColumn sc1 = new SortColumn(Column.getColumn("SDOrganization","NAME"), true);
    	sqImpl.addSortColumn(sc);
    	sqImpl.addSortColumn(sc1);
    	DataObject siteDO = DataAccessUtil.getInstance().get(sqImpl);
    	Iterator siteIter = siteIds.iterator();
    	JSONObject parentSiteReferJSON = new JSONObject();
    	while(siteIter.hasNext())
    	{
    		Long parentSiteId = (Long)siteIter.next();
    		JSONArray ohChildSiteNameArray = new JSONArray();
    		JSONArray holiChildSiteNameArray = new JSONArray();
    		JSONArray restChildSiteNameArray = new JSONArray();
    		int ohChildSiteArrayLen = 0;
    		int holiChildSiteArrayLen = 0;
    		int restChildSiteArrayLen = 0;
    		Iterator siteConfigIter = siteDO.getRows("SiteConfigSettings", new Criteria(Column.getColumn("SiteConfigSettings","REFER_TO_SITE_ID"),parentSiteId,0));
    		Row siteConfigRow = null;
    		while(siteConfigIter.hasNext())
    		{
    			siteConfigRow = (Row)siteConfigIter.next();
    			String referSiteId = ((Long)siteConfigRow.get("SITEID")).toString();
    			Integer referConfigId = (Integer)siteConfigRow.get("CONFIGID");
    			// The child site's name is read from the joined SDOrganization rows in the same
    			// DataObject, so no extra query is needed.
    			String referSiteName = siteDO.getValue("SDOrganization", "NAME", new Criteria(Column.getColumn("SDOrganization","ORG_ID"),referSiteId,0)).toString();
    			if(referConfigId.equals(1))
    			{
    				ohChildSiteNameArray.put(referSiteName);
    				ohChildSiteArrayLen++;
    			}
    			else if(referConfigId.equals(2))
    			{
    				holiChildSiteNameArray.put(referSiteName);
    				holiChildSiteArrayLen++;
    			}
    			else if(referConfigId.equals(4))
    			{
    				restChildSiteNameArray.put(referSiteName);
    				restChildSiteArrayLen++;
    			}
    		}
    		// A key pair is added only when its count is above zero, so a parent with no referring
    		// sites maps to {}. For example, if "Austin" and "Berlin" both refer holidays to site
    		// 5, the result is
    		// {"5":{"holiChildSiteNameArray":["Austin","Berlin"],"holiChildSiteArrayLen":2}}.
    		JSONObject eachSiteConfigJSON = new JSONObject();
    		if(ohChildSiteArrayLen > 0)
    		{
    			eachSiteConfigJSON.put("ohChildSiteNameArray", ohChildSiteNameArray);
    			eachSiteConfigJSON.put("ohChildSiteArrayLen", ohChildSiteArrayLen);
    		}
    		if(holiChildSiteArrayLen > 0)
    		{
    			eachSiteConfigJSON.put("holiChildSiteNameArray", holiChildSiteNameArray);
    			eachSiteConfigJSON.put("holiChildSiteArrayLen", holiChildSiteArrayLen);
    		}
    		if(restChildSiteArrayLen > 0)
    		{
    			eachSiteConfigJSON.put("restChildSiteNameArray", restChildSiteNameArray);
    			eachSiteConfigJSON.put("restChildSiteArrayLen", restChildSiteArrayLen);
    		}
    		parentSiteReferJSON.put(parentSiteId.toString(), eachSiteConfigJSON);
    	}
    	logger.log(Level.FINE,"getReferSiteCountLink :: parentSiteReferJSON:{0}", parentSiteReferJSON);
    	return parentSiteReferJSON;
    }
    
    public JSONObject getSiteDetailsAndConfig(List siteIds) throws Exception
    {
    	SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SDOrganization"));
    	sqImpl.addJoin(new Join("SDOrganization", "SiteConfigSettings", new String[] { "ORG_ID" }, new String[] { "SITEID" }, 2));
    	sqImpl.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
    	sqImpl.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
    	sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings", "*"));
    	Criteria crt = new Criteria(Column.getColumn("SDOrganization","ORG_ID"), siteIds.toArray(),8);
    	crt = crt.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Object[] { 1,2,4 }, 8));
    	sqImpl.setCriteria(crt);
    	SortColumn sc1 = new SortColumn(Column.getColumn("SDOrganization","NAME"), true);
    	sqImpl.addSortColumn(sc1);
    	DataObject siteDO = DataAccessUtil.getInstance().get(sqImpl);
    	// The LinkedHashMap keeps the name-sorted query order and collapses repeated organization
    	// rows. The two arrays built from it stay parallel, and parentSiteCount equals the number
    	// of distinct sites found.
    	Map<String,String> siteMap = new LinkedHashMap<String,String>();
    	Iterator siteIter = siteDO.getRows("SDOrganization");
    	while(siteIter.hasNext())
    	{
    		Row siteRow = (Row)siteIter.next();
    		siteMap.put(siteRow.get("ORG_ID").toString(), siteRow.get("NAME").toString());
    	}
    	Iterator siteIdsIter = siteIds.iterator();
    	JSONObject allSiteConfigJSON = new JSONObject();
    	while(siteIdsIter.hasNext())
    	{
    		Long siteID = (Long)siteIdsIter.next();
    		JSONObject siteConfigJSON = new JSONObject();
    		Criteria crit = new Criteria(Column.getColumn("SiteConfigSettings","SITEID"), siteID, 0);
    		Iterator siteRowIter = siteDO.getRows("SiteConfigSettings",crit);
    		while(siteRowIter.hasNext())
    		{
    			Row currentRow = (Row)siteRowIter.next();
    			int configID = (Integer)currentRow.get("CONFIGID");
    			String settingDetail = (String)currentRow.get("SETTINGDETAIL");
    			
    			// The mode of configuration 1, 2 or 4 is stored under OH, HOLI or REST. For
    			// example, site 5 with 1 "custom" and 2 "refer" gives
    			// {"5":{"OH":"custom","HOLI":"refer"}}. Configurations the site lacks are left
    			// out.
    			if(configID == 1)
    			{
    				siteConfigJSON.put(OPERATIONALHOURS_STRING_CONSTANT, settingDetail);
    			}
    			if(configID == 2)
    			{
    				siteConfigJSON.put(HOLIDAYS_STRING_CONSTANT, settingDetail);
    			}
    			if(configID == 4)
    			{
    				siteConfigJSON.put(REST_STRING_CONSTANT, settingDetail);
    			}
    		}
    		allSiteConfigJSON.put(siteID.toString(), siteConfigJSON);
    	}
    	JSONArray parentSiteKeyArray = new JSONArray();
    	JSONArray parentSiteValueArray = new JSONArray();
    	for (Map.Entry<String, String> entry : siteMap.entrySet())
    	{
    	    String key = entry.getKey();
    	    String value = entry.getValue();
    	    parentSiteKeyArray.put(key);
    	    parentSiteValueArray.put(value);
    	}
    	JSONObject reqJson = new JSONObject();
    	reqJson.put("parentSiteKeyArray", parentSiteKeyArray);
    	reqJson.put("parentSiteValueArray", parentSiteValueArray);
    	reqJson.put("parentSiteCount", siteMap.size());
    	reqJson.put("siteConfigJSON", allSiteConfigJSON);
    	return reqJson;
    }
    
    public String getSiteConfigName(int configID) throws Exception
    {
    	// Any id outside 1 to 7, such as 0, keeps the generic label.
    	String configName = "Site Configuration";
		if(configID == 1)
		{
			configName = "Operational hours";
		}
		else if(configID == 2)
		{
			configName = "Holidays";
		}
		else if(configID == 3)
		{
			configName = "Departments";
		}
		else if(configID == 4)
		{
			configName = "Technicians / Site Association";
		}
		else if(configID == 5)
		{
			configName = "Support Groups";
		}
		else if (configID == 6)
		{
			configName = "Business Rules";
		}
		else if (configID == 7)
		{
			configName = "Service Level Agreements";
		}
		return configName;
    }
    
    public  Map getUserSites( Long userId, String module ) throws Exception
	{
    	
    	ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
    	// The site map for the user and module comes from ServiceDeskUtil. The entry for key 0 is
    	// put directly into the map that call returned.
    	Map userSites = sdUtil.getUserSites( userId,module);

		// Administrators, all-access technicians, and holders of either of the two listed roles
		// also get the "not in any site" choice.
		if(sdUtil.isUserContainsRole("SDAdmin", userId ) || sdUtil.getSDAllAccessTechnicians(null).containsKey( userId) 
				||sdUtil.isUserContainsRole("ViewRequestsNotInAnySite",userId)|| sdUtil.isUserContainsRole("Resources not in any site",userId))
		{
			userSites.put( 0L, "Not associated to any site" );
		}

		return userSites;
	}

	public Long validateAndGetSiteIdForAPI(JSONObject siteJSON, Long currentSiteId, Long userId,String siteModule) throws Exception
	{
		// A numeric id takes precedence over a name. An explicit id of -1 is handled as though no
		// id was given. The result is null whenever the user may not use the site or it cannot be
		// resolved.
		long siteId = siteJSON.optLong("id", -1L);
		String siteName = siteJSON.optString("name", null);
		
		Long siteIdToReturn = null;
		if (siteId != -1L)
		{
			// A site equal to the entity's current site is accepted without further checks.
			// Otherwise a technician must have it among getUserSites, and a requester must match
			// their own site.
			if (currentSiteId != null && currentSiteId.equals(siteId))
			{
				siteIdToReturn = siteId;
			}
			else if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId))
			{
				Map<Long, String> userPermittedSites = getUserSites(userId,siteModule);
				if (userPermittedSites.containsKey(siteId))
				{
					siteIdToReturn = siteId;
				}
			}
			else
			{
				long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
				// A requester with no site (-1) may only pick 0. For example, requester site -1
				// with {"id":0} returns 0, but {"id":3} returns null.
				if ((reqSiteId == siteId) || ((reqSiteId == -1L) && (siteId == 0L)))
				{
					siteIdToReturn = siteId;
				}
			}
		}
		else if (siteName != null)
		{
			if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId))
			{
				Map<Long, String> userPermittedSites = getUserSites(userId,siteModule);
				// Names are compared without regard to case. The first permitted site with that
				// name, in map order, wins.
				for (Map.Entry<Long, String> entry : userPermittedSites.entrySet())
				{
					if (siteName.equalsIgnoreCase(entry.getValue()))
					{
						siteIdToReturn = entry.getKey();
						break;
					}
				}
			}
			else
			{
				long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
				Map<Long, String> activeSites = ServiceDeskUtil.getInstance().getAllActiveSites();
				if ((activeSites.get(reqSiteId) != null) && (activeSites.get(reqSiteId).equalsIgnoreCase(siteName)))
				{
					siteIdToReturn = reqSiteId;
				}
			}
			// If no other match was found, a name equal to the current site's name still resolves
			// to the current site.
			if ((siteIdToReturn == null) && (currentSiteId != null))
			{
				Map allSites = ServiceDeskUtil.getInstance().getAllSite();
				String currentSiteName = (String) allSites.get(currentSiteId);
				if (siteName.equalsIgnoreCase(currentSiteName))
				{
					siteIdToReturn = currentSiteId;
				}
			}
		}
		return siteIdToReturn;
	}
	
	public JSONObject getTrimmedSiteForAPI(Long siteId, Boolean selectAll) throws Exception
	{
		JSONObject siteJSON = null;
		if (siteId != null)
		{
			// selectAll is unboxed and negated, so it must not be null. The result is
			// {"id","name"} only when the id is in that site map; otherwise it is null.
			Map sites = ServiceDeskUtil.getInstance().getAllSite(! selectAll);
			if (sites.containsKey(siteId))
			{
				siteJSON = new JSONObject().put("id", siteId).put("name", sites.get(siteId));
			}
		}
		return siteJSON;
	}
	
	/**
	 * used to add a new site to the application
	 * 
	 * @param form
	 * @param userID
	 * @return
	 * @throws Exception
	 */
	public DataObject addSiteDetails( ActionForm form, Long userID ) throws Exception
    {
		logger.log(Level.FINE, "addSiteDetails - starts");
		DataObject addedCatg = null;
		// The site, its copied groups and departments, and its configuration settings are written
		// in one user transaction. Propagation to the other portals happens only after the commit.
		ResourcesUtil.getInstance().getUserTransaction().begin();
		addedCatg = AdminOperationalUtil.getInstance().addSiteInfo(form, userID, false);
		Long siteId =  (Long) addedCatg.getFirstValue("SiteDefinition", "SITEID");
		getInstance().addCITypeForGrp( (SiteDefForm) form, siteId, "add" );
		getInstance().addCITypeForDept( (SiteDefForm) form, siteId, "add" );
		if(!ServiceDeskUtil.getInstance().isAssetBuild() && !MDHSettings.getInstance().isMDHSetup()){
			// Configuration settings are written only in non-asset builds outside MDH setups.
			// Inside MDH setups, the rows come from addNewSiteToOtherPortals instead.
			AdminOperationalUtil.getInstance().setSiteConfigurationSettings( (Long) addedCatg.getFirstValue( "SDOrganization", "ORG_ID" ), (SiteDefForm) form );
		}
		ResourcesUtil.getInstance().getUserTransaction().commit();
		
		if(MDHSettings.getInstance().isMDHSetup()) {
			addNewSiteToOtherPortals(siteId);
		}
		logger.log(Level.FINE, "addSiteDetails - ends");
		return addedCatg;
    }
	
	public JSONObject getAllActiveSitesAsJson() throws Exception 
	{   
		Map siteList = ServiceDeskUtil.getInstance().getAllActiveSites();
		
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
	    // Each map entry becomes {"id","name"}, in the map's iteration order, under the key
	    // "Sites".
	    for (Object key : siteList.keySet()) {
	        Object value = siteList.get(key);
	        JSONObject item = new JSONObject();
	        item.put("id", key);
	        item.put("name", value);
	        ja.put(item);
	    }
	    jo.put("Sites", ja);
	    return jo;
	}
	
	/**
	 * used to add a new site to other portals and MAP user to it
	 * 
	 * @param siteId
	 * @throws Exception
	 */
	public void addNewSiteToOtherPortals(Long siteId) throws Exception {
		if(MDHSettings.getInstance().isMDHSetup()) {
			Map helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
			Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
			try {
				// Validation is skipped while each helpdesk is loaded into the thread. The finally
				// block reloads the caller's helpdesk and turns validation back on, even after a
				// failure.
				MDHThreadLocal.setUserSkipValidation(true);
				for(Object keyObj : helpdeskDetails.keySet())
				{
					Long HelpDeskID = (Long)keyObj;
					MDHThreadLocal.loadHelpdeskDetails(HelpDeskID);
				
					Row rowObj = null;
					DataObject dObjectNew = DataAccessUtil.getInstance().constructDataObject();
					
					// For each helpdesk, eight SiteConfigSettings rows are added: configuration 3
					// in "custom" mode, the rest in "refer" mode, all with a null reference.
					// Configuration 7 also adds user-site mapping entries for that helpdesk.
					for(int i=1; i<=8; i++) {
						rowObj = new Row("SiteConfigSettings");
						rowObj.set("SITEID", siteId);
						rowObj.set("CONFIGID", i);
						rowObj.set("REFER_TO_SITE_ID", (Long) null);
						
						if(3 == i) {
							rowObj.set("SETTINGDETAIL",CUSTOM_STRING_CONSTANT);
						} else {
							rowObj.set("SETTINGDETAIL",REFER_STRING_CONSTANT);
						}
						
						if(7 == i) {
							AdminOperationalUtil.getInstance().addUserSiteMappingEntries(siteId);
						}
						
						dObjectNew.addRow(rowObj);
					}
					
					DataAccessUtil.getInstance().add(dObjectNew);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskID);
				MDHThreadLocal.setUserSkipValidation(false);
			}
			
		}
	}
	
	private Boolean usersPresentInGivenSites(Long siteID) throws Exception {
		Criteria crt = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteID,0);
		SelectQuery sqImpl = AdminSelectQueryUtil.getInstance().getUserSiteAssociation(crt);
		// Range(0,1) fetches at most one row, so this works as an existence check for users in a
		// department of the site.
		sqImpl.setRange(new Range(0,1));
		DataObject usersDO = DataAccessUtil.getInstance().get(sqImpl);
		if(usersDO.containsTable("UserDepartment")){
			return true;
		}
		return false;
	}

	private Boolean isAssetAssociated(Long siteID) throws Exception {
		Criteria crt = new Criteria(Column.getColumn("ResourceLocation", "SITEID"),siteID,0);
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceLocation"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceLocation","RESOURCEID"));
		sqImpl.setCriteria(crt);
		// This is also an existence check limited to one row: it tests whether any resource is
		// located at the site.
		sqImpl.setRange(new Range(0,1));
		DataObject assetDO = DataAccessUtil.getInstance().get(sqImpl);
		if (assetDO.containsTable("ResourceLocation")) {
			return true;
		}
		return false;
	}

	private void updateUserSite(Long fromSiteID, Long toSiteID) throws Exception{

		/**Updating the user's site id **/
		Criteria crt = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),fromSiteID, 0);
		DataObject usersDO = DataAccessUtil.getInstance().get(AdminSelectQueryUtil.getInstance().getUserSiteAssociation(crt));

		Criteria chgcrt = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),toSiteID, 0);
		DataObject chgusersDO = DataAccessUtil.getInstance().get("DepartmentDefinition",chgcrt);

		Iterator prevdeptIter = usersDO.getRows("DepartmentDefinition");
		while(prevdeptIter.hasNext())
		{
			Row prevdept = (Row)prevdeptIter.next();
			// Each source department is matched by name, with the extra false flag, among the
			// departments of the target site that were loaded once above. A missing department is
			// created through addDept, and a null target site creates it with a null site.
			Criteria deptCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),prevdept.get("DEPTNAME").toString(), 0, false);
			Long prevdeptId = (Long) prevdept.get("DEPTID");

			Long deptId;
			Row currdeptRow = chgusersDO.getRow("DepartmentDefinition",deptCrit);
			
			if(currdeptRow == null){
				deptId = addDept(prevdept.get("DEPTNAME").toString(),toSiteID != null ? toSiteID.toString() : null);
			}else{
				deptId= new Long(currdeptRow.get("DEPTID").toString());
			}

			// Only the users of this source department are collected. Departments without users
			// cause no API call.
			Iterator userDeptItr=usersDO.getRows("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "DEPTID"),prevdeptId, 0));
			ArrayList<Long> userList = new ArrayList<Long>();
			while(userDeptItr.hasNext())
			{
				Row userDeptRow = (Row)userDeptItr.next();
				userList.add((Long)userDeptRow.get("USERID"));
			}
			
			if (userList.size() !=0){
				JSONObject inputData = new JSONObject();
				inputData.put("department", new JSONObject()
						.put("id", deptId));
				
				// The bulk update moves the users to the target department, using the "orguser"
				// entity in MDH setups and "user" otherwise. checkAPIResponse turns the first
				// failed entry into an exception. For example, users 1 and 2 in "HR" at site 5,
				// moving to site 9 which has "hr", end up in site 9's "hr".
				String entityName = MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user";

				APIRequest apiRequest = SDPAPIUtil.invokeBulkUpdateAPI(entityName,userList.toArray(new Long[userList.size()]),null,inputData,MDHThreadLocal.getUserId(),true,true,true,false,null,false);
				checkAPIResponse(apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONArray("response_status"));
			}
		}
	}


	private void updateAssetSite(String[] siteIds,Long newSiteId) throws Exception
	{
		/**Moving the asset owners' departments to the new site **/
		Criteria crt = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteIds, 8);
		// These are the asset-owning departments of the deleted sites. Each is matched by name in
		// the new site, and their owners are reassigned.
		DataObject usersDO = DataAccessUtil.getInstance().get(AdminSelectQueryUtil.getInstance().getAssetDeptAssociation(crt));

		Criteria chgcrt = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),newSiteId, 0);
		DataObject chgusersDO = DataAccessUtil.getInstance().get("DepartmentDefinition",chgcrt);

		Iterator prevdeptIter = usersDO.getRows("DepartmentDefinition");

		Long userID = ServiceDeskUtil.getInstance().getUserId();
		while(prevdeptIter.hasNext()) {
			Row prevdept = (Row)prevdeptIter.next();

			Criteria deptCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),prevdept.get("DEPTNAME").toString(), 0);
			Row currdeptRow = chgusersDO.getRow("DepartmentDefinition",deptCrit);
			Criteria assetOwnerCrt = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"),prevdept.get("DEPTID"), 0);

			Long deptId = null;
			Long prevSiteId = ((Long)(prevdept.get("SITEID")));

			if(currdeptRow == null){
				// Outside MDH setups a missing department is created in the new site. In MDH
				// setups none is created, deptId stays null, and that department's owners are not
				// reassigned.
				if(!MDHSettings.getInstance().isMDHSetup()){
					deptId = addDept(prevdept.get("DEPTNAME").toString(),newSiteId != null ? newSiteId.toString() : null);
				}
			}else{
				deptId= new Long(currdeptRow.get("DEPTID").toString());
			}

			if(deptId != null){
				addResourceOwnerDetails(assetOwnerCrt,deptId,userID,newSiteId,prevSiteId);
			}

		}

		// For each deleted site, three queries collect assets located at that site, and each found
		// asset is moved with handleSiteChange. An asset found by more than one query is handled
		// once per query.
		for(int i =0; i<siteIds.length; i++)
		{
			/* not in use */
			SelectQuery sq1 = new SelectQueryImpl(Table.getTable("Resources"));
			sq1.addJoin( new Join("Resources", "ResourceLocation", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1 ) );
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
			sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
			Column dc = new DerivedColumn("RESOURCEID",sqImpl);

			// The first query compares the resource id against the SoftwareLicenses and
			// ResourceOwner id subqueries, both with comparator 9.
			Criteria slCri = new Criteria(Column.getColumn("Resources","RESOURCEID"), dc, 9);
			Criteria siteCri = new Criteria(Column.getColumn("ResourceLocation","SITEID"),Long.parseLong(siteIds[i]),0);

			SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("ResourceOwner"));
			sqImpl1.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
			Column dc1 = new DerivedColumn("RESOURCEID",sqImpl1);

			Criteria statCri = new Criteria(Column.getColumn("Resources","RESOURCEID"), dc1, 9);
			Criteria c = siteCri.and(slCri);
			c = c.and(statCri);
			sq1.setCriteria(c);
			sq1.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sq1.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));

			DataObject notInUseAssetDO = DataAccessUtil.getInstance().get(sq1);
			logger.log(Level.FINE, "dataobject to update asset site (not in use){0}", notInUseAssetDO);
			Iterator itr = notInUseAssetDO.getRows("Resources");

			while(itr.hasNext()){
				Row resRow = (Row)itr.next();
				Long resId = (Long)resRow.get("RESOURCEID");
				AssetUtil.getInstance().handleSiteChange(resId, newSiteId, new Long(siteIds[i]), true, true);
			}

			/*  assets which has user's assigned and didnt have any department association */
			SelectQuery sq2 = new SelectQueryImpl(Table.getTable("ResourceOwner"));
			sq2.addJoin( new Join("ResourceOwner", "ResourceLocation", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1 ) );
			// The second query covers owner rows with no department, which the department-based
			// pass above does not reach.
			Criteria userCri = new Criteria(Column.getColumn("ResourceOwner","DEPTID"),null, 0);

			sq2.setCriteria(userCri.and(siteCri));
			sq2.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
			sq2.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));

			DataObject otherAssetDO = DataAccessUtil.getInstance().get(sq2);

			logger.log(Level.FINE, "dataobject to update asset site (assign for user and does not have  dept association){0}", otherAssetDO);
			Iterator itr2 = otherAssetDO.getRows("ResourceLocation");

			while(itr2.hasNext()){
				Row resRow = (Row)itr2.next();
				Long resId = (Long)resRow.get("RESOURCEID");
				AssetUtil.getInstance().handleSiteChange(resId, newSiteId, new Long(siteIds[i]), true, true);
			}

			/* assets which have an owner entry */
			SelectQuery sq3 = new SelectQueryImpl(Table.getTable("Resources"));
			sq3.addJoin( new Join("Resources", "ResourceLocation", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1 ) );

			SelectQueryImpl sqImpl3 = new SelectQueryImpl(Table.getTable("ResourceOwner"));
			sqImpl3.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
			Column dc3 = new DerivedColumn("RESOURCEID",sqImpl3);
			// The third query covers resources whose id matches the ResourceOwner subquery with
			// comparator 8.
			Criteria roCri = new Criteria(Column.getColumn("Resources","RESOURCEID"), dc3, 8);

			sq3.setCriteria(roCri.and(siteCri));
			sq3.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sq3.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));

			DataObject diffSiteAssetDO = DataAccessUtil.getInstance().get(sq3);
			logger.log(Level.FINE, "dataobject to update asset site (other asset) {0}", diffSiteAssetDO);

			Iterator itr3 = diffSiteAssetDO.getRows("ResourceLocation");
			while(itr3.hasNext()){
				Row resRow = (Row)itr3.next();
				Long resId = (Long)resRow.get("RESOURCEID");
				AssetUtil.getInstance().handleSiteChange(resId,newSiteId,new Long(siteIds[i]), true, true);
			}
			// License moves and site IP mapping moves happen only for IT helpdesks.
			if(MDHSettings.getInstance().isITHelpdesk())
			{
				updateSiteChangeForLicenses(Long.valueOf(siteIds[i]), newSiteId);
				try
				{
					SelectQuery autoSiteQ = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
					autoSiteQ.addSelectColumn(Column.getColumn("SiteIPMapping", "ID"));
					autoSiteQ.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
					autoSiteQ.addSelectColumn(Column.getColumn("SiteIPMapping", "IPADDRESS"));
					Criteria autoSiteC = new Criteria(Column.getColumn("SiteIPMapping", "SITEID"), Long.parseLong(siteIds[i]), 0);
					autoSiteQ.setCriteria(autoSiteC);
					
					DataObject dobCheck = DataAccessUtil.getInstance().get(autoSiteQ);
					// Only the first SiteIPMapping row of the deleted site is handled. Its mapping
					// is deleted through the API, and its address is then carried to the new site.
					if(dobCheck != null && dobCheck.containsTable("SiteIPMapping"))
					{
						Row autoSiteR = dobCheck.getFirstRow("SiteIPMapping");
						Long oldId = Long.parseLong(autoSiteR.get("ID").toString());
						String oldIP = autoSiteR.get("IPADDRESS").toString();
						
						APIRequest delRequest = SDPAPIUtil.invokeDeleteAPI("site_ip_mapping", oldId, null,MDHThreadLocal.getUserId(),true,true,false,null);
						JSONObject delResponse = delRequest.er.getResultJSON(EntityOperation.DELETE);
						
						if( delResponse != null && delResponse.has("response_status") )
						{
							JSONObject rs = delResponse.optJSONObject("response_status");
							if( rs != null && rs.has("status") && "success".equals(rs.optString("status")))
							{
								logger.log(Level.INFO, "site_ip_mapping removed for the site being deleted");
							}
							else
							{
								logger.log(Level.INFO, "unable to remove site_ip_mapping for the site being deleted");
							}
						}
						
						if((newSiteId != null))
						{
							APIRequest upRequest=null;
							JSONObject upResponse=null;
							JSONObject siteip = new JSONObject();
							
							SelectQuery autoSiteQ2 = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
							autoSiteQ2.addSelectColumn(Column.getColumn("SiteIPMapping", "ID"));
							autoSiteQ2.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
							autoSiteQ2.addSelectColumn(Column.getColumn("SiteIPMapping", "IPADDRESS"));
							Criteria autoSiteC2 = new Criteria(Column.getColumn("SiteIPMapping", "SITEID"), newSiteId, 0);
							autoSiteQ2.setCriteria(autoSiteC2);
							
							DataObject dobCheck2 = DataAccessUtil.getInstance().get(autoSiteQ2);
							// If the new site already has a mapping, its address becomes the old
							// address, a comma, then its own. For example, old "A" and existing
							// "B" give "A,B". Otherwise a new mapping holding "A" is added for the
							// new site.
							if(dobCheck2 != null && dobCheck2.containsTable("SiteIPMapping"))
							{
								Row autoSiteR2 = dobCheck2.getFirstRow("SiteIPMapping");
								Long oldId2 = Long.parseLong(autoSiteR2.get("ID").toString());
								String oldIP2 = autoSiteR2.get("IPADDRESS").toString();
								
								siteip.put("ipaddress", oldIP+","+oldIP2);
								siteip.put("id", oldId2);
								
								upRequest = SDPAPIUtil.invokeUpdateAPI("site_ip_mapping",oldId2,null, siteip,MDHThreadLocal.getUserId(),true,true,true,false,null,false);
								upResponse = upRequest.er.getResultJSON(EntityOperation.UPDATE);
								
								
							}
							else
							{
								siteip.put("ipaddress", oldIP);
								JSONObject site = new JSONObject();
								site.put("id", newSiteId);
								siteip.accumulate("site", site);
								
								upRequest = SDPAPIUtil.invokeAddAPI("site_ip_mapping",null, siteip,MDHThreadLocal.getUserId(),true,true,true,false,null,false);
								upResponse = upRequest.er.getResultJSON(EntityOperation.ADD);
							}
							
							if( upResponse != null && upResponse.has("response_status") )
							{
								JSONObject rs = upResponse.optJSONObject("response_status");
								if( rs != null && rs.has("status") && "success".equals(rs.optString("status")))
								{
									logger.log(Level.INFO, "site_ip_mapping added/updated for the newly associated site");
								}
								else
								{
									logger.log(Level.INFO, "unable to add/update site_ip_mapping for the newly associated site");
								}
							}
							
						}
					}
					else
					{
						logger.log(Level.INFO, "site_ip_mapping is not present for the site being deleted");
					}
				}
				catch(Exception e)
				{
					// Any failure in the IP mapping move is printed and logged as severe, but it
					// does not stop the site deletion.
					e.printStackTrace();
					logger.log(Level.SEVERE, "Failed to Hanlde site_ip_mapping entity migration during Site delete");
				}
			}
		}

	}


	private void checkAPIResponse(JSONArray response) throws Exception
	{
		// Entries with status "success" are skipped. The first other entry throws with its first
		// message, or with generic text when it has no messages.
		for(int i=0; i<response.length(); i++){
			JSONObject temp = response.getJSONObject(i);
			if(temp.has("status") && temp.getString("status").equals("success")){
				continue;
			}
			if(temp.has("messages")){
				throw new Exception(temp.getJSONArray("messages").get(0).toString());
			}else{
				throw new Exception("Failed during updating user's department");
			}
		}
	}
	
	public HashMap<String, Object> validateAndModifyInputToEntityMovementHashMap(JSONObject inputJSON,Long[] ids) throws Exception {

		// convertedJSONInputToCriteria collects sets of referenced site ids and names for
		// validation. inputMap holds the inputs keyed by site id string, plus the two fixed
		// section keys.
		HashMap<String, Object> convertedJSONInputToCriteria = new HashMap<String, Object>();
		HashMap<String, Object> inputMap = new HashMap<String, Object>();

		if(inputJSON!=null){
			if(inputJSON.has("update_site_referring_configurations") && (!ServiceDeskUtil.getInstance().isAssetBuild())){
				JSONArray configMovement = inputJSON.getJSONArray("update_site_referring_configurations");
				int site_id_count = 0;
				for(int i=0; i<configMovement.length();i++){
					JSONObject site_referring_configurations = (JSONObject)configMovement.get(i);
					boolean hasSiteIDInInput = site_referring_configurations.has("id");
					// An entry's own "id" names its site and is then removed from the entry.
					// Without one, the entry is paired with ids at the same position.
					String inputSiteID = hasSiteIDInInput ? site_referring_configurations.get("id").toString() : ids[i].toString() ;
					if(hasSiteIDInInput) {
						site_id_count++;
						site_referring_configurations.remove("id");
					}
					genarateInputValidatorHashMap("update_site_referring_configurations", site_referring_configurations, convertedJSONInputToCriteria, inputSiteID);
					inputMap.put(inputSiteID, site_referring_configurations);

				}
				// With more than one site, either every entry names its site, or none does and the
				// counts must match. For example, ids [4,7] with [{"id":4},{}] throws; [{},{}]
				// pairs the entries with 4 and 7. A single id skips the check.
				if( (ids.length != 1) && ( (site_id_count != 0 && site_id_count != configMovement.length()) || (site_id_count == 0 && configMovement.length()!=ids.length) )) {
					throw new SDPAPIException(4001,new JSONObject().put("INVALID_INPUT", site_id_count==0?"number of site and size of move_site_referring_configurations is not same":"site id should be mentioned in all the move_site_referring_configurations json"));
				}
			}

			if(inputJSON.has("update_site_related_entities")){
				JSONObject site_related_entities = inputJSON.getJSONObject("update_site_related_entities");
				genarateInputValidatorHashMap("update_site_related_entities", site_related_entities, convertedJSONInputToCriteria, null);
				inputMap.put("update_site_related_entities", site_related_entities);
			}

			if(inputJSON.has("update_portal_user_criteria") && (!ServiceDeskUtil.getInstance().isAssetBuild())){
				JSONObject portalUserCriteria = inputJSON.getJSONObject("update_portal_user_criteria");
				genarateInputValidatorHashMap("update_portal_user_criteria", portalUserCriteria, convertedJSONInputToCriteria, null);
				// The portal user criteria section is kept only when it is not empty after
				// validation.
				if(portalUserCriteria.length()!=0){
					inputMap.put("update_portal_user_criteria", portalUserCriteria);
				}
			}
		}

		if(convertedJSONInputToCriteria.size()!=0){
			validateInput(convertedJSONInputToCriteria,ids);
		}

		return inputMap;
	}
	private void validateInput(HashMap<String, Object> convertedJSONInputToCriteria,Long[] ids) throws Exception {
		// The candidate sites are loaded once, covering every referenced id or name, so that each
		// validation set can be checked against the same DataObject.
		Criteria idAttributeCriteria = getInputSiteIDs(convertedJSONInputToCriteria);
		Criteria nameAttributeCriteria = getInputSiteNames(convertedJSONInputToCriteria);
		DataObject siteDO = getBaseSiteDOForDelete(ids, (idAttributeCriteria.or(nameAttributeCriteria)));
		validateAttributes(siteDO, convertedJSONInputToCriteria);
	}
	private void validateAttributes(DataObject siteDO, HashMap<String, Object> convertedJSONInputToCriteria) throws Exception {
		handleSpecialCases(convertedJSONInputToCriteria);
		for(String key : convertedJSONInputToCriteria.keySet()) {
			// The "ID_refer" and "NAME_refer" prefixes must be tested before "ID_" and "NAME_",
			// because the shorter prefixes match them too.
			if(key.startsWith("ID_refer")) {
				HashSet<Long> setID = (HashSet<Long>)convertedJSONInputToCriteria.get(key);
				validateReferringInputID(siteDO, key, setID);
			} else if(key.startsWith("NAME_refer")) {
				validateReferringInputName(siteDO, key, convertedJSONInputToCriteria);
			} else if(key.startsWith("ID_")) {
				HashSet<Long> setID = (HashSet<Long>)convertedJSONInputToCriteria.get(key);
				// Every referenced site must be among the candidates. For example, ID_x = {4,9}
				// with only site 4 loaded gives 1 against 2, and the key is thrown with code 4001.
				if(siteDO.getDataObject("SDOrganization",getInputIDCriteria(setID)).size("SDOrganization") != setID.size() ) {
					throw new SDPAPIException(4001,key);
				}
			} else if(key.startsWith("NAME_")) {
				HashSet<String> setName = (HashSet<String>)convertedJSONInputToCriteria.get(key);
				if(siteDO.getDataObject("SDOrganization",getInputNameCriteria(setName)).size("SDOrganization") != setName.size() ) {
					throw new SDPAPIException(4001,key);
				}
			}
		}
	}
	private void validateReferringInputName(DataObject siteDO, String key,
			HashMap<String, Object> convertedJSONInputToCriteria) throws Exception {
		HashSet<String> setName = (HashSet<String>)convertedJSONInputToCriteria.get(key);
		// A name set is valid only when every name matched an organization row. The matched ids
		// are then checked as referring targets.
		DataObject tempDO = siteDO.getDataObject("SDOrganization",getInputNameCriteria(setName));
		if(tempDO.size("SDOrganization") == setName.size() ) {
			HashSet<Long> setID = new HashSet<Long>();
			for(Iterator itr = tempDO.getRows("SDOrganization"); itr.hasNext();) {
				setID.add((Long)((Row)itr.next()).get("ORG_ID"));
				validateReferringInputID(siteDO, key, setID);
			}
		} else {
			throw new SDPAPIException(4001,key);
		}
	}
	private void validateReferringInputID(DataObject siteDO, String key, HashSet<Long> setID) throws Exception{
		Long[] siteIDs = new Long[setID.size()];
		setID.toArray(siteIDs);
		Criteria baseCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"),siteIDs, 8);
		// The configuration is taken from the key's text: "operational" gives 1, "holiday" gives
		// 2, and anything else gives 4. Each site must have a matching SiteConfigSettings row in
		// siteDO. Those rows exist only when getBaseSiteDOForDelete joined them.
		Object configID = 4;
		if(key.toLowerCase().contains("operational")) {
			configID = 1;
		} else if(key.toLowerCase().contains("holiday") ) {
			configID = 2;
		}
		baseCriteria = baseCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"),configID,0));
		DataObject siteconfigDO = siteDO.getDataObject("SiteConfigSettings", baseCriteria);
		if(siteconfigDO.size("SiteConfigSettings") != siteIDs.length) {
			throw new SDPAPIException(4001,key);
		}
	}
	private void handleSpecialCases(HashMap<String, Object> convertedJSONInputToCriteria) throws Exception {
		HashSet<Long> deptSetID = (HashSet<Long>)convertedJSONInputToCriteria.get("DeptID_updatePortalUserCriteria");
		if(deptSetID!=null) {
			Long [] deptIDs = new Long[deptSetID.size()];
			deptSetID.toArray(deptIDs);
			// Counts the non-deleted departments among the ids given for the portal user criteria.
			// For example, ids {3,8} where 8 is deleted gives a count of 1 against 2, and code
			// 4001 is thrown.
			Criteria deptIDCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),deptIDs,8);
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			Column countColumn = Column.getColumn("DepartmentDefinition", "DEPTID").count();
			countColumn.setColumnName("DEPTID");
			countColumn.setTableAlias("DepartmentDefinition");
			sqImpl.addSelectColumn(countColumn);
			sqImpl.setCriteria(deptIDCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"),false,0)));
			DataObject deptDO = DataAccessUtil.getInstance().get(sqImpl);
			Object count = deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
			if(((Integer)count).intValue() != deptIDs.length) {
				throw new SDPAPIException(4001,"DeptID_updatePortalUserCriteria");
			}
		}
	}
	private Criteria getInputSiteIDs(HashMap<String, Object> convertedJSONInputToCriteria) {
		// The union of every "ID_" set forms one criteria. An empty union still yields a criteria,
		// with an empty array.
		HashSet<Long> setID = new HashSet<Long>();
		for(String key : convertedJSONInputToCriteria.keySet()) {
			if(key.startsWith("ID_")) {
				setID.addAll((HashSet<Long>)convertedJSONInputToCriteria.get(key));
			}
		}
		return getInputIDCriteria(setID);
	}
	private Criteria getInputSiteNames(HashMap<String, Object> convertedJSONInputToCriteria) {
		HashSet<String> setName = new HashSet<String>();
		for(String key : convertedJSONInputToCriteria.keySet()) {
			if(key.startsWith("NAME_")) {
				setName.addAll((HashSet<String>)convertedJSONInputToCriteria.get(key));
			}
		}
		// Returns null when no names were given, unlike the id criteria.
		return setName.size()!=0 ? getInputNameCriteria(setName) : null;
	}
	private Criteria getBaseCriteriaForSiteDelete(Long[] ids) throws Exception{
		// Pairs ISDELETED false with a comparator-9 match on the ids being deleted.
		Criteria baseCriteria = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),false, 0);
		baseCriteria = baseCriteria.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"),ids, 9));
		return baseCriteria;
	}
	private void genarateInputValidatorHashMap(String inputName, JSONObject inputJSON, HashMap<String, Object> convertedJSONInputToCriteria,String inputSiteID) throws Exception {

		AeSdpBridgeInterface aeSdpBridgeInterface=null;
		// The bridge is created by reflection only in non-asset builds. The site-related-entities
		// section needs no bridge and is handled in this class.
		if(!ServiceDeskUtil.getInstance().isAssetBuild()){
			aeSdpBridgeInterface = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}

		if(inputName.equals("update_portal_user_criteria")){
			aeSdpBridgeInterface.validatePortalUserCriteria(inputJSON, convertedJSONInputToCriteria);
		}
		else if(inputName.equals("update_site_referring_configurations")){
			aeSdpBridgeInterface.fetchSiteReferringConfigsSiteForValidation(inputJSON, convertedJSONInputToCriteria,inputSiteID);
		}
		else if(inputName.equals("update_site_related_entities")){
			fetchSiteRelatedEntitesSiteForValidation(inputJSON, convertedJSONInputToCriteria);
		}
	}
	private Criteria getInputIDCriteria(HashSet<Long> setID) {
		Long[] siteIDs = new Long[setID.size()];
		setID.toArray(siteIDs);
		return new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),siteIDs, 8);
	}
	private Criteria getInputNameCriteria (HashSet<String> setName) {
		String[] siteNames = new String[setName.size()];
		setName.toArray(siteNames);
		return new Criteria(Column.getColumn("SDOrganization", "NAME"),siteNames, 8, false);
	}
	public void updateNameAndIDFromSiteObject(HashSet<Long> setID, HashSet<String> setName, JSONObject siteObject) {
		// optLong yields 0 when "id" is missing. An id of -1 adds nothing, because -1 later stands
		// for moving to no site. A name is used only when the id is 0, and it is stored
		// lowercased. For example, {"name":"North"} adds "north".
		Long siteID = siteObject.optLong("id");
		String siteName = siteObject.optString("name");
		if(siteID.longValue() != 0L) {
			if(siteID.longValue() != -1L) {
				setID.add(siteID);
			}
		} else if (!siteName.equals("")){
			setName.add(siteName.toLowerCase());
		}
	}

	private void fetchSiteRelatedEntitesSiteForValidation (JSONObject inputJSON, HashMap<String, Object> convertedJSONInputToCriteria) throws Exception {
		Iterator keys = inputJSON.keys();
		HashSet<Long> setID = new HashSet<>();
		HashSet<String> setName = new HashSet<>();
		while (keys.hasNext()) {
			// Each section value is cast to a JSONObject, and empty objects are skipped. The two
			// result keys are added only when their sets are non-empty.
			JSONObject siteObject = (JSONObject)inputJSON.get((String)keys.next());
			if(siteObject.length() != 0) {
				updateNameAndIDFromSiteObject(setID, setName, siteObject);
			}
		}
		if(setID.size()!=0) {
			convertedJSONInputToCriteria.put("ID_validateSiteRelatedEntities", setID);
		}
		if(setName.size()!=0) {
			convertedJSONInputToCriteria.put("NAME_validateSiteRelatedEntities", setName);
		}
	}
	public void preprocessSiteDelete(APIRequest apiRequest, HashMap<String, Object> entityMovementHashMap) throws Exception {
		Long siteID = apiRequest.inputData.getCurrentEntityID();
		
		// The shared sections and this site's own section are merged before the transaction
		// starts.
		JSONObject entityMovement = getSiteSpecificInput(entityMovementHashMap, siteID);

		boolean success = false;
		// Validation and entity movement share one transaction. If either throws, success stays
		// false, the finally block ends the transaction, and the exception propagates.
		try {
			apiRequest.beginTxn();
			validateSiteForDeletionAndSanitizeInput(siteID, entityMovement);
			performEntityMovement(siteID, entityMovement);
			apiRequest.commitTxn();
			success = true;
		} finally {
			// The portal user criteria update and the SiteAssociation cleanup run only after a
			// successful commit, outside the transaction.
			if (success) {
				if (entityMovement.has("update_portal_user_criteria")) {
					updatePortalUserCriteria(entityMovement.get("update_portal_user_criteria"));
				}
				if (MDHSettings.getInstance().isMDHSetup() && MDHUsers.getInstance().isUserContainsRole("SDAdmin")) {
					removeEntityFromSiteAssociation(siteID);
				}
			} else {
				apiRequest.endTxn();
			}
		}
	}

	private JSONObject getSiteSpecificInput(HashMap<String, Object> entityMovementHashMap, Long siteID) throws Exception{
		JSONObject entityMovement = new JSONObject();
		// Keys are copied in this order: the shared related-entities keys, then this site's own
		// keys, which overwrite equal keys, then the portal criteria. For example, a shared
		// {"move_asset_to":…} and the site's {"refer_referring_holidays_from":…} both end up in
		// one object.
		if ( entityMovementHashMap.containsKey("update_site_related_entities") ) {
			JSONObject tempEntityMovement = ((JSONObject) entityMovementHashMap.get("update_site_related_entities"));
			Iterator<String> keys = tempEntityMovement.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				entityMovement.put(key,(Object)tempEntityMovement.get(key));
			}
		}
		if ( entityMovementHashMap.containsKey(siteID.toString()) ) {
			JSONObject configMovement = ((JSONObject) entityMovementHashMap.get(siteID.toString()));
			Iterator<String> keys = configMovement.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				entityMovement.put(key,(Object)configMovement.get(key));
			}
		}
		if (entityMovementHashMap.containsKey("update_portal_user_criteria")) {
				entityMovement.put( "update_portal_user_criteria", entityMovementHashMap.get( "update_portal_user_criteria" ) );
		}
		return entityMovement;
	}
	private void validateSiteForDeletionAndSanitizeInput (Long siteID, JSONObject entityMovement) throws Exception {
		JSONObject siteReferringAndAssociatedEntities = getSiteReferringAndAssociatedEntities(siteID);
		JSONArray associatedEntities = siteReferringAndAssociatedEntities.has("associated_entities") ? siteReferringAndAssociatedEntities.getJSONArray("associated_entities") : new JSONArray();
		JSONObject referringConfigs = siteReferringAndAssociatedEntities.has("configurations_being_referred_by_other_sites") ? siteReferringAndAssociatedEntities.getJSONObject("configurations_being_referred_by_other_sites") : new JSONObject();
		// A copy is extended here, so the findings object thrown with code 4005 still shows the
		// site's associations as they were found.
		JSONArray tempAssociatedEntities = new JSONArray(associatedEntities.toString());
		Iterator<String> keys = referringConfigs.keys();
		while (keys.hasNext()) {
	        Object configName = keys.next();
			if(! configName.equals("name")){
				tempAssociatedEntities.put( configName );
			}
		}
		if (siteReferringAndAssociatedEntities.has("portal_user_criteria")) {
			tempAssociatedEntities.put("portal_user_criteria");
		}
		Map<String, String> SITEASSOCIATION_KEYMAPPING = getSiteAssociation_keyMapping();
		List<String> list = new ArrayList<String>();
		keys = entityMovement.keys();
		while (keys.hasNext()) {
			list.add(keys.next());
		}
		// Every finding must have a non-empty input under its mapped key. For example, a site
		// holding assets needs a non-empty "move_asset_to"; otherwise code 4005 is thrown with all
		// the findings.
		for (int i=0 ; i<tempAssociatedEntities.length(); i++ ) {
			String entityMovementName = SITEASSOCIATION_KEYMAPPING.get(tempAssociatedEntities.get(i));
			if (entityMovement.has(entityMovementName) && entityMovement.getJSONObject(entityMovementName).length() != 0) {
				list.remove(entityMovementName);
			} else {
				throw new SDPAPIException(4005,siteReferringAndAssociatedEntities);
			}
		}
		// Keys that no finding required are removed. For example, an extra "move_user_to" for a
		// site without users is dropped before any movement runs.
		keys = list.iterator();
		while (keys.hasNext()) {
			entityMovement.remove(keys.next());
		}
	}
	private JSONObject getSiteReferringAndAssociatedEntities(Long siteID) throws Exception {
		
		AeSdpBridgeInterface aeSdpBridgeInterface = null;
		
		if(!ServiceDeskUtil.getInstance().isAssetBuild()){
			aeSdpBridgeInterface = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}
		
		JSONArray associatedEntity = new JSONArray();
		JSONObject referringEntity = null;
		JSONObject portalUserCriteria = null;
		
		// An organization administrator in an MDH setup is checked only for users. An SDAdmin gets
		// the full check, with portal criteria checked only in MDH setups. Any other role gets
		// code 4002. The first branch wins for a user holding both roles.
		if (MDHSettings.getInstance().isMDHSetup() && MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin")) {
			if (usersPresentInGivenSites(siteID)) {
				associatedEntity.put("users");
			}
		} else if (MDHUsers.getInstance().isUserContainsRole("SDAdmin")) {
			if(aeSdpBridgeInterface != null && MDHSettings.getInstance().isMDHSetup()){
				portalUserCriteria = aeSdpBridgeInterface.inActiveEntityUsedInPortalCriteria();
			}
			associatedEntity = getSiteAssociatedEntities(siteID,aeSdpBridgeInterface);
			referringEntity =  getSiteReferringEntities(siteID,aeSdpBridgeInterface);
		} else {
			throw new SDPAPIException(4002);
		}
		
		return getFinalJSON(associatedEntity, referringEntity,portalUserCriteria);
	}
	private JSONArray getSiteAssociatedEntities(Long siteID , AeSdpBridgeInterface aeSdpBridgeInterface) throws Exception{
		JSONArray associatedEntity = new JSONArray();
		// An IP mapping at the site is reported as "asset" too, since updateAssetSite moves such
		// mappings along with assets.
		if(isAssetAssociated(siteID) || isSiteIpMapped(siteID)){
			associatedEntity.put("asset");
		}
		if(aeSdpBridgeInterface != null){
			if (aeSdpBridgeInterface.isRequestTemplateAssociated(siteID) ) {
				associatedEntity.put("request_template");
			}
			if (aeSdpBridgeInterface.isPMTaskAssociated(siteID) ) {
				associatedEntity.put("pm_task");
			}
		}
		// Users are reported here only outside MDH setups. Inside them, the organization
		// administrator path checks users.
		if (!MDHSettings.getInstance().isMDHSetup() && usersPresentInGivenSites(siteID)) {
			associatedEntity.put("users");
		}
		return associatedEntity;
	}
	private JSONObject getSiteReferringEntities(Long siteID,AeSdpBridgeInterface aeSdpBridgeInterface) throws Exception{
		if(aeSdpBridgeInterface != null){
			return aeSdpBridgeInterface.siteReferringEntities(siteID);
		}
		return null;
	}
	private JSONObject getFinalJSON(JSONArray associatedEntity, JSONObject referringEntity,JSONObject portalUserCriteria) throws Exception {
		// Only non-empty parts are added, so a site with nothing tied to it yields {}.
		JSONObject finalJSON = new JSONObject();
		if ( associatedEntity.length() != 0 ) {
			finalJSON.put("associated_entities", associatedEntity);
		}
		if ( referringEntity != null && referringEntity.length() != 0 ) {
			finalJSON.put("configurations_being_referred_by_other_sites", referringEntity);
		}
		if ( portalUserCriteria != null && portalUserCriteria.length() != 0 ) {
			finalJSON.put("portal_user_criteria",portalUserCriteria);
		}
		return finalJSON;
	}
	private Map<String, String> getSiteAssociation_keyMapping() throws Exception {
		// Maps each finding name to the input key that must supply a target. For example, "asset"
		// requires "move_asset_to".
		Map<String, String> SITEASSOCIATION_KEYMAPPING = new HashMap<String, String>();
		SITEASSOCIATION_KEYMAPPING.put("users", "move_user_to");
		SITEASSOCIATION_KEYMAPPING.put("asset", "move_asset_to");
		SITEASSOCIATION_KEYMAPPING.put("request_template", "move_template_to");
		SITEASSOCIATION_KEYMAPPING.put("pm_task", "move_pm_task_to");
		SITEASSOCIATION_KEYMAPPING.put("operational_hours", "refer_referring_operational_hours_from");
		SITEASSOCIATION_KEYMAPPING.put("holidays", "refer_referring_holidays_from");
		SITEASSOCIATION_KEYMAPPING.put("tech_group_rules_sla", "refer_referring_tech_group_rules_sla_from");
		SITEASSOCIATION_KEYMAPPING.put("portal_user_criteria", "update_portal_user_criteria");
		return SITEASSOCIATION_KEYMAPPING;
	}
	
	private void performEntityMovement(Long siteID,JSONObject entities)throws Exception{
		try{
			Iterator<String> keys = entities.keys();
			while ( keys.hasNext() ) {
				String key = keys.next();
				performEntityMovement( key, entities.get( key ), siteID );
			}
		}catch ( SDPAPIException e )
		{
            // SDPAPIException is rethrown unchanged. Any other failure is wrapped as code 4004,
            // with its message appended.
            throw e;
        }catch ( Exception e )
        {
            throw new SDPAPIException( 4004, "Failed to perform entity Movement. Exception:"+e.getMessage());
        }
	}



	private void removeEntityFromSiteAssociation(Long siteID) throws Exception {
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SiteAssociation", "ASSOCIATED_SITEID"), siteID, 0));
	}

	private void performEntityMovement(String entityMovementKey, Object entityMovementValue, Long fromSiteID) throws Exception {

			// The portal criteria are applied by preprocessSiteDelete after the commit, not here.
			if ( entityMovementKey.equals("update_portal_user_criteria")) {
				return;
			}

			Long toSiteID = ((JSONObject) entityMovementValue).optLong("id");
			String siteName = ((JSONObject)entityMovementValue).optString("name");

			// An id of 0 means the target is resolved by name, and an unknown name throws.
			// optString returns an empty string, not null, when "name" is absent. An id of -1
			// becomes null, meaning no site.
			if( toSiteID.longValue() == 0L) 
			{
				if(siteName != null)
				{
					toSiteID = ServiceDeskUtil.getInstance().getSiteId(siteName);
					if(toSiteID == null)
					{
						throw new Exception("Given Site is not Present in the Application");
					}
				}
			}
			else if (toSiteID.longValue() == -1L) {
				toSiteID = null;
			}

			// Assets and users are moved in this class. Other keys go to the bridge, and in asset
			// builds they are rejected.
			if ( entityMovementKey.equals( "move_asset_to" ) ) {
				updateAssetSite( new String[] { fromSiteID.toString() }, toSiteID);
			} else if ( entityMovementKey.equals( "move_user_to" ) ) {
				updateUserSite( fromSiteID, toSiteID );
			} else if (! ServiceDeskUtil.getInstance().isAssetBuild() ){
				AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				aeSdpBridgeInterface.moveEntityToAnotherSite(entityMovementKey, fromSiteID, toSiteID);
			} else {
				throw new Exception("Wrong Input, Mentioned Entity movement is not possible ");
			}
	}

	private void updatePortalUserCriteria( Object entityMovementValue) throws Exception {
		// In asset builds the update is refused with an exception.
		if(! ServiceDeskUtil.getInstance().isAssetBuild() ){
			AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			aeSdpBridgeInterface.updatePortalUserCriteria( (JSONObject)entityMovementValue );
		} else {
			throw new Exception("Wrong Input, Mentioned Entity movement is not possible ");
		}
	}

	public void handleSiteDelete(APIRequest apiRequest,EntityMessages messages) throws Exception {
		Boolean isESMSetUp = MDHSettings.getInstance().isMDHSetup();
		Long siteID = apiRequest.inputData.getCurrentEntityID();
		Boolean canProceedForDeletion = true;

		// Only MDH setups check pending associations first. Elsewhere deletion always proceeds.
		if (isESMSetUp) {
			canProceedForDeletion = handlePendingAssociation(apiRequest, siteID, messages);
		}
  
		if ( canProceedForDeletion ) {
		
			try {
				apiRequest.beginTxn();
				deleteSite(siteID);
				apiRequest.commitTxn();
			} catch (DataAccessException daex) {
				apiRequest.endTxn();
				// After a DataAccessException the transaction ends. If the user is not an SDAdmin
				// in an MDH setup, and the error code is 1016 or the message mentions "foreign" in
				// any case, the site is soft-deleted and an info message is added. The exception
				// is not rethrown in either branch.
				if (((MDHUsers.getInstance().isUserContainsRole("SDAdmin") && MDHSettings.getInstance().isMDHSetup()) || ((daex.getErrorCode() != 1016) && !daex.getMessage().toLowerCase().contains("foreign")))) {
					;
				} else {
					JSONObject returnJSON = new JSONObject();
					returnJSON.put("message", SDResourceBundle.getI18nMsg("sdp.admin.site.deletesite.failure.referenced"));
					returnJSON.put("name", ServiceDeskUtil.getInstance().getSiteName(siteID));
					messages.addMessageObject(MessageType.INFO, 4005, returnJSON);
					markSiteAsDeleted(siteID);
				}
			} finally {
				apiRequest.endTxn();
			}
		} else if(isESMSetUp && MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin")){  	
			markSiteAsDeleted(siteID);
		}
	}
	private Boolean handlePendingAssociation(APIRequest apiRequest, Long siteID, EntityMessages messages) throws Exception {
		// An SDAdmin in an MDH setup may proceed only when no helpdesk holds a SiteAssociation row
		// for the site.
		if (MDHUsers.getInstance().isUserContainsRole("SDAdmin") && MDHSettings.getInstance().isMDHSetup()) {
			Boolean siteAssociationPresent = doesSiteAssociationPresentInOtherPortals(siteID);
			return ! siteAssociationPresent;
		} else if (MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") || MDHSettings.getInstance().isMDHSetup() == false ){
			return checkSiteAssociationInAllPortals(apiRequest, siteID, messages);
		} else {
			throw new SDPAPIException(4002);
		}
	}
	private Boolean doesSiteAssociationPresentInOtherPortals(Long siteID) throws Exception {
		DataObject dob = MDHSettings.getInstance().getAllHelpdeskData("SiteAssociation", new Criteria(Column.getColumn("SiteAssociation", "ASSOCIATED_SITEID"),siteID, 0));
		if (dob.containsTable("SiteAssociation")) {
			return true;
		}
		return false;
	}
	private Boolean checkSiteAssociationInAllPortals(APIRequest apiRequest, Long siteID, EntityMessages messages) throws Exception {
		AeSdpBridgeInterface aeSdpBridgeInterface = null;
		if(! ServiceDeskUtil.getInstance().isAssetBuild()){
			aeSdpBridgeInterface =  (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}
		//siteAssociationHashMap contains HelpdeskID vs EntityType of the site association present in that particular portal
		JSONObject siteAssociationHashMap = new JSONObject();
		// The caller's helpdesk is saved so that the finally block can reload it after visiting
		// every helpdesk.
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try{
			DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			MDHThreadLocal.setUserSkipValidation(true);
			while(itr.hasNext()){
				Row row = (Row)itr.next();
				Long helpDeskID = (Long)row.get("ID");
				MDHThreadLocal.setHelpdeskId(helpDeskID);
				// Each helpdesk is checked while it is loaded into the thread. Assets, templates,
				// tasks, users, portal criteria use and referring configurations are all gathered
				// under that helpdesk's id. For example, {"3":["asset","holidays"]}.
				JSONArray associatedEntity = getInstance().getSiteAssociatedEntities(siteID,aeSdpBridgeInterface);
				JSONObject referringConfigs =  getInstance().getSiteReferringEntities(siteID,aeSdpBridgeInterface);
				Boolean UsedInPortalUserCriteria = Boolean.FALSE;
				if(aeSdpBridgeInterface!=null && MDHSettings.getInstance().isMDHSetup()){
					UsedInPortalUserCriteria = aeSdpBridgeInterface.siteUsedInPortalCriteria(siteID);
					if(UsedInPortalUserCriteria == Boolean.TRUE){
						associatedEntity.put("Portal User Criteria");
					}
				}
				referringConfigs.remove("name");
				Iterator<String> keys = referringConfigs.keys();
				while (keys.hasNext()) {
					associatedEntity.put(keys.next());
				}

				if ( associatedEntity.length() != 0 ) {
					siteAssociationHashMap.put(helpDeskID.toString(), associatedEntity);
				}
			}
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(oldHelpDeskID);
			MDHThreadLocal.setUserSkipValidation(false);
		}
		// Any finding blocks the deletion. The map is left in MDHThreadLocal for
		// postprocessSiteDelete, and an info message with code 4005 is added.
		if ( siteAssociationHashMap.length() != 0 ) {
			MDHThreadLocal.setAdditionalInfo("PortalSpecificAssociatedInfo",siteAssociationHashMap);
			JSONObject returnJSON = new JSONObject();
			returnJSON.put("message", SDResourceBundle.getI18nMsg("site.esm.delete.site.added.to.nffusage"));
			returnJSON.put("name", ServiceDeskUtil.getInstance().getSiteName(siteID));
			messages.addMessageObject(MessageType.INFO,4005,returnJSON);
			return false;
		}
		return true;
	}
	private void deleteSite(Long siteID) throws Exception {
		Long userID = MDHThreadLocal.getUserId();

		// A null user marks a deletion by an SDAdmin in an MDH setup. The audit entry then names
		// the helpdesk instead of a user.
		if (MDHUsers.getInstance().isUserContainsRole("SDAdmin") && MDHSettings.getInstance().isMDHSetup()) {
			deleteSite(siteID, null);
		} else if(MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin") || !MDHSettings.getInstance().isMDHSetup()) {
			deleteSite(siteID, userID);
		} else {
			throw new SDPAPIException(4002);
		}
	}
	
	private void markSiteAsDeleted(Long siteID) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("SiteDefinition");
		// This is the soft delete: the site row is flagged as deleted instead of removed.
		updateQuery.setUpdateColumn("ISDELETED", Boolean.TRUE);
		updateQuery.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteID, 0));
		persistenceRemote.update(updateQuery);
		// Users whose only mapping is this site are set to a null site first. The following delete
		// then removes only the mapping rows of users who have other sites. Swapping the two steps
		// would delete those only mappings.
		handleUniqueSiteAssociationOfUsersDuringDeletion(siteID);
		skipQueryInterceptorAndDeleteData(new Criteria(new Column( "UserSiteMapping", "SITEID" ), siteID, 0 ));
		removeUserPreferenceInALLThePortal("ADMIN_SITEPREFERENCE", siteID);
		removeUserPreferenceInALLThePortal("ADMIN_USERSITEPREFERENCE", siteID);
		deleteChildEntity(siteID);
	}
	
	private void deleteChildEntity(Long siteID) throws Exception {
		// Each step has its own empty catch, so one failure does not stop the later steps.
		try {
			deleteSiteDepartments(siteID);
		} catch (Exception e) {
		}
		if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
			// SLAs, groups and business rules are removed only in non-asset builds, and only when
			// no other site references this site's configuration.
			if(!isConfigurationReferenced(siteID)) {
				try {
					deleteSLASites(siteID, null);
				} catch (Exception e) {
				}
				try {
					deleteGroupSite(siteID, null);
				} catch (Exception e) {
				}
				try {
					deleteBRforTheGivenSite(siteID);
				} catch (Exception e) {
				}
			}
		}
	}

	private Boolean isConfigurationReferenced(Long siteID) throws Exception {
		AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		return aeSdpBridgeInterface.isConfigurationReferenced(siteID);
	}
	
	private void skipQueryInterceptorAndDeleteData(Criteria deleteCriteria) throws Exception{
		// The delete runs with no helpdesk and no user set on the thread. Both values are restored
		// in finally, even when the delete throws.
		Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
		Long oldUserID = MDHThreadLocal.getUserId();
		try {
			MDHThreadLocal.removeHelpdesk();
			MDHThreadLocal.removeUser();
			persistenceRemote.delete(deleteCriteria);
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
			MDHThreadLocal.setUserId(oldUserID);
		}
	}
	
	private void handleBRDeletion(Long siteId) throws Exception {

		if (!ServiceDeskUtil.getInstance().isAssetBuild()){
			try{
				SelectQuery sqi = new SelectQueryImpl(Table.getTable("WFRuleSiteToGroupMapping"));
				sqi.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "*"));
				Criteria cri = new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"), siteId, 0);
				sqi.setCriteria(cri);

				Join join = new Join("WFRuleSiteToGroupMapping", "WFGroup", new String[] {"GROUPID"}, new String[] {"ID"}, 1);
				sqi.addJoin(join);
				sqi.addSelectColumn(Column.getColumn("WFGroup", "ID"));

				// The site's rule groups are found across all helpdesks.
				DataObject groupObj = MDHSettings.getInstance().getAllHelpdeskData(sqi);

				if(!groupObj.isEmpty() && groupObj.containsTable("WFGroup")){
					Iterator itr = groupObj.getRows("WFGroup");
					while(itr.hasNext()){
						Row groupRow = (Row)itr.next();
						Long groupId = groupRow.getLong("ID");

						// All rule lookups and action deletes finish before the first group is
						// deleted. The actions are found through WFRule_Action_Map rows of each
						// rule of each group.
						Criteria ruleCrit = new Criteria(Column.getColumn("WFRule", "GROUPID"), groupId, 0);
						DataObject ruleDO = MDHSettings.getInstance().getAllHelpdeskData("WFRule", ruleCrit);
						if(!ruleDO.isEmpty() && ruleDO.containsTable("WFRule")){
							Iterator ruleItr = ruleDO.getRows("WFRule");
							while(ruleItr.hasNext()){
								Row ruleRow = (Row)ruleItr.next();
								Long ruleId = ruleRow.getLong("RULEID");

								SelectQueryImpl ruleActionSQL = new SelectQueryImpl(Table.getTable("WFRule_Action_Map"));
								Criteria ruleActionCrit = new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleId, 0);
								ruleActionSQL.setCriteria(ruleActionCrit);

								ruleActionSQL.addSelectColumn(Column.getColumn("WFRule_Action_Map", "ACTIONID"));
								Column derivedColumn = new DerivedColumn("ACTIONID", ruleActionSQL);

								Criteria actionCrit = new Criteria(Column.getColumn("WFAction", "ACTIONID"), derivedColumn, 8);
								skipQueryInterceptorAndDeleteData(actionCrit);

							}
						}
					}

					// The second pass over the same group rows deletes the groups themselves.
					itr = groupObj.getRows("WFGroup");
					while(itr.hasNext()){
						Row groupRow = (Row)itr.next();
						Long groupId = groupRow.getLong("ID");

						Criteria groupCrit = new Criteria(Column.getColumn("WFGROUP", "ID"), groupId, 0);
						skipQueryInterceptorAndDeleteData(groupCrit);
					}
				}

			}catch(Exception e){
				// Any failure is logged and printed, and the site deletion goes on.
				logger.log(Level.INFO,"Exception while trying to delete BR for site : {0}",new Object[]{siteId});
				e.printStackTrace();
			}
		}
	}
	//This method does not delete the site's SLAs and support groups
	private void deleteSite(Long siteID, Long userID) throws Exception {
		// A null userID means the site is deleted from the ESM application.

		AssetUtil.getInstance().handleDepartmentDeletion(null, userID, siteID, true, true);
		
		// The hard delete runs in this order: departments, business rules, contact and postal
		// data, unique user mappings, the organization row, roles, preferences, then the audit
		// entry.
		handleBRDeletion(siteID);
		AdminOperationalUtil.getInstance().deleteEntityContactInfo("SDOrgContactInfo", "CONTACTINFO_ID",
				"ORG_ID", "AaaContactInfo", "CONTACTINFO_ID", siteID);
		AdminOperationalUtil.getInstance().deleteEntityContactInfo("SDOrgPostalAddr", "POSTALADDR_ID",
				"ORG_ID", "AaaPostalAddress", "POSTALADDR_ID", siteID);
		// This runs before the organization row is deleted, so users whose only mapping is this
		// site keep their row with a null site.
		handleUniqueSiteAssociationOfUsersDuringDeletion(siteID);
		skipQueryInterceptorAndDeleteData(new Criteria(new Column("SDOrganization", "ORG_ID"), siteID, 0));
		RoleUtils.getInstance().deleteSiteRoles(siteID);
		removeUserPreferenceInALLThePortal("ADMIN_SITEPREFERENCE", siteID);
		removeUserPreferenceInALLThePortal("ADMIN_USERSITEPREFERENCE", siteID);
		if (userID != null) {
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", "User : "+ userID + " Deleted the Site - Site ID : " + siteID, "" , 2, 3);
		} else {
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", "HelpDeskID : "+ MDHThreadLocal.getHelpdesk() +" .Associated Entity Movement completed. Hence Deleting the Site permanently - Site ID : " + siteID, "" , 2, 3);
		}
	}
	private void handleUniqueSiteAssociationOfUsersDuringDeletion(Long siteID) throws Exception {
		Column userIDColumn = Column.getColumn("UserSiteMapping", "USERID");
		ArrayList groupByList = new ArrayList(2);
		groupByList.add(userIDColumn);
		groupByList.add(Column.getColumn("UserSiteMapping", "HELPDESKID"));
		SelectQuery sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		sq.addSelectColumn(userIDColumn);
		// Groups UserSiteMapping by user and helpdesk and keeps users with exactly one row. For
		// example, user 5 mapped only to site 4 in helpdesk 2 qualifies; user 6 mapped to sites 4
		// and 7 does not.
		Column countColumn = userIDColumn.count();
		GroupByClause innerGbc = new GroupByClause(groupByList, new Criteria(countColumn, 1, 0));
		sq.setGroupByClause(innerGbc);
		DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
		Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
		while(itr.hasNext()){
			Row row = (Row)itr.next();
			Long helpDeskID = (Long)row.get("ID");
			Criteria helpDeskCriteria = new Criteria(Column.getColumn("UserSiteMapping", "HELPDESKID"), helpDeskID, 0);
			// The same query object is reused: its criteria is reset to the current helpdesk
			// before the subquery column is built from it.
			sq.setCriteria(helpDeskCriteria);
			DerivedColumn uniqueUserIdList = new DerivedColumn("uniqueUserIdList", sq);
			Criteria uniqueUserIdListCriteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), uniqueUserIdList, 8);

			UpdateQuery uq = new UpdateQueryImpl("UserSiteMapping");
			uq.setUpdateColumn("SITEID", null);
			// Only this site's rows of single-mapping users in this helpdesk get a null SITEID.
			uq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"),siteID, 0).and(helpDeskCriteria).and(uniqueUserIdListCriteria));
			MDHSettings.getInstance().updateAllHelpdeskData(uq);
		}
	}
	
	private void removeUserPreferenceInALLThePortal(String preferenceName,Long siteID) throws Exception {
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try{
			DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			// Preferences are removed in each helpdesk in turn, with validation off. The caller's
			// helpdesk is reloaded in finally.
			MDHThreadLocal.setUserSkipValidation(true);
			while(itr.hasNext()){
				Row row = (Row)itr.next();
				Long helpDeskID = (Long)row.get("ID");
				MDHThreadLocal.setHelpdeskId(helpDeskID);
				ServiceDeskUtil.getInstance().removeUserPreference(preferenceName, siteID.toString());
			}
			Criteria userPersonalizedCriteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), preferenceName, 10);
			// Personalized data is also removed across helpdesks. The key is matched with
			// comparator 10 against the preference name, and the data must equal {"id":"<site>"}.
			// For example, site 42 gives {"id":"42"}.
			userPersonalizedCriteria = userPersonalizedCriteria.and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEDDATA"), "{\"id\":\""+siteID+"\"}", 0));
			MDHSettings.getInstance().deleteAllHelpdeskData(userPersonalizedCriteria);
		}finally {
			MDHThreadLocal.loadHelpdeskDetails(oldHelpDeskID);
			MDHThreadLocal.setUserSkipValidation(false);
		}
	}

	public void postprocessSiteDelete( APIRequest apiRequest ) throws Exception {
        Long siteID = apiRequest.inputData.getCurrentEntityID();
        JSONObject siteAssociationHashMap = (JSONObject) MDHThreadLocal.getAdditionalInfo("PortalSpecificAssociatedInfo");
        // The entry is removed even when it is null, so findings cannot be carried over to later
        // work on the same thread.
        MDHThreadLocal.removeAdditionalInfo("PortalSpecificAssociatedInfo");
        if ( siteAssociationHashMap != null ) {
        	notifyPortalAdmins(siteID, siteAssociationHashMap, ServiceDeskUtil.getInstance().getSiteName(siteID));
        }
	}
	
	private void notifyPortalAdmins(Long siteID, JSONObject siteAssociationHashMap, String siteName) throws Exception {
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		DataObject siteAssociationDO = DataAccessUtil.getInstance().constructDataObject();
		// Maps each finding name to a message key, so that each finding can be listed by its
		// localized label.
		HashMap<String,String> i18NEntityNameHashMap = geti18NHashMapOfEntityName();

		// Each helpdesk with findings gets a message listing the site and one line per finding, a
		// SiteAssociation row, a system log entry and a notification to its administrators.
		for (Object helpdeskid : siteAssociationHashMap.keySet()) {
			try {
				MDHThreadLocal.setHelpdeskId(Long.parseLong((String) helpdeskid));
				MDHThreadLocal.setUserSkipValidation(true);
				StringBuffer message = new StringBuffer();
				message.append(SDResourceBundle.getI18nMsg("sdp.site.delete.errorlog.message",new Object[]{siteName,ServiceDeskUtil.getInstance().getUserName()}));
				JSONArray siteAssociation = (JSONArray) siteAssociationHashMap.get((String) helpdeskid);
				if ( siteAssociation.length() != 0  ) {
					for (int i = 0; i < siteAssociation.length(); i++) {
						String entityName = siteAssociation.getString(i);
						message.append("\n-").append(SDResourceBundle.getI18nMsg(i18NEntityNameHashMap.get(entityName)));
					}
					// The row records the site as used within that helpdesk. All such rows are
					// added across helpdesks after the loop.
					siteAssociationDO.addRow(addSiteToNotForFurtherUsageList(siteID, true, helpdeskid));
				}
				Long initiator = ServiceDeskUtil.getInstance().getUserId();
				Long errorLogId = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "Site", message.toString(),"Unable to delete "+siteName+" since its being used inside the portal",2, 3,initiator);
				AdminOperationalUtil.getInstance().sendNotificationToPortalAdmins( errorLogId,"site-association",initiator.intValue() );
			} finally {
				MDHThreadLocal.setUserSkipValidation(false);
				MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
			}
		}
		if ( siteAssociationDO.containsTable("SiteAssociation")) {
			MDHSettings.getInstance().addAllHelpdeskData(siteAssociationDO);
		}	
	}
	
	private HashMap<String, String> geti18NHashMapOfEntityName() throws Exception {
		HashMap<String,String> i18NEntityNameHashMap = new HashMap<String,String>();
		i18NEntityNameHashMap.put("asset","sdp.inventory.wsDetailView.tabHeader.assets");
		i18NEntityNameHashMap.put("request_template","sdp.admin.requesttemplate");
		i18NEntityNameHashMap.put("pm_task","sdp.admin.srequest.title");
		i18NEntityNameHashMap.put("operational_hours","sdp.common.operationalhours");
		i18NEntityNameHashMap.put("holidays","sdp.admin.leftpanel.helpdesk.holidays");
		i18NEntityNameHashMap.put("tech_group_rules_sla","sdp.admin.site.refer.list.label");
		i18NEntityNameHashMap.put("Portal User Criteria","esm.user.importcriteria");
		return i18NEntityNameHashMap;
	}
	

	private Row addSiteToNotForFurtherUsageList(Long siteID, Boolean entityName, Object helpdeskid) throws Exception {
		Row siteAssociation = new Row("SiteAssociation");
		siteAssociation.set("ASSOCIATED_SITEID", siteID);
		siteAssociation.set("HELPDESKID", helpdeskid);
		return siteAssociation;
	}
	

	
	public DataObject getBaseSiteDOForDelete(Long[] ids,Criteria criteria) throws Exception
	{
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SDOrganization"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization","NAME"));
		// Starts from the organizations of sites that are not deleted and are not among the ids
		// being deleted, matched by the caller's criteria.
		sqImpl.addJoin(new Join("SDOrganization", "SiteDefinition", new String[] { "ORG_ID" }, new String[] { "SITEID" }, 2));
		// Outside asset builds, and except for an organization administrator in an MDH setup,
		// SiteConfigSettings rows for configurations 1, 2 and 4 of the current helpdesk are
		// joined. Their SETTINGDETAIL must pass a comparator-1 test against "refer".
		// validateReferringInputID relies on these rows.
		if (!ServiceDeskUtil.getInstance().isAssetBuild() && (!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
			Criteria joinCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Object[] { 4,2,1 }, 8);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1, false));
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), Column.getColumn("SiteConfigSettings","SITEID"), 0));
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
			sqImpl.addJoin(new Join("SDOrganization", "SiteConfigSettings", joinCriteria, 1));
			sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings","SITECONFIGID"));
			sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings","SITEID"));
			sqImpl.addSelectColumn(Column.getColumn("SiteConfigSettings","CONFIGID"));
		}
		Criteria baseCriteria = getBaseCriteriaForSiteDelete(ids);
		sqImpl.setCriteria(baseCriteria.and(criteria));
		sqImpl.addSortColumn(new SortColumn("SDOrganization", "NAME", true));
		return MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
	}
	
	public JSONArray getValidSiteForAssociatedEntity(DataObject siteDO) throws Exception
	{
		Iterator validSites = siteDO.getRows("SDOrganization");
		JSONArray validSiteJSON = new JSONArray();
		// The first choice is -1 with the localized default label. performEntityMovement turns -1
		// into a move to no site.
		JSONObject siteObject = new JSONObject();
		siteObject.put("id", -1L);
		siteObject.put("name", SDResourceBundle.getI18nMsg("sdp.common.defaultsetting"));
		validSiteJSON.put(siteObject);
		while(validSites.hasNext()){
			Row r = (Row)validSites.next();
			siteObject = new JSONObject();
			siteObject.put("id",(Object)r.get("ORG_ID"));
			siteObject.put("name",(Object)r.get("NAME"));
			validSiteJSON.put(siteObject);
		}
		return validSiteJSON;
	}
	
	public JSONObject getValidSiteForConfigEntity(DataObject siteDO) throws Exception
	{
		JSONObject validSiteJSON = new JSONObject();
		// In asset builds this returns an empty object.
		if(!ServiceDeskUtil.getInstance().isAssetBuild()){
			AeSdpBridgeInterface aeSdpBridgeInterface = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			validSiteJSON = aeSdpBridgeInterface.getValidSiteForConfigEntity(siteDO);
			return validSiteJSON;
		}
		return validSiteJSON;
	}

	/**
	 * A new site's settings of the current help desk (SiteConfigSettings, configurations 1 to 8): what the settings
	 * give (their "mode" and, in refer mode, the "site" referred to), else refer to the default's; the departments
	 * are the site's own.
	 */
	public DataObject getSiteRelatedSettingsDOForAddOperation(JSONObject settings, Object siteId) throws Exception {
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		for (int config = 1; config <= 8; config++) {
			JSONObject setting = settings == null ? null : settings.optJSONObject(SETTINGSMAP.get(config));
			Row row = new Row("SiteConfigSettings");
			row.set("SITEID", siteId);
			row.set("CONFIGID", config);
			// A missing "mode" makes getString throw. For example,
			// {"holidays":{"mode":"refer","site":{"id":6}}} gives configuration 2 in "refer" mode
			// pointing to 6, while configuration 3 without input is "custom" with a null
			// reference.
			row.set("SETTINGDETAIL", setting != null ? setting.getString("mode") : (config == 3 ? CUSTOM_STRING_CONSTANT : REFER_STRING_CONSTANT));
			row.set("REFER_TO_SITE_ID", setting != null ? getReferenceSiteId(setting) : null);
			dataObject.addRow(row);
		}
		return dataObject;
	}

	/** The site that a setting in refer mode names ({"mode": "refer", "site": {"id"}}); null: the default settings. */
	public Long getReferenceSiteId(JSONObject setting) throws Exception {
		JSONObject site = setting.optJSONObject("site");
		return site == null || !site.has("id") ? null : site.getLong("id");
	}

	public int getConfigIdForName (String configName) throws Exception {
		int configId = 0;
		// Only "business_rules" has an id here, 5, matching SETTINGSMAP. Any other name, or null,
		// gives 0.
		if (configName != null && configName.equals("business_rules")) {
			configId = 5;
		}
		return configId;
	}
	public Boolean isSupportedForParamForRequestRules(){
		Boolean isSupported = Boolean.FALSE;
		// Reads the current API request's "for" value. A missing request, missing input or JSON
		// null input leaves the result false.
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest!=null){
			InputData inputData = apiRequest.inputData;
			if(inputData!=null){
				JSONObject inputJson = inputData.getInputJSON();
				if(!JSONObject.NULL.equals(inputJson) && inputJson.has("for")){
					String forParam = inputJson.optString("for");
					if(forParam!=null && !"".equals(forParam)){
						ArrayList<String> allowedParams = new ArrayList<String>();
						allowedParams.add("service_request_business_rule_global_site");
						allowedParams.add("incident_request_business_rule_global_site");
						allowedParams.add("incident_request_business_rule");
						allowedParams.add("service_request_business_rule");
						allowedParams.add("request_custom_trigger");
						allowedParams.add("rlc");
						// Only these six values are supported, and an empty value is not.
						if(allowedParams.contains(forParam)){
							isSupported = Boolean.TRUE;
						}
					}
				}
			}
		}
		return isSupported;
	}
	
	private Boolean isSiteIpMapped(Long siteID) throws Exception {
		Criteria crt = new Criteria(Column.getColumn("SiteIPMapping", "SITEID"),siteID,0);
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
		sqImpl.addSelectColumn(Column.getColumn("SiteIPMapping","ID"));
		sqImpl.addSelectColumn(Column.getColumn("SiteIPMapping","SITEID"));
		sqImpl.setCriteria(crt);
		// Range(0,1) fetches at most one row, so this tests for any IP mapping of the site.
		sqImpl.setRange(new Range(0,1));
		DataObject assetDO = DataAccessUtil.getInstance().get(sqImpl);
		if (assetDO.containsTable("SiteIPMapping")) {
			return true;
		}
		return false;
	}

    /** Whether the site stands and is not deleted. */
    public boolean isActiveSite( Long siteID ) throws Exception
    {
        Criteria crt = new Criteria( Column.getColumn( "SiteDefinition", "SITEID" ), siteID, 0 );
        crt = crt.and( new Criteria( Column.getColumn( "SiteDefinition", "ISDELETED" ), false, 0 ));
        // True only when a row with this id exists and its ISDELETED value is false.
        return DataAccessUtil.getInstance().get( "SiteDefinition", crt ).containsTable( "SiteDefinition" );
    }
}
