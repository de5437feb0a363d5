package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

/**
 * The chunk index of a Cupertino (HLS) stream, handed to module callbacks (ModuleFunctions).
 * The format's own index classes are not in the tree.
 */
public interface IHTTPStreamerCupertinoIndex
{
}
