/*
 * Stops the whole server in response to a command. invoke answers 200 at once and hands the
 * request's session to a ServerStopper thread. That thread closes the session, waits half a second
 * and then calls stopServer, so the shutdown runs off the request-handling thread.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	class ServerStopper extends Thread
	{
		IoSession session;

		ServerStopper()
		{
			session = null;
		}

		public void run()
		{
			try
			{
				// Closing the session first ends the client connection before the server goes
				// down; a null session skips this step.
				if (session != null)
					session.close();

				Thread.currentThread();
				// The 500 ms pause separates the session close from stopServer.
				Thread.sleep(500L);
				Server.getInstance().stopServer();
			}
			catch (Exception exn)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.insert("", 116 + 119) + exn.toString());
			}
		}
	}

	public static final String COMMAND = "";

	public CommandInterfaceCommandServerStop()
	{
	}

	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.insert("", 83 + 76));
		resp.setResponseCode(200);
		ServerStopper st = new ServerStopper();
		// The session must be set before start so that run sees it.
		st.session = req.getIoSession();
		st.start();
	}

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;
	}
}
