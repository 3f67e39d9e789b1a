/*
 * Admin handler for two-factor action settings that adjusts how their audit history is read. When
 * history is fetched, it builds a helpdesk scope criterion that depends on MDH setup and org-admin
 * mode, then merges it with the parent's scope. When each history entry is turned into JSON, it
 * replaces the display names of a fixed set of diff fields with localized strings. Delete
 * operations are excluded from history capture.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwoFactorActionHandler extends  AdminEntityHandler{
    /**
     * Column names of configurations that can appear in org-level history; only the org-admin
     * branch of getHistoryScopeCriteria uses them, as an array in a COLUMNNAME criterion.
     */
    private List<String> portalSpecificConfigurations=new ArrayList<>();
    public TwoFactorActionHandler(Entity entity) {
        super(entity);
        portalSpecificConfigurations.add("field_form_rules");
        portalSpecificConfigurations.add("custom_functions_tfa");
        portalSpecificConfigurations.add("app_service_actions");
        portalSpecificConfigurations.add("custom_menus");
        portalSpecificConfigurations.add("domain_details");
    }
    
    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
    	Criteria cri = null;
        // Three cases: MDH with a normal helpdesk user scopes to the current helpdesk; MDH in
        // org-admin mode matches a null HELPDESKID together with the listed configuration columns;
        // non-MDH matches a null HELPDESKID only.
        if(MDHSettings.getInstance().isMDHSetup()){
            if(!MDHThreadLocal.isOrgAdminOperationEnabled()){
                cri=new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
            }
            else{
               cri=new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null, 0);
               // The configuration filter applies to AdminAuditHistoryDiff, so it acts on
               // individual diff columns rather than on the audit header row.
               cri=cri.and(new Criteria(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"), portalSpecificConfigurations.toArray(), 9));
            }
        }
        else{
            cri=new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null, 0);
        }
    	// The local criterion is combined with the scope from AdminEntityHandler, not used in its
    	// place.
    	return APIFrameworkUtil.mergeCriteria(super.getHistoryScopeCriteria(navigationInfo), cri); 
    }

    @Override
    protected boolean isHistoryToBeCapturedForDelete(){
        return false;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception{
         // The value returned by super is not used; the code below reads and edits the historyJson
         // passed in.
         super.transformHistoryJson(historyJson,historyRowData);
         JSONArray histDiffArr = historyJson.optJSONArray("diff");
         if(histDiffArr != null){
            for(int i=0; i < histDiffArr.length(); i++){
                JSONObject histDiff = histDiffArr.optJSONObject(i);
                // A diff entry that is not an object, or has no "field" object, is skipped by
                // every check below.
                JSONObject field = histDiff != null ? histDiff.optJSONObject("field"): null;
                // For mail_server_settings, an ESM directory takes priority over an asset build;
                // if neither holds, the display name is left as it was.
                if(field != null && "mail_server_settings".equals(field.optString("name")))
                 {
                    if(MDHThreadLocal.isESMDirectory()){
                        field.put("display_name", SDPAPIUtil.getI18NString("mdh.left.email"));
                    }
                    else if(MDHSettings.getInstance().isAssetBuild()){
                        field.put("display_name", SDPAPIUtil.getI18NString("ae.admin.mailsettings.tfa"));
                    } 
                 }
                // Names are compared exactly and case-sensitively, so "Security_Settings" matches
                // but "security_settings" does not.
                if(field != null && "adv_settings_tfa".equals(field.optString("name")) && MDHThreadLocal.isESMDirectory()){
                    field.put("display_name", SDPAPIUtil.getI18NString("mdh.left.appsetting"));
                }
                if(field != null && "custom_menus".equals(field.optString("name"))){
                    field.put("display_name",SDPAPIUtil.getI18NString("sdp.request.externalaction"));
                }
                if(field != null && "Security_Settings".equals(field.optString("name"))){
                    field.put("display_name",SDPAPIUtil.getI18NString("mfa.config.operation.securitysettings.general.name"));
                }
                if(field != null && "Password_Policy".equals(field.optString("name"))){
                    field.put("display_name",SDPAPIUtil.getI18NString("mfa.config.operation.securitysettings.passworpolicy.name"));
                }
                if(field != null && "integration_key_decrypt".equals(field.optString("name"))){
                    field.put("display_name",SDPAPIUtil.getI18NString("sdp.integration.decrypt.tfa"));
                }
           }                                                                                                                        
        }
        return historyJson;
     }

}
