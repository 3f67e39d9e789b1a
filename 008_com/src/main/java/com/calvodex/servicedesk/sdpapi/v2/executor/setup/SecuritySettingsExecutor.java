/*
 * Serves the security settings API. Each request entry becomes a request wrapper and passes an
 * admin check and a demo-build block on writes, then leads to either a read or an update. A
 * GET_ALL either fetches the settings through SecuritySettingsUtil or, when the
 * checkICAPConnection parameter is present, tests the configured ICAP antivirus server. An update
 * sends the first entity input, wrapped under security_settings, to SecuritySettingsUtil and turns
 * its status code into a message. Outcomes are recorded on apiForm through addOperationStatus and
 * addOutput rather than returned.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.setup;

import com.adventnet.iam.security.antivirus.icap.ICAPVendorAV;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.APIConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.SSConstants;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecuritySettingsExecutor extends SDPAPIV2ModuleExecutor 
{
    /**
     * Shared message builder. Messages appended to a request wrapper are read back from its
     * StatusMessage attribute before being passed to addOperationStatus.
     */
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    
    public SecuritySettingsExecutor(SDPAPIForm apiForm)
    {
        super(apiForm);
    }

    public String[] getDefaultFields()
    {
        String defaultFields[] = new String[]{};//NO i18N
        return defaultFields;
    }
    
    /**
     * An empty input array still runs the logic once, using input map 0, so a call without a body
     * is handled. Otherwise the logic runs once per entry; three entries give three invocations.
     * The result is always null because the outcome goes onto apiForm.
     */
    public Object performOperation() throws SDPAPIException, Exception 
    {
        JSONArray inputData = apiForm.getEntityInputArray();
        if(inputData.length() == 0)
        {            
            invokeServerLogic(SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), this.apiForm));
        }
        else
        {
            for(int i=0;i<inputData.length();i++)
            {
                invokeServerLogic(SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(i), this.apiForm));
            }
        }
        return null;
    }
    
    /**
     * Checks run in order: permission, then the demo-build write block, then dispatch on operation
     * name. A failed check records a status and returns without touching settings. Operations
     * other than GET_ALL and update fall through with nothing recorded.
     */
    private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception
    {
        // Being an organization admin or holding the SDAdmin role is enough; only a user with
        // neither is rejected.
        if(!(MDHSettings.getInstance().isOrganizationAdmin()) && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))//NO I18N
        {
            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", SSConstants.AUTHORIZATION_FAILURE.toString(), new Object[]{"sdp.api.change.get.nopermission"}));
            // The message appended on the line above is read back from the StatusMessage
            // attribute, so the append must come first.
            apiForm.addOperationStatus("0",sdRequest.getAttribute("StatusMessage"));
            return;
        }
        // In a demo build, add and update are refused, while reads still go ahead.
        if(SDDataManager.getInstance().isDemoBuild() && (("update".equals(apiForm.getOperationName())) || ("add".equals(apiForm.getOperationName())) ))//NO I18N
        {
            messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error", SSConstants.INVALID_DATA.toString(), new Object[]{"sdp.setup.orgdef.demoonline.jserror"}));
            apiForm.addOperationStatus("0",sdRequest.getAttribute("StatusMessage"));
            return;
        }
        if("GET_ALL".equals(apiForm.getOperationName()))//NO I18N
        {
            
            JSONObject getJsonDetails = new JSONObject();
            try
            {
                // If checkICAPConnection is present, whatever its value, this call tests the
                // antivirus connection instead of fetching settings.
                if(apiForm.getHttpWrapper().getParameter("checkICAPConnection") == null)
                {
                    JSONObject jsonData = null;
                    JSONObject inputJSON = apiForm.getAPIInputData();
                    // With no input JSON, the settings are fetched with an empty request object.
                    if (inputJSON.length() <= 0)
                    {
                    	jsonData = new SecuritySettingsUtil().getSecuritySettingsDetails(getJsonDetails);
                        }
                    else {
                        if(inputJSON.has("include"))//NO I18N
                        {   
                            // Only the first include entry is checked. An empty include array
                            // makes get(0) throw, and the outer catch reports that as an unknown
                            // error.
                            JSONArray includeArray = (JSONArray)inputJSON.get("include");//NO I18N
                            if("allowed_values".equals(includeArray.get(0)))//NO I18N
                            {
                            	// The allowed_values key is passed into getSecuritySettingsDetails
                            	// along with the request object.
                            	getJsonDetails.put("allowed_values", new JSONObject());//NO I18N
                            	
                            }
                        }
                        jsonData = new SecuritySettingsUtil().getSecuritySettingsDetails(getJsonDetails);
                    }
                    Boolean isDataFound = Boolean.TRUE;
                    Object allDatas = jsonData.get("security_settings");
                    // Only an empty LinkedHashMap counts as missing data. Any other type, even an
                    // empty JSON object, is treated as found.
                    if(allDatas instanceof LinkedHashMap && ((LinkedHashMap)allDatas).size() <= 0) {
                        isDataFound = Boolean.FALSE;
                    }
                    if (isDataFound) {
                        apiForm.noValidation();
                        // The fetched settings are reported as a GET with list info cleared,
                        // matching the single record named by getSingularModuleName.
                        apiForm.setOperationName("GET");
                        apiForm.setListInfoJson(null);
                        apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", APIConstants.SUCCESS.toString(), new Object[]{"sdp.admin.api.operation.fetched"}));
                        apiForm.addOutput(jsonData);
                        }
                    else {
                        messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error", SSConstants.NOT_CONFIGURED.toString(), new Object[]{"sdp.security.settings.not.configured.errmsg"}));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    }
                }
                else
                {
                    // ENABLE_AV must equal the string "true" exactly. Any other value, including a
                    // missing one, only yields the warning below.
                    if (Boolean.TRUE.toString().equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_AV", "SECURITY_SETTINGS"))) //NO I18N
                    {
                        String host = GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_HOST", "SECURITY_SETTINGS");//NO I18N
                        // A non-numeric AV_PORT throws here, before the inner try. It reaches the
                        // outer catch as an unknown error rather than as the connection-error
                        // message.
                        int port = Integer.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_PORT", "SECURITY_SETTINGS"));//NO I18N
                        String service = GlobalConfigUtil.getInstance().getGlobalConfigValue("AV_SERVICE", "SECURITY_SETTINGS");//NO I18N
                        try
                        {
                            if (ICAPVendorAV.testIcapServer(host, port, service)) {
                            	apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", APIConstants.SUCCESS.toString(), new Object[]{"sdp.av.scan.test.connection.success"}));
                            }
                            else {
                            	apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", APIConstants.UNKNOWN_ERROR.toString(), new Object[]{"sdp.av.scan.test.connection.error"}));
                            }
                        }
                        catch(Exception ex)
                        {
                            // A test that throws is reported with the same connection-error
                            // message as a test that returns false.
                            ex.printStackTrace();
                            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", APIConstants.UNKNOWN_ERROR.toString(), new Object[]{"sdp.av.scan.test.connection.error"}));
                        }
    				}
    				else 
    				{
                        apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("warning", APIConstants.UNKNOWN_ERROR.toString(), new Object[]{"sdp.av.scan.enable.msg"}));
    				}
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                // The exception message becomes the error text recorded for the caller.
                messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("error", APIConstants.UNKNOWN_ERROR.toString(), new Object[]{ex.getMessage()}));
                apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
            }
            
        }
        else if("update".equals(apiForm.getOperationName()))//NO I18N
        {
            JSONObject json = new JSONObject();
            // Only the first entity input is sent, placed under the security_settings key.
            json.put("security_settings",this.apiForm.getEntityInputArray().get(0));
            DataTransferObject dto = new SecuritySettingsUtil().updateSecuritySettingsData(json);
            // 200 and 201 are both successes; 201 picks the message key that mentions a restart.
            // Any other code becomes an error whose text is dto.message, HTML-encoded before it
            // enters the status.
            if(dto.statusCode == 200)
            {
                messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.security.settings.update.success.msg"}));
                apiForm.addOperationStatus("",sdRequest.getAttribute("StatusMessage"));
            }
            else if(dto.statusCode == 201)
            {
                messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "201", new Object[]{"sdp.security.settings.update.success.and.restart.msg"}));
                apiForm.addOperationStatus("",sdRequest.getAttribute("StatusMessage"));
            }
            else
            {
                messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error",dto.statusCode.toString(), new Object[]{XSSEncoder.getInstance().encodeHTML(dto.message)}));
                apiForm.addOperationStatus("0",sdRequest.getAttribute("StatusMessage"));
            }
        }
        
    }

    /**
     * Matches the key under which update wraps its input.
     */
    public String getSingularModuleName() throws Exception
    {
        return "security_settings";//NO I18N
    }

    /**
     * Declares that input validation is not needed for this module.
     */
    public Boolean isValidationNeeded() throws Exception 
    {
        return false;
    }      

}
