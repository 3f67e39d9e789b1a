/*
 * Serves the admin page for remote-control methods, and only when the instance runs in IT helpdesk
 * mode with the Assets module enabled; otherwise every request forwards to AuthError. execute
 * dispatches on the action parameter: "edit" is allowed only for the Web Remote method and fills
 * the request with gateway settings; "changeStatus" writes a JSON reply itself and returns null;
 * any other request lists the RdsMethods rows. The other helpers read and write remote-control
 * methods through four linked tables: RdsMethods, RdsCommands, Commands and RdsTargetOS. Each
 * RdsCommands row ties one method and one OS type to a Commands row, and each RdsTargetOS row
 * lists a target OS type for that command. updateRDSMethod rewrites a method's whole command set
 * inside one user transaction.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.setup.form.RCSettingsForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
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

public class RCSettingsAction extends Action {

    /**
     * Static and shared by all requests; the query helpers log at FINE and INFO.
     */
    private static Logger logger = Logger.getLogger(RCSettingsAction.class.getName());
    /**
     * execute
     *
     * @param mapping   ActionMapping
     * @param form      ActionForm
     * @param request   HttpServletRequest
     * @param response  HttpServletResponse
     *
     * @return actionforward  ActionForward
     *
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws IOException,ServletException,Exception { 
        // Both checks must pass before any parameter is read; failing either goes straight to
        // AuthError.
        if(MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            try {
                // Set first, so the tab title is present on the list view even when a later step
                // throws.
                request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
                String action = request.getParameter("action");
                request.getParameter("isEdit");
                String trigger = request.getParameter("trigger");
                String changeStatus = request.getParameter("changeStatus");
                String rdsId = request.getParameter("rdsId");
                // Looked up on every request because the edit branch compares against it; if this
                // returns null, every edit request ends in AuthError.
                Long rdsWebRDPId = WebRemoteUtil.getInstance().getRDSId("Web Remote");
                if(trigger != null) {
                    // Stores the id found for the name passed in trigger, for the view to use.
                    request.setAttribute("triggerRdsId",WebRemoteUtil.getInstance().getRDSId(trigger));
                }
                if(action != null && "edit".equals(action)) {
                    logger.log(Level.FINE, "edit the existing option.");
                    // The comparison is on strings, so rdsId "5" matches a Web Remote id of 5 but
                    // "05" does not and goes to AuthError.
                    if(rdsId != null && rdsWebRDPId != null && rdsWebRDPId.toString().equals(rdsId)) {
                        setEditWebRemoteForm(request);//edit Web Remote specfic method
                        return mapping.findForward("editWebRemoteSettings");
                    } else {
                        return mapping.findForward("AuthError");
                    }
                } else if(action != null && "changeStatus".equals(action) && changeStatus != null && !"".equals(changeStatus)) {
                        // A changeStatus value must be present and non-empty; with an empty one
                        // the request falls through to the list view. The reply is written
                        // directly, so null is returned and Struts does not forward.
                        changeRDSStatus(request,response);
                        return(null);
                } 
                // Reached when action is missing or not recognised.
                Iterator itr = getRDSMethodList();
                request.setAttribute("rdsList",itr);
            } catch(Exception e) {
                // Exceptions are printed and swallowed, and the request still forwards to
                // viewRCSettings, possibly without rdsList. This includes a failure inside
                // setEditWebRemoteForm, which then shows the list instead of the edit page.
                e.printStackTrace();
            }
            return mapping.findForward("viewRCSettings");
        }
        else {
            return mapping.findForward("AuthError");
        }
    }
    /**
     * method returns list of remote control settings in use.
     * @return Iterator itr
     * @throws Exception 
     */
    private Iterator getRDSMethodList() throws Exception {
        SelectQuery rdsMethodSQ = new SelectQueryImpl(Table.getTable("RdsMethods"));
        rdsMethodSQ.addSelectColumn(Column.getColumn("RdsMethods","*"));
        // Rows are ordered first by ISJREPLUGINREQUIRED and, among rows with equal values there,
        // by NAME.
        SortColumn sc = new SortColumn(Column.getColumn("RdsMethods","ISJREPLUGINREQUIRED"),true);
        rdsMethodSQ.addSortColumn(sc);
        SortColumn sc1 = new SortColumn(Column.getColumn("RdsMethods","NAME"),true);
        rdsMethodSQ.addSortColumn(sc1);
        DataObject rdsDO = DataAccessUtil.getInstance().get(rdsMethodSQ);
        logger.log(Level.FINE,"rdsDO - {0}",rdsDO);
        return rdsDO.getRows("RdsMethods");
    }
    
    /**
     * Maps every OS type id known to AssetUtil to a list of target OS type ids configured for
     * method rdsId. For example, with OS types 1 and 2, one command row (OSTYPEID 1, RDSCOMMANDID
     * 10) and target rows 10→1 and 10→2, the result is {1=[1, 2], 2=[]}. Every OS type gets a key,
     * and types with no command get an empty list.
     */
    private Hashtable osTypesSupported(Long rdsId) throws Exception {
        Hashtable osTypeMap = AssetUtil.getInstance().getOsTypeList();
        Hashtable targetMap = new Hashtable();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RdsCommands"));
        String colJoin[] = {"RDSCOMMANDID"};
        Join join1 = new Join("RdsCommands","RdsTargetOS",colJoin,colJoin,2);
        sq.addJoin(join1);
        sq.addSelectColumn(Column.getColumn("RdsCommands","*"));
        sq.addSelectColumn(Column.getColumn("RdsTargetOS","*"));
        sq.setCriteria(new Criteria(Column.getColumn("RdsCommands","RDSID"),rdsId,0));
        logger.log(Level.INFO,"query to get the target osTypes - {0}",RelationalAPI.getInstance().getSelectSQL(sq));
        // One query fetches the commands and targets for rdsId; the loops below filter this
        // DataObject in memory and issue no further queries.
        DataObject osTypeDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.INFO,"osTypeDO in osTypesSupported - {0}",osTypeDO);
        
        Enumeration osTypeEnum = osTypeMap.keys();
        while(osTypeEnum.hasMoreElements()) {
            ArrayList targetOSList = new ArrayList();
            Long osTypeId = (Long)osTypeEnum.nextElement();
            Iterator itr = osTypeDO.getRows("RdsCommands",new Criteria(Column.getColumn("RdsCommands","OSTYPEID"),osTypeId,0));
            while(itr.hasNext()) {
                Row commandRow = (Row)itr.next();
                Long rdsCommandId = (Long)commandRow.get("RDSCOMMANDID");
                Iterator itr1 = osTypeDO.getRows("RdsTargetOS",new Criteria(Column.getColumn("RdsTargetOS","RDSCOMMANDID"),rdsCommandId,0));
                while(itr1.hasNext()) {
                    Row targetOSRow = (Row)itr1.next();
                    Long targetOSId = (Long)targetOSRow.get("OSTYPEID");
                    // Targets from all command rows of the same OS type are appended to one list,
                    // so a value can appear more than once.
                    targetOSList.add(targetOSId);
                }
            }
            targetMap.put(osTypeId,targetOSList);
        }
        return targetMap;
    }
    
    /**
     * Returns the command text for each OS type that has a command under method rdsId. The key is
     * the OS type id as a string, e.g. "3". If two RdsCommands rows share an OS type, the one
     * iterated later overwrites the earlier.
     */
    private Properties osTypesCommands(Long rdsId) throws Exception {
        Properties osCommands = new Properties();
        SelectQuery commandSQ = new SelectQueryImpl(Table.getTable("RdsCommands"));
        String commandIdColumn[] = {"COMMANDID"};
        Join join1 = new Join("RdsCommands","Commands",commandIdColumn,commandIdColumn,2); 
        commandSQ.addJoin(join1);
        commandSQ.addSelectColumn(Column.getColumn("RdsCommands","*"));
        commandSQ.addSelectColumn(Column.getColumn("Commands","*"));
        commandSQ.setCriteria(new Criteria(Column.getColumn("RdsCommands","RDSID"),rdsId,0));
        logger.log(Level.INFO,"query to get osTypes commands - {0}", RelationalAPI.getInstance().getSelectSQL(commandSQ));
        DataObject commandDO = DataAccessUtil.getInstance().get(commandSQ);
        Iterator itr = commandDO.getRows("RdsCommands");
        while(itr.hasNext()){
            Row rdsCommandRow = (Row)itr.next();
            Long osTypeId = (Long)rdsCommandRow.get("OSTYPEID");
            Long commandId = (Long)rdsCommandRow.get("COMMANDID");
            // Looks up the joined Commands row by COMMANDID within the fetched DataObject rather
            // than querying again.
            String command = (String)commandDO.getValue("Commands","COMMAND",new Criteria(Column.getColumn("Commands","COMMANDID"),commandId,0));
            osCommands.setProperty(osTypeId+"",command);
        }
        return osCommands;
    }
    
    /**
     * Adds a new remote control method or updates an existing one,
     * together with its per OS commands and target OS types.
     */
    private void updateRDSMethod(RCSettingsForm rcForm,HttpServletRequest request) throws Exception {
        try {
            // An empty or missing rdsId means a new method. A non-numeric one makes Long.parseLong
            // throw, and the outer catch reports that as operation_failed.
            String rdsIdStr = rcForm.getRdsId();
            String rdsName = rcForm.getRdsName();
            String desc = rcForm.getDescription();
            Hashtable osTypeMap = AssetUtil.getInstance().getOsTypeList();
            // The inner loop enumerates the keys of this copy, which holds the same OS type ids as
            // osTypeMap.
            Hashtable osTypeMapCopy = (Hashtable)osTypeMap.clone();
            Enumeration osTypeEnum = osTypeMap.keys();
            boolean isNewTool=false;
            try {
                // The transaction covers the method row, the removal of its old commands and the
                // insertion of the new ones. Any failure rolls back and rethrows.
                ResourcesUtil.getInstance().getUserTransaction().begin(); 
                DataObject rdsDO = null;
                if(rdsIdStr != null && !"".equals(rdsIdStr)) {  // edit the existing option.
                    SelectQuery rdsSQ = new SelectQueryImpl(Table.getTable("RdsMethods"));
                    rdsSQ.addSelectColumn(Column.getColumn("RdsMethods","*"));
                    rdsSQ.setCriteria(new Criteria(Column.getColumn("RdsMethods","RDSID"),Long.parseLong(rdsIdStr),0));
                    rdsDO = DataAccessUtil.getInstance().get(rdsSQ);
                    Row rdsRow = rdsDO.getRow("RdsMethods");
                    rdsRow.set("NAME",rdsName);
                    rdsRow.set("DESCRIPTION",desc);
                    rdsDO.updateRow(rdsRow);
                    // rdsDO is replaced by the returned object so that RDSID can be read from it
                    // below; for a new row that id exists only after the add.
                    rdsDO = ResourcesUtil.getInstance().update(rdsDO);
                } else { //add new option
                    isNewTool=true;
                    rdsDO = ResourcesUtil.getInstance().constructDataObject();
                    Row rdsRow = new Row("RdsMethods");
                    rdsRow.set("NAME",rdsName);
                    rdsRow.set("DESCRIPTION",desc);
                    rdsDO.addRow(rdsRow);
                    rdsDO = ResourcesUtil.getInstance().add(rdsDO);
                }
                Long rdsId = (Long)rdsDO.getFirstValue("RdsMethods","RDSID");
                // All existing commands of this method are removed first, so the submitted form
                // fully replaces the command set. An OS type whose field is left blank ends up
                // with no command.
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("RdsCommands","RDSID"),rdsId,0));
                DataObject newSettingsDO = ResourcesUtil.getInstance().constructDataObject();
                while(osTypeEnum.hasMoreElements()) {
                    Long osTypeId = (Long)osTypeEnum.nextElement();
                    Row commandsRow = new Row("Commands");
                    Row rdsCommandsRow = new Row("RdsCommands");
                    // Parameters are named OS_COMMAND_<osTypeId>, e.g. OS_COMMAND_3; blank or
                    // missing ones are skipped.
                    String commandStr = request.getParameter("OS_COMMAND_"+osTypeId);
                    if(commandStr == null || "".equals(commandStr)) {
                        continue;
                    } else {
                        commandsRow.set("COMMAND",commandStr);
                        newSettingsDO.addRow(commandsRow);
                        rdsCommandsRow.set("RDSID",rdsId);
                        rdsCommandsRow.set("OSTYPEID",osTypeId);
                        // COMMANDID is read from commandsRow before anything is added. The link
                        // therefore relies on the value held by the new Row, and all rows go into
                        // the database together at the add call below.
                        rdsCommandsRow.set("COMMANDID",commandsRow.get("COMMANDID"));
                        newSettingsDO.addRow(rdsCommandsRow);
                        //target osTypes selected in the request
                        Enumeration osTypeEnum1 = osTypeMapCopy.keys();
                        while(osTypeEnum1.hasMoreElements()) {
                            Long osTypeId1 = (Long)osTypeEnum1.nextElement();
                            // OS_TARGET_<source>_<target>, e.g. OS_TARGET_3_5, adds target OS type
                            // 5 to the command for OS type 3. Any non-empty value counts, and the
                            // value itself is ignored.
                            String targetOSTypeIdStr = request.getParameter("OS_TARGET_"+osTypeId+"_"+osTypeId1);
                            if(targetOSTypeIdStr == null || "".equals(targetOSTypeIdStr)) {
                                continue;
                            } else {
                                Row rdsTargetOSRow = new Row("RdsTargetOS");
                                rdsTargetOSRow.set("RDSCOMMANDID",rdsCommandsRow.get("RDSCOMMANDID"));
                                rdsTargetOSRow.set("OSTYPEID",osTypeId1);
                                newSettingsDO.addRow(rdsTargetOSRow);
                            }
                        }
                    }
                }
                logger.log(Level.FINE,"newSettingsDO - {0}",newSettingsDO);
                // One add inserts the Commands, RdsCommands and RdsTargetOS rows built above. If
                // no command parameter was filled, this DataObject holds no rows.
                ResourcesUtil.getInstance().add(newSettingsDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // The success message depends on whether a new method was created.
                if(isNewTool){
                    request.setAttribute("operation_success",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.rcsettings.add.success"));
                }else {
                    request.setAttribute("operation_success",ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.admin.rcsettings.update.success"));
                }
            } catch (Exception e) {
                // Rolls back before rethrowing, so the outer catch only has to record the message.
                AssetUtil.rollback();
                throw e;
            }
        } catch(Exception e) {
            // The message is HTML-encoded because it is rendered in the page. The exception is not
            // rethrown, so the caller sees success or failure only through request attributes.
            request.setAttribute("operation_failed","Failed to update the settings with the error " + XSSEncoder.getInstance().encodeHTML(e.getMessage()));
        }
    } 


    /**
     * delete the remote control setting from DB and write the result as JSON.
     * 
     * @param request   HttpServletRequest
     * @param response  HttpServletResponse
     */
    private void deleteRDSSetting(HttpServletRequest request,HttpServletResponse response) throws Exception {
        JSONObject jsonObj = new JSONObject();
        // The writer is taken before any work, and JSON is always printed: {} when rdsId is
        // absent, otherwise a SUCCESS or FAILED object.
        PrintWriter pout = response.getWriter();
        try {
            String rdsIdStr = request.getParameter("rdsId");
            if(rdsIdStr != null) {
                Long rdsId = Long.parseLong(rdsIdStr);
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("RdsMethods","RDSID"),rdsId,0));
                jsonObj.put("STATUS","SUCCESS");
                jsonObj.put("RDSID",rdsId);
            }
        } catch(Exception e) {
            e.printStackTrace();
            jsonObj.put("STATUS","FAILED");
            // encodeJS escapes the error text before it goes into the JSON reply.
            jsonObj.put("MESSAGE",XSSEncoder.getInstance().encodeJS(e.getMessage()));
        }
        pout.print(jsonObj.toString());
        pout.close();
    }
    
    /**
     * Enables or disables one method and replies with JSON. Only the exact value "true" enables
     * it; any other value, such as "false" or "yes", disables it. Without rdsId no update runs and
     * the reply is {}. The content type is set before getWriter is called.
     */
    private void changeRDSStatus(HttpServletRequest request,HttpServletResponse response) throws Exception {
        JSONObject jsonObj = new JSONObject();
        response.setContentType("application/json");
        PrintWriter pout = response.getWriter();
        try {
            String changeStatus = request.getParameter("changeStatus");
            String rdsIdStr = request.getParameter("rdsId");
            if(rdsIdStr != null) {
                UpdateQuery uq = new UpdateQueryImpl("RdsMethods");
                uq.setCriteria(new Criteria(Column.getColumn("RdsMethods","RDSID"),Long.parseLong(rdsIdStr),0));
                if("true".equals(changeStatus)) {
                    uq.setUpdateColumn("ISENABLED",true);
                    jsonObj.put("ISENABLED","true");
                } else {
                    uq.setUpdateColumn("ISENABLED",false);
                    jsonObj.put("ISENABLED","false");
                }
                ResourcesUtil.getInstance().update(uq);
                jsonObj.put("STATUS","SUCCESS");
                // RDSID is echoed back as the raw request string, not the parsed number.
                jsonObj.put("RDSID",rdsIdStr);
            }
        } catch(Exception e) {
            e.printStackTrace();
            jsonObj.put("STATUS","FAILED");
            jsonObj.put("MESSAGE",XSSEncoder.getInstance().encodeJS(e.getMessage()));
        }
        pout.print(jsonObj.toString());
        pout.close();
    }
    //Set the data into the request which is required for edit form.
    private void setEditRDSForm(HttpServletRequest request) throws Exception{
        // The OS types are put on the request even when rdsId is absent, so the form can still
        // list them.
        DataObject osTypeDO = AssetUtil.getInstance().getOsTypesDO();
        request.setAttribute("osTypesDO",osTypeDO);
        String rdsIdStr = request.getParameter("rdsId");
        if(rdsIdStr != null) {
            Long rdsId = Long.parseLong(rdsIdStr);
            SelectQuery rdsMethodSQ = new SelectQueryImpl(Table.getTable("RdsMethods"));
            rdsMethodSQ.addSelectColumn(Column.getColumn("RdsMethods","*"));
            rdsMethodSQ.setCriteria(new Criteria(Column.getColumn("RdsMethods","RDSID"),rdsId,0));
            DataObject rdsDO = DataAccessUtil.getInstance().get(rdsMethodSQ);
            String rdsName = (String) rdsDO.getFirstValue("RdsMethods","NAME");
            String rdsDescription = (String) rdsDO.getFirstValue("RdsMethods","DESCRIPTION");
            // A null name or description becomes "", so the form fields render empty instead of
            // showing null.
            rdsName = (rdsName != null) ? rdsName : "";
            rdsDescription = (rdsDescription!= null) ? rdsDescription : "";
            request.setAttribute("rdsId",rdsIdStr);
            request.setAttribute("rdsName",rdsName);
            request.setAttribute("rdsDescription",rdsDescription);

            // Both attributes are keyed by OS type id, commands as string keys and targets as Long
            // keys, matching the helpers above.
            Properties commandsProp = osTypesCommands(rdsId);
            logger.log(Level.INFO,"DEBUG : commandsProp - {0}",commandsProp);
            request.setAttribute("osCommands",commandsProp);
            Hashtable targetOsTypes = osTypesSupported(rdsId);
            logger.log(Level.INFO,"DEBUG : targetOsTypes - {0}",targetOsTypes);
            request.setAttribute("targetOSTypes",targetOsTypes);
        }
    }
    
    /**
     * Reads every GatewayConf row once, then picks the serverName, serverPort and sessionRecording
     * values by PARAMETER and puts them on the request under the WebRemoteUtil attribute names,
     * along with the cleanup days.
     */
    private void setEditWebRemoteForm(HttpServletRequest request) throws Exception {
        DataObject gatewayConfDO = DataAccessUtil.getInstance().get("GatewayConf", (Criteria)null);
        Row gatewayRow = new Row();
        String paramValue=new String();
        gatewayRow = gatewayConfDO.getRow("GatewayConf",new Criteria(Column.getColumn("GatewayConf","PARAMETER"),"serverName",2));
        paramValue = (String) gatewayRow.get("PARAMVALUE");
        // For example, a stored "-" becomes the host name of the machine running this server,
        // while any other value such as "gw01" is kept as it is.
        if(paramValue!=null && paramValue.equals("-")){//when installed the default value is set as '-'.
        	paramValue=InetAddress.getLocalHost().getHostName();
        }
        request.setAttribute(WebRemoteUtil.serverName, paramValue);
        
        gatewayRow = gatewayConfDO.getRow("GatewayConf",new Criteria(Column.getColumn("GatewayConf","PARAMETER"),"serverPort",2));
        paramValue = (String) gatewayRow.get("PARAMVALUE");
        request.setAttribute(WebRemoteUtil.serverPort, paramValue);
        
        gatewayRow = gatewayConfDO.getRow("GatewayConf",new Criteria(Column.getColumn("GatewayConf","PARAMETER"),"sessionRecording",2));
        paramValue = (String) gatewayRow.get("PARAMVALUE");
		request.setAttribute(WebRemoteUtil.recordingON, paramValue);
        // Unlike the other values, the cleanup days come from WebRemoteUtil rather than from the
        // GatewayConf rows.
        String wrCleanUpDays = WebRemoteUtil.getInstance().getWebRemoteCleanUpDays();
        request.setAttribute("webremote_cleanup_days",wrCleanUpDays);
    }
}
