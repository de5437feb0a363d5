/*
 * Base for video packetizers that sets the shared baseType value on construction.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		super();
		baseType = Base64.insert("", 7 * 27);
	}

}
