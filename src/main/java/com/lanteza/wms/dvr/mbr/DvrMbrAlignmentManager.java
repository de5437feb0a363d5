/*
 * Builds and caches one playlist alignment per set of stream stores, keyed by the stores' context
 * strings. The first request for a key builds either a simple or a full alignment, depending on an
 * application property, and runs its resolver once before caching it. Later requests, including
 * the lookup by id alone, return the cached object. All access goes through static synchronized
 * methods that share one map.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager
{
	/**
	 * Nothing here removes entries, so the map grows with each distinct set of stores.
	 */
	private final static HashMap<String, IDvrMbrPlaylistAlignment> alignmentCache = new HashMap<String, IDvrMbrPlaylistAlignment>();

	public static synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String guidId)
	{
		return alignmentCache.get(guidId);
	}

	/**
	 * appCtx and maxIndices only matter on the first call for a key; later calls with other values
	 * get the cached alignment unchanged.
	 */
	public static synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appCtx, List<Long> maxIndices,
		List<IDvrStreamStore> dvrStoreList)
	{
		if (CollectionUtils.isEmpty(dvrStoreList))
			return null;

		IDvrMbrPlaylistAlignment alignment;
		String guidId;

		guidId = determineId(dvrStoreList);

		// Because the method is synchronized, the check and the put cannot interleave across
		// threads, so each key is built only once.
		if (alignmentCache.containsKey(guidId) == false)
		{
			alignment = buildAlignment(appCtx, guidId, maxIndices, dvrStoreList);
			alignmentCache.put(guidId, alignment);
			return alignment;
		}

		return alignmentCache.get(guidId);
	}

	private static IDvrMbrPlaylistAlignment buildAlignment(IHTTPStreamerApplicationContext appCtx, String guidId,
		List<Long> maxIndices, List<IDvrStreamStore> dvrStoreList)
	{
		IDvrMbrAlignmentResolver alignmentResolver;
		IDvrMbrPlaylistAlignment alignment = null;
		boolean simpleMode = false;

		if (appCtx != null)
		{
			// With a null appCtx, simpleMode stays false and the full alignment is built.
			simpleMode = appCtx.getProperties().getPropertyBoolean(FileChunk.getChars(-46 - 48, ""), simpleMode);
		}

		if (simpleMode)
		{
			alignment = new DvrMbrSimplePlaylistAlignment(maxIndices, dvrStoreList);
			alignmentResolver = new DvrMbrSimpleAlignmentResolver((DvrMbrSimplePlaylistAlignment)alignment);
		}
		else
		{
			alignment = new DvrMbrPlaylistAlignment(maxIndices, dvrStoreList);
			alignmentResolver = new DvrMbrAlignmentResolver((DvrMbrPlaylistAlignment)alignment);
		}

		// createAlignment fills the alignment object in place; the resolver is not kept after this
		// call.
		alignmentResolver.createAlignment();
		return alignment;
	}

	/**
	 * The TreeSet sorts the context strings and drops duplicates, so the id does not depend on
	 * list order: contexts "b", "a", "a" give "ab".
	 */
	public static String determineId(Collection<IDvrStreamStore> dvrStoreList)
	{
		TreeSet<String> sourceIds = new TreeSet<String>();
		for (IDvrStreamStore store : dvrStoreList)
			sourceIds.add(store.getContextStr());

		String completeSourceId = "";
		for (String s : sourceIds)
			completeSourceId += s + "";

		return completeSourceId;
	}
}
