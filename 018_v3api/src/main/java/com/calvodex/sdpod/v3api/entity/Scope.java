/*
 * Builds the list of portals a configuration JSON allows: the private constructor seeds
 * fw_default, getScopeObject appends names from scope.portals, and the list falls back to every
 * portal type when there is no scope key or nothing was appended.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scope {

    private List<String> portals = new ArrayList<>();

    private Scope() {
        // add default portal
        portals.add("fw_default");
    }


    public static Scope getScopeObject(JSONObject confJSON) {
        Scope scope = new Scope();
        if(!confJSON.has("scope")) {
            scope.portals.clear();
            scope.portals.addAll(EntityMetaDataHolder.getPortalTypes());
            return scope;
        }
        JSONObject scopeObject = confJSON.getJSONObject("scope");
        if(scopeObject.has("portals")) {
            JSONArray portalsArray = scopeObject.optJSONArray("portals");
            for(int i =0; i<portalsArray.length(); i++) {
                scope.portals.add(portalsArray.getString(i));
            }
        }
        // Size 1 means only fw_default remains, as with an empty portals array; a portals array of
        // ["a"] yields [fw_default, a] and is kept.
        if(scope.portals.size() == 1) {
            scope.portals.clear();
            scope.portals.addAll(EntityMetaDataHolder.getPortalTypes());
        }
        return scope;
    }

    public List<String> getAllowedPortalsList(){
        return this.portals;
    }

}
