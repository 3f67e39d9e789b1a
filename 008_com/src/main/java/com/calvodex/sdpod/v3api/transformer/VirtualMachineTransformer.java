/*
 * Builds on the workstation transformation, then replaces the value "-1" in cpu_limit and
 * memory_limit with the word unlimited.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class VirtualMachineTransformer extends WorkstationTransformer {
    public VirtualMachineTransformer(Entity entity){
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // equals compares against the string "-1", so a numeric -1 is left as is; missing keys and
        // JSON null values are skipped.
        if(entityJSON.has("cpu_limit") && entityJSON.get("cpu_limit")!= JSONObject.NULL && entityJSON.get("cpu_limit").equals("-1") ){
            entityJSON.put("cpu_limit","unlimited");
        }
        if(entityJSON.has("memory_limit") && entityJSON.get("memory_limit")!= JSONObject.NULL && entityJSON.get("memory_limit").equals("-1")) {
            entityJSON.put("memory_limit","unlimited");
        }
    }
}
