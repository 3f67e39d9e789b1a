package com.adventnet.servicedesk.cmdb.action;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.cmdb.form.ImportCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.action.Action;
import org.json.JSONObject;

public class ImportCIAction extends Action
{
	private Logger logger = Logger.getLogger(ImportCIAction.class.getName());
   /**
    * Resolves the product type by name, creating it (and its CI type) when it does not exist,
    * and stores the matching CI type id in the form.
    */
   private Long getProductTypeId(String productType, HttpServletRequest req,ImportCIForm cif)throws Exception{
       Long productTypeId=null;
       try{
           Criteria cri=new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), productType, 2,false);
           cri = cri.and(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), Boolean.valueOf(true), 0));
           DataObject tmpObj = DataAccessUtil.getInstance().get("ComponentType", cri);
    	   if(tmpObj.containsTable("ComponentType")) {
    		   productTypeId = (Long)tmpObj.getFirstRow("ComponentType").get("COMPONENTTYPEID");
    	   }
           
           if (productTypeId == null) {
               DataObject dObject1 = ResourcesUtil.getInstance().constructDataObject();
               Row tempRow = new Row("ComponentType");
               tempRow.set("COMPONENTTYPENAME", productType);
               String resourceType =req.getParameter("resourceType");
               String resourceCategory =req.getParameter("category");
               // The request parameters are parsed with new Long, so a non-numeric value throws
               // and aborts the import of this type.
               if(resourceType!=null) {
            	 tempRow.set("RESOURCETYPEID", new Long(resourceType));  
               }
               if(resourceCategory!=null) {
            	 tempRow.set("RESOURCECATEGORYID", new Long(resourceCategory));  
               }
               dObject1.addRow(tempRow);
               // The row must be added before COMPONENTTYPEID is read back, since the id is taken
               // from the stored data object.
               dObject1 = ResourcesUtil.getInstance().add(dObject1);
               Long ciTypeId = CMDBUtil.getInstance().createCITypeFormProductType(dObject1);
               cif.setCiTypeId(ciTypeId.toString());
               tempRow = dObject1.getFirstRow("ComponentType");
               productTypeId = (Long)tempRow.get("COMPONENTTYPEID");
           }
           else{
               // An existing product type is expected to have a CIType row whose MAPTO is its id.
               // That row's TYPEID becomes the form's CI type.
               Row ciTypeRow = DBUtilities.getInstance().getTheFirstRow("CIType",new Criteria(Column.getColumn("CIType", "MAPTO"), productTypeId, 0));
               cif.setCiTypeId(ciTypeRow.get("TYPEID").toString());
           }
           return productTypeId;
       }catch(Exception e){
           // The exception is rethrown after printing, so the caller still sees the failure.
           e.printStackTrace();
           throw e;
       }
   }

   	private Long getComponentID(String productName, Long productTypeId) throws Exception {
		Long compID = null;
		Column coln = Column.getColumn("ComponentDefinition", "COMPONENTNAME");
		Criteria cr = new Criteria ( coln, productName , 0, false );
		cr = cr.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), productTypeId, 0));
		compID = (Long) DBUtilities.getInstance().getResultObject("ComponentDefinition", cr, "COMPONENTID");
		return compID;
	}

   protected Long getAssetIdToUpdate(String strData,String siteId) throws Exception { 
  	 return (Long) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), strData, 2, false), "RESOURCEID"); 
   }

	/**
	 * Imports the CI rows of the given CSV file (the first line is the header) and writes
	 * the failed rows to per-user CSV files. The CSV file is deleted afterwards.
	 */
	protected void importDataFromCSV(String csvfile, HttpServletRequest req, ImportCIForm sForm) throws Exception {
		CSVReader reader = null;
		BufferedWriter failedRecords = null;
		BufferedWriter failedRecordsWithError = null;
		String reqIsWorkstation = req.getParameter("isWorkstation");
		String isAsset = req.getParameter("isAsset");
		
		Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
		try 
		{
			// The file names carry only the logged-in user id, so each import by the same user
			// replaces that user's previous failed lists.
			failedRecords = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File("failedCI(s)list_" + loggedUserID + ".csv")), "UTF8"));
			failedRecordsWithError = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File("failedCI(s)listwitherrors_" + loggedUserID + ".csv")), "UTF8"));
			
			reader = new CSVReader(new InputStreamReader(new FileInputStream(csvfile)), ',', '"', true, false);
			String row = null;
			if (row != null) {
				failedRecords.write(row+"\n");
				row = null;
			}
			int totalRecord = 0;
	        int failedRecord = 0;
			// The loop ends only when the reader throws EOFException. Any other exception marks
			// the current line as failed and reading goes on with the next line.
			while(true){
				Vector data = null;
				try{
					data = reader.getAllFieldsInLine();
					totalRecord++;
					if (sForm.getCiTypeId() != null) {
						String dateFormat = sForm.getDateFormat();
						if ( reqIsWorkstation != null && "true".equals(reqIsWorkstation) ){
							// The first line is the header. It is counted but never imported, so
							// only lines from the second onward are checked and imported.
							if(totalRecord>1){
								CSVAssetUtil.getInstance().userRoleBaseCheck(sForm, data, loggedUserID, req);
								this.addOrUpdateWSCI(sForm,data,loggedUserID,dateFormat,req, true);
							}
						}
						else if (isAsset != null && "true".equals(isAsset)) {
							if(totalRecord>1){
								CSVAssetUtil.getInstance().userRoleBaseCheck(sForm, data, loggedUserID, req);
								this.addOrUpdateWSCI(sForm,data,loggedUserID,dateFormat,req, false);
				           }
						}
						else {
							if(totalRecord>1){
				        	   CSVAssetUtil.getInstance().userRoleBaseCheck(sForm, data, loggedUserID, req);
				               this.otherCIImportHandle(sForm, data, loggedUserID, dateFormat, req);
				        }
			              }
			            }
					}catch(EOFException eof){
						break;
					}catch(Exception ex){
						failedRecord++;
						ex.printStackTrace();
						// The failed line is written to both files only when getStringData returns
						// non-null. failedRecord is still incremented, so the numbering in the
						// error file follows the failure count.
						row = this.getStringData(data);
						if (row != null) {
							failedRecords.write(row+"\n");
							// Each entry is the 1-based failure number and the exception message,
							// followed by the raw line.
							failedRecordsWithError.write(failedRecord+") "+ex.getMessage()+"\n"+row+"\n");
						}
						row = null;
					}
				}
			reader.close();
			failedRecords.flush();
			failedRecordsWithError.flush();
			logger.log(Level.INFO, "the record="+totalRecord);
			// the header line is not a record
			totalRecord = totalRecord-1;
			req.setAttribute("totalRecords", new Long(totalRecord));
	  	  	req.setAttribute("successRecords", new Long(totalRecord-failedRecord));
	  	  	req.setAttribute("failedRecords",  new Long(failedRecord));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (failedRecords != null) {
				failedRecords.close();
			}
			if (failedRecordsWithError != null) {
				failedRecordsWithError.close();
			}
		}
		// This runs after the try block on success and on a caught failure alike.
		File deleteFile = new File(csvfile);
    	boolean fileDeleted = deleteFile.delete();
    	logger.log(Level.INFO, "The file got deleted : {0}", ""+fileDeleted);
	}
	
	private JSONObject getUserDetailsFromLoginName(String ownerLoginName, String ownerDomainName) throws Exception
	{
		JSONObject userDetails = new JSONObject();
		// A null or empty login name returns an empty JSON object.
		if(ownerLoginName!=null && !"".equals(ownerLoginName))
		{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
					
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			sq.addSelectColumn(Column.getColumn("SDUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("UserDepartment", "*"));
			sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
			
			sq.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 1));
			sq.addJoin(new Join("AaaLogin", "UserDepartment", new String[] { "USER_ID" }, new String[] { "USERID" }, 1));
			sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, 1));
		
			Criteria ownerLoginNameCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), ownerLoginName, 2, false);
			if(ownerDomainName==null || "".equals(ownerDomainName))
			{
				// A blank domain is matched as "-".
				ownerDomainName = "-";
			}
			Criteria ownerDomainNameCriteria = new Criteria(new Column("AaaLogin", "DOMAINNAME"), ownerDomainName, 2, false);
			Criteria ownerStatusCriteria = new Criteria(new Column("SDUser", "STATUS"), "ACTIVE", 2, false);
			// Only users with ACTIVE status that also satisfy the MDH user criteria are found.
			ownerStatusCriteria = ownerStatusCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
			Criteria finalCriteria = ownerLoginNameCriteria.and(ownerDomainNameCriteria).and(ownerStatusCriteria);
			
			sq.setCriteria(finalCriteria);
			DataObject userDetailsDO = DataAccessUtil.getInstance().get(sq);
			if(userDetailsDO!=null && userDetailsDO.containsTable("AaaLogin"))
			{
				// When several logins match, only the first row is used.
				Row aaaLoginRow = userDetailsDO.getFirstRow("AaaLogin");
				Long userId = (Long)aaaLoginRow.get("USER_ID");
				Long deptSiteId = null;
				Long deptId = null;
				
				// org.json's put with a null value removes the key, so any of these keys whose
				// value is null is absent from the result.
				userDetails.put("userId", userId);
							
				if(userId!=null)
				{
					if(userDetailsDO.containsTable("UserDepartment"))
					{
						Criteria userDepartmentCriteria = new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, 0);
						Row userDepartmentRow = userDetailsDO.getRow("UserDepartment", userDepartmentCriteria);
						if(userDepartmentRow!=null)
						{
							deptId = (Long) userDepartmentRow.get("DEPTID");
							if(deptId!=null)
							{
								if(userDetailsDO.containsTable("DepartmentDefinition"))
								{
									Criteria departmentDefinitionCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0);
									Row departmentDefinitionRow = userDetailsDO.getRow("DepartmentDefinition", departmentDefinitionCriteria);
									if(departmentDefinitionRow!=null)
									{
										deptSiteId = (Long)departmentDefinitionRow.get("SITEID");
									}
								}
							}
						}
						userDetails.put("deptId", deptId);
						userDetails.put("deptSiteId", deptSiteId);
					}
				}
			}
		}
		return userDetails;
	}
	
	/**
	 * Only the first line is read, and the reader is closed, which also closes the stream.
	 */
	private Vector getHeadersFromCSV(InputStream stream) throws Exception
	{
		CSVReader reader = new CSVReader(new InputStreamReader(stream));
		Vector headers = new Vector();
		headers.addAll(reader.getAllFieldsInLine());
		reader.close();
		return headers;
	}
}
