package com.calvodex.servicedesk.utils;

/**
 * The MSP edition's request template queries, which no file of the tree held: the core RequestTemplateQueryUtil with
 * where the templates are read from (a request's custom menu, their reordering, a scheduled task) and the thread's
 * account. The edition comes with the MSP licence, which this program does not have (as the edition's AccountUtil),
 * so there is no instance to hand out.
 */
public abstract class MSPRequestTemplateQueryUtil extends RequestTemplateQueryUtil {

    public static MSPRequestTemplateQueryUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** Whether the templates are read for their reordering. */
    public static boolean isFromReorder() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** Whether the templates are read for a request's custom menu. */
    public abstract boolean isFromRequestCustomMenu() throws Exception;

    /** Whether the templates are read for a preventive maintenance task. */
    public abstract boolean isFromPMTask() throws Exception;

    /** The account set on the thread ("0" for all of the user's accounts). */
    public abstract String getThreadLocalAccountID() throws Exception;
}
