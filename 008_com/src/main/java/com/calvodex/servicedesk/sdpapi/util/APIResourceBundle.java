package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Locale;

/** The older XML API's messages and field labels in the technician's language (the service desk's bundle). */
public class APIResourceBundle extends SDResourceBundle {

	public APIResourceBundle(Locale locale) {
		super(locale);
	}
}
