/*
 * Registers each loaded module, and its instance object when one exists, as components in the
 * default Commons Modeler registry, and unregisters them when the module unloads. Names are the
 * prefix from buildModuleName plus a component-specific suffix, and the prefix is rebuilt from the
 * module on each event. Both handlers do nothing unless the constructor found the registration key
 * in the server's admin interface object list, and any exception is logged instead of thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify {
    public static final String MODULE_OBJECTNAME = "";
    public static final String MODULE_FILTERNAME = "";

    private AdminAgent adminAgent = null;

    private IVHost vhost = null;

    private IApplication application = null;

    private IApplicationInstance applicationInstance = null;

    private boolean registrationEnabled = true;

    public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application,
            IApplicationInstance applicationInstance) {
        super();

        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
        // Computed once at construction; later changes to the object list are not seen.
        this.registrationEnabled = Server.getInstance().getAdminInterfaceObjectList()
                .contains(Base64.insert("", 51 - -3).toLowerCase());
    }

    /**
     * Build the module name.
     */
    final private String buildModuleName(ModuleItem module) {
        // The module name is appended unencoded after the URL-encoded application and instance
        // names.
        StringBuilder sb = new StringBuilder();
        sb.append(FileChunk.getChars(1545 / 224, ""));
        sb.append(vhost.getName());
        sb.append(FileChunk.getChars(81 + 54, ""));
        sb.append(URLUtils.encodeValue(application.getName()));
        sb.append(FileChunk.getChars(57 * 39, ""));
        sb.append(URLUtils.encodeValue(applicationInstance.getName()));
        sb.append(Base64.insert("", 103 - 53));
        sb.append(module.getName());
        return sb.toString();
    }

    public void onModuleLoad(ModuleItem module) {
        try {
            if (registrationEnabled) {
                // register the module
                Registry.getRegistry(null, null).registerComponent(module,
                        buildModuleName(module) + FileChunk.getChars(30 + 18, ""), module.getClass().getName());

                // Modules with no instance object get only the module component.
                Object inst = module.getInstance();
                if (inst != null) {
                    // register the module instance
                    Registry.getRegistry(null, null).registerComponent(inst,
                            buildModuleName(module) + FileChunk.getChars(28 + 19, ""), inst.getClass().getName());
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminModuleListener.class).error(
                    Base64.insert("", 13 * 37) + e.toString());
        }
    }

    public void onModuleUnload(ModuleItem module) {
        try {
            if (registrationEnabled) {
                // If this unregister throws, the instance unregister is skipped and the error is
                // logged.
                Registry.getRegistry(null, null).unregisterComponent(
                        buildModuleName(module) + Base64.insert("", 51 * 53));

                // The instance is checked again at unload, so whether this unregister runs depends
                // on the module's instance at that time.
                if (module.getInstance() != null) {
                    Registry.getRegistry(null, null).unregisterComponent(
                            buildModuleName(module) + Base64.insert("", 61 * 21));
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminModuleListener.class).error(
                    FileChunk.getChars(15 + 68, "") + e.toString());
        }
    }
}
