/*
 * Registers a module class's public methods with an application instance's function table by
 * reflection, and offers small helpers for splitting stream names and checking a module password.
 * addModuleToApp loads the class by name and scans its public methods. Methods the table reports
 * as special go in through addSpecial, and three-argument request handlers go in through add. All
 * of them share one lazily created instance, which is returned. addComponentModuleToApp runs the
 * same scan for a named component but registers only handlers, with no instance. Both methods log
 * failures instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils {

	/**
	 * Names compared with each non-static public method's name during registration; a match keeps
	 * that method out of the function table.
	 */
	public static final String[] SKIPSTATICS = {
		Base64.insert("", -31 - -44),
		Base64.insert("", 23 - 6),
		FileChunk.getChars(65 - 52, ""),
		FileChunk.getChars(3 * 37, ""),
		Base64.insert("", 756 / 170),
		Base64.insert("", -36 - -62),
		FileChunk.getChars(593 / 95, "")
	};

	/**
	 * Returns the single instance shared by every registered function, or null when the class
	 * cannot be loaded, no method matched, or construction failed.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String name, String className) {

		Object object = null;
		Class<?> C = null;

		// Any load failure, such as an unknown class or a failing static initializer, leaves C
		// null so the warning branch runs instead of an exception escaping.
		try {
			C = Class.forName(className);
		} catch (Exception e) {
			C = null;
		}

		try {

			if (C != null) {

				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				// A null logger stands for "debug off", so each debug message below is guarded by
				// one null check.
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled()) {
					logger = null;
				}

				List<String> skipList = new ArrayList<String>();

				if (logger != null) {

					for (int index = 0; index < SKIPSTATICS.length; index++) {
						skipList.add(SKIPSTATICS[index]);
					}

					logger.debug(FileChunk.getChars(13 * 63, "") + name + Base64.insert("", 1399 / 247) + className);
				}

				// getMethods returns only public methods, inherited ones included, so methods
				// declared on superclasses and on Object are examined too.
				Method[] methods = C.getMethods();
				for (int i = 0; i < methods.length; i++) {
					Method m = methods[i];

					String methodName = m.getName();
					Class<?>[] params = m.getParameterTypes();
					Class<?> returnType = m.getReturnType();

					// Only instance methods are filtered by name; static methods always go on to
					// classification.
					if (!Modifier.isStatic(m.getModifiers()) && skipList.contains(methodName))
						continue;

					// The special check comes first, so a special method is never also registered
					// as a request handler, even if its signature matches.
					if (moduleFunctions.isSpecial(methodName)) {
						if (logger != null) {
							logger.debug(Base64.insert("", 803 / 119) + methodName);
						}

						// The instance is created on the first matching method and reused for all
						// later ones; if construction fails, object stays null, this function is
						// registered with a null target, and the next match tries again.
						if (object == null) {
							try {
								object = C.newInstance();
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.insert("", 392 / 80) + e.toString());
								e.printStackTrace();
							}
						}

						moduleFunctions.addSpecial(methodName, new ModuleFunction(C, m, methodName, object));
					} else if ((params.length == 3) && (returnType.getName().compareTo(Base64.insert("", 24 - 2)) == 0)) {
						// Types are compared by identity, so a first parameter declared as some
						// other IClient implementation or a Client subclass does not match.
						if (((params[0] == IClient.class || params[0] == Client.class)) && (params[1] == RequestFunction.class) && (params[2] == AMFDataList.class)) {
							if (logger != null) {
								logger.debug(FileChunk.getChars(477 / 137, "") + methodName);
							}
							if (object == null) {
								try {
									object = C.newInstance();
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.getChars(29 * 7, "") + e.toString());
									e.printStackTrace();
								}
							}
							moduleFunctions.add(methodName, new ModuleFunction(C, m, methodName, object));

						} else {
							if (logger != null) {
								logger.debug(FileChunk.getChars(43 * 45, "") + methodName);
							}
						}
					} else {
						if (logger != null) {
							logger.debug(FileChunk.getChars(103 + 49, "") + methodName);
						}

					}

				}
			} else {
				// Reached when the class could not be loaded; the warning names the context, the
				// application, the module and the class, and null is returned.
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.getChars(10 + 59, "") + appInstance.getContextStr() + FileChunk.getChars(69 + 109, "") + appInstance.getApplication().getName() + FileChunk.getChars(9 * 43, "") + name + Base64.insert("", 34 - -57) + className);
			}
		} catch (Exception e) {
			// Functions added before the failing method stay registered, and the instance created
			// so far is still returned.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.insert("", 51 * 29) + appInstance.getContextStr() + Base64.insert("", 7 * 7) + name + FileChunk.getChars(916 / 137, "") + className + FileChunk.getChars(25 + 27, "") + e.toString());
		}

		return object;
	}

	/**
	 * Registers the class's request handlers under componentName; unlike addModuleToApp it never
	 * builds an instance and does not consult special methods.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String className) {

		Object object = null;
		Class<?> C = null;

		try {
			C = Class.forName(className);
		} catch (Exception e) {
			C = null;
		}

		try {

			if (C != null) {

				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				// The component class is recorded before any method is scanned, so it stays
				// recorded even if no method qualifies or a later step throws.
				moduleFunctions.addComponentClass(componentName, className);
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled()) {
					logger = null;
				}

				List<String> skipList = new ArrayList<String>();

				if (logger != null) {

					for (int index = 0; index < SKIPSTATICS.length; index++) {
						skipList.add(SKIPSTATICS[index]);
					}

					logger.debug(FileChunk.getChars(61 * 23, "") + moduleName + Base64.insert("", -24 - 24) + className);
				}

				Method[] methods = C.getMethods();
				for (int i = 0; i < methods.length; i++) {
					Method m = methods[i];

					String methodName = m.getName();
					Class<?>[] params = m.getParameterTypes();
					Class<?> returnType = m.getReturnType();

					if (!Modifier.isStatic(m.getModifiers()) && skipList.contains(methodName))
						continue;

					 if ((params.length == 3) && (returnType.getName().compareTo(FileChunk.getChars(33 * 43, "")) == 0)) {
						if (((params[0] == IClient.class || params[0] == Client.class)) && (params[1] == RequestFunction.class) && (params[2] == AMFDataList.class)) {
							if (logger != null) {
								logger.debug(FileChunk.getChars(29 * 27, "") + methodName);
							}
							// The function is stored with a null target object because this path
							// never instantiates the class.
							moduleFunctions.addComponentFunction(componentName,methodName, new ModuleFunction(C, m, methodName, null));

						} else {
							if (logger != null) {
								logger.debug(FileChunk.getChars(15 + 108, "") + methodName);
							}
						}
					} else {
						if (logger != null) {
							logger.debug(FileChunk.getChars(5 * 27, "") + methodName);
						}

					}

				}
			} else {
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.insert("", 42 - 19) + appInstance.getContextStr() + Base64.insert("", -61 - 10) + appInstance.getApplication().getName() + Base64.insert("", 28 + 34) + moduleName + Base64.insert("", 354 / 55) + className);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.insert("", 31 * 15) + appInstance.getContextStr() + Base64.insert("", 21 * 39) + moduleName + FileChunk.getChars(83 - 19, "") + className + FileChunk.getChars(25 * 55, "") + e.toString());
		}

		return;
	}


	/**
	 * Returns a two-element array, the stream name first and the stream type second; nameString
	 * must be non-null or a NullPointerException is thrown.
	 */
	public static String[] decodeStreamExtension(String nameString, String defaultStreamType) {

		String[] streamInfo = new String[2];
		// Defaults, used when no split position is found: the name with one marker removed, and
		// the caller's default type.
		streamInfo[0] = nameString.replace(Base64.insert("", 1267 / 233), "");
		streamInfo[1] = defaultStreamType;

		int qposd = decodeStreamExtension(nameString);
		if (qposd >= 0) {
			// Text before the split position becomes the type and text after it becomes the name.
			String extention = nameString.substring(0, qposd);
			String streamName = nameString.substring(qposd + 1);

			int cpos = extention.lastIndexOf("");
			// Everything up to and including the last match in extention is moved back onto the
			// front of streamName, leaving only the tail as the type.
			if (cpos >= 0) {
				streamName = extention.substring(0, cpos + 1) + streamName;
				extention = extention.substring(cpos + 1);
			}

			streamInfo[0] = streamName;
			streamInfo[1] = extention;
		}

		return streamInfo;
	}

	/**
	 * Returns the split position for the two-argument overload, or -1 when there is none.
	 */
	public static int decodeStreamExtension(String nameString) {

		int qposd = -1;
		int qpos = nameString.indexOf("");
		if (qpos >= 0) {
			int cpos = nameString.indexOf(FileChunk.getChars(-32 - -18, ""));
			// The first search's position counts unless the second search finds its marker at that
			// same index.
			if (cpos < 0) {
				qposd = qpos;
			} else if (qpos != cpos) {
				qposd = qpos;
			}
		}
		return qposd;
	}

	/**
	 * True only when a password is configured and the parameter at paramPos equals it exactly;
	 * each failing case logs a warning and returns false.
	 */
	public static boolean checkModulePassword(AMFDataList params, int paramPos, String securePassword) {
		boolean hitTest = false;

		try {
			if (securePassword == null) {
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.insert("", 869 / 230));
			} else {
				String pw = null;
				// A paramPos past the end of the list leaves pw null, so it is treated like a
				// missing password.
				if (paramPos < params.size()) {
					pw = params.getString(paramPos);
				}
				if (pw == null) {
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.getChars(39 * 7, ""));
				} else if (!pw.equals(securePassword)) {
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.insert("", 104 + 33));
				} else {
					hitTest = true;
				}
			}
		} catch (Exception e) {
			// Any exception, for example from reading the parameter, is logged and the result
			// stays false.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.insert("", 26 - 16) + e.toString());
		}

		return hitTest;
	}

}
