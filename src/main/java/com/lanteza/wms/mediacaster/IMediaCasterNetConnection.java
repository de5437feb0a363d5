package com.lanteza.wms.mediacaster;

// A media caster that pulls its stream over an RTMP NetConnection from another server
public interface IMediaCasterNetConnection
{
}
