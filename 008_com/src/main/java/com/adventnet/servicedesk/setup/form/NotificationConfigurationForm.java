/*
 * Holds a notification type, two generic element values, and a subject and a content string, each
 * paired with an array of option values, as a Struts form bean. Setters store their arguments
 * unchanged and getters return the same references.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class NotificationConfigurationForm extends ActionForm {

    private String notifType = null;
    public void setNotifType(String notificationTypeArg) {
        this.notifType = notificationTypeArg;
    }
    public String getNotifType() {
        return notifType;
    }
    
    private String element1 = null;
    public String getElement1() {
        return element1;
    }
    public void setElement1(String element1) {
        this.element1 = element1;
    }
    
    private String element2 = null;
    private String subject;
    /**
     * Both option arrays are kept and returned by reference and never copied, so a change to a
     * returned array is seen by the form.
     */
    private String subjectOption[];
    
    private String content;
    private String contentOption[];
    
    
    
    public String getElement2() {
        return element2;
    }
    public void setElement2(String element2) {
        this.element2 = element2;
    }
    
    public void setSubject( String subjectArg )
    {
        this.subject = subjectArg;
    }
    public String getSubject( )
    {
        return this.subject;
    }
    
    public void setSubjectOption( String subjectOptionArg[] )
    {
        this.subjectOption = subjectOptionArg;
    }
    public String[] getSubjectOption( )
    {
        return this.subjectOption;
    }
    
    public void setContent( String contentArg )
    {
        this.content = contentArg;
    }
    public String getContent( )
    {
        return this.content;
    }
    
    public void setContentOption( String contentOptionArg[] )
    {
        this.contentOption = contentOptionArg;
    }
    public String[] getContentOption( )
    {
        return this.contentOption;
    }
    
    @Override
    public String toString( )
    {
        StringBuffer sb = new StringBuffer();
        sb.append( ", notifType : " + notifType );
        sb.append( ", subject : " + subject );
        sb.append( ", subjectOption : " + subjectOption );
        sb.append( ", content : " + content );
        sb.append( ", contentOption : " + contentOption );
        
        return sb.toString();
    }
}
