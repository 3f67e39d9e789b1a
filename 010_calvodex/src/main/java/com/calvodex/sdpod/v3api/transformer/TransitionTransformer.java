/*
 * Converts stored transition values into API JSON. mandatory_fields and optional_fields are parsed
 * from strings into arrays, and before_rule is parsed and its criteria rewritten for the workflow
 * module.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import org.json.JSONArray;

public class TransitionTransformer extends EntityTransformer {


    public TransitionTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        if("mandatory_fields".equals(field.getName()) && value !=null){ //NO I18N
            return new JSONArray(value.toString());
        } else if("optional_fields".equals(field.getName()) && value !=null){ //NO I18N
            return new JSONArray(value.toString());
        } else if("before_rule".equals(field.getName()) && value !=null) { //NO I18N
            // before_rule falls through to the parent transform when no module name resolves, when
            // no request is present, or when the request is internal.
            String module = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest(),null,null).getModuleName();  //NO I18N
            if (module != null && APIContext.getAPIRequest() != null && !APIContext.getAPIRequest().isInternalReq) {
                // The stored value must parse as a JSON array of objects; the loop's getJSONObject
                // throws on any other element.
                JSONArray critArr = new JSONArray(value.toString());
                int critLen = critArr.length();
                for (int i = 0; i < critLen; i++) {
                    ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(module).get()).transformRuleCriteria(critArr.getJSONObject(i), Entity.getByName(module), Entity.getByName(module));
                }
                return critArr;
            }
        }
        return super.getTransformedValue(field, value, listInfo);
    }
}
