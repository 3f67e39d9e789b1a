package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.json.JSONObject;

public class RoleUtils {

    private static Logger logger = Logger.getLogger(RoleUtils.class.getName());
    private SDResourceBundle bnd;

    /**
     * addRolesFromXLS picks entries by position (0 org, 1 region, 2 department, 3 site), so
     * reordering this array sends rows to the wrong association.
     */
    public static final String[] ASSOCIATIONS = {
        "organization_role_association",
        "region_role_association",
        "department_role_association",
        "site_role_association",
        "support_group_role_association"
        };

     /**
     * This method to add roles/associations from the Imported the XLS
     * @param req
     * @param xlsfile
     * @param sheetNo
     * @param xlsSheet
     * @param headers
     * @param importProp
     * @return step2/step3
     */

    public String addRolesFromXLS( HttpServletRequest req, String xlsfile,int sheetNo , Sheet xlsSheet, ArrayList headers, Properties importProp) throws Exception{
        logger.log(Level.FINE," in addRolesFromXLS ");

        String column = null;
        String value = null;
        String forward = "step2";
        XLSParser xlsParser = new XLSParser();
        if(new File(xlsfile).exists())
        {
            BufferedWriter failedRecordsWithError = null;
        try {
            File failedRecords = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("roles").append(File.separator).append("failedRolesList.xls").toString());
            WritableWorkbook workbook = Workbook.createWorkbook(failedRecords);
            workbook.createSheet("Failed List", 0);
            WritableSheet excelSheet = workbook.getSheet(0);
            failedRecordsWithError = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("roles").append(File.separator).append("failedRolesListWithErrors.csv").toString())), "UTF8"));
            String row = null;

            for (int i=0;i<headers.size();i++)
            {
                Label label = new Label(i, 0, headers.get(i).toString());
                excelSheet.addCell(label);
            }

            // The header-only workbook is written and closed first, then reopened as a writable
            // copy, so failed rows are added below the header.
            workbook.write();
            workbook.close();

            long failedRecord = 0;
            long rowCount = 0;
            int iterate = 0;

            // Only sheet 0 starts at row 1, leaving row 0 as the header. Other sheets read from
            // row 0.
            if(sheetNo > 0)
            {
                iterate = 0;
            }
            else
            {
                iterate = 1;
            }
            // This is the index of the last sheet row. With the header skipped (start 1), it
            // equals the number of data rows: 5 sheet rows give rowCount 4 and data rows 1..4.
            rowCount = xlsParser.getCurrentSheetRowCount(xlsSheet) - 1;

            ArrayList<String> localRow = new ArrayList();
            File xls = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("roles").append(File.separator).append("failedRolesList.xls").toString());
            Workbook wb = Workbook.getWorkbook(xls);
            WritableWorkbook failedWorkbook = Workbook.createWorkbook(xls, wb);
            WritableSheet failedSheet = failedWorkbook.getSheet(0);
            // This is the last used row index, 0 when only the header exists. It is incremented
            // before each write, so the first failed row lands on row 1.
            int failedRows = failedSheet.getRows() -1;
            // Starts at rowCount and is decremented once for each row whose role name was read. A
            // row that fails earlier, for example on a missing header, is still counted as empty.
            // The final total is rowCount minus what is left.
            long emptyRowsCount = rowCount;


            DataObject departmentDO = ServiceDeskUtil.getInstance().getDepartmentDO();
            Hashtable regionDO = getRegionDefinition(true);
            Map<String,Long> regionHash = new HashMap();

            // Inverts id-to-name into name-to-id. If two regions share a name, only one id
            // survives, and the Hashtable iteration order decides which.
            for (Object entry : regionDO.entrySet() ) {
                Map.Entry<Long,String> ent = (Map.Entry<Long,String>) entry;
                regionHash.put(ent.getValue(), ent.getKey());
            }

            ArrayList<Long> orgRoleAssoc = new ArrayList<Long>();
            ArrayList<Long> regionRoleAssoc = new ArrayList<Long>();
            ArrayList<Long> siteRoleAssoc = new ArrayList<Long>();
            ArrayList<Long> deptRoleAssoc = new ArrayList<Long>();

            for (int j = iterate; j<=rowCount; j++)   // for all data
            {
                // each row is imported on its own; a failing row goes to the failed lists
                try {
                    localRow = (ArrayList)xlsParser.getRowFromSheet(xlsSheet, j);
                    boolean canAdd = false;

                    // importProp maps a field key to a header text. If that header is absent,
                    // indexOf returns -1 and get throws, which fails the row.
                    String roleName = localRow.get(headers.indexOf( importProp.getProperty("name")) ).trim();
                    List<Long> roleDetails = getRoleDetails(roleName);
                    long rowsNeeded = roleDetails.get(1);

                    // The decrement must happen before the throw, since the decrement at the later
                    // step is skipped for this row.
                    if(rowsNeeded == -1)    // invalid role
                    {
                        emptyRowsCount--;
                        throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.nosuchrole")+" "+roleName);
                    }

                    // Every non-empty cell counts against the expected total, and the row passes
                    // only when exactly zero is left. For a SITE role (3 expected), a row with
                    // name, email and site passes. A row with 2 or 4 filled cells fails with the
                    // column count message. A cell of only spaces counts as filled because it is
                    // not trimmed here.
                    for (int k=0; k<localRow.size(); k++)
                    {
                        if (!localRow.get(k).isEmpty())
                        {
                            rowsNeeded--;
                        }
                    }

                    if(rowsNeeded == 0)
                    {
                        canAdd = true;
                    }

                    emptyRowsCount--;
                    Long roleId = -1L;
                    // a row without the expected number of filled columns fails with the field count message
                    if (canAdd)
                    {
                        String val = "";
                        String in = "";
                        String email = "";

                        // Only the keys mail, value and in are read here. Fields that are not
                        // mapped keep an empty string.
                        Enumeration e = importProp.propertyNames();
                        while(e.hasMoreElements()) {
                            column = (String) e.nextElement();
                            value = (String) importProp.get(column);
                            if(column.equals("mail")) {
                                email = localRow.get(headers.indexOf(value)).trim();
                            } else if(column.equals("value")) {
                                val = localRow.get(headers.indexOf(value)).trim();
                            } else if (column.equals("in")) {
                                in = localRow.get(headers.indexOf(value)).trim();
                            }
                        }

                        // create inputJSON
                        roleId = roleDetails.get(0);
                        JSONObject inputJSON = new JSONObject().put("org_role", new JSONObject().put("name", roleName));
                        inputJSON.put("user", new JSONObject().put("email_id", email));
                        APIRequest apiRequest = null;
                        String entity = null;
                        switch ( (int) roleDetails.get(2).longValue()) { // associatedEntity type

                            case 1: // no value
                                Long mappingID = getMappingID(roleId, null, null);
                                // The same-import check must come before the non-null check. A
                                // mapping added earlier in this run also yields a non-null id, and
                                // it should be reported as a duplicate entry, not as a conflicting
                                // association.
                                if (orgRoleAssoc.size() > 0 && orgRoleAssoc.contains(mappingID) ) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
                                } else if (mappingID != null) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
                                }
                                apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[0], null, inputJSON, null, true, false, true, false, null, false);
                                if (apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
                                    orgRoleAssoc.add(((JSONObject) apiRequest.result.er.getData()).getLong("id"));
                                }
                                break;

                            case 2: // siteID
                                Long siteID = ServiceDeskUtil.getInstance().getSiteId(val);
                                if (siteID == null) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.site") + ": " + val);
                                }

                                mappingID = getMappingID(roleId, siteID, null);
                                inputJSON.put("site", new JSONObject().put("id", siteID) );

                                if (siteRoleAssoc.size() > 0 && siteRoleAssoc.contains(mappingID) ) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
                                } else if (mappingID != null) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
                                }
                                apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[3], null, inputJSON, null, true, false, true, false, null, false);
                                if (apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
                                    siteRoleAssoc.add(((JSONObject) apiRequest.result.er.getData()).getLong("id") );
                                }
                                break;

                            case 3: // regionID
                            inputJSON.put("region", new JSONObject().put("name", val) );
                            if(regionHash.containsKey(val)) {

                                mappingID = getMappingID(roleId, regionHash.get(val), null);

                                if (regionRoleAssoc.size() > 0 && regionRoleAssoc.contains(mappingID) ) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
                                } else if (mappingID != null) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
                                }
                                apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[1], null, inputJSON, null, true, false, true, false, null, false);
                                if (apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
                                    regionRoleAssoc.add(((JSONObject) apiRequest.result.er.getData()).getLong("id"));
                                }
                            }
                            else
                            {
                                throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.region") + ": " + val);
                            }
                            break;

                            case 4: // departmentID
                            // A "-" in the site column is turned into null before the site lookup.
                            if(in.equals("-")) {
                                in = null;
                            }

                            Long siteId = ServiceDeskUtil.getInstance().getSiteId(in);
                            if(siteId == null) {
                                throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.site") + ": " + in);
                            }
                            // A department is identified by its site together with its name, so
                            // the same name under different sites resolves separately.
                            Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId , 0);
                            Criteria c2 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), val, 0, false);
                            Row ir = departmentDO.getRow("DepartmentDefinition", c1.and(c2));

                            if (ir == null) {
                                throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.department") + " : " + in + ", " + val);
                            }

                            inputJSON.put("department", new JSONObject().put("id", ir.getLong("DEPTID") ).put("site", new JSONObject().put("id", siteId) ) );

                            mappingID = getMappingID(roleId, ir.getLong("DEPTID"), null);
                            if (deptRoleAssoc.size() > 0 && deptRoleAssoc.contains(mappingID) ) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
                            } else if (mappingID != null) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
                            }

                            apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[2], null, inputJSON, null, true, false, true, false, null, false);
                            if (apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
                                deptRoleAssoc.add( ((JSONObject) apiRequest.result.er.getData()).getLong("id") );
                            }
                            break;

                            default:
                            break;
                        }
                        // The default message is replaced when the API flags the user field,
                        // meaning the email matched no user. A 4008 status code is checked last,
                        // so it wins over both.
                        if (apiRequest != null && apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
                                String message = bnd.getString("sdp.admin.orgrole.messages.failure.inputerror");
                                String field = ((Message) ((EntityMessages) apiRequest.result.er.getMessages().get(0)).getMessages().get(0)).getMessageJSON().optString("field");
                                if ("user".equals(field) ) {
                                    message = bnd.getString("sdp.admin.orgrole.messages.failure.nosuchemail") + ": " + email;
                                }
                                if (4008 == apiRequest.result.getHttpStatusCode()) {
                                    message = bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation");
                                }
                                throw new Exception(message);
                        }
                        // No add call was made, which happens only for an entity type outside 1 to
                        // 4.
                        if (apiRequest == null) {
                            throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.addassociation"));
                        }
                    } else {
                        throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.wrongcolumncount"));
                    }

                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, " in addRolesFromXLS : exception "+e.getMessage());

                    failedRows++;
                    failedRecord++;
                    ArrayList failedRow = (ArrayList)xlsParser.getRowFromSheet(xlsSheet, j);
                    for (int i=0;i<failedRow.size();i++)
                    {
                        Label label = new Label(i, failedRows, failedRow.get(i).toString());
                        failedSheet.addCell(label);

                        if(row!=null)
                        {
                            row = row+","+(failedRow.get(i).toString());
                        }
                        else
                        {
                            row = failedRow.get(i).toString();
                        }
                    }


                    if(row!=null)
                    {
                        failedRecordsWithError.write(failedRecord + ") "+ e.getMessage()+"\n");
                        failedRecordsWithError.write(row+"\n");
                    }
                    // This is reset so that the next failed row does not get appended to this one.
                    row = null;
                }
            }

            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","Organization Roles","Imported Orgroles from XLS","",2,1); // to add in System log

            localRow = null;

            failedRecordsWithError.flush();

            failedWorkbook.write();
            failedWorkbook.close();

            // Rows from index 0 were read as data, so one more row was processed than the last
            // index.
            if(sheetNo > 0) {
                rowCount++;
            }
            // total = rows processed minus rows never read. success = total minus failed.
            req.setAttribute("totalRecords",new Long(rowCount - emptyRowsCount));
            req.setAttribute("successRecords",new Long(rowCount - failedRecord - emptyRowsCount));
            req.setAttribute("failedRecords",new Long(failedRecord));
            forward = "step3";
        }

        catch(Exception e) {
            e.printStackTrace();
            String str=bnd.getString("sdp.inventory.importAssetAction.parseFailure");
            if(e!=null) {
                str=e.toString();
            }
            req.setAttribute("operation_failed",e);
            forward = "step2";
        } finally {
            // The CSV writer is closed on every path. The failed workbook is written only when the
            // loop finishes.
            if( failedRecordsWithError != null ) { failedRecordsWithError.close(); }
        }
        }

        else {
            req.setAttribute("operation_failed","File not found error");
            forward = "step2";
            // The caller's forwardTo request is kept only as a flag.
            if (req.getParameter("forwardTo") != null) {
                req.setAttribute("forwardTo", "true");
            }
        }
        return forward;
    }


    /**
     * Falls back to the id as text when no row matches or the lookup fails, so callers cannot tell
     * these cases apart from a role literally named by its id.
     */
    public String getRoleNameFromId(Long roleId)
    {
    	String roleName = roleId+"";
    	try
    	{
        DataObject roleDo = getRoleDOFromCache();
        Criteria c = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), roleId, 0,false);
        Row r = roleDo.getRow("RoleDefinition", c);
		if(r != null)
		{
			roleName = (String)r.get("ROLENAME");
		}
    }
    	catch(Exception e)
    {
    e.printStackTrace();
        }
        return roleName;
    }

    /**
     * This has the same fallback to the id text as getRoleNameFromId, but reads the OrgRoles name.
     */
    public String getRoleDisplayNameFromId(Long roleId) {
    String roleName = roleId+"";
    try {
           DataObject roleDo = getRoleDOFromCache();
              Criteria c = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), roleId, 0,false);
        Row r = roleDo.getRow("OrgRoles", c);
        if(r != null) {
            roleName = (String)r.get("ORGROLENAME");
        }
    }
    catch(Exception e) {
        e.printStackTrace();
    }
        return roleName;
    }

    /**
     * Relies on the fallback in getRoleNameFromId. Role 42 that is not found returns "42", which
     * equals the id text, so the result is false. A null id is always false.
     */
    public boolean isRoleExist(Long roleId) {
        String roleName = roleId+"";
        if(roleId != null) {
            roleName = roleId+"";
            return !roleName.equals(getRoleNameFromId(roleId));
        }

        return false;
    }


    /**
    * This method to get the roleDetails from the ROLENAME param
    * @param roleName
    * @return roledetails ( roleId, length, associatedEntityType)
    */

    private List<Long> getRoleDetails(String roleName) {
        List<Long> result = new ArrayList<Long>();
        logger.log(Level.FINE," in getRoleDetails ");
        try {
            DataObject roleDO = getRoleDOFromCache();
            Criteria c = new Criteria(Column.getColumn("RoleDefinition", "ROLENAME"), roleName, 0,false);
            Row r = roleDO.getRow("OrgRoles", c);
            if (r == null) {
                throw new Exception();
            }
            result.add((Long)r.get("ORGROLEID"));

            String eType = (String)r.get("ASSOCIATEDENTITY");
            if (eType.equals("ORG")) {
                result.add(2L);     // length of row
                result.add(1L);     // associated EntityType
            } else if (eType.equals("SITE")) {
                result.add(3L);
                result.add(2L);
            } else if ( eType.equals("REGION") ) {
                result.add(3L);
                result.add(3L);
            } else if (eType.equals("DEPARTMENT")) {
                result.add(4L);
                result.add(4L);
            } else {
                throw new Exception();
            }
        }catch (Exception e) {
            result.add(-1L); // invalid role
            result.add(-1L);
            result.add(-1L);
        }
        return result;
    }



    /**
    * This method to get the roleDO from the cache, loading and caching it when missing
    */

    public DataObject getRoleDOFromCache() {
        logger.log(Level.FINE," in getRoleDoFromCache ");
        DataObject roleDO = null;
        try{
            roleDO = (DataObject)CacheUtil.getFromLRUCache("ROLEDETAILS", "organization_and_group_role_details");
            if(roleDO == null || roleDO.isEmpty())
            {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RoleDefinition"));
                // All joins hang off RoleDefinition on ROLEID to ORGROLEID, so one cached object
                // holds roles together with every user mapping table.
                Join j1 = new Join("RoleDefinition", "OrgRoles", new String[]{"ROLEID"}, new String[]{"ORGROLEID"}, 1);
                Join j2 = new Join("RoleDefinition", "OrganizationRoleToUserMapping", new String[]{"ROLEID"}, new String[]{"ORGROLEID"}, 1);
                Join j3 = new Join("RoleDefinition", "RegionRoleToUserMapping", new String[]{"ROLEID"}, new String[]{"ORGROLEID"}, 1);
                Join j4 = new Join("RoleDefinition", "DeptRoleToUserMapping", new String[]{"ROLEID"}, new String[]{"ORGROLEID"}, 1);
                Join j5 = new Join("RoleDefinition", "SiteRoleToUserMapping", new String[]{"ROLEID"}, new String[]{"ORGROLEID"}, 1);
                Join j6 = new Join("RoleDefinition", "QueueRoleToUserMapping", new String[]{"ROLEID"}, new String[]{"ORGROLEID"}, 1);

                sql.addJoin(j1);
                sql.addJoin(j2);
                sql.addJoin(j3);
                sql.addJoin(j4);
                sql.addJoin(j5);
                sql.addJoin(j6);
                sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
                sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
                sql.addSelectColumn(Column.getColumn("OrganizationRoleToUserMapping", "*"));
                sql.addSelectColumn(Column.getColumn("RegionRoleToUserMapping", "*"));
                sql.addSelectColumn(Column.getColumn("DeptRoleToUserMapping", "*"));
                sql.addSelectColumn(Column.getColumn("SiteRoleToUserMapping", "*"));
                sql.addSelectColumn(Column.getColumn("QueueRoleToUserMapping", "*"));

                roleDO = DataAccessUtil.getInstance().get(sql);
                // These names must list the same tables that are selected above, because they are
                // registered with the cache entry.
                List tableNames=new ArrayList();
                tableNames.add("OrgRoles");
                tableNames.add("RoleDefinition");
                tableNames.add("OrganizationRoleToUserMapping");
                tableNames.add("RegionRoleToUserMapping");
                tableNames.add("DeptRoleToUserMapping");
                tableNames.add("SiteRoleToUserMapping");
                tableNames.add("QueueRoleToUserMapping");

                CacheUtil.addToLRUCache("ROLEDETAILS", "organization_and_group_role_details", roleDO, tableNames);
            }
            else
            {
                logger.log(Level.FINE," got roleDO from existing cache!! ");
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return roleDO;
    }



}
