package com.adventnet.servicedesk.kbase.util;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The MSP edition's knowledge base topics (the topic groups that each customer account's requesters reach),
 * which no file of the tree held: the topics, as the SCP edition's SCPTopicUtil extends them. Its own members
 * come with the MSP licence, which this program does not have: they refuse, as the edition's AccountUtil does.
 */
public class MSPTopicUtil extends TopicUtil {

	protected MSPTopicUtil() {
	}

	/** The account's leaf topics, id to name. */
	protected LinkedHashMap getLeafTopics(Long accountId) throws Exception {
		throw notLicensed();
	}

	/** The account's leaf topics as the cache keeps them. */
	public LinkedHashMap getLeavesFromCache(Long accountId) throws Exception {
		throw notLicensed();
	}

	/** The topic groups with the accounts that reach each. */
	public JSONObject getTopicGroupsDetailsWithAccountAsJSONObj(Long accountId) throws Exception {
		throw notLicensed();
	}

	/** The topic groups that the account reaches, id to name. */
	public HashMap getTopicGroupsForAccount(Long accountId) throws Exception {
		throw notLicensed();
	}

	public Long getTopicGroupIdForName(String topicGroupName) throws Exception {
		throw notLicensed();
	}

	public String getTopicGroupNameForId(Long topicGroupId) throws Exception {
		throw notLicensed();
	}

	public DataObject getTopicGroupsDataObject() throws Exception {
		throw notLicensed();
	}

	/** The topics of the topic groups, id to name. */
	public LinkedHashMap getTopicsHashFromGroup(ArrayList topicGroupIds) throws Exception {
		throw notLicensed();
	}

	/** The ids of the solutions of the topic groups. */
	public ArrayList getSolutionsForTopicGroup(Object[] topicGroupIds) throws Exception {
		throw notLicensed();
	}

	private static IllegalStateException notLicensed() {
		return new IllegalStateException("The MSP edition is not licensed");
	}
}
