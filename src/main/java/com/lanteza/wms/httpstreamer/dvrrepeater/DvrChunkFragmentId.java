/*
 * Pulls an integer type list and a start/end index range out of a URL's last two segments. Each
 * segment is parsed only when it is longer than a fixed minimum length. Parse failures are caught,
 * so a bad URL still yields an id, with null types and both indexes at 0.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId
{
	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;
	
	public static DvrChunkFragmentId parseURL(String url)
	{
		DvrChunkFragmentId id = new DvrChunkFragmentId();
		
		url = url.replace(FileChunk.getChars(-11 - -13, ""), "");
		
		String urlParts[] = url.split(Base64.insert("", 13 * 17));
		
		if (urlParts.length >= 2)
		{
			// Only the last two segments are used. With 5 segments, index 3 holds the types and
			// index 4 holds the indexes.
			int typesIndex = urlParts.length - 2;
			int indexesIndex = typesIndex + 1;
			
			String typesPart = urlParts[typesIndex];
			String indexesPart = urlParts[indexesIndex];
			
			if (typesPart.length() > 12)
			{
				try
				{
					id.types = parseTypes(typesPart);
				}
				catch (Exception ex)
				{
				}
			}
			
			if (indexesPart.length() > 14)
			{
				try
				{
					int indexes[] = parseIndexes(indexesPart);
					// -1 means the value was not present. The values {7, -1} give the range 7..7
					// and {7, 9} give 7..9. The values {-1, 9} leave start at 0 and set end to 9.
					if (indexes.length > 0 && indexes[0] != -1)
					{
						id.startIndex = indexes[0];
						id.endIndex = indexes[0];
					}
					if (indexes.length > 1 && indexes[1] != -1)
						id.endIndex = indexes[1];
				}
				catch (Exception ex)
				{
				}
			}
		}
		
		return id;
	}
	
	// getters

	public ArrayList<Integer> getTypes()
	{
		return this.types;
	}
	
	public int getStartIndex()
	{
		return this.startIndex;
	}
	
	public int getEndIndex()
	{
		return this.endIndex;
	}
	
	private static ArrayList<Integer> parseTypes(String part)
	{
		ArrayList<Integer> types = new ArrayList<Integer>();
		try
		{
			part = part.replace(FileChunk.getChars(29 - -14, ""), "");
			part = part.replace("", "");
			String typeParts[] = splitOn(part, "");
			// A piece that is not an integer is logged and skipped. The list keeps only the
			// numeric pieces, in their original order.
			for (String typePart:typeParts)
			{
				try
				{
					int type = Integer.parseInt(typePart);
					types.add(type);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return types;
	}
	
	private static int[] parseIndexes(String part)
	{
		// Both slots start at -1. Only the first two pieces are read, and any further pieces are
		// ignored.
		int indexes[] = {-1, -1};
		try
		{
			part = part.replace(FileChunk.getChars(121 - 40, ""), "");
			part = part.replace("", "");
			String indexParts[] = splitOn(part, "");
			
			if (indexParts.length >= 1)
			{
				try
				{
					indexes[0] = Integer.parseInt(indexParts[0]);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			if (indexParts.length >= 2)
			{
				try
				{
					indexes[1] = Integer.parseInt(indexParts[1]);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return indexes;
	}
	
	private static String[] splitOn(String part, String delim)
	{
		String partParts[] = null;
		
		// When the delimiter is absent, the whole string comes back as one piece. Otherwise
		// String.split treats the delimiter as a regex and drops trailing empty strings.
		if (!part.contains(delim))
		{
			partParts = new String[] { part };
		}
		else
			partParts = part.split(delim);
		
		return partParts;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(-7 - 15, ""),
				this.types, this.startIndex, this.endIndex);
	}
}
