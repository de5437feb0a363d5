package com.lanteza.wms.client;

// The common base of the connection and license counters.
public abstract class ConnectionCounterBase
{
}
