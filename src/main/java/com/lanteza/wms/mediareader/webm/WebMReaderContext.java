package com.lanteza.wms.mediareader.webm;

/*
 * The state of one WebM read: who is told of what WebMReaderParser finds.
 */
public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = null;

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}

	/**
	 * WebMReaderParser needs this set before it reads any track.
	 */
	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}
}
