package com.calvodex.sdpod.v3api.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class QueryComparator {

	private QueryComparator() {

	}
	
	/**
	 * Each of these also appears as a value in COMPARATOR_INVERSE. A null comparator gives false.
	 */
	private static final List<Integer> NOT_OPERATORS = Arrays.asList(3, 9, 13, 1, 15);
	private static final Map<Integer, Integer> COMPARATOR_INVERSE;

	/**
	 * Validation for Comparator
	 * This method returns booleans if the comparator can be considered as not operators.
	 * @param comparator the comparator
	 * @return true, if the comparator is a not operator
	 */
	public static boolean isNotOperator(Integer comparator) {
		return NOT_OPERATORS.contains(comparator);
	}
	
	// Maps each comparator to its negated counterpart, in both directions.
	static
    {
        // Entries must stay symmetric, so that inverting twice gives back the original. Add both
        // directions for any new pair.
        final Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
	    map.put(0, 1);
		map.put(1, 0);
		map.put(2, 3);
		map.put(3, 2);
		map.put(4, 7);
		map.put(5, 6);
		map.put(6, 5);
		map.put(7, 4);
		map.put(8, 9);
		map.put(9, 8);
		map.put(12, 13);
		map.put(13, 12);
		map.put(14, 15);
		map.put(15, 14);
        COMPARATOR_INVERSE = Collections.unmodifiableMap(map);
    }

	/**
	 * This method returns comparator inverse for a given comparator, if present else same comparator is returned
	 * @param comparator the comparator
	 * @return the inverse comparator
	 */
	public static Integer getInverseOperator(Integer comparator)
	{
		// Comparators with no entry, such as 10 or 11, come back unchanged. A null comparator
		// throws NullPointerException, because TreeMap cannot look up null.
		return COMPARATOR_INVERSE.getOrDefault(comparator, comparator);		
	}
	
	/**
	 * This method returns booleans if the comparator can be considered as empty operations.
	 * @param comparator the comparator, empty operations being 0 and 2
	 * @return boolean
	 */
	public static boolean isEmptyOperation(Integer comparator)
	{
		// A null comparator throws NullPointerException.
		return comparator.equals(0) || comparator.equals(2);		
	}
	
}
