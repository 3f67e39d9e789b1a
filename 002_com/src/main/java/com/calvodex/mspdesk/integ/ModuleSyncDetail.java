package com.calvodex.mspdesk.integ;

/**
 * A module's synchronisation with an integrated product (a TPModuleSync row, as IntegrationUtil reads it), which no
 * file of the tree held: its key, row id, handler class, settings page, whether it is on and when it last ran. The
 * files set these and read none back.
 */
public class ModuleSyncDetail {

    private final String moduleKey;
    private Long moduleSyncId;
    private String integHandlerClass;
    private String uiPage;
    private Boolean enabled;
    private Long lastSyncTime;

    public ModuleSyncDetail(String moduleKey) {
        this.moduleKey = moduleKey;
    }

    public void setModuleSyncId(Long moduleSyncId) {
        this.moduleSyncId = moduleSyncId;
    }

    public void setIntegHandlerClass(String integHandlerClass) {
        this.integHandlerClass = integHandlerClass;
    }

    public void setUIPage(String uiPage) {
        this.uiPage = uiPage;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
}
