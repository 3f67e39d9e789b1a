/*
 * Holds one additional field's settings as a mutable bean, filled through setters, and derives
 * storage details from them. Client field-type keys such as "pick_list" are turned into server
 * labels such as "Pick List" by convertFieldTypeToServerParam. getFieldDataType and
 * getDataTypeFromFieldType map those labels to a data type (CHAR, LONG, DATE, DOUBLE or BOOLEAN),
 * and setMaxSize and getMickeyDataType turn fieldtype and datatype into a size and a column type.
 * The add, update and delete checks, like getTableName, report errors into the per-instance
 * responseObj. setMaxSize reads fieldtype and datatype, so it must run after both are set; until
 * it runs, getMaxSize returns 0.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Class contains all the settings related to additional fields
 */
public class AdditionalFieldDetails{

    private static Logger logger =Logger.getLogger(AdditionalFieldDetails.class.getName());

    /**
     * Null until set; isValidFormForUpdate and isValidFormForDelete both fail while it is null.
     */
    private Long columnAliasesId=null;
    private int length=0;
    private int maxSize=0;
    private String fieldtype = null;
    private String datatype=null;
    private String columnName=null;
    private String aliasname=null;
    private String description=null;
    private String  defaultValue=null;
    private String adminLabel = null;
    private String module =null;
    private String subModule = null;

    private Boolean only_numbers = null ;
    private String udfType = null;
    private Boolean iscommon = null;
    private Boolean isPII = null;
    private Boolean isEncrypted = null;
    private ArrayList pickListValues=null;
    private Boolean isPicklist_sorted = false;
    private Long entityId = null;
    private ArrayList updatedParams = null;

    /**
     * Sets strings to empty and flags to false so the isEmpty() checks in the validators and the
     * unboxing boolean getters work on a fresh object. module, subModule, adminLabel,
     * pickListValues and entityId stay null.
     */
    public AdditionalFieldDetails(){
        this.aliasname="";
        this.columnName="";
        this.datatype="";
        this.defaultValue="";
        this.description="";
        this.fieldtype="";
        this.only_numbers=false;
        this.iscommon=false;
        this.isPII = false;
        this.isEncrypted = false;
        this.udfType = "UDF";
    }

    /**
     * Built once when the class loads and keyed by lowercase client names.
     * convertFieldTypeToServerParam is its only reader here.
     */
    private static HashMap<String,String> clientToServerFieldTypeMap=initClientToServerFieldType();
    private static HashMap<String,String> initClientToServerFieldType(){
        HashMap fieldTypeMap= new HashMap<String,String>();
        fieldTypeMap.put("single_line","Single Line");
        fieldTypeMap.put("pick_list","Pick List");
        fieldTypeMap.put("multi_line","Multi Line");
        fieldTypeMap.put("multi_select","MultiSelect");
        fieldTypeMap.put("date/time","Date/Time");
        fieldTypeMap.put("numeric","Numeric");
        fieldTypeMap.put("decimal","Decimal");
        fieldTypeMap.put("checkbox","CheckBox");
        fieldTypeMap.put("radio","Radio");
        fieldTypeMap.put("boolean","Boolean");
        return fieldTypeMap;
    }


    public void setSubModule(String subModule){
        this.subModule = subModule;
    }

    public String getSubModule() {
        return this.subModule;
    }

    public String getModule(){
        return this.module;
    }

    public void setModule(String module){
        this.module = module;
    }

    public JSONObject listViewInfo = null;

    public void setListViewInfo(JSONObject listViewInfo){
        this.listViewInfo = listViewInfo;
    }

    public JSONObject getListViewInfo(){
        return this.listViewInfo;
    }

    public Integer row_count = null;
    public void setRowCount(Integer row_count){
        this.row_count = row_count;
    }

    public Integer getRowCount(){
        return this.row_count;
    }

    public String operation = null;

    public void setOperation(String operation){
        this.operation = operation;
    }

    public String getOperation(){
        return this.operation;
    }

    public ArrayList getUpdatedParams() {
        return updatedParams;
    }

    public void setUpdatedParams(ArrayList updatedParams) {
        this.updatedParams = updatedParams;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getUDFType() {
        return udfType;
    }

    public void setUDFtype(String udfType) {
        this.udfType = udfType;
    }

    public int getLength() {
        return length;
    }

    public Long getColumnAliasesId() {
        return columnAliasesId;
    }

    public void setColumnAliasesId(Long columnAliasesId) {
        this.columnAliasesId = columnAliasesId;
    }


    public void setLength(int length) {
        this.length = length;
    }

    public String getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(String fieldtype) {
        this.fieldtype = fieldtype;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getColumnname() {
        return columnName;
    }

    public void setColumnname(String columnname) {
        this.columnName = columnname;
    }

    public String getAliasname() {
        return aliasname;
    }

    public void setAliasname(String aliasname) {
        this.aliasname = aliasname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public ArrayList getPickListValues() {
        return pickListValues;
    }

    public void setPickListValues(ArrayList pickListValues) {
        this.pickListValues = pickListValues;
    }

    public boolean isPicklist_sorted() {
        return this.isPicklist_sorted;
    }

    public void setPicklist_sorted(boolean isPicklist_sorted) {
        this.isPicklist_sorted = isPicklist_sorted;
    }

    public boolean isOnly_numbers() {
        return only_numbers;
    }

    public void setOnly_numbers(boolean only_numbers) {
        this.only_numbers = only_numbers;
    }

    public boolean isIscommon() {
        return iscommon;
    }
    public void setIscommon(boolean iscommon) {
        this.iscommon = iscommon;
    }

    public boolean getIsPII() {
        return this.isPII;
    }

    public void setIsPII(boolean isPII) {
        this.isPII = isPII;
    }

    public Boolean getIsEncrypted() {
        return this.isEncrypted;
    }

    public void setIsEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public String getAdminLabel() {
        return adminLabel;
    }

    public void setAdminLabel(String adminLabel) {
        this.adminLabel = adminLabel;
    }

    /**
     * Example: fieldtype "Single Line" with datatype "char" gives 3500, because datatype is
     * compared case-insensitively and fieldtype exactly. "MultiSelect" or "CheckBox" with CHAR
     * fails the first test and matches nothing else, so it gives -1. LONG, DATE and DOUBLE give
     * 19, and BOOLEAN gives -1. A null fieldtype or datatype throws.
     */
    public void setMaxSize() {
        String datatype=this.datatype;
        String fieldType=this.fieldtype;

        if(!fieldType.equals("MultiSelect") && !fieldType.equals("CheckBox") && datatype.equalsIgnoreCase("CHAR")){
            maxSize=3500;
        }
        else if(datatype.equalsIgnoreCase("LONG") || datatype.equalsIgnoreCase("DATE") || datatype.equalsIgnoreCase("DOUBLE")){
            maxSize=19;
        }else{
            maxSize=-1;
        }
    }
    /**
     * Encryption wins over datatype: an encrypted field always maps to "SCHAR". Otherwise the case
     * is normalised, so "long" and "date" both become "BIGINT" and "char" becomes "CHAR". Values
     * matching none of the branches come back unchanged.
     */
    public String getMickeyDataType(){
        String userDataType=this.datatype;
        if(this.isEncrypted){
            return "SCHAR";
        }
        if(userDataType.equalsIgnoreCase("CHAR")){
            userDataType="CHAR";
        }else if(userDataType.equalsIgnoreCase("LONG") || userDataType.equalsIgnoreCase("DATE")){
            userDataType="BIGINT";
        }else if(userDataType.equalsIgnoreCase("DOUBLE")){
            userDataType="DOUBLE";
        }else if (userDataType.equalsIgnoreCase("BOOLEAN")) {
        	userDataType="BOOLEAN";
        }
        return userDataType;
    }

    /**
     * Picks the label from the first type keyword found, in the order CHAR, LONG, DATE, DOUBLE,
     * BOOLEAN, and appends the characters after a fixed offset. Example: in "UDF_CHAR1", "CHAR" is
     * at index 4, so substring(8) is "1" and the result is "Text Field 1". Because the tests use
     * >0, a keyword at index 0 is not matched. The method returns null when no keyword matches,
     * and substring throws if the name is shorter than the offset.
     */
    public String getAdminLabelBasedOnColumn(String columnName) {
        String adminLabel=null;
        int strIndex=8;
        int doubleIndex=10;
        int boolIndex=11;

        // global columns carry one extra character in their prefix
        if(columnName.indexOf("GUDF") >=0 ){
            strIndex=9;
            doubleIndex=11;
        }
        if(columnName.indexOf("CHAR") >0 ){
            adminLabel="Text Field " + columnName.substring(strIndex);
        }else if(columnName.indexOf("LONG") >0){
            adminLabel="Numeric Field " + columnName.substring(strIndex);
        }else if(columnName.indexOf("DATE") >0){
            adminLabel="Date/Time Field " + columnName.substring(strIndex);
        }else if(columnName.indexOf("DOUBLE") >0){
            adminLabel="Decimal Field " + columnName.substring(doubleIndex);
        }else if(columnName.indexOf("BOOLEAN") >0){
        	adminLabel="Boolean Field " + columnName.substring(boolIndex);
        }
        return adminLabel;
    }

    /**
     * Falls back to CHAR for any label it does not match, including client keys such as "numeric",
     * because the comparison is exact. getFieldDataType returns null for the same input.
     */
    public String getDataTypeFromFieldType(String fieldType) {
        String dataType="CHAR";
        if(fieldType.equals("Numeric") ){
            dataType = "LONG";
        }
        else if(fieldType.equals("Date/Time") ){
            dataType = "DATE";
        }
        else if(fieldType.equals("Decimal") ){
            dataType = "DOUBLE";
        }
        else if(fieldType.equals("Boolean") ){
        	dataType = "BOOLEAN";
        }
        return dataType;
    }


    /**
     * The bridge is created by reflection before the try, so a failure to load or instantiate it
     * propagates to the caller. Failures inside the try are only printed, and the JSON built so
     * far is returned.
     */
    public JSONObject getModuleJSON(String tableName) throws Exception{

        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        JSONObject moduleJSON =  new JSONObject();
        try {
            String moduleName = null;
            String submoduleName = null;
            Long servId = null;

            // Order matters: a name containing "WorkOrder" is treated as Incident even if it also
            // contains "Service". "ServiceReq" is tested inside the Service branch because it
            // contains "Service".
            if(tableName.contains("WorkOrder")){
                submoduleName = "Incident";
                moduleName = "Request";

            }else if(tableName.contains("Service")){
                submoduleName = "Service";
                moduleName = "Request";

                if(tableName.contains("ServiceReq")){
                    servId  = sdpBridge.getUDFServiceId(tableName);
                }
            }
            else if(tableName.contains("Checklist")){
                moduleName = "checklist";
            }
            // org.json's put with a null value removes the key. An unmatched table therefore
            // yields an empty object, and a checklist table yields no "sub_module" key.
            moduleJSON.put("module",moduleName);
            moduleJSON.put("sub_module",submoduleName);
            if(servId != null){
                JSONObject servCatObj =  new JSONObject();
                servCatObj.put("id",servId);
                moduleJSON.put("service_category",servCatObj);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return moduleJSON;
    }


    /**
     * Returns null when no ColumnAliases row has this id, and records an error key in responseObj.
     * Callers must check for null rather than expect an exception.
     */
    public String getTableName(Long columnAliasId) throws Exception {
        String tableName = null;
        Criteria crit= new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"),columnAliasId,0);
        DataObject columnAliasDO = DBUtilities.getInstance().getRows("ColumnAliases",crit);
        if(!columnAliasDO.isEmpty()) {
            Row columnAliasRow = columnAliasDO.getRow("ColumnAliases");
            tableName = (String)columnAliasRow.get("TABLENAME");
        }else{
            setResponseObj("column.alias.id.not.exists", "Error",null,null);
        }
        return tableName;
    }

    /**
     * Values not in the map pass through unchanged; for example, "pick_list" becomes "Pick List",
     * while "Pick List" stays as it is. Applying the conversion twice therefore gives the same
     * result.
     */
    public String convertFieldTypeToServerParam(String fieldType){
        String serverConvertedParam= fieldType;
        if(clientToServerFieldTypeMap.containsKey(fieldType)) {
            serverConvertedParam = clientToServerFieldTypeMap.get(fieldType);
        }
        return  serverConvertedParam;
    }
    /**
     * Requires non-empty aliasname, fieldtype, datatype and udfType. Only a bad Boolean default
     * records a message; missing fields or stray pick-list values return false silently.
     */
    public boolean isValidFormForAdd()
    {
        boolean validity=false;
        try{
            validity= !this.aliasname.isEmpty() &&
                      !this.fieldtype.isEmpty() &&
                      !this.datatype.isEmpty() &&
                      !this.udfType.isEmpty();

            if(validity){
                // Pick-list values are allowed only for Pick List, MultiSelect, CheckBox and
                // Radio; for any other type their presence fails validation.
                if( !this.fieldtype.equals("Pick List") && !this.fieldtype.equals("MultiSelect") &&
                        !this.fieldtype.equals("CheckBox") && !this.fieldtype.equals("Radio") &&  this.pickListValues!=null){
                    validity=false;
                }
                if(this.fieldtype.equals("Boolean") && !this.defaultValue.isEmpty()){
                    if(!this.defaultValue.equalsIgnoreCase("true") && !this.defaultValue.equalsIgnoreCase("false")){
                        validity=false;
                        setResponseObj("sdp.admin.udf.field.valid.defaultvalue","Error",null,null);
                    }
                }
            }
        }
        catch(Exception e){
            // Any exception, such as a field set back to null, is printed, and the validity
            // computed so far is returned. If the failure happens after the required-field check
            // passed, that can be true.
            e.printStackTrace();
        }
        return validity;
    }
    /**
     * Shared by all the validators and getTableName of this instance. Because setResponseObj only
     * overwrites the parts it is given, earlier values persist across calls.
     */
    protected StatusMessageForm responseObj = new StatusMessageForm();
    public StatusMessageForm getResponseObj() {
        return responseObj;
    }

    /**
     * Null or empty arguments leave the matching part unchanged. For example, setResponseObj(key,
     * "Error", null, null) keeps any params list set by an earlier call.
     */
    public void setResponseObj(String msgkey, String statusType, List params, Object[] concatParams) {
        if (msgkey != null && !msgkey.isEmpty()){
            responseObj.setMessageKey(msgkey);
        }
        if(params != null && !params.isEmpty()){
            responseObj.setParamsList(params);
        }
        if(concatParams != null){
            responseObj.setConcatParams(concatParams);
        }
        if(statusType != null && !statusType.isEmpty()){
            responseObj.setStatusType(statusType);
        }
    }

    /**
     * Only aliasname and columnAliasesId are required, so an update may omit fieldtype and
     * datatype. The Boolean default must still be "true" or "false", compared case-insensitively.
     */
    public boolean isValidFormForUpdate(){
        boolean validity=false;
        try{
            validity= !this.aliasname.isEmpty() &&
                    (this.columnAliasesId!=null);

            if(validity) {
                if (this.fieldtype.equals("Boolean") && !this.defaultValue.isEmpty()) {
                    if (!this.defaultValue.equalsIgnoreCase("true") && !this.defaultValue.equalsIgnoreCase("false")) {
                        validity = false;
                        setResponseObj("sdp.admin.udf.field.valid.defaultvalue","Error",null,null);
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return validity;
    }

    /**
     * Only the presence of columnAliasesId is checked; whether the alias exists is not verified
     * here.
     */
    public boolean isValidFormForDelete(){
        boolean validity=false;
        try{
            validity= (this.columnAliasesId!=null);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return validity;
    }

    /**
     * Expects server labels and returns null for anything else, including client keys such as
     * "single_line"; convertFieldTypeToServerParam can be applied first.
     */
    public String getFieldDataType(String field_type) {


        String dataType =null;
        if( field_type.equals("Single Line") || field_type.equals("Pick List")||
                field_type.equals("Multi Line") || field_type.equals("MultiSelect")|| field_type.equals("CheckBox")||
                field_type.equals("Radio")
        ){
            dataType = "CHAR";
        }
        else if( field_type.equals("Numeric") ){
            dataType = "LONG";
        }
        else if( field_type.equals("Date/Time") ){
            dataType = "DATE";
        }
        else if( field_type.equals("Decimal") ){
            dataType = "DOUBLE";
        }
        else if( field_type.equals("Boolean")) {
        	dataType = "BOOLEAN";
        }
        return dataType;

    }


}
