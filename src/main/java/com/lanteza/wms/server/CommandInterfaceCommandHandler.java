/*
 * Keeps a registry from action name to an ordered list of commands and selects, for a request, the
 * first command in that list whose canHandle accepts it. Registration may name a class, which is
 * instantiated by reflection, or pass an instance, with an optional insert position. All reads and
 * writes go through one lock, and the getters return copies so callers never hold the live lists.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String,List<ICommandInterfaceCommand>> commands = new HashMap<String,List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public void addCommand(String action, String className)
	{
		// An index of -1 always appends.
		addCommand(action, className, -1);
	}
	
	public void addCommand(String action, ICommandInterfaceCommand command)
	{
		addCommand(action, command, -1);
	}
	
	/**
	 * The class needs a public no-argument constructor; if loading, instantiation or the cast
	 * fails, the error is logged and nothing is registered.
	 */
	public void addCommand(String action, String className, int index)
	{
		ICommandInterfaceCommand command = null;
		
		try
		{
			Class<?> klass = null;
			klass = Class.forName(className);
			if (klass == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.getChars(680 / 203, "") + className);
				return;
			}
			
			command = (ICommandInterfaceCommand)klass.newInstance();
			if (command == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.insert("", 677 / 166) + className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.insert("", 110 - 84) + e.toString());
		}
		
		if (command != null)
			addCommand(action, command, index);
	}

	public void addCommand(String action, ICommandInterfaceCommand command, int index)
	{
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> list = commands.get(action);
			if (list == null)
			{
				list = new ArrayList<ICommandInterfaceCommand>();
				commands.put(action, list);
			}
			
			// Example: with list [A, B], index 1 inserts C to give [A, C, B]; index 2 or 5 falls
			// outside the range and appends to give [A, B, C].
			if (index >= 0 && index < list.size())
				list.add(index, command);
			else
				list.add(command);
		}
	}

	public Set<String> getCommandNames()
	{
		Set<String> ret = new HashSet<String>();
		synchronized (lock)
		{
			ret.addAll(commands.keySet());
		}
		return ret;
	}

	public List<ICommandInterfaceCommand> getCommands(String type)
	{
		List<ICommandInterfaceCommand> ret = new ArrayList<ICommandInterfaceCommand>();
		
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> list = commands.get(type);
			
			if (list != null)
				ret.addAll(list);
		}
		
		return ret;
	}

	/**
	 * Order of registration decides priority, since the first accepting command wins; canHandle
	 * runs while the lock is held.
	 */
	public ICommandInterfaceCommand getCommand(String type, CommandInterfaceRequestMessage request)
	{
		ICommandInterfaceCommand ret = null;
		
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> list = commands.get(type);
			
			if (list != null)
			{
				Iterator<ICommandInterfaceCommand> iter = list.iterator();
				while (iter.hasNext())
				{
					ICommandInterfaceCommand cmd = iter.next();
					boolean canHandle = false;
					try
					{
						// An exception from canHandle counts as a refusal and the next command is
						// tried.
						canHandle = cmd.canHandle(request);
					}
					catch (Exception e)
					{}
					
					if (canHandle)
					{
						ret = cmd;
						break;
					}
				}
			}
		}
		
		return ret;
	}
}
