/*
 * Serves the admin screen for network discovery ranges. It checks helpdesk mode, the Assets module
 * and admin permission, then dispatches on the submitted button or the "action" parameter to save,
 * save-and-scan, delete, edit or add. handleSave builds a DiscoveryConfiguration row plus
 * NetworkCredentials rows and persists them inside a user transaction. deleteNetworks answers with
 * JSON, and the other paths reach setCredentialsAttributes, which builds the per-device-type
 * credential lists for the page. Request attributes are the only state passed from these helpers
 * to the forwarded view.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.NetworkForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class NetworkAction extends Action {


    private static Logger logger = Logger.getLogger(NetworkAction.class.getName());

    
    /**
     * Returns the AuthError forward when not in IT helpdesk mode, when the Assets module is off,
     * or when the user lacks permission. Under an MSP license either SDAdmin or SDSiteAdmin is
     * enough; otherwise only SDAdmin is accepted.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        if (MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            if (ServiceDeskUtil.isMSPLicense()) {
                if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDSiteAdmin")) {
                    return mapping.findForward("AuthError");
                }
            } else if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")) {
                return mapping.findForward("AuthError");
            }
        
        // Stays "networkPage" unless a popup request switches it to "networkPopUpPage".
        String forwardStr = "networkPage";
        String action = request.getParameter("action");

        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        logger.log(Level.INFO,"Form passed is : {0}",form);
        
        try{
            // A form of another type throws ClassCastException here. The catch below reports it as
            // a failure message and still forwards to forwardStr.
            NetworkForm userForm = (NetworkForm) form;
            String saveButton = userForm.getSaveButton();
            String saveAndScanButton = userForm.getSaveAndScanButton();
            logger.log(Level.INFO,"saveButton : {0}",saveAndScanButton);

            // The save button is checked before save-and-scan and before the action parameter, so
            // it wins when several are present; a save is accepted only on POST.
            if(saveButton != null){
                if (!"POST".equals(request.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                handleSave(userForm, request);
                // For a popup save, the view is told to close itself and gets back the parent
                // element id it was opened from.
                if(request.getParameter("popup")!=null){
                    forwardStr = "networkPopUpPage";
                    request.setAttribute("closePopup","true");
                    request.setAttribute("parentElement1", request.getParameter("parentElement1"));
                    logger.log(Level.INFO,"parentElement1 : {0}", request.getParameter("parentElement1"));
                }
            }else if(saveAndScanButton != null){
                // Saves first, then hands the view the flags it needs to start a scan of the
                // stored network: ScanNow, mode, a display name and the network ID.
                DataObject nwDO = handleSave(userForm, request);
                request.setAttribute("ScanNow", "true");
                request.setAttribute("mode", "network");
                Long netID = (Long)nwDO.getFirstValue("DiscoveryConfiguration", "NETWORKID");
                String name = (String)nwDO.getFirstValue("DiscoveryConfiguration", "NETWORKADDRESS");
                Boolean isRange = (Boolean)nwDO.getFirstValue("DiscoveryConfiguration", "ISRANGESCAN");
                if(isRange)
                    name = (String)nwDO.getFirstValue("DiscoveryConfiguration", "FROMIPADDRESS") + "-" + (String)nwDO.getFirstValue("DiscoveryConfiguration", "TOIPADDRESS");
                request.setAttribute("name", name);
                request.setAttribute("ID", netID+"");

            }else if(action != null){
                if("delete".equalsIgnoreCase(action)){
                    if (!"POST".equals(request.getMethod())) {
                        return mapping.findForward("AuthError");
                    }
                    // The JSON reply is written straight to the response, so returning null stops
                    // Struts from forwarding to a view.
                    deleteNetworks(request, response);
                    return null;
                }else if("edit".equalsIgnoreCase(action)){
					request.setAttribute("editMode", "true");
					setAttributesToEdit(request);
                }else if("addNew".equalsIgnoreCase(action)){
                    request.setAttribute("addNew", "true");
                    if(request.getParameter("popup")!=null) {
                        forwardStr = "networkPopUpPage";
                        request.setAttribute("popup","true");
                        // In the add popup, the parent element id comes from the "element"
                        // parameter, not from "parentElement1" as in the save popup.
                        request.setAttribute("parentElement1", request.getParameter("element"));
                    }
                }
            }
			// Reached by every path that did not return early, including requests with no button
			// or action, so the page always gets its credential lists here.
			setCredentialsAttributes(request);
        }catch(Exception e){
            logger.log(Level.INFO,"Debug : ",e);
            ServiceDeskUtil.addFailureMessage(request, "Exception while processing the request",true);
        }
        return mapping.findForward(forwardStr);
        }
        return mapping.findForward("AuthError");
    }
    
    /**
     * Builds and stores one network's discovery configuration from the form, logs an audit entry,
     * and returns the persisted DataObject. It also sets the "name" and "networkId" request
     * attributes.
     */
    private DataObject handleSave(NetworkForm df, HttpServletRequest request)throws Exception{

        
        logger.log(Level.INFO,"Network to be added. {0}",df);
        
        String nwIdStr = request.getParameter("networkId");
        Long nwId = null;
        boolean isAdd = true;
        DataObject dObject = null;
        Row row = null;
        // A literal "null" string is treated the same as a missing parameter, meaning a new
        // network; otherwise the existing record is loaded and edited.
        if(nwIdStr != null && !"null".equals(nwIdStr)){
            nwId = Long.parseLong(nwIdStr);
            isAdd = false;
            dObject = AssetUtil.getInstance().getNetworkInfo(nwId);
            dObject = (DataObject)dObject.clone();
            row = dObject.getRow("DiscoveryConfiguration");
        }else{
            dObject = ResourcesUtil.getInstance().constructDataObject();
            row = new Row("DiscoveryConfiguration");
        }
        
        StringBuffer addBuf = new StringBuffer();

        // Boolean.valueOf gives true only for "true" in any case; a null or any other value means
        // a whole-subnet scan.
        Boolean isRange = Boolean.valueOf(df.getSpecifyRange());
        row.set("ISRANGESCAN", isRange);
        addBuf.append("IsRangeScan:"+isRange+", ");

        String isAgentModeStr = df.getIsAgentMode();
        Boolean isAgentMode = (isAgentModeStr != null && "true".equalsIgnoreCase(isAgentModeStr)? true:false);
        row.set("WINDOWSAGENTSCAN", isAgentMode);
        addBuf.append("Scan Using Agent :"+isAgentMode+", ");

        String network = "";
        String fromAddress = "";
        String toAddress = "";
        if(isRange){
            // Network address is the first three octets of the range start followed by 0
            fromAddress = df.getFromAddress();
            toAddress = df.getToAddress();
            String[] addressSplit = fromAddress.split("\\.");
            network = network+addressSplit[0]+".";
            network = network+addressSplit[1]+".";
            network = network+addressSplit[2]+".";
            network = network+"0";
            request.setAttribute("name", fromAddress+"-"+toAddress);
        }else{
            // Whole subnet: range runs from .1 to .255 of the given network
            network = df.getName();
            request.setAttribute("name", network);
            String[] addressSplit = network.split("\\.");
            fromAddress = fromAddress+addressSplit[0]+".";
            fromAddress = fromAddress+addressSplit[1]+".";
            fromAddress = fromAddress+addressSplit[2]+".";
            // The to-address copies the three-octet prefix before "1" is appended to the
            // from-address; reversing these steps would give 10.1.2.1255.
            toAddress = toAddress+fromAddress;
            fromAddress = fromAddress+"1";
            toAddress = toAddress+"255";
        }
        addBuf.append("FromAddress:"+fromAddress+", TOAddress"+toAddress+", ");
        row.set("NETWORKADDRESS", network);
        row.set("FROMIPADDRESS", fromAddress);
        row.set("TOIPADDRESS", toAddress);
        row.set("DESCRIPTION", df.getDescription());
        addBuf.append("Description:"+df.getDescription()+",");

        // The add and update branches log the same details to the system log and differ only in
        // the last argument.
        if(isAdd){
            dObject.addRow(row);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Network Scan",addBuf.toString(),"",(short)2,(short)1);
        }else{
            dObject.updateRow(row);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Network Scan",addBuf.toString(),"",(short)2,(short)2);
        }
        
        
        
        // For each device type except the one named exactly "Windows,Linux,Mac" (ignoring case),
        // reads the credential_<DEVICETYPEID> values. Entries that are null or "-1" are skipped,
        // and each remaining value must parse as a Long. Each one becomes a NetworkCredentials row
        // linked through the configuration row's NETWORKID.
        DataObject devTypeDO = DiscoveryUtil.getInstance().getDeviceTypeDO();
        if(!devTypeDO.isEmpty() && devTypeDO.containsTable("DeviceTypes")){
            Iterator devTypeItr = devTypeDO.getRows("DeviceTypes");
            while(devTypeItr.hasNext()){
                Row devTypeRow = (Row)devTypeItr.next();
                if("Windows,Linux,Mac".equalsIgnoreCase((String)devTypeRow.get("DEVICETYPE"))){
                	continue;
                }
                Long devTypeId = (Long)devTypeRow.get("DEVICETYPEID");
                String cred[] = request.getParameterValues("credential_"+devTypeId);
                int credCount = cred.length;
                int credItr = 0;
                for(credItr = 0; credItr<credCount; credItr++){
                    if(cred[credItr] != null && !"-1".equals(cred[credItr])){
                        Row nwCredRow =new Row("NetworkCredentials");
                        nwCredRow.set("NETWORKID", row.get("NETWORKID"));
                        nwCredRow.set("DEVICETYPEID", devTypeId);
                        nwCredRow.set("CREDENTIALID",Long.parseLong(cred[credItr]));
                        dObject.addRow(nwCredRow);
                    }
                }
            }
        }


        // For an edit, every existing NetworkCredentials row of this network is deleted before the
        // update re-adds the selected ones, so deselected credentials disappear. Any failure rolls
        // the transaction back, writes an error entry to the system log and rethrows.
        try {
        	ResourcesUtil.getInstance().getUserTransaction().begin();
            if(nwId != null){
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("NetworkCredentials", "NETWORKID"),nwId,0));
                dObject = ResourcesUtil.getInstance().update(dObject);
            }else
                dObject = ResourcesUtil.getInstance().add(dObject);
            ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch (Exception e) {
        	ResourcesUtil.getInstance().getUserTransaction().rollback();
            if(isAdd){
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Network Scan","Error while adding new Network" + " - " + "Network Details" + addBuf.toString(),"",(short)1,(short)1);
            } else {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Network Scan","Error while updating the Network" + " - " + "Network Details" + addBuf.toString(),"",(short)1,(short)2);
            }          
            throw e;
        }
        // Read from the DataObject returned by add or update, so a newly added network's ID is
        // available to the save-and-scan branch.
        Long networkId = (Long)dObject.getFirstValue("DiscoveryConfiguration", "NETWORKID");
        request.setAttribute("networkId", networkId);
        return dObject;
        
    }    

    /**
     * Parses every "networkId" value to a Long and deletes them all in one call. It replies with
     * JSON STATUS SUCCESS, or STATUS FAILED with the exception message. A request with no IDs
     * still reports SUCCESS, and a non-numeric ID yields FAILED through NumberFormatException.
     */
    private void deleteNetworks(HttpServletRequest request, HttpServletResponse response)throws Exception{
        logger.log(Level.INFO,"DEBUG : delete networks");

        JSONObject jsonObj = new JSONObject();
        PrintWriter pout = response.getWriter();

        try{
            String[] nwIds = request.getParameterValues("networkId");
            if(nwIds != null){
                int nwIdCount = nwIds.length;
                if(nwIdCount > 0){
                    ArrayList nwList = new ArrayList(nwIdCount);
                    int nwItr = 0;
                    for(nwItr = 0; nwItr<nwIdCount; nwItr++){
                        nwList.add(Long.parseLong(nwIds[nwItr]));
                    }
                    AssetUtil.getInstance().deleteNetworks(nwList);
                }
            }
            jsonObj.put("STATUS","SUCCESS");
        }catch(Exception e){
            e.printStackTrace();
            jsonObj.put("STATUS", "FAILED");
            jsonObj.put("MESSAGE", e.getMessage());
        }
        pout.print(jsonObj.toString());
        // Closing the writer commits the response; execute then returns null.
        pout.close();
    }
	private void setAttributesToEdit(HttpServletRequest request) throws Exception {
        String nwId = request.getParameter("networkId");
		if (nwId != null) {
			HashMap nwDetailsMap = new HashMap();
			DataObject dObject = AssetUtil.getInstance().getNetworkInfo(new Long(nwId));
			// When networkId is present but no configuration is found, an empty nwDetails map is
			// still set.
			if (!dObject.isEmpty() && dObject.containsTable("DiscoveryConfiguration")) {
				Row row = dObject.getRow("DiscoveryConfiguration");
				boolean isRangeScan = (Boolean) row.get("ISRANGESCAN");
				if (isRangeScan) {
					String fromAddress = (String) row.get("FROMIPADDRESS");
					String toAddress = (String) row.get("TOIPADDRESS");
					// Blank values and a lone "-" are skipped. Only addresses with exactly four
					// parts fill the octet fields, so a malformed value leaves them unset instead
					// of failing.
					if (fromAddress != null && !"".equals(fromAddress.trim()) && !"-".equals(fromAddress.trim())) {
						String[] addressSplit = fromAddress.split("\\.");
						if (addressSplit.length == 4) {
							nwDetailsMap.put("FromAddressA", addressSplit[0]);
							nwDetailsMap.put("FromAddressB", addressSplit[1]);
							nwDetailsMap.put("FromAddressC", addressSplit[2]);
							nwDetailsMap.put("FromAddressD", addressSplit[3]);
						}
					}
					if (toAddress != null && !"".equals(toAddress.trim()) && !"-".equals(toAddress.trim())) {
						String[] addressSplit = toAddress.split("\\.");
						if (addressSplit.length == 4) {
							nwDetailsMap.put("ToAddressA", addressSplit[0]);
							nwDetailsMap.put("ToAddressB", addressSplit[1]);
							nwDetailsMap.put("ToAddressC", addressSplit[2]);
							nwDetailsMap.put("ToAddressD", addressSplit[3]);
						}
					}
				} else {
					String name = (String) row.get("NETWORKADDRESS");
					if (name != null && !"".equals(name.trim()) && !"-".equals(name.trim())) {
						String[] addressSplit = name.split("\\.");
						if (addressSplit.length == 4) {
							nwDetailsMap.put("NameA", addressSplit[0]);
							nwDetailsMap.put("NameB", addressSplit[1]);
							nwDetailsMap.put("NameC", addressSplit[2]);
							nwDetailsMap.put("NameD", addressSplit[3]);
						}
					}
				}
				boolean isAgentMode = (Boolean) row.get("WINDOWSAGENTSCAN");
				nwDetailsMap.put("IsRangeScan", isRangeScan);
				nwDetailsMap.put("IsAgentMode", isAgentMode);
				nwDetailsMap.put("Description", (String) row.get("DESCRIPTION"));
			}
			request.setAttribute("nwDetails", nwDetailsMap);
		}
	}
	/**
	 * For every device type, builds a map holding its ID, its name, the selectable credentials,
	 * and the credential IDs already linked to the requested network. The list is set as
	 * "DeviceTypeCred".
	 */
	private void setCredentialsAttributes(HttpServletRequest request) throws Exception {
        String nwId = request.getParameter("networkId");

		DataObject devTypeDO = DiscoveryUtil.getInstance().getDeviceTypeDO();

        SelectQuery sq = new SelectQueryImpl(Table.getTable("Credentials"));
        // Each credential is joined to its protocol on PROTOCOLID and to its SSH/Telnet details on
        // CREDENTIALID, and results are sorted by credential NAME. The protocol join is reused
        // below to filter credentials by device type.
        Join crJoinDT = new Join("Credentials","DiscoveryProtocols",new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},1);
        sq.addJoin(crJoinDT);
        Join crJoinsshCred = new Join("Credentials","SshTelnetCredentials",new String[]{"CREDENTIALID"},new String[]{"CREDENTIALID"},1);
        sq.addJoin(crJoinsshCred);
        sq.addSelectColumn(Column.getColumn("DiscoveryProtocols", "*"));
        sq.addSelectColumn(Column.getColumn("Credentials", "*"));
        sq.addSelectColumn(Column.getColumn("SshTelnetCredentials", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("Credentials", "NAME"), true));
        logger.log(Level.INFO,"DEBUG : query - {0}",RelationalAPI.getInstance().getSelectSQL(sq));
        DataObject credDO = DataAccessUtil.getInstance().get(sq);
        
		DataObject nwCredDO = null;

        // Linked credentials are loaded only for an existing network, using the same "null" string
        // rule as handleSave.
        if(nwId != null && !"null".equals(nwId)){
            SelectQuery nwCresq = new SelectQueryImpl(Table.getTable("NetworkCredentials"));
            nwCresq.setCriteria(new Criteria(Column.getColumn("NetworkCredentials", "NETWORKID"),Long.parseLong(nwId),0));
            nwCresq.addSelectColumn(Column.getColumn("NetworkCredentials", "*"));
            nwCredDO = DataAccessUtil.getInstance().get(nwCresq);
        }
        Iterator devTypeRows = devTypeDO.getRows("DeviceTypes");
        ArrayList resList = new ArrayList();
        while (devTypeRows.hasNext()) {
            HashMap devCredMap = new HashMap();
            Row devTypeRow = (Row) devTypeRows.next();
            Long devTypeId = (Long) devTypeRow.get("DEVICETYPEID");
            String devType = (String) devTypeRow.get("DEVICETYPE");
            boolean isSNMPDevices = false;

            // The match is case-sensitive on "Switch" or "Router" anywhere in the device type
            // name.
            if (devType.indexOf("Switch") != -1 || devType.indexOf("Router") != -1) {
                isSNMPDevices = true;
            }
            // Filters the already fetched credentials in memory to those whose protocol belongs to
            // this device type.
            Iterator credRows = credDO.getRows("Credentials", new Criteria(Column.getColumn("DiscoveryProtocols", "DEVICETYPEID"), devTypeId, 0), crJoinDT);
            logger.log(Level.INFO,"DEBUG : credRows{0}",credRows);
            HashMap credListMap = new HashMap();
            ArrayList credList = new ArrayList();
			ArrayList nwCredList = new ArrayList();
            while (credRows.hasNext()) {
                
                // A fresh map for each credential keeps the entries in credList from sharing one
                // map.
                credListMap = new HashMap();
                Row credRow = (Row) credRows.next();
                Long credId = (Long) credRow.get("CREDENTIALID");
                // Telnet credentials are not offered for switches and routers
                if (isSNMPDevices) {
                    // A credential is dropped only when its SshTelnetCredentials row marks
                    // ISTELNET true; a credential with no such row (null) is kept.
                    Boolean isTelnet = (Boolean) credDO.getValue("SshTelnetCredentials","ISTELNET", new Criteria(Column.getColumn("SshTelnetCredentials", "CREDENTIALID"),credId,0));
                    if (isTelnet != null && isTelnet) {
                        continue;
                    }
                }
                String credName = (String) credRow.get("NAME");
                credListMap.put("CREDENTIALID", credId);
                credListMap.put("CREDENTIALNAME", credName);
                credList.add(credListMap);
            }
            // For a new network nwCredDO is null, so NETWORKCREDENTIALS stays an empty list and
            // nothing is preselected.
            if(nwCredDO != null){
                Iterator nwCredRows = nwCredDO.getRows("NetworkCredentials",new Criteria(Column.getColumn("NetworkCredentials", "DEVICETYPEID"),devTypeId,0));
                while(nwCredRows.hasNext()){
                    Row nwCredRow = (Row) nwCredRows.next();
                    Long credId = (Long) nwCredRow.get("CREDENTIALID");
                    nwCredList.add(credId);
                }
            }
            devCredMap.put("DEVICETYPEID", devTypeId);
            devCredMap.put("DEVICETYPE", devType);
            devCredMap.put("CREDENTIALSLIST", credList);

			devCredMap.put("NETWORKCREDENTIALS", nwCredList);
            resList.add(devCredMap);

        }
        logger.log(Level.INFO,"DEBUG : resList - {0}",resList);
        request.setAttribute("DeviceTypeCred", resList);
    }
	
}
