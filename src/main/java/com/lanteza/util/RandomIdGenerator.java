package com.lanteza.util;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/*
 * Hands out random positive ids, each one only once until it is released.
 */
public class RandomIdGenerator
{
	private Random random = new SecureRandom();
	private Set<Integer> usedIds = new HashSet<Integer>();

	public synchronized int getNextId()
	{
		while (true)
		{
			// nextInt gives 0 to 2147483646; 0 is skipped, so ids run from 1 to 2147483646.
			int id = random.nextInt(Integer.MAX_VALUE);
			if (id > 0 && usedIds.add(id))
				return id;
		}
	}

	/*
	 * Takes id if it is free; returns it, or -1 if it is in use.
	 */
	public synchronized int tryToGetId(int id)
	{
		// Any value, even 0 or a negative one, can be reserved this way.
		return usedIds.add(id) ? id : -1;
	}

	public synchronized void releaseId(int id)
	{
		usedIds.remove(id);
	}
}
