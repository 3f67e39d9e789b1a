/*
 * Adjusts the cells of the additional field table after default rendering by changing their value
 * and link attributes. Delete and Edit cells get javascript links carrying the attribute id and
 * the CI type id of the current filter type. ATTRIBUTE cells show a localized label when one can
 * be found, and TYPEOFFIELD cells show a localized field type name. The filter type comes from the
 * request parameter, else the request attribute, else defaults to people; the view state parameter
 * is not read here.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;

/**
 *
 * This Transformer Class customises the Link Specification For Additional Fields Table.
 * 
 *
 */
public class AdditionalFieldListViewTransformer extends SDDefaultTransformer
{

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        
        
        // Default rendering runs first so that the VALUE and LINK entries set below replace what
        // it produced.
        super.renderCell(tableContext);
        SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
        
        String filterType = "people";
        if(tableContext.getRequest().getParameter("filterType")!=null) {
            filterType = tableContext.getRequest().getParameter("filterType");
        }
        else if(tableContext.getRequest().getAttribute("filterType")!=null) {
            filterType = (String)tableContext.getRequest().getAttribute("filterType");
        }
        String colName = tableContext.getPropertyName();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Long attributeID = (Long)tableContext.getAssociatedPropertyValue("ATTRIBUTEID");
        Integer dataTypeID = (Integer)tableContext.getAssociatedPropertyValue("DATATYPEID");
        String fieldType = (String)tableContext.getAssociatedPropertyValue("TYPEOFFIELD");
        Boolean isDeletable = (Boolean)tableContext.getAssociatedPropertyValue("ISDELETABLE");
        
        
        // Columns without a property name are identified by their configured alias, which is how
        // Delete and Edit are matched.
        if(colName==null){
            colName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        
        Long ciTypeId =  CMDBUtil.getInstance().getCITypeId(filterType);
        
        if("Delete".equals(colName)){
            
            // Non-deletable rows lose their LINK, so their Delete cell is not clickable.
            if(isDeletable) {
                // For attribute 15 and CI type 3 this yields "javascript:deleteField(15, 3)".
                columnProperties.put("LINK", "javascript:deleteField(" + attributeID.toString()+", "+ciTypeId +")");
            }
            else {
                columnProperties.remove("LINK");
            }
        }
        else if(("Edit").equals(colName)){
            columnProperties.put("LINK","javascript:editField("+attributeID.toString()+", "+ciTypeId+")");
        }
        else if("ATTRIBUTE".equals(colName)){
            String tmpValue = (String)tableContext.getAssociatedPropertyValue("ATTRIBUTE");
            // The stored name is tried as a bundle key; if the lookup throws, the raw name is
            // shown.
            try {
                columnProperties.put("VALUE", bnd.getString(tmpValue));
            }
            catch (Exception e) {
                columnProperties.put("VALUE", tmpValue);
            }
            
        }
        else if("TYPEOFFIELD".equals(colName)){
            // single-line fields are split further by DATATYPEID: 2 shows the numeric label, 3 the
            // date/time label, and any other value the single line label. Field types not listed
            // keep the default rendering.
            if("single-line".equals(fieldType)){
                if("2".equals(String.valueOf(dataTypeID))){
                    columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.numeric"));
                }
                else if("3".equals(String.valueOf(dataTypeID))){
                    columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.datetime"));
                }
                else{
                    columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.singleline"));
                }
            }
            else if("pick-list".equals(fieldType)){
                columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.picklist"));
            }
            else if("multi-line".equals(fieldType)){
                columnProperties.put("VALUE", bnd.getString("sdp.admin.customfields.multiline"));
            }
        }
        
        
    }
}
