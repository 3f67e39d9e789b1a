/*
 * Holds one entity's join paths keyed by table name, the tables whose path could not be resolved,
 * and the user-provided seed joins. All three are filled during resolution and then frozen by
 * finalizeVariables.
 */
package com.calvodex.sdpod.v3api.entity.metadata;

import com.adventnet.ds.query.Join;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityTableRelation {
  private Map<String, List<Join>> availableRelations = new HashMap<>();
  private Collection<String> problemTables = new LinkedHashSet<>();
  private Set<Join> userProvidedJoins = new LinkedHashSet<>();

  public Map<String, List<Join>> getAvailableRelations() {
    return availableRelations;
  }

  protected void setAvailableRelations(Map<String, List<Join>> availableRelations) {
    availableRelations.forEach(this::setAvailableRelation);
  }

  /**
   * A null list is ignored, so it never replaces a stored path.
   */
  public void setAvailableRelation(String tableName, List<Join> relations) {
    if (relations != null) {
      availableRelations.put(tableName, relations);
    }
  }

  public Collection<String> getProblemTables() {
    return problemTables;
  }

  protected void setProblemTables(String tableName) {
    problemTables.add(tableName);
  }

  public List<Join> getAvailableRelationForTable(String tableName) {
    return availableRelations.get(tableName);
  }

  public void setUserProvidedJoin(Join join) {
    userProvidedJoins.add(join);
  }

  public Set<Join> getUserProvidedJoins() {
    return userProvidedJoins;
  }

  /**
   * Afterwards the problem tables and user joins read as null, haveProblemInRelation returns
   * false, and putting a non-null path throws UnsupportedOperationException.
   */
  protected void finalizeVariables() {
    problemTables = null;
    userProvidedJoins = null;
    availableRelations = Collections.unmodifiableMap(availableRelations);
  }

  public boolean haveProblemInRelation() {
    return problemTables != null && !problemTables.isEmpty();
  }
}
