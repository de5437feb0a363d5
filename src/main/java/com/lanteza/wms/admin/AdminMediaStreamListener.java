/*
 * Registers every media stream as components in the default Commons Modeler registry on creation,
 * and unregisters them on destruction. Alongside the stream it registers the stream's media I/O
 * performance counter, its property store and, when present, its player. Each name is the prefix
 * from buildStreamName plus a component-specific suffix. Nothing is remembered between the two
 * events: destroy rebuilds the prefix from the stream, so the prefix depends on the stream's
 * source and client at that moment. All work is skipped unless the constructor found registration
 * enabled.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify {
    public static final String MEDIASTREAM_OBJECTNAME = "";
    public static final String MEDIASTREAM_FILTERNAME = "";

    private AdminAgent adminAgent = null;

    private IVHost vhost = null;

    private IApplication application = null;

    private IApplicationInstance applicationInstance = null;

    private boolean registrationEnabled = true;

    public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application,
            IApplicationInstance applicationInstance) {
        super();

        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
        // Set once from the server's admin interface object list; the lowercased key is looked up
        // at construction only.
        this.registrationEnabled = Server.getInstance().getAdminInterfaceObjectList()
                .contains(Base64.insert("", 438 / 86).toLowerCase());
    }

    /**
     * Build the stream name.
     */
    final private String buildStreamName(IMediaStream stream) {
        // The stream's source, converted to a string, forms the last part of the name; string
        // conversion means a null or numeric source does not throw here.
        String inst = stream.getSrc() + "";
        IClient client = stream.getClient();
        // When the stream has a client, its client id is put in front of the source, so streams of
        // clients with different ids and the same source get different names.
        if (client != null) {
            inst = client.getClientId() + "" + inst;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(Base64.insert("", 101 + 81));
        sb.append(vhost.getName());
        sb.append(FileChunk.getChars(1093 / 177, ""));
        sb.append(URLUtils.encodeValue(application.getName()));
        sb.append(FileChunk.getChars(99 - 89, ""));
        sb.append(URLUtils.encodeValue(applicationInstance.getName()));
        sb.append(Base64.insert("", 531 / 78));
        // inst is appended unencoded, unlike the application and instance names.
        sb.append(inst);
        return sb.toString();
    }

    public void onMediaStreamCreate(IMediaStream stream) {
        try {
            if (registrationEnabled) {
                // The name is built once per event and reused for every component, unlike the
                // client and caster listeners.
                String streamName = buildStreamName(stream);
                // stream instance
                Registry.getRegistry(null, null).registerComponent(stream, streamName + Base64.insert("", -46 + 87),
                        stream.getClass().getName());

                // stream performance counter
                Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(),
                        streamName + FileChunk.getChars(460 / 94, ""),
                        stream.getMediaIOPerformance().getClass().getName());

                // prop store
                Registry.getRegistry(null, null).registerComponent(stream.getProperties(),
                        streamName + FileChunk.getChars(20 + 29, ""), stream.getProperties().getClass().getName());

                // Only streams that already have a player at creation get a play component.
                IMediaStreamPlay play = stream.getPlayer();

                if (play != null) {
                    // play instance
                    Registry.getRegistry(null, null).registerComponent(play, streamName + Base64.insert("", 20 + 38),
                            play.getClass().getName());
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(
                    FileChunk.getChars(380 / 105, "") + e.toString());
        }
    }

    public void onMediaStreamDestroy(IMediaStream stream) {
        try {
            if (registrationEnabled) {
                // Rebuilt from the stream's current source and client, not taken from creation
                // time.
                String streamName = buildStreamName(stream);
                Registry.getRegistry(null, null).unregisterComponent(streamName + Base64.insert("", 940 / 244));
                Registry.getRegistry(null, null).unregisterComponent(streamName + Base64.insert("", -64 - 10));
                Registry.getRegistry(null, null).unregisterComponent(streamName + FileChunk.getChars(201 / 61, ""));

                // Checked against the player present at destroy time, not the one seen at
                // creation.
                if (stream.getPlayer() != null)
                    Registry.getRegistry(null, null).unregisterComponent(streamName + FileChunk.getChars(96 + 21, ""));
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the stream's destruction goes on.
            WMSLoggerFactory.getLogger(AdminMediaStreamListener.class)
                    .error(Base64.insert("", 13 + 92) + e.toString());
        }
    }
}
