/*
 * Exposes the calling user's id, type and roles, with role and per-id permission checks.
 */
package com.calvodex.sdpod.v3api.interfaces;

import java.util.List;

public interface ApiCredential {
    public Long getUserId();
    public String getUserType();
    public List getRoles();
    public boolean isUserInRole(String role);
    public boolean isUserContainsPermission(Long id, String permission);
}
