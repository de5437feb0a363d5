package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * The messages queued for a client or connection, written out in order.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	// writes the queued messages, up to one marked doBreak; returns the number of bytes written
	public int output(IFasterByteArrayOutputStream out, int chunkSize)
	{
		int total = 0;
		while (true)
		{
			ResponseFunction function = null;
			synchronized (this)
			{
				if (functions.size() == 0)
					break;
				function = functions.remove(0);
			}
			total += function.write((OutputStream)out, chunkSize);
			if (function.doBreak)
				break;
		}
		return total;
	}
}
