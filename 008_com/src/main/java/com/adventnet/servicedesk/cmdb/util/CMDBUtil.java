package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.form.CIAttributesForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Lookup and query helpers for configuration items, their types,
 * relationships and installed software.
 */
public class CMDBUtil
{
	private static CMDBUtil util = null;
	private	static Logger logger = null;
	private String emptyValue = "(empty)";
	
	/**
	 * The static logger is set only here, and the static getIndexCount logs through it, so an
	 * instance must have been built before that method runs.
	 */
	protected CMDBUtil() throws Exception
	{
		logger = Logger.getLogger(CMDBUtil.class.getName());
		init();
	}

	private void init() throws Exception
	{
	}

	/**
	 * The registered "CMDB_UTIL" class is looked up on every call and wins over a plain CMDBUtil.
	 * A new plain instance is built on each call while none is registered.
	 */
	public static synchronized CMDBUtil getInstance() throws Exception
	{
		ServiceDeskUtil.getInstance();
		util = (CMDBUtil) ServiceDeskUtil.getUtilClassInstance("CMDB_UTIL", null);
		if(util == null)
		{
			util = new CMDBUtil();
		}
		return util;
	}
	
	/**
	 * Keyed by RELATIONSHIPTYPEID, so a repeated id keeps the last name read. The order of the
	 * returned list is the one getSortedMap gives.
	 */
	public ArrayList getAllRelationshipTypesForForm() throws Exception
	{
		Criteria c = null;

		DataObject dObject = getAllRelationshipTypes();
		Iterator iterator = dObject.getRows("RelationshipType");

		HashMap list = new HashMap();

		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();

			String relationship = (String) row.get("RELATIONSHIP");
			Long relationshipId = (Long) row.get("RELATIONSHIPTYPEID");

			list.put(relationshipId, relationship);
		}

		LinkedHashMap sortedMap = ServiceDeskUtil.getInstance().getSortedMap(list);
		return ServiceDeskUtil.getAsArrayList(sortedMap);
	}


	/**
	 * Returns null when no Resources row matches resourceId. It also returns null when the row has
	 * no CIID.
	 */
	public Long getConfigurationItemID(Long resourceId) throws Exception {
		Long CIID =null;
		Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0);
		DataObject dO = DataAccessUtil.getInstance().get("Resources", c);
		if (dO.containsTable("Resources")) {
			Row CIrow = dO.getFirstRow("Resources");
			CIID = (Long) CIrow.get("CIID");
			return CIID;
		}
		return CIID;
	}

	/**
	 * Returns null when no CI row matches ciID.
	 */
	public Long getCITypeId(Long ciID) throws Exception
	{
		Long cITypeId = null;
		Criteria c = new Criteria(Column.getColumn("CI", "CIID"), ciID, 0);
		DataObject dO = DataAccessUtil.getInstance().get("CI", c);
		if (dO.containsTable("CI")) {
			Row r1 = dO.getFirstRow("CI");
			cITypeId = (Long) r1.get("CITYPEID");
			return cITypeId;
		}
		return cITypeId;
	}


	/**
	 * Filters the result of getAllCITypes in memory instead of querying by id, and returns null
	 * when no type matches.
	 */
	public String getCIType(Long ciTypeID)throws Exception{
		String typeName = null;
		DataObject ciTypeDO = getAllCITypes();
		Criteria ciTypeCriteria = new Criteria(Column.getColumn("CIType","TYPEID"),ciTypeID,0);
		Row ciTypeRow = ciTypeDO.getRow("CIType",ciTypeCriteria);
		if(ciTypeRow != null)
		{
			typeName = (String)ciTypeRow.get("TYPENAME");
		}
		return typeName;
	}



	/**
	 * A null relationshipId returns null without querying. A missing row or an empty VIEWNAME also
	 * gives null.
	 */
	public String getViewName(Long relationshipId) throws Exception {
		String viewname = null;
		if(relationshipId!=null){
			Criteria c = new Criteria(Column.getColumn("Relationship", "RELATIONSHIPID"), relationshipId, 0);
			DataObject dO = DataAccessUtil.getInstance().get("Relationship", c);
			if (dO.containsTable("Relationship")) {
				Row r1 = dO.getFirstRow("Relationship");
				if(r1.get("VIEWNAME") != null){
					viewname = (String)r1.get("VIEWNAME");
				}
				return viewname;
			}
		}
		return viewname;
	}

	/**
	 * Builds, but does not run, a query for managed software whose CI type is among the child
	 * types of ciTypeID, with one row per SOFTWAREID and at most the range 1, 10.
	 */
	public SelectQuery getSWRelationshipQuery1(Long ciID,Long ciTypeID) throws Exception{
	
		SelectQuery sq = new SelectQueryImpl(new Table("CIRelationships"));
		sq.addSelectColumn(Column.getColumn("SoftwareInfo","*"));
		sq.addSelectColumn(Column.getColumn("CIRelationships","*"));
		Criteria cr = new Criteria(Column.getColumn("CIRelationships","CIID"),ciID,0);
		sq.setCriteria(cr);
		String[]  baseTableColumns0 = new String[]{"CIID2"};
		String[] referencedTableColumns0 =new String[]{"CIID"};
		Join join_0 = new Join("CIRelationships","SoftwareInfo",baseTableColumns0,referencedTableColumns0,2);
		sq.addJoin(join_0);
		// Software ids linked to ciID through CIRelationships.CIID2 and SoftwareInfo.CIID. Rows
		// without a SOFTWAREID are skipped, so this may end up empty.
		Vector connectedSWs = new Vector();
		DataObject ciRelsDO = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINE,"ciRelsDO"+ciRelsDO);
		if(!ciRelsDO.isEmpty()){
			Iterator it = ciRelsDO.getRows("SoftwareInfo");
			while(it.hasNext()){
				Row row = (Row)it.next();
				if(((Long)row.get("SOFTWAREID") != null)){
					connectedSWs.add((Long)row.get("SOFTWAREID"));
				}
			}
		}

		logger.log(Level.FINE,"CIID v===="+connectedSWs);
		Vector childCITypeVec = getChildCITypeIds(ciTypeID,null);

		Table tb = new Table("SoftwareList");
		SelectQueryImpl sqImpl=new SelectQueryImpl(tb);
		Range range =new Range(1,10);
		sqImpl.setRange(range);

		String []  baseTableColumns1 = new String[]{"SOFTWAREID"};
		String [] referencedTableColumns1 =new String[]{"SOFTWAREID"};
		Join join_1 = new Join("SoftwareList","SoftwareInfo",baseTableColumns1,referencedTableColumns1,1);
		sqImpl.addJoin(join_1);
		
		String []  baseTableColumns2 = new String[]{"SOFTWARETYPEID"};
		String [] referencedTableColumns2 =new String[]{"SOFTWARETYPEID"};
		Join join_2 = new Join("SoftwareList","SoftwareType",baseTableColumns2,referencedTableColumns2,1);
		sqImpl.addJoin(join_2);

		String []  baseTableColumns3 = new String[]{"CIID"};
		String [] referencedTableColumns3 =new String[]{"CIID"};
		Join join_3 = new Join("SoftwareInfo","CI",baseTableColumns3,referencedTableColumns3,1);
		sqImpl.addJoin(join_3);

		String []  baseTableColumns4 = new String[]{"CIID"};
		String [] referencedTableColumns4 =new String[]{"CIID"};
		Join join_4 = new Join("CI","CIRelationships",baseTableColumns4,referencedTableColumns4,1);
		sqImpl.addJoin(join_4);
		
		Join join_softwareIns = new Join("CI","SoftwareInstallation",baseTableColumns4,baseTableColumns4,1);
		sqImpl.addJoin(join_softwareIns);			

		// The aliases let callers read the software id and name as CI_CIID and CINAME.
		Column cc = new Column("SoftwareList","SOFTWAREID");
		cc.setColumnAlias("CI_CIID");
		sqImpl.addSelectColumn(cc);
		cc = new Column("SoftwareList","SOFTWARENAME");
		cc.setColumnAlias("CINAME");
		sqImpl.addSelectColumn(cc);
		//SELECT CMDB Column Details to SelectQueryImpl (Model)  
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","LOCATION"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","FILEVERSION"));		
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","FILECREATEDTIME"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","LICENSEID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWARE"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","LOCATION"));		
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","FILESIZE"));	
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","FILEVERSION"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","ADDEDBY"));	
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo","CIID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","SWMANUFACTURERID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","FILEVERSION"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","PRODUCTNAME"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","COMPANYNAME"));

		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARETYPEID"));	
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARECATEGORYID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList","CITYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareInstallation","*"));
		sqImpl.addSelectColumn(Column.getColumn("CIRelationships","*"));

		List list = new ArrayList(1);
		list.add(Column.getColumn("SoftwareList","SOFTWAREID"));
		// Grouping on SOFTWAREID keeps a program installed on several CIs to a single row.
		GroupByClause gbc = new GroupByClause(list);
		sqImpl.setGroupByClause(gbc);
		
		//Criteria
		Criteria c = new Criteria(Column.getColumn("CIRelationships","CIID"),null,0);
		// The software-id test is added only when ciID is given. Without it the
		// CIRelationships.CIID test stands alone.
		if(ciID != null){
			c = c.or(new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),connectedSWs.toArray(),9));
		}

		cr = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPE"),"Managed",0);
		cr = cr.and(new Criteria(Column.getColumn("SoftwareList","CITYPEID"),childCITypeVec.toArray(),8));
		DataObject suiteDetails = CommonAssetUtil.getInstance().getSuiteDetails();

		// Suite software ids are added to the criteria only when suite data exists; otherwise no
		// suite condition applies.
		if(suiteDetails.containsTable("SuiteSoftwares"))
		{
			Row tempRow = null;
			List<Long> suiteSoftwares = new ArrayList<Long>(suiteDetails.size("SuiteSoftwares"));
			Iterator it = suiteDetails.getRows("SuiteSoftwares");
			while(it.hasNext())
			{
				tempRow = (Row)it.next();
				suiteSoftwares.add((Long)tempRow.get("SUITESOFTWAREID"));
			}

			cr = cr.and(Column.getColumn("SoftwareList", "SOFTWAREID"), suiteSoftwares.toArray(), 9);
		}
		// Composed as (relationship test or software-id test) and (type, CI type and suite tests).
		c=c.and(cr);
		sqImpl.setCriteria(c);	
		// The query is passed through RelationalAPI before it is returned, and callers get that
		// result rather than sqImpl.
		SelectQuery qry =(SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
	
		return qry;
	}

	/**
	 * Joins Relationship through RelationshipAttributes and Attributes to SourceFields for one
	 * relationship, limited to the range 1, 25. It returns an empty table when nothing matches.
	 */
	public Hashtable getRelColumnDetailsForSW(Long relationshipId) throws Exception{
		
		Table tb = new Table ("Relationship");
		SelectQueryImpl sqImpl=new SelectQueryImpl(tb);
		Range range =new Range(1,25);
		sqImpl.setRange(range);
		
		String[]  baseTableColumns12 = new String[]{"RELATIONSHIPID"};
		String[] referencedTableColumns12 =new String[]{"RELATIONSHIPID"};
		Join join_12 = new Join ("Relationship","RelationshipAttributes",baseTableColumns12,referencedTableColumns12,1);
		sqImpl.addJoin(join_12);
			
		Criteria c = new Criteria(Column.getColumn("Relationship","RELATIONSHIPID"),relationshipId,0);
    	sqImpl.setCriteria(c);

		String[]  base2 = new String[]{"ATTRIBUTEID"};
		Join j = new Join("RelationshipAttributes","Attributes",base2,base2,1);
		sqImpl.addJoin(j);
			
		String [] base3 = new String[]{"SOURCEFIELDID"};
		j = new Join("Attributes","SourceFields",base3,base3,1);
		sqImpl.addJoin(j);
		Column col = Column.getColumn("Relationship","*");
		sqImpl.addSelectColumn(col);	 
		col = Column.getColumn("RelationshipAttributes","*");
		sqImpl.addSelectColumn(col);
		col = Column.getColumn("Attributes","*");
		sqImpl.addSelectColumn(col);
		col = Column.getColumn("SourceFields","*");
		sqImpl.addSelectColumn(col);
		DataObject dObject=DataAccessUtil.getInstance().get(sqImpl);
		logger.log(Level.FINE,"qryyyyyyyyyyyyyySWAttr "+RelationalAPI.getInstance().getSelectSQL(sqImpl));

		String join_column =null;
		String table =null;
		String columnName = null;
		Hashtable columnHash = new Hashtable();
		/*Get the Join Table,Column Name from the Relationship,RelationshipAttributes*/
					
		if(!dObject.isEmpty()){
			Row r1 = dObject.getFirstRow("Relationship");
			table = (String)r1.get("RELATTRIBUTETABLENAME");
			join_column = (String)r1.get("RELATTRIBUTECOLUMNNAME");
			if(dObject.containsTable("Attributes")){
				r1 = dObject.getFirstRow("Attributes");
				columnName = (String)r1.get("COLUMNNAME");
				// When the first attribute has no column of its own, the table is replaced by that
				// of the first SourceFields row, and later direct attributes are keyed under that
				// table.
				if(columnName == null){
					Row r2 = dObject.getFirstRow("SourceFields");
					columnName = (String)r2.get("COLUMNNAME");
					table = (String)r2.get("TABLENAME");
				}
				Iterator itr = dObject.getRows("Attributes");
				Row attrRow = null, srcField = null;
				while(itr.hasNext()){
					attrRow = (Row)itr.next();
					if(attrRow.get("COLUMNNAME")!=null){
						// Every attribute with its own COLUMNNAME is stored under the same key,
						// the current table, so only the last one read survives. Source-field
						// entries are keyed the other way round, column name to table name.
						columnHash.put(table,(String)attrRow.get("COLUMNNAME"));
					}else{
						srcField = dObject.getRow("SourceFields", new Criteria(Column.getColumn("SourceFields","SOURCEFIELDID"),attrRow.get("SOURCEFIELDID"),0));
						if(srcField != null){
							columnHash.put((String)srcField.get("COLUMNNAME"),(String)srcField.get("TABLENAME"));
						}
					}
				}
			}
		}
		logger.log(Level.FINE,"tableName ++"+table);
		logger.log(Level.FINE,"ColumnName ++"+columnName);
		logger.log(Level.FINE,"join_columnName ++"+join_column);
		return columnHash;
	}

	/**
	 * Returns one more than the ATTRIBUTE_INDEX of the last row read with a non-null index, or 1
	 * when there is none. It is the last value read, not the largest: indexes read as 3 then 5
	 * give 6, read as 5 then 3 give 4.
	 */
	public static Integer getIndexCount(Long ciTypeID) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("CITypeAttribute"));
		sq.addSelectColumn(Column.getColumn("CITypeAttribute", "CITYPEID"));
		sq.addSelectColumn(Column.getColumn("CITypeAttribute", "ATTRIBUTEID"));
		sq.addSelectColumn(Column.getColumn("CITypeAttribute", "ATTRIBUTE_INDEX"));
		sq.setCriteria(new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"),ciTypeID,0));
		DataObject ciTypeAttDO = DataAccessUtil.getInstance().get(sq);

		Iterator it = null;
		Row row = null;
		Integer index = new Integer(0);
		if(ciTypeAttDO != null){
			it = ciTypeAttDO.getRows("CITypeAttribute");
			while(it.hasNext()){
				row = (Row)it.next();	
				if((Integer)row.get("ATTRIBUTE_INDEX") != null){
					index = (Integer)row.get("ATTRIBUTE_INDEX");
				}
			}
		}
		if(index!=null){
			index = index.intValue()+1;
		}
		logger.log(Level.FINE,"index===="+index);
		return index;
	}

	private void setAttributeFormData(CIAttributesForm form, HttpServletRequest request, Long ciTypeID){
		String attName=request.getParameter("attName");
		String attDescription=request.getParameter("attDescription");
		Long sourceField = null;
		// The literal string "null" is treated like an absent parameter. Any other non-numeric
		// value throws NumberFormatException.
		if(request.getParameter("sourceField")!=null && !"null".equals(request.getParameter("sourceField")))
		{
			sourceField = new Long (request.getParameter("sourceField"));
			form.setSourceFieldID(sourceField.toString());
		}
		String dataType=request.getParameter("dataType");
		String fieldType=request.getParameter("fieldType");
		String[] pickListValues=request.getParameterValues("fromList");
		// ciTypeID must not be null here.
		form.setCITypeID(ciTypeID.toString());
		form.setAttributeName(attName);
		form.setAttributeDesc(attDescription);
		form.setDataType(dataType);
		form.setFieldtype(fieldType);
		form.setFromList(pickListValues);
	}
}
