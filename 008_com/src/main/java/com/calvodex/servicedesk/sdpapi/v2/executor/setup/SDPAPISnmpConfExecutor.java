package com.calvodex.servicedesk.sdpapi.v2.executor.setup;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.setup.util.SnmpConfigurationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Admin API executor for SNMP setup. It maps the operation and entity to a submit action, checks
 * the mandatory fields for that action and passes the action to SnmpConfigurationUtil.
 */
public class SDPAPISnmpConfExecutor extends SDPAPIV2ModuleExecutor
{

    private static final Logger LOGGER = Logger.getLogger(SDPAPISnmpConfExecutor.class.getName());

    /**
     * Creates a new instance of SDPAPISnmpConfExecutor
     * @param apiForm SDPAPIForm
     */
    public SDPAPISnmpConfExecutor(SDPAPIForm apiForm)
    {
        super(apiForm);
    }

    /**
     * Declares the type of each accepted input attribute. Dotted keys such as "product_type.id"
     * type the id inside a referenced entity. OBJECT entries take a nested object, not a scalar.
     */
    @Override
    public Map getFieldTypeMap() throws Exception
    {
        Map attributeToType = new HashMap();//NO I18N
        attributeToType.put("id", "Integer");//NO I18N
        attributeToType.put("product_type", "ReferEntity_Product_Type");//NO I18N
        attributeToType.put("manufacturer", "ReferEntity_Network_Device_Manufacturer");//NO I18N
        attributeToType.put("product_type.id", "Integer");//NO I18N
        attributeToType.put("manufacturer.id", "Integer");//NO I18N
        attributeToType.put("attribute_id", "Integer");//NO I18N
        attributeToType.put("additional_field_id", "Integer");//NO I18N
        attributeToType.put("sysoid", "String");//NO I18N
        attributeToType.put("modeloid", "String");//NO I18N
        attributeToType.put("model", "String");//NO I18N
        attributeToType.put("configure_oid", SDPAPIFieldTypeConstants.OBJECT);//NO I18N
        attributeToType.put("field", "String");//NO I18N
        attributeToType.put("field_type", "String");//NO I18N        
        attributeToType.put("data_type", "String");//NO I18N
        attributeToType.put("oid", "String");//NO I18N
        attributeToType.put("table_name", "String");//NO I18N
        attributeToType.put("oid_configured_for", "String");//NO I18N             
        attributeToType.put("snmpinventory_oid_data_id", "Integer");//NO I18N
        attributeToType.put("column_name", "String");//NO I18N
        attributeToType.put("unit", "String");//NO I18N
        attributeToType.put("name", "String");//NO I18N
        attributeToType.put("mib_name", "String");//NO I18N
        attributeToType.put("host_name", "String");//NO I18N
        attributeToType.put("snmp_password_info", SDPAPIFieldTypeConstants.OBJECT);//NO I18N
        attributeToType.put("snmp_port_number", "Integer");//NO I18N
        attributeToType.put("snmp_time_out", "Integer");//NO I18N
        attributeToType.put("snmp_retries", "Integer");//NO I18N
        attributeToType.put("max_repetitions", "Integer");//NO I18N
        attributeToType.put("protocol", SDPAPIFieldTypeConstants.OBJECT);//NO I18N
        attributeToType.put("non_repeaters", "Integer");//NO I18N
        attributeToType.put("context_name", "String");//NO I18N
        attributeToType.put("user_name", "String");//NO I18N
        attributeToType.put("snmpv3_authentication_protocol", "String");//NO I18N
        attributeToType.put("snmpv3_encryption_protocol", "String");//NO I18N
        attributeToType.put("operation_name", "String");//NO I18N  
        attributeToType.put("snmpv3_port_number", "Integer");//NO I18N
        attributeToType.put("snmpv3_time_out", "Integer");//NO I18N
        attributeToType.put("snmpv3_retries", "Integer");//NO I18N        
        attributeToType.put("snmpv3_encryption_password_info", SDPAPIFieldTypeConstants.OBJECT);//NO I18N
        attributeToType.put("snmpv3_auth_password_info", SDPAPIFieldTypeConstants.OBJECT);//NO I18N  
        attributeToType.put("snmpv3_username", "String");//NO I18N
        attributeToType.put("snmpv3_contextname", "String");//NO I18N
        return attributeToType;
    }

    /**
     * Mandatory fields depend on the submit action resolved from the request. Any action not
     * listed here, and a null action, gets an empty list.
     */
    @Override
    public List getMandatoryInputFields() throws Exception
    {
        List mandatoryFields = new ArrayList();

        String submitAction = getSubmitAction();
        if(("addNewSnmpModel".equals(submitAction))||("updatedDeviceIdentification".equals(submitAction)))//No I18N 
        {          
            mandatoryFields.add("model");//NO I18N  
            mandatoryFields.add("product_type");//NO I18N  
            mandatoryFields.add("manufacturer");//NO I18N  
            mandatoryFields.add("sysoid");//NO I18N  
        }
        else if("associateUnknownTypeOID".equals(submitAction))//NO I18N 
        {
            mandatoryFields.add("model");//NO I18N 
            mandatoryFields.add("product_type");//NO I18N  
            mandatoryFields.add("manufacturer");//NO I18N  
        }
        else if("associateAllUnKnownTypeOIDs".equals(submitAction))   //NO I18N
        {
            mandatoryFields.add("id");//No I18N
            mandatoryFields.add("model");//NO I18N 
            mandatoryFields.add("product_type");//NO I18N  
            mandatoryFields.add("manufacturer");//NO I18N  
        }
        else if (("addNewManufacturer".equals(submitAction))||("updateNWDeviceManufacturer".equals(submitAction))) // NO I18N
        {
            mandatoryFields.add("name"); // NO I18N
        }        
        else if ("readMIBFile".equals(submitAction)) // NO I18N
        {
            mandatoryFields.add("mib_name"); // NO I18N
        }
        else if ("getValuesForOID".equals(submitAction)) // NO I18N
        {
            mandatoryFields.add("host_name"); // NO I18N
            mandatoryFields.add("operation_name"); // NO I18N
            mandatoryFields.add("oid"); // NO I18N
        }
        return mandatoryFields;
    }
    
    /**
     * Method to return the default fields
     * @return String[]
     */
    public String[] getDefaultFields()
    {
        String defaultFields[] = new String[]{"id", "oid", "sysdescription", "identified_in"};//NO I18N
        return  defaultFields;
    }
        
    /**
     * This method returns task ID required SUBMITACTION as string[]
     * @return String[]
     * @throws Exception
     */
    public String[] getIDsRequiredSubmitAction() throws Exception
    {
        // Every action listed here also appears in getIDRequiredSubmitAction.
        String[] idRequiredSubmitActions = {"deleteNWDeviceManufacturer", "associateUnknownTypeOID", "deleteSNMPModel"};//No I18N
        return idRequiredSubmitActions;
    }
    
    /**
     * This method returns task ID required SUBMITACTION as string[]
     * @return String[]
     * @throws Exception
     */
    public String[] getIDRequiredSubmitAction() throws Exception
    {
        String[] idRequiredSubmitActions = {"deleteNWDeviceManufacturer","updateNWDeviceManufacturer","viewSnmpInventoryOIDs","associateUnknownTypeOID","viewUnknownTypeOID","deleteSNMPModel","viewDeviceIdentification","updatedDeviceIdentification"};//No I18N
        return idRequiredSubmitActions;
    }
    /**
     * Method to return SUBMIT_ACTION PARAM
     * @return string
     */
    public String getSubmitAction()
    {
        // Fallback for entities not matched below. Any "update" becomes associateUnknownTypeOID,
        // "GET" becomes viewUnknownTypeOID and "GET_ALL" becomes viewAllUnknownTypeOID. Any other
        // operation yields null.
        Map apiOperationToTaskAction = new HashMap();
        apiOperationToTaskAction.put("update", "associateUnknownTypeOID");//NO I18N
        apiOperationToTaskAction.put("GET", "viewUnknownTypeOID");//NO I18N
        apiOperationToTaskAction.put("GET_ALL", "viewAllUnknownTypeOID");//NO I18N
        // Only an update without an entity ID selects the bulk action. An update on
        // snmp_unknowntype_oids with an ID falls through to the map and associates a single OID.
        if(("update".equals(apiForm.getOperationName()))&&("snmp_unknowntype_oids".equals(apiForm.getEntity()))&&(apiForm.getEntityID()==null))
        {
            return "associateAllUnKnownTypeOIDs";//NO I18N         
        }
        else if(("GET_ALL".equals(apiForm.getOperationName()))&&("snmp_device_identification".equals(apiForm.getEntity())))
        {
            return "viewAllDeviceIdentification";//NO I18N
        }
        else if(("GET".equals(apiForm.getOperationName()))&&("snmp_device_identification".equals(apiForm.getEntity())))
        {
            return "viewDeviceIdentification";//NO I18N
        }
        else if(("update".equals(apiForm.getOperationName()))&&("snmp_device_identification".equals(apiForm.getEntity())))
        {
            return "updatedDeviceIdentification";//NO I18N
        }
        else if(("add".equals(apiForm.getOperationName()))&&("snmp_device_identification".equals(apiForm.getEntity())))
        {
            return "addNewSnmpModel";//NO I18N
        }
        else if(("delete".equals(apiForm.getOperationName()))&&("snmp_device_identification".equals(apiForm.getEntity())))
        {
            return "deleteSNMPModel";//NO I18N
        }
        else if(("GET_ALL".equals(apiForm.getOperationName()))&&("snmpinventorytype".equals(apiForm.getEntity())))
        {
            return "viewAllSnmpInventoryOIDs";//NO I18N
        }
        else if(("GET".equals(apiForm.getOperationName()))&&("snmpinventorytype".equals(apiForm.getEntity())))
        {
            return "viewSnmpInventoryOIDs";//NO I18N
        }
        else if(("update".equals(apiForm.getOperationName()))&&("snmpinventorytype".equals(apiForm.getEntity())))
        {
            return "updateSnmpInventoryOID";//NO I18N
        }
        else if(("add".equals(apiForm.getOperationName()))&&("networkdevicemanufacturer".equals(apiForm.getEntity())))
        {
            return "addNewManufacturer";//NO I18N
        }
        else if(("update".equals(apiForm.getOperationName()))&&("networkdevicemanufacturer".equals(apiForm.getEntity())))
        {
            return "updateNWDeviceManufacturer";//NO I18N
        }
        else if(("delete".equals(apiForm.getOperationName()))&&("networkdevicemanufacturer".equals(apiForm.getEntity())))
        {
            return "deleteNWDeviceManufacturer";//NO I18N
        }
        else if(("GET".equals(apiForm.getOperationName()) || "GET_ALL".equals(apiForm.getOperationName())) && ("networkdevicemanufacturer".equals(apiForm.getEntity())))
        {
            return "getNWDeviceManufacturer";//NO I18N
        }
        else if( ("GET_ALL".equals(apiForm.getOperationName())) && ("mibbrowser".equals(apiForm.getEntity())) ) // NO I18N
        {
            return "readMIBFile"; // NO I18N
        }
        else if(("GET_ALL".equals(apiForm.getOperationName()))&&("snmp".equals(apiForm.getEntity())))
        {
            return "getValuesForOID";//NO I18N
        }
        return (String)apiOperationToTaskAction.get(apiForm.getOperationName());
    }
    
    /**
     * Only the first entity input is wrapped into a request. A user without the SDAdmin role gets
     * an exception, not a status entry. Null is returned because the dispatched calls receive
     * apiForm and return nothing here.
     */
    public Object performOperation() throws SDPAPIException, Exception
    {
        SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), this.apiForm);
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))//NO I18N
        {
            invokeServerLogic(apiForm,sdRequest);
        }
        else
        {
            throw messageUtil.constructSDException("sdp.template.permission.denied");//NO I18N
        }
        return null;
    }
    
   
    private void invokeServerLogic(SDPAPIForm apiForm,SDRequestWrapper sdRequest) throws Exception
    {
         // The action is resolved again here, not passed in. A null or unlisted action matches no
         // branch, so the call does nothing.
         String operationName = getSubmitAction();
         if("viewUnknownTypeOID".equals(operationName) ||"viewAllUnknownTypeOID".equals(operationName))//NO I18N
         {
             SnmpConfigurationUtil.getInstance().viewUnknownTypeOIDs(apiForm);
         }
          else if("associateUnknownTypeOID".equals(operationName) || "associateAllUnKnownTypeOIDs".equals(operationName)) //NO I18N
          {
              SnmpConfigurationUtil.getInstance().associateUnknownTypeOID(apiForm);
          }
          else if("viewAllDeviceIdentification".equals(operationName) || "viewDeviceIdentification".equals(operationName))//NO I18N
          {
              SnmpConfigurationUtil.getInstance().viewDeviceIdentification(apiForm);
          }
          else if("updatedDeviceIdentification".equals(operationName))//NO I18N
          {
              SnmpConfigurationUtil.getInstance().updateOidTypeData(apiForm);
          }
          else if("addNewSnmpModel".equals(operationName))//NO I18N
          {
              SnmpConfigurationUtil.getInstance().addOidTypeData(apiForm);
          }
           else if("deleteSNMPModel".equals(operationName))//NO I18N
          {
              SnmpConfigurationUtil.getInstance().deleteSnmpModel(apiForm);
          }
          else if("viewAllSnmpInventoryOIDs".equals(operationName) || "viewSnmpInventoryOIDs".equals(operationName))//NO I18N
          {
              SnmpConfigurationUtil.getInstance().getAllSnmpInventoryOIDs(apiForm);
          }
          else if("updateSnmpInventoryOID".equals(operationName))//NO I18N
          {
              SnmpConfigurationUtil.getInstance().updateSnmpInventoryOID(apiForm);
          }
          else if("addNewManufacturer".equals(operationName))//NO I18N
          {
              SnmpConfigurationUtil.getInstance().addNewManufacturer(apiForm);
          }
          else if("updateNWDeviceManufacturer".equals(operationName))//NO I18N
          {
              SnmpConfigurationUtil.getInstance().updateNetworkDeviceManufacturerInfo(apiForm);
          }
          else if("deleteNWDeviceManufacturer".equals(operationName))//NO I18N
          {
              SnmpConfigurationUtil.getInstance().deleteNetworkDeviceManufacturer(apiForm);
          }
          else if("getNWDeviceManufacturer".equals(operationName))//NO I18N
          {
              SnmpConfigurationUtil.getInstance().getNetworkDeviceManufacturer(apiForm);
          }
          else if("readMIBFile".equals(operationName))//NO I18N
          {
              SnmpConfigurationUtil.getInstance().readMIBFile(apiForm);
          }
          else if("getValuesForOID".equals(operationName))//NO I18N
          {
              SnmpConfigurationUtil.getInstance().getValuesForOID(apiForm);
          }
    }
}
