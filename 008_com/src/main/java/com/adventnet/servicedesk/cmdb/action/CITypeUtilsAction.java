/*
 * Serves the CI type administration screens through one Struts action, choosing a branch by the
 * "from" request parameter. Most branches change CI types, type attributes or relationship
 * attributes through CMDBUtil, DBUtilities or ResourcesUtil. They then write a short XML, JSON or
 * plain-text reply straight to the response and return null, so Struts performs no forward. The
 * image branch saves an uploaded logo and forwards to the logo page. The bulk branch hands the
 * request to handleBulkCIAdd, which creates one CI per submitted row and relates each one to a
 * given CI. An unknown "from" value, or an exception that escapes a branch, ends at the list view
 * forward.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.cmdb.form.CITypeUtilsForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.devlib.schmidt.imageinfo.ImageInfo;
import org.json.JSONObject;

public final class CITypeUtilsAction  extends Action {
	private static final int BUF_LEN = 1024;	
	private Logger logger = Logger.getLogger(CITypeUtilsAction.class.getName());
    public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response ) throws Exception {	
			request.setAttribute("tabName", "Admin");
			SDResourceBundle bnd = new SDResourceBundle(request);
			String from  = request.getParameter("from");
			System.out.println("===from=="+from);
			// "openImagePopup" is rewritten to "addImage", so opening the popup and submitting it
			// share one branch, and that branch tells the two apart by the form's save field.
			if(from !=null && "openImagePopup".equals(from)){
				from = "addImage";
			}
			try{
				String mode = (String)request.getParameter("mode");
				System.out.println("===mode=="+mode);
				if("addAttribute".equals(from)){
					Long relationShipID = null;
					// handleRelationShip reads its own inputs from the request. A null id is the
					// only failure this branch reports.
					relationShipID = CMDBUtil.getInstance().handleRelationShip(request);
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					PrintWriter pout = response.getWriter();
					pout.print("<result>");
					if(relationShipID !=null){
						pout.print("<STATUS>Success</STATUS>");
						pout.print("<RELATIONSHIPID>"+relationShipID+"</RELATIONSHIPID>");
					}else{
						pout.print("<STATUS>Failed</STATUS>");
					}
					pout.print("</result>");
					pout.close();
					return null;
				}else if("delRelAndAtt".equals(from)){
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					PrintWriter pout = response.getWriter();
					pout.print("<result>");
					String mess = "";
					// relID is parsed before the inner try. A missing or non-numeric relID
					// therefore throws to the outer catch and ends at the list view forward, not
					// in an XML reply.
					Long relID = new Long(request.getParameter("relID"));
					try{
						// The status text comes from delRelAndAtt itself; only an exception
						// replaces it with "Failed".
						mess = CMDBUtil.getInstance().delRelAndAtt(relID);					
					}catch (Exception e) {
						e.printStackTrace();
						mess = "Failed";
					}
					pout.print("<STATUS>"+mess+"</STATUS>");
					pout.print("<ID>"+relID+"</ID>");
					pout.print("</result>");
					pout.close();
					return null;
				}else if("delRelAtt".equals(from)){
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					PrintWriter pout = response.getWriter();
					pout.print("<result>");
					String mess = "";
					Long relID = new Long(request.getParameter("relID"));				
					try{
						// A missing attID parameter leaves attIds null, and the resulting
						// NullPointerException is caught below and reported as "Failed".
						String []attIds = request.getParameterValues("attID");
						for(int i=0; i<attIds.length; i++){
							CMDBUtil.getInstance().deleteAttributes(relID, new Long(attIds[i]) ,false);
							mess = "Success";
						}
						// After the deletions the relationship's attribute details are read again.
						// The code treats an empty entry 0 as no attributes left, and takes the
						// backing table name from the first slot of entry 7.
						Vector attrDetails=CMDBUtil.getInstance().getRelAttributeDetails(relID);
						if(!attrDetails.isEmpty() )
						{
							if(((Vector)attrDetails.get(0)).isEmpty())
							{
								String table=(String)((Vector)attrDetails.get(7)).get(0);
								logger.log(Level.INFO,"All attributes got removed.so removing the entries in table too. table name is :"+table);
								// A NOT_EQUAL criterion against null on PRIMARYKEYID matches every
								// keyed row, so the whole table is emptied once its last attribute
								// is gone.
								Criteria cr = new Criteria(Column.getColumn(table,"PRIMARYKEYID"),null,QueryConstants.NOT_EQUAL);
								ResourcesUtil.getInstance().delete(cr);
							}
						}
					}catch (Exception e) {
						e.printStackTrace();
						mess = "Failed";
					}
					pout.print("<STATUS>"+mess+"</STATUS>");
					pout.print("<RELATIONSHIPID>"+relID+"</RELATIONSHIPID>");
					pout.print("</result>");
					pout.close();
					return null;
				}else if ("updateParentType".equals(from)){
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					PrintWriter pout = response.getWriter();
					pout.print("<result>");
					String mess = "";
					String ciTypeID = request.getParameter("ciTypeID");
					String parentID = request.getParameter("parentID");
					logger.log(Level.INFO,"=ciTypeID="+ciTypeID+"=parentID="+parentID);
					// The parent's MAPTO is read before any change because the last step copies it
					// onto the child type, whichever case runs. parentID is parsed here outside
					// the inner try, so a missing parentID throws to the outer catch.
					Long mapTo = (Long)DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType","TYPEID"),new Long(parentID),QueryConstants.EQUAL),"MAPTO");
					try{
						Long dbParentID = (Long)DBUtilities.getInstance().getResultObject("CITypeHierarchy",new Criteria(Column.getColumn("CITypeHierarchy","TYPEID"),new Long(ciTypeID),QueryConstants.EQUAL),"PARENTTYPEID");				
						// There are three cases, depending on whether a hierarchy row exists for
						// the type. If a row exists and a real parent is given, the row is
						// repointed. If a row exists and the parent is null or "-1", the row is
						// deleted and MAPTO cleared. If no row exists yet, MAPTO is cleared and a
						// new row links the type to the parent.
						if((dbParentID != null) && (parentID != null) && (!"-1".equals(parentID))){
							Criteria c = new Criteria (Column.getColumn("CITypeHierarchy","TYPEID"),ciTypeID,QueryConstants.EQUAL);
							DBUtilities.getInstance().updateColumnStatus("CITypeHierarchy","PARENTTYPEID",new Long(parentID),c);
						}else if((dbParentID != null) && (parentID == null || "-1".equals(parentID))){
							Criteria c = new Criteria (Column.getColumn("CITypeHierarchy","TYPEID"),ciTypeID,QueryConstants.EQUAL);
							DBUtilities.getInstance().deleteRecord(c);					
							Criteria c1 = new Criteria (Column.getColumn("CIType","TYPEID"),ciTypeID,QueryConstants.EQUAL);
							DBUtilities.getInstance().updateColumnStatus("CIType","MAPTO",null,c1);
						}else{						
							Criteria c = new Criteria (Column.getColumn("CIType","TYPEID"),ciTypeID,QueryConstants.EQUAL);
							DBUtilities.getInstance().updateColumnStatus("CIType","MAPTO",null,c);				
							Row ciTypeHieRow = new Row("CITypeHierarchy");
							ciTypeHieRow.set("TYPEID", ciTypeID);
							ciTypeHieRow.set("PARENTTYPEID", new Long(parentID));
							DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
							dobj.addRow(ciTypeHieRow);
							dobj = ResourcesUtil.getInstance().add(dobj);
						}
						// This runs after every case, so the child ends up with the parent's MAPTO
						// value, overwriting any null set above.
						Criteria c = new Criteria (Column.getColumn("CIType","TYPEID"),ciTypeID,QueryConstants.EQUAL);
						DBUtilities.getInstance().updateColumnStatus("CIType","MAPTO",mapTo,c);
					}catch (Exception e) {
						e.printStackTrace();
						mess = "Failed";
					}
					pout.print("<STATUS>"+mess+"</STATUS>");
					pout.print("</result>");
					pout.close();
					return null;
				}else if ("delCIType".equals(from)){
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					PrintWriter pout = response.getWriter();
					pout.print("<result>");
					String mess = "";
					Long ciTypeID = new Long(request.getParameter("ciTypeID"));
					System.out.println(" delete ciTypeID="+ciTypeID);
					try{
						CMDBUtil.getInstance().deleteCIType(ciTypeID);
						mess = "Success";
					}catch (Exception e) {
						e.printStackTrace();
						mess = "Failed";
					}
					pout.print("<STATUS>"+mess+"</STATUS>");
					pout.print("</result>");
					pout.close();
					return null;
				}else if ("addCIType".equals(from)){
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					PrintWriter pout = response.getWriter();
					pout.print("<result>");
					String mess = "";
					Long ciTypeID = new Long(request.getParameter("ciTypeID"));
					System.out.println(" add ciTypeID="+ciTypeID);
					System.out.println(" add ciTypeName="+request.getParameter("ciTypeName"));
					try{
						// addCITypeData reads the type's fields from the request. On any exception
						// AssetUtil.rollback is called before "Failed" is written.
						CMDBUtil.getInstance().addCITypeData(request,ciTypeID);
						mess = "Success";
					}catch (Exception e) {
						AssetUtil.rollback();
						e.printStackTrace();
						mess = "Failed";
					}
					pout.print("<STATUS>"+mess+"</STATUS>");
					pout.print("</result>");
					pout.close();
					return null;
				}else if ("updateIndex".equals(from)){
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					PrintWriter pout = response.getWriter();
					pout.print("<result>");
					String mess = "";
					// set is a comma list of "attributeId:column" pairs in display order. Column 1
					// gets odd indexes and column 2 gets even ones, each counted separately. For
					// example, "11:1,12:2,13:1,14:1" gives 11→1, 12→2, 13→3 and 14→5. Pairs naming
					// any other column are skipped, and a missing set ends as "Failed".
					String set = request.getParameter("set");
					try{
						String []citypeAttSet = set.split(",");
						int right = 1;
						int left = 1;
						int index = 1;
						for(int i=0; i<citypeAttSet.length; i++){
							logger.log(Level.INFO,"the citypeAttSet="+citypeAttSet[i]);
							String [] indexSet = citypeAttSet[i].split(":");
							if(indexSet[1].equals("1")){
								index = (right*2) -1;
								logger.log(Level.INFO,"the indexL="+index);
								CMDBUtil.getInstance().updateCITypeAttIndex(new Long(indexSet[0]),new Integer(index));
								right++;
							}else if(indexSet[1].equals("2")){							
								index = left*2;
								logger.log(Level.INFO,"the indexR="+index);
								CMDBUtil.getInstance().updateCITypeAttIndex(new Long(indexSet[0]),new Integer(index));
								left++;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
						mess = "Failed";
					}
					pout.print("<STATUS>"+mess+"</STATUS>");
					pout.print("</result>");
					pout.close();
					return null;
				}else if ("deleteCITypeAtt".equals(from)){
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					PrintWriter pout = response.getWriter();
					pout.print("<result>");
					String mess = "";
					String attID = request.getParameter("attID");
					String ciTypeID = request.getParameter("ciTypeID");
					logger.log(Level.INFO,"the attID="+attID+"=ciTypeID="+ciTypeID);
					try{
						// The client may send the literal text "null" for ciTypeId. In that case
						// no deletion is attempted.
						if(!"null".equalsIgnoreCase(ciTypeID))
							CMDBUtil.getInstance().deleteAttributes(new Long(ciTypeID), new Long(attID) ,true);
					}catch(Exception e){
						e.printStackTrace();
						mess = "Failed";
					}
					pout.print("<STATUS>"+mess+"</STATUS>");
					pout.print("</result>");
					pout.close();
					return null;
				}else if ("editAttribute".equalsIgnoreCase(from)){
					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");				
					PrintWriter pout = response.getWriter();
					String attID = request.getParameter("attID");
					logger.log(Level.INFO,"=attID="+attID);
					JSONObject jsonObj = new JSONObject();
					// getAttributeDO runs outside the inner try. A bad attID therefore escapes to
					// the outer catch and the list view forward, not into a JSON failure status.
					DataObject daob = CMDBUtil.getInstance().getAttributeDO(new Long (attID));
					try{					
						// Every Attributes row writes the same keys, so if several rows came back,
						// the last row's values are the ones sent.
						Iterator it = daob.getRows("Attributes");
						while(it.hasNext()){
							Row row = (Row)it.next();
							jsonObj.put("attributeID", (Long)row.get("ATTRIBUTEID"));
							String tempAttName = (String)row.get("ATTRIBUTE");
							// The stored name is tried as a resource bundle key. If the lookup
							// throws, the raw stored text is kept; the source field name below is
							// handled the same way.
							try{
								tempAttName = bnd.getString(tempAttName);
							}catch(Exception ee){}
							jsonObj.put("attribute", tempAttName);
							jsonObj.put("attDescription", (String)row.get("DESCRIPTION"));							
							String dataType = (String)DBUtilities.getInstance().getResultObject("Datatype",new Criteria(Column.getColumn("Datatype","DATATYPEID"),row.get("DATATYPEID"),QueryConstants.EQUAL),"DATATYPE");
							jsonObj.put("dataType", dataType);
							jsonObj.put("sourceFieldId", (Long)row.get("SOURCEFIELDID"));
							if(row.get("SOURCEFIELDID") != null){
								String sfName = (String)DBUtilities.getInstance().getResultObject("SourceFields",new Criteria(Column.getColumn("SourceFields","SOURCEFIELDID"),(Long)row.get("SOURCEFIELDID"),QueryConstants.EQUAL),"DISPLAYNAME");
								try{
									sfName = bnd.getString(sfName);
								}catch(Exception ee){}
								jsonObj.put("sfName", sfName);
							}
							jsonObj.put("typeOfField",(String) row.get("TYPEOFFIELD"));
							// Picklist values are added only for a "pick-list" field that has no
							// source field.
							if("pick-list".equals((String) row.get("TYPEOFFIELD")) && row.get("SOURCEFIELDID") == null){
								ArrayList ar = new ArrayList();
								Iterator itr = daob.getRows("PicklistValues");
								while(itr.hasNext()){
									Row pickRow = (Row)itr.next();
									ar.add(pickRow.get("VALUE"));
								}
								jsonObj.put("picklistValues", ar);
							}
						}					
						jsonObj.put("status", "success");
					}catch(Exception e){
						e.printStackTrace();
						jsonObj.put("status", "failure");
					}
					logger.log(Level.FINE,"=jsonObj="+jsonObj.toString());
					jsonObj.write(pout);
					pout.close();
					return null;
				}else if ("addSysAtt".equals(from)){
					// The reply is the bare text "Success" or "Fail", with no content type set.
					// ciTypeId is read here only for the log, because addSysAtt reads the request
					// itself.
					PrintWriter pout = response.getWriter();
					String ciTypeId = request.getParameter("ciTypeId");
					logger.log(Level.INFO,"=ciTypeId="+ciTypeId);				
					ArrayList ar = new ArrayList();
					String mess = "";
					try{
						CMDBUtil.getInstance().addSysAtt(request);
						mess = "Success";
					}
					catch(Exception e){ 
						e.printStackTrace();
						mess = "Fail";
					}
					pout.print(mess);
					pout.close();
					return null;
				}else if ("updateRelAttribute".equals(from)){
					String attID = (String)request.getParameter("attributeId");
					String relationShipID = (String) request.getParameter("relationshipId");
					try{
						// The update runs only when the attribute id is present and not the text
						// "null" and a relationship id was sent. The STATUS below depends only on
						// whether relationshipId was sent, because an update exception is only
						// printed.
						if(attID != null && !"null".equals(attID) && relationShipID != null){
							CMDBUtil.getInstance().updateRelAttribute(request, new Long(attID), new Long(relationShipID));
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					PrintWriter pout = response.getWriter();
					pout.print("<result>");
					if(relationShipID != null){
						pout.print("<STATUS>Success</STATUS>");
						// relationshipId is echoed from the raw request, so it is XML-encoded
						// before going into the reply.
						pout.print("<RELATIONSHIPID>"+XSSEncoder.getInstance().encodeXML(relationShipID)+"</RELATIONSHIPID>");
					}else{
						pout.print("<STATUS>Failed</STATUS>");
					}					
					pout.print("</result>");
					pout.close();
					return null;
				}else if ("addImage".equals(from)){
					logger.log(Level.INFO, "Changing the image");
					CITypeUtilsForm ciUtilsForm  = (CITypeUtilsForm) form;
					String ciTypeLogoSubmit = ciUtilsForm.getSaveCITypeLogo();
					// A null save field means the popup is only opening. The else branch then
					// copies ciTypeId into the form and the page is shown; otherwise the upload is
					// processed.
					if(ciTypeLogoSubmit != null){
						if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
							ArrayList <UploadedFileItem> fileList = (ArrayList)request.getAttribute("MULTIPART_FORM_REQUEST");
							// Only the first uploaded item is used.
							UploadedFileItem ciTypeLogo = fileList.get(0);														
							// The upload layer records a failed upload on the item, and its error
							// code is mapped to a message shown on the page.
							if(ciTypeLogo.getException()!=null){
								String errorMessage = AttachmentUtil.getInstance().getErrorMessage(ciTypeLogo.getException().getErrorCode());
								ServiceDeskUtil.addFailureMessage(request, errorMessage ,false);
								request.setAttribute("failure",errorMessage);
							}else{
								ImageInfo imgInfo = new ImageInfo();
								InputStream stream = null;
								try {
									String ciTypeId = ciUtilsForm.getCiTypeId();
									DataObject ciTypesDO = CMDBUtil.getInstance().getAllCITypes();
									Criteria ciTypeCr = new Criteria(Column.getColumn("CIType","TYPEID"),new Long(ciTypeId),QueryConstants.EQUAL);
									Row ciTypeRow = ciTypesDO.getRow("CIType",ciTypeCr);
									// ISDEFAULT is unboxed, so a null value throws and is reported
									// through the generic failure message in the catch below.
									boolean isDefault = (Boolean)ciTypeRow.get("ISDEFAULT");
									logger.log(Level.FINE," Inside Logo Submit .......... ");									
									String fileName = SDDataManager.getInstance().getRootDir()
											+ "custom" + File.separator
											+ "customimages" + File.separator;
									// A non-default type gets a file named from its id; for
									// example, type 12 gets citype_12_icon.png under
									// custom/customimages. A default type overwrites the file its
									// IMAGEPATH already names.
									String imagePath = "citype_"+ciTypeId+"_icon.png";							
									logger.log(Level.FINE, "isDefault.................:"+isDefault);
									if(isDefault){
										imagePath =(String)ciTypeRow.get("IMAGEPATH");
									}
									fileName = fileName+imagePath;
									logger.log(Level.FINE, "Path.................:"+fileName+File.separator);
									stream = ciTypeLogo.getDiskFileItem().getInputStream();
									logger.log(Level.FINE,"Stream.................:"+stream);
									// ImageInfo reads the stream's header to find the format.
									// Acceptance therefore rests on the file content, not on the
									// uploaded file's name.
									imgInfo.setInput(stream);
									boolean imgTest = imgInfo.check();
									if (imgTest)
									{
										String format = (imgInfo.getFormatName());
										String mime = (imgInfo.getMimeType());
										int height = (imgInfo.getHeight());
										int width = (imgInfo.getWidth());
										logger.log(Level.INFO, "Format : {0} \n MimeType : {1}\t\n Width : {2} \n Height : {3}",new Object[]{format,mime,width,height});
										if (!(format.equalsIgnoreCase("png") || format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("gif")))
										{
											logger.log(Level.FINE, "not an accepted image format");
											ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.invalidimageformat"),false);
										}
										else if (imgTest)
										{
											// The check stream is closed and the old file deleted
											// before the copy, because the extension may change
											// below.
											stream.close();
											new File(fileName).delete();
											try
											{
												// The extension is replaced by the detected format.
												// For example, a GIF uploaded for citype_12_icon.png
												// is written as citype_12_icon.gif, and that name is
												// what gets stored.
												String fileNameWithoutExtension = FilenameUtils.removeExtension(fileName);
												fileName = fileNameWithoutExtension+"."+format.toLowerCase();
												String imagePathWithoutExtension = FilenameUtils.removeExtension(imagePath);
												imagePath = imagePathWithoutExtension+"."+format.toLowerCase();
												FileUtils.copyFile(ciTypeLogo.getUploadedFile(),new File(fileName));
											}
											catch(Exception e)
											{
												e.printStackTrace();
												ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.minattach.message"),false);
												request.setAttribute("failure", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.file.notmoved"));									
											}
											Long ciTypeIdL = new Long(ciTypeId);
											Criteria c1 = new Criteria (Column.getColumn("CIType","TYPEID"),ciTypeIdL,QueryConstants.EQUAL);
											// IMAGEPATH and ICON both receive the bare file name,
											// not the full path.
											DBUtilities.getInstance().updateColumnStatus("CIType","IMAGEPATH",imagePath,c1);	
											DBUtilities.getInstance().updateColumnStatus("CIType","ICON",imagePath,c1);	
											request.setAttribute("updatedImageName",imagePath);
											// child types without their own image inherit the new one
											Vector childVec = CMDBUtil.getInstance().getChildCITypeIds(ciTypeIdL, null);
											logger.log(Level.FINE, "childVec.................:"+childVec);
											Criteria childTypeCr = new Criteria(Column.getColumn("CIType","TYPEID"),childVec.toArray(),QueryConstants.IN);
											childTypeCr = childTypeCr.and(new Criteria(Column.getColumn("CIType","IMAGEPATH"),null,QueryConstants.EQUAL));
											// ICON is set with the same criterion, so for the
											// inheriting children both columns carry the same
											// name.
											DBUtilities.getInstance().updateColumnStatus("CIType","IMAGEPATH",imagePath,childTypeCr);	
											DBUtilities.getInstance().updateColumnStatus("CIType","ICON",imagePath,childTypeCr);	
										}
										else
										{
											logger.log(Level.FINE, "size of image is not accepted.");
											ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.invalidimageformat"),false);
										}
									}
									else
									{
										logger.log(Level.FINE, "Invalid image file format");
										ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.invalidimageformat"),false);
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
									logger.log(Level.INFO,"Exception while LOG LOGO settings ",e);
									ServiceDeskUtil.addFailureMessage(request, "Exception while LOG LOGO settings ",true);
								}
								finally
								{
									// The stream is closed here as well, which covers the paths
									// where the check failed or threw before the close in the
									// accepted branch.
									try
									{
										if (stream != null)
										{
											stream.close();
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
										logger.log(Level.INFO,"Exception while LOG LOGO settings ",e);
										ServiceDeskUtil.addFailureMessage(request, "Exception while LOG LOGO settings stream.close ",true);
									}
								}
								logger.log(Level.INFO,"the file size="+ciTypeLogo.getFileSize());
								logger.log(Level.INFO,"the file name="+ciTypeLogo.getFileName());
							}
						}
					}else{
						String ciTypeId = request.getParameter("ciTypeId");
						ciUtilsForm.setCiTypeId(ciTypeId);
					}
					// The logo page is shown both when the popup opens and after a submit,
					// together with any failure message added above.
					return mapping.findForward("goToCITypeAddLogoPage");
				}else if ("getProductNames".equals(from)){
					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");				
					PrintWriter pout = response.getWriter();
					String ciTypeId = request.getParameter("ciTypeId");					
					String rowId = request.getParameter("rowId");
					// The product-name map becomes the JSON object's keys. rowId is added so the
					// reply names the row it answers.
					HashMap hm = CMDBUtil.getInstance().getCITypeProductNames(new Long(ciTypeId));
					JSONObject jsonObj = new JSONObject(hm);
					jsonObj.put("rowId", rowId);
					pout.print(jsonObj.toString());					
					pout.close();
					return null;
				}else if ("bulkAddCI".equals(from)){
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					PrintWriter pout = response.getWriter();
					pout.print("<result>");
					try{
						ArrayList ar = handleBulkCIAdd (request);
						// ArrayList.toString gives a bracketed list of the new CI ids, for example
						// "[101, 102]".
						pout.print("<ciIds>"+ar.toString()+"</ciIds>");
						pout.print("<message>Success</message>");
					}catch(Exception e){
						pout.print("<message>failure</message>");
						e.printStackTrace();
					}				
					pout.print("</result>");
					pout.close();
					return null;
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}			
			// Reached when "from" matches no branch, or when an exception escapes a branch before
			// it returns.
			return mapping.findForward("displayListView");
    }
    
    /**
     * Creates one CI for each submitted row and returns the ids of the CIs that were created and
     * related. Each row goes to a path chosen by its CI type, and each new CI is then related to
     * the CI named by the ciId parameter.
     */
    private ArrayList handleBulkCIAdd(HttpServletRequest request) throws Exception{
    	Map map = request.getParameterMap();		
		ArrayList ciIdArr = new ArrayList();			
		// Looked up once; every asset or workstation created in the loop is given the "In Store"
		// state.
		Long resState = (Long)DBUtilities.getInstance().getResultObject("ResourceState",new Criteria(Column.getColumn("ResourceState","STATEDESC"),"In Store",QueryConstants.EQUAL),"RESOURCESTATEID");
		try{
			ArrayList ar = new ArrayList();
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){
				String formElementName = ((String)it.next());
				// Rows are found from parameter names. For example, "CIType_7" gives row id "7",
				// whose other fields are read as Value_7, relationshipType_7 and ProductType_7.
				// Rows are processed in the parameter map's key order.
				if(formElementName.indexOf("CIType_")!=-1)
				{
					String [] rowId = formElementName.split("_");
					ar.add(rowId[1]);
				}
			}
			Vector vec = new Vector();
			for(int i=0; i<ar.size(); i++){
				String rowId = (String)ar.get(i);
				String ciTypeId = request.getParameter("CIType_"+rowId);
				// ciId is a single request-wide parameter and is the same for every row: it is the
				// CI that each new CI is related to.
				String ciId = request.getParameter("ciId");
				String ciName = request.getParameter("Value_"+rowId);
				String relationshipTypeId = request.getParameter("relationshipType_"+rowId);
				String componentIDStr = request.getParameter("ProductType_"+rowId);
				Long componentId = null;
				logger.log(Level.INFO,"==ciTypeId="+ciTypeId+"=ciName="+ciName+"=componentID="+componentIDStr);
				DataObject daob = ResourcesUtil.getInstance().constructDataObject();
				Object otherMapTo = DBUtilities.getInstance().getResultObject("CIType",new Criteria(Column.getColumn("CIType","TYPEID"),new Long(ciTypeId),QueryConstants.EQUAL),"OTHERMAPTO");
				boolean addedInCI = false;
				// A non-null MAPTO sends the row down the product-backed asset or workstation
				// path. Otherwise OTHERMAPTO picks the user, group or service form, and any
				// remaining row falls to a plain CI.
				Long componentTypeId = (Long)DBUtilities.getInstance().getResultObject("CIType",new Criteria(Column.getColumn("CIType","TYPEID"),new Long(ciTypeId),QueryConstants.EQUAL),"MAPTO");
				if(componentTypeId != null){
					try{
						// ProductType holds either an existing component id or, when it does not
						// parse as a number, the name of a new product.
						componentId = new Long(componentIDStr);
					}catch(NumberFormatException numEx){
						// not an id: a new product name, so create the product first
						DataObject productDaob = ResourcesUtil.getInstance().constructDataObject();
						Row productRow = new Row("ComponentDefinition");				
						productRow.set("COMPONENTNAME", componentIDStr);
						productRow.set("COMPONENTTYPEID", componentTypeId);
						productDaob.addRow(productRow);
						// After the add, COMPONENTID is read back from the same row object to get
						// the new product's id.
						productDaob = ResourcesUtil.getInstance().add(productDaob);
						componentId = (Long)productRow.get("COMPONENTID");
					}
					// Workstation and server types use the workstation form, which is also marked
					// as a server when isServerForCIType says so; all other product-backed types
					// use the asset form.
					if(CMDBUtil.getInstance().isWSORServerType(new Long(ciTypeId))){
						addedInCI = true;
						AddWorkstationForm form = new AddWorkstationForm();
						form.setWsName(ciName);
						form .setComponentID(componentId.toString());
						form .setCiTypeId(ciTypeId);					
						form .setCiName(ciName);
						if(CMDBUtil.getInstance().isServerForCIType(new Long(ciTypeId))){
							form.setIsServer("true");
						}
						String model = (String)DBUtilities.getInstance().getResultObject("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition","COMPONENTNAME"),componentId,QueryConstants.EQUAL),"MAPTO");
						form.setWsModel(model);
						form.setResourceState(resState.toString());
						Long loggedInUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
						daob = CMDBUtil.getInstance().handleAddCI(form);
					}else{
						addedInCI = true;
						AssetDefForm form = new AssetDefForm();
						form.setAssetName(ciName);;
						form .setComponentID(componentId.toString());
						form .setCiTypeId(ciTypeId);					
						form .setCiName(ciName);
						form.setResourceState(resState.toString());
						Long loggedInUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
						daob = CMDBUtil.getInstance().handleAddCI(form);
					}
				}else if(otherMapTo != null){
					logger.log(Level.INFO,"The otherMapTo==="+otherMapTo);
					if("User".equals(otherMapTo)){
						addedInCI = true;							
						RequesterDefForm form = new RequesterDefForm();
						form.setFullName(ciName);
						form.setCiTypeId(ciTypeId);
						form.setCiName(ciName);							
						daob = CMDBUtil.getInstance().handleAddCI(form);
					}else if("groups".equals(otherMapTo)){
						addedInCI = true;							
						QueueDefForm form = new QueueDefForm();
						form.setQueueName(ciName);
						form.setCiTypeId(ciTypeId);
						form.setCiName(ciName);							
						daob = CMDBUtil.getInstance().handleAddCI(form);
					}else if("IT Service".equals(otherMapTo)){
						addedInCI = true;							
						ServiceDefForm form = new ServiceDefForm();
						form.setServiceName(ciName);
						form.setCiTypeId(ciTypeId);
						form.setCiName(ciName);							
						daob = CMDBUtil.getInstance().handleAddCI(form);
					}
				}
				// Only rows that matched no mapped path reach here, including OTHERMAPTO values
				// other than the three named above. This path adds its DataObject in a transaction
				// of its own.
				if(!addedInCI){
					AddCIForm form = new AddCIForm();
					form.setCiName(ciName);
					form.setCiTypeId(ciTypeId);
					logger.log(Level.INFO,"the value=="+form.getCiTypeId());
					daob = CMDBUtil.getInstance().handleAddCI(form,daob);
					try{
						ResourcesUtil.getInstance().getUserTransaction().begin();
						daob = ResourcesUtil.getInstance().add(daob);
						ResourcesUtil.getInstance().getUserTransaction().commit();
					}catch (Exception e) {
						AssetUtil.rollback();
						// The rethrown exception is caught by the outer catch. Processing stops at
						// this row, and only the ids collected so far are returned.
						throw e;
					}
				}
				logger.log(Level.INFO,"The daob==="+daob);
				// The id is taken from the first CI row, related to ciId with the row's
				// relationship type, and collected. A DataObject without a CI table adds nothing
				// to the result.
				if(daob.containsTable("CI")){
					Row ciTypeRow = daob.getFirstRow("CI");
					Long ciId2 = (Long)ciTypeRow.get("CIID");
					AddRelationshipForWSForm form = new AddRelationshipForWSForm();
					String[] ciIds = {ciId2.toString()};
					form.setCheckbox(ciIds);
					form.setciId(ciId);
					form.setRelationshipTypeId(relationshipTypeId);
					CMDBUtil.getInstance().addRelationshipForCI(form);
					ciIdArr.add(ciId2);
				}
			}
		}catch(Exception e){
			// Any failure ends the loop and the partial list is still returned, so the caller
			// writes Success with whatever ids were gathered.
			e.printStackTrace();
		}
		return ciIdArr;
    }
}
