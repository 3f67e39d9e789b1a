/*
 * Turns a field holding a rule definition into a parsed Rule and then into a query Criteria,
 * caching each by field name. getAsCriteria builds on getCriteriaAsRule and hands the rule to the
 * entity's CERuleHandler, while isMatches evaluates the rule directly against another bean.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.CERuleHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * being extended by entities that require criteria as rule
 */
public class CriteriaRuleBeanObject extends EntityBeanObject {

	/**
	 * Caches keyed by field name, created on the first successful parse and left out of Java
	 * serialization; a field changed after caching still returns the cached value.
	 */
	transient HashMap<String, Rule> rules = null;
	transient HashMap<String, Criteria> criterias = null;

	/**
	 * get the attribute that has criteria as rule object
	 */
	public Rule getCriteriaAsRule(String fieldName) {

		Rule rule = rules != null ? rules.get(fieldName) : null;
		if (rule == null) {

			Object obj = opt(fieldName);
			if (obj instanceof JSONObject) {
				rule = RuleParser.getRule((JSONObject) obj);
			} else if (obj instanceof JSONArray) {
				rule = RuleParser.getRule((JSONArray) obj);
			}
			// Only a non-null rule is cached, so an absent field, or one that is neither an object
			// nor an array, is parsed again on each call.
			if (rule != null) {
				if (rules == null) {
					rules = new HashMap<>(1);
				}
				rules.put(fieldName, rule);
			}

		}

		return rule;
	}

	/**
	 * get the attribute that has criteria as criteria
	 */
	public Criteria getAsCriteria(String fieldName) throws Exception {

		Criteria criteria = null;

		if (criterias != null) {
			criteria = criterias.get(fieldName);
		}

		if (criteria == null) {

			Rule rule = getCriteriaAsRule(fieldName);

			// The handler found for this bean's entity must be a CERuleHandler, or the cast throws
			// ClassCastException.
			CERuleHandler deh = (CERuleHandler) EntityLocator.getEntityHandler(Entity.getByName(entityOrRelationName));
			criteria = deh.getRuleAsCriteira(rule, this);

			if (criteria != null) {
				if (criterias == null) {
					criterias = new HashMap<>(1);
				}
				criterias.put(fieldName, criteria);
			}

		}

		return criteria;
	}

	public boolean isMatches(String criteriaField, EntityBeanObject toBeMatched) throws Exception {

		Rule rule = getCriteriaAsRule(criteriaField);

		if (rule != null) {
			return rule.eval(new EntityDOHolder(Entity.getByName(toBeMatched.entityOrRelationName), null, toBeMatched));
		}

		// A field with no rule places no restriction, so every bean matches.
		return true;
	}
}
