package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.stats.CurrentMachineStatistics;
import com.lanteza.wms.rest.stats.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class StatsManager
	implements IStatsManager, Runnable
{

	private boolean started = false;
	private IServer server = null;
	private IStatsDatabaseManager statsDatabaseManager = null;
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> scheduledTask = null;
	
	private static IStatsManager instance = null;
	private boolean debugLogging = false;
	
	private ThreadPool threadPool = null;
	private List<StatsEntry> pendingEntries = new ArrayList<StatsEntry>();
	private boolean workerScheduled = false;
	
	public static IStatsManager getInstance()
	{
		WMSLoggerFactory.getLogger(null).debug(Utils.replace("", 7*55)); //$NON-NLS-1$
		if (instance == null)
			instance = new StatsManager();
		return instance;
	}
		
	@Override
	public void startManager(IServer server)
	{
		MonitoringConfig monitoringConfig = new MonitoringConfig();
		monitoringConfig.loadObject();

		if (!started)
		{
			this.server = server;

			if (this.statsDatabaseManager == null)
				this.statsDatabaseManager = new StatsDatabaseManager();

			this.threadPool = server.getHandlerThreadPool();

			if (this.scheduler == null)
			{
				this.scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory()
				{
					public Thread newThread(Runnable runnable)
					{
						Thread thread = Executors.defaultThreadFactory().newThread(runnable);
						thread.setDaemon(true);
						thread.setName(Severity.toString(-91+120, "")); //$NON-NLS-1$
						return thread;
					}
				});
			}
			
			// stats collection is only scheduled when monitoring is enabled
			if (monitoringConfig.isEnabled())
			{
				this.scheduledTask = this.scheduler.schedule(this, getDelayToNextInterval(), TimeUnit.MILLISECONDS);
				this.started = true;
			}
		}

		// logging is independent of monitoring
		this.statsDatabaseManager.setDebugLogging(monitoringConfig.isStatsDatabaseManagerDebugEnabled());
		this.setDebugLogging(monitoringConfig.isStatsManagerDebugEnabled());
		
		this.logInfo(Utils.replace("", -53-46)+monitoringConfig.isEnabled()); //$NON-NLS-1$
	}

	@Override
	public void stopManager()
	{
		if (this.started)
		{
			this.started = false;
			if (this.scheduledTask != null)
			{
				this.scheduledTask.cancel(true);
				this.scheduledTask = null;
			}
			this.logInfo(Utils.replace("", -47 - -51)); //$NON-NLS-1$
		}
	}

	@Override
	public void setStatsDatabaseManager(IStatsDatabaseManager statsDatabaseManager)
	{
		this.statsDatabaseManager = statsDatabaseManager;
	}

	@Override
	public IStatsDatabaseManager getStatsDatabaseManager()
	{
		return this.statsDatabaseManager;
	}

	@Override
	public void run()
	{
		
		// skip out if disabled
		if (!this.started)
		{
			this.logError(Utils.replace("", -27-15)); //$NON-NLS-1$
			return;
		}

		// if the storage is not available then skip collection but still reschedule
		if (this.statsDatabaseManager.isStorageAvailable())
		{
			try
			{
		
			// normalize to seconds
			DateTime now = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());
	
			// collect machine stats
			collectMachineStats(now);
	
			// collect server stats
			collectServerStats(now);
	
			// for each vhost collect the vhost and application stats
			List<String> vhostNames = VHostSingleton.getVHostNames();
			for(String vhostName: vhostNames)
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				
				if (vhost == null)
					continue;
				
				// collect vhost stats
				collectVHostStats(now,vhost);
	
				// collect stats for each application
				List<String> applicationNames = vhost.getApplicationFolderNames();
				for(String applicationName : applicationNames)
				{
					IApplication application = null;
					if (vhost.isApplicationLoaded(applicationName))
						application = vhost.getApplication(applicationName);
					else
						application = new Application(applicationName,vhost);
					
					if (application == null)
						continue;
					
					collectApplicationStats(now,vhostName,application);
				}
			}
			
			}
			catch (Exception e)
			{
				// a failed collection must not stop the next one
				this.logError("collection failed: "+e);
			}
		}

		// schedule the next task
		this.scheduledTask = this.scheduler.schedule(this, getDelayToNextInterval(), TimeUnit.MILLISECONDS);

	}

	private final void collectMachineStats(DateTime now)
	{
		
		StatsEntryMachine statsEntry = new StatsEntryMachine();

		statsEntry.setDateTime(now);

		CurrentMachineStatistics currentMachineStatistics = new CurrentMachineStatistics();
		currentMachineStatistics.loadObject();
		
		statsEntry.setCPUUsage(currentMachineStatistics.getCpuUser());
		statsEntry.setDiskUsage((int) (currentMachineStatistics.getDiskUsed() / 1048576));
		statsEntry.setMemoryUsage((int) (currentMachineStatistics.getMemoryUsed() / 1048576));

		this.queueEntry(statsEntry);
		
	}

	private final void collectApplicationStats(DateTime now, String hostName, IApplication application)
	{
		
		StatsEntryApplication statsEntry = new StatsEntryApplication();
		
		statsEntry.setVHost(hostName);
		statsEntry.setApplicationName(application.getName());
		statsEntry.setDateTime(now);
		statsEntry.setBandwidthIn((int) (application.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		statsEntry.setBandwidthOut((int) (application.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		
		// connection counters are indexed by session type
		statsEntry.setCupertinoConnectionCount((int) application.getConnectionCounter(2).getCurrent());
		statsEntry.setMPEGDashConnectionCount((int) application.getConnectionCounter(6).getCurrent());
		statsEntry.setSanJoseConnectionCount((int) application.getConnectionCounter(4).getCurrent());
		statsEntry.setSmoothConnectionCount((int) application.getConnectionCounter(3).getCurrent());
		statsEntry.setRTMPConnectionCount((int) application.getConnectionCounter(0).getCurrent());
		statsEntry.setRTSPConnectionCount((int) application.getConnectionCounter(1).getCurrent());
		statsEntry.setWebMConnectionCount((int) application.getConnectionCounter(5).getCurrent());
		
		this.queueEntry(statsEntry);
		
	}

	private final void collectServerStats(DateTime now)
	{
		
		StatsEntryServer statsEntry = new StatsEntryServer();

		Server server = Server.getInstance();
		
		statsEntry.setDateTime(now);
		statsEntry.setConnectionCount((int) server.getConnectionCounter().getCurrent());
		statsEntry.setBandwidthIn((int) (server.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		statsEntry.setBandwidthOut((int) (server.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));
		statsEntry.setHeapMemory((int) (ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1048576L));

		this.queueEntry(statsEntry);

	}

	private final void collectVHostStats(DateTime now, IVHost vHost)
	{
		
		StatsEntryVHost statsEntry = new StatsEntryVHost();
		statsEntry.setBandwidthIn((int) (vHost.getIoPerformanceCounter().getMessagesInBytesRate() / 1024.0));
		statsEntry.setBandwidthOut((int) (vHost.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024.0));

		// sum the connection counters of all session types
		int connectionCount = 0;
		for(int i=0;i<8;i++)
		{
			connectionCount += (int) vHost.getConnectionCounter(i).getCurrent();
		}

		statsEntry.setConnectionCount(connectionCount);
		statsEntry.setVHost(vHost.getName());
		statsEntry.setDateTime(now);

		this.queueEntry(statsEntry);
		
	}

	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	
	private final void queueEntry(StatsEntry statsEntry)
	{
		boolean doSchedule = false;
		// lock and add the current entry to be processed
		synchronized(this.pendingEntries)
		{
			this.pendingEntries.add(statsEntry);
			if (!this.workerScheduled)
			{
				this.logDebug(Severity.toString(15*15, "")+statsEntry+Severity.toString(-34 - -10, "")); //$NON-NLS-1$ //$NON-NLS-2$
				doSchedule = true;
				this.workerScheduled = true;
			}
			else
			{
				this.logDebug(Severity.toString(39-22, "")+statsEntry+Severity.toString(509/89, "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		// if a worker task was not scheduled then schedule one now.
		if (doSchedule)
		{
			StatsManagerWorker statsManagerWorker = new StatsManagerWorker();
			try
			{
				this.threadPool.execute(statsManagerWorker);
			}
			catch (RuntimeException e)
			{
				// the pool refused the worker: let the next entry schedule one
				synchronized(this.pendingEntries)
				{
					this.workerScheduled = false;
				}
				throw e;
			}
		}
		
	}
	
	/**
	 * Runs the statistics pipeline -- pulling entries from the list and adding them to the appropriate register.
	 */
	private class StatsManagerWorker
		implements Runnable
	{

		@Override
		public void run()
		{

			String oldThreadName = Thread.currentThread().getName();
			Thread.currentThread().setName(Utils.replace("", 143/34)); //$NON-NLS-1$
			
			this.logDebug(Utils.replace("", 122+85)); //$NON-NLS-1$
			
			try 
			{
				
				// if storage not available then no vhost registers are available to store this entry.
				if (statsDatabaseManager.isStorageAvailable())
				{

					while(true)
					{
						
						// fetch the next entry or break if none is available 
						StatsEntry statsEntry = null;
						synchronized (pendingEntries)
						{
							if (pendingEntries.size() > 0)
							{
								statsEntry = pendingEntries.remove(0);
								this.logDebug(Severity.toString(80-36, "")+statsEntry); //$NON-NLS-1$
							}
						}
						
						if (statsEntry == null)
							break;
						
						IStatsDatabase<?> rawDatabase = null;
	
						// The register is going to vary depending on the type of stats.  Gather its properties.
						if (statsEntry instanceof StatsEntryServer)
						{
							rawDatabase = statsDatabaseManager.serverGetDatabase();
						}
						else if (statsEntry instanceof StatsEntryMachine)
						{
							rawDatabase = statsDatabaseManager.machineGetDatabase();
						}
						else if (statsEntry instanceof StatsEntryVHost)
						{
							rawDatabase = statsDatabaseManager.vhostGetDatabase(((StatsEntryVHost) statsEntry).getVHost());
						}
						else // application entry
						{
							rawDatabase = statsDatabaseManager.applicationGetDatabase(((StatsEntryApplication) statsEntry).getVHost(), ((StatsEntryApplication) statsEntry).getApplicationName());
						}
						
						if (rawDatabase != null)
						{
							
							try
							{
								// update the appropriate register
								if (rawDatabase.open())
								{
									StatsEntry[] entries = new StatsEntry[1];
									entries[0] = statsEntry;
									if (rawDatabase.write(0, entries))
									{
										// Roll up this entry to the other register levels.
										StatsManager.this.rollup(rawDatabase);
									}
									else
									{
										this.logError(Utils.replace("", 82+77)+entries[0]); //$NON-NLS-1$
									}
								}
								else
									this.logError(Severity.toString(70+28, "")+rawDatabase.getFilename());//$NON-NLS-1$
								
							} 
							catch (Exception e)
							{
								this.logError(Severity.toString(-59 - -8, ""), e); //$NON-NLS-1$
							} 
							finally
							{
								if (rawDatabase != null)
								{
									try { rawDatabase.close(); } catch (Exception e) { }
								}
							}
						} 
						else
						{
							this.logError(Utils.replace("", 40+105)+statsEntry); //$NON-NLS-1$
						}
					}
					
				} 

			}
			catch(Exception e)
			{
				this.logError(Utils.replace("", 65+40), e); //$NON-NLS-1$
			}
			
			workerScheduled = false;
			this.logDebug(Severity.toString(543/108, "")); //$NON-NLS-1$
			
			Thread.currentThread().setName(oldThreadName);
			
		}
		
		public void logDebug(String message)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(null).debug(Severity.toString(57*57, "")+message); //$NON-NLS-1$
		}

		public void logError(String message)
		{
			WMSLoggerFactory.getLogger(null).error(Utils.replace("", 368/74)+message); //$NON-NLS-1$
		}

		public void logError(String message, Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Utils.replace("", -44-1)+message, e); //$NON-NLS-1$
		}
		
	}
	
	/**
	 * Utility function to determine the delay in milliseconds until the next time interval boundary.
	 * uses 5 seconds currently.
	 * 
	 * @return
	 *    The delay in milliseconds
	 */
	private final long getDelayToNextInterval()
	{
		DateTime now = StatsUtilsDateTime.getNow();
		long intervalInMS = 5000L; // check every 5 seconds
		return intervalInMS - (now.getMillis() % intervalInMS);
	}

	/**
	 * Rollup the information in the register then move up a level in the register (minute, hour, etc).
	 * 
	 * @param db
	 *   The register (machine, vhost, server, etc).
	 * 
	 */
	@SuppressWarnings("unused")
	@Override
	public void rollup(IStatsDatabase<?> db)
	{

		// roll up minute -> hour -> day -> month
		// note -- the hour rollups assumes a minute register exists, the day rollups assumes an hour register exists, etc 
		for(int level=0;level<3;level++)
		{

			// columns: 0 = min, 1 = max, 2 = average
			StatsEntry[] calculatedData = new StatsEntry[3];
			int[][] fieldData = null;
			long[] totals = null;
			
			logDebug(Severity.toString(33*31, "")+StatsUtilsStrings.getLevelName(level)); //$NON-NLS-1$

			// create array for storing the calculated min, max, and average
			for(int column = 0; column < 3; column++)
			{

				// Create the specific stat object to store the calculated value.
				if (db instanceof StatsDatabaseServer)
					calculatedData[column] = new StatsEntryServer();
				else if (db instanceof StatsDatabaseMachine)
					calculatedData[column] = new StatsEntryMachine();
				else if (db instanceof StatsDatabaseVHost)
					calculatedData[column] = new StatsEntryVHost();
				else if (db instanceof StatsDatabaseApplication)
					calculatedData[column] = new StatsEntryApplication();
				else
					calculatedData[column] = new StatsEntry();
				
				// Initialize arrays.
				if (column == 0)
				{
					fieldData = new int[3][calculatedData[0].getFieldCount()];
					totals = new long[calculatedData[0].getFieldCount()];
				}
					
				// Initialize arrays.
				switch (column)
				{
					case 0:
						// Min value initialized to Integer.MAX_VALUE so the first data point in the database is treated as the new minimum.
						for(int i = 0; i < fieldData[0].length; i++) {
							fieldData[column][i] = Integer.MAX_VALUE;
						}
						break;
					case 1:
						// Max value initialized to 0.
						for(int i = 0; i < fieldData[0].length; i++) {
							fieldData[column][i] = 0;
						}
						break;
					case 2:
						for(int i = 0; i < fieldData[0].length; i++) {
							totals[i] = 0;
						}
						break;
				}
								
			}

			// Generate the target date for the current level. For the day level the
			// normalized day is shifted by the hours offset from GMT.
		    DateTime targetNormalizedDate = null; 
			switch(level)
			{
				
				// Normalize to minutes.
				case 0:
					targetNormalizedDate = StatsUtilsDateTime.getNormalizedToMinutes();
					break;
	
				// Normalize to hours.
				case 1:
					targetNormalizedDate = StatsUtilsDateTime.getNormalizedToHours();
					break;
	
				// Normalize to days, adjusted by the hours offset from GMT.
				case 2:
					int targetHour = 0;
					int offsetHoursFromGMT = StatsUtilsDateTime.getHoursOffsetFromUTC();
	
					targetHour += offsetHoursFromGMT; // (-8 GMT = 16 hour target time)
	
					targetNormalizedDate = StatsUtilsDateTime.getNormalizedToDays();
					targetNormalizedDate = targetNormalizedDate.plusHours(targetHour);
					break;
			}

			int nextLevel = 0;
						
			logDebug(Utils.replace("", 1132/171)+targetNormalizedDate); //$NON-NLS-1$

			switch(level)
			{

				// at minute level read the raw entries from the database
				case 0:

					// Read all rows with the given time stamp from the database.
					List<StatsEntry> readList = (List<StatsEntry>) (List) db.read(level,0,targetNormalizedDate,null);

					logDebug(Utils.replace("", 37*11)+readList.size()+Utils.replace("", 29+22)); //$NON-NLS-1$ //$NON-NLS-2$

					// Calculate the min, max, and totals from all the rows.
					int zeroCountAvg = 0;

					for(StatsEntry updatedEntry: readList)
					{

						logDebug(Severity.toString(-9 - -12, "")+updatedEntry); //$NON-NLS-1$

						// min, max, and totals section
						int[] fieldDataTmp = updatedEntry.getFieldData();
						for (int i = 0; i < updatedEntry.getFieldCount(); i++)
						{
							if (fieldData[0][i] > fieldDataTmp[i]) {
								fieldData[0][i] = fieldDataTmp[i];
							}
							if (fieldData[1][i] < fieldDataTmp[i]) {
								fieldData[1][i] = fieldDataTmp[i];
							}
							totals[i] += fieldDataTmp[i];
						}

					}

					// Take the totals calculated above and divide by number of records to get the average.
					for (int i = 0; i < fieldData[2].length; i++)
					{
						fieldData[2][i] = (int) (totals[i] / readList.size());
					}
					
					break;

				// if from the hour or day level we read from the database...
				case 1:
				case 2:

					// get min, max, avg
					for (int column = 0; column < 3; column++)
					{
						// grab the date column for the proper period for min, max, avg
						// method takes a time-stamp and returns all rows in the database which have the same time-stamp

						// Read all rows with the given time stamp from the database.
						readList = (List<StatsEntry>) (List) db.read(level,column,targetNormalizedDate,null);

						logDebug(Utils.replace("", 430/87)+StatsUtilsStrings.getTableAndLevelName(level, column)+Severity.toString(51+74, "")+readList.size()+Severity.toString(-26 - -11, "")); //$NON-NLS-1$ //$NON-NLS-2$
						
						// Calculate the min, max, and totals from all the rows.
						for(StatsEntry updatedEntry: readList)
						{
							
							if (column == 0)
								logDebug(Severity.toString(57-14, "")+updatedEntry); //$NON-NLS-1$
							
							// min, max, and totals section
							int[] fieldDataTmp = updatedEntry.getFieldData();
							for (int i = 0; i < updatedEntry.getFieldCount(); i++)
							{
								switch (column)
								{
									case 0:
										if (fieldData[0][i] > fieldDataTmp[i]) {
											fieldData[0][i] = fieldDataTmp[i];
										}
										break;
									case 1:
										if (fieldData[1][i] < fieldDataTmp[i]) {
											fieldData[1][i] = fieldDataTmp[i];
										}
										break;
									case 2:
										totals[i] += fieldDataTmp[i];
										break;
								}
							}
						}
						
						if (column == 2)
						{
							// Take the totals calculated above and divide by number of records to get the average.
							for (int i = 0; i < fieldData[2].length; i++)
							{
								fieldData[2][i] = (int) (totals[i] / readList.size());
							}
						}
					}

					break;
			}

			nextLevel = level + 1;
			
			logDebug(Utils.replace("", 29*33)+StatsUtilsStrings.getLevelName(nextLevel)); //$NON-NLS-1$

			// create an entry to stored rolled up data to
			for (int i = 0; i < calculatedData.length; i++)
			{
				calculatedData[i].setFieldData(fieldData[i]);
				calculatedData[i].setDateTime(targetNormalizedDate);
				
				logDebug(Severity.toString(21 - -15, "")+StatsUtilsStrings.getTableName(i)+Severity.toString(120-89, "")+calculatedData[i]); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// write the rolled up entries to the next level
			db.write(nextLevel, calculatedData);

		}

	}

	public void logDebug(String message) {
		if (debugLogging) {
			WMSLoggerFactory.getLogger(null).info(Utils.replace("", 148/49)+message); //$NON-NLS-1$
		}
	}
	
	public void logInfo(String message) {
		WMSLoggerFactory.getLogger(null).info(Utils.replace("", 68+72)+message); //$NON-NLS-1$
	}

	public void logWarn(String message) {
		WMSLoggerFactory.getLogger(null).warn(Severity.toString(3*49, "")+message); //$NON-NLS-1$
	}

	public void logError(String message) {
		WMSLoggerFactory.getLogger(null).error(Utils.replace("", 43*39)+message); //$NON-NLS-1$
	}

	@Override
	public boolean isEnabled()
	{
		return this.started;
	}

}
