package com.adventnet.servicedesk.software.util;

/**
 * A software type of the software home's chart, with the number of software of that type.
 */
public class SoftwareTypeDetails {

    public long softwareTypeId;
    public String softwareType;
    public long count;
}
