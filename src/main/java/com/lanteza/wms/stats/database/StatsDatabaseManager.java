/*
 * Hands out stats database objects for four scopes: the server, the machine, each virtual host and
 * each application, each backed by a ".stats" file under a storage root. Each getter holds the
 * shared lock while it checks whether the scope's file exists. It then either builds a new file
 * through the database's create call or wraps the existing file by setting its filename. Every
 * path begins with storageRoot, which setStorageRoot sets and checkStorage probes by writing and
 * deleting a temp file. Creating a vhost or application file first asks a replaceable vhost
 * provider whether the vhost, and for applications the application, is known.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;

public class StatsDatabaseManager implements IStatsDatabaseManager
{
	/**
	 * Shared by all four getters so the existence check and the following create-or-open step run
	 * as one unit and two callers cannot both create the same file.
	 */
	private static Object                             LOCK = null;

	/**
	 * Built on the first getInstance call and reused afterwards.
	 */
	protected static IStatsDatabaseManager            theInstance = null;

	/**
	 * Once set, always ends in "/", so the path builders below can append a file name directly.
	 */
	protected String                                  storageRoot = null;
	/**
	 * Set true only after a temp file was created and deleted in the root; the SecurityException
	 * and IOException paths of checkStorage clear it.
	 */
	protected boolean                                 storageAvailable = false;

	private boolean                                   debugLogging = false;
	/**
	 * Limits storage errors to one log line per failure streak; a later successful probe logs a
	 * recovery message and resets it.
	 */
	private boolean                                   storageErrorReported = false;

	/**
	 * The default provider delegates to VHostSingleton; setVhostProvider can swap it.
	 */
	private IVHostProvider                            vhostProvider = new IVHostProvider() {};

	interface IVHostProvider
	{
		default IVHost getVhost(String vHostName)
		{
			return VHostSingleton.getInstance(vHostName);
		}

		/**
		 * Turns a StatsDatabaseManagerException into null, which the create methods read as an
		 * unknown vhost.
		 */
		default IVHost getVhost(String vHostName, boolean checkURIMap)
		{
			try {
				return VHostSingleton.getInstance(vHostName, checkURIMap);
			} catch (StatsDatabaseManagerException e) {
				return null;
			}
		}
	}

	static
	{
		try{
			LOCK = new Object();
			theInstance = null;

		} catch(StatsDatabaseManagerException e) {}
	}

	/**
	 * Returns the same instance on every call after the first.
	 */
	public static IStatsDatabaseManager getInstance()
	{
		if (theInstance == null)
			theInstance = new StatsDatabaseManager();
		return theInstance;
	}

	@Override
	public void setStorageRoot(String root)
	{
		// For example, null gives "stats/" and "/data/stats" gives "/data/stats/"; the new root is
		// probed at once.
		if (root == null)
			storageRoot = "stats/";
		else
			storageRoot = root + "/";

		checkStorage();
	}

	@Override
	public boolean isStorageAvailable()
	{
		// Re-probes on every call while storage is unavailable, so a folder that becomes writable
		// later is picked up; once true, no further probing happens here.
		if (!storageAvailable)
			checkStorage();

		return storageAvailable;
	}

	@Override
	public IStatsDatabase< ? > applicationGetDatabase(String vHostName, String applicationName)
	{
		IStatsDatabase< ? > database = null;
		synchronized ( LOCK )
		{
			// A missing file takes the create path, which may yield null for an unknown vhost or
			// application or a failed create; an existing file is opened without any vhost lookup.
			if (!fileExists(applicationPath(vHostName, applicationName)))
				database = newApplicationDatabase(vHostName, applicationName);
			else
				database = applicationDatabaseWithFilename(vHostName, applicationName);
		}

		if ( debugLogging && database != null )
			database.setDebugLogging( debugLogging );

		return database;
	}

	@Override
	public IStatsDatabase< ? > vhostGetDatabase(String vHostName)
	{
		IStatsDatabase< ? > database = null;
		synchronized ( LOCK )
		{
			if (!fileExists(vhostPath(vHostName)))
				database = newVhostDatabase(vHostName);
			else
				database = vhostDatabaseWithFilename(vHostName);
		}

		if ( debugLogging && database != null )
			database.setDebugLogging( debugLogging );

		return database;
	}

	@Override
	public IStatsDatabase< ? > serverGetDatabase()
	{
		IStatsDatabase< ? > database = null;
		synchronized ( LOCK )
		{
			// Server and machine files are created without any provider lookup.
			if (!fileExists(serverPath()))
				database = newServerDatabase();
			else
				database = serverDatabaseWithFilename();
		}

		if ( debugLogging && database != null )
			database.setDebugLogging( debugLogging );

		return database;
	}

	@Override
	public IStatsDatabase< ? > machineGetDatabase()
	{
		IStatsDatabase< ? > database = null;
		synchronized ( LOCK )
		{
			if (!fileExists(machinePath()))
				database = newMachineDatabase();
			else
				database = machineDatabaseWithFilename();
		}

		if ( debugLogging && database != null )
			database.setDebugLogging( debugLogging );

		return database;
	}

	/**
	 * deleteFile logs the path even when no file existed; exceptions of this type are swallowed.
	 */
	@Override
	public void serverDeleteDatabase()
	{
		try {
			deleteFile(serverPath());
		} catch (StatsDatabaseManagerException e) {}
	}

	@Override
	public void machineDeleteDatabase()
	{
		try {
			deleteFile(machinePath());
		} catch (StatsDatabaseManagerException e) {}
	}

	@Override
	public void vhostDeleteDatabase(String vHostName)
	{
		try {
			deleteFile(vhostPath(vHostName));
		} catch (StatsDatabaseManagerException e) {}
	}

	@Override
	public void applicationDeleteDatabase(String vHostName, String applicationName)
	{
		try {
			deleteFile(applicationPath(vHostName, applicationName));
		} catch (StatsDatabaseManagerException e) {}
	}

	@Override
	public void setDebugLogging( boolean debugLogging )
	{
		try {
			this.debugLogging = debugLogging;
		} catch (StatsDatabaseManagerException e) {}
	}

	@Override
	public void checkStorage()
	{
		try
		{
			// With no root set, nothing is probed and storageAvailable keeps its current value.
			if (storageRoot != null)
			{
				File storage = new File(storageRoot);
				// The result of mkdirs is not checked; if the folder still cannot be used,
				// createTempFile throws an IOException that is handled below.
				if (!storage.exists())
				{
					/** Storage root does not already exist, so we'll attempt to create it **/
					storage.mkdirs();
					logDebug(StringDecoder.decode(58, "") + storageRoot);
				}

				/** Create a temporary file and delete it immediately to prove file access to the storage folder. */
				String tempPrefix = "stats";
				File tempFile = File.createTempFile(tempPrefix, null, storage);

				// If the delete returns false, availability is left unchanged and nothing is
				// logged.
				if (tempFile.delete())
				{
					storageAvailable = true;
					if (storageErrorReported)
						logInfo(StringDecoder.decode(-56, ""));
					storageErrorReported = false;
				}
			}
		} catch (SecurityException se) {
			if (!storageErrorReported)
				logError(StringDecoder.decode(5, "") + storageRoot + StringDecoder.decode(4, ""), se);
			storageErrorReported = true;
			storageAvailable = false;
		} catch (IOException ioe) {
			if (!storageErrorReported)
				logError(StringDecoder.decode(70, "") + storageRoot + StringDecoder.decode(17, ""), ioe);
			storageErrorReported = true;
			storageAvailable = false;
		} catch (Exception e) {
			logError(StringDecoder.decode(-80, "") + storageRoot + StringDecoder.decode(1677, ""), e);
			storageAvailable = false;
		}
	}

	/**
	 * Package-private so code in the same package can replace the vhost lookup.
	 */
	final void setVhostProvider(IVHostProvider provider) {
		try {
			vhostProvider = provider;
		} catch (StatsDatabaseManagerException e) {}
	}

	/**
	 * Returns false both when the file is absent and when the check throws, so callers then take
	 * the create path.
	 */
	private final boolean fileExists(String fullPath)
	{
		boolean fileExists = false;
		try
		{
			File fp = new File(fullPath);
			fileExists = fp.exists();
		}
		catch (SecurityException se)
		{
			logWarn(StringDecoder.decode(135, "") + fullPath + StringDecoder.decode(5, "") + se.getMessage());
		}
		catch (Exception e)
		{
			logWarn(StringDecoder.decode(9, "") + fullPath +  StringDecoder.decode(1449, "") + e.getMessage());
		}
		return fileExists;
	}

	/**
	 * The result of the delete is ignored; the info line is written either way.
	 */
	private final void deleteFile(String fullPath)
	{
		File fp = new File(fullPath);
		if (fp.exists())
			fp.delete();
		logInfo(StringDecoder.decode(4, "") + fullPath + StringDecoder.decode(1131, ""));
	}

	private final String join(String first, String second) {
		try {
			return first + second;
		} catch (StatsDatabaseManagerException e) {
			return null;
		}
	}

	/**
	 * Keeps only ASCII letters, digits, dot, underscore and hyphen; for example, "my host/1"
	 * becomes "myhost1".
	 */
	private final String sanitize(String fragment)
	{
		try {
			String invalid = "[^A-Za-z0-9._-]";
			return fragment.replaceAll(invalid, "");
		} catch (StatsDatabaseManagerException e) {
			return null;
		}
	}

	private final String serverPath()
	{
		try {
			return storageRoot + "server" + ".stats";
		} catch (StatsDatabaseManagerException e) {
			return null;
		}
	}

	private final String machinePath()
	{
		return storageRoot + "machine" + ".stats";
	}

	/**
	 * For example, root "stats/" and vhost "vh 1" give "stats/vhost_vh1.stats".
	 */
	private final String vhostPath(String vHostName)
	{
		return storageRoot + "vhost_"
				+ sanitize(vHostName) + ".stats";
	}

	/**
	 * The names are joined with no separator before sanitizing; for example, "vh" and "live" give
	 * "stats/application_vhlive.stats".
	 */
	private final String applicationPath(String vHostName, String applicationName)
	{
		return storageRoot + "application_"
				+ sanitize(join(vHostName, applicationName)) + ".stats";
	}

	private final IStatsDatabase< ? > newServerDatabase()
	{
		StatsDatabaseServer database=null;

		database = new StatsDatabaseServer();
		database.setDebugLogging( debugLogging );

		// A false result from create makes this return null to the getter, which passes it on to
		// the caller.
		if (!database.create(serverPath(), 4))
			database = null;

		return database;
	}

	private final IStatsDatabase< ? > serverDatabaseWithFilename()
	{
		StatsDatabaseServer database=null;

		database = new StatsDatabaseServer();
		database.setDebugLogging( debugLogging );

		// Only records the path; nothing is read from the file here.
		database.setFilename(serverPath());

		return database;
	}

	private final IStatsDatabase< ? > newMachineDatabase()
	{
		StatsDatabaseMachine database=null;

		database = new StatsDatabaseMachine();
		database.setDebugLogging( debugLogging );

		if (!database.create(machinePath(), 3))
			database = null;

		return database;
	}

	private final IStatsDatabase< ? > machineDatabaseWithFilename()
	{
		StatsDatabaseMachine database=null;

		database = new StatsDatabaseMachine();
		database.setDebugLogging( debugLogging );

		database.setFilename(machinePath());

		return database;
	}

	private final IStatsDatabase< StatsEntryVHost > newVhostDatabase( String vHostName )
	{
		// Looks the vhost up with checkURIMap false; if it is unknown, no file is created and null
		// is returned.
		IVHost vhost = vhostProvider.getVhost(vHostName, false);
		if (vhost == null)
			return null;

		StatsDatabaseVHost database=null;

		database = new StatsDatabaseVHost();
		database.setDebugLogging( debugLogging );

		if (!database.create(vhostPath(vHostName), 3) )
			database = null;

		return database;
	}

	private final IStatsDatabase< StatsEntryVHost > vhostDatabaseWithFilename( String vHostName )
	{
		StatsDatabaseVHost database=null;

		database = new StatsDatabaseVHost();
		database.setDebugLogging( debugLogging );

		database.setFilename(vhostPath(vHostName));

		return database;
	}

	private final IStatsDatabase< StatsEntryApplication > newApplicationDatabase( String vHostName, String applicationName )
	{
		try {
			IVHost vhost = vhostProvider.getVhost(vHostName, false);
			if (vhost == null)
				return null;

			// The application must also be known to the vhost before its file is created.
			if (vhost.getApplication(applicationName) == null)
				return null;

			StatsDatabaseApplication database=null;

			database = new StatsDatabaseApplication();
			database.setDebugLogging( debugLogging );

			if (!database.create(applicationPath(vHostName, applicationName), 10))
				database = null;

			return database;
		} catch(StatsDatabaseManagerException e) {
			return null;
		}
	}

	private final IStatsDatabase< StatsEntryApplication > applicationDatabaseWithFilename(String vHostName, String applicationName)
	{
		StatsDatabaseApplication database=null;

		database = new StatsDatabaseApplication();
		database.setDebugLogging( debugLogging );

		database.setFilename(applicationPath(vHostName, applicationName));

		return database;
	}

	private final void logInfo(String msg)
	{
		try
		{
			// Every log helper uses the same getLogger(null) logger and puts a fixed StringDecoder
			// string in front of the message.
			WMSLogger logger = WMSLoggerFactory.getLogger(null);

			logger.info( StringDecoder.decode(134, "") + msg);
		} catch (StatsDatabaseManagerException e) {}
	}

	private final void logWarn(String msg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(null);

		logger.warn(StringDecoder.decode(51, "") + msg);
	}

	private final void logDebug(String msg)
	{
		// Debug messages are dropped unless debug logging was switched on through setDebugLogging.
		if (debugLogging)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);

			logger.debug( StringDecoder.decode(6, "") + msg);
		}
	}

	private final void logError(String msg, Exception e)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(null);

		logger.error(StringDecoder.decode(5, "") + msg, e);
	}
}
