/*
 * Adapts list-view cells for CMDB admin screens. renderHeader blanks the relationship column
 * header in the CI type list. renderCell rewrites the VALUE and LINK rendered attributes for each
 * column alias into icons, edit links and map popups. checkIfColumnRendererable hides columns
 * depending on request state, the user's role and whether CMDB is enabled. Both render methods
 * call the superclass first and then overwrite the attribute map it filled, so the default
 * rendering must run before these changes.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.client.cache.web.ClientDataObjectCache;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDBQueryLinkTransformer extends SDDefaultTransformer{
	private static Logger logger =Logger.getLogger(CMDBQueryLinkTransformer.class.getName());
	
	/**
	 * Replaces the header VALUE with a 30px spacer image, and only for the VIEWRELATIONSHIPS
	 * column in the CITypesListView configuration. Any exception is logged at INFO with its
	 * message and swallowed, so a header failure does not stop the list from rendering.
	 */
	@Override
	public void renderHeader(TransformerContext tableContext){
		super.renderHeader(tableContext);
		try {
			Long configNameLong = (Long) tableContext.getColumnConfigRow().get("CONFIGNAME");
			String configName = ServiceDeskUtil.getInstance().getColumnConfigListName(configNameLong);
			String propName = tableContext.getPropertyName();
			// The column configuration's COLUMNALIAS is the fallback when there is no property
			// name; without it propName stays null and none of the alias comparisons can match.
			if(propName == null) {
				propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			}
			if("VIEWRELATIONSHIPS".equals(propName)) {
				if("CITypesListView".equals(configName)) {
					tableContext.getRenderedAttributes().put("VALUE", "<img src='/images/spacer.gif' width='30px' height='1'>");
				}
			}
			
		} catch(Exception ex) {
			logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}",ex.getMessage());
		}
	}
	
	/**
	 * Each if-block below matches one column alias, and only the block whose alias equals propName
	 * changes the attributes. Unlike renderHeader, exceptions here propagate to the caller.
	 */
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception{
		super.renderCell(tableContext);
		SDResourceBundle bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());	
		// This is the same map the superclass filled, so the puts below overwrite its VALUE and
		// LINK entries.
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String propName = tableContext.getPropertyName();
		Long configNameLong = (Long) tableContext.getColumnConfigRow().get("CONFIGNAME");
		String configName = ServiceDeskUtil.getInstance().getColumnConfigListName(configNameLong);
		// For the AssetView configuration, the client data object cache of the view is cleared
		// each time a cell is rendered.
		if(configName != null && configName.equals("AssetView")){
			ClientDataObjectCache.clearCacheForView(viewName);
		}
		if(propName == null){
			propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		
		if("Type".equals(propName)){
			// In HiddenCITypesListView the type name gets a trailing '*' when ISVISIBLE is true,
			// so 'Printer' becomes 'Printer*'. ISVISIBLE is unboxed and must be non-null here.
			if ("HiddenCITypesListView".equals(configName)) {
				String value = (String) tableContext.getAssociatedPropertyValue("Type");
				Boolean isvisible = (Boolean) tableContext.getAssociatedPropertyValue("ISVISIBLE");
				if(isvisible){
					value = value + '*';
				}
				columnProperties.put("VALUE", value);
			} else {
				//opening CI Type edit form
				Object id = tableContext.getAssociatedPropertyValue("PARENTCITID");
				columnProperties.put("LINK", "/CITypes.do?mode=edit&ciTypeID=" + id.toString());
			}
		}
		
		if("VIEWITEMS".equals(propName)){
			Object id = tableContext.getAssociatedPropertyValue("PARENTCITID");
			columnProperties.put("VALUE","<img align='absmiddle' title='"+bnd.getString("ae.cmdb.admin.citype.listview.viewCI")+"' src='/images/cmdb-viewitem-icon.gif'>");
			columnProperties.put("LINK", "/CMDBAction.do?mode=listView&ciTypeId=" + id.toString());
		}
		if("CREATENEWITEM".equals(propName)){
			// The create-item icon is suppressed (VALUE emptied, LINK left as the superclass set
			// it) for the User CI type itself, and in IT360 mode also for types whose top-most
			// parent is the User type. Every other type gets an icon linking to the add-CI form.
			Long peopleCITypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
			Object id = tableContext.getAssociatedPropertyValue("PARENTCITID");
			Long topMostParentId = CMDBUtil.getInstance().getTopMostParentCITypeID((Long) id);
			if(id.toString().equals(peopleCITypeId.toString()) || (ServiceDeskUtil.isIT360 && ServiceDeskUtil.isIT360 && topMostParentId.equals(peopleCITypeId))) {
				columnProperties.put("VALUE", "");
			}else {
				columnProperties.put("VALUE","<img align='absmiddle' title='"+bnd.getString("ae.cmdb.admin.citype.listview.createCI")+"' src='/images/cmdb-createitem-icon.gif'>");
				columnProperties.put("LINK", "/AddCI.do?mode=showForm&fromTab=CMDB&ciTypeID=" + id.toString());
			}
		}

		// A CI id takes priority, and the icon then opens the D3 relationship map of that CI.
		// Otherwise it opens the CI type map of PARENTCITID. LINK is cleared so that the map opens
		// from the image's onClick. If both ids are null, the cell keeps the superclass rendering.
		if("VIEWRELATIONSHIPS".equals(propName)){

			Object id = tableContext.getAssociatedPropertyValue("PARENTCITID");
			Object ciId = tableContext.getAssociatedPropertyValue("CI_CIID");
			if(ciId != null) {
				String linkURL = "javascript:showMap('/RelationshipMapD3.do?operation=showRelD3&ciId=" + ciId + "','RelationshipMap_WS');";
				columnProperties.put("VALUE","<img  style='cursor:pointer' onClick=\"" + linkURL + "\" align='absmiddle' title='"+bnd.getString("ae.cmdb.allrelationships.listview.mapview")+"' src='/images/cmdb-rship-icon.gif'>");
				columnProperties.put("LINK", null);
			} else if(id != null){
				String linkURL = "javascript:showMap('/CITypeMapAction.do?action=showCITypeMap&ciTypeId=" + id +"','CITypeMap')";
				columnProperties.put("VALUE","<img  style='cursor:pointer' onClick=\"" + linkURL + "\" align='absmiddle' title='" + bnd.getString("ae.cmdb.allrelationships.listview.mapview") + "' src='/images/cmdb-rship-icon.gif'>");
				columnProperties.put("LINK", null);
			}
		}
		// The default is a 'no attributes' icon with no link. If either AttributesAvailable column
		// is non-null, the icon switches and LINK calls getRelationshipAttributes with
		// CIRELATIONSHIPID.
		if("ATTRIBUTES".equals(propName))
		{
			Object id =tableContext.getAssociatedPropertyValue("CIRELATIONSHIPID");
			columnProperties.put("VALUE", "<img class='noastatrbicn' align='absmiddle' title='"+bnd.getString("ae.cmdb.allrelationships.listview.noAttributes")+"' src='/images/spacer.gif'>");
			Object attributeValue1 = tableContext.getAssociatedPropertyValue("AttributesAvailable1");
			Object attributeValue2 = tableContext.getAssociatedPropertyValue("AttributesAvailable2");
			if(attributeValue1!=null || attributeValue2 != null)
			{
				columnProperties.put("VALUE","<img  class='astatrbicn' title='"+bnd.getString("ae.cmdb.allrelationships.listview.attributes")+"' align='absmiddle' src='/images/spacer.gif'>");
				String linkURL = "javascript:getRelationshipAttributes(" + id + ")";
				columnProperties.put("LINK", linkURL);
			}

		}

		// Prefixes the superclass-rendered CI name with a 16x16 image and a 5px spacer. The image
		// is CI1_IMAGEPATH under /custom/customimages/, or the default CI type icon when that is
		// null. The cell links to the CI details page only when CI1_CIID is present.
		if("CIName1".equals(propName)){
			Object id = tableContext.getAssociatedPropertyValue("CI1_CIID");
			Object imageName = tableContext.getAssociatedPropertyValue("CI1_IMAGEPATH");
			String dispValue = "/images/CItype_default.png";
			if(imageName != null){
				dispValue = "/custom/customimages/"+imageName;
			}
			String value = (String)tableContext.getRenderedAttributes().get("VALUE");
			String imgTag = "<img src=\""+dispValue+"\" height='16' width='16'><img src='/images/spacer.gif' height='16' width='5'>" + value;
			tableContext.getRenderedAttributes().put("VALUE", imgTag);

			if(id != null) {
				String linkURL = "/ViewCIDetails.do?ciId=" + id;
				columnProperties.put("LINK", linkURL);
			}
		}

		// Same as CIName1, for the second CI, using the CI2_ columns.
		if("CIName2".equals(propName)){
			Object id = tableContext.getAssociatedPropertyValue("CI2_CIID");
			Object imageName = tableContext.getAssociatedPropertyValue("CI2_IMAGEPATH");
			String dispValue = "/images/CItype_default.png";
			if(imageName != null){
				dispValue = "/custom/customimages/"+imageName;
			}
			String value = (String)tableContext.getRenderedAttributes().get("VALUE");
			String imgTag = "<img src=\""+dispValue+"\" height='16' width='16'><img src='/images/spacer.gif' height='16' width='5'>" + value;
			tableContext.getRenderedAttributes().put("VALUE", imgTag);

			if(id != null) {
				String linkURL = "/ViewCIDetails.do?ciId=" + id;
				columnProperties.put("LINK", linkURL);
			}
		}

		// Links the parent relationship type cell to the editRelType script, passing PARENTRTID.
		if("ParentRelationshipType".equals(propName))
		{

			Object id = tableContext.getAssociatedPropertyValue("PARENTRTID");
			columnProperties.put("LINK", "javascript:editRelType(" +id+")");
		}

	}
	
	/**
	 * Returns false to hide the column. citype is read from the request, falling back to the
	 * view's state parameter, and when it is present VIEWRELATIONSHIPS is hidden. The column name
	 * is taken from position 3 of the column config row, so it must be a non-null String.
	 */
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		String citype = tableContext.getViewContext().getRequest().getParameter("citype");
		String viewName = tableContext.getViewContext().getModel().getViewName();
		if(citype == null){
				String text = "citype";
				citype = (String) tableContext.getViewContext().getStateParameter(text);
		}
		String propName = (String) tableContext.getColumnConfigRow().get(3);
		if((citype != null && propName.equals("VIEWRELATIONSHIPS"))) {
			return false;
		}

		// In a non-asset build with MDH set up, an SDOrgAdmin user on a view whose name starts
		// with DepartmentEntry also does not get VIEWRELATIONSHIPS.
		if(!ServiceDeskUtil.getInstance().isAssetBuild() && MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && viewName.startsWith("DepartmentEntry")) {
			if("VIEWRELATIONSHIPS".equals(propName)) {
				return false;
			}
		}
		// Every column is hidden when CMDB is not enabled for the request.
		if(!CMDBUtil.getInstance().isCMDBEnabled(tableContext.getRequest())){
			return false;
		}
		return true;
	}
}
