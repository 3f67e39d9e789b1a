/*
 * Stand-in for the incoming mail core's request mail (the mail fetcher, a host, is not rebuilt): what a mail to the
 * request module made, the requests it added (each a map of their ids).
 */
package com.calvodex.servicedesk.mail.bean;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestMail {

    public ArrayList<HashMap<String, Long>> addedRequestList = new ArrayList<>();
}
