package com.calvodex.sdpod.v3api.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LinkedHashMap that drops its eldest entry once it holds more than maxSize entries.
 * EvictionPolicy decides whether "eldest" means least recently accessed or first inserted.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V>
{
	
	private static final long serialVersionUID = 6250033973135323527L;

	/** The max size of the cache */
	private int maxSize = 100;

	/**
	 * Empty constructor. Sets the max size of the cache to 16 objects.
	 */
	public LRUCache()
	{
		this(16);
	}

	/**
	 * This constructor builds the cache with the given value for the maximum size.
	 * 
	 * @param maxSize The maximum size of the cache
	 */
	public LRUCache(int maxSize)
	{
		this(maxSize, EvictionPolicy.ACCESS_ORDER);
	}

	/**
	 * This constructor builds the cache with the given value for the maximum size.
	 * 
	 * @param maxSize         The maximum size of the cache
	 * @param evictionPolicy  Eviction policy of the entries
	 */
	public LRUCache(int maxSize, EvictionPolicy evictionPolicy)
	{
		// true selects access order, so get() also refreshes an entry. false keeps insertion
		// order. maxSize doubles as the initial capacity.
		super(maxSize, (float) 0.75, evictionPolicy==EvictionPolicy.ACCESS_ORDER);
		this.maxSize = maxSize;
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
	{
		// LinkedHashMap calls this after each insert and removes at most one entry per call.
		return size() > maxSize;
	}
	
	public enum  EvictionPolicy {
		ACCESS_ORDER,
		INSERT_ORDER
	}

}
