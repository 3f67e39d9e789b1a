package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil {
    private Criteria getCITypeCriteriaColumns(String tableName){
        ArrayList<String> columns = new ArrayList<String>();
        columns.add("SYSTEMFREEMEMORY");
        columns.add("JAVAHEAPFREEMEMORY");
        columns.add("JAVAPOOLFREEMEMORY");
        Criteria criteria = new Criteria(Column.getColumn("Attributes","COLUMNNAME"),columns.toArray(),8);
        return criteria;
    }
    public void removeNetworkInfo(Long resourceID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("Resources"));
        sql.addJoin(new Join("Resources","NetworkInfo",new String[]{"RESOURCEID"},new String[]{"WORKSTATIONID"},1));
        sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
        sql.addSelectColumn(Column.getColumn("NetworkInfo","*"));
        // Filtering on NetworkInfo means a resource without network rows is not fetched at all,
        // and then nothing is changed.
        Criteria criteria = new Criteria(Column.getColumn("NetworkInfo","WORKSTATIONID"),resourceID,0);
        sql.setCriteria(criteria);
        DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("Resources")) {
            Row row = dob.getFirstRow("Resources");
            row.set("IPADDRESSES", null);
            dob.updateRow(row);
            if (dob.containsTable("NetworkInfo")) {
                // A null criteria removes every NetworkInfo row in this data object, which holds
                // only this resource's rows.
                dob.deleteRows("NetworkInfo", (Criteria) null);
            }
            // Clearing IPADDRESSES and deleting the network rows are saved together in one update.
            ResourcesUtil.getInstance().update(dob);
        }
    }

    public JSONObject getSearchDetails(JSONObject jsonObject, Long ciTypeID) throws Exception {
        HashMap<String,String> map = getTableMap(ciTypeID);
        JSONObject result = new JSONObject();
        Iterator itr = jsonObject.keys();
        while(itr.hasNext()){
            String fieldName = (String) itr.next();
            // Field names take the form "key.prefix_dataType_attributeID", and a name without a
            // dot throws here. For "ci_default_fields.a_sline_301" the key is "ci_default_fields",
            // the data type "sline" and the attribute id 301.
            String key = fieldName.split("\\.")[0];
            String attributeStr =  fieldName.split("\\.")[1];
            String attributeID = attributeStr.substring(attributeStr.lastIndexOf('_') + 1,attributeStr.length());
            // The data type is the text between the first and the last underscore, so the prefix
            // must not contain an underscore.
            String dataType = attributeStr.substring(attributeStr.indexOf('_') + 1,attributeStr.lastIndexOf('_'));
            String columnName = CMDBUtil.getInstance().getAttributeColumnName(Long.parseLong(attributeID));
            String tableName = map.get(key);
            JSONObject jObj = new JSONObject();
            // Data types other than sline, mline, pick, long and pickref get no "type" entry.
            if(dataType.equals("sline") || dataType.equals("mline") || dataType.equals("pick")){
                jObj.put("type","string");
            }else if(dataType.equals("long")){
                jObj.put("type","numeric");
            }
            if (dataType.equals("pickref")) {
                Map<String, String> tableDetails = getSourceFieldsDetails(Long.parseLong(attributeID));
                jObj.put("refTable", tableDetails.get("table"));
                jObj.put("refColumn", tableDetails.get("column"));
                jObj.put("type","reference");
            }
            // Entries are grouped per table name from getTableMap, so several fields of one table
            // end up in one array.
            if(result.has(tableName)){
                JSONArray arrObj = result.optJSONArray(tableName);
                jObj.put("column",columnName).put("value",jsonObject.getString(fieldName));
                arrObj.put(jObj);
                result.put(tableName,arrObj);
            }else {
                jObj.put("column",columnName).put("value",jsonObject.getString(fieldName));
                result.put(tableName,new JSONArray().put(jObj));
            }
        }
        return result;
    }

    /**
     * Returns the source table and column that a pickref attribute points to, under the keys
     * "table" and "column".
     */
    private Map<String, String> getSourceFieldsDetails(Long attributeID) throws Exception {
        Map details = new HashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("Attributes"));
        query.addSelectColumn(Column.getColumn("Attributes","ATTRIBUTEID"));
        query.addJoin(new Join("Attributes","SourceFields",new String[]{"SOURCEFIELDID"},new String[]{"SOURCEFIELDID"},1));
        query.addSelectColumn(Column.getColumn("SourceFields","SOURCEFIELDID"));
        query.addSelectColumn(Column.getColumn("SourceFields","COLUMNNAME"));
        query.addSelectColumn(Column.getColumn("SourceFields","TABLENAME"));
        Criteria criteria = new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"),attributeID,0);
        query.setCriteria(criteria);
        Row row = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(query).getFirstRow("SourceFields");
        details.put("table",row.getString("TABLENAME"));
        details.put("column",row.getString("COLUMNNAME"));
        return details;
    }

    public HashMap<String,String> getTableMap(Long ciTypeID) throws Exception {
        HashMap<String,String> map = new HashMap<>();
        Vector vec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeID,null);
        for(int i = 0; i < vec.size(); i++){
            String tableName = CMDBUtil.getInstance().getCITypeTableName((Long)vec.get(i));
            if(!MDHSettings.getInstance().isITHelpdesk()){
                // Outside IT helpdesk mode only the part before the first underscore is kept, so
                // "Workstation_5" becomes "Workstation".
                tableName = tableName.split("_")[0];
            }
            // BaseElement maps to the fixed key "ci_default_fields"; any other table becomes
            // "ci_<lowercased name>_fields", for example "ci_workstation_fields". A later parent
            // type with the same key replaces the earlier one.
            if (tableName.equals("BaseElement")) {
                map.put("ci_default_fields", tableName);
            } else {
                map.put("ci_" + tableName.toLowerCase() + "_fields", tableName);
            }
        }
        return map;
    }

    public SelectQuery getModifiedSearchQuery(SelectQuery origQuery, JSONObject searchDetails) throws MetaDataException {
        // The query's existing criteria are kept, and every search condition is ANDed onto them.
        Criteria criteria = origQuery.getCriteria();
        if(searchDetails.length() > 0){
            List<String> tablesList = getQueryTable(origQuery);
            Iterator itr = searchDetails.keys();
            while (itr.hasNext()){
                String tableName = (String) itr.next();
                // Each search table is joined from CI on CIID unless the query already uses it.
                // JSONObject keys are unique, so a table is joined at most once here.
                if(!tablesList.contains(tableName)) {
                    origQuery.addJoin(new Join("CI", tableName.toUpperCase(), new String[]{"CIID"}, new String[]{"CIID"}, 1));
                }
                JSONArray jArray = searchDetails.getJSONArray(tableName);
                for(int i=0 ; i < jArray.length(); i++){
                    JSONObject jObj = (JSONObject) jArray.get(i);
                    String columnName = (String) jObj.get("column");
                    String value = (String) jObj.get("value");
                    String type = (String) jObj.get("type");
                    Criteria cri = null;
                    if(type.equals("string")){
                        // The value is wrapped in asterisks, so it matches anywhere in the column.
                        cri = new Criteria(Column.getColumn(tableName.toUpperCase(),columnName.toUpperCase()), "*" + value + "*", 2,false);
                    }else if(type.equals("numeric")){
                        cri = new Criteria(Column.getColumn(tableName.toUpperCase(),columnName.toUpperCase()),value,0);
                    }else if(type.equals("reference")){
                        String refTable = jObj.optString("refTable").toUpperCase();
                        // The reference column is joined to the first primary-key column of the
                        // referenced table.
                        String refPKColumn = (String) MetaDataUtil.getTableDefinitionByName(refTable).getPrimaryKey().getColumnList().get(0);
                        String refColumn = jObj.optString("refColumn").toUpperCase();
                        // Referenced tables are added to the list so that a second reference to
                        // the same table reuses the first join.
                        if(!tablesList.contains(refTable)) {
                            tablesList.add(refTable);
                            origQuery.addJoin(new Join(tableName.toUpperCase(),refTable,new String[]{columnName.toUpperCase()},new String[]{refPKColumn.toUpperCase()},1));
                        }
                        cri = new Criteria(Column.getColumn(refTable,refColumn),"*" + value + "*", 2,false);
                    }
                    // The first condition becomes the whole criteria when the query had none.
                    criteria= criteria==null?cri:criteria.and(cri);
                }
            }
        }
        // This mutates and returns the same query object.
        origQuery.setCriteria(criteria);
        return origQuery;
    }

    private List<String> getQueryTable(SelectQuery origQuery) {
        List<Table> tableList = origQuery.getTableList();
        List<String> tables = new ArrayList<>();
        for(Table table : tableList){
            tables.add(table.getTableName());
        }
        return tables;
    }

    public String getCombinedIPAddress(ArrayList<String> networkInfoList) {
        String ipAddresses="";
        for (String ipAddress : networkInfoList) {
            ipAddresses = ipAddresses.concat(ipAddress+",");
        }
        // Removes the trailing comma left by the loop.
        if (!ipAddresses.isEmpty()) {
            ipAddresses=ipAddresses.substring(0,ipAddresses.length()-1);
        }
        return ipAddresses;
    }

    public static String[] getProductsMap(Long typeId) throws Exception{
        DataObject componentDO = AssetUtil.getInstance().getAllComponentsDO();
        Criteria cr = null;
        // A null, zero or negative type id applies no filter, and every component definition is
        // returned.
        if(typeId != null && typeId > 0){
            cr = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),typeId,0);
        }
        Iterator iter2 =  componentDO.getRows("ComponentDefinition",cr);
        ArrayList<String> products = new ArrayList<String>();
        while(iter2.hasNext()){
            Row comRow = (Row)iter2.next();
            Long key = (Long)comRow.get("COMPONENTID");
            products.add(key.toString());
        }
        String[] productIds = products.toArray(new String[products.size()]);
        return productIds;
    }

    /**
     * Lists the products that have no association with the given vendor. It gathers the associated
     * product ids page by page, then excludes them from a product list.
     */
    public APIResult getUnassociatedProductsforVendor(APIRequest apiRequest) throws Exception {

        new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_products", false);

        APIResult apiResult = null;
        Long vendorId = null;
        String vendorName = null;
        JSONObject inputData = apiRequest.inputData.getInputJSON();

        if (inputData.has("vendor") && inputData.get("vendor") != JSONObject.NULL) {
            JSONObject vendor = inputData.getJSONObject("vendor");

            // When both are given, the id takes precedence over the name.
            if(vendor.has("id") && vendor.get("id") != JSONObject.NULL){
                vendorId =  inputData.getJSONObject("vendor").getLong("id");
            }

            if(vendor.has("name") && vendor.get("name") != JSONObject.NULL){
                vendorName= (String) inputData.getJSONObject("vendor").get("name");

            }

        }

        JSONArray productIdsList = new JSONArray();
        JSONObject resultObject = null;
        // Pages are 100 rows long and start_index is 1-based, so the requests start at 1, 101, 201
        // and so on.
        Long start_index = 1L;

        do {
            JSONObject listinfo = new JSONObject();
            listinfo.put("fields_required", new JSONArray().put("product"));
            listinfo.put("start_index", start_index).put("sort_order", "asc").put("sort_field", "id").put("row_count", 100);
             apiResult = null;
            if (vendorId != null) {

                listinfo.put("search_criteria", new JSONObject().put("field", "vendor.id").put("condition", "is").put("values", new JSONArray().put(vendorId)));

                 apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;

            } else if (vendorName != null) {

                listinfo.put("search_criteria", new JSONObject().put("field", "vendor.name").put("condition", "=").put("values", new JSONArray().put(vendorName)));

                apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;

            }

            resultObject = apiResult.getResultJSON(EntityOperation.GET);

            JSONArray productList = resultObject.getJSONArray("product_vendor_associations");

            for (int count = 0; count < productList.length(); count++) {

                JSONObject productObj = productList.getJSONObject(count).getJSONObject("product");

                productIdsList.put(productObj.getLong("id"));

            }

            // The loop runs until the association list reports no more rows.
            if (resultObject.getJSONObject("list_info").getBoolean("has_more_rows")) {
                start_index = start_index + 100;

            }
        } while (resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));

        JSONObject listInfo = null;

        if (inputData.has("list_info") && inputData.get("list_info") != JSONObject.NULL) {
            listInfo = inputData.getJSONObject("list_info");
        }

        // The caller's list_info is reused for paging and sorting, but any search_criteria it
        // carries is replaced by the exclusion list.
        listInfo.put("search_criteria",new JSONObject().put("field", "id").put("condition", "is not").put("values", productIdsList));

        apiResult = SDPAPIUtil.invokeListAPICall("product",listInfo,null,null,true,false).result;
        JSONObject productObject = apiResult.getResultJSON(EntityOperation.GET);

        er.setData(productObject);
        return new APIResult(er);

    }

    /**
     * Mirrors getUnassociatedProductsforVendor with the roles swapped: it collects the vendor ids
     * associated with the product and lists every other vendor.
     */
    public APIResult getUnassociatedVendorsforProduct(APIRequest apiRequest) throws Exception {

        new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_vendors", false);

        APIResult apiResult = null;
        Long productId = null;
        String productName = null;
        JSONObject inputData = apiRequest.inputData.getInputJSON();

        if (inputData.has("product") && inputData.get("product") != JSONObject.NULL) {
            JSONObject vendor = inputData.getJSONObject("product");

            // When both are given, the id takes precedence over the name.
            if(vendor.has("id") && vendor.get("id") != JSONObject.NULL){
                productId =  inputData.getJSONObject("product").getLong("id");
            }

            if(vendor.has("name") && vendor.get("name") != JSONObject.NULL){
                productName= (String) inputData.getJSONObject("product").get("name");

            }

        }

        JSONArray vendorIdsList = new JSONArray();
        JSONObject resultObject = null;
        Long start_index = 1L;

        do {
            JSONObject listinfo = new JSONObject();
            listinfo.put("fields_required", new JSONArray().put("vendor"));
            listinfo.put("start_index", start_index).put("sort_order", "asc").put("sort_field", "id").put("row_count", 100);
            apiResult = null;
            if (productId != null) {

                listinfo.put("search_criteria", new JSONObject().put("field", "product.id").put("condition", "is").put("values", new JSONArray().put(productId)));

                apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;

            } else if (productName != null) {

                listinfo.put("search_criteria", new JSONObject().put("field", "product.name").put("condition", "=").put("values", new JSONArray().put(productName)));

                apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;

            }

            resultObject = apiResult.getResultJSON(EntityOperation.GET);

            JSONArray vendorList = resultObject.getJSONArray("product_vendor_associations");

            for (int count = 0; count < vendorList.length(); count++) {

                JSONObject vendorObj = vendorList.getJSONObject(count).getJSONObject("vendor");

                vendorIdsList.put(vendorObj.getLong("id"));

            }

            // start_index advances by the row_count of 100 until has_more_rows is false.
            if (resultObject.getJSONObject("list_info").getBoolean("has_more_rows")) {
                start_index = start_index + 100;

            }
        } while (resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));

        JSONObject listInfo = null;

        if (inputData.has("list_info") && inputData.get("list_info") != JSONObject.NULL) {
            listInfo = inputData.getJSONObject("list_info");
        }

        // Any search_criteria in the caller's list_info is overwritten by the exclusion of
        // associated vendor ids.
        listInfo.put("search_criteria",new JSONObject().put("field", "id").put("condition", "is not").put("values", vendorIdsList));

        apiResult = SDPAPIUtil.invokeListAPICall("vendor",listInfo,null,null,true,false).result;
        JSONObject vendorObject = apiResult.getResultJSON(EntityOperation.GET);

        er.setData(vendorObject);
        return new APIResult(er);

    }

}
