package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.cmdb.form.CITypesForm;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMDBUtil
 {

	private static Logger logger;

	public static DataObject getAttributeDO(Long attributeId) throws Exception
	{
		DataObject daob = ResourcesUtil.getInstance().constructDataObject();
		SelectQuery sql = new SelectQueryImpl(new Table("Attributes"));
		sql.addSelectColumn(new Column("Attributes","*"));
		sql.addSelectColumn(new Column("PicklistValues","*"));

		String[] col1 = {"ATTRIBUTEID"};
		String[] col2 = {"ATTRIBUTEID"};
		sql.addJoin(new Join("Attributes", "PicklistValues",col1,col2,1));
		// A null attributeId adds no criteria, so every attribute and all picklist values are
		// fetched.
		if(attributeId!=null)
		{
			Criteria cr = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"),attributeId,0);
			sql.setCriteria(cr);
		}
		daob = DataAccessUtil.getInstance().get(sql);
		return daob;
	}

	/**
	 * Builds one HTML table per attribute row, each with a label cell, an input cell sized by
	 * field type and data type, and a close icon cell.
	 */
	public static StringBuffer getAttributeVect(Long attributeId, HttpServletRequest request) throws Exception {
		CMDBUtil.getInstance();
		DataObject daob = CMDBUtil.getAttributeDO(attributeId);
		StringBuffer br = new StringBuffer();
		SDResourceBundle bnd = new SDResourceBundle(request);
		Row row;
		Row pickRow;
		for(Iterator it = daob.getRows("Attributes");it.hasNext();)
		{
			row = (Row)it.next();
			String attName = (String)row.get("ATTRIBUTE");
			// If the bundle has no entry for the name, the raw ATTRIBUTE value is displayed.
			try{
				attName = bnd.getString(attName);
			}catch(Exception e){}
			br.append("<table cellpadding='0' cellspacing='0' border='0' height='30' width='100%'>");
			br.append("<tr>");
			br.append("<td width='17'><a class='editfieldicon' alt='edit'></a></td>");
			String dataType = (String)DBUtilities.getInstance().getResultObject("Datatype",new Criteria(Column.getColumn("Datatype", "DATATYPEID"),row.get("DATATYPEID"),0),"DATATYPE");
			// The label id uses the raw ATTRIBUTE text, while the visible label uses the localized
			// name. Both are encoded for their context.
			br.append("<td class='editfieldicon padralr8'><label id='dispName_"+XSSEncoder.getInstance().encodeHTMLAttribute((String)row.get("ATTRIBUTE"))+"'>"+XSSEncoder.getInstance().encodeHTML(attName));
			if(row.get("UNITSTODISPLAY")!=null){
				br.append("in "+XSSEncoder.getInstance().encodeHTML((String)row.get("UNITSTODISPLAY"))+"</label></td>");
			}else{
				br.append("</label></td>");
			}
			String fieldType = (String)row.get("TYPEOFFIELD");
			if("single-line".equals(fieldType))
			{
				if("DateTime".equals(dataType))
				{
				// A DateTime field is read-only and uses CI_<attributeId> as its id. The other
				// fields use the bare attributeId as id; all of them submit as CI_<attributeId>.
				br.append("<td width='225'><input type='text' readonly='true'  id='CI_"+attributeId+"' name='CI_"+attributeId+"' class='form-control form-control-auto' style='width : 225px'/></td>");
				br.append("<td width='24' valign='center'></td>");
				br.append("<td width='26' valign='top'><a class='closefieldicon' alt='close'></a></td>");
				}
				else
				{
					br.append("<td width='225'><input id='"+attributeId+"' type='text' name='CI_"+attributeId+"' class='form-control form-control-auto' style='width : 225px'/></td>");
					br.append("<td width='24' valign='top'></td>");
					br.append("<td width='26' valign='top'><a class='closefieldicon' alt='close'></a></td>");
				}
			}
			else if("multi-line".equals(fieldType))
			{
				br.append("<td width='225'><textarea id='"+attributeId+"' name='CI_"+attributeId+"' class='form-control form-control-auto' style='width : 225px'></textarea></td>");
				br.append("<td width='24' valign='top'></td>");
				br.append("<td width='26' valign='top'><a class='closefieldicon' alt='close'></a></td>");
			}
			else if("pick-list".equals(fieldType))
			{
				br.append("<td width='225'><select id='"+attributeId+"' name='CI_"+attributeId+"' class='form-control form-control-auto' style='width :225px'>");
				// Option value -1 is the placeholder meaning no choice.
				br.append("<option value='-1'>-- Choose "+XSSEncoder.getInstance().encodeHTML(attName)+" --</option>");
				// Options come from every PicklistValues row in daob, not only those of the
				// current attribute. With a single attributeId these are the same set.
				for(Iterator itr = daob.getRows("PicklistValues");itr.hasNext();)
				{
					pickRow = (Row)itr.next();
					br.append("<option  value='"+pickRow.get("PICKLISTID")+"'>"+XSSEncoder.getInstance().encodeHTML((String)pickRow.get("VALUE"))+"</option>");
				}
				br.append("</select></td>");
				br.append("<td width='24' valign='top'></td>");
				br.append("<td width='26' valign='top'><a class='closefieldicon' alt='close'></a></td>");
			}
			else if("Long".equals(dataType))
			{
				br.append("<td width='225'><input id='"+attributeId+"' type='text' name='CI_"+attributeId+"' class='form-control form-control-auto' style='width : 225px'/></td>");
				br.append("<td width='24' valign='top'></td>");
				br.append("<td width='26' valign='top'><a class='closefieldicon' alt='close'></a></td>");
			}
			br.append("</tr>");
			br.append("</table>");
		}
		return br;
	}

	public Long saveCIType(CITypesForm ciTypeForm, HttpServletRequest requests) throws Exception {
		String ciType = ciTypeForm.getCiType();
		String user= getInstance().getEditedCIType("User");
		String deparment = getInstance().getEditedCIType("Department");
		// The User and Department CI type names are refused as duplicates. operation_success is
		// removed so that only the failure message is shown, and null is returned.
		if( ciType != null && (ciType.equals(user) || ciType.equals(deparment )))	{
			requests.removeAttribute("operation_success");
			SDResourceBundle bnd = new SDResourceBundle(requests);
			requests.setAttribute("operation_failed", bnd.getString("sdp.admin.producttype.addproductcitype.failure.duplicate"));
			return null;
		}
		List hiddenCITypes = this.getHiddenCITypeNames();
		if(ciType != null && hiddenCITypes != null && hiddenCITypes.contains(ciType)) {
			requests.removeAttribute("operation_success");
			// The name is HTML-encoded before it goes into the localized failure message.
			Object[] data={XSSEncoder.getInstance().encodeHTML(ciType)};
			SDResourceBundle bnd = new SDResourceBundle(requests);
			requests.setAttribute("operation_failed",bnd.getString("ae.admin.cmdb.citype.ciTypeInHiddenList",data));
			return null;
		}
		String parentCIType = ciTypeForm.getParentCIType();
		String description = ciTypeForm.getDescription();
		String mapTo=null;
		Long ciTypeId = null;
		logger.log(Level.FINE,"ciType=="+ciType+ "=parentCIType=" +parentCIType+ "=mapTo="+mapTo);
		String imagePath = null;
		String icon=null;
		getInstance();
		DataObject ciTypesDO = getAllCITypes();
		Row parentTypeRow=null;
		if( parentCIType!=null && !"-1".equals(parentCIType) )
		{
			Criteria parentTypeCr = new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(parentCIType), 0);
			parentTypeRow = ciTypesDO.getRow("CIType", parentTypeCr);
			Object parentMapTo = parentTypeRow.get("MAPTO");
			Object parentOtherMapTo = parentTypeRow.get("OTHERMAPTO");
			// MAPTO wins over OTHERMAPTO when the parent has both, and the new type inherits the
			// parent's mapping, image path and icon.
			if(parentMapTo!=null){
				mapTo = parentMapTo.toString();
			}
			else if(parentOtherMapTo!=null){
				mapTo = parentOtherMapTo.toString();
			}
			if(parentTypeRow.get("IMAGEPATH")!=null)
			{
				imagePath = (String)parentTypeRow.get("IMAGEPATH");
			}
			if(parentTypeRow.get("ICON")!=null)
			{
				icon = (String)parentTypeRow.get("ICON");
			}
		}
		// A null ciType writes nothing and returns null.
		if(ciType!=null)
		{
			DataObject ciTypeDO = ResourcesUtil.getInstance().constructDataObject();
			Row ciTypeRow = new Row("CIType");
			ciTypeRow.set("TYPENAME", ciType);
			if(description!=null)
			{
				ciTypeRow.set("DESCRIPTION", description);
			}
			if(description!=null)
			{
				ciTypeRow.set("DESCRIPTION", description);
			}
			if(imagePath!=null)
			{
				ciTypeRow.set("IMAGEPATH", imagePath);
			}
			if(icon!=null)
			{
				ciTypeRow.set("ICON", icon);
			}
			if(mapTo!=null)
			{
				// These five names are stored as text in OTHERMAPTO. Any other value except "-1"
				// is parsed as a Long into MAPTO, so a non-numeric name outside this list throws
				// NumberFormatException.
				if(mapTo.equals("Software Installation") || mapTo.equals("Department") || mapTo.equals("User") || mapTo.equals("groups") || mapTo.equals("IT Service"))
					ciTypeRow.set("OTHERMAPTO", mapTo);
				else if(!mapTo.equals("-1"))
					ciTypeRow.set("MAPTO", new Long(mapTo));
			}
			ciTypeDO.addRow(ciTypeRow);
			// Generated values must be filled before TABLENAME and VIEWNAME are set, because both
			// names embed the new TYPEID. For example, TYPEID 3001 gives CIType_3001 and
			// CITypeView_3001.
			ciTypeDO=DataAccessUtil.getInstance().fillGeneratedValues(ciTypeDO);
			ciTypeRow = ciTypeDO.getFirstRow("CIType");
			ciTypeRow.set("TABLENAME", "CIType_"+ciTypeRow.get("TYPEID"));
			ciTypeRow.set("VIEWNAME", "CITypeView_"+ciTypeRow.get("TYPEID"));
			ciTypeDO.updateRow(ciTypeRow);
			if( parentCIType!=null && !"-1".equals(parentCIType) )
			{
				Long parentCITypeId=new Long(parentCIType);
				Row ciTypeHierarchyRow = new Row("CITypeHierarchy");
				ciTypeHierarchyRow.set("TYPEID", ciTypeRow.get("TYPEID"));
				ciTypeHierarchyRow.set("PARENTTYPEID",parentCITypeId);
				// Types with an explicit parent take CHILDLEVEL from getSiblingId. Types placed
				// under Base Element always get level 1.
				ciTypeHierarchyRow.set("CHILDLEVEL", getSiblingId(parentCITypeId));
				ciTypeDO.addRow(ciTypeHierarchyRow);
			}
			else
			{
				Long parentCITypeId = getInstance().getCITypeId("Base Element");
				// parentCIType is reassigned to the Base Element id, so the check before table
				// creation takes the parent branch and builds the new table against Base Element's
				// TABLENAME.
				parentCIType = parentCITypeId.toString();
				Criteria parentTypeCr = new Criteria(Column.getColumn("CIType", "TYPEID"), parentCITypeId, 0);
				parentTypeRow = ciTypesDO.getRow("CIType", parentTypeCr);
				Row ciTypeHierarchyRow = new Row("CITypeHierarchy");
				ciTypeHierarchyRow.set("TYPEID", ciTypeRow.get("TYPEID"));
				ciTypeHierarchyRow.set("PARENTTYPEID",parentCITypeId);
				ciTypeHierarchyRow.set("CHILDLEVEL", 1L);
				ciTypeDO.addRow(ciTypeHierarchyRow);
			}
			logger.log(Level.FINE, "ciTypeDO=="+ciTypeDO);
			// Rows are persisted first; the report module entry, the CI table and the view config
			// are created afterwards from the saved TYPEID.
			ciTypeDO = ResourcesUtil.getInstance().add(ciTypeDO);
			addReportModuleEntry(ciTypeDO);
			ciTypeId = (Long) ciTypeRow.get("TYPEID");
			if( parentCIType!=null && !"-1".equals(parentCIType) ){
				String tableName = (String)parentTypeRow.get("TABLENAME");
				createTableForCI("CIType_"+ciTypeRow.get("TYPEID"), tableName,false);
			}
			else{
				createTableForCI("CIType_"+ciTypeRow.get("TYPEID"), null,false);
			}
			addViewConfig((Long)ciTypeRow.get("TYPEID"));
		}
		return ciTypeId;
	}

	/*
	this method returns the data of the ciType with the given ciTypeID
	if no id is passed it returns null
	*/

	public DataObject getCITypeData(Long ciTypeID) throws Exception
	{
		if(ciTypeID!=null)
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CIType"));
			sq.addSelectColumn(new Column("CIType","*"));
			sq.addSelectColumn(new Column("CITypeHierarchy","*"));
			sq.addSelectColumn(new Column("ComponentType","*"));
			sq.addSelectColumn(new Column("ResourceType","*"));
			sq.addSelectColumn(new Column("ResourceCategory","*"));
			sq.addSelectColumn(new Column("ParentType","*"));
			String[] col1 = {"TYPEID"};
			String[] col2 = {"TYPEID"};
			Join ciTypeJoin = new Join("CIType", "CITypeHierarchy",col1,col2,1);
			sq.addJoin(ciTypeJoin);
			String[] col_2 = {"PARENTTYPEID"};
			// CIType is joined a second time under the alias ParentType through PARENTTYPEID, so
			// the parent's columns come back separately from the type's own.
			Join ciTypeParentJoin = new Join("CITypeHierarchy", "CIType",col_2,col1,"CITypeHierarchy","ParentType",1);
			sq.addJoin(ciTypeParentJoin);

			String[] baseCol2= {"MAPTO"};
			String[] refCol2= {"COMPONENTTYPEID"};
			// ComponentType is joined on MAPTO, so ResourceType and ResourceCategory rows appear
			// only for types with a numeric MAPTO.
			Join join2 = new Join("CIType","ComponentType", baseCol2,refCol2,1);
			sq.addJoin(join2);

			String[] baseCol3= {"RESOURCETYPEID"};
			String[] refCol3= {"RESOURCETYPEID"};
			Join join3 = new Join("ComponentType","ResourceType", baseCol3,refCol3,1);
			sq.addJoin(join3);

			String[] baseCol4= {"RESOURCECATEGORYID"};
			String[] refCol4= {"RESOURCECATEGORYID"};
			Join join4 = new Join("ComponentType","ResourceCategory", baseCol4,refCol4,1);
			sq.addJoin(join4);
			Criteria cr = new Criteria(Column.getColumn("CIType","TYPEID"), ciTypeID, 0);
			sq.setCriteria(cr);
			DataObject daob = DataAccessUtil.getInstance().get(sq);
			return daob;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Retrieves all RelationshipTypes available in the relationship type hierarchy
	 *
	 * @return an ArrayList containing CommonListForm objects with data retrieved from RelationshipType and RelationshipTypeHierarchy Tables
	 * @throws Exception
	 * @see com.adventnet.servicedesk.helpdesk.CommonListForm
	 */
	public static ArrayList getAllRelationShipTypes()throws Exception
	{
		ArrayList relationshipTypes = new ArrayList();
		SelectQuery sql = new SelectQueryImpl(new Table("RelationshipTypeHierarchy"));

		String[] relTypeId = { "RELATIONSHIPTYPEID" };
		String[] parentId = { "PARENTRTID" };
		Join parentTypeJoin = new Join("RelationshipTypeHierarchy", "RelationshipType", parentId, relTypeId, "RelationshipTypeHierarchy", "ParentType", 1);
		sql.addJoin(parentTypeJoin);

		String[] childId = { "CHILDRTID" };
		Join childTypeJoin = new Join("RelationshipTypeHierarchy", "RelationshipType", childId, relTypeId, "RelationshipTypeHierarchy", "ChildType", 1);
		sql.addJoin(childTypeJoin);


        // Ordering is by the parent type's RELATIONSHIP name, not by the child.
        sql.addSortColumn(new SortColumn(Column.getColumn("ParentType", "RELATIONSHIP"), true));

        sql.addSelectColumn(Column.getColumn("ParentType", "*"));
        sql.addSelectColumn(Column.getColumn("ChildType", "*"));
        sql.addSelectColumn(Column.getColumn("RelationshipTypeHierarchy", "*"));


		DataObject relationshipTypesDO = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE,"DataObject containing all Relationship Types : "+relationshipTypesDO);
		// Each hierarchy row adds up to two entries, parent then child, so a type appearing in
		// several rows is listed repeatedly. For example, rows A→B and A→C give A, B, A, C.
		for (Iterator it = relationshipTypesDO.getRows("RelationshipTypeHierarchy");it.hasNext();)
		{
			Row row = (Row) it.next();
			// Parent ID
			Long parentID = (Long) row.get("PARENTRTID");
			Criteria criteria = new Criteria(Column.getColumn("ParentType", "RELATIONSHIPTYPEID"), parentID, 0);
			Row relationshipRow = relationshipTypesDO.getRow("ParentType", criteria);
			String parentName = (String) relationshipRow.get("RELATIONSHIP");
			String description = (String) relationshipRow.get("DESCRIPTION");
			if ( parentID != null )
			{
				CommonListForm clf = new CommonListForm();
				clf.setId(parentID.toString());
				clf.setName(parentName);
				if ( description != null )
				{
					clf.setTitle(description);
				}
				relationshipTypes.add(clf);
			}
			// Child ID
			Long childID = (Long) row.get("CHILDRTID");
			criteria = new Criteria(Column.getColumn("ChildType", "RELATIONSHIPTYPEID"), childID, 0);
			relationshipRow = relationshipTypesDO.getRow("ChildType", criteria);
			String childName = (String) relationshipRow.get("RELATIONSHIP");
			description = (String) relationshipRow.get("DESCRIPTION");
			if ( childID != null )
			{
				CommonListForm clf = new CommonListForm();
				clf.setId(childID.toString());
				clf.setName(childName);
				if ( description != null )
				{
					clf.setTitle(description);
				}
				relationshipTypes.add(clf);
			}
		}
		logger.log(Level.FINE,"the linkedhashmap=="+relationshipTypes);
		return relationshipTypes;

	}
	public static String getCITypeName(Long ciTypeID) throws Exception 
	{
		DataObject allCITypesDO = getAllCITypes();
		Criteria ciTypeCriteria = new Criteria(Column.getColumn("CIType", "TYPEID"),new Long(ciTypeID.longValue()), 0);
		Row ciTypeRow = allCITypesDO.getRow("CIType", ciTypeCriteria);
		// An empty string is returned when no CIType row has this id.
		String ciName="";
		if(ciTypeRow!=null)
		{
			ciName = (String)ciTypeRow.get("TYPENAME");
		}
		return ciName;
	}

	/**
	 * The whole subtree below ciTypeID is also stored in ciTreeHM under ciTypeID. An id with no
	 * children maps to an empty map.
	 */
	public static LinkedHashMap creatCITree(Long ciTypeID, LinkedHashMap ciTreeHM) throws Exception 
	{
		LinkedHashMap childHM= new LinkedHashMap();
		DataObject dObject = getAllCITypes();
		Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy", "PARENTTYPEID"), ciTypeID, 0);
		for (Iterator iterator = dObject.getRows("CITypeHierarchy", cr); iterator.hasNext();)
		{
			Row row = (Row) iterator.next();
			// The recursive call already stores the child's subtree in childHM under the child's
			// id, and this put writes the same map again. Each key therefore maps to its own
			// children. CITypeHierarchy must be acyclic, since recursion stops only at types
			// without children.
			childHM.put((Long) row.get("TYPEID"), creatCITree((Long) row
					.get("TYPEID"), childHM));
		}
		ciTreeHM.put(ciTypeID, childHM);
		return childHM;
	}
	public static JSONArray getCITypesAsJSON() throws Exception 
	{
        DataObject ciTypeDO = getAllCITypes();

        Iterator it = ciTypeDO.getRows("CITypeHierarchy");
        JSONArray ciTypes = new JSONArray();
        while (it.hasNext()) 
		{
            Row ciTypeHierarchyRow = (Row) it.next();
            Long typeId = (Long) ciTypeHierarchyRow.get("TYPEID");
			Long childLevel = (Long)ciTypeHierarchyRow.get("CHILDLEVEL");
			// Only hierarchy rows with CHILDLEVEL 1 start a tree; deeper types appear as nested
			// children. saveCIType gives level 1 to types placed directly under Base Element.
			if(childLevel.equals(1L))  
			{
				JSONObject ciTypeObj = constructJSONForCIType(typeId, ciTypeDO);
				ciTypes.put(ciTypeObj);
			}
        }       
        return ciTypes;
    }
	private static JSONObject constructJSONForCIType(Long typeId, DataObject ciTypeDO) throws Exception 
	{
        Row ciTypeRow = ciTypeDO.getRow("CIType",new Criteria(Column.getColumn("CIType","TYPEID"),typeId,0));
        JSONObject ciTypeObj = new JSONObject();
        String typeName = (String) ciTypeRow.get("TYPENAME");
        String imageUrl = (String) ciTypeRow.get("IMAGEPATH");
        String iconUrl = (String) ciTypeRow.get("ICON");
        Object otherMapTo = ciTypeRow.get("OTHERMAPTO");
        String internalTypeName = (String) ciTypeDO.getValue("InternalCIType","TYPENAME",new Criteria(Column.getColumn("InternalCIType","TYPEID"),typeId,0));
        // ICON takes precedence over IMAGEPATH. An IMAGEPATH that is null or the text "null" falls
        // back to the default citype_icon.png.
        if(iconUrl==null)
        {
        	if(imageUrl!=null && !"null".equalsIgnoreCase(imageUrl))
        	{
        		imageUrl="/custom/customimages/"+imageUrl;
        	}
    		else
    		{
    			imageUrl="/custom/customimages/citype_icon.png";
    		}
        }
        else
        {
        	imageUrl="/custom/customimages/"+iconUrl;
        }
        ciTypeObj.put("id", typeId);
        ciTypeObj.put("name", typeName);
        ciTypeObj.put("imageUrl", imageUrl);
        if(otherMapTo!=null && "User".equals(otherMapTo))
        {
        	if(internalTypeName !=null && "User".equals(internalTypeName)) 
        	{                                                                         // the internal User CI type gets "_parent" added to its ID
        		ciTypeObj.put("id", typeId+"_parent");
        	}
        	else																	  // other CI types mapped to User get "_child" added to their ID
        	{
        		ciTypeObj.put("id", typeId+"_child");
        	}
        }
        JSONArray children = new JSONArray();
        // Recursion over CITypeHierarchy assumes the hierarchy has no cycles.
        for (Iterator childIt = ciTypeDO.getRows("CITypeHierarchy", new Criteria(Column.getColumn("CITypeHierarchy", "PARENTTYPEID"), typeId, 0)); childIt.hasNext();) 
		{
            Row childRow = (Row) childIt.next();
            Long childTypeId = (Long) childRow.get("TYPEID");
            children.put(constructJSONForCIType(childTypeId, ciTypeDO));
        }
        // Workstation gets four extra children that all reuse its own id and differ only in
        // computerGroupId. Desktop and Others reuse the Workstation's resolved imageUrl.
        if (internalTypeName != null && internalTypeName.equals("Workstation")) 
		{
        	// This method has no request, so the bundle is built from the current user's id.
        	Long userId=ServiceDeskUtil.getInstance().getUserId();
        	SDResourceBundle bnd = new SDResourceBundle(userId);
            JSONObject objTemp = new JSONObject();
            objTemp.put("id", typeId);
            objTemp.put("name", bnd.getString("sdp.admin.product.type.workstation.laptop"));
            objTemp.put("imageUrl", "/custom/customimages/laptop_icon.png");
            objTemp.put("computerGroupId", ComputerGroupAssigner.getIdBasedOnComputerGroup("Laptop"));
            children.put(objTemp);
            objTemp = new JSONObject();
            objTemp.put("id", typeId);
            objTemp.put("name", bnd.getString("sdp.admin.product.type.workstation.desktop") );
            objTemp.put("imageUrl", imageUrl);
            objTemp.put("computerGroupId", ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
            children.put(objTemp);
            objTemp = new JSONObject();
            objTemp.put("id", typeId);
            objTemp.put("name", bnd.getString("ae.assets.computergroup.tablet"));
            objTemp.put("imageUrl", "/custom/customimages/tablet_pc_icon.png");
            objTemp.put("computerGroupId", ComputerGroupAssigner.getIdBasedOnComputerGroup("Tablet"));
            children.put(objTemp);
            objTemp = new JSONObject();
            objTemp.put("id", typeId);
            objTemp.put("name", bnd.getString("sdp.inventory.assethome.others"));
            objTemp.put("imageUrl", imageUrl);
            objTemp.put("computerGroupId", ComputerGroupAssigner.getIdBasedOnComputerGroup("Others"));
            children.put(objTemp);
        }
        // Leaf types get no "children" key at all rather than an empty array.
        if (children.length() > 0) {
            ciTypeObj.put("children", children);
        }
        return ciTypeObj;
    }
}
