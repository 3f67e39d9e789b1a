package com.calvodex.servicedesk.workorder.util;

/**
 * The MSP edition's request constants, which no file of the tree held: the request module's constants, as the SCP
 * edition's SCPWorkOrderConstants extends them. The files name none of its own.
 */
public interface MSPWorkOrderConstants extends WorkOrderConstants {
}
