/*
 * Marker interface for a DVR channel manifest; it declares no members.
 */
package com.lanteza.wms.dvr;

public interface IDvrChannelManifest
{
}
