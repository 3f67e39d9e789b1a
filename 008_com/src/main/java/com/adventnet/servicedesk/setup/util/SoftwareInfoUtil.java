/*
 * Creates, updates, deletes and reads software type and software category records. Each write
 * method builds a row or criteria, persists it through ResourcesUtil, writes an entry through
 * ServiceDeskUtil.populateSystemLog, and reports the outcome as a returned String rather than by
 * throwing. Success is a new id or "success"; failure is a message, mostly prefixed "Error : ".
 * Read methods query through DataAccessUtil and return null both when nothing matches and when the
 * query fails. The class holds no fields, so calls share no state and need no particular order.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.Vector;

public class SoftwareInfoUtil {
   
	public String addSWType(Long createdBy, String swtype, String swtypedesc, boolean isComplianceCalculation) throws Exception {
		try {
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			StringBuffer swtypeBuf = new StringBuffer();
			Row pgl = new Row("SoftwareType");  
			pgl.set("CREATEDBY", createdBy);
			pgl.set("SOFTWARETYPE", swtype);    
			pgl.set("DESCRIPTION", swtypedesc); 
			pgl.set("ENABLESOFTWARECOMPLIANCE", isComplianceCalculation);
			dObj.addRow(pgl);
			swtypeBuf.append("Software Type: \"" + swtype + "\", ");
			swtypeBuf.append("Description: \"" + swtypedesc + "\""); 
			// The log entry is written before the insert, so an insert that then fails leaves both
			// this entry and the error entry from the catch block.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"SW Type", swtypeBuf.toString(), "",
					2,
					1);
			// The object returned by add, not the one built above, is the one searched for
			// SOFTWARETYPEID.
			dObj = ResourcesUtil.getInstance().add(dObj);
			if (dObj.containsTable("SoftwareType")) {
				Iterator userRows = dObj.getRows("SoftwareType");
				if (userRows.hasNext()) {
					pgl = (Row) userRows.next();
					// The id comes back as text, so callers tell success from failure by checking
					// for the "Error : " prefix.
					return pgl.get("SOFTWARETYPEID").toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"SW Type", "Error while adding SW Type",
					e.toString(),
					1,
					1);
			// Insert failures become a returned message; only an exception raised by the logging
			// call above can still leave the method.
			return "Error : "+e.getMessage();
		}
		// Reached only when the object returned by add holds no SoftwareType row.
		return "Error : Unable to Software Type "+ swtype;
	}
   
	public String addSWCategory(Long createdBy, String swcategory, String swcategorydesc) throws Exception {
		try {
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			StringBuffer swcatBuf = new StringBuffer();
			Row pgl = new Row("SoftwareCategory");
			pgl.set("CREATEDBY", createdBy);
			pgl.set("SOFTWARECATEGORY", swcategory);    
			pgl.set("DESCRIPTION", swcategorydesc);     
			dObj.addRow(pgl); 
			swcatBuf.append("Category: \"" + swcategory + "\", ");
			swcatBuf.append("Description: \"" + swcategorydesc + "\""); 
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"SW Category", swcatBuf.toString(), "",
					2,
					1);    
			// As in addSWType, the returned object is the one read for the id, and the log entry
			// above is written before this insert runs.
			dObj = ResourcesUtil.getInstance().add(dObj);           
			if (dObj.containsTable("SoftwareCategory")) {
				Iterator userRows = dObj.getRows("SoftwareCategory");
				if (userRows.hasNext()) {
					pgl = (Row) userRows.next();
					return pgl.get("SOFTWARECATEGORYID").toString();
				}
			}       
		} catch (Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"SW Category", "Error while adding SW Category",
					e.toString(),
					1,
					1);    
			return "Error : "+e.getMessage();
		}   
		return "Error : Unable to Software Type "+ swcategory;
	}

	public Iterator getAllSWTypeDetails(String swtypeid){
		try {   
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareType"));       
			sql.addSelectColumn(Column.getColumn("SoftwareType", "*"));
			// A null id leaves the query unfiltered, so every software type is returned.
			if (swtypeid != null) {
				Criteria c = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPEID"), swtypeid, 0);
				sql.setCriteria(c);
			}
			// Types are ordered by name, while the category and type detail lookups below order by
			// id with the opposite flag.
			sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"), true));
			DataObject userDO = DataAccessUtil.getInstance().get(sql); // Queries the DB
			// Null here means no match. The catch path also yields null, so callers cannot tell an
			// empty result from a failed query.
			if (!userDO.containsTable("SoftwareType")) {
				return null;
			}
			return userDO.getRows("SoftwareType"); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String deleteSWType(String swtypeid) throws Exception{
		String message = "success";
		try {
			Criteria c = new Criteria(Column.getColumn("SoftwareType",
					"SOFTWARETYPEID"), swtypeid, 0);
			// The criteria selects rows by SOFTWARETYPEID alone.
			ResourcesUtil.getInstance().delete(c);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"SW Type", "Id: \"" + swtypeid + "\" deleted.", "",
					2,
					3);

			return message;

		} catch (Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"SW Type", "Error while deleting SW Type",
					e.toString(),
					1,
					3);

			// On failure the exception text is returned without the "Error : " prefix the add and
			// update methods use, so callers must compare against "success". The text is null when
			// the exception carries no message.
			message = e.getMessage();
		}	
		return message;
	}

	public String deleteSWCategory(String swcategoryid) throws Exception{
		String message = "success";
		try {
			Criteria c = new Criteria(Column.getColumn("SoftwareCategory",
					"SOFTWARECATEGORYID"), swcategoryid, 0);

			ResourcesUtil.getInstance().delete(c);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"SW Category", "Id: \"" + swcategoryid + "\" deleted.",
					"",
					2,
					3);
		} catch (Exception e) {
			e.printStackTrace();

			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"SW Category", "Error while deleting SW Category",
					e.toString(),
					1,
					3);
			// Same contract as deleteSWType: "success" or the bare exception message.
			message = e.getMessage();
		}

		return message;

	}	

	public String updateSWCategory(String swcategoryid, String swcategory, String swcategorydesc) throws Exception{
		StringBuffer swcatBuf = new StringBuffer();
		try {
			Criteria c = new Criteria(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"), swcategoryid, 0);
			DataObject dObj = DataAccessUtil.getInstance().get("SoftwareCategory", c); 
			// When no category has this id, nothing is changed or logged, yet the method still
			// returns "success".
			if (dObj.containsTable("SoftwareCategory")) {
				// getRow takes the first SoftwareCategory row in the object; the id criteria is
				// expected to match at most one.
				Row pgl = dObj.getRow("SoftwareCategory");
				pgl.set("SOFTWARECATEGORY", swcategory);
				pgl.set("DESCRIPTION", swcategorydesc);
				dObj.updateRow(pgl);
				ResourcesUtil.getInstance().update(dObj); 
				swcatBuf.append("Category: \""+swcategory+"\", "); 
				swcatBuf.append("Description: \""+swcategorydesc+"\"");
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",
						"SW Category", swcatBuf.toString(), "",
						2,
						2);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"SW Category", "Error while updating SW Category",
					e.toString(),
					1,
					2);
			
			return "Error : "+e.getMessage(); 
		}
		return "success"; 
	}      

	public String updateSWType(String swtypeid, String swtype, String swtypedesc,boolean isComplianceCalculation) throws Exception{
		StringBuffer swtypeBuf = new StringBuffer(); 
		try {
			Criteria c = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPEID"), swtypeid, 0);
			DataObject dObj = DataAccessUtil.getInstance().get("SoftwareType", c); 
			if (dObj.containsTable("SoftwareType")) {  
				Row pgl = dObj.getRow("SoftwareType");
				// If CREATEDBY is null, longValue throws, and the catch block turns that into an
				// "Error : " string.
				Long createdBy = (Long)pgl.get("CREATEDBY");
				String swTypeName = (String)pgl.get("SOFTWARETYPE");
				// Only user-created types (not created by -1) can be renamed
				if(createdBy.longValue() != -1) {
					pgl.set("SOFTWARETYPE", swtype);    
				}
				// The compliance flag is left untouched for the type named "Managed". Calling
				// equals on the literal also keeps a null name from throwing.
				if(!"Managed".equals(swTypeName)) {
					pgl.set("ENABLESOFTWARECOMPLIANCE", isComplianceCalculation);
				}
				// The description is always written, even when the rename or the compliance change
				// is skipped.
				pgl.set("DESCRIPTION", swtypedesc);
				dObj.updateRow(pgl);
				ResourcesUtil.getInstance().update(dObj);    
				// The log records the requested name even when the rename above was skipped for a
				// type created by -1.
				swtypeBuf.append("Software Type: \""+swtype+"\", "); 
				swtypeBuf.append("Description: \""+swtypedesc+"\"");
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",
						"SW Type", swtypeBuf.toString(), "",
						2,
						2);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"SW Type", "Error while updating SW Type",
					e.toString(),
					1,
					2);
			return "Error : "+e.getMessage();
		}
		return "success"; 
	}

	public Iterator getAllSWCategoryDetails(String swcategoryid){
		Vector<Long> MaCat = new Vector<Long>();
		try {
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareCategory"));       
			sql.addSelectColumn(Column.getColumn("SoftwareCategory", "*"));
			// A null id returns every category; otherwise only the matching one is returned.
			if (swcategoryid != null) {
				Criteria c = new Criteria(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"), swcategoryid,
						0);
				sql.setCriteria(c);
			}
			// Categories are ordered by id, using the false flag rather than the true flag given
			// to the name sort in getAllSWTypeDetails.
			sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"), false));   
			DataObject userDO = DataAccessUtil.getInstance().get(sql); // Queries the DB
			if (!userDO.containsTable("SoftwareCategory")) {
				return null;
			}
			return userDO.getRows("SoftwareCategory");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs the same query as getAllSWCategoryDetails but returns the whole DataObject, for callers
	 * that need getRow or further updates rather than an iterator.
	 */
	public DataObject getSWCategoryDetails(String swcategoryid){
		try {   
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareCategory"));       
			sql.addSelectColumn(Column.getColumn("SoftwareCategory", "*"));
			if (swcategoryid != null) {
				Criteria c = new Criteria(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"), swcategoryid, 0);
				sql.setCriteria(c);
			}
			sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"), false));   
			DataObject userDO = DataAccessUtil.getInstance().get(sql); // Queries the DB
			System.out.println("HHHHH++"+userDO.containsTable("SoftwareCategory"));
			// Null is returned both for no match and, through the catch block, for a failed query.
			if (!userDO.containsTable("SoftwareCategory")) {
				return null;
			}
			return userDO;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the DataObject form of the type lookup, ordered by id rather than by name as in
	 * getAllSWTypeDetails. A null id again means all types.
	 */
	public DataObject getSwTypeDetails(String swtypeid){
		try {   
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareType"));       
			sql.addSelectColumn(Column.getColumn("SoftwareType", "*"));
			if (swtypeid != null) {
				Criteria c = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPEID"), swtypeid, 0);
				sql.setCriteria(c);
			}
			sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"), false));   
			DataObject userDO = DataAccessUtil.getInstance().get(sql); // Queries the DB
			if (!userDO.containsTable("SoftwareType")) {
				return null;
			}
			return userDO;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
