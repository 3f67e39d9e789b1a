package com.adventnet.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Properties;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;

public class AJaxServlet extends HttpServlet 
{
	/**
	 * Turns a DOM element into indented XML text. The writer gets characters, so the encoding
	 * setting only shapes the XML declaration.
	 */
	public static String getString(Element root) throws Exception 
	{
		StringWriter strWriter = new StringWriter(32000);
            	BufferedWriter writer = new BufferedWriter(strWriter); 
            	String encoding = "ISO-8859-1";   
            
            	TransformerFactory tFactory = TransformerFactory.newInstance();
           	Transformer transformer = tFactory.newTransformer();
           
           	DOMSource source = new DOMSource(root);
           	StreamResult result = new StreamResult(writer);
           
           	Properties prop = new Properties();
           	prop.put("indent","yes");
           	prop.put("encoding",encoding);
           	prop.put("method","xml");
           	transformer.setOutputProperties(prop);
           	transformer.transform(source, result);
           
           	return strWriter.toString();
    	}
	
	private String getAllMatchingSoftware(String searchText)throws Exception
	{
		String productDetails = null;
		Criteria criteria=null;
		if (searchText!= null && !searchText.equals("")) {
            		searchText = searchText.trim() + "*";
			// Only a non-empty search adds a filter. With an empty search the criteria stays null
			// and the first ten software rows are returned.
			criteria=new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"),searchText,2,false);
			// This cast assumes the software type map has a "Managed" entry. The product search
			// checks for it first.
			criteria=criteria.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"),(Long)CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"),0);
			
		}
		DataObject dObj = AssetUtil.getInstance().getAllSoftware();
        Iterator it = dObj.getRows("SoftwareList",criteria);
        // count starts at 1 and is increased after each item, so the tenth item brings it to 11
        // and the loop stops. The list therefore holds at most ten entries.
        int count=1;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			 if(row == null) continue;
			if(productDetails != null) productDetails += "<li id='"+row.get("SOFTWAREID")+"'>"+XSSEncoder.getInstance().encodeHTML(row.get("SOFTWARENAME").toString())+"</li>";
                	else productDetails = "<ul><li id='"+row.get("SOFTWAREID")+"'>"+XSSEncoder.getInstance().encodeHTML(row.get("SOFTWARENAME").toString())+"</li>";
			if(++count>10)break;
		}

		if(productDetails!= null) productDetails+="</ul>";
		else productDetails = "<ul><li></li></ul>";
		return productDetails;
		
	}
	private String getAllMatchingProducts(String searchText, Long productTypeId)throws Exception
	{
		String componentDefinition = "ComponentDefinition";
		String componentName = "COMPONENTNAME";
		String componentId = "COMPONENTID";
		String componentTypeId = "COMPONENTTYPEID";
		
		String productDetails = null;
		Criteria criteria=null;
		if (searchText!= null && !searchText.equals("")) {
            		// Product names can match anywhere in the name. The later software and service
            		// searches only add a trailing star.
            		searchText = "*" + searchText.trim() + "*";
			criteria=new Criteria(Column.getColumn(componentDefinition, componentName),searchText,2,false);
			
			// The type filter applies only when a search text is given and the type id is
			// positive.
			if(productTypeId!=null && productTypeId>0)
			{
				criteria=criteria.and(Column.getColumn(componentDefinition, componentTypeId),productTypeId,0);
			}
		}
		DataObject dObj = AssetUtil.getInstance().getAllProducts();
        Iterator it = dObj.getRows(componentDefinition,criteria);
        int count=1;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			 if(row == null) continue;
			if(productDetails != null) productDetails += "<li id='"+row.get(componentId)+"'>"+XSSEncoder.getInstance().encodeHTML(row.get(componentName).toString())+"</li>";
           else productDetails = "<ul><li id='"+row.get(componentId)+"'>"+XSSEncoder.getInstance().encodeHTML(row.get(componentName).toString())+"</li>";
			if(++count>10)break;
		}
		
		if(MDHSettings.getInstance().isITHelpdesk())
		{
			String softwareList = "SoftwareList";
			String softwareName = "SOFTWARENAME";
			String softwareId = "SOFTWAREID";
			String softwareTypeId = "SOFTWARETYPEID";
			
			// count is one more than the items listed so far, so software is only added when
			// products filled fewer than nine entries.
			if(count<10){
				criteria=null;
				if (searchText!= null && !searchText.equals("")) {
					// searchText still holds the stars added for the product search, so a search
					// for abc becomes "*abc**" here.
					searchText = searchText.trim() + "*";
					criteria=new Criteria(Column.getColumn(softwareList,softwareName),searchText,2,false);
					
			if(CommonAssetUtil.getInstance().getSoftwareTypes()!=null && CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed")!=null){
				criteria=criteria.and(Column.getColumn(softwareList, softwareTypeId),(Long)CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"),0);
				}
				}
				dObj = AssetUtil.getInstance().getAllSoftware();
				it = dObj.getRows(softwareList,criteria);
				while (it.hasNext()) {
					Row row = (Row) it.next();
					if(row == null) continue;
					// names already listed are skipped
					if(productDetails != null && productDetails.indexOf(row.get(softwareName).toString())<0) productDetails += "<li id='"+CommonAssetUtil.getInstance().getComponentId((Long)row.get(softwareId))+"'>"+XSSEncoder.getInstance().encodeHTML(row.get(softwareName).toString())+"</li>";
					else if(productDetails == null) productDetails = "<ul><li id='"+CommonAssetUtil.getInstance().getComponentId((Long)row.get(softwareId))+"'>"+XSSEncoder.getInstance().encodeHTML(row.get(softwareName).toString())+"</li>";
					if(++count>10)break;
				}
			}
		} 
		String serviceInfo = "ServiceInfo";
		String serviceName = "SERVICENAME";
		String serviceId = "SERVICEINFOID";
		String serviceTypeId = "VENDORSERVICESTYPEID";
			
		// This uses the same count rule: services are added only when fewer than nine entries are
		// listed so far.
		if(count<10){
			criteria=null;
			if (searchText!= null && !searchText.equals("")) {
				// The stars build up from the earlier searches: "*abc**" after the software
				// branch, or "*abc**" with one more star when only products ran before.
				searchText = searchText.trim() + "*";
				criteria=new Criteria(Column.getColumn(serviceInfo, serviceName),searchText,2,false);
				// The product type id is also used as the service type filter.
				if(productTypeId!=null && productTypeId>0)
				{
					criteria=criteria.and(Column.getColumn(serviceInfo, serviceTypeId),productTypeId,0);
				}
			}
			
			dObj = VendorServicesUtil.getInstance().getAllServicesInfo();
			it = dObj.getRows(serviceInfo,criteria);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				if(row == null) continue;
				// names already listed are skipped
				if(productDetails != null && productDetails.indexOf(row.get(serviceName).toString())<0) productDetails += "<li id='"+row.get(serviceId)+"'>"+XSSEncoder.getInstance().encodeHTML((String)row.get(serviceName))+"</li>";
				else if(productDetails == null) productDetails = "<ul><li id='"+row.get(serviceId)+"'>"+XSSEncoder.getInstance().encodeHTML((String)row.get(serviceName))+"</li>";
				if(++count>10)break;
			}
		}
		if(productDetails!= null) productDetails+="</ul>";
		else productDetails = "<ul><li></li></ul>";
		return productDetails;
		
	}
	protected String getAllMatchingUsers(String searchText, HttpServletRequest request)throws Exception
	{
		String userDetails = null;
		Criteria criteria=null;
		
		if (searchText!= null && !searchText.equals("")) {
            		searchText = searchText.trim() + "*";
			criteria=new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),searchText,2,false);
		}
		DataObject dObj = AssetUtil.getInstance().getUsersList(ServiceDeskUtil.getInstance().getLoggedInUserID(request),null,null);
        Iterator it = dObj.getRows("AaaUser",criteria);
        int count=1;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if(row == null) continue;
			Long userId = (Long) row.get("USER_ID");
			String usrName =(String) row.get("FIRST_NAME");
			// The name is encoded before the VIP icon is added, so the icon markup is kept as it
			// is.
			usrName =XSSEncoder.getInstance().encodeHTML(usrName);
			// The VIP icon is added only when the user's SDUser row is in the same DataObject.
			Row vipRow = dObj.getRow("SDUser",new Criteria(Column.getColumn("SDUser", "USERID"),userId,0));
			if(vipRow != null){
				usrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(usrName,(Boolean)vipRow.get("ISVIPUSER"));
			}
			if(userDetails != null) userDetails += "<li id='"+userId+"'>"+usrName+"</li>";
                	else userDetails = "<ul><li id='"+userId+"'>"+usrName+"</li>";
			if(++count>10)break;
		}

		if(userDetails!= null) userDetails+="</ul>";
		else userDetails = "<ul><li></li></ul>";
		return userDetails;
		
	}
	protected String getMatchingUsers(String searchText, boolean isForTech, boolean oboUserSearch) throws Exception
	{
		// module defaults to null.
		return getMatchingUsers(searchText, isForTech, oboUserSearch, null );
	}
	protected String getMatchingUsers(String searchText, boolean isForTech, boolean oboUserSearch, String module) throws Exception
	{
		String userDetails = null;
		SelectQuery sq = null;
		if(!oboUserSearch){
			sq = getMatchingUsersSQL(searchText, isForTech,module);
		}
		else{
			sq = getMatchingOBOUsersSQL(searchText, false);
		}
		// The query itself is limited to ten rows, in line with the ten-item cap in the loop.
		sq.setRange(new Range(0,10));
		
		// For technician searches, portal user and technician rows are joined. The search also
		// needs a PortalTechnicians.ID condition and a PortalUsers.STATUS of "ACTIVE".
		if(isForTech)
		{
			String[] joinColumns = {"USERID"};
		    sq.addJoin(new Join("SDUser","PortalUsers",joinColumns,new String[]{"USERID"},1));
		    sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},2));
		    // The query from the SQL builders must already carry a criteria, because the
		    // technician conditions are and-ed onto it.
		    Criteria c1 = sq.getCriteria();
            Criteria cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"),(Object) null,1);
            cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE",0));
            c1 = c1.and(cri);
            sq.setCriteria(c1);
            sq.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
		    sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		    sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		}
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sq.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
		DataObject reqDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = reqDO.getRows("AaaUser");
		int count=1;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if(row == null) continue;
			Row contactInfoRow = null;
			String mail = "";
			String dept = "";
			Long userId = (Long) row.get("USER_ID");
			String usrName =(String) row.get("FIRST_NAME");
			Row contactLinkRow =  reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), (Long)row.get("USER_ID"),0));
			if(contactLinkRow != null && contactLinkRow.get("CONTACTINFO_ID") != null)
			{
				contactInfoRow =  reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long) contactLinkRow.get("CONTACTINFO_ID"), 0));
				if(contactInfoRow!=null)
				{
					mail = (String) contactInfoRow.get("EMAILID");
				}
			}
			Row deptLinkRow =  reqDO.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long)row.get("USER_ID"),0));
			if(deptLinkRow != null && deptLinkRow.get("DEPTID") != null)
			{
				Row deptRow =  reqDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Long) deptLinkRow.get("DEPTID"), 0));
				if(deptRow!=null)
				{
					dept = (String) deptRow.get("DEPTNAME");
				}
			}
			// A contact or department row can have null values, so they become empty strings
			// before encoding.
			if(mail==null)
			{
				mail = "";
			}
			if(dept==null)
			{
				dept = "";
			}
			usrName =XSSEncoder.getInstance().encodeHTML(usrName);
			Row sdUserRow = reqDO.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), (Long)row.get("USER_ID"),0));
			// Each AaaUser row needs a matching SDUser row in the result. The SDUser columns are
			// selected just below for this.
			usrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(usrName,(Boolean)sdUserRow.get("ISVIPUSER"));
			dept =XSSEncoder.getInstance().encodeHTML(dept);
			mail =XSSEncoder.getInstance().encodeHTML(mail);
			// The user id is kept in a hidden element inside the item as well as in the id
			// attribute.
			if(userDetails != null) userDetails += "<li id='"+userId+"'>"+usrName+"<span class=\"informal\">"+mail+"</span><span class=\"informal\">"+dept+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span>"+"</li>";
			else userDetails = "<ul><li id='"+userId+"'>"+usrName+"<span class=\"informal\">"+mail+"</span><span class=\"informal\">"+dept+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span>"+"</li>";
			if(++count>10)break;
		}

		if(userDetails!= null) userDetails+="</ul>";
		else userDetails = "<ul><li></li></ul>";
		return userDetails;
	}
	private String getMatchingReportingToUsers(String searchText) throws Exception
	{
		String userDetails = null;
		// The technician flag goes only to the query builder; no technician joins are added here.
		SelectQuery sq = getMatchingUsersSQL(searchText,true);
		sq.setRange(new Range(0,10));
		
		DataObject reqDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = reqDO.getRows("AaaUser");
		int count=1;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if(row == null) continue;
			Row contactInfoRow = null;
			String mail = "";
			String dept = "";
			Long userId = (Long) row.get("USER_ID");
			String usrName =(String) row.get("FIRST_NAME");
			Row contactLinkRow =  reqDO.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId,0));
			if(contactLinkRow != null && contactLinkRow.get("CONTACTINFO_ID") != null)
			{
				contactInfoRow =  reqDO.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), (Long) contactLinkRow.get("CONTACTINFO_ID"), 0));
				if(contactInfoRow!=null)
				{
					mail = (String) contactInfoRow.get("EMAILID");
				}
			}
			Row deptLinkRow =  reqDO.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), (Long)row.get("USER_ID"),0));
			if(deptLinkRow != null && deptLinkRow.get("DEPTID") != null)
			{
				Row deptRow =  reqDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), (Long) deptLinkRow.get("DEPTID"), 0));
				if(deptRow!=null)
				{
					dept = (String) deptRow.get("DEPTNAME");
				}
			}
			if(mail==null)
			{
				mail = "";
			}
			if(dept==null)
			{
				dept = "";
			}
			// These items have no id attribute, so the user id is only found in the hidden
			// element.
			if(userDetails != null) userDetails += "<li>"+XSSEncoder.getInstance().encodeHTML(usrName)+"<span class=\"informal\">"+XSSEncoder.getInstance().encodeHTML(mail)+"</span><span class=\"informal\">"+XSSEncoder.getInstance().encodeHTML(dept)+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span>"+"</li>";
			else userDetails = "<ul><li>"+XSSEncoder.getInstance().encodeHTML(usrName)+"<span class=\"informal\">"+XSSEncoder.getInstance().encodeHTML(mail)+"</span><span class=\"informal\">"+XSSEncoder.getInstance().encodeHTML(dept)+"</span><span class=\"informal\"><b class='hide'>"+userId+"</b></span>"+"</li>";
			if(++count>10)break;
		}

		if(userDetails!= null) userDetails+="</ul>";
		else userDetails = "<ul><li></li></ul>";
		return userDetails;
	}

	protected SelectQuery getMatchingUsersSQL(String searchText) throws Exception 
	{
		// isForTech defaults to false.
		return getMatchingUsersSQL(searchText,false);
	}
	protected SelectQuery getMatchingUsersSQL(String searchText,boolean isForTech) throws Exception 
	{
		return getMatchingUsersSQL(searchText, isForTech, null);
	}
}
