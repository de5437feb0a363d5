/*
 * Declares the per-application context of an HTTP streamer: an init call binding it to an
 * application instance and streamer item, then accessors for properties, virtual host, repeater
 * media caster definition, stream type string and a stream-domain-protection flag.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

public abstract interface IHTTPStreamerApplicationContext
{
  /**
   * The other accessors can only reflect the instance passed here after this call has run.
   */
  public abstract void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
  
  public abstract WMSProperties getProperties();
  
  public abstract IApplicationInstance getAppInstance();
  
  public abstract IVHost getVHost();
  
  public abstract MediaCasterItem getRepeaterMediaCasterDef();
  
  public abstract void setRepeaterMediaCasterDef(MediaCasterItem mediaCasterItem);
  
  public abstract String getStreamTypeStr();
  
  public abstract void setStreamTypeStr(String streamTypeStr);
  
  public abstract boolean isStreamDomainProtectionActive();
  
  public abstract void setStreamDomainProtectionActive(boolean active);
}
