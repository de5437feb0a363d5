package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The spans of continuous chunks of one store (named by its identifier), in order, and the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier = null;
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	/**
	 * Any scale other than packet or UTC time falls back to DVR time.
	 */
	private static long spanTime(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		return span.dvrTime;
	}

	/**
	 * @return the spans (DvrChunkSpan) and the gaps (DvrSpanGap) in order of their start in the given time scale
	 */
	public List<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> items = new ArrayList<Object>();
		// Gaps are walked in the set's order and spans in the order they were added, so the result
		// is only in start order when both already are.
		List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>(gaps);
		int g = 0;
		for (DvrChunkSpan span : spans)
		{
			long start = spanTime(span, timeScale);
			// A gap that starts at the same time as a span goes before it. Example: gaps at 0 and
			// 50 with spans at 0 and 100 give gap 0, span 0, gap 50, span 100.
			while (g < gapList.size() && gapList.get(g).startTime <= start)
				items.add(gapList.get(g++));
			items.add(span);
		}
		// Gaps after the last span, or all gaps when there are no spans, go at the end.
		while (g < gapList.size())
			items.add(gapList.get(g++));
		return items;
	}
}
