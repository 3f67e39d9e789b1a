/*
 * Creates a user account through the v3 API from a login name, password and optional domain name.
 * The entity is "orguser" when MDH setup is on and "user" otherwise. The same JSON body is sent
 * either way. A successful add returns quietly. A failed final status logs the first API message
 * list and throws, so callers only need to catch the exception.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.authentication.internal.DynamicUser;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DynamicUserImpl implements DynamicUser {

    public void addDynamicUserDetails(String userName, String userPassword, String domainName) throws Exception {

        // The user name fills both name and login_name, and the fixed dataFrom value goes out with
        // every request.
        JSONObject userInputData = new JSONObject();
        
        userInputData.put("name", userName);
        userInputData.put("password", userPassword);
        userInputData.put("login_name", userName);
        userInputData.put("dataFrom","dynamicUser");
        
        // A null domain name leaves the domain key out entirely; otherwise CSVAssetUtil turns the
        // name into an id, nested as {"id": ...}.
        if (domainName != null) {
            JSONObject domainJSON = new JSONObject();
            domainJSON.put("id", CSVAssetUtil.getInstance().getDomainId(domainName));
            userInputData.put("domain", domainJSON);
        }

        APIRequest apiRequest = null;
        // The second test is the negation of the first, so one of the two calls runs whenever the
        // setting reads the same both times.
        if (MDHSettings.getInstance().isMDHSetup()) {
           
            apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null, false, null);

        } else if (!MDHSettings.getInstance().isMDHSetup()) {
            apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, false, null);
        }

        JSONObject status = apiRequest.er.getResultJSON(EntityOperation.ADD);

        if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {

            JSONObject userResponseJSON = (JSONObject) status.opt("orguser");
            if (userResponseJSON == null) {
                userResponseJSON = (JSONObject) status.opt("user");
            }
            
        } else {
            Logger.getLogger(DynamicUserImpl.class.getName()).log(Level.INFO, "Exception occured while adding dynamic User");
            // This failure path reads the first entry of getMessages() and logs only its
            // "messages" array before throwing the generic exception.
            Logger.getLogger(DynamicUserImpl.class.getName()).log(Level.INFO, "Error while adding user :" +  ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
            throw new Exception("Exception occured while adding dynamic User. So, User cannot be added");
        }
    }

}
