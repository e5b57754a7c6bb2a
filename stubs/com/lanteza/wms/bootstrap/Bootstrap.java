// Stand-in for the Lanteza media server's bootstrap: the server's home folder, and the shortest host's part that
// starts the stats module on a stand-in server, lets it collect for a while and prints what its files hold.
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rest.stats.MonitoringConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class Bootstrap
{
	public static final String SERVER_HOME_PROPERTY = "wms.server.home";

	public static String getServerHome(int homeType)
	{
		return System.getProperty(SERVER_HOME_PROPERTY, System.getProperty("user.dir"));
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.out.println("usage: Bootstrap STORAGE_DIR SECONDS VHOST/APP[:CONNECTIONS:BYTES_IN_PER_SEC:BYTES_OUT_PER_SEC] ...");
			return;
		}

		// -- an application given with its figures is loaded, one given alone is an application folder only
		for (int i = 2; i < args.length; i++)
		{
			String[] parts = args[i].split(":");
			String[] names = parts[0].split("/");
			VHostSingleton vhost = VHostSingleton.addVHost(names[0]);
			vhost.addApplicationFolder(names[1]);
			if (parts.length == 4)
			{
				IApplication application = vhost.getApplication(names[1]);
				application.getConnectionCounter(0).setCurrent(Long.parseLong(parts[1]));
				application.getIoPerformanceCounter().setMessagesInBytesRate(Double.parseDouble(parts[2]));
				application.getIoPerformanceCounter().setMessagesOutBytesRate(Double.parseDouble(parts[3]));
			}
		}

		IStatsDatabaseManager databaseManager = StatsDatabaseManager.getInstance();
		databaseManager.setStorageRoot(args[0]);
		IStatsManager statsManager = StatsManager.getInstance();
		statsManager.setStatsDatabaseManager(databaseManager);
		System.setProperty(MonitoringConfig.ENABLED_PROPERTY, "true");

		DateTime start = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());
		statsManager.startManager(Server.getInstance());
		Thread.sleep(Long.parseLong(args[1]) * 1000L);
		statsManager.stopManager();

		List<IStatsDatabase<?>> databases = new ArrayList<IStatsDatabase<?>>();
		databases.add(databaseManager.serverGetDatabase());
		databases.add(databaseManager.machineGetDatabase());
		for (String vhostName : VHostSingleton.getVHostNames())
		{
			databases.add(databaseManager.vhostGetDatabase(vhostName));
			for (String applicationName : VHostSingleton.getInstance(vhostName).getApplicationFolderNames())
				databases.add(databaseManager.applicationGetDatabase(vhostName, applicationName));
		}

		for (IStatsDatabase<?> database : databases)
		{
			database.open();
			System.out.println(database.getFilename());
			for (StatsEntry entry : database.read(0, 0, start, null))
				System.out.println("  raw        " + entry.getDateTime() + " " + Arrays.toString(entry.getFieldData()));
			for (StatsEntry entry : database.read(1, 2, start, null))
				System.out.println("  minute avg " + entry.getDateTime() + " " + Arrays.toString(entry.getFieldData()));
			database.close();
		}
	}
}
