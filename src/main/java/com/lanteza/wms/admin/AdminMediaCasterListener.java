/*
 * Registers each media caster and its stream item as components in the default Commons Modeler
 * registry when the caster is created. It also tracks the caster's current source stream so that
 * stream can be swapped or removed. Names come from buildCasterName plus a component-specific
 * suffix. The sourceStreams map holds the stream registered for each caster: onSetSourceStream
 * replaces its entry and onMediaCasterDestroy clears it, so destroy only unregisters a source
 * stream that was actually recorded. Player register and unregister events are ignored, and all
 * work is skipped unless the constructor found registration enabled.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify {
    public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
    public static final String MEDIACASTERLISTENER_FILTERNAME = "";

    private AdminAgent adminAgent = null;

    private IVHost vhost = null;

    private IApplication application = null;

    private IApplicationInstance applicationInstance = null;

    private boolean registrationEnabled = true;

    /**
     * Maps each caster to the source stream currently registered for it. Entries are added only
     * after a successful registration and removed on replacement or destroy, and the map stays
     * empty while registration is disabled.
     */
    private Map sourceStreams = new HashMap();

    public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application,
            IApplicationInstance applicationInstance) {
        super();

        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
        // Evaluated once at construction against the server's admin interface object list.
        this.registrationEnabled = Server.getInstance().getAdminInterfaceObjectList()
                .contains(Base64.insert("", 25 * 25).toLowerCase());
    }

    /**
     * Build the media caster name.
     */
    final private String buildCasterName(IMediaCaster caster) {
        // Builds the per-caster prefix. Unlike the client listener, the caster id is URL-encoded
        // too, while the vhost name is appended as is.
        StringBuilder sb = new StringBuilder();
        sb.append(Base64.insert("", 63 * 37));
        sb.append(vhost.getName());
        sb.append(Base64.insert("", 37 + 102));
        sb.append(URLUtils.encodeValue(application.getName()));
        sb.append(Base64.insert("", 107 + 120));
        sb.append(URLUtils.encodeValue(applicationInstance.getName()));
        sb.append(Base64.insert("", 81 - 13));
        sb.append(URLUtils.encodeValue(caster.getMediaCasterId()));
        return sb.toString();
    }

    public void onMediaCasterCreate(IMediaCaster mediaCaster) {
        // A failure in either registration is logged. A caster whose instance registered but whose
        // stream item failed keeps the first registration.
        try {
            if (registrationEnabled) {
                // media caster instance
                Registry.getRegistry(null, null).registerComponent(mediaCaster,
                        buildCasterName(mediaCaster) + Base64.insert("", 37 - 55),
                        mediaCaster.getClass().getName());

                // media caster stream item
                Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(),
                        buildCasterName(mediaCaster) + FileChunk.getChars(-40 - -43, ""),
                        mediaCaster.getMediaCasterStreamItem().getClass().getName());
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(
                    FileChunk.getChars(115 - 64, "") + e.toString());
        }
    }

    public void onMediaCasterDestroy(IMediaCaster mediaCaster) {
        try {
            if (registrationEnabled) {
                Registry.getRegistry(null, null).unregisterComponent(
                        buildCasterName(mediaCaster) + Base64.insert("", 2 + 41));
                Registry.getRegistry(null, null).unregisterComponent(
                        buildCasterName(mediaCaster) + Base64.insert("", 33 + 3));
                // The entry is removed before its unregister, so a failure there still drops the
                // caster from the map; a failure in the two calls above leaves the entry in place.
                IMediaStream sourceStream = (IMediaStream) sourceStreams.remove(mediaCaster);
                if (sourceStream != null) {
                    Registry.getRegistry(null, null).unregisterComponent(
                            buildCasterName(mediaCaster) + Base64.insert("", -35 - -43));
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(
                    FileChunk.getChars(-21 - -48, "") + e.toString());
        }
    }

    public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay play) {
    }

    public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream src) {
        try {
            if (registrationEnabled) {
                // unregister the existing stream
                IMediaStream sourceStream = (IMediaStream) sourceStreams.remove(mediaCaster);
                // The old stream comes off the map and out of the registry before the new one goes
                // in.
                if (sourceStream != null) {
                    Registry.getRegistry(null, null).unregisterComponent(
                            buildCasterName(mediaCaster) + Base64.insert("", 5 * 57));
                }

                // A null src clears the caster's source stream without registering a replacement.
                if (src != null) {
                    // register the new source stream
                    Registry.getRegistry(null, null).registerComponent(src,
                            buildCasterName(mediaCaster) + Base64.insert("", 17 * 23), src.getClass().getName());
                    // Recorded only after registerComponent returns, so a failed registration
                    // leaves no map entry and destroy will not try to unregister it.
                    sourceStreams.put(mediaCaster, src);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(
                    FileChunk.getChars(11 + 48, "") + e.toString());
        }
    }

    public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay play) {
    }
}
