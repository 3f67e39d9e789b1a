package com.calvodex.servicedesk.common;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map that can be read and not changed: a copy of the given entries, in their order. */
public class ReadOnlyMap<K, V> extends AbstractMap<K, V>
{
	private final Map<K, V> map;

	public ReadOnlyMap(Map<? extends K, ? extends V> entries)
	{
		this.map = Collections.unmodifiableMap(new LinkedHashMap<K, V>(entries));
	}

	public V get(Object key)
	{
		return map.get(key);
	}

	public Set<Map.Entry<K, V>> entrySet()
	{
		return map.entrySet();
	}
}
