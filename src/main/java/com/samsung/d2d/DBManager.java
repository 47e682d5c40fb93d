/*
 * Keeps one in-memory list of paired devices, each with a map from trust UUID to a shared-folder
 * record, and saves it with the local device name to one configuration file in the app's private
 * storage. initialize sets the storage path and loads that file, and the mutating methods rewrite
 * the whole file right after changing the list. Trust additions and removals are mirrored into
 * TrustFolderManager, which holds a folder per source path while some device still shares it.
 * Query methods flatten the records into TrustFolderData objects or counts, and static helpers
 * read the wlan0 interface's MAC, IP and broadcast addresses and list folder contents.
 */
package com.samsung.d2d;

import android.content.Context;

import com.samsung.d2d.db.TrustFolder;
import com.samsung.d2d.db.TrustFolderManager;
import com.samsung.d2d.util.D2DFileFilter;
import com.samsung.d2d.util.D2DUtil;
import com.samsung.d2d.util.Logger;
import com.samsung.sphoto.decoder.Utils.SDCardHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DBManager
{
    /**
     * Tag passed to Logger.debug by getFileList.
     */
    private static final String CLASS_NAME = "DBManager";

    public static final String NULL_UUID = "null";

    /**
     * Name of the configuration file inside mStoragePath, used by both the XML and the binary load
     * and save paths.
     */
    private final String fileName = "configuration.d2d";
    /**
     * Created lazily by getInstance; initialize and clearAllConfiguration also reach the shared
     * state through it.
     */
    private static DBManager mInstance = null;

    /**
     * Local device name; "Anonymous" is both the start value and what clearAllConfiguration
     * restores, and loadConfiguration replaces it with the stored name.
     */
    private String mDeviceName = "Anonymous";
    /**
     * Absolute path of the private "d2d" directory; it stays null until initialize receives a
     * non-null Context, so loads and saves belong after that call.
     */
    private String mStoragePath = null;

    private DBSerializerXML dbSerializerXML = null;

    /**
     * Interface name matched case-insensitively by getDeviceMACAddress, getIPAddress and
     * getBroadcastAddress before each falls back to the local host.
     */
    private static String WLAN0 = "wlan0";

    /**
     * Selects the XML serializer instead of the binary one.
     */
    private final boolean useXML = true;

    /* Filter to find out files with the following extensions. */
    private final static D2DFileFilter mFilenameFilter = new D2DFileFilter();

    /**
     @brief Constructor
     */
    private DBManager()
    {
        // Private so instances come only from getInstance; the device list is filled later by
        // loadConfiguration, not here.
        dbSerializerXML = new DBSerializerXML();
    }

    /**
     * Sets the storage path first because loadConfiguration builds the file path from it; a null
     * Context leaves path and list untouched and loads nothing. Calling it again repeats the load.
     */
    public static void initialize( Context context )
    {
        if ( context != null )
        {
            getInstance().mStoragePath = context.getDir( "d2d", Context.MODE_PRIVATE ).getAbsolutePath();
            getInstance().loadConfiguration();
        }
    }

    /**
     @brief Returns singleton instance of DBManager

     @return singleton instance of DBManager
     */
    public static DBManager getInstance()
    {
        // Creates the instance on the first call only, so all callers share one device list and
        // one device name.
        if ( mInstance == null )
        {
            mInstance = new DBManager();
        }

        return mInstance;
    }

    /**
     * Public entry to the private load, for re-reading the file once initialize has set the path.
     */
    public void loadConfig()
    {
        loadConfiguration();
    }

    /**
     @brief Save static configuration data as XML file.
     */
    private void saveConfiguration()
    {
        // useXML is final and true; this branch writes the device list, the format tag "0.1" and
        // the device name to the storage path joined with "/configuration.d2d".
        if ( useXML == true )
        {
            dbSerializerXML.saveConfigurationXML( mDeviceList, "0.1", mDeviceName, mStoragePath
                    + "/" + fileName );

            return;
        }

        saveConfigurationBinary();
    }

    /**
     @brief Save static configuration data as binary file.
     */
    private void saveConfigurationBinary()
    {
        // Writes the list with Java serialization and then the name as modified UTF-8;
        // loadConfigurationBinary reads them back in this same order, so both must change
        // together.
        File home = new File( mStoragePath, fileName );
        FileOutputStream fout = null;
        ObjectOutputStream objectFOS = null;

        try
        {
            fout = new FileOutputStream( home );
            objectFOS = new ObjectOutputStream( fout );

            objectFOS.writeObject( mDeviceList );
            objectFOS.writeUTF( mDeviceName );
        }
        catch ( FileNotFoundException e )
        {
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                objectFOS.close();
                fout.close();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     @brief Load static configuration data from XML file.
     */
    private void loadConfiguration()
    {
        // A missing file means nothing was saved yet: the early return keeps the empty list and
        // the "Anonymous" name.
        if ( useXML == true )
        {
            File home = new File( mStoragePath, fileName );
            if ( home.exists() == false )
            {
                return;
            }

            // The serializer is handed the live device list, and its return value becomes the
            // device name.
            mDeviceName = dbSerializerXML.loadConfigurationXMLFromFile( mDeviceList, mStoragePath
                    + "/" + fileName );

            return;
        }

        loadConfigurationBinary();
    }

    /**
     @brief Load static configuration data from binary file.
     */
    private void loadConfigurationBinary()
    {
        FileInputStream fin = null;
        ObjectInputStream ois = null;

        try
        {
            File home = new File( mStoragePath, fileName );
            if ( home.exists() == false )
            {
                return;
            }

            fin = new FileInputStream( home );
            ois = new ObjectInputStream( fin );

            ArrayList< DeviceInformation > configuration = null;

            try
            {
                // The unchecked cast relies on the file holding an ArrayList of DeviceInformation,
                // the type saveConfigurationBinary writes first.
                configuration = (ArrayList< DeviceInformation >) ois.readObject();
                mDeviceName = ois.readUTF();

                if ( mDeviceList != null )
                {
                    // Contents are replaced rather than the field reassigned, since mDeviceList is
                    // final and callers may hold it through getDeviceList.
                    mDeviceList.clear();
                    mDeviceList.addAll( configuration );
                }
            }

            catch ( ClassNotFoundException e )
            {
                e.printStackTrace();
            }
            finally
            {
                // Clearing the temporary list after addAll leaves mDeviceList intact, as addAll
                // copied the element references.
                if ( configuration != null )
                {
                    configuration.clear();
                }
            }
        }
        catch ( FileNotFoundException e )
        {
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // The null checks cover the early return for a missing file and a failure while
                // opening either stream.
                if ( ois != null )
                {
                    ois.close();
                }
                if ( fin != null )
                {
                    fin.close();
                }
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     @brief Removes all static configuration data.
     */
    public void clearAllConfiguration()
    {
        // Resets name and list in memory, then overwrites the file so the cleared state survives a
        // restart; TrustFolderManager is not touched.
        mDeviceName = "Anonymous";
        DBManager.getInstance().mDeviceList.clear();
        getInstance().saveConfiguration();
    }

    /**
     @brief Removes all internal files(.d2dtemp) from shared folders.
     */
    public void clearD2DTempFiles()
    {
        // Scans the source path of every trust record of every device and deletes files ending in
        // ".d2dtemp" directly inside it; subfolders are not searched.
        Iterator< Map.Entry< String, TrustFolderInformation > > iter;
        Map.Entry< String, TrustFolderInformation > pair;
        TrustFolderInformation folderinfo;

        DeviceInformation deviceInfo = null;

        for ( int cnt = 0; cnt < mDeviceList.size(); cnt++ )
        {
            deviceInfo = mDeviceList.get( cnt );

            for (iter = deviceInfo.trustFolderInfoList.entrySet().iterator(); iter.hasNext(); )
            {
                pair = (Map.Entry< String, TrustFolderInformation >) iter.next();
                folderinfo = deviceInfo.trustFolderInfoList.get( pair.getKey() );

                File fileRoot = new File( folderinfo.srcPath );

                // Source paths that are gone or are plain files are skipped.
                if ( fileRoot.exists() == true && fileRoot.isDirectory() == true )
                {
                    File[] files = fileRoot.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.endsWith(".d2dtemp");
                        }
                    });
                    for ( File f : files )
                    {
                        // Files on the SD card are deleted through SDCardHelper, the rest with
                        // File.delete, whose result is ignored.
                        if ( SDCardHelper.getInstance().isFolderFromSdCard( f.getPath() ) == true )
                        {
                            SDCardHelper.getInstance().deleteFile( f.getPath() );
                        }
                        else
                        {
                            if ( f.exists() == true )
                            {
                                f.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     @brief Returns my device name.

     @see setDeviceName

     @return device name
     */
    public String getDeviceName()
    {
        return mDeviceName;
    }

    /**
     * Saves at once, so each rename rewrites the whole configuration file.
     */
    public void setDeviceName( String deviceName )
    {
        mDeviceName = deviceName;
        saveConfiguration();
    }

    /**
     @brief Checks whether this folder is shared or not.

     @param folderPath Path of folder to know.

     @return true if folderPath is shared folder otherwise false
     */
    public boolean hasTrust( String folderPath )
    {
        // Matches source paths case-insensitively over all devices; the break leaves only the
        // inner loop, and the outer loop keeps going with ret already true. A null path gives
        // false.
        boolean ret = false;
        Iterator< Map.Entry< String, TrustFolderInformation > > iter;
        TrustFolderInformation folderinfo;
        Map.Entry< String, TrustFolderInformation > pair;

        if ( folderPath != null )
        {
            DeviceInformation deviceInfo = null;
            for ( int cnt = 0; cnt < mDeviceList.size(); cnt++ )
            {
                deviceInfo = mDeviceList.get( cnt );

                for (iter = deviceInfo.trustFolderInfoList.entrySet().iterator(); iter.hasNext(); )
                {
                    pair = (Map.Entry< String, TrustFolderInformation >) iter.next();
                    folderinfo = deviceInfo.trustFolderInfoList.get( pair.getKey() );

                    if ( folderinfo.srcPath.compareToIgnoreCase( folderPath ) == 0 )
                    {
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * True only when the device found by exact MAC has a non-null entry for the UUID; other
     * devices are not searched.
     */
    public boolean hasTrust( String macAddress, String trustUUID )
    {
        DeviceInformation deviceInformation = null;
        boolean result = false;

        if ( macAddress == null )
        {
            return result;
        }

        if ( trustUUID == null )
        {
            return result;
        }

        deviceInformation = getDeviceInformaiton( macAddress );

        if ( deviceInformation == null )
        {
            return result;
        }

        // A key mapped to null counts as no trust.
        if ( deviceInformation.trustFolderInfoList.get( trustUUID ) == null )
        {
            // There is no matched trustUUID
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Unlike hasTrust(String), compares the destination path, case-insensitively, and only within
     * the one device found by exact MAC.
     */
    public boolean hasTrustUsingPath( String macAddress, String folderPath )
    {
        DeviceInformation deviceInformation = null;
        Iterator< Map.Entry< String, TrustFolderInformation > > iter;
        Map.Entry< String, TrustFolderInformation > pair;
        boolean result = false;
        TrustFolderInformation info;

        if ( macAddress == null )
        {
            return result;
        }
        if ( folderPath == null )
        {
            return result;
        }

        deviceInformation = getDeviceInformaiton( macAddress );

        if ( deviceInformation == null )
        {
            return result;
        }

        for (iter = deviceInformation.trustFolderInfoList.entrySet().iterator(); iter.hasNext(); )
        {
            pair = (Map.Entry< String, TrustFolderInformation >) iter.next();
            info = deviceInformation.trustFolderInfoList.get( pair.getKey() );

            if ( info.dstPath.compareToIgnoreCase( folderPath ) == 0 )
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     @brief This method is used to register the shared folder.<br>
     (not real sharing but folder information)

     @param device DeviceInformation object to share folder with.

     @param trustUUID UUID generated by DBManager instance.
     @param srcPath Source folder path.
     @param dstPath Destination folder path.

     @return true if it is completed to register and save shared folder otherwise false
     */
    public boolean addTrust( DeviceInformation device, String trustUUID, String srcPath,
            String dstPath, int trustMode )
    {
        TrustFolder trustFolder;
        Iterator< Map.Entry< String, TrustFolderInformation > > iter;
        DeviceInformation deviceInfo = null;
        TrustFolderInformation folderinfo;
        Map.Entry< String, TrustFolderInformation > pair;

        // trustMode is not range-checked; any int is stored as given.
        if ( ( device == null ) || ( trustUUID == null ) || ( srcPath == null )
                || ( dstPath == null ) )
        {
            return false;
        }

        int size = mDeviceList.size();
        for ( int cnt = 0; cnt < size; cnt++ )
        {
            deviceInfo = mDeviceList.get( cnt );
            // Device identity is the exact, case-sensitive MAC string, while the paths below
            // compare case-insensitively.
            if ( deviceInfo.macAddress.compareTo( device.macAddress ) == 0 )
            {
                /* This trust UUID is already registered for the device. */
                if ( deviceInfo.trustFolderInfoList.containsKey( trustUUID ) == true )
                {
                    return false;
                }

                // Also rejects the same source and destination pair with the same mode under
                // another UUID; "/DCIM" and "/dcim" count as equal here.
                for (iter = deviceInfo.trustFolderInfoList.entrySet().iterator(); iter.hasNext(); )
                {
                    pair = (Map.Entry< String, TrustFolderInformation >) iter.next();
                    folderinfo = deviceInfo.trustFolderInfoList.get( pair.getKey() );

                    if ( ( folderinfo.srcPath.compareToIgnoreCase( srcPath ) == 0 )
                            && ( folderinfo.dstPath.compareToIgnoreCase( dstPath ) == 0 )
                            && folderinfo.trustMode == trustMode )
                    {
                        return false;
                    }
                }

                // New records start with -1 for both sync IDs, the same value the get*LastSyncId
                // methods return for an unknown UUID.
                deviceInfo.trustFolderInfoList.put( trustUUID, new TrustFolderInformation( trustUUID,
                        -1, -1, trustMode, srcPath, dstPath ) );

                // The file is saved before TrustFolderManager is updated; the manager gets a
                // folder only when getTrustFolder finds none for the path, so two devices sharing
                // one source path add it once.
                saveConfiguration();

                trustFolder = TrustFolderManager.getInstance().getTrustFolder( srcPath );
                if ( trustFolder == null )
                {
                    TrustFolderManager.getInstance().addTrustFolder( srcPath );
                }
                TrustFolderManager.getInstance().print();
                return true;
            }
        }

        /* Device with this MAC is not registered yet, so add it. */
        mDeviceList.add( device );

        /* Register folder information at new device. write to configure. */
        for ( DeviceInformation dInfo : mDeviceList )
        {
            // This finds the device just added, since the earlier scan found no other with this
            // MAC; the caller's object itself is stored, so the put below also shows through the
            // caller's reference.
            if ( dInfo.macAddress.compareTo( device.macAddress ) == 0 )
            {
                dInfo.trustFolderInfoList.put( trustUUID, new TrustFolderInformation( trustUUID, -1,
                        -1, trustMode, srcPath, dstPath ) );
                saveConfiguration();

                trustFolder = TrustFolderManager.getInstance().getTrustFolder( srcPath );
                if ( trustFolder == null )
                {
                    TrustFolderManager.getInstance().addTrustFolder( srcPath );
                }
                TrustFolderManager.getInstance().print();

                return true;
            }
        }

        return false;
    }

    /**
     @brief This method is used to unregister the shared folder.<br>
     (not real sharing but folder information)

     @param trustUUID UUID generated by DBManager instance.
     */
    public void removeTrust( String trustUUID )
    {
        // Removes the UUID from the first device holding it, drops devices left without folders,
        // saves, and lets TrustFolderManager forget the source path when no device shares it any
        // more.
        if ( trustUUID == null )
        {
            return;
        }

        int cnt = 0;
        DeviceInformation deviceInfo = null;
        TrustFolderInformation folderInfo = null;
        String strsrcPath = null;

        for ( cnt = 0; cnt < mDeviceList.size(); cnt++ )
        {
            deviceInfo = mDeviceList.get( cnt );

            if ( deviceInfo.trustFolderInfoList.containsKey( trustUUID ) == true )
            {
                folderInfo = deviceInfo.trustFolderInfoList.get( trustUUID );
                strsrcPath = folderInfo.srcPath;
                deviceInfo.trustFolderInfoList.remove( trustUUID );
                break;
            }
        }

        // Each removal shifts indices, so the scan restarts from 0 after every removal and the
        // outer loop ends when a pass reaches the end without removing. Example: folder counts [0,
        // 2, 0] lose index 0, giving [2, 0], then index 1, giving [2], and that pass ends with cnt
        // 1 equal to size 1.
        cnt = 0;
        for ( ; cnt != mDeviceList.size(); )
        {
            for ( cnt = 0; cnt < mDeviceList.size(); cnt++ )
            {
                deviceInfo = mDeviceList.get( cnt );
                if ( deviceInfo.trustFolderInfoList.size() == 0 )
                {
                    mDeviceList.remove( cnt );
                    break;
                }
            }
        }

        saveConfiguration();

        // Checked after the removal so the lookup no longer sees the record; hasTrust compares
        // case-insensitively, so another device sharing "/dcim" keeps "/DCIM" registered.
        if ( hasTrust( strsrcPath ) == false )
        {
            TrustFolderManager.getInstance().removeTrustFolder( strsrcPath );
        }
    }

    /**
     @brief Returns original path from UUID that is unique ID for each shared folder.

     @see addTrust

     @param trustUUID trust UUID
     @return File path corresponds to trustUUID
     */
    public String getFolderPath( String trustUUID )
    {
        // Returns the source path of the first device holding the UUID, or null when none does.
        int cnt = 0;
        DeviceInformation deviceInfo = null;
        TrustFolderInformation folderInfo = null;

        int size = mDeviceList.size();
        for ( cnt = 0; cnt < size; cnt++ )
        {
            deviceInfo = mDeviceList.get( cnt );

            if ( deviceInfo.trustFolderInfoList.containsKey( trustUUID ) == true )
            {
                folderInfo = deviceInfo.trustFolderInfoList.get( trustUUID );

                return folderInfo.srcPath;
            }
        }

        return null;
    }

    /**
     * Returns -1 for a null or unknown UUID, the same value a fresh record holds, so the two cases
     * look alike to callers.
     */
    public int getSrcLastSyncId( String trustUUID )
    {
        int cnt = 0;
        DeviceInformation deviceInfo = null;
        TrustFolderInformation folderInfo = null;

        if ( trustUUID == null )
        {
            return -1;
        }

        for ( cnt = 0; cnt < mDeviceList.size(); cnt++ )
        {
            deviceInfo = mDeviceList.get( cnt );

            if ( deviceInfo.trustFolderInfoList.containsKey( trustUUID ) == true )
            {
                folderInfo = deviceInfo.trustFolderInfoList.get( trustUUID );
                return folderInfo.srcLastSyncId;
            }
        }

        return -1;
    }

    /**
     * Same lookup as getSrcLastSyncId, returning the destination-side ID.
     */
    public int getDstLastSyncId( String trustUUID )
    {
        int cnt = 0;
        DeviceInformation deviceInfo = null;
        TrustFolderInformation folderInfo = null;

        if ( trustUUID == null )
        {
            return -1;
        }

        for ( cnt = 0; cnt < mDeviceList.size(); cnt++ )
        {
            deviceInfo = mDeviceList.get( cnt );

            if ( deviceInfo.trustFolderInfoList.containsKey( trustUUID ) == true )
            {
                folderInfo = deviceInfo.trustFolderInfoList.get( trustUUID );
                return folderInfo.dstLastSyncId;
            }
        }

        return -1;
    }

    /**
     * Returns -1 for a null or unknown UUID, otherwise the mode stored by addTrust.
     */
    public int getTrustMode( String trustUUID )
    {
        int cnt = 0;
        DeviceInformation deviceInfo = null;
        TrustFolderInformation folderInfo = null;

        if ( trustUUID == null )
        {
            return -1;
        }

        for ( cnt = 0; cnt < mDeviceList.size(); cnt++ )
        {
            deviceInfo = mDeviceList.get( cnt );

            if ( deviceInfo.trustFolderInfoList.containsKey( trustUUID ) == true )
            {
                folderInfo = deviceInfo.trustFolderInfoList.get( trustUUID );
                return folderInfo.trustMode;
            }
        }

        return -1;
    }

    /**
     * Random UUID in the usual 36-character text form, the kind of key addTrust takes.
     */
    public synchronized String generateUUID()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Exact, case-sensitive MAC match; returns the stored object itself, so changes to it alter
     * the in-memory list without saving.
     */
    public DeviceInformation getDeviceInformaiton( String macAddress )
    {
        int size = mDeviceList.size();
        for ( int cnt = 0; cnt < size; cnt++ )
        {
            final DeviceInformation information = mDeviceList.get( cnt );
            if ( information.macAddress.compareTo( macAddress ) == 0 )
            {
                return information;
            }
        }

        return null;
    }

    /**
     @brief DeviceInformation object updating

     @param macAddress Device MAC Address
     @param displayName Device Name
     @param ip Device IP Address

     @return true if DeviceInformation was updated and saved otherwise false
     */
    public boolean updateDeviceInformation( String macAddress, String displayName, String ip )
    {
        if ( macAddress == null )
        {
            return false;
        }

        int size = mDeviceList.size();
        for ( int cnt = 0; cnt < size; cnt++ )
        {
            DeviceInformation deviceInfo = mDeviceList.get( cnt );

            /* Update device information if there is already same MAC. */
            if ( deviceInfo.macAddress.compareTo( macAddress ) == 0 )
            {
                boolean isUpdated = false;

                // Name changes are detected with compareTo, so a change of case alone counts.
                if ( deviceInfo.displayName.compareTo( displayName ) != 0 )
                {
                    deviceInfo.displayName = displayName;
                    isUpdated = true;
                }

                if ( deviceInfo.ip == null
                        || ( deviceInfo.ip != null && deviceInfo.ip.compareTo( ip ) != 0 ) )
                {
                    deviceInfo.ip = ip;
                    isUpdated = true;
                }

                if ( isUpdated == true )
                {
                    saveConfiguration();
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     @brief DeviceInformation object deletion

     @param macAddress Device MAC Address to delete

     @return true on success otherwise false
     */
    public boolean deleteDevice( String macAddress )
    {
        // Removes only the first device with this MAC and saves; TrustFolderManager keeps its
        // folders. A null MAC skips every entry and gives false.
        int size = mDeviceList.size();
        for ( int cnt = 0; cnt < size; cnt++ )
        {
            DeviceInformation deviceInfo = mDeviceList.get( cnt );
            if ( macAddress == null || deviceInfo.macAddress.compareTo( macAddress ) != 0 )
            {
                continue;
            }

            mDeviceList.remove( cnt );
            saveConfiguration();
            return true;
        }

        return false;
    }

    /**
     * Hands out the live list; edits made through it reach every other method but are not written
     * until the next save.
     */
    public ArrayList< DeviceInformation > getDeviceList()
    {
        return mDeviceList;
    }

    /**
     * Display name of the first exact-MAC match, or null.
     */
    public String getDeviceName( String macAddress )
    {
        int size = mDeviceList.size();
        for ( int cnt = 0; cnt < size; cnt++ )
        {
            DeviceInformation deviceInfo = mDeviceList.get( cnt );

            if ( deviceInfo.macAddress.compareTo( macAddress ) == 0 )
            {
                return deviceInfo.displayName;
            }
        }

        return null;
    }

    /**
     @brief Updates last sync IDs of a shared folder.

     @param macAddress Device MAC Address
     @param trustUUID trust UUID
     @param sourceLastSyncId Source side last sync ID
     @param dstLastSyncId Target side last sync ID

     @return false if the device has no such shared folder otherwise true
     */
    public boolean updateTrustFolderLastSyncId( String macAddress, String trustUUID,
            int sourceLastSyncId, int dstLastSyncId )
    {
        // Returns false only when the device exists without that UUID; when no device has the MAC
        // the loop ends and true is returned without saving.
        int size = mDeviceList.size();
        for ( int cnt = 0; cnt < size; cnt++ )
        {
            DeviceInformation dInfo = mDeviceList.get( cnt );
            if ( dInfo.macAddress.compareTo( macAddress ) != 0 )
            {
                continue;
            }

            if ( dInfo.trustFolderInfoList.containsKey( trustUUID ) == false )
            {
                return false;
            }

            TrustFolderInformation trustFolder = dInfo.trustFolderInfoList.get( trustUUID );
            trustFolder.srcLastSyncId = sourceLastSyncId;
            trustFolder.dstLastSyncId = dstLastSyncId;

            saveConfiguration();
            break;
        }

        return true;
    }

    /**
     * Removes the record from the first exact-MAC device and saves. Returns false only when that
     * device lacks the UUID, true when no device matches. Unlike removeTrust, it keeps a device
     * with no folders left and does not update TrustFolderManager.
     */
    public boolean deleteSharedFolder( String macAddress, String trustUUID )
    {
        boolean result = true;
        int size = mDeviceList.size();

        for ( int cnt = 0; cnt < size; cnt++ )
        {
            DeviceInformation deviceInfo = mDeviceList.get( cnt );

            if ( deviceInfo.macAddress.compareTo( macAddress ) != 0 )
            {
                continue;
            }

            if ( deviceInfo.trustFolderInfoList.containsKey( trustUUID ) == true )
            {
                deviceInfo.trustFolderInfoList.remove( trustUUID );
                saveConfiguration();
            }
            else
            {
                result = false;
            }

            break;
        }

        return result;
    }

    /**
     * Empties the folder map of the first matching device and saves; the device entry itself stays
     * in the list.
     */
    public void deleteSharedFolderAll( String macAddress )
    {
        int size = mDeviceList.size();

        for ( int cnt = 0; cnt < size; cnt++ )
        {
            DeviceInformation deviceInfo = mDeviceList.get( cnt );

            if ( deviceInfo.macAddress.compareTo( macAddress ) == 0 )
            {
                deviceInfo.trustFolderInfoList.clear();
                saveConfiguration();
                break;
            }
        }
    }

    /**
     * Returns a new list holding the stored record objects; a device with an empty map, like an
     * unknown MAC, yields an empty list, never null.
     */
    public ArrayList< TrustFolderInformation > getSharedFolder( String macAddress )
    {
        int size = mDeviceList.size();

        for ( int cnt = 0; cnt < size; cnt++ )
        {
            DeviceInformation deviceInfo = mDeviceList.get( cnt );

            if ( deviceInfo.macAddress.compareTo( macAddress ) == 0 )
            {
                if ( deviceInfo.trustFolderInfoList.size() > 0 )
                {
                    return new ArrayList< TrustFolderInformation >(
                            deviceInfo.trustFolderInfoList.values() );
                }
            }
        }

        return new ArrayList< TrustFolderInformation >();
    }

    /**
     * Compares the record's own trustUUID field, not the map key, case-insensitively, and returns
     * the first hit across all devices, or null.
     */
    public TrustFolderData getTrustFolderData( String trustUUID )
    {
        for ( DeviceInformation deviceInfo : mDeviceList )
        {
            for (Iterator< Map.Entry< String, TrustFolderInformation > > iter = deviceInfo.trustFolderInfoList
                    .entrySet().iterator(); iter.hasNext(); )
            {
                Map.Entry< String, TrustFolderInformation > pair = (Map.Entry< String, TrustFolderInformation >) iter
                        .next();
                TrustFolderInformation trustFolderInfo = deviceInfo.trustFolderInfoList.get( pair
                        .getKey() );

                if ( trustFolderInfo.trustUUID.equalsIgnoreCase( trustUUID ) == false )
                {
                    continue;
                }

                return new TrustFolderData( trustFolderInfo.srcPath, trustFolderInfo.dstPath,
                        deviceInfo.macAddress, deviceInfo.displayName, trustFolderInfo.trustUUID,
                        trustFolderInfo.trustMode );
            }
        }

        return null;
    }

    /**
     * Largest number of trust records sharing one source path. Example: "/A" shared with two
     * devices and "/B" with one gives 2; no records give 0.
     */
    public int getMaximumTrustCountForEachFolder()
    {
        int nMaxCount = 0;

        ArrayList<String> pathList = getTrustFolderPathList();

        for ( String strPath: pathList )
        {
            int nTemp = getTrustFolderList( strPath ).size();
            if ( nMaxCount < nTemp )
            {
                nMaxCount = nTemp;
            }
        }

        return nMaxCount;
    }

    /**
     * Distinct source paths in device order; contains uses equals, so paths differing only in case
     * are listed separately.
     */
    public ArrayList<String> getTrustFolderPathList()
    {
        int nDeviceCount = 0;
        int i = 0;
        DeviceInformation deviceInfo = null;
        TrustFolderInformation trustInfo = null;
        Iterator<Map.Entry<String, TrustFolderInformation>> iter = null;
        Map.Entry<String, TrustFolderInformation> pair = null;

        nDeviceCount = mDeviceList.size();

        ArrayList<String> trustFolderPathList = new ArrayList<String>();

        for ( i = 0; i < nDeviceCount; i++ )
        {
            deviceInfo = mDeviceList.get( i );

            for (iter = (deviceInfo.trustFolderInfoList.entrySet()).iterator(); iter.hasNext(); )
            {
                pair = (Map.Entry<String, TrustFolderInformation>) iter.next();
                trustInfo = deviceInfo.trustFolderInfoList.get( pair.getKey() );

                if ( !trustFolderPathList.contains( trustInfo.srcPath ) )
                {
                    trustFolderPathList.add( trustInfo.srcPath );
                }
            }
        }

        return trustFolderPathList;
    }

    /**
     * Returns null for a null path, otherwise every record whose source path matches
     * case-insensitively. Each result carries the caller's string, not the stored one: stored
     * "/DCIM" queried as "/dcim" yields data with "/dcim".
     */
    public ArrayList< TrustFolderData > getTrustFolderList( String srcPath )
    {
        int cnt = 0;
        Iterator< Map.Entry< String, TrustFolderInformation > > iter;
        ArrayList< TrustFolderData > trustFolderList = null;
        DeviceInformation deviceInfo = null;
        Map.Entry< String, TrustFolderInformation > pair;
        TrustFolderInformation trustInfo;
        if ( srcPath == null )
        {
            return null;
        }

        int size = mDeviceList.size();

        trustFolderList = new ArrayList< TrustFolderData >();

        for ( cnt = 0; cnt < size; cnt++ )
        {
            deviceInfo = mDeviceList.get( cnt );

            for (iter = (deviceInfo.trustFolderInfoList.entrySet()).iterator(); iter.hasNext(); )
            {
                pair = (Map.Entry< String, TrustFolderInformation >) iter.next();
                trustInfo = deviceInfo.trustFolderInfoList.get( pair.getKey() );
                if ( trustInfo.srcPath.compareToIgnoreCase( srcPath ) == 0 )
                {
                    trustFolderList.add( new TrustFolderData( srcPath, trustInfo.dstPath,
                            deviceInfo.macAddress, deviceInfo.displayName, trustInfo.trustUUID,
                            trustInfo.trustMode ) );
                }
            }
        }

        return trustFolderList;
    }

    /**
     * Flattens every record of every device into one list, each paired with its device's MAC and
     * display name.
     */
    public ArrayList< TrustFolderData > getTrustFolderList()
    {
        int cnt = 0;
        Iterator< Map.Entry< String, TrustFolderInformation > > iter;
        DeviceInformation deviceInfo = null;
        Map.Entry< String, TrustFolderInformation > pair;
        TrustFolderInformation trustInfo;

        int size = mDeviceList.size();

        ArrayList< TrustFolderData > trustFolderList = new ArrayList< TrustFolderData >();

        for ( cnt = 0; cnt < size; cnt++ )
        {
            deviceInfo = mDeviceList.get( cnt );

            for (iter = (deviceInfo.trustFolderInfoList.entrySet()).iterator(); iter.hasNext(); )
            {
                pair = (Map.Entry< String, TrustFolderInformation >) iter.next();
                trustInfo = deviceInfo.trustFolderInfoList.get( pair.getKey() );
                trustFolderList.add( new TrustFolderData( trustInfo.srcPath, trustInfo.dstPath,
                        deviceInfo.macAddress, deviceInfo.displayName, trustInfo.trustUUID,
                        trustInfo.trustMode ) );
            }
        }

        return trustFolderList;
    }

    /**
     * Counts the matching records in both-way mode; with getTrustCopyCnt it splits
     * getTrustFolderList(srcPath) in two, so for a non-null path the two counts add up to its
     * size. A null path gives 0.
     */
    public int getTrustSyncCnt( String srcPath )
    {
        int ret = 0;
        ArrayList< TrustFolderData > trustFolderList = null;
        trustFolderList = getTrustFolderList( srcPath );
        if ( trustFolderList != null )
        {
            for ( TrustFolderData data : trustFolderList )
            {
                // trust mode 3 is sync, every other mode is copy
                if ( data.trustMode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY )
                {
                    ret++;
                }
            }
        }
        return ret;
    }

    /**
     * Complement of getTrustSyncCnt: counts the matching records in any mode other than both-way.
     */
    public int getTrustCopyCnt( String srcPath )
    {
        int ret = 0;
        ArrayList< TrustFolderData > trustFolderList = null;
        trustFolderList = getTrustFolderList( srcPath );
        if ( trustFolderList != null )
        {
            for ( TrustFolderData data : trustFolderList )
            {
                if ( data.trustMode != TrustFolderInformation.TRUST_TYPE_BOTH_WAY )
                {
                    ret++;
                }
            }
        }
        return ret;
    }

    /**
     * Uses the map keys as a set, so each source path counts once however many devices sync it;
     * paths compare exactly here. Example: "/A" synced with two devices and "/B" with one gives 2.
     */
    public int getTrustSyncFolderCnt()
    {
        int cnt = 0;
        DeviceInformation deviceInfo = null;
        Iterator< Map.Entry< String, TrustFolderInformation > > iter;

        HashMap< String, Integer > trustMap = new HashMap< String, Integer >();

        TrustFolderInformation trustInfo;
        Map.Entry< String, TrustFolderInformation > pair;

        int size = mDeviceList.size();

        for ( cnt = 0; cnt < size; cnt++ )
        {
            deviceInfo = mDeviceList.get( cnt );

            for (iter = (deviceInfo.trustFolderInfoList.entrySet()).iterator(); iter.hasNext(); )
            {
                pair = (Map.Entry< String, TrustFolderInformation >) iter.next();
                trustInfo = deviceInfo.trustFolderInfoList.get( pair.getKey() );
                if ( trustInfo.trustMode == TrustFolderInformation.TRUST_TYPE_BOTH_WAY )
                {
                    trustMap.put( trustInfo.srcPath, 1 );
                }
            }
        }

        return trustMap.size();
    }

    /**
     * Same distinct-path count for records not in both-way mode; a path shared in both kinds of
     * mode is counted by both methods.
     */
    public int getTrustCopyFolderCnt()
    {
        int cnt = 0;
        DeviceInformation deviceInfo = null;
        Iterator< Map.Entry< String, TrustFolderInformation > > iter;

        HashMap< String, Integer > trustMap = new HashMap< String, Integer >();

        TrustFolderInformation trustInfo;
        Map.Entry< String, TrustFolderInformation > pair;

        int size = mDeviceList.size();

        for ( cnt = 0; cnt < size; cnt++ )
        {
            deviceInfo = mDeviceList.get( cnt );

            for (iter = (deviceInfo.trustFolderInfoList.entrySet()).iterator(); iter.hasNext(); )
            {
                pair = (Map.Entry< String, TrustFolderInformation >) iter.next();
                trustInfo = deviceInfo.trustFolderInfoList.get( pair.getKey() );
                if ( trustInfo.trustMode != TrustFolderInformation.TRUST_TYPE_BOTH_WAY )
                {
                    trustMap.put( trustInfo.srcPath, 1 );
                }
            }
        }

        return trustMap.size();
    }

    /**
     * Returns the files of the shared folder recorded after lastSyncId, or null if there are none.
     */
    public String[] getFileList( String macAddress, String trustUUID, int lastSyncId )
    {
        if ( ( trustUUID == null ) || ( macAddress == null ) )
        {
            return null;
        }

        int size = 0;
        int cnt = 0;
        TrustFolder folder = null;
        DeviceInformation deviceInfo = null;
        TrustFolderInformation trustInfo = null;

        // Turns the last seen ID into the first ID to fetch: -1 becomes 0, 5 becomes 6, and
        // anything below -1, such as -3, also becomes 0.
        if ( lastSyncId < -1 )
        {
            lastSyncId = 0;
        }
        else
        {
            lastSyncId++;
        }

        Logger.debug( CLASS_NAME, "getFileList", "lastSyncId: " + lastSyncId );

        size = mDeviceList.size();
        for ( cnt = 0; cnt < size; cnt++ )
        {
            deviceInfo = mDeviceList.get( cnt );
            if ( ( deviceInfo != null ) && ( deviceInfo.macAddress != null ) )
            {
                if ( deviceInfo.macAddress.compareTo( macAddress ) == 0 )
                {
                    // Once a device with the MAC holds the UUID, every branch below returns or
                    // breaks, so no later device is consulted.
                    trustInfo = deviceInfo.trustFolderInfoList.get( trustUUID );
                    if ( trustInfo != null )
                    {
                        // Paths that D2DUtil.isAllFolder rejects must be existing directories,
                        // while accepted ones skip that check. Both branches then ask
                        // TrustFolderManager for the folder and return null when it is unknown or
                        // its list is empty, never an empty array.
                        if ( D2DUtil.isAllFolder( trustInfo.srcPath ) == false )
                        {
                            Logger.debug( CLASS_NAME, "getFileList", "trustInfo.srcPath: "
                                    + trustInfo.srcPath );
                            File fileRoot = new File( trustInfo.srcPath );
                            if ( fileRoot.isDirectory() == false )
                            {
                                break;
                            }

                            folder = TrustFolderManager.getInstance().getTrustFolder(
                                    trustInfo.srcPath );
                            if ( folder != null )
                            {
                                List< String > result = folder.getFileList( lastSyncId );
                                if ( result.size() == 0 )
                                {
                                    return null;
                                }
                                return result.toArray( new String[result.size()] );
                            }
                            break;
                        }
                        else
                        {
                            folder = TrustFolderManager.getInstance().getTrustFolder(
                                    trustInfo.srcPath );
                            if ( folder != null )
                            {
                                List< String > result = folder.getFileList( lastSyncId );
                                Logger.debug( CLASS_NAME, "getFileList", "result.size() > 0" );
                                if ( result.size() == 0 )
                                {
                                    return null;
                                }
                                return result.toArray( new String[result.size()] );
                            }
                            break;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Prefers wlan0's hardware address as uppercase hex pairs joined by colons; bytes 0x0A and -1
     * give "0A:FF", because %02X prints a negative byte unsigned. Without wlan0, or after an
     * exception there, it tries the interface bound to the local host address, returning "" if
     * none yields one.
     */
    public static String getDeviceMACAddress()
    {

        try
        {
            Enumeration< NetworkInterface > ne = NetworkInterface.getNetworkInterfaces();

            if ( ne != null )
            {
                // Collections.list copies the enumeration into a list so it can be walked with a
                // for-each loop.
                List< NetworkInterface > interfaceList = Collections.list( ne );
                if ( interfaceList != null )
                {
                    for ( NetworkInterface intf : interfaceList )
                    {
                        if ( intf.getName().equalsIgnoreCase( WLAN0 ) )
                        {
                            byte[] mac = intf.getHardwareAddress();
                            StringBuilder buf = new StringBuilder();

                            if ( mac == null )
                            {
                                // A wlan0 without a hardware address returns "" at once, with no
                                // fallback.
                                return "";
                            }

                            for ( int idx = 0; idx < mac.length; idx++ )
                            {
                                buf.append( String.format( "%02X:", mac[idx] ) );
                            }

                            if ( buf.length() > 0 )
                            {
                                // Drops the trailing colon left by the "%02X:" pattern.
                                buf.deleteCharAt( buf.length() - 1 );
                            }
                            return buf.toString();
                        }
                    }
                }
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        try
        {
            // Fallback: the interface that carries the local host address.
            InetAddress address = InetAddress.getLocalHost();
            NetworkInterface network = NetworkInterface.getByInetAddress( address );
            byte[] mac = network.getHardwareAddress();
            StringBuilder buf = new StringBuilder();

            if ( mac == null )
            {
                return "";
            }

            for ( int idx = 0; idx < mac.length; idx++ )
                buf.append( String.format( "%02X:", mac[idx] ) );
            if ( buf.length() > 0 )
                buf.deleteCharAt( buf.length() - 1 );

            return buf.toString();
        }
        catch ( UnknownHostException e )
        {
            e.printStackTrace();
        }
        catch ( SocketException e )
        {
            e.printStackTrace();
        }
        catch ( SecurityException e )
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the first non-loopback wlan0 address of the asked family, uppercased, with any IPv6
     * zone cut off: "fe80:0:0:0:0:0:0:1%wlan0" becomes "FE80:0:0:0:0:0:0:1". Without a match it
     * falls back to the local host address, which may be of either family, and "" when that fails.
     */
    public static String getIPAddress( boolean useIPv4 )
    {
        try
        {
            Enumeration< NetworkInterface > ne = NetworkInterface.getNetworkInterfaces();

            if ( ne != null )
            {
                List< NetworkInterface > interfaceList = Collections.list( ne );
                if ( interfaceList != null )
                {
                    for ( NetworkInterface intf : interfaceList )
                    {
                        if ( intf.getName().equalsIgnoreCase( WLAN0 ) )
                        {
                            List< InetAddress > addrs = Collections.list( intf
                                    .getInetAddresses() );
                            for ( InetAddress addr : addrs )
                            {
                                if ( addr.isLoopbackAddress() == false )
                                {
                                    String sAddr = addr.getHostAddress().toUpperCase();
                                    boolean isIPv4 = D2DUtil.isIPv4Address( sAddr );
                                    if ( useIPv4 )
                                    {
                                        if ( isIPv4 )
                                        {
                                            return sAddr;
                                        }
                                    }
                                    else
                                    {
                                        if ( !isIPv4 )
                                        {
                                            int delim = sAddr.indexOf( '%' ); // drop ip6 zone
                                                                              // suffix
                                            return ( delim < 0 ) ? sAddr : sAddr.substring( 0,
                                                    delim );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        // Fall back to the local host address.
        try
        {
            // Reached when wlan0 is absent, has no address of the asked family, or the scan threw.
            InetAddress address = InetAddress.getLocalHost();
            return address.getHostAddress();
        }
        catch ( UnknownHostException e )
        {
            e.printStackTrace();
        }
        catch ( SecurityException e )
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Names of entries directly in strPath accepted by the shared static D2DFileFilter; null when
     * the path is not a directory.
     */
    public static String[] getFileList( String strPath )
    {
        File fileRoot = new File( strPath );
        if ( fileRoot.isDirectory() == false )
        {
            return null;
        }

        return fileRoot.list( (FilenameFilter) mFilenameFilter );
    }

    /**
     * Same search as getIPAddress but over the broadcast addresses of wlan0's interface addresses.
     * InterfaceAddress.getBroadcast gives null for IPv6, so an IPv6 request normally ends at the
     * fallback, which returns the local host's own address rather than a broadcast one.
     */
    public static String getBroadcastAddress( boolean useIPv4 )
    {
        try
        {
            Enumeration< NetworkInterface > ne = NetworkInterface.getNetworkInterfaces();

            if ( ne != null )
            {
                List< NetworkInterface > interfaceList = Collections.list( ne );
                if ( interfaceList != null )
                {
                    for ( NetworkInterface intf : interfaceList )
                    {
                        if ( intf.getName().equalsIgnoreCase( WLAN0 ) )
                        {
                            List< InterfaceAddress > addrs = intf.getInterfaceAddresses();
                            for ( InterfaceAddress addr : addrs )
                            {
                                if ( addr == null )
                                {
                                    continue;
                                }

                                InetAddress broadcast = addr.getBroadcast();
                                if ( broadcast != null && !broadcast.isLoopbackAddress() )
                                {
                                    String sAddr = broadcast.getHostAddress().toUpperCase();

                                    boolean isIPv4 = D2DUtil.isIPv4Address( sAddr );
                                    if ( useIPv4 )
                                    {
                                        if ( isIPv4 )
                                        {
                                            return sAddr;
                                        }
                                    }
                                    else
                                    {
                                        if ( !isIPv4 )
                                        {
                                            int delim = sAddr.indexOf( '%' );
                                            return ( delim < 0 ) ? sAddr : sAddr.substring( 0,
                                                    delim );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        // Fall back to the local host address.
        try
        {
            InetAddress address = InetAddress.getLocalHost();
            return address.getHostAddress();
        }
        catch ( UnknownHostException e )
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Checks existence first because mkdirs returns false for a directory that already exists; an
     * existing plain file at the path also gives true.
     */
    public static boolean checkSharedDirectory( String path )
    {
        File file = new File( path );
        if ( file.exists() == true )
        {
            return true;
        }
        else if ( file.mkdirs() == true )
        {
            return true;
        }
        return false;
    }

    /**
     * One entry per paired device, each with its map from trust UUID to folder record, shared by
     * every method here. Though declared last, its initializer runs before the constructor body,
     * so the list exists from the start.
     */
    private final ArrayList< DeviceInformation > mDeviceList = new ArrayList< DeviceInformation >();
}
