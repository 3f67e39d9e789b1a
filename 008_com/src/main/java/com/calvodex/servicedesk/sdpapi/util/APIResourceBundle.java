package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.regex.Pattern;

/** The older XML API's messages and field labels in the technician's language (the service desk's bundle). */
public class APIResourceBundle extends SDResourceBundle {

	/** A message key: a name beginning sdp., ae. or api., as every key the XML API asks for does. */
	private static final Pattern KEY = Pattern.compile("(sdp|ae|api)\\..+");

	public APIResourceBundle(Locale locale) {
		super(locale);
	}

	/** A name that is no key (a CI type's attribute, such as "Flow Rate" or "Crate.Size") is missing, as in a resource bundle; a key the bundle lacks reads as itself. */
	@Override
	public String getString(String key) {
		if (!KEY.matcher(key).matches()) {
			throw new MissingResourceException("No message key: " + key, getClass().getName(), key);
		}
		return super.getString(key);
	}
}
