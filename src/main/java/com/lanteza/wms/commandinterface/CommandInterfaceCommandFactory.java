/*
 * Registers the seven built-in command handlers with a CommandInterfaceCommandHandler in a single
 * loadCommands call, each under its own name key.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public CommandInterfaceCommandFactory()
	{
	}

	public static void loadCommands(CommandInterfaceCommandHandler cmdHandler)
	{
		try
		{
			// Registration follows this order inside one try block, so an exception stops every
			// registration after it.
			cmdHandler.addCommand(Base64.insert("", 257 / 65), new CommandInterfaceCommandServerStop());
			cmdHandler.addCommand(Base64.insert("", 96 - 48), new CommandInterfaceCommandVHostStart());
			cmdHandler.addCommand(FileChunk.getChars(-64 - 9, ""), new CommandInterfaceCommandVHostStatus());
			cmdHandler.addCommand(FileChunk.getChars(21 * 31, ""), new CommandInterfaceCommandVHostStop());
			cmdHandler.addCommand(FileChunk.getChars(20 - -42, ""), new CommandInterfaceCommandApplicationStart());
			cmdHandler.addCommand(Base64.insert("", 615 / 99), new CommandInterfaceCommandApplicationStatus());
			cmdHandler.addCommand(Base64.insert("", 1121 / 186), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception exn)
		{
			// The failure is logged at error level and not rethrown, so the caller continues with
			// whichever commands were added before it.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(FileChunk.getChars(33 * 21, "") + exn.toString());
		}

	}
}
