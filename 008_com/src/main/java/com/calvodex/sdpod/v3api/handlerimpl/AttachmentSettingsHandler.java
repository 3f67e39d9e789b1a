package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.tools.FOSUtils;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentSettingsHandler extends DefaultEntityHandler{
	
	private Logger logger = Logger.getLogger(AttachmentSettingsHandler.class.getName());
	
	public AttachmentSettingsHandler(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) 
	{
		return getConfigurations(apiRequest);
	}
	
	@Override
	public void edit(APIRequest apiRequest)
	{
		saveAttachmentSettings(apiRequest);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		APIResult apiresult = null;
		if(apiRequest.convenienceOperationName.equals("extensions"))
		{
			apiresult = getAllowedExtensions(apiRequest);
		}
		return apiresult;
	}

	private APIResult getAllowedExtensions(APIRequest apiRequest) throws Exception
	{
		ListResponse er = null;
		ListInfo listInfo = apiRequest.inputData.listInfoObj;
		if (listInfo != null)
		{
			int rowCount = 0;
			JSONArray jArr = new JSONArray();
			boolean hasManyRows = false;
			int startIndex = listInfo.getStartIndex() - 1;
			int limit = startIndex + listInfo.getRowCount();
			List<String> extensionList = new LinkedList<String>(SecurityUtil.getInstance().getExtnVsMimeTypeList().keySet());
			// Implementing Search.
			if (listInfo.getSearchRule() != null)
			{
				String searchVal = apiRequest.inputData.getInputJSON().getJSONObject("list_info").getJSONArray("search_criteria").getJSONObject(0).getJSONArray("values").getString(0);
				searchVal = searchVal.toLowerCase();
				for (String extn : extensionList)
				{
					if (extn.contains(searchVal))
					{
						if(rowCount==limit)
						{
							hasManyRows = true;
							break;
						}
						JSONObject jObj = new JSONObject();
						jObj.put("name", extn);
						jObj.put("id", extn);
						jArr.put(jObj);
						rowCount++;
					}
				}
			}
			else
			{
				if(extensionList.size()<limit)
				{
					limit = extensionList.size();
				}
				for(int i = startIndex; i<limit; i++)
				{
					JSONObject obj = new JSONObject();
					String extn = extensionList.get(i);
					obj.put("name",extn);
					obj.put("id",extn);
					jArr.put(obj);
				}
				rowCount = limit - startIndex;
				hasManyRows = limit!=startIndex;
			}
			er = new ListResponse("extensions", jArr, listInfo, new EntityMessages(), rowCount, hasManyRows);			
		}
		return new APIResult(er);
	}
	
	private APIResult getConfigurations(APIRequest apiRequest)
	{
		EntityOrRelationshipResponse er = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("attachment_path",GlobalConfigUtil.getInstance().getGlobalConfigValue("Attachment_Path", "FileAttachment"));
			jObj.put("attachment_size", GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentSize", "FileAttachment"));
			String type = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("BlackList_Or_WhiteList");
			if(type!=null && !type.equalsIgnoreCase(""))
			{
				if(type.equalsIgnoreCase("WHITELIST"))
				{
					type = "Include";
				}else{
					type = "Exclude";
				}
			}
			else{
				type = "All Files";
			}
			jObj.put("filter_type",type);
			String extns = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions");
			if(extns!=null && !extns.isEmpty())
			{
				jObj.put("extensions",ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions").split(","));
			}
			else{
				jObj.put("extensions",new String[0]);
			}
			jObj.put("is_fos_service", FOSUtils.getInstance().isStartedViaFOSService());
			jObj.put("default_path", new File(ServiceDeskUtil.getInstance().getServerHomeDir()).getCanonicalPath());
			er = new EntityOrRelationshipResponse("attachment_settings");
			er.setData(jObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return new APIResult(er);
	}
	
	private void saveAttachmentSettings(APIRequest apiRequest) 
	{
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("attachment_settings");
		try 
		{
			ArrayList fieldDiffArrayList = new ArrayList();
			JSONObject input = apiRequest.inputData.getInputJSON();
			JSONObject response = new JSONObject();
			List extnsArr = input.getJSONArray("extensions").toList();
			if(!input.getString("filter_type").equals("All Files"))
			{
				if(extnsArr.size() == 0)
				{
					logger.log(Level.SEVERE, "Invalid file extension given : "+extnsArr);
					throw new SDPAPIException("sdp.security.invalid.file.extension", 4001, "extensions");
				}
				Map<String,List<String>> extnVsMimeTypes = SecurityUtil.getInstance().getExtnVsMimeTypeList();
				extnsArr.removeAll(SecurityUtil.getInstance().getSpecialExtnsList());
				if((extnsArr.removeAll(extnVsMimeTypes.keySet())) && extnsArr.size() > 0)
				{
					logger.log(Level.SEVERE, "Invalid file extension given : "+extnsArr);
					throw new SDPAPIException("sdp.security.invalid.file.extension", 4001, "extensions");
				}
			}
			EntityMessages em = new EntityMessages();
			String attachmentSize = input.get("attachment_size").toString();
			if(!attachmentSize.equals(""))
			{
				Integer attSize = new Integer(attachmentSize);
				fieldDiffArrayList.add(new FieldDiff("attachment_size", GlobalConfigUtil.getInstance().getGlobalConfigValue("AttachmentSize", "FileAttachment", "10"), attSize));
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("AttachmentSize", "FileAttachment", attachmentSize);
				response.put("attachment_size",attachmentSize);
			}
			boolean isMoved = false;
			String attachmentPath = input.getString("attachment_path");
			attachmentPath = new File(attachmentPath).getCanonicalPath();
			logger.log(Level.INFO,"The attachment path from UI : {0}",attachmentPath);
			String oldPath = ServiceDeskUtil.getInstance().getAttachmentPath();
			oldPath = new File(oldPath).getCanonicalPath();
			logger.log(Level.INFO,"old attachmentpath is : {0}",oldPath);
			try
			{
				Criteria globalConfigCrit1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "FileAttachment", 0);
	            Criteria globalConfigCrit2 = globalConfigCrit1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Attachment_Path", 0));
	            DataObject dob1 = DataAccessUtil.getInstance().get("GlobalConfig", globalConfigCrit2);
	            Row globalConfigRow1 =  dob1.getRow("GlobalConfig", globalConfigCrit2);
	            String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
	            defaultAttachmentPath = new File(defaultAttachmentPath).getCanonicalPath();
	            attachmentPath = attachmentPath.replaceAll("\\u0000","");
	    		File attachmentPathFile = new File(attachmentPath);
	    		boolean isValidPath = false;
	    		if(attachmentPathFile.exists())
	    		{
	    			// To check that current attachment path is not a sub-directory of server.home directory.
	    			String newCanonicalPath =  attachmentPathFile.getCanonicalPath().toLowerCase() + File.separator;
	    			String serverCanonicalPath = new File(defaultAttachmentPath).getCanonicalPath().toLowerCase()+ File.separator;
	    			if(newCanonicalPath.equals(serverCanonicalPath) || newCanonicalPath.indexOf(serverCanonicalPath) != 0)
	    			{
	    				isValidPath = true;
	    			}
	    		}
				String testFile = "checkForPresence";
				File checkIfPresent = new File (attachmentPath+File.separator+ testFile);
	            if (attachmentPathFile.exists() && isValidPath && checkIfPresent.mkdirs())
	            {
	            	checkIfPresent.delete();
	            	logger.log(Level.SEVERE, " Path is present and available for saving the attachments.", testFile);
					if(!attachmentPath.equals(defaultAttachmentPath))
					{
						try
						{
							logger.log(Level.INFO,"Setting Move Attachments schedule");
							AttachmentUtil.getInstance().setMoveAttachemntSchedule();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							logger.log(Level.SEVERE,"Exception while trying for Move Attachment task "+ ex);
							try
							{
								ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(),"");
							}
							catch(Exception e)
							{
								logger.log(Level.SEVERE,"Exception while trying to populateErrorLog");
							}
						}
					}	            
				} else {
					if(oldPath!=null && oldPath.length()!= 0 && !oldPath.equals(attachmentPath) && !oldPath.equals(defaultAttachmentPath)){
						attachmentPath = oldPath;
						em.addLocalizedMesasge(MessageType.WARNING, "sdp.admin.settings.failure.attachmentpathconfig.oldpath");
						logger.log(Level.SEVERE, " Path is not accessible for saving the attachments, so it should be in previous path", testFile);
					}
					else{
						attachmentPath = defaultAttachmentPath;
						em.addLocalizedMesasge(MessageType.WARNING, "sdp.admin.settings.failure.attachmentpathconfig");
						logger.log(Level.SEVERE, " Path is not accessible for saving the attachments.", testFile);
					}				
				}
	            logger.log(Level.INFO,attachmentPath+"old path file attach:"+oldPath);
	            if((oldPath!=null && oldPath.length()!= 0 && !oldPath.equals(attachmentPath)))
	            {
	            	File oldPathFile = new File(oldPath+File.separator+"fileAttachments");
	            	File destFile = new File(attachmentPath+File.separator+"fileAttachments");
	            	if(destFile.getCanonicalPath().toString().contains(oldPathFile.getCanonicalPath().toString()))
	            	{
	            		throw new Exception();
	            	}
	            	isMoved = AttachmentUtil.getInstance().copyAttachmentDirectory(oldPathFile,destFile);
	            	logger.log(Level.INFO,oldPathFile+"moved or not : {0}",isMoved);
	            	if(isMoved)
	            	{
	            		oldPathFile.delete();
	            		ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","Self-Service Portal","Updated attachment Path.","",2,2);
	            	}
	            }
	          logger.log(Level.INFO,attachmentPath+"old path file attach 1:"+oldPath+""+defaultAttachmentPath);
			  fieldDiffArrayList.add(new FieldDiff("attachment_path", globalConfigRow1.get("PARAMVALUE"), attachmentPath));
	          globalConfigRow1.set("PARAMVALUE", attachmentPath);
	          dob1.updateRow(globalConfigRow1);
	          logger.log(Level.INFO,"Attahment path row : {0}",globalConfigRow1);
	          ResourcesUtil.getInstance().update(dob1);
	          logger.log(Level.INFO,"Updated : {0}",attachmentPath);
	          response.put("attachment_path", attachmentPath);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				logger.log(Level.SEVERE, "Exception while saving Attachment_Path in settings ", e);
				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","Self-Service Portal", "Error while saving the Self-Service Portal settings.",e.toString(),1,2);
				throw e;
			}		
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AttachmentConfig"));
			sql.addSelectColumn(Column.getColumn("AttachmentConfig", "*"));
			Criteria blackOrWhiteList = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "BlackList_Or_WhiteList", 0);
			Criteria fileExtension = new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "FileExtensions", 0);
			sql.setCriteria(blackOrWhiteList.or(fileExtension));
			DataObject attachmentconfigDO = DataAccessUtil.getInstance().get(sql);
			Row row = attachmentconfigDO.getRow("AttachmentConfig", blackOrWhiteList);
			String filterType = input.getString("filter_type");
			if(filterType.equals("All Files"))
			{
				filterType = "";
			}
			else
			{
				filterType = "Exclude".equals(filterType) ? "BLACKLIST" : "WHITELIST";
			}		    
			fieldDiffArrayList.add(new FieldDiff("filter_type", row.get("PARAMVALUE"), filterType));
			row.set("PARAMVALUE", filterType);
			attachmentconfigDO.updateRow(row);
			
			row = attachmentconfigDO.getRow("AttachmentConfig", fileExtension);
			if(filterType.equals(""))
			{
				fieldDiffArrayList.add(new FieldDiff("extensions", row.get("PARAMVALUE"), filterType));
		    	row.set("PARAMVALUE", "");
			}
			else
			{
				String extns = input.getJSONArray("extensions").toString().replaceAll("\\[|\\]|\"", "").replaceAll(",( )*", ",");
				fieldDiffArrayList.add(new FieldDiff("extensions", row.get("PARAMVALUE"), extns));
			    row.set("PARAMVALUE", extns);
			}
			attachmentconfigDO.updateRow(row);
			ResourcesUtil.getInstance().update(attachmentconfigDO);
			HashMap paramMap = new HashMap();
			paramMap.put("module",apiRequest.entity.getName());
			paramMap.put("entityId",1L);
			paramMap.put("operation","edit");
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null, paramMap);  
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Attachment Setttings", "Attachment Setitngs are updated", null, 2, 2);
			response.put("filter_type", input.getString("filter_type"));
			response.put("extensions", input.getJSONArray("extensions"));
			er.setData(response);
			er.addMessages(new EntityMessages());		
			apiRequest.er.merge(er);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			EntityMessages em = new EntityMessages();
			em.addFailure(e);
			er.addMessages(em);
			apiRequest.er.merge(er);
		}
	}
}
