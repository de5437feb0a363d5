package com.lanteza.wms.vhost;

import java.util.ArrayList;

/**
 * The HostPorts a vhost listens on, in the order of its config.
 */
public class HostPortList extends ArrayList<HostPort>
{
}
