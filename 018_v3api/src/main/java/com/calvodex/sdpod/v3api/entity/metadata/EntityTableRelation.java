/*
 * Holds one entity's join-resolution result: the joins for each target table and the tables whose
 * path failed. DynamicTableJoinUtil fills it through setAvailableRelation and setProblemTables,
 * then calls finalizeVariables only on relations whose haveProblemInRelation is false, so all
 * setting must happen first.
 */
package com.calvodex.sdpod.v3api.entity.metadata;

import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class EntityTableRelation {

    private Entity entity;

    private Map<String, List<Join>> availableRelations = new HashMap<>();

    /**
     * Keeps insertion order and drops duplicates, so a table reported twice appears once.
     */
    private Collection<String> problemTables = new LinkedHashSet<>();

    public EntityTableRelation(Entity entity) {
        this.entity = entity;
    }

    public Map<String, List<Join>> getAvailableRelations() {
        return availableRelations;
    }

    protected void setAvailableRelations(Map<String, List<Join>> availableRelations) {
        availableRelations.forEach(this::setAvailableRelation);
    }

    public void setAvailableRelation(String tableName, List<Join> relations){
        // A null path is not stored, so getAvailableRelationForTable returns null for that table.
        if(relations != null){
            this.availableRelations.put(tableName, relations);
        }
    }

    public Collection<String> getProblemTables() {
        return problemTables;
    }

    protected void setProblemTables(String tableName) {
        this.problemTables.add(tableName);
    }

    public List<Join> getAvailableRelationForTable(String tableName){
        return this.availableRelations.get(tableName);
    }

    /**
     * Afterwards the map rejects puts and setProblemTables throws NullPointerException.
     */
    protected void finalizeVariables(){
        this.problemTables = null;
        this.availableRelations = Collections.unmodifiableMap(availableRelations);
    }

    public boolean haveProblemInRelation(){
        return problemTables != null && !problemTables.isEmpty();
    }

    public Entity getEntity() {
        return entity;
    }

}
