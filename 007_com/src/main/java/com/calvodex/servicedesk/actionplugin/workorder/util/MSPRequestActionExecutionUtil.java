package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Criteria;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * The MSP edition's custom menus of requests, which no file of the tree held: the requests' custom menus, as the
 * SCP edition's SCPRequestActionExecutionUtil extends it. Its own members (a menu's automatic action
 * criteria) come with the MSP licence, which this program does not have: they refuse, as the edition's
 * AccountUtil does.
 */
public class MSPRequestActionExecutionUtil extends RequestActionExecutionUtil {

	protected MSPRequestActionExecutionUtil() {
	}

	/** The criteria's groups, each with its fields, that a menu's automatic action offers. */
	public JSONArray getAutoAuctionCritValues(HttpServletRequest request, String isEdit) throws Exception {
		throw new IllegalStateException("The MSP edition is not licensed");
	}

	/** The code of the field that the criteria is on. */
	public String getSelectValue(Criteria crit) throws Exception {
		throw new IllegalStateException("The MSP edition is not licensed");
	}
}
