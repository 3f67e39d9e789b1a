/*
 * Holds one approver's id, name, mail address and cost limit as strings. toString yields the name.
 */
package com.adventnet.servicedesk.purchase.util;

public class POApprover {
    public String id = null;
    public String name = null;
    public String mailId = null;
    public String costLimit = null;

    public String toString() {
        return new String(name);
    }
}
