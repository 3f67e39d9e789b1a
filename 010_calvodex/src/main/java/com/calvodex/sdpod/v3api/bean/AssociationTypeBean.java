package com.calvodex.sdpod.v3api.bean;

/** An association type of module relationships: its name and the name of its inverse. */
public class AssociationTypeBean extends EntityBeanObject {

    public String getName() {
        return optString("name", null);
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getInverseName() {
        return optString("inverse_name", null);
    }

    public void setInverseName(String inverseName) {
        put("inverse_name", inverseName);
    }
}
