/*
 * Builds an authentication provider from a named entry in a virtual host's authentication list.
 * The entry's base class name is loaded by reflection, instantiated through its no-argument
 * constructor, cast to IAuthenticate and initialised. The two overloads follow the same path and
 * differ only in what they pass to init: an application instance or the virtual host itself. A
 * missing virtual host or entry gives null, so callers must check the result.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory {

	public static IAuthenticate createInstance(IApplicationInstance appInstance, String authenticationName) {
		IAuthenticate authenticate = null;

		try {
			IVHost vhost = appInstance.getVHost();
			if (vhost != null) {
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authenticationName);
				// An unknown name is logged as a warning and null is returned.
				if (authenticationItem == null) {
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(FileChunk.getChars(23 + 111, "")+authenticationName);
				}
				else {
					String baseClass = authenticationItem.getBaseClass();
					// A null or empty base class leaves the result null, with nothing logged.
					if (baseClass != null && baseClass.length() != 0) {

						authenticate = (IAuthenticate) Class.forName(baseClass).newInstance();

			            if (authenticate != null)
			            {
			            	authenticate.init(appInstance, authenticationItem);
			            }
					}
				}
			}
		} catch (Exception e) {
			// Class loading, instantiation and cast failures all end here, and in those cases the
			// result stays null.
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.insert("", 7 * 45)+e.toString());
			e.printStackTrace();
		}

		return authenticate;
	}

	public static IAuthenticate createInstance(IVHost vhost, String authenticationName) {
		IAuthenticate authenticate = null;

		try {
			if (vhost != null) {
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authenticationName);
				if (authenticationItem == null) {
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.insert("", 738 / 181)+authenticationName);
				}
				else {
					String baseClass = authenticationItem.getBaseClass();
					if (baseClass != null && baseClass.length() != 0) {

						authenticate = (IAuthenticate) Class.forName(baseClass).newInstance();
			            if (authenticate != null)
			            {
			            	authenticate.init(vhost, authenticationItem);
			            }
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.insert("", 30 + 72)+e.toString());
			e.printStackTrace();
		}

		return authenticate;
	}

}
