/*
 * Holds a named shared object: a map of named slots whose values are versioned, sent to connected
 * clients as binary update messages, and optionally saved to and loaded from an XML file. Every
 * set or delete raises an object-wide version and stamps the slot with it. Deletions leave
 * tombstone slots, so getClientUpdates can tell each client what changed since the version it last
 * received. Slot data, version and file state are guarded by a private read-write lock, while the
 * client map and reference count are guarded by activeLock, which becomes the parent registry's
 * lock after setParent. When the reference count reaches zero, a persistent object is flushed and
 * removed from its parent, and outbound messages are queued on each client's response function
 * list as byte arrays.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each message built here starts with the same header: a zero byte only for clients whose object
 * encoding is above zero, the object name as writeUTF, an int version, an int flag word to which
 * persistence adds 2, and an int 0. Events follow, each a type byte, an int payload length and the
 * payload.
 */
public class SharedObject
    implements ISharedObject {

    /**
     * Maps slot name to slot. Deleted slots stay here with last operation 10 and null data until
     * purge removes them, so readers that want only live values filter on last operation 3.
     */
    private Map<String, ISharedObjectSlot> slots = new HashMap<String, ISharedObjectSlot>();
    /**
     * Object-wide change counter; each set or delete increments it and the slot keeps the new
     * value as its soVersion, which getClientUpdates compares with each client's last sent
     * version.
     */
    private int version = 0;
    private boolean persistent = false;
    private String name;
    private List<ISharedObjectSlotNotify> slotListeners = new ArrayList<ISharedObjectSlotNotify>();
    /**
     * Holds the version reached at the end of each clear; getClientUpdates reads only the last
     * entry, and a client older than it receives one clear event instead of one delete per slot.
     */
    private List<Integer> versionHistory = new ArrayList<Integer>();
    private String storageDir = null;
    /**
     * Guards slots, version, persistence flag, name and storage directory; the client map and
     * refCount use activeLock instead.
     */
    private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
    private ISharedObjects parent = null;
    /**
     * Keyed by client id, so a client is present at most once however often addClient is called.
     */
    private Map<Integer, SharedObjectClient> clients = new HashMap<Integer, SharedObjectClient>();
    /**
     * Counts client entries plus unmatched acquire calls; reaching zero in removeClient or release
     * tears the object down.
     */
    private int refCount = 0;
    /**
     * Points at lock until setParent switches it to the parent's lock; guards clients and
     * refCount.
     */
    private WMSReadWriteLock activeLock = null;

    public static final int READACCESS = 0;
    public static final int WRITEACCESS = 1;

    /**
     * activeLock is assigned only after init, so loading during construction uses the private lock
     * alone.
     */
    public SharedObject(String name) {
        init(name, false, null);
        activeLock = lock;
    }

    public SharedObject(String name, boolean persistent, String storageDir) {
        init(name, persistent, storageDir);
        activeLock = lock;
    }

    /**
     * Holds the write lock while a persistent object loads its file; any failure is logged and the
     * object starts with whatever slots were loaded.
     */
    private void init(String name, boolean persistent, String storageDir) {
        lock.writeLock().lock();
        try {
            this.name = name;
            this.persistent = persistent;
            this.storageDir = storageDir;

            if (this.persistent)
                load();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -60 - 46) + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Counts only live slots; tombstones are skipped, so the result can be smaller than the map's
     * size.
     */
    @Override
    public int size() {
        int size = 0;
        lock.readLock().lock();
        try {
            Iterator<String> it = slots.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next();
                ISharedObjectSlot slot = slots.get(name);

                if (slot.getLastOperation() == 3) {	// only count slots with values
                    size++;
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 17 + 69) + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        return size;
    }

    /**
     * Removes tombstones whose soVersion is below toVersion and returns how many went; live slots
     * are never removed. E.g. tombstones at soVersion 6 and 7 with toVersion 7: only the first is
     * removed and 1 is returned.
     */
    public int purge(int toVersion) {
        int count = 0;
        lock.writeLock().lock();
        try {
            String s;
            Iterator<String> it;
            // Names are collected first and removed in a second pass, because removing from the
            // map while iterating its key set would throw ConcurrentModificationException.
            List<String> list = new ArrayList<String>();
            it = slots.keySet().iterator();
            while (it.hasNext()) {
                s = it.next();
                ISharedObjectSlot slot = slots.get(s);
                if (slot.getSoVersion() < toVersion && slot.getLastOperation() == 10)
                    list.add(s);
            }
            if (list.size() > 0) {
                it = list.iterator();
                while (it.hasNext()) {
                    s = it.next();
                    slots.remove(s);
                    count++;
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 190 / 42) + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
        return count;
    }

    /**
     * Turns every live slot into a tombstone and records the final version in versionHistory. E.g.
     * version 5 with live slots a and b: a gets soVersion 6, b gets 7, then the version becomes 8
     * and 8 is recorded.
     */
    public void clear() {
        lock.writeLock().lock();
        try {
            Iterator<String> it = slots.keySet().iterator();
            while (it.hasNext()) {
                String s = it.next();
                ISharedObjectSlot slot = slots.get(s);
                if (slot.getLastOperation() == 3) {	// only delete slots with values
                    // Each deleted slot gets its own version, so each tombstone counts as a change
                    // later than anything before the clear.
                    version++;
                    slot.setLastOperation(10);
                    slot.setLastClientId(0);
                    slot.incSlotVersion();
                    slot.setSoVersion(version);
                    slot.setData((byte[]) null);
                    notifySlotDelete(slot);
                }
            }
            // The extra increment makes the recorded value higher than every tombstone just made,
            // so a client that getClientUpdates jumps to this value never receives those deletions
            // one by one.
            version++;
            versionHistory.add(new Integer(version));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 69 - 41) + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns a new list of live slots; the slot objects are the same ones held in the map, so
     * later changes to them show through the list.
     */
    public List<ISharedObjectSlot> getSlots() {
        List<ISharedObjectSlot> list = new ArrayList<ISharedObjectSlot>();
        lock.readLock().lock();
        try {
            Iterator<String> it = slots.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next();
                ISharedObjectSlot slot = slots.get(name);

                if (slot.getLastOperation() == 3) {	// only slots with values
                    list.add(slot);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(598 / 155, "") + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        return list;
    }

    public List<String> getSlotNames() {
        List<String> list = new ArrayList<String>();
        lock.readLock().lock();
        try {
            Iterator<String> it = slots.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next();
                ISharedObjectSlot slot = slots.get(name);

                if (slot.getLastOperation() == 3) {	// only names of slots with values
                    list.add(name);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 60 - 52) + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        return list;
    }

    /**
     * Unlike getSlots, this also returns tombstones: a deleted slot comes back non-null with null
     * data. Null means the name was never set or has been purged.
     */
    public ISharedObjectSlot getSlot(String name) {
        ISharedObjectSlot slot = null;
        lock.readLock().lock();
        try {
            slot = slots.get(name);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(685 / 98, "") + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        return slot;
    }

    /**
     * Replaces any slot under that name without changing the version or notifying listeners;
     * setSlotValue uses it to insert a newly created slot.
     */
    public void putSlot(String name, ISharedObjectSlot slot) {
        lock.writeLock().lock();
        try {
            slots.put(name, slot);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 382 / 78) + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns a snapshot, so callers can iterate without holding activeLock.
     */
    public List<SharedObjectClient> getClients() {
        List<SharedObjectClient> list = new ArrayList<SharedObjectClient>();
        // Read into a local once so that lock and unlock act on the same object even if setParent
        // swaps activeLock in between.
        WMSReadWriteLock activeLock = this.activeLock;
        activeLock.readLock().lock();
        try {
            list.addAll(clients.values());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(29 + 102, "") + e.toString());
        } finally {
            activeLock.readLock().unlock();
        }
        return list;
    }

    public boolean isClient(IClient client) {
        boolean result = false;
        WMSReadWriteLock activeLock = this.activeLock;
        activeLock.readLock().lock();
        try {
            result = clients.containsKey(new Integer(client.getClientId()));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(51 + 106, "") + e.toString());
        } finally {
            activeLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Adding an id that is already present does nothing: no count change, no registration and no
     * notice.
     */
    public void addClient(IClient client) {
        boolean added = false;
        WMSReadWriteLock activeLock = this.activeLock;
        activeLock.writeLock().lock();
        try {
            Integer id = new Integer(client.getClientId());
            if (!clients.containsKey(id)) {
                clients.put(id, new SharedObjectClient(client));
                refCount++;
                added = true;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(27 * 43, "") + e.toString());
        } finally {
            activeLock.writeLock().unlock();
        }
        // Registration and the parent notice run after the lock is released, so their callbacks do
        // not execute under activeLock, which may be the parent's lock.
        if (added)
            ((com.lanteza.wms.client.Client)client).registerSharedObject(this);
        if (added && parent != null)
            ((SharedObjects)parent).notifySharedObjectConnect(this, client);
    }

    /**
     * Mirrors addClient; an unknown id changes nothing. Dropping the last reference flushes a
     * persistent object and removes it from the parent while the lock is held, then the
     * unregister, disconnect and destroy notices follow after unlock, in that order.
     */
    public void removeClient(IClient client) {
        boolean removed = false;
        boolean destroyed = false;
        WMSReadWriteLock activeLock = this.activeLock;
        activeLock.writeLock().lock();
        try {
            Integer id = new Integer(client.getClientId());
            if (clients.containsKey(id)) {
                clients.remove(new Integer(client.getClientId()));
                refCount--;
                removed = true;

                // Flushing before removal lets the file capture the final slot state while no
                // client remains to change it.
                if (refCount == 0 && persistent)
                    flush();

                if (refCount == 0) {
                    destroyed = true;
                    if (parent != null)
                        ((SharedObjects)parent).removeInternal(getName());
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 7 * 27) + e.toString());
        } finally {
            activeLock.writeLock().unlock();
        }
        if (removed)
            ((com.lanteza.wms.client.Client)client).unregisterSharedObject(this);

        if (removed && parent != null)
            ((SharedObjects)parent).notifySharedObjectDisconnect(this, client);

        if (destroyed && parent != null)
            ((SharedObjects)parent).notifySharedObjectDestroy(this);
    }

    /**
     * Takes a reference without a client entry; each call must be matched by release, which runs
     * the same zero-count teardown as removeClient.
     */
    public void acquire() {
        WMSReadWriteLock activeLock = this.activeLock;
        activeLock.writeLock().lock();
        try {
            refCount++;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(769 / 172, "") + e.toString());
        } finally {
            activeLock.writeLock().unlock();
        }
    }

    /**
     * Same teardown as removeClient when the count reaches zero, but sends no disconnect notice
     * because no client is involved.
     */
    public void release() {
        boolean destroyed = false;
        WMSReadWriteLock activeLock = this.activeLock;
        activeLock.writeLock().lock();
        try {
            refCount--;

            if (refCount == 0 && persistent)
                flush();

            if (refCount == 0) {
                destroyed = true;
                if (parent != null)
                    ((SharedObjects)parent).removeInternal(getName());
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 79 + 125) + e.toString());
        } finally {
            activeLock.writeLock().unlock();
        }
        if (destroyed && parent != null)
            ((SharedObjects)parent).notifySharedObjectDestroy(this);
    }

    public int getRefCount() {
        int ret = 0;
        WMSReadWriteLock activeLock = this.activeLock;
        activeLock.readLock().lock();
        try {
            ret = refCount;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 708 / 125) + e.toString());
        } finally {
            activeLock.readLock().unlock();
        }
        return ret;
    }

    public boolean isPersistent() {
        boolean ret = false;
        lock.readLock().lock();
        try {
            ret = persistent;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(55 - -25, "") + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        return ret;
    }

    public void setPersistent(boolean persistent) {
        lock.writeLock().lock();
        try {
            this.persistent = persistent;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(39 + 66, "") + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
    }

    public int getVersion() {
        int ret = 0;
        lock.readLock().lock();
        try {
            ret = version;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(12 - 2, "") + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Sets the counter directly; load uses it to restore the saved version. Slot soVersions and
     * client versions are not adjusted.
     */
    public void setVersion(int version) {
        lock.writeLock().lock();
        try {
            this.version = version;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 43 * 23) + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Server-side delete; the slot records client id 0 as its last writer.
     */
    public void deleteSlot(String name) {
        this.deleteSlot(null, name);
    }

    public boolean containsProperty(String name) {
        return this.containsSlot(name);
    }

    /**
     * Returns false for tombstones as well as for names never set.
     */
    public boolean containsSlot(String name) {
        boolean contains = false;
        lock.readLock().lock();
        try {
            ISharedObjectSlot slot = slots.get(name);
            if (slot != null && slot.getLastOperation() == 3) {
                contains = true;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 66 + 113) + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        return contains;
    }

    /**
     * Turns the slot into a tombstone instead of removing it, so clients that have not yet seen
     * the delete still get a delete event later. A missing name does nothing, while deleting an
     * already deleted slot raises the versions again.
     */
    public void deleteSlot(IClient client, String name) {
        lock.writeLock().lock();
        try {
            ISharedObjectSlot slot = this.getSlot(name);
            if (slot != null) {
                version++;
                slot.setLastOperation(10);
                slot.setLastClientId(client == null ? 0 : client.getClientId());
                slot.incSlotVersion();
                slot.setSoVersion(version);
                slot.setData((byte[]) null);
                // Listeners run while the write lock is still held.
                notifySlotDelete(slot);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -62 - 46) + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns null both for a missing name and for a tombstone, whose data was cleared on delete.
     */
    public AMFData getProperty(String name) {
        AMFData ret = null;
        lock.readLock().lock();
        try {
            ISharedObjectSlot slot = this.getSlot(name);
            if (slot != null) {
                ret = slot.getData();
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -43 - 47) + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Each typed overload wraps the value in an AMFDataItem and stores it as a server-side change
     * with client id 0.
     */
    public void setProperty(String name, boolean value) {
        this.setProperty(name, new AMFDataItem(value));
    }

    public void setProperty(String name, Date value) {
        this.setProperty(name, new AMFDataItem(value));
    }

    public void setProperty(String name, double value) {
        this.setProperty(name, new AMFDataItem(value));
    }

    public void setProperty(String name, long value) {
        this.setProperty(name, new AMFDataItem(value));
    }

    public void setProperty(String name, int value) {
        this.setProperty(name, new AMFDataItem(value));
    }

    public void setProperty(String name, String value) {
        this.setProperty(name, new AMFDataItem(value));
    }

    public void setProperty(String name, AMFData value) {
        this.setSlotValue(null, name, value);
    }

    /**
     * Convenience forms funnel into the five-argument setSlotValue, passing null for whichever
     * value form or context is absent.
     */
    public void setSlotValue(IClient client, String name, AMFData value) {
        this.setSlotValue(client, name, null, value, null);
    }

    public void setSlotValue(IClient client, String name, byte[] value) {
        this.setSlotValue(client, name, value, null, null);
    }

    public void setSlotValue(IClient client, String name, byte[] value, AMFDataContextDeserialize deserializeContext) {
        this.setSlotValue(client, name, value, null, deserializeContext);
    }

    public void setSlotValue(IClient client, String name, byte[] value, AMFData amfValue) {
        this.setSlotValue(client, name, value, amfValue, null);
    }

    /**
     * Creates the slot on first use, then marks it live, records the writer id (0 without a
     * client), raises its slot version and stamps it with the new object version. E.g. version 4
     * and client 12 setting "score": object and slot versions become 5, so getClientUpdates later
     * sends client 12 a type 5 event without data and other clients a type 4 event with the value.
     */
    public void setSlotValue(IClient client, String name, byte[] value, AMFData amfValue, AMFDataContextDeserialize deserializeContext) {
        lock.writeLock().lock();
        try {
            ISharedObjectSlot slot = this.getSlot(name);
            if (slot == null) {
                slot = new SharedObjectSlot(name);
                putSlot(name, slot);
            }
            if (slot != null) {
                version++;
                slot.setLastOperation(3);
                slot.setLastClientId(client != null ? client.getClientId() : 0);
                slot.incSlotVersion();
                slot.setSoVersion(version);
                // Raw bytes, when given, win over amfValue and are decoded with the deserialize
                // context; otherwise amfValue is stored as is.
                if (value != null)
                    slot.setData(value, deserializeContext);
                else
                    slot.setData(amfValue);
                notifySlotSetValue(slot);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 1103 / 236) + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Queues one message for this client alone: a header with version 0 and a flag word built from
     * isOpen (+20) and isPersistent (+2), then a type 7 event carrying the error text and a fixed
     * trailing string. E.g. open and persistent gives flags 22. If writing fails, whatever bytes
     * were written are still queued.
     */
    public static void writeError(IClient client, String name, boolean isPersistent, String errorMessage, boolean isOpen) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        String trailingString = FileChunk.getChars(49 * 15, "");
        int objectEncoding = client.getObjectEncoding();
        try {
            if (objectEncoding > 0) {
                dataOutputStream.write(0); // encoding flex type
            }
            dataOutputStream.writeUTF(name);
            dataOutputStream.writeInt(0);
            int flags = 0;
            if (isOpen)
                flags += 20;
            if (isPersistent)
                flags += 2;
            dataOutputStream.writeInt(flags);
            dataOutputStream.writeInt(0);

            int dataLen;
            // Each writeUTF adds a 2-byte length prefix to the modified UTF-8 bytes, so each
            // string adds 2 + utfLength to the event length; "bad" adds 5.
            dataLen = 2 + utfLength(errorMessage);
            dataLen += 2 + utfLength(trailingString);

            dataOutputStream.writeByte(7);
            dataOutputStream.writeInt(dataLen);
            dataOutputStream.writeUTF(errorMessage);
            dataOutputStream.writeUTF(trailingString);

            WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(580 / 91, "") + errorMessage);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 416 / 129) + e.toString());
        }

        byte[] dataBytes = byteArrayOutputStream.toByteArray();
        ResponseFunction respFunction = new ResponseFunction(client);
        respFunction.createSOMessage(dataBytes, objectEncoding);
        ((Client)client).getRespFunctions().add(respFunction);
    }

    /**
     * The header takes the object's current version and its persistent field, read under the read
     * lock. Two events follow: type 9 with the data string, then type 7 with the id and a fixed
     * trailing string.
     */
    public void writeSetValueError(IClient client, String name, boolean usePersistent, String data, String id) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        String trailingString = Base64.insert("", 38 + 45);
        int objectEncoding = client.getObjectEncoding();

        lock.readLock().lock();
        try {
            if (objectEncoding > 0) {
                dataOutputStream.write(0); // encoding flex type
            }
            dataOutputStream.writeUTF(name);
            dataOutputStream.writeInt(version);
            if (persistent)
                dataOutputStream.writeInt(2);
            else
                dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(0);

            int dataLen;
            dataLen = 2 + utfLength(data);
            dataOutputStream.writeByte(9);
            dataOutputStream.writeInt(dataLen);
            dataOutputStream.writeUTF(data);

            // The second event holds two writeUTF strings, so its length is both 2-byte prefixes
            // plus both byte counts.
            dataLen = 2 + utfLength(trailingString) + 2 + utfLength(id);
            dataOutputStream.writeByte(7);
            dataOutputStream.writeInt(dataLen);
            dataOutputStream.writeUTF(id);
            dataOutputStream.writeUTF(trailingString);

            WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.insert("", 73 + 110) + id);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 482 / 70) + e.toString());
        } finally {
            lock.readLock().unlock();
        }

        byte[] dataBytes = byteArrayOutputStream.toByteArray();
        ResponseFunction respFunction = new ResponseFunction(client);
        respFunction.createSOMessage(dataBytes, objectEncoding);
        ((Client)client).getRespFunctions().add(respFunction);
    }

    /**
     * Sends this client an error for a delete. When the named slot exists, its current stored
     * value is serialized in this client's encoding and sent as a type 4 event; a tombstone or
     * null value yields an event with the name only. A type 7 event with the id and a fixed
     * trailing string always follows.
     */
    public void writeDeleteError(IClient client, String name, boolean isPersistent, String slotName, String id) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        String trailingString = FileChunk.getChars(108 - 54, "");
        int objectEncoding = client.getObjectEncoding();

        lock.readLock().lock();
        try {
            if (objectEncoding > 0) {
                dataOutputStream.write(0); // encoding flex type
            }
            dataOutputStream.writeUTF(name);
            dataOutputStream.writeInt(version);
            if (persistent)
                dataOutputStream.writeInt(2);
            else
                dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(0);

            int dataLen = 0;

            // The map is read directly because the read lock is already held here.
            ISharedObjectSlot slot = slots.get(slotName);

            if (slot != null) {
                byte[] dataBytes = null;
                byte[] amf3ObjectEncoding = null;

                AMFData data = slot.getData();

                if (data != null) {
                    dataBytes = serializeData(data, objectEncoding);
                }

                dataLen += 2 + utfLength(slotName);
                dataLen += dataBytes == null ? 0 : dataBytes.length;

                dataOutputStream.writeByte(4);
                dataOutputStream.writeInt(dataLen);
                dataOutputStream.writeUTF(slotName);
                if (dataBytes != null)
                    dataOutputStream.write(dataBytes);
            }

            dataLen = 2 + utfLength(id) + 2 + utfLength(trailingString);
            dataOutputStream.writeByte(7);
            dataOutputStream.writeInt(dataLen);
            dataOutputStream.writeUTF(id);
            dataOutputStream.writeUTF(trailingString);

            WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(54 - 50, "") + id);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(11 - 59, "") + e.toString());
        } finally {
            lock.readLock().unlock();
        }

        byte[] dataBytes = byteArrayOutputStream.toByteArray();
        ResponseFunction respFunction = new ResponseFunction(client);
        respFunction.createSOMessage(dataBytes, objectEncoding);
        ((Client)client).getRespFunctions().add(respFunction);
    }

    /**
     * Builds and queues one update message bringing this client from its last sent version to the
     * current one. It looks up the client record under activeLock, builds the message under the
     * read lock, then advances the record's version under the write lock before queuing. No
     * message is built or queued when the client lacks read access for this name or already has
     * the current version.
     */
    public void getClientUpdates(IClient client) {

        boolean sentSync = false;
        boolean exclusive = false;
        int sentVersion = 0;

        SharedObjectClient currentClient = null;

        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        int objectEncoding = client.getObjectEncoding();
        AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
        serializeContext.setTargetEncoding(objectEncoding);


        WMSReadWriteLock activeLock = this.activeLock;
        activeLock.readLock().lock();
        try {
            currentClient = clients.get(new Integer(client.getClientId()));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(768 / 145, "") + e.toString());
        } finally {
            activeLock.readLock().unlock();
        }

        lock.readLock().lock();
        try {
            boolean[] acl = SharedObject.getAccess(client, name);
            // Both conditions must hold; otherwise byteArrayOutputStream stays null and the final
            // block queues nothing.
            if (acl[SharedObject.READACCESS] && (version != currentClient.getVersion())) {

                boolean newVersion = false;

                int clientVersion = currentClient.getVersion();
                sentVersion = version;
                int cid = client.getClientId();
                int histValue = -1;

                int len = versionHistory.size();
                // Holds the version recorded by the last clear, or -1 if the object was never
                // cleared.
                if (len > 0)
                    histValue = (versionHistory.get(len - 1)).intValue();

                // a client version of -1 means a full sync is needed
                if (clientVersion == -1)
                    exclusive = true;

                // For a client older than the last clear, a clear event stands in for all earlier
                // changes and the comparison baseline jumps to the clear's version. E.g. client at
                // 5, last clear recorded 8: newVersion is set, a type 8 event goes out and only
                // slots with soVersion above 8 follow.
                if (!exclusive) {
                    if (histValue > clientVersion) {
                        clientVersion = histValue;
                        newVersion = true;
                    }
                }

                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);

                if (!sentSync) {
                    if (objectEncoding > 0) {
                        dataOutputStream.write(0); // encoding flex type
                    }
                    dataOutputStream.writeUTF(name);
                    dataOutputStream.writeInt(version);
                    // A client at version -1 gets a full-sync header: flags 32, or 34 when
                    // persistent, a type 11 event with length 0 and, for non-persistent objects
                    // only, a type 8 event.
                    if (exclusive) {
                        WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(-11 - 62, ""));
                        if (persistent == false) {
                            int sos_map_len_extra = 32;
                            dataOutputStream.writeInt(sos_map_len_extra);
                        } else {
                            int sos_map_len_extra = 32 + 2;
                            dataOutputStream.writeInt(sos_map_len_extra);
                        }
                        dataOutputStream.writeInt(0);

                        dataOutputStream.writeByte(11);
                        dataOutputStream.writeInt(0);

                        if (persistent == false) {
                            dataOutputStream.writeByte(8);
                            dataOutputStream.writeInt(0);
                        }
                    } else {
                        WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(-57 - 44, ""));
                        // An incremental update uses the plain flag word, 2 when persistent and 0
                        // otherwise.
                        if (persistent == false)
                            dataOutputStream.writeInt(0);
                        else
                            dataOutputStream.writeInt(2);
                        dataOutputStream.writeInt(0);
                    }
                    sentSync = true;
                }


                if (newVersion) {
                    dataOutputStream.writeByte(8);
                    dataOutputStream.writeInt(0);
                }

                Iterator<String> it = slots.keySet().iterator();
                while (it.hasNext()) {
                    String s = it.next();
                    ISharedObjectSlot slot = slots.get(s);
                    // Only slots changed after the baseline are sent. Type 4 carries the
                    // serialized value; type 5 is used without data when this client made the last
                    // set, and type 9 marks a tombstone.
                    if (slot.getSoVersion() > clientVersion) {
                        int eventType = 4;

                        switch (slot.getLastOperation()) {
                            case 3:
                                if (slot.getLastClientId() == cid)
                                    eventType = 5;
                                break;
                            case 10:
                                eventType = 9;
                                break;
                        }
                        int dataLen = 0;
                        dataLen += 2 + utfLength(s);

                        byte[] dataBytes = null;
                        // Only type 4 carries value bytes, so its length is 2 + utfLength(name) +
                        // value bytes; the other types count the name only.
                        if (eventType == 4) {
                            AMFData data = slot.getData();

                            if (data != null) {
                                // The shared context is reset to encoding 0 after each value, so
                                // every slot is serialized from the same starting state.
                                dataBytes = serializeDataWithContext(data, objectEncoding, serializeContext);
                            }

                            dataLen += dataBytes == null ? 0 : dataBytes.length;
                        }

                        // A full sync sends only live slots; tombstones are dropped from it.
                        if (exclusive && eventType == 9)
                            continue;

                        dataOutputStream.writeByte(eventType);
                        dataOutputStream.writeInt(dataLen);
                        dataOutputStream.writeUTF(s);
                        if (dataBytes != null)
                            dataOutputStream.write(dataBytes);
                    }
                }

            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 5 * 21) + e.toString());
        } finally {
            lock.readLock().unlock();
        }

        // sentVersion was captured under the read lock, when no writer could run, so any change
        // after the capture has a higher soVersion and the next call picks it up.
        if (byteArrayOutputStream != null && sentSync) {
            if (currentClient != null) {
                lock.writeLock().lock();
                try {
                    currentClient.setVersion(sentVersion);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 27 * 47) + e.toString());
                } finally {
                    lock.writeLock().unlock();
                }
            }

            byte[] dataBytes = byteArrayOutputStream.toByteArray();
            ResponseFunction respFunction = new ResponseFunction(client);
            respFunction.createSOMessage(dataBytes, objectEncoding);
            ((Client)client).getRespFunctions().add(respFunction);
        }
    }

    // the number of bytes that DataOutputStream.writeUTF writes for the string (modified UTF-8), without its length field
    private static int utfLength(String s) {
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters 0x0001–0x007F take one byte, up to 0x07FF two, the rest three; char 0
            // takes two because it falls outside the first range. E.g. "a", "é", "€" give 1 + 2 +
            // 3 = 6.
            len += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF) ? 2 : 3;
        }
        return len;
    }

    /**
     * Same path as removeClient, including the zero-count teardown.
     */
    public void disconnect(IClient client) {
        this.removeClient(client);
    }

    public String getName() {
        String ret = null;
        lock.readLock().lock();
        try {
            ret = name;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(53 * 11, "") + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        return ret;
    }

    public void setName(String name) {
        lock.writeLock().lock();
        try {
            this.name = name;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(57 + 21, "") + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
    }

    // Send method variants
    public void send(String name, Object... args) {
        // Converts the Java arguments to AMF values, then serializes and broadcasts them through
        // sendInternal.
        AMFData[] amfArgs = AMFUtils.convertParams(args);
        this.sendInternal(name, amfArgs);
    }

    /**
     * Broadcasts the method name with no argument bytes, using encoding 0.
     */
    public void send(String name) {
        this.broadcastRaw(name, null, 0);
    }

    private void broadcastRaw(String name, byte[] bytes, int objectEncoding) {
        this.broadcastMessage(name, bytes, objectEncoding, null);
    }

    /**
     * Builds one message and queues the same bytes for every client in a snapshot of the client
     * map, taken under activeLock; delivery happens outside that lock. The type 6 payload is a
     * byte 2, the method name as writeUTF, then the pre-serialized argument bytes, so the length
     * is 1 + 2 + utfLength(name) + bytes. E.g. "ping" with no arguments gives 7.
     */
    private void broadcastMessage(String name, byte[] bytes, int objectEncoding, AMFDataContextDeserialize deserializeContext) {
        // Sets the initial buffer capacity from the name and payload sizes; the stream grows if
        // the header needs more.
        int alloSize = 64 + name.length();
        alloSize += bytes == null ? 0 : bytes.length;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(alloSize);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        List<SharedObjectClient> clients = new ArrayList<SharedObjectClient>();
        WMSReadWriteLock activeLock = this.activeLock;
        activeLock.readLock().lock();
        try {
            clients.addAll(this.clients.values());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 25 * 21) + e.toString());
        } finally {
            activeLock.readLock().unlock();
        }

        try {
            if (objectEncoding > 0) {
                dataOutputStream.write(0); // encoding flex type
            }
            dataOutputStream.writeUTF(this.name);
            dataOutputStream.writeInt(version);
            if (persistent)
                dataOutputStream.writeInt(2);
            else
                dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(0);
            dataOutputStream.writeByte(6);	// Type
            dataOutputStream.writeInt(3 + utfLength(name) + (bytes == null ? 0 : bytes.length));	// Len
            dataOutputStream.writeByte(2);
            dataOutputStream.writeUTF(name);
            if (bytes != null)
                dataOutputStream.write(bytes);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(102 + 11, "") + e.toString());
        }

        if (clients != null) {
            byte[] dataBytes = byteArrayOutputStream.toByteArray();
            Iterator<SharedObjectClient> it = clients.iterator();
            while (it.hasNext()) {
                SharedObjectClient c = it.next();
                ResponseFunction respFunction = new ResponseFunction(c.getClient());
                respFunction.createSOMessage(dataBytes, objectEncoding);
                c.getClient().getRespFunctions().add(respFunction);
            }
        }
    }

    /**
     * Finds the lowest object encoding among the connected clients, or 0 when there are none;
     * sendInternal serializes the arguments once in this encoding for every client. E.g. encodings
     * 3, 0 and 3 give 0.
     */
    private int getMinObjectEncoding() {
        int minObjectEncoding = -1;

        Iterator<SharedObjectClient> it = getClients().iterator();
        while (it.hasNext()) {
            SharedObjectClient client = it.next();
            int objectEncoding = client.getClient().getObjectEncoding();
            if (minObjectEncoding == -1)
                minObjectEncoding = objectEncoding;
            else if (objectEncoding < minObjectEncoding)
                minObjectEncoding = objectEncoding;
        }

        if (minObjectEncoding == -1)
            minObjectEncoding = 0;

        return minObjectEncoding;
    }

    private byte[] serializeData(AMFData data, int objectEncoding) {
        return serializeDataWithContext(data, objectEncoding, null);
    }

    /**
     * Creates a context for the requested encoding when none is passed. Returns null if
     * serialization throws, and callers treat null as an empty payload.
     */
    private byte[] serializeDataWithContext(AMFData data, int objectEncoding, AMFDataContextSerialize serializeContext) {
        byte[] buf = null;

        try {
            if (serializeContext == null) {
                serializeContext = AMFData.createContextSerialize(0);
                serializeContext.setTargetEncoding(objectEncoding);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // When the target encoding is above 0 and the data needs it, byte 17 is written before
            // the value and the context switches to encoding 3 for this one value.
            if (serializeContext.getTargetEncoding() > 0 &&
                    AMFData.triggerAMF3Switch(data)) {
                dos.write(17);
                serializeContext.setObjectEncoding(3);
            }

            data.serialize(dos, serializeContext);

            // The reset lets a context reused across slots, as in getClientUpdates, start each
            // value in encoding 0.
            serializeContext.setObjectEncoding(0);
            buf = baos.toByteArray();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", -17 - 46) + e.toString());
        }
        return buf;
    }

    /**
     * A null values array is sent as an empty list, so receivers still get an argument list.
     */
    public void sendInternal(String name, AMFData[] values) {
        AMFDataList amfList = new AMFDataList();
        if (values != null)
            for (int i = 0; i < values.length; i++)
                amfList.add(values[i]);

        int objectEncoding = getMinObjectEncoding();
        AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
        serializeContext.setTargetEncoding(objectEncoding);
        byte[] buf = serializeDataWithContext(amfList, objectEncoding, serializeContext);
        this.broadcastRaw(name, buf, objectEncoding);
    }

    public void sendInternal(IClient c, String name, byte[] bytes) {
        this.sendInternal(c, name, bytes, null);
    }

    /**
     * The bytes are sent as given, already encoded for the sender, and the sender's encoding goes
     * into every client's message.
     */
    public void sendInternal(IClient c, String name, byte[] bytes, AMFDataContextDeserialize deserializeContext) {
        int objectEncoding = c.getObjectEncoding();
        this.broadcastMessage(name, bytes, objectEncoding, deserializeContext);
    }

    /**
     * Listener registration synchronizes on the list itself, the same monitor the notify methods
     * use when copying it.
     */
    public void addSlotListener(ISharedObjectSlotNotify listener) {
        synchronized (slotListeners) {
            slotListeners.add(listener);
        }
    }

    public void removeSlotListener(ISharedObjectSlotNotify listener) {
        synchronized (slotListeners) {
            slotListeners.remove(listener);
        }
    }

    /**
     * Copies the listeners under the monitor and calls them outside it, so a listener may add or
     * remove listeners during its callback without a ConcurrentModificationException.
     */
    public void notifySlotSetValue(ISharedObjectSlot slot) {
        ArrayList<ISharedObjectSlotNotify> tmpListeners = null;

        synchronized (slotListeners) {
            tmpListeners = new ArrayList<ISharedObjectSlotNotify>(slotListeners);
        }

        for (ISharedObjectSlotNotify slotNotify : tmpListeners) {
            slotNotify.onSlotSetValue(this, slot);
        }
    }

    /**
     * Same copy-then-call pattern as notifySlotSetValue, invoking onSlotDelete instead.
     */
    public void notifySlotDelete(ISharedObjectSlot slot) {
        ArrayList<ISharedObjectSlotNotify> tmpListeners = null;

        synchronized (slotListeners) {
            tmpListeners = new ArrayList<ISharedObjectSlotNotify>(slotListeners);
        }

        for (ISharedObjectSlotNotify slotNotify : tmpListeners) {
            slotNotify.onSlotDelete(this, slot);
        }
    }

    public String getStorageDir() {
        String ret = null;
        lock.readLock().lock();
        try {
            ret = storageDir;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(-31 - 5, "") + e.toString());
        } finally {
            lock.readLock().unlock();
        }
        return ret;
    }

    public void setStorageDir(String storageDir) {
        lock.writeLock().lock();
        try {
            this.storageDir = storageDir;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 41 - 56) + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Builds the data file path from storageDir (or the current directory when null), the object
     * name and a fixed suffix. It returns null if the path resolves outside that base, and
     * otherwise creates the directories named by the leading parts of the name, split on a
     * separator string.
     */
    private String getDataFilePath() {
        String s = getName().replace("", "");
        String dataFilePath = null;
        String sepChar = Base64.insert("", 547 / 119);
        String[] sa = s.split(sepChar);

        if (storageDir == null)
            dataFilePath = getName() + ("") + Base64.insert("", 41 * 51);
        else
            dataFilePath = storageDir + File.separatorChar + getName() + ("") + Base64.insert("", 230 / 35);

        // A name containing parts such as ".." could otherwise place the file outside storageDir;
        // with storageDir "/srv/so" and name "../x", the canonical path leaves "/srv/so/" and null
        // is returned.
        if (!isWithin(storageDir == null ? "" : storageDir + File.separatorChar, dataFilePath))
            return null;

        // create the intermediate directories named by the leading name parts
        if (sa.length > 1) {
            String etraPath = (storageDir == null ? "" : storageDir);
            String etraBase = etraPath + File.separatorChar;
            // Appends one name part per step and stops at the first one that resolves outside the
            // base. The last part is the file name and is never created as a directory, and mkdir
            // failures are ignored.
            for (int i = 0; i < (sa.length - 1); i++) {
                etraPath += File.separatorChar + sa[i];
                if (!isWithin(etraBase, etraPath))
                    break;
                File f = new File(etraPath);
                if (f.exists() == false) {
                    try {
                        f.mkdir();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return dataFilePath;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. The appended separator keeps "/srv/so" from matching "/srv/sox/a", and an empty base
     * stands for the current directory.
     */
    private static boolean isWithin(String base, String path) {
        try {
            String basePath = new File(base.length() == 0 ? "." : base).getCanonicalPath();
            String filePath = new File(path).getCanonicalPath();
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            return filePath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the object as an XML text file: fixed opening lines, name and version elements, then
     * every slot in the map, tombstones included, through SharedObjectSlot.flush, each wrapped in
     * fixed lines. Only the read lock is held, so set and delete wait until writing ends. Nothing
     * happens unless persistent, and a null path makes the PrintWriter constructor throw, which is
     * logged, so no file is written.
     */
    public void flush() {
        lock.readLock().lock();
        try {
            if (persistent) {
                PrintWriter pw = null;

                pw = new PrintWriter(getDataFilePath());

                pw.println(FileChunk.getChars(-64 - -23, ""));
                pw.println(FileChunk.getChars(747 / 171, ""));
                pw.println(FileChunk.getChars(1101 / 180, ""));

                pw.println(Base64.insert("", 37 * 53) + getName() + Base64.insert("", 29 * 49));
                pw.println(FileChunk.getChars(47 * 51, "") + version + FileChunk.getChars(59 - -29, ""));

                pw.println(FileChunk.getChars(99 - 2, ""));
                String key;
                Iterator<String> it = slots.keySet().iterator();
                while (it.hasNext()) {
                    pw.println(FileChunk.getChars(1197 / 173, ""));
                    key = it.next();
                    ((SharedObjectSlot)slots.get(key)).flush(pw, FileChunk.getChars(-58 - -6, ""));
                    pw.println(("") + Base64.insert("", 51 - -54));
                }
                pw.println(FileChunk.getChars(3 - -34, ""));

                pw.println(("") + Base64.insert("", -63 - 41));
                pw.println(FileChunk.getChars(3 * 27, ""));

                pw.close();
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(276 / 83, "") + e.toString());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Does nothing if the file is absent. Otherwise it replaces name and version from the file and
     * adds each property element's slot to the map, without clearing existing slots, raising
     * versions or notifying listeners. If any of the three required child nodes is missing, an
     * error is logged and nothing changes.
     */
    public void load() {
        lock.writeLock().lock();
        try {

            File f = new File(getDataFilePath());

            if (f.exists()) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities or DTDs
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                documentBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document doc = documentBuilder.parse(f);

                XPathFactory xPathFactory = XMLUtils.newXPathFactory();
                XPath xpath = xPathFactory.newXPath();

                if (doc != null) {
                    Element soElem = doc.getDocumentElement();
                    Base64.insert("", 111 + 29);
                    Node requiredNode = XMLUtils.getNodeByTagName(soElem, FileChunk.getChars(41 * 37, ""));
                    Node nameNode = XMLUtils.getNodeByTagName(soElem, ("") + Base64.insert("", 39 * 63));
                    Node versionNode = XMLUtils.getNodeByTagName(soElem, ("") + Base64.insert("", 69 + 45));

                    if (requiredNode != null && nameNode != null && versionNode != null) {
                        XMLUtils.getNodeValue(requiredNode);
                        String name = XMLUtils.getNodeValue(nameNode);
                        String versionValue = XMLUtils.getNodeValue(versionNode);

                        setName(name);
                        // setName and setVersion take the write lock again while it is already
                        // held by this method.
                        setVersion(Integer.parseInt(versionValue));

                        XPathExpression expr = xpath.compile(FileChunk.getChars(879 / 227, ""));
                        NodeList propertyList = null;

                        propertyList = (NodeList)expr.evaluate(soElem, XPathConstants.NODESET);

                        if (propertyList != null) {
                            for (int i = 0; i < propertyList.getLength(); i++) {
                                // Null results from SharedObjectSlot.load are skipped, and a later
                                // element with the same name replaces an earlier one.
                                SharedObjectSlot sos = SharedObjectSlot.load((Element)propertyList.item(i));
                                if (sos != null)
                                    slots.put(sos.getName(), sos);
                            }
                        }
                    } else {
                        WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(350 / 84, "") + f + FileChunk.getChars(118 + 90, ""));
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.insert("", 19 + 92) + e.toString());
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void close() {
    }

    /**
     * Exposes the data write lock so callers can group several operations; each lock must be
     * matched by unlock.
     */
    public void lock() {
        lock.writeLock().lock();
    }

    public void unlock() {
        lock.writeLock().unlock();
    }

    /**
     * Switches activeLock to the parent's lock, so changes to the client map and refCount are
     * serialized with the parent's own operations; a null parent switches back to the private
     * lock. A thread still holding the old lock does not exclude one that takes the new lock.
     */
    public void setParent(ISharedObjects parent) {
        this.parent = parent;
        if (parent != null)
            activeLock = ((SharedObjects)parent).getLock();
        else
            activeLock = lock;
    }

    public ISharedObjects getParent() {
        return parent;
    }

    /**
     * Returns read and write flags indexed by READACCESS and WRITEACCESS. An empty access string
     * allows everything. Otherwise the string is split on a separator, each entry is trimmed, and
     * access is granted if the name starts with any non-empty entry; e.g. with an entry "room/",
     * "room/lobby" passes and "other" does not.
     */
    public static boolean[] getAccess(IClient client, String name) {
        boolean[] ret = new boolean[2];
        String readAccess = client.getSharedObjectReadAccess();
        String writeAccess = client.getSharedObjectWriteAccess();

        if (readAccess.equals(""))
            ret[READACCESS] = true;
        else if (!readAccess.equals("")) {
            ret[READACCESS] = false;
            String[] ra = readAccess.split(Base64.insert("", -55 - 25));
            for (int i = 0; i < ra.length; i++) {
                String rae = ra[i].trim();
                if (rae.length() > 0 && name.startsWith(rae)) {
                    ret[READACCESS] = true;
                    break;
                }
            }
        } else
            ret[READACCESS] = false;


        // Write access follows the same prefix rules, applied to the client's write access string.
        if (writeAccess.equals(""))
            ret[WRITEACCESS] = true;
        else if (!writeAccess.equals("")) {
            ret[WRITEACCESS] = false;
            String[] wa = writeAccess.split(Base64.insert("", 39 * 49));
            for (int i = 0; i < wa.length; i++) {
                String wae = wa[i].trim();
                if (wae.length() > 0 && name.startsWith(wae)) {
                    ret[WRITEACCESS] = true;
                    break;
                }
            }
        } else
            ret[WRITEACCESS] = false;

        return ret;
    }

}
