package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.action.Action;
import org.json.JSONObject;

/**
 * Struts action for importing configuration items from CSV. Both helpers take one mapped form
 * element and turn that row's CSV cell into the value stored for that attribute: the first as a
 * plain map entry, the second inside a JSON object.
 */
public class ImportCIAction extends Action {

    private Logger logger = Logger.getLogger(ImportCIAction.class.getName());

    @SuppressWarnings({"rawtypes", "unchecked"})
    private HashMap updateCITypeAttMap(HashMap returnMap, String formElement, HttpServletRequest req, Vector data, String dateFormat) throws Exception
    {
        // The form element is underscore-separated: part 2 is the column name, and part 1 is the
        // table group, which the JSON variant reads. For example, "a_b_UDF_12" splits into four
        // parts and gives the column "UDF_12".
        String formElementDetails[] = formElement.split("_");
        String ciTypeId = req.getParameter("ciTypeId");
        String ciTypeTabName = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(ciTypeId), 0, false), "TABLENAME");
        String columnName = formElementDetails[2];
        if(formElementDetails.length > 3)
        {
            columnName = formElementDetails[formElementDetails.length-2] +"_"+formElementDetails[formElementDetails.length-1];
        }
        // The request parameter named by formElement holds the index of the CSV column mapped to
        // it. A missing or non-numeric index fails here before any lookup.
        String dataValue = (String)data.get(Integer.parseInt(req.getParameter(formElement)));
        Object sourcefieldID = DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0, false), "SOURCEFIELDID");
        String otherMapTos = null;
        String sourceColName = null;
        String tableName = null;
        String colName = null;
        // With no source field, otherMapTos stays null, so the cell is treated as a plain value in
        // the else branch below.
        if(sourcefieldID != null)
        {
            Row dataRow = DBUtilities.getInstance().getTheFirstRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), (Long)sourcefieldID, 0, false));
            otherMapTos = (String) dataRow.get("OTHERMAPTOS");
            sourceColName = (String) dataRow.get("COLUMNNAME");
            tableName = (String) dataRow.get("TABLENAME");
            colName = (String) dataRow.get("COLUMNNAME");
        }
        if("All".equalsIgnoreCase(otherMapTos) || "MODEL".equals(sourceColName))
        {
            logger.log(Level.INFO, "the sourceColName22=="+sourceColName);
            // Each reference branch calls trim() on the cell, so the cell is expected to be
            // non-null here. A blank cell never reaches a lookup.
            if("ImpactDefinition".equals(tableName) && "NAME".equals(colName) && !"".equals(dataValue.trim()))
            {
                Long impactId = CMDBUtil.getInstance().getImpactId(dataValue, req);
                if(impactId != null)
                {
                    returnMap.put(formElement, impactId.toString());
                }
            }
            else if("NAME".equals(sourceColName) && !"".equals(dataValue.trim())){
                Long siteId = null;
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    String csvAccountName = null;
                    // Under an MSP license, site names are resolved within an account. When
                    // siteSelect is not "1", the account comes from the CSV row. Otherwise the
                    // "accountName" parameter is read as an account id.
                    if (!req.getParameter("siteSelect").equals("1")) {
                        csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
                    } else {
                        csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
                    }
                    siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(dataValue, req, csvAccountName);
                } else {
                    siteId = CMDBUtil.getInstance().getSiteIdForImport(dataValue, req);
                }
                if(siteId != null)
                {
                    returnMap.put(formElement, siteId.toString());
                }
            }
            else if("REGIONNAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                Long regionId = CMDBUtil.getInstance().getRegionIdForImport(dataValue, req);
                if(regionId != null)
                {
                    returnMap.put(formElement, regionId.toString());
                }
            }
            else if("DEPTNAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                logger.log(Level.INFO, "the deptname=="+dataValue);
                logger.log(Level.INFO, "the formElement=="+formElement);
                Long deptId = null;
                Long siteId = null;
                String dataValueForSite = null;
                // The department's site comes from a second mapped column, "All_" plus this
                // element. "-1" means that column is unmapped, and then siteId stays null for the
                // department lookup.
                if(req.getParameter("All_"+formElement) != null && !"-1".equals(req.getParameter("All_"+formElement)))
                {
                    dataValueForSite = (String) data.get(Integer.parseInt(req.getParameter("All_"+formElement)));
                }
                if(dataValueForSite != null)
                {
                    if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                        String csvAccountName = null;
                        if (!req.getParameter("siteSelect").equals("1")) {
                            csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
                        } else {
                            csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
                        }
                        siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(dataValueForSite, req, csvAccountName);
                    } else {                    
                        siteId = CMDBUtil.getInstance().getSiteIdForImport(dataValueForSite, req);
                    }
                }
                deptId = CMDBUtil.getInstance().getDeptId(dataValue, siteId, req);
                returnMap.put(formElement, deptId.toString());
            }
            else if("FIRST_NAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                DataObject daob = CSVAssetUtil.getInstance().getTechId(dataValue);
                // The technician must already exist. If not, this cell aborts the import with a
                // message telling the user to create them first.
                if(!daob.containsTable("AaaUser")){
                    throw new java.lang.Exception("Please create the Technician and the try to import this Asset.");
                }
                Long userId = (Long) daob.getFirstValue("AaaUser", "USER_ID");
                returnMap.put(formElement, userId.toString());
            }
            else if("COMPONENTNAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                returnMap.put(formElement, null);
            }
            else 
            {
                returnMap.put(formElement, null);
            }
        }
        else 
        {
            Object dataTypeId = DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0, false), "DATATYPEID");
            Object dataType = DBUtilities.getInstance().getResultObject("Datatype", new Criteria(Column.getColumn("Datatype", "DATATYPEID"), (Integer) dataTypeId, 0, false), "DATATYPE");
            // A non-blank date must match the user-chosen dateFormat and is stored re-rendered as
            // yyyy-MM-dd. A blank date becomes null.
            if (dataType != null && dataType.equals("DateTime") && dataValue != null)
            {
                 if(!dataValue.trim().equals(""))
                 {
                     if (DateTime.isValidDateFormat(dataValue, dateFormat)) {
                         Long dataValueL = DateTime.dateInLong(dataValue, dateFormat);
                         dataValue = DateTime.longdateToString(dataValueL, "yyyy-MM-dd");
                     } else {
                         throw new java.lang.Exception("Date value should be provided in the format "+dateFormat);
                     }
                 }
                 else
                 {
                     dataValue = null;
                 }
            }
            else if(dataType != null && dataType.equals("Long") && dataValue != null && !"".equals(dataValue))
            {
                try
                {
                    new Long(dataValue);
                }
                catch(NumberFormatException nfe)
                {
                    nfe.printStackTrace();
                    throw new java.lang.Exception("Invalid numeric value provided ("+dataValue+").");
                }
            }
            returnMap.put(formElement, dataValue);
        }
        return returnMap;
    }
    
    /**
     * Builds the API form of the same value and puts it into userInputData under
     * "ci_<table>_fields". The key is "udf_<kind>_<attribute id>". For example, a People field
     * goes to "ci_user_fields".
     */
    private void updateCITypeAttJSON(JSONObject userInputData, String formElement, HttpServletRequest req, Vector data,String dateFormat) throws Exception
    {
        String formElementDetails[] = formElement.split("_");
        String ciTypeId = req.getParameter("ciTypeId");
        String ciTypeTabName = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(ciTypeId), 0, false), "TABLENAME");
        String columnName = formElementDetails[2];
        String attribute_id=null;
        String holderName=null;
        String tabName=null;
        if("People".equals(formElementDetails[1])){
        	tabName="user";
        }else if("BaseElement".equals(formElementDetails[1])){
        	tabName="default";
        }else{
        	tabName=ciTypeTabName;
        }
        holderName="ci_"+tabName.toLowerCase()+"_fields";
        // The attribute id is the fourth part of the element. Only the People IMPACTID column,
        // which has no fourth part, is looked up in Attributes.
        if(formElementDetails.length > 3){
        	attribute_id = formElementDetails[3];
        }else if("People".equals(ciTypeTabName) && "IMPACTID".equals(columnName)){
        	attribute_id = DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0, false), "ATTRIBUTEID").toString();
        }
        String apiColumnName = "";
        if(formElementDetails.length > 3)
        {
            // The column name is rebuilt from parts 2 and 3, so "a_b_UDF_12" gives "UDF_12" with
            // attribute id "12".
            columnName = columnName +"_"+formElementDetails[3];
        }
        String dataValue = (String)data.get(Integer.parseInt(req.getParameter(formElement)));
        Object sourcefieldID = DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0, false), "SOURCEFIELDID");
        String otherMapTos = null;
        String sourceColName = null;
        String tableName = null;
        String colName = null;
        if(sourcefieldID != null)
        {
            Row dataRow = DBUtilities.getInstance().getTheFirstRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), (Long)sourcefieldID, 0, false));
            otherMapTos = (String) dataRow.get("OTHERMAPTOS");
            sourceColName = (String) dataRow.get("COLUMNNAME");
            tableName = (String) dataRow.get("TABLENAME");
            colName = (String) dataRow.get("COLUMNNAME");
        }
        Object dataObj=null;
        if("All".equalsIgnoreCase(otherMapTos) || "MODEL".equals(sourceColName))
        {
            logger.log(Level.INFO, "the sourceColName22=="+sourceColName);
            // Reference values are sent as {"id": ...}. When the name is blank or not found, the
            // object stays empty but is still stored.
            JSONObject idJSON = new JSONObject();
            if("ImpactDefinition".equals(tableName) && "NAME".equals(colName) && !"".equals(dataValue.trim()))
            {
                Long impactId = CMDBUtil.getInstance().getImpactId(dataValue, req);
                if(impactId != null)
                {
                   idJSON.put("id", impactId.toString());
                }
            }
            else if("NAME".equals(sourceColName) && !"".equals(dataValue.trim())){
                Long siteId = null;
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    String csvAccountName = null;
                    if (!req.getParameter("siteSelect").equals("1")) {
                        csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
                    } else {
                        csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
                    }
                    siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(dataValue, req, csvAccountName);
                } else {                
                    siteId = CMDBUtil.getInstance().getSiteIdForImport(dataValue, req);
                }
                if(siteId != null)
                {
                   idJSON.put("id", siteId.toString());
                }
            }
            else if("REGIONNAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                Long regionId = CMDBUtil.getInstance().getRegionIdForImport(dataValue, req);
                if(regionId != null)
                {
                    idJSON.put("id", regionId.toString());
                }
            }
            else if("DEPTNAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                logger.log(Level.INFO, "the deptname=="+dataValue);
                logger.log(Level.INFO, "the formElement=="+formElement);
                Long deptId = null;
                Long siteId = null;
                String dataValueForSite = null;
                if(req.getParameter("All_"+formElement) != null && !"-1".equals(req.getParameter("All_"+formElement)))
                {
                    dataValueForSite = (String) data.get(Integer.parseInt(req.getParameter("All_"+formElement)));
                }
                if(dataValueForSite != null)
                {
                    if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                        String csvAccountName = null;
                        if (!req.getParameter("siteSelect").equals("1")) {
                            csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
                        } else {
                            csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
                        }
                        siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(dataValueForSite, req, csvAccountName);
                    }
                    else {
                        siteId = CMDBUtil.getInstance().getSiteIdForImport(dataValueForSite, req);
                    }
                }
                deptId = CMDBUtil.getInstance().getDeptId(dataValue, siteId, req);
                idJSON.put("id", deptId.toString());
            }
            else if("FIRST_NAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                DataObject daob = CSVAssetUtil.getInstance().getTechId(dataValue);
                if(!daob.containsTable("AaaUser")){
                    throw new java.lang.Exception("Please create the Technician and the try to import this Asset.");
                }
                Long userId = (Long) daob.getFirstValue("AaaUser", "USER_ID");
               idJSON.put("id", userId.toString());
            }
            apiColumnName = "udf_pickref_"+attribute_id;
            dataObj=idJSON;
        }
        else
        {
            Object dataTypeId = DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0, false), "DATATYPEID");
            Object fieldType = DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0, false), "TYPEOFFIELD");
            Object dataType = DBUtilities.getInstance().getResultObject("Datatype", new Criteria(Column.getColumn("Datatype", "DATATYPEID"), (Integer) dataTypeId, 0, false), "DATATYPE");
            Boolean isDateValAssigned=false;
            if (dataType != null && dataType.equals("DateTime") && dataValue != null)
            {
                 if(!dataValue.trim().equals(""))
                 {
                	 // Dates are sent as {"value": millis} parsed with dateFormat rather than as a
                	 // string. isDateValAssigned keeps that object from being replaced by the raw
                	 // text below.
                	 if (DateTime.isValidDateFormat(dataValue, dateFormat)) {
                		 apiColumnName = "udf_date_"+attribute_id;
                		 Long dataValueL = DateTime.dateInLong(dataValue, dateFormat);
                		 JSONObject dateJObj=new JSONObject();
                		 dateJObj.put("value", dataValueL);
                		 dataObj=dateJObj;
                		 isDateValAssigned=true;
                     } else {
                         throw new java.lang.Exception("Date value should be provided in the format "+dateFormat);
                     }
                 }
                 else
                 {
                     dataValue = null;
                 }
            }
            else if(dataType != null && dataType.equals("Long") && dataValue != null)
            {
                try
                {
                	apiColumnName ="udf_long_"+attribute_id;
                    new Long(dataValue);
                }
                catch(NumberFormatException nfe)
                {
                    nfe.printStackTrace();
                    throw new java.lang.Exception("Invalid numeric value provided ("+dataValue+").");
                }
            }
            // These checks require dataType to be "String", so a Long field keeps its udf_long_
            // key.
            if(fieldType != null && "single-line".equals(fieldType) && dataType.equals("String")){
           	 apiColumnName="udf_sline_"+attribute_id;
           	}else if(fieldType != null && "multi-line".equals(fieldType) && dataType.equals("String")){
              	 apiColumnName="udf_mline_"+attribute_id;
              	 if(dataValue!=null){
              	 // Windows line breaks in multi-line text are normalised to "\n".
              	 dataValue=dataValue.replaceAll("\\r\\n", "\n");
              	 }
              }else if(fieldType != null && "pick-list".equals(fieldType) && dataType.equals("String")){
             	 apiColumnName="udf_pick_"+attribute_id;
             }
            if(!isDateValAssigned){
            	dataObj=dataValue;
            }
        }
        // The existing holder object is reused so that every field of the row collects in one
        // object. A second value for the same API key replaces the first.
        JSONObject jObj=new JSONObject();
        if(userInputData.has(holderName)){
        	jObj=userInputData.getJSONObject(holderName);
        }
        // org.json removes a key when put with null, so a blank date or absent value drops this
        // field from the holder instead of storing null.
        jObj.put(apiColumnName, dataObj);
        userInputData.put(holderName, jObj);
    }
}
