package com.adventnet.servicedesk.servlet;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.listview.MickeyListViewUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.HeaderUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class AJaxServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            String action = request.getParameter("action");
            request.getQueryString();
            String search = request.getParameter("search");
            String value = null;
            response.setCharacterEncoding("UTF-8");
            if (action != null && action.equals("GetHeaderDetails")) {
                PrintWriter out = response.getWriter();
                JSONObject headerDetails = HeaderUtil.getInstance().getHeaderJSON(request);
                response.setContentType("application/json");
                out.print(headerDetails);
                out.close();
                return;
            } else if (action != null && action.equals("GetRecentItems")) {
                PrintWriter out = response.getWriter();
                JSONArray recentItems = HeaderUtil.getInstance().getRecentItems(request);
                response.setContentType("application/json");
                out.print(recentItems);
                out.close();
                return;
            }else if("calculateSoftwareCompliance".equals(action)){
            	if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
            		value = "compliance_running";
            	}else{
		            String[] tempSoftwareIds = request.getParameterValues("softwareId");
		            Long[] softwareIds = null;
		            if(tempSoftwareIds != null && tempSoftwareIds.length > 0){
		            	int i=0;
		            	softwareIds = new Long[tempSoftwareIds.length];
		            	for (String tempSoftwareId : tempSoftwareIds) {
							softwareIds[i++] = Long.parseLong(tempSoftwareId);
						}
		            	CalculateCompliance compliance = new CalculateCompliance();
		            	compliance.updateAllocatedDetails(softwareIds);
		                compliance.applySuiteScanRule(softwareIds);
			            compliance.updateOverallSoftwareCompliance(softwareIds);
			            compliance.updateSoftwareComplianceForSite(softwareIds, 1);
		            }
            	}
            } else if (action != null && action.trim().equals("searchUser") && hasPermission(request)) {
                logger.log(Level.FINE, " Action : searchUser ");
                String requestFrom = request.getParameter("requestFrom");
                String siteBasedSearch = request.getParameter("siteBased");
                if (search == null || search.equals("")) {
                    String reqName[] = request.getParameterValues("reqName");
                    search = reqName[reqName.length - 1];
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                if((requestFrom != null && "purchaseOrder".equals(requestFrom)) || (siteBasedSearch != null && "true".equals(siteBasedSearch))) {
                	value = getAllMatchingUsers(search,request);
                } else {
                	value = getMatchingUsers(search, false, false, requestFrom);
                }
                if (value != null && value.equals("<ul><li></li></ul>")) {
                    value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                }
            } else if (action != null && action.trim().equals("usertimezoneoffset")) {
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                String usertimezone = request.getParameter("user_timezone");
                String selecteddate = request.getParameter("selected_date");
                long l_selecteddate = Long.parseLong(selecteddate);
                if (usertimezone == null) {
                    TimeZone defaultTime = TimeZone.getDefault();
                    usertimezone = defaultTime.getID();
                }
                TimeZone stm = TimeZone.getTimeZone(usertimezone);
                GregorianCalendar gC = new GregorianCalendar(stm);
                gC.setTime(new Date(l_selecteddate));
                long offset_value = stm.getOffset(gC.getTimeInMillis());
                logger.log(Level.FINE, "usertimezoneOffsetvalue" + offset_value);
                value = String.valueOf(offset_value);
            }
            if (search != null && !search.trim().equals("")) {
                if (action != null && action.trim().equals("checkUser")) {
                    Long userID = ServiceDeskUtil.getInstance().getUserID(search);
                    search = JSUtil.getEscapedString(search);
                    if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                        StringBuffer result = new StringBuffer("{ ");
                        if (userID != null) {
                            result.append("\"USER_PRESENT\": \"true\"");
                            String requestFrom = request.getParameter("requestFrom");
                            if (requestFrom != null && ("Change".equalsIgnoreCase(requestFrom) || "Problem".equalsIgnoreCase(requestFrom))) {
                                result.append(", \"IN_SITE\": \"true\"");
                            } else if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
                                SelectQuery sq = getMatchingUsersSQL(search, false, requestFrom);
                                DataObject reqDO = DataAccessUtil.getInstance().get(sq);
                                if (reqDO.containsTable("AaaUser")) {
                                    result.append(", \"IN_SITE\": \"true\"");
                                } else {
                                    result.append(", \"IN_SITE\": \"false\"");
                                }
                            } else {
                                result.append(", \"IN_SITE\": \"true\"");
                            }
                        } else {
                        	result.append("\"USER_PRESENT\": \"false\"");
                            result.append(", \"ADD_REQUESTER\": \"" +(!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester"))+ "\"");
                        }
                        result.append(" }");
                        value = result.toString();
                    } else {
                        if (userID != null) {
                            value = "true";
                        } else {
                            value = "false";
                        }
                    }
                } else if (action != null && action.trim().equals("isUserExists")) {
                    String uName = null;
                    String searchUserid = request.getParameter("searchUserid");
                    if (searchUserid != null && !"".equals(searchUserid)) {
                        uName = ServiceDeskUtil.getInstance().getUserName(new Long(searchUserid));
                        uName = JSUtil.getEscapedString(uName);
                    }
                    search = JSUtil.getEscapedString(search);
                    if (!ServiceDeskUtil.getInstance().isAssetBuild() && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
                        JSONObject jsonUserObj = new JSONObject();
                        if (uName != null && uName.equals(search)) {
                            jsonUserObj.put("USER_PRESENT", true);
                            SelectQuery sq = getMatchingUsersSQL(search, true);
                            Criteria cr = sq.getCriteria();
                            if (cr != null) {
                                cr = cr.and(Column.getColumn("AaaUser", "USER_ID"), searchUserid, 0);
                                sq.setCriteria(cr);
                            }
                            DataObject reqDO = DataAccessUtil.getInstance().get(sq);
                            if (reqDO.containsTable("AaaUser")) {
                                Row reqRow = reqDO.getFirstRow("AaaUser");
                                Long Userid = (Long) reqRow.get("USER_ID");
                                jsonUserObj.put("IN_SITE", true);
                                jsonUserObj.put("USER_ID", Userid.toString());
                            } else {
                                jsonUserObj.put("IN_SITE", false);
                                jsonUserObj.put("USER_ID", JSONObject.NULL);
                            }
                        } else {
                            Long userID = ServiceDeskUtil.getInstance().getUserID(search);
                            if (userID != null) {
                                jsonUserObj.put("USER_PRESENT", true);
                                SelectQuery sq = getMatchingUsersSQL(search, true);
                                DataObject reqDO = DataAccessUtil.getInstance().get(sq);
                                if (reqDO.containsTable("AaaUser")) {
                                    Row reqRow = reqDO.getFirstRow("AaaUser");
                                    Long Userid = (Long) reqRow.get("USER_ID");
                                    jsonUserObj.put("IN_SITE", true);
                                    jsonUserObj.put("USER_ID", Userid.toString());
                                } else {
                                    jsonUserObj.put("IN_SITE", false);
                                    jsonUserObj.put("USER_ID", JSONObject.NULL);
                                }
                            } else {
                                jsonUserObj.put("USER_PRESENT", false);
                            }
                        }
                        value = jsonUserObj.toString();
                    }
                } else if (action != null && action.trim().equals("getUserDetails")) {
                    String mappedId = request.getParameter("mappedId");
                    String reqId = request.getParameter("reqId");
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    value = getUserDetails(search, mappedId, reqId, false);
                } else if (action != null && action.trim().equals("getReportData")) {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    String val = "";
                    LinkedHashMap result = getReportData(search);
                    request.getSession().setAttribute("Flash_MainCrit", search);
                    Set set = result.keySet();
                    Iterator itr = set.iterator();
                    while (itr.hasNext()) {
                        Object obj = itr.next();
                        val = val + obj.toString() + "~" + (String) result.get(obj) + "&";
                    }
                    value = val;
                } else if (action != null && action.trim().equals("getTicketData")) {
                    if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewReports")) {
                        response.setContentType("text/html");
                        response.setCharacterEncoding("UTF-8");
                        String val = "";
                        ArrayList list = getTicketData(search);
                        request.setAttribute("TICKETS", list);
                        javax.servlet.RequestDispatcher dispatch = request.getRequestDispatcher("/reports/flash/ViewTickets.jsp");
                        dispatch.forward(request, response);
                        return;
                    } else {
                        response.sendRedirect("/jsp/AuthError.jsp");
                    }
                }
            }
            if (action != null && action.equals("isQGroupMailExists")) {
                response.setContentType("application/json");
                String groupEmailID = request.getParameter("qGroupEmailID");
                String queueID = request.getParameter("queueID");
                ArrayList QGrpMailList = new ArrayList(Arrays.asList(groupEmailID.trim().split("\\s*,\\s*")));
                ArrayList validQGrpMailList = AdminOperationalUtil.getInstance().getValidQGroupEmailIDs(QGrpMailList, queueID);
                JSONObject qGrpMailJSON = new JSONObject();
                if (QGrpMailList.size() != validQGrpMailList.size()) {
                    qGrpMailJSON.put("EMail_Exists", true);
                    qGrpMailJSON.put("Valid_EMail", validQGrpMailList);
                    QGrpMailList.removeAll(validQGrpMailList);
                    qGrpMailJSON.put("Invalid_EMail", QGrpMailList);
                } else {
                    qGrpMailJSON.put("EMail_Exists", false);
                }
                PrintWriter out = response.getWriter();
                out.print(qGrpMailJSON);
                out.close();
                return;
            }
            if (action != null && action.trim().equals("getSMSConfigJSON")) {
            	String defautJsonFileName = "sms-integrations.json";
            	String customJsonFileName = "custom-sms-integrations.json";
            	String defaultSmsConf = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + defautJsonFileName;
            	JSONObject defaultSmsProvider = CommonUtil.getInstance().readJSONFile(defaultSmsConf);
            	
            	String customSmsConf = System.getProperty("user.dir") + File.separator + ".." + File.separator + "custom" + File.separator + "conf" + File.separator + customJsonFileName;
            	JSONObject customSmsProvider = CommonUtil.getInstance().readJSONFile(customSmsConf);
            	
            	if(defaultSmsProvider == null && customSmsProvider == null) {
            		value = "{}";
            	}
            	else
            	{
            		if(defaultSmsProvider == null) {
            			defaultSmsProvider = new JSONObject();
            			JSONArray config = new JSONArray();
            			defaultSmsProvider.put("configuration",config);
            		}
            		try {
            			if(customSmsProvider != null) {
                			JSONArray defaultSmsProviderArray =  defaultSmsProvider.getJSONArray("configuration");
                			if(customSmsProvider.has("configuration")) {
                				JSONArray customSmsProviderArray = customSmsProvider.getJSONArray("configuration");
                				int len = customSmsProviderArray.length();
                				for(int i = 0; i<len; i++)
                				{
                					defaultSmsProviderArray.put(customSmsProviderArray.getJSONObject(i));
                				}
                			}
                			defaultSmsProvider.put("configuration",defaultSmsProviderArray);
                		}
            		}catch(Exception e){
            			e.printStackTrace();
            		}
            		value = defaultSmsProvider.toString();
            	}
            	response.setContentType("application/json");
            } else if (action != null && action.trim().equals("getJSONFromFile")) {
            	String jsonFileName = request.getParameter("file_name");
                String format = jsonFileName.substring(jsonFileName.indexOf('.')+1);
                if(format.equals("json")) {
                	String filepath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "custom" + File.separator + "conf" + File.separator + jsonFileName;
                	BufferedReader br = new BufferedReader(new FileReader(filepath)); 
                	StringBuilder sb = new StringBuilder();
                	String line = br.readLine();
                	while (line != null) {
                		sb.append(line);
                		line = br.readLine();
                	}
                	String result = sb.toString();
                	JSONObject smsprovider = new JSONObject(result);
                	value = smsprovider.toString();
                	response.setContentType("application/json");
                }
            } else if("exportMickeyList".equals(action)) {
            	String fileType = request.getParameter("file_type");
            	JSONObject stateData = new JSONObject(request.getParameter("stateData"));
            	request.setAttribute("isExportOperation","true");
            	MickeyListViewUtil.getInstance().export(request,response,fileType,stateData);
            	return;
            } else if("getMickeyListExportInfo".equals(action)) {
            	String viewName = request.getParameter("viewName");
            	Long helpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
            	if(viewName.contains("_HD_")) {
            		int index = viewName.lastIndexOf("_") + 1;
            		String helpdeskIdStr = viewName.substring(index);	
	            		if(helpdeskIdStr!=null) {
	            		   helpdeskId =Long.valueOf(helpdeskIdStr);
	            		}
            	}
            	if(MDHSettings.getInstance().hasUserAccessToThisPortal(helpdeskId)){                        		
            		value = MickeyListViewUtil.getInstance().getExportInfo(request, viewName).toString();
            	}else {
                	new com.adventnet.servicedesk.utils.SDResourceBundle(request);
                    response.sendRedirect("/jsp/AuthError.jsp");
                }
            	response.setContentType("application/json");
            	response.setCharacterEncoding("UTF-8");
            } else if(action!=null && action.trim().equalsIgnoreCase("healthmeter")){
            	JSONObject propertyJSON = null;
            	String properties = request.getParameter("prop");
            	logger.log(Level.FINE,"properties parameter entered is ::"+properties);
            	Method getSystemPropertiesMethod = null;
            	Object utilObject = null;
        		Class argTypes[] = new Class[2];
        		argTypes[0] = String.class;
        		argTypes[1] = HttpServletRequest.class;
        		Object args[] = new Object[2];
	        	try{
	        		Class SystemInfoUtil = Class.forName("com.calvodex.servicedesk.tools.SystemInfoUtil");
		        	Method getInstanceMethod = SystemInfoUtil.getMethod("getInstance");
		        	utilObject = getInstanceMethod.invoke(SystemInfoUtil);
		        	getSystemPropertiesMethod = SystemInfoUtil.getMethod("getSystemProperties",argTypes);
	        	}catch (ClassNotFoundException ex) {
				  logger.log(Level.INFO,"SystemInfoUtil class is not found");
	        	}catch (NoSuchMethodException ex){
	        	  logger.log(Level.INFO,"getSystemProperties method is not found");
	        	}
	        	if(properties == null){
	        		args[0] = new String("ALLINFO");
	        	}else{
	        		args[0] = new String(properties);
	        	}
	        	try{
	        		args[1] = request;	        		
	        		propertyJSON = (JSONObject)getSystemPropertiesMethod.invoke(utilObject, args);
	        	}catch (Exception ex){
	        		logger.log(Level.INFO,"Exception while getting the properties");
	        		ex.printStackTrace();
	        	}
	        	response.setContentType("application/json");
	    		PrintWriter out = response.getWriter();
	    		if(propertyJSON!=null){
		    		out.print(propertyJSON);
	    		}else{
	    			response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
	    		}
	    		out.close();
	    		return;
            } else if(action!=null && action.trim().equalsIgnoreCase("doesSwHaveSameMfg")){
            	String swIds = request.getParameter("softwareId");
            	value = "null";
            	if(swIds != null){
            		String[] swIdsArr = swIds.split(",");
            		Long manufacturerId = SoftwareFactory.isSameManufacturer(swIdsArr);
            		if(manufacturerId != null){
            			value = String.valueOf(manufacturerId);
            		}
            	}
            }else if("fetchDepreciation".equals(action)){
            	Long compId;
            	if(request.getParameter("componentId") != null && !request.getParameter("componentId").trim().equals("") && !request.getParameter("componentId").equals("null")){
            		compId = new Long(request.getParameter("componentId"));
            	}else{
            		compId = CommonAssetUtil.getInstance().getComponentID(request.getParameter("componentName"));
            	}
            	DataObject data = AssetUtil.getInstance().getProductDetails(compId);
            	response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            } else if("fetchProductDepreciation".equals(action)){
            	DataObject data = null;
            	if(!StringUtil.isNumeric(request.getParameter("ciId")) && request.getParameter("isFrom").trim().equals("addNewAssetPage")){
            		Long componentID = CommonAssetUtil.getInstance().getComponentID(request.getParameter("ciId"));
            		data = AssetUtil.getInstance().getProductDetails(componentID);
            	}else{
            		if(request.getParameter("isFrom").trim().equals("addNewAssetPage")) {
            			data = AssetUtil.getInstance().getProductDetails(new Long(request.getParameter("ciId")));
            		} else {
	            		data = AssetUtil.getInstance().getProductDetails(new DepreciationUtil().getComponentId(new Long(request.getParameter("ciId"))));
            		}
            	}
            	response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            }else if("fetchResourceDepreciation".equals(action)){
            	DataObject data = new DepreciationUtil().getResourceDepreciationInfo(new Long(request.getParameter("ciId")));
            	response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                Do2XmlConverter.transform(data, response.getOutputStream(), "data", true);
                return;
            }else if("fetchCIType".equals(action)){
            	response.setContentType("text/plain");
            	response.setCharacterEncoding("UTF-8");
            	PrintWriter out = response.getWriter();
            	CMDBUtil.getInstance();
				Long ciTypeId = CMDBUtil.getCITypeIdForComponent(new Long(request.getParameter("productId")));
				if(ciTypeId != null){
					out.print(ciTypeId);
				}else{
					out.print("0");
				}
				out.close();
				return;
            }else if("fetchVendorDetails".equals(action)){
            	String vendorString = new DepreciationUtil().getXMLResponseOfCompVendorList(new Long(request.getParameter("componentId")));
            	response.setContentType("text/xml");
            	response.setCharacterEncoding("UTF-8");
            	PrintWriter out = response.getWriter();
            	out.print(vendorString);
				out.close();
				return;
            }else if("fetchComponentIdForName".equals(action)){
            	Long componentId = CommonAssetUtil.getInstance().getComponentID(request.getParameter("componentName"));
            	response.setContentType("text/xml");
            	response.setCharacterEncoding("UTF-8");
            	PrintWriter out = response.getWriter();
            	out.print(componentId);
				out.close();
				return;
            }else if("fetchComponentTypeDetails".equals(action)){
            	response.setContentType("text/plain");
            	response.setCharacterEncoding("UTF-8");
            	PrintWriter out = response.getWriter();
            	String componenType = AssetUtil.getInstance().getResourceTypeForComponentTypeId(new Long(request.getParameter("componentTypeId")));
            	out.print(componenType);
				out.close();
				return;
            }else if("select_site_associated_asset".equals(action)){
            	Long asset_id = new Long(request.getParameter("assetid"));
            	DataObject dObj = AssetUtil.getInstance().getSitesDataObjectForAsset(asset_id);
            	if(dObj!=null && !dObj.isEmpty()){
            		response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
            	}
                return;
            }else if("select_site_associated_dept".equals(action)){
            	Long dept_id = new Long(request.getParameter("deptid"));
            	DataObject dObj = AssetUtil.getInstance().getSitesDataObject(dept_id);
            	if(dObj!=null && !dObj.isEmpty()){
            		response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true, null, true, "UTF-8");
            	}
                return;
            } else if ("get_associated_dept_users".equals(action)) {
                Long dept_id = new Long(request.getParameter("deptId"));
                Long siteId = null;
                if (request.getParameter("siteId") != null && !"".equals(request.getParameter("siteId"))) {
                    siteId = new Long(request.getParameter("siteId"));
                }
                DataObject dObj = AssetUtil.getInstance().getUsersList(ServiceDeskUtil.getInstance().getLoggedInUserID(request), siteId, dept_id);
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                if(!dObj.isEmpty()){
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                }
                return;
            } else if ("get_associated_site_assets".equals(action)) {
                Long siteId = null;
                if (request.getParameter("siteId") != null && !"".equals(request.getParameter("siteId"))) {
                    siteId = new Long(request.getParameter("siteId"));
                }
                Long ignoreAsset = null;
                if (request.getParameter("ignoreAssetId") != null && !request.getParameter("ignoreAssetId").trim().equals("")) {
                    try {
                        ignoreAsset = new Long(request.getParameter("ignoreAssetId"));
                    } catch (Exception e) {
                    }
                }
                Object[] sites = ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request)).toArray();
                DataObject dObj = AssetUtil.getInstance().getSiteAssetList(sites, ignoreAsset);
                if (dObj != null && !dObj.isEmpty()) {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                }
                return;
            } else if("getCITypeIds".equals(action)){
            	String ciTypeNames[] = (String[])request.getParameterValues("citypename");
            	JSONObject respObj =  new JSONObject();
            	for (int i = 0; i<ciTypeNames.length; i++) {
            		Long id = CMDBUtil.getInstance().getInternalCITypeId(ciTypeNames[i]);
            		respObj.put(ciTypeNames[i],id);
            	}
            	response.setContentType("application/json");
            	response.setCharacterEncoding("UTF-8");
            	value = respObj.toString();
            }else if(action != null && "checkLoginNotification_Outgoing".equalsIgnoreCase(action)){
		JSONObject jsonResponse =new JSONObject();
                jsonResponse.put("status","success");
                if(NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info") && !ServiceDeskUtil.getInstance().isDefaultHelpDeskOutgoingMailConfigured()){
                        jsonResponse.put("status","failure");
                    }
                response.setContentType("application/json");
                PrintWriter out = response.getWriter();
                out.print(jsonResponse);
                out.close();
                return;
            }else if("getPwdPolicy".equals(action)){
            	response.setContentType("application/json");
            	response.setCharacterEncoding("UTF-8");
            	JSONObject jsonResponse = SecuritySettingsUtil.getPasswordPolicy();
            	PrintWriter out = response.getWriter();
        		out.print(jsonResponse);
                out.close();
                return;
            }else if("checkNewPwd".equals(action)){
            	JSONObject jsonResponse = new JSONObject();
            	response.setContentType("application/json");
            	response.setCharacterEncoding("UTF-8");
            	JSONObject jsonObject = new JSONObject(request.getParameter("input_data"));
            	if(SecuritySettingsUtil.validateNewPassword(jsonObject)) {
            		jsonResponse.put("status", "Success");
            	}else {
            		jsonResponse.put("status", "Failure");
            	}
            	PrintWriter out = response.getWriter();
        		out.print(jsonResponse);
                out.close();
                return;
            } else if("getFOSDetails".equals(action)) {
                if (!MDHSettings.getInstance().isOrganizationAdmin()
                        && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    logger.log(Level.INFO, "SDOrgAdmin access only allowed. ");
                    value = "Unauthorized access - Only SDOrgAdmin can access";
                } else {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Fos") || ServiceDeskUtil.getInstance().isAssetBuild()) {
                        JSONObject json = new JSONObject();
                        DataObject fosDO = ServiceDeskUtil.getInstance().getFosReplDetails();
                        if (fosDO.containsTable("FOSReplicationDetails")) {
                            Iterator it = fosDO.getRows("FOSReplicationDetails");
                            while (it.hasNext()) {
                                Row r = (Row) it.next();
                                if (r != null) {
                                    json.put((String) r.get("SERVER") + "IP", (String) r.get("INTERNETPROTOCOL"));
                                    json.put((String) r.get("SERVER") + "UserName", (String) r.get("USERNAME"));
                                }
                            }
                        }
                        response.setContentType("application/json");
                        PrintWriter out = response.getWriter();
                        out.print(json);
                        out.close();
                        return;
                    } else {
                        logger.log(Level.INFO, "No FOS license");
                        value = "Unauthorized access - Apply FOS License";
                    }
                }
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
                return;
            }
            if ("getZRIntegrationStatus".equals(action)) {
                value = String.valueOf(ConfigurationInterface.getInstance().getZRIntegrationStatus());
            }
            if ("readExcelFile".equals(action)) {
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                String excelFile = request.getParameter("filename");
                excelFile = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(excelFile);
                JSONObject returnObj = new JSONObject();
                if (excelFile.endsWith(".xls")) {
                    String base_path = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "conf";
                    if (CommonUtil.getInstance().isFileExist(excelFile, base_path)) {
                        String file_path = base_path + File.separator + excelFile;
                        JSONArray sheetsJSON = com.calvodex.servicedesk.util.XLSParser.parseXLSToJSON(new File(file_path));
                        returnObj.put("sheets", sheetsJSON);
                    }
                }
                PrintWriter out = response.getWriter();
                out.print(returnObj);
                return;
            }
            PrintWriter out = response.getWriter();
            if (value != null) {
                out.print(value);
            } else {
                new com.adventnet.servicedesk.utils.SDResourceBundle(request);
                response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
