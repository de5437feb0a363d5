package com.lanteza.wms.module;

// A module told of its application instance's start and stop: ModuleFunctions calls its onAppStart and
// onAppStop by name, as it calls every module event.
public interface IModuleOnApp
{
}
