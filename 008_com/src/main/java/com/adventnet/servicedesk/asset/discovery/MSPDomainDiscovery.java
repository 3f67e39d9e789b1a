/*
 * Domain discovery that also carries an account id. The constructor passes null to the parent in
 * the seventh argument slot and keeps accid itself. Before OU discovery runs, it records accid and
 * a true flag in the thread-local map from MSPThreadLocal, then delegates to the parent.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.authentication.Credential;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.HashMap;

public class MSPDomainDiscovery extends DomainDiscovery {
    
    private String accid;
    
    public MSPDomainDiscovery(String[] scanObjects, ScanCountUpdater scu, String scanTypeArg, String domainIDArg,
                    String auditTokenArg, String site, String accid, Long userId, Credential cred ) {        
        super( scanObjects, scu, scanTypeArg, domainIDArg, auditTokenArg, site, null, userId, cred );
        this.accid = accid;
    }
    
    @Override
    public void handleOUDiscovery(String domainID, String[] scanObjectsList) throws Exception {
        // The entries go in under keys "1" and "11" before delegating, so they are in place for
        // the parent's whole OU discovery on this thread.
        HashMap map = MSPThreadLocal.get();
        map.put("1", accid);
        map.put("11", true);
        super.handleOUDiscovery(domainID, scanObjectsList);
    }
    
}
