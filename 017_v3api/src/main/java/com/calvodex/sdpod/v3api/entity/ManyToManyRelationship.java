/*
 * Describes an entity that joins two others many-to-many: it marks itself as a relation entity and
 * reads its join table name from the entity JSON.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.List;

import org.json.JSONObject;

public class ManyToManyRelationship extends Entity {
    private String tableName;

    public ManyToManyRelationship(String name,String path,String handler,String personalityClass,List<String> listener,JSONObject entityJSON)throws Exception{
        super(name,path,handler,personalityClass,listener);
        isrelationEntity = true;
        tableName = entityJSON.getString("table_name");
    }

    public String getTableName(){
        return tableName;
    }
}
