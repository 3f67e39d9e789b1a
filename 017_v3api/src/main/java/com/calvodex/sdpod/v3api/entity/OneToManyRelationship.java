/*
 * Holds one one-to-many link between two entities: the referencing entity with the field on it
 * that points across, plus the referenced entity. When a definition file path is given, the
 * constructor reads the whole file as JSON and builds a Field for each entry of its "fields"
 * array. With a null path the field list stays null.
 */
package com.calvodex.sdpod.v3api.entity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneToManyRelationship {
    private Entity referencingEntity;
    private Field referencingField;
    private Entity referencedEntity;
    private List<Field> fields;

    public OneToManyRelationship(Entity srcEntity,Field relationShipField,Entity rhsEntity,String relationshipDefinitionFile)throws Exception{
        referencedEntity = rhsEntity;
        referencingEntity = srcEntity;
        referencingField = relationShipField;
        if(relationshipDefinitionFile != null){
            BufferedReader br = new BufferedReader(new FileReader(relationshipDefinitionFile));
            StringBuffer strBuffer = new StringBuffer();
            char[] buffer= new char[1024];
            int len=0;
            // Reads 1024-char chunks until end of stream, appending only the len chars actually
            // read so a short final chunk adds no stale characters.
            while((len = br.read(buffer,0,buffer.length)) != -1)
            {
                strBuffer.append(buffer,0,len);
            }
            JSONObject entityJSON = new JSONObject(strBuffer.toString());
            JSONArray fieldArr = entityJSON.getJSONArray("fields");
            fields = new ArrayList<>();
            len = fieldArr.length();
            for(int i=0;i<len;i++){
                JSONObject fieldJSON = fieldArr.getJSONObject(i);
                Field field = new Field(fieldJSON);
                fields.add(field);
            }
        }
    }

    public Entity getReferencingEntity() {
        return referencingEntity;
    }

    public Field getReferencingField() {
        return referencingField;
    }

    public Entity getReferencedEntity() {
        return referencedEntity;
    }

    /**
     * Null when the relationship was built without a definition file.
     */
    public List<Field> getFields() {
        return fields;
    }
}
