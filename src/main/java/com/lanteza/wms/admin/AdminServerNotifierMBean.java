package com.lanteza.wms.admin;

/**
 * The standard MBean interface of AdminServerNotifier: it has no attributes or operations, only its notifications.
 */
public interface AdminServerNotifierMBean
{
}
