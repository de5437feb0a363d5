/*
 * Keeps an ordered, named list of media segments with optional properties, guarded for concurrent
 * use. Every read and change of the list, name and properties takes one lock object. addSegment
 * also hands that same lock and a back reference to each segment, so the list and its segments
 * share one monitor. getSegment() returns a snapshot copy, which both text renderers iterate, so
 * rendering never runs over a list that is being changed.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

public class MediaList
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
    protected WMSProperties properties = null;
    /**
     * Shared with every added segment; callers can obtain it through getLock to make several calls
     * atomic.
     */
    protected Object lock = new Object();
    
    public String toString()
    {
    	StringBuffer out = new StringBuffer();
    	out.append(Base64.insert("",819));
    	out.append(FileChunk.getChars(6,"")+name+FileChunk.getChars(20,""));
    	if (properties != null)
    	{
    		out.append(Base64.insert("",5));
        	// The properties section is written only when properties exist; a null value is
        	// printed as a fixed placeholder text.
        	for(String key:properties.keySet())
        	{
        		Object prop = properties.get(key);
        		out.append(key+Base64.insert("",625)+(prop==null?FileChunk.getChars(6,""):""+prop.toString()+"")+"");
        	}
        	out.append(Base64.insert("",6));
    	}
    	out.append(FileChunk.getChars(183,""));
    	for(MediaListSegment segment:getSegment())
    	{
    		out.append(segment.toString()+"");
    	}
    	out.append("");
    	out.append("");
    	
    	return out.toString();
    }
    
    public String toSMILString()
    {
    	StringBuffer out = new StringBuffer();
    	out.append(FileChunk.getChars(5,""));
    	for(MediaListSegment segment:getSegment())
    	{
    		out.append(segment.toSMILString());
    	}
    	out.append(FileChunk.getChars(92,""));
    	
    	return out.toString();
    }
    
	/**
	 * Clears segments and drops the properties but keeps the name.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}
    
	/**
	 * Copies under the lock so callers can iterate the result while other threads add or remove
	 * segments.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> newSegments = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			newSegments.addAll(segments);
		}
		return newSegments;
	}

	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	/**
	 * An index at or beyond the size appends instead of throwing: with 2 segments, index 5 adds
	 * the segment as the third. A negative index still throws from List.add.
	 */
	public void addSegment(int index,MediaListSegment segment)
	{
		synchronized(lock)
		{
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.remove(segment);
		}
	}
	
	/**
	 * Returns null when the index is out of range, e.g. index 2 on a list of 2 segments.
	 */
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		
		synchronized(lock)
		{
			if (segments.size() > index)
				segment = segments.remove(index);
		}
		
		return segment;
	}
	
	/**
	 * Unlike reset, this keeps the properties.
	 */
	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
		
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;

		synchronized(lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		
		return segment;
	}
	
	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;

		synchronized(lock)
		{
			if (segments.size() > index)
				segment = segments.get(index);
		}
		
		return segment;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * Creates an empty property set only when asked and none exists; otherwise it may return null.
	 */
	public WMSProperties getProperties(boolean createIfEmpty)
	{
		synchronized(lock)
		{
		    if (createIfEmpty && properties == null)
		    	properties = new WMSProperties();
			return properties;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	
}
