package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDBUtil {

    private static Logger logger = Logger.getLogger(CMDBUtil.class.getName());

    /**
     * Builds a foreign key with exactly one local/referenced column pair. It is marked
     * bidirectional only when the master table is CIRelAttributes, compared without regard to
     * case.
     */
    public static ForeignKeyDefinition getFK(ColumnDefinition localCD, ColumnDefinition refCD, String masterTbl, String slaveTbl, String fkName)
	throws Exception {

	ForeignKeyDefinition fkd = new ForeignKeyDefinition();

	fkd.setName(fkName);
	fkd.setConstraints(1);
	fkd.setMasterTableName(masterTbl);
	fkd.setSlaveTableName(slaveTbl);
	// masterTbl must not be null, or this comparison throws before the key is built.
	if(masterTbl.equalsIgnoreCase("CIRelAttributes")){
	    fkd.setBidirectional(Boolean.TRUE);
	}
	ForeignKeyColumnDefinition fkcd = new ForeignKeyColumnDefinition();
	fkcd.setLocalColumnDefinition(localCD);
	fkcd.setReferencedColumnDefinition(refCD);
	fkd.addForeignKeyColumns(fkcd);
	return fkd;

    }

    /**
     * The physical table is dropped before its DynamicTables entry is removed, so if the drop
     * fails the entry stays and the exception is logged and rethrown.
     */
    public static void deleteTable(String tableName)throws Exception{
	try{
	    ResourcesUtil.getInstance().dropTable(tableName);
	    Criteria cr = new Criteria(new Column("DynamicTables","TABLENAME"),tableName,0);
	    ResourcesUtil.getInstance().delete(cr);

	}catch(Exception e){
	    logger.log(Level.INFO,"Error occured while deleting table="+e);
	    throw e;
	}
    }


    public static String delRelAndAtt(Long relID) throws Exception {

        String message = "warning";

       Criteria curr = new Criteria(new Column("Relationship","RELATIONSHIPID"), new Long(relID.longValue()), 0);
       // The same criteria covers the relationship and the ids from getRelationHierarchy, so the
       // delete below removes all of them together.
       curr = curr.or(new Criteria(new Column("Relationship", "RELATIONSHIPID"), getRelationHierarchy(new Long(relID.longValue())), 0));
       // CIRelationships rows are fetched before anything is deleted so their CIRELATIONSHIPID
       // values can still be used to clear CIRelAttributes.
       DataObject tabDaob = DBUtilities.getInstance().getRows("CIRelationships",curr);
       List columnsToBeDeleted = null;
       String relTableName=null;

      try{
		// Attributes are handled before the transaction begins; the returned columns are dropped
		// only after the commit.
		columnsToBeDeleted = deleteAttributes(new Long(relID.longValue()),null,false,true);
      ResourcesUtil.getInstance().getUserTransaction().begin();

      // The attribute table name is read before the delete below, because the Relationship row it
      // comes from is removed by that delete.
      relTableName = (String)DBUtilities.getInstance().getResultObject("Relationship", curr, "RELATTRIBUTETABLENAME");
        ResourcesUtil.getInstance().delete(curr);
      if(!tabDaob.isEmpty()){
		ArrayList cirelid = new ArrayList();
		Row row ;
		for(Iterator it = tabDaob.getRows("CIRelationships");it.hasNext();){
		    row = (Row) it.next();
		    cirelid.add((Long)row.get("CIRELATIONSHIPID"));
		}
		curr = new Criteria(Column.getColumn("CIRelAttributes", "RELDID1"), (Object) cirelid.toArray() , 8 );
		ResourcesUtil.getInstance().delete(curr);
      }
      message="Success";
      ResourcesUtil.getInstance().getUserTransaction().commit();
      }catch(Exception ex){
		ex.printStackTrace();
		AssetUtil.rollback();
		throw ex;
      }

      // Column and table drops run after the commit, outside the transaction; if they fail, the
      // relationship rows are already gone and cannot be rolled back.
      deleteColumns(columnsToBeDeleted);
      if(relTableName != null){
	  deleteTable(relTableName);
      }
      return message;
    }

    /**
     * Creates the list view configuration for the given CI type, based on the view of its parent CI type.
     * @param ciTypeId
     * @throws Exception
     */
    public static void addViewConfig(Long ciTypeId) throws Exception {

	// Every failure in this method is only logged and never reaches the caller. The
	// ViewConfiguration row added first stays even if a later step fails.
	try{
	    //To getparent details
	    SelectQuery sqlImpl = new SelectQueryImpl(Table.getTable("CITypeHierarchy"));
	    String[] parentType_id = {"PARENTTYPEID"};
	    String[] ciType_id = {"TYPEID"};
	    Join join1 = new Join("CITypeHierarchy","CIType", parentType_id, ciType_id, 2);
	    sqlImpl.addJoin(join1);
	    String[] mpto = {"MAPTO"};
	    String[] componentType_id = {"COMPONENTTYPEID"};
	    Join join2 = new Join("CIType", "ComponentType", mpto, componentType_id, 1);
	    sqlImpl.addJoin(join2);
	    // CIType is joined a second time under the alias CHILDCITYPE on TYPEID, which gives the
	    // row of the CI type itself next to its parent's row.
	    Join join3 = new Join("CITypeHierarchy", "CIType", ciType_id, ciType_id, "CITypeHierarchy", "CHILDCITYPE", 2);
	    sqlImpl.addJoin(join3);
	    sqlImpl.addSelectColumn(Column.getColumn("CITypeHierarchy", "*"));
	    sqlImpl.addSelectColumn(Column.getColumn("CIType", "*"));
	    sqlImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
	    sqlImpl.addSelectColumn(Column.getColumn("CHILDCITYPE", "*"));
	    Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), ciTypeId, 0);
	    sqlImpl.setCriteria(cr);
	    DataObject parentDo = DataAccessUtil.getInstance().get(sqlImpl); //get parent CIType details
	    Long parentCiTypeID = null;
	    Long mapTo = null;
	    String componentTypeName = null;
	    String parentViewName = null;
	    String parentCITYPEName = null;
	    String otherMapTo = null;

	    // If there is no hierarchy row, every parent value stays null, and the parent's columns
	    // are not copied further down.
	    if(!parentDo.isEmpty()){
		Row parentRow = parentDo.getFirstRow("CIType");//get the parent details
		parentCiTypeID = (Long)parentRow.get("TYPEID");
		parentViewName = (String)parentRow.get("VIEWNAME");
		parentCITYPEName = (String)parentRow.get("TYPENAME");
		if(parentRow.get("MAPTO")!=null) {
		    mapTo = (Long)parentRow.get("MAPTO");
		}
		if(mapTo!=null) {
		    componentTypeName = (String)parentDo.getFirstValue("ComponentType", "COMPONENTTYPENAME");
		} else if(parentRow.get("OTHERMAPTO")!=null && !(parentRow.get("OTHERMAPTO").toString().equals("null"))) {
		    otherMapTo = (String)parentRow.get("OTHERMAPTO");
		}
		// Under Base Element, the asset mapping is taken from the CI type itself rather than from
		// the parent, and OTHERMAPTO is ignored.
		if(parentCITYPEName.equals("Base Element")){
		    Row ciTypeRow = (Row)parentDo.getFirstRow("CHILDCITYPE");
		    if(ciTypeRow.get("MAPTO")!=null){
			mapTo = (Long)ciTypeRow.get("MAPTO");
		    }
		    otherMapTo = null; //No other mapping is used under Base Element
		}   
	    }
	    logger.log(Level.FINE,"Ciname inside==="+ciTypeId);

	    Row viewConfigRow = new Row("ViewConfiguration");
	    String origView = "CITypeView_"+ciTypeId;
	    origView = MDHSettings.getInstance().getPortalViewName(origView);
	    parentViewName = MDHSettings.getInstance().getPortalViewName(parentViewName);
	    viewConfigRow.set("VIEWNAME", origView);
	    viewConfigRow.set("TITLE", SDDataManager.getInstance().getProductName());
	    viewConfigRow.set("DESCRIPTION", "CMDB listView of CI based on CIType");
	    viewConfigRow.set("CUSTOMIZETYPE", "PERSONALIZE");

	    boolean isWsOrServer = false;

	    Vector ciTypeIdsVec = getInstance().getParentCITypeIds(ciTypeId, null);
	    logger.log(Level.FINE,"===mapTo="+mapTo);
	    // isWsOrServer can only become true in IT helpdesk mode. Workstation is checked first,
	    // through the ancestry or the mapped component type; Server is checked only when
	    // Workstation does not match.
	    if(MDHSettings.getInstance().isITHelpdesk()){
		if(!(ciTypeIdsVec.contains(getInstance().getCITypeId(getInstance().getEditedCIType("Workstation")))) && !(mapTo!=null && AssetUtil.getInstance().getEditedProductType("Workstation").equalsIgnoreCase(componentTypeName))){//Check whether the shared Workstation CIType is present or not
		    if(ciTypeIdsVec.contains(getInstance().getCITypeId(getInstance().getEditedCIType("Server"))) || (mapTo!=null && AssetUtil.getInstance().getEditedProductType("Server").equalsIgnoreCase(componentTypeName))){//Check whether the shared Server CIType is present or not
			isWsOrServer = true;
		    }
		}else{
		    isWsOrServer = true;
		}
	    }
	    // An asset-mapped type directly under Base Element copies its columns from AssetView, not
	    // from the parent's own view.
	    if(mapTo!=null && parentCITYPEName.equals("Base Element")){
		parentViewName="AssetView";
	    }
	    logger.log(Level.FINE,"===viewConfigRow="+viewConfigRow);

	    DataObject daob = ResourcesUtil.getInstance().constructDataObject();
	    daob.addRow(viewConfigRow);
	    // The ViewConfiguration row is added on its own first, because the VIEWNAME_NO read from
	    // it next is the key for every row added after it.
	    ResourcesUtil.getInstance().add(daob);
	    String viewName=null;
	    Long viewNameNo = null;

	    viewName= (String)viewConfigRow.get("VIEWNAME");
	    viewNameNo = (Long)viewConfigRow.get("VIEWNAME_NO");

	    viewConfigRow = new Row("WebViewConfig");
	    viewConfigRow.set("VIEWNAME",viewNameNo);
	    viewConfigRow.set("URL", "/mickeyclient/SDTable.jsp");
	    boolean fromTabParm = false;
	    // The controller is chosen in this order: workstation/server, then asset mapping, then
	    // OTHERMAPTO. An OTHERMAPTO value that is not listed keeps the CI list controller.
	    if(isWsOrServer) {
		viewConfigRow.set("VIEWCONTROLLER", "com.adventnet.servicedesk.asset.action.WorkstationListViewController");
	    } else if(mapTo!=null){
		viewConfigRow.set("VIEWCONTROLLER", "com.adventnet.servicedesk.asset.action.AssetListViewController");
		fromTabParm = true;
	    } else{
		String controller = "com.adventnet.servicedesk.cmdb.action.CIListViewsController";
		if(otherMapTo!=null){
		    if(otherMapTo.equalsIgnoreCase("IT Service")){
			controller = "com.adventnet.servicedesk.setup.task.AECommonListController";
		    } else if(otherMapTo.equalsIgnoreCase("User")){
			controller = "com.adventnet.servicedesk.setup.action.RequesterListViewController";
		    } else if(otherMapTo.equalsIgnoreCase("Department")){
			controller = "com.adventnet.servicedesk.setup.action.DepartmentEntryController";
		    } else if(otherMapTo.equalsIgnoreCase("groups")){
			controller = "com.adventnet.servicedesk.setup.action.GroupListViewController";
		    }
		}
		viewConfigRow.set("VIEWCONTROLLER", controller);
	    }
	    daob = ResourcesUtil.getInstance().constructDataObject();
	    daob.addRow(viewConfigRow);

	    viewConfigRow = new Row("ServiceDeskTableView");
	    viewConfigRow.set("VIEWNAME_NO",viewNameNo);
	    viewConfigRow.set("VIEWNAME", viewName);
	    viewConfigRow.set("COLUMNALIAS", "CI_CIID");
	    daob.addRow(viewConfigRow);

	    viewConfigRow = new Row("TemplateViewParams");
	    viewConfigRow.set("VIEWNAME", viewNameNo);
	    viewConfigRow.set("PARAMNAME","ciTypeId");
	    daob.addRow(viewConfigRow);

	    if(isWsOrServer) {
		viewConfigRow = new Row("TemplateViewParams");
		viewConfigRow.set("VIEWNAME", viewNameNo);
		viewConfigRow.set("PARAMNAME","isServer");
		daob.addRow(viewConfigRow);
	    }
	    if(fromTabParm) {
		viewConfigRow = new Row("TemplateViewParams");
		viewConfigRow.set("VIEWNAME", viewNameNo);
		viewConfigRow.set("PARAMNAME","fromTab");
		daob.addRow(viewConfigRow);
	    }
	    Row acColumnConfigListRow =new Row("ACColumnConfigurationList");
	    acColumnConfigListRow.set("NAME",viewName);
	    daob.addRow(acColumnConfigListRow);

	    viewConfigRow=new Row("ACTableViewConfig");
	    viewConfigRow.set("NAME",viewNameNo);
	    viewConfigRow.set("NAVIGATIONCONFIG",ServiceDeskUtil.getInstance().getIDFromParentTable("ACNavigationConfiguration","NAME","NAME_NO","SDNavigation"));
	    viewConfigRow.set("EMPTY_TABLE_MESSAGE", "ae.cmdb.listview.noinstallationmessage");
	    viewConfigRow.set("DISPLAYTYPE", "Horizontal");
	    viewConfigRow.set("COLUMNCHOOSERMENUITEM", ServiceDeskUtil.getInstance().getIDFromParentTable("MenuItem","MENUITEMID","MENUITEMID_NO","CCListInline"));
	    viewConfigRow.set("COLUMNCONFIGLIST", acColumnConfigListRow.get("NAME_NO"));
	    viewConfigRow.set("ENABLEROWSELECTION", "NONE");
	    daob.addRow(viewConfigRow);

	    int colIndx = 0;
	    logger.log(Level.FINE,"parentViewName==="+parentViewName);
	    if(parentViewName!=null){
		DataObject wsViewDO = DBUtilities.getInstance().getRows("ACColumnConfiguration", new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList","NAME","NAME_NO",parentViewName),0));

		// New attribute columns are numbered from the parent's column count. For example, a parent
		// with 12 columns gives the first attribute index 13, then 14.
		colIndx = (int) wsViewDO.size("ACColumnConfiguration");

		if(!wsViewDO.isEmpty()){
		    for(Iterator it = wsViewDO.getRows("ACColumnConfiguration");it.hasNext();){
			Row row = (Row) it.next();
			viewConfigRow = new Row("ACColumnConfiguration");
			viewConfigRow.set("CONFIGNAME", acColumnConfigListRow.get("NAME_NO"));
			viewConfigRow.set("COLUMNALIAS", row.get("COLUMNALIAS"));
			viewConfigRow.set("COLUMNINDEX", row.get("COLUMNINDEX"));
			viewConfigRow.set("ACTIONNAME", row.get("ACTIONNAME"));
			viewConfigRow.set("SEARCHENABLED", row.get("SEARCHENABLED"));
			viewConfigRow.set("SORTENABLED", row.get("SORTENABLED"));
			viewConfigRow.set("VISIBLE", row.get("VISIBLE"));
			viewConfigRow.set("ISHEADERVISIBLE", row.get("ISHEADERVISIBLE"));
			viewConfigRow.set("DATE_FORMAT", row.get("DATE_FORMAT"));
			viewConfigRow.set("DISPLAYNAME", row.get("DISPLAYNAME"));
			viewConfigRow.set("TRANSFORMER", row.get("TRANSFORMER"));
			viewConfigRow.set("TRIM_MSG_LINK", row.get("TRIM_MSG_LINK"));

			daob.addRow(viewConfigRow);
		    }
		}

		DataObject wsViewRenderConfigDO = DBUtilities.getInstance().getRows("ACRendererConfiguration", new Criteria(Column.getColumn("ACRendererConfiguration", "CONFIGNAME"), ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList","NAME","NAME_NO",parentViewName),0));
		if(!wsViewRenderConfigDO.isEmpty()){
		    for(Iterator it = wsViewRenderConfigDO.getRows("ACRendererConfiguration");it.hasNext();){
			Row row = (Row) it.next();
			viewConfigRow = new Row("ACRendererConfiguration");
			viewConfigRow.set("CONFIGNAME", acColumnConfigListRow.get("NAME_NO"));
			viewConfigRow.set("COLUMNALIAS", row.get("COLUMNALIAS"));
			viewConfigRow.set("PROPERTYNAME", row.get("PROPERTYNAME"));
			viewConfigRow.set("PROPERTYVALUE", row.get("PROPERTYVALUE"));

			daob.addRow(viewConfigRow);
		    }
		}
		if(parentViewName=="AssetView"){
		    // The parent's attributes are appended as hidden columns. Only String attributes can
		    // be sorted and searched, and only DateTime attributes get a date format.
		    DataObject baseElementAttrDo = getInstance().getCITypeAttrDOFromCache(parentCiTypeID);
		    if(!baseElementAttrDo.isEmpty()){
			Iterator attrItr = baseElementAttrDo.getRows("Attributes");
			while(attrItr.hasNext())
			{
			    Row attrRow = (Row) attrItr.next();
			    colIndx++;
			    String colmunAlias = (String)attrRow.get("COLUMNNAME");
			    String displayName = (String)attrRow.get("ATTRIBUTE");
			    Integer dataType = (Integer)attrRow.get("DATATYPEID");
			    Criteria dataTypeCr = new Criteria(Column.getColumn("Datatype", "DATATYPEID"),dataType,0);
			    String dataTypeName = (String)baseElementAttrDo.getValue("Datatype", "DATATYPE",dataTypeCr);
			    String dateFormat = null;
			    String transFormer = "com.adventnet.servicedesk.cmdb.action.CIListViewsTransformer";
			    String trim_msg_link = "defaultTrimmedMessageDisplayer";
			    boolean visible = false;
			    boolean sortable = false;
			    boolean searchable = false;
			    if(dataTypeName.equalsIgnoreCase("String")){
				sortable = true;
				searchable = true;
			    }
			    else if(dataTypeName.equalsIgnoreCase("DateTime")){
				dateFormat = "MMM d, yyyy hh:mm a";
			    }

			    viewConfigRow = new Row("ACColumnConfiguration");
			    viewConfigRow.set("CONFIGNAME", acColumnConfigListRow.get("NAME_NO"));
			    viewConfigRow.set("COLUMNALIAS", colmunAlias);
			    viewConfigRow.set("COLUMNINDEX", Integer.valueOf(colIndx));
			    viewConfigRow.set("SEARCHENABLED", Boolean.valueOf(searchable));
			    viewConfigRow.set("SORTENABLED", Boolean.valueOf(sortable));
			    viewConfigRow.set("VISIBLE", Boolean.valueOf(visible));
			    viewConfigRow.set("ISHEADERVISIBLE", Boolean.valueOf(true));
			    viewConfigRow.set("DATE_FORMAT", dateFormat);
			    viewConfigRow.set("DISPLAYNAME", displayName);
			    viewConfigRow.set("TRANSFORMER", transFormer);
			    viewConfigRow.set("TRIM_MSG_LINK", trim_msg_link);

			    daob.addRow(viewConfigRow);
			}
		    }
		}
	    }
	    // The UDF table follows the same order as the controller choice. A type mapped in neither
	    // way gets no FeatureParams row.
	    if(isWsOrServer) {
		viewConfigRow = new Row("FeatureParams");
		viewConfigRow.set("VIEWNAME",viewNameNo);
		viewConfigRow.set("FEATURENAME","UDF_FIELDS_TABLE");
		viewConfigRow.set("FEATUREVALUE","Workstation_Fields");
		daob.addRow(viewConfigRow);
	    } else if(mapTo!=null){
		viewConfigRow = new Row("FeatureParams");
		viewConfigRow.set("VIEWNAME",viewNameNo);
		viewConfigRow.set("FEATURENAME","UDF_FIELDS_TABLE");
		viewConfigRow.set("FEATUREVALUE","Resource_Fields");
		daob.addRow(viewConfigRow);
	    }

	    // All the dependent rows collected since the first add are saved together in this single
	    // call.
	    ResourcesUtil.getInstance().add(daob);            

	}catch(Exception e){
	    e.printStackTrace();
	    logger.log(Level.INFO,"Cant able to add View Config for ciTypeId="+ciTypeId);
	}
    }
    /**
     * Returns the highest COLUMNINDEX in the named view's column list. It returns 0 when the list
     * has no columns or the lookup fails, because the exception is only logged.
     */
    public static int getColumnIndexforViewConfig(String viewName) throws Exception
    {
	int colIndex = 0;
	try
	{ 
	    SelectQuery sq = new SelectQueryImpl(new Table("ACColumnConfiguration"));
	    // The other selected columns are wrapped in a max aggregate so they are valid alongside
	    // the GROUP BY on CONFIGNAME.
	    sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ACColumnConfiguration", "CONFIGNAME")));
	    sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS")));
	    Column col = Column.getColumn("ACColumnConfiguration", "COLUMNINDEX");
	    col = col.maximum();
	    col.setColumnName("COLUMNINDEX");
	    col.setColumnAlias("COLUMNINDEX");
	    col.setTableAlias("ACColumnConfiguration");
	    sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(col));

	    String vName = viewName;
	    Long id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList","NAME","NAME_NO",vName);
	    sq.setCriteria(new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), id, 0));

	    List list = new ArrayList(1);
	    list.add(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"));
	    GroupByClause gbc = new GroupByClause(list);
	    sq.setGroupByClause(gbc);
	    DataObject daob = DataAccessUtil.getInstance().get(sq);

	    if(!daob.isEmpty()){
		// Grouping on the single CONFIGNAME from the criteria yields at most one row, so the loop
		// sets colIndex once at most.
		for(Iterator it = daob.getRows("ACColumnConfiguration");it.hasNext();){
		    Row row = (Row) it.next();
		    colIndex = (Integer)row.get("COLUMNINDEX");
		}
	    }
	}
	catch(Exception e)
	{
	    logger.log(Level.INFO,"Exception ocurred while fetching the colIndex"+e);
	}
	return colIndex;
    }
}
