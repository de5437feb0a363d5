/*
 * Publishes each connecting client as components in the default Commons Modeler registry, and
 * removes them again on disconnect. Besides the client itself, it registers the client's total and
 * media I/O performance counters, its property store and, when present, its network session. The
 * constructor decides once whether registration is on at all, by checking the server's admin
 * interface object list. Every registered name is the per-client prefix from buildClientName plus
 * a component-specific suffix, and disconnect rebuilds that prefix from the client instead of
 * remembering it. Accept and reject events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify {
    public static final String CLIENT_OBJECTNAME = "";

    public static final String CLIENT_FILTERNAME = "";

    private AdminAgent adminAgent = null;

    private IVHost vhost = null;

    private IApplication application = null;

    private IApplicationInstance applicationInstance = null;

    private boolean registrationEnabled = true;

    /**
     * The vhost, application and instance are read every time a name is built, so they must be
     * non-null before the first client event arrives; otherwise the handlers log an error and
     * register nothing.
     */
    public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application,
            IApplicationInstance applicationInstance) {
        super();

        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
        // Computed once here from a lowercased key. Later changes to the admin interface object
        // list do not reach this listener, and when the key is absent both handlers do nothing.
        this.registrationEnabled = Server.getInstance().getAdminInterfaceObjectList()
                .contains(FileChunk.getChars(53 - -60, "").toLowerCase());
    }

    /**
     * Build the client name.
     */
    final private String buildClientName(IClient client) {
        // Concatenates fixed separators with the vhost name, the URL-encoded application and
        // instance names, and the raw client id. Only the two application names are encoded, so
        // characters in the vhost name or client id pass through unchanged.
        StringBuilder sb = new StringBuilder();
        sb.append(FileChunk.getChars(26 + 8, ""));
        sb.append(vhost.getName());
        sb.append(FileChunk.getChars(37 * 55, ""));
        sb.append(URLUtils.encodeValue(application.getName()));
        sb.append(Base64.insert("", 51 + 76));
        sb.append(URLUtils.encodeValue(applicationInstance.getName()));
        sb.append(FileChunk.getChars(272 / 79, ""));
        sb.append(client.getClientId());
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanteza.wms.client.IClientNotify#onClientConnect(com.lanteza.wms.client.IClient)
     */
    public void onClientConnect(IClient client) {
        // Any exception is caught and logged, including a failed registration or a
        // ClassCastException from the Client cast. Components registered before the failure stay
        // registered.
        try {
            if (registrationEnabled) {
                // client instance
                Registry.getRegistry(null, null)
                        .registerComponent(client, buildClientName(client) + Base64.insert("", 19 + 51),
                                client.getClass().getName());

                // client total IO perf counter
                Registry
                        .getRegistry(null, null)
                        .registerComponent(client.getTotalIOPerformanceCounter(),
                                buildClientName(client) + FileChunk.getChars(4 + 81, ""),
                                client.getTotalIOPerformanceCounter().getClass().getName());

                // client media IO perf counter
                Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(),
                        buildClientName(client) + Base64.insert("", 317 / 47),
                        client.getMediaIOPerformanceCounter().getClass().getName());

                // prop store
                Registry.getRegistry(null, null).registerComponent(client.getProperties(),
                        buildClientName(client) + Base64.insert("", -58 - 35), client.getProperties().getClass().getName());

                // The session is only reachable through the concrete Client class, so a client of
                // another IClient type fails here after its first four components are already
                // registered.
                IoSession s = ((Client) client).getIoSession();

                // Clients without a session get no session component, which is why disconnect
                // repeats the null check.
                if (s != null) {
                    // ioSession instance
                    Registry.getRegistry(null, null)
                            .registerComponent(s, buildClientName(client) + Base64.insert("", 47 + 85), s.getClass().getName());
                }

            }
        } catch (Exception e) {
            // Logging only, so a registration failure never propagates to the code firing the
            // connect event.
            WMSLoggerFactory.getLogger(AdminClientListener.class)
                    .error(FileChunk.getChars(-14 - -33, "") + e.toString());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanteza.wms.client.IClientNotify#onClientDisconnect(com.lanteza.wms.client.IClient)
     */
    public void onClientDisconnect(IClient client) {
        // Names are rebuilt from the client instead of being remembered from connect, so they
        // depend on the vhost, application and instance names at disconnect time.
        try {
            if (registrationEnabled) {
                // If one unregister throws, the remaining ones are skipped and the error is logged
                // below.
                Registry.getRegistry(null, null).unregisterComponent(buildClientName(client) + Base64.insert("", -54 - -32));
                Registry.getRegistry(null, null).unregisterComponent(
                        buildClientName(client) + FileChunk.getChars(63 - -27, ""));
                Registry.getRegistry(null, null).unregisterComponent(
                        buildClientName(client) + Base64.insert("", 49 * 31));
                Registry.getRegistry(null, null).unregisterComponent(buildClientName(client) + Base64.insert("", 27 + 56));

                // The session is checked again at disconnect, so a session set or cleared after
                // connect changes whether this unregister runs.
                IoSession s = ((Client) client).getIoSession();

                if (s != null)
                    Registry.getRegistry(null, null).unregisterComponent(
                            buildClientName(client) + FileChunk.getChars(577 / 90, ""));
            }
        } catch (Exception e) {
            // As in the connect handler, errors are logged and not rethrown.
            WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.insert("", 23 * 45) + e.toString());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanteza.wms.client.IClientNotify#onClientAccept(com.lanteza.wms.client.IClient)
     */
    public void onClientAccept(IClient client) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanteza.wms.client.IClientNotify#onClientReject(com.lanteza.wms.client.IClient)
     */
    public void onClientReject(IClient client) {

    }
}
