package com.adventnet.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardWidgetDetailsEnum;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AJaxServlet extends HttpServlet {
	
    private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());
    
    private SelectQuery getMatchingApproversSQL(String searchText) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        DataObject gDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
        criteria =  criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
        String userSearchFltr = (String)gDO.getValue("GlobalConfig","PARAMVALUE",criteria);
        Criteria  c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        // Blank or null text adds no name filter, so every active portal user matches. Otherwise
        // the trimmed text gets a trailing "*", for example " ann " becomes "ann*".
        if (searchText != null && !searchText.equals("")) {
            searchText = searchText.trim()+"*";
            Criteria  c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, 2, false);
            c1 = c1.and(c);            
        }   

        String [] joinCol1 = {"USER_ID"};
        String [] joinCol2 =  {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join j = new Join ("AaaUser","SDUser",joinCol1,joinCol2,2);
        sq.addJoin(j);

        String [] joinCol21 = {"USER_ID"};
        String [] joinCol22 =  {"USER_ID"};
        Join j2 = new Join ("AaaUser","AaaUserContactInfo",joinCol21,joinCol22,1);
        sq.addJoin(j2);

        String [] joinCol31 = {"CONTACTINFO_ID"};
        String [] joinCol32 =  {"CONTACTINFO_ID"};
        Join j3 = new Join ("AaaUserContactInfo","AaaContactInfo",joinCol31,joinCol32,1);
        sq.addJoin(j3);

        String [] joinCol41 = {"USERID"};
        String [] joinCol42 =  {"USERID"};
        Join j4 = new Join ("SDUser","UserDepartment",joinCol41,joinCol42,1);
        sq.addJoin(j4);

        sq.addSelectColumn(Column.getColumn("PortalUsers","ID"));
        sq.addJoin(new Join(("SDUser"), ("PortalUsers"), new String[]{"USERID"}, new String[]{"USERID"}, 1));
        String [] joinCol51 = {"DEPTID"};
        String [] joinCol52 =  {"DEPTID"};
        Join j5 = new Join ("UserDepartment","DepartmentDefinition",joinCol51, joinCol52, 1);
        sq.addJoin(j5);        
        Criteria siteCriteria = null;
        // Site filtering applies only when this is not an asset build, sites are enabled, and
        // request access is restricted.
        if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
            siteCriteria = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID, "DepartmentDefinition", "SITEID", "SDP_REQUEST");
            // The ViewRequestsNotInAnySite role also admits departments whose SITEID is null.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
        	if(siteCriteria != null) {
        	    siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
        	} else {
        	    siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
        	}
            }
            logger.log(Level.FINE, "siteCriteria added "+siteCriteria);
        }
        // For requesters, the EditorFeature setting overrides the RequesterFeatures value read
        // from the global config cache above.
        if (ServiceDeskUtil.getInstance().getUserType().equals("Requester")) {
            userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
        }
        // RequesterOnly keeps only users with no PortalTechnicians ID, so technicians drop out of
        // the approver list.
        if(userSearchFltr != null && userSearchFltr.equalsIgnoreCase("RequesterOnly")){
            sq.addJoin(new Join("PortalUsers", "PortalTechnicians",
                    new String[]{"ID"}, new String[]{"ID"}, 1));
            c1 = c1.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0));
            c1 =  c1.and(siteCriteria);
        }
        else{
            c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
            // The same three conditions as the department site rule, checked again because this
            // branch builds its own user-site rule.
            if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
                // Only technicians get the UserSiteMapping restriction. Other users keep c1
                // unchanged here.
                if(ServiceDeskUtil.getInstance().isTechnicianCheck(loggedUserID)){
                    Criteria viewCrit = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID, "UserSiteMapping", "SITEID", "RequesterList");
                    if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
                	if(viewCrit != null){
                	    viewCrit = viewCrit.or(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, 0));
                	}else{
                	    viewCrit = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, 0);
                	}

                    }
                    HashSet set1 = new HashSet();
                    DataObject dob = DataAccessUtil.getInstance().get("UserSiteMapping", viewCrit);
                    logger.log(Level.INFO, "UsersiteMapping DO>>>{0}", dob);
                    Iterator itr = dob.getRows("UserSiteMapping");
                    while(itr.hasNext()) {
                        Row row = (Row)itr.next();
                        set1.add(row.get("USERID"));
                    }
                    // When mapping rows are found, the site rule is replaced by an explicit list
                    // of their user ids on SDUser. When none are found, viewCrit keeps its
                    // UserSiteMapping form.
                    if(set1.size() != 0) {
                        viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"),  set1.toArray(), 8);
                    }
                    if(siteCriteria != null) {
                        // A user passes if either the department-site rule or the user-site rule
                        // matches.
                        c1 = c1.and(siteCriteria.or(viewCrit));
                    }else{
                        c1 = c1.and(viewCrit);
                    }
                }                    
            }          
        }
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("SDUser","USERID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "COSTPERHOUR"));
        sq.setCriteria(c1);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"),true));
        logger.log(Level.FINE,"getMatchingUsersSQL >>> Select query is "+sq);
        return sq;
    }
    
    /**
     * Builds HTML list items for the site's technicians, headed by a "select all" item. If
     * anything throws, the markup built so far is returned.
     */
    private String filterTechnicianBySite(Long siteId,List<Long> alreadyAddedTechnicians) throws Exception{
        StringBuffer buffer = new StringBuffer();
        try{
            Hashtable technicians = ServiceDeskUtil.getInstance().getAllTechnician(siteId);
            String template = null;
            String techDetails = null;
            if(technicians != null && technicians.size() > 0){
                Long userId = null;
                String mailId = null;
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                techDetails = "<li data-divid='showInTemplate' class='tmpthdr mTLi' style='background-color: transparent;'><span class='mArw fr hide'>&nbsp;</span> <span class='inrHtml'>"+bnd.getString("ae.cmdb.cirelationships.selectAll")+"</span></li>";
                buffer.append(techDetails);
                Iterator it = technicians.keySet().iterator();
                while(it.hasNext()){
                    template = "<li value='USERID' id='temp1' hasvalidmailid='true' data-divid='showInTemplate' class='ADD_CLASS mTLi' style='background-color: transparent;'><span class='mArw fr hide'>&nbsp;</span><span class='inrHtml'>USERNAME<i>- EMAILID</i> </span></li>";
                    userId = (Long)it.next();
                    // Technicians already in the caller's list are skipped, so each appears at
                    // most once.
                    if(alreadyAddedTechnicians != null && alreadyAddedTechnicians.contains(userId)){
                        //if technician is already added don't append again
                        continue;
                    }
                        mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
                        // A missing email shows the localized "no email" text, and the
                        // hasvalidmailid attribute is removed from that item.
                        if((mailId == null) || (mailId.equals(""))){
                            mailId = bnd.getString("sdp.purchase.request.admin.settings.noemail");
                            template = template.replaceAll("hasvalidmailid='true'", "");
                        }
                        // The name and email are HTML-encoded before substitution. The id is a
                        // Long, so it goes in as digits.
                        techDetails = template.replaceAll("USERID", userId.toString()).replaceAll("USERNAME", XSSEncoder.getInstance().encodeHTML((String)technicians.get(userId))).replaceAll("EMAILID", XSSEncoder.getInstance().encodeHTML(mailId)).replaceAll("ADD_CLASS", "");
                        buffer.append(techDetails);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return buffer.toString();
    }

    private JSONArray getMatchingUsersForSurveyFilter(String searchText, boolean isExcludeTech) throws Exception {
        JSONArray users = new JSONArray();
        SelectQuery sq = null;
        sq = getMatchingUsersSQL(searchText,true);
        // Excluding technicians sets the criteria to active users that have no PortalTechnicians
        // ID.
        if (isExcludeTech) {
            sq.addJoin(new Join(("SDUser"), ("PortalUsers"), new String[]{"USERID"}, new String[]{"USERID"}, 1));
            sq.addJoin(new Join(("PortalUsers"), ("PortalTechnicians"), new String[]{"ID"}, new String[]{"ID"}, 1));
            Criteria cri = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
            cri = cri.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0));
            sq.setCriteria(cri);
            logger.log(Level.INFO, "Excluded Technicians");
        }
        // The query range and the loop counter both cap the result at 50 users.
        sq.setRange(new Range(0,50));
        DataObject reqDO = DataAccessUtil.getInstance().get(sq);
        Iterator it = reqDO.getRows("AaaUser");
        Long userId = null;
        String usrName = null;
        Row row = null;
        JSONObject userobj = null;
        int count = 1;
        while(it.hasNext()) {
            row = (Row) it.next();
            if (row == null) {
                continue;
            }
            userId = (Long) row.get("USER_ID");
            usrName = (String) row.get("FIRST_NAME");
            userobj = new JSONObject();
            userobj.put("id", userId);
            userobj.put("text", usrName);
            users.put(userobj);
            // count starts at 1, so the break comes right after the 50th user is added.
            if (++count > 50) {
                break;
            }
        }
        return users;
    }
    private String getMatchingDepartments(String searchText) throws Exception {
        String deptDetails = "<ul>";
        if(searchText != null && !"".equals(searchText.trim())) {
        	searchText = searchText.trim()+"*";
        }
        HashMap deptMap = ServiceDeskUtil.getInstance().getDeptSiteList(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchText, 2, false));
        // Names become the keys, so departments with names the comparator treats as equal collapse
        // into one entry, keeping the last id put.
        TreeMap sortedMap = new TreeMap(new AlphabeticSortImpl());
        for (Object key : deptMap.keySet()) {
            sortedMap.put(deptMap.get(key), key);
        }
        Iterator iterKeys = sortedMap.keySet().iterator();
        // Keys and values of the same TreeMap iterate in the same key order, so each name stays
        // paired with its id.
        Iterator iterVals = sortedMap.values().iterator();
        String deptName = null;
        Long deptId = null;
        int count = 1 ;
        while(iterKeys.hasNext()){
            deptName = (String)iterKeys.next();
            deptId = (Long)iterVals.next();
            deptDetails=deptDetails + "<li id='"+deptId+"'>"+XSSEncoder.getInstance().encodeHTML(deptName)+"<span class=\"informal\"><b class='hide'>"+deptId+"</b></span></li>";
            // count starts at 1, so at most 10 departments are listed.
            if(++count > 10){
                break;
            }
        }
        deptDetails += "</ul>";
        return deptDetails;
    }

    private boolean hasPermission(HttpServletRequest request) throws Exception {
        // Technicians are always allowed.
        if(ServiceDeskUtil.getInstance().isTechnician()) {
            return true;
        }
        // Without a projectid nobody else is allowed. The literal "null" means no project, and any
        // other non-numeric value throws NumberFormatException.
        if(request.getParameter("projectid") != null) {
            String projectId = request.getParameter("projectid");
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            return sdpBridge.canUserAddOrEditProject("null".equals(projectId) ? null : Long.parseLong(projectId));  
        }
        return false;
    }    
    
    public void updateWidgetFilter(HttpServletRequest request) throws Exception{
        String prefName = request.getParameter("prefName");
        String prefValue = request.getParameter("prefValue");
        String widgetId = request.getParameter("widgetId");
        // When widgetId is "-1" and prefName is "widgetId", the real widget id arrives in
        // prefValue.
        if(("-1".equals(widgetId)) && ("widgetId".equals(prefName))){
            widgetId = prefValue;
        }
        String widgetName = DashBoardUtil.getInstance().getWidgetName(widgetId);
        // For a known widget, the stored value becomes its name. Four report types move the name
        // into a fixed graph slot, and any other type keeps the incoming prefName.
        if(widgetName!=null){
            DashBoardWidgetDetailsEnum widEnum = ManagerialDashBoardUtil.getInstance().getWidgetEnumOfReport(widgetName);
            if(DashBoardWidgetDetailsEnum.All_Assets == widEnum){
                prefName = "firstGraph";
            }
            else if((DashBoardWidgetDetailsEnum.POSummaryDetails == widEnum) || (DashBoardWidgetDetailsEnum.ContractSummaryDetails == widEnum)){
                prefName = "secondGraph";
            }
            else if(DashBoardWidgetDetailsEnum.WorkStations == widEnum){
                prefName = "thirdGraph";
            }
            else if(DashBoardWidgetDetailsEnum.Software == widEnum){
                prefName = "fourthGraph";
            }
            prefValue = widgetName;
        }else{
            // An unknown widget with the value AssetSummary is stored under firstGraph.
            if("AssetSummary".equals(prefValue)){
                prefName = "firstGraph";
            }
        }
        ServiceDeskUtil.getInstance().setUserPreference(request, prefName,prefValue);
    }
    /**
     * Replaces the custom header logo with the first uploaded file. Returns success plus a
     * message, which stays empty when the type is rejected.
     */
    private JSONObject updateHeaderImage(HttpServletRequest request) throws Exception {
        boolean isSuccess=false;
        String message="";
        try {
            String filePath="";
            // A missing attribute or an empty list throws here, and that is reported through the
            // failure message below.
            ArrayList<UploadedFileItem> fileList=(ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
            UploadedFileItem uploadedFileItem=fileList.get(0);
            if(uploadedFileItem.getException()!=null) {
                message=AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
            }
            else {
                // The content type is lowercased and "image/" stripped, so "image/PNG" becomes
                // "png". Only png and gif are accepted.
                String fileType=uploadedFileItem.getRequestContentType().toLowerCase().replace("image/", "");
                if("png".equals(fileType) || "gif".equals(fileType)) {
                    // The path is relative to the working directory. Only the file with the same
                    // extension is removed, so a logo in the other format stays on disk.
                    filePath= ".."+File.separator+"custom"+File.separator+"customimages"+File.separator+"Custom_HeadLogo."+fileType;
                    new File(filePath).delete();
                    FileUtils.copyFile(uploadedFileItem.getUploadedFile(),new File(filePath));
                    // Records which extension was written last.
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FILE_FORMAT", "HEADER_IMAGE", fileType);
                    isSuccess=true;
                }
            }
        } 
        catch (Exception ex) {
            ex.printStackTrace();
            ResourceBundle resourceBundle = ResourcesUtil.getInstance().getResourceBundle(request);
            message=resourceBundle.getString("sdp.admin.SettingsAction.failure.headLogo")+"\n"+resourceBundle.getString("sdp.common.file.notmoved");
        }
        JSONObject result=new JSONObject();
        result.put("success", isSuccess);
        result.put("message", message);
        return result;
    }
	
	/**
	 * Per-software counters that all start at zero. The id stays null until set.
	 */
	class SoftwareDetails {
	    private Long softwareId=null;
        private Long purchased=0l;
	    private Long installed=0l;
	    private Long allocated=0l;
	    private Long directlyallocated=0l;
	    private Long allocatedtoothers=0l;
	    private Long frequentlyUsed=0l;
	    private Long occasionallyUsed=0l;
	    private Long rarelyUsed=0l;
	    private Long cal=0l;
	}
	
	/**
	 * The same counters as SoftwareDetails, tracked per site.
	 */
	class SiteSoftwareDetails {
	    private Long siteId=null;
	    private Long softwareId=null;
        private Long purchased=0l;
	    private Long installed=0l;
	    private Long allocated=0l;
	    private Long directlyallocated=0l;
	    private Long allocatedtoothers=0l;
	    private Long frequentlyUsed=0l;
	    private Long occasionallyUsed=0l;
	    private Long rarelyUsed=0l;
	    private Long cal=0l;
	    @Override
	    public String toString()
	    {
	    	// Only siteId, softwareId and purchased are printed.
	    	StringBuilder ret = new StringBuilder();
	    	ret.append(" siteId = ").append(this.siteId).append(", softwareId = ");
	    	ret.append(this.softwareId).append(", purchased = ").append(this.purchased);
	    	return ret.toString();
	    }
	}
}
