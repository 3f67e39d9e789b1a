package com.calvodex.servicedesk.framework.form;

/** The form of a call of the service desk's APIs (the older API's SDPAPIForm is one). */
public class SDPBaseForm {
}
