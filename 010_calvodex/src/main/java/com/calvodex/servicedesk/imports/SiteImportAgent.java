/*
 * Import agent for sites that differs from the default only by reporting imports as retrospective.
 */
package com.calvodex.servicedesk.imports;

public class SiteImportAgent extends DefaultImportAgent{

    public SiteImportAgent(String module){
        super(module);
    }

    @Override
    public Boolean isRetrospectiveImport(){
        return true;
    }
}
