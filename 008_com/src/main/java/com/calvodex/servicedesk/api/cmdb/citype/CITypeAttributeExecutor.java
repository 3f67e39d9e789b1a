/*
 * Adds custom attributes to a CMDB CI type from an API request document, then rewrites that same
 * document into the response. add first requires the technician to hold the SDAdmin role.
 * getAttributeDetails then checks the target CI type and turns each attribute element into a
 * CIAttribute, and addCITypeAttribute maps each record's type onto a form and saves it through
 * CMDBUtil. All parsing finishes before anything is saved, so a malformed request adds nothing.
 * While saving, the loop stops at the first record that throws. The locale and resource bundle set
 * in the constructor supply every message text.
 */
package com.calvodex.servicedesk.api.cmdb.citype;

import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.form.CIAttributesForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CITypeAttributeExecutor {

    private static Logger logger = Logger.getLogger(CITypeAttributeExecutor.class.getName());
    private Long technicianId = -1l;
    private Locale locale = null;
    private APIResourceBundle bnd = null;
    
    /**
     * Looks up the technician's locale once so every later message uses it; if the lookup throws,
     * the exception is only printed and locale and bnd stay null.
     */
    public CITypeAttributeExecutor(Long technicianId){
        this.technicianId = technicianId;
        try{
        
        this.locale = ResourcesUtil.getInstance().getLocale(technicianId);
        this.bnd = new APIResourceBundle(locale);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the request document serialized as the response. Permission and parsing errors
     * surface with their own codes (3015 or 3026), other parsing errors as 3026, and any error
     * while saving or building the response as 3001.
     */
    public String add(Document inputXML) throws SDPAPIException {
        ArrayList<CIAttribute> records = null;

        try {
            //check technicianId permission
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", technicianId)) {
                throw new SDPAPIException(bnd.getString("sdp.api.add.citypeattributes.without.admin.permissions"), 3015);
            }
            
            records = getAttributeDetails(inputXML);
        } catch(SDPAPIException sdpex){
            throw sdpex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(), 3026);
        }
        
        try{
            // Keyed by the id that addCITypeAttribute returns and valued by the attribute name. A
            // record that throws leaves the loop through the catch below, so a response is only
            // built when every record was saved.
            HashMap success = new HashMap();
            for(CIAttribute record : records){
                success.put(addCITypeAttribute(record),record.attribute);
            }
            //while adding we removed add module entry
            Element addattribute = (Element) inputXML.getElementsByTagName("API").item(0);
            addattribute.removeChild((Element) inputXML.getElementsByTagName("addattribute").item(0));
            SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(),"add");
           //updating the success
            SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML,bnd.getString("sdp.admin.api.citypeattribute.added.success"), locale,technicianId);    
            Element detailsTag = inputXML.createElement("Details");
            // Details is appended here and again to operationTag below; DOM moves a node that
            // already has a parent, so it ends up under operation only.
            addattribute.appendChild(detailsTag);
            Element recordsTag = inputXML.createElement("records");
            // For example, three attributes all saved give success="3" and total="3".
            recordsTag.setAttribute("success", success.size()+"");
            recordsTag.setAttribute("total", records.size() + "");
            
            if(success.size() > 0){
                Element successTag = inputXML.createElement("success");
                Object attributeID = null;
                Element attElement = null;
                Iterator it = success.keySet().iterator();
                while(it.hasNext()){
                    attributeID = it.next();
                    attElement = inputXML.createElement("attribute");
                    // Each entry becomes an attribute element with the id as attribute and the
                    // name as text; HashMap iteration gives no fixed order.
                    attElement.setAttribute("id", attributeID.toString());
                    attElement.appendChild(inputXML.createTextNode(success.get(attributeID).toString()));
                    successTag.appendChild(attElement);
                }
                recordsTag.appendChild(successTag);
            }
            
            detailsTag.appendChild(recordsTag);
            Element operationTag = (Element) inputXML.getElementsByTagName("operation").item(0);
            operationTag.appendChild(detailsTag);
            
            
        } catch(SDPAPIException sdpexp){
            throw  sdpexp;
        } catch(Exception exp) {
            exp.printStackTrace();
            throw new SDPAPIException(exp.getMessage(), 3001);
        }
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
        
    }
    
    
    /**
     * Builds a CIAttributesForm from one parsed record and saves it under the record's CI type,
     * returning the new attribute id. The Type value is lower-cased before matching, so "Number"
     * and "NUMBER" both map to Long. single-line, multi-line and pick-list map to String, datetime
     * maps to DateTime, and any other value is rejected. Every exception, including that
     * rejection, is rewrapped with code 3001 and its original message.
     */
    private Long addCITypeAttribute(CIAttribute record) throws SDPAPIException{
        try {  
            CIAttributesForm form=new CIAttributesForm();
            String attributeName = record.attribute;
            String attributeDesc = record.description;
            String ciTypeStr   = record.ciType;
            String fieldType = record.dataType;
            String[] pickList = record.pickListValues;
            String dataType = null;
            fieldType = fieldType.toLowerCase();
            form.setAttributeDesc(attributeDesc);
            form.setAttributeName(attributeName);
            form.setFieldtype(fieldType);
            form.setFromList(pickList);
            form.setCITypeID(ciTypeStr);
            if(fieldType.equals("single-line") || fieldType.equals("multi-line") || fieldType.equals("pick-list") ){
                dataType = "String";
            } else if(fieldType.equals("number")){
                dataType = "Long";
            } else if(fieldType.equals("datetime")){
                dataType = "DateTime";
            }else{
                throw new SDPAPIException(bnd.getString("sdp.admin.api.citypeattribute.unknown.format"),3001);
            }
            
            
            form.setDataType(dataType);
            // The CI type name was already checked during parsing; it is looked up again here for
            // the id the add call needs.
            Long ciTypeID = CMDBUtil.getInstance().getCITypeId(ciTypeStr);
            Long attrID = CMDBUtil.getInstance().addCIAttribute(form, ciTypeID);
            
                return attrID;
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDPAPIException(e.getMessage(), 3001);
        }
    }
    
    
        /**
         * Parses the addattribute element into CIAttribute records without saving anything. The
         * request needs a tocitype element whose text names an existing CI type, and an attributes
         * element with at least one child node; otherwise a 3026 exception is thrown.
         */
        private ArrayList getAttributeDetails(
            Document doc
    ) throws Exception {
        ArrayList records = new ArrayList();
        if (doc != null && doc.getElementsByTagName("addattribute").item(0) != null) {
            String ciTypeVal = "";
            try {
                    // A missing tocitype, or one with no text child, makes this chain throw, which
                    // is reported as the mandatory CI type message.
                    Node ciTypeNode = doc.getElementsByTagName("tocitype").item(0).getFirstChild();
                    ciTypeVal = ciTypeNode.getNodeValue();
                } catch (Exception exp) {
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.citypeattribute.citypetag.mandatory"), 3026);
                }

                if (CMDBUtil.getInstance().getCITypeId(ciTypeVal) == null) {
                    throw new SDPAPIException(bnd.getString("sdp.admin.api.citypeattribute.invalidcitype"), 3026);
                }

            NodeList attriblist = doc.getElementsByTagName("attributes").item(0).getChildNodes();
            int relLength = attriblist.getLength();
            Node cris = null;
            NodeList fieldList = null;
            Node field = null;
            NodeList nameAttrTag = null;
            NodeList valueAttrTag = null;
            Element fieldTag = null;
            String key = null, value = null;
            CIAttribute obj = null;

            String tocitypeTag = "tocitype", attributesTag ="attributes", attribTag="attribute", nameTag = "name",
                    emptyTagValue = "#text";
            String attribField = "Attribute Name", descField ="Description", typeField = "Type", itemField = "List Item";
            
            // relLength counts whitespace text nodes too. An attributes element holding only
            // whitespace therefore passes this check and yields an empty list, and add then
            // reports total="0".
            if (relLength > 0) {
                for (int i = 0; i < relLength; i++) {
                    cris = attriblist.item(i);
                    // #text is the DOM node name of text nodes, so whitespace between elements is
                    // skipped and only element children are read.
                    if (!cris.getNodeName().equals(emptyTagValue)) {
                        fieldList = cris.getChildNodes();
                        if ( fieldList.getLength() > 0) {
                            obj = new CIAttribute();
                            for (int y = 0; y < fieldList.getLength(); y++) {
                                field = fieldList.item(y);
                                if (!field.getNodeName().equals(emptyTagValue)) {
                                    fieldTag = (Element) field;
                                    nameAttrTag = fieldTag.getElementsByTagName(nameTag);
                                    valueAttrTag = fieldTag.getElementsByTagName("value");
                                    // Each field must hold name and value elements that contain
                                    // text; a missing one throws here, and add reports it as 3026.
                                    key = nameAttrTag.item(0).getFirstChild().getNodeValue().trim();
                                    value = valueAttrTag.item(0).getFirstChild().getNodeValue().trim();
                                // Keys match the four labels above without regard to case; a field
                                // with any other name is read but ignored. An empty Attribute
                                // Name, Type or List Item value is rejected.
                                if (key.equalsIgnoreCase(descField)) {
                                    obj.description = value.trim();
                                }
                                if (key.equalsIgnoreCase(attribField)) {
                                    if(value.trim()==null || "".equals(value)){
                                       throw new SDPAPIException(bnd.getString("sdp.admin.api.citypeattribute.warning.mandatoryfields.name"), 3026);
                                    }
                                    obj.attribute = value.trim();
                                }
                                if (key.equalsIgnoreCase(typeField)) {
                                    if(value.trim()==null || "".equals(value)){
                                       throw new SDPAPIException(bnd.getString("sdp.admin.api.citypeattribute.warning.mandatoryfields.type"), 3026);
                                    }
                                    obj.dataType = value.trim();
                                   }
                                if (key.equalsIgnoreCase(itemField)) {
                                    if(value.trim()==null || "".equals(value)){
                                       throw new SDPAPIException(bnd.getString("sdp.admin.api.citypeattribute.warning.mandatoryfields.pick"), 3026);
                                    }
                                    // List items are split on commas without trimming each part,
                                    // so "Red, Blue" gives "Red" and " Blue".
                                    obj.pickListValues = value.split(",");
                                }

                                // This is set inside the field loop, so the CI type is stored only
                                // on records that have at least one element field.
                                obj.ciType = ciTypeVal.trim();
                                }
                            }
                            records.add(obj);
                        }
                    }
                }
            } else {
                throw new SDPAPIException(bnd.getString("sdp.admin.api.citypeattribute.attributes.warning"), 3026);
            }
            return records;
        } else {
            throw new SDPAPIException(bnd.getString("sdp.admin.api.citypeattribute.addattribute.warning"), 3026);
        }
    }
        
        
        
}
