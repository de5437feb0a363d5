package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Puts live packets back in timecode order: a packet is held until it has waited the sort
 * time, then it comes out with every held packet whose timecode is not later than its own.
 * </p>
 */
public class LiveReceiverPacketSorter
{
	class SortItem
	{
		AMFPacket packet = null;
		long arrivalTime = 0;

		SortItem(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	private List<SortItem> items = new ArrayList<SortItem>();

	public void addPacket(AMFPacket packet, long arrivalTime)
	{
		long timecode = packet.getAbsTimecode();
		// Inserted after the last item whose timecode is not later, so equal timecodes keep their
		// arrival order.
		int index = items.size();
		while (index > 0 && items.get(index - 1).packet.getAbsTimecode() > timecode)
			index--;
		items.add(index, new SortItem(packet, arrivalTime));
	}

	public List<AMFPacket> getPackets(long now, long sortTime)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		int last = -1;
		for (int i = 0; i < items.size(); i++)
		{
			// last becomes the highest index that has waited sortTime; every item before it comes
			// out too. E.g. sortTime 100, now 120: an item that arrived at 0 is ready, one at 50
			// is not.
			if ((now - items.get(i).arrivalTime) >= sortTime)
				last = i;
		}

		for (int i = 0; i <= last; i++)
			packets.add(items.get(i).packet);
		if (last >= 0)
			items.subList(0, last + 1).clear();

		return packets;
	}
}
