package com.adventnet.servicedesk.servlet;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public class AJaxServlet extends HttpServlet{
	private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());

	/**
	 * Builds an HTML list from the map's values in map order, each one HTML-encoded; e.g. values
	 * a, b give "<ul><li>a</li><li>b</li></ul>". Keys are not used.
	 */
	protected String getAsString(TreeMap allUserName) {
		String reqNames = null;
		Set set = allUserName.keySet();
		Collection col = allUserName.values();
		Iterator it = set.iterator();
		Iterator it2 = col.iterator();
		String encodedText = null;

		while(it2.hasNext()) {
			try {
				// If encodeHTML throws, encodedText still holds the raw value, so that value goes
				// into the list unencoded.
				encodedText = (String) it2.next();
				encodedText = XSSEncoder.getInstance().encodeHTML(encodedText);
			} catch (Exception e) {
			}
			if(reqNames == null){
				reqNames = "<ul><li>" + encodedText + "</li>";
			}
			else {
				reqNames = reqNames + "<li>" + encodedText + "</li>";
			}
		}
		// An empty map still yields one empty item, so callers always receive a complete list.
		if(reqNames != null) {
			reqNames = reqNames + "</ul>";
		}
		else {
			reqNames = "<ul><li></li></ul>";
		}
		return reqNames;
	}

	public String getMatchingMailId(String searchText) throws Exception
	{
		String eMailID = null;
		TreeMap mailIDTree = new TreeMap(new AlphabeticSortImpl());
		// Null or empty search text skips the query, and the result is "<ul><li></li></ul>".
		if(searchText!=null && !searchText.equals(""))
		{

			searchText = searchText + "*";
			Criteria criteria = new Criteria(Column.getColumn("AaaContactInfo","EMAILID"), searchText, 2, false);
			criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE",0));
			criteria = criteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
			String[] joinCol1 = {"USER_ID"};
			String[] joinCol2 = {"USERID"};
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
			Join j = new Join("AaaUser","SDUser",joinCol1,joinCol2, 2);
			sq.addJoin(j);
			String[] joinCol21 = {"USER_ID"};
			String[] joinCol22 = {"USER_ID"};
			Join j2 = new Join("AaaUser","AaaUserContactInfo",joinCol21,joinCol22, 1);
			sq.addJoin(j2);
			String[] joinCol31 = {"CONTACTINFO_ID"};
			String[] joinCol32 = {"CONTACTINFO_ID"};
			Join j3 = new Join("AaaUserContactInfo","AaaContactInfo",joinCol31,joinCol32, 1);
			sq.addJoin(j3);
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));
			// Both this Range and the loop's count cap the rows read at ten.
			sq.setRange(new Range(0, 10));
			DataObject emailDO = DataAccessUtil.getInstance().get(sq);

			Iterator it = emailDO.getRows("AaaContactInfo");
			int count = 1;
			while(it.hasNext()) {
				Row row = (Row) it.next();
				String val = (String) row.get("EMAILID");
				// Key and value are the same address, so this only skips repeats. Repeats still
				// advance count, so fewer than ten addresses can come back.
				if(!(mailIDTree.containsValue(val))){
					mailIDTree.put(val, val);
				}
				count++;
				if(count > 10) {
					break;
				}
			}
		}
		eMailID = getAsString(mailIDTree);
		return eMailID;
	}
	public LinkedHashMap getReportData(String value) throws Exception
	{
		String reportDetails ="";
		List list = new ArrayList(3);
		list.add("Mode");
		list.add("Stat");
		list.add("Technician");
		list.add("SLA");
		LinkedHashMap linkedHM = new LinkedHashMap();
		LinkedHashMap resultHM = new LinkedHashMap();
		try{
			for(int i =0; i < list.size(); i++)
			{
				linkedHM = ReportUtil.getInstance().getData4DrillDownRpt(list.get(i).toString(),value);

				// The LinkedHashMap keeps the order Mode, Stat, Technician, SLA, and each value is
				// the drill-down map's toString(). If one lookup throws, the keys after it are
				// missing from the result.
				resultHM.put(list.get(i), linkedHM.toString());

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

		}
		return resultHM;
	}

	public ArrayList getTicketData(String value) throws Exception
	{
		String[] tokens = null;
		String[] pair = null;
		LinkedHashMap resultHM = new LinkedHashMap();  
		ArrayList result = new ArrayList();
		// Any exception, including a null value, is printed, and the result stays the empty list
		// it was created as.
		try{
			tokens = value.split("-");
			for(int i = 0; i < tokens.length ; i++)
			{
				// Splits each "key@value" token into a map entry; e.g. "status@Open-tech@5" gives
				// {status=Open, tech=5}. A token with no '@' or more than one is dropped, a
				// repeated key keeps its last value, and a '-' inside a value splits that value.
				pair = tokens[i].split("@");
				if(pair.length ==2)
				{
					resultHM.put(pair[0],pair[1]);
				}
			}
			result = ReportUtil.getInstance().getTicketDetails(resultHM);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	private String getMatchingWorkstation(String searchText,Long swId) throws Exception
	{
		SelectQuery sq = null;
		sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
		String[] ws_Id = {"WORKSTATIONID"};
		String[] resId = {"RESOURCEID"};
	    Join res_join = new Join("SystemInfo","Resources",ws_Id,resId,2);
	    sq.addJoin(res_join);
	    String[] ciId = {"CIID"};
	    Join ci_join = new Join("Resources","CI",ciId,ciId,2);
	    sq.addJoin(ci_join);
        sq.addSelectColumn(Column.getColumn("SystemInfo","*"));
        logger.log(Level.INFO,": Inside the Matching Workstation{0}{1}",new Object[]{swId ,searchText});
        Criteria c = new Criteria(new Column("SoftwareInfo", "SOFTWAREID"), swId, 0);
        Vector alreadyExistingWS = DBUtilities.getInstance().getResultVector("SoftwareInfo", c, "WORKSTATIONID");
        // trim() makes a null searchText throw here.
        Criteria searchCr = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), searchText.trim()+"*", 2, false);
        // Leave out workstations that already have this software
        if (!(alreadyExistingWS.isEmpty())) {
            if (alreadyExistingWS.size()>1) {
                searchCr = searchCr.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), alreadyExistingWS.toArray(), 9));
            } else {
                searchCr = searchCr.and(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), alreadyExistingWS.get(0), 1));
            }
        }
        sq.setCriteria(searchCr);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId(),"CI",false);
        }
		String wsDetails = null;
		DataObject wsObj = ResourcesUtil.getInstance().get(sq);
        logger.log(Level.INFO,": wsObj{0}",new Object[]{wsObj});
		Iterator it = wsObj.getRows("SystemInfo");
		int count = 1;

		// count starts at 1 and the loop breaks once it passes 10, so at most ten entries are
		// returned. Null rows are skipped without being counted.
		while(it.hasNext()) {
            Row row = (Row) it.next();
            if(row == null) {
                continue;
            }
            String wsName = null;
            Long wsId = null;
            wsName = (String) row.get("WORKSTATIONNAME");
            wsId = (Long) row.get("WORKSTATIONID");
            // The id sits in a <b class='hide'> element after the encoded name. Being a Long, it
            // is not encoded.
            if(wsDetails != null) {
                wsDetails = wsDetails + "<li>"+ XSSEncoder.getInstance().encodeHTML(wsName) +"<span class=\"informal\"><b class='hide'>"+ wsId +"</b></span></li>";
            }
            else {
                wsDetails = "<ul><li>"+ XSSEncoder.getInstance().encodeHTML(wsName) +"<span class=\"informal\"><b class='hide'>"+ wsId +"</b></span></li>";
            }
			count++;
			if(count > 10) {
				break;
			}
		}
		if(wsDetails != null) {
			wsDetails = wsDetails + "</ul>";
		}
		else {
			wsDetails = "<ul><li></li></ul>";
		}
		return wsDetails;
	}

    public void setDepartmentWithSites(DataObject deptDO, Map sitesMap, HttpServletResponse response) throws Exception{
        // A null map falls back to all sites.
        if(sitesMap == null){
            sitesMap = AssetUtil.getInstance().getAllSites();
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
        sb.append("<response>");
        Iterator itr = deptDO.getRows("DepartmentDefinition");
        while(itr.hasNext()) {
            Row deptRow = (Row)itr.next();
            String deptName = (String)deptRow.get("DEPTNAME");
            Long deptId = (Long)deptRow.get("DEPTID");
            // Departments with a null or empty name are left out of the response.
            if(deptName!=null && !"".equals(deptName)){
                Long siteId = (Long)deptRow.get("SITEID");
                String site = "";
                if(sitesMap != null && siteId != null){
                    site = (String)sitesMap.get(siteId);
                }
                if(site == null){
                    site = "";
                }
                // For example, "HR" in site "London" is sent as "HR,London". When there is no site
                // name, the department name is sent alone.
                deptName = "".equals(site.trim()) ? deptName : deptName+","+site;
                // The siteid attribute is written only when the department has a site.
                if(siteId != null){
                    sb.append("<DepartmentDefinition deptid=\""+deptId+"\" deptname=\""+XSSEncoder.getInstance().encodeHTML(deptName)+"\" siteid=\""+siteId+"\"/>");
                }else{
                    sb.append("<DepartmentDefinition deptid=\""+deptId+"\" deptname=\""+XSSEncoder.getInstance().encodeHTML(deptName)+"\"/>");
                }
            }
        }
        sb.append("</response>");
        String value  = sb.toString();
        logger.log(Level.INFO,"response XML for getting department : "+sb);
        // The writer is closed here, so nothing more can be written to this response.
        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
    }

    /**
     * Runs the query through the custom view manager and returns the table model of the resulting
     * view data.
     */
    public CVTableModel getTableModel(SelectQuery sqImpl) throws Exception {
        logger.entering("HdSelectQueryUtil", "getTableModel", new Object[]{sqImpl});
        CVTableModel model = null;
        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        CustomViewRequest cvReq = new CustomViewRequest(sqImpl);
        ViewData viewData = cvMgr.getData(cvReq);
        logger.log(Level.FINEST, "View Data : {0}", viewData);
        model = (CVTableModel) viewData.getModel();
        logger.exiting("HdSelectQueryUtil", "getTableModel", model);
        return model;
    }
	private String getMatchingApprovers(String searchText) throws Exception
	{
		String userDetails = null;
		SelectQuery sq = getMatchingApproversSQL(searchText);
		// Only requester logins get the extra filter. Other user types run the query from
		// getMatchingApproversSQL unchanged.
		if(ServiceDeskUtil.getInstance().getUserType().equals("Requester")){
			// Without a RequestFeatures/ShowRequesters row in GlobalConfig, requesters are limited
			// to active approvers.
			String filter = "Approver";
			DataObject daob = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			Criteria crt1 = new Criteria(new Column("GlobalConfig","CATEGORY"), "RequestFeatures", 0);
			Criteria crt2 = new Criteria(new Column("GlobalConfig","PARAMETER"), "ShowRequesters", 0);
			crt1 = crt1.and(crt2);
			Row gc = daob.getRow("GlobalConfig",crt1);
			if(gc!=null)
				filter = (String)gc.get("PARAMVALUE");
			Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
			Criteria userCrit = sq.getCriteria();
			if(filter.equalsIgnoreCase("Site")){
				Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
				// A site id of 0 or -1 is replaced by null before it goes into the SITEID
				// criteria.
				if(reqSiteId.equals(0l) || reqSiteId.equals(-1l))
					reqSiteId = null;
				if(userCrit!= null)
					userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, 0));
				else
					userCrit =  new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, 0);
				// Holders of this role also get an alternative match on a null SITEID.
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
					if(userCrit!= null)
						userCrit = userCrit.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
					else
						userCrit =  new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);

				}

			}
			else if(filter.equalsIgnoreCase("Department")){
				Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedUserID);
				if(userCrit!= null)
					userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
				else
					userCrit =  new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0);
			}
			else if(filter.equalsIgnoreCase("Approver")){
				// Only approvers whose APPROVERSTATUS is true go into the user id list.
				Criteria activeApprovers = new Criteria(Column.getColumn("SRApproverDetails","APPROVERSTATUS"),true,0);
				DataObject dob = DataAccessUtil.getInstance().get("SRApproverDetails",activeApprovers);
				Iterator it = dob.getRows("SRApproverDetails");
				ArrayList<Long> list = new ArrayList<Long>();
				while(it.hasNext()){
					Row r = (Row)it.next();
					list.add((Long)r.get("APPROVER"));
				}
				if(userCrit == null)
					userCrit =  new Criteria(Column.getColumn("SDUser", "USERID"), list.toArray(), 8);
				else
					userCrit = userCrit.and(new Criteria(Column.getColumn("SDUser", "USERID"), list.toArray(), 8));
			}
			sq.setCriteria(userCrit);
		}
		DataObject reqDO = DataAccessUtil.getInstance().get(sq);

		Iterator it = reqDO.getRows("AaaUser");
		int count = 1;

		// Same ten-entry cap as the workstation search: count starts at 1, and null rows are not
		// counted.
		while(it.hasNext()) {
			Row row = (Row) it.next();
			if(row == null) {
				continue;
			}
			String usrName = null;
			String mail = "";
			String dept = "";
			Long userId = null;
			userId = (Long) row.get("USER_ID");
			usrName = (String) row.get("FIRST_NAME");
			// Email and department come from the same DataObject, looked up by user id. A missing
			// row or null value leaves an empty string.
			Row r1 = reqDO.getRow("AaaUserContactInfo",new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"),(Long) row.get("USER_ID"),0));
			if(r1!=null && r1.get("CONTACTINFO_ID")!=null){
				Row r2 = reqDO.getRow("AaaContactInfo",new Criteria(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"),(Long) r1.get("CONTACTINFO_ID"),0));
				if(r2!=null){
					mail = (String) r2.get("EMAILID");
				}	
			}
			Row r3 = reqDO.getRow("UserDepartment",new Criteria(Column.getColumn("UserDepartment","USERID"),(Long) row.get("USER_ID"),0));
			if(r3!=null && r3.get("DEPTID")!=null){
				Row r4 = reqDO.getRow("DepartmentDefinition",new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),(Long) r3.get("DEPTID"),0));
				if(r4!=null){
					dept = (String) r4.get("DEPTNAME");
				}	
			}
			if(mail == null){
				mail = "";
			}
			if(dept == null){
				dept = "";
			}
			if(userDetails != null) {
				userDetails = userDetails + "<li>"+ XSSEncoder.getInstance().encodeHTML(usrName) +"<span class=\"informal\">"+ XSSEncoder.getInstance().encodeHTML(mail) +"</span><span class=\"informal\">"+ XSSEncoder.getInstance().encodeHTML(dept)+"</span><span class=\"informal\"><b class='hide'>"+ userId +"</b></span></li>";
			}
			else {
				userDetails = "<ul><li>"+ XSSEncoder.getInstance().encodeHTML(usrName) +"<span class=\"informal\">"+ XSSEncoder.getInstance().encodeHTML(mail) +"</span><span class=\"informal\">"+ XSSEncoder.getInstance().encodeHTML(dept)+"</span><span class=\"informal\"><b class='hide'>"+ userId +"</b></span></li>";
			}
			count++;
			if(count > 10) {
				break;
			}
		}
		if(userDetails != null) {
			userDetails = userDetails + "</ul>";
		}
		else {
			userDetails = "<ul><li></li></ul>";
		}
		return userDetails;
	}	

}
