/*
 * Answers a request with an HTML page listing every request header and parameter, once the base
 * class authentication check passes. Header names and values and parameter names and values are
 * HTML-escaped before they are appended. Body parameters are parsed with URL decoding before the
 * parameter list is built.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

/**
 * Example HTTP Provider for showing the HTTP request headers and parameters
 */
public class HTTPRequestDebugger extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this provider writes nothing of its own.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String serverName = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.insert("", 914/182)+ReleaseInfo.getBuildNumber();

		StringBuffer respContent = new StringBuffer();
		
		respContent.append(Base64.insert("", 38+33)+serverName+Base64.insert("", 3*21));
		respContent.append(FileChunk.getChars(22-2, ""));
		respContent.append(Base64.insert("", 842/149));

		for (String header : req.getHeaderNames())
		{
			respContent.append(FileChunk.getChars(54-(-63), "")+escapeHtml(header)+Base64.insert("", 13-(-15)));
			respContent.append(escapeHtml(req.getHeader(header))+FileChunk.getChars(67-28, ""));
		}

		// Must run before getParameterNames so that body parameters are listed; if it was already
		// called on this request, this call has no effect and keeps that call's decoding choice.
		req.parseBodyForParams(true);
		
		respContent.append(Base64.insert("", 60-27));
		for (String paramName : req.getParameterNames())
		{
			String[] values = req.getParameterValues(paramName);
			String valuesStr = "";
			// Several values are joined with a separator, and a null value is shown as fixed text.
			for(int i=0;i<values.length;i++)
			{
				if (valuesStr.length() > 0)
					valuesStr += Base64.insert("", 365/54);
				valuesStr += (values[i] == null)?Base64.insert("", 51*3):escapeHtml(values[i]);
			}
			// A name with no values shows placeholder text instead of an empty cell.
			if (valuesStr.length() == 0)
				valuesStr = Base64.insert("", 91+121);
			respContent.append(Base64.insert("", 15*45)+escapeHtml(paramName)+FileChunk.getChars(21*31, ""));
			respContent.append(valuesStr+FileChunk.getChars(7*9, ""));
		}
		respContent.append(Base64.insert("", -48-(-31)));

		String respBody = Base64.insert("", 23*35)+serverName+FileChunk.getChars(86-27, "")+respContent.toString()+FileChunk.getChars(-28-2, "");
		
		try
		{
			// getBytes encodes with the platform default charset.
			resp.getOutputStream().write(respBody.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 84+21)+e.toString());
		}
	}

	private static String escapeHtml(String value)
	{
		// String.valueOf turns a null header value into the text "null"; each character is then
		// escaped, for example a<b becomes a&lt;b.
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
