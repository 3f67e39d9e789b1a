/*
 * Renders the cells, headers and column visibility of a list view of relationship attributes,
 * adjusting the attribute map that the parent transformer fills. renderHeader creates the shared
 * resource bundle that renderCell later uses to localize attribute names, so a header must be
 * rendered before any cell can be localized. In the "Values" column, renderCell queries the
 * attribute's picklist entries and shows them as a dropdown. Both renderCell and
 * checkIfColumnRendererable read the request's "from" parameter, and a "ciTypeView" caller gets no
 * checkbox column and no attribute link.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CIRelationshipAttListViewTransformer extends SDDefaultTransformer{
    private static Logger logger = Logger.getLogger(CIRelationshipAttListViewTransformer.class.getName());
    /**
     * Stays null until renderHeader builds it from the view's request; renderCell reads it without
     * a null check and relies on its catch block.
     */
    SDResourceBundle bnd = null;
    
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
    	String from = tableContext.getRequest().getParameter("from");
	// The parent fills the rendered-attribute map first, so the puts below replace its VALUE and
	// CSSCLASS entries.
	super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String propName = tableContext.getPropertyName();
        if((propName != null) && ("Values".equalsIgnoreCase(propName))) {
               // The row must carry a Long ATTRIBUTEID; its string form is the value the picklist
               // query compares against.
               String attributeId = ((Long)tableContext.getAssociatedPropertyValue("ATTRIBUTEID")).toString();
               SelectQuery sq = new SelectQueryImpl(new Table("PicklistValues"));
               sq.addSelectColumn(new Column("PicklistValues", "*"));
               sq.setCriteria(new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attributeId, 0));
               DataObject daob = DataAccessUtil.getInstance().get(sq);
               System.out.println("Hiiiiiiiii daob="+daob);
               String options = "";
		// When the result has no PicklistValues table, options stays the empty string and the cell
		// shows nothing.
		if(daob.containsTable("PicklistValues")){
        	options = "<select class='form-control form-control-auto' style='width: 180px;'>";//No I18N
                Iterator it = daob.getRows("PicklistValues");
                while (it.hasNext()) {
                	Row row = (Row) it.next();
                	// Each VALUE is HTML-encoded before it goes into the markup, so picklist text
                	// cannot add tags to the dropdown.
                	options += "<option> " + XSSEncoder.getInstance().encodeHTML((String)row.get("VALUE")) + " </option>";
                }
                options += "</select>";
              }
              System.out.println("Hiiiiiiiii options="+options);
              columnProperties.put("VALUE", options);
              columnProperties.put("CSSCLASS", "CommonColSize");//No I18N
          }else if((propName != null) && ("FieldType".equalsIgnoreCase(propName))) {
              String displayValue = (String)tableContext.getAssociatedPropertyValue("FieldType");
              String dataType = (String)tableContext.getAssociatedPropertyValue("DataType");
              // The DataType overrides the stored FieldType label, so a row with DataType "Long"
              // shows "Numeric" and one with "DateTime" shows "Date"; any other type keeps its
              // FieldType text.
              if("Long".equals(dataType)){
                  displayValue = "Numeric";//No I18N
              }else if("DateTime".equals(dataType)){
                  displayValue = "Date";//No I18N
              }
              columnProperties.put("VALUE", displayValue);
              columnProperties.put("CSSCLASS", "CommonColSize");//No I18N
          }else{
              columnProperties.put("CSSCLASS", "CommonColSize");//No I18N
          }
        // This check runs after the chain above, so an "Attribute" cell gets CSSCLASS from the
        // else branch and then its link and value here; for a "ciTypeView" caller it keeps the
        // parent's value.
        if(!"ciTypeView".equalsIgnoreCase(from) && (propName != null) && ("Attribute".equalsIgnoreCase(propName))) {
            Long attributeId = (Long)tableContext.getAssociatedPropertyValue("ATTRIBUTEID");
            String tempAttName =(String) tableContext.getAssociatedPropertyValue("Attribute");
            try{
                // If bnd is still null or has no key for the name, the exception is swallowed and
                // the raw name is shown.
                tempAttName = bnd.getString(tempAttName);
            }catch(Exception e){
                // no localized name, keep the raw attribute name
            }
            // For attribute id 42 the link becomes "javascript:openAttribute('42');".
            columnProperties.put("LINK", "javascript:openAttribute('"+attributeId+"');");//No I18N
            columnProperties.put("VALUE", tempAttName);
        }
    }
    
    
    @Override
    public void renderHeader(TransformerContext tableContext) {
        try{
            // The bundle is built only once per transformer instance, from the first request that
            // renders a header.
            if(bnd == null){
                bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
            }
        super.renderHeader(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String propName = tableContext.getPropertyName();
        if(propName != null){
             columnProperties.put("CSSCLASS","CommonColSize");//No I18N
        }
        }
        catch (Exception ex) {
            // Any failure, including in bundle creation, is only logged at INFO and the header
            // keeps whatever the parent set.
            logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}", ex.getMessage());
        }
    }
    
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
	String from = tableContext.getRequest().getParameter("from");
        String propName = (String) tableContext.getColumnConfigRow().get("COLUMNALIAS");
        // Returning false drops the CheckBox column when the caller is "ciTypeView", compared
        // case-insensitively; every other column always renders.
        if("CheckBox".equals(propName) && from != null && "ciTypeView".equalsIgnoreCase(from)) {
            return false;
        }
        return true;
    }
}
