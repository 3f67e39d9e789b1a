package com.adventnet.servicedesk.contract.internal;

import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service started with the server (services.conf) that runs this package's start-up work on
 * its own threads: domain discoveries left in progress by the last run are marked discovered
 * (SetDomainScanStatus), the domains are discovered (InitDomains, on a Windows server only) and the
 * administrators are told of a new agent (ShowAgentUpgradeMsg). iS_SERVICE_STARTED tells the server's status page (SDServerStatusServlet)
 * that it has started.
 */
public class ContractAuditService implements ContractAuditServiceMBean {

    private static Logger logger = Logger.getLogger(ContractAuditService.class.getName());

    public static volatile boolean iS_SERVICE_STARTED = false;

    public void create(DataObject serviceDO) throws Exception {
    }

    public void start() throws Exception {
        logger.log(Level.INFO, "Starting the contract audit service");
        new SetDomainScanStatus().start();
        new InitDomains().start();
        new ShowAgentUpgradeMsg().start();
        iS_SERVICE_STARTED = true;
    }

    public void stop() throws Exception {
        iS_SERVICE_STARTED = false;
    }

    public void destroy() throws Exception {
    }
}
