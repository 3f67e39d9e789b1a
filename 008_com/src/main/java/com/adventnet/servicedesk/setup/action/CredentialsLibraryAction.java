/*
 * Struts action for the credentials library admin pages, active only when the IT help desk setting
 * and the Assets module are both enabled. It dispatches on the action parameter to write the
 * protocol list as XML, to save, load or delete credentials as JSON, or to forward to a page.
 * Saving builds or edits a data object that links a Credentials row with PasswordInfo rows and one
 * protocol-specific detail row, and hands it to ResourcesUtil to persist. Protocol branches
 * compare ids against instance fields that initProtocolIds fills from the Protocols table by name,
 * so each method that branches on protocol calls it first. Secrets arrive RSA- or AES-encrypted
 * from the client and are decrypted through SecurityUtil before storage, while editCredential
 * reports only whether they exist.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.security.Encoder;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.SCCMUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class CredentialsLibraryAction extends Action
{
	private Logger logger = Logger.getLogger(CredentialsLibraryAction.class.getName());
	/**
	 * Protocol ids by kind, each 0 until initProtocolIds copies it from the Protocols table.
	 * addCredential, updateCredential and editCredential refresh them on each call and then
	 * compare a protocol id against them in a fixed if/else order, so if two fields hold the same
	 * id the earlier branch wins. They live on the action instance, not on the request.
	 */
	private int windowsProtocol = 0, sshTelnetProtocol = 0, snmpProtocol = 0, snmpV3Protocol = 0, vmwareProtocol = 0, rdsProtocol = 0, httpProtocol = 0, sccmProtocol = 0;
	/**
	 * Key names used in the JSON replies: saveCredential, deleteCredential and editCredential each
	 * write STATUS, with failed as its value on error, and MESSAGE carries the error text.
	 */
	private String status = "STATUS";
	private String message = "MESSAGE";
	private String failed="FAILED";

	/**
	 * Forwards to AuthError unless the IT help desk setting and the Assets module are both
	 * enabled, and also for save or delete requests sent by any method other than POST. Actions
	 * that write their own XML or JSON reply return null so Struts performs no forward; addNew
	 * opens addNewCredential, and any other or missing action shows CredentialsLibraryList.
	 */
	@Override
		public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
		{
			if(MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
			    // The admin tab title comes from the request's resource bundle and is set before
			    // dispatch, so every forwarded page gets it.
			    request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			    ActionForward actForward = null;
			    String forwardStr = "CredentialsLibraryList";
			    String action = request.getParameter("action");
				logger.log(Level.INFO,"DEBUG : action - {0}",action);
			    if("saveCredential".equals(action)){
			    	// Requests that change data are refused unless sent by POST, before any
			    	// parameter is read.
			    	if(!"POST".equals(request.getMethod())) {
						return mapping.findForward("AuthError");
			    	}
			        saveCredential(request,response);
			        return null;
			    }
			    else if("deleteCredential".equals(action)){
			    	if(!"POST".equals(request.getMethod())) {
						return mapping.findForward("AuthError");
			    	}
			        deleteCredential(request,response);
			        return null;
			    }
			    else if("getProtocols".equals(action)){
			        setProtocols(request,response);
			        return null;
			    }
			    else if("editCredential".equals(action)) {
			        editCredential(request,response);
			        return null;
			    }
			    else if("addNew".equals(action)) {
			        forwardStr = "addNewCredential";
			    }
			    // Reached for addNew and for any action value that matched no branch, including a
			    // null action.
			    actForward = mapping.findForward(forwardStr);
			    return actForward;
			}
			else{
			    return mapping.findForward("AuthError");
			}
		}
	
	/**
	 * Writes a ProtocolList XML document of Protocol elements. With a deviceTypeId it joins
	 * DiscoveryProtocols to DeviceTypes and Protocols and keeps only the protocols linked to that
	 * device type; without one it lists every Protocols row. In both cases the rows are sorted by
	 * PROTOCOLID in ascending order.
	 */
	private void setProtocols(HttpServletRequest request, HttpServletResponse response) throws Exception{
	    String deviceTypeId = (String)request.getParameter("deviceTypeId");
	    SelectQuery sq = null;
	    if (deviceTypeId!=null) {
	        sq=new SelectQueryImpl(Table.getTable("DiscoveryProtocols"));
	        // Both joins use the same join type constant; columns from all three tables are
	        // selected, but only the Protocols rows are read below.
	        Join dpJoinDT = new Join("DiscoveryProtocols","DeviceTypes", new String[]{"DEVICETYPEID"},new String[]{"DEVICETYPEID"},2);
	        sq.addJoin(dpJoinDT);
	        Join dpJoinProt = new Join("DiscoveryProtocols","Protocols", new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},2);
	        sq.addJoin(dpJoinProt);
	        sq.addSelectColumn(Column.getColumn("DiscoveryProtocols","*"));
	        sq.addSelectColumn(Column.getColumn("DeviceTypes","*"));
	        sq.addSelectColumn(Column.getColumn("Protocols","*"));
	        // deviceTypeId is passed as the raw request string; an id with no linked protocols
	        // gives an empty ProtocolList element.
	        sq.setCriteria(new Criteria(Column.getColumn("DeviceTypes", "DEVICETYPEID"), deviceTypeId,0));
	    }
	    else
	    {
	    	sq=new SelectQueryImpl(Table.getTable("Protocols"));
	    	sq.addSelectColumn(Column.getColumn("Protocols","*"));
		}
	    // Sorting matters for the SNMP handling below: the held SNMP V1/V2 tag is written only if
	    // its row comes before the SNMP V3 row in this order.
	    sq.addSortColumn(new SortColumn(Column.getColumn("Protocols","PROTOCOLID"),true));
	    DataObject dObject = (DataObject) DataAccessUtil.getInstance().get(sq);
	    Iterator protocolsRows = dObject.getRows("Protocols");
	    String snmpProtocolTemp = "";
	    StringBuffer sb= new StringBuffer("<ProtocolList>");
	    while (protocolsRows.hasNext()) {
	    	Row protocolRow = (Row)protocolsRows.next();
	        Long protocolId = (Long)protocolRow.get("PROTOCOLID");
	        String protocol = (String)protocolRow.get("PROTOCOLNAME");
	        // The SNMP V1/V2 tag is held back, not appended, and is written directly in front of
	        // the SNMP V3 tag so the two stay next to each other. Example: ids 1 Windows, 3 SNMP
	        // V1/V2, 4 SSH and 5 SNMP V3 give the order Windows, SSH, SNMP V1/V2, SNMP V3. If no
	        // SNMP V3 row follows, the V1/V2 tag is never written.
	        if("SNMP V1/V2".equals(protocol)){
	        	// Protocol names are XML-encoded before they go into an attribute; the numeric id
	        	// is written as it is.
	        	snmpProtocolTemp = "<Protocol ProtocolId=\""+protocolId.toString()+"\" ProtocolName = \""+XSSEncoder.getInstance().encodeXML(protocol)+"\"/>";
	        }
	        else if("SNMP V3".equals(protocol)){
	        	sb.append(snmpProtocolTemp).append("<Protocol ProtocolId=\"").append(protocolId).append("\" ProtocolName=\"").append(XSSEncoder.getInstance().encodeXML(protocol)).append("\"/>");
	        }
	        else{
	        	sb.append("<Protocol ProtocolId=\"").append(protocolId).append("\" ProtocolName=\"").append(XSSEncoder.getInstance().encodeXML(protocol)).append("\"/>");
	        }
	    }
	    sb.append("</ProtocolList>");
	    // Content type and encoding are set before getWriter is called, which the servlet API
	    // needs for the writer to use UTF-8.
	    response.setContentType("text/xml");
	    response.setCharacterEncoding("UTF-8");
	    PrintWriter out = response.getWriter();
	    // Closing the writer ends the response; execute then returns null, so no page is rendered
	    // after it.
	    out.print(sb);
	    out.close();
	}
	
	/**
	 * Takes the update path when credentialId is non-empty and the insert path otherwise, and
	 * replies with JSON holding STATUS, plus ACTION once the add or update has returned. Errors
	 * become messages: a ServiceDeskException uses the text mapped to its error code and falls
	 * back to its own message. A DataAccessException on the credentials table uses the cred.exist
	 * resource text, and on any other table the generic save error. Any other exception reports
	 * its cause.
	 */
	private void saveCredential(HttpServletRequest request,HttpServletResponse response) throws Exception{
	    JSONObject jsonObj=new JSONObject();
	    response.setContentType("text/JSON");
	    response.setCharacterEncoding("UTF-8");
	    // The writer is obtained before the try block, so a failure here reaches execute instead
	    // of producing a JSON error.
	    PrintWriter pout = response.getWriter();
	    try {
		    String credentialId = request.getParameter("credentialId");                
	        DataObject credDO = null;
	        // An empty credentialId is treated like a missing one and leads to an insert.
	        if(credentialId != null && !"".equals(credentialId)){
	            credDO = updateCredential(request);
	            jsonObj.put("ACTION","UPDATE");
	        }
	        else{
	            credDO = addCredential(request);
	            jsonObj.put("ACTION","ADD");
	        }
	
	        // When the form was opened as a popup, the reply tells the page to close it and
	        // returns parentElementId unchanged, together with the saved credential's id and name
	        // read from the data object that add or update returned.
	        if(request.getParameter("popUp") != null)
	        {
	        	jsonObj.put("CLOSEPOPUP","TRUE");
	        	jsonObj.put("PARENTELEMENTID",request.getParameter("parentElementId"));
	        	if(credDO != null && credDO.containsTable("Credentials")){
	        		Long credId = (Long) credDO.getFirstValue("Credentials", "CREDENTIALID");
	        		String credName = (String) credDO.getFirstValue("Credentials", "NAME");
	        		jsonObj.put("CREDENTIALID", credId);
	        		jsonObj.put("CREDENTIALNAME", credName);
	        	}
	        }
	
	        jsonObj.put(status,"SUCCESS");
	    } catch(ServiceDeskException sde) {
	        sde.printStackTrace();
	        jsonObj.put(status,failed);
	        // The error code is boxed and looked up through ServiceDeskUtil; a null result means
	        // no mapped text exists, so the exception message is used.
	        String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(Integer.valueOf(sde.getErrorCode()));
	        if(errorMsg == null){
	            errorMsg = sde.getMessage();
	        }
	        jsonObj.put(message,errorMsg);
	    }
	
	    catch(DataAccessException dae){
	        logger.log(Level.SEVERE,"Exception during save a credential : {0}",dae.getMessage());
	        dae.printStackTrace();
	        String errMsg = null;
	        // Only a failure reported against the credentials table, compared without regard to
	        // case, gets the cred.exist text; a null table name takes the generic branch.
	        if(dae.getTableName()!=null && dae.getTableName().equalsIgnoreCase("credentials")){
	            errMsg =ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.asset.credentialslibrary.cred.exist");
	        }
	        else{
	            errMsg=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.archive.adminSetup.saveErrorMsg");
	        }
	        jsonObj.put(status,failed);
	        jsonObj.put(message,errMsg);
	    }
	
	    catch (Exception e) {
	        e.printStackTrace();
	        jsonObj.put(status,failed);
	        // org.json drops a key whose value is null, so when the exception has no cause the
	        // reply has STATUS FAILED and no MESSAGE.
	        jsonObj.put(message,e.getCause());
	    }
	    pout.print(jsonObj.toString());
	    pout.close();
	}
	
	/**
	 * Deletes the credentials whose ids arrive as repeated credentialId values while guarding the
	 * credential with the fixed name that checkForCiscoCredential looks for. A single id naming
	 * that credential fails with its own message; in a longer list that id is removed and the rest
	 * are deleted. The reply is JSON with SUCCESS, or FAILED with the text held in errMsg.
	 */
	private void deleteCredential(HttpServletRequest request,HttpServletResponse response) throws Exception{
		logger.log(Level.INFO,"DEBUG : delete credential");
	    JSONObject jsonObj=new JSONObject();
	    response.setContentType("text/JSON");
	    response.setCharacterEncoding("UTF-8");
	    PrintWriter pout = response.getWriter();
	    
	    // The generic failure text is loaded before the try block so the catch block has a message
	    // for any error; the single-id guard below replaces it just before throwing.
	    String errMsg =ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.credentiallibrary.deletecred.failure");
	    
	    try
	    {
	    	String[] credIds = request.getParameterValues("credentialId");
	    	// A missing or empty id list deletes nothing and still reports SUCCESS.
	    	if(credIds != null && credIds.length > 0)
	    	{
	    		if(credIds != null && credIds.length == 1)
	    		{
	    			// With exactly one id, a match on the fixed name stops the delete by throwing,
	    			// and the catch below turns that into a FAILED reply with the specific text.
	    			if (checkForCiscoCredential(credIds)) 
	    			{
	    				errMsg =ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.credentiallibrary.deleteciscocred.failure");
	    				throw (new Exception(errMsg));
	    			}
	    			// ResourcesUtil.delete removes the Credentials rows that match the criteria
	    			// built from the id strings as sent.
	    			Criteria criteria = new Criteria(Column.getColumn("Credentials","CREDENTIALID"), credIds, 8);
	    			ResourcesUtil.getInstance().delete(criteria);
	    		}
	    		else
	    		{
	    			// With several ids, the fixed-name credential is dropped from the set and the
	    			// others are deleted. Example: ids 5, 9 and 12, where 9 is the fixed-name
	    			// credential, delete 5 and 12 and report SUCCESS.
	    			if(checkForCiscoCredential(credIds))
	    			{
	    				// The set also removes duplicate ids. getCiscoCredId returns the id as a
	    				// string, so the match is by text: a request id of 09 does not equal a
	    				// stored 9.
	    				HashSet<String> credSet = new HashSet<String>(Arrays.asList(credIds));
	    				String ciscoId = getCiscoCredId();
	    				if( ciscoId != null && credSet != null && credSet.contains(ciscoId))
	    				{
	    					credSet.remove(ciscoId);
	    					String[] credIds2 = new String[credSet.size()];
	    					credSet.toArray(credIds2);
	    					Criteria criteria = new Criteria(Column.getColumn("Credentials","CREDENTIALID"), credIds2, 8);
	    					ResourcesUtil.getInstance().delete(criteria);
	    				}
	    				else
	    				{
	    					// Reached when getCiscoCredId returns null or an id that is not in the
	    					// request set; the whole list is then deleted.
	    					Criteria criteria = new Criteria(Column.getColumn("Credentials","CREDENTIALID"), credIds, 8);
	    					ResourcesUtil.getInstance().delete(criteria);
	    				}
	    			}
	    			else
	    			{
	    				Criteria criteria = new Criteria(Column.getColumn("Credentials","CREDENTIALID"), credIds, 8);
	    				ResourcesUtil.getInstance().delete(criteria);
	    			}
	    		}
	    	}
	    	jsonObj.put(status,"SUCCESS");
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	        jsonObj.put(status,failed);
	        jsonObj.put(message,errMsg);
	    }
	    pout.print(jsonObj.toString());
	    pout.close();
	}
	
	/**
	 * Fills the protocol id fields by scanning each Protocols row and matching names by substring,
	 * not by equality, so one name can set more than one field. When several rows contain the same
	 * substring, the last one read wins, and because no sort is requested the winner depends on
	 * the row order the query returns. A protocol missing from the table leaves its field at the
	 * value it already held, which is 0 on a new instance.
	 */
	private void initProtocolIds() throws Exception{
	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Protocols"));
	    sq.addSelectColumn(Column.getColumn("Protocols", "*"));
	    DataObject protocolDO = DataAccessUtil.getInstance().get(sq);
	    Iterator itr = protocolDO.getRows("Protocols");
	    while(itr.hasNext()){
	        Row protRow = (Row)itr.next();
	        String protocol = (String)protRow.get("PROTOCOLNAME");
	
	        if(protocol.indexOf("Windows")!=-1) {
	            windowsProtocol = ((Long)protRow.get("PROTOCOLID")).intValue();
	        }
	
	        if(protocol.indexOf("SSH")!=-1){
	            sshTelnetProtocol = ((Long)protRow.get("PROTOCOLID")).intValue(); 
	        }
	
	        if(protocol.indexOf("SNMP V1/V2")!=-1){
	            snmpProtocol = ((Long)protRow.get("PROTOCOLID")).intValue();
	        }
	
	        if(protocol.indexOf("SNMP V3")!=-1){
	            snmpV3Protocol = ((Long)protRow.get("PROTOCOLID")).intValue();
	        }
	
	        if(protocol.indexOf("VMware")!=-1){
	            vmwareProtocol = ((Long)protRow.get("PROTOCOLID")).intValue();
	        }

	        if(protocol.indexOf("Remote Control")!=-1){
	            rdsProtocol = ((Long)protRow.get("PROTOCOLID")).intValue();
	        }

	        // Any name that contains HTTP anywhere sets httpProtocol, and a later such row
	        // overwrites an earlier one.
	        if(protocol.indexOf("HTTP")!=-1) {
	            httpProtocol = ((Long)protRow.get("PROTOCOLID")).intValue();
	        }

	        if(protocol.indexOf("SCCM")!=-1) {
	            sccmProtocol = ((Long)protRow.get("PROTOCOLID")).intValue();
	        }
	    }
	}
	
	/**
	 * Builds a new data object with a Credentials row plus the detail and password rows the chosen
	 * protocol needs, then inserts it through ResourcesUtil.add and returns that call's result.
	 * protocolId must parse as a long, so a missing or malformed value throws before anything is
	 * built. An id that matches none of the protocol fields is only logged, and the empty object
	 * is still passed to add.
	 */
	private DataObject addCredential(HttpServletRequest request) throws Exception {
		
	    initProtocolIds();
	    DataObject credDO = DataAccessUtil.getInstance().constructDataObject();
	    //Credential properties
	    Long protocolIdL = Long.parseLong(request.getParameter("protocolId"));
	    // The id is narrowed to int for comparison with the protocol fields; the Long form is the
	    // one stored in PROTOCOLID.
	    int protocolId = protocolIdL.intValue();
	    Row credRow = new Row("Credentials");
	    Row pwdRow = new Row("PasswordInfo");
	    boolean isPwdSet = false;
	    // Name and description are trimmed and set only when non-blank, so blank input leaves
	    // those columns unset.
	    String str = null, credName = request.getParameter("name"), description = request.getParameter("description");
	    if (credName!=null && !"".equals(credName=credName.trim())) {
	        credRow.set("NAME", credName);
	    }
	    if (description!=null && !"".equals(description=description.trim())) {
	        credRow.set("DESCRIPTION", description);
	    }
	    
	    if(protocolId == windowsProtocol){
	        //Windows protocol properties
	        credRow.set("PROTOCOLID", protocolIdL);
	        if ((str=request.getParameter("userName")) != null && !"".equals(str=str.trim())){
	            credRow.set("USERNAME",str);
	        }
	        if ((str = request.getParameter("password")) !=null && !"".equals(str=str.trim())) {
	            // The password arrives RSA-encrypted and is decrypted before it is stored in
	            // DOMAINPASSWORD. The Credentials row copies the PASSWORDID value the new
	            // PasswordInfo row carries, which ties the two rows together when both are added.
	            // With no password, PASSWORDID stays unset and no PasswordInfo row is added.
	            pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
	            credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
	            isPwdSet = true;
			}
	    	credDO.addRow(credRow);
	        if(isPwdSet) {
	            credDO.addRow(pwdRow);
	        }
	    }else if(protocolId == sshTelnetProtocol){
	        //SshTelnet protocol properties
	    	Row sshCredRow = new Row("SshTelnetCredentials");
	        credRow.set("PROTOCOLID", protocolIdL);
	        // The SSH port is stored as the raw, untrimmed string, while the SNMP and HTTP ports
	        // are parsed to Long.
	        if ((str = request.getParameter("sshTelnetPort"))!=null && !"".equals(str)) {
	            sshCredRow.set("PORTNUMBER", str);
	        }
	        // ISTELNET is set only for the exact text true; otherwise the column is left unset on
	        // insert.
	        if ((str = request.getParameter("sshTelnetProtocol"))!= null && "true".equals(str)) {
	            sshCredRow.set("ISTELNET", true );
	        }
	        // The private key is AES-encrypted by the client, and encryptedKey and encryptedIV
	        // must be sent with it because they are trimmed directly.
	        if ((str = request.getParameter("sshPrivateKey"))!=null && !"".equals(str=str.trim())) {
				//AES Decryption
				String encryptedKey = request.getParameter("encryptedKey");
				String encryptedIV = request.getParameter("encryptedIV");
				str = SecurityUtil.getInstance().decryptAES(str.trim(), encryptedKey.trim(), encryptedIV.trim());
				sshCredRow.set("PRIVATEKEY", str);
			}
	        if ((str = request.getParameter("sshTelnetTimeout"))!=null && !"".equals(str=str.trim())) {
	            // The timeout is stored as 1000 times the number entered, and editCredential
	            // divides by 1000 when it reads the value back. Example: 30 is stored as 30000. A
	            // non-numeric value throws NumberFormatException, which saveCredential reports as
	            // FAILED.
	            sshCredRow.set("CONNECTIONTIMEOUT", new Long(new Long(str).longValue()* 1000));
	        }
	        if ((str = request.getParameter("sshTelnetUsername"))!=null && !"".equals(str=str.trim())) {
	            credRow.set("USERNAME", str);
	        }
	        if ((str = request.getParameter("sshTelnetPassword"))!=null && !"".equals(str=str.trim())) {
	            pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
	            credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
	            isPwdSet = true;
	        }
	        // Unlike ISTELNET, ISSUDODISABLED is always written: false unless the parameter is
	        // exactly true.
	        if ((str= request.getParameter("isSudoDisabled"))!=null && "true".equals(str)){
	           	sshCredRow.set("ISSUDODISABLED", true);
	        }else {
	            sshCredRow.set("ISSUDODISABLED", false);
	        }

	        credDO.addRow(credRow);
	        // The Credentials row is added first, and the detail row copies its CREDENTIALID so
	        // both rows share one key inside the object before insert; each branch with a detail
	        // table uses this pattern.
	        sshCredRow.set("CREDENTIALID",credRow.get("CREDENTIALID"));
	        credDO.addRow(sshCredRow);
	        if (isPwdSet) {
	            credDO.addRow(pwdRow);
	        }
	    }else if(protocolId == snmpProtocol){
	        credRow.set("PROTOCOLID", protocolIdL);
	        Row snmpRow = new Row("SnmpCredentials");
	        // The SNMP community string is stored as a PasswordInfo row and linked from
	        // SnmpCredentials.COMMUNITYSTRINGID, not from Credentials.PASSWORDID. Unlike the
	        // Windows password, it is not trimmed before decryption.
	        if ((str=request.getParameter("snmpRead")) !=null && !"".equals(str)) {
	            pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
	            snmpRow.set("COMMUNITYSTRINGID", pwdRow.get("PASSWORDID"));
	            isPwdSet = true;
	        }
	        if ((str=request.getParameter("snmpPort"))!=null && !"".equals(str=str.trim())) {
	            // Port, timeout and retries are parsed as long values; blank values leave the
	            // columns unset and non-numeric ones throw.
	            snmpRow.set("PORTNUMBER", Long.valueOf(Long.parseLong(str)));
	        }
	        if ((str=request.getParameter("snmpTimeOut"))!=null && !"".equals(str=str.trim())) {
	            snmpRow.set("TIMEOUT", Long.valueOf(Long.parseLong(str)));
	        }
	        if ((str=request.getParameter("snmpRetries"))!=null && !"".equals(str=str.trim())) {
	            snmpRow.set("RETRIES", Long.valueOf(Long.parseLong(str)));
	        }
	        credDO.addRow(credRow);
	        snmpRow.set("CREDENTIALID",credRow.get("CREDENTIALID"));
	        credDO.addRow(snmpRow);
	        if (isPwdSet) {
	            credDO.addRow(pwdRow);
	        }
	    }else if(protocolId == snmpV3Protocol){
	        //SnmpV3 properties
	        credRow.set("PROTOCOLID",protocolIdL);
	
	        //Version 3 properties
	        Row snmpV3Row = new Row("SnmpV3Credentials");
	
	        // The SNMPv3 user name is stored on SnmpV3Credentials, not on Credentials. For the
	        // context name only null is skipped, so an empty string is still stored.
	        if ((str=request.getParameter("snmpV3UserName"))!=null && !"".equals(str)) {
	            snmpV3Row.set("USERNAME", str);
	        }
	        if ((str=request.getParameter("snmpV3ContextName"))!=null) {
	            snmpV3Row.set("CONTEXTNAME", str);
	        }
	        // The text Select means no protocol was chosen; it is turned into null so the column
	        // is left unset.
	        if ((str=request.getParameter("snmpV3AuthProtocol"))!=null && "Select".equals(str)){
	            str = null;
	        }
	        if((str!=null) && !"".equals(str)){
	            snmpV3Row.set("AUTHENTICATIONPROTOCOL", str);
	        }
	
	        if ((str=request.getParameter("snmpV3AuthPwd"))!=null && !"".equals(str)) {
	            // The authentication secret uses the shared pwdRow and is linked from
	            // AUTHENTICATIONPWD.
	            pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
	            snmpV3Row.set("AUTHENTICATIONPWD", pwdRow.get("PASSWORDID"));
	            isPwdSet = true;
	        }
	
	        if ((str=request.getParameter("snmpV3EncryptProtocol"))!=null && "Select".equals(str)){
	            str = null;
	        }
	        if((str!=null) && !"".equals(str)){
	            snmpV3Row.set("ENCRYPTIONPROTOCOL", str);
	        }
	
	        boolean isEncryptPwdSet = false;
	        // The privacy secret needs its own PasswordInfo row because pwdRow may already hold
	        // the authentication secret.
	        Row encryptPwdRow = new Row("PasswordInfo");
	        if ((str=request.getParameter("snmpV3EncryptPwd"))!=null && !"".equals(str)) {
	            encryptPwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
	            snmpV3Row.set("ENCRYPTIONPWD", encryptPwdRow.get("PASSWORDID"));
	            isEncryptPwdSet = true;
	        }
			
	        if ((str=request.getParameter("snmpV3Port"))!=null && !"".equals(str=str.trim())) {
	            snmpV3Row.set("PORTNUMBER", Long.valueOf(Long.parseLong(str)));
	        }
	
	        if ((str=request.getParameter("snmpV3Timeout"))!=null && !"".equals(str=str.trim())) {
	            snmpV3Row.set("TIMEOUT", Long.valueOf(Long.parseLong(str)));
	        }
	
	        if ((str=request.getParameter("snmpV3Retries"))!=null && !"".equals(str=str.trim())) {
	            snmpV3Row.set("RETRIES", Long.valueOf(Long.parseLong(str)));
	        }
	
	        credDO.addRow(credRow);
	        snmpV3Row.set("CREDENTIALID",credRow.get("CREDENTIALID"));
	        credDO.addRow(snmpV3Row);
	
	        if(isPwdSet) {
	            credDO.addRow(pwdRow);
	            if(isEncryptPwdSet){
	                credDO.addRow(encryptPwdRow);
	            }
	        }
	    }
	    else if(protocolId == vmwareProtocol){
	        credRow.set("PROTOCOLID",protocolIdL);
	        // For the vmwareProtocol id, port and timeout go into HttpCredentials, and the user
	        // name and password go on Credentials and PasswordInfo.
	        Row httpRow = new Row("HttpCredentials");
	        if ((str=request.getParameter("httpPort"))!=null && !"".equals(str=str.trim())) {
	            httpRow.set("PORTNUMBER", Long.valueOf(Long.parseLong(str)));
	        }
	        if ((str=request.getParameter("httpTimeout"))!=null && !"".equals(str=str.trim())) {
	            httpRow.set("TIMEOUT", Long.valueOf(Long.parseLong(str)));
	        }
			if ((str=request.getParameter("httpUsername"))!=null && !"".equals(str=str.trim())){
				credRow.set("USERNAME", str);
			}
	        if ((str=request.getParameter("httpPassword"))!=null && !"".equals(str=str.trim())) {
	            pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
	            credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
	            isPwdSet = true;
			 }

	        credDO.addRow(credRow);
	        httpRow.set("CREDENTIALID",credRow.get("CREDENTIALID"));
	        credDO.addRow(httpRow);
	        if (isPwdSet) {
	            credDO.addRow(pwdRow);
	        }
	    }
	   
	    else if(protocolId == httpProtocol){
			// The httpProtocol branch reads only ciscoTimeout into its HttpCredentials row; it
			// sets no user name, password or port.
			logger.log(Level.INFO,"Debug:Message coming to save HTTP Protocol {0}" ,protocolId);
			credRow.set("PROTOCOLID",protocolIdL);
			Row httpRow = new Row("HttpCredentials");
			
			if ((str=request.getParameter("ciscoTimeout"))!=null && !"".equals(str=str.trim())) {
	            httpRow.set("TIMEOUT", Long.valueOf(Long.parseLong(str)));
	        }

			credDO.addRow(credRow);
	        httpRow.set("CREDENTIALID",credRow.get("CREDENTIALID"));
	        credDO.addRow(httpRow);
			
		}

	    else if(protocolId == rdsProtocol){
	        credRow.set("PROTOCOLID",protocolIdL);
	        // RdsCredentials keeps only the domain name; user and password go on Credentials and
	        // PasswordInfo, as for Windows.
	        Row rdsRow = new Row("RdsCredentials");

			if ((str=request.getParameter("rdsDomainName"))!=null && !"".equals(str=str.trim())){
				rdsRow.set("DOMAINNAME", str);
			}

			if ((str=request.getParameter("rdsUserName"))!=null && !"".equals(str=str.trim())){
				credRow.set("USERNAME", str);
			}

			if ((str=request.getParameter("rdsPassword"))!=null && !"".equals(str=str.trim())) {
			    pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
			    credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
			    isPwdSet = true;
			}

	        credDO.addRow(credRow);
	        rdsRow.set("CREDENTIALID",credRow.get("CREDENTIALID"));
	        credDO.addRow(rdsRow);
	        if (isPwdSet) {
	            credDO.addRow(pwdRow);
	        }
	    }
	    
	   else if (protocolId == sccmProtocol) {
	        credRow.set("PROTOCOLID", protocolIdL);
	        
	        if ((str=request.getParameter("sccmUserName"))!=null && !"".equals(str=str.trim())) {
	            credRow.set("USERNAME", str);
	        }
	        
	        if ((str = request.getParameter("sccmPassword")) != null && !"".equals(str=str.trim())) {
	        	// For the sccmProtocol id the decrypted password also passes through
	        	// Encoder.convertToNewBase before storage, and updateCredential does the same.
	        	pwdRow.set("DOMAINPASSWORD", Encoder.convertToNewBase(SecurityUtil.getInstance().decryptDataWithRSA(str)));
	            credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
	            isPwdSet = true;
	        }
			Row sccmRow = new Row("SCCMCredentials");              
	        String sccmDomain = request.getParameter("sccmDomain");
			String sccmAuthMode = request.getParameter("sccmAuthMode");
	     	// The domain is trimmed and stored only when non-blank.
	     	if ((sccmDomain != null && !"".equals(sccmDomain = sccmDomain.trim()))) {
							sccmRow.set("DOMAIN", sccmDomain);
			 }
	        	
        	// Only the exact texts Windows and sql are accepted, each mapped to a SCCMUtil
        	// constant. Anything else, including a missing parameter, throws
        	// IllegalArgumentException before any row is added, and saveCredential reports FAILED.
        	if ("Windows".equals(sccmAuthMode)) {
		    	sccmRow.set("AUTHMODE", SCCMUtil.SCCMWINDOWS);
			} else if ("sql".equals(sccmAuthMode)){
		    	sccmRow.set("AUTHMODE", SCCMUtil.SCCMSQL);
			} else {
                throw new IllegalArgumentException("Invalid type for SCCM Authorization mode"); 
            }				
		    credDO.addRow(credRow);
		    if(isPwdSet){
				credDO.addRow(pwdRow);
			}
			
	        sccmRow.set("CREDENTIALID", credRow.get("CREDENTIALID"));
	        credDO.addRow(sccmRow);
	    }
	    else{
	        logger.log(Level.SEVERE, "Protocol is unsupported.");
	    }
	    // The result of the add goes back to saveCredential, which reads CREDENTIALID and NAME
	    // from it for popup replies.
	    return ResourcesUtil.getInstance().add(credDO);
		
	}

	/**
	 * Loads the stored credential with its related rows through NodeDiscovery, edits those rows in
	 * memory from the request, and persists them with ResourcesUtil.update, returning the updated
	 * object. Rows change only when the submitted protocolId equals the stored one; otherwise
	 * nothing is saved and the loaded object is returned. If no credential was found, the loaded
	 * result, which may be null or empty, is returned as it is.
	 */
	private DataObject updateCredential(HttpServletRequest request) throws Exception{
		
	    initProtocolIds();
	    String credId = request.getParameter("credentialId");
	    // credentialId must parse as a long; saveCredential routes here only when it is non-empty.
	    DataObject credDO = NodeDiscovery.getInstance().getCredentialsDataObject(Long.parseLong(credId));
	    if (credDO != null && !credDO.isEmpty() && credDO.containsTable("Credentials")) {
			
			Long oldProtocolIdL = (Long)credDO.getFirstValue("Credentials","PROTOCOLID");
	        Long protocolIdL = Long.parseLong(request.getParameter("protocolId"));
	        int protocolId = protocolIdL.intValue();
	        int oldProtocolId = oldProtocolIdL.intValue();
			//Credential properties
			Row credRow = credDO.getRow("Credentials");
			Row pwdRow = null;
			boolean isPwdAdded = false;
			// The stored PasswordInfo row is reused when the loaded object has one; otherwise a
			// new row is made, and isPwdAdded records that it must be added, not updated, if a
			// password is sent.
			if(credDO.containsTable("PasswordInfo")) {
					pwdRow = credDO.getRow("PasswordInfo");
			}
			else{
					pwdRow = new Row("PasswordInfo");
					isPwdAdded = true;
			}	
			credDO.getRow("PasswordInfo");
			boolean isPwdSet = false;
			String str = null, credName = request.getParameter("name"), description = request.getParameter("description");
			// The name is updated only when non-blank, and this happens before the protocol check.
			if (credName!=null && !"".equals(credName=credName.trim())) {
					credRow.set("NAME", credName);
			}
			if(oldProtocolId == protocolId){
				// The description is written as sent and untrimmed, so a missing parameter sets it
				// to null.
				credRow.set("DESCRIPTION", description);
				// isAddRow records that the protocol's detail row was missing from the loaded
				// object and must be added instead of updated.
				boolean isAddRow = false;

				if(protocolId == windowsProtocol){
				    //Windows protocol 
				    Row winCredRow = null;
				    if ((str=request.getParameter("userName")) != null && !"".equals(str=str.trim())){
						credRow.set("USERNAME",str);
				    }
				    if ((str = request.getParameter("password")) !=null && !"".equals(str=str.trim())) {
				        pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
						credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
				        isPwdSet = true;
				    }
					// The password row is written only when a new password was sent, so a blank
					// field keeps the stored password.
					if(isPwdSet){
						if(isPwdAdded) {
							credDO.addRow(pwdRow);
						}
						else{
							credDO.updateRow(pwdRow);
						}
					}
					credDO.updateRow(credRow);
				    
				}else if(protocolId == sshTelnetProtocol){
				    //SshTelnet protocol properties
				    Row sshCredRow = null;
				    // A credential loaded without an SSH detail row gets a new one here.
				    if(!credDO.containsTable("SshTelnetCredentials")){
						sshCredRow = new Row("SshTelnetCredentials");
						isAddRow = true;
				    }
					else{
						sshCredRow = credDO.getRow("SshTelnetCredentials");
				    }

				    // The port stays a raw, untrimmed string, as on insert.
				    if ((str = request.getParameter("sshTelnetPort"))!=null && !"".equals(str)) {
				        sshCredRow.set("PORTNUMBER", str);
				    }
				    
				    if ((str = request.getParameter("sshTelnetTimeout"))!=null && !"".equals(str=str.trim())) {
				        sshCredRow.set("CONNECTIONTIMEOUT", new Long(new Long(str).longValue()* 1000));
				    }
				    if ((str = request.getParameter("sshTelnetUsername"))!=null && !"".equals(str=str.trim())){
				        credRow.set("USERNAME", str);
				    }
				    
				    if ((str = request.getParameter("sshTelnetPassword"))!=null && !"".equals(str=str.trim())){
				        pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
				        credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
				        isPwdSet = true;
					}
				    sshCredRow.set("CREDENTIALID",credRow.get("CREDENTIALID"));
				    // Switching to telnet clears any stored private key.
				    if ((str = request.getParameter("sshTelnetProtocol"))!= null && "true".equals(str)) {
				        sshCredRow.set("ISTELNET", true );
				        sshCredRow.set("PRIVATEKEY",null);
				    }
				    else {
				        sshCredRow.set("ISTELNET",false );
				        // For SSH, a sent private key replaces password login: PASSWORDID is
				        // cleared, isPwdSet is reset even if a password was sent above, and a
				        // stored PasswordInfo row is deleted. A non-telnet update that sends no
				        // key sets PRIVATEKEY to null.
				        if ((str = request.getParameter("sshPrivateKey"))!=null && !"".equals(str=str.trim())) {
							// AES Decryption.
							String encryptedKey = request.getParameter("encryptedKey");
							String encryptedIV = request.getParameter("encryptedIV");
							str = SecurityUtil.getInstance().decryptAES(str.trim(), encryptedKey.trim(), encryptedIV.trim());
							sshCredRow.set("PRIVATEKEY", str);
							credRow.set("PASSWORDID",null);  // The private key replaces the stored password
							isPwdSet = false;
							if(pwdRow != null && !isPwdAdded){
							    credDO.deleteRow(pwdRow);
							}
						}
						else{
							sshCredRow.set("PRIVATEKEY", null);
						}
				    }

				    if ((str= request.getParameter("isSudoDisabled"))!=null && "true".equals(str)){
				        sshCredRow.set("ISSUDODISABLED", true);
				    }
				    else {
				        sshCredRow.set("ISSUDODISABLED", false);
				    }
					// The detail row is queued before the password and Credentials rows; every
					// change stays in credDO until ResourcesUtil.update runs at the end.
					if(isAddRow) {
						credDO.addRow(sshCredRow);
					}
					else {
						credDO.updateRow(sshCredRow);
					}
					if(isPwdSet){
						if(isPwdAdded) {
							credDO.addRow(pwdRow);
						}
						else{
							credDO.updateRow(pwdRow);
						}
					}
					credDO.updateRow(credRow);

				}else if(protocolId == snmpProtocol){
				    Row snmpRow = null;
				    if(!credDO.containsTable("SnmpCredentials")){
				        snmpRow = new Row("SnmpCredentials");
						isAddRow = true;
				    }else{
				        snmpRow = credDO.getRow("SnmpCredentials");
				    }
				    
				    if ((str=request.getParameter("snmpPort"))!=null && !"".equals(str=str.trim())) {
				        snmpRow.set("PORTNUMBER", Long.valueOf(Long.parseLong(str)));
				    }
				    
				    if ((str=request.getParameter("snmpTimeOut"))!=null && !"".equals(str=str.trim())) {
				        snmpRow.set("TIMEOUT", Long.valueOf(Long.parseLong(str)));
				    }
				    
				    if ((str=request.getParameter("snmpRetries"))!=null && !"".equals(str=str.trim())) {
				        snmpRow.set("RETRIES", Long.valueOf(Long.parseLong(str)));
				    }
					
				    // When the loaded object has a CommunityString table, that row's secret is
				    // replaced; otherwise a new PasswordInfo row is added. Either way
				    // COMMUNITYSTRINGID is linked to the row's PASSWORDID, and a blank value keeps
				    // the stored string.
				    if ((str=request.getParameter("snmpRead"))!=null && !"".equals(str=str.trim())){
				        Row communityStrRow = null;
				        if(credDO.containsTable("CommunityString")){
				            communityStrRow = (Row)credDO.getRow("CommunityString");
							communityStrRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
				            credDO.updateRow(communityStrRow);
				        }else{
								communityStrRow = new Row("PasswordInfo");
							communityStrRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
				            credDO.addRow(communityStrRow);
				        }
				        snmpRow.set("COMMUNITYSTRINGID",communityStrRow.get("PASSWORDID"));
				    }
				    snmpRow.set("CREDENTIALID",credRow.get("CREDENTIALID"));
				    
					if(isAddRow) {
						credDO.addRow(snmpRow);
					}
					else {
						credDO.updateRow(snmpRow);
					}
					credDO.updateRow(credRow);
	   
				}else if(protocolId == snmpV3Protocol){
					Row snmpV3Row = null;
					if(!credDO.containsTable("SnmpV3Credentials")){
					    snmpV3Row = new Row("SnmpV3Credentials");
						isAddRow = true;
					}
					else{
					    snmpV3Row = credDO.getRow("SnmpV3Credentials");
					}
					// Port, timeout and retries are read here and again after the protocol
					// handling below. The timeout is read under both snmpV3TimeOut and
					// snmpV3Timeout, so a later non-blank value overwrites an earlier one.
					if ((str=request.getParameter("snmpV3Port"))!=null && !"".equals(str=str.trim())) {
						snmpV3Row.set("PORTNUMBER", Long.valueOf(Long.parseLong(str)));
					}
					if ((str=request.getParameter("snmpV3TimeOut"))!=null && !"".equals(str=str.trim())) {
						snmpV3Row.set("TIMEOUT", Long.valueOf(Long.parseLong(str)));
					}
					if ((str=request.getParameter("snmpV3Retries"))!=null && !"".equals(str=str.trim())) {
						snmpV3Row.set("RETRIES", Long.valueOf(Long.parseLong(str)));
					}
					if ((str=request.getParameter("snmpV3UserName"))!=null && !"".equals(str)) {
						snmpV3Row.set("USERNAME", str);
					}
					if ((str=request.getParameter("snmpV3ContextName"))!=null) {
						snmpV3Row.set("CONTEXTNAME", str);
					}
					String snmpV3AuthenticationProtocol = request.getParameter("snmpV3AuthProtocol");
							String snmpV3EncryptionProtocol = request.getParameter("snmpV3EncryptProtocol");
					// A chosen authentication protocol is stored. A sent password updates the
					// loaded AuthenticationPwd row or adds a new PasswordInfo row, linked by
					// AUTHENTICATIONPWD, and a blank password keeps the stored one. A missing auth
					// parameter matches neither branch and leaves the stored authentication
					// settings as they are.
					if(snmpV3AuthenticationProtocol != null && !"Select".equals(snmpV3AuthenticationProtocol)){
						snmpV3Row.set("AUTHENTICATIONPROTOCOL", snmpV3AuthenticationProtocol);
					if ((str=request.getParameter("snmpV3AuthPwd"))!=null && !"".equals(str)) {
						Row authenticationRow = null;
						if(credDO.containsTable("AuthenticationPwd")){
							authenticationRow = credDO.getRow("AuthenticationPwd");
							authenticationRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
							credDO.updateRow(authenticationRow);
						}
						else{
							authenticationRow = new Row("PasswordInfo");
							authenticationRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
							credDO.addRow(authenticationRow);
						}
						snmpV3Row.set("AUTHENTICATIONPWD", authenticationRow.get("PASSWORDID"));
						isPwdSet = true;
					}
					}
					else if(("Select").equals(snmpV3AuthenticationProtocol)){
					// Choosing Select for authentication also forces the encryption protocol to
					// Select, so the privacy settings are cleared with it. The auth protocol and
					// password link are set to null, and the loaded AuthenticationPwd row whose
					// PASSWORDID equals the old link is deleted.
					snmpV3EncryptionProtocol = "Select";

					Long oldPasswordID = (Long)snmpV3Row.get("AUTHENTICATIONPWD");
					snmpV3Row.set("AUTHENTICATIONPROTOCOL",null);
					snmpV3Row.set("AUTHENTICATIONPWD", null);
					if(credDO.containsTable("AuthenticationPwd")){
			Row authPwdRow = credDO.getRow("AuthenticationPwd", new Criteria(Column.getColumn("AuthenticationPwd", "PASSWORDID"), oldPasswordID, 0));
					credDO.deleteRow(authPwdRow);
			}
					}
					// Encryption follows the same pattern, using the EncryptionPwd table and the
					// ENCRYPTIONPWD column.
					if(snmpV3EncryptionProtocol != null && !"Select".equals(snmpV3EncryptionProtocol)){
						snmpV3Row.set("ENCRYPTIONPROTOCOL",snmpV3EncryptionProtocol);
					if ((str=request.getParameter("snmpV3EncryptPwd"))!=null && !"".equals(str)) {
						Row encryptionRow = null;
						if(credDO.containsTable("EncryptionPwd")){
						encryptionRow = credDO.getRow("EncryptionPwd");
						encryptionRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
						credDO.updateRow(encryptionRow);
						}
						else{
						encryptionRow = new Row("PasswordInfo");
						encryptionRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
						credDO.addRow(encryptionRow);
						}
						snmpV3Row.set("ENCRYPTIONPWD", encryptionRow.get("PASSWORDID"));
					}
					}
					else if(("Select").equals(snmpV3EncryptionProtocol)){
			// Clears the privacy protocol and its link, and deletes the loaded EncryptionPwd row
			// that holds the old id.
			Long oldPasswordID = (Long)snmpV3Row.get("ENCRYPTIONPWD");
			snmpV3Row.set("ENCRYPTIONPROTOCOL",null);
			snmpV3Row.set("ENCRYPTIONPWD",null);
					if(credDO.containsTable("EncryptionPwd")){
			Row encryPwdRow = credDO.getRow("EncryptionPwd", new Criteria(Column.getColumn("EncryptionPwd", "PASSWORDID"), oldPasswordID, 0));
					credDO.deleteRow(encryPwdRow);
			}
					}
					
					if ((str=request.getParameter("snmpV3Port"))!=null && !"".equals(str=str.trim())) {
						snmpV3Row.set("PORTNUMBER", Long.valueOf(Long.parseLong(str)));
					}

					if ((str=request.getParameter("snmpV3Timeout"))!=null && !"".equals(str=str.trim())) {
						snmpV3Row.set("TIMEOUT", Long.valueOf(Long.parseLong(str)));
					}

					if ((str=request.getParameter("snmpV3Retries"))!=null && !"".equals(str=str.trim())) {
						snmpV3Row.set("RETRIES", Long.valueOf(Long.parseLong(str)));
					}
					credDO.updateRow(credRow);
					snmpV3Row.set("CREDENTIALID",credRow.get("CREDENTIALID"));
					if(isAddRow) {
						credDO.addRow(snmpV3Row);
					}
					else {
						credDO.updateRow(snmpV3Row);
					}
					credDO.updateRow(credRow);
				}else if(protocolId == vmwareProtocol){
				    Row httpRow = null;
				    if(!credDO.containsTable("HttpCredentials")){
				        httpRow = new Row("HttpCredentials");
						isAddRow = true;
				    }
					else{
				        httpRow = credDO.getRow("HttpCredentials");
				    }
				    
				    // Port and timeout change only when a non-blank value is sent; the detail row
				    // is queued before the user name and password are applied to Credentials.
				    if ((str=request.getParameter("httpPort"))!=null && !"".equals(str=str.trim())){
				        httpRow.set("PORTNUMBER", Long.valueOf(Long.parseLong(str)));
				    }
				    
				    if ((str=request.getParameter("httpTimeout"))!=null && !"".equals(str=str.trim())){
				        httpRow.set("TIMEOUT", Long.valueOf(Long.parseLong(str)));
				    }
				    httpRow.set("CREDENTIALID",credRow.get("CREDENTIALID"));
					if(isAddRow) {
						credDO.addRow(httpRow);
					}
					else {
						credDO.updateRow(httpRow);
					}
					
					if ((str=request.getParameter("httpUsername"))!=null && !"".equals(str=str.trim())){
						credRow.set("USERNAME", str);
					}	
					if ((str = request.getParameter("httpPassword"))!=null && !"".equals(str=str.trim())) {
							pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
							credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
							isPwdSet = true;
						}
					if(isPwdSet){
			            if(isPwdAdded) {
							credDO.addRow(pwdRow);
			            }
			            else{
							credDO.updateRow(pwdRow);
			            }
			         }
					 credDO.updateRow(credRow);
				} 
				
				else if(protocolId == httpProtocol){
				    Row httpRow = null;

					// The httpProtocol branch needs an HttpCredentials row to be loaded already.
					// isAddRow stays false here, so that row is always updated, and TIMEOUT is the
					// only value that can change.
					httpRow = credDO.getRow("HttpCredentials");
				  
				    if ((str=request.getParameter("ciscoTimeout"))!=null && !"".equals(str=str.trim())){
				        httpRow.set("TIMEOUT", Long.valueOf(Long.parseLong(str)));
				    }
				    if(!isAddRow) {
						credDO.updateRow(httpRow);
					}
				} 
				
				 else if(protocolId == rdsProtocol){
				    Row rdsRow = null;
				    if(!credDO.containsTable("RdsCredentials")){
				        rdsRow = new Row("RdsCredentials");
						isAddRow = true;
				    }
					else{
				        rdsRow = credDO.getRow("RdsCredentials");
				    }
				    // Domain and user name are copied as sent, so a missing parameter sets the
				    // column to null; the password changes only when a non-blank one is sent.
				    String domName = request.getParameter("rdsDomainName");
				    rdsRow.set("DOMAINNAME", domName);
				    rdsRow.set("CREDENTIALID",credRow.get("CREDENTIALID"));
					if(isAddRow) {
						credDO.addRow(rdsRow);
					}
					else {
						credDO.updateRow(rdsRow);
					}
					String rdsUsername = request.getParameter("rdsUserName");
					credRow.set("USERNAME", rdsUsername);
					if ((str = request.getParameter("rdsPassword"))!=null && !"".equals(str=str.trim())) {
							pwdRow.set("DOMAINPASSWORD", SecurityUtil.getInstance().decryptDataWithRSA(str));
							credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
							isPwdSet = true;
						}
					if(isPwdSet){
			            if(isPwdAdded) {
							credDO.addRow(pwdRow);
			            }
			            else{
							credDO.updateRow(pwdRow);
			            }
			         }
					credDO.updateRow(credRow);
				}
				
				else if (protocolId == sccmProtocol) {
				    Row sccmRow = null;
				    if (!credDO.containsTable("SCCMCredentials")) {
				        sccmRow = new Row("SCCMCredentials");
				        isAddRow = true;
				    } else {
				        sccmRow = credDO.getRow("SCCMCredentials");
				    }
					
					// Domain, auth mode and user name are copied from the request as sent, with no
					// check, so a missing parameter sets the column to null.
					String domName = request.getParameter("sccmDomain");
					sccmRow.set("DOMAIN", domName);
					String authMode = request.getParameter("sccmAuthMode");
					sccmRow.set("AUTHMODE", authMode);
				    sccmRow.set("CREDENTIALID", credRow.get("CREDENTIALID"));
				    if (isAddRow) {
				        credDO.addRow(sccmRow);
				    } else {
				        credDO.updateRow(sccmRow);
				    }
				    String userName = request.getParameter("sccmUserName");
				    credRow.set("USERNAME", userName);

					if ((str = request.getParameter("sccmPassword")) != null && !"".equals(str=str.trim())) {
						// Same conversion as on insert: RSA decryption, then
						// Encoder.convertToNewBase.
						pwdRow.set("DOMAINPASSWORD", Encoder.convertToNewBase(SecurityUtil.getInstance().decryptDataWithRSA(str)));
						credRow.set("PASSWORDID", pwdRow.get("PASSWORDID"));
						isPwdSet = true;
					}
					if(isPwdSet){
					    if(isPwdAdded) {
							credDO.addRow(pwdRow);
			            }
			            else{
							credDO.updateRow(pwdRow);
			            }
			         }

					credDO.updateRow(credRow);
				} 
				
				else{
					logger.log(Level.SEVERE, "Protocol is unsupported.");
				}
				// The queued adds, updates and deletes are persisted in one call, and its result
				// replaces credDO as the return value.
				credDO = ResourcesUtil.getInstance().update(credDO);				
			}
		
	      else {   
			  
	    	  // A change of protocol is refused: a log entry is written and nothing is saved.
	    	  logger.log(Level.INFO, "DEBUG : Unsupported attempt to change the protocol");
	       }
	    }
	    return credDO;
	}

	/**
	 * Returns the stored settings of one credential as JSON for editing, without any secret
	 * values: passwords, the private key and the SNMP secrets show up only as HAS flags.
	 * Protocol-kind flags come from comparing PROTOCOLID with the fields set by initProtocolIds,
	 * and detail fields come from the first detail table, in a fixed order, that the loaded object
	 * contains. A missing credentialId, or an id with no stored credential, still gives STATUS
	 * SUCCESS with no credential fields.
	 */
	private void editCredential(HttpServletRequest request,HttpServletResponse response) throws Exception{
	    JSONObject jsonObj=new JSONObject();
	    response.setContentType("text/JSON");
	    response.setCharacterEncoding("UTF-8");
	    PrintWriter pout = response.getWriter();
	    try {
	        String credentialId = request.getParameter("credentialId");
	        if(credentialId != null){
	            // The protocol fields are refreshed before the stored PROTOCOLID is compared with
	            // them.
	            initProtocolIds();
	            Long protocolIdL;
	            int protocolId;
	            // A non-numeric credentialId throws, and the catch below reports it as FAILED.
	            DataObject credDO = NodeDiscovery.getInstance().getCredentialsDataObject(Long.parseLong(credentialId));
	            if ( credDO != null && !credDO.isEmpty() && credDO.containsTable("Credentials") ) {
				       //Credential properties
				    String name = (String) credDO.getFirstValue("Credentials","NAME");
				    String description = (String) credDO.getFirstValue("Credentials", "DESCRIPTION");
				    String userName = (String) credDO.getFirstValue("Credentials","USERNAME");
				    protocolIdL = (Long) credDO.getFirstValue("Credentials","PROTOCOLID");
				    protocolId = protocolIdL.intValue();
				    Long pwdId = (Long) credDO.getFirstValue("Credentials","PASSWORDID");
				    jsonObj.put("CREDENTIALID",(credentialId!=null?credentialId:""));
				    jsonObj.put("NAME",(name!=null?name:""));
				    jsonObj.put("DESCRIPTION",(description!=null?description:""));
				    jsonObj.put("PROTOCOLID",(protocolIdL!=null?protocolIdL:""));
				    jsonObj.put("USERNAME",(userName!=null?userName:""));
				    // HASPWD says only whether a password is linked, never what it is.
				    jsonObj.put("HASPWD", pwdId!=null);
				    if(protocolId == windowsProtocol) {
				    	jsonObj.put("WINDOWS",true);
				    } else if(protocolId == sshTelnetProtocol) {
				        jsonObj.put("SSHTELNET",true);
				    } else if(protocolId == snmpProtocol) {
				        jsonObj.put("SNMP",true);
				    } else if(protocolId == snmpV3Protocol) {
				        jsonObj.put("SNMPV3",true);
				    } else if(protocolId == vmwareProtocol) {
				        jsonObj.put("VMWARE",true);
				    }else if(protocolId == rdsProtocol){
				        jsonObj.put("REMOTECONTROL",true);
	    			}
	           		else if(protocolId == httpProtocol) {
        				jsonObj.put("HTTP",true);
			    	}
	            	else if(protocolId == sccmProtocol) {
        			    jsonObj.put("SCCM",true);
			    	}
				       // Only the first matching detail table is read, in this order: SSH, SNMP,
				       // SNMPv3, HTTP for the vmwareProtocol id, HTTP for the httpProtocol id,
				       // RDS, then SCCM.
				       if(credDO.containsTable("SshTelnetCredentials")) {
				           boolean isTelnet = (Boolean) credDO.getFirstValue("SshTelnetCredentials", "ISTELNET");
				           String sshTelnetPort = (String) credDO.getFirstValue("SshTelnetCredentials","PORTNUMBER");
				           String privateKey = (String) credDO.getFirstValue("SshTelnetCredentials","PRIVATEKEY");
				           Long sshTelnetTimeout = (Long) credDO.getFirstValue("SshTelnetCredentials","CONNECTIONTIMEOUT");
				
				           Boolean isSudoDisabled = (Boolean) credDO.getFirstValue("SshTelnetCredentials","ISSUDODISABLED");
				
				           jsonObj.put("ISTELNET",isTelnet);
				           jsonObj.put("SSHTELNETPORT",(sshTelnetPort!=null?sshTelnetPort:""));
				           jsonObj.put("HASPK", privateKey!=null);
				           // The stored timeout is divided by 1000 to return the number the user
				           // entered; for example, 30000 is returned as the string 30.
				           jsonObj.put("SSHTELNETTIMEOUT",(sshTelnetTimeout.longValue()/1000)+"");
				           jsonObj.put("ISSUDODISABLED", isSudoDisabled);
				       }else if(credDO.containsTable("SnmpCredentials")){
				           Long snmpPort = (Long) credDO.getFirstValue("SnmpCredentials","PORTNUMBER");
				           Long snmpTimeOut = (Long) credDO.getFirstValue("SnmpCredentials","TIMEOUT");
				           Long snmpRetries = (Long) credDO.getFirstValue("SnmpCredentials","RETRIES");
				           Long communityStrId = (Long) credDO.getFirstValue("SnmpCredentials","COMMUNITYSTRINGID");
				
				           jsonObj.put("SNMPPORT",(snmpPort!=null?snmpPort:""));
				           jsonObj.put("SNMPTIMEOUT",(snmpTimeOut!=null?snmpTimeOut:""));
				           jsonObj.put("SNMPRETRIES",(snmpRetries!=null?snmpRetries:""));
				           jsonObj.put("HASSNMPREAD", communityStrId!=null);
				       }else if(credDO.containsTable("SnmpV3Credentials")){
				           Long snmpV3Port = (Long) credDO.getFirstValue("SnmpV3Credentials","PORTNUMBER");
				           Long snmpV3TimeOut = (Long) credDO.getFirstValue("SnmpV3Credentials","TIMEOUT");
				           Long snmpV3Retries = (Long) credDO.getFirstValue("SnmpV3Credentials","RETRIES");
				           String snmpV3UserName = (String) credDO.getFirstValue("SnmpV3Credentials","USERNAME");
				           String snmpV3ContextName = (String) credDO.getFirstValue("SnmpV3Credentials","CONTEXTNAME");
				           String snmpV3AuthenticationProtocol = (String) credDO.getFirstValue("SnmpV3Credentials","AUTHENTICATIONPROTOCOL");
				           String snmpV3EncryptionProtocol = (String) credDO.getFirstValue("SnmpV3Credentials","ENCRYPTIONPROTOCOL");
				
				           // An authentication protocol is reported only when an AuthenticationPwd
				           // row was loaded as well. A null protocol is reported as Select with
				           // HASAUTHPWD false, and an empty string reports neither key.
				           if(snmpV3AuthenticationProtocol != null && !"".equals(snmpV3AuthenticationProtocol)){ 
							   if(credDO.containsTable("AuthenticationPwd")){							
								   jsonObj.put("SNMPV3AUTHPROTOCOL",snmpV3AuthenticationProtocol);
									jsonObj.put("HASAUTHPWD", true);
							   }
						   }
						   else if(snmpV3AuthenticationProtocol == null){
							   jsonObj.put("SNMPV3AUTHPROTOCOL","Select");
							   jsonObj.put("HASAUTHPWD", false);
						   }

						   // Encryption is reported by the same rules, using the EncryptionPwd
						   // table and the HASENCRYPTPWD flag.
						   if(snmpV3EncryptionProtocol != null && !"".equals(snmpV3EncryptionProtocol)){ 
							   if(credDO.containsTable("EncryptionPwd")){							
								   jsonObj.put("SNMPV3ENCRYPTPROTOCOL",snmpV3EncryptionProtocol);
									jsonObj.put("HASENCRYPTPWD", true);
							   }
						   }
						   else if(snmpV3EncryptionProtocol == null){
							   jsonObj.put("SNMPV3ENCRYPTPROTOCOL","Select");
							   jsonObj.put("HASENCRYPTPWD", false);
						   }
				           jsonObj.put("SNMPV3USERNAME",snmpV3UserName);
				           jsonObj.put("SNMPV3CONTEXTNAME",snmpV3ContextName);
				           jsonObj.put("SNMPV3PORT",(snmpV3Port!=null?snmpV3Port:""));
				           jsonObj.put("SNMPV3TIMEOUT",(snmpV3TimeOut!=null?snmpV3TimeOut:""));
				           jsonObj.put("SNMPV3RETRIES",(snmpV3Retries!=null?snmpV3Retries:""));
				       }else if(credDO.containsTable("HttpCredentials") && protocolId == vmwareProtocol){
				           Long httpPort = (Long) credDO.getFirstValue("HttpCredentials","PORTNUMBER");
				           jsonObj.put("HTTPPORT",(httpPort!=null?httpPort:""));
				           Long httpTimeout = (Long) credDO.getFirstValue("HttpCredentials","TIMEOUT");
				           jsonObj.put("HTTPTIMEOUT",(httpTimeout!=null?httpTimeout:""));
				       }

					   else if(credDO.containsTable("HttpCredentials") && protocolId == httpProtocol){
				           Long httpPort = (Long) credDO.getFirstValue("HttpCredentials","PORTNUMBER");
				           // CISCOTIMEOUT is written twice, so it ends up holding the TIMEOUT
				           // value, which is the later put.
				           jsonObj.put("CISCOTIMEOUT",(httpPort!=null?httpPort:""));
				           Long httpTimeout = (Long) credDO.getFirstValue("HttpCredentials","TIMEOUT");
				           jsonObj.put("CISCOTIMEOUT",(httpTimeout!=null?httpTimeout:""));
				       }
			
				       else if(credDO.containsTable("RdsCredentials")){
				           String domName = (String) credDO.getFirstValue("RdsCredentials","DOMAINNAME");
				           jsonObj.put("RDS_DOMAIN",(domName!=null?domName:""));
				       }else if(credDO.containsTable("SCCMCredentials")) {

						   String sccmDomain = (String) credDO.getFirstValue("SCCMCredentials", "DOMAIN");
						   String sccmAuthMode = (String) credDO.getFirstValue("SCCMCredentials", "AUTHMODE");                
						   jsonObj.put("SCCMDOMAIN", (sccmDomain != null ? sccmDomain : ""));

                         jsonObj.put("SCCMAUTHMODE", (sccmAuthMode != null ? sccmAuthMode : ""));
				       }
					   
					   // ACCOUNTID is added only under an MSP license and only when the loaded
					   // object carries a CredentialsAccountMapping row.
					   if(ServiceDeskUtil.getInstance().isMSPLicense() && credDO.containsTable("CredentialsAccountMapping")){
							Long accId = (Long) credDO.getFirstValue("CredentialsAccountMapping", "ACCOUNTID");
							jsonObj.put("ACCOUNTID",  accId);
					   }
			
				   }
	        }
	        jsonObj.put(status,"SUCCESS");
	    } catch (Exception e) {
	        e.printStackTrace();
	        jsonObj.put(status,failed);
	        // A null cause leaves MESSAGE out, because org.json drops null values.
	        jsonObj.put(message,e.getCause());
	    }
	    pout.print(jsonObj.toString());
	    pout.close();
	}
	
	/**
	 * Returns true when any of the given ids belongs to a Credentials row whose NAME exactly
	 * equals the fixed name, stopping at the first match. Ids with no row are ignored, and an
	 * empty result gives false.
	 */
	private boolean checkForCiscoCredential(String[] credIDs) throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Credentials"));
		sqImpl.addSelectColumn(Column.getColumn("Credentials","*"));
		Criteria cri = new Criteria(Column.getColumn("Credentials","CREDENTIALID"),credIDs,8);
		sqImpl.setCriteria(cri);
		DataObject credDO = DataAccessUtil.getInstance().get(sqImpl);
		if(credDO != null && !credDO.isEmpty() && credDO.containsTable("Credentials"))
		{
			Iterator iter = credDO.getRows("Credentials");
			while(iter.hasNext())
			{
				Row row = (Row) iter.next();
				String credName = (String) row.get("NAME");
				if(credName.equals("Cisco Phone Credential"))
				{
					return true;
				}

	   		}
		}

    return false;
	}

	/**
	 * Looks up Credentials by the same fixed name and returns the first row's CREDENTIALID as a
	 * string, which deleteCredential compares as text with the request ids. Returns null when no
	 * row has that name; if several rows share it, which one comes first depends on the result
	 * order.
	 */
	private String getCiscoCredId() throws Exception
	{
		Criteria ciscoCriteria = new Criteria(Column.getColumn("Credentials","NAME"),"Cisco Phone Credential",0);
		DataObject credentialDataObject = DataAccessUtil.getInstance().get("Credentials",ciscoCriteria);	
        if(  credentialDataObject != null && !credentialDataObject.isEmpty() && credentialDataObject.containsTable("Credentials") )
		{
            Row row = credentialDataObject.getFirstRow("Credentials");
            return row.get("CREDENTIALID").toString();
		}
       return null;  
	}
}
