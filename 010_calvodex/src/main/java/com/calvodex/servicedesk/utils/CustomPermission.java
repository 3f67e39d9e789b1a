package com.calvodex.servicedesk.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Who may do what on a custom module: for each operation (add, edit, delete, get) the roles that may. */
public class CustomPermission {

    private final Map<String, List<String>> rolesByOperation;

    public CustomPermission(Map<String, List<String>> rolesByOperation) {
        this.rolesByOperation = rolesByOperation;
    }

    /** The roles that may do the operation; none when no role may. */
    public List<String> getRoles(String operation) {
        return rolesByOperation.getOrDefault(operation, Collections.emptyList());
    }
}
