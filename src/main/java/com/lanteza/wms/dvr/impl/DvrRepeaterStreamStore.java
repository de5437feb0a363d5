package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;

/**
 * A store on a DVR edge, filled from its origin by the repeater: it takes the origin store's live state
 * (DvrStreamManagerBase.stateChange). Its concrete class is made by an edge stream manager, loaded by
 * configured class name; none is in the tree.
 */
public abstract class DvrRepeaterStreamStore extends DvrStreamStoreBase
{
	public DvrRepeaterStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager, streamName);
	}

	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}
}
