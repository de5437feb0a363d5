/*
 * Treats a null collection or map as empty and a null TreeMap as having no floor entry.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/*
 * Null-safe collection helpers.
 */
public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		// Greatest key not above key: with keys 10 and 20, key 15 gives 10 and key 5 gives null.
		return map == null ? null : map.floorKey(key);
	}

	public static <K, V> V floorValue(TreeMap<K, V> map, K key)
	{
		if (map == null)
			return null;
		Map.Entry<K, V> entry = map.floorEntry(key);
		// A null here may be a missing floor entry or a stored null value.
		return entry == null ? null : entry.getValue();
	}
}
