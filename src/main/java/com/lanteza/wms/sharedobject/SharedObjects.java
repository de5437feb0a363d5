/*
 * Keeps the shared objects of one application scope in a name-keyed map guarded by a read-write
 * lock. It tells registered ISharedObjectNotify listeners when objects are created, destroyed,
 * connected to or disconnected from. Lookups take the read lock and changes take the write lock.
 * Bulk operations such as removeClient, flush and disconnect first copy the values under the read
 * lock, then call each object with no lock held. For persistent collections, load walks the
 * storage directory and registers one object per matching file.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Map of name to ISharedObject; every access in this class goes through lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	/**
	 * Guarded by its own monitor, separate from lock.
	 */
	private List listeners = new ArrayList();
	private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects()
	{
	}
	
	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public int size()
	{
		int ret = 0;

		lock.readLock().lock();
		try
		{
			ret = objects.size();
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.insert("", 33 * 17) + e.toString());
		} finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}
	
	public ISharedObject get(String name)
	{
		ISharedObject ret = null;
		
		lock.readLock().lock();
		try
		{
			ret = (ISharedObject) objects.get(name);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(41 * 49, "")+e.toString());
		} finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * The lookup and insert happen under one write lock, so two racing callers get the same
	 * object; unlike put, no create notification is sent.
	 */
	public ISharedObject getOrCreate(String name)
	{
		ISharedObject ret = null;

		lock.writeLock().lock();
		try
		{
			ret = (ISharedObject) objects.get(name);
			if (ret == null)
			{
				ret = new SharedObject(name, persistent, storageDir);
				objects.put(name, ret);
				((SharedObject) ret).setParent(this);
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(55 - -62, "")+e.toString());
		} finally
		{
			lock.writeLock().unlock();
		}

		return ret;
	}

	public List<String> getObjectNames()
	{
		List<String> ret = new ArrayList<String>();
		
		lock.readLock().lock();
		try
		{
			ret.addAll(objects.keySet());
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(53 * 19, "")+e.toString());
		} finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}
		
	/**
	 * The parent link and create notification happen after the write lock is released, so
	 * listeners run without the map lock; the cast requires so to be a SharedObject.
	 */
	public void put(String name, ISharedObject so)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(name, so);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.insert("", 113 - 77)+e.toString());
		} finally
		{
			lock.writeLock().unlock();
		}
		((SharedObject) so).setParent(this);
		notifySharedObjectCreate(so);
	}
	
	/**
	 * Removes without notifying listeners; remove is the notifying variant and notifies only when
	 * a value was actually present.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject ret = null;
		
		lock.writeLock().lock();
		try
		{
			ret = (ISharedObject) objects.get(name);
			objects.remove(name);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(61 + 32, "")+e.toString());
		} finally
		{
			lock.writeLock().unlock();
		}

		return ret;
	}
	
	
	public void remove(String name)
	{
		ISharedObject so = removeInternal(name);
		if (so != null)
			notifySharedObjectDestroy(so);
	}
	
	public boolean exists(String name)
	{
		boolean ret = false;
		
		lock.readLock().lock();
		try
		{
			ret = objects.containsKey(name);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.insert("", 29 * 51)+e.toString());
		} finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	public boolean exists(ISharedObject so)
	{
		boolean ret = false;
		
		lock.readLock().lock();
		try
		{
			ret = objects.containsValue(so);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(61 * 39, "")+e.toString());
		} finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	public boolean isPersistent()
	{
		return this.persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	/**
	 * The copy is taken under the read lock so callers can iterate and call into each object
	 * without holding the lock; objects added or removed meanwhile are not reflected in the copy.
	 */
	private final List<ISharedObject> snapshotObjects()
	{
		List<ISharedObject> ret = new ArrayList<ISharedObject>();
		
		lock.readLock().lock();
		try
		{
			ret.addAll(objects.values());
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(722 / 185, "")+e.toString());
		} finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}
	
	public void removeClient(IClient client)
	{
		List<ISharedObject> snapshotSharedObjects = snapshotObjects();

		for (ISharedObject so : snapshotSharedObjects)
			so.removeClient(client);
	}

	public void flush()
	{
		List<ISharedObject> snapshotSharedObjects = snapshotObjects();
		
		for (ISharedObject so : snapshotSharedObjects)
			so.flush();
	}

	public void getClientUpdates(IClient client)
	{
		List<ISharedObject> snapshotSharedObjects = snapshotObjects();
		
		for (ISharedObject iso : snapshotSharedObjects)
		{
			// Unlike the other bulk methods this needs the concrete SharedObject type, so a
			// different ISharedObject in the map raises ClassCastException.
			SharedObject so = (SharedObject)iso;
			so.getClientUpdates(client);			
		}
			
	}
	
	public void disconnect(IClient client)
	{
		List<ISharedObject> snapshotSharedObjects = snapshotObjects();

		for (ISharedObject so : snapshotSharedObjects)
			so.disconnect(client);
	}
	
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifySharedObjectCreate(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> listeners2 = null;
		
		synchronized(listeners)
		{
			// Listeners are copied under the monitor and called outside it, so a listener may add
			// or remove listeners during its callback without a ConcurrentModificationException on
			// the original list.
			listeners2 = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify l : listeners2)
			l.onSharedObjectCreate(so);
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> listeners2 = null;
		
		synchronized(listeners)
		{
			listeners2 = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify l : listeners2)
			l.onSharedObjectDestroy(so);
	}
	
	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listeners2 = null;
		
		synchronized(listeners)
		{
			listeners2 = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify l : listeners2)
			l.onSharedObjectConnect(so, client);
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listeners2 = null;
		
		synchronized(listeners)
		{
			listeners2 = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify l : listeners2)
			l.onSharedObjectDisconnect(so, client);
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String dir)
	{
		storageDir = dir;
	}
	
	/**
	 * Callback for FileUtils.traverseDirectory that turns file paths under the storage directory
	 * into shared-object names.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String basePath = "";
		int basePathLength = 0;
		
		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			// The stored base path length is used to strip the directory prefix from every visited
			// path, so storageDir must be set before a processor is built.
			this.basePath = new File(this.owner.getStorageDir()).getPath();
			basePathLength = this.basePath.length();
		}
		
		public void onFile(File file)
		{
			if (file.isFile())
			{
				String filePath = file.getPath();
				if (filePath.endsWith(FileChunk.getChars(63 * 35, "")))
				{
					try
					{
						// Drops the base path and one separator character, then the last four
						// characters; e.g. with base /data/so (length 8) and a file
						// /data/so/room/chat followed by a four-character ending, substring(9) and
						// the final cut leave room/chat.
						filePath = filePath.substring(basePathLength + 1);
						filePath = filePath.replace("", "");
						filePath = filePath.substring(0, filePath.length()-4);
						
						// Names already in the map are skipped, so loading twice does not replace
						// live objects.
						if (!owner.exists(filePath))
						{
							try
							{
								SharedObject soNew = new SharedObject(filePath, owner.persistent, owner.getStorageDir());
								// put also fires the create notification, so listeners hear of
								// each object found on disk.
								owner.put(filePath, soNew);
								soNew.setParent(owner);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 120 + 79)+e.toString());
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 13 * 49)+e.toString());
					}
				}
			}
		}		
	}
	
	/**
	 * Does nothing for non-persistent collections; for persistent ones storageDir must be
	 * non-null, since new File(null) throws NullPointerException.
	 */
	public void load()
	{
		if (!persistent)
			return;
			
		FileProcessor fp = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), fp);
	}
}
