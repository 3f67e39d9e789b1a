/*
 * Business object for software license agreements that wraps LicenseAgreementRepository calls and
 * reports each outcome in a DataTransferObject. Each public method starts with a SUCCESS status
 * and the message success, then overwrites both from any exception it catches, so failures reach
 * the caller as status codes and messages. updateLicenseAgreementForm works the other way from the
 * writing methods: it reads one agreement, with its additional fields and escalation users, into a
 * LicenseAgreementForm.
 */
package com.adventnet.servicedesk.software.core;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.form.LicenseAgreementForm;
import com.adventnet.servicedesk.software.repository.LicenseAgreementRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;

import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseAgreementFactory implements BusinessObject {
	/**
	 * One repository per factory instance, created in the constructor and used by every method.
	 */
	private LicenseAgreementRepository repository = null;
	private static Logger logger =  Logger.getLogger(LicenseAgreementFactory.class.getName());
	public LicenseAgreementFactory() {
		repository = new LicenseAgreementRepository();		
	}
	/**
	 * The form must already hold the agreement id. The repository's data object is put in the
	 * result, and the form is attached only at the end of the try block. On failure the result
	 * carries UNABLE_TO_LOAD_AGREEMENT_FORM and the exception message.
	 */
	public DataTransferObject updateLicenseAgreementForm(LicenseAgreementForm formObj) throws Exception {
		DataTransferObject resultObj = new DataTransferObject();
		resultObj.statusCode = SoftwareConstants.SUCCESS;
		resultObj.message = "success";
		try {
			Long agreementId = formObj.getAgreementId();
			formObj.setAgreementId(agreementId);
			// Null text columns are shown as the placeholder "-", while ids and the total price
			// are passed to the setters as they are.
			String defaultValue = "-";
			String commaString = ",";
			DataObject dObject = repository.getLicenseAgreementDetails(agreementId, true);
			resultObj.setDataObject(dObject);  
			Row agreement = dObject.getFirstRow("LicenseAgreement");			
			formObj.setAgreementNumber((String)agreement.get("AGREEMENTNUMBER"));
			formObj.setAuthorizationNumber((String)agreement.get("AUTHORIZATIONNUMBER"));
			formObj.setSoftwareManufacturer((Long)agreement.get("SWMANUFACTURERID"));
			
			Long acquisitionDate = (Long)agreement.get("ACQUISITIONDATE");
			// Dates are stored as longs and formatted as yyyy-MM-dd only when they are above zero.
			// A null or 0 leaves the form date unset, and the same rule applies to the purchase
			// order and invoice dates below.
			if(acquisitionDate!=null && acquisitionDate > 0){
				formObj.setPurchaseDate(DateTime.longdateToString(acquisitionDate, "yyyy-MM-dd"));
			}
			Long expiryDate = (Long)agreement.get("EXPIRYDATE");
			if(expiryDate!=null && expiryDate > 0){
				formObj.setExpiryDate(DateTime.longdateToString(expiryDate, "yyyy-MM-dd"));
			}
			
			formObj.setVendorID((Long)agreement.get("VENDORID"));
			formObj.setDescription(agreement.get("DESCRIPTION")==null ? defaultValue : (String)agreement.get("DESCRIPTION"));
			formObj.setTerms(agreement.get("TERMS")==null ? defaultValue :(String)agreement.get("TERMS"));
			formObj.setPoNumber(agreement.get("POCUSTOMID")==null ? defaultValue : (String)agreement.get("POCUSTOMID"));
			formObj.setPoName(agreement.get("PONAME")==null ? defaultValue : (String)agreement.get("PONAME"));
			
			Long purchaseDate = (Long)agreement.get("PURCHASEDATE");
			if(purchaseDate!=null && purchaseDate > 0){
				formObj.setPoDate(DateTime.longdateToString(purchaseDate, "yyyy-MM-dd"));
			}
			
			formObj.setPoDesc(agreement.get("PODESCRIPTION")==null ? defaultValue :(String)agreement.get("PODESCRIPTION"));
			formObj.setInvoiceNumber(agreement.get("INVOICENUMBER")==null ? defaultValue :(String)agreement.get("INVOICENUMBER"));
			
			Long invoiceDate = (Long)agreement.get("INVOICEDATE");
			if(invoiceDate!=null && invoiceDate > 0){
				formObj.setInvoiceDate(DateTime.longdateToString(invoiceDate, "yyyy-MM-dd"));
			}
			
			formObj.setTotalAmount((Double)agreement.get("TOTALPRICE"));
			// A missing notify-before value defaults to 1.
			formObj.setNotifyBefore(agreement.get("NOTIFYBEFORE") == null ? 1L : ((Long)agreement.get("NOTIFYBEFORE")).longValue());
			// Positions 0, 1, 3 and 5 of the additional-field vector are each read as a list with
			// one entry per field. Field n in the loop below uses index n-1 in each list.
			Vector agreementUdfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("LicenseAgreement_Fields");
            if (agreementUdfVector.size() > 0 && dObject.containsTable("LicenseAgreement_Fields")) {
                // Defaults are applied to the form first, then the stored values from the hash
                // built below. Both calls go through the grandparent class of the form's runtime
                // class.
                CommonAssetUtil.getInstance().setAdditionalFields(formObj,SoftwareUtil.getInstance().getAdditionalFieldDefaultVaues("LicenseAgreement_Fields"), formObj.getClass().getSuperclass().getSuperclass());
                Hashtable hash = new Hashtable(dObject.size("LicenseAgreement_Fields"));
                Row row = dObject.getFirstRow("LicenseAgreement_Fields");
                Vector columnAlias = (Vector)agreementUdfVector.get(1);
                Vector typeVec = (Vector)agreementUdfVector.get(0);
                Vector columnVec = (Vector)agreementUdfVector.get(3);
                Vector columnType = (Vector)agreementUdfVector.get(5);
                String udfChar = "UDF_CHAR";
                String udfLong = "UDF_LONG";
                String udfDate = "UDF_DATE";
                String udfCost = "UDF_COST";
                String emptyString = "";
                // Text fields UDF_CHAR1 to UDF_CHAR12 are copied only when they are non-null. For
                // example, i = 3 reads column UDF_CHAR3 and index 2 of each list. A Pick List
                // field is passed through validateAdditionalPickListValue first.
                for(int i=1;i<=12;i++){
                	String value = (String)row.get(udfChar+i);
                	if(value != null){
	                	String cName = (String)columnVec.get(i-1);
	                	String type = (String)typeVec.get(i-1);
	                	if("Pick List".equalsIgnoreCase((String)columnType.get(i-1)))
	                	{
	                		try {
								value = ServiceDeskUtil.getInstance().validateAdditionalPickListValue("LicenseAgreement_Fields", cName, value, (String)columnAlias.get(i-1));
								hash.put(udfChar+i, value);
							} catch (Exception e) {
								// A validation error whose message starts with "Value " is only
								// logged, and that field is left out of the hash. Any other error
								// is rethrown and ends in the outer catch.
								if(e.getMessage().startsWith("Value ")){
									logger.log(Level.INFO,e.getMessage());
								}
								else{
								    throw e;
								}
							}
	                	}
	                	else{
		                	hash.put(udfChar+i, value);
	                	}
                	}
                }
                // The four number, cost and date fields are always put in the hash: a null number
                // or cost becomes the empty string, and a null date becomes 0.
                for(int i=1;i<=4;i++){
                	hash.put(udfLong+i,row.get(udfLong+i)==null?emptyString:row.get(udfLong+i));
                	hash.put(udfCost+i,row.get(udfCost+i)==null?emptyString:row.get(udfCost+i));
                	hash.put(udfDate+i,row.get(udfDate+i)==null?(Long)0l:row.get(udfDate+i));
                }
                CommonAssetUtil.getInstance().setAdditionalFields(formObj, (Hashtable) hash, formObj.getClass().getSuperclass().getSuperclass());
            }
			// Escalation user ids are joined with commas and then split back into the form's
			// from-list array.
			if (dObject.containsTable("EscalateToN")) {
				String tmp = null;
				Row row = null;					
				Iterator it = dObject.getRows("EscalateToN");
				while(it.hasNext()) {
					row = (Row)it.next();
					if(tmp != null) {
						tmp = tmp +commaString+ row.get("USERID").toString() ;
					}
					else tmp = row.get("USERID").toString();
				}
				formObj.setFromList(tmp.split(commaString));
			}
			resultObj.setActionForm(formObj);
		} catch (Exception exp) {
			exp.printStackTrace();
			resultObj.statusCode = SoftwareConstants.UNABLE_TO_LOAD_AGREEMENT_FORM;
			resultObj.message = exp.getMessage();
		}
		return resultObj;
	}
	/**
	 * Joins the name, path, size and description from each attachment row into one comma-separated
	 * string per column, in row order. Each string is then split into the array the form holds.
	 */
	private void updateAttachmentDetails(DataObject dObject, LicenseAgreementForm formObj) throws Exception {
		
		String attachName = null, attachPath = null, attachSize=null, attachDesc=null;
		String commaString = ",";
		Row row = null;
		Iterator it = dObject.getRows("SDeskAttachment");
		while(it.hasNext()) {
			row = (Row)it.next();
			if(attachName==null) {
				attachName = (String) row.get("ATTACHMENTNAME");
			}
			else attachName = attachName + commaString + row.get("ATTACHMENTNAME");
			if(attachPath==null) {
				attachPath = (String) row.get("ATTACHMENTPATH");
			}
			else attachPath = attachPath + commaString + row.get("ATTACHMENTPATH");
			if(attachSize==null) {
				attachSize = row.get("ATTACHMENTSIZE").toString();
			}
			else attachSize = attachSize + commaString + row.get("ATTACHMENTSIZE");
			if(attachDesc==null) {
				attachDesc = row.get("DESCRIPTION").toString();
			}
			else attachDesc = attachDesc + commaString + row.get("DESCRIPTION").toString();				
		}
		formObj.setAttach(attachName.split(commaString));
		formObj.setAttPath(attachPath.split(commaString));
		formObj.setAttSize(attachSize.split(commaString));
		formObj.setAtt_desc(attachDesc.split(commaString));
	}
	/**
	 * Adds the form's license ids to its agreement through the repository; any failure results in
	 * UNABLE_TO_ADD_LICENSES_TO_AGREEMENT.
	 */
	public DataTransferObject addLicenseToAgreements(LicenseAgreementForm formObj)throws Exception
	{
		DataTransferObject resultObj = new DataTransferObject();
		resultObj.statusCode = SoftwareConstants.SUCCESS;
		resultObj.message = "success";
		try {
			Long agreementId = formObj.getAgreementId();
			Long[] licenseIds = formObj.getLicenseIds();
			repository.addLicenseToAgreements(agreementId, licenseIds);
		} catch (Exception exp) {
			exp.printStackTrace();
			resultObj.statusCode = SoftwareConstants.UNABLE_TO_ADD_LICENSES_TO_AGREEMENT;
			resultObj.message = exp.getMessage();
		}
		return resultObj;
	}
	public DataTransferObject deleteLicenseAgreements(LicenseAgreementForm formObj)throws Exception
	{
		DataTransferObject resultObj = new DataTransferObject();
		resultObj.statusCode = SoftwareConstants.SUCCESS;
		resultObj.message = "success";
		try {
			// Deletes every agreement whose id the form lists; a failure sets
			// UNABLE_TO_DELETE_AGREEMENTS.
			repository.deleteLicenseAgreements(formObj.getAgreementIds());
		} catch (Exception exp) {
			exp.printStackTrace();
			resultObj.statusCode = SoftwareConstants.UNABLE_TO_DELETE_AGREEMENTS;
			resultObj.message = exp.getMessage();
		}
		return resultObj;
	}
	public DataTransferObject updateLicenseAgreement(LicenseAgreementForm formObj)throws Exception
	{
		DataTransferObject resultObj = new DataTransferObject();
		resultObj.statusCode = SoftwareConstants.SUCCESS;
		resultObj.message = "success";
		try {
			DataObject dObject = repository.updateLicenseAgreement(formObj);
			resultObj.setDataObject(dObject);
		}
		catch(DataAccessException dae) {
			// The database error code is turned into a message. A message containing Duplicate
			// marks an agreement that already exists, and any other data error counts as a failed
			// update.
			String errorMsg=ServiceDeskUtil.getInstance().getAdventNetErrorMsg(new Integer(dae.getErrorCode()).intValue());
			if(errorMsg.indexOf("Duplicate")>=0) {
				resultObj.statusCode = SoftwareConstants.AGREEMENT_ALREADY_EXISTS;
			}
			else resultObj.statusCode = SoftwareConstants.UNABLE_TO_UPDATE_AGREEMENT;					
			resultObj.message = dae.getMessage();
		}
		catch(FileNotFoundException e) {
			e.printStackTrace();
			resultObj.statusCode = SoftwareConstants.ATTACHMENT_NOT_EXIST;
			resultObj.message = e.getMessage();
		} 
		catch (Exception exp) {
			exp.printStackTrace();
			resultObj.statusCode = SoftwareConstants.UNABLE_TO_UPDATE_AGREEMENT;
			resultObj.message = exp.getMessage();
		}
		return resultObj;
	}
	public DataTransferObject addLicenseAgreement(LicenseAgreementForm formObj)throws Exception
	{
		DataTransferObject resultObj = new DataTransferObject();
		resultObj.statusCode = SoftwareConstants.SUCCESS;
		resultObj.message = "success";
		try {
			DataObject dObject = repository.addLicenseAgreement(formObj);
			resultObj.setDataObject(dObject);	
		}
		catch(DataAccessException dae) {
			// Same duplicate check as on update, with UNABLE_TO_ADD_AGREEMENT for any other data
			// error.
			String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(new Integer(dae.getErrorCode()).intValue());
			if(errorMsg.indexOf("Duplicate")>=0) {
				resultObj.statusCode = SoftwareConstants.AGREEMENT_ALREADY_EXISTS;
			}
			else  resultObj.statusCode = SoftwareConstants.UNABLE_TO_ADD_AGREEMENT;					
			resultObj.message = dae.getMessage();
		} catch (FileNotFoundException e) {
			resultObj.statusCode = SoftwareConstants.ATTACHMENT_NOT_EXIST;
			resultObj.message = e.getMessage();
		}catch (Exception exp) {
			exp.printStackTrace();
			resultObj.statusCode = SoftwareConstants.UNABLE_TO_UPDATE_AGREEMENT;
			resultObj.message = exp.getMessage();
		}
		return resultObj;
	}
}
