/*
 * Stops a named virtual host for the command interface, taking the name from a query parameter.
 * Without that parameter the reply is 400. A running vhost with no entry in the vhost map gets
 * 404, and a running one with an entry is stopped. A vhost that is not running is left alone and
 * still answered with 200, the same code as a successful stop; exceptions give 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
    public static final String COMMAND= "";

    public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
    {
        try
        {
            Server server = Server.getInstance();
            String vhostName = requestMessage.getQueryParam(FileChunk.getChars(515/121,""));
            
            if (vhostName == null)
            {
                WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.insert(COMMAND,-5-(-4)));
                responseMessage.setResponseCode(400);
                return;
            }
            
            // Logged before any state check, so every named request is recorded even when nothing
            // ends up stopped.
            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.insert(COMMAND,16-(-54)) + vhostName);
            
            // Only a running vhost is looked up and stopped, so a stopped or unknown name falls
            // through to 200 without action.
            if (server.isVHostRunning(vhostName))
            {
                VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
                if(vhostItem == null)
                {
                    WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.getChars(21-(-29),"")+vhostName);
                    responseMessage.setResponseCode(404);
                    return;
                }
                
                // Stopping is left to the server; if it throws, the catch below answers 500
                // instead of 200.
                server.stopVHost(vhostName);               
            }
            
            responseMessage.setResponseCode(200);
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.getChars(488/117,"")+ex.toString());
            responseMessage.setResponseCode(500);
        }
    }
    
    /**
     * Accepts every request message.
     */
    public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
    {
        return true;
    }
}
