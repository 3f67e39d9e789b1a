package com.calvodex.servicedesk.changes.admin;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The change templates as the change's API validator reads them (ChangeValidator), which no file of the tree held.
 * Every change template's form holds all the change's fields (as ChangeTemplateUtil says of the form rules' fields):
 * the template keeps no layout, roles or stages of its own.
 */
public class ChangeTemplateODAPIUtil {

    private static final ChangeTemplateODAPIUtil INSTANCE = new ChangeTemplateODAPIUtil();

    public static ChangeTemplateODAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The template's properties: FIELDS, the change's fields that it holds (a Set of names); ROLES, the change roles
     * it names (none is kept); STAGE_DEFINITION, the stages by name to their ids (Change_StageDefinition);
     * STAGE_WISE_FIELDS, each stage's fields (an ArrayList of the fields of the change's group of that name).
     */
    public HashMap getTemplateProperties(Long templateId) throws Exception {
        HashSet fields = new HashSet();
        HashMap stageDefinition = new HashMap();
        HashMap stageWiseFields = new HashMap();
        for (Iterator stages = DBUtilities.getInstance().getRows("Change_StageDefinition", null).getRows("Change_StageDefinition"); stages.hasNext();) {
            Row stage = (Row) stages.next();
            stageDefinition.put(stage.get("NAME"), stage.get("WFSTAGEID"));
            stageWiseFields.put(stage.get("NAME"), new ArrayList());
        }
        Entity change = Entity.getByName("change");
        if (change != null) {
            for (Field field : change.getFields()) {
                fields.add(field.getName());
                ArrayList stageFields = (ArrayList) stageWiseFields.get(field.getGroup());
                if (stageFields != null) {
                    stageFields.add(field.getName());
                }
            }
        }
        HashMap properties = new HashMap();
        properties.put("FIELDS", fields);
        properties.put("ROLES", new HashSet());
        properties.put("STAGE_DEFINITION", stageDefinition);
        properties.put("STAGE_WISE_FIELDS", stageWiseFields);
        return properties;
    }
}
