package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The DvrRecordingsLoader class contains the functionality to load archived recordings
 * that are found in the DVR storage location.  Each discovered stream version is
 * handed to the stream version handler, which then picks the existing stores
 * for recording and playing.
 *
 *<br>
 * When specializing the loader, the overridable methods are invoked from
 * the loadArchivedRecordings() method, so it is important to study
 * loadArchivedRecordings() to see where each overridable method is called.
 */
public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
    private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;

    /**
     * Working values taken from the DVR stream manager in init().
     */
    protected IApplicationInstance appInstance = null;
    protected IDvrStreamManager dvrMgr = null;
    protected IDvrStreamVersionHandler streamVersionHandler = null;

    protected String streamName = null;
    protected String dvrStorageDir = null;
    protected String fileSystemClass = null;

    /**
     * Default constructor.
     */
    public DvrRecordingsLoader()
    {
        super();
    }


    /**
     * Initialize the working instance variables with those from the DvrStreamManager.
     *
     * @param mgr The DVR manager for a particular archived recording.
     */
    public void init(IDvrStreamManager mgr)
    {
        this.dvrMgr = mgr;

        this.streamName = mgr.getStreamBaseName();
        this.appInstance = mgr.getApplicationInstance();
        this.streamVersionHandler = mgr.getStreamVersionHandler();
        this.dvrStorageDir = mgr.getDvrStorageDir();
        this.fileSystemClass = mgr.getDvrFileSystemClass();
    }

    /**
     * Loads a stream and all its versions when
     * shouldLoadStream() and shouldLoadStreamVersion() returns true.
     *
     * @see shouldLoadStream
     * @see shouldLoadStreamVersion
     */
    public void loadArchivedRecordings()
    {
        // verify that the DVR storage directory exists
        if (!doesStorageLocationExists())
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 310 / 81),
                                        Base64.insert("", 369 / 61), appInstance.getContextStr(),getDvrStorageDirectory()));
        }

        SortedMap<String, SortedSet<Integer>> streamNames = discoverStreams();
        Set<Map.Entry<String, SortedSet<Integer>>> strmEntries = streamNames.entrySet();

        String strmName;
        SortedSet<Integer> versions;

        for (Map.Entry<String, SortedSet<Integer>> entry : strmEntries) {
            strmName = entry.getKey();
            versions = entry.getValue();

            if (!shouldLoadStream(strmName, versions))
            {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(9 - -28, ""),
                                        Base64.insert("", -32 - 59), appInstance.getContextStr(), strmName));
                continue;
            }

            loadStreamVersions(versions);
        }
    }

    /**
     * Check whether the DVR storage location exists.
     *
     * @return false if no file system could be created or the location does not exist.
     */
    protected boolean doesStorageLocationExists()
    {
        IDvrFileSystem dvrStorage = DvrFileSystemFactory.createInstance(appInstance,
                                            getFileSystemClass(),
                                            getDvrStorageDirectory(),
                                            "");
        if (dvrStorage == null)
            return false;

        return dvrStorage.exists("");
    }

    /**
     * Returns true.
     *
     * @return true in this implementation.
     */
    /*
     * This method can be overridden by extending classes with their own
     * logic regarding what is loaded.
     */
    public boolean shouldLoadStream(String streamName, SortedSet<Integer> versions)
    {
        return true;
    }

    /**
     * Return true.
     *
     * @return true, in this implementation.
     */
    /*
     * This method can be overridden by extending classes with their own
     * logic regarding what is loaded.
     */
    public boolean shouldLoadStreamVersion(String streamName, Integer version, SortedSet<Integer> versions)
    {
        return true;
    }


    /**
     * Return the DVR streams associated with this application instance
     * that match the stream names of a given live stream.
     *
     * @return A collection of stream names with associated stream versions
     */
    protected SortedMap<String,SortedSet<Integer>> discoverStreams()
    {
        SortedMap<String, SortedSet<Integer>> streamsMap = new TreeMap<String, SortedSet<Integer>>();

        final String ctxStr = appInstance.getContextStr();

        IDvrFileSystem dvrStorage = DvrFileSystemFactory.createInstance(appInstance,
                                            getFileSystemClass(),
                                            getDvrStorageDirectory(),
                                            ctxStr);

        // list the stream containers in the storage location
        String[] contentList = dvrStorage == null ? null : dvrStorage.listContainers();

        /*
         * Parsing a folder of stream archives requires a set of rules
         * applied so that the result is a list of versions
         */
        if (contentList != null && contentList.length > 0)
        {
            final String streamBase = this.streamName;    // shorthand
            String recStrmName = null;
            String versionName = null;
            int version = -1;

            for (String strmName : contentList)
            {
                // Check the general stream name matches
                if (!isValidStreamStoreName(streamBase, strmName))
                    continue;

                recStrmName = strmName;
                boolean hasError = false;

                // test that the stream container exists
                if (!dvrStorage.doesStreamContainerExist(ctxStr+""
                        +recStrmName+""+FileChunk.getChars(15 * 7, "")))
                {
                    WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(278 / 43, ""),
                                        FileChunk.getChars(405 / 114, ""), ctxStr, recStrmName));
                    hasError = true;
                }
                else
                {
                    /*
                     * For the stream archive to be interpreted properly, the name is expected to
                     * contain the stream name and the version, using a period (.) between them.
                     */
                    versionName = DvrStreamManagerUtils.parseVersionedStreamForBase(recStrmName);
                    if (versionName == null)
                    {
                        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(73 - 69, ""),
                                        Base64.insert("", 558 / 134), ctxStr, recStrmName));
                        hasError = true;
                    }
                    else
                    {
                        // parse the stream version
                        version = DvrStreamManagerUtils.parseVersionedStreamForVersion(recStrmName);
                        if (version < 0)
                        {
                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(17 * 59, ""),
                                            Base64.insert("", -15 + 69), ctxStr, recStrmName));
                            hasError = true;
                        }
                    }
                }


                if (hasError)
                {
                    // if something failed notify the admin and rename the folder
                    handleBadDvrFolder(dvrStorage, ctxStr, recStrmName);
                    continue;
                }

                // add this stream version
                if (!streamsMap.containsKey(versionName)) {
                    streamsMap.put(versionName, new TreeSet<Integer>());
                }

                streamsMap.get(versionName).add(version);
            }
        }

        return streamsMap;
    }

    /**
     * Check if a stream store name is a valid, versioned name of the given stream.
     *
     * @param streamName The stream name (base)
     * @param strmStoreName The stream store directory name
     * @return true if the store name is valid.
     */
    protected boolean isValidStreamStoreName(final String streamName, final String strmStoreName)
    {
        // check the general stream name matches
        if (strmStoreName.startsWith(streamName+""))
        {
            // find the last index of the separator to use as a delimiter
            final int idx = strmStoreName.lastIndexOf("");
            // sanity check
            if (idx == -1)
                return false;

            final String versionSuffix = strmStoreName.substring(idx+1);

            // check the version suffix format
            return versionSuffix.matches(Base64.insert("", -53 - -54));
        }

        return false;
    }


    /**
     * Logs an error about bad DVR content found in storage and
     * renames its stream store.
     *
     * @param dvrStorage The file system holding the stream store
     * @param ctxStr The application context string
     * @param strmStoreName The stream store directory name
     */
    protected void handleBadDvrFolder(final IDvrFileSystem dvrStorage, final String ctxStr, final String strmStoreName)
    {
        String newFolderName = determineNewBadFolderName(dvrStorage, strmStoreName);

        WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 43 * 57),
                    Base64.insert("", 27 * 45), ctxStr, strmStoreName, newFolderName));


        if (!dvrStorage.rename(strmStoreName, newFolderName))
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(61 + 61, ""),
                    FileChunk.getChars(47 * 27, ""), ctxStr, strmStoreName, newFolderName));
        }
    }

    protected String determineNewBadFolderName(final IDvrFileSystem dvrStorage, final String strmStoreName)
    {
        // append the bad folder suffix
        String newFolderName = strmStoreName + Base64.insert("", 43 * 13);


        if (!dvrStorage.exists(newFolderName))
            return newFolderName;

        // look for an iteration to append that is open
        int append = 0;

        while (true)
        {
            newFolderName = strmStoreName + Base64.insert("", 45 - 31) + append;

            if (!dvrStorage.exists(newFolderName))
                return newFolderName;

            append++;
        }
    }


    /**
     * Retrieve and load the manifest for a single archived
     * recording from storage into memory.  Return the manifest
     * for further inspection by the caller or null if
     * an error was encountered.
     *
     * @param strmStoreName The directory
     * @return DvrManifestHolder
     */
    private final DvrManifestHolder loadManifest(final String strmStoreName)
    {
        // create the dvrStorage object
        IDvrFileSystem dvrStorage = DvrFileSystemFactory.createInstance(
                                                appInstance,
                                                getFileSystemClass(),
                                                getDvrStorageDirectory(),
                                                appInstance.getContextStr()+IDvrFileSystem.separator+strmStoreName);

        DvrPrimaryManifestParser psParser = new DvrPrimaryManifestParser(appInstance, dvrStorage);
        DvrManifestHolder manifest = psParser.retrieveManifest();

        if (manifest != null)
        {
            // read two boolean properties with a default of false; the results are not used
            manifest.getPropertyBoolean(Base64.insert("", 61 * 61), false);
            manifest.getPropertyBoolean(FileChunk.getChars(51 * 15, ""), false);
        }

        return manifest;
    }



    protected void loadStreamVersions(SortedSet<Integer> versions) {
        IDvrStreamVersionHandler versionHandler = getStreamVersionHandler();

        String strmStoreName;
        String strmName = streamName;

        // Load the version manifests
        for (Integer version : versions) {
            if (!shouldLoadStreamVersion(strmName, version, versions)) {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 53 * 13),
                        FileChunk.getChars(214 / 34, ""), appInstance.getContextStr(), strmName, version));
                continue;
            }

            // append the version number to the stream name for the name in storage
            strmStoreName = strmName + "" + version;

            DvrManifestHolder manifest = loadManifest(strmStoreName);
            if (manifest == null) {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(39 * 49, ""),
                        FileChunk.getChars(308 / 52, ""), appInstance.getContextStr(), strmName, version));
                continue;
            }

            versionHandler.handleArchivedStream(dvrMgr, strmName, strmStoreName, versions, manifest);
        }

        if (!dvrMgr.getStreamStores().isEmpty() && versionHandler != null) {
            // assign the recording store, which also becomes the default streaming store
            if (dvrMgr.canRecord()) {
                IDvrStreamStore rStore = versionHandler.determineExistingStoreForRecording(dvrMgr, strmName);

                if (rStore != null) {
                    dvrMgr.setRecordingStreamStore(rStore);
                    dvrMgr.setDefaultStreamingStore(rStore);
                }
            }

            // assign the store for playing as default streaming store if one is found
            IDvrStreamStore dStore = versionHandler.determineExistingStoreForPlaying(dvrMgr, strmName);
            if (dStore != null) {
                dvrMgr.setDefaultStreamingStore(dStore);
            }
        }
    }

    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }

    public IDvrStreamVersionHandler getStreamVersionHandler() {
        return streamVersionHandler;
    }

    public void setStreamVersionHandler(
            IDvrStreamVersionHandler streamVersionHandler) {
        this.streamVersionHandler = streamVersionHandler;
    }

    /**
     * Set the DVR storage directory.
     *
     * @param path The DVR storage directory name
     */
    public void setDvrStorageDirectory(String path)
    {
        this.dvrStorageDir = path;
    }

    public String getDvrStorageDirectory()
    {
        return dvrStorageDir;
    }

    public void setFileSystemClass(String fileSystemClass)
    {
        this.fileSystemClass = fileSystemClass;
    }

    public String getFileSystemClass()
    {
        return fileSystemClass;
    }

}
