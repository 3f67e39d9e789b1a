/*
 * A marker interface that gives the contract audit service its management type, with no members of
 * its own.
 */
package com.adventnet.servicedesk.contract.internal;

import com.adventnet.mfw.service.Service;

public interface ContractAuditServiceMBean extends Service {


}
