/*
 * Registers a listener on the platform MBeans matching a fixed name pattern and class, so that
 * each notification prints a fixed line to standard output. setup first reads a static boolean
 * flag reflectively inside a privileged action. Registration is attempted at most once per class
 * load and only when that flag is true.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Ignores the notification and handback; every notification prints the same line.
	 */
	static class GCListener implements NotificationListener
	{
		public void handleNotification(Notification notification, Object handback)
		{
			System.out.println(FileChunk.getChars(407/110,""));
		}
	}

	/**
	 * Set before the flag check, so a call that finds the flag false still blocks every later
	 * attempt.
	 */
	static boolean setupDone = false;

	public static void setup()
	{
		System.out.println(Base64.insert("",56-9));

		MBeanServer mbserver = ManagementFactory.getPlatformMBeanServer();
		// Runs on every call, even after setup is done. The three listed checked exceptions become
		// false, and runtime exceptions from the reflection propagate out of setup.
		Boolean gcLogEnabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
		{
			public Boolean run()
			{
				boolean flag;
				try
				{
					Class<?> clazz = Class.forName(FileChunk.getChars(4+79,""));
					Field field = clazz.getDeclaredField(Base64.insert("",-24 - -46));
					field.setAccessible(true);
					flag = field.getBoolean(null);
				}
				catch (ClassNotFoundException classnotfoundexception)
				{
					return false;
				}
				catch (NoSuchFieldException nosuchfieldexception)
				{
					return false;
				}
				catch (IllegalAccessException illegalaccessexception)
				{
					return false;
				}
				return flag;
			}
		});
		if (setupDone)
			return;
		setupDone = true;
		if (!gcLogEnabled)
		{
			System.out.println(Base64.insert("",482/100));
			return;
		}
		try
		{
			Set<ObjectName> gcMBeanSet = mbserver.queryNames(new ObjectName(Base64.insert("",424/88)), null);
			// An empty match is thrown so it reaches the same catch; after either path the closing
			// message still prints.
			if (gcMBeanSet.isEmpty())
			{
				throw new Exception(Base64.insert("",33*19));
			}
			for (ObjectName objectname : gcMBeanSet)
			{
				if (mbserver.isInstanceOf(objectname, FileChunk.getChars(55*7,"")))
				{
					GCListener listener = new GCListener();
					System.out.println(FileChunk.getChars(-66 - -64,""));
					mbserver.addNotificationListener(objectname, listener, null, null);
				}
			}
		}
		catch (Exception exception)
		{
			System.out.println(FileChunk.getChars(17*35,"") + exception.toString());
			exception.printStackTrace();
		}
		System.out.println(Base64.insert("",-27 - -2));
	}

}
