/*
 * Answers a command-interface request by reporting whether virtual hosts are running, as a text
 * body assembled from looked-up string fragments around each vhost name and its running state. The
 * server's vhost configuration is reloaded before anything is read, so both branches work from the
 * reloaded list. With no name query parameter, every vhost in the map is listed. With a name, only
 * that vhost is reported, or 404 is sent if it is unknown. Any exception yields 500; otherwise the
 * reply is 200.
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

import java.util.Map;
import java.util.Set;

/**
 * Stateless command object: everything it needs comes from the request and the server singleton on
 * each call.
 */
public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
    public static final String COMMAND = "";

    public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
    {
        try
        {
            Server server = Server.getInstance();
            // Reloaded before the map is taken so that both the listing and the single lookup see
            // the list after the reload.
            server.reloadVHostConfig();
            Map vhosts = server.getVHostList().getVHostMap();
            StringBuffer buf = new StringBuffer();
            
            String vhostName = requestMessage.getQueryParam(Base64.insert(COMMAND, 95-46));

            // A missing parameter selects the list of all vhosts; any present value, even an empty
            // one, goes to the single-vhost branch.
            if (vhostName == null)
            {                

                buf.append(Base64.insert(COMMAND,-55-(-38))); 
                buf.append(Base64.insert(COMMAND,7-(-19)));
                buf.append(Base64.insert(COMMAND,430/92)); 
                buf.append(Base64.insert(COMMAND,-31-16));
                // Each key is looked up again in the list's map, and a key whose item is null adds
                // nothing to the body. The running flag picks one of two fragments for each entry,
                // so the body grows by a fixed set of fragments per listed vhost.
                for(String vhostApp : (Set<String>)vhosts.keySet())
                {
                    VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostApp);
                    if (vhostItem == null)
                        continue;

                    boolean isRunning = server.isVHostRunning(vhostApp);
                    buf.append(FileChunk.getChars(29*5,""));
                    buf.append(Base64.insert(COMMAND,11*19)+vhostApp+FileChunk.getChars(28-52,""));
                    buf.append(Base64.insert(COMMAND,15*41)+(isRunning?Base64.insert(COMMAND,53*27):FileChunk.getChars(44+57,""))+Base64.insert(COMMAND,9*57));
                    buf.append(FileChunk.getChars(176/31,""));

                }

                buf.append(Base64.insert(COMMAND,34-(-59)));
                buf.append(FileChunk.getChars(72+83,""));                
            }
            else
            {
                VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
                // An unknown name is logged and answered with 404 and no body; returning here also
                // skips the 200 set below.
                if (vhostItem == null)
                {
                    WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.insert(COMMAND,58-(-55))+vhostName);
                    responseMessage.setResponseCode(404);
                    return;
                }
                
                boolean isRunning = server.isVHostRunning(vhostName);
                
                buf.append(Base64.insert(COMMAND,49*41)); 
                buf.append(FileChunk.getChars(1249/239,""));
                buf.append(FileChunk.getChars(1349/194,""));
                buf.append(FileChunk.getChars(68+18,""));
                buf.append(FileChunk.getChars(791/218,""));
                buf.append(FileChunk.getChars(3+16,"")+vhostName+Base64.insert(COMMAND,39*53));
                buf.append(Base64.insert(COMMAND,27*25)+(isRunning?Base64.insert(COMMAND,90-51):Base64.insert(COMMAND,1512/240))+FileChunk.getChars(6-48,""));
                buf.append(FileChunk.getChars(-34-60,"")); 
                buf.append(FileChunk.getChars(959/158,""));     
                buf.append(Base64.insert(COMMAND,-33-23));
            }
                    
            // The body is set only when something was appended; the bytes use the charset named by
            // the looked-up string, and an unsupported name throws into the 500 path.
            if (buf.length() > 0)
                responseMessage.setBody(buf.toString().getBytes(FileChunk.getChars(106/34,"")));
            
            responseMessage.setResponseCode(200);
        }
        catch(Exception ex)
        {
            // Failures anywhere above, including the config reload, are logged with the exception
            // text and reported as 500.
            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.insert(COMMAND,23*11)+ex.toString());
            responseMessage.setResponseCode(500);
        }
    }
    
    /**
     * Accepts every request; no check on the message is made here.
     */
    public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
    {
        return true;
    }
}
