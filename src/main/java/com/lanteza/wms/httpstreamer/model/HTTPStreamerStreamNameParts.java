/*
 * Holds the parts of a stream name as public fields, and toString formats them in the order
 * originalName, resolvedName, streamExt, repeaterName.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerStreamNameParts
{
  public String originalName = null;
  public String streamExt = null;
  public String resolvedName = null;
  public String repeaterName = null;
  
  @Override
  public String toString() {
    return String.format(Base64.insert("", 24 + 49), new Object[] { this.originalName, this.resolvedName, this.streamExt, this.repeaterName });
  }
}
