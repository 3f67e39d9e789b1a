/*
 * Handles API calls for purchase quotes, sending each call to the purchase request repository or
 * factory by its operation name. performOperation turns each entity input map into a request
 * wrapper and runs invokeServerLogic once per map, or once when no input is given.
 * invokeServerLogic picks the GET, add, GET_ALL, delete or update branch. Each branch builds a
 * success or error message on the wrapper and then records it on the shared form through
 * addOperationStatus, adding fetched JSON with addOutput. The id helpers turn the entity ID into
 * one quote id or a comma-separated batch of ids.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.purchaserequest;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.APIConstants;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.purchase.dto.PRDataTransferObject;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuoteExecutor extends SDPAPIV2ModuleExecutor
{
	private static final Logger LOGGER = Logger.getLogger(QuoteExecutor.class.getName());
	
	/**
	 * One shared message helper, used by every branch to build the status message on the request
	 * wrapper before it is copied into the form.
	 */
	private static MessageUtil messageUtil = MessageUtil.getInstance();

	public QuoteExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}
	public Object performOperation() throws SDPAPIException, Exception
	{
		// Even with an empty input array the server logic still runs once, built from entity input
		// map 0, so calls without a body (GET, GET_ALL, delete) are still handled.
		JSONArray inputData = apiForm.getEntityInputArray();

		if(inputData.length()==0)
		{
			this.invokeServerLogic(apiForm,SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0),apiForm));
		}
		else 
		{
			for (int i = 0; i < inputData.length(); i++) 
			{
				this.invokeServerLogic(apiForm, SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(i),apiForm));
			}			
		}
		return null;
	}


	/**
	 * Operation names are compared exactly as written, so "GET" and "GET_ALL" are upper case while
	 * "add", "delete" and "update" are lower case. Most outcomes end in addOperationStatus, with
	 * "0" as the id unless an add or update succeeds.
	 */
	private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception
	{

		if("GET".equals(apiForm.getOperationName()))
		{	
			if(apiForm.getEntityID() != null)
			{		  
				// An ID that cannot be parsed, or that is zero or negative, gives null here and
				// ends on the not-found path below.
				Long quoteId = this.getPurchaseQuoteId(apiForm.getEntityID()); 
				String subEntityName = null;
				if(apiForm.getSophisticatedOperation() != null)
				{
					// A sub-entity (for example a child table of a quote) must be listed in the
					// "quotes" module of the query builder and must also have a table definition,
					// or the call stops with a general failure.
					subEntityName = apiForm.getEntity();	  
					AQBManager aqbMan = AQBManager.getInstance();
					TableDetails tableObj = (TableDetails)aqbMan.getModuleDetails("quotes").tableDetails.get(subEntityName);
					if(tableObj == null || MetaDataUtil.getTableDefinitionByName(tableObj.name) == null)
					{
						messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",APIConstants.GENERAL_FAILURE.toString(),new Object[]{"sdp.purchase.request.api.subentity.not.found"}));
						apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
						return;
					}
				}

				try
				{
					// Set only when the missing data is a list, so the empty reply below is an
					// empty list instead of an empty object.
					Boolean isNoDataFoundOneToManyRelationship = Boolean.FALSE;
					if(quoteId!=null)
					{		
						JSONObject jsonData = null;			
						Boolean isDataFound = Boolean.TRUE;
						// With no filter body, the repository fetches only one-to-one data for the
						// quote, limited to the sub-entity when one is named.
						if(apiForm.getAPIInputData().length()==0)
						{
							boolean fetchOneToOneAlone=true;
							jsonData = new PurchaseRequestRepository().getPurchaseQuoteDetails(quoteId, false, false, true, fetchOneToOneAlone,"quotes",subEntityName);
							// Without a sub-entity the result is read under the "quotes" key. The
							// value's type sets the empty rule: an empty map means a missing quote
							// or one-to-one child, and an empty list means a one-to-many child
							// with no rows.
							subEntityName = subEntityName == null ? "quotes" : subEntityName;
							Object detailsJson = jsonData.get(subEntityName);
							if(detailsJson instanceof LinkedHashMap && ((LinkedHashMap)detailsJson).size()<=0)
							{
								isDataFound = Boolean.FALSE;
							}
							else if(detailsJson instanceof ArrayList && ((ArrayList)detailsJson).size()<=0)
							{
								isDataFound = Boolean.FALSE;
								isNoDataFoundOneToManyRelationship = Boolean.TRUE;
							}
						}
						else
						{
                                                        JSONObject jsonFilter = apiForm.getAPIInputData();
							// Any one of these three keys switches to the list query; list_info is
							// added empty when absent because the list query reads it.
							if(jsonFilter.has("list_info") || jsonFilter.has("include") || jsonFilter.has("fields_required"))
                                                        {
								if(!jsonFilter.has("list_info"))
								{
									jsonFilter.put("list_info", new JSONObject());
								}
								// Filtered fetches are refused for sub-entities.
								if(subEntityName != null)
								{
									messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",PRConstants.NO_OPERATION_ALLOWED.toString(),new Object[]{"sdp.api.errormessage.operation.notsupported"}));
									apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
									return;
								}
								jsonData = new PurchaseRequestRepository().getPurchaseQuoteList(quoteId,jsonFilter);
								// The list query is run for a single quote id, so its paging info
								// is dropped and the one-element "quotes" array is replaced by its
								// first element, giving the same shape as the details fetch.
								jsonData.remove("list_info");
								JSONArray dataArray = (JSONArray)jsonData.get("quotes");
								if(dataArray.length()<=0)
								{
									isDataFound = Boolean.FALSE;

								}
								else
								{
									jsonData.put("quotes", dataArray.get(0));
								}
								// Set whether or not rows were found; it only matters for a named
								// sub-entity, and that case has already returned above.
								isNoDataFoundOneToManyRelationship = Boolean.TRUE;
							}
							else
							{
								// A body without any of the three list keys falls back to the full
								// details fetch with no sub-entity.
								jsonData = new PurchaseRequestRepository().getPurchaseQuoteDetails(quoteId, false, false, true);
								LinkedHashMap detailsJson = (LinkedHashMap)jsonData.get("quotes");
								if(detailsJson instanceof LinkedHashMap && detailsJson.size()<=0)
								{
									isDataFound = Boolean.FALSE;
								}
							}
						}

						if(isDataFound)
						{
							apiForm.noValidation();
							messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.admin.api.operation.fetched"}));
							apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
							apiForm.addOutput(jsonData);
						}
						else
						{
							// Clearing the id sends the not-found case into the same handling as
							// an invalid id.
							quoteId=null; 
						}
					}

					if(quoteId==null)
					{
						// A named sub-entity with no data still succeeds, with an empty list or
						// object under its name. For example, an empty one-to-many child yields
						// {"child": []}. Plain quotes, and invalid ids (where the flag stays
						// false), fall to the not-found error.
						if(!"quotes".equals(subEntityName) && subEntityName!=null)
						{
							apiForm.noValidation();
							messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.admin.api.operation.fetched"}));
							JSONObject jsonData = new JSONObject();
							if(isNoDataFoundOneToManyRelationship)
							{
								jsonData.put(subEntityName, new ArrayList());
							}
							else
							{
								jsonData.put(subEntityName, new JSONObject());
							}
							apiForm.addOutput(jsonData);
						}
						else
						{
							messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",PRConstants.QUOTE_NOT_FOUND.toString(),new Object[]{"sdp.purchase.request.quote.not.found"}));
						}
						apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
					}
					return;
				}
				catch(ValidationException ve)
				{
					// Only validation errors are turned into a status here; other exceptions leave
					// this method.
					messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error", ve.getErrorCode()+"", new Object[]{ve.getMessage()}));
					apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
					return;
				}
			}
		}	
		else if("add".equals(apiForm.getOperationName()))
		{
			JSONObject inputData = new JSONObject();
			// Only the first entity input is added, wrapped under "quotes" as the factory expects.
			inputData.put("quotes",apiForm.getEntityInputArray().get(0));
			if(apiForm.getSophisticatedOperation() != null)
			{			
				messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",PRConstants.NO_OPERATION_ALLOWED.toString(),new Object[]{"sdp.api.errormessage.operation.notsupported"}));
				apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));			
			}
			else
			{
				PRDataTransferObject dto = new PurchaseRequestFactory().addPurchaseQuote(inputData);
				if(dto.statusCode ==200)
				{
					messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("success","200", new Object[]{"sdp.requests.quote.addsuccessmsg"}));
					// On success the new quote's id is reported as the operation id instead of
					// "0".
					apiForm.addOperationStatus(dto.getQuoteId().toString(), sdRequest.getAttribute("StatusMessage"));
				}
				else
				{
					messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",dto.statusCode.toString(), new Object[]{dto.message}));
					apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
				}
			}
		}
		else if("GET_ALL".equals(apiForm.getOperationName()))
		{
			JSONObject getJsonDetails = null;
			try
			{
				// With no body the list defaults to rows 1 to 25.
				if(apiForm.getAPIInputData().length()==0)
				{
					getJsonDetails = new JSONObject();
					JSONObject listInfo = new JSONObject();
					listInfo.put("start_index",1);
					listInfo.put("end_index", 25);
					getJsonDetails.put("list_info", listInfo);
					JSONObject jsonData = new PurchaseRequestRepository().getPurchaseQuoteList(getJsonDetails);
					Boolean isDataFound = Boolean.TRUE;
					Object detailsJsonArray = jsonData.get("quotes");
					// Only an empty map counts as no data; a value of any other type, including an
					// empty list, is reported as fetched.
					if( detailsJsonArray instanceof LinkedHashMap && ((LinkedHashMap)detailsJsonArray).size()<=0)
					{
						isDataFound = Boolean.FALSE;
					}
					if(isDataFound)
					{
						apiForm.noValidation();
						messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.admin.api.operation.fetched"}));
						apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
						apiForm.addOutput(jsonData);
					}
					else
					{
						messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",PRConstants.QUOTE_NOT_FOUND.toString(),new Object[]{"sdp.purchase.request.quote.not.found"}));
						apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
					}
				}
				else
				{
					getJsonDetails = apiForm.getAPIInputData();
					// A body needs at least one of these keys; list_info is then filled in empty
					// so the repository can read it.
					if(getJsonDetails.has("list_info") || getJsonDetails.has("include") || getJsonDetails.has("fields_required"))
					{
						if(!getJsonDetails.has("list_info"))
						{
							getJsonDetails.put("list_info", new JSONObject());
						}
						JSONObject jsonData = new PurchaseRequestRepository().getPurchaseQuoteList(getJsonDetails);
						Boolean isDataFound = Boolean.TRUE;
						Object detailsJsonArray = jsonData.get("quotes");
						if( detailsJsonArray instanceof LinkedHashMap && ((LinkedHashMap)detailsJsonArray).size()<=0)
						{
							isDataFound = Boolean.FALSE;
						}
						if(isDataFound)
						{
							apiForm.noValidation();
							messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.admin.api.operation.fetched"}));
							apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
							apiForm.addOutput(jsonData);
						}
						else
						{
							messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",PRConstants.QUOTE_NOT_FOUND.toString(),new Object[]{"sdp.purchase.request.quote.not.found"}));
							apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
						}
					}
					else
					{
						messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",APIConstants.GENERAL_FAILURE.toString(),new Object[]{"Key 'list_info' not found."}));
						apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",APIConstants.UNKNOWN_ERROR.toString(),new Object[]{e.getMessage()}));
				apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
			}
		}
		else if("delete".equals(apiForm.getOperationName()))
		{
			if(apiForm.getEntityID() != null)
			{
				// The entity ID may hold several comma-separated ids, which are all deleted in one
				// factory call. If any of them cannot be parsed nothing is deleted and no status
				// is added.
				Long quoteIds[] = this.getPurchaseQuoteIds(apiForm.getEntityID());
				if(quoteIds!=null)
				{
					DataTransferObject dto = new PurchaseRequestFactory().deleteQuote(quoteIds);
					if(dto.statusCode ==200)
					{
						messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("success","200", new Object[]{"sdp.requests.deletequote.deletesuccessmsg"}));
						apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
					}
					else
					{
						messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",dto.statusCode.toString(), new Object[]{dto.message}));
						apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
					}
				}
			}
			else if(apiForm.getSophisticatedOperation()!=null)
			{
				Long quoteId = this.getPurchaseQuoteId(apiForm.getEntityID());
				if(quoteId!=null)
				{
					// "attachments" is the only sub-operation accepted on delete; it removes the
					// quote's file attachments.
					if("attachments".equals(apiForm.getSophisticatedOperation()))
					{
						DataTransferObject dto = new PurchaseRequestFactory().deleteQuoteFileAttachments(quoteId);
						if(dto.statusCode ==200)
						{
							messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("success","200", new Object[]{"sdp.admin.common.deletedsuccessfully"}));
							apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
						}
						else
						{
							messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",dto.statusCode.toString(), new Object[]{dto.message}));
							apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
						}
					}
					else
					{
						messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",PRConstants.NO_OPERATION_ALLOWED.toString(),new Object[]{"sdp.api.errormessage.operation.notsupported"}));
						apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
					}
				}
			}
		}
		else if("update".equals(apiForm.getOperationName()))
		{
			// An invalid id skips the update without adding a status.
			Long quoteId=this.getPurchaseQuoteId(apiForm.getEntityID());
			if(quoteId!=null)
			{
				JSONObject json = new JSONObject();
				json.put("quotes", apiForm.getEntityInputArray().get(0));
				// A sub-operation is accepted only when it is "products"; it goes through the same
				// update call as the quote itself.
				if (apiForm.getSophisticatedOperation() != null && !"products".equals(apiForm.getSophisticatedOperation()))
				{			
					messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",PRConstants.NO_OPERATION_ALLOWED.toString(),new Object[]{"sdp.api.errormessage.operation.notsupported"}));
					apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));			
				}
				else
				{
					PRDataTransferObject dto = new PurchaseRequestFactory().updatePurchaseQuote(quoteId,json);
					if(dto.statusCode ==200)
					{
						messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("success","200", new Object[]{"sdp.requests.quote.updatesuccessmsg"}));
						apiForm.addOperationStatus(dto.getQuoteId().toString(), sdRequest.getAttribute("StatusMessage"));
					}
					else
					{
						messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error",dto.statusCode.toString(), new Object[]{dto.message}));
						apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
					}
				}
			}
		}
	}	
	/**
	 * Parses the id from its string form. For example "12" gives 12, while "0", "-3", "abc" or a
	 * null id give null, so callers need only a null check.
	 */
	private Long getPurchaseQuoteId(Object quoteId) throws Exception
	{
		Long quoteDetailsId=null;
		try
		{
			quoteDetailsId  = Long.valueOf(quoteId.toString());
			if(quoteDetailsId<=0)
			{
				return null;
			}
		}
		catch(Exception e)
		{
			return null;
		}

		return quoteDetailsId;
	}
	/**
	 * The form is never validated by the framework for this module.
	 */
	public Boolean isValidationNeeded() throws Exception
	{
		return false;
	}
	/**
	 * Splits on commas and trims each piece, so "5, 7" gives [5, 7]. Any piece that is not a
	 * number, or a null id, makes the whole result null.
	 */
	private Long[] getPurchaseQuoteIds(Object quoteId) throws Exception
	{
		Long quoteDetailsIds[]=null;
		try
		{
			String tmpData[] = quoteId.toString().split(",");
			quoteDetailsIds = new Long[tmpData.length]; 
			int i=0;
			for(String id : tmpData)
			{
				if(!id.trim().equals(""))
				{
					quoteDetailsIds[i++] = Long.valueOf(id.trim());
				}
			}
		}
		catch(Exception e)
		{
			return null;
		}

		return quoteDetailsIds;
	}
	/**
	 * No default fields are declared for quotes.
	 */
	public String[] getDefaultFields()
	{
		String[] defaultFields = new String[]{
				
		};
		return defaultFields;
	}
	
	/**
	 * The module name "quotes" matches the key used for quote data in the inputs and outputs
	 * above.
	 */
	public String getSingularModuleName() throws Exception
	{
		return "quotes";
	}
}
