/*
 * Creates software entries in the inventory from an API add request, then rewrites the request
 * document into the response. add reads the records through SDPAPIXMLUtil, checks the
 * CreateInventoryWS role and calls addSoftware for each record separately, so one failing record
 * does not stop the rest. addSoftware reads columns by their localized labels from the bundle,
 * resolves manufacturer, type, category and CI type to ids, and stores one SoftwareList row. add
 * collects the ids and names of saved software and the error text of failed records. It then
 * replaces the records element with a Details summary and an overall status.
 */
package com.calvodex.servicedesk.api.cmdb.software;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import com.calvodex.servicedesk.sdpapi.util.XmlRecordDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SoftwareExecutor {

    private static Logger logger = Logger.getLogger(SoftwareExecutor.class.getName());
    private Long technicianId = -1l;
    private Locale locale = null;
    private APIResourceBundle bnd = null;
    /**
     * A CI type given as this literal is treated like a blank one and stored as no CI type.
     */
    private String emptyValue = "(empty)";

    /**
     * Looks up the technician's locale once for all message lookups; if the lookup throws, the
     * error is only printed and locale and bnd stay null.
     */
    public SoftwareExecutor(Long technicianId) {
        this.technicianId = technicianId;
        try {

            this.locale = ResourcesUtil.getInstance().getLocale(technicianId);
            this.bnd = new APIResourceBundle(locale);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the request document serialized as the response. Per-record failures are reported
     * inside the response. Errors outside the loop, such as in parsing or in building the
     * response, are thrown: SDPAPIException as is, others wrapped as 3001.
     */
    public String add(Document inputXML) throws SDPAPIException {

        try {
            ArrayList<XmlRecordDetails> records = SDPAPIXMLUtil.getInstance().getAddRecords(inputXML, bnd);
            // LinkedHashMap keeps insertion order, so the response lists results in input order.
            // success maps SOFTWAREID to SOFTWARENAME, and failed maps a record's name to its
            // error message.
            HashMap success = new LinkedHashMap();
            HashMap failed = new LinkedHashMap();
            DataObject dObj = null;
            XmlRecordDetails record = null;
            // The localized Name label is the key under which each record's name column is stored.
            String name = bnd.getString("sdp.common.name").trim();
            for (int index = 0; index < records.size(); index++) {
                try {
                    record = records.get(index);

                    // The role check runs per record, so without the role every record fails with
                    // the same 3015 message while the others are still attempted.
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS", technicianId)) {
                        throw new SDPAPIException(bnd.getString("sdp.api.add.software.without.addinventory.permissions"), 3015);
                    }
                    dObj = addSoftware(record);
                    // addSoftware returns null when a record has no columns; such a record lands
                    // in neither map but still counts in total.
                    if (dObj != null && dObj.containsTable("SoftwareList")) {
                        success.put(dObj.getFirstRow("SoftwareList").get("SOFTWAREID"),dObj.getFirstRow("SoftwareList").get("SOFTWARENAME"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Failures are keyed by the name column, falling back to the value under the
                    // software header label. Two failures with the same name, or two with no name
                    // (a null key), keep only the last message.
                    if(record.getRecords().get(name) != null){
                        failed.put(record.getRecords().get(name), ex.getMessage());
                    }else{
                        failed.put(record.getRecords().get(bnd.getString("sdp.header.software")), ex.getMessage());
                    }
                }
            }
            
            //removing the record model
            Element apitag = (Element)inputXML.getElementsByTagName("API").item(0);
            // The request's records element is removed so the response holds only the Details
            // summary built below.
            apitag.removeChild((Element)inputXML.getElementsByTagName("records").item(0));
            
            SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(),"add");
            
            // The status is all-success only with no failures and at least one success. A mix
            // gives 3002 partially added, and anything else, including no records at all, is
            // reported as failure 3016. For example, three records with one failing give 3002.
            if (failed.size() == 0 && success.size() > 0) {
                SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("ae.cmdb.addRelForWs.success"), locale,technicianId);
            } 
            else if(success.size() > 0 && failed.size() > 0 ){
                SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.api.add.failed"), locale,technicianId, "3002",bnd.getString("sdp.admin.api.partiallyadded"));
            } else {
                SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, "Unable to add the Software(s), please refer the error message.", locale,technicianId, "3016", bnd.getString("sdp.common.failed"));
            } 
            
            //adding the new record elements 
            Element detailsTag = inputXML.createElement("Details");
            // Details is appended here and again under operation below; DOM moves a node that
            // already has a parent, so it ends up under operation only.
            apitag.appendChild(detailsTag);
            Element recordsTag = inputXML.createElement("records");
            recordsTag.setAttribute("failed", failed.size()+"");
            recordsTag.setAttribute("success", success.size()+"");
            // total is the number of parsed records, so it can exceed success plus failed when a
            // record had no columns.
            recordsTag.setAttribute("total", records.size() + "");
            
            if(success.size() > 0){
                Element successTag = inputXML.createElement("success");
                Object swId = null;
                Element ciElement = null;
                Iterator it = success.keySet().iterator();
                while(it.hasNext()){
                    swId = it.next();
                    ciElement = inputXML.createElement("software");
                    ciElement.setAttribute("id", swId.toString());
                    ciElement.appendChild(inputXML.createTextNode(success.get(swId).toString()));
                    successTag.appendChild(ciElement);
                }
                recordsTag.appendChild(successTag);
            }
            
            if(failed.size() > 0){
                Element failedTag = inputXML.createElement("failed");
                Element ciElement = null,ciNameEle = null, ciError = null;
                Object ciNameValue = null;
                Iterator it = failed.keySet().iterator();
                while(it.hasNext()){
                    ciNameValue = it.next();
                    ciElement = inputXML.createElement("software");
                    ciNameEle = inputXML.createElement("name");
                    // A null name comes from a record with neither name column. The
                    // mandatory-not-found text is shown as its name and also replaces its error
                    // message, because the error lookup only runs for a non-null name.
                    if(ciNameValue == null){
                        ciNameEle.appendChild(inputXML.createTextNode(bnd.getString("sdp.api.validation.mandatory.notfound")));  
                    }else{
                        ciNameEle.appendChild(inputXML.createTextNode(ciNameValue.toString()));
                    }
                    
                    ciElement.appendChild(ciNameEle);
                    ciError = inputXML.createElement("error");
                    if(ciNameValue != null && failed.get(ciNameValue) != null){
                        ciError.appendChild(inputXML.createTextNode(failed.get(ciNameValue).toString()));
                    }else{
                        ciError.appendChild(inputXML.createTextNode(bnd.getString("sdp.api.validation.mandatory.notfound")));
                    }
                    ciElement.appendChild(ciError);
                    failedTag.appendChild(ciElement);
                }
                recordsTag.appendChild(failedTag);
            }
            
            detailsTag.appendChild(recordsTag);
            Element operationTag = (Element) inputXML.getElementsByTagName("operation").item(0);
            operationTag.appendChild(detailsTag);
            
        } catch (SDPAPIException sdpex) {
            throw sdpex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(), 3001);
        }
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
        
    }

    /**
     * Validates one record's columns, resolves lookups to ids and saves a SoftwareList row,
     * returning the persisted DataObject, or null when the record has no columns. Known validation
     * failures throw with 3021; other errors are wrapped as 3001 with their message.
     */
    private DataObject addSoftware(XmlRecordDetails record) throws SDPAPIException {
        String softwareName = null;
        Long softwareId = null;
        DataObject dObject = null;
        try {
            HashMap<String, String> mainColumns = record.getRecords();
            record.getSubRecords();
            logger.log(Level.INFO, "debug:jar :  " + mainColumns);
            String swVersion = "";
            String manufacturer = null;
            String description = "";
            String swType = null;
            String swCategory = null;
            String ciType = null;
            if (mainColumns.size() > 0) {
                // The name is required and must not be blank; otherwise the Exception thrown in
                // the else branch is wrapped as the unable-to-add message with 3001.
                if (mainColumns.get(bnd.getString("sdp.common.name")) != null && !mainColumns.get(bnd.getString("sdp.common.name")).toString().trim().equals("")) {
                    if((mainColumns.get(bnd.getString("sdp.common.name")).trim() != null)){
                        softwareName = mainColumns.get(bnd.getString("sdp.common.name")).trim();
                    }
                    // A name that SoftwareUtil already knows is rejected as a duplicate with 3021
                    // before any other column is read.
                    Long swId = new SoftwareUtil().getSoftwareId(softwareName);
                    if (swId != null) {
                        Object[] param = new Object[2];
                        param[1] = softwareName;
                        param[0] = bnd.getString("sdp.header.software");
                        throw new SDPAPIException(bnd.getString("sdp.admin.api.resource.already.exists", param), 3021);
                    }
                    if((mainColumns.get(bnd.getString("sdp.api.softwareci.version")) != null)){
                        swVersion = mainColumns.get(bnd.getString("sdp.api.softwareci.version")).trim();
                    }
                    if ((mainColumns.get(bnd.getString("ae.cmdb.source.manufact")) != null)) {
                        manufacturer = mainColumns.get(bnd.getString("ae.cmdb.source.manufact")).trim();
                    }
                    if ((mainColumns.get(bnd.getString("sdp.common.desc")) != null)) {
                        description = mainColumns.get(bnd.getString("sdp.common.desc")).trim();
                    }

                    if ((mainColumns.get(bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIType")) != null)) {
                        ciType = mainColumns.get(bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIType")).trim();
                    }

                    if ((mainColumns.get(bnd.getString("sdp.inventory.newSW.swType")) != null)) {
                        swType = mainColumns.get(bnd.getString("sdp.inventory.newSW.swType")).trim();
                    }
                    if ((mainColumns.get(bnd.getString("sdp.inventory.detailWS.SWcategory")) != null)) {
                        swCategory = mainColumns.get(bnd.getString("sdp.inventory.detailWS.SWcategory")).trim();
                    }
                    Long manufacturerID = null;
                    // Blank optional fields fall back to defaults: manufacturer and category to
                    // Others, type to UnIdentified, version and description to empty strings. A
                    // type or category that is given but not found is rejected with 3021.
                    if (manufacturer == null || "".equals(manufacturer)) {
                        manufacturerID = new SoftwareUtil().getSoftwareManufacturerId("Others");
                    } else {
                        manufacturerID = new SoftwareUtil().getSoftwareManufacturerId(manufacturer);
                    }
                    //getting citype id
                    Long ciTypeID = CMDBUtil.getInstance().getCITypeId(ciType);
                    logger.log(Level.INFO, "ciTypeID for software :  " + ciTypeID);
                    if (ciTypeID == null) {
                        throw new SDPAPIException(bnd.getString("sdp.api.add.software.invalid.citype"), 3021);
                    }
                    if (ciType == null || "".equals(ciType) || emptyValue.equals(ciType)) {
                        ciTypeID = null;
                    }
                    Long swTypeID = null;
                    if (swType == null || "".equals(swType)) {
                        swTypeID = new SoftwareRepository().getSoftwareTypeId("UnIdentified");
                    } else {
                        swTypeID = new SoftwareRepository().getSoftwareTypeId(swType);
                        if (swTypeID == null) {
                            throw new SDPAPIException(bnd.getString("sdp.api.add.software.invalid.type"), 3021);
                        }
                    }
                    Long categoryId = null;
                    if (swCategory == null || "".equals(swCategory)) {
                        categoryId = new SoftwareUtil().getSWCategoryId("Others");
                    } else {
                        categoryId = new SoftwareUtil().getSWCategoryId(swCategory);
                        if (categoryId == null) {
                            throw new SDPAPIException(bnd.getString("sdp.api.add.software.invalid.category"), 3021);
                        }
                    }
                    // The row's SOFTWAREID is not set here; it is read from the DataObject
                    // returned by add, both below and by the caller.
                    dObject = ResourcesUtil.getInstance().constructDataObject();
                    Row row = new Row("SoftwareList");
                    row.set("SOFTWARENAME", softwareName);
                    row.set("PRODUCTVERSION", swVersion);
                    row.set("SOFTWARETYPEID", swTypeID);
                    row.set("SWMANUFACTURERID", manufacturerID);
                    row.set("DESCRIPTION", description);
                    row.set("SOFTWARECATEGORYID", categoryId);
                    row.set("CITYPEID", ciTypeID);
                    dObject.addRow(row);
                    dObject = ResourcesUtil.getInstance().add(dObject);
                    if(dObject.containsTable("SoftwareList")){
                         softwareId = (Long) dObject.getFirstRow("SoftwareList").get("SOFTWAREID");
                    }
                } else {
                    throw new Exception("Software Name cannot be empty");
                }

            }
            return dObject;
        } catch (SDPAPIException sdex) {
            throw sdex;
        } catch (Exception ex) {
            ex.printStackTrace();
            Object[] param = new Object[1];
            param[0] = ex.getMessage();
            throw new SDPAPIException(bnd.getString("sdp.admin.api.unabletoadd.error.message", param), 3001);
        }finally{
            if(softwareName != null  ){
                record.getRecords().put(softwareName,softwareName);
            }
        }
    }

}
