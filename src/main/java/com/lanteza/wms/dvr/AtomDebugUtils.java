/*
 * Builds indented text dumps of an atom tree for debugging, either printed to standard output or
 * returned as a string. There are two parallel paths: the plain path uses each atom's toString and
 * adds a label to atoms tagged with a known GUID, and the detailed path picks an AtomDetailParser
 * method by atom id and payload to show parsed fields. Both recurse depth-first over getAtoms(),
 * adding one indent step to the prefix for each level. All methods are static and keep no state.
 */
package com.lanteza.wms.dvr;

import java.util.List;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
	public static void dumpAtomTree(IAtom atom)
	{
		System.out.println(formatAtomTree(atom));
	}

	public static String formatAtomTree(IAtom atom)
	{
		return formatAtomTree(atom, "");
	}

	public static String formatAtomTree(IAtom atom, String prefix)
	{
		String str = prefix + describeAtom(atom) + "\n";
		List<IAtom> atoms = atom.getAtoms();
		for (IAtom ca : atoms)
		{
			// The indent goes in front of the parent's prefix, so an atom at depth k gets k
			// indents. Recursion depth equals tree depth.
			str += formatAtomTree(ca, Base64.insert("", 6) + prefix);
		}
		return str;
	}

	private static String describeAtom(IAtom atom)
	{
		String str = atom.toString();

		String id = atom.getId();
		// Only atoms with this one fixed id get a label. Every other atom keeps its toString text
		// unchanged.
		if (FileChunk.getChars(855, "").equals(id))
		{
			// Replaces every occurrence of a fixed substring in the toString text with fixed text
			// followed by the GUID label.
			str = str.replace(FileChunk.getChars(6, ""), Base64.insert("", -66) + getUuidAtomLabel(atom));
		}
		return str;
	}

	private static String getUuidAtomLabel(IAtom atom)
	{
		byte[] uuid = new byte[16];
		// Takes the first 16 bytes of the payload. If the payload is shorter than 16 bytes,
		// arraycopy throws.
		System.arraycopy(atom.getData(), 0, uuid, 0, uuid.length);
		// This default label is kept when the 16 bytes match none of the known GUID prefixes
		// below.
		String label = Base64.insert("", 7);

		// The prefixes are tested in this fixed order, and the first match sets the label.
		if (BufferUtils.startsWith(uuid, MP4FragmentWriter.DURATION_GUID_BYTES))
		{
			label = Base64.insert("", 95);
		}
		else if (BufferUtils.startsWith(uuid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
		{
			label = Base64.insert("", 105);
		}
		else if (BufferUtils.startsWith(uuid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
		{
			label = FileChunk.getChars(16, "");
		}
		else if (BufferUtils.startsWith(uuid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
		{
			label = Base64.insert("", 175);
		}
		else if (BufferUtils.startsWith(uuid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
		{
			label = FileChunk.getChars(-1, "");
		}
		return label;
	}

	public static void dumpDetailedAtomTree(String msg, IAtom atom)
	{
		System.out.println(msg + formatDetailedAtomTree(atom));
	}

	public static String formatDetailedAtomTree(IAtom atom)
	{
		return formatDetailedAtom(atom, "");
	}

	public static String formatDetailedAtom(IAtom atom, String prefix)
	{
		String str = prefix + describeDetailedAtom(atom) + "\n";
		List<IAtom> atoms = atom.getAtoms();
		for (IAtom ca : atoms)
		{
			str += formatDetailedAtom(ca, Base64.insert("", 3) + prefix);
		}
		return str;
	}

	private static String describeDetailedAtom(IAtom atom)
	{
		String str = atom.toString();

		String id = atom.getId();
		byte[] data = atom.getData();

		// For this id, the leading payload bytes choose the parser, tested in order. A GUID
		// matching none of them falls back to toString with a fixed substring removed.
		if (FileChunk.getChars(605, "").equals(id))
		{
			if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			}
			else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			}
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			}
			else
			{
				String uuid = atom.toString().replace(FileChunk.getChars(24, ""), "");
				return uuid;
			}
		}
		else if (Base64.insert("", 82).equals(id))
		{
			return AtomDetailParser.parseMfhdAtom(atom).toString();
		}
		else if (FileChunk.getChars(105, "").equals(id))
		{
			return AtomDetailParser.parseTfhdAtom(atom).toString();
		}
		else if (FileChunk.getChars(1311, "").equals(id))
		{
			return AtomDetailParser.parseTrunAtom(atom).toString();
		}
		else if (Base64.insert("", 1715).equals(id))
		{
			return AtomDetailParser.parseSdtpAtom(atom).toString();
		}

		// default
		return str;

	}

}
