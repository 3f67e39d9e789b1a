/*
 * Stand-in for the incoming mail core's mail to a custom module (the mail fetcher, a host, is not rebuilt): the
 * module the mail is for.
 */
package com.calvodex.servicedesk.mail.bean;

import com.calvodex.servicedesk.v3api.entity.SDModule;

public class CustomMail {

    private final SDModule moduleDetails;

    public CustomMail(SDModule moduleDetails) {
        this.moduleDetails = moduleDetails;
    }

    public SDModule getModuleDetails() {
        return moduleDetails;
    }
}
