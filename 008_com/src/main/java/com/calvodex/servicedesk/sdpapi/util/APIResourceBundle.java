package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.regex.Pattern;

/** The older XML API's messages and field labels in the technician's language (the service desk's bundle). */
public class APIResourceBundle extends SDResourceBundle {

	/** A message key: dotted words, as the bundle's keys are. */
	private static final Pattern KEY = Pattern.compile("[\\w-]+(\\.[\\w-]+)+");

	public APIResourceBundle(Locale locale) {
		super(locale);
	}

	/** A name that is no key (a CI type's attribute, such as "Flow Rate") is missing, as in a resource bundle; a key the bundle lacks reads as itself. */
	@Override
	public String getString(String key) {
		if (!KEY.matcher(key).matches()) {
			throw new MissingResourceException("No message key: " + key, getClass().getName(), key);
		}
		return super.getString(key);
	}
}
