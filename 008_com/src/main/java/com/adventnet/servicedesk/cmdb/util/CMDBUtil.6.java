package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil {
	private static Logger logger;
	
	
	/**
	 * Rewrites one Relationship row from the request. With reverse set to "reverse", the CI type
	 * ids are swapped and the type is mapped through getRelationTypeHierarchy, so the same form
	 * data can update both directions.
	 */
	public static void updateRelationShip(Long relationshipId,HttpServletRequest request, String reverse, Boolean modifyCIType) throws Exception
		{
		 SelectQuery sq = new SelectQueryImpl(new Table("Relationship"));
			 sq.addSelectColumn(new Column("Relationship", "*"));
			 Criteria cr = new Criteria(Column.getColumn("Relationship", "RELATIONSHIPID"), relationshipId, 0);
			 sq.setCriteria(cr);						
			 DataObject daob = DataAccessUtil.getInstance().get(sq);
			 Row relationShipRow = daob.getRow("Relationship");
			 String ciTypeID1=request.getParameter("ciTypeID");
			 String ciTypeID2=request.getParameter("childCIType");
			 String tableName = (String)relationShipRow.get("RELATTRIBUTETABLENAME");
		     // A null modifyCIType is treated as false.
		     if(modifyCIType != null && modifyCIType){
			   if("reverse".equals(reverse)){
			 		relationShipRow.set("CITYPEID2", new Long(ciTypeID1));
			 		relationShipRow.set("CITYPEID1", new Long(ciTypeID2));
			   }
			   else{
				   	relationShipRow.set("CITYPEID1", new Long(ciTypeID1));
			 		relationShipRow.set("CITYPEID2", new Long(ciTypeID2));
			 	
				}
		     }
			String relationshipType=request.getParameter("relationshipType");
			// The literal text "null", in any case, clears the relationship type.
			if(!"null".equalsIgnoreCase(relationshipType)){
				if("reverse".equals(reverse))
					relationShipRow.set("RELATIONSHIPTYPEID", getRelationTypeHierarchy(new Long(relationshipType)));
					else
				relationShipRow.set("RELATIONSHIPTYPEID", Long.valueOf(relationshipType));
				}
			else{
				relationShipRow.set("RELATIONSHIPTYPEID",null);
			}
				
			 // the cardinality is always stored as Many-to-Many
			 request.getParameter("cardinality");
			 relationShipRow.set("CARDINALITY", "Many-to-Many");
					 	         
			daob.updateRow(relationShipRow);
			ResourcesUtil.getInstance().update(daob);
			}
	
	/**
	 * Runs one user transaction that either updates an existing relationship pair or creates a new
	 * one, then optionally adds or updates one attribute. Returns the parent relationship id.
	 */
	public static Long handleRelationShip(HttpServletRequest request)throws Exception
			{
		    Long relationshipIdPar=null;
			Long relationshipIdCh=null;
			String ciTypeID1=null;
			String ciTypeID2=null;
			String relationshipType=null;
			boolean addColumn=false;
			String tabName = null;
			String attName = null;
			String attDataType = null;
			// Overwritten by the data type below: 4000 for multiline, 250 for other text, and 19
			// for BIGINT. 19 is the digit count of Long.MAX_VALUE, 9223372036854775807.
			int maxSize = 250;
			Long relationshipId = null;
			Long attID = null;
				try
				{
					ResourcesUtil.getInstance().getUserTransaction().begin();
					if(request.getParameter("relationshipId")!=null && !"null".equalsIgnoreCase(request.getParameter("relationshipId"))){
						relationshipIdPar= new Long(request.getParameter("relationshipId"));
					}
					if(relationshipIdPar!=null){
						Row relRow = DBUtilities.getInstance().getTheFirstRow("Relationship" ,new Criteria(Column.getColumn("Relationship","RELATIONSHIPID"), relationshipIdPar, 0));
						String tableName = (String)relRow.get("RELATTRIBUTETABLENAME");
						String ciType1 = getInstance().getCITypeName((Long)relRow.get("CITYPEID1"));
						String ciType2 = getInstance().getCITypeName((Long)relRow.get("CITYPEID2"));
						String relationshipTypeName = getInstance().getRelationshipType((Long)relRow.get("RELATIONSHIPTYPEID"));
						DataObject tableDaob = DBUtilities.getInstance().getRows(tableName, null);
						Boolean modifyCIType = Boolean.FALSE;
						// CI types are rewritten only while the relationship's attribute table has
						// no rows. Once it holds data, only the relationship type and cardinality
						// change.
						if(tableDaob.isEmpty()){
							modifyCIType = java.lang.Boolean.TRUE;
						}
						// Both directions are updated. The child, found through
						// RelationshipHierarchy, gets swapped CI types and the mapped type.
						updateRelationShip(relationshipIdPar,request,null,modifyCIType);
						relationshipIdCh=getRelationHierarchy(relationshipIdPar);
						logger.log(Level.FINE,"=====relationshipIdCh="+relationshipIdCh);
						updateRelationShip(relationshipIdCh,request,"reverse",modifyCIType);
					
						// These names were read before the update, so the log shows the previous
						// CI types and type.
						ServiceDeskUtil.getInstance().populateSystemLog("CMDB","CITYPE","Updated the relationship "+ciType1+" "+relationshipTypeName+" "+ciType2,"",2,2);
					
					}
					else{//adding new relationship
						DataObject daob = ResourcesUtil.getInstance().constructDataObject();
						Row relationShipRow = new Row("Relationship");
						 ciTypeID1=request.getParameter("ciTypeID");
						 ciTypeID2=request.getParameter("childCIType");
						relationShipRow.set("CITYPEID1", new Long(ciTypeID1));
						if(!"null".equalsIgnoreCase(ciTypeID2))
						relationShipRow.set("CITYPEID2", new Long(ciTypeID2));
						relationshipType=request.getParameter("relationshipType");
						if(!"null".equalsIgnoreCase(relationshipType))
						relationShipRow.set("RELATIONSHIPTYPEID", Long.valueOf(relationshipType));
						relationShipRow.set("CARDINALITY", "Many-to-Many");
						relationShipRow.set("RELATTRIBUTECOLUMNNAME", "RELDID1");
						daob.addRow(relationShipRow);
						// This fills in the generated RELATIONSHIPID before the insert so the
						// names can embed it. For example, id 42 gives Rel_42 and RelView_42.
						daob = DataAccessUtil.getInstance().fillGeneratedValues(daob);
						relationShipRow = daob.getFirstRow("Relationship");
						relationShipRow.set("RELATTRIBUTETABLENAME", "Rel_"+relationShipRow.get("RELATIONSHIPID"));
						relationShipRow.set("VIEWNAME", "RelView_"+relationShipRow.get("RELATIONSHIPID"));
						daob.updateRow(relationShipRow);
						ResourcesUtil.getInstance().add(daob);
						relationshipIdPar =(Long)relationShipRow.get("RELATIONSHIPID");
						logger.log(Level.FINE,"=====relationshipIdPar="+relationshipIdPar);
					
					//reverse relationship 
				
						daob = ResourcesUtil.getInstance().constructDataObject();
						 relationShipRow = new Row("Relationship");
						relationShipRow.set("CITYPEID1", new Long(ciTypeID2));	
						relationShipRow.set("CITYPEID2", new Long(ciTypeID1));
						relationShipRow.set("CARDINALITY", "Many-to-Many");
						relationShipRow.set("RELATIONSHIPTYPEID", getRelationTypeHierarchy(new Long(relationshipType)));
						// The reverse row shares the parent's table Rel_<parent id> but uses
						// column RELDID2. Its view name is the parent id plus one, so parent 42
						// gives RelView_43.
						relationShipRow.set("RELATTRIBUTECOLUMNNAME", "RELDID2");
						relationShipRow.set("RELATTRIBUTETABLENAME", "Rel_"+relationshipIdPar);
						relationShipRow.set("VIEWNAME", "RelView_"+(relationshipIdPar+1));
						daob.addRow(relationShipRow);
						ResourcesUtil.getInstance().add(daob);
						relationshipIdCh =(Long)relationShipRow.get("RELATIONSHIPID");
						logger.log(Level.FINE,"=====relationshipIdCh="+relationshipIdCh);

					//add to hierarchy table
						daob = ResourcesUtil.getInstance().constructDataObject();
						// This links parent to child; getRelationHierarchy in the update branch
						// looks up the child from this row.
						Row relationShipHierarchyRow = new Row("RelationshipHierarchy");					
						relationShipHierarchyRow.set("PARENTRID", relationshipIdPar);
						relationShipHierarchyRow.set("CHILDRID", relationshipIdCh);					
						daob.addRow(relationShipHierarchyRow);
						ResourcesUtil.getInstance().add(daob);
					//create table and view config
						createTableForCI("Rel_"+relationshipIdPar, null, true);
						ciTypeID2=getInstance().getCIType(new Long(ciTypeID2));
						addRelViewConfig(relationshipIdPar, ciTypeID2);
						ciTypeID1=getInstance().getCIType(new Long(ciTypeID1));
						addRelViewConfig(relationshipIdCh,ciTypeID1);
						String relationshipTypeName = getInstance().getRelationshipType(relationshipIdPar);
						ServiceDeskUtil.getInstance().populateSystemLog("CMDB","CITYPE","Added the relationship "+ciTypeID1+" "+relationshipTypeName+" "+ciTypeID2,"",2,1);
					
					}
					// These are re-read from the request because the creation branch overwrote
					// both variables with getCIType results, and the Long parsing below needs the
					// raw ids.
					ciTypeID1=request.getParameter("ciTypeID");
					ciTypeID2=request.getParameter("childCIType");
					//add to attribute table
					String attributeName = request.getParameter("attributeName");
					String attDescription=request.getParameter("attDescription");
					String dataType=request.getParameter("dataType");
					String attId = request.getParameter("attributeId");
					Long attributeID= null;
					String oper = request.getParameter("oper");
					logger.log(Level.FINE,"====operation="+oper);
					DataObject attDO = ResourcesUtil.getInstance().constructDataObject();
					Row attributeRow = null;
					// A new attribute is added only when oper is not "updateAtt" and the name is
					// not null, empty or the text "null".
					if(!"updateAtt".equals(oper) && (attributeName!=null && !"null".equalsIgnoreCase(attributeName) && !"".equalsIgnoreCase(attributeName))){
					Row relAttributeRow = null;
					attributeRow = new Row("Attributes");
					attributeRow.set("ATTRIBUTE", attributeName);
					attributeRow.set("DESCRIPTION", attDescription);
					// singleline, multiline and pick-list map to String, datetime to DateTime, and
					// numeric to Long. Any other value leaves DATATYPEID unset.
					if("singleline".equals(dataType)){
			 			attributeRow.set("DATATYPEID", getInstance().getDataTypeId("String"));
			 			attributeRow.set("TYPEOFFIELD", "single-line");
					}
					else if("multiline".equals(dataType)){
						attributeRow.set("DATATYPEID", getInstance().getDataTypeId("String"));
						attributeRow.set("TYPEOFFIELD", "multi-line");
					}
					else if("pick-list".equals(dataType)){
						attributeRow.set("DATATYPEID", getInstance().getDataTypeId("String"));
						attributeRow.set("TYPEOFFIELD", "pick-list");
					}
					else if("datetime".equals(dataType)){
						attributeRow.set("DATATYPEID", getInstance().getDataTypeId("DateTime"));
						attributeRow.set("TYPEOFFIELD", "single-line");
					}
					else if("numeric".equals(dataType)){
						attributeRow.set("DATATYPEID", getInstance().getDataTypeId("Long"));
						attributeRow.set("TYPEOFFIELD", "single-line");
					}
					attDO.addRow(attributeRow);
					attDO = DataAccessUtil.getInstance().fillGeneratedValues(attDO);
					attributeRow = attDO.getFirstRow("Attributes");
					// The physical column is named after the generated id; for example, id 7 gives
					// ATTRIBUTE_7.
					attributeRow.set("COLUMNNAME", "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID"));
					attDO.updateRow(attributeRow);
					// The default is Rel_<parent id>, replaced by the stored RELATTRIBUTETABLENAME
					// when one exists.
					tabName = "Rel_"+relationshipIdPar;
					if(DBUtilities.getInstance().getResultObject("Relationship" ,new Criteria(new Column("Relationship","RELATIONSHIPID"), relationshipIdPar, 0), "RELATTRIBUTETABLENAME")!=null)
					{
						tabName = (String)DBUtilities.getInstance().getResultObject("Relationship" ,new Criteria(new Column("Relationship","RELATIONSHIPID"), relationshipIdPar, 0), "RELATTRIBUTETABLENAME");
					}
					logger.log(Level.FINE,"tabName==="+"rel=="+tabName);
					boolean isSwRelCK = false;
					Long ciTypeId = null;
					Long wsID = getInstance().getCITypeId(getInstance().getEditedCIType("Workstation"));
					Long serverID = getInstance().getCITypeId(getInstance().getEditedCIType("Server"));
					Vector swCITypeIDs = CMDBUtil.getChildCITypeIds(getInstance().getCITypeId(getInstance().getEditedCIType("Software")),null);
					Vector wsIDsVec = CMDBUtil.getChildCITypeIds(wsID,null);
					Vector serverIDsVec = CMDBUtil.getChildCITypeIds(serverID,null);
				
					relationshipType=request.getParameter("relationshipType");
					// This is the software case: a Software CI type (or a child type) "Runs On" a
					// Workstation or Server type (or a child type), or the mirror case with
					// "Runs". The attribute then goes on the software CI type's own table instead
					// of the relationship table.
					if(swCITypeIDs.contains(new Long(ciTypeID1)) && (Long.valueOf(relationshipType).equals(getInstance().getInternalRelTypeId("Runs On"))) && (wsIDsVec.contains(new Long(ciTypeID2))||serverIDsVec.contains(new Long(ciTypeID2)))){
						isSwRelCK = true;
						ciTypeId = new Long(ciTypeID1);
						tabName = getCITypeTableName(new Long(ciTypeID1));
					}
					else if(swCITypeIDs.contains(new Long(ciTypeID2)) && (Long.valueOf(relationshipType).equals(getInstance().getInternalRelTypeId("Runs"))) && (wsIDsVec.contains(new Long(ciTypeID1))||serverIDsVec.contains(new Long(ciTypeID1)))){
						isSwRelCK = true;
						ciTypeId = new Long(ciTypeID2);
						tabName = getCITypeTableName(new Long(ciTypeID2));
					}
					String parViewName = (String)DBUtilities.getInstance().getResultObject("Relationship" ,new Criteria(Column.getColumn("Relationship","RELATIONSHIPID"), relationshipIdPar, 0), "VIEWNAME");
					String chViewName = (String)DBUtilities.getInstance().getResultObject("Relationship" ,new Criteria(Column.getColumn("Relationship","RELATIONSHIPID"), relationshipIdCh, 0), "VIEWNAME");
					attributeID = (Long)attributeRow.get("ATTRIBUTEID");
					parViewName = MDHSettings.getInstance().getPortalViewName(parViewName);
					chViewName = MDHSettings.getInstance().getPortalViewName(chViewName);
					 // The third flag is true only for text types and the fourth only for
					 // date-time, matching isSortable and isDateTime below.
					 if (("String".equals(dataType))||("singleline".equals(dataType))||("multiline".equals(dataType))||("pick-list".equals(dataType)))
			 		{
						if("multiline".equals(dataType)){
				 		addColumn = true;
					 	attName = "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID");
					 	attDataType = "CHAR";
					 	maxSize = 4000;
						}
						else{
							addColumn = true;
							attName = "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID");
							attDataType = "CHAR";
							maxSize = 250;
						}
					 	CMDBUtil.addColumnToViewConfig(parViewName, "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID"), attributeName, true, false, false);
			 			CMDBUtil.addColumnToViewConfig(chViewName, "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID"), attributeName, true, false, false);	
			 		}
					
					else if (("Long".equals(dataType))||("numeric".equals(dataType)))
			 		{
						addColumn = true;
						attName = "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID");
						attDataType = "BIGINT";
						maxSize = 19;
						CMDBUtil.addColumnToViewConfig(parViewName, "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID"), attributeName, false, false, false);
			 			CMDBUtil.addColumnToViewConfig(chViewName, "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID"), attributeName, false, false, false);
			 		}
					else if(("DateTime".equals(dataType))||("datetime".equals(dataType)))
			 		{addColumn = true;
					 	attName ="ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID");
						// Date-time values are stored as a BIGINT column, the same as numeric
						// ones.
						attDataType = "BIGINT";
						maxSize = 19;
			 			CMDBUtil.addColumnToViewConfig(parViewName, "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID"), attributeName, false, true, false);
			 			CMDBUtil.addColumnToViewConfig(chViewName, "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID"), attributeName, false, true, false);
			 		
			 			
			 		}
					if("pick-list".equals(dataType))
					{
						String[] pickListValues = request.getParameterValues("fromList");
						for(int i=0;i<pickListValues.length;i++){
							Row pickListRow = new Row("PicklistValues");
							pickListRow.set("ATTRIBUTEID", attributeRow.get("ATTRIBUTEID"));
							pickListRow.set("VALUE", pickListValues[i]);
							attDO.addRow(pickListRow);
						}
					}
					
					if(isSwRelCK){
						Row ciTypeAttRow = new Row("CITypeAttribute");
						ciTypeAttRow.set("CITYPEID", ciTypeId);
						ciTypeAttRow.set("ATTRIBUTEID", (Long)attributeRow.get("ATTRIBUTEID"));
						ciTypeAttRow.set("ATTRIBUTE_INDEX", CMDBUtil.getIndexCount(ciTypeId));
						attDO.addRow(ciTypeAttRow);
						boolean isSortable = false;
						boolean isDateTime = false;
						String ciTypeViewName = getCITypeViewName(ciTypeId);
						 if (("String".equals(dataType))||("singleline".equals(dataType))||("multiline".equals(dataType))||("pick-list".equals(dataType)))
						 	{
								addColumnToViewConfig(ciTypeViewName, "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID"), attributeName, true, false, false);
					 			isSortable = true;
						 	}
						
						else if (("Long".equals(dataType))||("numeric".equals(dataType)))
						 		{
									addColumnToViewConfig(ciTypeViewName, "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID"), attributeName, false, false, false);
						 			
						 		}
						else if(("DateTime".equals(dataType))||("datetime".equals(dataType)))
						 		{
						 			addColumnToViewConfig(ciTypeViewName, "ATTRIBUTE_"+attributeRow.get("ATTRIBUTEID"), attributeName, false, true, false);
						 			isDateTime = true;
						 		}					
						
						// Every Software CI type gets the installation attribute, not only
						// ciTypeId.
						for(int i=0; i < swCITypeIDs.size(); i++){
							attDO = updateSWInstallationAtt(attDO, (Long)swCITypeIDs.get(i), attributeID, attributeName, isSortable, isDateTime);
						}
						
					}
					else{
										
					//add to RelationshipAttributes table
					relAttributeRow = new Row("RelationshipAttributes");
					relAttributeRow.set("RELATIONSHIPID", relationshipIdPar);
					relAttributeRow.set("RELATIONSHIPID2", relationshipIdCh);
					relAttributeRow.set("ATTRIBUTEID", attributeRow.get("ATTRIBUTEID"));
					attDO.addRow(relAttributeRow);
				}
					logger.log(Level.FINE,"a1ttDO====="+attDO);
					ResourcesUtil.getInstance().add(attDO);
					// These ids are kept for the revert after commit. relationshipId stays null in
					// the software case, which adds no RelationshipAttributes row.
					if(attDO.containsTable("Attributes")){
						attID = (Long)attDO.getFirstValue("Attributes", "ATTRIBUTEID");
					}
					if(attDO.containsTable("RelationshipAttributes")){
						relationshipId = (Long)attDO.getFirstValue("RelationshipAttributes", "RELATIONSHIPID");
					}
					ServiceDeskUtil.getInstance().populateSystemLog("CMDB","CITYPE","Added the relationship attribute "+attributeName,"",2,1);
			
			}
				
				else if ("updateAtt".equals(oper)){
					String parViewName = (String)DBUtilities.getInstance().getResultObject("Relationship" ,new Criteria(Column.getColumn("Relationship","RELATIONSHIPID"), relationshipIdPar, 0), "VIEWNAME");
					String chViewName = (String)DBUtilities.getInstance().getResultObject("Relationship" ,new Criteria(Column.getColumn("Relationship","RELATIONSHIPID"), relationshipIdCh, 0), "VIEWNAME");

					// Only the name and description change. The column, its type and its size stay
					// as created.
					if(attId!=null && (attributeName!=null && !"null".equalsIgnoreCase(attributeName))){
						UpdateQuery uquery = new UpdateQueryImpl("Attributes");
						Criteria cr = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), attId, 0);
						uquery.setCriteria(cr);
						uquery.setUpdateColumn("ATTRIBUTE", attributeName);
						uquery.setUpdateColumn("DESCRIPTION", attDescription);
						ResourcesUtil.getInstance().update(uquery);
						CMDBUtil.getInstance().updateMickeyColumnName(parViewName, "ATTRIBUTE_"+attId, attributeName);
						CMDBUtil.getInstance().updateMickeyColumnName(chViewName, "ATTRIBUTE_"+attId, attributeName);

					}
					if(attId!=null && "pick-list".equals(dataType))
					{
						String[] pickListValues = request.getParameterValues("fromList");
						// Pick-list values are replaced: all existing rows for the attribute are
						// deleted, then the submitted list is added.
						Criteria cr = new Criteria(Column.getColumn("PicklistValues", "ATTRIBUTEID"), attId, 0);
					
						ResourcesUtil.getInstance().delete(cr);
						for(int i=0;i<pickListValues.length;i++){
							Row pickListRow = new Row("PicklistValues");
							pickListRow.set("ATTRIBUTEID", attId);
							pickListRow.set("VALUE", pickListValues[i]);
							attDO.addRow(pickListRow);
						}
					}
					
					ResourcesUtil.getInstance().add(attDO);
					ServiceDeskUtil.getInstance().populateSystemLog("CMDB","CITYPE","updated the relationship attribute "+attributeName,"",2,2);
				}
					ResourcesUtil.getInstance().getUserTransaction().commit();
				}
				catch (Exception e )
				{
					// The rollback runs before the rethrow, so nothing from this transaction
					// persists when the column step is never reached.
					AssetUtil.rollback();
					e.printStackTrace();
					throw e;
				}
				// The column is added to the physical table only after the transaction has
				// committed, so a failure here cannot be rolled back. Instead,
				// revertAddedAttributes removes the attribute configuration committed above, and
				// the exception is rethrown.
				if(addColumn)
				{
					try
					{
						CMDBUtil.addColumn(tabName, attName, attDataType, maxSize);
					}
					catch( Exception e )
					{
						e.printStackTrace();
						logger.log(Level.INFO, "Adding column in tabel "+tabName+" for column "+attName+" failed.Hence trying to delete the attribute configuration");
						CMDBUtil.revertAddedAttributes(relationshipId, attID, false, false);
						throw e;
					}
				}

			return relationshipIdPar;

	}
}
