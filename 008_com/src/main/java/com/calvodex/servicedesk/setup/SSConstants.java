/*
 * Holds setup status codes on top of the inherited API constants; the private constructor keeps
 * the class from being instantiated outside itself.
 */
package com.calvodex.servicedesk.setup;

import com.calvodex.framework.sqlbuilder.APIConstants;

public class SSConstants extends APIConstants
{	
	public static final Integer NOT_CONFIGURED = 7503;
	public static final Integer INVALID_KEY = 7504;
	public static final Integer INVALID_DATA = 7505;
	public static final Integer SUCCESS_AND_WARNING = 201;
	
	private SSConstants()
	{	}

}
