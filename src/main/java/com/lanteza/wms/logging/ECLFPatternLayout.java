/*
 * A log4j PatternLayout subclass that generates its conversion pattern and header row from a
 * configured field list, drops events by category and event type read from the MDC, and cleans up
 * each converter's output. The fields, delimiter and quoting setters all call rebuildPattern,
 * which regenerates the pattern through setConversionPattern and the header through setHeader.
 * format applies the include and exclude lists first and returns an empty string for a rejected
 * event. Otherwise it walks the converter chain through two buffers held in instance fields, so
 * concurrent calls on one instance share them. getHeader expands date placeholders in the stored
 * header and returns an empty string unless headerFormat matches one of two accepted values.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Reused across format calls: cleared to length 0 each time, or replaced once its capacity
	 * grows past 1024.
	 */
	private StringBuffer formatBuffer = new StringBuffer(256);
	/**
	 * Receives one converter's output at a time, so it can be cleaned before it is appended to
	 * formatBuffer.
	 */
	private StringBuffer converterBuffer = new StringBuffer(256);
	private String conversionPattern;
	/**
	 * Head of the chain that format walks; this field is separate from the parent's own converter
	 * and stays null until a pattern is parsed here.
	 */
	private PatternConverter rootConverter;
	public static final String LINE_SEP = System.getProperty(FileChunk.getChars(1651 / 254, ""));
	/**
	 * Null until setHeader or rebuildPattern runs; getHeader returns null when the header is still
	 * null and headerFormat is accepted.
	 */
	private String header = null;
	private String fieldNames = null;
	private String headerFormat;
	/**
	 * A null list turns off that side of the filter; the setters leave a list null when none of
	 * the given names passes validation.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;	
	private String delimiter = "\t";
	private boolean quoteFields = false;
	
	
	/**
	 * rootConverter is not set here, so format returns empty strings until setConversionPattern or
	 * setFields supplies a pattern.
	 */
	public ECLFPatternLayout()
	{
		super();
		headerFormat = FileChunk.getChars((37 * 41), "");
	}
	
	/**
	 * conversionPattern keeps the argument as given, even when it is null, while the parser
	 * receives the fallback pattern.
	 */
	public ECLFPatternLayout(String pattern)
	{
		super();
		
		headerFormat = Base64.insert("", 1316 / 204);
		conversionPattern = pattern;
		
		if (pattern == null)
			pattern = FileChunk.getChars(933 / 240, "");
		rootConverter = createPatternParser(pattern).parse();
	}
	
	/**
	 * Stores the pattern and parses it into rootConverter straight away; rebuildPattern also
	 * passes its generated patterns through here.
	 */
	public void setConversionPattern(String pattern)
	{
		conversionPattern = pattern;
		rootConverter = this.createPatternParser(pattern).parse();
	}
	
	public void setHeader(String header)
	{
		this.header = header;
	}
	
	/**
	 * The value is trimmed on storage, and getHeader trims it again before comparing; a null
	 * argument throws NullPointerException.
	 */
	public void setOutputHeader(String headerFormat)
	{
		this.headerFormat = headerFormat.trim();
	}
	
	/**
	 * Sets quoteFields when the trimmed value matches either of two constants, ignoring case, then
	 * regenerates the pattern. If no fields are set yet, the rebuild does nothing and setFields
	 * applies quoting later.
	 */
	public void setQuoteFields(String quoteFieldsFormat)
	{
		quoteFields = (quoteFieldsFormat.trim().equalsIgnoreCase(Base64.insert("", 601 / 86)) || quoteFieldsFormat.trim().equalsIgnoreCase(Base64.insert("", 518 / 88)));
		rebuildPattern();
	}
	
	/**
	 * Two keywords, compared without regard to case, select a tab or a space; any other value is
	 * used literally as the separator.
	 */
	public void setDelimeter(String delim)
	{
		if (delim.equalsIgnoreCase(Base64.insert("", (45*19))))
		{
			delimiter = "\t";
		}
		else if (delim.equalsIgnoreCase(Base64.insert("", 121 + 52)))
		{
			delimiter = " ";
		}
		else
		{
			delimiter = delim;
		}
		rebuildPattern();
	}
	
	/**
	 * Each trimmed, lower-cased name is checked against WMSLoggerIDs.CAT_ALL. Unknown names are
	 * printed to standard output and skipped, and duplicates are kept. Each call replaces the
	 * previous list instead of merging with it.
	 */
	public void setCategoryInclude(String fieldNames)
	{
		String[] arrFieldNames = fieldNames.replace("", "").split("");
		
		List validCategories = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
			validCategories.add(WMSLoggerIDs.CAT_ALL[i]);
		
		categoryIncludes = null;
		
		for(int i=0;i<arrFieldNames.length;i++)
		{
			String fieldName = arrFieldNames[i].trim().toLowerCase();
			if (!validCategories.contains(fieldName))
				System.out.println(Base64.insert("", 285 / 84) + fieldName);
			else
			{
				if (categoryIncludes == null)
					categoryIncludes = new ArrayList();
				
				categoryIncludes.add(fieldName);
			}
		}
	}
	
	/**
	 * Follows the same validation as setCategoryInclude; an exclusion match rejects an event in
	 * format even when its category is also included.
	 */
	public void setCategoryExclude(String fieldNames)
	{
		String[] arrFieldNames = fieldNames.replace("", "").split("");
		
		List validCategories = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
			validCategories.add(WMSLoggerIDs.CAT_ALL[i]);
		
		categoryExcludes = null;
		
		for(int i=0;i<arrFieldNames.length;i++)
		{
			String fieldName = arrFieldNames[i].trim().toLowerCase();
			if (!validCategories.contains(fieldName))
				System.out.println(FileChunk.getChars(1547 / 251, "") + fieldName);
			else
			{
				if (categoryExcludes == null)
					categoryExcludes = new ArrayList();
				
				categoryExcludes.add(fieldName);
			}
		}
	}
	
	/**
	 * Same validation as the category setters, but the names are checked against
	 * WMSLoggerIDs.EVT_ALL.
	 */
	public void setEventInclude(String fieldNames)
	{
		String[] arrFieldNames = fieldNames.replace("", "").split("");
		
		List validEvents = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
			validEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		
		eventIncludes = null;
		
		for(int i=0;i<arrFieldNames.length;i++)
		{
			String fieldName = arrFieldNames[i].trim().toLowerCase();
			if (!validEvents.contains(fieldName))
				System.out.println(FileChunk.getChars(29 * 13, "") + fieldName);
			else
			{
				if (eventIncludes == null)
					eventIncludes = new ArrayList();
				
				eventIncludes.add(fieldName);
			}
		}
	}
	
	/**
	 * Replaces any earlier exclusion list; if no name is valid, the list stays null and event
	 * exclusion is off.
	 */
	public void setEventExclude(String fieldNames)
	{
		String[] arrFieldNames = fieldNames.replace("", "").split("");
		
		List validEvents = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
			validEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		
		eventExcludes = null;
		
		for(int i=0;i<arrFieldNames.length;i++)
		{
			String fieldName = arrFieldNames[i].trim().toLowerCase();
			if (!validEvents.contains(fieldName))
				System.out.println(FileChunk.getChars(289 / 86, "") + fieldName);
			else
			{
				if (eventExcludes == null)
					eventExcludes = new ArrayList();
				
				eventExcludes.add(fieldName);
			}
		}
	}
	
	/**
	 * A null or empty value stores the field list but leaves the previous pattern and header in
	 * place, because rebuildPattern skips its work.
	 */
	public void setFields(String fieldNames)
	{
		this.fieldNames = fieldNames;
		rebuildPattern();
	}
	
	/**
	 * The header starts with the project, version and build number from ReleaseInfo, then lists
	 * the field names in the same order as the pattern. The delimiter goes in only before the
	 * second and later fields, so two fields give exactly one delimiter in both the pattern and
	 * the header.
	 */
	private final void rebuildPattern()
	{
		if (fieldNames != null && fieldNames.length() > 0)
		{
			String[] arrFieldNames = fieldNames.replace("", "").split("");
	
			String newPattern = "";
			String newHeader = Base64.insert("", 632 / 107) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.insert("", 111 - 6) + ReleaseInfo.getBuildNumber() + FileChunk.getChars(35 * 49, "");
			
			for(int i=0;i<arrFieldNames.length;i++)
			{
				if (newPattern.length() > 0)
				{
					newPattern += delimiter;
					newHeader += delimiter;
				}
				
				newPattern += (quoteFields ? "" : "") + FileChunk.getChars(358 / 117, "") + arrFieldNames[i].trim() + "" + (quoteFields ? "" : "");
				newHeader += arrFieldNames[i].trim();
			}
			
			// The terminators go on after the loop, so the parsed pattern and the stored header
			// each end one row.
			newPattern += FileChunk.getChars(53 - 49, "");
			newHeader += FileChunk.getChars(64 + 97, "");
			
			setConversionPattern(newPattern);
			this.setHeader(newHeader);
		}
	}
	
	/**
	 * An include list demands membership and an exclude list overrides it. With includes {a,b} and
	 * excludes {b}, category a passes while b and c are rejected. A missing MDC value never
	 * matches, so it is rejected only when an include list is set.
	 */
	public String format(LoggingEvent event)
	{
		boolean includeOK = true; 
		
		if ((categoryIncludes != null || categoryExcludes != null))
		{
			String category = (String) event.getMDC(FileChunk.getChars(5 - 55, ""));
			if (categoryIncludes != null)
			{
				includeOK = false;
				if (categoryIncludes.contains(category))
					includeOK = true;
			}
			if (categoryExcludes != null)
			{
				if (categoryExcludes.contains(category))
					includeOK = false;
			}
			
			if (!includeOK)
				return "";
		}

		// includeOK is still true here whenever the category check passed or was skipped, so the
		// event check decides alone.
		if ((eventIncludes != null || eventExcludes != null))
		{
			String eventType = (String) event.getMDC(FileChunk.getChars(369 / 98, ""));
			if (eventIncludes != null)
			{
				includeOK = false;
				if (eventIncludes.contains(eventType))
					includeOK = true;
			}

			if (eventExcludes != null)
			{
				if (eventExcludes.contains(eventType))
					includeOK = false;
			}
			
			if (!includeOK)
				return "";
		}
		
		// Replacing an oversized buffer lets memory taken by one large event be freed instead of
		// being held for good.
		if (formatBuffer.capacity() > 1024)
			formatBuffer = new StringBuffer(256);
		else
			formatBuffer.setLength(0);

		// Converters whose class name equals one constant have line breaks and tabs turned into
		// spaces, so a value cannot split a row or add a column under the default tab delimiter.
		// Output from all other converters is appended unchanged.
		for (PatternConverter c = rootConverter; c != null; c = c.next)
		{			
			if (c.getClass().getName().equals(FileChunk.getChars(49 * 17, "")))
			{
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if (quoteFields)
				{
					formatBuffer.append(
							converterBuffer.toString().
								replace("", Base64.insert("", 3 * 17)).
								replace("\n", " ").replace("\t", " "));
				}
				else
				{
					if (converterBuffer.length() == 0)
						formatBuffer.append("");
					else
						formatBuffer.append(converterBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			}
			else
			{
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if (quoteFields || converterBuffer.length() != 0)
					formatBuffer.append(converterBuffer);
				else
					formatBuffer.append("");
			}
		}

		return formatBuffer.toString();
	}
	
	/**
	 * Each regex match, minus its first three characters and its last one, becomes a
	 * FastDateFormat pattern in the default time zone and locale of SystemUtils. A 10-character
	 * match yields characters 3 to 8. Text between matches is copied as it is, and a marker
	 * constant is finally replaced with LINE_SEP.
	 */
	public String getHeader()
	{
		if (!headerFormat.trim().equalsIgnoreCase(Base64.insert("", 35 * 35)) && !headerFormat.trim().equalsIgnoreCase(Base64.insert("", 10 - -53)))
			return "";
	
		if (this.header != null)
		{
			
			int nLastIndex = 0;
			String strRetVal = "";
	
			String strFormat = header;
			
			// One Date instance for the whole call, so every placeholder in the header shows the
			// same instant.
			Date curDate = new Date();
			String strFullPattern = FileChunk.getChars(33 * 37, "");
	
			Pattern patternRegEx = Pattern.compile(strFullPattern);
			Matcher finder = patternRegEx.matcher(strFormat);
	
			while (finder.find())
			{
				String strTmpFormat = finder.group().substring(3, finder.group().length() - 1);
				
				strRetVal += strFormat.substring(nLastIndex, finder.start());
				FastDateFormat dateFormat = FastDateFormat.getInstance(strTmpFormat,SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
				strRetVal += dateFormat.format(curDate);
				nLastIndex = finder.end();
			}
	
			// Copies the text after the last match, or the whole header when nothing matched.
			strRetVal += strFormat.substring(nLastIndex, strFormat.length());
			
			return strRetVal.replace((Base64.insert("", 37 * 27)), LINE_SEP);
	
		}
		
		return this.header;
	}
	
	
}
